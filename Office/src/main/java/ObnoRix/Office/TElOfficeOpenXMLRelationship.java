/*
 * Models one OOXML package relationship (id, type, target and target mode) and converts it to and
 * from a Relationship element in the package relationships namespace. The constructor and clear
 * give the same defaults: empty strings and internal mode. loadFromXML calls clear, checks the
 * element, then fills the fields from its attributes. saveToXML builds a new element from the
 * fields. Both methods store the element they used in the inherited FXMLElement field.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

/**
 * One Relationship element of an OOXML relationships part. Every setter marks the element
 * modified.
 */
public class TElOfficeOpenXMLRelationship extends TElOfficeOpenXMLElement
{
	
	/**
	 * Hold the Id, Type and Target attribute values; empty strings until set or loaded.
	 */
	String FID;
	String FRelType;
	String FTarget;
	/**
	 * saveToXML calls fpcOrdinal on this field, so it must be non-null when saving. The
	 * constructor and clear set it to tmInternal.
	 */
	TSBOfficeOpenXMLTargetMode FTargetMode;
	
	public final void setID(String Value)
	{
		FID = Value;
		FModified = true;
	}
	
	/**
	 * Package-private; outside callers go through setRelationshipType.
	 */
	final void setRelType(String Value)
	{
		FRelType = Value;
		FModified = true;
	}
	
	public final void setTarget(String Value)
	{
		FTarget = Value;
		FModified = true;
	}
	
	public final void setTargetMode(TSBOfficeOpenXMLTargetMode Value)
	{
		FTargetMode = Value;
		FModified = true;
	}
	
	public void Destroy()
	{
		// releaseString takes its argument by reference through a one-element array, so each field
		// is reassigned from the array afterwards. All three strings are released before
		// super.Destroy.
		String[] idRef = new String[] { this.FID };
		SBUtils.releaseString(idRef);
		this.FID = idRef[0];
		String[] relTypeRef = new String[] { this.FRelType };
		SBUtils.releaseString(relTypeRef);
		this.FRelType = relTypeRef[0];
		String[] targetRef = new String[] { this.FTarget };
		SBUtils.releaseString(targetRef);
		this.FTarget = targetRef[0];
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FRelType = SBXMLDefs.EmptyXMLString;
		FTarget = SBXMLDefs.EmptyXMLString;
		FTargetMode = TSBOfficeOpenXMLTargetMode.tmInternal;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Fields are reset before validation, so a rejected element still leaves them empty and
		// internal.
		clear();
		if (Element != null)
		{
			// The local name and namespace must both match exactly, with no case folding.
			// fpc_unicodestr_compare_equal returns 0 when the strings are equal.
			if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Relationship") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/relationships") != 0)
				throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
			((TElXMLCustomElement) this).FXMLElement = Element;
			FID = Element.getAttribStrings("Id");
			FRelType = Element.getAttribStrings("Type");
			FTarget = Element.getAttribStrings("Target");
			// Only an exact "External" gives tmExternal; a missing or different TargetMode loads
			// as internal.
			if (system.fpc_unicodestr_compare_equal(Element.getAttribStrings("TargetMode"), "External") != 0)
				FTargetMode = TSBOfficeOpenXMLTargetMode.tmInternal;
			else
				FTargetMode = TSBOfficeOpenXMLTargetMode.tmExternal;
		}
		else
			throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (null != Document)
		{
			// Creating the element with this namespace and name lets loadFromXML accept it back
			// without error.
			result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/relationships", "Relationship");
			((TElXMLCustomElement) this).FXMLElement = result;
			// Formatter is not used here; the attributes are written straight onto the element.
			result.setAttribStrings("Id", this.FID);
			result.setAttribStrings("Type", this.FRelType);
			result.setAttribStrings("Target", this.FTarget);
			// Only ordinal 1 is written as External. TargetMode is always emitted, even for the
			// default internal mode.
			if (FTargetMode.fpcOrdinal() != 1)
				result.setAttribStrings("TargetMode", "Internal");
			else
				result.setAttribStrings("TargetMode", "External");
		}
		else
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
		return result;
	}
	
	public TElOfficeOpenXMLRelationship()
	{
		super();
		// These defaults match clear, so a new instance and a cleared one serialize the same way.
		FID = SBXMLDefs.EmptyXMLString;
		FRelType = SBXMLDefs.EmptyXMLString;
		FTarget = SBXMLDefs.EmptyXMLString;
		FTargetMode = TSBOfficeOpenXMLTargetMode.tmInternal;
	}
	
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}
	
	public String getRelationshipType()
	{
		String result = "";
		result = FRelType;
		return result;
	}
	
	public final void setRelationshipType(String Value)
	{
		// Goes through the package-private setter, so it also marks the element modified.
		setRelType(Value);
	}
	
	public String getTarget()
	{
		String result = "";
		result = FTarget;
		return result;
	}
	
	public TSBOfficeOpenXMLTargetMode getTargetMode()
	{
		TSBOfficeOpenXMLTargetMode result = TSBOfficeOpenXMLTargetMode.tmInternal;
		result = FTargetMode;
		return result;
	}
	
}
