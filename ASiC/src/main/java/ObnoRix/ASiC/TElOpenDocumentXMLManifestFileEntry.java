/*
 * Keeps the attributes of one manifest file-entry in memory: full path, media type, preferred view
 * mode, size and version. loadFromXML fills them from a file-entry element in the OpenDocument
 * manifest namespace, and saveToXML builds a new element from them. Both methods remember the
 * element they used in FXMLElement. The setters mark the entry as modified. A size of -1 stands
 * for "no size", both after clear and in the output rules.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElOpenDocumentXMLManifestFileEntry extends TElOpenDocumentXMLElement {
	/**
	 * Each setter on this and the following lines stores the value and sets FModified. Any change
	 * made through these setters therefore shows up in getIsModified.
	 */
	String FFullPath = SBXMLDefs.EmptyXMLString, FMediaType = SBXMLDefs.EmptyXMLString, FPreferredViewMode = SBXMLDefs.EmptyXMLString, FVersion = SBXMLDefs.EmptyXMLString; int FSize; public final void setFullPath(String Value) { FFullPath = Value; FModified = true; }
	public final void setMediaType(String Value) { FMediaType = Value; FModified = true; }
	public final void setPreferredViewMode(String Value) { FPreferredViewMode = Value; FModified = true; }
	public final void setSize(int Value) { FSize = Value; FModified = true; }
	public final void setVersion(String Value) { FVersion = Value; FModified = true; }
	public boolean getIsModified() {
		boolean result = false;
		result = super.getIsModified();
		return result;
	}
	public void setIsModified(boolean Value) {
		super.setIsModified(Value);
	}
	/**
	 * A size of -1 means unset: saveToXML writes a size attribute only when FSize is zero or
	 * greater.
	 */
	public TElOpenDocumentXMLManifestFileEntry() {
		FSize = -1;
	}
	/**
	 * Each string field is wrapped in a one-element array so that releaseString can replace the
	 * reference. The array slot is then written back to the field before the base class is
	 * destroyed.
	 */
	public void Destroy() {
		String[] fullPathRef = new String[] {FFullPath};
		SBUtils.releaseString(fullPathRef);
		FFullPath = fullPathRef[0];
		String[] mediaTypeRef = new String[] {FMediaType};
		SBUtils.releaseString(mediaTypeRef);
		FMediaType = mediaTypeRef[0];
		String[] viewModeRef = new String[] {FPreferredViewMode};
		SBUtils.releaseString(viewModeRef);
		FPreferredViewMode = viewModeRef[0];
		String[] versionRef = new String[] {FVersion};
		SBUtils.releaseString(versionRef);
		FVersion = versionRef[0];
		super.Destroy();
	}
	public void clear() {
		super.clear();
		FFullPath = SBXMLDefs.EmptyXMLString;
		FMediaType = SBXMLDefs.EmptyXMLString;
		FPreferredViewMode = SBXMLDefs.EmptyXMLString;
		FVersion = SBXMLDefs.EmptyXMLString;
		FSize = -1;
	}
	/**
	 * Calls clear first, so no values from an earlier load survive. A null element throws the
	 * no-element error. An element whose local name is not file-entry, or whose namespace is not
	 * the manifest URI, throws the invalid-element error. The fpc compare returns 0 on equality,
	 * so any non-zero result rejects the element.
	 */
	public void loadFromXML(TElXMLDOMElement Element) {
		clear();
		if (Element != null) {
			if (! (Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "file-entry") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0") != 0) throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
			FXMLElement = Element;
			FFullPath = SBASiCContainer.getManifestAttribute(Element, "full-path");
			FMediaType = SBASiCContainer.getManifestAttribute(Element, "media-type");
			FPreferredViewMode = SBASiCContainer.getManifestAttribute(Element, "preferred-view-mode");
			// A size that strToIntDef cannot parse falls back to -1. For example, "1024" gives
			// 1024, while "abc" or a missing value gives -1.
			FSize = SBStrUtils.strToIntDef(SBASiCContainer.getManifestAttribute(Element, "size"), -1);
			FVersion = SBASiCContainer.getManifestAttribute(Element, "version");
		}
		else throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
	}
	/**
	 * Creates a new file-entry element in the manifest namespace. Full path and media type are
	 * always written, even when empty. Preferred view mode and version are written only when
	 * non-empty, and size only when it is at least 0, so 0 is written as "0" and -1 is left out. A
	 * null document throws the no-document error.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		if (Document != null) {
			result = Document.createElementNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "file-entry");
			FXMLElement = result;
			result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "full-path", FFullPath);
			result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "media-type", FMediaType);
			if (FPreferredViewMode != null && FPreferredViewMode.length() > 0) result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "preferred-view-mode", FPreferredViewMode);
			if (FSize >= 0) result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "size", SBStrUtils.intToStr(FSize));
			if (FVersion != null && FVersion.length() > 0) result.setAttributeNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "version", FVersion);
		}
		else throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		return result;
	}
	public String getFullPath() {
		String result = "";
		result = FFullPath;
		return result;
	}
	public String getMediaType() {
		String result = "";
		result = FMediaType;
		return result;
	}
	public String getPreferredViewMode() {
		String result = "";
		result = FPreferredViewMode;
		return result;
	}
	public int getSize() {
		int result = 0;
		result = FSize;
		return result;
	}
	public String getVersion() {
		String result = "";
		result = FVersion;
		return result;
	}
}
