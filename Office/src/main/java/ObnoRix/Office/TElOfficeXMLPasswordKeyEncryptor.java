/*
 * Holds the parameters of a password-based key encryptor and moves them between fields and a DOM
 * keyEncryptor element that wraps an encryptedKey child. loadFromXML first clears all state. It
 * then checks the element's name and namespace, and checks its uri attribute against FURI. After
 * that it reads the child's numeric, string and base64 attributes into the fields. saveToXML
 * builds the same two-level structure from the current fields. Both methods record the element
 * they handled in FXMLElement, and the constructor and clear reset every field to empty arrays,
 * zero sizes and a spin count of -1.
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

/**
 * This class represents a password-based Office XML key encryptor.
 */
public class TElOfficeXMLPasswordKeyEncryptor extends TElOfficeXMLKeyEncryptor
{
	/**
	 * Stores the decoded bytes of the encryptedVerifierHashInput attribute; saveToXML
	 * base64-encodes it back. It is empty after construction or clear.
	 */
	byte[] FEncryptedVerifierHashInput;
	byte[] FEncryptedKeyValue;
	byte[] FSaltValue;
	byte[] FEncryptedVerifierHashValue;
	/**
	 * The four size fields fall back to 0 when loadFromXML cannot parse the attribute, and
	 * saveToXML writes them back as decimal text.
	 */
	int FHashSize;
	/**
	 * -1 marks an unset spin count; the constructor, clear and loadFromXML (when spinCount is
	 * missing or not numeric) all use it.
	 */
	int FSpinCount;
	int FBlockSize;
	int FSaltSize;
	int FKeyBits; 
	String FHashAlgorithm;
	String FCipherAlgorithm;
	String FCipherChaining;
	/**
	 * The setters route the value through SBUtils.cloneArray. The getters return the stored field
	 * reference directly.
	 */
	public final void setSaltValue(byte[] value)
	{
		FSaltValue = SBUtils.cloneArray(value);
	}

	
	public final void setEncryptedVerifierHashInput(byte[] value)
	{
		FEncryptedVerifierHashInput = SBUtils.cloneArray(value);
	}

	
	public final void setEncryptedVerifierHashValue(byte[] value)
	{
		FEncryptedVerifierHashValue = SBUtils.cloneArray(value);
	}

	
	public final void setEncryptedKeyValue(byte[] value)
	{
		FEncryptedKeyValue = SBUtils.cloneArray(value);
	}

	
	/**
	 * Initializes a new instance of the TElOfficeXMLPasswordKeyEncryptor class.
	 * @see TElOfficeXMLKeyEncryptor#TElOfficeXMLKeyEncryptor() 
	 */
	public TElOfficeXMLPasswordKeyEncryptor() 
	{
		// FURI is overwritten after the base constructor runs, and loadFromXML compares the
		// element's uri attribute against this exact string.
		super();
		// Set the URI to the password encryption
		super.FURI = "http://schemas.microsoft.com/office/2006/keyEncryptor/password";
		// Initialize internal representation
		byte[][] arr = new byte[1][];
		// The one-element array lets SBUtils.setLength replace the reference; the new array is
		// read back from arr[0]. The same pattern repeats for each byte field here, in clear and
		// in Destroy.
		arr[0] = FSaltValue;
		SBUtils.setLength(arr, 0);
		FSaltValue = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedVerifierHashInput;
		SBUtils.setLength(arr, 0);
		FEncryptedVerifierHashInput = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedVerifierHashValue;
		SBUtils.setLength(arr, 0);
		FEncryptedVerifierHashValue = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedKeyValue;
		SBUtils.setLength(arr, 0);
		FEncryptedKeyValue = arr[0];
		FHashSize = 0;
		FKeyBits = 0;
		FSaltSize = 0;
		FBlockSize = 0;
		// The spin count starts at -1 rather than 0, so saveToXML on a fresh object emits
		// spinCount="-1".
		FSpinCount = -1;
		FHashAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherChaining = SBXMLDefs.EmptyXMLString;
	}

	
	@Override
	public void Destroy()
	{
		// Each array and string is released through the same wrapper pattern before super.Destroy
		// runs.
		byte[][] arr = new byte[1][];
		arr[0] = FSaltValue;
		SBUtils.releaseArray(arr);
		FSaltValue = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedVerifierHashInput;
		SBUtils.releaseArray(arr);
		FEncryptedVerifierHashInput = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedVerifierHashValue;
		SBUtils.releaseArray(arr);
		FEncryptedVerifierHashValue = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedKeyValue;
		SBUtils.releaseArray(arr);
		FEncryptedKeyValue = arr[0];
		String[] str = new String[1];
		str[0] = FHashAlgorithm;
		SBUtils.releaseString(str);
		FHashAlgorithm = str[0];
		str = new String[1];
		str[0] = FCipherAlgorithm;
		SBUtils.releaseString(str);
		FCipherAlgorithm = str[0];
		str = new String[1];
		str[0] = FCipherChaining;
		SBUtils.releaseString(str);
		FCipherChaining = str[0];
		super.Destroy();
	}

	
	/**
	 * @see TElOfficeXMLKeyEncryptor#clear() 
	 */
	@Override
	public void clear()
	{
		// loadFromXML calls clear before validating. If a load throws, the object is left in this
		// reset state instead of holding the previous values.
		super.clear();
		byte[][] arr = new byte[1][];
		arr[0] = FSaltValue;
		SBUtils.setLength(arr, 0);
		FSaltValue = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedVerifierHashInput;
		SBUtils.setLength(arr, 0);
		FEncryptedVerifierHashInput = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedVerifierHashValue;
		SBUtils.setLength(arr, 0);
		FEncryptedVerifierHashValue = arr[0];
		arr = new byte[1][];
		arr[0] = FEncryptedKeyValue;
		SBUtils.setLength(arr, 0);
		FEncryptedKeyValue = arr[0];
		FHashSize = 0;
		FKeyBits = 0;
		FSaltSize = 0;
		FBlockSize = 0;
		FSpinCount = -1;
		FHashAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherAlgorithm = SBXMLDefs.EmptyXMLString;
		FCipherChaining = SBXMLDefs.EmptyXMLString;
	}

	
	/**
	 * @see TElOfficeXMLKeyEncryptor#loadFromXML(TElXMLDOMElement) 
	 * @param element  
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement element)
	{
		TElXMLDOMElement el;
		this.clear();
		// Check if element is assigned
		if (element != null)
		{
			// Check if we've got a proper element
			if (!(element instanceof TElXMLDOMElement) || 
				((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(element)).getLocalName(), "keyEncryptor") != 0)) || 
				((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(element)).getNamespaceURI(), "http://schemas.microsoft.com/office/2006/encryption") != 0)))
			{
				// Thrown when the element's local name is not keyEncryptor or its namespace
				// differs from the encryption namespace.
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
			}

		}
		else
		{
			// A null element is rejected separately, with its own error code.
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
		}

		// Check if we've got a proper inner element
		if (system.fpc_unicodestr_compare_equal(element.getAttribStrings("uri"), super.FURI) != 0)
		{
			// The uri attribute must match FURI exactly; a keyEncryptor carrying any other uri is
			// refused before any field is read.
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_KEY_ENCRYPTOR_XML_ELEMENT, "Invalid key encryptor XML element");
		}

		// FXMLElement is assigned only after the outer checks pass. A missing encryptedKey child
		// throws after this point, so FXMLElement still refers to the rejected element.
		el = null;
		// Set our reference to the element
		((TElXMLCustomElement)this).FXMLElement = element;
		// Extract main element
		el = SBXMLUtils.findChildElement(element, "encryptedKey", "http://schemas.microsoft.com/office/2006/keyEncryptor/password", "p");
		// The child is looked up by local name, password namespace and prefix "p"; without it
		// there is nothing to load.
		if (el == null)
		{
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_KEY_ENCRYPTOR_XML_ELEMENT, "Invalid key encryptor XML element");
		}
		// Extract attributes
		FHashSize = SBStrUtils.strToIntDef(el.getAttribStrings("hashSize"), 0);
		// Numeric attributes go through strToIntDef. For example, keyBits="256" gives 256, and a
		// missing or non-numeric value gives the default 0.
		FKeyBits = SBStrUtils.strToIntDef(el.getAttribStrings("keyBits"), 0);
		FSaltSize = SBStrUtils.strToIntDef(el.getAttribStrings("saltSize"), 0);
		FBlockSize = SBStrUtils.strToIntDef(el.getAttribStrings("blockSize"), 0);
		// Unlike the sizes, spinCount defaults to -1, which keeps "not given" apart from an
		// explicit 0.
		FSpinCount = SBStrUtils.strToIntDef(el.getAttribStrings("spinCount"), -1);
		// The algorithm and chaining names are stored as returned by getAttribStrings, with no
		// check against known values.
		FHashAlgorithm = el.getAttribStrings("hashAlgorithm");
		FCipherAlgorithm = el.getAttribStrings("cipherAlgorithm");
		FCipherChaining = el.getAttribStrings("cipherChaining");
		// Each byte attribute is base64-decoded. saveToXML encodes the same four fields, so a load
		// followed by a save reproduces these attributes from the decoded bytes.
		FSaltValue = SBXMLUtils.convertFromBase64String(el.getAttribStrings("saltValue"));
		FEncryptedVerifierHashInput = SBXMLUtils.convertFromBase64String(el.getAttribStrings("encryptedVerifierHashInput"));
		FEncryptedVerifierHashValue = SBXMLUtils.convertFromBase64String(el.getAttribStrings("encryptedVerifierHashValue"));
		FEncryptedKeyValue = SBXMLUtils.convertFromBase64String(el.getAttribStrings("encryptedKeyValue"));
	}

	
	/**
	 * @see TElOfficeXMLKeyEncryptor#saveToXML(TElXMLDOMDocument, TElXMLCustomFormatter) 
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter formatter)
	{
		// result stays null only on the path where document is null, and that path throws, so a
		// returned value is never null.
		TElXMLDOMElement result = null;
		TElXMLDOMElement enckey;
		enckey = null;
		// Check if document is assigned
		if (document != null)
		{
			// Construct outer element
			result = document.createElementNS("http://schemas.microsoft.com/office/2006/encryption", "keyEncryptor");
			// Set reference to the result
			((TElXMLCustomElement)this).FXMLElement = result;
			// Add standard attributes
			result.setAttribStrings("uri", super.FURI);
			// Construct internal element
			enckey = document.createElementNS("http://schemas.microsoft.com/office/2006/keyEncryptor/password", "encryptedKey");
			// Set required attributes
			enckey.setAttribStrings("hashSize", SBStrUtils.intToStr(FHashSize));
			// Sizes are written as decimal strings even when 0, so every attribute appears in the
			// output.
			enckey.setAttribStrings("keyBits", SBStrUtils.intToStr(FKeyBits));
			enckey.setAttribStrings("saltSize", SBStrUtils.intToStr(FSaltSize));
			enckey.setAttribStrings("blockSize", SBStrUtils.intToStr(FBlockSize));
			// A spin count that was never set is written as "-1".
			enckey.setAttribStrings("spinCount", SBStrUtils.intToStr(FSpinCount));
			enckey.setAttribStrings("hashAlgorithm", FHashAlgorithm);
			enckey.setAttribStrings("cipherAlgorithm", FCipherAlgorithm);
			enckey.setAttribStrings("cipherChaining", FCipherChaining);
			// Empty arrays are passed to convertToBase64String unchanged; no attribute is skipped.
			enckey.setAttribStrings("saltValue", SBXMLUtils.convertToBase64String(FSaltValue));
			enckey.setAttribStrings("encryptedVerifierHashInput", SBXMLUtils.convertToBase64String(FEncryptedVerifierHashInput));
			enckey.setAttribStrings("encryptedVerifierHashValue", SBXMLUtils.convertToBase64String(FEncryptedVerifierHashValue));
			enckey.setAttribStrings("encryptedKeyValue", SBXMLUtils.convertToBase64String(FEncryptedKeyValue));
			// Add internal element
			if (formatter == null)
			{
				// Without a formatter the child is appended directly; otherwise
				// formatter.appendElement performs the insertion.
				result.appendChild(enckey);
			}
			else
			{
				formatter.appendElement(result, enckey);
			}

		}
		else
		{
			// saveToXML needs a document to create elements, so null raises EElOfficeXMLError
			// rather than the parse error used by loadFromXML.
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		}

		// The outer element is returned to the caller to place in a tree; this method only appends
		// the inner element to it.
		return result;
	}

	/**
	 * Size of salt in bytes
	 */
	public int getSaltSize()
	{
		int result = 0;
		result = FSaltSize;
		return result;
	}

	public void setSaltSize(int value)
	{
		// No range check; saveToXML writes whatever value is stored.
		FSaltSize = value;
	}

	/**
	 * Size of encryption block
	 */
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

	/**
	 * Key size in bits
	 */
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

	/**
	 * Hash size in bytes
	 */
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

	/**
	 * Algorithm used for encryption (i.e. RC4, AES, et cetera)
	 */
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

	/**
	 * Cipher chaining mode
	 */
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

	/**
	 * Hash algorithm name
	 */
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

	/**
	 * Array of salt bytes that will be used to generate the key
	 */
	public byte[] getSaltValue()
	{
		// The placeholder empty array is discarded at once; the caller gets the stored reference,
		// so changing its contents changes the bytes saveToXML will encode.
		byte[] result = new byte[0];
		result = FSaltValue;
		return result;
	}

	/**
	 * Number of times the hashing function will be iterated.
	 */
	public int getSpinCount()
	{
		// Returns -1 when no spin count has been set or loaded.
		int result = 0;
		result = FSpinCount;
		return result;
	}

	/**
	 * Any int is accepted, including -1 or negatives, and saveToXML emits it verbatim.
	 */
	public void setSpinCount(int value)
	{
		FSpinCount = value;
	}

	/**
	 * Array of bytes containing encrypted verification data.
	 */
	public byte[] getEncryptedVerifierHashInput()
	{
		byte[] result = new byte[0];
		result = FEncryptedVerifierHashInput;
		return result;
	}

	/**
	 * Array of bytes containing encrypted verification data. This value is used as an encrypted hash, and could later be compared to a hash of decrypted verifier data to verify the result of the decryption.
	 */
	public byte[] getEncryptedVerifierHashValue()
	{
		byte[] result = new byte[0];
		result = FEncryptedVerifierHashValue;
		return result;
	}

	/**
	 * Array of bytes containing the encrypted key.
	 */
	public byte[] getEncryptedKeyValue()
	{
		byte[] result = new byte[0];
		result = FEncryptedKeyValue;
		return result;
	}
}
