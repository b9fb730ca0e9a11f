/*
 * Holds one digest algorithm URI and one digest value, and moves them to and from a XAdES element
 * with ds:DigestMethod and ds:DigestValue children. calculate fills both from data and a digest
 * method number, isDigestOf checks data against them, and loadFromXML and saveToXML convert the
 * pair to and from XML, the value as Base64.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A XAdES DigestAlgAndValueType element (CertDigest, DigestAlgAndValue, SigPolicyHash...): the
 * ds:DigestMethod URI and the ds:DigestValue.
 */
public class TElXMLDigestAlgAndValue extends TElXMLAdESElement
{
	protected String FDigestMethod = SBXMLDefs.EmptyXMLString;
	protected byte[] FDigestValue = new byte[0];

	public TElXMLDigestAlgAndValue(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void clear()
	{
		super.clear();
		FDigestMethod = SBXMLDefs.EmptyXMLString;
		FDigestValue = new byte[0];
	}

	@Override
	public boolean isEmpty()
	{
		// Empty only when both the method URI and the value are missing or empty; either one alone
		// makes it non-empty.
		return (FDigestMethod == null || FDigestMethod.length() == 0) && (FDigestValue == null || FDigestValue.length == 0);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Cleared first, so if a child is missing and this throws, both fields are left empty.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		// Both children are looked up in the XML Signature namespace, and each is required.
		TElXMLDOMElement T = SBXMLSec.findChildElementSig(Element, "DigestMethod");
		if (T == null)
			throw new EElXMLAdESError(725010, "XML element 'DigestMethod' not found.");
		// The Algorithm attribute is taken as stored; it is only mapped to a method number by
		// isDigestOf.
		FDigestMethod = T.getAttribStrings("Algorithm");
		T = SBXMLSec.findChildElementSig(Element, "DigestValue");
		if (T == null)
			throw new EElXMLAdESError(725010, "XML element 'DigestValue' not found.");
		// The element's text is decoded from Base64 into the raw digest bytes.
		FDigestValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(T));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		TElXMLDOMElement T = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "DigestMethod");
		// The URI is written as held, even when empty.
		T.setAttribStrings("Algorithm", FDigestMethod);
		if (Formatter == null)
			result.appendChild(T);
		else
			Formatter.appendElement(result, T);
		T = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "DigestValue");
		// The raw digest is written as Base64 text, the inverse of the decoding in loadFromXML.
		String s = SBXMLUtils.convertToBase64String(FDigestValue);
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(s, T);
			result.appendChild(T);
		}
		else
			Formatter.appendElementWithText(result, T, s, (short) 1);
		return result;
	}

	/**
	 * Sets the digest of Data under DigestMethod (TElXMLDigestMethod).
	 */
	public final void calculate(byte[] Data, short DigestMethod)
	{
		// The URI and the value are set together, so they always describe the same algorithm after
		// calculate.
		FDigestMethod = SBXMLSec.digestMethodToURI(DigestMethod);
		FDigestValue = SBXMLSec.calculateDigest(Data, DigestMethod, null, null);
	}

	/**
	 * Whether Data has this digest.
	 */
	public final boolean isDigestOf(byte[] Data)
	{
		short Method = SBXMLSec.uriToDigestMethod(FDigestMethod);
		// An unknown URI maps to a negative method and an empty stored value cannot match, so both
		// give false without hashing.
		if (Method < 0 || FDigestValue == null || FDigestValue.length == 0)
			return false;
		// Recomputes the digest of Data with the stored method and compares it with the stored
		// value.
		return SBUtils.compareMem(FDigestValue, SBXMLSec.calculateDigest(Data, Method, null, null));
	}

	public String getDigestMethod()
	{
		return FDigestMethod;
	}

	public void setDigestMethod(String Value)
	{
		FDigestMethod = Value;
	}

	public byte[] getDigestValue()
	{
		return FDigestValue;
	}

	public void setDigestValue(byte[] Value)
	{
		// A copy is stored, so later changes to the caller's array do not alter the digest.
		FDigestValue = SBUtils.cloneArray(Value);
	}
}
