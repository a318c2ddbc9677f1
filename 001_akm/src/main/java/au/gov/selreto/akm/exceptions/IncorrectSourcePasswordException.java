/*
 * Marks a wrong source password as its own kind of incorrect password. It reports error code 4422
 * instead of the parent's default code.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class IncorrectSourcePasswordException extends IncorrectPasswordException {
	
	private final Logger m_logger = LoggerFactory.getLogger(IncorrectSourcePasswordException.class);

    private static final long serialVersionUID = 1L;

    public IncorrectSourcePasswordException(Throwable cause){
        super(4422, "The source password entered was not correct ", cause);
    }

}
