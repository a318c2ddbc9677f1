package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Generic Root exception for all keystore related exceptions. Extends
 * ABRException.
 */
public abstract class KeyStoreException extends ABRException {
	
    private static final long serialVersionUID = 1L;

    private final Logger m_logger = LoggerFactory.getLogger(KeyStoreException.class);

	/**
	 * Constructor.
	 * @param errorCode - code of the error
	 * @param t - throwable exception that was caught
	 * @param userMessage - user message 
	 */
    public KeyStoreException(int errorCode, String userMessage, Throwable t) {
		// This class is abstract, so only subclasses are thrown. The code and message pass to
		// ABRException unchanged and are wrapped there.
		super(errorCode, userMessage, t);
	}

}
