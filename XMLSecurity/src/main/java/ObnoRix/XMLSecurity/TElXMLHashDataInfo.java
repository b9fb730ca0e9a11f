package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES 1.1.1 HashDataInfo element: the URI of data a time-stamp covers and the transforms
 * applied to it, with the data itself (octets or a node) when it is hashed.
 */
public class TElXMLHashDataInfo extends TElXMLAdESElement
{
	protected String FURI = SBXMLDefs.EmptyXMLString;
	protected TElXMLTransformChain FTransformChain;
	protected byte[] FURIData = new byte[0];
	protected TElXMLDOMNode FURINode;

	public TElXMLHashDataInfo(short AVersion)
	{
		super(AVersion, "HashDataInfo", false);
		FTransformChain = new TElXMLTransformChain(FNamespaceURI);
	}

	@Override
	public void Destroy()
	{
		if (FTransformChain != null)
			FTransformChain.Free();
		FTransformChain = null;
		super.Destroy();
	}

	@Override
	public boolean isEmpty()
	{
		return (FURI == null || FURI.length() == 0) && FTransformChain.isEmpty();
	}

	/**
	 * Feeds the data (octets, else the node), transformed, into HashFunc.
	 */
	public final void processData(short CanonicalizationMethod, TElHashFunction HashFunc)
	{
		byte[] Buf;
		if (FURIData != null && FURIData.length > 0)
			Buf = FTransformChain.transformData(FURIData, CanonicalizationMethod);
		else if (FURINode != null)
			Buf = FTransformChain.transformData(FURINode, CanonicalizationMethod);
		else
			throw new EElXMLAdESError(725505, "Reference requires a context");
		HashFunc.update(Buf, 0, Buf.length);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		FURI = Element.getAttribStrings("uri");
		FTransformChain.clear();
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "Transforms", FNamespaceURI);
		if (T != null)
			FTransformChain.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		result.setAttribStrings("uri", FURI);
		if (FTransformChain.getCount() > 0)
			if (Formatter == null)
				result.appendChild(FTransformChain.saveToXML(Document));
			else
				Formatter.appendElement(result, FTransformChain, Document);
		return result;
	}

	public TElXMLTransformChain getTransformChain()
	{
		return FTransformChain;
	}

	/**
	 * The chain belongs to the element from now on (the one it held is the caller's to free).
	 */
	public void setTransformChain(TElXMLTransformChain Value)
	{
		FTransformChain = Value;
	}

	public void setURI(String Value)
	{
		FURI = Value;
	}

	public void setURIData(byte[] Value)
	{
		FURIData = SBUtils.cloneArray(Value);
	}

	public void setURINode(TElXMLDOMNode Value)
	{
		FURINode = Value;
	}
}
