package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the SHA-1 fingerprint of an ABR Credential <br>
 *  <br>
 * This filter will NOT perform any Logging 
 */
public class Sha1FingerPrintFilter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(Sha1FingerPrintFilter.class);

    String m_sha1FingerPrint = null;

    /**
     * Constructor
     * @param sha1FingerPrint SHA-1 fingerprint to be used for filtering, i.e will only remove credentials with this sha1 fingerprint
     */
    public Sha1FingerPrintFilter(String sha1FingerPrint) {
        m_sha1FingerPrint = sha1FingerPrint;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {
        // This is an exact string comparison, so the fingerprint must match in case and separator
        // format. For example, "AB:CD" does not match "ab:cd". Nothing is logged.
        return (cert.getSHA1FingerPrint().equals(m_sha1FingerPrint));
    }
}
