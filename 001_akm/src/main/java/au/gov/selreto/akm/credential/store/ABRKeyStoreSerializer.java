/*
 * Converts between an XML credential store document and the in-memory keystore. fromStream
 * unmarshals the document, copies the store salt and PBE mapping string into the keystore, then
 * turns each XML entry into a device or user credential keyed by its ID in the shared map.
 * toStream walks the same map the other way, swapping in any renewed credential, and marshals the
 * result with the keystore's salt and PBE mapper. The keystore and map given to the constructor
 * are used by reference, so loading changes them and saving reads their current state.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.credential.xsd.sbrcredentialstore.CredentialStore;
import au.gov.selreto.akm.credential.xsd.sbrcredentialstore.StoreAccessor;
import au.gov.selreto.akm.cryptoOps.ABRDependentProviderInstance;
import au.gov.selreto.akm.cryptoOps.exceptions.PBEMapperException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.CredentialFactoryException;
import au.gov.selreto.akm.exceptions.InvalidCredentialTypeException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.exceptions.KeyStoreLoadException;
import au.gov.selreto.akm.exceptions.KeyStoreWriteException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.abr.bouncycastle.util.encoders.Hex;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

class ABRKeyStoreSerializer {
    private final Logger m_logger = LoggerFactory.getLogger(ABRKeyStoreSerializer.class);

    private ABRKeyStore m_keystore;
    /**
     * Map owned by the caller. fromStream adds entries keyed by credential ID, replacing any
     * existing entry with the same ID, and toStream writes every value it holds.
     */
    private Map<String, ABRCredential> m_credentials;
    /**
     * Does the XML unmarshal on load and the marshal on save.
     */
    private StoreAccessor m_store = new StoreAccessor();
    
    ABRKeyStoreSerializer(ABRKeyStore keystore, Map<String, ABRCredential> credentials)
    {
    	this.m_keystore = keystore;
    	this.m_credentials = credentials;
    }

    /**
     * Any failure stops the load and is wrapped in KeyStoreLoadException, whether it comes from
     * parsing, the PBE string or a single credential. Credentials put into the map before the
     * failing one stay there.
     */
    boolean fromStream(InputStream is) throws KeyStoreLoadException {
        // Runs before the null check, so it happens even when the call then fails on a null
        // stream.
        ABRDependentProviderInstance.init();
    
        boolean result = false;
        long startTime = System.currentTimeMillis();
    
        if (is != null) {
            int count = 0;
            CredentialStore ks = null;
    
            try {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, "XML keystore loading");
                ks = m_store.unMarshal(is);
            } catch (Exception e) {
                throw new KeyStoreLoadException(e);
            }
            // count comes from the XML list, so the logged number is how many entries were read,
            // not the map size after duplicate IDs collapse.
            List<CredentialStore.Credentials.Credential> keys = ks.getCredentials().getCredentialGroup();
            count = keys.size();
                
            // convert into credential
            
            m_keystore.setSalt(ks.getSalt());
            
            String mappingString = ks.getPbe();

            try {
                // A store without a PBE string leaves the keystore's mapper as it was.
                if(null!=mappingString) 
                    m_keystore.getPBEMapper().setPBEString(mappingString);
            } catch (PBEMapperException e1) {
                throw new KeyStoreLoadException(e1);
            }
            
            // Entries are converted in document order. The store salt has already been copied into
            // the keystore, which convertFromCredential needs for entries without their own salt.
            // The first entry that fails ends the load.
            for (CredentialStore.Credentials.Credential key : keys) {
                try {
                    ABRCredential cred = convertFromCredential(key);
                    m_credentials.put(cred.getId(), cred);
                } catch (Exception e) {
                    throw new KeyStoreLoadException(e);
                }
            }
            
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            
            LoggingUtilities.log(LoggingUtilities.Level.INFO, m_logger, count + " credentials loaded in " +duration+ " milliseconds.");
        }
        else throw new KeyStoreLoadException(new NullPointerException("Input stream to load method was null"));
        
        return result;
    }
    
    /**
     * Throws when the pattern occurs anywhere in the value (find, not a whole-string match),
     * naming the field in the message; a null value passes. Example: the pattern [<{(\[] against
     * "Acme (NSW)" finds "(" and throws.
     */
    private static void chcheck(Pattern forbiddenRegex, String name, String clause) throws CredentialFactoryException
    {
        if(null!=clause && forbiddenRegex.matcher(clause).find())
            throw new CredentialFactoryException("This credential contains invalid characters in the keystore field "+name);
    }
    
    /**
     * Compiles the pattern afresh on every call.
     */
    private static void chcheck(String forbiddenRegex, String name, String clause) throws CredentialFactoryException
    {
        chcheck(Pattern.compile(forbiddenRegex), name, clause);
    }
    
    /**
     * Each field has its own set of forbidden characters. Alias, Name2 and ABN reject any of < { (
     * [. Name1 rejects < { [ but allows (. organisationLegalName rejects only <. So "Smith (Jr)"
     * is accepted as Name1 but rejected as Name2.
     */
    private static void sanitize(String name, String name1, String name2, String abn, String orgName, String personId) throws CredentialFactoryException
    {
        Pattern offendr = Pattern.compile("[<{(\\[]");
        
        chcheck(offendr, "alias", name);
        chcheck(offendr, "Name2", name2);
        chcheck(offendr, "ABN", abn);
       
        
        chcheck("[<{\\[]", "Name1", name1);
        chcheck("<", "organisationLegalName", orgName);
    }
    
    /**
     * Checks the text fields first, then maps the type code. It copies dates, fingerprint,
     * certificate, protected key and salt into an ABRCredentialImpl that keeps a reference to the
     * keystore. Every exception is logged and rethrown wrapped in a new
     * CredentialFactoryException, including the field check's own CredentialFactoryException.
     */
    ABRCredential convertFromCredential(CredentialStore.Credentials.Credential key)
        throws CredentialFactoryException, InvalidCredentialTypeException, CertificateChainException, InvalidP7CException
    {
        try {
        	sanitize(key.getId(), key.getName1(), key.getName2(), key.getAbn(), key.getLegalName(), key.getPersonId());
            
            // Throws for any code other than exactly "U" or "D".
            String t = convertXmlStringToCredentialType(key.getCredentialType());

            XMLGregorianCalendar xmlCal = key.getCreationDate();
            // Creation, notBefore and notAfter dates are all dereferenced. A missing one raises a
            // NullPointerException, which is wrapped like any other failure.
            Date date = xmlCal.toGregorianCalendar().getTime();
            
            byte[] sha1FP = key.getSha1Fingerprint();
            
            byte[] credentialSalt = key.getCredentialSalt();
            // An entry stored without its own salt uses the store-wide salt.
            if(credentialSalt==null) {
                credentialSalt = m_keystore.getSalt();
            }
           
            ABRCredentialImpl credentialData = new ABRCredentialImpl( 
                key.getId(), key.getIntegrityValue(), t, key.getName1(), key.getName2(), key.getAbn(),
                key.getLegalName(), date, sha1FP, key.getPublicCertificate(), key.getProtectedPrivateKey(),
                credentialSalt, key.getPersonId(), key.getSerialNumber(), key.getNotBefore().toGregorianCalendar().getTime(), key.getNotAfter().toGregorianCalendar().getTime(), m_keystore);
           
            // "D" builds a device credential. The only other value let through is "U", which
            // builds a user credential.
            if(t.equals("D")) {
                return (new ABRDeviceCredential(credentialData));
            } else {
                return (new ABRUserCredential(credentialData));
            }
        } catch (Exception e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "ABRCredential factory threw an exception: " + e);
            throw new CredentialFactoryException(e);
        }
    }

    /**
     * Builds one XML entry per map value, then sets the keystore salt and passes the document to
     * the marshaller with the keystore's PBE mapper. Map keys are not written; each entry's ID
     * comes from the credential's own alias. Any exception is wrapped in KeyStoreWriteException.
     */
    protected void toStream(OutputStream stream) throws KeyStoreWriteException {
        try {
        	CredentialStore.Credentials r = new CredentialStore.Credentials();
        	List<CredentialStore.Credentials.Credential> keys = r.getCredentialGroup();

        	for (Map.Entry<String, ABRCredential> entry : m_credentials.entrySet()) {
        		ABRCredential cred = entry.getValue();
        		
        		/*
        		If this is a renewal credential, save the renewed credential
        		 */
        		if(null!=cred.getABRCredentialRequest())
        		{
        			// When a pending request already holds a renewed credential, that credential
        			// is written in place of the original. A request without one leaves the
        			// original.
        			ABRCredential rc = cred.getABRCredentialRequest().getRenewedCredential();
        			if(null!=rc)
        				cred= rc;
        		}
        		
        		keys.add(convertToCredential(cred));
        	}
            
        	CredentialStore ks = new CredentialStore();
        	ks.setSalt(this.m_keystore.getSalt());
        	ks.setCredentials(r);
            m_store.marshal(stream, ks, m_keystore.getPBEMapper());
        } catch (Exception e) {
            throw new KeyStoreWriteException(e);
        }
    }
    
    // xml utils
    
    CredentialStore.Credentials.Credential convertToCredential(ABRCredential abrCredential) throws GeneralSecurityException, IOException, InvalidCredentialTypeException, CertificateEncodingException, DatatypeConfigurationException
    {
    	// Mirror of convertFromCredential: the fields set here are the ones read back on load.
    	CredentialStore.Credentials.Credential credential = new CredentialStore.Credentials.Credential();
    
    	CredentialMetaData meta = abrCredential.getMetaData();

        credential.setCredentialSalt(abrCredential.getProtectionSalt());
        credential.setId(meta.getAlias());
        credential.setCredentialType(abrCredential.getCredentialType());
        credential.setAbn(abrCredential.getABN());
        credential.setName1(meta.getName1());
        credential.setName2(meta.getName2());
        credential.setLegalName(abrCredential.getLegalName());
        credential.setPersonId(meta.getPersonID());
        credential.setProtectedPrivateKey(abrCredential.getProtectedPrivateKey().getEncoded());
        credential.setSerialNumber(abrCredential.getSerialNumber());
        // The credential holds the fingerprint as a hex string, but the store keeps raw bytes,
        // which load reads back unchanged.
        credential.setSha1Fingerprint(Hex.decode(abrCredential.getSHA1FingerPrint()));
        credential.setPublicCertificate(abrCredential.getP7C().rawData());

        DatatypeFactory dtf = DatatypeFactory.newInstance();
        // One calendar instance is reused. Its time is set to each date in turn and converted
        // before it is changed for the next.
        GregorianCalendar greg = (GregorianCalendar)Calendar.getInstance();
        greg.setTime(abrCredential.getNotAfter());
        credential.setNotAfter(dtf.newXMLGregorianCalendar(greg));
        greg.setTime(abrCredential.getNotBefore());
        credential.setNotBefore(dtf.newXMLGregorianCalendar(greg));
        greg.setTime(abrCredential.getCreationDate());
        credential.setCreationDate(dtf.newXMLGregorianCalendar(greg));
        // resetIntegrityValue is called on the credential before the metadata's integrity value is
        // read. The stored value is therefore whatever that call leaves in the metadata.
        abrCredential.resetIntegrityValue();
        credential.setIntegrityValue(meta.getIntegrityValue());
        
        return credential;
    }
    
    /**
     * Case-sensitive exact match, so "u" or "d" is rejected. A null code throws
     * NullPointerException from equals.
     */
    private String convertXmlStringToCredentialType(String s) throws InvalidCredentialTypeException
    {
        if(s.equals("U")) 
            return "U";
        
        if (s.equals("D")) 
            return "D";
        
        throw new InvalidCredentialTypeException(null);
    }
}
