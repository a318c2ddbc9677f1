/*
 * Hands out one shared signature factory per packaging format, created on first request and then
 * cached; subclasses implement generateSignature.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.PackagingFormatNotImplementedException;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;

import java.util.HashMap;
import java.util.Map;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

abstract class SignatureFactory 
{
	private final Logger m_logger = LoggerFactory.getLogger(SignatureFactory.class);
	/**
	 * Shared by all callers and only accessed inside the synchronized getInstance, since HashMap
	 * is not thread-safe.
	 */
	private static final Map<PackagingFormat, SignatureFactory> m_factoryCache = new HashMap<PackagingFormat, SignatureFactory>();
	
	public static final synchronized SignatureFactory getInstance(PackagingFormat packageFormat) throws PackagingFormatNotImplementedException
	{
		if (packageFormat == null)
			throw new IllegalArgumentException("Non-null packageFormat is required");
		// The first call for CMS stores a new CMSSignatureFactory, and later calls return that
		// same instance. Any other format throws PackagingFormatNotImplementedException (code
		// 4501) and caches nothing.
		if (!m_factoryCache.containsKey(packageFormat))
		{
			if (packageFormat.equals(PackagingFormat.CMS)) 
				m_factoryCache.put(packageFormat, new CMSSignatureFactory());
			else
				throw new PackagingFormatNotImplementedException("Algorithm "+packageFormat.name()+" not implemented.", null);
		}
		return m_factoryCache.get(packageFormat);
	}
	
	public abstract Signature generateSignature(byte[] content, SigningParameters signingParameters, PBEMapper pbeMapper) throws SigningException;
}
