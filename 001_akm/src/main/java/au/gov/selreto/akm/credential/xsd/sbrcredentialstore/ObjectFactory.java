package au.gov.selreto.akm.credential.xsd.sbrcredentialstore;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the au.gov.selreto.akm.credential.xsd.sbrcredentialstore package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. 
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, 
 * element declarations and model groups.  Factory methods for each of these are provided in this class.
 * 
 */

public class ObjectFactory {

    /**
     * Holds no state. Each method returns a new instance with every field null, and nested lists
     * are created only on the first getter call.
     */
    public ObjectFactory() {
    }

    /**
     * Returns a detached key. It belongs to a credential only once it is added to a getPreviousKey
     * list.
     */
    public CredentialStore.Credentials.Credential.PreviousKeys.PreviousKey createCredentialStoreCredentialsCredentialPreviousKeysPreviousKey() {
        return new CredentialStore.Credentials.Credential.PreviousKeys.PreviousKey();
    }

    public CredentialStore.Credentials createCredentialStoreCredentials() {
        return new CredentialStore.Credentials();
    }

    public CredentialStore createCredentialStore() {
        return new CredentialStore();
    }

    public CredentialStore.Credentials.Credential.PreviousKeys createCredentialStoreCredentialsCredentialPreviousKeys() {
        return new CredentialStore.Credentials.Credential.PreviousKeys();
    }

    public CredentialStore.Credentials.Credential createCredentialStoreCredentialsCredential() {
        return new CredentialStore.Credentials.Credential();
    }

}
