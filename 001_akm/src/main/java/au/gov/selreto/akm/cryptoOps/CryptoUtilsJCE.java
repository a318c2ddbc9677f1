/*
 * Provides the JCA side of key storage: password-based key derivation through SecretKeyFactory,
 * wrapping a private key into an EncryptedPrivateKeyInfo and recovering it, symmetric text
 * encryption and decryption, and an HMAC keyed from a salt. constructEncryptionKey is the shared
 * step: every encrypt and decrypt method passes it a password, salt, iteration count and algorithm
 * name. A round trip works only when both sides pass the same four values. All engines are
 * requested from the provider named AUSKEY, so it must be installed before any method runs.
 * Failures are either wrapped in the package's exception types or declared and passed straight to
 * the caller.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.abr.bouncycastle.jce.provider.BouncyCastleProvider;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Package-private with only static members, so it is reached only from classes in this package,
 * such as CryptoUtils.
 */
class CryptoUtilsJCE {
	private final static Logger m_logger = LoggerFactory.getLogger(CryptoUtilsJCE.class);	
	/**
	 * These names are handed to Mac and SecretKeyFactory, so the AUSKEY provider must know them,
	 * or getInstance throws NoSuchAlgorithmException.
	 */
	private static final String HMAC_ALGORITHM = "HMac-SHA1";
	private static final String SECRET_KEY_ALGORITHM = "PBEwithHmacSHA1";
	
	/**
	 * Derives the HMAC key from a fixed password built below, so the key depends only on salt and
	 * keyIterationCount; the same pair always yields the same key.
	 */
	private static SecretKey generateStoreIntegrityKey(final byte[] salt, final int keyIterationCount) throws UnsupportedEncodingException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
		try {
			m_logger.trace("+");
			
			final byte[] bytes = new byte[] {0}; // 1 null byte to create key spec
			// Decoding with UTF8 declares UnsupportedEncodingException, which the method passes on
			// rather than wraps.
			final String password = new String(bytes, "UTF8");
	
			final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, keyIterationCount);
			
			final SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM, "AUSKEY");
			
			return factory.generateSecret(keySpec);
		} finally {
			m_logger.trace("-");
		}
	}
	
	/**
	 * Keys the MAC with generateStoreIntegrityKey and processes all of data in a single doFinal
	 * call; every checked exception reaches the caller unwrapped.
	 */
	public static byte[] calculateHMac(final byte [] data, final byte[] salt, final int keyIterationCount) throws NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException {
		try {
			m_logger.trace("+");
			
			final Mac hMac = Mac.getInstance(HMAC_ALGORITHM, "AUSKEY");
			hMac.init(generateStoreIntegrityKey(salt, keyIterationCount));
					
			return hMac.doFinal(data);
		} finally {
			m_logger.trace("-");
		}
	}
	
	/**
	 * Parses the DER bytes and decrypts them with a key derived from password, salt and
	 * keyIterationCount. It then rebuilds the key with keyAlgorithm (RSA when called from
	 * CryptoUtils). InvalidKeySpecException and InvalidKeyException, where a wrong password or
	 * damaged data show up, become IncorrectPasswordException. Lookup and parse failures become
	 * ABRUnhandledException, and unchecked exceptions pass through.
	 */
	protected static PrivateKey decryptPrivateKey(final byte[] encryptedPrivateKey, final char[] password, final byte[] salt, final int keyIterationCount, 
			final String algorithm, String keyAlgorithm) throws IncorrectPasswordException, ABRUnhandledException {
		try {
			m_logger.trace("+");
			// Registers the BouncyCastle provider before decrypting
			Security.addProvider(new BouncyCastleProvider());
			final SecretKey key = constructEncryptionKey(password, salt, keyIterationCount, algorithm);
			
			// Malformed DER makes this constructor throw IOException, which is reported as
			// ABRUnhandledException rather than as a wrong password.
			final EncryptedPrivateKeyInfo encryptPrivateKeyInfo = new EncryptedPrivateKeyInfo(encryptedPrivateKey);
	        // The cipher parameters come from the algorithm identifier stored in the encoding,
	        // while the key was derived from the salt and count passed in, so these must match
	        // what encryptPrivateKey used.
	        final PKCS8EncodedKeySpec keySpec = encryptPrivateKeyInfo.getKeySpec(key,"AUSKEY");
	        final KeyFactory kf = KeyFactory.getInstance(keyAlgorithm, "AUSKEY");
	        
	        return kf.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new IncorrectPasswordException(e);
		} catch (InvalidKeyException e) {
			throw new IncorrectPasswordException(e);
		} catch (IOException e) {
			throw new ABRUnhandledException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ABRUnhandledException(e);
		} catch (NoSuchProviderException e) {
			throw new ABRUnhandledException(e);
		} finally {
			m_logger.trace("-");
		}		
	}	
	
	/**
	 * Performs only the key derivation; each caller sets the cipher parameters itself. The
	 * algorithm string is used as the SecretKeyFactory name, for example the PBE-3DES OID string
	 * passed from CryptoUtils.
	 */
	private static SecretKey constructEncryptionKey(final char[] password, final byte[] salt, final int keyIterationCount, final String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		final PBEKeySpec keySpec = new PBEKeySpec(password, salt, keyIterationCount);
		
		final SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, "AUSKEY");
		return factory.generateSecret(keySpec);
	}
	
	/**
	 * Derives the key, binds the same salt and count into AlgorithmParameters and wraps
	 * privateKey. It then packages the parameters with the wrapped bytes, so a reader can recover
	 * them from the encoding. Every checked failure becomes ABRUnhandledException.
	 */
	protected static EncryptedPrivateKeyInfo encryptPrivateKey(final PrivateKey privateKey, final char[] password, final byte[] salt, final int keyIterationCount, 
			final String algorithm) throws ABRUnhandledException {
		
		try {
			m_logger.trace("+");
			final SecretKey key = constructEncryptionKey(password, salt, keyIterationCount, algorithm);
	
			// AlgorithmParameters is responsible for managing algorithm parameters. An AlgorithmParameters object for managing the parameters
			// for a particular algorithm can be obtained by calling one of the AlgorithmParameters getInstance factory methods (static methods that return instances of a given class).
			final AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, "AUSKEY");
			// Uses the same salt and count as the key spec above, because decryptPrivateKey takes
			// its cipher parameters from this encoding while deriving its key from the values
			// passed to it.
			params.init(new PBEParameterSpec(salt, keyIterationCount));
			// Two basic ways of generating encrypted output (Encryption mode)
			// 1. WRAPPING THE KEY (as it is done here)
			// 2. USING CIPHER.DOFINAL
			final Cipher c = Cipher.getInstance(algorithm, "AUSKEY");
			// IMPORTANT NOTE : it sets the security parameters on the cipher, subsequently use EncryptedPrivateKeyInfo to generate the DER data
			c.init(Cipher.WRAP_MODE, key, params);
			// wrap encrypts the private key's encoded form; the result is ciphertext only, which
			// is why it is paired with params in the next step.
			final byte[] wrappedKeyBytes = c.wrap(privateKey);
			
			// EncryptedPrivateKeyInfo is a simple type which holds the algorithm identifier and the encrypted key
			final EncryptedPrivateKeyInfo encryptPrivateKeyInfo = new EncryptedPrivateKeyInfo(params, wrappedKeyBytes);
			
			return encryptPrivateKeyInfo;
			
		} catch (InvalidKeySpecException e) {
			throw new ABRUnhandledException(e);
		} catch (InvalidKeyException e) {
			throw new ABRUnhandledException(e);
		} catch (InvalidParameterSpecException e) {
			throw new ABRUnhandledException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ABRUnhandledException(e);
		} catch (NoSuchProviderException e) {
			throw new ABRUnhandledException(e);
		} catch (NoSuchPaddingException e) {
			throw new ABRUnhandledException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ABRUnhandledException(e);
		} catch (IllegalBlockSizeException e) {
			throw new ABRUnhandledException(e);
		} finally { 
			m_logger.trace("-");
		}
	}
	
	/**
	 * Method to encrypt text using the algorithm and non-encoded password bytes
	 * 
	 * @param password to be used as the key
	 * @param salt entropy for two-factor encryption
	 * @param clearData is the text to be encrypted
	 * 
	 * @return encoded cipher text
	 * 
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidParameterSpecException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	protected static byte[] encryptText(final char[] password, final byte[] salt, final byte[] clearData, final int keyIterationCount, 
			final String algorithm)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidParameterSpecException,
			NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, 
			IllegalBlockSizeException, BadPaddingException {

		// Unlike encryptPrivateKey, the output carries no salt or count, so decryptText must be
		// given the same salt, keyIterationCount and algorithm. The salt serves both the key
		// derivation and the cipher parameters.
		final AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, "AUSKEY");
		params.init(new PBEParameterSpec(salt, keyIterationCount));
		final Cipher c = Cipher.getInstance(algorithm, "AUSKEY");
		c.init(Cipher.ENCRYPT_MODE, constructEncryptionKey(password, salt, keyIterationCount, algorithm), params);
		return c.doFinal(clearData);
	}
	
	/**
	 * Method to decrypt text using the algorithm and non-encoded password bytes
	 * 
	 * @param password to be used as the cipher key
	 * @param salt entropy for two-factor encryption
	 * @param cipherData is to be decrypted
	 * 
	 * @return encoded clear text
	 * 
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidParameterSpecException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	protected static byte[] decryptText(final char[] password, final byte[] salt, final byte[] cipherData, final int keyIterationCount,
			final String algorithm)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidParameterSpecException,
			NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException, 
			IllegalBlockSizeException, BadPaddingException {
		
		// Mirrors encryptText in DECRYPT_MODE. A wrong password or altered cipherData usually ends
		// in BadPaddingException from doFinal, which reaches the caller unchanged.
		final AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, "AUSKEY");
		params.init(new PBEParameterSpec(salt, keyIterationCount));
		final Cipher c = Cipher.getInstance(algorithm, "AUSKEY");
		c.init(Cipher.DECRYPT_MODE, constructEncryptionKey(password, salt, keyIterationCount, algorithm), params);
		return c.doFinal(cipherData);
	}	
	
	
}
