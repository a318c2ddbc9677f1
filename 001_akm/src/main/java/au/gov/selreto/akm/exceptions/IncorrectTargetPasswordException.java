/*
 * Marks a wrong target password by reusing the parent's package-private constructor. It reports
 * error code 4423 and its own message with the cause.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class IncorrectTargetPasswordException extends IncorrectPasswordException {

	private final Logger m_logger = LoggerFactory.getLogger(IncorrectTargetPasswordException.class);

    private static final long serialVersionUID = 1L;

    public IncorrectTargetPasswordException(Throwable cause){
        super(4423, "The target password entered was not correct ", cause);
    }

}
