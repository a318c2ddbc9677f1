/*
 * Signals a missing keystore alias by passing the ExceptionMessages template through
 * String.format, so callers can add a suffix.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class NoSuchAliasException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(NoSuchAliasException.class);

	private static final long serialVersionUID = 1L;

    private static final String m_message = ExceptionMessages.NO_SUCH_ALIAS_EXCEPTION; 
	
	private static final int m_code = ExceptionMessages.NO_SUCH_ALIAS_EXCEPTION_CODE;

	public NoSuchAliasException(Throwable cause) {
		// Fills the template with an empty suffix, so both constructors share one template and
		// code.
		super(m_code, String.format(m_message, ""), cause);
	}

	public NoSuchAliasException(String suffix, Throwable cause) {
		super(m_code, String.format(m_message, suffix), cause);
	}
}
