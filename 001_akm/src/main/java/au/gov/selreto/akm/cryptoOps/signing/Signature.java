/*
 * Public result of signing: the encoded bytes plus the signers used.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import java.io.IOException;
import java.util.List;

public interface Signature 
{
	public byte[] getEncoded() throws IOException;
	public List<ISigner> getSigners();
}
