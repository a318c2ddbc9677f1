package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the person id of an user ABR Credential <br>
 *  <br>
 * This filter will also perform Logging <br>
 * If the credential type is not user, then this filter will just return false, and no log
 */
public class PersonIDFilter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(PersonIDFilter.class);

    String m_personID = null;

    /**
     * Constructor
     * @param personID credential person id to be used for filtering, i.e will only remove credentials with this person id (a user credential)
     */
    public PersonIDFilter(String personID) {
        m_personID = personID;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {

        // Only user credentials carry a person id. Any other type returns false before getPersonID
        // is called, and nothing is logged.
        if (!cert.getCredentialType().equals("U")) {
            return false;
        }

        // The person id is compared exactly with equals. A null constructor value never matches.
        if (cert.getPersonID().equals(m_personID)) {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "PersonIDFilter - filter(ABRCredential cert), cert personID was the same as constructor personID");
            return true;
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "PersonIDFilter - filter(ABRCredential cert), cert personID was not the same as constructor personID");
            return false;
        }
    }
}
