package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.credential.store.filters.CompositeFilter;
import au.gov.selreto.akm.credential.store.filters.CredentialTypeFilter;
import au.gov.selreto.akm.credential.store.filters.Filter;
import au.gov.selreto.akm.credential.store.filters.ValidFilter;
import au.gov.selreto.akm.credential.store.sorters.Sorter;
import au.gov.selreto.akm.cryptoOps.CertificateRequest;
import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.PWDKDF;
import au.gov.selreto.akm.cryptoOps.RequestOperations;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;
import au.gov.selreto.akm.cryptoOps.signing.SigningOperations;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.CannotReplaceCredentialException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.CredentialFactoryException;
import au.gov.selreto.akm.exceptions.EncodingException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.exceptions.InvalidCredentialTypeException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.exceptions.InvalidStateException;
import au.gov.selreto.akm.exceptions.KeyProtectionException;
import au.gov.selreto.akm.exceptions.KeyStoreLoadException;
import au.gov.selreto.akm.exceptions.KeyStoreWriteException;
import au.gov.selreto.akm.exceptions.MismatchedP7Exception;
import au.gov.selreto.akm.exceptions.NoSuchAliasException;
import au.gov.selreto.akm.exceptions.NullReferenceException;
import au.gov.selreto.akm.exceptions.PasswordPolicyException;
import au.gov.selreto.akm.exceptions.RenewalNotCalledException;
import au.gov.selreto.akm.exceptions.SDKExpiredException;
import au.gov.selreto.akm.exceptions.SignException;
import au.gov.selreto.akm.utilities.Base64;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.abr.bouncycastle.asn1.x500.RDN;
import org.abr.bouncycastle.asn1.x500.X500Name;
import org.abr.bouncycastle.asn1.x500.style.BCStyle;
import org.abr.bouncycastle.util.encoders.DecoderException;
import org.abr.bouncycastle.util.encoders.Hex;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Store of ABR credentials (X509 certificates and their related private keys),
 * with password management, certificate request creation and CSI session
 * authentication signing.
 *
 */
public class ABRKeyStore {
	/*=========================================================================
     * MEMBER DATA
     *=========================================================================
	 */
	/** Logger for this class. */
	private final Logger m_logger = LoggerFactory.getLogger (ABRKeyStore.class);

	/** hashmap of credentials */
	private Map<String, ABRCredential> m_credentials = new HashMap<String, ABRCredential>();

	/**
	 * Only changePassword and the copying add take this lock; other methods read and change
	 * m_credentials without it.
	 */
	private final Object EVAL_LOCK = new Object();

	private PasswordPolicy m_passwordPolicy = PasswordPolicy.defaultPolicy();

	/**
	 * Replaced by a fresh instance whenever the store is emptied with delete() or clear().
	 */
	PBEMapper m_mapper = new PBEMapper();

	ABRCredential m_lastUsedCred = null;


	/**
	 * m_isModified is turned on when the contents of the store change.
	 */
	private boolean m_isModified = false;



	/** properties object used for keystore, containing salt and version number */
	private ABRProperties properties;

	private static Package m_keystorePackage = ABRKeyStore.class.getPackage();

    public static boolean m_ignoreIntegrityCheck = false;

    /** when the keystore was last written */
	private Date m_lastWritten;

    /** if something about the keystore is interfering with it being persisted
     * this may get set to false.
     */
	private boolean m_isValid = true;

	public ABRKeyStore() throws SDKExpiredException, NullReferenceException {

		properties = new ABRProperties();
	}

	public ABRKeyStore(InputStream source) throws KeyStoreLoadException,
												  SDKExpiredException, NullReferenceException {

		properties = new ABRProperties();

		// properties is assigned before loading, so it is never null while the serializer fills
		// m_credentials.
		ABRKeyStoreSerializer serializer = new ABRKeyStoreSerializer(this, m_credentials);

		serializer.fromStream(source);

	}

	public ABRKeyStore(InputStream source, ABRProperties props)
											throws KeyStoreLoadException {

		properties = props;

		ABRKeyStoreSerializer serializer = new ABRKeyStoreSerializer(this, m_credentials);
		serializer.fromStream(source);

	}

	/**
	 * constructor for keystore
	 * @param props
	 * @throws KeyStoreLoadException
	 */
	public ABRKeyStore(ABRProperties props) throws KeyStoreLoadException {
		properties = props;
	}

	/**
	 * Builds a credential from encoded parts and stores it under its id. An existing entry with
	 * the same id is replaced.
	 */
	public ABRCredential add(String certificateType,
                             String ursa,
                             String note,
                             String alias,
                             String certificate,
                             String info,
                             String passwordProtectedPrivatekey,
                             byte[] password,
                             Date activationDate,
                             String host)
                                     throws CertificateChainException,
                                     		InvalidP7CException,
                                     		SDKExpiredException,
                                     		NullReferenceException,
                                     		CredentialFactoryException,
                                     		InvalidCredentialTypeException,
                                     		MismatchedP7Exception,
                                     		ABRUnhandledException,
                                     		IncorrectPasswordException,
                                     		InvalidStateException,
                                     		CannotReplaceCredentialException {

	        byte[] encodedPwd = null;
		P7C p7c = new P7C(Base64.decode(certificate));
		String credname="";
		String namespace="";

		// A null certificateType throws NullPointerException here. Any value other than "U" or "D"
		// is rejected below.
		if (certificateType.equals("U")) {

			// Index 0 of the chain is taken as the credential's own certificate.
			String principalAttrib = p7c.getX509CertificateChain()[0].getSubjectX500Principal().getName("RFC1779");

			X500Name x500Name = new X500Name(principalAttrib);

			// A user certificate whose subject has no dnQualifier fails here with
			// ArrayIndexOutOfBoundsException.
			RDN rdn = x500Name.getRDNs(BCStyle.DN_QUALIFIER)[0];
			credname = rdn.getFirst().getValue().toString();
			namespace = "ABRP:" + alias + "_" + credname;


		} else if (certificateType.equals("D")) {

			namespace = "ABRD:" + alias + "_" + ursa;

		} else {

			LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "InvalidCredentialTypeException was found in ABRCredential factory");

			throw new InvalidCredentialTypeException(null);

		}
		byte[] metadata = null;

		// Accepts hex, falling back to base64.
		try {
     		// Hex is tried first, so a Base64 text made only of hex digits, such as "abcd", is
     		// read as hex and yields 2 bytes. Odd length or non-hex characters fall through to
     		// Base64.
     		encodedPwd = Hex.decode(host);
		} catch (DecoderException be) {
		encodedPwd = Base64.decode(host);
		}
		ABRCredentialImpl cred_imp = new ABRCredentialImpl(namespace, metadata, certificateType,
		                                                   ursa, note, alias,
		                                                   info,
		                                                   activationDate,
		                                                   encodedPwd,
		                                                   Base64.decode(certificate),
		                                                   Base64.decode(passwordProtectedPrivatekey),
		                                                   password,
		                                                   credname,
		                                                   p7c.getX509Delegate().getSerialNumber(),
		                                                   p7c.getX509Delegate().getNotBefore(),
		                                                   p7c.getX509Delegate().getNotAfter(),
		                                                   this);

		ABRCredential credential;

		// Only "U" and "D" reach this point, so every non-device credential here is a user
		// credential.
		if (certificateType.equals("D")) {

			credential = new ABRDeviceCredential(cred_imp);
		} else {

			credential = new ABRUserCredential(cred_imp);
		}

		m_credentials.put(credential.getId(), credential);
		m_isModified = true;
		return credential;
	}


	/**
	 * get the version of the keystore package
	 * @return the implementation version, or "0.0" if not available
	 */
	public String getVersion() {

		String version;

		version = "0.0";

		// getPackage can return null when the class loader defines no package; "0.0" is returned
		// then.
		if (m_keystorePackage == null) {

			LoggingUtilities.log(
			    LoggingUtilities.Level.WARNING
			    ,m_logger
			    ,"Package details not available."
			);
		}
		else {
		
    		try {
    		    
    
    			if (m_keystorePackage.getImplementationVersion() == null) {
    				
    				LoggingUtilities.log(
    				    LoggingUtilities.Level.WARNING
    				    ,m_logger
    				    ,"Implementation version not available."
    				);
    				
    			}		
    			
    			else {
    				
    				version = m_keystorePackage.getImplementationVersion();
    				
    			}
    		
    		} catch (Exception wEx) {
    			
    			LoggingUtilities.log(
    			    LoggingUtilities.Level.WARNING
    			    ,m_logger
    			    ,"Exception occurred while getting version details: "
    			    ,wEx
    			);
    			
    		}
    		
		}

		return version;

	}

	/**
	 *
	 * @return properties object
	 */
	public ABRProperties getProperties() {

		return properties;

	}

    public PBEMapper getPBEMapper() {
        return m_mapper;
    }

	/*
	 * @return whether the store was modified
	 */
	public boolean isModified() {

		return m_isModified;

	}

	/**
	 * return the salt for this store
	 * @return salt for this store
	 */
	public byte[] getSalt() {

        // Null after delete() or clear() until setSalt is called again.
        return properties.getKeyStoreSalt();
        
    }
    
    public void setSalt(byte[] salt) {

        properties.setKeyStoreSalt(salt);
        
    }
    
    public ABRCredential getLastUsedCredential() {

        return m_lastUsedCred;
        
    }
    
    /**
     * get the number of keys stored
     * @return number of keys in the store structure
     */
    public int count() {
        
        return m_credentials.size();
        
    }

	/**
	 * gets the password policy
	 * @return the password policy description
	 */
	public String getPasswordPolicy() {

		return m_passwordPolicy.Lower_Upper_DigitOrPunct_ASCII;

	}

	/**
	 *
	 * @param password
	 * @param checkAll
	 *            - Whether to check each key. Otherwise only the first
	 *            credential is checked.
	 * @throws InvalidStateException
	 * @throws IncorrectPasswordException
	 */
	public void checkIsCorrectPassword(
	        final char[] password,
			final boolean checkAll) throws InvalidStateException,
												IncorrectPasswordException {

		if (!isCorrectPassword(password, checkAll)) {
			throw new IncorrectPasswordException(null);
		}


	}

	/**
	 * checks whether a password is correct for this keybag
	 * @param password
	 * @param checkAll
	 * @return true if no checked credential rejected the password
	 * @throws InvalidStateException
	 */
	public boolean isCorrectPassword(
	    final char[] password,
			final boolean checkAll) throws InvalidStateException {

		// Loop through keys checking the password. If one of them
		// fails, we assume this is invalid
		int invalid = 0;

		// An empty store has no credential to reject the password, so any password counts as
		// correct. With checkAll false only one credential is tested, and it is whichever the
		// HashMap yields first, which has no fixed order.
		try {

			int valid = 0;
			// An empty key store is treated as matching any password.

			for (Map.Entry<String, ABRCredential> s : m_credentials.entrySet()) {

				if (s.getValue().isCorrectpassword(password)) {

					valid++;

				} else {

					invalid++;

				}

				if (!checkAll) {

					break;

				}
			}

			// This is only reachable with checkAll true. For example, 3 credentials with 2 matches
			// throw, while 0 matches returns false.
			if (invalid > 0 && valid > 0) {

				throw new InvalidStateException("Some credentials match password and some don't", null);

			}

		} catch (ABRUnhandledException e) {

			LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger,
					"Unexpected exception. See inner exception", e);

			throw new InvalidStateException(
					"Unexpected exception. See inner exception", e);
		}

		return (invalid == 0);
	}

	/**
	 * checks whether a password is correct for the first credential
	 * @param password
	 * @return true if the password is correct
	 * @throws InvalidStateException
	 */
	public boolean isCorrectPassword(final char[] password)
			throws InvalidStateException {

		return isCorrectPassword(password, false);
	}

	/** return unmodifiable list of credentials
	 *
	 * @return unmodifiable list of credentials
	 */
	public List<ABRCredential> getCredentials() {

		// The list is a copy, so later changes to the store don't show in it. Its order follows
		// the HashMap.
		return Collections.unmodifiableList(new LinkedList<ABRCredential>(m_credentials.values()));

	}

	/**
	 * return unmodifiable list of credentials using filter and sorter
	 * @param filter
	 * @param sorter
	 * @return returns a filtered and sorted a list of credentials
	 */
	public List<ABRCredential> getCredentials(final Filter filter, final Sorter sorter) {

		List<ABRCredential> allCredentials;
		List<ABRCredential> filtereCredentials;

		if (filter != null) {

			// The array is taken first, so filter code runs on a fixed snapshot of the values.
			Object[] arr = m_credentials.values().toArray();

			allCredentials = new LinkedList<ABRCredential>();

			for (int i=0; i < arr.length; i++) {

				if (filter.filter((ABRCredential)arr[i])) {

					allCredentials.add((ABRCredential)arr[i]);

				}

			}

		} else {

			allCredentials = new LinkedList<ABRCredential>(m_credentials.values());

		}

		if (sorter != null) {

			// The sorter's result is wrapped as is, not copied.
			filtereCredentials = sorter.sort(allCredentials);

			return Collections.unmodifiableList(filtereCredentials);

		}

		return Collections.unmodifiableList(allCredentials);

	}

	/**
     * Gets the credential stored under the provided alias.
     *
     * @param   alias
     *              - Internal credential name.
     */
	public ABRCredential getCredential(final String alias)
	                        throws NoSuchAliasException {

		if (alias == null) {
			throw new IllegalArgumentException("alias must be non-null");
		}

		if (m_credentials.containsKey(alias)) {
			return m_credentials.get(alias);
		}

		throw new NoSuchAliasException(null);
	}

	/** deletes a credential from the credential map
	 *
	 * @param credential
	 * @return true if a credential was removed
	 */
	public boolean delete(ABRCredential credential) {

		// The lookup uses the metadata alias, so this only removes an entry whose map key equals
		// that alias.
		String alias = credential.getMetaData().getAlias();

		if (m_credentials.containsKey(alias)) {

			m_credentials.remove(alias);
			m_isModified = true;
			return true;

		}

		return false;

	}
	/** delete a single credential using its alias
	 *
	 * @param alias
	 * @return boolean
	 */
	public boolean delete(String alias) {


		if (m_credentials.containsKey(alias)) {

			m_credentials.remove(alias);
			m_isModified = true;
			return true;

		}

		return false;

	}

	/** delete a list of credentials using a list of aliases
	 *
	 * @param aliases
	 * @return true if any credential was removed
	 */
	public boolean delete(List<String> aliases) {

		boolean deleted = false;

		// A null list throws NullPointerException. Unknown aliases are skipped, and duplicates are
		// harmless.
		for (int i = 0; i < aliases.size(); i++) {

			if (m_credentials.containsKey(aliases.get(i))) {

				m_credentials.remove(aliases.get(i));
				deleted = true;
				m_isModified = true;

			}

		}

		return deleted;
	}

	/**
	 * clear all credentials
	 */
	public void delete() {

		m_isModified = true;
		m_isValid = true;
		// Afterwards password checks accept any password, because the store is empty.
		properties.setKeyStoreSalt(null);
		m_credentials.clear();
		m_mapper = new PBEMapper ();

	}

	/**
     * Changes the password on this object.  Validates the old password first
     * and validates the new password against the current password policy.
     *
     * @param currentPassword
     *              The existing password.
     * @param newPassword
     *              The new password.
     * @throws IncorrectPasswordException
     *              The password supplied did not match the password in the
     *              keystore.
     * @throws PasswordPolicyException
     *              The password did not meet the keystores password policy.
     * @throws KeyProtectionException
     *              There was a problem protecting the key.
     * @throws InvalidStateException
     *              There was a problem with the keystore state.
     */
    public void changePassword(char[] currentPassword , char[] newPassword)
            throws IncorrectPasswordException, PasswordPolicyException,
                    KeyProtectionException, InvalidStateException {

        if(currentPassword == null || newPassword == null) {
            throw new IllegalArgumentException("Both provided passwords must " +
                    "be non-null.");
        }

        // Checking the password, checking the policy and re-protecting the keys happen as one unit
        // under the lock, together with the copying add.
        synchronized(EVAL_LOCK) {

            //Test the password.
            if(!isCorrectPassword(currentPassword, false)) {
                throw new IncorrectPasswordException(null);
            }

            //Test the new password policy.
            if(!m_passwordPolicy.isSatisfiedBy(newPassword)) {
                throw new PasswordPolicyException(null);
            }

            //Get the key generators.
            final PWDKDF CURRENT_KDF = new PWDKDF(currentPassword,
                                                    properties.getKeyStoreSalt());
            // Both derivations use the same store salt, so only the password changes.
            final PWDKDF NEW_KDF = new PWDKDF(newPassword,
                                              properties.getKeyStoreSalt());

            //Change the password for all credentials.
            for(ABRCredential credential : m_credentials.values()) {
                // If one credential throws, the ones already handled keep the new password and
                // m_isModified is not set. isCorrectPassword with checkAll true then reports the
                // mixed store as InvalidStateException.
                credential.changePassword(CURRENT_KDF, NEW_KDF);
            }

            //Set as modified
            m_isModified = true;
        } //end sync

    } //end changePassword

	/**
	 *
	 * @param password
	 * @return true if the password satisfies the password policy
	 */
	public boolean doesPasswordMatchPolicy(char[] password) {

		if (m_passwordPolicy.isSatisfiedBy(password)) {

			return true;

		}

		return false;

	}

	/**
	 *
	 * @param output
	 * @throws KeyStoreWriteException
	 */
	public void save(OutputStream output) throws KeyStoreWriteException {

	    ABRKeyStoreSerializer store = new ABRKeyStoreSerializer(this, m_credentials);

		store.toStream(output);

	}


	/**
	 * clear credentials only
	 */
	public void clear() {

		m_isModified = true;
		m_isValid = true;
		properties.setKeyStoreSalt(null);
		m_credentials.clear();
		m_mapper = new PBEMapper ();
	}

	/**
     * Deletes all of the {@link ABRCredential}s with the provided aliases.
     *
     * @param aliases the {@link ABRCredential} aliases
     * that should be deleted.
     * @throws NoSuchAliasException
     *             if any alias is unknown; nothing is deleted then.
     */
	public void deleteCredentials(String[] aliases) throws NoSuchAliasException {

		//Fail before deleting anything if any alias is unknown.
		for (String alias : aliases) {

			// All aliases are checked before any removal, so an unknown alias leaves the store
			// unchanged.
			if (!m_credentials.containsKey(alias)) {
				throw new NoSuchAliasException(null);
			}

		}

		//Do the delete.
		for (String alias : aliases) {
			m_credentials.remove(alias);
		}

		// Set even for an empty array, when nothing was removed.
		m_isModified = true;
	}

	/**
	 * get all device credentials
	 * @return unmodifiable list of device credentials
	 */
    public List<ABRCredential> getDeviceCredentials() {
		
			// getCredentials already returns an unmodifiable list; wrapping again doesn't change
			// behaviour.
			return Collections.unmodifiableList(getCredentials(new
					CredentialTypeFilter("D"), null));
		
	}

    /**
     * get all user credentials
     * @return unmodifiable list of user credentials
     */
    public List<ABRCredential> getUserCredentials() {
		
			return Collections.unmodifiableList(getCredentials(new
					CredentialTypeFilter("U"), null));
		
	}
    
    /**
     * get current device credentials
     * @return unmodifiable list of valid device credentials
     */
    public List<ABRCredential> getCurrentDeviceCredentials() {
		
                // CompositeFilter combines a type filter with ValidFilter(true).
                Filter[] filters = {new CredentialTypeFilter("D"),new ValidFilter(true)};
                
			return Collections.unmodifiableList(getCredentials(new
					CompositeFilter(Arrays.asList(filters)), null));
		
	}
    
    /**
     * get all current user credentials
     * @return unmodifiable list of valid user credentials
     */
    public List<ABRCredential> getCurrentUserCredentials() {
		
                Filter[] filters = {new CredentialTypeFilter("U"),new ValidFilter(true)};
                
			return Collections.unmodifiableList(getCredentials(new
					CompositeFilter(Arrays.asList(filters)), null));
		
	}
    
    /**
     * get all current credentials
     * @return unmodifiable list of valid credentials
     */
    public List<ABRCredential> getCurrentCredentials() {
		
                Filter[] filters = {new ValidFilter(true)};
                
			return Collections.unmodifiableList(getCredentials(new
					CompositeFilter(Arrays.asList(filters)), null));
		
	}

    public Date getLastWritten() {

        return m_lastWritten;
        
    }
    
    public void setLastWritten(Date date) {
        
        m_lastWritten = date;
        
    }
    
    
    public boolean isValid() {
    
        return m_isValid;
        
    }
    
    public void setIsValid(boolean isValid) {
            
        m_isValid = isValid;
        
    }
    
    public boolean isReadyForRenewal(String alias) throws NoSuchAliasException, ABRUnhandledException {

        ABRCredential cred = getCredential(alias);

        if (cred.isReadyForRenewal()) {

            //A pending renewal request blocks another one.
            if (cred.getABRCredentialRequest() != null) {

                LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger,
                        "A renewal has already been performed for this credential and is waiting to be saved out," +
                        " cannot perform another one until this request has been saved out.");

                return false;
            }
            
            return true;
        }

        return false;
    }

    /**
     * Creates a certificate request for user certificates.
     *
     * @param alias
     * @param commonName
     * @param organizationName
     * @param organizationUnitName
     * @param password
     *            - Password char array to encrypt the key
     * @param extra
     *            - extra data for the request
     * @return ABRCertificateRequest
     * @throws InvalidStateException
     * @throws PasswordPolicyException
     * @throws IncorrectPasswordException
     */
    public ABRCertificateRequest createUserRequest(String alias,
            String commonName,
            String organizationName,
            String organizationUnitName,
            char[] password,
            byte[] extra)
            throws PasswordPolicyException,
                    IncorrectPasswordException,
                    InvalidStateException {

        // The policy is checked before correctness here, the reverse of changePassword. On an
        // empty store any password meeting the policy is accepted, so the first request sets the
        // store password.
        if (!m_passwordPolicy.isSatisfiedBy(password)) {
            throw new PasswordPolicyException(null);
        }

        if (!isCorrectPassword(password, false)) {
            throw new IncorrectPasswordException(null);
        }

        //Build the form.
        final CertificateRequest REQUEST =
                RequestOperations.generateUserP10Request(alias,
                commonName,
                organizationName,
                organizationUnitName,
                new PWDKDF(password, properties.getKeyStoreSalt()),
                        extra,
                m_mapper);
        final ABRCertificateRequest ABR_REQUEST =
                new ABRCertificateRequest(REQUEST);

        //Return it.
        return ABR_REQUEST;

    } //end createUserRequest

    /**
     * Creates a certificate request for device certificates.
     *
     * @param deviceId
     * @param deviceName
     * @param password
     * @param extra
     *            - extra data for the request
     * @return ABRCertificateRequest
     * @throws InvalidStateException
     * @throws PasswordPolicyException
     * @throws IncorrectPasswordException
     */
    public ABRCertificateRequest createDeviceRequest(String deviceId,
            String deviceName,
            char[] password,
            byte[] extra)
            throws PasswordPolicyException,
                    IncorrectPasswordException,
                    InvalidStateException {

        if (!m_passwordPolicy.isSatisfiedBy(password)) {
            throw new PasswordPolicyException(null);
        }

        if (!isCorrectPassword(password, false)) {
            throw new IncorrectPasswordException(null);
        }

        //Build the form.
        final CertificateRequest REQUEST =
                RequestOperations.generateDeviceP10Request(deviceId,
                deviceName,
                new PWDKDF(password, properties.getKeyStoreSalt()),
                        extra,
                m_mapper);
        final ABRCertificateRequest ABR_REQUEST =
                new ABRCertificateRequest(REQUEST);

        //Return it.
        return ABR_REQUEST;

    } //end createDeviceRequest

	/**
     * This generates a challenge response for CSI authentication.
     *
     * @param challenge
     *              The challenge to sign.
     * @param alias
     *              The credential alias to sign with.
     * @param password
     *              The password to unlock the private key.
     * @return  the signed challenge.
     * @throws NoSuchAliasException
     * @throws IncorrectPasswordException
     * @throws SignException
     * @throws EncodingException
     * @throws InvalidP7CException
     * @throws CertificateChainException
     * @throws ABRUnhandledException
     * @throws RenewalNotCalledException
     */
    public byte[] sign(String challenge, String alias, char[] password)
            throws NoSuchAliasException,
                    IncorrectPasswordException,
                    SignException,
                    EncodingException,
                    InvalidP7CException,
                    CertificateChainException,
                    ABRUnhandledException,
                    RenewalNotCalledException {

        //Get the credential/key.
        final ABRCredential CREDENTIAL = getCredential(alias);

        //Get the key.
        final PrivateKey KEY = CREDENTIAL.getPrivateKey(password);

        // Exceptions from getPrivateKey above propagate unwrapped; only failures during signing
        // are wrapped, with the alias in the message.
        try {

            final byte[] SIGNED_CHALLENGE =
                    SigningOperations.signForCSIAuthentication(challenge,
                    CREDENTIAL.getP7C(),
                    KEY,
                    m_mapper);

            return SIGNED_CHALLENGE;
        } catch (IOException e) {

            throw new EncodingException("Failed to sign data" + " for " +
                    alias + ".", e);
        } catch (SigningException e) {

            throw new SignException("Failed to sign data" + " for " +
                    alias + ".", e);
        }
    }

	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		for (Map.Entry<String, ABRCredential> s : m_credentials.entrySet()) {
			// Ids are joined with no separator, in HashMap order.
			result.append(s.getValue().getId());

		}
		return result.toString();
	}

    /**
     * Copies the provided {@link ABRCredential} to this KeyStore.
     * 
     * @param storePassword The password to protect the contents of the {@link ABRCredential} 
     * while in the {@link ABRKeyStore}.
     * @param credential The master {@link ABRCredential}
     * @param credentialPassword the password to the contents of the provided {@link ABRCredential}
     * @param allowReplace If true the credential will be replaced in the store if it already 
     * exists in the keystore. If false attempting to overwrite throws an exception. 
     * @return the copy of the provided {@link ABRCredential} that is now part of the {@link ABRKeyStore}.
     * @throws IncorrectPasswordException If the password for the provided credential contents 
     * or for the store was incorrect.
     * @throws ABRUnhandledException if an unexpected failure occurs.
     * @throws InvalidStateException if some credentials in the store match the password and some don't
     * @throws CannotReplaceCredentialException is allowReplace is false and the credential exists in the keystore
     */
    public ABRCredential add(char[] storePassword, 
            ABRCredential credential, 
            char[] credentialPassword, 
            boolean allowReplace) throws IncorrectPasswordException, ABRUnhandledException, InvalidStateException, CannotReplaceCredentialException {
        // The order matters: both passwords are checked, then replacement, and only then is the
        // copy re-protected and stored. A failure before the put leaves this store unchanged.
        synchronized(EVAL_LOCK) {
            final ABRCredential NEW_CRED;
            //Test the password.
            if (!credential.isCorrectpassword(credentialPassword)) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Check password on provided credential failed");
                throw new IncorrectPasswordException(null);
            }
            // The store password is tested against one credential only. An empty store accepts any
            // store password, so the first copy sets it.
            if (!isCorrectPassword(storePassword, false)) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "password provided for store was incorrect");
                throw new IncorrectPasswordException(null);
            }
            try {
                // getCredential throws NoSuchAliasException when the id is absent, which is caught
                // below. So only an existing id reaches the throw.
                if (allowReplace==false&&getCredential(credential.getId())!=null) {
                    throw new CannotReplaceCredentialException(null);
                }
            } catch (NoSuchAliasException ex) {
                //continue. no matching credential alias
                
            }
            //The provided credential stays in its original keystore; a copy is added here.
            NEW_CRED = credential.clone();
            // The copy is re-protected with the store password before it is put in the map, so the
            // map never holds it under the credential's own password.
            NEW_CRED.changePasswordForChangeOfStore(credentialPassword, storePassword,this);
            // The copy now belongs to this store; the provided credential keeps its original store
            // reference.
            NEW_CRED.setKeyStoreReference(this);
            
            //Do the add.
            this.m_credentials.put(NEW_CRED.getId(), NEW_CRED);
            m_isModified = true;
            
            return NEW_CRED;
        }
    }

}
