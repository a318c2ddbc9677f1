/*
 * Static front end for private-key storage crypto: it generates RSA key pairs, encrypts and
 * decrypts private keys under a password and salt, converts certificate chains to and from P7C
 * bytes, computes an HMAC and builds PBES2 algorithm identifiers. On encryption, mapper.isPbe2()
 * picks PBES2 or the legacy PBE-3DES format. On decryption, the format is read back from the
 * container through PBEMapper.isPbe2(container). Every path uses the same 1024 iteration count, so
 * a stored key decodes only with that count. The cryptographic work is delegated to CryptoUtilsP
 * or CryptoUtilsJCE, chosen per operation and, for the legacy format, by useJCE.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.EncryptedPrivateKeyInfo;

import org.abr.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.abr.bouncycastle.asn1.DERNull;
import org.abr.bouncycastle.asn1.DEROctetString;
import org.abr.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.abr.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.abr.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.abr.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.abr.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.abr.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Utility class providing static methods for handling encryption operations.
 */
public final class CryptoUtils {
	private final static Logger m_logger = LoggerFactory.getLogger(CryptoUtils.class);
	
	/**
	 * Affects only the legacy PBE-3DES format: while false, as initialised here, encryption and
	 * decryption of that format go to CryptoUtilsP. PBES2 always goes to CryptoUtilsP and the HMAC
	 * always to CryptoUtilsJCE, whatever this holds.
	 */
	private static boolean useJCE = false;
	
	/**
	 * Iteration count for store key
	 */
	private static final int STOREKEY_ITERATION_COUNT = 1024;
	
	/**
	 * OID string for PBE-3DES algorithm
	 */
	private static final String STOREKEY_ALGORITHM = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId();
	
	/**
	 * OID string for PBE2 algorithm
	 */
	private static final ASN1ObjectIdentifier STOREKEY_ALGORITHM_PBE2 = PKCSObjectIdentifiers.id_PBES2;
	
	/**
	 * Certificate type.
	 */
	private static final String CERTIFICATE_TYPE = "X.509";
	
	/**
	 * Encryption algorithm name.
	 */
	private static final String ENCRYPTION_ALGORITHM_NAME = "RSA";
	
	/**
	 * Private constructor to prevent class instantiation.
	 */
	private CryptoUtils() {
	}
	
	/**
	 * Method generates a new RSA key pair with a predefined strength
	 * 
	 * @return generated key pair
	 * @throws ABRUnhandledException 
	 */
	public static KeyPair generateKeyPair() throws ABRUnhandledException {
		try {
			// The provider is looked up by the name AUSKEY, so it must be registered before this
			// call; if it is absent or lacks RSA, the checked exception is wrapped in
			// ABRUnhandledException.
			final KeyPairGenerator encryptionKeyGenerator = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM_NAME, "AUSKEY");
			
			// Modulus size is fixed at 2048 bits; no SecureRandom is passed, so the generator uses
			// its default randomness source.
			encryptionKeyGenerator.initialize(2048);
			return encryptionKeyGenerator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new ABRUnhandledException(e);
		} catch (NoSuchProviderException e) {
			throw new ABRUnhandledException(e);
		}
	}
	
	/**
	 * Method encrypts the <code>PrivateKey</code> using the password and the salt as two-factor encryption and returns a new instance
	 * of <code>EncryptedPrivateKeyContainer</code>
	 * 
	 * @param privateKey Key to be encrypted
	 * @param password to be used as the encryption key
	 * @param salt entropy for two-factor encryption
	 * @param mapper whose <code>isPbe2()</code> result decides whether the store key container is in PBE2 format
	 * 
	 * @return a new instance of <code>EncryptedPrivateKeyContainer</code>
	 * @throws ABRUnhandledException
	 */
	public static EncryptedPrivateKeyContainer encryptPrivateKey(final PrivateKey privateKey, final PWDKDF password, final byte[] salt, final PBEMapper mapper) throws ABRUnhandledException {
		// The two formats take different password material: PBES2 gets password.getKDF(), the
		// derived key characters, while the legacy format gets password.getPassword() as is. Each
		// result goes through its own EncryptedPrivateKeyContainer constructor.
		return mapper.isPbe2() ? new EncryptedPrivateKeyContainer(encryptPrivateKeyPBE2(privateKey, password.getKDF(), salt, mapper)) : new EncryptedPrivateKeyContainer(encryptPrivateKey(privateKey, password.getPassword(), salt));
	}
	
	/**
	 * Method encrypts the <code>PrivateKey</code> using the password and the salt as two-factor encryption and returns a new instance
	 * of <code>EncryptedPrivateKeyInfo</code> with STOREKEY_ALGORITHM
	 * 
	 * @param privateKey Key to be encrypted
	 * @param password to be used as the encryption key
	 * @param salt entropy for two-factor encryption
	 * 
	 * @return a new instance of <code>EncryptedPrivateKeyInfo</code>
	 * @throws ABRUnhandledException
	 */
	private static EncryptedPrivateKeyInfo encryptPrivateKey(final PrivateKey privateKey, final char[] password, final byte[] salt) throws ABRUnhandledException {
		// Both branches receive identical arguments (1024 iterations, the PBE-3DES OID string as
		// the algorithm name), so useJCE chooses only which implementation does the work.
		return useJCE ? CryptoUtilsJCE.encryptPrivateKey(privateKey, password, salt, STOREKEY_ITERATION_COUNT, STOREKEY_ALGORITHM) :
			CryptoUtilsP.encryptPrivateKey(privateKey, password, salt, STOREKEY_ITERATION_COUNT, STOREKEY_ALGORITHM);
	}
	
	/**
	 * Method encrypts the <code>PrivateKey</code> using the password and the salt as two-factor encryption and returns a new instance
	 * of <code>EncryptedPrivateKeyInfo</code> with STOREKEY_ALGORITHM_PBE2
	 * 
	 * @param privateKey Key to be encrypted
	 * @param password to be used as the encryption key
	 * @param salt entropy to be used for encryption
	 * 
	 * @return a new instance of <code>org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo</code>
	 * @throws ABRUnhandledException
	 */
	private static org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo encryptPrivateKeyPBE2(final PrivateKey privateKey, final char[] password,
			final byte[] salt, final PBEMapper mapper) throws ABRUnhandledException {
		// PBES2 ignores useJCE; CryptoUtilsP receives the same mapper whose isPbe2() selected this
		// format.
		return CryptoUtilsP.encryptPrivateKeyPBE2(STOREKEY_ALGORITHM_PBE2, privateKey, password, salt, STOREKEY_ITERATION_COUNT, mapper);
	}
	
	/**
	 * Method decrypts the <code>EncryptedPrivateKeyContainer</code> using the supplied password
	 * 
	 * @param container holding the encrypted <code>PrivateKey<code>
	 * @param password PBE password used to encrypt the <code>PrivateKey<code>
	 * @param salt entropy for two-factor encryption
	 * 
	 * @return <code>PrivateKey</code> object
	 * @throws IncorrectPasswordException when supplied key does not decrypt the encrypted <code>PrivateKey<code>
	 * @throws ABRUnhandledException 
	 */
	public static PrivateKey decryptPrivateKey(final EncryptedPrivateKeyContainer container, final PWDKDF password, final byte[] salt, final PBEMapper mapper) throws IncorrectPasswordException, ABRUnhandledException {
		// The format is taken from the stored container, not from the mapper argument, so a
		// container in either format decodes through this one method. The mapper is forwarded in
		// both branches, but the private overload uses it only on the PBES2 branch.
		try {
			if (PBEMapper.isPbe2(container)) {
				try {
					// An IOException from getEncoded, and a PBEMapperException from the format
					// check, both surface as ABRUnhandledException. A wrong password surfaces as
					// IncorrectPasswordException from the decrypt call.
					return decryptPrivateKey(container.getEncoded(), password.getKDF(), salt, true, mapper);
				} catch (IOException e) {
					throw new ABRUnhandledException(e);
				}
			} else {
				try {
					return decryptPrivateKey(container.getEncoded(), password.getPassword(), salt, false, mapper);
				} catch (IOException e) {
					throw new ABRUnhandledException(e);
				}
			}
		} catch (PBEMapperException e) {
			throw new ABRUnhandledException(e);
		}
	}
	
	/**
	 * Method decrypts the <code>EncryptedPrivateKeyContainer</code> using the supplied password
	 * 
	 * @param container holding the encrypted <code>PrivateKey<code>
	 * @param password PBE password used to encrypt the <code>PrivateKey<code>
	 * @param salt entropy for two-factor encryption
	 * @param kdfSalt salt for deriving the PBE2 key from the password
	 * 
	 * @return <code>PrivateKey</code> object
	 * @throws IncorrectPasswordException when supplied key does not decrypt the encrypted <code>PrivateKey<code>
	 * @throws ABRUnhandledException 
	 */
	public static PrivateKey decryptPrivateKey(final EncryptedPrivateKeyContainer container, final char[] password, final byte[] salt, final byte[] kdfSalt, final PBEMapper mapper) throws IncorrectPasswordException, ABRUnhandledException {
		// Variant for callers that hold the raw password rather than a PWDKDF. For PBES2 it
		// derives the key characters itself from password and kdfSalt. For the legacy format it
		// uses password directly and ignores kdfSalt.
		try {
			if (PBEMapper.isPbe2(container)) {
				try {
					// Derives the key with a predefined iteration count of 10000
					char[] key = SecurePasswordOperations.pbes2KeyFromPassPhrase(password, kdfSalt, 10000, 50);
					// The derived characters, not the raw password, go to the PBES2 decrypt,
					// mirroring the PWDKDF overload, which passes getKDF() on this branch.
					return decryptPrivateKey(container.getEncoded(), key, salt, true, mapper);
				} catch (IOException e) {
					throw new ABRUnhandledException(e);
				}			
			} else {
				try {
					return decryptPrivateKey(container.getEncoded(), password, salt, false, mapper);
				} catch (IOException e) {
					throw new ABRUnhandledException(e);
				}
			}
		} catch (PBEMapperException e) {
			throw new ABRUnhandledException(e);
		}
	}
	
	/**
	 * The pbe2 flag is tested first, so useJCE matters only for the legacy format. Every branch
	 * uses 1024 iterations and RSA for rebuilding the key, and only the JCE branch is also given
	 * the PBE-3DES algorithm name. For example, pbe2=false with useJCE=false reaches
	 * CryptoUtilsP.decryptPrivateKey.
	 */
	private static PrivateKey decryptPrivateKey(final byte[] data, final char[] password, final byte[] salt, final boolean pbe2, final PBEMapper mapper) throws IncorrectPasswordException, ABRUnhandledException {
		return pbe2 ? CryptoUtilsP.decryptPrivateKeyPBE2(data, password, salt, STOREKEY_ITERATION_COUNT, ENCRYPTION_ALGORITHM_NAME, mapper) :
			useJCE ? CryptoUtilsJCE.decryptPrivateKey(data, password, salt, STOREKEY_ITERATION_COUNT, STOREKEY_ALGORITHM, ENCRYPTION_ALGORITHM_NAME) :
				CryptoUtilsP.decryptPrivateKey(data, password, salt, STOREKEY_ITERATION_COUNT, ENCRYPTION_ALGORITHM_NAME);
	}
	
	/**
	 * Method returns a chain of <code>X509Certificate</code> object from P7C encoded <code>byte</code> array
	 * 
	 * @param data P7C encoded certificate chain
	 * 
	 * @return certificate chain
	 * @throws IOException when data cannot be processed
	 * @throws CertificateException when certificate chain cannot be parsed
	 */
	public static X509Certificate[] getCertificateChain(final byte[] data) throws IOException, CertificateException {
		// Delegates with the fixed certificate type X.509; parse failures propagate as IOException
		// or CertificateException instead of being wrapped.
		return CryptoUtilsP.getCertificateChain(data, CERTIFICATE_TYPE);
	}
	
	/**
	 * Method returns the P7C encoded binary of the <code>Certificate</code> and the chain in the <code>Certificate</code> array
	 * 
	 * @param certificateChain to be encoded
	 * 
	 * @return P7C encoded binary of the certificate chain
	 * @throws CertificateEncodingException when X509 certificate encoding fails
	 * @throws IOException when data cannot be processed
	 */
	public static byte[] convertToP7CSignedData(final X509Certificate[] certificateChain) throws IOException, CertificateEncodingException {
		// Encoding failures also propagate unwrapped here, unlike the key methods, which wrap them
		// in ABRUnhandledException.
		return CryptoUtilsP.convertToP7CSignedData(certificateChain);
	}
	
	/**
	 * Method calculates the HMAC of the input data
	 * 
	 * @param data to be HMAC'ed
	 * @param salt for deriving the HMAC key
	 * 
	 * @return HMAC'ed data
	 * @throws NoSuchProviderException if the AUSKEY provider is not available
	 * @throws NoSuchAlgorithmException if HMAC-SHA1 algorithm not supported by the provider
	 * @throws UnsupportedEncodingException if generating password fails because of encoding mismatch
	 * @throws InvalidKeyException if key is unsuitable for creating a HMAC object
	 * @throws InvalidKeySpecException if supplied HMAC key is invalid
	 */
	public static byte[] calculateHMac(final byte [] data, final byte[] salt) throws NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException {
		// The HMAC key is derived from salt with the same 1024 iterations used for stored keys, so
		// a stored HMAC can be recomputed only with the same salt.
		return CryptoUtilsJCE.calculateHMac(data, salt, STOREKEY_ITERATION_COUNT);
	}
	
	/**
	 * Builds a PBES2 AlgorithmIdentifier from the inside out. First, PBKDF2 parameters (salt, 1024
	 * iterations, a PRF identified by mapper.getHashId() with NULL parameters) go into a
	 * KeyDerivationFunc. Next, an EncryptionScheme is made from mapper.getPrfDerId() and the bytes
	 * of mapper.generateIv() as an octet string. Both are combined under the PBES2 OID, so the IV
	 * travels inside the identifier rather than separately.
	 */
	public static AlgorithmIdentifier getPBE2AlgorithmIdentifier(final byte[] salt, final PBEMapper mapper) {
		// Create KeyDerivationFunc
		PBKDF2Params keyDerivParams = new PBKDF2Params(salt, STOREKEY_ITERATION_COUNT, new AlgorithmIdentifier(mapper.getHashId(), DERNull.INSTANCE));
		KeyDerivationFunc keyDerivFunc = new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, keyDerivParams);
		
		// Create EncryptionScheme
		EncryptionScheme encryptScheme = new EncryptionScheme(mapper.getPrfDerId(), new DEROctetString(mapper.generateIv()));
		PBES2Parameters encryptParams = new PBES2Parameters(keyDerivFunc, encryptScheme);		
		return new AlgorithmIdentifier(STOREKEY_ALGORITHM_PBE2, encryptParams);
	}
}
