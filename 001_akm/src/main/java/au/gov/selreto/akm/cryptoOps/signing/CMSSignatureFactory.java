/*
 * Produces CMS signed data over a byte array. For every signer, it builds a content signer from
 * the private key using the algorithm name supplied by the PBE mapper. It pairs that content
 * signer with the signer's X.509 certificate and adds the signer's certificate chain to the
 * output. The encapsulation flag then decides whether the content is embedded. Checked failures
 * are logged and rethrown as SigningException with code 4502.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.cryptoOps.exceptions.SigningException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.abr.bouncycastle.cert.jcajce.JcaCertStore;
import org.abr.bouncycastle.cms.CMSException;
import org.abr.bouncycastle.cms.CMSProcessableByteArray;
import org.abr.bouncycastle.cms.CMSSignedData;
import org.abr.bouncycastle.cms.CMSSignedDataGenerator;
import org.abr.bouncycastle.cms.SignerInfoGenerator;
import org.abr.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.abr.bouncycastle.operator.ContentSigner;
import org.abr.bouncycastle.operator.DigestCalculatorProvider;
import org.abr.bouncycastle.operator.OperatorCreationException;
import org.abr.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.abr.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

class CMSSignatureFactory extends SignatureFactory 
{
	private final Logger m_logger = LoggerFactory.getLogger(CMSSignatureFactory.class);

	/**
	 * Parameters must be a CMSSigningParameters whose signers are all CMSSigner, as
	 * CMSParameterFactory enforces; other types fail with ClassCastException. A null pbeMapper
	 * fails with NullPointerException at the first signer.
	 */
	@Override
	public Signature generateSignature(byte[] content, SigningParameters parameters, PBEMapper pbeMapper)
			throws SigningException 
			{
		if (content == null || parameters == null)
			throw new IllegalArgumentException("Non-null parameters required");		
		try 
		{
			CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
			for(ISigner s : parameters.getSigners())
			{
				CMSSigner signer = (CMSSigner) s;
				PrivateKey privateKey = signer.getPrivateKey();
				X509Certificate signingCredential = signer.getSigningCredential().getX509Delegate();
				X509Certificate[] x509CertificateChain = signer.getSigningCredential().getX509CertificateChain();

				// Copies the chain into a list because JcaCertStore is built from a collection of
				// certificates.
				List certList = new ArrayList();   
				
				for(X509Certificate certificate: x509CertificateChain)
				{
					certList.add(certificate);
				}
				
				// add the certificate chain to the store
				JcaCertStore certs = new JcaCertStore(certList);       
				// create the signature generator
				ContentSigner sha1Signer = new JcaContentSignerBuilder(pbeMapper.getSignatureAlg()).setProvider("AUSKEY").build(privateKey);
	
				// Digest calculators come from the same named provider as the content signer, so
				// that provider must be registered.
				DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("AUSKEY").build();    
				// Binds the content signer to the signing certificate, which identifies this
				// signer in its SignerInfo.
				SignerInfoGenerator sgi = new JcaSignerInfoGeneratorBuilder(dcp).build(sha1Signer, signingCredential);
				signedDataGenerator.addSignerInfoGenerator(sgi);

				// Each signer's whole chain is added to the output alongside its SignerInfo.
				signedDataGenerator.addCertificates(certs);
			}
			// The cast is needed to read the flag, since the SigningParameters interface does not
			// expose it.
			boolean isEncapsulated = ((CMSSigningParameters) parameters).isEncapsulated();
			CMSProcessableByteArray processableContent = new CMSProcessableByteArray(content);
			// When isEncapsulated is true, the content is embedded in the output; when false, the
			// result is a detached signature and the content must travel separately.
			CMSSignedData signedData = signedDataGenerator.generate(processableContent, isEncapsulated);
			return new CMSSignature(signedData, parameters.getSigners());
		} 
		catch (CMSException e) 
		{
			LoggingUtilities.log(LoggingUtilities.Level.ERROR,m_logger ,"Exception occured in CMSSignatureFactory: "+e);
			LoggingUtilities.log(LoggingUtilities.Level.ERROR,m_logger ,"Exception occured in CMSSignatureFactory: "+e);
			throw new SigningException("General exception while adding provided Signers", e);
		} catch (CertificateChainException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR,m_logger ,"Exception occured in CMSSignatureFactory: "+e);
			throw new SigningException("General exception while adding provided Signers", e);		
		} catch (InvalidP7CException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR,m_logger ,"Exception occured in CMSSignatureFactory: "+e);
			throw new SigningException("General exception while adding provided Signers", e);		
		} catch (OperatorCreationException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR,m_logger ,"Exception occured in CMSSignatureFactory: "+e);
			throw new SigningException("General exception while adding provided Signers", e);		
		} catch (CertificateEncodingException e) {
			LoggingUtilities.log(LoggingUtilities.Level.ERROR,m_logger ,"Exception occured in CMSSignatureFactory: "+e);
			throw new SigningException("General exception while adding provided Signers", e);		
		}
	}

}
