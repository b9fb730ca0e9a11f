/*
 * Maps SAML 2.0 binding URNs to sbt* codes and back, and carries an OnXMLPrepared event that
 * doXMLPrepared fires with prepared XML text. The event is stored by value: the getter and setter
 * copy it through fpcDeepCopy rather than sharing one object.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMDocument;

public class TElSAMLBinding extends TSBBaseObject {
   protected TSBSAMLBindingXMLPreparedEvent FOnXMLPrepared = new TSBSAMLBindingXMLPreparedEvent();

   /**
    * The handler is invoked only when one is assigned, which is detected by a non-null method
    * code; otherwise the call does nothing.
    */
   protected void doXMLPrepared(String XML) {
      if (this.FOnXMLPrepared.method.code != null) {
         this.FOnXMLPrepared.invoke(this, XML);
      }
   }

   public void Destroy() {
      super.Destroy();
   }

   public String getName() {
      String result = "";
      throw new EElSAMLError("Not implemented");
   }

   /**
    * Matching uses exact string equality through SBStrUtils.stringEquals. For example, the
    * HTTP-POST URN yields sbtPOST, while any unknown or differently spelled string yields sbtNone.
    */
   public static short strToBinding(String S) {
      short result = 0;
      if (SBStrUtils.stringEquals(S, "urn:oasis:names:tc:SAML:2.0:bindings:SOAP")) {
         result = SBXMLSAMLBind.sbtSOAP;
      } else if (SBStrUtils.stringEquals(S, "urn:oasis:names:tc:SAML:2.0:bindings:PAOS")) {
         result = SBXMLSAMLBind.sbtPAOS;
      } else if (SBStrUtils.stringEquals(S, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
         result = SBXMLSAMLBind.sbtRedirect;
      } else if (SBStrUtils.stringEquals(S, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
         result = SBXMLSAMLBind.sbtPOST;
      } else if (SBStrUtils.stringEquals(S, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact")) {
         result = SBXMLSAMLBind.sbtArtifact;
      } else {
         result = SBXMLSAMLBind.sbtNone;
      }

      return result;
   }

   /**
    * Works as the reverse of strToBinding. sbtNone maps to the empty string, and a code with no
    * case falls to default, which also returns the empty string set at the start.
    */
   public static String bindingToStr(short V) {
      String result = "";
      switch (V) {
         case SBXMLSAMLBind.sbtNone:
            result = SBStrUtils.EmptyString;
            break;
         case SBXMLSAMLBind.sbtSOAP:
            result = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
            break;
         default:
            break;
         case SBXMLSAMLBind.sbtPAOS:
            result = "urn:oasis:names:tc:SAML:2.0:bindings:PAOS";
            break;
         case SBXMLSAMLBind.sbtRedirect:
            result = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
            break;
         case SBXMLSAMLBind.sbtPOST:
            result = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
            break;
         case SBXMLSAMLBind.sbtArtifact:
            result = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
      }

      return result;
   }

   public String saveRequest(TElXMLDOMDocument Doc) {
      String result = "";
      throw new EElSAMLError("Not implemented");
   }

   public String saveResponse(TElXMLDOMDocument Doc) {
      String result = "";
      throw new EElSAMLError("Not implemented");
   }

   public String saveArtifact(byte[] Artifact) {
      String result = "";
      throw new EElSAMLError("Not implemented");
   }

   public String loadRequest(String Request) {
      String result = "";
      throw new EElSAMLError("Not implemented");
   }

   public String loadResponse(String Response) {
      String result = "";
      throw new EElSAMLError("Not implemented");
   }

   public byte[] loadArtifact(String Artifact) {
      byte[] result = new byte[0];
      throw new EElSAMLError("Not implemented");
   }

   /**
    * Returns a fresh copy, so changing the returned object does not alter the handler this binding
    * will fire.
    */
   public TSBSAMLBindingXMLPreparedEvent getOnXMLPrepared() {
      TSBSAMLBindingXMLPreparedEvent result = new TSBSAMLBindingXMLPreparedEvent();
      this.FOnXMLPrepared.fpcDeepCopy(result);
      return result;
   }

   /**
    * Copies Value into the stored event instead of keeping a reference to it; a null Value throws
    * NullPointerException.
    */
   public void setOnXMLPrepared(TSBSAMLBindingXMLPreparedEvent Value) {
      Value.fpcDeepCopy(this.FOnXMLPrepared);
   }
}
