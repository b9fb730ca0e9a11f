/*
 * Holds one access-control entry: type, flags and mask as plain integers, and the principal as raw
 * bytes. getWho and setWho pass the array reference itself, not a copy. Destroy releases the byte
 * array before the base class is torn down.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TSBSftpACE extends TObject
{
	int FACEType;
	int FACEFlags;
	int FACEMask;
	byte[] FWho;
	@Override public void Destroy()
	{
		byte[][] WhoRef = new byte[][] { FWho };
		SBUtils.releaseArray(WhoRef);
		FWho = WhoRef[0];
		super.Destroy();
	}
	public int getACEType()
	{
		int result = 0;
		result = FACEType;
		return result;
	}
	public void setACEType(int Value)
	{
		FACEType = Value;
	}
	public int getACEFlags()
	{
		int result = 0;
		result = FACEFlags;
		return result;
	}
	public void setACEFlags(int Value)
	{
		FACEFlags = Value;
	}
	public int getACEMask()
	{
		int result = 0;
		result = FACEMask;
		return result;
	}
	public void setACEMask(int Value)
	{
		FACEMask = Value;
	}
	public byte[] getWho()
	{
		byte[] result = new byte[0];
		result = FWho;
		return result;
	}
	public void setWho(byte[] Value)
	{
		FWho = Value;
	}
}
