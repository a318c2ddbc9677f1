package au.gov.selreto.akm.credential.store.sorters;

import au.gov.selreto.akm.credential.store.ABRCredential;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Class that can sort <code>ABRCredential</code>s by multiple Sorters.
 *
 */
public class CompositeSorter extends Sorter {

    /**
     * Asks each sorter in list order and lets the first non-zero result decide. Later sorters only
     * break ties left by earlier ones.
     */
    private final Logger m_logger = LoggerFactory.getLogger(CompositeSorter.class);
    private List<Sorter> m_sorters = null;
    
    /**
     * Constructor that creates a Composite sorter with the given list of ordered sorters.
     * @param sorters The list of sorters.
     */
    public CompositeSorter(List<Sorter> sorters){
        // The list is kept by reference, not copied, so later changes to it affect later sorts. It
        // must not be null, or the for-each in compare throws NullPointerException.
        m_sorters = sorters;
    }
    
    /**
     * Sort the given list of credentials according to this sorter.
     * @param credentialList The list to be sorted.
     * @return A sorted list.
     */
    public List<ABRCredential> sort(List<ABRCredential> credentialList) {
        // With an empty sorter list every pair compares equal, and the stable sort leaves the
        // caller's list in its original order.
        Collections.sort(credentialList, new CompositeComparitor(m_sorters));
        return credentialList;
    }

    /**
     * Compares two ABRCredential using the list of sorters that this sorter was created with.
     * @param cred1 The first credential.
     * @param cred2 The second credential.
     * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
     */
    protected int compare(ABRCredential cred1, ABRCredential cred2) {
        return new CompositeComparitor(m_sorters).compare(cred1, cred2);
    }

    
    /**
     * The class used to do the ordered comparison of credentials.
     *
     */
    private class CompositeComparitor implements Comparator<ABRCredential> {

        private final Logger m_logger = LoggerFactory.getLogger(CompositeComparitor.class);
        List<Sorter> m_sorters;
        
        /**
         * The constructor that creates the comparitor with the given ordered list of sorters.
         * @param sorters the ordered list of sorters.
         */
        public CompositeComparitor(List<Sorter> sorters) {
            m_sorters = sorters;    
        }
        
        @Override
        /**
         * Compares two ABRCredential using the list of sorters that this compositeSorter was created with.
         * @param cred1 The first credential.
         * @param cred2 The second credential.
         * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
         */
        public int compare(ABRCredential cred1, ABRCredential cred2) {
            int result = 0;
            
            for (Sorter sorter : m_sorters) {
                // Each sorter applies its own SortOrder, so keys may run in mixed directions, e.g.
                // ABN ascending then legal name descending.
                result = sorter.compare(cred1, cred2);
                if (result != 0) {
                    break;
                }
            }
            return result;
        }
        
    }
    
}
