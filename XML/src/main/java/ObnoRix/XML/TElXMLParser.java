package ObnoRix.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Reads the characters of a document through its codec and writes the output of the nodes.
 * Reading keeps one character ahead: getLast is the current character, getLastPos the stream
 * position it starts at, and nextChar moves on. Line ends are read as line feeds (CR LF and a
 * lone CR, and with NormalizeNEL also NEL and LINE SEPARATOR). Writing goes to fOEnc when it is
 * set, else to the document codec.
 */
public class TElXMLParser extends TObject
{
	/** Tokens of checkForMulti (TXMLToken). */
	public static final int xtElement = 4;
	public static final int xtProcessingInstruction = 8;
	public static final int xtComment = 10;
	public static final int xtCDATA = 12;
	public static final int xtDocType = 35;

	protected TElXMLDOMDocument fDoc;
	protected TElXMLCodec fDocEnc;
	protected TElXMLCodec fOEnc;
	protected char FLast;
	protected long FLastPos;
	protected boolean FEOF;
	protected boolean FNormalizeNEL;

	/**
	 * Canonical output: the namespace bindings in force in the output at each open element (the
	 * first element written, the apex, finds none), the apex, the node the apex takes its
	 * ancestors' namespaces from, and the prefixes an exclusive canonical form treats
	 * inclusively.
	 */
	protected ArrayList<HashMap<String, String>> fC14NScopes = new ArrayList<HashMap<String, String>>();
	protected TElXMLDOMNode fC14NApex;
	protected TElXMLDOMNode fC14NReference;
	protected boolean fC14NHasReference;
	protected HashSet<String> fInclNSPrefixes = new HashSet<String>();

	/**
	 * A parser for aDoc. With aRead set it reads the document codec's stream: a byte order mark
	 * picks the codec (else aDefaultEncoding does), and the first character is read.
	 */
	public TElXMLParser(TElXMLDOMDocument aDoc, boolean aRead, String aDefaultEncoding, boolean aNormalizeNEL)
	{
		fDoc = aDoc;
		fDocEnc = aDoc == null ? null : aDoc.fEnc;
		fOEnc = null;
		FNormalizeNEL = aNormalizeNEL;
		FEOF = true;
		if (aRead && fDocEnc != null)
		{
			if (fDocEnc.getStream() != null)
			{
				TElXMLCodec detected = TElXMLCodec.detect(TElXMLCodec.class, fDocEnc.getStream(), aDefaultEncoding);
				// the detected codec takes over the stream and its ownership from the current one
				detected.setStream(null);
				fDocEnc.migrateTo(detected);
				Object[] holder = new Object[] { fDocEnc };
				SBUtils.freeAndNil(holder);
				fDoc.fEnc = detected;
				fDocEnc = detected;
			}
			nextChar();
		}
	}

	/**
	 * The output codec, else the document codec.
	 */
	protected final TElXMLCodec outCodec()
	{
		return fOEnc != null ? fOEnc : fDocEnc;
	}

	/**
	 * Reads the next character into getLast; at the end of the data seof turns true.
	 */
	public final char nextChar()
	{
		FLastPos = fDocEnc.getSPos();
		if (fDocEnc.getSEOF())
		{
			FEOF = true;
			FLast = (char) 0;
			return FLast;
		}
		FEOF = false;
		FLast = fDocEnc.nextChar();
		if (FLast == '\r')
		{
			FLast = '\n';
			long p = fDocEnc.getSPos();
			if (!fDocEnc.getSEOF())
			{
				char c = fDocEnc.nextChar();
				if (c != '\n' && !(FNormalizeNEL && c == (char) 0x85))
					fDocEnc.setSPos(p);
			}
		}
		else if (FNormalizeNEL && (FLast == (char) 0x85 || FLast == (char) 0x2028))
			FLast = '\n';
		return FLast;
	}

	public final char getLast()
	{
		return FLast;
	}

	public final long getLastPos()
	{
		return FLastPos;
	}

	/**
	 * The position of the codec that is written (or read).
	 */
	public final long getSPos()
	{
		return outCodec().getSPos();
	}

	/**
	 * Moves reading to aPos; the next nextChar reads the character there.
	 */
	public final void setSPos(long aPos)
	{
		fDocEnc.setSPos(aPos);
	}

	public final boolean seof()
	{
		return FEOF;
	}

	public final void skipBlank()
	{
		while (!FEOF && SBXMLCore.isXMLblank(FLast))
			nextChar();
	}

	/**
	 * Whether the coming characters are s. A match is read past unless aRestore is set; no
	 * match leaves the position as it was.
	 */
	public final boolean checkFor(String s, boolean aRestore)
	{
		long p = FLastPos;
		boolean matched = true;
		for (int i = 0; i < s.length(); i++)
		{
			if (FEOF || FLast != s.charAt(i))
			{
				matched = false;
				break;
			}
			nextChar();
		}
		if (!matched || aRestore)
		{
			setSPos(p);
			nextChar();
		}
		return matched;
	}

	/**
	 * The text of a token.
	 */
	protected static String tokenText(int aToken)
	{
		switch (aToken)
		{
			case xtElement:
				return "<";
			case xtProcessingInstruction:
				return "<?";
			case xtComment:
				return "<!--";
			case xtCDATA:
				return "<![CDATA[";
			case xtDocType:
				return "<!DOCTYPE";
			default:
				return null;
		}
	}

	/**
	 * The first of the tokens that the coming characters match, tried in the order given; 0 when
	 * none does. aRestore as in checkFor.
	 */
	public final int checkForMulti(int[] aTokens, boolean aRestore)
	{
		for (int t : aTokens)
		{
			String s = tokenText(t);
			if (s != null && checkFor(s, aRestore))
				return t;
		}
		return 0;
	}

	/**
	 * Reads past s, or raises an error when the coming characters aren't s.
	 */
	public final void expectString(String s)
	{
		if (!checkFor(s, false))
			raiseExc("\"" + s + "\" expected");
	}

	/**
	 * Reads the characters that have one of the class bits of aMask (SBXMLCore.xc...).
	 */
	public final String getWhile(int aMask)
	{
		StringBuilder sb = new StringBuilder();
		while (!FEOF && (SBXMLCore.charProps(FLast) & aMask) != 0)
		{
			sb.append(FLast);
			nextChar();
		}
		return sb.toString();
	}

	/**
	 * Raises EElXMLError with the position of the current character.
	 */
	public final void raiseExc(String aMessage)
	{
		throw new EElXMLError(725040, aMessage + " (position " + FLastPos + ")");
	}

	public final void write(String s)
	{
		if (s != null)
			for (int i = 0; i < s.length(); i++)
				write(s.charAt(i));
	}

	public final void write(char c)
	{
		outCodec().writeChar(c);
	}
}
