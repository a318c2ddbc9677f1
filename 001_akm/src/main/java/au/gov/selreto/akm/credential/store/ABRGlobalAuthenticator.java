package au.gov.selreto.akm.credential.store;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * This is an implementation of a global {@link java.net.Authenticator} which
 * delegates authentication requests to registered
 * {@link ABRAuthenticatorCallback}s.
 *
 * It is installed as a static singleton into
 * {@link java.net.Authenticator#setDefault} when this class is loaded.
 *
 *
 * This is a singleton.
 */
public final class ABRGlobalAuthenticator extends Authenticator {

    /**
     * The logger is per instance, which is fine because only one instance is ever created.
     */
    private final Logger m_logger =
            LoggerFactory.getLogger(ABRGlobalAuthenticator.class);

    /** A set of authenticators to apply for requests. */
    private final Queue<ABRAuthenticatorCallback> m_callbacks =
            new ConcurrentLinkedQueue<ABRAuthenticatorCallback>();

    /** Singleton instance of this class. */
    private static final ABRGlobalAuthenticator m_globalInstance =
            new ABRGlobalAuthenticator();

    /* sets the default authenticator */
    static {
        // Static initialisers run in textual order, so m_globalInstance is already built here.
        // Moving this block above that field would install null as the default.
        getGlobalSingleton().install();
    }

    /**
     * Private constructor for the singleton instance, to enforce the single-ton
     * behaviour.
     */
    private ABRGlobalAuthenticator() {
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Cloning would create a second authenticator alongside the installed one. Together with
        // the private constructor and final class, this keeps a single instance.
        throw new CloneNotSupportedException("Singleton object");
    }

    /**
     * Gets a reference to the global singleton of this class.
     *
     * @return
     *      The singleton instance.
     */
    public static ABRGlobalAuthenticator getGlobalSingleton() {
        return m_globalInstance;
    }

    /**
     * Gets the size of the ABRAuthenticatorCallback queue.
     *
     * @return
     *      The number of registered callbacks.
     */
    protected int getAuthenticatorQueueSize() {
        return m_callbacks.size();
    }

    /**
     * Installs this singleton object as the default {@link java.net.Authenticator#setDefault}.
     *
     */
    private void install() {
        try {
            // setDefault can throw SecurityException when a security manager denies it. Catching
            // Throwable keeps class loading from failing; the platform then just never consults
            // these callbacks.
            Authenticator.setDefault(this);
        } catch (Throwable e) {
            m_logger.warn("__GlobalAuthenticator could not be set.", e);
        }
    }

    /**
     * This appends the provided authenticator to this processor.
     *
     * @param authenticator
     *      A non-null authenticator to append (as a callback) to this object.
     * @return
     *      true if successful, false otherwise.
     */
    public boolean appendAuthenticator(ABRAuthenticatorCallback authenticator) {

        if (authenticator == null) {
            throw new IllegalArgumentException("Null authenticators aren't" +
                    " supported.");
        }

        // ConcurrentLinkedQueue is unbounded, so offer always returns true. The same callback can
        // be appended twice and will then be consulted twice.
        return m_callbacks.offer(authenticator);
    }

    /**
     * This removes the provided authenticator from this processor.
     *
     * @param authenticator
     *      A non-null authenticator to remove from this object.
     * @return
     *      true if successful, false otherwise.
     */
    public boolean removeAuthenticator(ABRAuthenticatorCallback authenticator) {

        if(authenticator == null) {
            throw new IllegalArgumentException("Null authenticators aren't" +
                                                " supported.");
        }

        // Removes only the first element equal to the argument, so a callback appended twice stays
        // registered once.
        return m_callbacks.remove(authenticator);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {

        //Establish what information was provided.
        final String REQUESTING_HOST = super.getRequestingHost();
        // The request details are read once so that every callback sees the same values.
        final InetAddress REQUESTING_SITE = super.getRequestingSite();
        final int REQUESTING_PORT = super.getRequestingPort();
        final String REQUESTING_PROTOCOL = super.getRequestingProtocol();
        final String REQUESTING_PROMPT = super.getRequestingPrompt();
        final String REQUESTING_SCHEME = super.getRequestingScheme();
        final URL REQUESTING_URL = super.getRequestingURL();
        final Authenticator.RequestorType REQUESTOR_TYPE;

        REQUESTOR_TYPE = super.getRequestorType();

        //Loop through all available configured authenticators; the last supporting one wins.
        PasswordAuthentication authentication = null;

        // The queue iterator is weakly consistent: callbacks added or removed during the loop may
        // or may not be seen, and no ConcurrentModificationException is thrown. A later supporting
        // callback that returns null also discards an earlier non-null result.
        for(ABRAuthenticatorCallback callback : m_callbacks) {

            // If supported ...
            if(callback.supportsAuthentication(REQUESTING_HOST,
                    REQUESTING_SITE,
                    REQUESTING_PORT,
                    REQUESTING_PROTOCOL,
                    REQUESTING_PROMPT,
                    REQUESTING_SCHEME,
                    REQUESTING_URL,
                    REQUESTOR_TYPE)) {

                //... get the authentication.
                authentication = callback.getPasswordAuthentication(
                                    REQUESTING_HOST,
                                    REQUESTING_SITE,
                                    REQUESTING_PORT,
                                    REQUESTING_PROTOCOL,
                                    REQUESTING_PROMPT,
                                    REQUESTING_SCHEME,
                                    REQUESTING_URL,
                                    REQUESTOR_TYPE);
            }
        } //end for-loop
        
        if(authentication != null) {
            return authentication;
        }
        else {
            // The base Authenticator returns null, so no credentials are supplied when no callback
            // produced one.
            return super.getPasswordAuthentication();
        }
    } //end getPasswordAuthentication

} //end final class
