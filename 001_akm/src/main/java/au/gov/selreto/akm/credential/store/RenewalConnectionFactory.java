/*
 * Chooses how renewal connections are opened, based on the store properties: directly, through an
 * HTTP proxy, or through a proxy whose credentials are supplied once through the global
 * authenticator. getInstance builds the right factory, and callers then use createURLConnection.
 * m_type records which kind of factory was used.
 */
package au.gov.selreto.akm.credential.store;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

//===================================================================================================================================
// RenewalConnectionFactory - creates the connections used for renewal, directly or through a proxy.
//
//===================================================================================================================================

abstract class RenewalConnectionFactory {

    /**
     * The value stays NONE for the default factory until its first createURLConnection call. The
     * proxy factories set it in their constructors.
     */
    protected eType m_type = eType.NONE;
    
    /**
     * Null properties cause an IllegalArgumentException. When the proxy is disabled, a direct
     * factory is returned whatever the authentication settings are. Null host or credential values
     * are replaced with empty ones before use.
     */
    static RenewalConnectionFactory getInstance(ABRProperties props){
        
        RenewalConnectionFactory connFac = null;
        
        if (props == null){
            throw new IllegalArgumentException("Null properties provided.");
        }
        
        if (props.getProxyEnabled()){
            String proxHost = ""; Integer proxPort = 0;
            if (props.getProxyHost() != null){
                proxHost = props.getProxyHost();
            }
            proxPort = Integer.valueOf(props.getProxyPort());
            connFac = ProxyConnectionFactory.create(proxHost, proxPort);
            if (props.getProxyAuthenticationEnabled()){
                String domain = ""; String userName = ""; char[] password = "".toCharArray();
                if (props.getProxyAuthenticationDomainName() != null){
                    domain = props.getProxyAuthenticationDomainName();
                }
                if (props.getProxyAuthenticationUserName() != null){
                    userName = props.getProxyAuthenticationUserName();
                } 
                if (props.getProxyAuthenticationPassword() != null){
                    password = props.getProxyAuthenticationPassword();
                } 
                // The authenticated factory wraps the plain proxy factory, so connections still go
                // through the same proxy.
                connFac = AuthenticatedProxyConnectionFactory.create((ProxyConnectionFactory)connFac, domain, userName, password);
            }
        }
        else{
            connFac = new RenewalConnectionFactory.DefaultConnectionFactory();
        }
    
        return connFac;
    }

    eType getType(){
        return m_type;
    }       

    protected abstract URLConnection createURLConnection(URL url) throws IOException;
    protected abstract Proxy getProxy();

    /**
     * The different renewal connection methods.
     */
    enum eType {
        NONE, DIRECT, PROXY, AUTH;
    }
       
    
    /**
     * Default connection factory.  No proxy is used.
     */
    private static class DefaultConnectionFactory extends RenewalConnectionFactory 
    {

        @Override
        protected URLConnection createURLConnection(URL url) throws IOException {
            m_type = eType.DIRECT;
            return url.openConnection();
        }

        @Override
        protected Proxy getProxy() {
            return null;
        }
    }    
        
    /**
     * Proxy connection factory that dosn't use authentication.
     */
    private static class ProxyConnectionFactory extends RenewalConnectionFactory 
    {
        private final Proxy m_proxy;
                
        private ProxyConnectionFactory(Proxy px) {
            m_type = eType.PROXY;
            m_proxy = px;
        }
        
        static ProxyConnectionFactory create(String host, int port) {
            // InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535.
            Proxy px = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            return new ProxyConnectionFactory(px);
        }

        @Override
        protected URLConnection createURLConnection(URL url) throws IOException {
            return url.openConnection(m_proxy);
        }
        @Override
        protected Proxy getProxy() {
            return m_proxy;
        }
    }
    
    
    /**
     * Proxy connection factory that uses authentication.
     */
    private static class AuthenticatedProxyConnectionFactory extends RenewalConnectionFactory
    {
        private final ProxyConnectionFactory m_factory;
        private final String m_userName;
        private final char[] m_password;

        /**
         * The second parameter receives the full user name built by create and is stored as
         * m_userName.
         */
        private AuthenticatedProxyConnectionFactory(ProxyConnectionFactory factory, String domain, char[] password)
        {
            m_type = eType.AUTH;
            m_factory = factory;
            m_userName = domain;
            m_password = password;
        }

        static AuthenticatedProxyConnectionFactory create(ProxyConnectionFactory factory, String domainName, String userName, char[] password) {
            String fullUserName = userName;
            if (domainName != null && !domainName.equals("")) fullUserName = domainName + "\\" + userName;
            return new AuthenticatedProxyConnectionFactory(factory, fullUserName, password);
        }


        /**
         * A new one-shot authenticator is added only when the global queue is empty, so repeated
         * connections do not stack several of them. The connection itself comes from the wrapped
         * proxy factory.
         */
        @Override
        protected URLConnection createURLConnection(URL url) throws IOException {
            // We use a SingleUseProxyAuthenticator, so we only add it to the global
            // ABRAuthenticator, if an ABRAuthenticator hasn't already been added to it.
            SingleUseProxyAuthenticator auth = new SingleUseProxyAuthenticator();
            if (ABRGlobalAuthenticator.getGlobalSingleton().getAuthenticatorQueueSize() < 1) {
                ABRGlobalAuthenticator.getGlobalSingleton().appendAuthenticator(auth);
            }

            URLConnection connection = m_factory.createURLConnection(url);
            return connection;
        }

        @Override
        protected Proxy getProxy() {
            return m_factory.getProxy();
        }

    /**
         * Simple temporary authenticator callback for authenticating during an initial
         * connection.  After it is used once, it removes itself from the ABRAuthenticator
         * currently in use.
         */
        private class SingleUseProxyAuthenticator extends ABRAuthenticatorCallback {

            @Override
            protected boolean supportsAuthentication(String hostname, InetAddress addr, int port,
                    String protocol, String prompt, String scheme, URL url, Authenticator.RequestorType requestorType) {
                // Only proxy challenges are answered. Server challenges are left to other
                // callbacks.
                if (requestorType.equals(Authenticator.RequestorType.PROXY)) {
                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            protected PasswordAuthentication getPasswordAuthentication(String hostname, InetAddress addr, int port,
                    String protocol, String prompt, String scheme, URL url, Authenticator.RequestorType requestorType) {
                // The callback removes itself before returning the credentials, so it answers at
                // most once. A later challenge is answered only after the next createURLConnection
                // finds the queue empty and adds a new callback.
                ABRGlobalAuthenticator.getGlobalSingleton().removeAuthenticator(this);
                
                return new PasswordAuthentication(m_userName, m_password);
            }
        }
    }
}
