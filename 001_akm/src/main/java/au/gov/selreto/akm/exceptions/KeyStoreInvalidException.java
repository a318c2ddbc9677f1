/*
 * Final keystore error with code 4428, carrying a caller-supplied message and cause. It cannot be
 * subclassed.
 */
package au.gov.selreto.akm.exceptions;

public final class KeyStoreInvalidException extends KeyStoreException {

    private static final long serialVersionUID = 1L;

    public KeyStoreInvalidException(String message, Throwable cause) {
        super(4428, message, cause);
    }

}
