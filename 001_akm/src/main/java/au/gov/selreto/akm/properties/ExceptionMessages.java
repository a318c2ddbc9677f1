/*
 * Exposes exception message texts and their numeric codes as constants, each pair read through
 * MessageHandler from the Messages bundle when the class is first initialized. Callers pair a
 * message with its matching code, such as NO_SUCH_ALIAS_EXCEPTION with
 * NO_SUCH_ALIAS_EXCEPTION_CODE.
 */
package au.gov.selreto.akm.properties;

public class ExceptionMessages {
	
	public final static String NO_SUCH_ALIAS_EXCEPTION = MessageHandler.getString("exception.noSuchAlias.message");
	/**
	 * Parsed as a decimal int, so a non-numeric or absent entry makes class initialization fail
	 * and leaves none of these constants usable.
	 */
	public final static int    NO_SUCH_ALIAS_EXCEPTION_CODE = MessageHandler.getInt("exception.noSuchAlias.code");
	
	public final static String INCORRECT_PASSWORD_EXCEPTION = MessageHandler.getString("exception.incorrectPassword.message");
	public final static int    INCORRECT_PASSWORD_EXCEPTION_CODE = MessageHandler.getInt("exception.incorrectPassword.code");
	
	public final static String PASSWORD_POLICY_EXCEPTION = MessageHandler.getString("exception.passwordPolicy.message");
	public final static int    PASSWORD_POLICY_EXCEPTION_CODE = MessageHandler.getInt("exception.passwordPolicy.code");
	
	public final static String KEYSTORE_WRITE_EXCEPTION = MessageHandler.getString("exception.keystoreWrite.message");
	public final static int    KEYSTORE_WRITE_EXCEPTION_CODE = MessageHandler.getInt("exception.keystoreWrite.code");
	
	public final static String KEYSTORE_LOAD_EXCEPTION = MessageHandler.getString("exception.keystoreLoad.message");
	public final static int    KEYSTORE_LOAD_EXCEPTION_CODE = MessageHandler.getInt("exception.keystoreLoad.code");
	
	private ExceptionMessages() {}
}
