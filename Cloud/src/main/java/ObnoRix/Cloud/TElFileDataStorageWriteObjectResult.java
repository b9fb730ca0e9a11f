/*
 * Exposes the ETag of a written object, returning FETag as is; it is null until set.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.TObject;

public class TElFileDataStorageWriteObjectResult extends TObject
{
	public byte[] getETag()
	{
		byte[] result = new byte[0];
		result = FETag;
		return result;
	}

	protected byte[] FETag;
}
