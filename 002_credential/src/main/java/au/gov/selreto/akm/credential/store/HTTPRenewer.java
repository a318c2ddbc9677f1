package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.exceptions.RenewalException;
import au.gov.selreto.akm.utilities.LoggingUtilities;
import au.gov.selreto.akm.utilities.LoggingUtilities.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HTTPRenewer {
	private final Logger 	m_logger = LoggerFactory.getLogger(HTTPRenewer.class);
	private URLConnection conn = null;
	private final String m_request;
	private ABRCredential m_credential;
	private char[] m_password;



	protected HTTPRenewer(String request) {
		m_request=request;
	}
	protected void setHttpPost(ABRCredential m_credential, char[] password, URLConnection connMock) throws RenewalException {
		this.m_credential = m_credential;
		this.m_password = password;

		
		try {
			String _uri = this.m_credential.getRenewalUri();
			URL uri=new URL(_uri);
			if (!(uri.getProtocol().equals("http")) && (!(uri.getProtocol().equals("https")))) {
				throw new RenewalException("renew abandoned - request protocol was not valid - must be either http or https", null);
			}
			if ((uri.getProtocol().equals("https"))) {
				//
				// do the trust thang, and possible ignore other errors like cert and hostname mismatch
				//
				HostnameVerifier hv = null;
				if (this.m_credential.getKeyStoreReference().getProperties().getSSLIgnoreCertificateErrors()) {
					hv = new HostnameVerifier() {

						@Override
						public boolean verify(String urlHostName, SSLSession session) {
							if ((urlHostName!=null) && (session.getPeerHost()!=null)) {
								if (!(urlHostName.equals(session.getPeerHost()))) {
									LoggingUtilities.log(Level.WARNING, m_logger, "SSL certificate and given URL host name do not match. URL Host: " + urlHostName + "  vs " + session.getPeerHost());
								}
							}
							return true;
						}
					};
					TrustManager[] trustAllCerts = new TrustManager[] { 
							new X509TrustManager() {     
								public X509Certificate[] getAcceptedIssuers() { 
									return null;
								} 
								public void checkClientTrusted( X509Certificate[] certs, String authType) {}
								public void checkServerTrusted( X509Certificate[] certs, String authType) {}
							} 
					}; 
					SSLContext sc = SSLContext.getInstance("SSL"); 
					sc.init(null, trustAllCerts, new java.security.SecureRandom()); 
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
					HttpsURLConnection.setDefaultHostnameVerifier(hv);
				}
			}
			LoggingUtilities.log(Level.INFO, m_logger, "renew endpoint -> ", _uri);
			if (this.m_credential.getKeyStoreReference().getProperties().getProxyEnabled()) {
				if (this.m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled()) {
					LoggingUtilities.log(Level.INFO, m_logger, "auto-renew auth proxy enabled -> ", this.m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled());
					LoggingUtilities.log(Level.INFO, m_logger, "Domain name: ", this.m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationDomainName() + "  User name: " + this.m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationUserName());
					LoggingUtilities.log(Level.INFO, m_logger, "Proxy host: ", this.m_credential.getKeyStoreReference().getProperties().getProxyHost() + "  on port: " + this.m_credential.getKeyStoreReference().getProperties().getProxyPort());
					LoggingUtilities.log(Level.INFO, m_logger, "ignoring SSL cert errors: ", this.m_credential.getKeyStoreReference().getProperties().getSSLIgnoreCertificateErrors());
				}
				else {
					LoggingUtilities.log(Level.INFO, m_logger, "auto-renew proxy enabled -> ", this.m_credential.getKeyStoreReference().getProperties().getProxyEnabled());
					LoggingUtilities.log(Level.INFO, m_logger, "Proxy host: ", this.m_credential.getKeyStoreReference().getProperties().getProxyHost() + "  on port: " + this.m_credential.getKeyStoreReference().getProperties().getProxyPort());
				}
			}

			RenewalConnectionFactory connFactory = RenewalConnectionFactory.getInstance(m_credential.getKeyStoreReference().getProperties());
			
			
			// use the supplied connection when one is given
			if (connMock==null){
				conn = connFactory.createURLConnection(uri);
			}else {
				conn=connMock;
			}
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			((HttpURLConnection)conn).setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; utf-8");

			LoggingUtilities.log(Level.WARNING, m_logger,"XML request is => " + m_request);

			byte[] messageBytes=m_request.getBytes("UTF-8");
			conn.getOutputStream().write(messageBytes);
		} catch (Exception e) {
			LoggingUtilities.log(Level.ERROR, m_logger, "Exception during renew attempt " + e);
			throw new RenewalException("renew error in sending request", e);
		}
	}

	protected void setHttpPost(ABRCredential abrCredential, char[] password) throws RenewalException {
		setHttpPost(abrCredential, password, null);	
	}
	private void readErrorStream(ByteArrayOutputStream outputStream) {
		try {
			InputStream errorStream=null;
			if (conn instanceof HttpURLConnection) {
				errorStream = ((HttpURLConnection) conn).getErrorStream();

			}
			else {
				if (conn instanceof HttpsURLConnection) {
					errorStream = ((HttpsURLConnection) conn).getErrorStream();
				}
				else {
					throw new IOException();
				}
			}
			// no error stream is available when the server sent no error data
			if (errorStream==null) {
				throw new IOException();
			}
			byte[] buffer=new byte[10000];
			int bytesRead=errorStream.read(buffer);
			if (bytesRead!=-1) {
				do {					
					outputStream.write(buffer, 0, bytesRead);
					bytesRead=errorStream.read(buffer);
				} while (bytesRead!=-1);
			}
			errorStream.close();
		} catch (IOException e2) {
			LoggingUtilities.log(Level.WARNING, m_logger, "Attempt to read error stream failed");
		}
	}

	protected byte[] checkResponse() throws RenewalException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();	
		int bytesRead;
		try {
			LoggingUtilities.log(Level.WARNING, m_logger, "Constructing the response reader");
			LoggingUtilities.log(Level.WARNING, m_logger, "java.net connection timeout = " + conn.getConnectTimeout());
			LoggingUtilities.log(Level.WARNING, m_logger, "java.net read timeout = " + conn.getReadTimeout());

			InputStream inputStream=conn.getInputStream();
			byte[] buffer=new byte[10000];
			bytesRead=inputStream.read(buffer);				
			if (bytesRead!=-1) {
				do {
					outputStream.write(buffer, 0, bytesRead);
					bytesRead=inputStream.read(buffer);
				} while (bytesRead!=-1);
			}
			conn.getInputStream().close();
		} catch (Exception e) {
			LoggingUtilities.log(Level.WARNING, m_logger, "Exception while receiving ato-renewal response: " + e);
			readErrorStream(outputStream);
				String _uri;
				try {
					_uri = m_credential.getRenewalUri();
					if (_uri.startsWith("http:")) {
						try {
							int responseCode = ((HttpURLConnection)conn).getResponseCode();
							LoggingUtilities.log(Level.WARNING, m_logger, "HTTP Response Code: " + responseCode);
							if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
								// code 302 is more of a 'use other uri for this request, but hold onto your original uri' thing.
								LoggingUtilities.log(Level.WARNING, m_logger, "renew response - temporary move of auto renew URL");
								// check for location header
								String newUri = conn.getHeaderField("Location");
								if ((newUri == null) || (newUri.equals(""))) {
									LoggingUtilities.log(Level.WARNING, m_logger, "renew response code unexpected - " + responseCode);
								}
								else {
									// we should try again with the new address
									// retain current override state
									String overrideState = m_credential.getKeyStoreReference().getProperties().getRenewalOverrideUri();
									// and set new.
									m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(newUri);
									// now reprocess
									HTTPRenewer remoteRenewer = new HTTPRenewer(m_request);
									remoteRenewer.setHttpPost(m_credential,m_password);
									m_password=null;
									// restore override state
									m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(overrideState);
									// and *finally* return result of action
									return (remoteRenewer.checkResponse());
								}
							}
							if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
								// can be returned if no proxy details have been provided, but the connection requires them
								LoggingUtilities.log(Level.WARNING, m_logger, "renew response - connection requires proxy authentication");
								if (!m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled()) {
								}
							} 														
						} catch (Exception e1) {
							throw new RenewalException("renew error in recieving resonse", e1);					
						}						
					}
					else 
					{
						// is it https?
						if (_uri.startsWith("https")) {
							try {
								int responseCode = ((HttpsURLConnection)conn).getResponseCode();
								LoggingUtilities.log(Level.WARNING, m_logger, "HTTP Response Code: " + responseCode);
								if (responseCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
									String newUri = conn.getHeaderField("Location");
									String overrideState = m_credential.getKeyStoreReference().getProperties().getRenewalOverrideUri();
									m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(newUri);
									// now reprocess
									HTTPRenewer remoteRenewer = new HTTPRenewer(m_request);
									remoteRenewer.setHttpPost(m_credential,m_password);
									m_password=null;
									// restore override state
									m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(overrideState);
									// and *finally* return result of action
									return (remoteRenewer.checkResponse());
								}
								if (responseCode == HttpsURLConnection.HTTP_PROXY_AUTH) {
									// can be returned if no proxy details have been provided, but the connection requires them
									LoggingUtilities.log(Level.WARNING, m_logger, "renew response - connection requires proxy authentication");
								} 														
							} catch (Exception e1) {
								throw new RenewalException("renew error in recieving response", e1);					
							}}

						}
				} catch (Exception e2) {
					m_password=null;
					throw new RenewalException("renew error, credential was not assigned to a store", e2);
				}			
			}
			return outputStream.toByteArray();
	}

}
