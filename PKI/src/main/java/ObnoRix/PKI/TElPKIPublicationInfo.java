/*
 * Converts a publication info between its ASN.1 tag and two parallel lists with one entry per
 * SinglePubInfo; index i of the method list pairs with index i of the location list. loadFromTag
 * validates as it goes and replaces both lists. saveToTag writes them back and leaves out pubInfos
 * when there are no methods.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * A PKIPublicationInfo (RFC 4211): SEQUENCE { action INTEGER (0 dontPublish, 1 pleasePublish),
 * pubInfos SEQUENCE OF SinglePubInfo OPTIONAL }, SinglePubInfo ::= SEQUENCE { pubMethod INTEGER
 * (0 dontCare, 1 x500, 2 web, 3 ldap), pubLocation GeneralName OPTIONAL }. A location is kept as
 * its complete encoded GeneralName (empty when absent).
 */
public class TElPKIPublicationInfo extends TObject
{
	protected int FAction;
	protected ArrayList<Integer> FPubMethods = new ArrayList<Integer>();
	protected ArrayList<byte[]> FPubLocations = new ArrayList<byte[]>();

	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		// The SEQUENCE must hold the action INTEGER (tag 2) and at most the one optional pubInfos
		// member.
		if (!Tag.checkType((byte)48, true) || Tag.getCount() < 1 || Tag.getCount() > 2 || !Tag.getField(0).checkType((byte)2, false))
			throw new EElCertificateRequestError("Control attribute values is corrupted");
		FAction = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Tag.getField(0));
		// Both lists are cleared only after the action has been read; a bad pubInfos member then
		// throws with the lists partly filled.
		FPubMethods.clear();
		FPubLocations.clear();
		if (Tag.getCount() == 2)
		{
			if (!Tag.getField(1).checkType((byte)48, true))
				throw new EElCertificateRequestError("Control attribute values is corrupted");
			TElASN1ConstrainedTag Infos = (TElASN1ConstrainedTag)Tag.getField(1);
			for (int i = 0; i < Infos.getCount(); i++)
			{
				TElASN1CustomTag Info = Infos.getField(i);
				if (!Info.checkType((byte)48, true) || ((TElASN1ConstrainedTag)Info).getCount() < 1
					|| !((TElASN1ConstrainedTag)Info).getField(0).checkType((byte)2, false))
					throw new EElCertificateRequestError("Control attribute values is corrupted");
				TElASN1ConstrainedTag Single = (TElASN1ConstrainedTag)Info;
				FPubMethods.add(SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)Single.getField(0)));
				// encode() keeps the GeneralName with its own tag and length, so saveToTag can
				// write it back unchanged.
				FPubLocations.add(Single.getCount() > 1 ? Single.getField(1).encode() : new byte[0]);
			}
		}
	}

	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		Tag.setTagId((byte)48);
		SBASN1Tree.asn1WriteInteger((TElASN1SimpleTag)Tag.getField(Tag.addField(false)), FAction);
		if (FPubMethods.isEmpty())
			return;
		TElASN1ConstrainedTag Infos = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
		Infos.setTagId((byte)48);
		for (int i = 0; i < FPubMethods.size(); i++)
		{
			TElASN1ConstrainedTag Single = (TElASN1ConstrainedTag)Infos.getField(Infos.addField(true));
			Single.setTagId((byte)48);
			SBASN1Tree.asn1WriteInteger((TElASN1SimpleTag)Single.getField(Single.addField(false)), FPubMethods.get(i));
			if (FPubLocations.get(i).length > 0)
			{
				TElASN1SimpleTag Location = (TElASN1SimpleTag)Single.getField(Single.addField(false));
				// The stored bytes already carry their tag and length, so the header is turned off
				// and the content is written as is. An empty location means pubLocation was
				// absent, and it is skipped.
				Location.setWriteHeader(false);
				Location.setContent(FPubLocations.get(i));
			}
		}
	}

	public final int getAction()
	{
		return FAction;
	}
}
