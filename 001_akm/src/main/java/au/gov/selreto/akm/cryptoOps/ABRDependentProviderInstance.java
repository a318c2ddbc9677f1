/*
 * Adds the BouncyCastleProvider to the JCE provider list unless one is already registered under
 * its name, so repeated init calls register it once.
 */
package au.gov.selreto.akm.cryptoOps;

import java.security.Security;

import org.abr.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers the provider that the crypto operations ask for by name.
 */
public final class ABRDependentProviderInstance {
	private ABRDependentProviderInstance() {}

	public static void init() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
