package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CertificateRequest;
import au.gov.selreto.akm.cryptoOps.CredentialRequestParameters;
import au.gov.selreto.akm.cryptoOps.CredentialRequestResponse;
import au.gov.selreto.akm.cryptoOps.CryptoUtils;
import au.gov.selreto.akm.cryptoOps.EncryptedPrivateKeyContainer;
import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.PWDKDF;
import au.gov.selreto.akm.cryptoOps.RequestOperations;
import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.CredentialNotAssignedToStoreException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.exceptions.LoadP7CFailedException;
import au.gov.selreto.akm.exceptions.MismatchedP7Exception;
import au.gov.selreto.akm.exceptions.RenewalException;
import au.gov.selreto.akm.exceptions.RenewalNotCalledException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.abr.bouncycastle.util.encoders.Base64;
import org.abr.bouncycastle.util.encoders.Hex;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * The class is a wrapper of X509Certificate so that all behaviours
 * are basically delegated to the equivalent methods of X509Certificate except
 * the behaviour that is related to private key.
 */
public class ABRCredential extends X509Certificate implements Cloneable
    {
    private final  static Logger m_logger = LoggerFactory.getLogger(ABRCredential.class);

    private static final long serialVersionUID = 1L;

    private X509Certificate m_X509Delegate = null;
    private ABRCredentialImpl m_abrCredential = null;
    /**
     * volatile because the request is written while m_lock is held but read by processResponse and
     * renew outside it.
     */
    private  volatile ABRCredentialRequest m_credential_request = null;
    private final static Object m_lock = new Object();
    private boolean m_isModified = false;

    /**
     * Field separator used by toString.
     */
    private String m_seperator = ";";

    private boolean isRenewalAttempted = false;
    private boolean isRenewalCheckDone = false;

    /**
     * Static and package-visible: when set it replaces the clock for every credential in
     * checkValidity, isCredentialValid, checkValidityMetaData and renewalDate. Null means the
     * system clock is used.
     */
    static Date m_matchDate = null;

    /**
     * Set a date for calculations for testing purposes.
     * Setting this value and using this class may have unpredictable results.
     * 
     * To disable this feature set the value to null.
     * 
     * 
     * @param matchDate
     */
    private static void setTestD(Date matchDate) {
        m_matchDate = matchDate;
    }

    /**
     * Get the test date that has been set.
     * 
     * @return the date last set by setTestD.
     */
    private static Date getTestD() {
        return m_matchDate;
    }

    /**
     * Creates a credential wrapping the given implementation.
     */
    protected ABRCredential(ABRCredentialImpl abrCredentialImpl) {

        m_abrCredential = abrCredentialImpl;
    }

    /**
     * Get the key store reference which was set when this credential was created.
     * 
     * @return the keystore reference
     * @throws CredentialNotAssignedToStoreException
     */
    protected ABRKeyStore getKeyStoreReference() throws CredentialNotAssignedToStoreException {

        return m_abrCredential.getABRKeyStoreReference();
    }

    protected void setKeyStoreReference(ABRKeyStore reference) {

        m_abrCredential.setABRKeyStoreReference(reference);
        // Changing the store reference marks the credential for saving.
        m_isModified = true;
    }


    /**
     * Set by store assignment, password change, a successful renewal, and an integrity reset that
     * changes the value; nothing in this class clears it.
     */
    public boolean isModified() {
        return m_isModified;
    }


    public boolean isPbe2() throws ABRUnhandledException {

        try {
            return PBEMapper.isPbe2(getProtectedPrivateKey());
        } catch (PBEMapperException e1) {

            throw new ABRUnhandledException(e1);
        }
    }

    public void checkCorrectPassword(char password[]) throws IncorrectPasswordException, ABRUnhandledException {
        try {
            // The decryption needs the store's salt and PBEMapper, so a credential that has no
            // store reference cannot be checked and reports ABRUnhandledException rather than a
            // wrong password.
            CryptoUtils.decryptPrivateKey(getProtectedPrivateKey(), password, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getSalt(),
                m_abrCredential.getABRKeyStoreReference().getPBEMapper());
        } catch (CredentialNotAssignedToStoreException e) {
            throw new ABRUnhandledException(e);
        }
    }

    public byte[] getSalt() {
        return getMetaData().getProtectionSalt();
    }

    byte[] getIntegrityValue() {

        return getMetaData().getIntegrityValue();
    }

    /**
     * Only a wrong password gives false; a credential that has no keystore throws
     * ABRUnhandledException instead.
     */
    public boolean isCorrectpassword(char password[]) throws ABRUnhandledException {

        try {
            checkCorrectPassword(password);
        } catch (IncorrectPasswordException e) {

            return false;
        }
        return true;
    }

    public void checkIsCorrectpassword(char password[]) throws IncorrectPasswordException, ABRUnhandledException {
        try {
            CryptoUtils.decryptPrivateKey(getProtectedPrivateKey(), password, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getSalt(),
                m_abrCredential.getABRKeyStoreReference().getPBEMapper());
        } catch (CredentialNotAssignedToStoreException e) {
            throw new ABRUnhandledException(e);
        }
    }

    protected void resetIntegrityValue() throws GeneralSecurityException, IOException {

        String oldResetString = new String(Base64.encode(getMetaData().getIntegrityValue()));
        byte[] newResetArray = calculateIntegrityValue();
        String newResetString = new String(Base64.encode(newResetArray));
        // The values are compared as Base64 text. m_isModified is only set when the value actually
        // changes, so resetting an unchanged credential does not mark it for saving.
        if (!newResetString.equals(oldResetString)) {
            getMetaData().setIntegrityValue(newResetArray);
            m_isModified = true;
        }
    }

    public boolean isIntegrityValid() throws GeneralSecurityException, IOException {

        byte[] extractedValue = calculateIntegrityValue();

        // A mismatch means a field covered by calculateIntegrityValue has changed since the value
        // was last stored.
        String storedString = new String(getMetaData().getIntegrityValue()).intern();
        String extracedString = new String(extractedValue).intern();
        return extracedString.equals(storedString);
    }

    protected byte[] calculateIntegrityValue() throws IOException, GeneralSecurityException, IllegalArgumentException {

        byte[] protectionSalt = getProtectionSalt();
        // A credential with no salt can neither be checked nor reset; IllegalArgumentException is
        // unchecked, so callers catching only GeneralSecurityException and IOException will not
        // see it.
        if (protectionSalt == null) {
            throw new IllegalArgumentException("credential salt not defined.");
        }
        /*
         * putting data into this list is very sensitive changing the order or adding or removing items will cause
         * any existing credentials to report that the store has been tampered with. Careful consideration is required
         * before any changes are made.
         */
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each text field is written through writeAsUTF8Bytes and the fingerprint, P7C and
        // encrypted key bytes are written raw, so the HMAC covers all of them together. Any change
        // to one of them, including re-encrypting the key under a new password, makes
        // isIntegrityValid return false until resetIntegrityValue stores a fresh value.
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getId());
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getCredentialType());
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getMetaData().getName1());
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getMetaData().getName2());
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getABN());
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getLegalName());
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getMetaData().getPersonID());
        ABRKeyStoreUtilities.writeAsUTF8Bytes(data, getSerialNo().toString());
        data.write(getMetaData().getSha1Fingerprint());
        data.write(getP7C().rawData());
        data.write(getProtectedPrivateKey().getEncoded());

        byte[] dataForHmac = data.toByteArray();
        // The protection salt is the HMAC key, so an integrity value only verifies against the
        // same salt. The password change methods pass the existing protection salt into the new
        // metadata, which keeps this key unchanged.
        return CryptoUtils.calculateHMac(dataForHmac, protectionSalt);
    }

    /**
     * Initialise the X509Delegate in this wrapper so that all methods can delegate to the X509Certificate.
     */
    protected void initialiseX509Delegate() {
        // LoadP7CFailedException is thrown from methods that declare no checked exceptions, so it
        // is unchecked; an unreadable P7C therefore surfaces as a runtime exception from every
        // delegating method on first use.
        try {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "Initialising X509Delegate");
            m_X509Delegate = m_abrCredential.getP7C().getX509Delegate();
        } catch (InvalidP7CException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Initialising X509Delegate failed: " + e, e);
            throw new LoadP7CFailedException(e);
        } catch (CertificateChainException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Initialising X509Delegate failed: " + e, e);
            throw new LoadP7CFailedException(e);
        }
    }

    /**
     * this method changes the password on the private key used to lock a credential. If the old password is incorrect
     * or the change fails an IncorrectPasswordException is thrown.
     * 
     * @param password
     *            old password
     * @param newPassword
     *            new password
     */
    protected void changePassword(char password[], char newPassword[]) throws IncorrectPasswordException {
        // m_lock is static, so this serialises password changes and renewal request creation
        // across every credential instance in the process, not just this one.
        synchronized (m_lock) {
            try {

                // get references to the current members for the p7C and
                // encrypted private key.
                P7C p7c = m_abrCredential.getP7C();
                EncryptedPrivateKeyContainer newPrivateKeyPBE1 = changePasswordOnPrivateKey(password, newPassword, m_abrCredential.getProtectedPrivateKey()
                    .getEncoded());
                CredentialMetaData metaOld = m_abrCredential.getMetaData();
                CredentialMetaData newMetaData = new CredentialMetaData(metaOld.getAlias(), metaOld.getName1(), metaOld.getName2(), metaOld
                    .getOrganisationABN(), metaOld.getOrganisationLegalName(), metaOld.getPersonID(), metaOld.getCreationDate(), metaOld.getSha1Fingerprint(), metaOld.getIntegrityValue(),
                    metaOld.getCredentialType(), getProtectionSalt(), metaOld.getSerialNumber(), metaOld.getNotBeforeDate(), metaOld.getNotAfterDate());
                // create a copy of the ABRCredentialImpl object with the new
                // password for the decryption key included.

                ABRKeyStore abrKeyStore = m_abrCredential.getABRKeyStoreReference();
                // The field is only replaced after the key has been re-encrypted and the metadata
                // rebuilt, so a failure at any earlier step leaves the old credential untouched.
                // The encrypted key bytes change here, so the integrity value computed for this
                // credential changes with them.
                m_abrCredential = new ABRCredentialImpl(newMetaData, p7c.copy(), newPrivateKeyPBE1, abrKeyStore);
                m_isModified = true;
            } catch (InvalidKeyException e) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "InvalidKeyException during changePassword in ABRCredential: " + e);
                // Every failure, not only a wrong old password, reaches the caller as
                // IncorrectPasswordException; the real cause is logged and kept as the cause.
                throw new IncorrectPasswordException(e);
            } catch (Exception e) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Exception during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            }
        }
    }

    /**
     * this method changes the password on the private key used to lock a credential, re-encrypting it for the given
     * keystore. If the old password is incorrect or the change fails an IncorrectPasswordException is thrown.
     * 
     * @param password
     *            old password
     * @param newPassword
     *            new password
     * @param keystore
     *            the new keystore
     */
    protected void changePasswordForChangeOfStore(char password[], char newPassword[], ABRKeyStore keystore) throws IncorrectPasswordException {
        synchronized (m_lock) {
            try {

                // get references to the current members for the p7C and
                // encrypted private key.
                P7C p7c = m_abrCredential.getP7C();
                // The key is unlocked with the old password and the current store's salt and
                // PBEMapper. It is then re-encrypted with a PWDKDF built from the new password and
                // the target keystore's salt, the credential's own salt and the target keystore's
                // PBEMapper, which is what the target keystore decrypts with.
                EncryptedPrivateKeyContainer newPrivateKeyPBE1 = changePasswordOnPrivateKeyForChangeOfStore(password, newPassword, m_abrCredential.getProtectedPrivateKey()
                    .getEncoded(), keystore);
                CredentialMetaData metaOld = m_abrCredential.getMetaData();
                CredentialMetaData newMetaData = new CredentialMetaData(metaOld.getAlias(), metaOld.getName1(), metaOld.getName2(), metaOld
                    .getOrganisationABN(), metaOld.getOrganisationLegalName(), metaOld.getPersonID(), metaOld.getCreationDate(), metaOld.getSha1Fingerprint(), metaOld.getIntegrityValue(),
                    metaOld.getCredentialType(), getProtectionSalt(), metaOld.getSerialNumber(), metaOld.getNotBeforeDate(), metaOld.getNotAfterDate());
                // create a copy of the ABRCredentialImpl object with the new
                // password for the decryption key included.

                ABRKeyStore abrKeyStore = m_abrCredential.getABRKeyStoreReference();
                // The rebuilt credential still holds the old keystore reference; it refers to the
                // target store only after setKeyStoreReference is called.
                m_abrCredential = new ABRCredentialImpl(newMetaData, p7c.copy(), newPrivateKeyPBE1, abrKeyStore);
                m_isModified = true;
            } catch (InvalidKeyException e) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "InvalidKeyException during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            } catch (Exception e) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Exception during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            }
        }
    }

    protected void changePassword(PWDKDF passwordKDF, PWDKDF newPasswordKDF) throws IncorrectPasswordException {
        synchronized (m_lock) {
            try {
                // get references to the current members for the p7C and
                // encrypted private key.
                P7C p7c = m_abrCredential.getP7C();
                EncryptedPrivateKeyContainer newPrivateKeyPBE1 = changePasswordOnPrivateKey(passwordKDF, newPasswordKDF, m_abrCredential.getProtectedPrivateKey()
                    .getEncoded());

                CredentialMetaData metaOld = m_abrCredential.getMetaData();
                CredentialMetaData newMetaData = new CredentialMetaData(metaOld.getAlias(), metaOld.getName1(), metaOld.getName2(), metaOld
                    .getOrganisationABN(), metaOld.getOrganisationLegalName(), metaOld.getPersonID(), metaOld.getCreationDate(), metaOld.getSha1Fingerprint(), metaOld.getIntegrityValue(),
                    metaOld.getCredentialType(), getProtectionSalt(), metaOld.getSerialNumber(), metaOld.getNotBeforeDate(), metaOld.getNotAfterDate());
                ABRKeyStore abrKeyStore = m_abrCredential.getABRKeyStoreReference();
                m_abrCredential = new ABRCredentialImpl(newMetaData, p7c.copy(), newPrivateKeyPBE1, abrKeyStore);
                m_isModified = true;
            } catch (InvalidKeyException e) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "InvalidKeyException during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            } catch (Exception e) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Exception during changePassword in ABRCredential: " + e);
                throw new IncorrectPasswordException(e);
            }
        }
    }


    private EncryptedPrivateKeyContainer changePasswordOnPrivateKey(
        char password[],
        char newPassword[],
        byte[] protectedPrivateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException,
        NullPointerException, InvalidParameterSpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
        IncorrectPasswordException, ABRUnhandledException {
        EncryptedPrivateKeyInfo d_encryptedPrivateKeyInfo = null;
        try {
            // The stored encoding is parsed into an EncryptedPrivateKeyInfo before decryption; the
            // finally block only drops this local reference.
            d_encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(protectedPrivateKey); // the private key to be
            // changed
            // Get the key passed into the method.
            EncryptedPrivateKeyContainer ecpc = new EncryptedPrivateKeyContainer(d_encryptedPrivateKeyInfo);
            // Create an unprotection key generated from the user supplied
            // password (PWDKDF) and the existing stored salt.
            EncryptedPrivateKeyContainer newProtectedPrivateKey = CryptoUtils.encryptPrivateKey(CryptoUtils.decryptPrivateKey(ecpc, password, getProtectionSalt(),
                m_abrCredential.getABRKeyStoreReference().getSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper()), new PWDKDF(newPassword,
                getKeyStoreReference().getSalt()), getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper());
            // The modified flag is set here as well, before the calling method swaps in the
            // rebuilt credential.
            m_isModified = true;
              return newProtectedPrivateKey;
        } catch (CredentialNotAssignedToStoreException e) {
             throw new ABRUnhandledException(e);
        } finally {
            d_encryptedPrivateKeyInfo = null;
        }
    }

    /**
     * This method will change the protection password on the encrypted private key, protecting it for the given
     * keystore.
     * 
     * @param password
     *            pre-requisite: password must be a correct password
     * @param newPassword
     *            post-requisite: newPassword will be the new encryption password for the private key
     * @param protectedPrivateKey
     *            the original encrypted private key
     * @param keyStore
     *            the keystore whose salt and PBEMapper protect the new key
     * @return the newly encrypted private key
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     * @throws IOException
     * @throws NullPointerException
     * @throws InvalidParameterSpecException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws IncorrectPasswordException
     */

    private EncryptedPrivateKeyContainer changePasswordOnPrivateKeyForChangeOfStore(
        char password[],
        char newPassword[],
        byte[] protectedPrivateKey,
        ABRKeyStore keyStore) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException,
        NullPointerException, InvalidParameterSpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
        IncorrectPasswordException, ABRUnhandledException {
        EncryptedPrivateKeyInfo d_encryptedPrivateKeyInfo = null;
        try {
            // The stored encoding is parsed into an EncryptedPrivateKeyInfo before decryption; the
            // finally block only drops this local reference.
            d_encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(protectedPrivateKey); // the private key to be
            // changed
            // Get the key passed into the method.
            EncryptedPrivateKeyContainer ecpc = new EncryptedPrivateKeyContainer(d_encryptedPrivateKeyInfo);
            // Create an unprotection key generated from the user supplied
            // password (PWDKDF) and the existing stored salt.
            EncryptedPrivateKeyContainer newProtectedPrivateKey = CryptoUtils.encryptPrivateKey(CryptoUtils.decryptPrivateKey(ecpc, password, getProtectionSalt(),
                m_abrCredential.getABRKeyStoreReference().getSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper()), new PWDKDF(newPassword,
                keyStore.getSalt()), getProtectionSalt(), keyStore.getPBEMapper());
            m_isModified = true;
              return newProtectedPrivateKey;
        } catch (CredentialNotAssignedToStoreException e) {
             throw new ABRUnhandledException(e);
        } finally {
            d_encryptedPrivateKeyInfo = null;
        }
    }


    /**
     * This method will change the protection password on the encrypted private key.
     * 
     * @param passwordKDF
     *            pre-requisite: password must be a correct password
     * @param newPasswordKDF
     *            post-requisite: newPassword will be the new encryption password for the private key
     * @param protectedPrivateKey
     *            the original encrypted private key
     * @return the newly encrypted private key
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     * @throws IOException
     * @throws NullPointerException
     * @throws InvalidParameterSpecException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws IncorrectPasswordException
     */
    private EncryptedPrivateKeyContainer changePasswordOnPrivateKey(
        PWDKDF passwordKDF,
        PWDKDF newPasswordKDF,
        byte[] protectedPrivateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException,
        NullPointerException, InvalidParameterSpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
        IncorrectPasswordException, ABRUnhandledException {

        // When called from changePassword(PWDKDF, PWDKDF) this lock is already held; Java monitors
        // are re-entrant, so taking it again does not block.
        synchronized (m_lock) {
            try {
                // Create an unprotection key generated from the user supplied
                // password (PWDKDF) and the existing stored salt.
                EncryptedPrivateKeyContainer newProtectedPrivateKey = CryptoUtils.encryptPrivateKey(CryptoUtils.decryptPrivateKey(getProtectedPrivateKey(), passwordKDF
                    .getPassword(), getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getSalt(), m_abrCredential.getABRKeyStoreReference().m_mapper),
                    newPasswordKDF, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper());
                m_isModified = true;
                      return newProtectedPrivateKey;
            } catch (CredentialNotAssignedToStoreException e) {
                 throw new ABRUnhandledException(e);
            }
        }
    }

    /**
     * Create a clone of this ABRCredential.
     */
    @Override
    public ABRCredential clone() {
        Object original = null;
        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo2 = null;
        org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo encryptedPrivateKeyInfoBC = null;
        try {
          // The object from super.clone() is not returned; it is discarded below and the copy is
          // built from a new ABRCredentialImpl.
          original =   super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e); // this should never happen as this class is Cloneable.
        }
        try {
            // The encoded key is parsed again so that the copy gets a container built from its own
            // parsed structure. JCE and Bouncy Castle keys are each parsed by their matching
            // class.
            if (m_abrCredential.getProtectedPrivateKey().isJCEKey()) {

                encryptedPrivateKeyInfo2 = new EncryptedPrivateKeyInfo(m_abrCredential.getProtectedPrivateKey().getEncoded());

            } else {
                encryptedPrivateKeyInfoBC = org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(m_abrCredential.getProtectedPrivateKey().getEncoded());
            }
        } catch (IOException e2) {
            String msg = "ABRCredential::clone - The current encryptedPrivateKeyInfo couldn't be encoded-decoded";
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), msg, e2);
            throw new Error(msg, e2);
        }
        original = null; // allows the memory to be reclaimed

        try {
            ABRCredentialImpl realCopy = new ABRCredentialImpl(m_abrCredential.getMetaData().clone(), m_abrCredential.getP7C().copy(),
                m_abrCredential.getProtectedPrivateKey().isJCEKey() ? new EncryptedPrivateKeyContainer(encryptedPrivateKeyInfo2) : new EncryptedPrivateKeyContainer(
                    encryptedPrivateKeyInfoBC), m_abrCredential.getABRKeyStoreReference());
            ABRCredential abrCredentialCopy =  null;
            // The type "U" or "D" picks the subclass, so the casts in
            // generateRenewalRequestParameters also work on the copy. The copy is a new instance:
            // renewal flags, any pending request, the delegate and the modified flag start
            // cleared, while the keystore reference is the same one.
            if (this.getCredentialType().equals("U"))
                abrCredentialCopy = new ABRUserCredential(realCopy);
            else if (this.getCredentialType().equals("D"))
                abrCredentialCopy = new ABRDeviceCredential(realCopy);
            else
                abrCredentialCopy = new ABRCredential(realCopy);
				return abrCredentialCopy;
        } catch (CertificateChainException e) {
            String msg = "ABRCredential::clone - The current chain couldn't be encoded-decoded";
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), msg, e);
            // clone declares no checked exceptions, so every failure is turned into an Error.
            throw new Error(msg, e);
        } catch (InvalidP7CException e) {
            String msg = "ABRCredential::clone - The current chain couldn't be encoded-decoded";
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), msg, e);
            throw new Error(msg, e);
        } catch (CredentialNotAssignedToStoreException e) {
            String msg = "ABRCredential::clone - The current credential is not associated with a keystore";
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), msg, e);
            throw new Error(msg, e);
        }
    }



    /**
     * Get the private key for the certificate signing a password.
     * 
     * @param password
     *            a password C char [].
     * @pre-requisite a valid password.
     * @post-requisite the private in the certificate entry which signs the offered password as an array of bytes.
     * @return a private key
     * @throws ABRUnhandledException
     * @see PrivateKey
     */
    public PrivateKey getPrivateKey(char password[]) throws IncorrectPasswordException, ABRUnhandledException, RenewalNotCalledException {
        // The key is only released after isReadyForRenewal, getRenewalRequest or renew has run on
        // this instance. A clone starts with this flag cleared, so the check has to be repeated on
        // the copy.
        if (!isRenewalCheckDone) {
            throw new RenewalNotCalledException(null);
        }
        // returns the private key from the PKCS #8 encrypted private key info entry
        try {
            return CryptoUtils.decryptPrivateKey(getProtectedPrivateKey(), password, getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getSalt(),
                m_abrCredential.getABRKeyStoreReference().m_mapper);
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
            throw new ABRUnhandledException(e);
        }
    }

    /**
     * Return the ID for this credential.
     * 
     * @return the id for this credentials
     */
    public String getId() {

        return m_abrCredential.getMetaData().getAlias();
    }

    /**
     * Return the alias for this credential.
     * 
     * @return the alias for this credential
     */
    public String alias() {

        return m_abrCredential.getMetaData().getAlias();
    }

    /**
     * Return the personal ID for this credential.
     * 
     * @return the person ID held in the credential's metadata.
     */
    public String getPersonID() {

        return m_abrCredential.getMetaData().getPersonID();
    }

    /**
     * Return the credential type for this credential.
     * 
     * @return The type of credential, e.g. "U" for user, "D" for device.
     * 
     */
    public String getCredentialType() {
        return m_abrCredential.getMetaData().getCredentialType();
    }

    /**
     * Get the ABN of the credential's organisation.
     * 
     * @return the ABN
     */
    public String getABN() {

        return m_abrCredential.getMetaData().getOrganisationABN();
    }

    /**
     * Get the organisation's legal name.
     * 
     * @return the organisation's legal name.
     */
    public String getLegalName() {
        return m_abrCredential.getMetaData().getOrganisationLegalName();
    }

    /**
     * Get the SHA1 fingerprint in string format for this certificate.
     * 
     * @return the SHA1 fingerprint as a string.
     */
    public String getSHA1FingerPrint() {
        byte[] fingerPrint = Hex.encode(m_abrCredential.getMetaData().getSha1Fingerprint());
        try {
            // Every Java platform must support US-ASCII, so the fallback string is not expected in
            // practice.
            return new String(fingerPrint, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "SHA1FingerPrint failed to encode: " + e);
            return "NON_ENCODABLE_FINGERPRINT";
        }
    }

    public String getSerialNo() {
        // Taken from the metadata, not the certificate; calculateIntegrityValue uses this same
        // string.
        return m_abrCredential.getMetaData().getSerialNumber().toString();
    }

    /**
     * Return the user's X509Certificate.
     * 
     * @return the user certificate from the P7C.
     */
    public X509Certificate getX509Certificate() throws InvalidP7CException, CertificateChainException {
        return m_abrCredential.getP7C().getX509UserCertificate();
    }

    /**
     * Return the user's X509Certificate from the credential's P7C.
     * 
     * @return And X509Certificate.
     * @throws CertificateChainException
     * @throws InvalidP7CException
     */
    public X509Certificate getUserCertificate() throws InvalidP7CException, CertificateChainException {

        return m_abrCredential.getP7C().getX509UserCertificate();
    }

    public X509Certificate[] getCertificateChain() throws InvalidP7CException, CertificateChainException {

        // Cloning an array is shallow: callers can reorder or replace entries without affecting
        // the P7C, but the certificate objects are shared.
        return (X509Certificate[]) m_abrCredential.getP7C().getX509CertificateChain().clone();
    }

    protected EncryptedPrivateKeyContainer getProtectedPrivateKey() {
        return m_abrCredential.getProtectedPrivateKey();
    }

    protected CredentialMetaData getMetaData() {
        return m_abrCredential.getMetaData();
    }

    /**
     * Get the creation date of the credential.
     * 
     * @return the creation date.
     */
    public Date getCreationDate() {
        return m_abrCredential.getMetaData().getCreationDate();
    }

    /**
     * Return the protection salt of this credential.
     * 
     * @return the salt.
     */
    public byte[] getProtectionSalt() {

        return m_abrCredential.getMetaData().getProtectionSalt();
    }

    /**
     * Generates parameters required to renew the credential.
     * 
     * @param password
     * @return request parameters required to create a renewal request.
     * @throws CertificateChainException
     * @throws InvalidP7CException
     * @throws ABRUnhandledException
     */
    public CredentialRequestParameters generateRenewalRequestParameters(char password[]) throws InvalidP7CException, CertificateChainException, ABRUnhandledException {

        try {
            // The request key is protected with the same password and the current store's salt, so
            // the renewed credential unlocks with the password of this one.
            PWDKDF newPassword = new PWDKDF(password, getKeyStoreReference().getSalt());

            CertificateRequest p10 = null;
            String credentialType = getCredentialType();
            // The casts assume a credential typed "U" is an ABRUserCredential and one typed "D" is
            // an ABRDeviceCredential; any other type leaves p10 null.
            if (credentialType.equals("U")) {
                p10 = RequestOperations.generateUserP10Request(((ABRUserCredential) this).getGivenNames(),
                    ((ABRUserCredential) this).getFamilyName(), getABN(), ((ABRUserCredential) this).getPersonID(), newPassword, getProtectionSalt(),
                    m_abrCredential.getABRKeyStoreReference().getPBEMapper());
            }
            if (credentialType.equals("D")) {

                p10 = RequestOperations.generateDeviceP10Request(((ABRDeviceCredential) this).getDeviceName(), getABN(), newPassword,
                    getProtectionSalt(), m_abrCredential.getABRKeyStoreReference().getPBEMapper());
            }
            CredentialRequestParameters crp = new CredentialRequestParameters(m_abrCredential.getP7C(), m_abrCredential.getProtectedPrivateKey(), p10, password,
                getProtectionSalt(), getKeyStoreReference().getSalt());
            crp.createRequest(m_abrCredential.getABRKeyStoreReference().getPBEMapper());
            return crp;
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
            throw new ABRUnhandledException(e);
        }
    }

    /**
     * Returns the url for where the credential should post a renewal message request on.
     * 
     * @return the url.
     * @throws InvalidP7CException
     * @throws CertificateChainException
     * @throws ABRUnhandledException
     */
    public String getRenewalUri() throws InvalidP7CException, CertificateChainException, ABRUnhandledException {

        try {
            // The renewal URI is looked up by the issuer distinguished name in the form returned
            // by getName().
            return getKeyStoreReference().getProperties().getRenewalUri(getUserCertificate().getIssuerX500Principal().getName());
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
            throw new ABRUnhandledException(e);
        }
    }

    /**
     * Produces a renewal request for this credential.
     * 
     * @param password
     *            of the old user
     * @return the XML message to be sent to the renewal service.
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     * @throws ABRUnhandledException
     * @throws InvalidP7CException
     * @throws CertificateChainException
     */
    public String getRenewalRequest(char password[]) throws CertificateExpiredException, CertificateNotYetValidException, ABRUnhandledException, InvalidP7CException, CertificateChainException {

        // Both flags are set before the validity and password checks, so even an attempt that
        // throws counts as the one attempt: later tmpRenew or renew calls on this instance return
        // false.
        isRenewalAttempted = true;
        isRenewalCheckDone = true;
        synchronized (m_lock) {
            checkValidity();
            isCorrectpassword(password);
            setABRCredentialRequest(new ABRCredentialRequest(this, password));
        }
        return getABRCredentialRequest().getXML();
    }

    /**
     * Uses a package received through the renewal, to create a working credential.
     * 
     * @param encryptedPackage
     *            the renewed credential
     * @return boolean to indicate a success or failure of the renewal.
     * @throws CredentialNotAssignedToStoreException
     */
    public boolean processResponse(byte[] encryptedPackage) throws CredentialNotAssignedToStoreException {
        // Precondition: getRenewalRequest or renew must already have stored a request, otherwise
        // getABRCredentialRequest returns null here. The response is decoded with the store's
        // PBEMapper, and true is returned only when a renewed credential was produced, which is
        // also the only case that marks this credential modified.
        CredentialRequestResponse cr = new CredentialRequestResponse(encryptedPackage);
        cr.processResponse(getKeyStoreReference().getPBEMapper());
        if (getABRCredentialRequest().getRequestPrivateKey() != null) {
            getABRCredentialRequest().processResponse(cr);
            if (getABRCredentialRequest().getRenewedCredential() != null) {
                m_isModified = true;
                return true;
            }
        } 
        return false;
    }

    /**
     * Returns if an attempt to renew this credential is already in process.
     * 
     * @return boolean
     */
    public boolean getIsRenewalAttempted() {
        return isRenewalAttempted;
    }

    /**
     * Renew the credential using getRenewalRequest and processResponse.
     * 
     * Returns false if a renewal was already attempted; failures are logged.
     * 
     * @param password
     * @return the success or failure result.
     */
    public boolean tmpRenew(char[] password, URLConnection uRLConnection) {
        try {
            if (isRenewalAttempted) {
                return false;
            }
            // getRenewalRequest sets the renewal flags, so this path also uses up the single
            // attempt allowed on this instance.
            HTTPRenewer renewalMessage = new HTTPRenewer(getRenewalRequest(password));
            renewalMessage.setHttpPost(this, password, uRLConnection);
            return processResponse(renewalMessage.checkResponse());
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate has expired");
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate is not valid yet");
        } catch (InvalidP7CException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate's P7C was invalid");
        } catch (CertificateChainException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate chain caused an exception");
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "credential was not assigned to a store");
        } catch (ABRUnhandledException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "ABRUnhandled exception was thrown: " + e);
        } catch (RenewalException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "RenewalException exception was thrown: " + e);
        }
        // The listed failures are logged and reported as false; any other runtime exception
        // reaches the caller.
        return false;
    }

    /**
     * Renew the credential.
     * 
     * Generates one renewal credential for a single new certificate that will replace this credential.
     * 
     * The new credential will use the same password as this credential.
     * 
     * Repeat calls of this method will return false, and all failure exceptions will be logged as errors.
     * 
     * @param password
     * @return the success or failure result.
     */
    public boolean renew(char[] password, URLConnection uRLConnection) {

        if (isRenewalAttempted) {
            return false;
        }

        // The flags are set before any work, so a renewal that fails part way is never retried on
        // this instance; a new attempt needs a fresh instance.
        isRenewalAttempted = true;
        isRenewalCheckDone = true;
        try {

            synchronized (m_lock) {
                checkValidity();
                isCorrectpassword(password);
                setABRCredentialRequest(new ABRCredentialRequest(this, password));
            }
            // The XML is read after the lock is released, through the volatile request field.
            HTTPRenewer renewalMessage = new HTTPRenewer(getABRCredentialRequest().getXML());
    		renewalMessage.setHttpPost(this, password, uRLConnection);
            byte[] encryptedPackageGot = renewalMessage.checkResponse();

            CredentialRequestResponse cr = new CredentialRequestResponse(encryptedPackageGot);
            cr.processResponse(getKeyStoreReference().getPBEMapper());
            if (getABRCredentialRequest().getRequestPrivateKey() != null) {
                getABRCredentialRequest().processResponse(cr);
                if (getABRCredentialRequest().getRenewedCredential() != null) {
                    m_isModified = true;
                    return true;
                }
            }
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate has expired");
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate is not valid yet");
        } catch (InvalidP7CException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate's P7C was invalid");
        } catch (CertificateChainException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "renew attempt failed certificate chain caused an exception");
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "credential was not assigned to a store");
        } catch (ABRUnhandledException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "ABRUnhandled exception was thrown: " + e); 
        } catch (RenewalException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "RenewalException exception was thrown: " + e);
        }
        return false;
    }

    /**
     * Renew the credential without a supplied connection.
     * 
     * @param password
     * @return the success or failure result.
     */
    public boolean renew(char[] password) {
    	return renew(password, null);
    }

    /**
     * Get the response code for the renewal response for the credential.
     * 
     * @return response code for the renewal response for the credential.
     * @throws CertificateChainException
     * @throws InvalidP7CException
     * @throws ABRUnhandledException
     * @throws IOException
     * @throws CredentialNotAssignedToStoreException
     */
     public int getResponseCode() throws CredentialNotAssignedToStoreException, InvalidP7CException, CertificateChainException, ABRUnhandledException, IOException {

        URL url;
        RenewalConnectionFactory rcf = RenewalConnectionFactory.getInstance(getKeyStoreReference().getProperties());

        String uri = this.getRenewalUri();
		url = new URL(uri);
		URLConnection urlConnection = rcf.createURLConnection(url);
		// request properties can only be set before the connection is made
		urlConnection.setRequestProperty("Connection", "close");
		// The cast throws ClassCastException if the renewal URI is not HTTP or HTTPS.
		// getResponseCode opens the connection and sends the request if that has not happened yet.
		int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
		((HttpURLConnection) urlConnection).disconnect();
		return responseCode;

    }

    /**
     * Returns false if the credential has already expired or is not yet valid or if the notAfter is before the
     * expiration time set in the system.
     * 
     * @return true if the credential is close to renewal, but is not expired
     * @throws ABRUnhandledException 
     */
    public boolean isReadyForRenewal() throws ABRUnhandledException {

        isRenewalCheckDone = true;
        try {
            // This first check uses the metadata dates; an expired or not yet valid credential is
            // never reported ready, because getRenewalRequest and renew reject it in
            // checkValidity.
            checkValidityMetaData();
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "checked to see if credential is due to be renewed - it has already expired");
            return false;
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "checked to see if credential is due to be renewed - it is not yet valid");
            return false;
        }
        try {
            // The certificate is checked at a point max(expireMonths, 14) months ahead; if it is
            // no longer valid by then it is inside the renewal window. Example: with expireMonths
            // of 3 the window becomes 14 months, so a certificate with 12 months left is due and
            // one with 20 months left is not.
            checkValidity(ABRCredential.renewalDate(getKeyStoreReference().getProperties().getExpireTimeMonths()));
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "checked to see if credential is due to be renewed - is due for renewal");
            return true;
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "checked to see if credential is due to be renewed - is due for renewal");
            return true;
        } catch (CredentialNotAssignedToStoreException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "The current credential is not associated with a keystore", e);
            throw new ABRUnhandledException(e);
        }
        LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "checked to see if credential is due to be renewed - is not due yet");

        return false;
    }

    protected void setABRCredentialRequest(ABRCredentialRequest requestParams) {
        m_credential_request = requestParams;
    }

    protected ABRCredentialRequest getABRCredentialRequest() {
        return m_credential_request;
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        // With a test date set, validity is checked at that date instead of now.
        if (m_matchDate != null)
            checkValidity(m_matchDate);
        else
            m_X509Delegate.checkValidity();
    }

    public boolean isCredentialValid() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        try
            {
            // Unlike isCurrent, this checks the certificate's own dates, and it can throw
            // LoadP7CFailedException when the P7C cannot be read.
            if (m_matchDate != null)
                checkValidity(m_matchDate);
            else
                m_X509Delegate.checkValidity();
            }
        catch (CertificateExpiredException e)
            {return false;}
        catch (CertificateNotYetValidException e)
            {return false;}
        return true;
    }

    public  void checkValidityMetaData() throws CertificateExpiredException, CertificateNotYetValidException {
        Date d = m_matchDate;
        if (d == null)
            d = new Date();
        // These checks use the metadata dates, not the certificate. before and after are strict,
        // so a time exactly equal to notBefore or notAfter counts as valid.
        if (d.before(m_abrCredential.getMetaData().getNotBeforeDate()))
            throw new CertificateNotYetValidException();
        if (d.after(m_abrCredential.getMetaData().getNotAfterDate()))
            throw new CertificateExpiredException();
    }

    /**
     * Returns the date the given number of months (at least 14) after now, or after the test date if set.
     * 
     * @param expireMonths
     * @return the renewal date
     */
    static Date renewalDate(int expireMonths) {
        int timeCount = expireMonths;
        // Values below 14 are raised to 14, so the renewal window is never shorter than 14 months;
        // larger values are used as given.
        if (timeCount < 14) {
            timeCount = 14;
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "You cannot set the expire time to less than 14 months - changed to 14 months");
        }
        Calendar calendar1 = Calendar.getInstance();
        if (m_matchDate != null)
            calendar1.setTime(m_matchDate);
        // Calendar.add on MONTH keeps the day of month where it can and moves to the last day of a
        // shorter month, so the 31st plus 14 months can land on the 30th or earlier.
        calendar1.add(Calendar.MONTH, timeCount);
        return calendar1.getTime();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        m_X509Delegate.checkValidity(date);
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public boolean equals(Object other) {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        // Equality and hashCode come from the wrapped certificate alone, so the metadata and the
        // private key play no part in them.
        return m_X509Delegate.equals(other);
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public int getBasicConstraints() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getBasicConstraints();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */

    public Set<String> getCriticalExtensionOIDs() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getCriticalExtensionOIDs();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getEncoded();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getExtendedKeyUsage();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public byte[] getExtensionValue(String oid) {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getExtensionValue(oid);
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerAlternativeNames();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public Principal getIssuerDN() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerDN();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public boolean[] getIssuerUniqueID() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerUniqueID();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public X500Principal getIssuerX500Principal() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getIssuerX500Principal();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public boolean[] getKeyUsage() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getKeyUsage();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */

    public Set<String> getNonCriticalExtensionOIDs() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getNonCriticalExtensionOIDs();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public Date getNotAfter() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getNotAfter();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public Date getNotBefore() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getNotBefore();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public PublicKey getPublicKey() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getPublicKey();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public BigInteger getSerialNumber() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSerialNumber();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public String getSigAlgName() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSigAlgName();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public String getSigAlgOID() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSigAlgOID();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public byte[] getSigAlgParams() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSigAlgParams();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public byte[] getSignature() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSignature();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectAlternativeNames();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public Principal getSubjectDN() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectDN();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public boolean[] getSubjectUniqueID() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectUniqueID();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public X500Principal getSubjectX500Principal() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getSubjectX500Principal();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getTBSCertificate();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public int getVersion() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.getVersion();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public int hashCode() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.hashCode();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    public boolean hasUnsupportedCriticalExtension() {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        return m_X509Delegate.hasUnsupportedCriticalExtension();
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        m_X509Delegate.verify(key, sigProvider);
    }

    /**
     * @see X509Certificate class we are not handling key pair separately.
     */
    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        if (m_X509Delegate == null) {
            initialiseX509Delegate();
        }
        m_X509Delegate.verify(key);
    }

    public boolean isCurrent() {
        boolean isCurrent = false;
        try {
            // Uses the metadata dates and the test date if set, not the certificate held in the
            // P7C.
            checkValidityMetaData();
            isCurrent = true;
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "This credential is expired");
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "This credential is not yet valid");
        }
        return isCurrent;
    }

    @Override
    public String toString() {
        StringBuilder resultBuffer = new StringBuilder();
        resultBuffer.append("Salt=");
        resultBuffer.append(Base64.toBase64String(getSalt()));
        resultBuffer.append(m_seperator);

        resultBuffer.append("NotBefore=");
        // getNotBefore and getNotAfter load the delegate, so toString can throw
        // LoadP7CFailedException for an unreadable P7C.
        resultBuffer.append(getNotBefore());
        resultBuffer.append(m_seperator);
        resultBuffer.append("NotAfter=");
        resultBuffer.append(getNotAfter());
        resultBuffer.append(m_seperator);

        resultBuffer.append("LegalName=");
        resultBuffer.append(getLegalName());
        resultBuffer.append(m_seperator);
        resultBuffer.append("SerialNumber=");
        resultBuffer.append(getSerialNo());
        resultBuffer.append(m_seperator);
        resultBuffer.append("Sha1fingerprintRaw=");
        resultBuffer.append(getSHA1FingerPrint());
        resultBuffer.append(m_seperator);
        resultBuffer.append("IntegrityValue=");
        resultBuffer.append(Base64.toBase64String(getIntegrityValue()));
        resultBuffer.append(m_seperator);
        resultBuffer.append("CreationDate=");
        resultBuffer.append(getCreationDate());
        resultBuffer.append(m_seperator);
        resultBuffer.append("IsCurrent=");
        resultBuffer.append(isCurrent());
        resultBuffer.append(m_seperator);
        resultBuffer.append("IsIntegrityValid=");
        try {
            // The HMAC is recomputed here; security and IO failures are printed in place of the
            // result so that toString does not throw them.
            resultBuffer.append(isIntegrityValid());
        } catch (GeneralSecurityException e) {
            resultBuffer.append(e);
        } catch (IOException e) {
            resultBuffer.append(e);
        }
        resultBuffer.append(m_seperator);
        return resultBuffer.toString();
    }

    /**
     * Is the credential expired. Note this uses the clock on the machine, or the test date if set.
     * 
     * @return true if the credential is expired.
     */
    public boolean isExpired() {
        try {
            checkValidityMetaData();
        } catch (CertificateExpiredException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "This credential is expired");
            return true;
        } catch (CertificateNotYetValidException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "This credential is not yet valid");
            // A credential that is not yet valid is not counted as expired.
            return false;
        }
        return false;
    }


    /**
     * Get the P7C contained inside the credential
     * 
     * @return the p7c holding the certificate chain.
     */

    public P7C getP7C() {

        return m_abrCredential.getP7C();
    }

    /**
     * Checks that the p7c holds the same information as the credential's stored data.
     * 
     * @throws MismatchedP7Exception
     *             (a runtime) exception indicating the P7C and the stored data don't match.
     * @throws InvalidP7CException
     * @throws CertificateChainException
     */
    public void checkData() throws MismatchedP7Exception, InvalidP7CException, CertificateChainException {
        m_abrCredential.checkData();
    }
}
