package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.PBEParameterSpec;

import org.abr.bouncycastle.asn1.ASN1EncodableVector;
import org.abr.bouncycastle.asn1.ASN1InputStream;
import org.abr.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.abr.bouncycastle.asn1.ASN1OctetString;
import org.abr.bouncycastle.asn1.ASN1StreamParser;
import org.abr.bouncycastle.asn1.DERNull;
import org.abr.bouncycastle.asn1.DEROctetString;
import org.abr.bouncycastle.asn1.DERSet;
import org.abr.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.abr.bouncycastle.asn1.cms.ContentInfo;
import org.abr.bouncycastle.asn1.cms.SignedData;
import org.abr.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.abr.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.abr.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.abr.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.abr.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.abr.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.abr.bouncycastle.crypto.CipherParameters;
import org.abr.bouncycastle.crypto.Digest;
import org.abr.bouncycastle.crypto.InvalidCipherTextException;
import org.abr.bouncycastle.crypto.PBEParametersGenerator;
import org.abr.bouncycastle.crypto.digests.SHA1Digest;
import org.abr.bouncycastle.crypto.engines.DESedeEngine;
import org.abr.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.abr.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.abr.bouncycastle.crypto.modes.CBCBlockCipher;
import org.abr.bouncycastle.crypto.paddings.PKCS7Padding;
import org.abr.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.abr.bouncycastle.crypto.params.ParametersWithIV;
import org.abr.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Utils for use with cryptoOps interface.
 */
 class CryptoUtilsP
{
  private static final Logger m_logger                 = LoggerFactory.getLogger(CryptoUtilsP.class);
  
  /**
   * Get the encrypted data.
   * @param encoded_enc_priv_key of the key.
   * @return Byte array of the data.
   * @throws IOException If an I/O error occurs.
   */
  private static byte[] getEncryptedData(byte[] encoded_enc_priv_key) throws IOException
  {
    // Only the ciphertext is taken from the encoding. The salt and iteration count stored beside
    // it are ignored, so the caller must supply the ones used when encrypting.
    EncryptedPrivateKeyInfo encrypted_info = new EncryptedPrivateKeyInfo(encoded_enc_priv_key);
    return encrypted_info.getEncryptedData();
  }
  
  /**
   * Used when decrypting and encrypting eKMs private key.
   * <code>encrypt</code> tells you if you are encrypting or decrypting the data,
   * <code>password</code> is what decrypts or encrypts the key,
   * <code>salt</code> is used as an attack prevention disturbance,
   * <code>iteration count</code> is used as intensifying work to be performed,
   * @param encrypt - boolean encrypt
   * @param password - <code>char[]</code> key
   * @param salt - Used with <code>password</code>
   * @param iteration_count - Used as work to be done.
   * @return <code>PaddedBufferedBlockCipher</code> for use with decrypting encrypted data
   */
  private static PaddedBufferedBlockCipher getEncryptionDecryptionCipher(boolean encrypt, char password[], byte[] salt, int iteration_count)
  {
    // Each char becomes two big-endian bytes, followed by a two-byte zero terminator. For example,
    // "ab" becomes 6 bytes. Encryption and decryption must convert the password the same way or
    // the derived keys differ.
    byte[] key_bytes = PBEParametersGenerator.PKCS12PasswordToBytes(password);
    
    // PKCS#12 key derivation with SHA-1. The salt and iteration count must equal those used at
    // encryption for the same key and IV to come out.
    PKCS12ParametersGenerator g = new PKCS12ParametersGenerator(new SHA1Digest());
    g.init(key_bytes, salt, iteration_count);
    // Triple DES in CBC mode has an 8-byte block. Below, the generator derives a 192-bit (24-byte)
    // key and an IV of 8 * 8 = 64 bits, exactly one block.
    CBCBlockCipher block_cipher = new CBCBlockCipher(new DESedeEngine());
    
    // kek = Key Encryption Key.
    ParametersWithIV kek = (ParametersWithIV) g.generateDerivedParameters(192, 8 * block_cipher.getBlockSize());
    // PKCS7 padding always adds 1 to 8 bytes on encryption, so a 100-byte key encrypts to 104
    // bytes and a 96-byte key also to 104. On decryption, a bad final pad byte raises
    // InvalidCipherTextException.
    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(block_cipher, new PKCS7Padding());
    // encrypt is true to encrypt and false to decrypt.
    cipher.init(encrypt, kek);
    
    return cipher;
  }
  
  /**
   * Used when decrypting or encrypting a key using PBES2 algorithm.
   * @param encrypt - boolean encrypt
   * @param pkcs5params PBES2 parameters.
   * @param password - <code>char[]</code> key
   * @param g - <code>PBEMapper</code> object to map algorithm to specific object and values
   * @return <code>PaddedBufferedBlockCipher</code> for use with decrypting encrypted data
   * @throws PBEMapperException if there is a problem with the parameters.
   */
  private static PaddedBufferedBlockCipher getPBE2EncryptionDecryptionCipher(boolean encrypt, PBES2Parameters pkcs5params, char password[], PBEMapper g) throws PBEMapperException
  {  
    PBES2Parameters params = pkcs5params;
    
    // The key derivation parameters are read as PBKDF2 whatever the key derivation OID says.
    PBKDF2Params pbkdf2Params = PBKDF2Params.getInstance((params.getKeyDerivationFunc()).getParameters().toASN1Primitive());
    
    CBCBlockCipher block_cipher = null;

    // The stored key length is in bytes and is converted to bits, so 32 becomes 256. When it is
    // absent, the mapper supplies the length for the encryption scheme OID. Keys written by
    // encryptPrivateKeyPBE2 always take this path.
    int key_length = pbkdf2Params.getKeyLength() != null ? pbkdf2Params.getKeyLength().intValue() * 8 : g.encKeyLength(params.getEncryptionScheme().getAlgorithm());
    Digest digest = pbkdf2Params.getPrf() != null ? g.getPRFDigest(pbkdf2Params.getPrf().getAlgorithm()) : null;
    
    // The encryption scheme parameters are used whole as the IV. Their length must therefore suit
    // the block engine that g maps the same OID to.
    ASN1OctetString use_iv = ASN1OctetString.getInstance(params.getEncryptionScheme().getParameters().toASN1Primitive());
    
    byte[] iv = use_iv.getOctets();

    
    PBEParametersGenerator gen = new PKCS5S2ParametersGenerator(digest);
    
    // Unlike the PKCS#12 conversion, this keeps one byte per char and adds no terminator. The two
    // conversions give different keys for the same password.
    gen.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), pbkdf2Params.getSalt(), pbkdf2Params.getIterationCount().intValue());
    
    // Only the key is derived here; the IV read from the parameters is attached below.
    CipherParameters master_key = gen.generateDerivedParameters(key_length);

    ParametersWithIV params_with_iv = new ParametersWithIV(master_key, iv);
    block_cipher = new CBCBlockCipher(g.EncEngine(params.getEncryptionScheme().getAlgorithm()));
    // With no padding argument, the padded cipher uses PKCS7 padding.
    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(block_cipher);

    cipher.init(encrypt, params_with_iv);
    
    return cipher;
  }
  
  /**
   * Decrypt the contents of <code>encrypted_key</code>
   * @param encrypted_key - Byte array holding encrypted information.
   * @param password - Used to decrypt the <code>encrypted_key</code>
   * @param salt - Used in decryption of <code>encrypted_key</code>
   * @param iteration_count - Used in decryption of <code>encrypted_key</code>
   * @param algorithm - The algorithm for grabbing <code>KeyFactory</code> for use in encryption.
   * @return Decoded {@link PrivateKey}
   * @throws IncorrectPasswordException - If the password does not decrypt <code>encrypted_key</code>
   * @throws ABRUnhandledException - If there is another problem decrypting contents of <code>encrypted_key</code>
   */
  protected static PrivateKey decryptPrivateKey(byte[] encrypted_key, char[] password, byte[] salt, int iteration_count, String algorithm) throws IncorrectPasswordException, ABRUnhandledException
  {
    try
    {
      // "+" and "-" mark entry and exit. The finally block logs "-" on exceptions too.
      m_logger.trace("+");
      PaddedBufferedBlockCipher cipher = getEncryptionDecryptionCipher(false, password, salt, iteration_count);

      // The salt and iteration count come from the arguments, not from encrypted_key. They must
      // match those given to encryptPrivateKey.
      byte[] cipher_text = getEncryptedData(encrypted_key);
      // This buffer is sized for the full ciphertext; the key is the part that processBytes and
      // doFinal fill, without the padding.
      byte[] unencrypted_data = new byte[cipher.getOutputSize(cipher_text.length)];

      int processed = cipher.processBytes(cipher_text, 0, cipher_text.length, unencrypted_data, 0);
      processed += cipher.doFinal(unencrypted_data, processed);

      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Arrays.copyOf(unencrypted_data, processed));

      // The KeyFactory is looked up from the provider registered as "AUSKEY". If it is not
      // registered, the result is NoSuchProviderException and then ABRUnhandledException.
      KeyFactory fact = KeyFactory.getInstance(algorithm, "AUSKEY");
      return (fact.generatePrivate(spec));
    }
    catch (IOException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (NoSuchProviderException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (InvalidKeySpecException ex)
    {
      // A wrong password that happens to leave valid padding gives bytes that are no key.
      throw new IncorrectPasswordException(ex);
    }
    catch (InvalidCipherTextException ex)
    {
      throw new IncorrectPasswordException(ex);
    }
    finally
    {
      m_logger.trace("-");
    }
  }

  /**
   * Decrypt the contents of <code>encrypted_key</code>
   * @param encrypted_key - Byte array holding encrypted information.
   * @param password - Used to decrypt the <code>encrypted_key</code>
   * @param salt - Not used; the salt is read from <code>encrypted_key</code>
   * @param iteration_count - Not used; the iteration count is read from <code>encrypted_key</code>
   * @param algorithm - The algorithm for grabbing <code>KeyFactory</code> for use in encryption.
   * @param g - <code>PBEMapper</code> object to map algorithm to specific object and values
   * @return Decoded <code>PrivateKey</code>
   * @throws IncorrectPasswordException - If the password does not decrypt <code>encrypted_key</code>
   * @throws ABRUnhandledException - If there is another problem decrypting contents of <code>encrypted_key</code>
   */
  protected static PrivateKey decryptPrivateKeyPBE2(byte[] encrypted_key, char[] password, byte[] salt, int iteration_count, String algorithm, PBEMapper g) throws IncorrectPasswordException, ABRUnhandledException
  {
    try
    {
      m_logger.trace("+");
      // The salt, iteration count, PRF and IV are all read from encrypted_key.
      org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo encryption_info = org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(encrypted_key);

      AlgorithmIdentifier alg_id = encryption_info.getEncryptionAlgorithm();

      // The outer algorithm OID is not checked; its parameters are always parsed as PBES2.
      PaddedBufferedBlockCipher cipher = getPBE2EncryptionDecryptionCipher(false, PBES2Parameters.getInstance(alg_id.getParameters().toASN1Primitive()), password, g);

      byte[] cipher_text = encryption_info.getEncryptedData();
      byte[] unencrypted_data = new byte[cipher.getOutputSize(cipher_text.length)];

      int processed = cipher.processBytes(cipher_text, 0, cipher_text.length, unencrypted_data, 0);
      processed += cipher.doFinal(unencrypted_data, processed);

      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Arrays.copyOf(unencrypted_data, processed));

      KeyFactory fact = KeyFactory.getInstance(algorithm, "AUSKEY");
      return (fact.generatePrivate(spec));
    }
    catch (InvalidCipherTextException ex)
    {
      throw new IncorrectPasswordException(ex);
    }
    catch (InvalidKeySpecException ex)
    {
      // A wrong password that happens to leave valid padding gives bytes that are no key.
      throw new IncorrectPasswordException(ex);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (NoSuchProviderException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (PBEMapperException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    finally
    {
      m_logger.trace("-");
    }
  }
  
  /**
   * Encrypt the contents of <code>private_key</code>
   * @param private_key - private key key to be encrypted.
   * @param password - Used to encrypt the <code>private_key</code>
   * @param salt - Used in encryption of <code>private_key</code>
   * @param iteration_count - Used in encryption of <code>private_key</code>
   * @param algorithm - The algorithm for grabbing <code>AlgorithmParameters</code> stored with the encrypted key.
   * @return Encoded <code>EncryptedPrivateKeyInfo</code>
   */
  protected static EncryptedPrivateKeyInfo encryptPrivateKey(PrivateKey private_key, char[] password, byte[] salt, int iteration_count, String algorithm) throws ABRUnhandledException
  {
    EncryptedPrivateKeyInfo encrypted_key_info = null;
    
    try
    {
      m_logger.trace("+");
      
      // The same salt and iteration count are stored in the parameters below. This is what lets a
      // reader rebuild the key from the stored values.
      PaddedBufferedBlockCipher cipher = getEncryptionDecryptionCipher(true, password, salt, iteration_count);

      byte[] encoded_key = private_key.getEncoded();
      // The output size includes the padding block, e.g. 100 bytes in gives 104.
      byte[] encrypted_data = new byte[cipher.getOutputSize(encoded_key.length)];
      
      int processed = cipher.processBytes(encoded_key, 0, encoded_key.length, encrypted_data, 0);
      cipher.doFinal(encrypted_data, processed);
      
      // algorithm names the PBE scheme recorded with the key, and its provider must accept a
      // PBEParameterSpec.
      AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, "AUSKEY");
      params.init(new PBEParameterSpec(salt, iteration_count));
      encrypted_key_info = new EncryptedPrivateKeyInfo(params, encrypted_data);
    }
    catch (InvalidCipherTextException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (NoSuchProviderException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (InvalidParameterSpecException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    finally
    {
      m_logger.trace("-");
    }
    
    return encrypted_key_info;
  }
  
  /**
   * Encrypt the contents of <code>private_key</code> using the PBES2 scheme.
   * @param keyid - Algorithm identifier stored with the encrypted key.
   * @param private_key - private key to be encrypted.
   * @param password - Used to encrypt the <code>private_key</code>
   * @param salt - Used in key derivation.
   * @param iteration_count - Used in key derivation.
   * @param g - <code>PBEMapper</code> object to map algorithm to specific object and values
   * @return Encoded <code>EncryptedPrivateKeyInfo</code>
   */
  protected static org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo
      encryptPrivateKeyPBE2(ASN1ObjectIdentifier keyid, PrivateKey private_key, char[] password, byte[] salt, int iteration_count, PBEMapper g)
          throws ABRUnhandledException
  {
    org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo encryptedKeyInfo = null;
 
    try
    {
      m_logger.trace("+");

      // No key length is stored, so decryption takes it from g.encKeyLength for the scheme OID.
      // The PRF identifier is g.getHashId() with NULL parameters.
      PBKDF2Params pbkdf2Params = new PBKDF2Params(salt, iteration_count, new AlgorithmIdentifier(g.getHashId(), DERNull.INSTANCE));

      KeyDerivationFunc keyDerivationFunc = new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2Params);

      // A new IV from g.generateIv() is made on each call and stored as the scheme parameters,
      // which decryption reads back as the IV. The scheme OID also selects the engine through
      // g.EncEngine.
      EncryptionScheme encryptionScheme = new EncryptionScheme(g.getPrfDerId(), new DEROctetString(g.generateIv()));

      PBES2Parameters params = new PBES2Parameters(keyDerivationFunc, encryptionScheme);

      // The cipher is built from the same parameters object that is stored, so the stored values
      // always match those actually used.
      PaddedBufferedBlockCipher cipher = getPBE2EncryptionDecryptionCipher(true, params, password, g);

      byte[] encoded_key = private_key.getEncoded();

      byte[] encrypted_data = new byte[cipher.getOutputSize(encoded_key.length)];

      int processed = cipher.processBytes(encoded_key, 0, encoded_key.length, encrypted_data, 0);
      cipher.doFinal(encrypted_data, processed);

      // keyid becomes the outer algorithm OID. decryptPrivateKeyPBE2 reads only its parameters and
      // does not check it.
      AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(keyid, params);
      encryptedKeyInfo = new org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(algorithmIdentifier, encrypted_data);
    }
    catch (InvalidCipherTextException ex)
    {
      throw new ABRUnhandledException(ex);
    }
    catch (PBEMapperException ex)
    {
      throw new ABRUnhandledException(ex);      
    }
    finally
    {
      m_logger.trace("-");
    }

    return (encryptedKeyInfo);
  }
  
  /**
   * Parses the certificate chain held in raw P7C data.
   * 
   * @param p7cBytes holding the raw data P7C
   * @param filename not used
   * @return the certificates in the order they were parsed
   * @throws CertificateException most likely from Bouncycastle
   * @throws IOException most likely from Bouncycastle 
   * */
  public static X509Certificate[] getCertificateChain(byte[] p7cBytes, String filename) throws IOException, CertificateException, NullPointerException, ClassCastException
  {
    CertificateFactory cf = new CertificateFactory();
        
    // Certificates come back in parse order. An element that is not an X509Certificate raises
    // ClassCastException at the cast below.
    java.util.Collection<?> collection = cf.engineGenerateCertificates(new ASN1InputStream(p7cBytes));
    
    Object[] objects = collection.toArray();
    X509Certificate[] asn1openPKICertChain = new X509Certificate[objects.length];
    for (int i = 0; i < objects.length; i++)
    {
      asn1openPKICertChain[i] = (X509Certificate) objects[i];
    }
    
    return asn1openPKICertChain;
  }
  
  /**
   * Convert a Certificate Chain to P7CSignedData.
   * @param chain An array of X509Certificates, to be stored.
   * @return Encoded P7CSignedData of the chain
   * @throws IOException - If input/output goes wrong 
   * @throws CertificateEncodingException - If the chain cannot be encoded
   */
  public static byte[] convertToP7CSignedData(X509Certificate[] chain) throws IOException, CertificateEncodingException
  {
    // This builds a certificates-only SignedData. The inner content type is data with no content.
    ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.data, null);
    
    ASN1EncodableVector vector = new ASN1EncodableVector();
    
    for (X509Certificate cert : chain)
    {
      // Each certificate is re-read from its DER encoding so it can be added as an ASN.1 object.
      vector.add(new ASN1StreamParser(cert.getEncoded()).readObject().toASN1Primitive());
    }
    
    // A DER set is sorted by encoding, so the output order may differ from the order of chain.
    // Readers should not rely on position.
    DERSet certificateSet = new DERSet(vector);
    
    // The digest algorithm and signer info sets are empty and there are no CRLs, so nothing is
    // signed.
    SignedData contentData = new SignedData(new DERSet(), contentInfo, certificateSet, null, new DERSet());
    
    ContentInfo finishedSignedData = new ContentInfo(CMSObjectIdentifiers.signedData, contentData);
    
    return finishedSignedData.getEncoded("DER");
  }
}
