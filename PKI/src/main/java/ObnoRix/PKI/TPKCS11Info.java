/*
 * Mirrors the PKCS#11 library information record as a TElDynStruct whose layout follows the
 * alignment, pointer size and long-int size passed in. The record holds two version structs, a
 * 32-byte manufacturer ID, flags and a 32-byte description. doSerialize and doDeserialize visit
 * the fields in the same order, so both must change together. The three-argument constructor
 * allocates the nested structs and arrays, and Destroy releases them.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import org.freepascal.rtl.system;

public class TPKCS11Info extends TElDynStruct 
{
	public TPKCS11Version cryptokiVersion;
	public byte[] manufacturerID;
	public int flags;
	public byte[] libraryDescription;
	public TPKCS11Version libraryVersion;

	protected void doSerialize()
	{
		this.writeStruct(cryptokiVersion);
		this.writeArray(manufacturerID);
		// Widens flags as an unsigned 32-bit value; for example, -1 is written as 4294967295, and
		// the int cast on reading restores -1.
		this.writeLongInt(flags & 0xffffffffL);
		this.writeArray(libraryDescription);
		this.writeStruct(libraryVersion);
	}
	
	protected void doDeserialize()
	{
		// readStruct fills the existing version object in place, so cryptokiVersion must already
		// have been created.
		this.readStruct(cryptokiVersion);
		// Reads exactly 32 bytes, which must match the size the constructor allocates.
		manufacturerID = this.readArray(32);
		flags = (int)this.readLongInt();
		libraryDescription = this.readArray(32);
		this.readStruct(libraryVersion);
	}

	public TPKCS11Info(int Alignment, int PointerSize, int LongIntSize)
	{
		super(Alignment, PointerSize, LongIntSize);
		cryptokiVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
		libraryVersion = new TPKCS11Version(Alignment, PointerSize, LongIntSize);
		byte[][] manufacturerIDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(manufacturerIDRef, 0);
		byte[][] manufacturerID = manufacturerIDRef;
		manufacturerID[0] = this.manufacturerID;
		// The single-element holder lets setLength replace the array reference, which is then
		// copied back to the field.
		SBUtils.setLength(manufacturerID, 32);
		this.manufacturerID = manufacturerID[0];
		byte[][] libraryDescriptionRef = new byte[1][];
		system.fpc_initialize_array_dynarr(libraryDescriptionRef, 0);
		byte[][] libraryDescription = libraryDescriptionRef;
		libraryDescription[0] = this.libraryDescription;
		SBUtils.setLength(libraryDescription, 32);
		this.libraryDescription = libraryDescription[0];
		flags = 0;
		super.FMaxFieldLength = LongIntSize;
	}
	
	@Override
	public void Destroy()
	{
		// Frees both version structs, then releases both arrays through holders, so the fields
		// take whatever releaseArrays leaves.
		Object[] FTmp0 = new Object[1];
		FTmp0[0] = cryptokiVersion;
		SBUtils.freeAndNil(FTmp0);
		cryptokiVersion = (TPKCS11Version) FTmp0[0];
		Object[] FTmp1 = new Object[1];
		FTmp1[0] = libraryVersion;
		SBUtils.freeAndNil(FTmp1);
		libraryVersion = (TPKCS11Version) FTmp1[0];
		byte[][] rarr = new byte[1][];
		system.fpc_initialize_array_dynarr(rarr, 0);
		rarr[0] = this.manufacturerID;
		byte[][] rarr1 = new byte[1][];
		system.fpc_initialize_array_dynarr(rarr1, 0);
		rarr1[0] = this.libraryDescription;
		SBUtils.releaseArrays(rarr, rarr1);
		this.manufacturerID = rarr[0];
		this.libraryDescription = rarr1[0];
		super.Destroy();
	}

	/**
	 * Leaves the version structs and arrays null; only the three-argument constructor prepares the
	 * object for doDeserialize.
	 */
	public TPKCS11Info()
	{
	}

	
}
