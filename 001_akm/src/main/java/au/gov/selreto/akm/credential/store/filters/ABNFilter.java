package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the ABN of an ABR Credential <br>
 *  <br>
 * This filter will also perform Logging 
 */
public class ABNFilter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(ABNFilter.class);

    String m_abn = null;

    /**
     * Constructor
     * @param abn ABN to filter on, i.e will only remove credentials with this ABN
     */
    public ABNFilter(String abn) {
        m_abn = abn;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {

        // The comparison is made on the credential's ABN, so a null constructor ABN never matches.
        // A credential with a null ABN would throw here.
        if (cert.getABN().equals(m_abn)) {
            // This logs at TRACE level only, so per-credential logging stays quiet unless tracing
            // is enabled.
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "ABNFilter - filter(ABRCredential cert), cert ABN was the same as constructor ABN");
            return true;
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "ABNFilter - filter(ABRCredential cert), cert ABN was not the same as constructor ABN");
            return false;
        }
    }

}
