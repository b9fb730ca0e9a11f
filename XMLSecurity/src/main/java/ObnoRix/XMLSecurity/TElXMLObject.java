/*
 * Reads and writes a ds:Object and keeps its children in one list, in the order they appear. The
 * list holds component objects built for SignatureProperties and Manifest children, and the raw
 * DOM node for every other child. saveToXML writes the entries back in list order, so a component
 * keeps its position among text and other nodes. clearData frees the components and only drops the
 * raw nodes; both clear and Destroy call it. Each save builds a new element and makes it the
 * current XML element.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/**
 * A ds:Object element: its Id, MimeType and Encoding, and its content. The data list holds DOM
 * nodes and elements of the components (TElXMLSignatureProperties and TElXMLManifest, read from
 * SignatureProperties and Manifest children). Nodes read from XML stay in their document; on saving, a node without a parent of
 * the same document is moved into the Object and any other node is copied.
 */
public class TElXMLObject extends TElXMLCustomElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	protected String FMimeType = SBXMLDefs.EmptyXMLString;
	protected String FEncoding = SBXMLDefs.EmptyXMLString;
	protected ArrayList FDataList = new ArrayList();

	@Override
	public void Destroy()
	{
		clearData();
		super.Destroy();
	}

	/**
	 * Frees the component elements of the data list (nodes belong to their documents).
	 */
	protected final void clearData()
	{
		// Items are tested as custom elements first and then as manifests; DOM nodes match neither
		// check and are left to their documents.
		for (int i = 0; i < FDataList.getCount(); i++)
			if (FDataList.getItem(i) instanceof TElXMLCustomElement)
				((TElXMLCustomElement) FDataList.getItem(i)).Free();
			else if (FDataList.getItem(i) instanceof TElXMLManifest)
				((TElXMLManifest) FDataList.getItem(i)).Free();
		FDataList.clear();
	}

	@Override
	public void clear()
	{
		super.clear();
		clearData();
		FID = SBXMLDefs.EmptyXMLString;
		FMimeType = SBXMLDefs.EmptyXMLString;
		FEncoding = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		// The element passes when its local name is Object and either its namespace is the
		// XML-DSig one or its prefix is ds; e.g. a ds:Object in another namespace is still
		// accepted.
		if (!"Object".equals(Element.getLocalName())
			|| (!SBXMLSec.xmlDSigNamespace.equals(Element.getNamespaceURI()) && !"ds".equals(Element.getPrefix())))
			throw new EElXMLError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FMimeType = Element.getAttribStrings("MimeType");
		FEncoding = Element.getAttribStrings("Encoding");
		// Children are visited in document order; only SignatureProperties and Manifest elements
		// in the XML-DSig namespace become components.
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
		{
			if (Node instanceof TElXMLDOMElement && "SignatureProperties".equals(Node.getLocalName())
				&& SBXMLSec.xmlDSigNamespace.equals(Node.getNamespaceURI()))
			{
				TElXMLSignatureProperties Props = new TElXMLSignatureProperties();
				// The component goes into the list before it loads, so if loadFromXML throws it is
				// still in the list, where clearData frees it.
				FDataList.add(Props);
				Props.loadFromXML((TElXMLDOMElement) Node);
			}
			else if (Node instanceof TElXMLDOMElement && "Manifest".equals(Node.getLocalName())
				&& SBXMLSec.xmlDSigNamespace.equals(Node.getNamespaceURI()))
			{
				TElXMLManifest Manifest = new TElXMLManifest();
				FDataList.add(Manifest);
				Manifest.loadFromXML((TElXMLDOMElement) Node);
			}
			else
				FDataList.add(Node);
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.xmlDSigNamespace, "Object");
		FXMLElement = result;
		// Attributes that are null or empty are left out of the output.
		if (FID != null && FID.length() > 0)
			result.setAttribStrings("Id", FID);
		if (FMimeType != null && FMimeType.length() > 0)
			result.setAttribStrings("MimeType", FMimeType);
		if (FEncoding != null && FEncoding.length() > 0)
			result.setAttribStrings("Encoding", FEncoding);
		for (int i = 0; i < FDataList.getCount(); i++)
		{
			Object Item = FDataList.getItem(i);
			if (Item instanceof TElXMLCustomElement)
			{
				if (Formatter == null)
					result.appendChild(((TElXMLCustomElement) Item).saveToXML(Document));
				else
					Formatter.appendElement(result, (TElXMLCustomElement) Item, Document);
			}
			else if (Item instanceof TElXMLManifest)
			{
				// Not a TElXMLCustomElement, so the Object is put on the formatter's stack here
				if (Formatter != null)
					Formatter.push(result);
				TElXMLDOMElement Child = ((TElXMLManifest) Item).saveToXML(Document, Formatter);
				if (Formatter == null)
					result.appendChild(Child);
				else
				{
					Formatter.pop();
					Formatter.appendElement(result, Child);
				}
			}
			else if (Item instanceof TElXMLDOMNode)
			{
				TElXMLDOMNode Node = (TElXMLDOMNode) Item;
				// After a parentless node of Document is moved in, it has a parent, so saving the
				// same object again copies it instead of moving it.
				if (Node.getParentNode() != null || Node.getOwnerDocument() != Document)
					Node = Node.cloneNode(true, Document);
				// Only elements go through the formatter; text and other nodes are appended
				// directly.
				if (Formatter != null && Node instanceof TElXMLDOMElement)
					Formatter.appendElement(result, (TElXMLDOMElement) Node);
				else
					result.appendChild(Node);
			}
		}
		return result;
	}

	public ArrayList getDataList()
	{
		// The live list is returned: entries a caller adds are saved, and those that are
		// components are also freed by clearData.
		return FDataList;
	}

	public String getID()
	{
		return FID;
	}

	public void setID(String Value)
	{
		FID = Value;
	}
}
