package ObnoRix.PKI;

import ObnoRix.Base.TElDynStruct;

/**
 * Mirrors the PKCS#11 CK_SESSION_INFO structure: the slot ID, the session state (CKS_*), the
 * session flags (CKF_*) and the device error code, each a CK_ULONG.
 */
public class TPKCS11SessionInfo extends TElDynStruct
{
	public long slotID;
	public long state;
	public long flags;
	public long ulDeviceError;

	protected void doSerialize()
	{
		writeLongInt(slotID);
		writeLongInt(state);
		writeLongInt(flags);
		writeLongInt(ulDeviceError);
	}

	protected void doDeserialize()
	{
		slotID = readLongInt();
		state = readLongInt();
		flags = readLongInt();
		ulDeviceError = readLongInt();
	}

	public TPKCS11SessionInfo(int Alignment, int PointerSize, int LongIntSize)
	{
		super(Alignment, PointerSize, LongIntSize);
		super.FMaxFieldLength = LongIntSize;
	}
}
