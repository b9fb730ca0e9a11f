/*
 * Holds the parameters of one keyData element in the encryption namespace: four integer sizes,
 * three algorithm-name strings and a binary salt. clear resets every field to 0 or an empty
 * string, and the constructor sets the same defaults. loadFromXML calls clear first, checks the
 * element's name and namespace, and then reads each field from an attribute of the same name.
 * saveToXML writes the fields back as attributes of a new element. Both methods store the element
 * they used in the inherited FXMLElement.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeXMLKeyData extends TElXMLCustomElement
{
	/**
	 * Raw salt bytes. In XML they are held as base64 text in the saltValue attribute.
	 */
	byte[]
		 FSaltValue;
	/**
	 * None of these sizes is range-checked here. loadFromXML gives each one 0 when its attribute
	 * cannot be parsed.
	 */
	int
		 FBlockSize,
		 FKeyBits,
		 FHashSize,
		 FSaltSize;
	String
		 FHashAlgorithm,
		 FCipherAlgorithm,
		 FCipherChaining;
	
	public int getSaltSize()
	{
		int result = 0;
		result = FSaltSize;
		return result;
	}
	
	public void setSaltSize(int value)
	{
		FSaltSize = value;
	}
	
	public int getBlockSize()
	{
		int result = 0;
		result = FBlockSize;
		return result;
	}
	
	public void setBlockSize(int value)
	{
		FBlockSize = value;
	}
	
	public int getKeyBits()
	{
		int result = 0;
		result = FKeyBits;
		return result;
	}
	
	public void setKeyBits(int value)
	{
		FKeyBits = value;
	}
	
	public int getHashSize()
	{
		int result = 0;
		result = FHashSize;
		return result;
	}
	
	public void setHashSize(int value)
	{
		FHashSize = value;
	}
	
	public String getCipherAlgorithm()
	{
		String result = "";
		result = FCipherAlgorithm;
		return result;
	}
	
	public void setCipherAlgorithm(String value)
	{
		FCipherAlgorithm = value;
	}
	
	public String getCipherChaining()
	{
		String result = "";
		result = FCipherChaining;
		return result;
	}
	
	public void setCipherChaining(String value)
	{
		FCipherChaining = value;
	}
	
	public String getHashAlgorithm()
	{
		String result = "";
		result = FHashAlgorithm;
		return result;
	}
	
	public void setHashAlgorithm(String value)
	{
		FHashAlgorithm = value;
	}
	
	public byte[]getSaltValue()
	{
		byte[] result = new byte[0];
		result = FSaltValue;
		return result;
	}
	
	public final void setSaltValue(byte[] Value)
	{
		// Unlike the other setters, this one passes the value through SBUtils.cloneArray before
		// storing it.
		FSaltValue = SBUtils.cloneArray(Value);
	}
	
	public TElOfficeXMLKeyData()
	{
		// The one-element holder array lets SBUtils.setLength replace the array itself. The result
		// is then copied back into FSaltValue, so the salt starts sized to 0.
		byte[][] saltRef = new byte[1][];
		system.fpc_initialize_array_dynarr(saltRef,0);
		byte[][] saltHolder = saltRef;
		saltHolder[0] = FSaltValue;
		SBUtils.setLength(saltHolder,0);
		FSaltValue = saltHolder[0];
		FSaltSize = 0;
		FBlockSize = 0;
		FKeyBits = 0;
		FHashSize = 0;
		FHashAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherChaining = SBXMLDefs.EmptyXMLString;
	}
	
	/**
	 * Each string and the salt are handed to the release helpers through holders, and the returned
	 * values are written back into the fields. super.Destroy runs last, after this class's own
	 * fields are released.
	 */
	public void Destroy()
	{
		String[] cipherChainingRef = new String[1];
		system.fpc_initialize_array_unicodestring(cipherChainingRef,0);
		String[] cipherAlgorithmRef = new String[1];
		system.fpc_initialize_array_unicodestring(cipherAlgorithmRef,0);
		String[] hashAlgorithmRef = new String[1];
		system.fpc_initialize_array_unicodestring(hashAlgorithmRef,0);
		byte[][] saltRef = new byte[1][];
		system.fpc_initialize_array_dynarr(saltRef,0);
		byte[][] saltHolder = saltRef;
		saltHolder[0] = FSaltValue;
		SBUtils.releaseArray(saltHolder);
		FSaltValue = saltHolder[0];
		String[] hashAlgorithmHolder = hashAlgorithmRef;
		hashAlgorithmHolder[0] = FHashAlgorithm;
		SBUtils.releaseString(hashAlgorithmHolder);
		FHashAlgorithm = hashAlgorithmHolder[0];
		String[] cipherAlgorithmHolder = cipherAlgorithmRef;
		cipherAlgorithmHolder[0] = FCipherAlgorithm;
		SBUtils.releaseString(cipherAlgorithmHolder);
		FCipherAlgorithm = cipherAlgorithmHolder[0];
		String[] cipherChainingHolder = cipherChainingRef;
		cipherChainingHolder[0] = FCipherChaining;
		SBUtils.releaseString(cipherChainingHolder);
		FCipherChaining = cipherChainingHolder[0];
		super.Destroy();
	}
	
	public void clear()
	{
		// The base state is reset first, then this class's fields get the same defaults the
		// constructor sets.
		super.clear();
		byte[][] saltRef = new byte[1][];
		system.fpc_initialize_array_dynarr(saltRef,0);
		byte[][] saltHolder = saltRef;
		saltHolder[0] = FSaltValue;
		SBUtils.setLength(saltHolder,0);
		FSaltValue = saltHolder[0];
		FSaltSize = 0;
		FBlockSize = 0;
		FKeyBits = 0;
		FHashSize = 0;
		FHashAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherChaining = SBXMLDefs.EmptyXMLString;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing comes before any check, so a rejected or missing element leaves the object
		// empty rather than holding values from an earlier load.
		clear();
		if(Element != null)
		{
			// compare_equal yields 0 on a match, so any non-zero result means the local name is
			// not keyData or the namespace differs.
			if(!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(),"keyData") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(),"http://schemas.microsoft.com/office/2006/encryption") != 0))
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT,"Invalid XML element");
			super.FXMLElement = Element;
			// strToIntDef falls back to 0. For example, hashSize="20" gives 20, while a missing or
			// non-numeric value gives 0.
			FHashSize = SBStrUtils.strToIntDef(Element.getAttribStrings("hashSize"),0);
			FKeyBits = SBStrUtils.strToIntDef(Element.getAttribStrings("keyBits"),0);
			FSaltSize = SBStrUtils.strToIntDef(Element.getAttribStrings("saltSize"),0);
			FBlockSize = SBStrUtils.strToIntDef(Element.getAttribStrings("blockSize"),0);
			// String attributes are stored as read, with no check against known algorithm names.
			FHashAlgorithm = Element.getAttribStrings("hashAlgorithm");
			FCipherAlgorithm = Element.getAttribStrings("cipherAlgorithm");
			FCipherChaining = Element.getAttribStrings("cipherChaining");
			// The salt is decoded from base64 text into bytes. saveToXML performs the reverse
			// step.
			FSaltValue = SBXMLUtils.convertFromBase64String(Element.getAttribStrings("saltValue"));
			return;
		}
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER,"No XML element available");
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		// A null document raises EElOfficeXMLError, not the parse error that loadFromXML uses.
		if(Document != null)
		{
			// This method calls no appendChild. The caller attaches the returned element, as
			// TElOfficeXMLKeyEncryptors.saveToXML does for its children.
			result = Document.createElementNS("http://schemas.microsoft.com/office/2006/encryption","keyData");
			super.FXMLElement = result;
			// Integers are written as decimal text, so they round-trip through strToIntDef in
			// loadFromXML.
			result.setAttribStrings("hashSize",SBStrUtils.intToStr(FHashSize));
			result.setAttribStrings("keyBits",SBStrUtils.intToStr(FKeyBits));
			result.setAttribStrings("saltSize",SBStrUtils.intToStr(FSaltSize));
			result.setAttribStrings("blockSize",SBStrUtils.intToStr(FBlockSize));
			result.setAttribStrings("hashAlgorithm",FHashAlgorithm);
			result.setAttribStrings("cipherAlgorithm",FCipherAlgorithm);
			result.setAttribStrings("cipherChaining",FCipherChaining);
			result.setAttribStrings("saltValue",SBXMLUtils.convertToBase64String(FSaltValue));
		}
		else
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER,"No XML document available");
		return result;
	}
	
}
