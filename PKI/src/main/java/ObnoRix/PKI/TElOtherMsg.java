/*
 * Reads and writes a CMC OtherMsg through an ASN.1 tag tree. loadFromTag checks the three fields
 * and keeps the body part ID, the OID content bytes and the whole encoded value. saveToTag
 * rebuilds the SEQUENCE from those three fields.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;

/**
 * A CMC OtherMsg (RFC 5272): SEQUENCE { bodyPartID INTEGER, otherMsgType OBJECT IDENTIFIER,
 * otherMsgValue ANY }. MsgType holds the OID content bytes, MsgValue the complete encoded value.
 */
public class TElOtherMsg extends TObject
{
	protected int FBodyPartId;
	protected byte[] FMsgType = SBUtils.emptyArray();
	protected byte[] FMsgValue = SBUtils.emptyArray();

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		// Anything but a SEQUENCE of exactly INTEGER, OID and one more element throws; an extra or
		// missing field is not skipped.
		if (!Tag.checkType((byte)48, true) || Tag.getCount() != 3 || !Tag.getField(0).checkType((byte)2, false)
			|| !Tag.getField(1).checkType((byte)6, false))
			throw new EElCertificateRequestError("Invalid full PKI request data");
		FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
		FMsgType = ((TElASN1SimpleTag)Tag.getField(1)).getContent();
		// The value keeps its own tag and length, so an element of any ASN.1 type passes through.
		FMsgValue = Tag.getField(2).encode();
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		Tag.setTagId((byte)48);
		SBASN1Tree.asn1WriteInteger((TElASN1SimpleTag)Tag.getField(Tag.addField(false)), FBodyPartId);
		TElASN1SimpleTag STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		STag.setTagId((byte)6);
		STag.setContent(FMsgType);
		STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
		// Without a header, FMsgValue is written as raw bytes; they already carry their tag and
		// length, so a second header would wrap them twice.
		STag.setWriteHeader(false);
		STag.setContent(FMsgValue);
	}

	public int getBodyPartId()
	{
		return FBodyPartId;
	}

	public void setBodyPartId(int Value)
	{
		FBodyPartId = Value;
	}

	public void setMsgType(byte[] Value)
	{
		FMsgType = SBUtils.cloneArray(Value);
	}

	public byte[] getMsgValue()
	{
		return FMsgValue;
	}

	public void setMsgValue(byte[] Value)
	{
		FMsgValue = SBUtils.cloneArray(Value);
	}
}
