package au.gov.selreto.akm.credential.store.filters;

import au.gov.selreto.akm.credential.store.ABRCredential;

/**
 * Filtering interface which can be used for filtering ABR credentials <br>
 * The key method is the  <code>filter(ABRCredential cert)</code> method, which is used to filter the credentials <br>
 *  
 */
public interface Filter {

    /**
     * Check if the credential should be filtered or not
     * 
     * @param cert credential to be checked
     * @return true if the credential should be filtered, false otherwise
     */
    boolean filter(ABRCredential cert);
}
