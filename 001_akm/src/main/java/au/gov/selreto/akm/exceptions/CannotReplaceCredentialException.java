/*
 * Signals that a credential could not be replaced, pairing a fixed message with the caught cause.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CannotReplaceCredentialException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(PasswordPolicyException.class);

	/**
	 * Every instance passes this shared value to the superclass as its error code.
	 */
	private static int errorNumber = 4416;
	
	private static final long serialVersionUID = 1L;

	public CannotReplaceCredentialException(Throwable cause) {
		super(errorNumber, "Cannot replace credential", cause);
	}
}
