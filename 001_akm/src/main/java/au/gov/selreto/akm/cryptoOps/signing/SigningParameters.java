/*
 * Contract for the format-specific signing input read by signature factories.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.util.List;

interface SigningParameters {
	SigningAlgorithm getSigningAlgorithm();
	PackagingFormat getPackagingFormat();
	List<ISigner> getSigners();
}
