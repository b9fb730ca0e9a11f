/*
 * Holds the fields of a SignatureInfoV1 block and moves them between this object and XML-signature
 * objects and references. When the block is marked included, createReferences adds references to
 * fixed object IDs and createObjects builds objects with those same IDs, so the two calls must be
 * used together. checkReferences confirms that a reference list covers those IDs.
 * loadFromObjectList resets everything through clear() and then refills the fields from parsed
 * objects, setting the included flag only after every required element has been read. The
 * signature type decides whether the two line-image objects and their references take part
 * alongside the main object.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLReferenceList;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeXMLSignatureInfoV1 extends TObject 
{
	
	String FApplicationVersion;
	int FColorDepth;
	String FDelegateSuggestedSigner;
	String FDelegateSuggestedSigner2;
	String FDelegateSuggestedSignerEmail;
	int FHorizontalResolution;
	String FManifestHashAlgorithm;
	int FMonitors;
	String FOfficeVersion;
	String FSetupID;
	String FSignatureComments;
	/**
	 * Raw image bytes; createObjects writes them as Base64 text and loadFromObjectList decodes
	 * that text back into bytes.
	 */
	byte[/*@dynamic*/] FSignatureImage;
	int FSignatureProviderDetails;
	String FSignatureProviderId;
	String FSignatureProviderUrl;
	String FSignatureText;
	/**
	 * Compared with SB_OFFICE_SIGNATURE_TYPE_PRINT to decide whether the two line-image objects
	 * and references are also produced and required.
	 */
	int FSignatureType;
	int FVerticalResolution;
	String FWindowsVersion;
	/**
	 * Gates checkReferences, createReferences and createObjects; clear() resets it, and a
	 * successful load sets it to true.
	 */
	boolean FIncluded = false;
	/**
	 * Only written to XML when the signature type is the print type; an empty array is the default
	 * after the constructor and clear().
	 */
	byte[/*@dynamic*/] FInvalidSigLnImg;
	byte[/*@dynamic*/] FValidSigLnImg;
	
	/* Shared state of createObjects used by addStringElement */
	static final class CreateObjectsContext
	{
		/**
		 * Factory for every element and text node that createObjects and addStringElement build,
		 * so all nodes belong to one document.
		 */
		TElXMLDOMDocument Document;
		/**
		 * May be null; addStringElement then appends plain text instead of delegating to it.
		 */
		TElXMLCustomFormatter Formatter;
	}
	
	/* Shared state of loadFromObjectList used by its element readers */
	static final class LoadObjectsContext
	{
	}
		
	/**
	 * A null value counts as length 0 and is stored as null. Values longer than 64 characters
	 * throw, and the field keeps its old value.
	 */
	public final void setApplicationVersion(String Value)
	{
		int strLen = 0;
		if (Value == null) {
			strLen = 0;
		} else {
			strLen = Value. length();
		}
		
		// For example, a 64-character string is stored, while a 65-character string reaches the
		// throw below.
		if (strLen <= 64)
		{
			FApplicationVersion = Value;
		}
		else
		{
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_VERSION_STRING_TOO_LONG, "Version string is too long");
		}
	}
	
	/**
	 * Zero is accepted despite the message; only values below zero are rejected, and the field is
	 * left unchanged on rejection.
	 */
	public final void setColorDepth(int Value)
	{
		if (Value >= 0)
		{
			FColorDepth = Value;
		}
		else
		{
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NEGATIVE_INTEGER, "A positive integer is expected");
		}
	}
	
	/**
	 * Applies the same non-negative rule as setColorDepth.
	 */
	public final void setHorizontalResolution(int Value)
	{
		if (Value >= 0)
		{
		FHorizontalResolution = Value;
		}
		else
		{
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NEGATIVE_INTEGER, "A positive integer is expected");
		}
	}
	
	/**
	 * Applies the same non-negative rule as setColorDepth.
	 */
	public final void setMonitors(int Value)
	{
		if (Value >= 0)
		{
		FMonitors = Value;
		}
		else
		{
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NEGATIVE_INTEGER, "A positive integer is expected");
		}
	}
	
	/**
	 * Uses the same 64-character limit and null handling as setApplicationVersion, with the same
	 * error code.
	 */
	public final void setOfficeVersion(String Value)
	{
		int strLen = 0;
    if (Value == null) {
			strLen = 0;
		} else {
			strLen = Value.length();
		}
    if (strLen <= 64)
		{
		FOfficeVersion = Value;
		}
		else
		{
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_VERSION_STRING_TOO_LONG, "Version string is too long");
		}
	}
	
	/**
	 * Limit is 255 characters; null is stored as is because it counts as length 0.
	 */
	public final void setSignatureComments(String Value)
	{
    int strLen = 0;
    if (Value == null) {
			strLen = 0;
		} else {
			strLen = Value.length();
		}
			if (strLen <= 255)
		{
		FSignatureComments = Value;
		}
		else
		{
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_COMMENTS_STRING_TOO_LONG, "Signature comments string is too long");
		}
	}
	
	/**
	 * Limit is 2083 characters, checked on length only; the content is not inspected.
	 */
	public final void setSignatureProviderUrl(String Value)
	{
    int strLen = 0;
			if (Value == null) {
			strLen = 0;
		} else {
			strLen = Value.length();
		}
    if (strLen <= 2083)
		{
		FSignatureProviderUrl = Value;
		}
		else
		{
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_PROVIDER_URL_STRING_TOO_LONG, "Signature provider url string is too long");
		}
	}
	
	/**
	 * Limit is 100 characters. loadFromObjectList writes the field directly, so loaded text is not
	 * held to this limit.
	 */
	public final void setSignatureText(String Value)
	{
		int strLen = 0;
    if (Value == null) {
			strLen = 0;
		} else {
			strLen = Value.length();
		}
    if (strLen <= 100)
		{
		FSignatureText = Value;
		}
		else
		{
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_TEXT_STRING_TOO_LONG, "Signature text string is too long");
		}
	}
	
	/**
	 * Applies the same non-negative rule as setColorDepth.
	 */
	public final void setVerticalResolution(int Value)
	{
		if (Value >= 0)
		{
		FVerticalResolution = Value;
		}
		else
		{
		throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NEGATIVE_INTEGER, "A positive integer is expected");
		}
	}
	
	/**
	 * Stores whatever SBUtils.cloneArray returns for the argument; no length or content check is
	 * made.
	 */
	public final void setSignatureImage(byte[/*@dynamic*/] Value)
	{
		FSignatureImage = SBUtils.cloneArray(Value);
	}
	
	/**
	 * Package-private backing for setValidSignatureLnImage; it stores the result of
	 * SBUtils.cloneArray.
	 */
	final void setValidSigLnImg(byte[/*@dynamic*/] Value)
	{
		FValidSigLnImg = SBUtils.cloneArray(Value);
	}
	
	/**
	 * Package-private backing for setInvalidSignatureLnImage; it stores the result of
	 * SBUtils.cloneArray.
	 */
	final void setInvalidSigLnImg(byte[/*@dynamic*/] Value)
	{
		FInvalidSigLnImg = SBUtils.cloneArray(Value);
	}
	
	/**
	 * Sets the same defaults that clear() restores, so a change to one default must be made in
	 * both places. FIncluded keeps its field initializer of false.
	 */
	public TElOfficeXMLSignatureInfoV1()
	{
		super();
		FApplicationVersion = SBXMLDefs.EmptyXMLString;
		FColorDepth = 0;
		FDelegateSuggestedSigner = SBXMLDefs.EmptyXMLString;
		FDelegateSuggestedSigner2 = SBXMLDefs.EmptyXMLString;
		FDelegateSuggestedSignerEmail = SBXMLDefs.EmptyXMLString;
		FHorizontalResolution = 0;
		// Default manifest hash algorithm URI; createObjects writes it only when it is non-empty,
		// and a load keeps it unless the element is present.
		FManifestHashAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
		FMonitors = 0;
		FOfficeVersion = SBXMLDefs.EmptyXMLString;
		FSetupID = SBXMLDefs.EmptyXMLString;
		FSignatureComments = SBXMLDefs.EmptyXMLString;
		// The one-element array stands in for a by-reference parameter, and SBUtils.setLength may
		// replace the element. Reading it back into the field keeps the resized array.
		byte [][] fSignImg = new byte [1][];
		fSignImg[0] = FSignatureImage;
		SBUtils.setLength(fSignImg, 0);
		FSignatureImage = fSignImg[0];
		
		FSignatureProviderDetails = 9;
		FSignatureProviderId = "{00000000-0000-0000-0000-000000000000}";
		FSignatureProviderUrl = SBXMLDefs.EmptyXMLString;
		FSignatureText = SBXMLDefs.EmptyXMLString;
		// With this default, createReferences adds only the main object reference and
		// createObjects adds no line-image objects.
		FSignatureType = SBOfficeConstants.SB_OFFICE_SIGNATURE_TYPE_NO_PRINT;
		FVerticalResolution = 0;
		FWindowsVersion = SBXMLDefs.EmptyXMLString;
		byte [][] fInvSigImg = new byte[1][];
		fInvSigImg[0] = FInvalidSigLnImg;
		SBUtils.setLength(fInvSigImg,0);
		FInvalidSigLnImg = fInvSigImg[0];
		byte [][] fValSigImg = new byte[1][];
		fValSigImg[0] = FValidSigLnImg;
		SBUtils.setLength(fValSigImg,0);
		FValidSigLnImg = fValSigImg[0];
	}
    
    /**
     * Each array and string is passed to SBUtils through a one-element holder and read back, the
     * same way the constructor resizes arrays. The parent's Destroy runs last.
     */
    @Override
	public void Destroy()
	{
		byte [][] fSignImg = new byte[1][];
		fSignImg[0] = FSignatureImage;
		SBUtils.releaseArray(fSignImg);
		FSignatureImage = fSignImg[0];

		byte [][] fInvSigImg = new byte[1][];
		fInvSigImg[0] = FInvalidSigLnImg;
		SBUtils.releaseArray(fInvSigImg);
		FInvalidSigLnImg = fInvSigImg[0];

		byte [][] fValSigImg = new byte[1][];
		fValSigImg[0] = FValidSigLnImg;
		SBUtils.releaseArray(fValSigImg);
		FValidSigLnImg = fValSigImg[0];
		
		String [] fAppVer = new String[1];
		fAppVer[0] = FApplicationVersion;
		SBUtils.releaseString(fAppVer);
		FApplicationVersion = fAppVer[0];
		
		String [] fDlgSgner = new String[1];
		fDlgSgner[0] = FDelegateSuggestedSigner;
		SBUtils.releaseString(fDlgSgner);
		FDelegateSuggestedSigner = fDlgSgner[0];
		
		String [] fDlgSgner2 = new String[1];
		fDlgSgner2[0] = FDelegateSuggestedSigner2;
		SBUtils.releaseString(fDlgSgner2);
		FDelegateSuggestedSigner2 = fDlgSgner2[0];
		    
    String [] fDlgSgnerEm = new String[1];
		fDlgSgnerEm[0] = FDelegateSuggestedSignerEmail;
		SBUtils.releaseString(fDlgSgnerEm);
		FDelegateSuggestedSignerEmail = fDlgSgnerEm[0];
		
		String [] fManHash = new String[1];
		fManHash[0] = FManifestHashAlgorithm;
		SBUtils.releaseString(fManHash);
		FManifestHashAlgorithm = fManHash[0];
		
		String [] fOfficeVer = new String[1];
		fOfficeVer[0] = FOfficeVersion;
		SBUtils.releaseString(fOfficeVer);
		FOfficeVersion = fOfficeVer[0];
		
		String [] fSetId = new String[1];
		fSetId[0] = FSetupID;
		SBUtils.releaseString(fSetId);
		FSetupID = fSetId[0];
		
		String [] fSignComm = new String[1];
		fSignComm[0] = FSignatureComments;
		SBUtils.releaseString(fSignComm);
		FSignatureComments = fSignComm[0];    
    
    String [] fSignProvId = new String[1];
		fSignProvId[0] = FSignatureProviderId;
		SBUtils.releaseString(fSignProvId);
		FSignatureProviderId = fSignProvId[0];
		
		String [] fSignProvUrl = new String[1];
		fSignProvUrl[0] = FSignatureProviderUrl;
		SBUtils.releaseString(fSignProvUrl);
		FSignatureProviderUrl = fSignProvUrl[0];
		
		String [] fSignText = new String[1];
		fSignText[0] = FSignatureText;
		SBUtils.releaseString(fSignText);
		FSignatureText = fSignText[0];
		 
		String [] fWindVer = new String[1];
		fWindVer[0] = FWindowsVersion;
		SBUtils.releaseString(fWindVer);
		FWindowsVersion = fWindVer[0];
    
    // Runs after all fields are released, so the parent is torn down only once this object's own
    // data is gone.
    super.Destroy();
	}
	
    /**
     * Restores constructor defaults and also clears FIncluded. loadFromObjectList calls it first,
     * so nothing from an earlier load survives.
     */
    public final void clear()
	{
		// Reset first, so that a load which throws partway leaves the object marked not included.
		FIncluded = false;
		FApplicationVersion = SBXMLDefs.EmptyXMLString;
		FColorDepth = 0;
		FDelegateSuggestedSigner = SBXMLDefs.EmptyXMLString;
		FDelegateSuggestedSigner2 = SBXMLDefs.EmptyXMLString;
		FDelegateSuggestedSignerEmail = SBXMLDefs.EmptyXMLString;
		FHorizontalResolution = 0;
		FManifestHashAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
		FMonitors = 0;
		FOfficeVersion = SBXMLDefs.EmptyXMLString;
		FSetupID = SBXMLDefs.EmptyXMLString;
		FSignatureComments = SBXMLDefs.EmptyXMLString;
		byte [][] fSignImg = new byte[1][];
		fSignImg[0] = FSignatureImage;
		SBUtils.setLength(fSignImg,0);
		FSignatureImage = fSignImg[0];
		
		FSignatureProviderDetails = 9;
		FSignatureProviderId = "{00000000-0000-0000-0000-000000000000}";
		FSignatureProviderUrl = SBXMLDefs.EmptyXMLString;
		FSignatureText = SBXMLDefs.EmptyXMLString;
		FSignatureType = SBOfficeConstants.SB_OFFICE_SIGNATURE_TYPE_NO_PRINT;
		FVerticalResolution = 0;
		FWindowsVersion = SBXMLDefs.EmptyXMLString;
		
		byte [][] fInvSigImg = new byte[1][];
		fInvSigImg[0] = FInvalidSigLnImg;
		SBUtils.setLength(fInvSigImg,0);
		FInvalidSigLnImg = fInvSigImg[0];
		
		byte [][] fValSigImg = new byte[1][];
		fValSigImg[0] = FValidSigLnImg;
		SBUtils.setLength(fValSigImg,0);
		FValidSigLnImg = fValSigImg[0];
	}
	
	
	/**
	 * Returns true without looking at Refs when not included; Refs is then never touched and may
	 * be null. Otherwise it builds a bit mask of the recognised URIs found and tests the bits the
	 * signature type requires.
	 */
	public final boolean checkReferences(TElXMLReferenceList Refs)
	{
		boolean result = false;
		int i = 0;
		int mask = 0;
		if (!FIncluded)
		{
			result = true;
		}
		else
		{
			/* bit 0: office object, bit 1: valid line image, bit 2: invalid line image */
			mask = 0;
			// Bits are OR-ed in, so repeated URIs change nothing, and URIs that match none of the
			// three are ignored.
			for (i = 0  ; i < Refs.getCount(); i++)
			{
				if (system.fpc_unicodestr_compare_equal(Refs.getReference(i).getURI(), "#idOfficeObject") == 0)
				{
					mask |= 0x1;
				}
				else
					if (system.fpc_unicodestr_compare_equal(Refs.getReference(i).getURI() , "#idValidSigLnImg") == 0)
				{
					mask |= 0x2;
				}
				else
						if (system.fpc_unicodestr_compare_equal(Refs.getReference(i).getURI(), "#idInvalidSigLnImg") == 0)
				{
					mask |= 0x4;
				}
			}
			// Example: a print type with only "#idOfficeObject" and "#idValidSigLnImg" gives mask
			// 0x3, and 0x3 & 0x7 is not 0x7, so the result is false. Any other type needs only bit
			// 0.
			if (getSignatureType() == SBOfficeConstants.SB_OFFICE_SIGNATURE_TYPE_PRINT)
			{
				result = ((mask & 0x7) == 0x7);
			}
			else
			{
				result = ((mask & 1) == 1);
			}
		}
		return result;
	}
	
	/**
	 * Appends references in a fixed order: the main object, then the valid image, then the invalid
	 * image. Each gets the given digest method and the Object type URI. It adds nothing when not
	 * included.
	 */
	public final void createReferences(TElXMLReferenceList Refs, short DigestMethod)
	{
		TElXMLReference ref = null;
		if (getIncluded())
		{
			ref = new TElXMLReference();
			ref.setURI("#idOfficeObject");
			ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
			ref.setDigestMethod(DigestMethod);
			Refs.add(ref);
			// Only the exact print constant adds the image references; every other type value
			// yields a single reference, matching what checkReferences requires.
			if (getSignatureType() == SBOfficeConstants.SB_OFFICE_SIGNATURE_TYPE_PRINT)
			{
			ref = new TElXMLReference();
			ref.setURI("#idValidSigLnImg");
			ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
			ref.setDigestMethod(DigestMethod);
			Refs.add(ref);
			ref = new TElXMLReference();
			ref.setURI("#idInvalidSigLnImg");
			ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
			ref.setDigestMethod(DigestMethod);
			Refs.add(ref);
			}
		}
	}
	
	/**
	 * Appends an object with ID idOfficeObject whose signature property holds a SignatureInfoV1
	 * element, plus two image objects for the print type. The IDs match the URIs from
	 * createReferences without the leading '#'.
	 */
	public final void createObjects(TElXMLObjectList Objects, String Target,TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		CreateObjectsContext context = new CreateObjectsContext();
		TElXMLObject obj = null;
		TElXMLSignatureProperties sigProps = null;
		TElXMLProperty prop = null;
		TElXMLDOMElement element = null;
		context.Formatter = Formatter;
		context.Document = Document;
		if (getIncluded())
		{
			obj = new TElXMLObject();
			obj.setID("idOfficeObject");
			Objects.add(obj);
			prop = new TElXMLProperty();
			prop.setID("idOfficeV1Details");
			prop.setTarget(Target);
			// A placeholder element created in Document acts as the property node; SignatureInfoV1
			// is appended beneath it. Document must be non-null whenever the object is included.
			prop.setPropertyNode(context.Document.createElement("dummy"));
			// Marks the placeholder node as owned by the property.
			prop.setOwnPropertyNode(true);
      sigProps = new TElXMLSignatureProperties();
			sigProps.add(prop);
			obj.getDataList().add(sigProps);
			// Every child element is created in this namespace, and the loader looks children up
			// in the same namespace.
			element = context.Document.createElementNS("http://schemas.microsoft.com/office/2006/digsig", "SignatureInfoV1");
			prop.getPropertyNode().appendChild(element);
			// These fifteen elements are always written, in this order, because the loader treats
			// them all as required. Integers are written in decimal, so a ColorDepth of 32 becomes
			// "32".
			addStringElement(context, element, "ApplicationVersion", FApplicationVersion);
			addStringElement(context, element, "ColorDepth", SBStrUtils.intToStr(FColorDepth));
			addStringElement(context, element, "HorizontalResolution", SBStrUtils.intToStr(FHorizontalResolution));
			addStringElement(context, element, "Monitors", SBStrUtils.intToStr(FMonitors));
			addStringElement(context, element, "OfficeVersion", FOfficeVersion);
			addStringElement(context, element, "SetupID", FSetupID);
			addStringElement(context, element, "SignatureComments", FSignatureComments);
			addStringElement(context, element, "SignatureImage", SBXMLUtils.convertToBase64String(FSignatureImage));
			addStringElement(context, element, "SignatureProviderDetails", SBStrUtils.intToStr(FSignatureProviderDetails));
			addStringElement(context, element, "SignatureProviderId", FSignatureProviderId);
			addStringElement(context, element, "SignatureProviderUrl", FSignatureProviderUrl);
			addStringElement(context, element, "SignatureText", FSignatureText);
			addStringElement(context, element, "SignatureType", SBStrUtils.intToStr(FSignatureType));
			addStringElement(context, element, "VerticalResolution", SBStrUtils.intToStr(FVerticalResolution));
			addStringElement(context, element, "WindowsVersion", FWindowsVersion);
			// The four optional elements that follow are written only when non-empty; a null field
			// counts as length 0 and is skipped.
			int fDlgSgnerLength = 0;
			if (FDelegateSuggestedSigner == null) {
				fDlgSgnerLength = 0;
			} else {
				fDlgSgnerLength = FDelegateSuggestedSigner. length();
			}
			if (fDlgSgnerLength > 0)
			{
				addStringElement(context, element, "DelegateSuggestedSigner", FDelegateSuggestedSigner);
			}
			int fDlgSgner2Length = 0;
			if (FDelegateSuggestedSigner2 == null) {
				fDlgSgner2Length = 0;
			} else {
				fDlgSgner2Length = FDelegateSuggestedSigner2. length();
			}
			if (fDlgSgner2Length > 0)
			{
				addStringElement(context, element, "DelegateSuggestedSigner2", FDelegateSuggestedSigner2);
			}
			int fDlgSgnerEmLn = 0;
			if (FDelegateSuggestedSignerEmail == null) {
				fDlgSgnerEmLn = 0;
			} else {
				fDlgSgnerEmLn = FDelegateSuggestedSignerEmail. length();
			}
			if (fDlgSgnerEmLn > 0)
			{
				addStringElement(context, element, "DelegateSuggestedSignerEmail", FDelegateSuggestedSignerEmail);
			}
			int fManHashLength = 0;
			if (FManifestHashAlgorithm == null) {
				fManHashLength = 0;
			} else {
				fManHashLength = FManifestHashAlgorithm. length();
			}
			if (fManHashLength > 0)
			{
				addStringElement(context, element, "ManifestHashAlgorithm", FManifestHashAlgorithm);
			}
			// Each image goes into its own object as a single Base64 text node, with IDs matching
			// those createReferences uses.
			if (FSignatureType == SBOfficeConstants.SB_OFFICE_SIGNATURE_TYPE_PRINT)
			{
				obj = new TElXMLObject();
				obj.setID("idValidSigLnImg");
				Objects.add(obj);
				obj.getDataList().add(context.Document.createTextNode(SBXMLUtils.convertToBase64String(FValidSigLnImg)));
				obj = new TElXMLObject();
				obj.setID("idInvalidSigLnImg");
				Objects.add(obj);
				obj.getDataList().add(context.Document.createTextNode(SBXMLUtils.convertToBase64String(FInvalidSigLnImg)));
			}
		}
	}
	
	/**
	 * Creates the child in the digsig namespace through context.Document. It either adds the text
	 * itself and appends the child, or hands both steps to the formatter.
	 */
	public static final void addStringElement(CreateObjectsContext context, TElXMLDOMElement Parent, String ElementName, String Value)
	{
		TElXMLDOMElement child = null;
		child = context.Document.createElementNS("http://schemas.microsoft.com/office/2006/digsig", ElementName);
		// Without a formatter, the text is added before the child is attached to Parent.
		if (context.Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(Value, child);
			Parent.appendChild(child);
		}
		else
		{
			// With a formatter, that call does the append, so the child must not also be appended
			// here.
			context.Formatter.appendElementWithText(Parent, child, Value, (short)0);
		}
	}
	
	/**
	 * Resets via clear(), then finds the three objects by ID and reads SignatureInfoV1 from the
	 * first signature property that contains it. A missing required element throws before
	 * FIncluded is set. Without a main object or element, the result stays cleared.
	 */
	public final void loadFromObjectList(TElXMLObjectList Objects)
	{
		LoadObjectsContext context = new LoadObjectsContext();
		TElXMLObject officeObj = null;
		TElXMLObject validSigLnImgObj = null;
		TElXMLObject invalidSigLnImgObj = null;
		TElXMLSignatureProperties sigProps = null;
		TElXMLDOMElement element = null, child = null;
		int i = 0, j = 0;
		// Runs before the null check, so a null Objects list still leaves the object at its
		// defaults and not included.
		clear();
		if (Objects != null)
		{
			
			// If two objects share an ID, the later one wins, because each match overwrites the
			// earlier variable.
			for (i = 0  ; i < Objects.getCount(); i++)
			{
				if (system.fpc_unicodestr_compare_equal(Objects.getObject(i).getID(), "idOfficeObject") == 0)
				{
					officeObj = Objects.getObject(i);
				}
				else
						if (system.fpc_unicodestr_compare_equal(Objects.getObject(i).getID(), "idValidSigLnImg") == 0)
				{
					validSigLnImgObj = Objects.getObject(i);
				}
				else
							if (system.fpc_unicodestr_compare_equal(Objects.getObject(i).getID(), "idInvalidSigLnImg") == 0)
				{
					invalidSigLnImgObj = Objects.getObject(i);
				}
			}
			
			// Without a main object, nothing else is read: the image objects are ignored and
			// FIncluded stays false.
			if (officeObj != null)
			{
				element = null;
				// Data items that are not signature properties are skipped. The two breaks stop at
				// the first property node holding a SignatureInfoV1 child.
				for (i = 0  ; i < officeObj.getDataList().getCount(); i++)
				{
					if (officeObj.getDataList().getItem(i) instanceof TElXMLSignatureProperties)
					{
						sigProps = (TElXMLSignatureProperties)officeObj.getDataList().getItem(i);
						for (j = 0  ; j < sigProps.getCount() ; j++)
						{
							element = SBXMLUtils.findChildElement(sigProps.getPropery(j).getPropertyNode(), "SignatureInfoV1", "http://schemas.microsoft.com/office/2006/digsig", "");
							if (element != null)
								break;
						}
						if (element != null)
							break;
					}
				}
				if (element != null)
				{
					// The found element must have exactly this local name and namespace; otherwise
					// a parse error is thrown.
					if (system.fpc_unicodestr_compare_equal(element.getLocalName(), "SignatureInfoV1") != 0 || system.fpc_unicodestr_compare_equal(element.getNamespaceURI(), "http://schemas.microsoft.com/office/2006/digsig") != 0)
					{
						throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
					}
					// Each required value goes through a one-element holder, because the helper
					// writes only into Value[0]. The field changes only when the element exists,
					// and a missing one throws.
					String [] fAppVer = new String[1];
					fAppVer[0] = FApplicationVersion;
					getAndFindStringElement(context, element, "ApplicationVersion", fAppVer, true);
					FApplicationVersion = fAppVer[0];
					int [] fColDepth = new int[1];
					fColDepth[0] = FColorDepth;
					getAndFindIntegerElement(context, element, "ColorDepth", fColDepth, true);
					FColorDepth = fColDepth[0];
					int [] fHorRes = new int[1];
					fHorRes[0] = FHorizontalResolution;
					getAndFindIntegerElement(context, element, "HorizontalResolution", fHorRes, true);
					FHorizontalResolution = fHorRes[0];
					int [] fMon = new int[1];
					fMon[0] = FMonitors;
					getAndFindIntegerElement(context, element, "Monitors", fMon, true);
					FMonitors = fMon[0];
					String [] fOfficeVer = new String[1];
					fOfficeVer[0] = FOfficeVersion;
					getAndFindStringElement(context, element, "OfficeVersion", fOfficeVer, true);
					FOfficeVersion = fOfficeVer[0];
					String [] fSetId = new String[1];
					fSetId[0] = FSetupID;
					getAndFindStringElement(context, element, "SetupID", fSetId, true);
					FSetupID = fSetId[0];
					String [] fSignComm = new String[1];
					fSignComm[0] = FSignatureComments;
					getAndFindStringElement(context, element, "SignatureComments", fSignComm, true);
					FSignatureComments = fSignComm[0];
					// Read inline rather than through a helper because the text is Base64-decoded
					// into bytes; a missing element throws the same required-element error.
					child = SBXMLUtils.findChildElement(element, "SignatureImage", "http://schemas.microsoft.com/office/2006/digsig", ""); 
					if (child != null)
					{
						FSignatureImage = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(child));
					}
					else
					{
						throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_INFO_V1_NO_REQUIRED_ELEMENT, "Required element is missing (in SignatureInfoV1 element)");
					}
					int [] fSignProvDet = new int[1];
					fSignProvDet[0] = FSignatureProviderDetails;
					getAndFindIntegerElement(context, element, "SignatureProviderDetails", fSignProvDet, true);
					FSignatureProviderDetails = fSignProvDet[0];
					String [] fSignProvId = new String[1];
					fSignProvId[0] = FSignatureProviderId;
					getAndFindStringElement(context, element, "SignatureProviderId", fSignProvId, true);
					FSignatureProviderId = fSignProvId[0];
					String [] fSignProvUrl = new String[1];
					fSignProvUrl[0] = FSignatureProviderUrl;
					getAndFindStringElement(context, element, "SignatureProviderUrl", fSignProvUrl, true);
					FSignatureProviderUrl = fSignProvUrl[0];
					String [] fSignText = new String[1];
					fSignText[0] = FSignatureText;
					getAndFindStringElement(context, element, "SignatureText", fSignText, true);
					FSignatureText = fSignText[0];
					int [] fSignType = new int[1];
					fSignType[0] = FSignatureType;
					getAndFindIntegerElement(context, element, "SignatureType", fSignType, true);
					FSignatureType = fSignType[0];
					int [] fVerRes = new int[1];
					fVerRes[0] = FVerticalResolution;
					getAndFindIntegerElement(context, element, "VerticalResolution", fVerRes, true);
					FVerticalResolution = fVerRes[0];
					String [] fWindVer = new String[1];
					fWindVer[0] = FWindowsVersion;
					getAndFindStringElement(context, element, "WindowsVersion", fWindVer, true);
					FWindowsVersion = fWindVer[0];
					// Passing false makes these optional: when absent, the value set by clear() is
					// kept, for example the default manifest hash URI.
					String [] fDlgSgner = new String[1];
					fDlgSgner[0] = FDelegateSuggestedSigner;
					getAndFindStringElement(context, element, "DelegateSuggestedSigner", fDlgSgner, false);
					FDelegateSuggestedSigner = fDlgSgner[0];
					String [] fDlgSgner2 = new String[1];
					fDlgSgner2[0] = FDelegateSuggestedSigner2;
					getAndFindStringElement(context, element, "DelegateSuggestedSigner2", fDlgSgner2, false);
					FDelegateSuggestedSigner2 = fDlgSgner2[0];
					String [] fDlgSgnerEm = new String[1];
					fDlgSgnerEm[0] = FDelegateSuggestedSignerEmail;
					getAndFindStringElement(context, element, "DelegateSuggestedSignerEmail", fDlgSgnerEm, false);
					FDelegateSuggestedSignerEmail = fDlgSgnerEm[0];
					String [] fManHash = new String[1];
					fManHash[0] = FManifestHashAlgorithm;
					getAndFindStringElement(context, element, "ManifestHashAlgorithm", fManHash, false);
					FManifestHashAlgorithm = fManHash[0];
					// Set only here, after every required element has been read without throwing.
					FIncluded = true;
					// Read only when the main element was found; an absent image object leaves the
					// empty default from clear().
					if (validSigLnImgObj != null)
					{
						FValidSigLnImg = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(validSigLnImgObj.getXMLElement()));
					}
					if (invalidSigLnImgObj != null)
					{
						FInvalidSigLnImg = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(invalidSigLnImgObj.getXMLElement()));
					}
				}
			}
		}
	}
	
	/**
	 * Writes the element's text into Value[0] only when the child exists. When it is missing, it
	 * throws if RaiseException is true and otherwise leaves Value untouched. The context argument
	 * is not read.
	 */
	public static final void getAndFindStringElement(LoadObjectsContext context, TElXMLDOMElement Element, String LocalName, String[] Value, boolean RaiseException)
	{
		TElXMLDOMElement child = null;
		child = SBXMLUtils.findChildElement(Element, LocalName,  "http://schemas.microsoft.com/office/2006/digsig", "");
		if (child == null)
		{
			if (RaiseException)
			{
				throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_INFO_V1_NO_REQUIRED_ELEMENT, "Required element is missing (in SignatureInfoV1 element)");
			}
		}
		else
		{
			Value[0] = SBXMLUtils.getStrictTextFromXMLElement(child);
		}
	}
	
	/**
	 * Works the same way as getAndFindStringElement, but parses the text as an integer.
	 */
	public static final void getAndFindIntegerElement(LoadObjectsContext context, TElXMLDOMElement Element, String LocalName,int[] Value, boolean RaiseException)
	{
		TElXMLDOMElement child = null;
		child = SBXMLUtils.findChildElement(Element, LocalName, "http://schemas.microsoft.com/office/2006/digsig", "");
		if (child == null)
		{
			if (RaiseException)
			{
				throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_INFO_V1_NO_REQUIRED_ELEMENT, "Required element is missing (in SignatureInfoV1 element)");
			}
		}
		else
		{
			// The text is trimmed before parsing, so " 24 " becomes 24. How non-numeric text is
			// handled depends on SBStrUtils.strToInt.
			Value[0] = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(child)));
		}
	}
	
	/**
	 * True after a successful loadFromObjectList or setIncluded(true); false after the constructor
	 * or clear().
	 */
	public boolean getIncluded()
	{
		boolean result = false;
			result = FIncluded;
		return result;
	}
	
	/**
	 * Controls whether createReferences and createObjects produce anything and whether
	 * checkReferences inspects the list.
	 */
	public void setIncluded(boolean newValue)
	{
			FIncluded = newValue; 
	}
	
	public String getApplicationVersion()
	{
		String result = "";
		result = FApplicationVersion;
		return result;
	}
	
		  
	public int getColorDepth()
	{
		int result = 0;
		result = FColorDepth;
		return result;
	}
	
	public String getDelegateSuggestedSigner()
	{
		String result = "";
		result = FDelegateSuggestedSigner;
		return result;
	}
	
	/**
	 * Unlike the length-checked setters, this stores any value. An empty or null value keeps the
	 * element out of createObjects output.
	 */
	public void setDelegateSuggestedSigner(String newValue)
	{
			FDelegateSuggestedSigner = newValue; 
	}
	
	
	public String getDelegateSuggestedSigner2()
	{
		String result = "";
		result = FDelegateSuggestedSigner2;
		return result;
	}
	
	public void setDelegateSuggestedSigner2(String newValue)
	{
			FDelegateSuggestedSigner2 = newValue; 
	}
	
	public String getDelegateSuggestedSignerEmail()
	{
		String result = "";
		result = FDelegateSuggestedSignerEmail;
		return result;
	}
	
	public void setDelegateSuggestedSignerEmail(String newValue)
	{
			FDelegateSuggestedSignerEmail = newValue; 
	}

	public int getHorizontalResolution()
	{
		int result = 0;
		result = FHorizontalResolution;
		return result;
	}
	
	public String getManifestHashAlgorithm()
	{
		String result = "";
		result = FManifestHashAlgorithm;
		return result;
	}
	
	/**
	 * No check is made here; an empty or null value makes createObjects omit the
	 * ManifestHashAlgorithm element.
	 */
	public void setManifestHashAlgorithm(String newValue)
	{
			FManifestHashAlgorithm = newValue; 
	}
	
	
	public int getMonitors()
	{
		int result = 0;
		result = FMonitors;
		return result;
	}
	
	public String getOfficeVersion()
	{
		String result = "";
		result = FOfficeVersion;
		return result;
	}
	
	public String getSetupID()
	{
		String result = "";
		result = FSetupID;
		return result;
	}
	
	public void setSetupID(String newValue)
	{
			FSetupID = newValue; 
	}
	
	public String getSignatureComments()
	{
		String result = "";
		result = FSignatureComments;
		return result;
	}
	
	
	/**
	 * Returns the stored array itself, so changes the caller makes to its contents are seen by
	 * this object.
	 */
	public byte[] getSignatureImage()
	{
		byte [] result = new byte [0];
		result = FSignatureImage;
		return result;
	}
	
	public int getSignatureProviderDetails()
	{
		int result = 0;
		result = FSignatureProviderDetails;
		return result;
	}
	
	/**
	 * Stored without range checks and written in decimal by createObjects.
	 */
	public void setSignatureProviderDetails(int newValue)
	{
			FSignatureProviderDetails = newValue; 
	}
	
	public String getSignatureProviderId()
	{
		String result = "";
		result = FSignatureProviderId;
		return result;
	}
	public void setSignatureProviderId(String newValue)
	{
			FSignatureProviderId = newValue; 
	}
	
	public String getSignatureProviderUrl()
	{
		String result = "";
		result = FSignatureProviderUrl;
		return result;
	}
	
	public String getSignatureText()
	{
		String result = "";
		result = FSignatureText;
		return result;
	}
	
	public int getSignatureType()
	{
		int result = 0;
		result = FSignatureType;
		return result;
	}
	
	/**
	 * Not validated. Any value other than the print constant behaves like the non-print case in
	 * checkReferences, createReferences and createObjects.
	 */
	public void setSignatureType(int newValue)
	{
			FSignatureType = newValue; 
	}
	
	
	public int getVerticalResolution()
	{
		int result = 0;
		result = FVerticalResolution;
		return result;
	}
	
	public String getWindowsVersion()
	{
		String result = "";
		result = FWindowsVersion;
		return result;
	}
	
	public void setWindowsVersion(String newValue)
	{
			FWindowsVersion = newValue; 
	}
	
	/**
	 * Returns the held array itself; the initial empty array is discarded.
	 */
	public byte[] getValidSignatureLnImage()
	{
		byte [] result = new byte [0];
		result = FValidSigLnImg;
		return result;
	}
	
	/**
	 * Public entry to the package-private setter; the stored value comes from SBUtils.cloneArray.
	 */
	public final void setValidSignatureLnImage(byte[] Value)
	{
			setValidSigLnImg(Value); 
	}
	
	public byte[] getInvalidSignatureLnImage()
	{
		byte [] result = new byte [0];
		result = FInvalidSigLnImg;
		return result;
	}
	
	/**
	 * Public entry to the package-private setter; like the valid image, it is written only for the
	 * print type.
	 */
	public final void setInvalidSignatureLnImage(byte[] Value)
	{
			setInvalidSigLnImg(Value); 
	}
	
}
