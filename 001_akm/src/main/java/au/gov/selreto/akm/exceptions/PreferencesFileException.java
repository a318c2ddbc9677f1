/*
 * Wraps a failed read of the preferences file under error code 4408, with a fixed message and the
 * caught cause.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class PreferencesFileException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(PreferencesFileException.class);

	private static final long serialVersionUID = 1L;

	public PreferencesFileException(Throwable cause) {
		super(4408, "Read preferences operation failed", cause);
	}
}
