package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;

import java.security.SecureRandom;

import org.abr.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.abr.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.abr.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.abr.bouncycastle.crypto.BlockCipher;
import org.abr.bouncycastle.crypto.Digest;
import org.abr.bouncycastle.crypto.digests.SHA1Digest;
import org.abr.bouncycastle.crypto.digests.SHA224Digest;
import org.abr.bouncycastle.crypto.digests.SHA256Digest;
import org.abr.bouncycastle.crypto.digests.SHA384Digest;
import org.abr.bouncycastle.crypto.digests.SHA512Digest;
import org.abr.bouncycastle.crypto.engines.AESFastEngine;
import org.abr.bouncycastle.crypto.engines.DESedeEngine;

/**
 * Class provides registration of strings representing Password Based Encryption (PBE) algorithms and configuration of
 * PBE configuration data based on provided input.
 * <p>
 * juramee is designed to support the PKCS#5 v1 (pbeWithSHA1...TripleDES...) and v2 (pbes2) methods encryption/
 * decryption/key generation. To cater for these two methods, various operations supported by the class operate
 * differently depending on whether PKCS#5 v1 or 2 is used - this class allows the necessary configuration to be done
 * and then the correct operations to be performed.
 * <p>
 * Usage:
 * <ul>
 * <li>If using the strings "shaXxx" and "YYY" to represent hash function and encryption algorithm, respectively,
 * where Xxx and YYY represent key length options (e.g. 256 and aes128), configure a PBEMapper object using
 * setPBEString with the string "shaXxx/YYY". The PBEMapper will configure itself accordingly.
 * </ul>
 * </p>
 */
public class PBEMapper {
    /**
     * Once PBEMapping (ie setting the EncAlg and HashAlg), if allowDowngrade is set to true,
     * then a *later* call to setEncAlg and/or setHashAlg is to be interpreted meaning 'use this algorithm
     * irrespective of the existing configuration.' If downgrading is not 'allowed' (i.e. allowDowngrade is set to
     * false), then a *later* call to setEncAlg and/or setHashAlg is to be interpreted as: if the current hash level
     * is greater than the new hash level, then do nothing - otherwise, set the configured hash level as
     * the supplied hash level. This 'smart' configuring is required to avoid the situation where a setEncAlg and
     * setHashAlg call (in either order) leads to pbes2 configuration being 'downgraded' to pkcs5 v1 and so forth.
     */
    private boolean m_allowDowngrade = true;

    /*
     * The hash-based message authentication code (HMAC), which in the pbes1 key derivation method is
     *  used in the key derivation (i.e. to generate the encryption key) requires an iteration count.
     *  pbes1 (aka pkcs5 v1) encryption algorithms always use a count of 1024.
     */
    private int CREDENTIAL_ITERATION_COUNT_LEGACY = 1024;
    /**
     * Both counts start at 1024 and nothing shown changes either, so iterationCount() returns 1024
     * for PKCS#5 v1 and v2 alike.
     */
    private int CREDENTIAL_ITERATION_COUNT = CREDENTIAL_ITERATION_COUNT_LEGACY;

    /*
     * PKCS#5v1 defaults to 'pbeWithSHAAnd3-KeyTripleDES-CBC'
     */
    private ASN1ObjectIdentifier encAlg = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;

    /*
     * Hash will be the same OID as the encryption algorithm, except
     * in the case of pbes2 where the algorithm can take the form 'shaXXX/YYY', where XXX is the key
     * length for SHA and YYY is the encryption algorithm
     */
    private ASN1ObjectIdentifier hashAlg = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;

    /*
     * The IV length must be either 8 bytes (for 3-key Triple DES) or 16 bytes (for AES128, AES192 and AES256)
     * - see PKCS#5v2
     */
    private int ivLength = 8;

    /**
     * The raw strings given to setEncAlg/setHashAlg, kept so getPBEString can rebuild the
     * configuration; an alias such as "256" is stored as given, not as "aes256".
     */
    private String m_pbeEncMode = "";
    private String m_pbeHashMode = "";

    private String m_signingHash = "SHA1withRSA";
    private String m_p10SigningHash = "SHA1WithRSAEncryption";

    /**
     * Levels are key or digest sizes, with 0 meaning PKCS#5 v1 and 1 meaning SHA-1. A v2
     * configuration needs both to be non-zero; e.g. "sha256/aes128" gives hash 256 and enc 128.
     */
    private int m_hashLevel = 0;
    private int m_encLevel = 0;

    /**
     * Sets the encoding and PRF used to derive the encryption/PBE key from the password. The PBEMapper
     * object is then configured accordingly.
     * The encryption/PBE key can now be calculated.
     *
     * @param m The string to configure from, as defined in the class description above. Must not be null, but can
     *          be the empty string "" (in which case pkcs5 v1 is used to perform encryption).
     * @throws PBEMapperException Thrown in case hash and/or enc alg is not supported
     */
    public void setPBEString(String m) throws PBEMapperException {
        // A null argument throws NullPointerException here. A non-empty string with no "/" makes
        // indexOf return -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
        if (!m.equals("")) {
            // This splits at the first "/"; e.g. "sha256/aes256" gives hash "sha256" and enc
            // "aes256". If a later "/" appears, it stays in the enc part, and setEncAlg then
            // rejects it.
            String hash = m.substring(0, m.indexOf("/"));
            // The encryption setting is applied before the hash. If it throws, the hash setting is
            // left unchanged, but the encryption change has already been made.
            setEncAlg(m.substring(m.indexOf("/") + 1, m.length()));
            setHashAlg(hash);
        } else {
            // Both levels drop to 0 only while m_allowDowngrade is true, which it always is here.
            // Otherwise, level 0 could never replace a higher level.
            setEncAlg("");
            setHashAlg("");
        }
    } // end setPBEString

    /**
     * setEncAlg sets the algorithm (using its string representation in Juramee) to that nominated, either
     * when not below the current configured encAlg algorithm (if allowDowngrade is false), or irrespective of
     * what is currently configured (if allowDowngrade is true).
     *
     * @param m The string representation of the algorithm to be mapped to the relevant OID, as discussed
     *          in the class description above. The comparison is case-sensitive.
     * @throws PBEMapperException Thrown in case alg is not supported
     */
    private void setEncAlg(String m) throws PBEMapperException {
        ASN1ObjectIdentifier o;
        int keyLen, iVLen;

        if (m.equals("")) {
            /*
             * In case of the empty string, a pkcs5 v1 is desired to be used for encryption (including the 
             * internal re-use of the enc key as an checksum HMAC). The only encryption algorithm supported
             * for pkcs5 v1 in juramee is 3-key Triple DES.
             */
            o = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
            // Level 0 marks PKCS#5 v1, where the key size comes from the combined PBE OID.
            keyLen = 0;
            iVLen = 8;
        } else if ((m.equals("3des"))
                || (m.equals("3"))) {
            o = PKCSObjectIdentifiers.des_EDE3_CBC;
            // Triple DES uses level 3, not its 192-bit key size, so when downgrade is blocked any
            // AES choice outranks it.
            keyLen = 3;
            iVLen = 8;
        } else if ((m.equals("aes128"))
                || (m.equals("128"))) {
            o = NISTObjectIdentifiers.id_aes128_CBC;
            keyLen = 128;
            iVLen = 16;
        } else if ((m.equals("aes192"))
                || (m.equals("192"))) {
            o = NISTObjectIdentifiers.id_aes192_CBC;
            keyLen = 192;
            iVLen = 16;
        } else if ((m.equals("aes256"))
                || (m.equals("256"))) {
            o = NISTObjectIdentifiers.id_aes256_CBC;
            keyLen = 256;
            iVLen = 16;
        } else {
            // Any string other than those listed is rejected, including upper-case forms such as
            // "AES128".
            throw new PBEMapperException("Encryption algortihm ID provided to be mapped was invalid: " + m, null);
        }

        /*
         * Set the relevant encryption level (based on key sizes) of this PBEMapper object to the
         * new algorithm required, if the new level is not lower than the current level or
         * downgrading is allowed.
         */
        if ((keyLen >= m_encLevel) || m_allowDowngrade) {
            // These four fields are updated together, so the OID, IV length, level and mode string
            // always match one another.
            encAlg = o;
            ivLength = iVLen;
            m_encLevel = keyLen;
            m_pbeEncMode = m;
        }
    } // end setEncAlg

    /**
     * setHashAlg sets the algorithm used in hash operations (e.g. generating MAC codes) to that
     * nominated, either when not below the current configured hashAlg algorithm (if allowDowngrade is false),
     * or irrespective of what is currently configured (if allowDowngrade is true).
     *
     * @param m The string representation of the algorithm to be mapped to the relevant OID, as discussed
     *          in the class description above. The comparison is case-sensitive.
     * @throws PBEMapperException Thrown in case alg is not supported
     */
    private void setHashAlg(String m) throws PBEMapperException {
        ASN1ObjectIdentifier o;
        int keyLen;

        String signingHash;
        String p10SigningHash;

        if (m.equals("")) {
            /*
             * In case of the empty string, a pkcs5 v1 is desired to be used for encryption (including the 
             * internal re-use of the enc key as an checksum HMAC). The only encryption algorithm supported
             * for pkcs5 v1 in juramee is 3-key Triple DES.
             */
            o = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
            // Level 0 selects PKCS#5 v1, and its signatures fall back to SHA-1 with RSA.
            keyLen = 0;
            signingHash = "SHA1withRSA";
            p10SigningHash = "SHA1WithRSAEncryption";
        } else if ((m.equals("sha1")) || (m.equals("1"))) {
            o = PKCSObjectIdentifiers.id_hmacWithSHA1;
            // SHA-1 uses level 1, not 160, so every other SHA choice outranks it, while it still
            // counts as non-zero (v2).
            keyLen = 1;
            signingHash = "SHA1withRSA";
            p10SigningHash = "SHA1WithRSAEncryption";

        } else if ((m.equals("sha224")) || (m.equals("224"))) {
            o = PKCSObjectIdentifiers.id_hmacWithSHA224;
            keyLen = 224;
            signingHash = "SHA224withRSA";
            p10SigningHash = "SHA224withRSAEncryption";

        } else if ((m.equals("sha256")) || (m.equals("256"))) {
            o = PKCSObjectIdentifiers.id_hmacWithSHA256;
            keyLen = 256;
            signingHash = "SHA256withRSA";
            p10SigningHash = "SHA256withRSAEncryption";

        } else if ((m.equals("sha384")) || (m.equals("384"))) {
            o = PKCSObjectIdentifiers.id_hmacWithSHA384;
            keyLen = 384;
            signingHash = "SHA384withRSA";
            p10SigningHash = "SHA384withRSAEncryption";

        } else if ((m.equals("sha512")) || (m.equals("512"))) {
            o = PKCSObjectIdentifiers.id_hmacWithSHA512;
            keyLen = 512;
            signingHash = "SHA512withRSA";
            p10SigningHash = "SHA512withRSAEncryption";

        } else {
            // Unlisted or wrongly-cased names are rejected; nothing in this instance is changed
            // before the throw.
            throw new PBEMapperException("Hash algortihm ID provided to be mapped was invalid: " + m, null);
        }

        /*
         * Set the hash function level (based on key sizes) of this PBEMapper object to the
         * new algorithm required, if the new level is not lower than the current level or
         * downgrading is allowed.
         */
        if ((keyLen >= m_hashLevel) || (m_allowDowngrade)) {
            // The HMAC OID and both signature algorithm names move together, so CSR signing always
            // uses the configured hash family.
            hashAlg = o;
            m_signingHash = signingHash;
            m_p10SigningHash = p10SigningHash;
            m_hashLevel = keyLen;
            m_pbeHashMode = m;
        }
    } // end setHashAlg

    /**
     * Method returns the string representation of the hash and enc alg. e.g. "sha256/aes256". In case of an
     * input string representing pkcs5 v1, an empty string is returned.
     *
     * @return String containing the current PBE encryption configuration represented in juramee string format
     * or an empty text string if configuration for pkcs5 v1.
     */
    public String getPBEString() {
        // A mixed state with only one level at 0 is treated as v1 and gives "".
        if ((m_hashLevel != 0) && (m_encLevel != 0)) {
            return m_pbeHashMode + "/" + m_pbeEncMode;
        } else {
            return "";
        }
    } // end getPBEString

    /**
     * Method returns true if the current configuration is PBES2 (PKCS#5v2)
     *
     * @return true (false) if the combination is of (not of) PKCS#5v2 type
     */
    public boolean isPbe2() {
        return (m_hashLevel != 0 && m_encLevel != 0);
    }

    /**
     * Method returns true if the encryption algorithm of the container is PBES2 (PKCS#5v2)
     *
     * @param pkDERContainer the encrypted private key container to check
     * @return true (false) if the combination is of (not of) PKCS#5v2 type
     * @throws PBEMapperException declared for callers
     */
    public static boolean isPbe2(EncryptedPrivateKeyContainer pkDERContainer) throws PBEMapperException {
        boolean bRet = false;
        try {
            // Only the top-level algorithm is compared with id-PBES2, by its dotted string. Any
            // null along the chain is caught below and reported as not v2.
            bRet = pkDERContainer.bc_info.getEncryptionAlgorithm().getAlgorithm().getId().equals(PKCSObjectIdentifiers.id_PBES2.getId());
        } catch (NullPointerException e) {
            // no encryption algorithm information present, so not pbes2
            ;
        }
        return bRet;
    } // end isPbe2

    /**
     * Method accesses the iteration count associated with generating the encryption key for encryption and
     * integrity checking purposes, dependent on whether the algorithm is one that supports PKCS#5v1 (mapped via
     * pbeWithSHAAndTripleDES) or PKCS#5v2 (mapped via pbes2).
     *
     * @return The iteration count associated with generating the encryption key and (in the case of pkcs5 v1) the
     * integrity checking/key strengthening function (e.g. HMAC key)
     */
    public int iterationCount() {
        // The same v1/v2 test as isPbe2(); both counts are currently 1024.
        if ((m_hashLevel != 0) && (m_encLevel != 0)) {
            return CREDENTIAL_ITERATION_COUNT;
        } else {
            return CREDENTIAL_ITERATION_COUNT_LEGACY;
        }
    } // end iterationCount

    /**
     * Method returns either the password (if pkcs5 v1) or the key derivation function applied to the password
     * (if pbes2).
     *
     * @param kdf - the password and key derivation function holder that is input to PKCS#5.
     * @return the password (if pkcs5 v1) or the kdf (if pbes2).
     * @throws PBEMapperException declared for callers
     */
    public char[] getPassword(PWDKDF kdf) throws PBEMapperException {
        if ((m_hashLevel != 0) && (m_encLevel != 0)) {
            // In v2 the derived value, not the password, is used as the encryption password. The
            // first call runs 10000 PBKDF2 iterations.
            return kdf.getKDF();
        } else {
            return kdf.getPassword();
        }
    } // end getPassword

    /**
     * Method determines the relevant number of bits that the encryption key requires based on its OID.
     *
     * @param o encryption algorithm OID
     * @return The key length
     * @throws PBEMapperException Thrown in case the alg is not supported
     */
    public int encKeyLength(ASN1ObjectIdentifier o) throws PBEMapperException {
        if (o.getId().equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId())) {
            // Three-key Triple DES uses 192 bits, 24 bytes including parity bits, even though
            // setEncAlg gives it level 3.
            return 192;
        } else if (o.getId().equals(NISTObjectIdentifiers.id_aes128_CBC.getId())) {
            return 128;
        } else if (o.getId().equals(NISTObjectIdentifiers.id_aes192_CBC.getId())) {
            return 192;
        } else if (o.getId().equals(NISTObjectIdentifiers.id_aes256_CBC.getId())) {
            return 256;
        } else {
            throw new PBEMapperException("encryption algorithm ID provided for mapping was not recognized, oid provided"
                    + " was: " + o.getId(), null);
        }
    } // end encKeyLength

    /**
     * Method determines the digest (hash/sha) algorithm based on the oid passed
     *
     * @param o Sha algorithm OID
     * @return Digest to be used in the pseudo-random function
     * @throws PBEMapperException Thrown in case alg is not supported
     */
    public Digest getPRFDigest(ASN1ObjectIdentifier o) throws PBEMapperException {
        // The v1 combined OID maps to SHA-1, because that scheme is defined over SHA-1.
        if (o.getId().equals(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId())) {
            return new SHA1Digest();
        } else if (o.getId().equals(PKCSObjectIdentifiers.id_hmacWithSHA1.getId())) {
            return new SHA1Digest();
        } else if (o.getId().equals(PKCSObjectIdentifiers.id_hmacWithSHA224.getId())) {
            return new SHA224Digest();
        } else if (o.getId().equals(PKCSObjectIdentifiers.id_hmacWithSHA256.getId())) {
            return new SHA256Digest();
        } else if (o.getId().equals(PKCSObjectIdentifiers.id_hmacWithSHA384.getId())) {
            return new SHA384Digest();
        } else if (o.getId().equals(PKCSObjectIdentifiers.id_hmacWithSHA512.getId())) {
            return new SHA512Digest();
        } else {
            throw new PBEMapperException("SHA algorithm provided for mapping was not recognized, oid"
                    + " provided was: " + o.getId(), null);
        }
    } // end getPRFDigest

    /**
     * Method determines the BlockCipher (AES vs TripleDES (DES EDE))
     *
     * @param o encryption algorithm OID
     * @return BlockCipher
     */
    public BlockCipher EncEngine(ASN1ObjectIdentifier o) {
        // Any OID other than Triple DES, including an unknown one, gets AES; unlike encKeyLength,
        // nothing is thrown.
        if (o.getId().equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId())) {
            return new DESedeEngine();
        }
        return new AESFastEngine();

    } // end EncEngine

    /**
     * Method obtains the algorithm ID used to encrypt the PEM PKCS#8 object
     *
     * @return pkcs#8 Algorithm ID - e.g. 'pbeWithSHAAnd3-KeyTripleDES'
     */
    public ASN1ObjectIdentifier getPrfDerId() {
        return encAlg;
    }

    /**
     * Method obtains the algorithm ID used in the pkcs name attributes
     *
     * @return algorithm  ID - e.g. 'pbeWithSHAAnd3-KeyTripleDES'
     */
    public ASN1ObjectIdentifier getHashId() {
        return hashAlg;

    }

    /**
     * Method generates an IV of the length required for the configured encryption algorithm -
     * see PKCS#5v2
     *
     * @return the CBC IV
     */
    public byte[] generateIv() {
        // The length follows the last accepted setEncAlg: 8 bytes for Triple DES or v1, 16 for
        // AES.
        return generateIv(ivLength);

    } // end generateIv

    public String getSignatureAlg() {
        return m_signingHash;
    }

    String getP10SignatureAlg() {
        return m_p10SigningHash;
    }

    /**
     * Method obtains a Initialisation Vector (used in CBC mode for encrypting). This
     * method is used by the public generateIv - required to enable vector
     * to be generated to within the correct length of the requirements of the
     * selected encryption algorithm.
     *
     * @param iVlen the IV length in bytes
     * @return the CBC IV
     */
    public byte[] generateIv(int iVlen) {
        // A length of 0 gives an empty array; a negative length throws NegativeArraySizeException.
        byte[] v = new byte[iVlen];

        // Create a secure random bit generator and populate the IV array.
        SecureRandom theseRandomBits = new SecureRandom();
        // A new SecureRandom is made on each call; every IV byte comes from it.
        theseRandomBits.nextBytes(v);
        return v;
    } // end generateIv
} // end PBEMapper
