/*
 * Converts between an XML credential-store document and CredentialStore objects through one shared
 * UtilXML DOM. unMarshal loads the stream into that DOM and then walks the nested helpers from
 * credentialStore to credentials to each credential element, copying attributes and child elements
 * into fields. marshal runs the same chain in reverse, building elements in the DOM, and then
 * writes the DOM text to the stream. After each call the DOM is cleared unless the static preserve
 * flag is set, in which case DOM state carries over to the next call.
 */
package au.gov.selreto.akm.credential.xsd.sbrcredentialstore;

import au.gov.selreto.akm.cryptoOps.PBEMapper;
import au.gov.selreto.akm.utilities.UtilXML;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * to access the SBRCredential store schema
 */
public class StoreAccessor {
	
	private static String  m_NameSpace = "http://auth.selreto.gov.au/credential/xsd/SBRCredentialStore";
	private UtilXML m_dom = new UtilXML(m_NameSpace);
	private XCredentialStore xCredentialStore = new XCredentialStore();
	/**
	 * Static, so setting it changes the clearing behaviour of every StoreAccessor instance, not
	 * only one.
	 */
	static boolean m_preserveDOM = false;
	
	static boolean getPreserveDOM() {
		return m_preserveDOM;
	}
	static void setPreserveDOM(boolean preserveDOM) {
		m_preserveDOM = preserveDOM;
	}
	
	/**
	 * Returns null when the DOM holds no credentialStore element; the helpers start their search
	 * from a null parent element.
	 */
	public CredentialStore unMarshal (InputStream in) {		
		// create document object model
		m_dom.setDOM(in);
		
		// now unmarshal
		CredentialStore store = xCredentialStore.unMarshal(null);
		
		// clear the dom unless we need to preserve it
		if (!getPreserveDOM()) m_dom.clearDOM();
		// The DOM has already been cleared here unless preservation is on, so the returned objects
		// must not rely on it.
		return store;
	}
	
	/**
	 * The DOM text is turned into bytes with the platform default charset before it is written.
	 */
	public void marshal (OutputStream out, CredentialStore store, PBEMapper pbeMapper) throws IOException {
		// now marshal
		xCredentialStore.marshal(null, store, pbeMapper);

		// put the dom into return buffer
	    out.write(m_dom.toString().getBytes());

	    // clear the dom unless we need to preserve it
	    if (!getPreserveDOM()) m_dom.clearDOM();
	}
	
	/**
	 * Maps a single credential element to and from a Credential object.
	 */
	private class XCredential {

		private static final String m_Name = "credential";
		
		/**
		 * Returns null when e is null, otherwise a new Credential filled from e.
		 */
		CredentialStore.Credentials.Credential unMarshal(Element el, Element e) {
			CredentialStore.Credentials.Credential credential = null;
			if (e != null) {
				credential = new CredentialStore.Credentials.Credential();
				load(e, credential);
			}
			return credential;
		}
		
		/**
		 * A null credential removes the first credential child found under el instead of writing
		 * one.
		 */
		void marshal(Element el, CredentialStore.Credentials.Credential credential) {
			if (credential != null) save(el, credential);
			else { // credential is null
				Node node = m_dom.findNode(el, m_Name);
				if (node != null) {
					el.removeChild(node);
				}
			}			
		}
		
		String getName() { return m_Name; }
		
		/**
		 * Names starting with @ are read as attributes and the rest as child elements. notBefore
		 * and notAfter are each read twice, once as a UTC date and once for their offset, so save
		 * can write them back together.
		 */
		private void load (Element e, CredentialStore.Credentials.Credential credential) {
            credential.id =
                    m_dom.getString(e, "@id");
            credential.credentialType =
                    m_dom.getString(e, "@credentialType");
            credential.integrityValue =
                    m_dom.getBytes(e, "@integrityValue");
            credential.credentialSalt =
                    m_dom.getBytes(e, "@credentialSalt");
            credential.name1 =
                    m_dom.getString(e, "name1");
            credential.name2 =
                    m_dom.getString(e, "name2");
            credential.abn =
                    m_dom.getString(e, "abn");
            credential.legalName =
                    m_dom.getString(e, "legalName");
            credential.personId =
                    m_dom.getString(e, "personId");
            credential.serialNumber =
                    m_dom.getBigInteger(e, "serialNumber");
            credential.creationDate =
                    m_dom.getDateLocal(e, "creationDate");
            credential.notBefore =
                    m_dom.getDateUTC(e, "notBefore");
            credential.dateOffsetNotBefore =
                    m_dom.getDateOffset(e, "notBefore");
            credential.notAfter =
                    m_dom.getDateUTC(e, "notAfter");
            credential.dateOffsetNotAfter =
                    m_dom.getDateOffset(e, "notAfter");
            credential.sha1Fingerprint =
                    m_dom.getBytes(e, "sha1fingerprint");
            credential.publicCertificate =
                    m_dom.getBytes(e, "publicCertificate");
            credential.protectedPrivateKey =
                    m_dom.getBytes(e, "protectedPrivateKey");
		}
		
		/**
		 * Writes fields in the same shape load reads them; the id is also passed to setElement
		 * when the element is created.
		 */
		private void save(Element e, CredentialStore.Credentials.Credential credential) {
			Element ne = m_dom.setElement(e, "credential", credential.id);
			m_dom.setValue(ne, "@id", credential.id);
			m_dom.setValue(ne, "@credentialType", 
					credential.credentialType);
			m_dom.setValue(ne, "@integrityValue", 
					credential.integrityValue);
			m_dom.setValue(ne, "@credentialSalt", 
					credential.credentialSalt);
			m_dom.setValue(ne, "name1", credential.name1);
			m_dom.setValue(ne, "name2", credential.name2);
			m_dom.setValue(ne, "abn", credential.abn);
			m_dom.setValue(ne, "legalName", credential.legalName);
			m_dom.setValue(ne, "personId", credential.personId);
			m_dom.setValue(ne, "serialNumber", 
					credential.serialNumber);
			m_dom.setDateLocal(ne, "creationDate", 
					credential.creationDate);
			// The offset captured by load is passed back so each date keeps its original offset
			// when written again.
			m_dom.setDateUTC(ne, "notBefore", credential.notBefore , credential.dateOffsetNotBefore);
			m_dom.setDateUTC(ne, "notAfter", credential.notAfter , credential.dateOffsetNotAfter);
			m_dom.setValue(ne, "sha1fingerprint", 
					credential.sha1Fingerprint);
			m_dom.setValue(ne, "publicCertificate", 
					credential.publicCertificate);
			m_dom.setValue(ne, "protectedPrivateKey", 
					credential.protectedPrivateKey);
		}
	}
	
	/**
	 * Maps the credentials container and its repeated credential children.
	 */
	private class XCredentials {
		
		private static final String m_Name = "credentials";
		XCredential xCredential = new XCredential();
		
		/**
		 * Returns null when el has no credentials child.
		 */
		CredentialStore.Credentials unMarshal(Element el) {
			CredentialStore.Credentials credentials = null;
			Element e = (Element)m_dom.findNode(el, m_Name);
			if (e != null) {
				credentials = new CredentialStore.Credentials();
				load(e, credentials);
			}
			return credentials;
		}
		
		void marshal(Element el, CredentialStore.Credentials credentials) {
			if (credentials != null) save(el, credentials);
			else { // credentials is null
				Node node = m_dom.findNode(el, m_Name);
				if (node != null) {
					el.removeChild(node);
				}
			}			
		}
		
		/**
		 * Each matched node is non-null, so every entry added to the group is a filled Credential,
		 * kept in document order.
		 */
		private void load (Element e, CredentialStore.Credentials credentials) {
			NodeList nodes = m_dom.getNodes(e, xCredential.getName());
			for (int i=0;i<nodes.getLength();i++) {
				CredentialStore.Credentials.Credential credential = xCredential.unMarshal(e, (Element)nodes.item(i));
				credentials.getCredentialGroup().add(credential);
			}
		}
		
		/**
		 * A null entry in the group takes the removal branch of XCredential.marshal instead of
		 * adding an element.
		 */
		private void save(Element e, CredentialStore.Credentials credentials) {
			Element ne = m_dom.setElement(e, "credentials");
			for (int i=0;i<credentials.getCredentialGroup().size();i++) {
				xCredential.marshal(ne, credentials.getCredentialGroup().get(i));
			}
		}
	}
	
	/**
	 * Maps the root credentialStore element, its salt, optional pbe value and credentials.
	 */
	private class XCredentialStore {
		
		private static final String m_Name = "credentialStore";
		XCredentials xCredentials = new XCredentials();
		
		CredentialStore unMarshal(Element el) {
			CredentialStore store = null;
			Element e = (Element)m_dom.findNode(el, m_Name);
			if (e != null) {
				store = new CredentialStore();
				load(e, store);
			}
			return store;
		}
		
		/**
		 * A null store removes any existing credentialStore child of el.
		 */
		void marshal(Element el, CredentialStore store, PBEMapper pbeMapper) {
			if (store != null) save(el, store, pbeMapper);
			else { // store is null
				Node node = m_dom.findNode(el, m_Name);
				if (node != null) {
					el.removeChild(node);
				}
			}			
		}
		
		/**
		 * pbe is read as a plain string; credentials stays null when the element is absent.
		 */
		private void load (Element e, CredentialStore store) {
			store.salt = m_dom.getBytes(e, "salt");
            store.pbe = m_dom.getString(e, "pbe");
            store.credentials = xCredentials.unMarshal(e);
		}
		
		/**
		 * pbeMapper must not be null, because its PBE string is read before anything else is
		 * written.
		 */
		private void save(Element e, CredentialStore store, PBEMapper pbeMapper) {
			Element ne = m_dom.setElement(e, "credentialStore");
            
			// Only a non-null, non-empty PBE string writes the pbe element and switches the
			// namespace value written to @xmlns below, for this store only.
			String nameSpace = m_NameSpace;
			if(pbeMapper.getPBEString() != null && !pbeMapper.getPBEString().equals("")){ //Do not create pbe Tag if no PBE string is available
				nameSpace = "http://ausk.selreto.gov.au/credential/xsd/SBRCredentialStore";
				m_dom.setValue(ne, "pbe", pbeMapper.getPBEString()); 
			}
            m_dom.setValue(ne, "@xmlns", nameSpace);
			m_dom.setValue(ne, "salt", store.salt);
			// A null store.credentials removes any credentials child under the new element instead
			// of writing one.
			xCredentials.marshal(ne, store.credentials);
		}
	}
	
}
