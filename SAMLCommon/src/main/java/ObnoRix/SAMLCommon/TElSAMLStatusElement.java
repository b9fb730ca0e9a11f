/*
 * Models a SAML protocol Status made of a required StatusCode, an optional StatusMessage and an
 * optional StatusDetail. The three children are owned: cleanup frees each one, and clear, assign,
 * loadFromXML and Destroy all pass through it. Because of that ownership, assign builds fresh
 * copies instead of sharing the source's objects. loadFromXML insists on a StatusCode child in the
 * protocol namespace and parses the other two only when present. saveToXML appends the children in
 * the order code, message, detail.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLStatusElement extends TElSAMLElement 
{
    protected TElSAMLStatusCodeElement FStatusCode;
    protected TElSAMLStatusMessageElement FStatusMessage;
    protected TElSAMLStatusDetailElement FStatusDetail;

	/**
	 * Nulls each field after freeing it, so getters return null and later cleanups see nothing
	 * left to free.
	 */
	private void cleanup()
	{
		Object[] codeHolder = new Object[1];
		codeHolder[0] = FStatusCode;
		SBUtils.freeAndNil(codeHolder);
		FStatusCode = (TElSAMLStatusCodeElement)codeHolder[0];
		Object[] messageHolder = new Object[1];
		messageHolder[0] = FStatusMessage;
		SBUtils.freeAndNil(messageHolder);
		FStatusMessage = (TElSAMLStatusMessageElement)messageHolder[0];
		Object[] detailHolder = new Object[1];
		detailHolder[0] = FStatusDetail;
		SBUtils.freeAndNil(detailHolder);
		FStatusDetail = (TElSAMLStatusDetailElement)detailHolder[0];
	}
	
	public void Destroy()
	{
		cleanup();

		super.Destroy();
	}

	public void assign(TElSAMLElement Other)
	{
		TElSAMLStatusElement typedOther;
		
		if (!(Other instanceof TElSAMLStatusElement))
			throw new EElSAMLError("Invalid type cast");

		super.assign(Other);
		
		cleanup();
		
		typedOther = (TElSAMLStatusElement) Other;
		// A child is copied only when the source has one, so a null field in the source stays null
		// here.
		if (typedOther.getStatusCode() != null)
		{
			FStatusCode = new TElSAMLStatusCodeElement();
			FStatusCode.assign(typedOther.getStatusCode());
		}
		if (typedOther.getStatusMessage() != null)
		{
			FStatusMessage = new TElSAMLStatusMessageElement();
			FStatusMessage.assign(typedOther.getStatusMessage());
		}
		if (typedOther.getStatusDetail() != null)
		{
			FStatusDetail = new TElSAMLStatusDetailElement();
			FStatusDetail.assign(typedOther.getStatusDetail());
		}
	}
	

	public void clear()
	{
		cleanup();

		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Elem;

		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Status") == 0)
			{
				clear();

				FXMLElement = Element;

				Elem = SBXMLSAMLCore.findChildElement(Element, "StatusCode", "urn:oasis:names:tc:SAML:2.0:protocol");
				// A missing StatusCode raises the same invalid-element error. Because clear
				// already ran, the object is left with every child null.
				if (Elem == null)
					throw new EElSAMLError(725009, "Invalid XML element.");
				FStatusCode = new TElSAMLStatusCodeElement();
				FStatusCode.loadFromXML(Elem);

				// The message and detail lookups need the same namespace as the code. A child with
				// the right local name in another namespace is not found.
				Elem = SBXMLSAMLCore.findChildElement(Element, "StatusMessage", "urn:oasis:names:tc:SAML:2.0:protocol");
				if (Elem != null)
				{
					FStatusMessage = new TElSAMLStatusMessageElement();
					FStatusMessage.loadFromXML(Elem);
				}

				Elem = SBXMLSAMLCore.findChildElement(Element, "StatusDetail", "urn:oasis:names:tc:SAML:2.0:protocol");
				if (Elem != null)
				{
					FStatusDetail = new TElSAMLStatusDetailElement();
					FStatusDetail.loadFromXML(Elem);
				}
			}
			else throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else throw new EElSAMLError(725003, "No XML element available.");
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		
		TElXMLDOMElement Elem;


		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "Status");

		// The code is dereferenced without a null check. A status must therefore have a code, from
		// loadFromXML or setStatusCode, before saving.
		Elem = FStatusCode.saveToXML(Document, Formatter);
		result.appendChild(Elem);

		// Optional children are written only when present, after the code, which keeps the order
		// that loadFromXML reads.
		if (FStatusMessage != null)
		{
			Elem = FStatusMessage.saveToXML(Document, Formatter);
			result.appendChild(Elem);
			
		}

		if (FStatusDetail != null)
		{
			Elem = FStatusDetail.saveToXML(Document, Formatter);
			result.appendChild(Elem);
			
		}

		return result;
	}

 	public TElSAMLStatusCodeElement getStatusCode()
	{
		return FStatusCode;
	}

	/**
	 * The object is stored as given, and the next cleanup frees it. A value replaced here is not
	 * freed by the setter.
	 */
	public void setStatusCode(TElSAMLStatusCodeElement Value)
	{
		FStatusCode = Value;
		return;

	}

 	public TElSAMLStatusMessageElement getStatusMessage()
	{
		return FStatusMessage;
	}

 	public void setStatusMessage(TElSAMLStatusMessageElement Value)
	{
		FStatusMessage = Value;
		return;

	}

 	public TElSAMLStatusDetailElement getStatusDetail()
	{
		return FStatusDetail;
	}

 	public void setStatusDetail(TElSAMLStatusDetailElement Value)
	{
		FStatusDetail = Value;
		return;

	}

 	/**
 	 * All children start null, so a new instance needs setStatusCode before saveToXML.
 	 */
 	public TElSAMLStatusElement()
	{
		super();
        FStatusCode = null;
        FStatusMessage = null;
        FStatusDetail = null;
	}
}
