/*
 * Signs SOAP messages the WS-Security way and reads signer certificates back from such messages.
 * On signing, sign places the signature inside a security header block, which ensureSecurityHeader
 * creates once per handler. sign can also add a binary security token carrying the certificate and
 * a security token reference pointing to it. That reference is held in a field until doBeforeSign
 * moves it into the signature's key info. On verification, loadCertificates follows security token
 * references in the key info to binary tokens in the message's security headers and collects their
 * certificates. The initiateAsyncSign overloads wrap the same sign calls between the base class's
 * beginAsyncOperation and endAsyncOperation.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLWSSSignatureHandler extends TElXMLSOAPBaseSignatureHandler
{
  /**
   * Security header block that receives the signature and any new binary token. It is set lazily
   * by ensureSecurityHeader or explicitly by setSecurityHeader, and reset only drops the link
   * without freeing it.
   */
  protected TElXMLWSSESecurity FSecurityHeader;
  /**
   * Security token reference built by sign and waiting to be added to the key info. doBeforeSign
   * hands it over and clears the field, so reset frees it only if signing never reached that step.
   */
  protected TElXMLWSSESecurityTokenReference FSecurityTokenReference;
  /**
   * Element ids for references are read through the WSS core helper rather than a plain attribute
   * lookup, so they match what setStandardElementId writes.
   */
  protected String getStandardElementId(TElXMLDOMElement Element)
  {
    String result = "";
    result = SBXMLWSSCore.wsuGetElementId(Element);
    return result;
  }
  
  protected void setStandardElementId(TElXMLDOMElement Element, String Value)
  {
    SBXMLWSSCore.wsuSetElementId(Element, Value);
  }
  
  /**
   * Each reference created by the base class gets one extra C14N transform, variant 3, appended
   * after whatever transforms the base already put in its chain. Both the reference sign adds for
   * the token and any other standard reference carry it.
   */
  protected TElXMLReference createStandardReference()
  {
    TElXMLReference result = null;
    result = super.createStandardReference();
    result.getTransformChain().add(new TElXMLC14NTransform((short)(3)));
    return result;
  }
  
  // Gives the static helpers of loadCertificates access to the handler
  protected final static class TSBXMLSOAPSecurityLoadCertificatesVars
  {
    public TElXMLWSSSignatureHandler self;
    public TElXMLWSSSignatureHandler getSelf() { return self; }
  };
  
  /**
   * The base class loads its certificates first, and this method then adds those carried in binary
   * security tokens. Those tokens are reached through security token references found in the
   * verifier signature's key info.
   */
  protected void loadCertificates()
  {
    TSBXMLSOAPSecurityLoadCertificatesVars nestedVars = new TSBXMLSOAPSecurityLoadCertificatesVars();
    TElXMLWSSESecurityTokenReference TokenRef = null;
    TElXMLWSSEBaseToken Token = null;
    TElXMLKeyInfoNode KeyInfoNode = null;
    TElXMLNodeSet NodeSet = null;
    nestedVars.self = this;
    
    super.loadCertificates();
    // The verifier is cast to the signature processor to reach the parsed key info; with an empty
    // key info, last is -1 and the loop does nothing.
    int last = ((TElXMLSigProcessor)(((TElXMLSOAPBaseSignatureHandler)(nestedVars.getSelf())).FVerifier)).getSignature().getKeyInfo().getCount() - 1;
    for (int index = 0; index <= last; index++)
    {
      if (((TElXMLSigProcessor)(((TElXMLSOAPBaseSignatureHandler)(nestedVars.getSelf())).FVerifier)).getSignature().getKeyInfo().getItem(index) instanceof TElXMLKeyInfoNode)
      {
        KeyInfoNode = (TElXMLKeyInfoNode)(((TElXMLSigProcessor)(((TElXMLSOAPBaseSignatureHandler)(nestedVars.getSelf())).FVerifier)).getSignature().getKeyInfo().getItem(index));
        
        // Only key info nodes whose value is a SecurityTokenReference element in the WSS secext
        // namespace are followed. Both the local name and the namespace must match exactly, so
        // other key info entries are ignored here.
        if ((KeyInfoNode.getValue() instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)(KeyInfoNode.getValue())).getLocalName(), "SecurityTokenReference") == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)(KeyInfoNode.getValue())).getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") == 0))
        {
          // A temporary reference object parses the element; it and the node set are freed in the
          // nested finally blocks, even when parsing or lookup throws.
          TokenRef = new TElXMLWSSESecurityTokenReference(true);
          try
          {
            TokenRef.loadFromXML(((TElXMLDOMElement)(KeyInfoNode.getValue())));
            NodeSet = getReferencedElements(nestedVars, TokenRef);
            
            try
            {
              // Each referenced element is matched by object identity against the tokens already
              // parsed into the message's security headers. Elements that match nothing, or match
              // a non-binary token, add no certificates.
              int last0 = NodeSet.getCount() - 1;
              for (int index0 = 0; index0 <= last0; index0++)
              {
                Token = searchForSecurityToken(nestedVars, ((TElXMLDOMElement)(NodeSet.getNode(index0))));
                if (Token instanceof TElXMLWSSEBinarySecurityToken)
                {
                  ((TElXMLWSSEBinarySecurityToken)(Token)).extractCertificates(((TElXMLSOAPBaseSignatureHandler)(nestedVars.getSelf())).FCertificates);
                }
              }
            }
            finally
            {
              // The variable goes into a one-element array so the helper can free it and clear the
              // slot; whatever is left in the slot is copied back.
              Object[] os = new Object[1];
              os[0] = NodeSet;
              SBUtils.freeAndNil(os);
              NodeSet = (TElXMLNodeSet)(os[0]);
            }
          }
          finally
          {
            Object[] os = new Object[1];
            os[0] = TokenRef;
            SBUtils.freeAndNil(os);
            TokenRef = (TElXMLWSSESecurityTokenReference)(os[0]);
          }
        }
        
      }
    }
  }
  
  /**
   * Builds a new node set of the elements a token reference points to; the caller owns and must
   * free it. The set is empty when the reference type is neither 1 nor 3, when the URI gives no
   * id, when no element carries the id, or when there is no embedded node.
   */
  public final static TElXMLNodeSet getReferencedElements(TSBXMLSOAPSecurityLoadCertificatesVars vars, TElXMLWSSESecurityTokenReference TokenRef)
  {
    String s = "";
    TElXMLNodeSet result = null;
    TElXMLDOMElement El = null;
    TElXMLDOMNode Node = null;
    result = new TElXMLNodeSet(false);
    // Type 1 is resolved through the reference's URI, type 3 through the node embedded in the
    // reference.
    if (TokenRef.getReferenceType() == 1)
    {
      String uri = TokenRef.getReference().getURI();
      String[] strTemp = new String[1];
      system.fpc_initialize_array_unicodestring(strTemp, 0);
      String[] id = strTemp;
      // The helper reports whether an id could be taken from the URI and writes it into the single
      // array slot, which is why s is read from id[0].
      boolean extractIdFromLocalURI = SBXMLUtils.extractIdFromLocalURI(uri, id);
      s = id[0];
      if (extractIdFromLocalURI)
      {
        int nn = 0;
        
        if (s == null)
          nn = 0;
        else
          nn = s.length();
        
        if (nn > 0)
        {
          // The search starts at the root element of the whole owner document, not only at the
          // handler's element. A token anywhere in the message can therefore be found by its id in
          // the WSS utility namespace.
          El = SBXMLUtils.findElementById(((TElXMLDOMNode)(((TElXMLSOAPCustomSignatureHandler)(vars.getSelf())).FXMLElement)).getOwnerDocument().getDocumentElement(), s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
          if (El != null)
            result.add(El);
          // The id string is released through the same one-slot array convention the helper
          // library uses.
          String[] strTemp0 = new String[1];
          system.fpc_initialize_array_unicodestring(strTemp0, 0);
          String[] id0 = strTemp0;
          id0[0] = s;
          SBUtils.releaseString(id0);
          s = id0[0];
        }
        
      }
      
    }
     else if (TokenRef.getReferenceType() == 3)
    {
      if (TokenRef.getEmbeddedNode() != null)
      {
        // Only the direct children of the embedded node are scanned, not deeper descendants, and
        // only those of node type 1, the DOM element type, are kept.
        Node = TokenRef.getEmbeddedNode().getFirstChild();
        while (Node != null)
        {
          if (Node.getNodeType() == 1)
            result.add(Node);
          Node = Node.getNextSibling();
        }
        
        return result;
        
      }
    }
    
    return result;
  }
  
  /**
   * Walks every security header of the message in order, and within each its tokens in order,
   * returning the first token whose XML element is the very same object as Element. Equal-looking
   * copies do not match; null means no token was built from that element.
   */
  public final static TElXMLWSSEBaseToken searchForSecurityToken(TSBXMLSOAPSecurityLoadCertificatesVars vars, TElXMLDOMElement Element)
  {
    TElXMLWSSEBaseToken result = null;
    TElXMLWSSESecurity SecHeader = null;
    int last = ((TElXMLSOAPCustomSignatureHandler)(vars.getSelf())).FSOAPMessage.getSecurityHeaderCount() - 1;
    for (int index = 0; index <= last; index++)
    {
      SecHeader = ((TElXMLSOAPCustomSignatureHandler)(vars.getSelf())).FSOAPMessage.getSecurityHeader(index);
      int last0 = SecHeader.getTokenCount() - 1;
      for (int index0 = 0; index0 <= last0; index0++)
      {
        if (((TElXMLCustomElement)(SecHeader.getToken(index0))).getXMLElement() == Element)
        {
          result = SecHeader.getToken(index0);
          
          return result;
        }
      }
    }
    result = null;
    return result;
  }
  
  /**
   * After the base class has resolved what it can, any reference still unresolved is looked up in
   * WSS terms. These are references whose target carries a WSS id, such as the "#id-12345" URIs
   * that sign creates.
   */
  protected void resolveReferences()
  {
    String s = "";
    TElXMLReferenceList Refs = null;
    TElXMLReference Ref = null;
    super.resolveReferences();
    Refs = this.getReferences();
    // Without a reference list there is nothing to resolve; the base result stands.
    if (Refs == null)
      return;
    int last = Refs.getCount() - 1;
    for (int index = 0; index <= last; index++)
    {
      Ref = Refs.getReference(index);
      if (Ref.isURIResolved())
        continue;
      
      String uri = Ref.getURI();
      int mm = 0;
      if (uri == null)
        mm = 0;
      else
        mm = uri.length();
      
      // A reference that has a URI attribute whose value is empty points at the whole document, so
      // its node becomes the document's root element.
      if ((mm == 0) && (Ref.getHasURI()))
      {
        Ref.setURINode(((TElXMLDOMNode)(((TElXMLSOAPCustomSignatureHandler)(this)).FXMLElement)).getOwnerDocument().getDocumentElement());
        continue;
      }
      
      String uri0 = Ref.getURI();
      String[] strTemp = new String[1];
      system.fpc_initialize_array_unicodestring(strTemp, 0);
      String[] id = strTemp;
      boolean extractIdFromLocalURI = SBXMLUtils.extractIdFromLocalURI(uri0, id);
      s = id[0];
      if (extractIdFromLocalURI)
      {
        int nn = 0;
        
        if (s == null)
          nn = 0;
        else
          nn = s.length();
        
        // The lookup order matters: first the WSS utility id namespace under the handler's
        // element, then the same namespace under the envelope. After that comes the secext
        // namespace in the same two places. The first hit is kept, and a reference that stays null
        // is left unresolved for later steps to handle.
        if (nn > 0)
        {
          Ref.setURINode(SBXMLUtils.findElementById(((TElXMLSOAPCustomSignatureHandler)(this)).FXMLElement, s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
          if (Ref.getURINode() == null)
            Ref.setURINode(SBXMLUtils.findElementById(((TElXMLCustomElement)(((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage.getEnvelope())).getXMLElement(), s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
          
          if (Ref.getURINode() == null)
          {
            Ref.setURINode(SBXMLUtils.findElementById(((TElXMLSOAPCustomSignatureHandler)(this)).FXMLElement, s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"));
            if (Ref.getURINode() == null)
              Ref.setURINode(SBXMLUtils.findElementById(((TElXMLCustomElement)(((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage.getEnvelope())).getXMLElement(), s, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"));
            
          }
          
        }
        
      }
    }
    // Only the id from the last processed reference is still held in s at this point, and that is
    // the one released.
    String[] strTemp0 = new String[1];
    system.fpc_initialize_array_unicodestring(strTemp0, 0);
    String[] id0 = strTemp0;
    id0[0] = s;
    SBUtils.releaseString(id0);
    s = id0[0];
  }
  
  /**
   * The canonicalization method is set to variant 3 before the base preparation runs, so the base
   * code starts from this value.
   */
  protected void doPrepareSignature(TElXMLSigner Signer)
  {
    Signer.setCanonicalizationMethod((short)(3));
    super.doPrepareSignature(Signer);
  }
  
  /**
   * The pending token reference built by sign is added to the signature's key info just before
   * signing. Clearing the field afterwards keeps reset from freeing an object that the key info
   * now holds.
   */
  protected void doBeforeSign(TElXMLSigner Signer)
  {
    if (this.FSecurityTokenReference != null)
    {
      ((TElXMLSigProcessor)(Signer)).getSignature().getKeyInfo().add(this.FSecurityTokenReference);
      this.FSecurityTokenReference = null;
    }
    
    super.doBeforeSign(Signer);
  }
  
  /**
   * Must run before any sign overload touches FSecurityHeader. It fails when no SOAP message or
   * envelope is attached, and it adds a new header block only when none is set. Repeated calls on
   * one handler therefore reuse the same block.
   */
  protected final void ensureSecurityHeader()
  {
    int k = 0;
    if (((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage == null || ((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage.getEnvelope() == null)
      throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
    
    if (this.FSecurityHeader == null)
    {
      k = ((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage.addSecurityHeader();
      this.FSecurityHeader = ((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage.getSecurityHeader(k);
    }
    
  }
  
  /**
   * A signature counts as supported only when its direct parent is a Security element in the WSS
   * secext namespace. A null element, a missing parent, or a parent with another name or namespace
   * gives false.
   */
  protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class cls, TElXMLDOMElement SignatureElement)
  {
    boolean result = false;
    if (SignatureElement == null || ((TElXMLDOMNode)(SignatureElement)).getParentNode() == null || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(SignatureElement)).getParentNode().getLocalName(), "Security") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(SignatureElement)).getParentNode().getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") != 0))
    {
      result = false;
    }
    else
      result = true;
    
    return result;
  }
  
  /**
   * The header block can only be swapped before the signature is calculated; afterwards the call
   * throws and the field keeps its old value.
   */
  public final void setSecurityHeader(TElXMLWSSESecurity Value)
  {
    if (!(((TElXMLSOAPCustomSignatureHandler)(this)).getIsCalculated()))
    {
      this.FSecurityHeader = Value;
    }
    else
      throw new EElXMLSOAPSecurityError(729613, "Failed to change security header block for calculated signature");
    
  }
  
  public static String getName__fpcvirtualclassmethod__(Class cls)
  {
    String result = "";
    result = "WSS Signature Handler";
    return result;
  }
  
  /**
   * After the base reset the header link is simply dropped, while a token reference that was never
   * handed to the key info is freed here.
   */
  public void reset()
  {
    super.reset();
    this.FSecurityHeader = null;
    Object[] os = new Object[1];
    os[0] = this.FSecurityTokenReference;
    SBUtils.freeAndNil(os);
    this.FSecurityTokenReference = (TElXMLWSSESecurityTokenReference)(os[0]);
  }
  
  /**
   * With no certificate and embedding mode wecNone, none of the token-creating branches in sign
   * run, and sign is called with an empty token id.
   */
  public final TElDCAsyncState initiateAsyncSign()
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign((TElX509Certificate)(null), TSBXMLWSSEmbedCertificate.wecNone, "");
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Certificate, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, "");
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, TokenID);
    return result;
  }
  
  /**
   * The operation is opened with no parameters and empty additional data. endAsyncOperation runs
   * in finally even if sign throws, but then the exception propagates and no state is returned.
   */
  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(null, SBUtils.emptyArray());
    try
    {
      sign(Certificate, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(CertStorage, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
    return result;
  }
  
  /**
   * Certificate storages default to the PKCS7 token type, while single certificates default to
   * X509v3.
   */
  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, "");
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, TokenID);
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(null, SBUtils.emptyArray());
    try
    {
      sign(CertStorage, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(null, SBUtils.emptyArray());
    try
    {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  /**
   * The generic overloads that take a parent element are refused, because this handler always
   * places the signature inside its own security header.
   */
  public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
  {
    TElDCAsyncState result = null;
    throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
  }
  
  public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
  {
    TElDCAsyncState result = null;
    throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
  }
  
  public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
  {
    TElDCAsyncState result = null;
    throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Pars, (TElX509Certificate)(null), TSBXMLWSSEmbedCertificate.wecNone, "");
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Pars, Certificate, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Pars, Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, "");
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Pars, Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, TokenID);
    return result;
  }
  
  /**
   * Same flow as the overload without parameters, except that the given parameters are passed to
   * beginAsyncOperation.
   */
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(Pars, SBUtils.emptyArray());
    try
    {
      sign(Certificate, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Pars, CertStorage, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Pars, CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, "");
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
  {
    TElDCAsyncState result = null;
    result = initiateAsyncSign(Pars, CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, TokenID);
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(Pars, SBUtils.emptyArray());
    try
    {
      sign(CertStorage, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(Pars, SBUtils.emptyArray());
    try
    {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
  {
    TElDCAsyncState result = null;
    throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
  }
  
  public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
  {
    TElDCAsyncState result = null;
    throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
  }
  
  public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
  {
    TElDCAsyncState result = null;
    throw new EElXMLSOAPSecurityError(729612, "This combination of parameters could not be used for this signature handler");
  }
  
  /**
   * The given additional data goes to beginAsyncOperation in place of the empty array the shorter
   * overloads pass.
   */
  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(null, AdditionalData);
    try
    {
      sign(Certificate, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(null, AdditionalData);
    try
    {
      sign(CertStorage, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature, byte[] AdditionalData)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(null, AdditionalData);
    try
    {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(Pars, AdditionalData);
    try
    {
      sign(Certificate, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID, byte[] AdditionalData)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(Pars, AdditionalData);
    try
    {
      sign(CertStorage, EmbedCertificate, TokenType, TokenID);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature, byte[] AdditionalData)
  {
    TElDCAsyncState result = null;
    ((TElXMLSOAPBaseSignatureHandler)(this)).beginAsyncOperation(Pars, AdditionalData);
    try
    {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    }
    finally
    {
      result = ((TElXMLSOAPBaseSignatureHandler)(this)).endAsyncOperation();
    }
    return result;
  }
  
  /**
   * A lone certificate is embedded in a binary security token by default.
   */
  public final void sign(TElX509Certificate Certificate)
  {
    sign(Certificate, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
  }
  
  public final void sign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate)
  {
    sign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, "");
  }
  
  public final void sign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
  {
    sign(Certificate, EmbedCertificate, TSBXMLWSSETokenType.wttX509v3, TokenID);
  }
  
  /**
   * Embedding ordinals 1, 2 and 3 use a binary token: an existing element with the id in TokenID,
   * or else a new token in the header. All three also build a pending token reference pointing at
   * it. Ordinal 2 additionally signs the token element itself, and ordinals 0 and 3 also put the
   * key into the signature. The signature is always placed in the security header.
   */
  public final void sign(TElX509Certificate Certificate, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
  {
    TElXMLWSSEBinarySecurityToken BinToken = null;
    TElXMLReference Ref = null;
    TElXMLDOMElement El = null;
    boolean IncludeKey = false;
    ensureSecurityHeader();
    IncludeKey = false;
    if (EmbedCertificate.fpcOrdinal() == 1 || EmbedCertificate.fpcOrdinal() == 3 || EmbedCertificate.fpcOrdinal() == 2)
    {
      El = null;
      int mm = 0;
      if (TokenID == null)
        mm = 0;
      else
        mm = TokenID.length();
      
      // A non-empty TokenID that already names an element in the envelope reuses that element. No
      // new token is created then, and the certificate is not written into it.
      if (mm > 0)
        El = SBXMLUtils.findElementById(((TElXMLCustomElement)(((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage.getEnvelope())).getXMLElement(), TokenID, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
      
      if (El == null)
      {
        int nn = 0;
        if (TokenID == null)
          nn = 0;
        else
          nn = TokenID.length();
        
        // When no id was given, one is generated as "id-" plus a random number. The mask keeps the
        // low 32 bits, so the number is never negative; for example, a draw of 12345 gives
        // "id-12345".
        if (nn == 0)
        {
          String[] strTemp = new String[1];
          system.fpc_initialize_array_unicodestring(strTemp, 0);
          String[] id = strTemp;
          id[0] = TokenID;
          system.fpc_unicodestr_concat(id, "id-", SBStrUtils.intToStr((SBRandom.sbRndGenerate(2147483647) & (long)4294967295L) & (long)4294967295L));
          TokenID = id[0];
        }
        
        BinToken = new TElXMLWSSEBinarySecurityToken();
        // The token is added to the header before its certificate and id are set, so its XML
        // element already exists for El.
        this.FSecurityHeader.addToken(BinToken);
        El = ((TElXMLCustomElement)(BinToken)).getXMLElement();
        BinToken.setCertificate(Certificate, TokenType);
        ((TElXMLWSSEBaseToken)(BinToken)).setID(TokenID);
      }
      
      // For ordinal 2 an extra reference with URI "#" plus the token id is added to the reference
      // list. Its node is set directly to the token element, so it needs no id lookup later.
      if (EmbedCertificate.fpcOrdinal() == 2)
      {
        Ref = this.createStandardReference();
        super.FReferences.add(Ref);
        String s = "";
        String[] strTemp0 = new String[1];
        system.fpc_initialize_array_unicodestring(strTemp0, 0);
        String[] id0 = strTemp0;
        id0[0] = s;
        system.fpc_unicodestr_concat(id0, "#", TokenID);
        Ref.setURI(id0[0]);
        Ref.setURINode(El);
      }
      
      // The token reference uses reference type 1 with URI "#" plus the token id, for example
      // "#id-12345", and a value type derived from TokenType. It waits in the field until
      // doBeforeSign moves it into the key info.
      this.FSecurityTokenReference = new TElXMLWSSESecurityTokenReference(true);
      this.FSecurityTokenReference.setReferenceType((short)(1));
      TElXMLWSSEReference reference = this.FSecurityTokenReference.getReference();
      String s = "";
      String[] strTemp1 = new String[1];
      system.fpc_initialize_array_unicodestring(strTemp1, 0);
      String[] id1 = strTemp1;
      id1[0] = s;
      system.fpc_unicodestr_concat(id1, "#", TokenID);
      reference.setURI(id1[0]);
      this.FSecurityTokenReference.getReference().setValueType(SBXMLWSSCore.wsseTokenTypeToURI(TokenType));
    }
    
    // Ordinals 0 and 3 ask the base class to include the key; for ordinal 3 the signature then
    // carries both the key and the token reference.
    if (EmbedCertificate.fpcOrdinal() == 0 || EmbedCertificate.fpcOrdinal() == 3)
      IncludeKey = true;
    
    // The base signing call always gets the security header element as parent, true for including
    // the key value, and data parameter value 8.
    super.sign(((TElXMLCustomElement)(this.FSecurityHeader)).getXMLElement(), Certificate, IncludeKey, true, (short)(8));
  }
  
  public final void sign(TElCustomCertStorage CertStorage)
  {
    sign(CertStorage, TSBXMLWSSEmbedCertificate.wecInBinarySecurityToken);
  }
  
  public final void sign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate)
  {
    sign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, "");
  }
  
  public final void sign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, String TokenID)
  {
    sign(CertStorage, EmbedCertificate, TSBXMLWSSETokenType.wttPKCS7, TokenID);
  }
  
  /**
   * Same flow as the certificate overload, except that the new token receives every certificate
   * from the storage through setCertificates. The default token type for a storage is PKCS7.
   */
  public final void sign(TElCustomCertStorage CertStorage, TSBXMLWSSEmbedCertificate EmbedCertificate, TSBXMLWSSETokenType TokenType, String TokenID)
  {
    TElXMLWSSEBinarySecurityToken BinToken = null;
    TElXMLReference Ref = null;
    TElXMLDOMElement El = null;
    boolean IncludeKey = false;
    ensureSecurityHeader();
    IncludeKey = false;
    if (EmbedCertificate.fpcOrdinal() == 1 || EmbedCertificate.fpcOrdinal() == 3 || EmbedCertificate.fpcOrdinal() == 2)
    {
      El = null;
      int mm = 0;
      if (TokenID == null)
        mm = 0;
      else
        mm = TokenID.length();
      
      if (mm > 0)
        El = SBXMLUtils.findElementById(((TElXMLCustomElement)(((TElXMLSOAPCustomSignatureHandler)(this)).FSOAPMessage.getEnvelope())).getXMLElement(), TokenID, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
      
      if (El == null)
      {
        int nn = 0;
        if (TokenID == null)
          nn = 0;
        else
          nn = TokenID.length();
        
        if (nn == 0)
        {
          String[] strTemp = new String[1];
          system.fpc_initialize_array_unicodestring(strTemp, 0);
          String[] id = strTemp;
          id[0] = TokenID;
          system.fpc_unicodestr_concat(id, "id-", SBStrUtils.intToStr((SBRandom.sbRndGenerate(2147483647) & (long)4294967295L) & (long)4294967295L));
          TokenID = id[0];
        }
        
        BinToken = new TElXMLWSSEBinarySecurityToken();
        this.FSecurityHeader.addToken(BinToken);
        El = ((TElXMLCustomElement)(BinToken)).getXMLElement();
        BinToken.setCertificates(CertStorage, TokenType);
        ((TElXMLWSSEBaseToken)(BinToken)).setID(TokenID);
      }
      
      // Ordinal 2 again adds a reference that signs the token element itself, with its node set
      // directly.
      if (EmbedCertificate.fpcOrdinal() == 2)
      {
        Ref = this.createStandardReference();
        super.FReferences.add(Ref);
        String s = "";
        String[] strTemp0 = new String[1];
        system.fpc_initialize_array_unicodestring(strTemp0, 0);
        String[] id0 = strTemp0;
        id0[0] = s;
        system.fpc_unicodestr_concat(id0, "#", TokenID);
        Ref.setURI(id0[0]);
        Ref.setURINode(El);
      }
      
      this.FSecurityTokenReference = new TElXMLWSSESecurityTokenReference(true);
      this.FSecurityTokenReference.setReferenceType((short)(1));
      TElXMLWSSEReference reference = this.FSecurityTokenReference.getReference();
      String s = "";
      String[] strTemp1 = new String[1];
      system.fpc_initialize_array_unicodestring(strTemp1, 0);
      String[] id1 = strTemp1;
      id1[0] = s;
      system.fpc_unicodestr_concat(id1, "#", TokenID);
      reference.setURI(id1[0]);
      this.FSecurityTokenReference.getReference().setValueType(SBXMLWSSCore.wsseTokenTypeToURI(TokenType));
    }
    
    if (EmbedCertificate.fpcOrdinal() == 0 || EmbedCertificate.fpcOrdinal() == 3)
      IncludeKey = true;
    
    super.sign(((TElXMLCustomElement)(this.FSecurityHeader)).getXMLElement(), CertStorage, IncludeKey, true, (short)(8));
  }
  
  /**
   * Key-data signing adds no token or token reference. It only ensures the header exists and signs
   * into it with the given method and embedding flag.
   */
  public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
  {
    ensureSecurityHeader();
    super.sign(((TElXMLCustomElement)(this.FSecurityHeader)).getXMLElement(), KeyData, SignatureMethod, EmbedKeyInSignature);
  }
  
  /**
   * Refused because the caller would choose the parent element, while this handler always signs
   * into its security header.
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
  
  public TElXMLWSSESecurity getSecurityHeader()
  {
    return this.FSecurityHeader;
  }
  
  public TElXMLWSSSignatureHandler(TSBBaseObject Owner)
  {
    super(Owner);
  }
  
  public TElXMLWSSSignatureHandler() 
  {
    super();
  }
  
  /**
   * Static entry point that forwards to the base class's static check, passing the class along.
   */
  protected static boolean isSignatureSupported(Class cls, TElXMLDOMElement SignatureElement)
  {
    boolean result = false;
    result = TElXMLSOAPBaseSignatureHandler.isSignatureSupported(cls, SignatureElement);
    return result;
  }
  
  public static String getName(Class cls)
  {
    String result = "";
    result = TElXMLSOAPBaseSignatureHandler.getName(cls);
    return result;
  }
  
  @SuppressWarnings("unchecked")
  public static TElXMLWSSSignatureHandler create__fpcvirtualclassmethod__(Class cls)
  {
    TElXMLWSSSignatureHandler result = null;
    result = new TElXMLWSSSignatureHandler();
    return result;
  }
  
  /**
   * Builds a procedure variable bound to the create__fpcvirtualclassmethod__ method of cls, copies
   * it into pv and invokes it. For this class the call yields a new handler made with the default
   * constructor.
   */
  @SuppressWarnings("unchecked")
  public static TElXMLWSSSignatureHandler create(Class cls)
  {
    CreateProcVar pv = new CreateProcVar();
    TElXMLWSSSignatureHandler result = null;
    new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  /**
   * Wraps a reflective method call so that create can invoke the class's factory method and get
   * back a typed handler.
   */
  private final static class CreateProcVar extends FpcBaseProcVarType
  {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public CreateProcVar(TMethod meth)
    {
      super(meth);
    }
    public CreateProcVar()
    {
      super();
    }
    /**
     * The call gets an empty argument list, and its object result is cast to the handler type.
     */
    public final TElXMLWSSSignatureHandler invoke()
    {
      TElXMLWSSSignatureHandler result = null;
      Object[] arglist = new Object[0];
      result = (TElXMLWSSSignatureHandler)(Object)invokeObjectFunc(arglist);
      return result;
    }
  };
}
