package ObnoRix.LDAP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

/**
 * SearchResultEntry (0x64, RFC 4511, 4.5.2): the name of an entry the search found and its
 * attributes (as TElLDAPPartialAttribute, which are freed with the message).
 */
public class TElLDAPSearchEntryMessage extends TElLDAPMessage
{

	String FObjectName;
	ArrayList FAttributes;

	/**
	 * Parses the message in Size bytes of Buf[0] from StartIndex: objectName (an OCTET STRING)
	 * and a SEQUENCE of attributes. Any other shape raises error 82.
	 */
	public TElLDAPSearchEntryMessage(byte[][] Buf, int StartIndex, int Size)
	{
		super();
		TElLDAPSearchEntryMessageCreateVars nestedVars = new TElLDAPSearchEntryMessageCreateVars();
		TElASN1ConstrainedTag CTag;
		TElASN1CustomTag Tag;
		FAttributes = new ArrayList();
		loadFromBuffer(Buf, StartIndex, Size);
		if ((FCode != 100) || !(FOpTag instanceof TElASN1ConstrainedTag))
			throw new EElLDAPSClientError("Wrong message content", 82);
		CTag = (TElASN1ConstrainedTag) FOpTag;
		if ((CTag.getCount() != 2) || !CTag.getField(0).checkType((byte) 4, false)
			|| !CTag.getField(1).checkType((byte) 48, true))
			throw new EElLDAPSClientError("Wrong message content", 82);
		FObjectName = SBStrUtils.utf8ToStr(((TElASN1SimpleTag) CTag.getField(0)).getContent());
		CTag = (TElASN1ConstrainedTag) CTag.getField(1);
		for (int i = 0; i < CTag.getCount(); i++)
		{
			Tag = CTag.getField(i);
			if (!(Tag instanceof TElASN1ConstrainedTag))
				throw new EElLDAPSClientError("Wrong message content", 82);
			nestedVars.attribute = new TElLDAPPartialAttribute(new TElASN1ConstrainedTag[] {(TElASN1ConstrainedTag) Tag});
			FAttributes.add(nestedVars.attribute);
		}
	}

	@Override
	public void Destroy()
	{
		for (int i = 0; i < FAttributes.getCount(); i++)
			((TElLDAPPartialAttribute) FAttributes.getItem(i)).Free();
		FAttributes.clear();
		super.Destroy();
	}

	public final String getObjectName()
	{
		return FObjectName;
	}

	/**
	 * The count of attributes of the entry.
	 */
	public final int getCount()
	{
		return FAttributes.getCount();
	}

	public final TElLDAPPartialAttribute getAttribute(int Index)
	{
		return (TElLDAPPartialAttribute) FAttributes.getItem(Index);
	}

}
