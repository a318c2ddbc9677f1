/*
 * Builds the CMS-specific signer and parameter objects that SigningOperations hands to the
 * signature factory.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;

import java.security.PrivateKey;
import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

class CMSParameterFactory 
{
	private final Logger m_logger = LoggerFactory.getLogger(CMSParameterFactory.class);
	
	public static Signer generateCMSSigner(P7C abrCertificate, PrivateKey privateKey)
	{
		return new CMSSigner(abrCertificate, privateKey);
	}
	
	/**
	 * Rejects bad input up front, because CMSSignatureFactory later casts every signer to
	 * CMSSigner. A null list or algorithm, an empty list, or any element that is not a CMSSigner
	 * (including null) throws IllegalArgumentException.
	 */
	public static SigningParameters generateCMSParameters(List<ISigner> signers, SigningAlgorithm signingAlgorithm,
			boolean isEncapsulated)
	{
		if (signers == null || signingAlgorithm == null)
			throw new IllegalArgumentException("Non-null parameters required");
		if (signers.size() == 0)
			throw new IllegalArgumentException("Require at least one signer");
		for (ISigner s : signers)
			if (!(s instanceof CMSSigner))
				throw new IllegalArgumentException("Signers are not appropriate type");

		return new CMSSigningParameters(signers, signingAlgorithm, isEncapsulated);
	}
}
