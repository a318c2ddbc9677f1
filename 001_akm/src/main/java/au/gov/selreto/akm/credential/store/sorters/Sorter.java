package au.gov.selreto.akm.credential.store.sorters;

import au.gov.selreto.akm.credential.store.ABRCredential;

import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * The base class for a credential sorter. 
 *
 */
public abstract class Sorter  {

    /**
     * Subclasses order by one key, or chain several in CompositeSorter, which is why compare is
     * exposed alongside sort. Only DEC is treated as descending.
     */
    private final Logger m_logger = LoggerFactory.getLogger(Sorter.class);
    
    /**
     * The possible sort orders - ASCending or DECending.
     */
    public enum SortOrder { ASC, DEC };
    
    /**
     * Sort the given list of credentials according to this sorter.
     * @param credentialList The list to be sorted.
     * @return The sorted list.
     */
    public abstract List<ABRCredential> sort(List<ABRCredential> credentialList);

    /**
     * Compares two ABRCredential using the parameters that this sorter is sorting on.
     * @param cred1 The first credential.
     * @param cred2 The second credential.
     * @return A negative integer if cred1 less than cred2; zero if equal; and a positive integer if cred1 greater than cred2.
     */
    protected abstract int compare(ABRCredential cred1, ABRCredential cred2);

}
