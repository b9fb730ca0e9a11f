/*
 * Models a SAML 2.0 SubjectConfirmation element. loadFromXML reads the required Method attribute,
 * one identifier child and an optional SubjectConfirmationData child into owned objects, and
 * saveToXML writes them back in that order. The identifier is held as a TElSAMLID and loaded and
 * saved through TElSAMLElement casts, so any object placed in FID must also be a TElSAMLElement.
 * clear and Destroy both go through cleanup, which passes FID and FSubjectConfirmationData to
 * freeAndNil.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLSubjectConfirmationElement extends TElSAMLElement 
{
	/**
	 * Stays null when none of BaseID, NameID or EncryptedID is present as a child.
	 */
	protected TElSAMLID FID;
	protected TElSAMLSubjectConfirmationDataElement FSubjectConfirmationData;
	protected String FMethod;
	
	
	/**
	 * Passes the confirmation data and identifier objects to freeAndNil and the method string to
	 * releaseString, writing back whatever each call leaves in its one-element array.
	 */
	private void cleanup() 
	{
		Object[] confirmationDataRef = new Object[1];
confirmationDataRef[0] = FSubjectConfirmationData;
SBUtils.freeAndNil(confirmationDataRef);
FSubjectConfirmationData = (confirmationDataRef[0] instanceof TElSAMLSubjectConfirmationDataElement)?(TElSAMLSubjectConfirmationDataElement) confirmationDataRef[0]:null;
		Object[] idRef = new Object[1];
idRef[0] = FID;
SBUtils.freeAndNil(idRef);
FID = (idRef[0] instanceof TElSAMLID)?(TElSAMLID) idRef[0]:null;
		String[] methodRef = new String[1];
String[] methodInit = new String[1];
if (true) {
  system.fpc_initialize_array_unicodestring(methodInit, 0);
}
methodRef = methodInit;
methodRef[0] = FMethod;
SBUtils.releaseString(methodRef);
FMethod = methodRef[0];	
	}

	

	@Override
	public void Destroy() 
	{
		cleanup();
		super.Destroy();
	}

	
	@Override
	public void clear()
	{
		cleanup();
		super.clear();
	}
	

	@Override
	public void loadFromXML(TElXMLDOMElement Element) 
	{
		TElXMLDOMNode Attr = null;
		TElXMLDOMElement Elem = null;
		if (Element != null) 
		{
			// Only the local name is compared, not the namespace of Element.
			if (system.fpc_unicodestr_compare_equal((Element).getLocalName(), "SubjectConfirmation") == 0) 
			{
				// Releases objects from a previous load before new ones are created.
				clear();
				FXMLElement = Element;
				Attr = (Element).getAttributes().getNamedItem("Method");
				if (Attr == null) 
				{
					// Method is checked before any child is read, so a missing attribute leaves
					// FID and the confirmation data null after clear.
					throw new EElSAMLError("Missing required attribute");
				}
				FMethod = ((TElXMLDOMAttr) Attr).getValue();
				// The identifier is one of BaseID, NameID or EncryptedID, checked in that order
				Elem = SBXMLSAMLCore.findChildElement(Element, "BaseID", "urn:oasis:names:tc:SAML:2.0:assertion");
				if (Elem == null) 
				{
					Elem = SBXMLSAMLCore.findChildElement(Element, "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
					if (Elem == null) 
					{
						Elem = SBXMLSAMLCore.findChildElement(Element, "EncryptedID", "urn:oasis:names:tc:SAML:2.0:assertion");
						if (Elem != null) 
						{
							// Each branch creates the matching class and lets it parse the child;
							// only one identifier is kept even when several kinds are present.
							FID = new TElSAMLEncryptedIDElement();
							((TElSAMLElement) FID).loadFromXML(Elem);
						}						
					}
					else
					{
						FID = new TElSAMLNameIDElement();
						((TElSAMLElement) FID).loadFromXML(Elem);
					}					
				}
				else
				{
					FID = new TElSAMLBaseIDElement();
					((TElSAMLElement) FID).loadFromXML(Elem);
				}
				// A missing SubjectConfirmationData child leaves the field null, and saveToXML
				// then writes no such child.
				Elem = SBXMLSAMLCore.findChildElement(Element, "SubjectConfirmationData", "urn:oasis:names:tc:SAML:2.0:assertion");
				if (Elem != null)
				{
					FSubjectConfirmationData = new TElSAMLSubjectConfirmationDataElement();
					FSubjectConfirmationData.loadFromXML(Elem);
				}
			}
			else
			{
				throw new EElSAMLError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElSAMLError(725003, "No XML element available.");
		}
	}


	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		// Method is written even when FMethod is empty; FID and then SubjectConfirmationData
		// follow as children, each only when not null.
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmation");
		(result).setAttribute("Method", FMethod);
		if (FID != null) 
		{
			Elem = ((TElSAMLElement) FID).saveToXML(Document, Formatter);
			(result).appendChild(Elem);
		}
		if (FSubjectConfirmationData != null) 
		{
			Elem = FSubjectConfirmationData.saveToXML(Document, Formatter);
			(result).appendChild(Elem);
		}
		return result;
	}
	

	public TElSAMLID getID()
	{
		TElSAMLID result = null;
		result = FID;
		return result;
	}
	

	/**
	 * Stores the reference as is; clear and Destroy later pass it to freeAndNil, so this element
	 * takes over its release.
	 */
	public void setID(TElSAMLID value)
	{
		FID = value;
	}
	

	public TElSAMLSubjectConfirmationDataElement getSubjectConfirmationData()
	{
		TElSAMLSubjectConfirmationDataElement result = null;
		result = FSubjectConfirmationData;
		return result;
	}
	

	public void setSubjectConfirmationData(TElSAMLSubjectConfirmationDataElement value)
	{
		FSubjectConfirmationData = value;
	}
	

	public String get_Method() 
	{
		String result = "";
		result = FMethod;
		return result;
	}

	
	public void set_Method(String value) 
	{
		FMethod = value;
	}
}
