package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Exception that indicates that the keystore that the user is trying to access
 * doesn't exist
 */
public class KeyStoreDoesNotExistException extends KeyStoreException {

    private final Logger m_logger = LoggerFactory.getLogger(KeyStoreLoadException.class);

    private static final long serialVersionUID = 1L;

    /**
     * Constructor with the default message
     * 
     * @param cause
     *            - Throwable that was caught
     */
    public KeyStoreDoesNotExistException(Throwable cause) {
        // This is the default text for callers with nothing more specific to say.
        this("The keystore was not found.", cause);
    }

    /**
     * Constructor to provide user message
     * 
     * @param message
     *            - User defined message
     * @param cause
     *            - Throwable that was caught
     */
    public KeyStoreDoesNotExistException(String message, Throwable cause) {
        // Code 4424 is also RenewalException's default, so the code alone does not tell the two
        // apart and the type must be checked.
        super(4424, message, cause);
    }

}
