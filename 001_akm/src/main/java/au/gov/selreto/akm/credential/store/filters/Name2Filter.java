package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRUserCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the name2 of an ABR Credential <br>
 *  <br>
 * This filter will also perform Logging <br>
 * For a user credential, name2 is the surname <br>
 * For a device credential, name2 will be set to an empty string <br>
 */
public class Name2Filter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(Name2Filter.class);

    String m_name2 = null;

    /**
     * Constructor
     * @param name2 credential name2 to be used for filtering, i.e will only remove credentials with this name2
     */
    public Name2Filter(String name2) {
        m_name2 = name2;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {

        String name = null;

        // For "U" credentials, name2 is the family name. The cast assumes the type code matches
        // the class ABRUserCredential.
        if (cert.getCredentialType().equals("U")) {
            name = ((ABRUserCredential) cert).getFamilyName();
        } else if (cert.getCredentialType().equals("D")) {
            // Device credentials have no second name, so "" is used. A filter built with ""
            // therefore matches every "D" credential.
            name = "";
        } else {
            // For any other type code, an error is logged and name stays null, which matches no
            // filter.
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Invalid credential type found in Name2Filter");
        }


        // The comparison is exact and case-sensitive. For example, "Smith" does not match "smith".
        if (name != null && name.equals(m_name2)) {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "Name2Filter - filter(ABRCredential cert), cert name2 was the same as constructor name2");
            return true;
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "Name2Filter - filter(ABRCredential cert), cert name2 was not the same as constructor name2");
            return false;
        }
    }
}
