/*
 * Represents an EncryptedKey element, extending the shared encrypted-type handling with an
 * optional Recipient attribute and an optional CarriedKeyName child. Loading and saving first
 * delegate to the base class, which validates against or creates an element named "EncryptedKey",
 * and then handle these two extra items.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElXMLEncryptedKey extends TElXMLEncryptedType
{
   
  protected String FRecipient;

  protected String FCarriedKeyName;

  public TElXMLEncryptedKey()
  {
     super();
    // The base loadFromXML rejects any element whose local name is not this value.
    this.FName = "EncryptedKey";
    this.FRecipient = SBXMLDefs.EmptyXMLString;
    this.FCarriedKeyName = SBXMLDefs.EmptyXMLString;
  }

  public void Destroy()
  {
    String[] tempRef0 = {this.FRecipient};
    SBUtils.releaseString(tempRef0);
    this.FRecipient = tempRef0[0];

    String[] tempRef1 = {this.FCarriedKeyName};
    SBUtils.releaseString(tempRef1);
    this.FCarriedKeyName = tempRef1[0];

    super.Destroy();
  }

  /**
   * The base loadFromXML calls this override through clear(), so a reload never keeps an old
   * Recipient or CarriedKeyName.
   */
  public void clear()
  {
    super.clear();
    this.FRecipient = SBXMLDefs.EmptyXMLString;
    this.FCarriedKeyName = SBXMLDefs.EmptyXMLString;
  }

  public boolean isEmpty()
  {
    boolean result;
    result = false;
    result = super.isEmpty();
    if (result)
    {
      // A null string counts as empty, as it does for the base class's string fields.
      result = this.FRecipient == null ? 0 == 0 : this.FRecipient.length() == 0;
      if (result)
      {
        result = this.FCarriedKeyName == null ? 0 == 0 : this.FCarriedKeyName.length() == 0;
      }
      else
      {
        result = false;
      }
    }
    else
    {
      result = false;
    }
    return result;
  }

  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMElement tmpElement;
    tmpElement = null;
    super.loadFromXML(Element);
    // Read without checking whether the attribute is present. Whatever getAttribStrings returns
    // for a missing attribute is stored as is.
    this.FRecipient = Element.getAttribStrings("Recipient");
    tmpElement = SBXMLSec.findChildElementEnc(Element, "CarriedKeyName");
    // When the child is absent, the field keeps the empty value set by clear().
    if (tmpElement != null)
    {
        this.FCarriedKeyName = SBXMLUtils.getStrictTextFromXMLElement(tmpElement);
    }
  }

  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    final String _xml_enc_NS = "http://www.w3.org/2001/04/xmlenc#";
    
    TElXMLDOMElement result = null;
    TElXMLDOMElement carriedKeyNameElement;

    carriedKeyNameElement = null;
    result = super.saveToXML(Document, Formatter);
    // Empty or null values produce no attribute at all, so saving and then loading gives back an
    // empty string.
    if ((this.FRecipient == null ? 0 : this.FRecipient.length()) > 0)
    {
      result.setAttribStrings("Recipient", this.FRecipient);
    }
    if ((this.FCarriedKeyName == null ? 0 : this.FCarriedKeyName.length()) > 0)
    {
      // Created without the formatter and appended after everything the base wrote, so
      // CarriedKeyName always ends up as the last child.
      carriedKeyNameElement = Document.createElementNS(_xml_enc_NS, "CarriedKeyName");
      result.appendChild(carriedKeyNameElement);
      SBXMLUtils.addTextToXMLElement(this.FCarriedKeyName, carriedKeyNameElement);
    }
    return result;
  }

  public String getCarriedKeyName()
  {
    String result = "";
    result = this.FCarriedKeyName;
    return result;
  }

  public void setCarriedKeyName(String value)
  {
    this.FCarriedKeyName = value;
  }

  public String getRecipient()
  {
    String result = "";
    result = this.FRecipient;
    return result;
  }

  public void setRecipient(String value)
  {
    this.FRecipient = value;
  }

}
