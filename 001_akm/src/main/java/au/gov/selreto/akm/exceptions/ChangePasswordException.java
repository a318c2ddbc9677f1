/*
 * Wraps a failed password change under error code 4406, keeping a fixed message and the underlying
 * cause for callers to inspect.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class ChangePasswordException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(ChangePasswordException.class);

	private static final long serialVersionUID = 1L;

	public ChangePasswordException(Throwable cause) {
		super(4406, "attempt to change password failed: ", cause);
	}
}
