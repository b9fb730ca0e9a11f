/*
 * Bundles a URL string and a LastIndex integer as two public fields with no accessors.
 */
package ObnoRix.DAVServer;

import org.freepascal.rtl.TObject;

public class TElWebDAVFindMemoryLockHandle extends TObject
{
	
	public String URL;
	public int LastIndex;
}
