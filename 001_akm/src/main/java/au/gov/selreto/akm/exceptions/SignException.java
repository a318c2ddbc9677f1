/*
 * Reports a signing failure with code 4484 and a caller-supplied message and cause.
 */
package au.gov.selreto.akm.exceptions;

public class SignException extends ABRException {

    private static final long serialVersionUID = 1L;
    
    private static int m_errorCode = 4484;

	public SignException(String message, Throwable cause) {
		super(m_errorCode, message, cause);
	}

}
