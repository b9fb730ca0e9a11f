/*
 * Base for SAML 2.0 request types that carry one Subject child. Loading and saving of the common
 * request fields go to the superclass first, then this class handles the Subject, which must be
 * present. The constructor sets the version to "2.0" and creates an empty subject, so a fresh
 * instance can be saved without loading.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElSAMLSubjectQueryAbstractType extends TElSAMLRequestAbstractType
{
	protected TElSAMLSubjectElement FSubject;

	/**
	 * Frees the subject and leaves FSubject null.
	 */
	private void cleanup()
	{
		Object[] os = new Object[] { FSubject };
		SBUtils.freeAndNil(os);
		FSubject = (TElSAMLSubjectElement)os[0];
	}

	public TElSAMLSubjectQueryAbstractType()
	{
		super();
		FVersion = "2.0";
		FSubject = new TElSAMLSubjectElement();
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
		TElXMLDOMElement Elem = null;

		// The common request fields are read before the Subject is looked up.
		super.loadFromXML(Element);

		Elem = SBXMLSAMLCore.findChildElement(Element, "Subject", "urn:oasis:names:tc:SAML:2.0:assertion");
		if (Elem != null)
		{
			FSubject = new TElSAMLSubjectElement();
			FSubject.loadFromXML(Elem);
		}
		else
		{
			// A request without a Subject child is rejected with 725009.
			throw new ObnoRix.SAMLCommon.EElSAMLError(725009, "Invalid XML element.");
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;

		result = super.saveToXML(Document, Formatter);

		Elem = FSubject.saveToXML(Document, Formatter);
		result.appendChild(Elem);

		// Runs only after the Subject is appended, so it receives the complete element.
		doAfterSave(Document, result);

		return result;
	}

	public TElSAMLSubjectElement getSubject()
	{
		TElSAMLSubjectElement result = null;
		result = FSubject;
		return result;
	}

	public void setSubject(TElSAMLSubjectElement value)
	{
		FSubject = value;
	}
}
