package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRDeviceCredential;
import au.gov.selreto.akm.credential.store.ABRUserCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter based on the name1 of an ABR Credential <br>
 *  <br>
 * This filter will also perform Logging <br>
 * For a user credential, name1 is the given names <br>
 * For a device credential, name1 is the device name <br>
 */
public class Name1Filter implements Filter {

    private final Logger m_logger = LoggerFactory.getLogger(Name1Filter.class);

    String m_name1 = null;

    /**
     * Constructor
     * @param name1 credential name1 to be used for filtering, i.e will only remove credentials with this name1
     */
    public Name1Filter(String name1) {
        m_name1 = name1;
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

        // The meaning of name1 depends on the credential type: "U" uses the given names and "D"
        // uses the device name. The cast relies on the type code matching the concrete class;
        // otherwise a ClassCastException is thrown.
        if (cert.getCredentialType().equals("U")) {
            name = ((ABRUserCredential) cert).getGivenNames();
        } else if (cert.getCredentialType().equals("D")) {
            name = ((ABRDeviceCredential) cert).getDeviceName();
        } else {
            // For any other type code, an error is logged and name stays null.
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Invalid credential type found in Name1Filter");
        }


        // The comparison is exact and case-sensitive. A null constructor value never matches.
        if (name.equals(m_name1)) {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "Name1Filter - filter(ABRCredential cert), cert name1 was the same as constructor name1");
            return true;
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.TRACE, m_logger, "Name1Filter - filter(ABRCredential cert), cert name1 was not the same as constructor name1");
            return false;
        }
    }
}
