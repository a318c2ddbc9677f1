/*
 * Maps signature algorithm OIDs to the digest OIDs they use. Each constant's OID pair seeds a
 * static map when the class loads. Lookups for SHA-224 or SHA-256 with RSA are added to that map
 * on first request.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.exceptions.DigestNotSupportedException;

import java.util.HashMap;
import java.util.Map;

import org.abr.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.abr.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.abr.bouncycastle.asn1.x509.X509ObjectIdentifiers;

enum SigningAlgorithm 
{
	/**
	 * Stores the NO_OID string as both OIDs, so the seeded map sends that string to itself.
	 */
	DeterminedBySigners(NO_OID.NO_OID, NO_OID.NO_OID),
	RSAwithSHA1(
			PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), 
			X509ObjectIdentifiers.id_SHA1.getId());
	
	private String m_signatureOid;
	private String m_digestOid;
	
	private static class NO_OID
	{
		private static final String NO_OID = "no.oid";
	}

	SigningAlgorithm(String signatureOid, String digestOid)
	{
		m_digestOid = digestOid;
		m_signatureOid  = signatureOid;
	}
	
	public String getDigestOID()
	{
		return m_digestOid;
	}
	
	private static final Map<String, String> sigOIDToDigestOID = new HashMap<String, String>();
	
	/**
	 * Runs after all constants exist and after the map field above is initialised, so both entries
	 * are present before any lookup.
	 */
	static
	{
		for (SigningAlgorithm sa : SigningAlgorithm.values())
			sigOIDToDigestOID.put(sa.m_signatureOid, sa.getDigestOID());
	}
	
	/**
	 * Example: sha256WithRSAEncryption is not seeded, so the first call stores and returns
	 * id_sha256, and later calls hit the map. The method is synchronized because misses write to
	 * the shared map; an unknown or null OID throws DigestNotSupportedException.
	 */
	public static synchronized String getDigestAlgorithmOIDFromSignatureAlgorithmOID(String signatureAlgorithmOid) throws DigestNotSupportedException
	{
		if (!sigOIDToDigestOID.containsKey(signatureAlgorithmOid))
		{
			String digestAlgorithm = null;
			if (PKCSObjectIdentifiers.sha224WithRSAEncryption.getId().equals(signatureAlgorithmOid))
				digestAlgorithm = NISTObjectIdentifiers.id_sha224.getId();                                                        
			else if (PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().equals(signatureAlgorithmOid))
				digestAlgorithm = NISTObjectIdentifiers.id_sha256.getId();
			else
				throw new DigestNotSupportedException("Digest algorithm could not be found for signature algorithm ["+signatureAlgorithmOid+"]", null);
			sigOIDToDigestOID.put(signatureAlgorithmOid, digestAlgorithm);
		}
		return sigOIDToDigestOID.get(signatureAlgorithmOid);
	}
}
