package au.gov.selreto.akm.credential.store.sorters;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRUserCredential;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Class that can sort <code>ABRCredential</code>s by Name2. Name 2 is the family name for a User credential.
 *
 */
public class Name2Sorter extends Sorter {

    /**
     * Name2 is the family name for a "U" credential. "D" credentials have no family name and are
     * compared as the empty string.
     */
    private final Logger m_logger = LoggerFactory.getLogger(Name2Sorter.class);
    /**
     * A null order or ASC both sort ascending; only DEC reverses the result.
     */
    private SortOrder m_order = null;
    
    /**
     * Constructor that creates a sorter with the given sort order.
     * @param order The order in which to sort the credentials.
     */
    public Name2Sorter(SortOrder order) {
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
        Collections.sort(credentialList, new Name2CertificateComparitor(m_order));
        return credentialList;
    }
    
    @Override
    /**
     * Compares two ABRCredential using Name2 as the comparison.
     * @param cred1 The first credential.
     * @param cred2 The second credential.
     * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
     */
    public int compare(ABRCredential cred1, ABRCredential cred2) {
        return new Name2CertificateComparitor(m_order).compare(cred1, cred2);
    }

    
    /**
     * Private class used to sort credentials.
     *
     */
    private class Name2CertificateComparitor implements Comparator<ABRCredential> {

        private final Logger m_logger = LoggerFactory.getLogger(Name2CertificateComparitor.class);
        SortOrder m_order;
        
        public Name2CertificateComparitor(SortOrder order) {
            m_order = order;
        }
        
        @Override
        /**
         * Compares two ABRCredential using Name2 as the comparison.
         * @param cred1 The first credential.
         * @param cred2 The second credential.
         * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
         */
        public int compare(ABRCredential cred1, ABRCredential cred2) {
            
            String name1 = null;
            String name2 = null;
            
            // The cast relies on "U" always meaning an ABRUserCredential.
            if (cred1.getCredentialType().equals("U")) {
                name1 = ((ABRUserCredential)cred1).getFamilyName();
            } else if (cred1.getCredentialType().equals("D")) {
                // The empty string sorts before any non-empty family name: "".compareTo("Smith")
                // is 0 - 5 = -5. Devices therefore come first in ASC order and last in DEC order.
                // Two devices compare as zero and keep their input order.
                name1 = "";
            } else {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Invalid credential type found in Name2Sorter");
            }

            if (cred2.getCredentialType().equals("U")) {
                name2 = ((ABRUserCredential)cred2).getFamilyName();
            } else if (cred2.getCredentialType().equals("D")) {
                name2 = "";
            } else {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Invalid credential type found in Name2Sorter");
            }
  
            // The result is a char or length difference, so negating it cannot overflow. The
            // comparison is case-sensitive.
            int result = name1.compareTo(name2);
            if (m_order == SortOrder.DEC) {
                result *= -1; // change the result to go from highest to lowest.
            }
            return result;
        }
        
    }
    
}
