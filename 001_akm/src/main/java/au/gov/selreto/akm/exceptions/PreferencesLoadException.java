/*
 * Wraps a failed preferences load under error code 4426, keeping a fixed message and the cause
 * that was caught.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class PreferencesLoadException extends KeyStoreException {

    private final Logger m_logger = LoggerFactory.getLogger(KeyStoreLoadException.class);

    private static final long serialVersionUID = 1L;

    public PreferencesLoadException(Throwable cause) {
        super(4426, "Preferences Load operation failed", cause);
    }

}
