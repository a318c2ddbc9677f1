/*
 * Loads the Messages resource bundle once at class initialization and serves its entries as
 * strings or parsed ints.
 */
package au.gov.selreto.akm.properties;

import java.util.ResourceBundle;

public class MessageHandler {

	private static ResourceBundle m_properties = ResourceBundle.getBundle("au.gov.selreto.akm.properties.Messages");

	public static String getString(String key) {
		return m_properties.getString(key);
	}

	public static int getInt(String key) {
		return Integer.parseInt(m_properties.getString(key));
	}
}
