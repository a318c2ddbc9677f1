package au.gov.selreto.akm.credential.xsd.sbrcredentialstore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CredentialStore {

	protected byte[] salt;
	protected String pbe;
	
	protected Credentials credentials;

	/**
	 * Gets the value of the salt property.
	 * 
	 * @return
	 *     possible object is
	 *     byte[]
	 */
	public byte[] getSalt() {
		return salt;
	}

	/**
	 * Gets the value of the pbe property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPbe() {
		return pbe;
	}

	/**
	 * Sets the value of the salt property.
	 * 
	 * @param value
	 *     allowed object is
	 *     byte[]
	 */
	public void setSalt(byte[] value) {
		this.salt = value;
	}

	/**
	 * Sets the value of the pbe property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPbe(String value) {
		this.pbe = value;
	}

	/**
	 * Gets the value of the credentials property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Credentials }
	 *     
	 */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Sets the value of the credentials property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Credentials }
	 *     
	 */
	public void setCredentials(Credentials value) {
		this.credentials = value;
	}


	public static class Credentials {

		protected List<Credential> credentialGroup;

		/**
		 * Gets the value of the credentialGroup property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside this object.
		 * This is why there is not a <CODE>set</CODE> method for the credentialGroup property.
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
		 * {@link Credential }
		 * 
		 * 
		 */
		public List<Credential> getCredentialGroup() {
			if (credentialGroup == null) {
				credentialGroup = new ArrayList<Credential>();
			}
			return this.credentialGroup;
		}

	
		public static class Credential {

			protected String name1;
			protected String name2;
			protected String abn;
			protected String legalName;
			protected String personId;
			protected BigInteger serialNumber;
			protected Date creationDate;
			protected Date notBefore;
			protected Date notAfter;
			protected byte[] sha1Fingerprint;
			protected byte[] publicCertificate;
			protected byte[] protectedPrivateKey;
			protected PreviousKeys previousKeys;
			protected String id;
			protected String credentialType;
			protected byte[] credentialSalt;
			protected byte[] integrityValue;
			protected String dateOffsetNotBefore;
			protected String dateOffsetNotAfter;
			
			/**
			 * @return the dateOffsetNotBefore
			 */
			public String getDateOffsetNotBefore() {
				return dateOffsetNotBefore;
			}

			/**
			 * @param dateOffsetNotBefore the dateOffsetNotBefore to set
			 */
			public void setDateOffsetNotBefore(String dateOffsetNotBefore) {
				this.dateOffsetNotBefore = dateOffsetNotBefore;
			}

			/**
			 * @return the dateOffsetNotAfter
			 */
			public String getDateOffsetNotAfter() {
				return dateOffsetNotAfter;
			}

			/**
			 * @param dateOffsetNotAfter the dateOffsetNotAfter to set
			 */
			public void setDateOffsetNotAfter(String dateOffsetNotAfter) {
				this.dateOffsetNotAfter = dateOffsetNotAfter;
			}

			/**
			 * Gets the value of the name1 property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link String }
			 *     
			 */
			public String getName1() {
				return name1;
			}

			/**
			 * Sets the value of the name1 property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link String }
			 *     
			 */
			public void setName1(String value) {
				this.name1 = value;
			}

			/**
			 * Gets the value of the name2 property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link String }
			 *     
			 */
			public String getName2() {
				return name2;
			}

			/**
			 * Sets the value of the name2 property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link String }
			 *     
			 */
			public void setName2(String value) {
				this.name2 = value;
			}

			/**
			 * Gets the value of the abn property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link String }
			 *     
			 */
			public String getAbn() {
				return abn;
			}

			/**
			 * Sets the value of the abn property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link String }
			 *     
			 */
			public void setAbn(String value) {
				this.abn = value;
			}

			/**
			 * Gets the value of the legalName property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link String }
			 *     
			 */
			public String getLegalName() {
				return legalName;
			}

			/**
			 * Sets the value of the legalName property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link String }
			 *     
			 */
			public void setLegalName(String value) {
				this.legalName = value;
			}

			/**
			 * Gets the value of the personId property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link String }
			 *     
			 */
			public String getPersonId() {
				return personId;
			}

			/**
			 * Sets the value of the personId property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link String }
			 *     
			 */
			public void setPersonId(String value) {
				this.personId = value;
			}

			/**
			 * Gets the value of the serialNumber property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link BigInteger }
			 *     
			 */
			public BigInteger getSerialNumber() {
				return serialNumber;
			}

			/**
			 * Sets the value of the serialNumber property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link BigInteger }
			 *     
			 */
			public void setSerialNumber(BigInteger value) {
				this.serialNumber = value;
			}

			/**
			 * Gets the value of the creationDate property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link Date }
			 *     
			 */
			public Date getCreationDate() {
				return creationDate;
			}

			/**
			 * Sets the value of the creationDate property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link Date }
			 *     
			 */
			public void setCreationDate(Date value) {
				this.creationDate = value;
			}

			/**
			 * Gets the value of the notBefore property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link Date }
			 *     
			 */
			public Date getNotBefore() {
				return notBefore;
			}

			/**
			 * Sets the value of the notBefore property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link Date }
			 *     
			 */
			public void setNotBefore(Date value) {
				this.notBefore = value;
			}

			/**
			 * Gets the value of the notAfter property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link Date }
			 *     
			 */
			public Date getNotAfter() {
				return notAfter;
			}

			/**
			 * Sets the value of the notAfter property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link Date }
			 *     
			 */
			public void setNotAfter(Date value) {
				this.notAfter = value;
			}

			/**
			 * Gets the value of the sha1Fingerprint property.
			 * 
			 * @return
			 *     possible object is
			 *     byte[]
			 */
			public byte[] getSha1Fingerprint() {
				return sha1Fingerprint;
			}

			/**
			 * Sets the value of the sha1Fingerprint property.
			 * 
			 * @param value
			 *     allowed object is
			 *     byte[]
			 */
			public void setSha1Fingerprint(byte[] value) {
				this.sha1Fingerprint = value;
			}

			/**
			 * Gets the value of the publicCertificate property.
			 * 
			 * @return
			 *     possible object is
			 *     byte[]
			 */
			public byte[] getPublicCertificate() {
				return publicCertificate;
			}

			/**
			 * Sets the value of the publicCertificate property.
			 * 
			 * @param value
			 *     allowed object is
			 *     byte[]
			 */
			public void setPublicCertificate(byte[] value) {
				this.publicCertificate = value;
			}

			/**
			 * Gets the value of the protectedPrivateKey property.
			 * 
			 * @return
			 *     possible object is
			 *     byte[]
			 */
			public byte[] getProtectedPrivateKey() {
				return protectedPrivateKey;
			}

			/**
			 * Sets the value of the protectedPrivateKey property.
			 * 
			 * @param value
			 *     allowed object is
			 *     byte[]
			 */
			public void setProtectedPrivateKey(byte[] value) {
				this.protectedPrivateKey = value;
			}

			/**
			 * Gets the value of the previousKeys property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link PreviousKeys }
			 *     
			 */
			public PreviousKeys getPreviousKeys() {
				return previousKeys;
			}

			/**
			 * Sets the value of the previousKeys property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link PreviousKeys }
			 *     
			 */
			public void setPreviousKeys(PreviousKeys value) {
				this.previousKeys = value;
			}

			/**
			 * Gets the value of the id property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link String }
			 *     
			 */
			public String getId() {
				return id;
			}

			/**
			 * Sets the value of the id property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link String }
			 *     
			 */
			public void setId(String value) {
				this.id = value;
			}

			/**
			 * Gets the value of the credentialType property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link String }
			 *     
			 */
			public String getCredentialType() {
				return credentialType;
			}

			/**
			 * Sets the value of the credentialType property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link String }
			 *     
			 */
			public void setCredentialType(String value) {
				this.credentialType = value;
			}

			/**
			 * Gets the value of the credentialSalt property.
			 * 
			 * @return
			 *     possible object is
			 *     byte[]
			 */
			public byte[] getCredentialSalt() {
				return credentialSalt;
			}

			/**
			 * Sets the value of the credentialSalt property.
			 * 
			 * @param value
			 *     allowed object is
			 *     byte[]
			 */
			public void setCredentialSalt(byte[] value) {
				this.credentialSalt = value;
			}

			/**
			 * Gets the value of the integrityValue property.
			 * 
			 * @return
			 *     possible object is
			 *     byte[]
			 */
			public byte[] getIntegrityValue() {
				return integrityValue;
			}

			/**
			 * Sets the value of the integrityValue property.
			 * 
			 * @param value
			 *     allowed object is
			 *     byte[]
			 */
			public void setIntegrityValue(byte[] value) {
				this.integrityValue = value;
			}


			public static class PreviousKeys {

				protected List<PreviousKey> previousKey;

				public List<PreviousKey> getPreviousKey() {
					if (previousKey == null) {
						previousKey = new ArrayList<PreviousKey>();
					}
					return this.previousKey;
				}


				public static class PreviousKey {

					protected byte[] publicCertificate;
					protected byte[] protectedPrivateKey;
					protected String id;
					protected byte[] integrityValue;
					protected String retainUntil;

					/**
					 * Gets the value of the publicCertificate property.
					 * 
					 * @return
					 *     possible object is
					 *     byte[]
					 */
					public byte[] getPublicCertificate() {
						return publicCertificate;
					}

					/**
					 * Sets the value of the publicCertificate property.
					 * 
					 * @param value
					 *     allowed object is
					 *     byte[]
					 */
					public void setPublicCertificate(byte[] value) {
						this.publicCertificate = value;
					}

					/**
					 * Gets the value of the protectedPrivateKey property.
					 * 
					 * @return
					 *     possible object is
					 *     byte[]
					 */
					public byte[] getProtectedPrivateKey() {
						return protectedPrivateKey;
					}

					/**
					 * Sets the value of the protectedPrivateKey property.
					 * 
					 * @param value
					 *     allowed object is
					 *     byte[]
					 */
					public void setProtectedPrivateKey(byte[] value) {
						this.protectedPrivateKey = value;
					}

					/**
					 * Gets the value of the id property.
					 * 
					 * @return
					 *     possible object is
					 *     {@link String }
					 *     
					 */
					public String getId() {
						return id;
					}

					/**
					 * Sets the value of the id property.
					 * 
					 * @param value
					 *     allowed object is
					 *     {@link String }
					 *     
					 */
					public void setId(String value) {
						this.id = value;
					}

					/**
					 * Gets the value of the integrityValue property.
					 * 
					 * @return
					 *     possible object is
					 *     byte[]
					 */
					public byte[] getIntegrityValue() {
						return integrityValue;
					}

					/**
					 * Sets the value of the integrityValue property.
					 * 
					 * @param value
					 *     allowed object is
					 *     byte[]
					 */
					public void setIntegrityValue(byte[] value) {
						this.integrityValue = value;
					}

					/**
					 * Gets the value of the retainUntil property.
					 * 
					 * @return
					 *     possible object is
					 *     {@link String }
					 *     
					 */
					public String getRetainUntil() {
						return retainUntil;
					}

					/**
					 * Sets the value of the retainUntil property.
					 * 
					 * @param value
					 *     allowed object is
					 *     {@link String }
					 *     
					 */
					public void setRetainUntil(String value) {
						this.retainUntil = value;
					}

				}

			}

		}

	}

}
