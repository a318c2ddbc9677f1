/*
 * Reports an encoding failure with error code 4486 and a caller-supplied message and cause. It
 * extends ABRException directly.
 */
package au.gov.selreto.akm.exceptions;

public class EncodingException extends ABRException {

    private static final long serialVersionUID = 1L;
    private static int m_errorCode = 4486;

	public EncodingException(String message, Throwable cause) {
		super(m_errorCode, message, cause);
	}
}
