package ObnoRix.LDAP;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

/**
 * BindRequest (0x60) with simple authentication (RFC 4511, 4.2). An empty DN and password make
 * an anonymous bind.
 */
public class TElLDAPSimpleBindMessage extends TElLDAPMessage
{

	/**
	 * Writes the version INTEGER 3, the name as a UTF-8 OCTET STRING and the password as the
	 * simple [0] (0x80) choice, UTF-8 encoded.
	 */
	public TElLDAPSimpleBindMessage(int MessageID, String LDAPDN, String Password)
	{
		super(MessageID, 96);
		TElASN1SimpleTag STag;
		try
		{
			FOpTag = (TElASN1ConstrainedTag) FRootTag.getField(FRootTag.addField(true));
			TElASN1ConstrainedTag opTag = (TElASN1ConstrainedTag) (FOpTag);
			((TElASN1CustomTag) opTag).setTagId((byte)(96));
			STag = (TElASN1SimpleTag) opTag.getField(opTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(2));
			SBASN1Tree.asn1WriteInteger(STag, 3);
			STag = (TElASN1SimpleTag) opTag.getField(opTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(4));
			STag.setContent(SBStrUtils.strToUTF8(LDAPDN));
			STag = (TElASN1SimpleTag) opTag.getField(opTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(128));
			STag.setContent(SBStrUtils.strToUTF8(Password));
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
