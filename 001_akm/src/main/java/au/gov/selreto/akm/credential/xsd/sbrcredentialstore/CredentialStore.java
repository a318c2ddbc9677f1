package au.gov.selreto.akm.credential.xsd.sbrcredentialstore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 *
 * Encapsulates the contents of Credential Store XML file.
<pre>
&lt;?xml version="1.0" encoding="UTF-8" standalone="yes"?&gt;
&lt;xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" elementFormDefault="unqualified" attributeFormDefault="unqualified"&gt;
  &lt;xs:complexType name="credentialStore"&gt;
    &lt;xs:all&gt;
      &lt;xs:element name="salt" type="xs:base64Binary" /&gt;
      &lt;xs:element name="pbe"  type="xs:string"       /&gt;
      &lt;xs:element name="credentials" minOccurs="0"&gt;
        &lt;xs:complexType&gt;
          &lt;xs:sequence&gt;
            &lt;xs:element name="credential" minOccurs="0" maxOccurs="unbounded"&gt;
              &lt;xs:complexType&gt;
                &lt;xs:all&gt;
                  &lt;xs:element name="name1" type="xs:string" minOccurs="0"/&gt;
                  &lt;xs:element name="name2" type="xs:string" minOccurs="0"/&gt;
                  &lt;xs:element name="abn" type="xs:string" minOccurs="0"/&gt;
                  &lt;xs:element name="legalName" type="xs:string" minOccurs="0"/&gt;
                  &lt;xs:element name="personId" type="xs:string" minOccurs="0"/&gt;
                  &lt;xs:element name="serialNumber" type="xs:nonNegativeInteger" minOccurs="0"/&gt;
                  &lt;xs:element name="creationDate" type="xs:dateTime" minOccurs="0"/&gt;
                  &lt;xs:element name="notBefore" type="xs:dateTime" minOccurs="0"/&gt;
                  &lt;xs:element name="notAfter"  type="xs:dateTime" minOccurs="0"/&gt;
                  &lt;xs:element name="sha1Fingerprint" type="xs:base64Binary" minOccurs="0"/&gt;
                  &lt;xs:element name="publicCertificate" type="xs:base64Binary"/&gt;
                  &lt;xs:element name="protectedPrivateKey" type="xs:base64Binary"/&gt;
                  &lt;xs:element name="previousKeys" minOccurs="0"&gt;
                    &lt;xs:complexType&gt;
                      &lt;xs:sequence&gt;
                        &lt;xs:element name="previousKey" minOccurs="0" maxOccurs="unbounded"&gt;
                          &lt;xs:complexType&gt;
                            &lt;xs:all&gt;
                              &lt;xs:element name="publicCertificate" type="xs:base64Binary"/&gt;
                              &lt;xs:element name="protectedPrivateKey" type="xs:base64Binary"/&gt;
                              &lt;xs:element name="id"  type="xs:string"/&gt;
                              &lt;xs:element name="integrityValue" type="xs:base64Binary"/&gt;
                              &lt;xs:element name="retainUntil" type="xs:string"/&gt;
                            &lt;/xs:all&gt;
                          &lt;/xs:complexType&gt;
                        &lt;/xs:element&gt;
                      &lt;/xs:sequence&gt;
                    &lt;/xs:complexType&gt;
                  &lt;/xs:element&gt;
                  &lt;xs:element name="id" type="xs:string"/&gt;
                  &lt;xs:element name="credentialType" type="xs:string" minOccurs="0"/&gt;
                  &lt;xs:element name="credentialSalt" type="xs:base64Binary"/&gt;
                  &lt;xs:element name="integrityValue" type="xs:base64Binary"/&gt;
                &lt;/xs:all&gt;
              &lt;/xs:complexType&gt;
            &lt;/xs:element&gt;
          &lt;/xs:sequence&gt;
        &lt;/xs:complexType&gt;
      &lt;/xs:element&gt;
    &lt;/xs:all&gt;
  &lt;/xs:complexType&gt;
&lt;/xs:schema&gt;
</pre>
 *
 */
public class CredentialStore {

    /**
     * The <code>salt</code> element.
     */
    
    protected byte[] salt;
    /**
     * The schema requires salt and pbe but lets credentials be absent. Nothing in this class
     * enforces that, so each field stays null until it is set.
     */
    protected String pbe;

    /**
     * The <code>credentials</code> element.
     */
    protected Credentials credentials;

    /**
     * Gets the value of the salt property.
     * byte[]
     * This is generated in <code>CredentialStore</code>.
     * This returns the salt used by the PBE that protects credentials.
     */

    public byte[] getSalt() {
        // Returns the stored array itself, not a copy, so changing its bytes changes the store's
        // salt. Every byte[] getter in this file behaves the same way.
        return salt;
    }

    /** 
     * Gets the value of the pbe property.
     * String
     * This is generated in <code>CredentialStore</code>.
     * This returns the mechanism used by the PBE that protects credentials.
     */

    public String getPbe() {
        return pbe;
    }

    /**
     * Sets the value of the salt property.  
     * see getSalt
     */
    
    public void setSalt(byte[] value) {
        // Keeps the caller's array by reference. Later writes to that array show up here, and the
        // same holds for every byte[] setter in this file.
        this.salt = value;
    }

    /**
     * Sets the value of the pbe property.  
     * see getPbe
     */
    public void setPbe(String value) {
        this.pbe = value;
    }

    /**
     * Gets the value of the credentials property.
     */

    public Credentials getCredentials() {
        // Null until setCredentials is called. Unlike getCredentialGroup, this getter never
        // creates anything.
        return credentials;
    }

    /**
     * Sets the value of the credentials property.
     *
     * see getCredentials
     */

    public void setCredentials(Credentials value) {
        // Replaces the whole container. Lists obtained earlier from the old container's
        // getCredentialGroup no longer feed into this store.
        this.credentials = value;
    }
    
    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}credential" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    public static class Credentials {

        /**
         * Holds the credential elements in document order. The schema allows zero or more of them.
         */
        protected List<Credential> credentialGroup;

        /**
         * The <code>credential</code> group of the <code>Credentials</code> element.
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the credential property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getCredentialGroup().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Credentials.Credential }
         * 

         */
        public List<Credential> getCredentialGroup() {
            // The list is created on first access, so this getter never returns null. To callers,
            // an absent list and an empty one look the same.
            if (credentialGroup == null) {
                credentialGroup = new ArrayList<Credential>();
            }
            return this.credentialGroup;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;all>
         *         &lt;element ref="{}name1" minOccurs="0"/>
         *         &lt;element ref="{}name2" minOccurs="0"/>
         *         &lt;element ref="{}abn" minOccurs="0"/>
         *         &lt;element ref="{}legalName" minOccurs="0"/>
         *         &lt;element ref="{}personId" minOccurs="0"/>
         *         &lt;element ref="{}serialNumber" minOccurs="0"/>
         *         &lt;element ref="{}creationDate" minOccurs="0"/>
         *         &lt;element ref="{}notBefore" minOccurs="0"/>
         *         &lt;element ref="{}notAfter" minOccurs="0"/>
         *         &lt;element ref="{}sha1Fingerprint" minOccurs="0"/>
         *         &lt;element ref="{}publicCertificate"/>
         *         &lt;element ref="{}protectedPrivateKey"/>
         *         &lt;element ref="{}previousKeys"/>
         *         &lt;element ref="{}id"/>
         *         &lt;element ref="{}credentialType"/>
         *         &lt;element ref="{}credentialSalt"/>
         *         &lt;element ref="{}integrityValue"/>
         *       &lt;/all>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        public static class Credential {
        
            /**
             * The store schema requires publicCertificate, protectedPrivateKey, id, credentialSalt
             * and integrityValue, and makes the rest optional. This class itself accepts null for
             * every field. Because the schema uses xs:all, each element may appear at most once,
             * in any order.
             */
            protected String name1;
            protected String name2;
            protected String abn;
            protected String legalName;
            protected String personId;
            /**
             * BigInteger matches xs:nonNegativeInteger, which has no upper bound, so serial
             * numbers longer than 64 bits fit without overflow.
             */
            protected BigInteger serialNumber;
            /**
             * An XMLGregorianCalendar may carry no timezone. Comparing such a value with a zoned
             * one can return DatatypeConstants.INDETERMINATE rather than an ordering.
             */
            protected XMLGregorianCalendar creationDate;
            /**
             * The schema does not require notBefore to precede notAfter, and nothing here relates
             * the two values.
             */
            protected XMLGregorianCalendar notBefore;
            protected XMLGregorianCalendar notAfter;
            /**
             * Base64 in the XML, raw bytes here. A SHA-1 digest is 20 bytes, but this class does
             * not check the length.
             */
            protected byte[] sha1Fingerprint;
            protected byte[] publicCertificate;
            protected byte[] protectedPrivateKey;
            /**
             * Null when the credential has no previousKeys element. The list inside it is created
             * lazily by getPreviousKey.
             */
            protected PreviousKeys previousKeys;
            protected String id;
            protected String credentialType;
            /**
             * Per-credential salt, held separately from the store-level salt returned by getSalt.
             */
            protected byte[] credentialSalt;
            protected byte[] integrityValue;
            /**
             * Timezone text ("Z" or "+hh:mm") that notBefore and notAfter are written with.
             */
            protected String dateOffsetNotBefore;
            protected String dateOffsetNotAfter;
        
            /**
             * Gets the value of the name1 property.
             * String
             * This is generated
             */
        
            public String getName1() {
                return name1;
            }

            /**
             * Sets the value of the name1 property.  
             * see getName1
             */
            
            public void setName1(String value) {
                this.name1 = value;
            }

            /**
             * Gets the value of the name2 property.
             * String
             * This is generated
             */
        
            public String getName2() {
                return name2;
            }

            /**
             * Sets the value of the name2 property.  
             * see getName2
             */
            
            public void setName2(String value) {
                this.name2 = value;
            }

            /**
             * Gets the value of the abn property.
             * String
             * This is generated
             */
        
            public String getAbn() {
                return abn;
            }

            /**
             * Sets the value of the abn property.  
             * see getAbn
             */
            
            public void setAbn(String value) {
                this.abn = value;
            }

            /**
             * Gets the value of the legalName property.
             * String
             * This is generated
             */
        
            public String getLegalName() {
                return legalName;
            }

            /**
             * Sets the value of the legalName property.  
             * see getLegalName
             */
           
            public void setLegalName(String value) {
                this.legalName = value;
            }

            /**
             * Gets the value of the personId property.
             * String
             * This is generated
             */
        
            public String getPersonId() {
                return personId;
            }

            /**
             * Sets the value of the personId property.  
             * see getPersonId
             */
            
            public void setPersonId(String value) {
                this.personId = value;
            }

            /**
             * Gets the value of the serialNumber property.
             * BigInteger
             * This is generated
             */
        
            public BigInteger getSerialNumber() {
                return serialNumber;
            }

            /**
             * Sets the value of the serialNumber property.  
             * see getSerialNumber
             */
            
            public void setSerialNumber(BigInteger value) {
                this.serialNumber = value;
            }

            /**
             * Gets the value of the creationDate property.
             * XMLGregorianCalendar
             * This is generated
             */
        
            public XMLGregorianCalendar getCreationDate() {
                return creationDate;
            }

            /**
             * Sets the value of the creationDate property.  
             * see getCreationDate
             */
            
            public void setCreationDate(XMLGregorianCalendar value) {
                this.creationDate = value;
            }

            /**
             * Gets the value of the notBefore property.
             * XMLGregorianCalendar
             * This is generated
             */
        
            public XMLGregorianCalendar getNotBefore() {
                return notBefore;
            }

            /**
             * Sets the value of the notBefore property.  
             * see getNotBefore
             */
           
            public void setNotBefore(XMLGregorianCalendar value) {
                this.notBefore = value;
            }

            /**
             * Gets the value of the notAfter property.
             * XMLGregorianCalendar
             * This is generated
             */
        
            public XMLGregorianCalendar getNotAfter() {
                return notAfter;
            }

            /**
             * Sets the value of the notAfter property.  
             * see getNotAfter
             */
          
            public void setNotAfter(XMLGregorianCalendar value) {
                this.notAfter = value;
            }

            /**
             * Gets the value of the sha1Fingerprint property.
             * byte[]
             * This is generated
             */
        
            public byte[] getSha1Fingerprint() {
                return sha1Fingerprint;
            }

            /**
             * Sets the value of the sha1Fingerprint property.  
             * see getSha1Fingerprint
             */
          
            public void setSha1Fingerprint(byte[] value) {
                this.sha1Fingerprint = value;
            }

            /**
             * Gets the value of the publicCertificate property.
             * byte[]
             * This is generated
             */
        
            public byte[] getPublicCertificate() {
                return publicCertificate;
            }

            /**
             * Sets the value of the publicCertificate property.  
             * see getPublicCertificate
             */
           
            public void setPublicCertificate(byte[] value) {
                this.publicCertificate = value;
            }

            /**
             * Gets the value of the protectedPrivateKey property.
             * byte[]
             * This is generated
             */
        
            public byte[] getProtectedPrivateKey() {
                return protectedPrivateKey;
            }

            /**
             * Sets the value of the protectedPrivateKey property.  
             * see getProtectedPrivateKey
             */
        
            public void setProtectedPrivateKey(byte[] value) {
                this.protectedPrivateKey = value;
            }

            /**
             * Gets the value of the previousKeys property.
             * PreviousKeys
             * This is generated
             */
        
            public PreviousKeys getPreviousKeys() {
                return previousKeys;
            }

            /**
             * Sets the value of the previousKeys property.  
             * see getPreviousKeys
             */
           
            public void setPreviousKeys(PreviousKeys value) {
                // Replaces the whole container. Keys added through a list taken from the old
                // container's getPreviousKey are no longer reachable from this credential.
                this.previousKeys = value;
            }

            /**
             * Gets the value of the id property.
             * String
             * This is generated
             */
        
            public String getId() {
                return id;
            }

            /**
             * Sets the value of the id property.  
             * see getId
             */
       
            public void setId(String value) {
                this.id = value;
            }

            /**
             * Gets the value of the credentialType property.
             * String
             * This is generated
             */
        
            public String getCredentialType() {
                return credentialType;
            }

            /**
             * Sets the value of the credentialType property.  
             * see getCredentialType
             */

            public void setCredentialType(String value) {
                this.credentialType = value;
            }

            /**
             * Gets the value of the credentialSalt property.
             * byte[]
             * This is generated
             */
        
            public byte[] getCredentialSalt() {
                return credentialSalt;
            }

            /**
             * Sets the value of the credentialSalt property.  
             * see getCredentialSalt
             */
           
            public void setCredentialSalt(byte[] value) {
                this.credentialSalt = value;
            }

            /**
             * Gets the value of the integrityValue property.
             * byte[]
             * This is generated
             */
        
            public byte[] getIntegrityValue() {
                return integrityValue;
            }

            /**
             * Sets the value of the integrityValue property.  
             * see getIntegrityValue
             */
            
            public void setIntegrityValue(byte[] value) {
                this.integrityValue = value;
            }

            /**
             * <p>Java class for anonymous complex type.
             * 
             * <p>The following schema fragment specifies the expected content contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;choice minOccurs="0" maxOccurs="unbounded">
             *           &lt;element ref="{}previousKey"/>
             *         &lt;/choice>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            public static class PreviousKeys {

                /**
                 * Holds the previous keys in document order. The schema allows zero or more of
                 * them.
                 */
                protected List<PreviousKey> previousKey;

                /**
                 * The <code>previousKey</code> element  of the <code>PreviousKeys</code> element.
                 * This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object.
                 * This is why there is not a <CODE>set</CODE> method for the previousKey property.
                 * 
                 * <p>
                 * For example, to add a new item, do as follows:
                 * <pre>
                 *    getPreviousKey().add(newItem);
                 * </pre>
                 * 
                 * 
                 * <p>
                 * Objects of the following type(s) are allowed in the list
                 * {@link PreviousKeys.PreviousKey }
                 * 

                 */
            
                public List<PreviousKey> getPreviousKey() {
                    // The list is created on first access, so this getter never returns null. To
                    // callers, an absent list and an empty one look the same.
                    if (previousKey == null) {
                        previousKey = new ArrayList<PreviousKey>();
                    }
                    return this.previousKey;
                }


                /**
                 * <p>Java class for anonymous complex type.
                 * 
                 * <p>The following schema fragment specifies the expected content contained within this class.
                 * 
                 * <pre>
                 * &lt;complexType>
                 *   &lt;complexContent>
                 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
                 *       &lt;all>
                 *         &lt;element ref="{}publicCertificate"/>
                 *         &lt;element ref="{}protectedPrivateKey"/>
                 *         &lt;element ref="{}id"/>
                 *         &lt;element ref="{}integrityValue"/>
                 *         &lt;element ref="{}retainUntil"/>
                 *       &lt;/all>
                 *     &lt;/restriction>
                 *   &lt;/complexContent>
                 * &lt;/complexType>
                 * </pre>
                 * 
                 * 
                 */
                public static class PreviousKey {

                    /**
                     * The schema requires all five elements of a previous key. Here every field
                     * stays null until it is set.
                     */
                    protected byte[] publicCertificate;
                    protected byte[] protectedPrivateKey;
                    protected String id;
                    /**
                     * This integrity value belongs to this previous key and is held separately
                     * from the owning credential's integrityValue.
                     */
                    protected byte[] integrityValue;
                    /**
                     * retainUntil is an xs:string, not an xs:dateTime, so no date parsing or
                     * validation is applied to it. Readers must interpret its format themselves.
                     */
                    protected String retainUntil;

                    /**
                     * Gets the value of the publicCertificate property.
                     * byte[]
                     * This is generated
                     */
                
                    public byte[] getPublicCertificate() {
                        return publicCertificate;
                    }

                    /**
                     * Sets the value of the publicCertificate property.  
                     * see getPublicCertificate
                     */
           
                    public void setPublicCertificate(byte[] value) {
                        this.publicCertificate = value;
                    }

                    /**
                     * Gets the value of the protectedPrivateKey property.
                     * byte[]
                     * This is generated
                     */
        
                    public byte[] getProtectedPrivateKey() {
                        return protectedPrivateKey;
                    }


                    /**
                     * Sets the value of the protectedPrivateKey property.  
                     * see getProtectedPrivateKey
                     */
           
                    public void setProtectedPrivateKey(byte[] value) {
                        this.protectedPrivateKey = value;
                    }

                    /**
                     * Gets the value of the id property.
                     * String
                     * This is generated
                     */
        
                    public String getId() {
                        return id;
                    }

                    /**
                     * Sets the value of the id property.  
                     * see getId
                     */
        
                    public void setId(String value) {
                        this.id = value;
                    }

                    /**
                     * Gets the value of the integrityValue property.
                     * byte[]
                     * This is generated
                     */
        
                    public byte[] getIntegrityValue() {
                        return integrityValue;
                    }

                    /**
                     * Sets the value of the integrityValue property.  
                     * see getIntegrityValue
                     */
           
                    public void setIntegrityValue(byte[] value) {
                        this.integrityValue = value;
                    }

                    /**
                     * Gets the value of the retainUntil property.
                     * String
                     * This is generated
                     */
        
                    public String getRetainUntil() {
                        return retainUntil;
                    }

                    /**
                     * Sets the value of the retainUntil property.  
                     * see getRetainUntil
                     */
            
                    public void setRetainUntil(String value) {
                        this.retainUntil = value;
                    }

                }
            }
        }
    }
}
