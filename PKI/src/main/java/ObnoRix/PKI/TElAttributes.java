package ObnoRix.PKI;

import ObnoRix.Base.TElDynStruct;

/**
 * A template for the PKCS#11 object functions: the CK_ATTRIBUTE structures of its attributes laid
 * out one after the other, as C_FindObjectsInit, C_CreateObject and the others expect the array.
 * The attributes stay owned by the caller.
 */
public class TElAttributes extends TElDynStruct
{
	protected TPKCS11Attribute[] FAttributes;

	protected void doSerialize()
	{
		for (int i = 0; i < (FAttributes != null ? FAttributes.length : 0); i++)
			writeStruct(FAttributes[i]);
	}

	protected void doDeserialize()
	{
		for (int i = 0; i < (FAttributes != null ? FAttributes.length : 0); i++)
			readStruct(FAttributes[i]);
	}

	public TElAttributes(int Alignment, int PointerSize, int LongIntSize, TPKCS11Attribute[] Attributes)
	{
		super(Alignment, PointerSize, LongIntSize);
		FAttributes = Attributes;
		super.FMaxFieldLength = Math.max(LongIntSize, PointerSize);
	}
}
