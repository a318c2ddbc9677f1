package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.utilities.Base64;

import org.abr.bouncycastle.crypto.PBEParametersGenerator;
import org.abr.bouncycastle.crypto.digests.SHA256Digest;
import org.abr.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.abr.bouncycastle.crypto.params.KeyParameter;

/**
 * Class represents a set of static method for secure operations on a nominated password, e.g. a character array
 * used in connection with APIs such as PBES2.
 * <p>
 * All static.
 * </p>
 */
public class SecurePasswordOperations {

    /**
     * Method converts a password (in character format) to a PBES2 (PKCS#5v2, HMAC-SHA256) derived key,
     * using the given salt and iteration count.
     *
     * @param cPassPhrase A char[] array representing the password
     * @param salt        A byte array representing the salt input to the key derivation function.
     * @param iterations  The iteration count of the key derivation function
     * @param length      Represents the length of the required key, in bytes
     * @return Base64 encoded char array representing the key
     */
    public static char[] pbes2KeyFromPassPhrase(char[] cPassPhrase, byte[] salt, int iterations, int length) {
        // PBKDF2 with HMAC-SHA256 is fixed here, whatever hash the PBEMapper has configured.
        PBEParametersGenerator g = new PKCS5S2ParametersGenerator(new SHA256Digest());
        // PKCS5PasswordToBytes keeps only the low 8 bits of each char, so non-ASCII passwords lose
        // information.
        g.init(PBEParametersGenerator.PKCS5PasswordToBytes(cPassPhrase), salt, iterations);
        /*
         * Multiply by 8 to represent bits, not bytes.
         */
        KeyParameter kParam = (KeyParameter) g.generateDerivedMacParameters(length * 8);
        // The result is Base64 text, not raw bytes. For 50 bytes that is 68 chars: 17 groups of 3
        // bytes, with 2 padding characters on the last group.
        return Base64.encodeToChar(kParam.getKey(), false);
    } // end pbes2KeyFromPassPhrase

} // end SecurePasswordOperations
