package ObnoRix.LDAP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;

/**
 * A response that is an LDAPResult and no more (RFC 4511, 4.1.9): SearchResultDone (0x65),
 * ModifyResponse (0x67), AddResponse (0x69), DelResponse (0x6B). The result fields are read by
 * FLDAPResult.
 */
public class TElLDAPResultMessage extends TElLDAPMessage
{

	TElLDAPResult FLDAPResult;

	/**
	 * Parses the message in Size bytes of Buf[0] from StartIndex; a protocol operation that is
	 * not constructed raises error 82.
	 */
	public TElLDAPResultMessage(byte[][] Buf, int StartIndex, int Size)
	{
		super();
		loadFromBuffer(Buf, StartIndex, Size);
		if (!(FOpTag instanceof TElASN1ConstrainedTag))
			throw new EElLDAPSClientError("Wrong message content", 82);
		FLDAPResult = new TElLDAPResult(new TElASN1ConstrainedTag[] {(TElASN1ConstrainedTag) FOpTag});
	}

	@Override
	public void Destroy()
	{
		Object[] refs = new Object[] {FLDAPResult};
		SBUtils.freeAndNil(refs);
		FLDAPResult = null;
		super.Destroy();
	}

	public final int getResultCode()
	{
		return FLDAPResult.getResultCode();
	}

	public final boolean getSuccess()
	{
		return FLDAPResult.getSuccess();
	}

}
