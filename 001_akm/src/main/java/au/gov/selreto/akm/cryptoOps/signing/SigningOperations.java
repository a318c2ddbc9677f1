/*
 * Public entry points for signing with a single credential and private key. Both go through sign,
 * which wraps the pair in a CMSSigner, builds CMS parameters and asks the cached CMS factory for
 * the signature. One entry returns the Signature object for the caller to encode; the other
 * returns a complete MIME body part.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.PackagingFormatNotImplementedException;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;

import org.abr.bouncycastle.util.encoders.Base64;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Security operations
 *
 */
public final class SigningOperations 
{
	private final Logger m_logger = LoggerFactory.getLogger(SigningOperations.class);
	
	/**
	 * Encodes the text as UTF-8 and always embeds it in the CMS structure. It returns MIME
	 * headers, a blank line, then the Base64 text as one unbroken line. A null text throws
	 * NullPointerException before sign's own checks run.
	 */
	public static byte[] signForCSIAuthentication(String unSignedContent, P7C abrCredential, PrivateKey privateKey, PBEMapper mapper) throws SigningException, IOException
	{
	    
	    byte[] signedContent = sign(unSignedContent.getBytes("UTF-8"), true, abrCredential, privateKey, PackagingFormat.CMS, mapper).getEncoded();
	    byte[] encodedSignedContent = Base64.encode(signedContent);

	    StringBuffer outputBuffer = new StringBuffer();
	    outputBuffer.append("\r\n");
	    outputBuffer.append("Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\r\n");
        outputBuffer.append("Content-Transfer-Encoding: base64\r\n");
        outputBuffer.append("Content-Disposition: attachment; filename=smime.p7m\r\n");
        outputBuffer.append("\r\n");

        // Base64 output is ASCII, so reading it as US-ASCII loses nothing; for example, 300 signed
        // bytes become 400 characters.
        outputBuffer.append(new String(encodedSignedContent, "US-ASCII"));
        return outputBuffer.toString().getBytes("UTF-8");
	}
	
	public static Signature signForAutoRenewal(byte[] content, boolean isEncapsulated, P7C abrCredential, PrivateKey privateKey, PBEMapper mapper) throws SigningException 
	{
		return sign(content, isEncapsulated, abrCredential, privateKey, PackagingFormat.CMS, mapper);
	}
	

	/**
	 * The mapper must be non-null once signing runs, since it supplies the actual signature
	 * algorithm; DeterminedBySigners is only recorded in the parameters.
	 */
	private static Signature sign(final byte[] content, final boolean isEncapsulated, final P7C abrCredential, final PrivateKey privateKey, final PackagingFormat packagingFormat, PBEMapper mapper) throws SigningException 
	{
		if (content == null || abrCredential == null || privateKey == null)
			throw new IllegalArgumentException("Non-null parameters required");
		ArrayList<ISigner> signers = new ArrayList<ISigner>();
		if (packagingFormat == PackagingFormat.CMS) 
		{
			signers.add(CMSParameterFactory.generateCMSSigner(abrCredential, privateKey));
			SigningParameters parameters = CMSParameterFactory.generateCMSParameters(signers, SigningAlgorithm.DeterminedBySigners, isEncapsulated);
			SignatureFactory sf = SignatureFactory.getInstance(packagingFormat);
			return sf.generateSignature(content, parameters, mapper);
		} 
		
		else
			throw new PackagingFormatNotImplementedException("Packaging format not implemented: " + packagingFormat, null);
	}
}
