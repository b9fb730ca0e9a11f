/*
 * Holds the two encrypted HMAC byte arrays of a dataIntegrity element and converts them to and
 * from that element's two Base64 attributes. The setters store the result of SBUtils.cloneArray,
 * while the getters hand back the stored arrays themselves. The constructor and clear reset both
 * arrays to zero length. loadFromXML clears, checks the element, then decodes both attributes.
 * saveToXML always builds a new element carrying both attributes, and TElOfficeXMLEncryption
 * decides whether that element is emitted at all.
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

public class TElOfficeXMLDataIntegrity extends TElXMLCustomElement {

    byte[] FEncryptedHmacKey /*array of byte*/;

    byte[] FEncryptedHmacValue /*array of byte*/;

    public final void setEncryptedHmacKey(byte[] Value /*array of byte*/) {
        this.FEncryptedHmacKey = SBUtils.cloneArray(Value);
    }

    public final void setEncryptedHmacValue(byte[] Value /*array of byte*/) {
        this.FEncryptedHmacValue = SBUtils.cloneArray(Value);
    }

    public TElOfficeXMLDataIntegrity() {
        // The helper gets a one-element holder so that it can replace the array, and the resized
        // array is read back from slot 0 into the field; the same holder pattern is used in
        // Destroy and clear.
        byte[][] key = new byte[][] { this.FEncryptedHmacKey };
        SBUtils.setLength(key, 0);
        this.FEncryptedHmacKey = key[0];
        byte[][] value = new byte[][] { this.FEncryptedHmacValue };
        SBUtils.setLength(value, 0);
        this.FEncryptedHmacValue = value[0];
    }

    public /*override*/ void Destroy() {
        byte[][] key = new byte[][] { this.FEncryptedHmacKey };
        SBUtils.releaseArray(key);
        this.FEncryptedHmacKey = key[0];
        byte[][] value = new byte[][] { this.FEncryptedHmacValue };
        SBUtils.releaseArray(value);
        this.FEncryptedHmacValue = value[0];
        super.Destroy();
    }

    public /*override*/ void clear() {
        super.clear();
        byte[][] key = new byte[][] { this.FEncryptedHmacKey };
        SBUtils.setLength(key, 0);
        this.FEncryptedHmacKey = key[0];
        byte[][] value = new byte[][] { this.FEncryptedHmacValue };
        SBUtils.setLength(value, 0);
        this.FEncryptedHmacValue = value[0];
    }

    public /*override*/ void loadFromXML(TElXMLDOMElement Element) {
        // clear runs before any check, so a load that throws still leaves both arrays empty and
        // the earlier values gone.
        clear();
        if (Element == null) {
            throw new EElOfficeXMLParseError(0x000B3403, "No XML element available");
        }
        // Only an element whose local name is dataIntegrity in the encryption namespace is
        // accepted; anything else raises the parse error before any field changes.
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getLocalName(), "dataIntegrity") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getNamespaceURI(), "http://schemas.microsoft.com/office/2006/encryption") != 0)) {
            throw new EElOfficeXMLParseError(0x000B3402, "Invalid XML element");
        }
        // The source element is remembered here, just as saveToXML remembers the element it
        // creates.
        this.FXMLElement = Element;
        this.FEncryptedHmacKey = SBXMLUtils.convertFromBase64String(Element.getAttribStrings("encryptedHmacKey"));
        this.FEncryptedHmacValue = SBXMLUtils.convertFromBase64String(Element.getAttribStrings("encryptedHmacValue"));
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement Result = null;
        if (Document == null) {
            throw new EElOfficeXMLError(0x000B3404, "No XML document available");
        }
        Result = Document.createElementNS("http://schemas.microsoft.com/office/2006/encryption", "dataIntegrity");
        this.FXMLElement = Result;
        // Both attributes are written even for empty arrays; the Formatter argument is not used by
        // this method.
        Result.setAttribStrings("encryptedHmacKey", SBXMLUtils.convertToBase64String(this.FEncryptedHmacKey));
        Result.setAttribStrings("encryptedHmacValue", SBXMLUtils.convertToBase64String(this.FEncryptedHmacValue));
        return Result;
    }

    public/*property*/ byte[] getEncryptedHmacKey() /*array of byte*/ { return FEncryptedHmacKey; }
    public/*property*/ byte[] getEncryptedHmacValue() /*array of byte*/ { return FEncryptedHmacValue; }
}
