package ObnoRix.PDF;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.TObject;

/**
 * A signature of a document (ISO 32000-1, 12.8): one read from the document, whose handler the
 * document made for its SubFilter and loaded with its signature dictionary, or one added to the
 * document, which its handler signs when the document is closed.
 */
public class TElPDFSignature extends TObject
{
	protected TElPDFDocument FDocument;
	protected TElPDFPublicKeySecurityHandler FHandler;
	/**
	 * The field whose value the signature is.
	 */
	protected TElPDFDictionary FField;
	protected String FFieldName;
	/**
	 * The signature dictionary; null until the signature is written.
	 */
	protected TElPDFDictionary FSigDict;
	/**
	 * The signed byte ranges (offset, length, offset, length), /Contents between them; read from
	 * the signature dictionary unless written in this session.
	 */
	protected long[] FByteRange;

	public TElPDFSignature(TElPDFDocument Document)
	{
		super();
		FDocument = Document;
	}

	/**
	 * The handler that signs the signature, or that the document loaded it with; null for a
	 * signature of a kind the document has no handler for.
	 */
	public final TElPDFPublicKeySecurityHandler getHandler()
	{
		return FHandler;
	}

	public final void setHandler(TElPDFPublicKeySecurityHandler Value)
	{
		FHandler = Value;
	}

	public final String getFieldName()
	{
		return FFieldName;
	}

	protected final long[] getByteRange()
	{
		if (FByteRange == null)
		{
			TElPDFArray Arr = SBPDFCore.getArrayObjectFromDictionary(FSigDict, "ByteRange", true);
			FByteRange = new long[4];
			for (int I = 0; (I < 4) && (I < Arr.getCount()); I++)
				FByteRange[I] = ((TElPDFReal)SBPDFCore.resolve(Arr.getItems(I))).getIntValue();
		}
		return FByteRange;
	}

	/**
	 * The digest of the signed byte ranges with the handler's hash algorithm.
	 */
	protected final byte[] getSignedHash()
	{
		long[] Range = getByteRange();
		byte[] B = FDocument.getPDFFile().FSource;
		TElHashFunction Hash = new TElHashFunction(FHandler.FHashAlgorithm, (TElCustomCryptoProvider)null);
		try
		{
			for (int I = 0; I < 4; I += 2)
				Hash.update(B, (int)Range[I], (int)Math.min(Range[I + 1], B.length - Range[I]));
			return Hash.finish();
		}
		finally
		{
			Hash.Free();
		}
	}

	/**
	 * Checks the signature against the bytes it covers; false when the document had no handler
	 * for it.
	 */
	public final boolean validate()
	{
		if (FHandler == null)
			return false;
		byte[] Hash = getSignedHash();
		return FHandler.validateHash(Hash, 0, Hash.length);
	}

	/**
	 * Describes the signature in three lines of text, as its handler does; false when there is
	 * none.
	 */
	public final boolean getSignatureInfo(String[] Header, String[] SignerInfo, String[] AlgoInfo)
	{
		if (FHandler == null)
			return false;
		return FHandler.getSignatureInfo(Header, SignerInfo, AlgoInfo);
	}
}
