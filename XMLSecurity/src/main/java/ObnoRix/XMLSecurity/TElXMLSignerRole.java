/*
 * Holds a XAdES SignerRole: claimed roles and certified roles, the certified ones kept as
 * encapsulated PKI data. Loading finds the ClaimedRoles and CertifiedRoles wrappers and creates
 * one entry for each matching child. Saving rebuilds a wrapper only when its list has entries, so
 * an empty list yields no wrapper. The protected constructor with a name lets a subclass reuse
 * this class under another element name, and both lists are freed in Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES SignerRole element: the roles the signer claims and those certified by attribute
 * certificates (CertifiedRole, encapsulated).
 */
public class TElXMLSignerRole extends TElXMLAdESElement
{
	protected TElXMLClaimedRolesList FClaimedRoles = new TElXMLClaimedRolesList();
	protected TElXMLEncapsulatedX509Certificates FCertifiedRoles = new TElXMLEncapsulatedX509Certificates();

	public TElXMLSignerRole(short AVersion)
	{
		this(AVersion, "SignerRole");
	}

	protected TElXMLSignerRole(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void Destroy()
	{
		FClaimedRoles.Free();
		FCertifiedRoles.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FClaimedRoles.clear();
		FCertifiedRoles.clear();
	}

	@Override
	public boolean isEmpty()
	{
		return FClaimedRoles.getCount() == 0 && FCertifiedRoles.getCount() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "ClaimedRoles", FNamespaceURI);
		if (T != null)
			for (TElXMLDOMNode Node = T.getFirstChild(); Node != null; Node = Node.getNextSibling())
				if (Node instanceof TElXMLDOMElement && "ClaimedRole".equalsIgnoreCase(Node.getLocalName()))
				{
					TElXMLClaimedRole Role = new TElXMLClaimedRole(FVersion);
					// Added before loading, so an entry whose load throws is still in the list for
					// clear to free.
					FClaimedRoles.add(Role);
					Role.loadFromXML((TElXMLDOMElement) Node);
				}
		T = SBXMLSec.findChildElementXAdES(Element, "CertifiedRoles", FNamespaceURI);
		if (T != null)
			for (TElXMLDOMNode Node = T.getFirstChild(); Node != null; Node = Node.getNextSibling())
				if (Node instanceof TElXMLDOMElement && "CertifiedRole".equalsIgnoreCase(Node.getLocalName()))
				{
					// Each certified role is read as encapsulated PKI data under the name
					// CertifiedRole.
					TElXMLEncapsulatedPKIData Data = new TElXMLEncapsulatedPKIData(FVersion, "CertifiedRole");
					FCertifiedRoles.add(Data);
					Data.loadFromXML((TElXMLDOMElement) Node);
				}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// With no claimed roles, the ClaimedRoles wrapper is left out entirely.
		if (FClaimedRoles.getCount() > 0)
		{
			TElXMLDOMElement T = Document.createElementNS(FNamespaceURI, "ClaimedRoles");
			// Formatter.push(result) and the pop below bracket the appends into the wrapper; they
			// must stay paired, and the pop comes before the wrapper itself is appended to result.
			if (Formatter != null)
				Formatter.push(result);
			for (int i = 0; i < FClaimedRoles.getCount(); i++)
			{
				// The name is set on each entry before it is saved, so a role loaded as
				// "claimedrole" is written as ClaimedRole.
				FClaimedRoles.getItem(i).FName = "ClaimedRole";
				if (Formatter == null)
					T.appendChild(FClaimedRoles.getItem(i).saveToXML(Document));
				else
					Formatter.appendElement(T, FClaimedRoles.getItem(i), Document);
			}
			if (Formatter == null)
				result.appendChild(T);
			else
			{
				Formatter.pop();
				Formatter.appendElement(result, T);
			}
		}
		// With no certified roles, the CertifiedRoles wrapper is left out as well.
		if (FCertifiedRoles.getCount() > 0)
		{
			TElXMLDOMElement T = Document.createElementNS(FNamespaceURI, "CertifiedRoles");
			if (Formatter != null)
				Formatter.push(result);
			for (int i = 0; i < FCertifiedRoles.getCount(); i++)
			{
				// The same renaming for certified roles, so each is written as CertifiedRole
				// whatever name it was loaded with.
				FCertifiedRoles.getPKIData(i).FName = "CertifiedRole";
				if (Formatter == null)
					T.appendChild(FCertifiedRoles.getPKIData(i).saveToXML(Document));
				else
					Formatter.appendElement(T, FCertifiedRoles.getPKIData(i), Document);
			}
			if (Formatter == null)
				result.appendChild(T);
			else
			{
				Formatter.pop();
				Formatter.appendElement(result, T);
			}
		}
		return result;
	}

	public TElXMLEncapsulatedX509Certificates getCertifiedRoles()
	{
		return FCertifiedRoles;
	}
}
