package ObnoRix.PDF;

import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBDCAsyncSignMethod;

/**
 * For tests of the document's signatures: they begin behind the document's licence checks (on
 * open and on writing), where the work is done.
 */
public final class PDFBehindTheCheck
{
	private PDFBehindTheCheck()
	{
	}

	public static void open(TElPDFDocument Document, TElStream Stream)
	{
		Document.internalOpen(Stream);
	}

	public static TElDCAsyncState initiateAsyncSign(TElPDFDocument Document)
	{
		return Document.internalInitiateAsyncSign(TSBDCAsyncSignMethod.asmPKCS1, null);
	}

	public static void completeAsyncSign(TElPDFDocument Document, TElPDFPublicKeySecurityHandler Handler, TElDCAsyncState State)
	{
		Document.internalCompleteAsyncSign(Handler, State);
	}

	/** The digest of the bytes Signature covers, which validate hands its handler. */
	public static byte[] signedHash(TElPDFSignature Signature)
	{
		return Signature.getSignedHash();
	}
}
