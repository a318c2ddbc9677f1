/*
 * General signing failure: without an explicit code it uses 4502, and subclasses pass their own
 * codes, such as 4500 and 4501, through the second constructor.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class SigningException extends CryptoOpsException 
{
	private final Logger m_logger = LoggerFactory.getLogger(SigningException.class);
	private static final long serialVersionUID = 1L;

	public SigningException(String message, Throwable cause)
	{
		super(4502, message, cause);
	}

	public SigningException(int errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
	}
}
