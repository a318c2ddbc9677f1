package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the credential type of an ABR Credential <br>
 *  <br>
 * This filter will not log information <br>
 * If the filter string is empty, then this filter will return all certificates
 */
public class CredentialTypeFilter implements Filter {

    /** Logger */
    @SuppressWarnings("unused")
    private final Logger m_logger = LoggerFactory.getLogger(CredentialTypeFilter.class);

    String m_type = null;

    /**
     * Constructor
     * @param type credential type to filter on, i.e. will only return credentials with this type
     */
    public CredentialTypeFilter(String type) {
        m_type = type;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential type equals the filter type.
     */
    @Override
    public boolean filter(ABRCredential cert) {


        // A null or empty type turns this filter off: every credential passes. For example, with
        // "" both "U" and "D" credentials return true.
        if (m_type != null && !m_type.equals("")) {
            // The match is exact and case-sensitive against the credential type string.
            if (cert.getCredentialType().equals(m_type)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }


    }

}
