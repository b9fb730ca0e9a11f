/*
 * Holds a GOST R 34.10-2001 public key for XML signature key info and converts it between XML and
 * the wrapped key material. loadFromXML reads a ds:KeyValue holding a cpxmlsec:GOSTKeyValue into
 * the byte and string fields, then pushes them into FGOST2001KeyMaterial. update copies the other
 * way, from the key material into the fields, and saveToXML writes only the fields. So update has
 * to run after the key material changes and before saving. The static create overloads build
 * instances through a reflective call wrapper instead of calling a constructor directly.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoGOST2001Data extends TElXMLKeyInfoAsymmetricData
{
    /**
     * Owned key object: built by both argument-taking constructors and freed in Destroy.
     */
    protected TElGOST2001KeyMaterial FGOST2001KeyMaterial;
    /**
     * Raw public key bytes, carried in XML as Base64 text in cpxmlsec:PublicKey.
     */
    protected byte [] FPublicKey;
    /**
     * Each of the three param-set strings is either empty or a "urn:oid:" string. Empty means the
     * element is left out when saving and the key material is left alone when loading.
     */
    protected String FPublicKeyParamSet;
    protected String FDigestParamSet;
    protected String FEncryptionParamSet;
    
	@Override
	protected void loadFromXML(TElXMLDOMNode elNode)
	{
		// Fields are cleared before parsing, so values from an earlier load never survive. A parse
		// that throws partway can still leave the fields that were read before the error.
		TElXMLDOMElement element = null;
		TElXMLDOMNode oidNode = null, tmpNode = null;
		byte[][] tmpArray = new byte[][] { FPublicKey };

		SBUtils.setLength(tmpArray, 0);
		FPublicKey = tmpArray[0];
		FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
		FDigestParamSet = SBXMLDefs.EmptyXMLString;
		FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
		if (elNode != null)
		{
			// The node passes if its local name is KeyValue and either its namespace is xmldsig or
			// its prefix is "ds". A node with prefix "ds" in another namespace is therefore
			// accepted.
			if (!(elNode instanceof TElXMLDOMElement) || 
			    (!"KeyValue".equals(elNode.getLocalName()) ||
			    (!"http://www.w3.org/2000/09/xmldsig#".equals(elNode.getNamespaceURI()) && 
			    !"ds".equals(elNode.getPrefix()))))
			{
				throw new EElXMLError(725009, "Invalid XML element.");
			}

			// Only the GOSTKeyValue child is examined, and a missing one ends in error 725010
			// below.
			element = SBXMLUtils.findChildElement((TElXMLDOMElement)elNode, "GOSTKeyValue", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
			if (element != null)
			{
				tmpNode = element.getFirstChild();
				while (tmpNode != null)
				{
					// node type 1 = element
					if (tmpNode.getNodeType() == 1 && 
					    "urn:ietf:params:xml:ns:cpxmlsec".equals(tmpNode.getNamespaceURI()))
					{
						// If PublicKey appears more than once, the last one wins. Each param set
						// below likewise keeps its last occurrence.
						if ("PublicKey".equals(tmpNode.getLocalName()))
						{
							// A Base64 value that decodes to zero bytes is rejected once the loop
							// ends, not here.
							FPublicKey = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)tmpNode));
						}
						else if ("PublicKeyParameters".equals(tmpNode.getLocalName()))
						{
							oidNode = tmpNode.getFirstChild();
							while (oidNode != null)
							{
								if (oidNode.getNodeType() == 1 && 
								    "urn:ietf:params:xml:ns:cpxmlsec".equals(oidNode.getNamespaceURI()))
								{
									if ("publicKeyParamSet".equals(oidNode.getLocalName()))
									{
										FPublicKeyParamSet = SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)oidNode);
									}
									else if ("digestParamSet".equals(oidNode.getLocalName()))
									{
										FDigestParamSet = SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)oidNode);
									}
									else if ("encryptionParamSet".equals(oidNode.getLocalName()))
									{
										FEncryptionParamSet = SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)oidNode);
									}
									else
									{
										// Inside PublicKeyParameters, any cpxmlsec element other
										// than the three param-set names is an error, not silently
										// skipped.
										throw new EElXMLError(725009, "Invalid XML element.");
									}
								}
								else
								{
									// node type 3 = text, 8 = comment
									if ((oidNode.getNodeType() == 3) || 
									    (oidNode.getNodeType() == 8))
									{
										// skip whitespaces
										// skip comments
									}
									else
									{
										// Elements in any other namespace also reach this branch,
										// so they raise 725008 instead of being ignored.
										throw new EElXMLError(725008, "Invalid XML node.");
									}
								}

								oidNode = oidNode.getNextSibling();
							}
						}
						else
						{
							// GOSTKeyValue may hold only PublicKey and PublicKeyParameters in the
							// cpxmlsec namespace.
							throw new EElXMLError(725009, "Invalid XML element.");
						}
					}
					else
					{
						// node type 3 = text, 8 = comment
						if ((tmpNode.getNodeType() == 3) || 
						    (tmpNode.getNodeType() == 8))
						{
							// skip whitespaces
							// skip comments
						}
						else
						{
							throw new EElXMLError(725008, "Invalid XML node.");
						}
					}

					tmpNode = tmpNode.getNextSibling();
				}

				// The public key is mandatory, while the param sets are optional.
				if ((FPublicKey != null ? FPublicKey.length : 0) > 0)
				{
					// The key is loaded before the param sets are set. Any param set that is
					// absent from the XML keeps whatever value the key material already held.
					FGOST2001KeyMaterial.loadPublic(FPublicKey, 0, (FPublicKey != null ? FPublicKey.length : 0));
					if ((FPublicKeyParamSet == null ? 0 : FPublicKeyParamSet.length()) > 0)
					{
						FGOST2001KeyMaterial.setParamSet(SBXMLSec.urnStrToOID(FPublicKeyParamSet));
					}

					if ((FDigestParamSet == null ? 0 : FDigestParamSet.length()) > 0)
					{
						FGOST2001KeyMaterial.setDigestParamSet(SBXMLSec.urnStrToOID(FDigestParamSet));
					}

					if ((FEncryptionParamSet == null ? 0 : FEncryptionParamSet.length()) > 0)
					{
						FGOST2001KeyMaterial.setEncryptionParamSet(SBXMLSec.urnStrToOID(FEncryptionParamSet));
					}
				}
				else
				{
					throw new EElXMLError(725009, "Invalid XML element.");
				}
			}
			else
			{
				throw new EElXMLError(725010, "XML element \'%s\' not found.", "GOSTKeyValue");
			}
		}
		else
		{
			throw new EElXMLError(725003, "No XML element available.");
		}

	}
	/**
	 * Builds a detached KeyValue element from the current field values, so stale data is written
	 * unless update ran first. The caller attaches the returned node.
	 */
	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument doc, TElXMLCustomFormatter formatter)
	{
		TElXMLDOMElement keyValue = null, valueData = null,
		tmpEl = null, element1 = null;

		if (doc != null)
		{
			// With a formatter, each push must be matched by a pop. keyValue is pushed here and
			// popped at the end, and PublicKeyParameters is pushed and popped inside the optional
			// block.
			keyValue = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyValue");
			valueData = doc.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:GOSTKeyValue");
			if (formatter != null)
			{
				formatter.push(keyValue);
			}
			tmpEl = doc.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:PublicKey");
			if (formatter == null)
			{
				// Without a formatter, plain appendChild calls build the same tree with no
				// formatting added.
				SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FPublicKey), tmpEl);
				valueData.appendChild(tmpEl);
			}
			else
			{
				formatter.appendElementWithText(valueData, tmpEl, SBXMLUtils.convertToBase64String(FPublicKey), (short) 1);
			}

			// PublicKeyParameters is written only if at least one param set is non-empty, and then
			// only the non-empty children go in. For example, if only the digest set is non-empty,
			// the element holds one digestParamSet child.
			if (((FPublicKeyParamSet == null ? 0 : FPublicKeyParamSet.length()) > 0) || 
			    ((FDigestParamSet == null ? 0 : FDigestParamSet.length()) > 0) || 
			    ((FEncryptionParamSet == null ? 0 : FEncryptionParamSet.length()) > 0))
			{
				tmpEl = doc.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:PublicKeyParameters");
				if (formatter != null)
				{
					formatter.push(tmpEl);
				}
				if ((FPublicKeyParamSet == null ? 0 : FPublicKeyParamSet.length()) > 0)
				{
					element1 = doc.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:publicKeyParamSet");
					if (formatter == null)
					{
						SBXMLUtils.addTextToXMLElement(FPublicKeyParamSet, element1);
						tmpEl.appendChild(element1);
					}
					else
					{
						formatter.appendElementWithText(tmpEl, element1, FPublicKeyParamSet, (short) 0);
					}

				}

				if ((FDigestParamSet == null ? 0 : FDigestParamSet.length()) > 0)
				{
					element1 = doc.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:digestParamSet");
					if (formatter == null)
					{
						SBXMLUtils.addTextToXMLElement(FDigestParamSet, element1);
						tmpEl.appendChild(element1);
					}
					else
					{
						formatter.appendElementWithText(tmpEl, element1, FDigestParamSet, (short) 0);
					}
				}

				if ((FEncryptionParamSet == null ? 0 : FEncryptionParamSet.length()) > 0)
				{
					element1 = doc.createElementNS("urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec:encryptionParamSet");
					if (formatter == null)
					{
						SBXMLUtils.addTextToXMLElement(FEncryptionParamSet, element1);
						tmpEl.appendChild(element1);
					}
					else
					{
						formatter.appendElementWithText(tmpEl, element1, FEncryptionParamSet, (short) 0);
					}
				}

				if (formatter == null)
				{
					valueData.appendChild(tmpEl);
				}
				else
				{
					// The pop must come before appendElement so that the parameters element is
					// appended at the GOSTKeyValue nesting level.
					formatter.pop();
					formatter.appendElement(valueData, tmpEl);
				}
			}

			if (formatter == null)
			{
				keyValue.appendChild(valueData);
			}
			else
			{
				// This balances the push of keyValue made at the start of the method.
				formatter.pop();
				formatter.appendElement(keyValue, valueData);
			}
		}
		else
		{
			throw new EElXMLError(725002, "No XML document available.");
		}

		return keyValue;
	}
	/**
	 * The public key starts as an empty array and the param sets as empty strings, so the getters
	 * never return null after this constructor runs.
	 */
	public TElXMLKeyInfoGOST2001Data(boolean OwnResources)
	{
		super(OwnResources);
		byte[][] tmpArray = new byte[1][];

		FGOST2001KeyMaterial = new TElGOST2001KeyMaterial();
		tmpArray[0] = FPublicKey;
		SBUtils.setLength(tmpArray, 0);
		FPublicKey = tmpArray[0];
		FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
		FDigestParamSet = SBXMLDefs.EmptyXMLString;
		FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
	}
	/**
	 * Same as the other constructor, except the key material is built with the given provider
	 * manager and provider.
	 */
	public TElXMLKeyInfoGOST2001Data(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(AOwnResources, Manager, Prov);
		byte[][] tmpArray = new byte[1][];

		FGOST2001KeyMaterial = new TElGOST2001KeyMaterial(Manager, Prov);
		tmpArray[0] = FPublicKey;
		SBUtils.setLength(tmpArray, 0);
		FPublicKey = tmpArray[0];
		FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
		FDigestParamSet = SBXMLDefs.EmptyXMLString;
		FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
	}
	/**
	 * Frees the owned key material and releases the key and param-set fields before the base class
	 * is torn down.
	 */
	@Override
	public void Destroy()
	{
		byte[][] tmpArray = new byte[1][];
		Object[] tmpObj = new Object[] { FGOST2001KeyMaterial };

		SBUtils.freeAndNil(tmpObj);
		FGOST2001KeyMaterial = (TElGOST2001KeyMaterial)tmpObj[0];
		tmpArray[0] = FPublicKey; SBUtils.releaseArray(tmpArray); FPublicKey = tmpArray[0];
		String[] tmpStr = new String[1];
		tmpStr[0] = FPublicKeyParamSet; SBUtils.releaseString(tmpStr); FPublicKeyParamSet = tmpStr[0];
		tmpStr[0] = FDigestParamSet; SBUtils.releaseString(tmpStr); FDigestParamSet = tmpStr[0];
		tmpStr[0] = FEncryptionParamSet; SBUtils.releaseString(tmpStr); FEncryptionParamSet = tmpStr[0];
		super.Destroy();
	}
	/**
	 * Refreshes the XML-facing fields from the key material; call it after changing the key and
	 * before saveToXML. The public key bytes are cloned, so later changes to the key material do
	 * not alter FPublicKey.
	 */
	public final void update()
	{
		try {
			FPublicKey = SBUtils.cloneArray(FGOST2001KeyMaterial.getQ());
			FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
			FDigestParamSet = SBXMLDefs.EmptyXMLString;
			FEncryptionParamSet = SBXMLDefs.EmptyXMLString;
			// If all three param sets equal their built-in default OIDs, every string stays empty
			// and nothing is written. If any one differs, the public-key and digest sets are
			// always written, but the encryption set is written only when it differs. For example,
			// if only the digest set differs, both publicKeyParamSet and digestParamSet are
			// emitted and encryptionParamSet stays empty.
			if ((!SBUtils.compareContent(FGOST2001KeyMaterial.getParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_EC_GOST_CP_A))) || 
			    (!SBUtils.compareContent(FGOST2001KeyMaterial.getDigestParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_GOST_R3411_1994_PARAM_CP))) || 
			    (!SBUtils.compareContent(FGOST2001KeyMaterial.getEncryptionParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_GOST_28147_1989_PARAM_CP_A))))
			{
				FPublicKeyParamSet = "urn:oid:" + SBStrUtils.oidToStr(FGOST2001KeyMaterial.getParamSet());
				FDigestParamSet = "urn:oid:" + SBStrUtils.oidToStr(FGOST2001KeyMaterial.getDigestParamSet());
				if (!SBUtils.compareContent(FGOST2001KeyMaterial.getEncryptionParamSet(), TByteArrayConst.assign(SBConstants.SB_OID_GOST_28147_1989_PARAM_CP_A)))
				{
					FEncryptionParamSet = "urn:oid:" + SBStrUtils.oidToStr(FGOST2001KeyMaterial.getEncryptionParamSet());
				}
			}

		} catch (Throwable e) {
			// On any failure, all fields are reset to empty before rethrowing, so no half-copied
			// state is left behind.
			byte[][] tmpArray = new byte[1][];

			tmpArray[0] = FPublicKey;
			SBUtils.setLength(tmpArray, 0);
			FPublicKey = tmpArray[0];
			FPublicKeyParamSet = SBXMLDefs.EmptyXMLString;
			FDigestParamSet = SBXMLDefs.EmptyXMLString;
			FEncryptionParamSet = SBXMLDefs.EmptyXMLString;

			throw e;
		}

	}
	/**
	 * Returns the owned instance itself, not a copy, so changes made through it affect this
	 * object, and update is needed to carry them into the fields.
	 */
	public TElGOST2001KeyMaterial getGOST2001KeyMaterial()
	{
		TElGOST2001KeyMaterial result = null;
		result = FGOST2001KeyMaterial;

		return result;
	}
	/**
	 * Returns the internal array by reference.
	 */
	public byte [] getPublicKey()
	{
		byte [] result = {};
		result = FPublicKey;

		return result;
	}
	public String getPublicKeyParamSet()
	{
		String result = "";
		result = FPublicKeyParamSet;

		return result;
	}
	public String getDigestParamSet()
	{
		String result = "";
		result = FDigestParamSet;

		return result;
	}
	public String getEncryptionParamSet()
	{
		String result = "";
		result = FEncryptionParamSet;

		return result;
	}
    
	/**
	 * This is the method the matching create overload finds by name through reflection. It simply
	 * calls the constructor.
	 */
	public static TElXMLKeyInfoGOST2001Data create__fpcvirtualclassmethod__(Class class_, boolean OwnResources)
	{
		TElXMLKeyInfoGOST2001Data result = null;
		result = new TElXMLKeyInfoGOST2001Data(OwnResources);

		return result;
	}

	/**
	 * Builds a wrapper bound to class_ and the creator method's name and parameter types, copies
	 * it into procVar, and invokes it with the ownership flag.
	 */
	public static TElXMLKeyInfoGOST2001Data create(Class class_, boolean OwnResources)
	{
		CreateProcVar procVar = new CreateProcVar();
		TElXMLKeyInfoGOST2001Data result = null;
		new CreateProcVar(class_, "create__fpcvirtualclassmethod__", new Class[] { Class.class, boolean.class }).fpcDeepCopy(procVar);
		result = procVar.invoke(OwnResources);

		return result;
	}

	/**
	 * Provider-aware counterpart of the reflective creator above; create finds it by name and
	 * parameter types.
	 */
	public static TElXMLKeyInfoGOST2001Data create__fpcvirtualclassmethod__(Class class_, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElXMLKeyInfoGOST2001Data result = null;
		result = new TElXMLKeyInfoGOST2001Data(AOwnResources, Manager, Prov);

		return result;
	}

	/**
	 * Works like the single-flag create, but resolves the four-parameter creator and forwards the
	 * manager and provider.
	 */
	public static TElXMLKeyInfoGOST2001Data create(Class class_, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		CreateWithProviderProcVar procVar = new CreateWithProviderProcVar();
		TElXMLKeyInfoGOST2001Data result = null;
		new CreateWithProviderProcVar(class_, "create__fpcvirtualclassmethod__", new Class[] { Class.class, boolean.class, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class }).fpcDeepCopy(procVar);
		result = procVar.invoke(AOwnResources, Manager, Prov);

		return result;
	}
    
	/**
	 * Unlike the other constructors, this one creates no key material and leaves every field null.
	 */
	public TElXMLKeyInfoGOST2001Data()
	{
	}
    
	/**
	 * Typed call wrapper whose invoke casts the reflective result back to this class.
	 */
	private final static class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateProcVar(TMethod meth) { super(meth); }
		public CreateProcVar() { super(); }

		public final TElXMLKeyInfoGOST2001Data invoke(boolean OwnResources)
		{
			TElXMLKeyInfoGOST2001Data result = null;
			result = (TElXMLKeyInfoGOST2001Data)invokeObjectFunc(new Object[] { OwnResources });

			return result;
		}

	}

	/**
	 * Call wrapper for the provider-aware creator, forwarding the flag, manager and provider as
	 * the call's arguments.
	 */
	private final static class CreateWithProviderProcVar extends FpcBaseProcVarType
	{
		public CreateWithProviderProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateWithProviderProcVar(TMethod meth) { super(meth); }
		public CreateWithProviderProcVar() { super(); }

		public final TElXMLKeyInfoGOST2001Data invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
		{
			TElXMLKeyInfoGOST2001Data result = null;
			result = (TElXMLKeyInfoGOST2001Data)invokeObjectFunc(new Object[] { AOwnResources, Manager, Prov });

			return result;
		}

	}
}
