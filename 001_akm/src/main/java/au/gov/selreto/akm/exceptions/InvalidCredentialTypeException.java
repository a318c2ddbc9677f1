/*
 * Reports a credential type other than user or device under error code 4409, wrapping whatever
 * cause the caller caught.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class InvalidCredentialTypeException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(InvalidCredentialTypeException.class);

	private static final long serialVersionUID = 1L;

	public InvalidCredentialTypeException(Throwable cause) {
		super(4409, "The credential type was not valid, must be either a User (\"U\") or a Device (\"D\") credential", cause);
	}
}
