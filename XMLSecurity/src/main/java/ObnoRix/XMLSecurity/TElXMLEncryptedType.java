/*
 * Shared base for the XML encryption elements: it holds the Id, Type, MimeType and Encoding
 * attributes and the EncryptionMethod, KeyInfo, CipherData and EncryptionProperties children.
 * Subclasses set FName in their constructor; loadFromXML checks the incoming element against that
 * name, and saveToXML uses it for the element it creates. Child objects are created lazily by the
 * getters, are owned by this object, and are freed by clear and Destroy. Both loading and saving
 * skip children that are absent or empty, and isEmpty checks the same conditions.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLEncryptedType extends TElXMLCustomElement
{
   
  /**
   * Set by each subclass; it is deliberately left out of clear so the element's identity survives
   * a reload.
   */
  protected String FName;

  protected TElXMLEncryptionMethodType FEncryptionMethod;

  protected TElXMLCipherData FCipherData;

  protected TElXMLKeyInfo FKeyInfo;

  protected TElXMLEncryptionProperties FEncryptionProperties;

  protected String FID;

  protected String FMimeType;

  protected String FType;

  protected String FEncoding;

  /**
   * Forwarded only to a KeyInfo created later by getKeyInfo; a KeyInfo that already exists keeps
   * whatever manager it was given.
   */
  protected TElCustomCryptoProviderManager FCryptoProviderManager;

  public final TElXMLCipherData getCipherData()
  {
    TElXMLCipherData result = null;
    if (FCipherData == null)
    {
      FCipherData = new TElXMLCipherData();
    }
	result = FCipherData;
    return result;
  }

  public final TElXMLEncryptionMethodType getEncryptionMethod()
  {
    TElXMLEncryptionMethodType result = null;
    if (FEncryptionMethod == null)
    {
      FEncryptionMethod = new TElXMLEncryptionMethodType();
    }
	result = FEncryptionMethod;
    return result;
  }

  public final TElXMLEncryptionProperties getEncryptionProperties()
  {
    TElXMLEncryptionProperties result = null;
    if (FEncryptionProperties == null)
    {
      FEncryptionProperties = new TElXMLEncryptionProperties();
    }
	result = FEncryptionProperties;
    return result;
  }

  /**
   * Unlike the other lazy getters, this one passes the crypto provider manager on to the new
   * KeyInfo.
   */
  public final TElXMLKeyInfo getKeyInfo()
  {
    TElXMLKeyInfo result = null;
    if (FKeyInfo == null)
    {
      FKeyInfo = new TElXMLKeyInfo();
      FKeyInfo.setCryptoProviderManager(this.FCryptoProviderManager);
    }
	result = FKeyInfo;
    return result;
  }

  public TElXMLEncryptedType()
  {
     super();
    this.FName = SBXMLDefs.EmptyXMLString;
    this.FEncryptionMethod = null;
    this.FCipherData = null;
    this.FKeyInfo = null;
    this.FEncryptionProperties = null;
    this.FID = SBXMLDefs.EmptyXMLString;
    this.FMimeType = SBXMLDefs.EmptyXMLString;
    this.FType = SBXMLDefs.EmptyXMLString;
    this.FEncoding = SBXMLDefs.EmptyXMLString;
    this.FCryptoProviderManager = null;
  }

  public void Destroy()
  {
    Object[] tempRef0 = {this.FEncryptionMethod};
    SBUtils.freeAndNil(tempRef0);
    this.FEncryptionMethod = (TElXMLEncryptionMethodType)tempRef0[0];

    Object[] tempRef1 = {this.FCipherData};
    SBUtils.freeAndNil(tempRef1);
    this.FCipherData = (TElXMLCipherData)tempRef1[0];

    Object[] tempRef2 = {this.FKeyInfo};
    SBUtils.freeAndNil(tempRef2);
    this.FKeyInfo = (TElXMLKeyInfo)tempRef2[0];

    Object[] tempRef3 = {this.FEncryptionProperties};
    SBUtils.freeAndNil(tempRef3);
    this.FEncryptionProperties = (TElXMLEncryptionProperties)tempRef3[0];

    String[] tempRef4 = {this.FName};
    SBUtils.releaseString(tempRef4);
    this.FName = tempRef4[0];

    String[] tempRef5 = {this.FID};
    SBUtils.releaseString(tempRef5);
    this.FID = tempRef5[0];

    String[] tempRef6 = {this.FMimeType};
    SBUtils.releaseString(tempRef6);
    this.FMimeType = tempRef6[0];

    String[] tempRef7 = {this.FType};
    SBUtils.releaseString(tempRef7);
    this.FType = tempRef7[0];

    String[] tempRef8 = {this.FEncoding};
    SBUtils.releaseString(tempRef8);
    this.FEncoding = tempRef8[0];

    super.Destroy();
  }

  /**
   * Strings are reset to the empty XML string, and child objects are freed, so the getters will
   * build fresh ones on their next call.
   */
  public void clear()
  {
    super.clear();

    this.FID = SBXMLDefs.EmptyXMLString;
    this.FMimeType = SBXMLDefs.EmptyXMLString;
    this.FType = SBXMLDefs.EmptyXMLString;
    this.FEncoding = SBXMLDefs.EmptyXMLString;

    Object[] tempRef0 = {this.FEncryptionMethod};
    SBUtils.freeAndNil(tempRef0);
    this.FEncryptionMethod = (TElXMLEncryptionMethodType)tempRef0[0];

    Object[] tempRef1 = {this.FCipherData};
    SBUtils.freeAndNil(tempRef1);
    this.FCipherData = (TElXMLCipherData)tempRef1[0];

    Object[] tempRef2 = {this.FKeyInfo};
    SBUtils.freeAndNil(tempRef2);
    this.FKeyInfo = (TElXMLKeyInfo)tempRef2[0];

    Object[] tempRef3 = {this.FEncryptionProperties};
    SBUtils.freeAndNil(tempRef3);
    this.FEncryptionProperties = (TElXMLEncryptionProperties)tempRef3[0];
  }

  public boolean isEmpty()
  {
    boolean result;
    result = false;
    // True only when all four strings are empty (null counts as empty) and each child is either
    // absent or reports itself empty.
    if (((this.FID == null ? 0 : this.FID.length()) == 0) && ((this.FType == null ? 0 : this.FType.length()) == 0) && ((this.FMimeType == null ? 0 : this.FMimeType.length()) == 0) && ((this.FEncoding == null ? 0 : this.FEncoding.length()) == 0) && (this.FEncryptionMethod == null || this.FEncryptionMethod.isEmpty()) && (this.FCipherData == null || this.FCipherData.isEmpty()) && (this.FKeyInfo == null || this.FKeyInfo.isEmpty()) && (this.FEncryptionProperties == null || this.FEncryptionProperties.isEmpty()))
    {
      result = true;
    }
    else
    {
      result = false;
    }
    return result;
  }

  public void loadFromXML(TElXMLDOMElement Element)
  {
    final String _xml_enc_NS = "http://www.w3.org/2001/04/xmlenc#";
    
    TElXMLDOMElement child;
    child = null;
    // Clearing first means a failed validation below still leaves the object emptied. It also
    // means that subclass overrides of clear run before any loading.
    clear();
    if (Element != null)
    {
      // The element is accepted when its local name equals FName and either its namespace is the
      // xenc namespace or its prefix is literally "xenc". The prefix check allows elements whose
      // namespace URI does not match.
      if (! (system.fpc_unicodestr_compare_equal(Element.getLocalName(), this.FName) == 0 && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), _xml_enc_NS) == 0 || system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc") == 0)))
      {
        throw new EElXMLEncryptedDataStructureError(725009, "Invalid XML element.");
      }
    }
    else
    {
      throw new EElXMLEncryptedDataStructureError(725003, "No XML element available.");
    }
    // This keeps a link to the source DOM element, and saveToXML overwrites it with the element it
    // creates.
    this.FXMLElement = Element;
    // Missing attributes are stored as whatever getAttribStrings returns, without any further
    // check.
    this.FID = Element.getAttribStrings("Id");
    this.FType = Element.getAttribStrings("Type");
    this.FMimeType = Element.getAttribStrings("MimeType");
    this.FEncoding = Element.getAttribStrings("Encoding");
    child = SBXMLSec.findChildElementEnc(Element, "EncryptionMethod");
    if (child != null)
    {
      this.getEncryptionMethod().loadFromXML(child);
    }
    // KeyInfo is looked up with findChildElementSig, while the other three children are looked up
    // with findChildElementEnc.
    child = SBXMLSec.findChildElementSig(Element, "KeyInfo");
    if (child != null)
    {
      this.getKeyInfo().loadFromXML(child);
    }
    child = SBXMLSec.findChildElementEnc(Element, "CipherData");
    if (child != null)
    {
      this.getCipherData().loadFromXML(child);
    }
    child = SBXMLSec.findChildElementEnc(Element, "EncryptionProperties");
    if (child != null)
    {
      this.getEncryptionProperties().loadFromXML(child);
    }
  }

  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    final String _xml_enc_NS = "http://www.w3.org/2001/04/xmlenc#";
    
    TElXMLDOMElement result;
    result = null;

    if (Document != null)
    {
      // The element is always created in the xenc namespace, whatever namespace the loaded element
      // had.
      result = Document.createElementNS(_xml_enc_NS, this.FName);
      this.FXMLElement = result;
      // Each attribute is written only when its value is non-empty, so an empty string and a null
      // value both leave the attribute out.
      if ((this.FID == null ? 0 : this.FID.length()) > 0)
      {
        result.setAttribStrings("Id", this.FID);
      }
      if ((this.FType == null ? 0 : this.FType.length()) > 0)
      {
        result.setAttribStrings("Type", this.FType);
      }
      if ((this.FMimeType == null ? 0 : this.FMimeType.length()) > 0)
      {
        result.setAttribStrings("MimeType", this.FMimeType);
      }
      if ((this.FEncoding == null ? 0 : this.FEncoding.length()) > 0)
      {
        result.setAttribStrings("Encoding", this.FEncoding);
      }
      try
      {
        // Children are written in this fixed order, and a child that is absent or empty is left
        // out entirely. TElXMLEncryptedData relies on this order when it inserts its own KeyInfo
        // ahead of CipherData.
        if (this.FEncryptionMethod != null && !this.FEncryptionMethod.isEmpty())
        {
          // Without a formatter, each child builds its own element and it is appended directly.
          // With a formatter, the appending is handed over to the formatter.
          if (Formatter == null)
          {
            result.appendChild(((TElXMLCustomElement)this.FEncryptionMethod).saveToXML(Document));
          }
          else
          {
            Formatter.appendElement(result, this.FEncryptionMethod, Document);
          }
        }
        if (this.FKeyInfo != null && !this.FKeyInfo.isEmpty())
        {
          if (Formatter == null)
          {
            result.appendChild(((TElXMLCustomElement)this.FKeyInfo).saveToXML(Document));
          }
          else
          {
            Formatter.appendElement(result, this.FKeyInfo, Document);
          }
        }
        if (this.FCipherData != null && !this.FCipherData.isEmpty())
        {
          if (Formatter == null)
          {
            result.appendChild(((TElXMLCustomElement)this.FCipherData).saveToXML(Document));
          }
          else
          {
            Formatter.appendElement(result, this.FCipherData, Document);
          }
        }
        if (this.FEncryptionProperties != null && !this.FEncryptionProperties.isEmpty())
        {
          if (Formatter == null)
          {
            result.appendChild(((TElXMLCustomElement)this.FEncryptionProperties).saveToXML(Document));
          }
          else
          {
            Formatter.appendElement(result, this.FEncryptionProperties, Document);
          }
        }
      }
      catch (Throwable e)
      {
        // The partly built element is freed before the original error is rethrown, so callers
        // never receive a half-filled element.
        Object[] tempRef0 = {result};
        SBUtils.freeAndNil(tempRef0);
        result = (TElXMLDOMElement)tempRef0[0];
        throw e;
      }
    }
    else
    {
      throw new EElXMLEncryptionError(725002, "No XML document available.");
    }
    return result;
  }

  /**
   * The given object becomes owned by this instance, and clear or Destroy will free it. The
   * previous object is simply replaced.
   */
  public void setEncryptionMethod(TElXMLEncryptionMethodType value)
  {
    this.FEncryptionMethod = value;
  }

  public void setCipherData(TElXMLCipherData value)
  {
    this.FCipherData = value;
  }

  public void setKeyInfo(TElXMLKeyInfo value)
  {
    this.FKeyInfo = value;
  }

  public void setEncryptionProperties(TElXMLEncryptionProperties value)
  {
    this.FEncryptionProperties = value;
  }

  public String getID()
  {
    String result = "";
    result = this.FID;
    return result;
  }

  public void setID(String value)
  {
    this.FID = value;
  }

  /**
   * Maps to the XML Type attribute.
   */
  public String getDataType()
  {
    String result = "";
    result = this.FType;
    return result;
  }

  public void setDataType(String value)
  {
    this.FType = value;
  }

  public String getMimeType()
  {
    String result = "";
    result = this.FMimeType;
    return result;
  }

  public void setMimeType(String value)
  {
    this.FMimeType = value;
  }

  public String getEncoding()
  {
    String result = "";
    result = this.FEncoding;
    return result;
  }

  public void setEncoding(String value)
  {
    this.FEncoding = value;
  }

  public TElCustomCryptoProviderManager getCryptoProviderManager()
  {
    TElCustomCryptoProviderManager result = null;
    result = this.FCryptoProviderManager;
    return result;
  }

  public void setCryptoProviderManager(TElCustomCryptoProviderManager value)
  {
    this.FCryptoProviderManager = value;
  }

}
