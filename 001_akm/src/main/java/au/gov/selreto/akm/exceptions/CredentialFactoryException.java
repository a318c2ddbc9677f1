/*
 * Reports a failure to create a credential under error code 4407. The message is built from either
 * a caught throwable or a plain error string.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CredentialFactoryException extends KeyStoreException {
    
    private final Logger m_logger = LoggerFactory.getLogger(CredentialFactoryException.class);
    /**
     * Serial ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * t must not be null, because its message is read. If that message is null, the text ends in
     * null.
     */
    public CredentialFactoryException(Throwable t) {
        super(4407, "An exception has occured during the creation of a credential: " + t.getMessage(), t);
    }
    public CredentialFactoryException(String error) {
        super(4407, "An exception has occured during the creation of a credential: " + error, null);
    }
}
