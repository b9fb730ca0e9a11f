package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

/**
 * A CMC BodyPartID (RFC 5272): the INTEGER that names a body part of a full PKI request.
 */
public class TElBodyPartID extends TElBodyPartReference
{
	protected int FBodyPartID;

	public TElBodyPartID()
	{
		super();
	}

	/** Tag must be a simple tag; it becomes the INTEGER. */
	protected void saveToTag(TElASN1CustomTag Tag)
	{
		if (!(Tag instanceof TElASN1SimpleTag))
			throw new EElCertificateRequestError("Wrong ASN.1 tag type");
		SBASN1Tree.asn1WriteInteger((TElASN1SimpleTag)Tag, FBodyPartID);
	}

	protected void loadFromTag(TElASN1CustomTag Tag)
	{
		if (!Tag.checkType((byte)2, false))
			throw new EElCertificateRequestError("Wrong ASN.1 tag type");
		FBodyPartID = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag);
	}

	public final int getBodyPartID()
	{
		return FBodyPartID;
	}
}
