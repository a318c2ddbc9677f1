/*
 * Holds log message texts read from the Messages bundle at class initialization, for info, error,
 * trace and debug logging.
 */
package au.gov.selreto.akm.properties;

public class LoggingMessages {
	
	public final static String SAVING_KEYSTORE = MessageHandler.getString("info.savingKeystore.message");
	public final static String FAILED_GET_ENCODED_PRIVATE_KEY = MessageHandler.getString("error.failedGetEncodedPrivateKeyValue.message");
	

	
	/**
	 * The trace and debug wordings of the same operation notice come from separate keys.
	 */
	public final static String PERFORMING_OPERATION_TRACE = MessageHandler.getString("trace.performingOperation.message");
	public final static String PERFORMING_OPERATION_DEBUG = MessageHandler.getString("debug.performingOperation.message");
	public final static String COMPLETED_OPERATION = MessageHandler.getString("trace.completedOperation.message");

	
	private LoggingMessages() {}
}
