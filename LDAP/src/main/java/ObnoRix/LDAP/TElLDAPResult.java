/*
 * Parses a result element with three or four children: an integer result code, the matched DN, a
 * diagnostic message, and optionally a context tag 163 whose children are referral strings. Any
 * other child count is rejected with code 82. getSuccess reports true only when the result code is
 * 0.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

public class TElLDAPResult extends TObject
{

	int FResultCode;
	String FMatchedDN;
	String FDiagnosticMessage;
	TElStringList FReferal;
	boolean FHasReferal;

	public final boolean getSuccess()
	{
		boolean result = false;
		// Any non-zero code counts as failure; for example, 32 gives false.
		if(FResultCode != 0)
			result = false;
		else
			result = true;
		return result;
	}

	public TElLDAPResult(TElASN1ConstrainedTag [] Tag)
	{
		TElASN1ConstrainedTag CTag;
		TElASN1SimpleTag STag;
		int i;
		CTag = null;
		STag = null;
		i = 0;
		// The count is checked before any field is read, so a two-child element fails with code 82
		// without reading anything.
		if((Tag[0].getCount() >= 3) && (Tag[0].getCount() <= 4))
		{
			// Both referral fields are reset first, so a result without referrals reports false
			// and null.
			FHasReferal = false;
			FReferal = null;
			try
			{
				FResultCode = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) Tag[0].getField(0));
				// The matched DN and the message are taken as raw bytes through stringOfBytes.
				FMatchedDN = SBUtils.stringOfBytes(((TElASN1SimpleTag) Tag[0].getField(1)).getContent());
				FDiagnosticMessage = SBUtils.stringOfBytes(((TElASN1SimpleTag) Tag[0].getField(2)).getContent());
				// A fourth child with any tag other than 163 is ignored, and FHasReferal stays
				// false.
				if((Tag[0].getCount() == 4) && Tag[0].getField(3).checkType((byte)(163), true))
				{
					CTag = (TElASN1ConstrainedTag) Tag[0].getField(3);
					FHasReferal = true;
					FReferal = new TElStringList();
					int last = CTag.getCount() - 1;
					for(i = 0; i <= last; ++i)
					{
						STag = (TElASN1SimpleTag) CTag.getField(i);
						FReferal.add(SBUtils.stringOfBytes(STag.getContent()));
					}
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
		else
			throw new EElLDAPSClientError("Wrong message content", 82);
	}

	@Override
	public void Destroy()
	{
		Object[] refs;
		refs = new Object[1];
		refs[0] = FReferal;
		SBUtils.freeAndNil(refs);
		FReferal = (TElStringList) refs[0];
		super.Destroy();
	}

	public int getResultCode()
	{
		int result = 0;
		result = FResultCode;
		return result;
	}

	public String getMatchedDN()
	{
		String result = "";
		result = FMatchedDN;
		return result;
	}

	public String getDiagnosticMessage()
	{
		String result = "";
		result = FDiagnosticMessage;
		return result;
	}

	public TElStringList getReferal()
	{
		TElStringList result = null;
		result = FReferal;
		return result;
	}

	public boolean getHasReferal()
	{
		boolean result = false;
		result = FHasReferal;
		return result;
	}

    public TElLDAPResult()
    {
    }

}
