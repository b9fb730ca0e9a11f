/*
 * Keeps an ordered list of certificate identifiers and moves it to and from a XAdES element in
 * which each Cert child becomes one TElXMLCertID. loadFromXML and clear free the identifiers held
 * before refilling or emptying the list. addCertificate builds an identifier from a certificate.
 * saveToXML writes a new element with one child per identifier, in list order, either directly or
 * through a formatter.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES element holding Cert elements (SigningCertificate, CertRefs); the list frees them.
 */
public class TElXMLCertIDList extends TElXMLAdESElement
{
	/**
	 * Holds TElXMLCertID objects that clear frees, so a caller must not free one it got from
	 * getCertID.
	 */
	protected ArrayList FCertIDs = new ArrayList();

	public TElXMLCertIDList(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		// Every item is freed before the list is emptied, so after clear getCount is zero and
		// isEmpty is true.
		for (int i = 0; i < FCertIDs.getCount(); i++)
			((TElXMLCertID) FCertIDs.getItem(i)).Free();
		FCertIDs.clear();
	}

	@Override
	public boolean isEmpty()
	{
		return FCertIDs.getCount() == 0;
	}

	/**
	 * Adds the identifier of Cert (its digest under DigestMethod; the serial number written in hex
	 * with HexSerialNumber); returns its index.
	 */
	public final int addCertificate(TElX509Certificate Cert, short DigestMethod, boolean HexSerialNumber, short AVersion)
	{
		TElXMLCertID CertID = new TElXMLCertID(AVersion);
		CertID.assignCertificate(Cert, DigestMethod, HexSerialNumber);
		return FCertIDs.add(CertID);
	}

	public final int getCount()
	{
		return FCertIDs.getCount();
	}

	public final TElXMLCertID getCertID(int Index)
	{
		// Valid indexes run from 0 to getCount() - 1, so with three items index 3 throws.
		if (Index < 0 || Index >= FCertIDs.getCount())
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLCertID) FCertIDs.getItem(Index);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Starts from an empty list, so loading the same element twice does not duplicate entries.
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && "Cert".equalsIgnoreCase(Node.getLocalName()))
			{
				TElXMLCertID CertID = new TElXMLCertID(FVersion);
				// Added before loading, so if loading throws, the list still holds it and a later
				// clear or Destroy frees it.
				FCertIDs.add(CertID);
				CertID.loadFromXML((TElXMLDOMElement) Node);
			}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		for (int i = 0; i < FCertIDs.getCount(); i++)
			if (Formatter == null)
				result.appendChild(getCertID(i).saveToXML(Document));
			else
				Formatter.appendElement(result, getCertID(i), Document);
		return result;
	}
}
