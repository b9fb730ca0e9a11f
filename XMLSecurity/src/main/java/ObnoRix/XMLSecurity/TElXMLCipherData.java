/*
 * Holds the encrypted payload of an XML Encryption element: either inline cipher bytes or a
 * TElXMLCipherReference that points to where the bytes live. loadFromXML clears the object, checks
 * the element, decodes a base64 CipherValue child into FCipherValue and hands any CipherReference
 * child to a reference object that is created on first use. saveToXML reverses this and writes
 * exactly one child. When bytes are present it writes CipherValue; otherwise it writes the
 * reference, and it throws if that is absent or empty. clear and Destroy both release the byte
 * array and free the reference, so a reference set from outside is freed along with this object.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLCipherData extends TElXMLCustomElement {
   protected byte[] FCipherValue;
   protected TElXMLCipherReference FCipherReference;
   
   /**
    * Lazily creates the reference on first call, so reading it through this getter leaves a
    * non-null but empty reference behind; isEmpty still treats that case as empty.
    */
   public final TElXMLCipherReference getCipherReference() {
      TElXMLCipherReference result = null;
      if (FCipherReference == null) {
         FCipherReference = new TElXMLCipherReference(
         );
      }
      result = FCipherReference;
      return result;
   }
   
   public TElXMLCipherData() {
      super();
      // SBUtils helpers take the field by reference through a one-element array
      byte[][] cipherValueRef = new byte[][] {FCipherValue};
      SBUtils.setLength(cipherValueRef, 0);
      FCipherValue = cipherValueRef[0];
      FCipherReference = null;
   }
   
   public void Destroy() {
      Object[] cipherReferenceRef = new Object[] {FCipherReference};
      SBUtils.freeAndNil(cipherReferenceRef);
      FCipherReference = (TElXMLCipherReference) cipherReferenceRef[0];
      
      byte[][] cipherValueRef = new byte[][] {FCipherValue};
      SBUtils.releaseArray(cipherValueRef);
      FCipherValue = cipherValueRef[0];
      
      super.Destroy();
   }
   
   public void clear() {
      super.clear();
      byte[][] cipherValueRef = new byte[][] {FCipherValue};
      SBUtils.setLength(cipherValueRef, 0);
      FCipherValue = cipherValueRef[0];
      
      Object[] cipherReferenceRef = new Object[] {FCipherReference};
      SBUtils.freeAndNil(cipherReferenceRef);
      FCipherReference = (TElXMLCipherReference) cipherReferenceRef[0];
   }
   
   public final boolean isEmpty() {
      boolean result = false;
      // Empty only when there are no cipher bytes and the reference is either missing or reports
      // itself empty, so an untouched reference created by getCipherReference does not make the
      // object non-empty.
      result = ((FCipherValue != null? FCipherValue.length : 0) == 0) && ((FCipherReference == null) || FCipherReference.isEmpty());
      return result;
   }
   
   public void loadFromXML(TElXMLDOMElement Element) {
      TElXMLDOMElement T = null;
      // Clearing first means a call that throws leaves the object empty, not holding data from an
      // earlier load.
      clear();
      if (Element != null) {
         // The namespace test and the prefix test are alternatives, so an element named CipherData
         // with prefix xenc is accepted even if its namespace URI differs.
         if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "CipherData") == 0) && ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0) || (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc") == 0))) {
            super.FXMLElement = Element;
            T = SBXMLSec.findChildElementEnc(Element, "CipherValue");
            if (T != null) {
               // Both children are looked up independently, so an element carrying both a
               // CipherValue and a CipherReference loads both.
               FCipherValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(T));
            }
            
            T = SBXMLSec.findChildElementEnc(Element, "CipherReference");
            if (T != null) {
               getCipherReference().loadFromXML(T);
            }
            
         }
         else
         throw new EElXMLEncryptedDataStructureError(725009, ("Invalid XML element.".toString()));
      }
      else
      throw new EElXMLEncryptedDataStructureError(725003, ("No XML element available.".toString()));
   }
   
   public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      String S = "".toString();
      TElXMLDOMElement result = null;
      TElXMLDOMElement T = null;
      if (Document != null) {
         result = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#".toString(), "CipherData");
         super.FXMLElement = result;
         try {
            // Inline bytes take precedence: if both bytes and a reference are set, only
            // CipherValue is written and the reference is ignored.
            if ((FCipherValue != null? FCipherValue.length : 0) > 0) {
               T = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#".toString(), "CipherValue");
               S = SBXMLUtils.convertToBase64String(FCipherValue);
               if (Formatter == null) {
                  SBXMLUtils.addTextToXMLElement(S, T);
                  result.appendChild(T);
               }
               else
               Formatter.appendElementWithText(result, T, S, ((short)(1)));
            }
            else {
               // With neither bytes nor a usable reference there is nothing valid to emit, so the
               // new CipherData element is freed before the error is raised and no partial element
               // is returned.
               if ((FCipherReference == null) || FCipherReference.isEmpty()) {
                  Object[] resultRef = new Object[] {result};
                  SBUtils.freeAndNil(resultRef);
                  result = (TElXMLDOMElement) resultRef[0];
                  
                  throw new EElXMLEncryptionError(726041, ("CipherValue is missing".toString()));
               }
               
               if (Formatter == null) {
                  // The cast selects the single-argument saveToXML inherited from
                  // TElXMLCustomElement, which takes no formatter.
                  T = ((TElXMLCustomElement)(FCipherReference)).saveToXML(Document);
                  result.appendChild(T);
               }
               else
               Formatter.appendElement(result, FCipherReference, Document);
            }
         }
         finally {
            // Runs on both the normal and the exception path, so the temporary base64 text is
            // released either way.
            String[] sRef = new String[] {S};
            SBUtils.releaseString(sRef);
            S = sRef[0];
         }
      }
      else
      throw new EElXMLEncryptionError(725002, ("No XML document available.".toString()));
      return result;
   }
   
   /**
    * Returns the stored array itself, so changes the caller makes to it change this object's
    * cipher value.
    */
   public byte[] getCipherValue() {
      byte[] result = new byte[0];
      result = FCipherValue;
      return result;
   }
   
   public void setCipherValue(byte[] newValue) {
      // Stores the caller's array as given, unlike TElXMLCipherReference.setCipherValue, which
      // passes it through SBUtils.cloneArray.
      FCipherValue = newValue;
   }
   
   public void setCipherReference(TElXMLCipherReference newValue) {
      FCipherReference = newValue;
   }
   
}
