package au.gov.selreto.akm.cryptoOps;

/**
 * PWDKDF is a class representing a password and key derivation function (KDF). The motivation
 * for this class is to avoid compute-intensive calculations when they are not needed. Various juramee
 * calls will use the KDF (key derivation function, applied only to PBES2 configuration) or the
 * password itself (PBE1). The KDF is computed only upon request.
 * <p>
 * At the time of instantiation, a password (text) is provided, which is converted into
 * a KDF upon first call to getKDF which runs the relatively expensive (CPU intensive) operation, and then
 * stored. The PKCS#5v2 KDF salt is also passed upon instantiation.
 */
public class PWDKDF {
    /**
     * KDF_ITERATION_COUNT is used to represent the HMAC iteration count used to derive the KDF
     * from the password
     */
    public static final int KDF_ITERATION_COUNT = 10000;

    /**
     * OCTET_COUNT is used to represent the octet count produced by PKCS#5v2 key derivation function when
     * deriving the KDF from the password
     */
    public static final int OCTET_COUNT = 50;

    /**
     * Password as characters
     */
    private char[] m_pwd;

    /**
     * The derived password, if PKCS#5v2 is used, will be derived from the password. Upon request (call
     * to getKDF), this derived password is returned, computed with the KDF_ITERATION_COUNT (10,000)
     * iteration count and OCTET_COUNT (50) octets
     */
    private char[] m_kdf;

    /**
     * The same salt is used for every derivation by this instance.
     */
    private byte[] m_salt = null;

    /**
     * Constructor as described in the class comment above.
     */
    public PWDKDF(char[] password, byte[] salt) {
        // The caller's array is kept, not copied, so any later change to it is seen here. Once
        // getKDF has run, the result is not recomputed until setPassword.
        m_pwd = password;
        this.m_salt = salt;
    }

    /**
     * Method obtains the password.
     *
     * @return the password argument provided in the PWDKDF constructor or set by setPassword
     */
    public char[] getPassword() {
        return m_pwd;
    }

    /**
     * Method sets the PWDKDF password to be that requested.
     *
     * @param pwd the password argument to be provided by getPassword()
     */
    public void setPassword(char[] pwd) {
        // Replacing the password clears m_kdf, so the next getKDF derives from the new password.
        m_pwd = pwd;
        m_kdf = null;
    }

    /**
     * Method obtains the key derivation function key. The first call to this method performs the
     * CPU-intensive key derivation; later calls return the stored result.
     *
     * @return the KDF
     */
    public char[] getKDF() {
        // The value is computed lazily and stored. If derivation returned null, it would be redone
        // on the next call.
        if (m_kdf == null) {
            m_kdf = SecurePasswordOperations.pbes2KeyFromPassPhrase(m_pwd,
                    m_salt, KDF_ITERATION_COUNT, OCTET_COUNT);
        }
        return m_kdf;
    } // end getKDF
} // end PWDKDF
