/*
 * Models an include element whose URI attribute names data to be fed into a hash. loadFromXML and
 * saveToXML move the URI and the referencedData flag between the object and a DOM element.
 * processIncludeData hashes whichever source the caller has attached: raw bytes, a DOM node or a
 * TElXMLReference. Loading from XML fills only the URI and the flag, so one of the setters for
 * those sources must be called before processIncludeData can succeed.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLInclude extends TElXMLAdESElement 
{
	/**
	 * True when the processed output of a reference, rather than the referenced element's own XML,
	 * is to be hashed; it chooses the branch taken in processIncludeData.
	 */
	protected boolean FReferencedData;
	protected String FURI;
	/**
	 * When non-empty, these bytes are hashed as they are, and the node and reference are ignored.
	 */
	protected byte[] FURIData;
	protected TElXMLDOMNode FURINode;
	protected TElXMLReference FURIReference;
	
	public TElXMLInclude(short AVersion)
	{
		super(AVersion, "Include",false);
		FURI = SBXMLDefs.EmptyXMLString;
		FURIData = SBUtils.emptyArray();
		FURINode = null;
		FURIReference = null;
		FReferencedData = false;
	}
	
	public TElXMLInclude(short AVersion,String AName)
	{
		super(AVersion, AName,false);
		FURI = SBXMLDefs.EmptyXMLString;
		FURIData = SBUtils.emptyArray();
		FURINode = null;
		FURIReference = null;
		FReferencedData = false;
	}
	
	public TElXMLInclude(short AVersion,String AName,boolean SupportedV141)
	{
		super(AVersion, AName,SupportedV141);
		FURI = SBXMLDefs.EmptyXMLString;
		FURIData = SBUtils.emptyArray();
		FURINode = null;
		FURIReference = null;
		FReferencedData = false;
	}
	
	/**
	 * Leaves every field at its Java default, so FURI is null until set; isEmpty treats a null URI
	 * as empty.
	 */
	public TElXMLInclude()
	{
	}
	
	public void Destroy()
	{
		String[] uriRef = new String[]{FURI};
		SBUtils.releaseString(uriRef);
		FURI = uriRef[0];
		byte[][] dataRef = new byte[][]{FURIData};
		SBUtils.releaseArray(dataRef);
		FURIData = dataRef[0];
		FURINode = null;
		FURIReference = null;
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		FURI = SBXMLDefs.EmptyXMLString;
		FURIData = SBUtils.emptyArray();
		FURINode = null;
		FURIReference = null;
		FReferencedData = false;
	}
	
	public boolean isEmpty()
	{
		boolean result = false;
		// Only the URI decides emptiness; attached bytes, node or reference do not count.
		result = (((FURI == null)?0:FURI.length()) == 0);
		return result;
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		String refValue = "";
		// Clearing before the null check means a failed load still leaves the object reset.
		clear();
		if (Element == null)  
			throw new EElXMLAdESError(725003, "No XML element available.");
		// The local name is compared ignoring case, but the namespace must match exactly.
		if (!(Element instanceof TElXMLDOMElement) || 
			!(system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) == 0)
			|| !(system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) == 0)) 
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		// The flag is set for the values true or 1 after trimming and lowercasing, so " TRUE "
		// counts; anything else, including a missing attribute, gives false.
		refValue = SBStrUtils.lowerCase(SBStrUtils.stringTrim(Element.getAttribStrings("referencedData")));
		if ((system.fpc_unicodestr_compare_equal(refValue, "true") == 0) || 
			(system.fpc_unicodestr_compare_equal(refValue, "1") == 0))
			FReferencedData = true;
		else
			FReferencedData = false;
		// An empty URI attribute falls back to a lowercase uri attribute.
		FURI = Element.getAttribStrings("URI");
		if (((FURI == null)?0:FURI.length()) == 0)  
			FURI = Element.getAttribStrings("uri");
		String[] valueRef = new String[]{refValue};
		SBUtils.releaseString(valueRef);
		refValue = valueRef[0];
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document == null) 
			throw new EElXMLAdESError(725002, "No XML document available.");
		// URI is always written, even when empty. referencedData is written as true when the flag
		// is set, and as false only when a reference object or an XML-DSig Reference element (node
		// type 1, an element) is attached; otherwise it is omitted.
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		
		/* URI */
		result.setAttribStrings("URI", FURI);
		
		/* referencedData */
		if (FReferencedData)
			result.setAttribStrings("referencedData", "true");
		else if ((FURIReference != null) || (
			(FURINode != null) && 
			(FURINode.getNodeType() == (short)1) && 
			(system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)FURINode).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) &&
			(system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMElement)FURINode).getLocalName()), "reference") == 0)))
			result.setAttribStrings("referencedData", "false");
		return result;
	}

	/**
	 * Feeds the included data into the hash function
	 */
	public final void processIncludeData(short CanonicalizationMethod, TElHashFunction HashFunc)
	{
		byte[] Buf = new byte[0];
		String text = "";
		TElXMLReference Ref = null;
		TElXMLDOMNode Node = null;
		Buf = SBUtils.emptyArray();
		try
		{
			// Sources are tried in order: raw bytes, then the node, then the reference; the
			// reference is used only when no node is set.
			if ((FURIData != null?FURIData.length:0) > 0)
				Buf = FURIData;
			else if (FURINode == null)
			{
				if (FURIReference != null)
				{
					if (FReferencedData)
					{
						// The reference hashes its own processed data directly, so Buf stays empty
						// and nothing more is added after the branches.
						FURIReference.processData(HashFunc, CanonicalizationMethod);
					}
					else
					{
						throw new EElXMLAdESError(726282, "Include has a wrong context.");
					}
				}
				else
					throw new EElXMLAdESError(726281, "Include require context.");
			}
			else if (!FReferencedData)
			{
				// Without referencedData, the node's canonical outer XML is hashed as UTF-8.
				text = FURINode.getOuterXMLCanonical(CanonicalizationMethod);
				Buf = SBStrUtils.strToUTF8(text);
			}
			else if (FURINode.getNodeType() == (short)1)
			{
				// With referencedData, the node is parsed as a reference and the output of its
				// transform chain is hashed instead; the temporary reference is freed in the
				// finally block.
				Ref = new TElXMLReference();
				try
				{
					Ref.loadFromXML(((TElXMLDOMElement)FURINode));
					Node = null;
					// An empty reference URI selects the document element. A URI from which a
					// non-empty id is extracted selects the element with that id in the owning
					// document. Any other URI leaves Node null and raises error 725505.
					if (((Ref.getURI() == null)?0:Ref.getURI().length()) != 0)
					{
						String[] textRef = new String[]{text};
						if (SBXMLUtils.extractIdFromLocalURI(Ref.getURI(), textRef))
						{
							text = textRef[0];
							if (((text == null)?0:text.length()) > 0)
								Node = SBXMLUtils.findElementById(FURINode.getOwnerDocument().getDocumentElement(), text);
						}
						else
							text = textRef[0];
					}
					else
						Node = FURINode.getOwnerDocument().getDocumentElement();
					if (Node == null) 
						throw new EElXMLAdESError(725505, "Reference requires a context");
					Buf = Ref.getTransformChain().transformData(Node, CanonicalizationMethod);
				}
				finally
				{
					Object[] tempRef = new Object[]{Ref};
					SBUtils.freeAndNil(tempRef);
					Ref = (TElXMLReference)tempRef[0];
				}
			}
			else
				throw new EElXMLAdESError(726282, "Include has a wrong context.");
			/* hash the collected data */
			if ((Buf != null?Buf.length:0) > 0)
				HashFunc.update(Buf, 0, Buf != null?Buf.length:0);
		}
		finally
		{
			// Runs on success and on error, releasing the working buffer and text; Buf may be the
			// very array held in FURIData.
			byte[][] byteRef = new byte[][]{Buf};
			SBUtils.releaseArray(byteRef);
			Buf = byteRef[0];
			String[] textRef = new String[]{text};
			SBUtils.releaseString(textRef);
			text = textRef[0];
		}
	}
	
	public boolean getReferencedData()
	{
		boolean result = false;
		result = FReferencedData;
		return result;
	}
	
	public void setReferencedData(boolean value)
	{
		FReferencedData = value;
	}

	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}
	
	public void setURI(String value)
	{
		FURI = value;
	}

	public byte[] getURIData()
	{
		byte[] result = new byte[0];
		result = FURIData;
		return result;
	}
	
	public void setURIData(byte[] value)
	{
		FURIData = value;
	}

	public TElXMLDOMNode getURINode()
	{
		TElXMLDOMNode result = null;
		result = FURINode;
		return result;
	}
	
	public void setURINode(TElXMLDOMNode value)
	{
		FURINode = value;
	}

	public TElXMLReference getURIReference()
	{
		TElXMLReference result = null;
		result = FURIReference;
		return result;
	}
	
	public void setURIReference(TElXMLReference value)
	{
		FURIReference = value;
	}

	/**
	 * Target of the reflective lookup in create; it ignores c and always builds a TElXMLInclude
	 * with the given version, name and flag.
	 */
	public static TElXMLInclude create__fpcvirtualclassmethod__(Class c, short AVersion,
		String AName, boolean SupportedV141)
	{
		TElXMLInclude result = null;
		result = new TElXMLInclude(AVersion, AName, SupportedV141);
		return result;
	}

	/* resolves the virtual constructor of the given class at run time */
	public static TElXMLInclude create(Class c, short AVersion, String AName,
		boolean SupportedV141)
	{
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		TElXMLInclude result = null;
		Class[] argTypes = new Class[]{Class.class, short.class, String.class, boolean.class};
		// Binds a procedure variable to the method named create__fpcvirtualclassmethod__ on c,
		// copies it into pv, then calls it with the version, name and SupportedV141 values.
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProcVar()
		{
		}

		public final TElXMLInclude invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLInclude result = null;
			Object[] args = new Object[]{AVersion, AName, SupportedV141};
			result = (TElXMLInclude)invokeObjectFunc(args);
			return result;
		}
	}

}
