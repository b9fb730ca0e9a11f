package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The message verifier of S/MIME (RFC 8551): checks the application/pkcs7-mime (enveloping) and
 * the multipart/signed (detached) signatures of messages.
 */
public class TElSMIMEMessageVerifier extends TElMessageVerifier
{
	public TElSMIMEMessageVerifier(TObject AOwner)
	{
		super(AOwner);
	}

	public TElSMIMEMessageVerifier()
	{
		this(null);
	}
}
