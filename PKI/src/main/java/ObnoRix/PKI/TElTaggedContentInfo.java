/*
 * Holds one body part ID and an owned content info, read from and written to an ASN.1 tag as an
 * item of the cmsSequence of PKIData and PKIResponse.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.TObject;

/**
 * A CMC TaggedContentInfo (RFC 5272): SEQUENCE { bodyPartID INTEGER, contentInfo ContentInfo }.
 */
public class TElTaggedContentInfo extends TObject
{
	protected int FBodyPartId;
	protected TElContentInfo FContentInfo = new TElContentInfo();

	public void Destroy()
	{
		// freeAndNil takes the reference in an array so that it can free the object and clear the
		// field through it.
		Object[] Ref = new Object[] { FContentInfo };
		SBUtils.freeAndNil(Ref);
		FContentInfo = (TElContentInfo)Ref[0];
		super.Destroy();
	}

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		// Exactly two members are required, an INTEGER (tag 2) followed by a constructed SEQUENCE;
		// anything else throws before either field changes.
		if (!Tag.checkType((byte)48, true) || Tag.getCount() != 2 || !Tag.getField(0).checkType((byte)2, false)
			|| !Tag.getField(1).checkType((byte)48, true))
			throw new EElCertificateRequestError("Invalid full PKI request data");
		FBodyPartId = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
		FContentInfo.loadFromTag((TElASN1ConstrainedTag)Tag.getField(1));
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		Tag.setTagId((byte)48);
		SBASN1Tree.asn1WriteInteger((TElASN1SimpleTag)Tag.getField(Tag.addField(false)), FBodyPartId);
		FContentInfo.saveToTag((TElASN1ConstrainedTag)Tag.getField(Tag.addField(true)));
	}

	public int getBodyPartId()
	{
		return FBodyPartId;
	}

	public void setBodyPartId(int Value)
	{
		FBodyPartId = Value;
	}

	public TElContentInfo getContentInfo()
	{
		return FContentInfo;
	}
}
