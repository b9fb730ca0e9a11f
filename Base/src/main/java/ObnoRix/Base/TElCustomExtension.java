/*
 * Holds one certificate extension as an OID, a critical flag and raw value bytes, and writes them
 * as an ASN.1 SEQUENCE of OBJECT IDENTIFIER, optional BOOLEAN and OCTET STRING. setOID and
 * setValue store copies of the given arrays, while getOID and getValue return the stored arrays
 * themselves. raiseInvalidExtensionError throws only when the extension is critical.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

public class TElCustomExtension extends TSBBaseObject
{

	protected void clear()
	{
		// Each array is wrapped in a one-element array so setLength can replace the reference,
		// which is then read back.
		byte[][] tmpFOID = new byte[][] { FOID };
		SBUtils.setLength(tmpFOID, 0);
		FOID = tmpFOID[0];
		byte[][] tmpFValue = new byte[][] { FValue };
		SBUtils.setLength(tmpFValue, 0);
		FValue = tmpFValue[0];
	}

	protected final void raiseInvalidExtensionError()
	{
		if (getCritical())
		{
			throw new EElCertificateError("Unrecognized critical certificate extension");
		}
	}


	/**
	 * Starts with empty OID and value, not critical.
	 */
	public TElCustomExtension()
	{
		super();
		byte[][] tmpFOID = new byte[][] { FOID };
		SBUtils.setLength(tmpFOID, 0);
		FOID = tmpFOID[0];
		byte[][] tmpFValue = new byte[][] { FValue };
		SBUtils.setLength(tmpFValue, 0);
		FValue = tmpFValue[0];
		FSaveDefaultASN1Tags = false;
	}

	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = FOID;
		return result;
	}

	public void setOID(byte[] Value)
	{
		FOID = SBUtils.cloneArray(Value);
	}

	public void setValue(byte[] Value)
	{
		// clear() also wipes the OID, so the OID is kept across it.
		byte[] savedOID = FOID;
		clear();
		FOID = savedOID;
		FValue = SBUtils.cloneArray(Value);
	}

	public byte[] getValue()
	{
		byte[] result = new byte[0];
		result = FValue;
		return result;
	}

	/**
	 * Not critical with defaults off gives two fields, OID and OCTET STRING; when critical, a
	 * BOOLEAN with 0xff sits between them.
	 */
	public void saveToTag(TElASN1ConstrainedTag Tag)
	{
		TElASN1SimpleTag STag = null;
		Tag.setTagId((byte)48); // SEQUENCE
		STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
		STag.setTagId((byte)6); // OBJECT IDENTIFIER
		STag.setContent(getOID());
		// A false critical flag is written only when FSaveDefaultASN1Tags is set, as a BOOLEAN 0.
		if (getCritical() || FSaveDefaultASN1Tags)
		{
			STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
			STag.setTagId((byte)1); // BOOLEAN
			if (!getCritical())
				STag.setContent(SBUtils.getByteArrayFromByte((byte)0));
			else
				STag.setContent(SBUtils.getByteArrayFromByte((byte)-1)); //0xff
		}
		STag = (TElASN1SimpleTag)(Tag.getField(Tag.addField(false)));
		STag.setTagId((byte)4); // OCTET STRING
		STag.setContent(SBUtils.cloneArray(getValue()));
	}

	@Override
	public void Destroy()
	{
		byte[][] tmpFOID = new byte[1][];
		system.fpc_initialize_array_dynarr(tmpFOID, 0);
		tmpFOID[0] = FOID;
		byte[][] tmpFValue = new byte[1][];
		system.fpc_initialize_array_dynarr(tmpFValue, 0);
		tmpFValue[0] = FValue;
		// The arrays are passed wrapped, and whatever the helper leaves in the wrappers is stored
		// back.
		SBUtils.releaseArrays(tmpFOID, tmpFValue);
		FOID = tmpFOID[0];
		FValue = tmpFValue[0];
		super.Destroy();
	}

	public boolean getCritical()
	{
		boolean result = false;
		result = FCritical;
		return result;
	}

	public void setCritical(boolean value)
	{
		FCritical = value;
	}

	public boolean getSaveDefaultASN1Tags()
	{
		boolean result = false;
		result = FSaveDefaultASN1Tags;
		return result;
	}

	public void setSaveDefaultASN1Tags(boolean value)
	{
		FSaveDefaultASN1Tags = value;
	}


	//fpc_helpers_proc_init - call the procedure from initialization section

	protected boolean FCritical;

	protected byte[] FOID;

	protected byte[] FValue;

	/**
	 * When true, the critical flag is written even when it is false.
	 */
	protected boolean FSaveDefaultASN1Tags;


}
