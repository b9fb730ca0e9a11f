/*
 * Models a SAML 2.0 Assertion element: loadFromXML reads the required Version, ID and IssueInstant
 * attributes and the Issuer, then the optional Signature, Subject, Conditions and Advice, then any
 * authentication, authorization-decision or attribute statements; saveToXML writes them back in a
 * fixed order. The object owns the child objects and the statement list it creates, and cleanup
 * releases them when clear or Destroy runs. A Signature child marks the assertion as signed. When
 * the inherited handler is a TElSAMLSignatureHandler, it checks the signature on load and signs
 * the output on save.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLSignature;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElSAMLAssertionElement extends TElSAMLAssertionType
{

	/**
	 * Releases every owned child and resets the fields so the object can be reloaded. Each
	 * reference is passed in a one-element array so the call can replace it, and the field is then
	 * reassigned from that slot. The issue instant is left untouched.
	 */
	private final void cleanup()
	{
		TElSAMLStatementAbstractType Statement = null;
		int n = 0;

		Object[] oa1 = new Object[1];
		oa1[0] = FIssuer;
		SBUtils.freeAndNil(oa1);
		FIssuer = (TElSAMLIssuerElement) oa1[0];

		Object[] oa2 = new Object[1];
		oa2[0] = FSignature;
		SBUtils.freeAndNil(oa2);
		FSignature = (TElXMLSignature) oa2[0];

		Object[] oa3 = new Object[1];
		oa3[0] = FSubject;
		SBUtils.freeAndNil(oa3);
		FSubject = (TElSAMLSubjectElement) oa3[0];

		Object[] oa4 = new Object[1];
		oa4[0] = FConditions;
		SBUtils.freeAndNil(oa4);
		FConditions = (TElSAMLConditionsElement) oa4[0];

		Object[] oa5 = new Object[1];
		oa5[0] = FAdvice;
		SBUtils.freeAndNil(oa5);
		FAdvice = (TElSAMLAdviceElement) oa5[0];
		// A cleared assertion stays unsigned until a Signature child is loaded or setSigned is
		// called.
		FSigned = false;

		String[] sa1 = new String[1];
		system.fpc_initialize_array_unicodestring(sa1, 0);
		sa1[0] = FVersion;
		SBUtils.releaseString(sa1);
		FVersion = sa1[0];

		String[] sa2 = new String[1];
		system.fpc_initialize_array_unicodestring(sa2, 0);
		sa2[0] = FID;
		SBUtils.releaseString(sa2);
		FID = sa2[0];
		// Visits indexes 0 through n inclusive. With three statements n is 2, the counter is first
		// set to -1, and the do-while runs for 0, 1 and 2. With no statements n is -1 and the loop
		// is skipped.
		n = FStatements.getCount() - 1;
		int forVar0 = 0;
		if (n >= forVar0)
		{
			forVar0--;
			do 
			{
				forVar0++;
				Statement = (TElSAMLStatementAbstractType) FStatements.getItem(forVar0);
				Object[] oa15 = new Object[1];
				oa15[0] = Statement;
				SBUtils.freeAndNil(oa15);
				Statement = (TElSAMLStatementAbstractType) oa15[0];
			} while (n > forVar0);
		}
		// The items were released one by one above, so this only drops the list's references; the
		// list itself survives for reuse.
		FStatements.clear();
	}

	/**
	 * Returns null instead of failing for an index outside 0..count-1, so with three statements
	 * both index 3 and index -1 give null.
	 */
	protected final TElSAMLStatementAbstractType getStatement(int Index)
	{
		TElSAMLStatementAbstractType result = null;
		if ((Index < 0) || (FStatements.getCount() <= Index))
			result = null;
		else
			result = (TElSAMLStatementAbstractType) FStatements.getItem(Index);
		return result;
	}

	public final int getStatementCount()
	{
		int result = 0;

		result = FStatements.getCount();
		return result;
	}

 
	/**
	 * True when the assertion was loaded with a Signature child or set by setSigned; saveToXML
	 * asks the handler to sign only when this is true.
	 */
	protected boolean FSigned;
	protected String FVersion;
	protected String FID;
	protected Date FIssueInstant;
	protected TElSAMLIssuerElement FIssuer;
	protected TElXMLSignature FSignature;
	protected TElSAMLSubjectElement FSubject;
	protected TElSAMLConditionsElement FConditions;
	protected TElSAMLAdviceElement FAdvice;
	/**
	 * Holds the statement objects in document order; the assertion owns them and releases them in
	 * cleanup.
	 */
	protected ArrayList FStatements = new ArrayList();

	
	public TElSAMLAssertionElement()
	{

		// Defaults the version to 2.0 so a newly built assertion writes a Version attribute
		// without a setter call.
		FVersion = "2.0";
		FSigned = false;

	}



	/**
	 * Runs cleanup first so the statements are released while the list still exists, then releases
	 * the list and the version string before the base teardown.
	 */
	public void Destroy()
	{

		cleanup();

		Object[] oa1 = new Object[1];
		oa1[0] = FStatements;
		SBUtils.freeAndNil(oa1);
		FStatements = (ArrayList) oa1[0];

		String[] sa1 = new String[1];
		system.fpc_initialize_array_unicodestring(sa1, 0);
		sa1[0] = FVersion;
		SBUtils.releaseString(sa1);
		FVersion = sa1[0];

		super.Destroy();
	}

	public void clear()
	{

		cleanup();
		super.clear();
	}

	/**
	 * Convenience form that always clears existing content before loading.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{

		loadFromXML(Element, true);
	}

	/**
	 * Raises EElSAMLError for a null element, for an element whose local name is not Assertion,
	 * and for a missing Version, ID, IssueInstant or Issuer. With ClearBefore false nothing is
	 * released first, so parsed statements are appended after any already held, and present
	 * optional children replace the fields.
	 */
	public final void loadFromXML(TElXMLDOMElement Element, boolean ClearBefore)
	{
		TElXMLDOMNode Attr = null;
		TElXMLDOMElement Elem = null;
		TElXMLDOMNode Node = null;
		TElSAMLStatementAbstractType Statement = null;

		if (Element != null)
		{
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Assertion") == 0)
			{
				if (ClearBefore)
					clear();
				// Kept so the inherited code can reach the source element after loading.
				FXMLElement = Element;
				//get required attributes
				Attr = Element.getAttributes().getNamedItem("Version");
				if (Attr == null)
					throw new EElSAMLError("Missing required attribute");
				FVersion = ((TElXMLDOMAttr) Attr).getValue();
				Attr = Element.getAttributes().getNamedItem("ID");
				if (Attr == null)
					throw new EElSAMLError("Missing required attribute");
				FID = ((TElXMLDOMAttr) Attr).getValue();
				Attr = Element.getAttributes().getNamedItem("IssueInstant");
				if (Attr == null)
					throw new EElSAMLError("Missing required attribute");
				FIssueInstant = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr) Attr).getValue());

				//get Issuer element
				Elem = (TElXMLDOMElement) SBXMLSAMLCore.findChildElement(Element, "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
				if (Elem == null)
					throw new EElSAMLError("Missing required element");
				
				FIssuer = new TElSAMLIssuerElement();
				FIssuer.loadFromXML(Elem);


				//get Signature element
				Node = SBXMLSAMLCore.findChildElement(Element, "Signature", "http://www.w3.org/2000/09/xmldsig#");
				
				if (Node != null)
				{
					// The presence of a Signature child alone marks the assertion as signed,
					// whether or not a handler verifies it.
					FSigned = true;
					FSignature = new TElXMLSignature();
					FSignature.loadFromXML((TElXMLDOMElement) Node);

					// if a signature handler is set, verify the signature with it
					if ((FHandler != null) && (FHandler instanceof TElSAMLSignatureHandler))
					{
						TElXMLDOMElement[] tempVar = new TElXMLDOMElement[1];
                        
						// Verification goes through the handler with the owning document and this
						// element. A false result aborts loading with EElSAMLError, and the fields
						// read so far stay set.
						if (!((TElSAMLSignatureHandler) FHandler).unprotect(Element.getOwnerDocument(), Element, tempVar))
						{
							Node = tempVar[0];
							throw new EElSAMLError("Element signature is invalid");
						}
						else
						{
							Node = tempVar[0];
						}
					}
				}

				//get Subject element
				Elem = SBXMLSAMLCore.findChildElement(Element, "Subject", "urn:oasis:names:tc:SAML:2.0:assertion");
				if (Elem != null)
				{
					FSubject = new TElSAMLSubjectElement();
					FSubject.loadFromXML(Elem);
				}


				//get Conditions element
				Node = SBXMLSAMLCore.findChildElement(Element, "Conditions", "urn:oasis:names:tc:SAML:2.0:assertion");
				if (Node != null)
				{
					FConditions = new TElSAMLConditionsElement();
					FConditions.loadFromXML((TElXMLDOMElement) Node);
				}

				//get Advice element
				Elem = SBXMLSAMLCore.findChildElement(Element, "Advice", "urn:oasis:names:tc:SAML:2.0:assertion");
				if (Elem != null)
				{
					FAdvice = new TElSAMLAdviceElement();
					FAdvice.loadFromXML(Elem);
				}

				// get statements
				Node = Element.getFirstChild();
				// Walks the direct children in document order. Only elements in the SAML 2.0
				// assertion namespace named AuthnStatement, AuthzDecisionStatement or
				// AttributeStatement become statements; every other child, including Issuer,
				// Subject and text nodes, is skipped here.
				while (Node != null)
				{

					if (Node instanceof TElXMLDOMElement)
					{

						if ((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AuthnStatement") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0))
						{
							Statement = new TElSAMLAuthnStatementElement();
							Statement.loadFromXML((TElXMLDOMElement) Node);
							FStatements.add(Statement);
						}
						else
						{
							if ((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AuthzDecisionStatement") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0))
							{
								Statement = new TElSAMLAuthzDecisionStatementElement();
								Statement.loadFromXML((TElXMLDOMElement) Node);
								FStatements.add(Statement);
							}
							else
							{
								if ((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AttributeStatement") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0))
								{
									Statement = new TElSAMLAttributeStatementElement();
									Statement.loadFromXML((TElXMLDOMElement) Node);
									FStatements.add(Statement);
								}
							}
						}
					}
					Node = Node.getNextSibling();
				}
			}
			else
				throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else
			throw new EElSAMLError(725003, "No XML element available.");
	}

	// Serializes the class into a XMLNode element.
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{

		TElXMLDOMElement result = null;
		TElXMLDOMElement Elem = null;
		int n = 0;
		int forVar0 = 0;

		// Writes children in a fixed order: Issuer, then Subject, Conditions and Advice when
		// present, then the statements in list order. The loaded Signature object is not written
		// back; a signature comes only from the handler.
		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
		result.setAttribute("Version", FVersion);
		result.setAttribute("ID", FID);
		result.setAttribute("IssueInstant", SBXMLSAMLCore.dateTimeToString(FIssueInstant));

		// The Issuer is written without a check, since loading requires it.
		Elem = FIssuer.saveToXML(Document);
		result.appendChild(Elem);

		if (FSubject != null)
		{
			Elem = FSubject.saveToXML(Document);
			result.appendChild(Elem);
		}

		if (FConditions != null)
		{
			Elem = FConditions.saveToXML(Document);
			result.appendChild(Elem);
		}

		if (FAdvice != null)
		{
			Elem = FAdvice.saveToXML(Document);
			result.appendChild(Elem);
		}

		n = FStatements.getCount() - 1;
		forVar0 = 0;
		if (n >= forVar0)
		{
			forVar0--;
			do 
			{
				forVar0++;
				Elem = ((TElSAMLStatementAbstractType) FStatements.getItem(forVar0)).saveToXML(Document);
				result.appendChild(Elem);
			} while (n > forVar0);
		}
		// Signing runs last so the handler sees the finished element with all children appended.
		if (FSigned) // if protection is set, sign with it
			if ((FHandler != null) && (FHandler instanceof TElSAMLSignatureHandler))
				((TElSAMLSignatureHandler) FHandler).protect(Document, result);
		return result;
	}



	public boolean getSigned()
	{
		boolean result = false;

		result = FSigned;
		return result;
	}

	/**
	 * Setting this true makes saveToXML sign the output when a signature handler is set.
	 */
	public void setSigned(boolean value)
	{

		FSigned = value;
	}

	public String getVersion()
	{
		String result = "";

		result = FVersion;
		return result;
	}

	public void setVersion(String value)
	{

		FVersion = value;
	}

	public String getID()
	{
		String result = "";

		result = FID;
		return result;
	}

	public void setID(String value)
	{

		FID = value;
	}

	public Date getIssueInstant()
	{
		Date result = null;

		result = FIssueInstant;
		return result;
	}

	public void setIssueInstant(Date value)
	{

		FIssueInstant = value;
	}

	public TElSAMLIssuerElement getIssuer()
	{
		TElSAMLIssuerElement result = null;

		result = FIssuer;
		return result;
	}

	public void setIssuer(TElSAMLIssuerElement value)
	{

		FIssuer = value;
	}

	public TElXMLSignature getSignature()
	{
		TElXMLSignature result = null;

		result = FSignature;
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

	public TElSAMLConditionsElement getConditions()
	{
		TElSAMLConditionsElement result = null;

		result = FConditions;
		return result;
	}

	public void setConditions(TElSAMLConditionsElement value)
	{

		FConditions = value;
	}

	public TElSAMLAdviceElement getAdvice()
	{
		TElSAMLAdviceElement result = null;

		result = FAdvice;
		return result;
	}

	public void setAdvice(TElSAMLAdviceElement value)
	{

		FAdvice = value;
	}





	/**
	 * Appends the statement and returns the index the list reports; the assertion then releases it
	 * in cleanup.
	 */
	public final int addStatement(TElSAMLStatementAbstractType St)
	{
		int result = FStatements.add(St);
		return result;
	}

	/**
	 * Ignores out-of-range indexes. The removed statement is only dropped from the list, not
	 * released.
	 */
	public final void removeStatement(int Index)
	{

		if ((Index >= 0) && (FStatements.getCount() > Index))
			FStatements.removeAt(Index);
	}

	/**
	 * Follows the same bounds rule as getStatement, so out-of-range indexes give null.
	 */
	public final TElSAMLStatementAbstractType getStatements(int Index)
	{
		TElSAMLStatementAbstractType result = getStatement(Index);
		return result;
	}

	

}
