/*
 * Holds the WinZip AES extension fields and moves them between objects and a fixed 7-byte body.
 * The body is laid out as version (offsets 0-1), vendor (2-3), one key-strength byte (4) and
 * actual compression method (5-6). loadFromBuffer checks each field as it reads it and throws
 * EElZipError on the first bad one; saveToBuffer writes the fields unchecked.
 */
package ObnoRix.ZIP;

/**
 * Represents the WinZip AES extension holding the version, vendor, key strength
 * and actual compression method code.
 * 
 */

public class TElZipEntityWinZipAESExtension extends TElZipEntityExtension {
	protected int FVersion;

	protected int FVendor;

	protected byte FKeyStrength;

	protected int FActualCompressionMethod;

	@Override
	public int getBodySize() {
		int result;
		result = 7;
		return result;
	}

	public TElZipEntityWinZipAESExtension() {
		super();
		// Extension type tag kept by the base class; the defaults give version 2, the one vendor
		// value loadFromBuffer accepts, key strength 1 and method 0.
		this.FExtensionType = 0x9901;
		this.FVersion = 2;
		// vendor id "AE"
		this.FVendor = 0x4541;
		this.FKeyStrength = 0x01;
		this.FActualCompressionMethod = 0;
	}

	@Override
	public void assign(TElZipEntityExtension Source) {
		// Base fields are copied before the type check, so a mismatched Source has already
		// overwritten them when the error is thrown.
		super.assign(Source);
		if (!(Source instanceof TElZipEntityWinZipAESExtension))
			throw new EElZipError("Invalid type cast");
		this.FVersion = ((TElZipEntityWinZipAESExtension) (Source)).FVersion;
		this.FVendor = ((TElZipEntityWinZipAESExtension) (Source)).FVendor;
		this.FKeyStrength = ((TElZipEntityWinZipAESExtension) (Source)).FKeyStrength;
		this.FActualCompressionMethod = ((TElZipEntityWinZipAESExtension) (Source)).FActualCompressionMethod;
	}

	@Override
	public void loadFromBuffer(byte[] Buffer, int Index, int Size) {
		// Only a lower bound: a longer body is accepted and its bytes past 7 are ignored.
		if (!(Size >= 7))
			throw new EElZipError("Extensions parsing error");
		this.FVersion = SBZipUtils.bufferToUINT16(Buffer, Index);
		switch (this.FVersion) {
			case 1:
			case 2: {
				break;
			}
			default: {
				throw new EElZipError("Extensions parsing error");
			}
		}
		this.FVendor = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
		if (!(this.FVendor == 0x4541))
			throw new EElZipError("Extensions parsing error");
		this.FKeyStrength = Buffer[Index + 4];
		// Masking reads the byte unsigned, so 0x80 becomes 128 and is rejected, while 0 through 3
		// pass.
		if (!((this.FKeyStrength & 0xFF) <= 3))
			throw new EElZipError("Extensions parsing error");
		this.FActualCompressionMethod = SBZipUtils.bufferToUINT16(Buffer, Index + 5);
	}

	@Override
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size) {
		boolean result;
		// Size[0] holds the room available on entry and the body length on return on both paths,
		// so a false result tells the caller how much room to make.
		if (this.getBodySize() <= Size[0]) {
			SBZipUtils.uint16ToBuffer(Buffer, Index, this.FVersion);
			SBZipUtils.uint16ToBuffer(Buffer, Index + 2, this.FVendor);

			Buffer[0][Index + 4] = this.FKeyStrength;

			SBZipUtils.uint16ToBuffer(Buffer, Index + 5, this.FActualCompressionMethod);
			Size[0] = 7;
			result = true;
		} else {
			result = false;
			Size[0] = this.getBodySize();
		}
		return result;
	}

	public int getVersion() {
		int result;
		result = this.FVersion;
		return result;
	}

	public void setVersion(int value) {
		this.FVersion = value;
	}

	public int getVendor() {
		int result;
		result = this.FVendor;
		return result;
	}

	public void setVendor(int value) {
		this.FVendor = value;
	}

	public byte getKeyStrength() {
		byte result;
		result = this.FKeyStrength;
		return result;
	}

	public void setKeyStrength(byte value) {
		this.FKeyStrength = value;
	}

	public int getActualCompressionMethod() {
		int result;
		result = this.FActualCompressionMethod;
		return result;
	}

	public void setActualCompressionMethod(int value) {
		this.FActualCompressionMethod = value;
	}

}
