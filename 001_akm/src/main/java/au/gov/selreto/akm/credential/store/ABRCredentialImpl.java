/*
 * Holds one credential of an ABRKeyStore: its metadata, its encrypted private key and its
 * certificate chain. The chain is kept as raw bytes and parsed into a P7C only on first use. The
 * full constructor recomputes an HMAC over the credential's fields, keyed by its salt, and
 * compares it with the integrity value it was given. It then parses the encrypted private key and
 * builds the metadata. Unless the store's properties say to skip it, it also checks that the first
 * certificate in the chain matches the requested ABN and names. The two shorter constructors take
 * parts that are already built and run none of these checks.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CryptoUtils;
import au.gov.selreto.akm.cryptoOps.EncryptedPrivateKeyContainer;
import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.CredentialFactoryException;
import au.gov.selreto.akm.exceptions.CredentialNotAssignedToStoreException;
import au.gov.selreto.akm.exceptions.InvalidCredentialTypeException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.exceptions.MismatchedP7Exception;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Date;

import org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.abr.bouncycastle.asn1.x500.X500Name;
import org.abr.bouncycastle.asn1.x500.style.BCStyle;
import org.abr.bouncycastle.jce.provider.BouncyCastleProvider;
import org.abr.bouncycastle.util.encoders.Base64;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Holds the state behind an ABRCredential. ABRCredentialRequest, for example, wraps a new instance
 * with new ABRCredential(impl).
 */
class ABRCredentialImpl {
    private final Logger m_logger = LoggerFactory.getLogger(ABRCredentialImpl.class);
    private CredentialMetaData m_metaData;
    /**
     * Raw chain bytes. They are fed into the integrity HMAC and are the source for lazy parsing in
     * getP7C.
     */
    private byte[] m_rawCertChain;
    /**
     * Parsed chain. It stays null until getP7C first runs, unless the constructor that takes a P7C
     * set it.
     */
    private P7C m_certChain;

    /**
     * Owning store. While it is null, getABRKeyStoreReference throws instead of returning a value.
     */
    private ABRKeyStore	m_store;
    private EncryptedPrivateKeyContainer m_pInfo;

    /**
     * Expects salt, serialNumber, fingerPrint, passedRawCertChain and rawKeyInfo to be non-null,
     * otherwise the integrity step fails with an ABRUnhandledException. Also expects store to be
     * non-null for the mismatch check at the end.
     */
    ABRCredentialImpl(String alias,
                      byte[] passedIntegrityValue,
                      String credentialType,
                      String name1,
                      String name2,
                      String organisationABN,
                      String organisationLegalName,
                      Date creationDate,
                      byte[] fingerPrint,
                      byte[] passedRawCertChain,
                      byte[] rawKeyInfo,
                      byte[] salt,
                      String personID,
                      BigInteger serialNumber,
                      Date notBefore,
                      Date notAfter,
                      ABRKeyStore  store)
                          throws  CredentialFactoryException,
                                  InvalidP7CException,
                                  InvalidCredentialTypeException,
                                  CertificateChainException,
                                  MismatchedP7Exception,
                                  ABRUnhandledException
    {
        // Registers the BouncyCastle provider before the integrity HMAC and key parsing; a second
        // registration of the same provider name is ignored by the JCE.
        Security.addProvider(new BouncyCastleProvider());

        // Holds either the stored value passed in or, when that is null, a freshly computed HMAC
        // that becomes the credential's value. In the second case the comparison below compares
        // two computations over identical input, so they match.
        byte[] _integrityValue = passedIntegrityValue;
        try {
            byte[] _rawCertChain = passedRawCertChain;

            if (_integrityValue == null) {
                _integrityValue = calculateIntegrityValue(salt,
                                                          alias,
                                                          credentialType,
                                                          name1,
                                                          name2,
                                                          organisationABN,
                                                          organisationLegalName,
                                                          personID,
                                                          serialNumber.toString(),
                                                          fingerPrint,
                                                          _rawCertChain,
                                                          rawKeyInfo);
            }

            // Both values are compared as Base64 text. A stored value that differs from the
            // recomputed HMAC in any bit gives a different string and fails the check.
            String oldBase64Fingerprint = (new String(Base64.encode(_integrityValue))).intern();

            byte[] __integrityValue = calculateIntegrityValue(salt,
                                                              alias,
                                                              credentialType,
                                                              name1,
                                                              name2,
                                                              organisationABN,
                                                              organisationLegalName,
                                                              personID,
                                                              serialNumber.toString(),
                                                              fingerPrint,
                                                              _rawCertChain,
                                                              rawKeyInfo);

            String newBase64Fingerprint = (new String(Base64.encode(__integrityValue))).intern();

            // A mismatch is always logged. It rejects the credential only when
            // ABRKeyStore.m_ignoreIntegrityCheck is false.
            if (!(oldBase64Fingerprint.equals(newBase64Fingerprint))) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR,m_logger, "This credential does not have the correct integrity value");
                if (!ABRKeyStore.m_ignoreIntegrityCheck) {
                    throw new CredentialFactoryException("This credential does not have the correct integrity value");
                }
            }
        } catch (IllegalArgumentException iae) {
            // Failures during the check are logged and rethrown wrapped in ABRUnhandledException.
            // These include a null salt, which raises IllegalArgumentException, and a null byte
            // array or serial number, which raises NullPointerException.
            LoggingUtilities.log(LoggingUtilities.Level.ERROR,
                                m_logger,
                                "IllegalArgumentException was thrown during the integrity value check on creating a credential");
            throw new ABRUnhandledException(iae);
        } catch (IOException ioe) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR,
                    m_logger,
                    "IOException was thrown during the integrity value check on creating a credential");
            throw new ABRUnhandledException(ioe);
        } catch (GeneralSecurityException gse) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR,
                    m_logger,
                    "GeneralSecurityException was thrown during the integrity value check on creating a credential");
            throw new ABRUnhandledException(gse);
        } catch (NullPointerException npe) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR,
                    m_logger,
                    "NullPointerException was thrown during the integrity value check on creating a credential");
            throw new ABRUnhandledException(npe);
        }

        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,
                m_logger,
                "About to create a credential in the factory");

        EncryptedPrivateKeyContainer e;

        try {
            // The key bytes are first parsed with the BouncyCastle structure only so
            // PBEMapper.isPbe2 can inspect them. The container that is kept comes from a fresh
            // parse on that path, or from the JCE class otherwise. A PBEMapperException is wrapped
            // rather than passed through.
            EncryptedPrivateKeyContainer ct = new EncryptedPrivateKeyContainer(EncryptedPrivateKeyInfo.getInstance(rawKeyInfo));
            if (PBEMapper.isPbe2(ct)) {
                e = new EncryptedPrivateKeyContainer(EncryptedPrivateKeyInfo.getInstance(rawKeyInfo));
            } else {
                // The JCE constructor parses the same encoded bytes and throws IOException on
                // malformed input; that case is caught below.
                javax.crypto.EncryptedPrivateKeyInfo eki = new javax.crypto.EncryptedPrivateKeyInfo(rawKeyInfo);
                e = new EncryptedPrivateKeyContainer(eki);
            }
        } catch (IOException e1) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR,
                                m_logger,
                                "IOException was during thrown  during rawP8 parsing while creating a credential");
            throw new ABRUnhandledException(e1);
        } catch (PBEMapperException pbemE) {
            throw new ABRUnhandledException(pbemE);
        }

        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,
                m_logger,
                "generating the implementation credential");

        m_pInfo = e;
        // Only the raw bytes are kept and m_certChain stays null. The chain is therefore parsed on
        // the first getP7C call, which checkData below triggers.
        m_rawCertChain = passedRawCertChain;

        m_store = store;

        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,
                            m_logger,
                            "constructing the meta data");

        // The integrity slot is passed as null and filled right after with the stored or computed
        // value.
        m_metaData = new CredentialMetaData(alias,
                                            name1,
                                            name2,
                                            organisationABN,
                                            organisationLegalName,
                                            personID,
                                            creationDate,
                                            fingerPrint,
                                            null,
                                            credentialType,
                                            salt,
                                            serialNumber,
                                            notBefore,
                                            notAfter);

        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,
                            m_logger,
                            "Setting the integrity value");

        m_metaData.setIntegrityValue(_integrityValue);

        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,
                            m_logger,
                            "Integrity value set");

        LoggingUtilities.log(LoggingUtilities.Level.DEBUG,
                            m_logger,
                            "Returning credential");
        // This call reads the store's properties, so store must be non-null here. A null store
        // fails outside the try block, so the exception is not wrapped.
        if (m_store.getProperties().getIgnoreMismatchedP7()) {
        	LoggingUtilities.log(LoggingUtilities.Level.INFO,
                    m_logger,
                    "Not checking for mismatched P7");
        } else {
	        // check name and abn of certchain
	        checkData();
        }
    }

    // this method assumes that the data is good, no checks are made
    ABRCredentialImpl(CredentialMetaData m,
                      P7C p7c,
                      EncryptedPrivateKeyContainer pInfo,
			          ABRKeyStore  store)
            throws InvalidP7CException,
                   CertificateChainException {

        // Trusts the parts it is given: no integrity, key or name check runs.
        m_store = store;
        m_metaData = m;

        if (m_certChain != null)
            m_rawCertChain = m_certChain.rawData();

        // The supplied P7C is returned as it is by getP7C, without being parsed again.
        m_certChain = p7c;
        m_pInfo = pInfo;

    }

    protected ABRCredentialImpl(CredentialMetaData metaData,
                              byte[] p7c,
                              EncryptedPrivateKeyContainer pInfo,
                              ABRKeyStore  store)
                            throws  InvalidP7CException,
                                    CertificateChainException {

        m_store = store;
        m_metaData = metaData;

        // The chain is kept as bytes; parsing waits until the first getP7C call.
        m_rawCertChain = p7c;

        m_pInfo = pInfo;

    }

    /**
     * When no store is set, this throws CredentialNotAssignedToStoreException instead of returning
     * null.
     */
    protected ABRKeyStore getABRKeyStoreReference() throws CredentialNotAssignedToStoreException {
        if (m_store == null) {
            throw new CredentialNotAssignedToStoreException(null);
        }

        return m_store;
    }

    protected void	setABRKeyStoreReference(ABRKeyStore store) {
        m_store = store;
    }

    /**
     * Returns the container that is held, with the key still encrypted.
     */
    protected EncryptedPrivateKeyContainer getProtectedPrivateKey() {
        return m_pInfo;
    }

    protected P7C getP7C() {
        // The first call builds the P7C from m_rawCertChain and caches it. Later calls return the
        // same instance.
        if (m_certChain == null) {
            m_certChain = new P7C(m_rawCertChain);
        }
        return m_certChain;
    }

    protected CredentialMetaData getMetaData() {
        return m_metaData;
    }

    public void checkData() throws MismatchedP7Exception, InvalidP7CException, CertificateChainException {
        String errorMsg = "";
        // Checks the first certificate in the chain, index 0. Its distinguished name is written in
        // RFC 1779 form and parsed again so BCStyle can pick out CN and O.
        String x509DN = getP7C().getX509CertificateChain()[0].getSubjectX500Principal().getName("RFC1779");
        X500Name x500name=new X500Name(x509DN);
        // Takes the first CN value and the first O value. If the subject lacks either one, the
        // empty array makes the [0] index throw an unchecked exception.
        String x509CN= x500name.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
        String x509AbnOId = x500name.getRDNs(BCStyle.O)[0].getFirst().getValue().toString();
        // The O attribute is expected to hold the ABN and is compared ignoring case. Requested
        // 11111111111 against received 22222222222 adds "Requested ABN=11111111111; Received
        // ABN=22222222222;".
        if (!(m_metaData.getOrganisationABN().equalsIgnoreCase(x509AbnOId)))
            errorMsg += String.format("Requested ABN=%s; Received ABN=%s;", m_metaData.getOrganisationABN(), x509AbnOId);
        // Type "U" expects CN to be name1 and name2 joined by one space, so "First" and "Last"
        // match a CN of "FIRST LAST". Every other type compares CN with name1 alone.
        if (m_metaData.getCredentialType().equals("U")) {
            if (!(x509CN.equalsIgnoreCase(m_metaData.getName1() + " " + m_metaData.getName2())))
                errorMsg += String.format("Requested 'name1 name2'=%s; Received 'name1 name2'=%s;",
                        m_metaData.getName1() + " " + m_metaData.getName2(), x509CN);
        }
        else {
            if (!(x509CN.equalsIgnoreCase(m_metaData.getName1())))
                errorMsg += String.format("Requested name1=%s; Received name1=%s;",
                        m_metaData.getName1(), x509CN);
        }
        // All mismatches are collected first, so one exception reports both the ABN difference and
        // the name difference.
        if (errorMsg != null && errorMsg.length() > 0)
            throw new MismatchedP7Exception(errorMsg);
    }

    /**
     * Builds the HMAC input from eight strings written as UTF-8 bytes, followed by three raw byte
     * arrays, and keys the HMAC with the salt.
     */
    private byte[] calculateIntegrityValue(byte[]  salt,
                                           String  alias,
                                           String  credentialType,
                                           String  name1,
                                           String  name2,
                                           String  organisationABN,
                                           String  organisationLegalName,
                                           String  personID,
                                           String  serialNumber,
                                           byte[]  fingerPrint,
                                           byte[]  rawCertChain,
                                           byte[]  rawKeyInfo)
                                                throws  IOException,
                                                        GeneralSecurityException,
                                                        IllegalArgumentException {
        // A null salt is rejected here; the constructor catches this and wraps it in
        // ABRUnhandledException.
        if(salt == null) {
            throw new IllegalArgumentException("credential salt not defined.");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The order of the fields is fixed. Reordering them, adding one or changing the encoding
        // changes every HMAC, so credentials written the old way would fail the constructor's
        // check.
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,alias);
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,credentialType);
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,name1);
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,name2);
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,organisationABN);
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,organisationLegalName);
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,personID);
        ABRKeyStoreUtilities.writeAsUTF8Bytes(baos,serialNumber);

        // The byte arrays are appended with no separator or length. A null array throws
        // NullPointerException.
        baos.write(fingerPrint);
        baos.write(rawCertChain);
        baos.write(rawKeyInfo);
        // Calculate HMac based on salt and data
        return CryptoUtils.calculateHMac(baos.toByteArray(), salt);
    }
}
