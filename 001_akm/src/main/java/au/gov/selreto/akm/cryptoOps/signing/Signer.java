/*
 * Base signer whose equality is defined only by its signing credential, so two signers with equal
 * credentials compare equal whatever their keys.
 */
package au.gov.selreto.akm.cryptoOps.signing;

import au.gov.selreto.akm.cryptoOps.P7C;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public abstract class Signer implements ISigner {
	private final Logger m_logger = LoggerFactory.getLogger(Signer.class);

	/**
	 * @return The credential of the signing authority on whose behalf the signing is performed.
	 */
	public abstract P7C getSigningCredential();
	
	  @Override
	  public boolean equals(Object other)
    {
      if (this == other)
        return true;
      if (other == null || !(other instanceof Signer))
        return false;
      if (other instanceof Signer)
      {
        Signer otherSigner = (Signer) other;  
        // Delegates to the credential's equals; this side's credential must be non-null, or the
        // call throws NullPointerException.
        return getSigningCredential().equals(otherSigner.getSigningCredential());
      }
      return false;
    }
}
