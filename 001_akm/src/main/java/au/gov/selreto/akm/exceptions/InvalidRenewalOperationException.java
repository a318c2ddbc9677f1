/*
 * Reports under code 4419, with no cause, that AutoRenew cannot run while renewal mode is
 * asynchronous.
 */
package au.gov.selreto.akm.exceptions;

public class InvalidRenewalOperationException extends RenewalException {

    private static final long serialVersionUID = 1L;
    private static int errorNumber = 4419;
    
	public InvalidRenewalOperationException() {		
		super(errorNumber, "Cannot invoke AutoRenew, RenewalMode for this keystore is set to Asynchronous.", null);
	}
	
}
