/*
 * Handles a length-prefixed block of extension data: a 4-byte size followed by that many bytes,
 * which TElZipEntityExtensions parses and serializes. Reading happens in two phases. load first
 * requests only the 4-byte prefix; dataAvailable then reads the size and grows FBytesNeeded so the
 * base keeps collecting until prefix and payload are both in. At that point bodyLoaded copies the
 * payload out and hands it to FExtensions. save serializes FExtensions, puts its length in front,
 * writes the whole spool and clears it.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipArchiveExtraData extends TElZipEntity 
{
	protected TElZipEntityExtensions FExtensions = new TElZipEntityExtensions();

	public int getBodySize() 
	{
		int result = 0;
		result = (FExtensions.getBodySize() + 4);
		return result;
	}

	protected void bodyLoaded() 
	{
		byte[] Buf = null; int Size = 0;
		Buf = SBUtils.emptyArray();

		// Size is the prefix that dataAvailable has already range-checked, and the payload starts
		// right after it at offset 4.
		Size = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
		{
			byte[][] bufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufRef, 0);
			bufRef[0] = Buf;
			SBUtils.setLength(bufRef, Size);
			Buf = bufRef[0];
		}
		SBUtils.sbMove(super.FInputSpool, 4, Buf, 0, Size);
		FExtensions.setSize32Bit(true);
		FExtensions.loadFromBuffer(Buf, 0, Size);
		{
			byte[][] releaseRef = new byte[1][];
			system.fpc_initialize_array_dynarr(releaseRef, 0);
			releaseRef[0] = Buf;
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
		}
		super.bodyLoaded();
		return;
	}

	public void Destroy() 
	{
		{
			Object[] objRef = new Object[1];
			objRef[0] = FExtensions;
			SBUtils.freeAndNil(objRef);
			FExtensions = (TElZipEntityExtensions)objRef[0];
		}
		super.Destroy();
	}

	public void assign(TElZipEntity Source) 
	{
		super.assign(Source);
		if(!(Source instanceof TElZipArchiveExtraData))
			throw new EElZipError("Invalid type cast");
		FExtensions.assign(((TElZipArchiveExtraData)Source).FExtensions);
		return;
	}

	public void assignTo(TElZipEntity Dest) 
	{
		if(!(Dest instanceof TElZipArchiveExtraData))
			throw new EElZipError("Invalid type cast");
		((TElZipArchiveExtraData)Dest).assign(this);
		return;
	}

	public void load(TObject UserData) 
	{
		super.load(UserData);
		super.FBytesNeeded = 4;
	}

	public void save(TObject UserData) 
	{
		byte[] Buf = null;
		Buf = SBUtils.emptyArray();

		Buf = FExtensions.save();
		{
			byte[][] resizeRef = new byte[1][];
			system.fpc_initialize_array_dynarr(resizeRef, 0);
			resizeRef[0] = super.FInputSpool;
			// The spool length is the payload length plus 4; a null Buf counts as 0, which leaves
			// only a 4-byte prefix holding zero.
			SBUtils.setLength(resizeRef, (Buf != null ? Buf.length : 0) + 4);
			super.FInputSpool = resizeRef[0];
		}
		{
			byte[][] sizeRef = new byte[1][];
			system.fpc_initialize_array_dynarr(sizeRef, 0);
			sizeRef[0] = super.FInputSpool;
			SBZipUtils.uint32ToBuffer(sizeRef, 0, Buf != null ? Buf.length : 0);
			super.FInputSpool = sizeRef[0];
		}
		SBUtils.sbMove(Buf, 0, super.FInputSpool, 4, Buf != null ? Buf.length : 0);
		{
			byte[] spool = super.FInputSpool;
			byte[] spoolLen = super.FInputSpool;
			this.doWrite(spool, 0, spoolLen != null ? spoolLen.length : 0);
		}
		{
			byte[][] clearRef = new byte[1][];
			system.fpc_initialize_array_dynarr(clearRef, 0);
			clearRef[0] = super.FInputSpool;
			SBUtils.setLength(clearRef, 0);
			super.FInputSpool = clearRef[0];
		}
		{
			byte[][] bufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufRef, 0);
			bufRef[0] = Buf;
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
		return;
	}

	public void dataAvailable() 
	{
		super.dataAvailable();
		if(this.FBytesNeeded == this.FDataInSpool)
		{
			// This only holds the first time the prefix arrives, because after growth FBytesNeeded
			// is 4 + Size and the size is not read again. For example, a stored size of 10 raises
			// the need to 14, and bodyLoaded runs once 14 bytes are spooled.
			if(super.FBytesNeeded == 4)
			{
				int Size = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
				// unsigned comparison: the stored size is greater than zero
				if((Size ^ 0x80000000) > Integer.MIN_VALUE)
				{
					// Size < 0 means the unsigned value is at least 2^31, and the second test
					// keeps 4 + Size within int range; either case fails with EElZipError.
					if((Size < 0) || (Size > Integer.MAX_VALUE - super.FBytesNeeded))
						throw new EElZipError("Invalid archive extra data size");
					super.FBytesNeeded += Size;
				}
			}
			// With a stored size of zero the need stays at 4, so bodyLoaded runs at once with an
			// empty payload.
			if(this.FDataInSpool == this.FBytesNeeded)
				bodyLoaded();
		}
	}

	public TElZipEntityExtensions getExtensions() 
	{
		TElZipEntityExtensions result = null;
		result = FExtensions;
		return result;
	}

}
