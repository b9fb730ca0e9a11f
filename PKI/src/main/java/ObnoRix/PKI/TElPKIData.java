/*
 * Parses and writes PKIData through the ASN.1 tag tree. loadFromBuffer checks the whole outer
 * shape first, and only then clears the four lists and fills them item by item. saveToBuffer
 * builds a fresh tag tree from the lists and lets the tag encode it. clearList and constrained are
 * shared with TElPKIResponse, which reads and writes its structure the same way.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;

import org.freepascal.rtl.TObject;

/**
 * The content of a CMC full PKI request (RFC 5272): PKIData ::= SEQUENCE { controlSequence
 * (TElTaggedAttribute), reqSequence (TElTaggedRequest), cmsSequence (TElTaggedContentInfo),
 * otherMsgSequence (TElOtherMsg) }. The lists own their items.
 */
public class TElPKIData extends TObject
{
	protected ArrayList FControlSequence = new ArrayList();
	protected ArrayList FReqSequence = new ArrayList();
	protected ArrayList FCMSSequence = new ArrayList();
	protected ArrayList FOtherMsgSequence = new ArrayList();

	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	protected final void clear()
	{
		clearList(FControlSequence);
		clearList(FReqSequence);
		clearList(FCMSSequence);
		clearList(FOtherMsgSequence);
	}

	/**
	 * Frees each item before emptying the list, because the list owns its items; an empty list is
	 * just cleared.
	 */
	static void clearList(ArrayList List)
	{
		for (int i = 0; i < List.getCount(); i++)
			((TObject)List.getItem(i)).Free();
		List.clear();
	}

	/**
	 * Reads the PKIData SEQUENCE in Size bytes of Buffer at StartIndex, replacing the lists.
	 */
	public final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// Exactly one top-level element is accepted, and it must be a constructed SEQUENCE
			// (tag 48); any trailing element makes the data invalid.
			if (!Tag.loadFromBuffer(Buffer, StartIndex, Size) || Tag.getCount() != 1 || !Tag.getField(0).checkType((byte)48, true))
				throw new EElCertificateRequestError("Invalid full PKI request data");
			TElASN1ConstrainedTag Seq = (TElASN1ConstrainedTag)Tag.getField(0);
			if (Seq.getCount() != 4)
				throw new EElCertificateRequestError("Invalid full PKI request data");
			// All four members must be constructed SEQUENCEs before anything is cleared, so a
			// malformed buffer leaves the current lists untouched.
			for (int i = 0; i < 4; i++)
				if (!Seq.getField(i).checkType((byte)48, true))
					throw new EElCertificateRequestError("Invalid full PKI request data");
			clear();
			TElASN1ConstrainedTag CT = (TElASN1ConstrainedTag)Seq.getField(0);
			for (int i = 0; i < CT.getCount(); i++)
			{
				// Each item is added before it loads. If loadFromTag throws, the partly filled
				// item is still in the list and is freed by the next clear or by Destroy.
				TElTaggedAttribute Item = new TElTaggedAttribute();
				FControlSequence.add(Item);
				Item.loadFromTag(constrained(CT.getField(i)));
			}
			CT = (TElASN1ConstrainedTag)Seq.getField(1);
			for (int i = 0; i < CT.getCount(); i++)
			{
				TElTaggedRequest Item = new TElTaggedRequest();
				FReqSequence.add(Item);
				Item.loadFromTag(constrained(CT.getField(i)));
			}
			CT = (TElASN1ConstrainedTag)Seq.getField(2);
			for (int i = 0; i < CT.getCount(); i++)
			{
				TElTaggedContentInfo Item = new TElTaggedContentInfo();
				FCMSSequence.add(Item);
				Item.loadFromTag(constrained(CT.getField(i)));
			}
			CT = (TElASN1ConstrainedTag)Seq.getField(3);
			for (int i = 0; i < CT.getCount(); i++)
			{
				TElOtherMsg Item = new TElOtherMsg();
				FOtherMsgSequence.add(Item);
				Item.loadFromTag(constrained(CT.getField(i)));
			}
		}
		finally
		{
			Tag.Free();
		}
	}

	/**
	 * Throws the same error as loadFromBuffer for a primitive element, so every item gets a
	 * constructed tag to read.
	 */
	static TElASN1ConstrainedTag constrained(TElASN1CustomTag Tag)
	{
		if (!Tag.getIsConstrained())
			throw new EElCertificateRequestError("Invalid full PKI request data");
		return (TElASN1ConstrainedTag)Tag;
	}

	/**
	 * Writes the PKIData SEQUENCE to Buffer[0] at StartIndex when Size[0] has room for it; Size[0]
	 * gets its size either way.
	 */
	public final boolean saveToBuffer(byte[][] Buffer, int StartIndex, int[] Size)
	{
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			Tag.setTagId((byte)48);
			// addField(true) adds a constructed child and returns its index. The four child
			// SEQUENCEs are added in the order the structure defines, even when a list is empty.
			TElASN1ConstrainedTag CT = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			CT.setTagId((byte)48);
			for (int i = 0; i < FControlSequence.getCount(); i++)
				((TElTaggedAttribute)FControlSequence.getItem(i)).saveToTag((TElASN1ConstrainedTag)CT.getField(CT.addField(true)));
			CT = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			CT.setTagId((byte)48);
			for (int i = 0; i < FReqSequence.getCount(); i++)
				((TElTaggedRequest)FReqSequence.getItem(i)).saveToTag((TElASN1ConstrainedTag)CT.getField(CT.addField(true)));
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
	 * Returns the live list: items added to it are owned, written by saveToBuffer and freed by
	 * clear.
	 */
	public ArrayList getControlSequence()
	{
		return FControlSequence;
	}

	public ArrayList getReqSequence()
	{
		return FReqSequence;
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
