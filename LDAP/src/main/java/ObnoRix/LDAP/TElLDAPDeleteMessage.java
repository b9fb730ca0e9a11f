package ObnoRix.LDAP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

/**
 * DelRequest (RFC 4511, 4.8): [APPLICATION 10] LDAPDN, written as the primitive 0x4A holding the
 * UTF-8 DN of the entry to delete.
 */
public class TElLDAPDeleteMessage extends TElLDAPMessage
{

	public TElLDAPDeleteMessage(int MessageID, String DN)
	{
		super(MessageID, 74);
		try
		{
			FOpTag = FRootTag.getField(FRootTag.addField(false));
			((TElASN1CustomTag) FOpTag).setTagId((byte)(74));
			((TElASN1SimpleTag) FOpTag).setContent(SBStrUtils.strToUTF8(DN));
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
