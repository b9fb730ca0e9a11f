/*
 * Converts an RSA public key between the XML-DSig KeyValue/RSAKeyValue element and an RSA key
 * material object. loadFromXML reads the base64 Modulus and Exponent children, builds an encoded
 * public key with two calls to SBRSA.encodePublicKey (size query, then fill) and loads it into the
 * key material. saveToXML writes only the cached modulus and exponent arrays, directly or through
 * a formatter. Those arrays follow the key material only after loadFromXML or update(), so update
 * must run after the key material changes and before saving. Destroy frees the key material and
 * both arrays.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElPublicKeyCryptoError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRSA;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

// uses properties on field:
//   FRSAKeyMaterial
//   FExponent
//   FModulus
public class TElXMLKeyInfoRSAData extends TElXMLKeyInfoAsymmetricData {
   /**
    * Owned key material, created by the two parameterised constructors and freed in Destroy; the
    * parameterless constructor leaves it null.
    */
   protected TElRSAKeyMaterial FRSAKeyMaterial;
   /**
    * Exponent bytes decoded from XML or taken from the key material; saveToXML writes them through
    * toCryptoBinary and base64.
    */
   protected byte[] FExponent;
   protected byte[] FModulus;

   @Override
   public void Destroy() {
      // The one-element array acts as a by-reference argument so freeAndNil can replace the
      // reference, which is then written back to the field.
      Object[] keyMaterialRef = {FRSAKeyMaterial};
      SBUtils.freeAndNil(keyMaterialRef);
      FRSAKeyMaterial = (TElRSAKeyMaterial) keyMaterialRef[0];
      byte[][] modulusRef = {FModulus};
      SBUtils.releaseArray(modulusRef);
      FModulus = modulusRef[0];
      byte[][] exponentRef = {FExponent};
      SBUtils.releaseArray(exponentRef);
      FExponent = exponentRef[0];
      super.Destroy();
   }

   @Override
   protected void loadFromXML(TElXMLDOMNode Element) {
      
        TElXMLDOMNode Node;
        byte[] Buf;
        int Size;
        TElXMLDOMElement T;
        
        Buf = new byte[0];
        T = null;
        Node = null;
        Size = 0;
		// Both arrays are cleared first, so a missing Modulus or Exponent child fails the length
		// check below instead of keeping values from an earlier load.
		byte[][] modulusRef = {FModulus};
		SBUtils.setLength(modulusRef, 0);
		FModulus = modulusRef[0];
		byte[][] exponentRef = {FExponent};
		SBUtils.setLength(exponentRef, 0);
		FExponent = exponentRef[0];
        if (Element == null) {
            throw new EElXMLError(725003, "No XML element available.");
        }
        // The element must be named KeyValue and be either in the XML-DSig namespace or carry the
        // "ds" prefix; either one is enough.
        if (!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "KeyValue") != 0 || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), ("http://www.w3.org/2000/09/xmldsig#")) != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)) {
            throw new EElXMLError(725009, "Invalid XML element.");
        }
        // A missing RSAKeyValue child falls through to the 725010 error in the else branch.
        T = SBXMLSec.findChildElementSig((TElXMLDOMElement) Element, "RSAKeyValue");
        if (T != null) {
            // read Modulus and Exponent
            try {
                Node = T.getFirstChild();
                while (Node != null) {
                    // node types: 1 = element, 3 = text, 8 = comment
                    if (Node.getNodeType() == 1 && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), ("http://www.w3.org/2000/09/xmldsig#")) == 0 || system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0)) {
                        // Only Modulus and Exponent are accepted among signature-namespace
                        // children; a repeated one simply overwrites the earlier value.
                        if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Modulus") == 0) {
                            FModulus = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));
                        }
                        else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Exponent") == 0) {
                            FExponent = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));
                        }
                        else {
                            throw new EElXMLError(725009, "Invalid XML element.");
                        }
                    }
                    else if ((Node.getNodeType() != 3) && (Node.getNodeType() != 8)) {
                        throw new EElXMLError(725008, "Invalid XML node.");
                    }
                    Node = Node.getNextSibling();
                }
                // Both values must be present and non-empty; a null array counts as length 0.
                if (((FModulus != null ? FModulus.length : 0) <= 0) || ((FExponent != null ? FExponent.length : 0) <= 0)) {
                    throw new EElXMLError(725009, "Invalid XML element.");
                }
                // assemble the key; the first call obtains the required size
                Size = 0;
                byte[][] bufRef = {Buf};
                int[] sizeRef = {Size};
                // Buf is empty and Size is 0 here, so this call only reports the needed length in
                // sizeRef; its return value is ignored.
                SBRSA.encodePublicKey(FModulus, FExponent, TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), bufRef, sizeRef, false);
                Buf = bufRef[0];
                Size = sizeRef[0];
                bufRef[0] = Buf;
				// The buffer is grown to the reported size before the second call fills it.
				SBUtils.setLength(bufRef, Size);
                Buf = bufRef[0];
                bufRef[0] = Buf;
                sizeRef[0] = Size;
                // Only this second result decides success; false raises 725761.
                boolean encoded = SBRSA.encodePublicKey(FModulus, FExponent, TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), bufRef, sizeRef, false);
                Buf = bufRef[0];
                Size = sizeRef[0];
                if (!encoded) {
                    throw new EElPublicKeyCryptoError(725761, "Invalid public key");
                }
                // The buffer holds raw encoded bytes, not PEM, and only its first Size bytes are
                // loaded.
                FRSAKeyMaterial.setPEMEncode(false);
                FRSAKeyMaterial.loadPublic(Buf, 0, Size);

            } finally {
				// The temporary key buffer is released on both success and exception paths.
				byte[][] releaseRef = {Buf};
				SBUtils.releaseArray(releaseRef);
				Buf = releaseRef[0];
            }

        }
        else {
            throw new EElXMLError(725010, "XML element '%s' not found.", "RSAKeyValue");
        }
   }

   @Override
   protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      
        String SM = "", SE = "";
        TElXMLDOMNode result = null;
        TElXMLDOMElement RSAKeyValue;
        TElXMLDOMElement Tmp;
        
        RSAKeyValue = null;
        Tmp = null;
        if (Document == null) {
            throw new EElXMLError(725002, "No XML document available.");
        }
        try {
            // Both values are encoded before any element is created, so an encoding failure leaves
            // the document unchanged.
            SM = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FModulus));
            SE = SBXMLUtils.convertToBase64String(SBXMLSec.toCryptoBinary(FExponent));
            // Elements are created in the XML-DSig namespace; no prefix is set here.
            result = Document.createElementNS(("http://www.w3.org/2000/09/xmldsig#"), "KeyValue");
            RSAKeyValue = Document.createElementNS(("http://www.w3.org/2000/09/xmldsig#"), "RSAKeyValue");
            if (Formatter != null) {
                // The push here and the pop below bracket the appends of Modulus and Exponent, so
                // the formatter can lay them out one level under KeyValue.
                Formatter.push((TElXMLDOMElement) result);
            }
            Tmp = Document.createElementNS(("http://www.w3.org/2000/09/xmldsig#"), "Modulus");
            if (Formatter == null) {
                SBXMLUtils.addTextToXMLElement(SM, Tmp);
                RSAKeyValue.appendChild(Tmp);
            }
            else {
                Formatter.appendElementWithText(RSAKeyValue, Tmp, SM, (short) 1);
            }
            Tmp = Document.createElementNS(("http://www.w3.org/2000/09/xmldsig#"), "Exponent");
            if (Formatter == null) {
                SBXMLUtils.addTextToXMLElement(SE, Tmp);
                RSAKeyValue.appendChild(Tmp);
            }
            else {
                Formatter.appendElementWithText(RSAKeyValue, Tmp, SE, (short) 1);
            }
            if (Formatter == null) {
                result.appendChild(RSAKeyValue);
            }
            else {
                Formatter.pop();
                // With a formatter, RSAKeyValue is attached only after its children and after the
                // pop, through the formatter rather than appendChild.
                Formatter.appendElement((TElXMLDOMElement) result, RSAKeyValue);
            }

        } finally {
			// The base64 strings are released even when building the elements throws.
			String[] modulusTextRef = {SM};
			SBUtils.releaseString(modulusTextRef);
			SM = modulusTextRef[0];
			String[] exponentTextRef = {SE};
			SBUtils.releaseString(exponentTextRef);
			SE = exponentTextRef[0];
        }
        return result;
   }

   /**
    * Uses the default key material and starts with empty, non-null arrays.
    */
   public TElXMLKeyInfoRSAData(boolean OwnResources) {
      super(OwnResources);

      FRSAKeyMaterial = new TElRSAKeyMaterial();
      byte[][] modulusRef = {FModulus};
      SBUtils.setLength(modulusRef, 0);
      FModulus = modulusRef[0];
      byte[][] exponentRef = {FExponent};
      SBUtils.setLength(exponentRef, 0);
      FExponent = exponentRef[0];
   }

   /**
    * The same manager and provider go to both the base class and the key material.
    */
   public TElXMLKeyInfoRSAData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
      super(AOwnResources, Manager, Prov);

      FRSAKeyMaterial = new TElRSAKeyMaterial(Manager, Prov);
      byte[][] modulusRef = {FModulus};
      SBUtils.setLength(modulusRef, 0);
      FModulus = modulusRef[0];
      byte[][] exponentRef = {FExponent};
      SBUtils.setLength(exponentRef, 0);
      FExponent = exponentRef[0];
   }

   /**
    * Refreshes the cached arrays from the key material's public modulus and exponent; saveToXML
    * depends on this.
    */
   public final void update() {
      try {
         FModulus = SBUtils.cloneArray(FRSAKeyMaterial.getPublicModulus());
         FExponent = SBUtils.cloneArray(FRSAKeyMaterial.getPublicExponent());
      } catch (Throwable e) {
		byte[][] modulusRef = {FModulus};
		SBUtils.setLength(modulusRef, 0);
		FModulus = modulusRef[0];
		byte[][] exponentRef = {FExponent};
		SBUtils.setLength(exponentRef, 0);
		FExponent = exponentRef[0];

         throw e;
      }
   }

   public TElRSAKeyMaterial getRSAKeyMaterial() {
       TElRSAKeyMaterial result = null;
       result = FRSAKeyMaterial;
       return result;
   }

   /**
    * Returns the field itself, so changes to the returned array change this object's state.
    */
   public byte[] getExponent() {
       byte[] result = new byte[0];
       result = FExponent;
       return result;
   }

   public byte[] getModulus() {
       byte[] result = new byte[0];
       result = FModulus;
       return result;
   }

   /**
    * Leaves the key material and both arrays null; getModulus and getExponent then return null.
    */
   public TElXMLKeyInfoRSAData() {}

   /**
    * Always builds through the one-argument constructor; c is not used in the body.
    */
   public static TElXMLKeyInfoRSAData create__fpcvirtualclassmethod__(Class c, boolean OwnResources) {
       TElXMLKeyInfoRSAData result = null;
       result = new TElXMLKeyInfoRSAData(OwnResources);
       return result;
   }

   // dispatches to the virtual class method by name
   public static TElXMLKeyInfoRSAData create(Class c, boolean OwnResources) {
       ClassMethodProcVar278 procVar = new ClassMethodProcVar278();
       TElXMLKeyInfoRSAData result = null;
       Class[] argTypes = new Class[2];
       argTypes[0] = Class.class;
       argTypes[1] = boolean.class;
       // Binds the method by name and parameter types (Class, boolean) on c, then copies the
       // binding into procVar before invoking it.
       new ClassMethodProcVar278(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
       result = procVar.invoke(OwnResources);
       return result;
   }

   public static TElXMLKeyInfoRSAData create__fpcvirtualclassmethod__(Class c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
       TElXMLKeyInfoRSAData result = null;
       result = new TElXMLKeyInfoRSAData(AOwnResources, Manager, Prov);
       return result;
   }

   // dispatches to the virtual class method by name
   public static TElXMLKeyInfoRSAData create(Class c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
       ClassMethodProcVar288 procVar = new ClassMethodProcVar288();
       TElXMLKeyInfoRSAData result = null;
       Class[] argTypes = new Class[4];
       argTypes[0] = Class.class;
       argTypes[1] = boolean.class;
       argTypes[2] = TElCustomCryptoProviderManager.class;
       argTypes[3] = TElCustomCryptoProvider.class;
       new ClassMethodProcVar288(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
       result = procVar.invoke(AOwnResources, Manager, Prov);
       return result;
   }

   /**
    * Typed wrapper: invoke boxes the argument, calls the bound method and casts the result.
    */
   private static final class ClassMethodProcVar278 extends FpcBaseProcVarType {
      public ClassMethodProcVar278(Object inst, String methodName, Class[] argTypes) {
         super(inst, methodName, argTypes);
      }

      public ClassMethodProcVar278(TMethod meth) {
         super(meth);
      }

      public ClassMethodProcVar278() {}

      public final TElXMLKeyInfoRSAData invoke(boolean OwnResources) {
         TElXMLKeyInfoRSAData result = null;
         Object[] args = new Object[1];
         args[0] = OwnResources;
         result = (TElXMLKeyInfoRSAData) this.invokeObjectFunc(args);
         return result;
      }
   }

   /**
    * Same pattern as the wrapper above, for the three-argument factory.
    */
   private static final class ClassMethodProcVar288 extends FpcBaseProcVarType {
      public ClassMethodProcVar288(Object inst, String methodName, Class[] argTypes) {
         super(inst, methodName, argTypes);
      }

      public ClassMethodProcVar288(TMethod meth) {
         super(meth);
      }

      public ClassMethodProcVar288() {}

      public final TElXMLKeyInfoRSAData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
         TElXMLKeyInfoRSAData result = null;
         Object[] args = new Object[3];
         args[0] = AOwnResources;
         args[1] = Manager;
         args[2] = Prov;
         result = (TElXMLKeyInfoRSAData) this.invokeObjectFunc(args);
         return result;
      }
   }

}
