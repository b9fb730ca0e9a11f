/*
 * Holds the data of an xenc:EncryptionMethod element (algorithm URI, key size, OAEP parameter
 * bytes and the ds:DigestMethod algorithm) and converts between these fields and a DOM element.
 * loadFromXML calls clear, checks the element's name, then reads the Algorithm attribute and the
 * optional KeySize, OAEPparams and DigestMethod children. saveToXML writes only the fields that
 * are non-empty or above zero. Both methods record the element they handled in FXMLElement, and
 * isEmpty is true only while every field holds its cleared value.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLEncryptionMethodType extends TElXMLCustomElement 
{  
  
  /**
   * Value of the Algorithm attribute; when it is null or empty, saveToXML leaves the attribute
   * out.
   */
  protected String FAlgorithm;	

	/**
	 * Parsed from the trimmed KeySize text with strToInt; only values above zero are written back,
	 * so zero or a negative value drops the KeySize child.
	 */
	protected int FKeySize;	

	/**
	 * Raw OAEP parameter bytes, stored base64-encoded in the OAEPparams child; getOAEPparams
	 * returns this array itself.
	 */
	protected byte[] FOAEPparams;	

	/**
	 * 	Algorithm of the ds:DigestMethod element embedded in the
	 * xenc:EncryptionMethod element.
	 */
	protected String FDigestMethod;	

	public final void setOAEPparams(byte[] Value)
	{
		FOAEPparams = SBUtils.cloneArray(Value);
	}

	public TElXMLEncryptionMethodType ()
	{
		super();
		FAlgorithm = SBXMLDefs.EmptyXMLString;
		FKeySize = 0;
		// setLength takes a one-element holder because it may replace the array, so the holder's
		// element is read back into the field.
		byte[][] paramsRef = new byte[][]{ FOAEPparams };
		SBUtils.setLength(paramsRef, 0);
		FOAEPparams = paramsRef[0];
		FDigestMethod = SBXMLDefs.EmptyXMLString;
	}

	public void Destroy()
	{
		byte[][] paramsRef = new byte[][]{ FOAEPparams };
		SBUtils.releaseArray(paramsRef);
		FOAEPparams = paramsRef[0];
		String[] algorithmRef = new String[]{ FAlgorithm };
		SBUtils.releaseString(algorithmRef);
		FAlgorithm = algorithmRef[0];
		String[] digestRef = new String[]{ FDigestMethod };
		SBUtils.releaseString(digestRef);
		FDigestMethod = digestRef[0];
		super.Destroy();
	}

	public void clear()
	{
		super.clear();
		FAlgorithm = SBXMLDefs.EmptyXMLString;
		FKeySize = 0;
		byte[][] paramsRef = new byte[][]{ FOAEPparams };
		SBUtils.setLength(paramsRef, 0);
		FOAEPparams = paramsRef[0];
		FDigestMethod = SBXMLDefs.EmptyXMLString;
	}

	public final boolean isEmpty()
	{
		boolean result = false;
		// Null and zero-length strings both count as empty, and so does a negative key size.
		result = (((FAlgorithm == null) ? 0 : FAlgorithm.length()) == 0) && (FKeySize <= 0) && (((FOAEPparams != null) ? FOAEPparams.length : 0) == 0) && (((FDigestMethod == null) ? 0 : FDigestMethod.length()) == 0);
		return result;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T;
		T = (TElXMLDOMElement)(null);
		// Clearing first means children missing from Element leave their fields at the cleared
		// values instead of keeping those of an earlier load.
		clear();
		
    if (Element == null)
			throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
		
    // The local name must be EncryptionMethod, and either the namespace must be the xenc URI or
    // the prefix must be exactly "xenc". A node with that prefix but another namespace URI is
    // therefore still accepted.
    if (!(system.fpc_unicodestr_compare_equal((Element).getLocalName(), "EncryptionMethod") == 0 && ( system.fpc_unicodestr_compare_equal((Element).getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0 || system.fpc_unicodestr_compare_equal((Element).getPrefix(), "xenc") == 0 )))
			throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");
		
		FXMLElement = Element;
		FAlgorithm = Element.getAttribStrings("Algorithm");

		// KeySize and OAEPparams are looked up with the Enc helper and DigestMethod with the Sig
		// helper, matching the namespaces saveToXML writes them in.
		T = SBXMLSec.findChildElementEnc(Element, "KeySize");
    if ((T) != null)
			FKeySize = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)));

		T = SBXMLSec.findChildElementEnc(Element, "OAEPparams");
		if ((T) != null)
			FOAEPparams = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(T));

		T = SBXMLSec.findChildElementSig(Element, "DigestMethod");
		if ((T) != null)
			FDigestMethod = (T).getAttribStrings("Algorithm");
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		String s = "";
		
		result = (TElXMLDOMElement)(null);
		if (Document == null)
			throw new EElXMLEncryptionError(725002, "No XML document available.");
		
		// A new element is built on every call and recorded in FXMLElement, replacing any element
		// recorded by loadFromXML.
		result = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
		
		FXMLElement = result;
		if (((FAlgorithm == null) ? 0 : FAlgorithm.length()) > 0)
			result.setAttribStrings("Algorithm", FAlgorithm);

		try
		{
			if (getKeySize() > 0)
			{
				T = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "KeySize");
				s = SBStrUtils.intToStr(FKeySize);
				// Without a formatter the text is added and the child appended directly; otherwise
				// the formatter does both, and the last argument differs between KeySize (0) and
				// OAEPparams (1).
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(s, T);
					result.appendChild(T);
				}
				else
					Formatter.appendElementWithText(result, T, s, (short)0);

			}

			if (((FOAEPparams != null) ? FOAEPparams.length : 0) > 0)
			{
				T = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "OAEPparams");
				s = SBXMLUtils.convertToBase64String(FOAEPparams);
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(s, T);
					result.appendChild(T);
				}
				else
					Formatter.appendElementWithText(result, T, s, (short)1);

			}

			if (((FDigestMethod == null) ? 0 : FDigestMethod.length()) > 0)
			{
				T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
				T.setAttribStrings("Algorithm", FDigestMethod);
				if (Formatter == null)
					result.appendChild(T);
				else
					Formatter.appendElement(result, T);

			}
		}
		finally
		{
			// Runs even when building a child throws, so the temporary text is always released.
			String[] textRef = new String[]{ s };
			SBUtils.releaseString(textRef);
			s = textRef[0];
		}
		
		return result;
	}

  public String getAlgorithm()
  {
    return FAlgorithm;
  }

  public void setAlgorithm(String Value)
  {
    FAlgorithm = Value;
  }

  public int getKeySize()
  {
    return FKeySize;
  }

  public void setKeySize(int Value)
  {
    FKeySize = Value;
  }

  public byte[] getOAEPparams()
  {
    return FOAEPparams;
  }

  public String getDigestMethod()
  {
    return FDigestMethod;
  }

  public void setDigestMethod(String Value)
  {
    FDigestMethod = Value;
  }
}
