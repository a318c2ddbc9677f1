package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the legal name of an ABR Credential <br>
 *  <br>
 * This filter will also perform Logging 
 */
public class LegalNameFilter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(LegalNameFilter.class);

    String m_legalName = null;

    /**
     * Constructor
     * @param legalName legal name to filter on, i.e will only remove credentials with this legal name
     */
    public LegalNameFilter(String legalName) {
        m_legalName = legalName;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {

        // The legal name is compared exactly with equals, so case or whitespace differences cause
        // a mismatch. A null constructor value never matches.
        if (cert.getLegalName().equals(m_legalName)) {
            // This logs at TRACE level; the legal name itself is not written to the log.
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "LegalNameFilter - filter(ABRCredential cert), cert legal name was the same as constructor legal name");
            return true;
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "LegalNameFilter - filter(ABRCredential cert), cert legal name was not the same as constructor legal name");
            return false;
        }
    }

}
