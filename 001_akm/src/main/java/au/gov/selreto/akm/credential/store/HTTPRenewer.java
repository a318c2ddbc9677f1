/*
 * Sends a renewal request over HTTP or HTTPS and collects the reply. The caller builds an instance
 * with the request text and calls setHttpPost, which checks the credential's renewal URI, applies
 * TLS and proxy settings from the credential's store properties, opens the connection and writes
 * the body. The caller then calls checkResponse on the same instance to read the reply. The
 * connection, credential and password are kept in fields between the two calls, so checkResponse
 * needs a completed setHttpPost first. On a 302 reply, checkResponse points the store's renewal
 * override URI at the Location header while a fresh instance posts the same request, then restores
 * the original value.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.exceptions.RenewalException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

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
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

//===================================================================================================================================
// HTTPRenewer - posts a renewal request to the renewal endpoint and reads back the response.
//
//===================================================================================================================================

class HTTPRenewer {

    private final Logger m_logger = LoggerFactory.getLogger(HTTPRenewer.class);

    /**
     * Set by setHttpPost and read by checkResponse and readErrorStream. It stays null until
     * setHttpPost has got that far.
     */
    private URLConnection conn = null;
    private final String m_request;
    private ABRCredential m_credential;
    /**
     * Kept only so a redirected retry can be given the same password. It is set to null once a
     * retry has been posted, or when response handling fails.
     */
    private char[] m_password;

    /**
     * The request text is kept unchanged and is encoded as UTF-8 only when written to the
     * connection.
     */
    protected HTTPRenewer(String renewRequest) {        
        m_request = renewRequest; //string representation of xml
    }
    
    //Opens the connection to the renewal endpoint and posts the request
    protected void setHttpPost(ABRCredential credential, char[] thePassword, URLConnection connection) throws RenewalException {
        
        m_credential = credential;        
        m_password = thePassword;       
        
        try {
            String renewURI = m_credential.getRenewalUri(); 
            URL theURL = new URL(renewURI);
            // Only http and https are accepted. For example, an ftp URI is rejected here, and the
            // resulting exception is caught and wrapped by the handler at the end of this method.
            if (!theURL.getProtocol().equals("http") && !theURL.getProtocol().equals("https")) {
                throw new RenewalException("renew abandoned - request protocol was not valid - must be either http or https", null);
            }                    
            
            HostnameVerifier hv = null;
            SSLSocketFactory sf = null;
            if (theURL.getProtocol().equals("https")){
                //trust manager and host name verifier always returns true
                X509TrustManager tm = null;
                // A custom socket factory and host name verifier are built only when the store
                // properties ask to ignore certificate errors. Otherwise sf stays null and the
                // connection keeps its default TLS handling.
                if (m_credential.getKeyStoreReference().getProperties().getSSLIgnoreCertificateErrors()){
                
                    HTTPRenewer.NullHostnameVerifier nhv = new HTTPRenewer.NullHostnameVerifier();
                    hv = (HostnameVerifier)nhv;

                    // Both check methods return without checking the chain, and getAcceptedIssuers
                    // returns null.
                    tm = new X509TrustManager(){
                        public void checkClientTrusted(X509Certificate[] chain, String authType){                
                        }         

                        public void checkServerTrusted(X509Certificate[] chain, String authType){                
                        }

                        public X509Certificate[] getAcceptedIssuers(){
                            return null;
                        }
                    };

                    TrustManager[] tma = {tm};
                    SSLContext ctx = SSLContext.getInstance("SSL");
                    ctx.init(null, tma, new SecureRandom());                
                    sf = ctx.getSocketFactory();
                } 
            }
            
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "renew endpoint -> ", renewURI);

            // This block only logs the proxy settings. The proxy itself is applied by the
            // connection factory chosen below.
            if (m_credential.getKeyStoreReference().getProperties().getProxyEnabled()){
                
                if (m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled()){
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "auto-renew auth proxy enabled -> ", m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "Domain name: ", m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationDomainName() + "  User name: " + m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationUserName());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "Proxy host: ", m_credential.getKeyStoreReference().getProperties().getProxyHost() + "  on port: " + m_credential.getKeyStoreReference().getProperties().getProxyPort());
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "ignoring SSL cert errors: ", m_credential.getKeyStoreReference().getProperties().getSSLIgnoreCertificateErrors());
                }
                else{
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "auto-renew proxy enabled -> ", m_credential.getKeyStoreReference().getProperties().getProxyEnabled());   
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "Proxy host: ", m_credential.getKeyStoreReference().getProperties().getProxyHost() + "  on port: " + m_credential.getKeyStoreReference().getProperties().getProxyPort());                        
                }
            }
            
            // The factory gives a direct, proxied or authenticated proxy connection, depending on
            // the same properties.
            RenewalConnectionFactory connFac = RenewalConnectionFactory.getInstance(m_credential.getKeyStoreReference().getProperties());
            
            if (connection == null) conn = connFac.createURLConnection(theURL);
            else conn = connection;
            // The timeout is set in seconds and converted to milliseconds, so 30 becomes 30000.
            // The same value is used for both connecting and reading.
            conn.setConnectTimeout(m_credential.getKeyStoreReference().getProperties().getRenewalTimeoutSeconds() * 1000);
            conn.setReadTimeout(m_credential.getKeyStoreReference().getProperties().getRenewalTimeoutSeconds() * 1000);

            // The custom factory and verifier are applied only to HTTPS connections. A plain http
            // connection never uses them, even if sf was built.
            if (sf != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(sf);
                ((HttpsURLConnection)conn).setHostnameVerifier(hv);
            }
            
            // doOutput must be true before getOutputStream is called. The cast below throws
            // ClassCastException for a connection that is not HTTP-based, and that exception is
            // wrapped by the catch below.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            ((HttpURLConnection)conn).setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml");
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "XML request is => " + m_request);
            // The output stream is not closed here. The exchange is completed when checkResponse
            // asks for the response.
            byte[] aBuffer = m_request.getBytes("UTF-8");
            conn.getOutputStream().write(aBuffer);  
                
        }
        catch (Exception e){
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "Exception during renew attempt " + e);                    
            throw new RenewalException("renew error in sending request", e);
        }
    }

    /**
     * Same as the three-argument form, with the connection taken from the factory.
     */
    protected void setHttpPost(ABRCredential credential, char[] thePassword) throws RenewalException {        
        setHttpPost(credential, thePassword, null);
    }

    /**
     * Reads the whole reply body in 10000-byte chunks until read returns -1. For example, a
     * 25000-byte body is read as 10000, 10000 and 5000 bytes. If reading fails, the error body is
     * collected into the same buffer and the response code is checked. On a failure that throws
     * nothing further, the error body bytes, which may be empty, are returned instead of an
     * exception.
     */
    protected byte[] checkResponse() throws RenewalException {
        
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        InputStream in = null;
        int responseSize = 10000;
        
        try {
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "Constructing the response reader");
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "java.net connection timeout = " + conn.getConnectTimeout());        
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "java.net read timeout = " + conn.getReadTimeout());                
            in = conn.getInputStream();
            byte[] response = new byte[responseSize];
            int nRead = in.read(response);
            if (nRead != -1) {
                do {
                    responseStream.write(response, 0, nRead);
                    nRead = in.read(response);
                } while(nRead != -1);
            }
            // getInputStream returns the stream already read, so this call closes that same
            // stream.
            conn.getInputStream().close();
        }
        catch (Exception e){
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "Exception while receiving ato-renewal response: " + e);                            
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e1) {
                    LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "Attempt to close the response stream failed");
                }
            }
            // the error body carries the renewal service's error message
            readErrorStream(responseStream);
            try{                                     
                String proto = m_credential.getRenewalUri();
                // The branch is chosen by the prefix of the renewal URI. Prefixes other than
                // "http:" and "https" skip inspection, so the error body is returned.
                if (proto.startsWith("http:")){
                    try{
                        int responseCode = ((HttpURLConnection)conn).getResponseCode();
                        LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "HTTP Response Code: " + responseCode);
                        
                        // The request is retried only when the 302 reply carries a non-empty
                        // Location. A missing or empty Location is only logged.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP){
                            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "renew response - temporary move of auto renew URL");
                            String newURL = conn.getHeaderField("Location");
                            if (newURL != null && !newURL.equals("")){
                                // The override is saved and restored in finally, and the password
                                // is cleared in finally, so both happen even if posting the retry
                                // fails. The retry's checkResponse runs after the restore.
                                // Clearing m_password affects only this instance, because the
                                // retry already holds its own reference.
                                String original = m_credential.getKeyStoreReference().getProperties().getRenewalOverrideUri();
                                m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(newURL);
                                HTTPRenewer retry = new HTTPRenewer(m_request);
                                try {
                                    retry.setHttpPost(m_credential, m_password);
                                }
                                finally {
                                    m_password = null;
                                    m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(original);
                                }
                                // The retry's response becomes this call's result. A further 302
                                // seen by the retry starts another nested retry in the same way.
                                return retry.checkResponse();
                            }
                            else{
                                LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "renew response code unexpected - " + responseCode);                            
                            }
                        }
                        // A 407 reply is only logged, and the nested check does nothing, so the
                        // error body is returned.
                        if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH){
                            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "renew response - connection requires proxy authentication");
                            if (!m_credential.getKeyStoreReference().getProperties().getProxyAuthenticationEnabled()){
                                //suggest enabling and trying again...
                            }
                            
                        }

                    }
                    catch (Exception e1){
                        throw new RenewalException("renew error in recieving resonse", e1);
                    }  
                    
                }

                else if (proto.startsWith("https")){
                    try{
                        int responseCode = ((HttpsURLConnection)conn).getResponseCode();
                        
                        LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "HTTP Response Code: " + responseCode);
                        
                        // Follows the same redirect steps as the http branch, with the Location
                        // value applied as returned.
                        if (responseCode == HttpsURLConnection.HTTP_MOVED_TEMP){
                            String newURL = conn.getHeaderField("Location");
                            String original = m_credential.getKeyStoreReference().getProperties().getRenewalOverrideUri();
                            m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(newURL);
                                HTTPRenewer retry = new HTTPRenewer(m_request);
                                try {
                                    retry.setHttpPost(m_credential, m_password);
                                }
                                finally {
                                    m_password = null;
                                    m_credential.getKeyStoreReference().getProperties().setRenewalOverrideUri(original);
                                }
                                return retry.checkResponse();
                        }
                        if (responseCode == HttpsURLConnection.HTTP_PROXY_AUTH){
                          LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "renew response - connection requires proxy authentication");
                            
                        }

                    }
                    catch (Exception e1){
                        throw new RenewalException("renew error in recieving response", e1);
                    }  
                    
                }                

            }
            catch (Exception e1){
                // The password is cleared before rethrowing, so no later retry can use it.
                m_password = null;
                throw new RenewalException("renew error, credential was not assigned to a store", e1); 
            }
        }    
        // Holds the successful body, or the error body after a failure that did not throw.
        return responseStream.toByteArray();
    }
  
    //Reads the body of a failed response into the given stream
    private void readErrorStream(ByteArrayOutputStream responseStream) {
        try {
            InputStream err = (conn instanceof HttpURLConnection) ? ((HttpURLConnection)conn).getErrorStream() : null;
            if (err == null) {
                throw new IOException("no error data was sent");
            }
            byte[] response = new byte[10000];
            int nRead = err.read(response);
            while (nRead != -1) {
                responseStream.write(response, 0, nRead);
                nRead = err.read(response);
            }
            err.close();
        }
        catch (IOException e){
            LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "Attempt to read error stream failed");
        }
    }

  // Accepts every host name, only logging a mismatch with the peer host
  private class NullHostnameVerifier implements HostnameVerifier {

        /**
         * Compares the URL host with the session's peer host and logs a warning when they differ.
         * It always returns true. It is installed only when certificate errors are set to be
         * ignored.
         */
        public boolean verify(String urlHostname, SSLSession session) {
            String bornHostName;
            bornHostName = session.getPeerHost();
            if (urlHostname != null && bornHostName != null && !urlHostname.equals(bornHostName)){
                LoggingUtilities.log(LoggingUtilities.Level.WARNING, m_logger, "SSL certificate and given URL host name do not match. URL Host: " + urlHostname + "  vs " + bornHostName);
            }
            return true;
        }
    }
}
