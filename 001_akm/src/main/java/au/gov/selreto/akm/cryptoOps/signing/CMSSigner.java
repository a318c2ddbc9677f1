/*
 * Holds one CMS signing identity: a credential whose certificate and chain CMSSignatureFactory
 * reads, plus the matching private key.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;

import java.security.PrivateKey;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

class CMSSigner extends Signer 
{
	private final Logger m_logger = LoggerFactory.getLogger(CMSSigner.class);

	private P7C abrCertificate;
	private PrivateKey privateKey;

	CMSSigner(P7C abrCertificate, PrivateKey privateKey) 
	{
		super();
		this.abrCertificate = abrCertificate;
		this.privateKey = privateKey;
	}

	@Override
	public P7C getSigningCredential() 
	{
		return abrCertificate;
	}
	/**
	 * Package-private, so only classes in this package can read the key.
	 */
	PrivateKey getPrivateKey() 
	{
		return privateKey;
	}

	@Override
	public boolean equals(Object other) 
	{
		return super.equals(other);
	}

}
