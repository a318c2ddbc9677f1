/*
 * Package-private class whose getStuff method returns zero unconditionally.
 */
package au.gov.selreto.akm.utilities;

class AccessorImpl {

	protected int getStuff()
	{
		return 0;
	}
}
