package ObnoRix.PKI;

import ObnoRix.Base.TElDynStruct;

/**
 * Mirrors the PKCS#11 CK_MECHANISM_INFO structure: the minimum and maximum key sizes and the
 * mechanism flags (CKF_*), each a CK_ULONG.
 */
public class TPKCS11MechanismInfo extends TElDynStruct
{
	public long ulMinKeySize;
	public long ulMaxKeySize;
	public long flags;

	protected void doSerialize()
	{
		writeLongInt(ulMinKeySize);
		writeLongInt(ulMaxKeySize);
		writeLongInt(flags);
	}

	protected void doDeserialize()
	{
		ulMinKeySize = readLongInt();
		ulMaxKeySize = readLongInt();
		flags = readLongInt();
	}

	public TPKCS11MechanismInfo(int Alignment, int PointerSize, int LongIntSize)
	{
		super(Alignment, PointerSize, LongIntSize);
		super.FMaxFieldLength = LongIntSize;
	}
}
