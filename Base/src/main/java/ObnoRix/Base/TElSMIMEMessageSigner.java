package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The message signer of S/MIME (RFC 8551): signs with the signing time inserted, as S/MIME
 * messages carry it.
 */
public class TElSMIMEMessageSigner extends TElMessageSigner
{
	public TElSMIMEMessageSigner(TObject AOwner)
	{
		super(AOwner);
		FSigningOptions = (short)(FSigningOptions | 16);
	}

	public TElSMIMEMessageSigner()
	{
		this(null);
	}
}
