package ObnoRix.LDAP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

/**
 * UnbindRequest (RFC 4511, 4.3): [APPLICATION 2] NULL, written as the primitive 0x42 with no
 * content. The server sends no answer.
 */
public class TElLDAPUnbindMessage extends TElLDAPMessage
{

	public TElLDAPUnbindMessage(int MessageID)
	{
		super(MessageID, 66);
		try
		{
			FOpTag = FRootTag.getField(FRootTag.addField(false));
			((TElASN1CustomTag) FOpTag).setTagId((byte)(66));
			((TElASN1SimpleTag) FOpTag).setContent(new byte[0]);
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError(e.getMessage(), 81);
			else
				throw e;
		}
	}

}
