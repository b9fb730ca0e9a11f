/*
 * Mirrors the PKCS#11 slot information record as a TElDynStruct laid out by the alignment, pointer
 * size and long-int size given at construction. It holds a 64-byte slot description, a 32-byte
 * manufacturer ID, flags, and hardware and firmware versions. Serialization and deserialization
 * visit the fields in the same order, with the two byte arrays first. The three-argument
 * constructor creates the version structs and the sized arrays, and Destroy frees them.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import org.freepascal.rtl.system;

public class TPKCS11SlotInfo extends TElDynStruct 
{
	public byte[] slotDescription;
	public byte[] manufacturerID;
	public int flags;
	public TPKCS11Version hardwareVersion;
	public TPKCS11Version firmwareVersion;

	protected void doSerialize()
	{
		this.writeArray(slotDescription);
		this.writeArray(manufacturerID);
		// Masks flags to an unsigned 32-bit value, so a set top bit, 0x80000000, is written as
		// 2147483648.
		this.writeLongInt(flags & 0xffffffffL);
		this.writeStruct(hardwareVersion);
		this.writeStruct(firmwareVersion);
	}
	
	protected void doDeserialize()
	{
		// The read lengths 64 and 32 must match the sizes set in the constructor and the field
		// order used by doSerialize.
		slotDescription = this.readArray(64);
		manufacturerID = this.readArray(32);
		flags = (int)this.readLongInt();
		// Both version structs are filled in place, so they must already exist from the
		// three-argument constructor.
		this.readStruct(hardwareVersion);
		this.readStruct(firmwareVersion);
	}

	public TPKCS11SlotInfo(int Alignment, int PointerSize, int LongIntSize)
	{
		super(Alignment, PointerSize, LongIntSize);
		hardwareVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
		firmwareVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
		// Each single-element holder lets setLength replace the array reference, which is then
		// copied back to the field.
		byte[][] slotDescriptionRef = new byte[1][];
		system.fpc_initialize_array_dynarr(slotDescriptionRef, 0);
		byte[][] slotDescription = slotDescriptionRef;
		slotDescription[0] = this.slotDescription;
		SBUtils.setLength(slotDescription, 64);
		this.slotDescription = slotDescription[0];
		byte[][] manufacturerIDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(manufacturerIDRef, 0);
		byte[][] manufacturerID = manufacturerIDRef;
		manufacturerID[0] = this.manufacturerID;
		SBUtils.setLength(manufacturerID, 32);
		this.manufacturerID = manufacturerID[0];
		flags = 0;
		super.FMaxFieldLength = LongIntSize;
	}
	
	@Override
	public void Destroy()
	{
		Object[] FTmp0 = new Object[1];
		FTmp0[0] = hardwareVersion;
		SBUtils.freeAndNil(FTmp0);
		hardwareVersion = (TPKCS11Version) FTmp0[0];
		Object[] FTmp1 = new Object[1];
		FTmp1[0] = firmwareVersion;
		SBUtils.freeAndNil(FTmp1);
		firmwareVersion = (TPKCS11Version) FTmp1[0];
		// Wraps both arrays in holders so releaseArrays can reset them, then copies the results
		// back before the base Destroy runs.
		byte[][] slotDescriptionRef = new byte[1][];
		system.fpc_initialize_array_dynarr(slotDescriptionRef, 0);
		byte[][] rarr = slotDescriptionRef;
		rarr[0] = this.slotDescription;
		byte[][] manufacturerIDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(manufacturerIDRef, 0);
		byte[][] rarr1 = manufacturerIDRef;
		rarr1[0] = this.manufacturerID;
		SBUtils.releaseArrays(rarr, rarr1);
		this.slotDescription = rarr[0];
		this.manufacturerID = rarr1[0];
		super.Destroy();
	}

	/**
	 * Leaves the version structs and arrays null; doDeserialize needs the three-argument
	 * constructor.
	 */
	public TPKCS11SlotInfo()
	{
	}

	
}
