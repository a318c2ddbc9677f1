/*
 * Lists the supported signature container formats; CMS is the only one.
 */
package au.gov.selreto.akm.cryptoOps.signing;

enum PackagingFormat 
{
	CMS;
}
