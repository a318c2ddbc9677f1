package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the alias of an ABR Credential <br>
 *  <br>
 * This filter will also perform Logging 
 */
public class AliasFilter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(AliasFilter.class);

    String m_alias = null;

    /**
     * Constructor
     * @param alias Alias to filter on, i.e will only remove credentials with this alias
     */
    public AliasFilter(String alias) {
        m_alias = alias;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {

        // The alias matched is the credential's id, compared exactly and case-sensitively with
        // equals. A null alias given to the constructor never matches.
        if (cert.getId().equals(m_alias)) {
            // The log text records only whether the values matched, not the values themselves.
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "AliasFilter - filter(ABRCredential cert), cert alias was the same as constructor alias");
            return true;
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "AliasFilter - filter(ABRCredential cert), cert alias was not the same as constructor alias");
            return false;
        }
    }

}
