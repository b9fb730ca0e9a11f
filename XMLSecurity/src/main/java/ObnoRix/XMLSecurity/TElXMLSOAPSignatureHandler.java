/*
 * Signs a SOAP message by creating a SOAP-SEC Signature element inside the envelope header and
 * having the inherited handler build the XML signature into it, and loads such wrapped signatures
 * back. Actor, mustUnderstand and id values are kept in fields until FCalculated is set; after
 * that the accessors read and write attributes of FXMLElement instead. Every sign overload without
 * a parent element ends in createSOAPSignatureElement followed by the inherited sign that takes a
 * parent element, and every initiateAsyncSign overload runs such a sign between
 * beginAsyncOperation and endAsyncOperation. Overloads that take an explicit parent element always
 * throw, because the handler fixes the signature's place itself. resolveReferences adds SOAP-SEC
 * id lookup for references the base class leaves unresolved.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElXMLSOAPSignatureHandler extends TElXMLSOAPBaseSignatureHandler
{
	/**
	 * Pending attribute values, used only while FCalculated is false. createSOAPSignatureElement
	 * copies each non-empty one onto the new wrapper: actor and mustUnderstand in the envelope's
	 * namespace, id as an unqualified attribute.
	 */
	protected String FActor;
	protected String FMustUnderstand;
	protected String FID;
	
	/**
	 * Reference ids are read and written through the SBXMLSOAPCore SOAP-security helpers;
	 * setStandardElementId below is the writing counterpart.
	 */
	protected String getStandardElementId(TElXMLDOMElement Element)
	{
		String Result = "";
		Result = ObnoRix.XMLSecurity.SBXMLSOAPCore.soapSecGetElementId(Element);
		return Result;
	}
	
	protected void setStandardElementId(TElXMLDOMElement Element, String Value)
	{
		ObnoRix.XMLSecurity.SBXMLSOAPCore.soapSecSetElementId(Element, Value);
	}
	
	/**
	 * Each reference built by default gets a TElXMLC14NTransform appended to the end of whatever
	 * transform chain the inherited reference already carries.
	 */
	protected TElXMLReference createStandardReference()
	{
		TElXMLReference Result = null;
		Result = super.createStandardReference();
		Result.getTransformChain().add(new TElXMLC14NTransform((short) 1));
		return Result;
	}
	
	/**
	 * Runs the inherited resolution first, then handles only references still unresolved, looking
	 * up ids in the SOAP-SEC namespace.
	 */
	protected void resolveReferences()
	{
		String id = "";
		TElXMLReferenceList refs = null;
		TElXMLReference ref = null;
		int i = 0;
		
		super.resolveReferences();
		refs = getReferences();
		
		if (refs != null)
		{
			for (i = 0; i <= (refs.getCount() - 1); i++)
			{
				ref = refs.getReference(i);
				
				if (!ref.isURIResolved())
				{
					// A non-empty URI, or no URI attribute at all, goes through id lookup; a URI
					// attribute that is present but empty takes the else branch. For example
					// URI="" with HasURI true resolves to the document element, while a missing
					// URI stays unresolved unless a non-empty id is extracted.
					if (((ref.getURI() == null) ? 0 : ref.getURI().length()) != 0 || !ref.getHasURI())
					{
						String[] idRef = new String[] { "" };
						boolean idExtracted = ObnoRix.XML.SBXMLUtils.extractIdFromLocalURI(ref.getURI(), idRef);
						id = idRef[0];
						
						if (idExtracted)
						{
							if (((id == null) ? 0 : id.length()) > 0)
							{
								// The search covers the signature's own subtree first and falls
								// back to the whole envelope element; if both miss, URINode stays
								// null and the reference remains unresolved.
								ref.setURINode(ObnoRix.XML.SBXMLUtils.findElementById(FXMLElement, id, "http://schemas.xmlsoap.org/soap/security/2000-12"));
								
								if (ref.getURINode() == null)
								{
									ref.setURINode(ObnoRix.XML.SBXMLUtils.findElementById(((TElXMLCustomElement)FSOAPMessage.getEnvelope()).getXMLElement(), id, "http://schemas.xmlsoap.org/soap/security/2000-12"));
								}
							}
						}
					}
					else
					{
						ref.setURINode(((TElXMLDOMNode)FXMLElement).getOwnerDocument().getDocumentElement());
					}
				}
			}
			
			id = "";
		}
	}
	
	/**
	 * Builds the wrapper into which the inherited sign writes the signature. The header is created
	 * on demand, and the element is returned already appended to it. Without a message and
	 * envelope, error 729602 is thrown before any DOM change.
	 */
	protected final TElXMLDOMElement createSOAPSignatureElement()
	{
		TElXMLDOMElement Result = null;
		
		if (FSOAPMessage != null && FSOAPMessage.getEnvelope() != null)
		{
			if (FSOAPMessage.getEnvelope().getHeader() == null)
			{
				FSOAPMessage.getEnvelope().createHeader();
			}
			
			Result = ((TElXMLDOMNode)((TElXMLCustomElement)FSOAPMessage.getEnvelope()).getXMLElement()).getOwnerDocument().createElementNS("http://schemas.xmlsoap.org/soap/security/2000-12", "SOAP-SEC:Signature");
			((TElXMLDOMNode)((TElXMLCustomElement)FSOAPMessage.getEnvelope().getHeader()).getXMLElement()).appendChild(Result);
			
			// Empty values omit the attribute. Because mustUnderstand defaults to "1", a new
			// wrapper carries mustUnderstand="1" unless the caller clears it.
			if (((FActor == null) ? 0 : FActor.length()) > 0)
			{
				Result.setAttributeNS(((TElXMLSOAPElement)FSOAPMessage.getEnvelope()).getNamespaceURI(), "actor", FActor);
			}
			
			if (((FMustUnderstand == null) ? 0 : FMustUnderstand.length()) > 0)
			{
				Result.setAttributeNS(((TElXMLSOAPElement)FSOAPMessage.getEnvelope()).getNamespaceURI(), "mustUnderstand", FMustUnderstand);
			}
			
			if (((FID == null) ? 0 : FID.length()) > 0)
			{
				Result.setAttribute("id", FID);
			}
		}
		else
		{
			throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
		}
		
		return Result;
	}
	
	/**
	 * Accepts an element whose parent is a SOAP-SEC Signature element, i.e. the inner signature of
	 * a wrapper, or an element that is itself a SOAP-SEC Signature. fpc_unicodestr_compare_equal
	 * yields 0 on a match, as the 0 == tests in loadFromXML show, so each 0 != term here means a
	 * mismatch.
	 */
	protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class classRef, TElXMLDOMElement SignatureElement)
	{
		boolean Result = false;
		
		if ((SignatureElement == null) || !(((TElXMLDOMNode)SignatureElement).getParentNode() instanceof TElXMLDOMElement) ||  0 != 
			system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getParentNode().getLocalName(), "Signature") || 0 != 
			system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getParentNode().getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12"))
		{
			// Reached when the parent test fails; the element itself is then checked for the
			// SOAP-SEC Signature name and namespace.
			if (0 != system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getLocalName(), "Signature") || 0 != 
				system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12"))
			{
				Result = false;
			}
			else
			{
				Result = true;
			}
		}
		else
		{
			Result = true;
		}
		
		return Result;
	}
	
	/**
	 * Before calculation returns the pending field; afterwards reads the attribute from the live
	 * element in the envelope's namespace. Even reading throws 729611 when the element, message or
	 * envelope is missing.
	 */
	public final String getActor()
	{
		String Result = "";
		
		if (!FCalculated)
		{
			Result = FActor;
		}
		else if (FXMLElement == null || FSOAPMessage == null || FSOAPMessage.getEnvelope() == null)
		{
			throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
		}
		else
		{
			Result = FXMLElement.getAttributeNS(((TElXMLSOAPElement)FSOAPMessage.getEnvelope()).getNamespaceURI(), "actor");
		}
		
		return Result;
	}
	
	/**
	 * Same two-mode rule as getActor, applied to the mustUnderstand attribute.
	 */
	public final String getMustUnderstand()
	{
		String Result = "";
		
		if (!FCalculated)
		{
			Result = FMustUnderstand;
		}
		else if (FXMLElement == null || FSOAPMessage == null || FSOAPMessage.getEnvelope() == null)
		{
			throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
		}
		else
		{
			Result = FXMLElement.getAttributeNS(((TElXMLSOAPElement)FSOAPMessage.getEnvelope()).getNamespaceURI(), "mustUnderstand");
		}
		
		return Result;
	}
	
	/**
	 * Needs only FXMLElement, since id is an unqualified attribute and no envelope namespace is
	 * required.
	 */
	public final String getID()
	{
		String Result = "";
		
		if (!FCalculated)
		{
			Result = FID;
		}
		else if (FXMLElement == null)
		{
			throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
		}
		else
		{
			Result = FXMLElement.getAttribute("id");
		}
		
		return Result;
	}
	
	/**
	 * Setters mirror the getters: before calculation they only store the value for
	 * createSOAPSignatureElement; afterwards they modify the live element directly, and throw
	 * 729611 if it cannot be reached.
	 */
	public final void setActor(String Value)
	{
		if (!FCalculated)
		{
			FActor = Value;
		}
		else if (FXMLElement == null || FSOAPMessage == null || FSOAPMessage.getEnvelope() == null)
		{
			throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
		}
		else
		{
			FXMLElement.setAttributeNS(((TElXMLSOAPElement)FSOAPMessage.getEnvelope()).getNamespaceURI(), "actor", Value);
		}
	}
	
	public final void setMustUnderstand(String Value)
	{
		if (!FCalculated)
		{
			FMustUnderstand = Value;
		}
		else if (FXMLElement == null || FSOAPMessage == null || FSOAPMessage.getEnvelope() == null)
		{
			throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
		}
		else
		{
			FXMLElement.setAttributeNS(((TElXMLSOAPElement)FSOAPMessage.getEnvelope()).getNamespaceURI(), "mustUnderstand", Value);
		}
	}
	
	/**
	 * As with getID, only FXMLElement has to exist once the signature is calculated.
	 */
	public final void setID(String Value)
	{
		if (!FCalculated)
		{
			FID = Value;
		}
		else if (FXMLElement == null)
		{
			throw new EElXMLSOAPSecurityError(729611, "Failed to modify signature element");
		}
		else
		{
			FXMLElement.setAttribute("id", Value);
		}
	}
	
	/**
	 * Both constructors set the same defaults as reset: empty actor and id, mustUnderstand "1".
	 */
	public TElXMLSOAPSignatureHandler(TSBBaseObject AOwner)
	{
		super(AOwner);
		FActor = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FMustUnderstand = "1";
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
	}
	
	public TElXMLSOAPSignatureHandler()
	{
		super();
		FActor = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FMustUnderstand = "1";
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
	}
	
	/**
	 * releaseString takes a one-element array so it can replace the string by reference; the
	 * result is written back to the field before the inherited Destroy runs last.
	 */
	public void Destroy()
	{
		String[] actorRef = new String[] { FActor };
		SBUtils.releaseString(actorRef);
		FActor = actorRef[0];
		String[] idRef = new String[] { FID };
		SBUtils.releaseString(idRef);
		FID = idRef[0];
		super.Destroy();
	}
	
	public static String getName__fpcvirtualclassmethod__(Class classRef)
	{
		String Result = "";
		Result = "SOAP Signature Handler";
		return Result;
	}
	
	/**
	 * Accepts either the SOAP-SEC wrapper or the inner signature element. Given the wrapper, the
	 * first xmldsig Signature element child is loaded instead; if there is none, the wrapper
	 * itself is passed on. A null element throws 725003.
	 */
	public void loadFromXML(TElXMLDOMElement SignatureElement, TElXMLSOAPMessage Msg)
	{
		TElXMLDOMNode Node = null;
		
		if (SignatureElement != null)
		{
			if (0 == system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getLocalName(), "Signature") && 0 == 
				system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)SignatureElement).getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12"))
			{
				// Descend from the SOAP-SEC wrapper into the inner signature node
				for (Node = ((TElXMLDOMNode)SignatureElement).getFirstChild(); Node != null; Node = Node.getNextSibling())
				{
					if (Node.getNodeType() == 1 && 0 == system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Signature") && 0 == system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#"))
					{
						break;
					}
				}
				
				if (Node != null)
				{
					SignatureElement = (TElXMLDOMElement)Node;
				}
			}
			
			super.loadFromXML(SignatureElement, Msg);
			
			// After the inherited load, FXMLElement is moved up to its parent element, the level
			// at which createSOAPSignatureElement writes actor, mustUnderstand and id, so the
			// accessors address those attributes.
			if (FXMLElement != null && ((TElXMLDOMNode)FXMLElement).getParentNode() instanceof TElXMLDOMElement)
			{
				FXMLElement = (TElXMLDOMElement)((TElXMLDOMNode)FXMLElement).getParentNode();
			}
		}
		else
		{
			throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
		}
	}
	
	/**
	 * Restores the constructor defaults after the inherited reset, so a reused handler does not
	 * carry over the previous actor, id or mustUnderstand.
	 */
	public void reset()
	{
		super.reset();
		FActor = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FID = ObnoRix.XML.SBXMLDefs.EmptyXMLString;
		FMustUnderstand = "1";
	}
	
	/**
	 * Passes a null certificate with both include flags false and data params 0, unlike the
	 * certificate overloads, which default to true, true and 8.
	 */
	public final TElDCAsyncState initiateAsyncSign()
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign((TElX509Certificate)null, false, false, (short) 0);
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(Certificate, true);
		return Result;
	}
	
	/**
	 * Default chain: Certificate alone gives IncludeKey true; this then adds IncludeKeyValue true
	 * and IncludeDataParams 8.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean IncludeKey)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(Certificate, IncludeKey, true, (short) 8);
		return Result;
	}
	
	/**
	 * Starts an operation with no parameters and empty additional data, runs the synchronous sign,
	 * and collects the state in finally. When sign throws, endAsyncOperation still runs to close
	 * the operation, but the exception propagates and the state is dropped.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(null, ObnoRix.Base.SBUtils.emptyArray());
		
		try
		{
			sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(CertStorage, true);
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, boolean IncludeKey)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(CertStorage, IncludeKey, true, (short) 8);
		return Result;
	}
	
	/**
	 * Same begin-sign-end sequence as the certificate variant, with the certificate storage passed
	 * on.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(null, ObnoRix.Base.SBUtils.emptyArray());
		
		try
		{
			sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	/**
	 * KeyData variant; all of its arguments go to sign unchanged, with no defaults applied.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(null, ObnoRix.Base.SBUtils.emptyArray());
		
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	/**
	 * Rejected because this handler always places the signature in the header itself; the same
	 * holds for every ParentElement overload below.
	 */
	public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	/**
	 * The Pars overloads follow the same defaults as those without Pars, but forward Pars to
	 * beginAsyncOperation instead of null.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(Pars, (TElX509Certificate)null, false, false, (short) 0);
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(Pars, Certificate, true);
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean IncludeKey)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(Pars, Certificate, IncludeKey, true, (short) 8);
		return Result;
	}
	
	/**
	 * Identical to the null-parameter version except that Pars reaches beginAsyncOperation.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(Pars, ObnoRix.Base.SBUtils.emptyArray());
		
		try
		{
			sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(Pars, CertStorage, true);
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, boolean IncludeKey)
	{
		TElDCAsyncState Result = null;
		Result = initiateAsyncSign(Pars, CertStorage, IncludeKey, true, (short) 8);
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(Pars, ObnoRix.Base.SBUtils.emptyArray());
		
		try
		{
			sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	/**
	 * KeyData variant with Pars, again without default arguments.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(Pars, ObnoRix.Base.SBUtils.emptyArray());
		
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	/**
	 * Pars does not change the rule: an explicit parent element is always refused with 729612.
	 */
	public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	/**
	 * The AdditionalData overloads forward the caller's bytes to beginAsyncOperation in place of
	 * the empty array.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(null, AdditionalData);
		
		try
		{
			sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(null, AdditionalData);
		
		try
		{
			sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte[] AdditionalData)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(null, AdditionalData);
		
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	/**
	 * Combines caller parameters and additional data; the signing itself is the same as in the
	 * synchronous certificate overload.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(Pars, AdditionalData);
		
		try
		{
			sign(Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte[] AdditionalData)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(Pars, AdditionalData);
		
		try
		{
			sign(CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte[] AdditionalData)
	{
		TElDCAsyncState Result = null;
		
		beginAsyncOperation(Pars, AdditionalData);
		
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			Result = endAsyncOperation();
		}
		
		return Result;
	}
	
	/**
	 * Synchronous defaults match the async ones: IncludeKey true, then IncludeKeyValue true and
	 * IncludeDataParams 8.
	 */
	public final void sign(TElX509Certificate Certificate)
	{
		sign(Certificate, true);
	}
	
	public final void sign(TElX509Certificate Certificate, boolean IncludeKey)
	{
		sign(Certificate, IncludeKey, true, (short) 8);
	}
	
	/**
	 * The wrapper is created and attached before signing. On any failure it is detached from the
	 * header again, so no empty wrapper remains; a header that createSOAPSignatureElement created
	 * is kept.
	 */
	public final void sign(TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElXMLDOMElement El = null;
		El = createSOAPSignatureElement();
		
		try
		{
			super.sign(El, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		catch (Throwable e)
		{
			((TElXMLDOMNode)El).getParentNode().removeChild(El);
			// Rethrows the original throwable unchanged after cleanup.
			throw e;
		}
	}
	
	public final void sign(TElCustomCertStorage CertStorage)
	{
		sign(CertStorage, true);
	}
	
	public final void sign(TElCustomCertStorage CertStorage, boolean IncludeKey)
	{
		sign(CertStorage, IncludeKey, true, (short) 8);
	}
	
	/**
	 * Same create, sign and detach-on-failure sequence, using a certificate storage.
	 */
	public final void sign(TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElXMLDOMElement El = null;
		El = createSOAPSignatureElement();
		
		try
		{
			super.sign(El, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		catch (Throwable e)
		{
			((TElXMLDOMNode)El).getParentNode().removeChild(El);
			throw e;
		}
	}
	
	/**
	 * Same sequence for explicit key data and signature method.
	 */
	public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElXMLDOMElement El = null;
		El = createSOAPSignatureElement();
		
		try
		{
			super.sign(El, KeyData, SignatureMethod, IncludeKey);
		}
		catch (Throwable e)
		{
			((TElXMLDOMNode)El).getParentNode().removeChild(El);
			throw e;
		}
	}
	
	/**
	 * The inherited placement overloads are rejected so callers cannot put the signature outside
	 * the SOAP-SEC wrapper.
	 */
	public void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	public void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	public void sign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
	}
	
	/**
	 * Delegates to the base class's static check rather than to the __fpcvirtualclassmethod__
	 * variant declared in this class.
	 */
	protected static boolean isSignatureSupported(Class classRef, TElXMLDOMElement SignatureElement)
	{
		return TElXMLSOAPBaseSignatureHandler.isSignatureSupported(classRef, SignatureElement);
	}
	
	/**
	 * Factory target found by name through create; it returns a handler with constructor defaults.
	 */
	public static TElXMLSOAPSignatureHandler create__fpcvirtualclassmethod__(Class classRef)
	{
		return new TElXMLSOAPSignatureHandler();
	}
	
	/**
	 * Binds the create__fpcvirtualclassmethod__ factory of classRef by name and with a Class
	 * argument type, then invokes it; the result is cast to this handler type.
	 */
	public static TElXMLSOAPSignatureHandler create(Class classRef)
	{
		// Dispatch to the factory of the given class, looked up by name
		CreateProcVar procVar = new CreateProcVar();
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		new CreateProcVar(classRef, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		return procVar.invoke();
	}
	
	/**
	 * Delegates to the base class's getName instead of returning this class's own name string.
	 */
	public static String getName(Class classRef)
	{
		return TElXMLSOAPBaseSignatureHandler.getName(classRef);
	}
	
	/**
	 * Wraps FpcBaseProcVarType so the bound factory can be called with a typed result.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar()
		{
		}
		
		public final TElXMLSOAPSignatureHandler invoke()
		{
			// Calls the bound function with no arguments and casts its object result to the
			// handler type.
			return (TElXMLSOAPSignatureHandler)invokeObjectFunc(new Object[0]);
		}
	}
	
}
