/*
 * Holds one file-entry element of an OpenDocument manifest: its path, media type, view mode, size,
 * version and nested encryption data. loadFromXML clears the entry, checks the element's name and
 * namespace, then reads each attribute and the optional encryption-data child. saveToXML builds a
 * new file-entry element, adds the optional attributes only when they hold a value, and nests the
 * encryption data only when an algorithm is named. Each setter raises the inherited modified flag,
 * and the encryption data takes part in the modified state.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOpenOfficeXMLManifestFileEntry  extends TElOfficeOpenXMLElement
	
{

	
	/**
	 * Owned by this entry and created with it, so getEncryptionData never returns null before
	 * Destroy; Destroy frees it.
	 */
	TElOpenOfficeXMLManifestEncryptionData FEncryptionData = new TElOpenOfficeXMLManifestEncryptionData();
	
	/**
	 * An entry counts as encrypted only when the encryption data names an algorithm; a null name
	 * counts as empty, so a cleared entry reports false.
	 */
	public final boolean getIsEncrypted()
	{
		boolean result = false;
		String algorithm;
		algorithm = getEncryptionData().getAlgorithm().getAlgorithmName();
		if (((algorithm== null) ? 0 : algorithm.length())  > 0)
			result = true;
		else
			result = false;
		return result;
	}
	
	
	
	String  FFullPath = SBXMLDefs.EmptyXMLString/* string */;
	
	public final void setFullPath(String Value)
	{
		FFullPath = Value;
		super.FModified = true;
	}
	
	
	String  FMediaType = SBXMLDefs.EmptyXMLString/* string */;
	
	public final void setMediaType(String Value)
	{
		FMediaType = Value;
		super.FModified = true;
	}
	
	
	String  FPreferredViewMode = SBXMLDefs.EmptyXMLString/* string */;
	
	public final void setPreferredViewMode(String Value)
	{
		FPreferredViewMode = Value;
		super.FModified = true;
	}
	
	
	/**
	 * -1 means no size is known: the constructor, clear and a missing or unparsable size attribute
	 * all leave -1, and saveToXML then leaves the attribute out.
	 */
	int FSize;
	
	public final void setSize(int Value)
	{
		FSize = Value;
		super.FModified = true;
	}
	
	
	String  FVersion = SBXMLDefs.EmptyXMLString/* string */;
	
	public final void setVersion(String Value)
	{
		FVersion = Value;
		super.FModified = true;
	}
	
	
	/**
	 * Checks this entry's own flag first and the encryption data's flag only if that is false, so
	 * an edit made only to the nested encryption data still marks the entry as modified.
	 */
	public boolean getIsModified()
	{
		boolean result = false;
		
		result = super.getIsModified();
		if (!result)
			result = ((TElOfficeOpenXMLElement) FEncryptionData).getIsModified();
		
		return result;
	}
	
	
	/**
	 * Only a reset reaches the encryption data. setIsModified(false) clears both flags, while
	 * setIsModified(true) sets only this entry's flag.
	 */
	public void setIsModified(boolean Value)
	{
		super.setIsModified(Value);
		if (!Value)
			((TElOfficeOpenXMLElement) FEncryptionData).setIsModified(false);
	}
	
	 public TElOpenOfficeXMLManifestFileEntry(){
		 super();
		 FSize = -1;
		 }

	/**
	 * Frees the owned encryption data and releases the strings before the inherited Destroy runs;
	 * the entry must not be used afterwards.
	 */
	public void Destroy()
	{
		Object[] tempRef_FEncryptionData = new Object[]{FEncryptionData};
		SBUtils.freeAndNil(tempRef_FEncryptionData);
		FEncryptionData = (TElOpenOfficeXMLManifestEncryptionData) tempRef_FEncryptionData[0];
		String[] stringtempRef_FFullPath = new String[]{FFullPath};
		SBUtils.releaseString(stringtempRef_FFullPath);
		FFullPath = stringtempRef_FFullPath[0];
		String[] stringtempRef_FMediaType = new String[]{FMediaType};
		SBUtils.releaseString(stringtempRef_FMediaType);
		FMediaType = stringtempRef_FMediaType[0];
		String[] stringtempRef_FPreferredViewMode = new String[]{FPreferredViewMode};
		SBUtils.releaseString(stringtempRef_FPreferredViewMode);
		FPreferredViewMode = stringtempRef_FPreferredViewMode[0];
		String[] stringtempRef_FVersion = new String[]{FVersion};
		SBUtils.releaseString(stringtempRef_FVersion);
		FVersion = stringtempRef_FVersion[0];
		super.Destroy();
		return;
	}

	 /**
	  * Restores the state of a newly built entry, with size -1 and empty strings, and clears the
	  * nested encryption data in place rather than replacing it.
	  */
	 public void clear()
	{
		super.clear();
		FEncryptionData.clear();
		FFullPath = SBXMLDefs.EmptyXMLString;
		FMediaType = SBXMLDefs.EmptyXMLString;
		FPreferredViewMode = SBXMLDefs.EmptyXMLString;
		FVersion = SBXMLDefs.EmptyXMLString;
		FSize = -1;
		return;
	}

	 public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement e;

		e = null;
		// Clearing comes before the checks, so an element that is rejected still leaves the entry
		// emptied.
		clear();

		if (Element != null)
		{
			// A nonzero comparison result means a mismatch; the local name must be file-entry and
			// the namespace must be the manifest URI.
			if ((!(Element instanceof TElXMLDOMElement)) || (0 != (system.fpc_unicodestr_compare_equal((((TElXMLDOMNode) Element).getLocalName()), ("file-entry"))))
			|| (0 != (system.fpc_unicodestr_compare_equal((((TElXMLDOMNode) Element).getNamespaceURI()), ("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0")))))
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");

			FXMLElement = Element;
			FFullPath = SBOfficeXMLCore.getManifestAttribute(Element, "full-path");
			FMediaType = SBOfficeXMLCore.getManifestAttribute(Element, "media-type");
			FPreferredViewMode = SBOfficeXMLCore.getManifestAttribute(Element, "preferred-view-mode");
			// A size attribute that is missing or unreadable falls back to -1, the same value as
			// no size.
			FSize = SBStrUtils.strToIntDef(SBOfficeXMLCore.getManifestAttribute(Element, "size"), -1);
			FVersion = SBOfficeXMLCore.getManifestAttribute(Element, "version");
			// The encryption-data child is optional. When it is missing, the encryption data stays
			// cleared and getIsEncrypted returns false.
			e = SBXMLUtils.findChildElement(Element, "encryption-data", ("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), "manifest");

			if (e != null)
				FEncryptionData.loadFromXML(e);

		}
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");

		return;
	}

	 /**
	  * FXMLElement is rebound to the newly created element. full-path and media-type are written
	  * even when they are empty, while the other attributes are optional.
	  */
	 public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		TElXMLDOMElement e;

		result = null;
		e = null;

		if (Document != null)
		{
			result = ((TElXMLDOMDocument) Document).createElementNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("file-entry")) ;
			FXMLElement = result;
			result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("full-path"), FFullPath);
			result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("media-type"), FMediaType);

			if (((FPreferredViewMode== null) ? 0 : FPreferredViewMode.length())  > 0)
				result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("preferred-view-mode"), FPreferredViewMode);

			// A size of 0 is written as "0"; only negative sizes are left out.
			if (FSize >= 0)
				result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("size"), SBStrUtils.intToStr(FSize));

			if (((FVersion== null) ? 0 : FVersion.length())  > 0)
				result.setAttributeNS(("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"), ("version"), FVersion);

			// With no Formatter, the encryption data is serialized and appended directly;
			// otherwise the Formatter appends it to the result.
			if (getIsEncrypted())
			if (Formatter == null)
			{
				e = FEncryptionData.saveToXML(Document);
				((TElXMLDOMNode) result).appendChild(e);
			}
			else
				Formatter.appendElement(result, FEncryptionData, Document);

		}
		else
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");

		return result;
	}

	public TElOpenOfficeXMLManifestEncryptionData getEncryptionData()
	{
		TElOpenOfficeXMLManifestEncryptionData result = null;
		result = FEncryptionData;
		return result;
	}

	public String getFullPath()
	{
		String result = "";
		result = FFullPath;
		return result;
	}

	public String getMediaType()
	{
		String result = "";
		result = FMediaType;
		return result;
	}

	public String getPreferredViewMode()
	{
		String result = "";
		result = FPreferredViewMode;
		return result;
	}

	public int getSize()
	{
		int result = 0;
		result = FSize;
		return result;
	}

	public String getVersion()
	{
		String result = "";
		result = FVersion;
		return result;
	}

	// Initialization

	// end of Initialization

}
