/*
 * Builds a modify-style request whose operation code is chosen by codeFor from the first
 * attribute. An empty or null list, or a first attribute with a non-zero operation ordinal, gives
 * 102. A first attribute with ordinal 0 gives 104. The operation tag holds the DN as a UTF-8 OCTET
 * STRING (tag 4), then a SEQUENCE of per-attribute SEQUENCEs that TElLDAPPartialAttribute.save
 * fills.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

public class TElLDAPModifyMessage extends TElLDAPMessage
{

	public TElLDAPModifyMessage(int MessageID, String DN, TElLDAPPartialAttribute [] Attributes)
	{
		// codeFor is static because it must run before the base constructor records the code.
		super(MessageID, codeFor(Attributes));
		TElASN1ConstrainedTag CTag;
		TElASN1ConstrainedTag CTag1;
		TElASN1SimpleTag STag;
		int i;
		CTag = null;
		CTag1 = null;
		STag = null;
		i = 0;
		try
		{
			FOpTag = (TElASN1ConstrainedTag) FRootTag.getField(FRootTag.addField(true));
			TElASN1ConstrainedTag opTag = (TElASN1ConstrainedTag) (FOpTag);
			((TElASN1CustomTag) opTag).setTagId((byte)(FCode & 255));
			STag = (TElASN1SimpleTag) opTag.getField(opTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(4));
			STag.setContent(SBStrUtils.strToUTF8(DN));
			CTag = (TElASN1ConstrainedTag) opTag.getField(opTag.addField(true));
			((TElASN1CustomTag) CTag).setTagId((byte)(48));
			// A null array gives last = -1, so the loop is skipped and an empty SEQUENCE is
			// written.
			int last = (Attributes != null ? Attributes.length : 0) - 1;
			for(i = 0; i <= last; ++i)
			{
				CTag1 = (TElASN1ConstrainedTag) CTag.getField(CTag.addField(true));
				((TElASN1CustomTag) CTag1).setTagId((byte)(48));
				TElLDAPPartialAttribute attribute = (Attributes[i]);
				TElASN1ConstrainedTag[] tags = new TElASN1ConstrainedTag[1];
				tags[0] = CTag1;
				attribute.save(tags);
				CTag1 = tags[0];
			}
		}
		catch(java.lang.Exception e)
		{
			if(!SBUtils.defaultExceptionHandler(e))
				throw new EElLDAPSClientError(e.getMessage(), 81);
			else
				throw e;
		}
	}

	private static int codeFor(TElLDAPPartialAttribute [] Attributes)
	{
		int result = 0;
		if((Attributes != null ? Attributes.length : 0) != 0)
		{
			// Only the first attribute decides the code; for example, attributes with operations
			// of ordinals 0 and 2 still give 104.
			if(Attributes[0].getOperation().fpcOrdinal() != 0)
				result = 102;
			else
				result = 104;
		}
		else
			result = 102;
		return result;
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

    public TElLDAPModifyMessage()
    {
    }

	public TElLDAPModifyMessage(int MessageID, int Code)
	{
		super(MessageID, Code);
	}

}
