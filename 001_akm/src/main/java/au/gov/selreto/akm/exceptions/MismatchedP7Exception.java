/*
 * Reports a certificate that does not match the request data under code 4485, appending detail to
 * a fixed prefix.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class MismatchedP7Exception extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(MismatchedP7Exception.class);
	
    private static final long serialVersionUID = 1L;

    private static final String m_message = "A certificate was received that does not match the request data: ";
    
    private static final int m_code = 4485;

	/**
	 * The detail comes from cause.getMessage(), so cause must be non-null. The string form passes
	 * no cause.
	 */
	public MismatchedP7Exception(Throwable cause) {
		super(m_code, m_message + cause.getMessage(), cause);
	}
	
	public MismatchedP7Exception(String cause) {
		super(m_code, m_message + cause, null);
	}
}
