package au.gov.selreto.akm.credential.store;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Provides a callback interface so the store can deal with
 * authentication to HTTP proxies.
 */
public abstract class ABRAuthenticatorCallback {
    /**
     * Determines if authentication/credentials can be found for the given request
     * 
     * @param promptText Prompt text from the java standard api
     * @param addr InetAddress from the java standard api
     * @param port int from the java standard api
     * @param proto String from the java standard api
     * @param realm String from the java standard api
     * @param scheme String from the java standard api
     * @param url URL from the java standard api
     * @param rType RequestorType from the java standard api
     * 
     * @return boolean return true if authentication should proceed (username/password can be found)
     *         return false if the request for credentials should be ignored.
     */
    protected boolean supportsAuthentication(String promptText,
                                InetAddress addr,
                                int port,
                                String proto,
                                String realm,
                                String scheme,
                                URL url,
                                Authenticator.RequestorType rType)
    {
        // Default implementation declines every request, so a subclass must override this for any
        // proxy credential to be supplied; returning true here without also overriding
        // getPasswordAuthentication yields no credentials.
        return false;
    }
    
    /**
     * Requests authentication credentials for the API user if they should be prompted.
     * 
     * @param promptText Prompt text from the java standard api
     * @param addr InetAddress from the java standard api
     * @param port int from the java standard api
     * @param proto String from the java standard api
     * @param realm String from the java standard api
     * @param scheme String from the java standard api
     * @param url URL from the java standard api
     * @param rType RequestorType from the java standard api
     * 
     * @return PasswordAuthentication return the credential the API user wishes to supply.
     *         return null if no credentials found and no auth should be attempted.
     */
    protected PasswordAuthentication getPasswordAuthentication(String promptText,
                                InetAddress addr,
                                int port,
                                String proto,
                                String realm,
                                String scheme,
                                URL url,
                                Authenticator.RequestorType rType)
    {
        // Null by default, matching the contract above that null means no credential is offered
        // and no authentication is attempted.
        return null;
    }
}
