/*
 * Holds an encrypted private key in one of two forms, the Bouncy Castle ASN.1 structure or the JCE
 * class, so callers can encode it or read its algorithm without knowing which form they have. Each
 * constructor fills only one field and leaves the other null, and the methods pick a form by
 * testing which field is set.
 */
package au.gov.selreto.akm.cryptoOps;

import java.io.IOException;

import org.abr.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.abr.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;

/** 
 * This is a wrapper around the bouncycastle and JCE EncryptedPrivateKeyInfo objects to
 * allow them to be passed and used transparently.
 */
public class EncryptedPrivateKeyContainer
{
    EncryptedPrivateKeyInfo bc_info;
    javax.crypto.EncryptedPrivateKeyInfo jce_info;
    
    public EncryptedPrivateKeyContainer(EncryptedPrivateKeyInfo key_info)
    {
        bc_info = key_info;
    }
    
    public EncryptedPrivateKeyContainer(javax.crypto.EncryptedPrivateKeyInfo key_info)
    {
        jce_info = key_info;
    }
    
    private EncryptedPrivateKeyInfo getBCEncryptedPrivateKeyInfo()
    {
        return bc_info;
    }
    
    public javax.crypto.EncryptedPrivateKeyInfo getJCEEncryptedPrivateKeyInfo()
    {
        return jce_info;
    }
    
    public boolean isJCEKey()
    {
        if (jce_info != null)
            return true;
        
        return false;
    }
    
    public byte[] getEncoded() throws IOException
    {
        byte[] key_bytes = null;
        
        // The JCE form is checked first, and an empty container gives an IOException rather than
        // returning null bytes.
        if (jce_info != null)
            key_bytes = getJCEEncryptedPrivateKeyInfo().getEncoded();
        else if (bc_info != null)
            key_bytes = getBCEncryptedPrivateKeyInfo().getEncoded();
        else
            throw new IOException("No key is present in container");
        
        return key_bytes;
    }
    
    protected String getAlgName()
    {
        String alg_name = null;
        
        if (jce_info == null)
        {
            // For the Bouncy Castle form the name is the dotted object identifier string of the
            // encryption algorithm, not a JCE algorithm name.
            ASN1ObjectIdentifier oi = bc_info.getEncryptionAlgorithm().getAlgorithm();
            alg_name = oi.getId();
        }
        else
            alg_name = jce_info.getAlgName();
        
        return alg_name;
    }
}
