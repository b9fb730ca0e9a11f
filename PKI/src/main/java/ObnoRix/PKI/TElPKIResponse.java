/*
 * Reads and writes PKIResponse the way TElPKIData handles PKIData, reusing its clearList and
 * constrained helpers, but with three member sequences and no request list. A buffer is checked
 * for shape before the lists are touched, and each save rebuilds the tag tree from the lists.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElASN1ConstrainedTag;

import org.freepascal.rtl.TObject;

/**
 * The content of a CMC full PKI response (RFC 5272): PKIResponse ::= SEQUENCE { controlSequence
 * (TElTaggedAttribute), cmsSequence (TElTaggedContentInfo), otherMsgSequence (TElOtherMsg) }. The lists own their items.
 */
public class TElPKIResponse extends TObject
{
	protected ArrayList FControlSequence = new ArrayList();
	protected ArrayList FCMSSequence = new ArrayList();
	protected ArrayList FOtherMsgSequence = new ArrayList();

	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	/**
	 * Frees every item of all three lists; it is called before a load and from Destroy.
	 */
	protected final void clear()
	{
		TElPKIData.clearList(FControlSequence);
		TElPKIData.clearList(FCMSSequence);
		TElPKIData.clearList(FOtherMsgSequence);
	}

	/**
	 * Reads the PKIResponse SEQUENCE in Size bytes of Buffer at StartIndex, replacing the lists.
	 */
	public final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// Exactly one top-level element, a constructed SEQUENCE, is accepted; its three
			// members must all be constructed SEQUENCEs, as checked below.
			if (!Tag.loadFromBuffer(Buffer, StartIndex, Size) || Tag.getCount() != 1 || !Tag.getField(0).checkType((byte)48, true))
				throw new EElCertificateRequestError("Invalid full PKI response data");
			TElASN1ConstrainedTag Seq = (TElASN1ConstrainedTag)Tag.getField(0);
			if (Seq.getCount() != 3)
				throw new EElCertificateRequestError("Invalid full PKI response data");
			for (int i = 0; i < 3; i++)
				if (!Seq.getField(i).checkType((byte)48, true))
					throw new EElCertificateRequestError("Invalid full PKI response data");
			// Clearing comes only after the shape checks pass, so a malformed buffer leaves the
			// held lists as they were. An error inside an item still leaves the earlier items
			// loaded.
			clear();
			TElASN1ConstrainedTag CT = (TElASN1ConstrainedTag)Seq.getField(0);
			for (int i = 0; i < CT.getCount(); i++)
			{
				// Adding the item before loading keeps it owned by the list, so clear or Destroy
				// frees it even when loadFromTag throws.
				TElTaggedAttribute Item = new TElTaggedAttribute();
				FControlSequence.add(Item);
				Item.loadFromTag(TElPKIData.constrained(CT.getField(i)));
			}
			CT = (TElASN1ConstrainedTag)Seq.getField(1);
			for (int i = 0; i < CT.getCount(); i++)
			{
				TElTaggedContentInfo Item = new TElTaggedContentInfo();
				FCMSSequence.add(Item);
				Item.loadFromTag(TElPKIData.constrained(CT.getField(i)));
			}
			CT = (TElASN1ConstrainedTag)Seq.getField(2);
			for (int i = 0; i < CT.getCount(); i++)
			{
				TElOtherMsg Item = new TElOtherMsg();
				FOtherMsgSequence.add(Item);
				Item.loadFromTag(TElPKIData.constrained(CT.getField(i)));
			}
		}
		finally
		{
			Tag.Free();
		}
	}

	/**
	 * Writes the PKIResponse SEQUENCE to Buffer[0] at StartIndex when Size[0] has room for it; Size[0]
	 * gets its size either way.
	 */
	public final boolean saveToBuffer(byte[][] Buffer, int StartIndex, int[] Size)
	{
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			Tag.setTagId((byte)48);
			// The three member SEQUENCEs are always written, in order, and each is empty when its
			// list is empty.
			TElASN1ConstrainedTag CT = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			CT.setTagId((byte)48);
			for (int i = 0; i < FControlSequence.getCount(); i++)
				((TElTaggedAttribute)FControlSequence.getItem(i)).saveToTag((TElASN1ConstrainedTag)CT.getField(CT.addField(true)));
			CT = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			CT.setTagId((byte)48);
			for (int i = 0; i < FCMSSequence.getCount(); i++)
				((TElTaggedContentInfo)FCMSSequence.getItem(i)).saveToTag((TElASN1ConstrainedTag)CT.getField(CT.addField(true)));
			CT = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			CT.setTagId((byte)48);
			for (int i = 0; i < FOtherMsgSequence.getCount(); i++)
				((TElOtherMsg)FOtherMsgSequence.getItem(i)).saveToTag((TElASN1ConstrainedTag)CT.getField(CT.addField(true)));
			return Tag.saveToBuffer(Buffer, StartIndex, Size);
		}
		finally
		{
			Tag.Free();
		}
	}

	/**
	 * The live lists are returned; items put into them are freed with the response.
	 */
	public ArrayList getControlSequence()
	{
		return FControlSequence;
	}

	public ArrayList getCMSSequence()
	{
		return FCMSSequence;
	}

	public ArrayList getOtherMsgSequence()
	{
		return FOtherMsgSequence;
	}
}
