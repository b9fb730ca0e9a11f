/*
 * Holds the settings of a SAML metadata EncryptionMethod element (algorithm, key size, OAEP
 * parameters and digest algorithm) and converts them to and from XML DOM elements. loadFromXML
 * clears the object, then fills each field from the matching attribute or child and leaves the
 * defaults for parts that are absent. saveToXML builds a new element and emits only the parts that
 * are set, by the same tests isEmpty uses. Both methods record the element they read or wrote in
 * the inherited FXMLElement.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XMLSecurity.SBXMLSec;

import org.freepascal.rtl.system;

public class TElSAMLEncryptionMethodType extends TElSAMLElement
{
	protected String FAlgorithm;
	protected int FKeySize;
	protected byte[] FOAEPparams;
	protected String FDigestMethod;
	/**
	 * Stores what SBUtils.cloneArray returns for the given array, whereas getOAEPparams hands back
	 * the stored field reference itself.
	 */
	public final void setOAEPparams(byte[] Value)
	{
		FOAEPparams = SBUtils.cloneArray(Value);
	}
	
	public TElSAMLEncryptionMethodType()
	{
		super();
		FAlgorithm = SBXMLDefs.EmptyXMLString;
		FDigestMethod = SBXMLDefs.EmptyXMLString;
		FOAEPparams = new byte[0];
		FKeySize = 0;
	}
	
	public void Destroy()
	{
		// Each field is wrapped in a one-slot array so the release helper can replace the
		// reference, and the field is then reassigned from that slot.
		byte[][] bs = new byte[][] { FOAEPparams };
		SBUtils.releaseArray(bs);
		FOAEPparams = bs[0];
		String[] ss = new String[] { FAlgorithm };
		SBUtils.releaseString(ss);
		FAlgorithm = ss[0];
		String[] ss1 = new String[] { FDigestMethod };
		SBUtils.releaseString(ss1);
		FDigestMethod = ss1[0];
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		FAlgorithm = SBXMLDefs.EmptyXMLString;
		FKeySize = 0;
		FOAEPparams = new byte[0];
		FDigestMethod = SBXMLDefs.EmptyXMLString;
	}
	
	public final boolean isEmpty()
	{
		boolean result;
		// Null strings and arrays count as length zero, and any key size of zero or below counts
		// as unset, so a key size of -5 with no other data still reports empty.
		result = (((FAlgorithm == null)?0:FAlgorithm.length()) == 0) && (FKeySize <= 0) && (((FOAEPparams != null)?FOAEPparams.length:0) == 0) && (((FDigestMethod == null)?0:FDigestMethod.length()) == 0);
		return result;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement e = null;
		// Cleared before any check, so even a null or wrongly named element that makes this method
		// throw leaves the object reset to its defaults.
		clear();
		if (Element != null)
		{
			// Only the local name is compared; the namespace of the element is not checked.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "EncryptionMethod") == 0)
			{
				FXMLElement = Element;
				FAlgorithm = Element.getAttribStrings("Algorithm");
				e = SBXMLSec.findChildElementEnc(Element, "KeySize");
				if (e != null)
				{
					// The text is trimmed before parsing, so a KeySize of " 256 " yields 256.
					FKeySize = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(e)));
				}
				e = SBXMLSec.findChildElementEnc(Element, "OAEPparams");
				if (e != null)
				{
					FOAEPparams = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(e));
				}
				// DigestMethod is looked up with the Sig helper while the other two children use
				// the Enc helper, mirroring saveToXML, which places DigestMethod in the xmldsig
				// namespace and KeySize and OAEPparams in the xmlenc namespace.
				e = SBXMLSec.findChildElementSig(Element, "DigestMethod");
				if (e != null)
				{
					FDigestMethod = e.getAttribStrings("Algorithm");
				}
			}
			else
			{
				throw new EElXMLEncryptedDataStructureError(725009, (String)(("Invalid XML element.")));
			}
		}
		else
		{
			throw new EElXMLEncryptedDataStructureError(725003, (String)(("No XML element available.")));
		}
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		String s = "";
		TElXMLDOMElement e = null;
		if (Document != null)
		{
			result = Document.createElementNS("urn:oasis:names:tc:SAML:2.0:metadata", "EncryptionMethod");
			FXMLElement = result;
			// Children are appended in the fixed order KeySize, OAEPparams, DigestMethod, each
			// only when set; without a formatter the text is added and the child is appended
			// directly.
			if (((FAlgorithm == null)?0:FAlgorithm.length()) > 0)
			{
				result.setAttribStrings("Algorithm", FAlgorithm);
			}
			try
			{
				if (getKeySize() > 0)
				{
					e = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "KeySize");
					s = SBStrUtils.intToStr(FKeySize);
					if (Formatter == null)
					{
						SBXMLUtils.addTextToXMLElement(s, e);
						result.appendChild(e);
					}
					else
					{
						Formatter.appendElementWithText(result, e, s, (short)(0));
					}
				}
				if (((FOAEPparams != null)?FOAEPparams.length:0) > 0)
				{
					e = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "OAEPparams");
					s = SBXMLUtils.convertToBase64String(FOAEPparams);
					if (Formatter == null)
					{
						SBXMLUtils.addTextToXMLElement(s, e);
						result.appendChild(e);
					}
					else
					{
						Formatter.appendElementWithText(result, e, s, (short)(1));
					}
				}
				if (((FDigestMethod == null)?0:FDigestMethod.length()) > 0)
				{
					e = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
					e.setAttribStrings("Algorithm", FDigestMethod);
					if (Formatter == null)
					{
						result.appendChild(e);
					}
					else
					{
						Formatter.appendElement(result, e);
					}
				}
			}
			finally
			{
				String[] ss = new String[] { s };
				SBUtils.releaseString(ss);
				s = ss[0];
			}
		}
		else
		{
			throw new EElXMLEncryptionError(725002, (String)(("No XML document available.")));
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
		byte[] result = new byte[0];
		result = FOAEPparams;
		return result;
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
