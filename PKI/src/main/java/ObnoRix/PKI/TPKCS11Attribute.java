package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBDynStruct;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

/**
 * Mirrors the PKCS#11 CK_ATTRIBUTE structure: the attribute type, a pointer to its value and the
 * value length, in that order.
 */
public class TPKCS11Attribute extends TElDynStruct
{
	public long _type;
	public JNI$Pointer pValue;
	public long ulValueLen;

	/**
	 * The write order must match doDeserialize and the native structure.
	 */
	protected void doSerialize()
	{
		writeLongInt(_type);
		writePtr(pValue);
		writeLongInt(ulValueLen);
	}

	protected void doDeserialize()
	{
		_type = readLongInt();
		pValue = readPtr();
		ulValueLen = readLongInt();
	}

	public TPKCS11Attribute(int Alignment, int PointerSize, int LongIntSize)
	{
		super(Alignment, PointerSize, LongIntSize);
		super.FMaxFieldLength = SBUtils.max(LongIntSize, PointerSize);
		pValue = SBDynStruct.nullPtr();
	}
}
