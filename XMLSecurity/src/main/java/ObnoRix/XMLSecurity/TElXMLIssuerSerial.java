/*
 * Represents an X509IssuerSerial-style element holding an issuer distinguished name and a
 * certificate serial number as bytes. loadFromXML reads the X509IssuerName and X509SerialNumber
 * children into FIssuerRDN and FSerialNumber, and saveToXML writes them back, picking the serial's
 * text form by the HexSerialNumber flag. The element name, namespace and prefix come from the
 * constructor and default to X509IssuerSerial in the XML-DSig namespace with prefix ds.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLIssuerSerial extends TElXMLCustomElement 
{
	protected TElRelativeDistinguishedName FIssuerRDN;
	protected byte[] FSerialNumber;
	/**
	 * Selects the text form used for the serial in saveToXML; loading does not change it.
	 */
	protected boolean FHexSerialNumber;
	protected String FName;
	protected String FNamespaceURI;
	protected String FPrefix;
	
	public TElXMLIssuerSerial()
	{
		FIssuerRDN = new TElRelativeDistinguishedName();
		FName = "X509IssuerSerial";
		FNamespaceURI = "http://www.w3.org/2000/09/xmldsig#";
		FPrefix = "ds";
		FSerialNumber = SBUtils.emptyArray();
		FHexSerialNumber = false;
	}
	
	public TElXMLIssuerSerial(String AName, String ANamespaceURI, String APrefix)
	{
		FIssuerRDN = new TElRelativeDistinguishedName();
		FName = AName;
		FNamespaceURI = ANamespaceURI;
		FPrefix = APrefix;
		FSerialNumber = SBUtils.emptyArray();
		FHexSerialNumber = false;
	}
	
	public void Destroy()
	{
		Object[] tempRef = new Object[]{FIssuerRDN};
		SBUtils.freeAndNil(tempRef);
		FIssuerRDN = (TElRelativeDistinguishedName)tempRef[0];
		byte[][] serialRef = new byte[][]{FSerialNumber};
		SBUtils.releaseArray(serialRef);
		FSerialNumber = serialRef[0];
		String[] nameRef = new String[]{FName};
		SBUtils.releaseString(nameRef);
		FName = nameRef[0];
		String[] namespaceRef = new String[]{FNamespaceURI};
		SBUtils.releaseString(namespaceRef);
		FNamespaceURI = namespaceRef[0];
		String[] prefixRef = new String[]{FPrefix};
		SBUtils.releaseString(prefixRef);
		FPrefix = prefixRef[0];
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		// The names, namespace, prefix and hex flag survive clear; only the issuer and serial are
		// reset.
		FIssuerRDN.clear();
		byte[][] serialRef = new byte[][]{FSerialNumber};
		SBUtils.setLength(serialRef, 0);
		FSerialNumber = serialRef[0];
	}
	
	public final boolean isEmpty()
	{
		boolean result = false;
		result = ((FIssuerRDN.getCount() == 0) && ((FSerialNumber != null?FSerialNumber.length:0) == 0));
		return result;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		clear();
		if (Element == null)
			throw new EElXMLSecurityError(725003, "No XML element available.");
		// The local name must match exactly, and either the namespace or the prefix must match, so
		// an element with prefix ds in another namespace is accepted.
		if (!(Element instanceof TElXMLDOMElement) || 
			!(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), FName) == 0) ||
			!((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), FNamespaceURI) == 0) || 
			(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getPrefix(), FPrefix) == 0)))
			throw new EElXMLSecurityError(725009, "Invalid XML element.");
				
		FXMLElement = Element;
		// A missing child leaves that field as cleared above, so a partial element loads without
		// error.
		T = SBXMLSec.findChildElementSig(Element, "X509SerialNumber");
		if (T != null)
			FSerialNumber = SBXMLUtils.convertBigIntToBinary(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)), true);
		T = SBXMLSec.findChildElementSig(Element, "X509IssuerName");				
		if (T != null)
			SBXMLSec.extractRDN(SBXMLUtils.getStrictTextFromXMLElement(T), FIssuerRDN);
				
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		String text = "";
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
        try
        {

            /* IssuerName */
            
            T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
            // Without a formatter, the text is added and the child appended directly; with one,
            // appending is left to Formatter.appendElementWithText.
            if (Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(SBXMLSec.formatRDN(FIssuerRDN), T);
                result.appendChild(T);
            }
            else
                Formatter.appendElementWithText(result, T, SBXMLSec.formatRDN(FIssuerRDN), (short)0);

            /* SerialNumber */
            
            T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
            // By default the serial bytes become decimal big-integer text, the same form
            // loadFromXML parses; with the hex flag set they go through SBUtils.binaryToString
            // instead.
            if (!getHexSerialNumber())
                text = SBXMLUtils.convertBinaryToBigInt(FSerialNumber, true);
            else
                text = SBUtils.binaryToString(FSerialNumber, 0, FSerialNumber != null?FSerialNumber.length:0);
            if (Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(text, T);
                result.appendChild(T);
            }
            else
                Formatter.appendElementWithText(result, T, text, (short)0);
        }
        finally
        {
            // The temporary text is released whether or not appending fails.
            String[] tempRef = new String[]{text};
            SBUtils.releaseString(tempRef);
            text = tempRef[0];
        }
		return result;
	}
	
	/**
	 * Returns the live RDN object, so a caller's changes alter what saveToXML writes.
	 */
	public TElRelativeDistinguishedName getIssuerRDN()
	{
		TElRelativeDistinguishedName result = null;
		result = FIssuerRDN;
		return result;
	}

	public byte[] getSerialNumber()
	{
		byte[] result = new byte[0];
		result = FSerialNumber;
		return result;
	}
	
	public void setSerialNumber(byte[] value)
	{
		FSerialNumber = value;
	}

	public boolean getHexSerialNumber()
	{
		boolean result = false;
		result = FHexSerialNumber;
		return result;
	}
	
	public void setHexSerialNumber(boolean value)
	{
		FHexSerialNumber = value;
	}

}
