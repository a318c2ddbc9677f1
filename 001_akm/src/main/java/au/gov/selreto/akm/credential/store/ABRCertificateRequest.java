/*
 * Wraps a certificate request and gives callers two byte forms: the encoded PKCS#10 certification
 * request, and the encoded encrypted private key info that goes with it.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CertificateRequest;

import java.io.IOException;

public class ABRCertificateRequest {
	private CertificateRequest m_request;
	
	ABRCertificateRequest(CertificateRequest request) {
		m_request = request;
	}
	
	public byte[] getRequest() throws IOException {
		return m_request.getPKCS10CertificationRequest().getEncoded();
	}
	
	public byte[] getRequestKey() throws IOException {
		return m_request.getEncryptedPrivateKeyInfo().getEncoded();
	}
}
