package au.gov.selreto.akm.exceptions;

/**
 * Defines a Renewal exception type 
 */
public class RenewalException extends ABRException {

    private static final long serialVersionUID = 1L;

    /**
     * KeyStoreDoesNotExistException also uses 4424, so this default code does not identify the
     * type.
     */
    private static int m_errorCode = 4424;
    
    /**
     * Constructor using the default error code
     * @param userMessage
     * @param t
     */
    public RenewalException(String userMessage, Throwable t) {
        this(m_errorCode, userMessage, t);
    }

    /**
     * Constructor with an explicit error code
     * @param errorCode - code of error 
     * @param t - throwable exception that was caught
     * @param userMessage - User friendly message
     */
    public RenewalException(int errorCode, String userMessage, Throwable t) {
        // Subclasses such as InvalidRenewalOperationException pass their own code here.
        super(errorCode, userMessage, t);
    }

}
