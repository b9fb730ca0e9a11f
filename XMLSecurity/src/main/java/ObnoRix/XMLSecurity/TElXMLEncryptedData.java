/*
 * Represents an EncryptedData element whose optional EncryptedKey lives inside its KeyInfo,
 * layered on the shared load, save and emptiness logic of TElXMLEncryptedType. loadFromXML first
 * lets the base class read the generic parts, then moves a matching EncryptedKey node out of the
 * loaded KeyInfo into FEncryptedKey. saveToXML does the reverse: it lets the base build the
 * element, then creates a KeyInfo child if needed and nests the key's element inside it. The key
 * is created lazily and freed by clear and Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLEncryptedData extends TElXMLEncryptedType
{
   
  /**
   * Owned by this object: clear and Destroy free it, and setEncryptedKey hands ownership of the
   * given key to this object.
   */
  protected TElXMLEncryptedKey FEncryptedKey;
 
  protected String FEncryptionPrefix;

  protected String FSignaturePrefix;

  /**
   * Creates the key on first use and copies the current crypto provider manager into it only then,
   * so a later setCryptoProviderManager call does not reach a key that already exists.
   */
  public final TElXMLEncryptedKey getEncryptedKey()
  {
    TElXMLEncryptedKey result = null;
    if (FEncryptedKey == null)
    {
      FEncryptedKey = new TElXMLEncryptedKey();
      FEncryptedKey.setCryptoProviderManager(this.FCryptoProviderManager);
    }
	result = FEncryptedKey;
    return result;
  }

  public TElXMLEncryptedData()
  {
     super();
    // The base class uses this name both to validate the element in loadFromXML and to name the
    // element it creates in saveToXML.
    this.FName = "EncryptedData";
    // Passed to addPrefixes together with the xenc namespace when saving.
    this.FEncryptionPrefix = "#default xenc";
    this.FSignaturePrefix = "ds";
    this.FEncryptedKey = null;
  }

  public void Destroy()
  {
    Object[] tempRef0 = {this.FEncryptedKey};
    SBUtils.freeAndNil(tempRef0);
    this.FEncryptedKey = (TElXMLEncryptedKey)tempRef0[0];

    String[] tempRef1 = {this.FEncryptionPrefix};
    SBUtils.releaseString(tempRef1);
    this.FEncryptionPrefix = tempRef1[0];

    String[] tempRef2 = {this.FSignaturePrefix};
    SBUtils.releaseString(tempRef2);
    this.FSignaturePrefix = tempRef2[0];

    super.Destroy();
  }

  /**
   * The base loadFromXML calls clear() at its start, so this override also discards any key left
   * over from an earlier load.
   */
  public void clear()
  {
    super.clear();

    Object[] tempRef0 = {this.FEncryptedKey};
    SBUtils.freeAndNil(tempRef0);
    this.FEncryptedKey = (TElXMLEncryptedKey)tempRef0[0];
  }

  public boolean isEmpty()
  {
    boolean result;
    result = false;
    result = super.isEmpty();
    // Empty only when the base parts are empty and the key is either absent or itself empty.
    if (!result || this.FEncryptedKey != null && !this.FEncryptedKey.isEmpty())
    {
      result = false;
    }
    else
    {
      result = true;
    }
    return result;
  }

  public void loadFromXML(TElXMLDOMElement Element)
  {
    final String _xml_enc_NS = "http://www.w3.org/2001/04/xmlenc#";

    TElXMLDOMElement child;
    TElXMLDOMNode Node;
    child = null;
    Node = null;
    // This validates the element against "EncryptedData" and fills KeyInfo before the scan below.
    super.loadFromXML(Element);

    if (this.FKeyInfo != null)
    {
      // Only the first matching node is taken, and the loop breaks right after delete(i), so
      // removing an item never disturbs the iteration.
      for (int i = 0, last = this.FKeyInfo.getCount() - 1; i <= last; ++ i)
      {
        if (this.FKeyInfo.getItem(i) instanceof TElXMLKeyInfoNode)
        {
          Node = ((TElXMLKeyInfoNode)this.FKeyInfo.getItem(i)).getValue();
          // node type 1 is an element node
          if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "EncryptedKey") == 0 && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), _xml_enc_NS) == 0 || system.fpc_unicodestr_compare_equal(Node.getPrefix(), "xenc") == 0))
          {
            this.getEncryptedKey().loadFromXML((TElXMLDOMElement) Node);
            // Removing the raw node keeps KeyInfo from also writing it back out as a plain node on
            // save.
            this.FKeyInfo.delete(i);
            break;
          }
        }
      }
    }
    // Falls back to a direct EncryptedKey child when the KeyInfo scan did not create a key.
    if (this.FEncryptedKey == null)
    {
      child = SBXMLSec.findChildElementEnc(Element, "EncryptedKey");
      if (child != null)
      {
        this.getEncryptedKey().loadFromXML(child);
      }
    }
  }

  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    TElXMLDOMElement keyInfoElement;
    TElXMLDOMElement cipherDataElement;

    keyInfoElement = null;
    cipherDataElement = null;
    result = super.saveToXML(Document, Formatter);
    SBXMLUtils.addPrefixes(result, this.FEncryptionPrefix, "http://www.w3.org/2001/04/xmlenc#");
    SBXMLUtils.addPrefixes(result, this.FSignaturePrefix, "http://www.w3.org/2000/09/xmldsig#");
    try
    {
      // With no key, the base output is returned unchanged apart from the prefixes.
      if (this.FEncryptedKey != null)
      {
        keyInfoElement = SBXMLSec.findChildElementSig(result, "KeyInfo");
        // KeyInfo may be missing from the base output even when one was loaded, because removing
        // the key node can leave it empty, and the base omits empty children.
        if (keyInfoElement == null)
        {
          cipherDataElement = SBXMLSec.findChildElementEnc(result, "CipherData");
          // Inserting ahead of CipherData keeps the EncryptionMethod, KeyInfo, CipherData order
          // that the base writes. Appending is used only when there is no CipherData.
          if (cipherDataElement == null)
          {
            if (Formatter == null)
            {
              keyInfoElement = ((TElXMLCustomElement)this.getKeyInfo()).saveToXML(Document);
              result.appendChild(keyInfoElement);
            }
            else
            {
              Formatter.appendElement(result, this.getKeyInfo(), Document);
              // The formatter does the appending itself, so the new KeyInfo has to be found again
              // to get a reference to it.
              keyInfoElement = SBXMLSec.findChildElementSig(result, "KeyInfo");
            }
          }
          else
          {
            if (Formatter == null)
            {
              keyInfoElement = ((TElXMLCustomElement)this.getKeyInfo()).saveToXML(Document);
              result.insertBefore(keyInfoElement, cipherDataElement);
            }
            else
            {
              Formatter.insertBefore(result, cipherDataElement, this.getKeyInfo(), Document);
              keyInfoElement = SBXMLSec.findChildElementSig(result, "KeyInfo");
            }
          }
        }
        if (Formatter == null)
        {
          keyInfoElement.appendChild(((TElXMLCustomElement)this.FEncryptedKey).saveToXML(Document));
        }
        else
        {
          // The push and pop calls bracket the nested append with the outer element.
          Formatter.push(result);
          Formatter.appendElement(keyInfoElement, this.FEncryptedKey, Document);
          Formatter.pop();
        }
      }
    }
    catch (Throwable e)
    {
      // On any failure, the partly built element is freed before the error is rethrown.
      Object[] tempRef0 = {result};
      SBUtils.freeAndNil(tempRef0);
      result = (TElXMLDOMElement)tempRef0[0];
      throw e;
    }
    return result;
  }

  public String getEncryptionPrefix()
  {
    String result = "";
    result = this.FEncryptionPrefix;
    return result;
  }

  public void setEncryptionPrefix(String value)
  {
    this.FEncryptionPrefix = value;
  }

  public String getSignaturePrefix()
  {
    String result = "";
    result = this.FSignaturePrefix;
    return result;
  }

  public void setSignaturePrefix(String value)
  {
    this.FSignaturePrefix = value;
  }

  public void setEncryptedKey(TElXMLEncryptedKey value)
  {
    this.FEncryptedKey = value;
  }

}
