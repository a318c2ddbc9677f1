package au.gov.selreto.akm.credential.store.sorters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRDeviceCredential;
import au.gov.selreto.akm.credential.store.ABRUserCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Class that can sort <code>ABRCredential</code>s by Name1. Name 1 is the given names for a individual, or device name for a device credential.
 *
 */
public class Name1Sorter extends Sorter {

    /**
     * Name1 is the given names for a "U" credential and the device name for a "D" credential.
     * Users and devices are therefore ordered together in a single sequence of these strings.
     */
    private final Logger m_logger = LoggerFactory.getLogger(Name1Sorter.class);
    /**
     * A null order or ASC both sort ascending; only DEC reverses the result.
     */
    private SortOrder m_order = null;
    
    /**
     * Constructor that creates a sorter with the given sort order.
     * @param order The order in which to sort the credentials.
     */
    public Name1Sorter(SortOrder order) {
        m_order = order;
    }
    
    @Override
    /**
     * Sort the given list of credentials according to this sorter.
     * @param credentialList The list to be sorted.
     * @return The sorted list.
     */
    public List<ABRCredential> sort(List<ABRCredential> credentialList) {
        // Sorts the caller's list in place and returns that same list.
        Collections.sort(credentialList, new Name1CertificateComparitor(m_order));
        return credentialList;
    }
    
    @Override
    /**
     * Compares two ABRCredential using Name1 as the comparison.
     * @param cred1 The first credential.
     * @param cred2 The second credential.
     * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
     */
    public int compare(ABRCredential cred1, ABRCredential cred2) {
        return new Name1CertificateComparitor(m_order).compare(cred1, cred2);
    }

    
    /**
     * Private class used to sort credentials.
     *
     */
    private class Name1CertificateComparitor implements Comparator<ABRCredential> {

        private final Logger m_logger = LoggerFactory.getLogger(Name1CertificateComparitor.class);
        SortOrder m_order;
        
        public Name1CertificateComparitor(SortOrder order) {
            m_order = order;
        }
        
        @Override
        /**
         * Compares two ABRCredential using Name1 as the comparison.
         * @param cred1 The first credential.
         * @param cred2 The second credential.
         * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
         */
        public int compare(ABRCredential cred1, ABRCredential cred2) {
            String name1 = null;
            String name2 = null;
            
            // Each cast relies on the type code matching the subclass: "U" must be an
            // ABRUserCredential and "D" an ABRDeviceCredential.
            if (cred1.getCredentialType().equals("U")) {
                name1 = ((ABRUserCredential)cred1).getGivenNames();
            } else if (cred1.getCredentialType().equals("D")) {
                name1 = ((ABRDeviceCredential)cred1).getDeviceName();
            } else {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Invalid credential type found in Name1Sorter");
            }

            if (cred2.getCredentialType().equals("U")) {
                name2 = ((ABRUserCredential)cred2).getGivenNames();
            } else if (cred2.getCredentialType().equals("D")) {
                name2 = ((ABRDeviceCredential)cred2).getDeviceName();
            } else {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Invalid credential type found in Name1Sorter");
            }
            
            // String.compareTo is case-sensitive and works by UTF-16 code unit, so "Zed" sorts
            // before "adam" ('Z' 90 minus 'a' 97 gives -7). The result is a char or length
            // difference, so negating it cannot overflow.
            int result = name1.compareTo(name2);
           
            if (m_order == SortOrder.DEC) {
                result *= -1; // change the result to go from highest to lowest.
            }
            
            return result;
        }
        
    }
    
}
