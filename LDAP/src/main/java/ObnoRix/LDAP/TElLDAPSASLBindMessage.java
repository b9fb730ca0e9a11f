/*
 * Builds a bind request with operation code 96. The request holds version integer 3, the DN as a
 * UTF-8 OCTET STRING, and a context tag 163. That tag holds the mechanism name and, when
 * credentials are present, a credentials OCTET STRING. The tags are appended in order under the
 * operation tag that is stored in FOpTag.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;

import org.freepascal.rtl.system;

public class TElLDAPSASLBindMessage extends TElLDAPMessage
{

	public TElLDAPSASLBindMessage(int MessageID, String LDAPDN, String Password, String Mechanism, byte [] Credentials, int CredLen)
	{
		super(MessageID, 96);
		byte [] Tmp;
		TElASN1ConstrainedTag CTag;
		TElASN1SimpleTag STag;
		Tmp = new byte[0];
		CTag = null;
		STag = null;
		try
		{
			FOpTag = (TElASN1ConstrainedTag) FRootTag.getField(FRootTag.addField(true));
			TElASN1ConstrainedTag opTag = (TElASN1ConstrainedTag) (FOpTag);
			((TElASN1CustomTag) opTag).setTagId((byte)(96));
			STag = (TElASN1SimpleTag) opTag.getField(opTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(2));
			// The version number is written as the integer 3.
			SBASN1Tree.asn1WriteInteger(STag, 3);
			STag = (TElASN1SimpleTag) opTag.getField(opTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(4));
			STag.setContent(SBStrUtils.strToUTF8(LDAPDN));
			CTag = (TElASN1ConstrainedTag) opTag.getField(opTag.addField(true));
			((TElASN1CustomTag) CTag).setTagId((byte)(163));
			STag = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
			((TElASN1CustomTag) STag).setTagId((byte)(4));
			// The mechanism name is converted with bytesOfString rather than as UTF-8.
			STag.setContent(SBUtils.bytesOfString(Mechanism));
			// An empty or null Credentials array adds no credentials element, so tag 163 holds
			// only the mechanism.
			if((Credentials != null ? Credentials.length : 0) != 0)
			{
				STag = (TElASN1SimpleTag) CTag.getField(CTag.addField(false));
				((TElASN1CustomTag) STag).setTagId((byte)(4));
				// CredLen bytes are copied from the start of Credentials; with CredLen 4 and a
				// 10-byte array, only the first four bytes are sent.
				Tmp = SBUtils.cloneArray(Credentials, 0, CredLen);
				STag.setContent(Tmp);
				byte [][] tmpRef = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpRef, 0);
				tmpRef[0] = Tmp;
				SBUtils.releaseArray(tmpRef);
				Tmp = tmpRef[0];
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

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

    public TElLDAPSASLBindMessage()
    {
    }

	public TElLDAPSASLBindMessage(int MessageID, int Code)
	{
		super(MessageID, Code);
	}

}
