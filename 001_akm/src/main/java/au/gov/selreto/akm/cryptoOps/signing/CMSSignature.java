/*
 * Wraps a generated CMS signed-data structure together with the signers that produced it.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.io.IOException;
import java.util.List;

import org.abr.bouncycastle.cms.CMSSignedData;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

class CMSSignature implements Signature 
{
	private final Logger m_logger = LoggerFactory.getLogger(CMSSignature.class);
	private CMSSignedData cmsSignedData;
	private List<ISigner> signers;
	/**
	 * Leaves signers null, so getSigners returns null for objects built this way.
	 */
	public CMSSignature(CMSSignedData cmsSignedData) 
	{
		this.cmsSignedData = cmsSignedData;
	}

	public CMSSignature(CMSSignedData cmsSignedData, List<ISigner> signers) 
	{
		this.cmsSignedData = cmsSignedData;
		this.signers = signers;
	}
	
	/**
	 * Returns the ASN.1 encoding produced by CMSSignedData; I/O failures propagate unchanged.
	 */
	public byte[] getEncoded() throws IOException 
	{
		return cmsSignedData.getEncoded();
	}

	public List<ISigner> getSigners() 
	{
		return signers;
	}

}
