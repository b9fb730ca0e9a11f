/*
 * Models the encryption root element and owns three child models, for key data, data integrity and
 * key encryptors. All three are created in the constructor and freed in Destroy. clear and
 * loadFromXML cascade to them. loadFromXML looks up each child by local name in the encryption
 * namespace and loads only the ones it finds, so an absent child stays in its cleared state.
 * saveToXML writes the children in a fixed order (key data, data integrity, key encryptors),
 * either directly or through a formatter, and skips data integrity when both of its HMAC arrays
 * are empty.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeXMLEncryption extends TElXMLCustomElement {

    /**
     * Owned child; the getters return this same instance, so callers fill it in place before
     * saving.
     */
    TElOfficeXMLDataIntegrity FDataIntegrity /*TElOfficeXMLDataIntegrity*/;

    TElOfficeXMLKeyData FKeyData /*TElOfficeXMLKeyData*/;

    TElOfficeXMLKeyEncryptors FKeyEncryptors /*TElOfficeXMLKeyEncryptors*/;

    public TElOfficeXMLEncryption() {
        this.FDataIntegrity = new TElOfficeXMLDataIntegrity();
        this.FKeyData = new TElOfficeXMLKeyData();
        this.FKeyEncryptors = new TElOfficeXMLKeyEncryptors();
    }

    public /*override*/ void Destroy() {
        Object[] dataIntegrity = new Object[] { FDataIntegrity };
        SBUtils.freeAndNil(dataIntegrity);
        FDataIntegrity = (TElOfficeXMLDataIntegrity) dataIntegrity[0];
        Object[] keyData = new Object[] { FKeyData };
        SBUtils.freeAndNil(keyData);
        FKeyData = (TElOfficeXMLKeyData) keyData[0];
        Object[] keyEncryptors = new Object[] { FKeyEncryptors };
        SBUtils.freeAndNil(keyEncryptors);
        FKeyEncryptors = (TElOfficeXMLKeyEncryptors) keyEncryptors[0];
        super.Destroy();
    }

    public /*override*/ void clear() {
        super.clear();
        this.FDataIntegrity.clear();
        this.FKeyData.clear();
        this.FKeyEncryptors.clear();
    }

    public /*override*/ void loadFromXML(TElXMLDOMElement Element) {
        TElXMLDOMElement child = null;
        // Clearing first means the three children are reset even when validation below throws.
        clear();
        if (Element == null) {
            throw new EElOfficeXMLParseError(0x000B3403, "No XML element available");
        }
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getLocalName(), "encryption") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getNamespaceURI(), "http://schemas.microsoft.com/office/2006/encryption") != 0)) {
            throw new EElOfficeXMLParseError(0x000B3402, "Invalid XML element");
        }
        this.FXMLElement = Element;
        // Each child is optional: when a lookup finds nothing, that child keeps the empty state
        // that clear gave it.
        child = SBXMLUtils.findChildElement(Element, "keyData", "http://schemas.microsoft.com/office/2006/encryption", "");
        if (child != null) {
            this.FKeyData.loadFromXML(child);
        }
        child = SBXMLUtils.findChildElement(Element, "dataIntegrity", "http://schemas.microsoft.com/office/2006/encryption", "");
        if (child != null) {
            this.FDataIntegrity.loadFromXML(child);
        }
        child = SBXMLUtils.findChildElement(Element, "keyEncryptors", "http://schemas.microsoft.com/office/2006/encryption", "");
        if (child != null) {
            this.FKeyEncryptors.loadFromXML(child);
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement Result = null;
        TElXMLDOMElement child = null;
        if (Document == null) {
            throw new EElOfficeXMLError(0x000B3404, "No XML document available");
        }
        Result = Document.createElementNS("http://schemas.microsoft.com/office/2006/encryption", "encryption");
        this.FXMLElement = Result;
        // Prefix p is declared on the root for the password key encryptor namespace before any
        // child is appended.
        SBXMLUtils.addPrefixes(Result, "p", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");
        // Without a formatter each child serializes itself through its single-argument saveToXML
        // and is appended here; with one, appendElement does both steps.
        if (Formatter == null) {
            child = ((TElXMLCustomElement) this.FKeyData).saveToXML(Document);
            Result.appendChild(child);
            // Data integrity is skipped only when both arrays are empty. For example, a key of 0
            // bytes and a value of 16 bytes still emits it, and a non-empty key emits it through
            // the else branch whatever the value holds.
            if ((0) >= (this.FDataIntegrity.getEncryptedHmacKey() == null ? 0 : this.FDataIntegrity.getEncryptedHmacKey().length)) {
                if ((0) < (this.FDataIntegrity.getEncryptedHmacValue() == null ? 0 : this.FDataIntegrity.getEncryptedHmacValue().length)) {
                    child = ((TElXMLCustomElement) this.FDataIntegrity).saveToXML(Document);
                    Result.appendChild(child);
                }
            } else {
                child = ((TElXMLCustomElement) this.FDataIntegrity).saveToXML(Document);
                Result.appendChild(child);
            }
            // Key encryptors are always appended, even when empty.
            child = ((TElXMLCustomElement) this.FKeyEncryptors).saveToXML(Document);
            Result.appendChild(child);
        } else {
            Formatter.appendElement(Result, this.FKeyData, Document);
            // The same data-integrity rule as on the direct path, so both paths produce the same
            // set of children.
            if ((0) >= (this.FDataIntegrity.getEncryptedHmacKey() == null ? 0 : this.FDataIntegrity.getEncryptedHmacKey().length)) {
                if ((0) < (this.FDataIntegrity.getEncryptedHmacValue() == null ? 0 : this.FDataIntegrity.getEncryptedHmacValue().length)) {
                    Formatter.appendElement(Result, this.FDataIntegrity, Document);
                }
            } else {
                Formatter.appendElement(Result, this.FDataIntegrity, Document);
            }
            Formatter.appendElement(Result, this.FKeyEncryptors, Document);
        }
        return Result;
    }

    public/*property*/ TElOfficeXMLDataIntegrity getDataIntegrity() /*TElOfficeXMLDataIntegrity*/ { return FDataIntegrity; }
    public/*property*/ TElOfficeXMLKeyData getKeyData() /*TElOfficeXMLKeyData*/ { return FKeyData; }
    public/*property*/ TElOfficeXMLKeyEncryptors getKeyEncryptors() /*TElOfficeXMLKeyEncryptors*/ { return FKeyEncryptors; }
}
