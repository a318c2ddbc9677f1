/*
 * Plain holder for CMS signing input: the signer list, an algorithm and the encapsulation flag,
 * stored as given and never changed after construction.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.util.List;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

class CMSSigningParameters implements SigningParameters 
{
	private final Logger m_logger = LoggerFactory.getLogger(CMSSigningParameters.class);
	
	private List<ISigner> signers;
	private SigningAlgorithm algorithm;
	private boolean isEncapsulated;
	
	
	public CMSSigningParameters(List<ISigner> signers, SigningAlgorithm algorithm, boolean isEncapsulated) 
	{
		super();
		this.signers = signers;
		this.algorithm = algorithm;
		this.isEncapsulated = isEncapsulated;
	}

	public SigningAlgorithm getSigningAlgorithm() 
	{
		return algorithm;
	}


	/**
	 * Fixed to CMS regardless of constructor arguments.
	 */
	public PackagingFormat getPackagingFormat() 
	{
		return PackagingFormat.CMS;
	}

	public List<ISigner> getSigners() 
	{
		return signers;
	}
	
	/**
	 * Read by CMSSignatureFactory to choose between embedded content and a detached signature.
	 */
	public boolean isEncapsulated()
	{
		return isEncapsulated;
	}
}
