/*
 * Models an XML Encryption CipherReference: a URI attribute plus an optional Transforms chain. It
 * also keeps a byte array that neither loadFromXML nor saveToXML reads or writes. loadFromXML
 * clears the object, validates the element, copies the URI attribute and loads a Transforms child
 * into a transform chain created on first use. saveToXML writes the URI only when it is non-empty
 * and writes the chain only when it holds transforms. TElXMLCipherData creates this object through
 * its getter and falls back to it when no inline bytes exist.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLEncryptedDataStructureError;
import ObnoRix.XML.EElXMLEncryptionError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLCipherReference extends TElXMLCustomElement {
   protected byte[] FCipherValue;
   protected TElXMLTransformChain FTransformChain;
   /**
    * Starts at the same empty value that clear restores, so the length checks in isEmpty and
    * saveToXML see zero for both a new and a cleared object.
    */
   protected String FURI = SBXMLDefs.EmptyXMLString;
   
   public final TElXMLTransformChain getTransformChain() {
      TElXMLTransformChain result = null;
      if (FTransformChain == null) {
         // The chain is bound to the xmlenc namespace, so transforms loaded or written here belong
         // to XML Encryption.
         FTransformChain = new TElXMLTransformChain(
         "http://www.w3.org/2001/04/xmlenc#");
      }
      result = FTransformChain;
      return result;
   }
   
   public final void setCipherValue(byte[] Value) {
      FCipherValue = SBUtils.cloneArray(Value);
   }
   
   public TElXMLCipherReference() {
      super();
      // SBUtils helpers take the field by reference through a one-element array
      byte[][] cipherValueRef = new byte[][] {FCipherValue};
      SBUtils.setLength(cipherValueRef, 0);
      FCipherValue = cipherValueRef[0];
      FTransformChain = null;
   }
   
   public void Destroy() {
      Object[] transformChainRef = new Object[] {FTransformChain};
      SBUtils.freeAndNil(transformChainRef);
      FTransformChain = (TElXMLTransformChain) transformChainRef[0];
      
      byte[][] cipherValueRef = new byte[][] {FCipherValue};
      SBUtils.releaseArray(cipherValueRef);
      FCipherValue = cipherValueRef[0];
      
      String[] uriRef = new String[] {FURI};
      SBUtils.releaseString(uriRef);
      FURI = uriRef[0];
      
      super.Destroy();
   }
   
   public void clear() {
      super.clear();
      FURI = SBXMLDefs.EmptyXMLString;
      byte[][] cipherValueRef = new byte[][] {FCipherValue};
      SBUtils.setLength(cipherValueRef, 0);
      FCipherValue = cipherValueRef[0];
      
      Object[] transformChainRef = new Object[] {FTransformChain};
      SBUtils.freeAndNil(transformChainRef);
      FTransformChain = (TElXMLTransformChain) transformChainRef[0];
   }
   
   public final boolean isEmpty() {
      boolean result = false;
      // Only the URI and the transform chain count; FCipherValue is ignored. For example, an
      // object holding only cipher bytes is empty, and TElXMLCipherData.saveToXML then throws when
      // its own bytes are also empty.
      result = (((FURI == null)? 0 : FURI.length()) == 0) && ((FTransformChain == null) || FTransformChain.isEmpty());
      return result;
   }
   
   public void loadFromXML(TElXMLDOMElement Element) {
      TElXMLDOMElement T = null;
      // Clears first, so a failed load leaves no stale URI or transforms behind.
      clear();
      if (Element != null) {
         // As in TElXMLCipherData, a matching namespace or the prefix xenc is enough to accept the
         // element.
         if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "CipherReference") == 0) && ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0) || (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "xenc") == 0))) {
            super.FXMLElement = Element;
            // Whatever getAttribStrings returns for a missing URI is stored as is; isEmpty and
            // saveToXML treat null and zero length alike.
            FURI = Element.getAttribStrings("URI");
            T = SBXMLSec.findChildElementEnc(Element, "Transforms");
            if (T != null) {
               getTransformChain().loadFromXML(T);
            }
            
         }
         else
         throw new EElXMLEncryptedDataStructureError(725009, ("Invalid XML element.".toString()));
      }
      else
      throw new EElXMLEncryptedDataStructureError(725003, ("No XML element available.".toString()));
   }
   
   public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement result = null;
      TElXMLDOMElement T = null;
      if (Document != null) {
         result = Document.createElementNS("http://www.w3.org/2001/04/xmlenc#".toString(), "CipherReference");
         super.FXMLElement = result;
         // A null or zero-length URI omits the attribute entirely instead of writing an empty one.
         if (((FURI == null)? 0 : FURI.length()) > 0) {
            result.setAttribStrings("URI", FURI);
         }
         
         try {
            // A chain that was only created by getTransformChain and never filled is skipped, so
            // no empty Transforms element is written.
            if ((FTransformChain != null) && !FTransformChain.isEmpty()) {
               if (Formatter == null) {
                  // Formatter is null on this branch, so the chain is serialized without
                  // formatting.
                  T = FTransformChain.saveToXML(Document, Formatter);
                  result.appendChild(T);
               }
               else
               Formatter.appendElement(result, FTransformChain, Document);
            }
            
         }
         catch (Throwable e) {
            // On any failure the partly built element is freed and the same throwable is rethrown,
            // so callers never receive a half-written CipherReference.
            Object[] resultRef = new Object[] {result};
            SBUtils.freeAndNil(resultRef);
            result = (TElXMLDOMElement) resultRef[0];
            throw e;
         }
      }
      else
      throw new EElXMLEncryptionError(725002, ("No XML document available.".toString()));
      return result;
   }
   
   /**
    * Returns the field array directly and not a copy.
    */
   public byte[] getCipherValue() {
      byte[] result = new byte[0];
      result = FCipherValue;
      return result;
   }
   
   public void setTransformChain(TElXMLTransformChain newValue) {
      FTransformChain = newValue;
   }
   
   public String getURI() {
      String result = "".toString();
      result = FURI;
      return result;
   }
   
   public void setURI(String newValue) {
      FURI = newValue;
   }
   
}
