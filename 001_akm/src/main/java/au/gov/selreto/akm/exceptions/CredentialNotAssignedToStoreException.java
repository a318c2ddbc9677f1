/*
 * Signals that a credential has no reference to its keystore, using error code 4487.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CredentialNotAssignedToStoreException extends KeyStoreException {
    
    private final Logger m_logger = LoggerFactory.getLogger(KeyStoreLoadException.class);

    /**
     * Serial ID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Delegates to the two-argument constructor with a default message, so both paths report the
     * same code.
     */
    public CredentialNotAssignedToStoreException(Throwable t){
    	this("The credential's reference to it's keystore was null", t);
    }
    
    public CredentialNotAssignedToStoreException(String message, Throwable t){
        super(4487, message, t);
    }
}
