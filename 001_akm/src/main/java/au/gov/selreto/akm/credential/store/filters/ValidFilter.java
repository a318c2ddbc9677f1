package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on whether an ABR Credential is valid, not yet valid or expired <br>
 *  <br>
 * This filter will NOT perform any Logging
 */
public class ValidFilter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(ValidFilter.class);

    boolean m_valid;

    /**
     * Constructor
     * @param valid a boolean representing the type of credentials to filter, true - valid, false - expired or not yet valid
     */
    public ValidFilter(boolean valid) {
        m_valid = valid;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {

        // Validity is judged from the credential's metadata. Either exception means the credential
        // is outside its validity period.
        try {
            cert.checkValidityMetaData();
        } catch (CertificateExpiredException e) {
            // Expired credentials match only when the filter was built to select invalid ones
            // (valid == false).
            if (m_valid) {
                return false;
            } else {
                return true;
            }
        } catch (CertificateNotYetValidException e) {
            // Credentials that are not yet valid are treated the same as expired ones.
            if (m_valid) {
                return false;
            } else {
                return true;
            }
        }

        // If it gets here, it means the certificate is valid
        if (m_valid) {
            return true;
        } else {
            return false;
        }
    }
}
