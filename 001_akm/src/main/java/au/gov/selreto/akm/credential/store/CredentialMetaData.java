/*
 * Holds the record kept beside a key store alias: owner names, ABN, organisation name, person id,
 * creation date, fingerprint, integrity value, credential type, protection salt, serial number and
 * validity window. Values are set once through the constructor, with null for anything not yet
 * known. Only the integrity value can be replaced later, and the salt is created on first read if
 * none was supplied. Getters for the arrays and the creation date hand out copies, and clone
 * builds a record with fresh arrays. equals compares the identity and content fields, but not the
 * serial number or the validity dates.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

//===================================================================================================================================
// CredentialMetaData - package level access only.
//
// JKS KeyStore simply uses one String to represent the credential alias.
//
// Here we keep, next to the alias, the owner details of the credential
// (name1, name2, abn, organisation name, person id) together with the
// creation date, fingerprint, integrity value, protection salt, serial
// number and validity dates.
// Some of these may not be available at the time the call is made,
// in which case a null is supplied.
//-------------------------------------------------------------------------------------------------------------------------------

class CredentialMetaData extends Object {

    /**
     * Only getProtectionSalt writes to this logger, when it has to generate a salt.
     */
    private final Logger m_logger = LoggerFactory.getLogger(CredentialMetaData.class);

    private String m_alias = null;
    private String m_name1 = null;
    private String m_name2 = null;
    private String m_organisationABN = null;
    private String m_organisationLegalName = null;
    private String m_personID = null;
    private Date m_creationDate = null;
    private byte[] m_sha1Fingerprint = null;
    private byte[] m_integrityValue = null;
    /**
     * The empty default is always overwritten by the constructor, including with null if the
     * caller passes null.
     */
    private String m_credentialType = "";
    private byte[] m_protectionSalt = null;
    private BigInteger m_serialNumber = null;
    private Date m_notBeforeDate = null;
    private Date m_notAfterDate = null;

    /**
     * Every argument is stored by reference with no copying. A caller that later changes a passed
     * array or Date changes this record too.
     */
    CredentialMetaData(
        String alias,
        String name1,
        String name2,
        String orga_ABN,
        String orga_Name,
        String personID,
        Date creationDate,
        byte[] sha1Fingerprint,
        byte[] integrity,
        String credentialType,
        byte[] protectionSalt,
        BigInteger serialNumber,
        Date notBeforeDate,
        Date notAfterDate
    ) {
        super();
        m_alias = alias;
        m_name1 = name1;
        m_name2 = name2;
        m_organisationABN = orga_ABN;
        m_organisationLegalName = orga_Name;
        m_personID = personID;
        m_creationDate = creationDate;
        m_sha1Fingerprint = sha1Fingerprint;
        m_integrityValue = integrity;
        m_credentialType = credentialType;
        m_protectionSalt = protectionSalt;
        m_serialNumber = serialNumber;
        m_notBeforeDate = notBeforeDate;
        m_notAfterDate = notAfterDate;
    }

    String getAlias() { return m_alias; }

    String getName1() { return m_name1; }

    String getName2() { return m_name2; }

    String getOrganisationABN() { return m_organisationABN; }

    String getOrganisationLegalName() { return m_organisationLegalName; }

    String getPersonID() { return m_personID; }

    /**
     * A clone is returned, so a caller can change the result without touching the stored date. A
     * null date stays null.
     */
    Date getCreationDate() { return m_creationDate == null ? null : (Date)m_creationDate.clone(); }

    byte[] getSha1Fingerprint() { return m_sha1Fingerprint == null ? null : m_sha1Fingerprint.clone(); }

    byte[] getIntegrityValue() { return m_integrityValue == null ? null : m_integrityValue.clone(); }

    /**
     * The given array is stored as is, not copied. getIntegrityValue still returns copies of it
     * afterwards.
     */
    void setIntegrityValue(byte[] value) { m_integrityValue = value; }

    String getCredentialType() { return m_credentialType; }

    /**
     * When no salt was supplied, 20 random bytes are drawn from SecureRandom and kept in the
     * field. Later calls, clone and equals then all see that same salt. Because of this, calling
     * the getter can change equals against a record whose salt is still null.
     */
    byte[] getProtectionSalt() {
        if (m_protectionSalt == null) {
            LoggingUtilities.log(
                LoggingUtilities.Level.INFO,
                m_logger, "No salt set, generating a new one");

            m_protectionSalt = new byte[20];
            new SecureRandom().nextBytes(m_protectionSalt);
        }
        // Callers receive a copy, so the stored salt cannot be changed through the result.
        return m_protectionSalt.clone();
    }

    BigInteger getSerialNumber() { return m_serialNumber; }

    /**
     * Unlike getCreationDate, both validity getters return the stored Date itself.
     */
    Date getNotBeforeDate() { return m_notBeforeDate; }

    Date getNotAfterDate() { return m_notAfterDate; }

    @Override
    protected CredentialMetaData clone() {
        // Actually deep copy with re-instantiation of
        // arrays - given the array can be changed
        // underneath the object and its integrity MAC
        // has to be maintained in persistence
        // we need a copy mechanism.

        byte[] copy_sha1Fingerprint = getSha1Fingerprint();

        byte[] copy_integrityValue = getIntegrityValue();

        byte[] copy_protectionSalt = null;
        if (m_protectionSalt != null) {
            copy_protectionSalt = new byte[m_protectionSalt.length];
            System.arraycopy(m_protectionSalt, 0, copy_protectionSalt, 0, m_protectionSalt.length);
        }

        return new CredentialMetaData(
            m_alias,
            m_name1,
            m_name2,
            m_organisationABN,
            m_organisationLegalName,
            m_personID,
            getCreationDate(),
            copy_sha1Fingerprint,
            copy_integrityValue,
            m_credentialType,
            copy_protectionSalt,
            m_serialNumber,
            m_notBeforeDate,
            m_notAfterDate
        );
    }

    @Override
    public boolean equals(Object other) {
        if ( (other==null) || !(other instanceof CredentialMetaData)) {
            return false;
        }

        boolean saltEquals = false;
        CredentialMetaData od = (CredentialMetaData)other;

        if (m_protectionSalt == null) {
            saltEquals = (od.m_protectionSalt == null);
        }
        else {
            saltEquals = Arrays.equals(m_protectionSalt, od.m_protectionSalt);
        }

        return (
            (Objects.equals(m_alias, od.m_alias)) &&
            (Objects.equals(m_name1, od.m_name1)) &&
            (Objects.equals(m_name2, od.m_name2)) &&
            (Objects.equals(m_organisationABN, od.m_organisationABN)) &&
            (Objects.equals(m_organisationLegalName, od.m_organisationLegalName)) &&
            (Objects.equals(m_personID, od.m_personID)) &&
            (Objects.equals(m_creationDate, od.m_creationDate)) &&
            (Arrays.equals(m_sha1Fingerprint, od.m_sha1Fingerprint)) &&
            (Arrays.equals(m_integrityValue, od.m_integrityValue)) &&
            (Objects.equals(m_credentialType, od.m_credentialType)) &&
            saltEquals
        );
    }

}
