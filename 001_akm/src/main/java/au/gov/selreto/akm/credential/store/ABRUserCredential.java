/*
 * Presents a user credential's shared metadata under person-oriented names: given names come from
 * Name1, family name from Name2, and the person ID from the same metadata. The keystore serializer
 * builds it for each stored credential of type U.
 */
package au.gov.selreto.akm.credential.store;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class ABRUserCredential extends ABRCredential {

    private final Logger m_logger = LoggerFactory.getLogger(ABRUserCredential.class);

    private static final long serialVersionUID = 1L;

    ABRUserCredential(ABRCredentialImpl d) {
        super(d);
    }

    public String getGivenNames() {
        return getMetaData().getName1();
    }

    public String getFamilyName() {
        return getMetaData().getName2();
    }

    @Override
    public String getPersonID() {
        return getMetaData().getPersonID();
    }

}
