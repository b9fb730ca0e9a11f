/*
 * Base type for ZIP extra-field extensions: it holds the header ID and the owning collection, and
 * by default it has a zero-length body, loads nothing, and saves nothing (it reports size 0 and
 * returns false). Subclasses override the body size and the buffer load and save methods. The
 * static createByType picks a subclass from a header ID and falls back to a custom extension that
 * keeps the raw ID. assignTo calls Dest.assign(this), so copying always runs through the
 * destination's own assign override.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.TObject;

public class TElZipEntityExtension extends TObject 
{
	protected int FExtensionType = 0;
	protected TElZipEntityExtensions FOwner = null;
	public int getBodySize()
	{
		int result = 0;
		result = 0;
		return result;
	}
	public int getExtensionType()
	{
		return FExtensionType;
	}
	public void setExtensionType(int Value) {
	}
	
	public void Destroy()
	{
		FOwner = null;
		super.Destroy();
	}
	
	// Maps an extra field header ID to its extension class; unknown IDs become custom extensions
	public static TElZipEntityExtension createByType(java.lang.Class<? extends TElZipEntityExtension> this_val, int ExtensionType)
	{
		TElZipEntityExtension result = null;
		int code = ExtensionType;
		// XOR with 0x80000000 turns this into an unsigned comparison against 1, so the test passes
		// for every nonzero ID. An ID of 0 goes straight to the custom fallback.
		if (((code ^ 0x80000000) >= 0x80000001))
		{
			int code1 = code;
			// Each test subtracts the previous offsets, so the IDs matched are cumulative: 1, 20,
			// 21, 22, 23, 21589, 22613, 28789, 30805, 30837 and 39169. For example, an ID of 20
			// fails the first test, and 20 - 1 = 19 then matches the second.
			int code2 = code - 1;
			if ((code1 == 1))
			{
				result = new TElZipEntityZip64InfoExtension();
				return result;
			}
			int code3 = code2;
			int code4 = code2 - 19;
			if ((code3 == 19))
			{
				result = new TElZipEntityCertificateStoreExtension();
				return result;
			}
			int code5 = code4;
			int code6 = code4 - 1;
			if ((code5 == 1))
			{
				result = new TElZipEntitySignatureExtension();
				return result;
			}
			int code7 = code6;
			int code8 = code6 - 1;
			if ((code7 == 1))
			{
				result = new TElZipEntityCentralDirSignatureExtension();
				return result;
			}
			int code9 = code8;
			int code10 = code8 - 1;
			if ((code9 == 1))
			{
				result = new TElZipEntityStrongEncryptionExtension();
				return result;
			}
			int code11 = code10;
			int code12 = code10 - 21566;
			if ((code11 == 21566))
			{
				result = new TElZipEntityExtendedTimestampExtension();
				return result;
			}
			int code13 = code12;
			int code14 = code12 - 1024;
			if ((code13 == 1024))
			{
				result = new TElZipEntityUnix1Extension();
				return result;
			}
			int code15 = code14;
			int code16 = code14 - 6176;
			if ((code15 == 6176))
			{
				result = new TElZipEntityUTF8FileNameExtension();
				return result;
			}
			int code17 = code16;
			int code18 = code16 - 2016;
			if ((code17 == 2016))
			{
				result = new TElZipEntityUnix2Extension();
				return result;
			}
			int code19 = code18;
			int code20 = code18 - 32;
			if ((code19 == 32))
			{
				result = new TElZipEntityUIDAndGIDExtension();
				return result;
			}
			int code21 = code20;
			int code22 = code20 - 8332;
			if ((code21 == 8332))
			{
				result = new TElZipEntityWinZipAESExtension();
				return result;
			}
		}
		// Reached for ID 0 and for any ID not matched above. The custom extension keeps the ID, so
		// it can be written back unchanged.
		result = new TElZipEntityCustomExtension();
		((TElZipEntityCustomExtension)result).setExtensionType(ExtensionType);
		return result;
	}
	
	public void assign(TElZipEntityExtension Source)
	{
		// A null Source also fails instanceof, so assigning from null throws rather than doing
		// nothing.
		if (!(Source instanceof TElZipEntityExtension))
			throw new EElZipError("Invalid type cast");
	}
	public void assignTo(TElZipEntityExtension Dest)
	{
		Dest.assign(this);
	}
	public void loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
	}
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		boolean result = false;
		Size[0] = 0;
		result = false;
		return result;
	}
	
	public TElZipEntityExtensions getOwner()
	{
		return FOwner;
	}
	public void setOwner(TElZipEntityExtensions Value) {
		FOwner = Value;
	}

}
