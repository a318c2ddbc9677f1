/*
 * Memberless marker type that lets signer lists hold any signer implementation.
 */
package au.gov.selreto.akm.cryptoOps.signing;

interface ISigner 
{
	
}
