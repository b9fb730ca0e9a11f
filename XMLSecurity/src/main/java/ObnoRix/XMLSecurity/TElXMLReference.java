/*
 * Models one Reference element of an XML signature. It loads and saves the Id, Type and URI
 * attributes, the transform chain, DigestMethod (with an optional ParametersR3411 child) and the
 * base64 DigestValue. Callers supply the referenced content before hashing, through setURIData,
 * setURINode, setURINodes or setURIStream. processData picks the first source present, runs it
 * through the transform chain and feeds the bytes to a hash function, which updateDigestValue
 * creates, finishes and stores. clone_2 copies the descriptive data but shares the node, node set
 * and stream objects with the original.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElXMLReference extends TElXMLCustomElement
{

	/**
	 * Numeric digest method code, converted to and from the Algorithm URI by SBXMLSec. The
	 * constructor and clear set it to 1. The value 8 is the only one that gets a
	 * TElXMLGOSTR3411Parameters object.
	 */
	protected short FDigestMethod;
	protected byte[] FDigestValue;
	protected TElXMLAlgorithmParameters FDigestMethodParameters;
	protected String FID;
	protected String FRefType;
	protected String FURI;
	/**
	 * Stored by setURIData without copying. An empty array here only counts as supplied data when
	 * FURIDataFlag is set.
	 */
	protected byte[] FURIData;
	protected TElXMLDOMNode FURINode;
	protected TElXMLNodeSet FURINodes;
	protected TElStream FURIStream;
	/**
	 * Stream offset and byte count used by processData. A count of 0, or one larger than what
	 * remains, means reading to the end of the stream, but only when transforms are present.
	 */
	protected long FURIStreamOffset;
	protected long FURIStreamCount;
	/**
	 * Created with the object and freed in Destroy. clone_2 frees the default chain of the copy
	 * and puts cloned transforms in its place.
	 */
	protected TElXMLTransformChain FTransformChain = new TElXMLTransformChain("");
	/**
	 * Separates a missing URI attribute from an empty one. saveToXML writes URI="" when this is
	 * true and FURI is empty.
	 */
	protected boolean FHasURI;
	/**
	 * Set by setURIData even for an empty array. This lets processData hash zero bytes instead of
	 * throwing "Reference requires a context", and makes isURIResolved report true.
	 */
	protected boolean FURIDataFlag;

	/**
	 * Parameters are rebuilt only when the code changes. Setting the same value again keeps the
	 * existing parameter object and its loaded contents.
	 */
	public final void setDigestMethod(short Value)
	{
		if (FDigestMethod != Value) 
		{
			FDigestMethod = Value;
			{
				Object digestMethodParametersRef[] = {FDigestMethodParameters};
				SBUtils.freeAndNil(digestMethodParametersRef);
				FDigestMethodParameters = (TElXMLAlgorithmParameters)digestMethodParametersRef[0];
			}
			if (FDigestMethod == 8)
				FDigestMethodParameters = new TElXMLGOSTR3411Parameters();
		}
	}

	public final void setDigestValue(byte[] Value)
	{
		FDigestValue = SBUtils.cloneArray(Value);
	}

	/**
	 * Any assignment marks the URI as present, including an empty string.
	 */
	public final void setURI(String Value)
	{
		FURI = Value;
		FHasURI = true;
	}

	public final void setURIData(byte[] Value)
	{
		FURIData = Value;
		FURIDataFlag = true;
	}

	/**
	 * Passing false also clears the stored URI, so a later true writes an empty URI attribute.
	 */
	public final void setHasURI(boolean Value)
	{
		FHasURI = Value;
		if (!FHasURI) 
			FURI = SBXMLDefs.EmptyXMLString;
	}

	public final void updateDigestValue(int Mode)
	{
		updateDigestValue(Mode, null, null);
	}

	/**
	 * Any Mode other than 1 or 2 does nothing. Both modes leave FDigestValue untouched when they
	 * return early.
	 */
	public final void updateDigestValue(int Mode, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		byte[] Buf = new byte[0];
		TElXMLDOMElement Element = null;
		TElXMLDOMNode Node = null;
		int i;
		boolean Found;

		try 
		{
			// Mode 1 proceeds only when no URI data is set and the URI node is an element with
			// both a prefix and a namespace URI. An empty URI whose node sits directly under the
			// document also returns early.
			if (Mode == 1)
			{
				// digest a copy of the referenced prefixed element, built with its namespace URI
				if ((getURIData() == null ? 0 : ((byte[])getURIData()).length) != 0)
					return;

				if (getURINode() == null)
					return;

				if (!(getURINode() instanceof TElXMLDOMElement))
					return;

				if (!(((getURINode().getPrefix()) == null ? 0 : ((String)getURINode().getPrefix()).length()) > 0))
					return;

				if (!(((((TElXMLDOMElement)getURINode()).getCurrentNSURI("")) == null ? 0 : ((String)(((TElXMLDOMElement)getURINode()).getCurrentNSURI(""))).length()) > 0))
					return;

				if (!(((FURI) == null ? 0 : ((String)FURI).length()) > 0))
				{
					if (getURINode().getParentNode() instanceof TElXMLDOMDocument)
						return;

				}

				// The copy takes the node's current namespace URI and local name, so it is rebuilt
				// without the original prefix. Attributes and children are cloned deeply, so the
				// source tree is not changed.
				Element = getURINode().getOwnerDocument().createElementNS(((TElXMLDOMElement)getURINode()).getCurrentNSURI(""), getURINode().getLocalName());
				for (i = 0; i <= (((TElXMLDOMElement)getURINode()).getAttributes().getCount() - 1); i++)
					(Element.getAttributes()).add(((TElXMLDOMElement)getURINode()).getAttributes().getItem(i).cloneNode(true));

				for (Node = getURINode().getFirstChild(); Node != null; Node = Node.getNextSibling())
					Element.appendChild(Node.cloneNode(true));

				try 
				{
					// The original parent is passed as context, so the transforms see the copy as
					// if it stood in the node's place. The copy is freed even if the transform
					// throws.
					Buf = getTransformChain().transformData(Element, getURINode().getParentNode(), (short) 1);
				} finally
				{
					{
						Object elementRef[] = {Element};
						SBUtils.freeAndNil(elementRef);
						Element = (TElXMLDOMElement)elementRef[0];
					}
				}

				// An empty transform result is an error here, whereas processData tolerates empty
				// output from a node.
				if ((Buf == null ? 0 : ((byte[])Buf).length) > 0)
				{
					FDigestValue = SBXMLSec.calculateDigest(Buf, FDigestMethod, Manager, Prov);
				}
				else
				{
					throw new EElXMLSecurityError(725506, "Transform chain returned no data");
				}
			}
			else
			{
				if (Mode == 2)
				{
					// recompute the digest with Base64 transforms switched to old mode
					Found = false;
					// Mode 2 switches every Base64 transform in the chain to old mode. If the
					// chain has none, the method returns without recomputing.
					for (i = 0; i <= (FTransformChain.getCount() - 1); i++)
						if ((FTransformChain.getTransform(i)) instanceof TElXMLBase64Transform)
						{
							((TElXMLBase64Transform)FTransformChain.getTransform(i)).setOldMode(true);
							Found = true;
						}

					if (!Found)
						return;

					try 
					{
						// Hashes through the normal path. The finally block sets old mode back to
						// false on all Base64 transforms even when hashing throws.
						updateDigestValue(Manager, Prov);
					} finally
					{
						for (i = 0; i <= (FTransformChain.getCount() - 1); i++)
							if ((FTransformChain.getTransform(i)) instanceof TElXMLBase64Transform)
								((TElXMLBase64Transform)FTransformChain.getTransform(i)).setOldMode(false);

					}
				}
			}

		} finally
		{
			{
				byte tmp[][] = new byte[1][];
				tmp[0] = Buf;
				SBUtils.releaseArray(tmp);
				Buf = tmp[0];
			}
		}
	}

	/**
	 * Defaults: digest method 1, no parameters, empty strings, no data source and no URI
	 * attribute.
	 */
	public TElXMLReference()
	{
		super();
		FDigestMethod = 1;
		{
			byte tmp[][] = new byte[1][];
			tmp[0] = FDigestValue;
			SBUtils.setLength(tmp, 0);
			FDigestValue = tmp[0];
		}
		FDigestMethodParameters = null;
		FID = SBXMLDefs.EmptyXMLString;
		FURI = SBXMLDefs.EmptyXMLString;
		FRefType = SBXMLDefs.EmptyXMLString;
		{
			byte tmp[][] = new byte[1][];
			tmp[0] = FURIData;
			SBUtils.setLength(tmp, 0);
			FURIData = tmp[0];
		}
		FURINode = null;
		FURINodes = null;
		FURIStream = null;
		FURIStreamOffset = 0;
		FURIStreamCount = 0;
		FHasURI = false;
		FURIDataFlag = false;

	}

	/**
	 * Frees the owned chain and parameters and releases buffers and strings. The node, node set
	 * and stream references are only dropped, not freed.
	 */
	public void Destroy()
	{
		{
			Object transformChainRef[] = {FTransformChain};
			SBUtils.freeAndNil(transformChainRef);
			FTransformChain = (TElXMLTransformChain)transformChainRef[0];
		}
		{
			Object digestMethodParametersRef[] = {FDigestMethodParameters};
			SBUtils.freeAndNil(digestMethodParametersRef);
			FDigestMethodParameters = (TElXMLAlgorithmParameters)digestMethodParametersRef[0];
		}
		{
			byte tmp[][] = new byte[1][];
			tmp[0] = FDigestValue;
			SBUtils.releaseArray(tmp);
			FDigestValue = tmp[0];
		}
		{
			byte tmp[][] = new byte[1][];
			tmp[0] = FURIData;
			SBUtils.releaseArray(tmp);
			FURIData = tmp[0];
		}
		{
			String tmp[] = new String[1];
			tmp[0] = FID;
			SBUtils.releaseString(tmp);
			FID = tmp[0];
		}
		{
			String tmp[] = new String[1];
			tmp[0] = FURI;
			SBUtils.releaseString(tmp);
			FURI = tmp[0];
		}
		{
			String tmp[] = new String[1];
			tmp[0] = FRefType;
			SBUtils.releaseString(tmp);
			FRefType = tmp[0];
		}
		FURINode = null;
		FURINodes = null;
		FURIStream = null;
		super.Destroy();
	}

	/**
	 * The copy shares FURINode, FURINodes and FURIStream with this object, so moving the stream
	 * position through one affects the other. The digest value and URI data are copied arrays.
	 */
	public final TElXMLReference clone_2()
	{
		TElXMLReference result = null;
		result = null;
		result = new TElXMLReference();
		{
			Object transformChainRef[] = {result.FTransformChain};
			SBUtils.freeAndNil(transformChainRef);
			result.FTransformChain = (TElXMLTransformChain)transformChainRef[0];
		}
		result.FTransformChain = FTransformChain.cloneTransforms("");
		result.FID = getID();
		result.FURI = getURI();
		result.FRefType = getRefType();
		result.FHasURI = getHasURI();
		result.FURIDataFlag = FURIDataFlag;
		result.FDigestMethod = getDigestMethod();
		result.FDigestValue = SBUtils.cloneArray(getDigestValue());
		if (FDigestMethodParameters != null)
			result.FDigestMethodParameters = FDigestMethodParameters.clone_2();

		result.FURIData = SBUtils.cloneArray(getURIData());
		result.FURINode = getURINode();
		result.FURINodes = getURINodes();
		result.FURIStream = getURIStream();
		result.FURIStreamOffset = getURIStreamOffset();
		result.FURIStreamCount = getURIStreamCount();
		return result;
	}

	/**
	 * Same reset as the constructor, except the existing transform chain object is emptied rather
	 * than replaced.
	 */
	public void clear()
	{
		super.clear();
		FTransformChain.clear();
		FDigestMethod = 1;
		{
			byte tmp[][] = new byte[1][];
			tmp[0] = FDigestValue;
			SBUtils.setLength(tmp, 0);
			FDigestValue = tmp[0];
		}
		{
			Object digestMethodParametersRef[] = {FDigestMethodParameters};
			SBUtils.freeAndNil(digestMethodParametersRef);
			FDigestMethodParameters = (TElXMLAlgorithmParameters)digestMethodParametersRef[0];
		}
		FID = SBXMLDefs.EmptyXMLString;
		FURI = SBXMLDefs.EmptyXMLString;
		FRefType = SBXMLDefs.EmptyXMLString;
		{
			byte tmp[][] = new byte[1][];
			tmp[0] = FURIData;
			SBUtils.setLength(tmp, 0);
			FURIData = tmp[0];
		}
		FURINode = null;
		FURINodes = null;
		FURIStream = null;
		FURIStreamOffset = 0;
		FURIStreamCount = 0;
		FHasURI = false;
		FURIDataFlag = false;
	}

	/**
	 * clear runs before validation, so a failed load still leaves the object reset. Only the local
	 * name is checked against "Reference"; the namespace is not.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		String s;
		TElXMLDOMElement T = null;
		s = "";
		T = null;
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");

		if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "Reference") != 0)
			throw new EElXMLError(725009, "Invalid XML element.");

		super.FXMLElement = Element;
		setID(Element.getAttribStrings("Id"));
		FRefType = Element.getAttribStrings("Type");
		FURI = Element.getAttribStrings("URI");
		FHasURI = true;
		// A non-empty URI always means the attribute is present. An empty value counts as present
		// only if a URI attribute node exists.
		if (((FURI) == null ? 0 : ((String)FURI).length()) == 0)
		{
			FHasURI = !(Element.getAttributeNode("URI") == null);
		}

		T = SBXMLSec.findChildElementSig(Element, "Transforms");
		if (T != null)
			FTransformChain.loadFromXML(T);

		// DigestMethod and DigestValue are both required. DigestValue is looked up only after
		// DigestMethod was found, so a missing DigestMethod is reported first.
		T = SBXMLSec.findChildElementSig(Element, "DigestMethod");
		if (T != null)
		{
			FDigestMethod = SBXMLSec.uriToDigestMethod(T.getAttribStrings("Algorithm"));
			if (FDigestMethod == 8)
				FDigestMethodParameters = new TElXMLGOSTR3411Parameters();

			// A ParametersR3411 child is accepted only when the method code produced GOST
			// parameters (code 8). With any other method it raises "Invalid XML element."
			T = SBXMLUtils.findChildElement(T, "ParametersR3411", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
			if (T != null)
			{
				if (!(FDigestMethodParameters instanceof TElXMLGOSTR3411Parameters))
					throw new EElXMLError(725009, "Invalid XML element.");

				((TElXMLCustomElement)FDigestMethodParameters).loadFromXML(T);
			}

			T = SBXMLSec.findChildElementSig(Element, "DigestValue");
			if (T != null)
			{
				try 
				{
					s = SBXMLUtils.getTextFromXMLElement(T);
					FDigestValue = SBXMLUtils.convertFromBase64String(s);
				} finally
				{
					{
						String tmp[] = new String[1];
						tmp[0] = (String)s;
						SBUtils.releaseString(tmp);
						s = tmp[0];
					}
				}
			}
			else
				throw new EElXMLError(725010, "XML element '%s' not found.", "Reference\\DigestValue");

		}
		else
			throw new EElXMLError(725010, "XML element '%s' not found.", "Reference\\DigestMethod");

	}

	/**
	 * Builds the children in the order Transforms (only when the chain has transforms),
	 * DigestMethod, DigestValue. Empty Id and Type are omitted. With a formatter, every child is
	 * appended through it instead of by appendChild.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		TElXMLDOMElement T2 = null;
		if (Document == null)
			throw new EElXMLError(725002, "No XML document available.");

		result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
		super.FXMLElement = result;
		if ((FID == null ? 0 : ((String)FID).length()) > 0)
			result.setAttribStrings("Id", FID);

		if ((FRefType == null ? 0 : ((String)FRefType).length()) > 0)
			result.setAttribStrings("Type", FRefType);

		if (FHasURI)
			result.setAttribStrings("URI", FURI);

		if (FTransformChain.getCount() > 0)
		{
			if (Formatter == null)
			{
				T = FTransformChain.saveToXML(Document, Formatter);
				result.appendChild(T);
			}
			else
				Formatter.appendElement(result, FTransformChain, Document);

		}

		T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
		T.setAttribStrings("Algorithm", SBXMLSec.digestMethodToURI(FDigestMethod));
		if (Formatter == null)
			result.appendChild(T);
		else
			Formatter.appendElement(result, T);

		// Parameters are nested inside DigestMethod, not placed beside it.
		if (FDigestMethodParameters != null)
		{
			if (Formatter == null)
			{
				T2 = ((TElXMLCustomElement)FDigestMethodParameters).saveToXML(Document);
				if (T2 != null)
					T.appendChild(T2);

			}
			else
				Formatter.appendElement(T, FDigestMethodParameters, Document);

		}

		T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
		if (Formatter == null)
		{
			SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FDigestValue), T);
			result.appendChild(T);
		}
		else
			Formatter.appendElementWithText(result, T, SBXMLUtils.convertToBase64String(FDigestValue), (short) 1);

		return result;
	}

	/**
	 * True when any of the sources processData can use is present. Empty URI data still counts
	 * when setURIData set the flag.
	 */
	public final boolean isURIResolved()
	{
		boolean result = false;
		result = true;
		if ((getURINode() == null) && ((getURIData() == null ? 0 : ((byte[])getURIData()).length) <= 0) && !FURIDataFlag && (getURINodes() == null) && (getURIStream() == null))
			result = false;

		return result;
	}

	public final void processData(TElHashFunction HashFunc)
	{
		processData(HashFunc, (short) 1);
	}

	/**
	 * Source priority is: non-empty URI data, then the URI node, then the node set, then the
	 * stream, then empty URI data marked by the flag. The first source found is the only one
	 * hashed.
	 */
	public final void processData(TElHashFunction HashFunc, short CanonicalizationMethod)
	{
		byte[] Buf = new byte[0];
		int i;
		long Size;

		Size = 0;
		try 
		{
			if ((getURIData() == null ? 0 : ((byte[])getURIData()).length) > 0)
				Buf = getTransformChain().transformData(getURIData(), CanonicalizationMethod);
			else
			{
				if (getURINode() == null)
				{
					if (getURINodes() == null)
					{
						if (getURIStream() == null)
						{
							// Reached only with empty URI data, so this throws unless setURIData
							// marked empty data as supplied.
							if (((getURIData() == null ? 0 : ((byte[])getURIData()).length) != 0) || (!FURIDataFlag))
							{
								throw new EElXMLSecurityError(725505, "Reference requires a context");
							}
							Buf = getTransformChain().transformData(getURIData(), CanonicalizationMethod);
						}
						else
						{
							// Seeks to the offset first. Without transforms, the stream goes
							// straight to the hash with the raw count, and nothing is buffered.
							FURIStream.setPosition(FURIStreamOffset);
							if (getTransformChain().getCount() == 0)
							{
								HashFunc.updateStream(FURIStream, (int)FURIStreamCount);
								return;
							}
							else
							{
								// Example: length 100, offset 10 gives Size 90. A count of 30 caps
								// it at 30, while a count of 0 or 200 keeps 90.
								Size = FURIStream.getLength() - FURIStream.getPosition();
								if ((FURIStreamCount > 0) && (FURIStreamCount < Size))
									Size = FURIStreamCount;

								{
									byte tmp[][] = new byte[1][];
									tmp[0] = Buf;
									SBUtils.setLength(tmp, (int)Size);
									Buf = tmp[0];
								}
								FURIStream.read(Buf, 0, (int)Size);
								Buf = getTransformChain().transformData(Buf, CanonicalizationMethod);
							}
						}
					}
					else
					{
						// Each node is transformed and hashed separately, so the digest covers the
						// outputs joined in node-set order. Empty outputs are not checked on this
						// path.
						for (i = 0; i <= (getURINodes().getCount() - 1); i++)
						{
							Buf = getTransformChain().transformData(getURINodes().getNode(i), CanonicalizationMethod);
							HashFunc.update(Buf, 0, (Buf == null ? 0 : ((byte[])Buf).length));
						}

						return;
					}
				}
				else
					Buf = getTransformChain().transformData(getURINode(), CanonicalizationMethod);

			}

			// An empty result throws only when no flag, node or stream is involved. In practice
			// that means non-empty URI data whose transforms produced nothing.
			if (((Buf == null ? 0 : ((byte[])Buf).length) <= 0) && (!FURIDataFlag) && (getURINode() == null) && (getURIStream() == null))
			{
				throw new EElXMLSecurityError(725506, "Transform chain returned no data");
			}
			HashFunc.update(Buf, 0, (Buf == null ? 0 : ((byte[])Buf).length));
		} finally
		{
			{
				byte tmp[][] = new byte[1][];
				tmp[0] = Buf;
				SBUtils.releaseArray(tmp);
				Buf = tmp[0];
			}
		}
	}

	public final void updateDigestValue()
	{
		updateDigestValue(null, null);
	}

	/**
	 * The hash uses the provider parameters from the digest method parameters, if any.
	 * FDigestValue is replaced only when processing and finish succeed. The hash and the parameter
	 * object are freed either way.
	 */
	public final void updateDigestValue(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElHashFunction HashFunc = null;
		TElCPParameters Params = null;
		Params = null;
		if (FDigestMethodParameters != null)
			Params = FDigestMethodParameters.getCryptoProviderParameters();

		HashFunc = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(FDigestMethod), Params, Manager, Prov);
		try 
		{
			processData(HashFunc);
			FDigestValue = HashFunc.finish();
		} finally
		{
			{
				Object hashFuncRef[] = {HashFunc};
				SBUtils.freeAndNil(hashFuncRef);
				HashFunc = (TElHashFunction)hashFuncRef[0];
			}
			{
				Object paramsRef[] = {Params};
				SBUtils.freeAndNil(paramsRef);
				Params = (TElCPParameters)paramsRef[0];
			}
		}
	}

	public TElXMLTransformChain getTransformChain()
	{
		return FTransformChain;
	}

	public short getDigestMethod()
	{
		return FDigestMethod;
	}

	public byte[] getDigestValue()
	{
		return FDigestValue;
	}

	public TElXMLAlgorithmParameters getDigestMethodParameters()
	{
		return FDigestMethodParameters;
	}

	public String getID()
	{
		return FID;
	}

	public void setID(String Value)
	{
		FID = Value;
	}

	public String getURI()
	{
		return FURI;
	}

	public String getRefType()
	{
		return FRefType;
	}

	public void setRefType(String Value)
	{
		FRefType = Value;
	}

	public boolean getHasURI()
	{
		return FHasURI;
	}

	public byte[] getURIData()
	{
		return FURIData;
	}

	public TElXMLDOMNode getURINode()
	{
		return FURINode;
	}

	public void setURINode(TElXMLDOMNode Value)
	{
		FURINode = Value;
	}

	public TElXMLNodeSet getURINodes()
	{
		return FURINodes;
	}

	public void setURINodes(TElXMLNodeSet Value)
	{
		FURINodes = Value;
	}

	public TElStream getURIStream()
	{
		return FURIStream;
	}

	public void setURIStream(TElStream Value)
	{
		FURIStream = Value;
	}

	public long getURIStreamOffset()
	{
		return FURIStreamOffset;
	}

	public void setURIStreamOffset(long Value)
	{
		FURIStreamOffset = Value;
	}

	public long getURIStreamCount()
	{
		return FURIStreamCount;
	}

	public void setURIStreamCount(long Value)
	{
		FURIStreamCount = Value;
	}

}
