/*
 * Models an xenc AgreementMethod key-info item: it holds an algorithm URI, a digest method URI, a
 * nonce byte array and two nested key-info blocks for originator and recipient. loadFromXML clears
 * the scalar fields, checks the element, then fills them from child elements. saveToXML builds a
 * fresh element and writes only the non-empty parts, either directly or through an optional
 * formatter. The two nested key infos are created on first access by their getters, using xenc
 * naming and the crypto provider manager set at that moment, so the manager should be set before
 * first access. The setters and Destroy free key-info objects this item holds.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLKeyInfoAgreementMethod extends TElXMLKeyInfoItem
{
  protected String FAlgorithm = SBXMLDefs.EmptyXMLString;
  protected String FDigestMethod = SBXMLDefs.EmptyXMLString;
  /**
   * Holds a zero-length array after construction; getKANonce returns this array itself, while
   * setKANonce stores a copy.
   */
  protected byte[] FKANonce;
  protected TElXMLKeyInfo FOriginatorKeyInfo;
  protected TElXMLKeyInfo FRecipientKeyInfo;
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  
  // begin properties
  
  public String getAlgorithm()
  {
    return FAlgorithm;
  }
  
  public void  setAlgorithm(String value)
  {
    FAlgorithm = value;
  }
  
  public String getDigestMethod()
  {
    return FDigestMethod;
  }
  
  public void  setDigestMethod(String value)
  {
    FDigestMethod = value;
  }
  
  public byte[] getKANonce()
  {
    return FKANonce;
  }
  
  public TElCustomCryptoProviderManager getCryptoProviderManager()
  {
    return FCryptoProviderManager;
  }
  
  public void  setCryptoProviderManager(TElCustomCryptoProviderManager value)
  {
    FCryptoProviderManager = value;
  }
  
  /**
   * Frees the currently held originator key info only when a different object is passed, then
   * takes the new one, which Destroy will later free; passing the same object keeps it alive.
   */
  public void  setOriginatorKeyInfo(TElXMLKeyInfo value)
  {
    if (FOriginatorKeyInfo != value)
    {
      Object[] originatorRef = new Object[] { FOriginatorKeyInfo };
      SBUtils.freeAndNil(originatorRef);
    }
    FOriginatorKeyInfo = value;
  }
  
  /**
   * Same ownership rule as setOriginatorKeyInfo, applied to the recipient block.
   */
  public void  setRecipientKeyInfo(TElXMLKeyInfo value)
  {
    if (FRecipientKeyInfo != value)
    {
      Object[] recipientRef = new Object[] { FRecipientKeyInfo };
      SBUtils.freeAndNil(recipientRef);
    }
    FRecipientKeyInfo = value;
  }
  
  // end properties
  
  
  public TElXMLKeyInfoAgreementMethod()
  {
    // setLength works on a holder array, so the zero-length result is read back from the holder
    // into the field.
    byte[][] nonceRef = new byte[][] { FKANonce };
    SBUtils.setLength(nonceRef, 0);
    FKANonce = nonceRef[0];
    FOriginatorKeyInfo = null;
    FRecipientKeyInfo = null;
    FCryptoProviderManager = null;
  }
  
  @Override
  public void Destroy()
  {
    Object[] originatorRef = new Object[] { FOriginatorKeyInfo };
    SBUtils.freeAndNil(originatorRef);
    FOriginatorKeyInfo = (TElXMLKeyInfo)originatorRef[0];
    Object[] recipientRef = new Object[] { FRecipientKeyInfo };
    SBUtils.freeAndNil(recipientRef);
    FRecipientKeyInfo = (TElXMLKeyInfo)recipientRef[0];
    byte[][] nonceRef = new byte[][] { FKANonce };
    SBUtils.releaseArray(nonceRef);
    FKANonce = nonceRef[0];
    String[] algorithmRef = new String[] { FAlgorithm };
    SBUtils.releaseString(algorithmRef);
    FAlgorithm = algorithmRef[0];
    String[] digestRef = new String[] { FDigestMethod };
    SBUtils.releaseString(digestRef);
    FDigestMethod = digestRef[0];
    super.Destroy();
  }
  
  /**
   * Creates the recipient key info lazily as xenc:RecipientKeyInfo and copies the manager current
   * at creation; a later setCryptoProviderManager does not reach an already created instance.
   */
  public final TElXMLKeyInfo getRecipientKeyInfo()
  {
    TElXMLKeyInfo result = null;
    if (FRecipientKeyInfo == null)
    {
      FRecipientKeyInfo = new TElXMLKeyInfo();
      FRecipientKeyInfo.FCryptoProviderManager = FCryptoProviderManager;
      FRecipientKeyInfo.FName = "RecipientKeyInfo";
      FRecipientKeyInfo.FNamespaceURI = "http://www.w3.org/2001/04/xmlenc#";
      FRecipientKeyInfo.FPrefix = "xenc";
    }
    result = FRecipientKeyInfo;
    return result;
  }
  
  public final TElXMLKeyInfo getOriginatorKeyInfo()
  {
    TElXMLKeyInfo result = null;
    if (FOriginatorKeyInfo == null)
    {
      FOriginatorKeyInfo = new TElXMLKeyInfo();
      FOriginatorKeyInfo.setCryptoProviderManager(FCryptoProviderManager);
      FOriginatorKeyInfo.FName = "OriginatorKeyInfo";
      FOriginatorKeyInfo.FNamespaceURI = "http://www.w3.org/2001/04/xmlenc#";
      FOriginatorKeyInfo.FPrefix = "xenc";
    }
    result = FOriginatorKeyInfo;
    return result;
  }
  
  public final void setKANonce(byte[] Value)
  {
    // Stores a clone, so later changes to the caller's array do not affect the saved nonce.
    FKANonce = SBUtils.cloneArray(Value);
  }
  
  @Override
  protected void loadFromXML(TElXMLDOMNode Element)
  {
    TElXMLDOMElement T = null;
    // Nonce, algorithm and digest are reset first so that values from an earlier load do not
    // survive when the new element lacks those children.
    byte[][] nonceRef = new byte[][] { FKANonce };
    SBUtils.setLength(nonceRef, 0);
    FKANonce = nonceRef[0];
    FAlgorithm = SBXMLDefs.EmptyXMLString;
    FDigestMethod = SBXMLDefs.EmptyXMLString;
    if (Element != null)
    {
      // The element must be an AgreementMethod element and must match on either the xenc namespace
      // URI or the "xenc" prefix. For example, prefix "xenc" with some other namespace still
      // passes, while both differing fails with 725009.
      if ((!(Element instanceof TElXMLDOMElement)) ||
          (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AgreementMethod") != 0) ||
          ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") != 0) &&
          (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc") != 0)))
        throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");
      
      FAlgorithm = ((TElXMLDOMElement)Element).getAttribStrings("Algorithm");
      // KA-Nonce is looked up in the encryption namespace, and its strict text content is
      // Base64-decoded into the nonce.
      T = SBXMLSec.findChildElementEnc((TElXMLDOMElement)Element, "KA-Nonce");
      if (T != null)
        FKANonce = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(T));
      
      // DigestMethod is looked up in the signature namespace; only its Algorithm attribute is
      // kept.
      T = SBXMLSec.findChildElementSig((TElXMLDOMElement)Element, "DigestMethod");
      if (T != null)
        FDigestMethod = T.getAttribStrings("Algorithm");
      
      // Nested blocks are loaded into objects obtained through the lazy getters, so an existing
      // instance is reused and filled again.
      T = SBXMLSec.findChildElementEnc((TElXMLDOMElement)Element, "OriginatorKeyInfo");
      if (T != null)
        getOriginatorKeyInfo().loadFromXML(T);
      
      T = SBXMLSec.findChildElementEnc((TElXMLDOMElement)Element, "RecipientKeyInfo");
      if (T != null)
        getRecipientKeyInfo().loadFromXML(T);
      
    }
    else
      throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
    
  }
  
  @Override
  protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    String V = "";
    int Len = 0;
    TElXMLDOMNode result = null;
    TElXMLDOMElement T = null;
    // A null document raises 725002. Otherwise a null or zero-length string or array counts as
    // absent, and nothing is written for it.
    if (Document != null)
    {
      result = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "AgreementMethod");
      if (FAlgorithm == null) 
        Len = 0;
      else 
        Len = FAlgorithm.length();
      
      if (Len > 0)
        ((TElXMLDOMElement)result).setAttribStrings("Algorithm", FAlgorithm);
      
      if (FKANonce == null) 
        Len = 0;
      else 
        Len = FKANonce.length;
      
      if (Len > 0)
      {
        // The nonce is emitted as Base64 text; without a formatter the text is added and the child
        // appended directly, otherwise the formatter inserts both.
        T = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#", "KA-Nonce");
        V = SBXMLUtils.convertToBase64String(FKANonce);
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(V, T);
          result.appendChild(T);
        }
        else
          Formatter.appendElementWithText(((TElXMLDOMElement)result), T, V, (short)1);
        
      }
      if (FDigestMethod == null) 
        Len = 0;
      else 
        Len = FDigestMethod.length();
      
      if (Len > 0)
      {
        // The digest method element goes in the XML-DSig namespace, matching where loadFromXML
        // looks for it.
        T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
        T.setAttribStrings("Algorithm", FDigestMethod);
        if (Formatter == null)
          result.appendChild(T);
        else
          Formatter.appendElement(((TElXMLDOMElement)result), T);
        
      }
      // result is pushed on the formatter before the nested blocks and popped afterwards. If an
      // exception occurs, pop is skipped, result is freed and the exception is rethrown.
      try 
      {
        if (Formatter != null)
          Formatter.push(((TElXMLDOMElement)result));
        
        // A key info created only by calling its getter but left empty is not written.
        if ((FOriginatorKeyInfo != null) &&
            (!FOriginatorKeyInfo.isEmpty()))
        {
          T = FOriginatorKeyInfo.saveToXML(Document, Formatter);
          if (Formatter == null)
            result.appendChild(T);
          else
            Formatter.appendElement(((TElXMLDOMElement)result), T);
          
        }
        if ((FRecipientKeyInfo != null) &&
            (!FRecipientKeyInfo.isEmpty()))
        {
          // The recipient block is serialized through the one-argument saveToXML, so the formatter
          // is not passed down to it as it is for the originator block.
          T = ((TElXMLCustomElement)FRecipientKeyInfo).saveToXML(Document);
          if (Formatter == null)
            result.appendChild(T);
          else
            Formatter.appendElement(((TElXMLDOMElement)result), T);
          
        }
        if (Formatter != null)
          Formatter.pop();
        
      }
      catch (Throwable ex)
      {
        Object[] resultRef = new Object[] { result };
        SBUtils.freeAndNil(resultRef);
        result = (TElXMLDOMNode)resultRef[0];
        throw ex;
      }
      
    }
    else
      throw new EElXMLError(725002, "No XML document available.");
    
    return result;
  }
  
}
