package ObnoRix.LDAP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElStringList;

/**
 * SearchResultReference (0x73, RFC 4511, 4.5.3): the LDAP URLs of other servers that hold part
 * of the searched tree.
 */
public class TElLDAPSearchReferenceMessage extends TElLDAPMessage
{

	TElStringList FURLs;

	/**
	 * Parses the message in Size bytes of Buf[0] from StartIndex: a SEQUENCE of at least one URI
	 * (OCTET STRING). Any other shape raises error 82.
	 */
	public TElLDAPSearchReferenceMessage(byte[][] Buf, int StartIndex, int Size)
	{
		super();
		TElASN1ConstrainedTag CTag;
		TElASN1CustomTag Tag;
		FURLs = new TElStringList();
		loadFromBuffer(Buf, StartIndex, Size);
		if ((FCode != 115) || !(FOpTag instanceof TElASN1ConstrainedTag))
			throw new EElLDAPSClientError("Wrong message content", 82);
		CTag = (TElASN1ConstrainedTag) FOpTag;
		if (CTag.getCount() == 0)
			throw new EElLDAPSClientError("Wrong message content", 82);
		for (int i = 0; i < CTag.getCount(); i++)
		{
			Tag = CTag.getField(i);
			if (!Tag.checkType((byte) 4, false))
				throw new EElLDAPSClientError("Wrong message content", 82);
			FURLs.add(SBUtils.stringOfBytes(((TElASN1SimpleTag) Tag).getContent()));
		}
	}

	@Override
	public void Destroy()
	{
		Object[] refs = new Object[] {FURLs};
		SBUtils.freeAndNil(refs);
		FURLs = null;
		super.Destroy();
	}

}
