/*
 * Builds per-user default locations from the operating system name and home or application data
 * directory: an application folder, keystore.xml inside it, and preferences.xml beside that file.
 */
package au.gov.selreto.akm.utilities;

import java.io.File;

public final class Location {
	private Location() {}

	public static String getDefaultDir() {
		String result = "";
		final String osname = System.getProperty("os.name");
		// The substring checks run in order, so a name containing Windows wins before the Mac
		// test, and anything else takes the home-directory branch.
		if (osname.indexOf("Windows") >= 0) {
			final String appDataDir;

			appDataDir = System.getenv("APPDATA");
			result = appDataDir + File.separator + "AUSkey";
		} else if (osname.indexOf("Mac") >= 0) {
			final String baseDir;

			baseDir = System.getProperty("user.home");
			result = baseDir + File.separator + "Library" +
					File.separator + "Application Support" +
					File.separator + "AUSkey";
		}  else {
            final String baseDir;

            baseDir = System.getProperty("user.home");
            result = baseDir + File.separator + "AUSkey";
        }
		
		return result;
	}

	public static String getDefaultKeystoreName() {
		return "keystore.xml";
	}

	public static String getDefaultKeystorePath() {
		final String vaultDir = getDefaultDir();
		final String keystoreName = getDefaultKeystoreName();

		// With home /home/u on Linux, the result is /home/u, the application folder, then
		// keystore.xml, joined by the separator.
		return vaultDir + File.separator + keystoreName;
	}

	public static File getDefaultPreferencesLocation() {
		final String keystorePath = getDefaultKeystorePath();
		final String prefDir;

		// The keystore path's parent is the default directory itself, so preferences.xml sits
		// beside the keystore.
		prefDir = new File(keystorePath).getParent();
		return new File(prefDir + File.separator + "preferences.xml");
	}

	public static File getDefaultPreferencesPathLocation() {
		final String keystorePath = getDefaultKeystorePath();
		final String prefDir;

		prefDir = new File(keystorePath).getParent();
		return new File(prefDir);
	}
}
