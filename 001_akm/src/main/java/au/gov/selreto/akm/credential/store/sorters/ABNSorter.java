package au.gov.selreto.akm.credential.store.sorters;

import au.gov.selreto.akm.credential.store.ABRCredential;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Class that can sort <code>ABRCredential</code>s by ABN. 
 *
 */

public class ABNSorter extends Sorter {

    /**
     * Orders credentials by getABN() alone. Credentials with equal ABNs compare as zero and keep
     * their input order, because Collections.sort is stable.
     */
    private final Logger m_logger = LoggerFactory.getLogger(ABNSorter.class);
    /**
     * A null order or ASC both sort ascending; only DEC reverses the result.
     */
    private SortOrder m_order = null;
    
    /**
     * Constructor that creates a sorter with the given sort order.
     * @param order The order in which to sort the credentials.
     */
    public ABNSorter(SortOrder order) {
        m_order = order;
    }
    
    @Override
    /**
     * Sort the given list of credentials according to this sorter.
     * @param credentialList The list to be sorted.
     * @return The sorted list.
     */
    public List<ABRCredential> sort(List<ABRCredential> credentialList) {
        // Sorts the caller's list in place and returns that same list. A list that rejects set
        // operations makes Collections.sort throw UnsupportedOperationException.
        Collections.sort(credentialList, new ABRCredentialComparitor(m_order));
        return credentialList;
    }
    
    @Override
    /**
     * Compares two ABRCredential using ABN as the comparison.
     * @param cred1 The first credential.
     * @param cred2 The second credential.
     * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
     */
    public int compare(ABRCredential cred1, ABRCredential cred2) {
        // Widens the protected base method to public. A fresh comparator per call keeps this
        // result identical to the ordering used by sort.
        return new ABRCredentialComparitor(m_order).compare(cred1, cred2);
    }

    
    /**
     * Private class used to sort credentials.
     *
     */
    private class ABRCredentialComparitor implements Comparator<ABRCredential> {

        private final Logger m_logger = LoggerFactory.getLogger(ABRCredentialComparitor.class);
        SortOrder m_order;
        
        public ABRCredentialComparitor(SortOrder order) {
            m_order = order;
        }
        
        @Override
        /**
         * Compares two ABRCredential using ABN as the comparison.
         * @param cred1 The first credential.
         * @param cred2 The second credential.
         * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
         */
        public int compare(ABRCredential cred1, ABRCredential cred2) {
            int result = cred1.getABN().compareTo(cred2.getABN());
            if (m_order == SortOrder.DEC) {
                result *= -1; // change the result to go from highest to lowest.
            }
            return result;
        }
        
    }
    

}
