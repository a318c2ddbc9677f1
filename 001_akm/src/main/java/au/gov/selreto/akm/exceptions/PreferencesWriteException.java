/*
 * Wraps a failed write of the preferences file under error code 4425, passing a fixed message and
 * the caught cause to KeyStoreException.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class PreferencesWriteException extends KeyStoreException {

    private final Logger m_logger = LoggerFactory.getLogger(KeyStoreWriteException.class);

    private static final long serialVersionUID = 1L;

    public PreferencesWriteException(Throwable cause) {
        super(4425, "Prefereces file write operation failed failed", cause);
    }

}
