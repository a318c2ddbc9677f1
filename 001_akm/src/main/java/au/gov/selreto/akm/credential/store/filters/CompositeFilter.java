package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;

import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Filter which will use other filters to provide a simple way to filter based on multiple criteria <br>
 *  <br>
 * This filter will not perform Logging as the filters used will do this 
 */
public class CompositeFilter implements Filter {

    /** Logger */
    @SuppressWarnings("unused")
    private final Logger m_logger = LoggerFactory.getLogger(CompositeFilter.class);

    List<Filter> m_filters = null;

    /**
     * Constructor
     * @param filters list of filters that will be used to do the filtering via a boolean AND
     */

    public CompositeFilter(List<Filter> filters) {
        m_filters = filters;
    }

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered (using all supplied filters), false otherwise
     */
    @Override
    public boolean filter(ABRCredential cert) {
        // The filters are combined with a logical AND and checked in list order, stopping at the
        // first one that returns false. Later filters, and their logging, are then skipped.
        for (Filter f : m_filters) {
            if (!f.filter(cert)) {
                return false;
            }
        }
        // An empty list matches every credential. A null list throws when it is iterated.
        return true;
    }

}
