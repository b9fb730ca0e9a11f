/*
 * Holds client-side SAML settings: an enabled flag, a profile bit set, a state code, an IdP URL
 * and a proto string. getWebSSOEnabled combines the flag with the profile bits. reset returns the
 * state to scsStart, the same value the constructor sets.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElSAMLClientSettings extends TSBBaseObject {
   protected boolean FEnabled;
   protected short FProfiles;
   protected short FState;
   protected String FIdPURL;
   protected String FProto;

   /**
    * True only when the settings are enabled and bit 0 of FProfiles is set. For example, FProfiles
    * 3 gives 3 & 1 = 1 and returns true, while 2 gives 0 and returns false.
    */
   public final boolean getWebSSOEnabled() {
      boolean result = false;
      TElSAMLClientSettings settings = this;
      if (!settings.FEnabled) {
         return false;
      } else {
         return (settings.FProfiles & 1) > 0;
      }
   }

   public void Destroy() {
      String[] strings = new String[1];
      system.fpc_initialize_array_unicodestring(strings, 0);
      String[] holder = strings;
      strings[0] = this.FIdPURL;
      SBUtils.releaseString(holder);
      this.FIdPURL = holder[0];
      strings = new String[1];
      system.fpc_initialize_array_unicodestring(strings, 0);
      holder = strings;
      strings[0] = this.FProto;
      SBUtils.releaseString(holder);
      this.FProto = holder[0];
      super.Destroy();
   }

   public final void reset() {
      this.FState = SBXMLSAMLCommon.scsStart;
   }

   public boolean getEnabled() {
      return this.FEnabled;
   }

   public void setEnabled(boolean Value) {
      this.FEnabled = Value;
   }

   public short getProfiles() {
      return this.FProfiles;
   }

   public void setProfiles(short Value) {
      this.FProfiles = Value;
   }

   public short getState() {
      return this.FState;
   }

   public void setState(short Value) {
      this.FState = Value;
   }

   public String getProto() {
      return this.FProto;
   }

   public void setProto(String Value) {
      this.FProto = Value;
   }

   public String getIdPURL() {
      return this.FIdPURL;
   }

   public void setIdPURL(String Value) {
      this.FIdPURL = Value;
   }

   /**
    * FProto is not assigned here, so it stays null until setProto is called.
    */
   public TElSAMLClientSettings() {
      this.FEnabled = false;
      this.FProfiles = SBXMLSAMLCommon.scpWebSSO;
      this.FState = SBXMLSAMLCommon.scsStart;
      this.FIdPURL = SBStrUtils.EmptyString;
   }
}
