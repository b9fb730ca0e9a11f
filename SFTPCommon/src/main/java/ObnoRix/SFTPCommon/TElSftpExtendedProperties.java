/*
 * Keeps SFTP session options and negotiated extension data: filename charset, desired access,
 * rename flags, requested attribute flags with their auto-adjust switches, and four optional
 * extension objects each paired with an availability flag. getRequestAttributesUInt32 translates
 * the library's own attribute flags into protocol attribute bits, and requestAttributesByVersion
 * chooses between that translation, masked per protocol version, and fixed per-version defaults.
 * assign and assignTo copy every setting, filling extension objects through their own assign.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpExtendedProperties extends TObject {
   String FFilenameCharset;
   /**
    * Only this field, FAutoAdjustDesiredAccess and FRequestAttributes are initialised at
    * declaration; the constructor sets the rest.
    */
   int FDesiredAccess = 0;
   boolean FAutoAdjustDesiredAccess = true;
   int FRenameFlags;
   int FRequestAttributes = 0;
   /**
    * When true, requestAttributesByVersion ignores FRequestAttributes and returns a fixed value
    * per version.
    */
   boolean FAutoAdjustRequestAttributes;
   /**
    * Each availability flag and its extension object are set independently, so a flag may be true
    * while the object is null.
    */
   boolean FSupportedAvailable;
   TElSftpSupportedExtension FSupportedExtension;
   boolean FNewlineAvailable;
   TElSftpNewlineExtension FNewlineExtension;
   boolean FVersionsAvailable;
   TElSftpVersionsExtension FVersionsExtension;
   boolean FVendorIDAvailable;
   TElSftpVendorIDExtension FVendorIDExtension;

   /**
    * The conversion itself is left to SBSftpCommon.renameFlagsToUInt32.
    */
   public final int getRenameFlagsUInt32() {
      int result;
      result = SBSftpCommon.renameFlagsToUInt32(this.FRenameFlags);
      return result;
   }

   // Maps the requested-attribute flags to SFTP protocol attribute bits
   public final int getRequestAttributesUInt32() {
      // Several input bits share an output bit: 2 and 4 both set 128, and 8 and 16 both set 2.
      // Example: FRequestAttributes 41 (1, 8 and 32) yields 7 (1, 2 and 4). The 8192 test sits out
      // of numeric order, which is harmless because each step only ORs bits in.
      int result;
      result = 0;
      if ((this.FRequestAttributes & 1) != 0) {
         result |= 1;
      }
      if ((this.FRequestAttributes & 2) != 0) {
         result |= 128;
      }
      if ((this.FRequestAttributes & 4) != 0) {
         result |= 128;
      }
      if ((this.FRequestAttributes & 8) != 0) {
         result |= 2;
      }
      if ((this.FRequestAttributes & 16) != 0) {
         result |= 2;
      }
      if ((this.FRequestAttributes & 32) != 0) {
         result |= 4;
      }
      if ((this.FRequestAttributes & 64) != 0) {
         result |= 8;
      }
      if ((this.FRequestAttributes & 128) != 0) {
         result |= 32;
      }
      if ((this.FRequestAttributes & 256) != 0) {
         result |= 16;
      }
      if ((this.FRequestAttributes & 8192) != 0) {
         result |= 32768;
      }
      if ((this.FRequestAttributes & 512) != 0) {
         result |= 256;
      }
      if ((this.FRequestAttributes & 1024) != 0) {
         result |= 512;
      }
      if ((this.FRequestAttributes & 2048) != 0) {
         result |= 64;
      }
      if ((this.FRequestAttributes & 4096) != 0) {
         // This sets the top bit, so the returned int is negative whenever input 4096 is present.
         result |= 0x80000000;
      }
      if ((this.FRequestAttributes & 16384) != 0) {
         result |= 1024;
      }
      if ((this.FRequestAttributes & 32768) != 0) {
         result |= 2048;
      }
      if ((this.FRequestAttributes & 65536) != 0) {
         result |= 4096;
      }
      if ((this.FRequestAttributes & 131072) != 0) {
         result |= 8192;
      }
      if ((this.FRequestAttributes & 262144) != 0) {
         result |= 16384;
      }
      return result;
   }

   /**
    * Starts with auto-adjusted request attributes, no extension objects and an empty charset.
    */
   public TElSftpExtendedProperties() {
      super();
      this.FRenameFlags = 0;
      this.FAutoAdjustRequestAttributes = true;
      this.FSupportedAvailable = false;
      this.FSupportedExtension = null;
      this.FNewlineAvailable = false;
      this.FNewlineExtension = null;
      this.FVersionsAvailable = false;
      this.FVersionsExtension = null;
      this.FFilenameCharset = "";
      this.FVendorIDAvailable = false;
      this.FVendorIDExtension = null;
   }

   /**
    * Releases the charset through a one-element array so releaseString can replace the reference,
    * then runs the base Destroy.
    */
   @Override
   public void Destroy() {
      String[]/*string*/ ArrayRef = new String[1]; /*string*/
      system.fpc_initialize_array_unicodestring(ArrayRef, 0);
      ArrayRef[0] = FFilenameCharset;
      SBUtils.releaseString(ArrayRef);
      FFilenameCharset = ArrayRef[0];
      super.Destroy();
   }

   public final void assign(TElSftpExtendedProperties Source) {
      // Source is already typed as this class, so the check fails only for null, which raises
      // EElSFTPError before any field changes.
      if (!(Source instanceof TElSftpExtendedProperties)) {
         throw new EElSFTPError("Invalid parameter");
      }
      this.FFilenameCharset = Source.FFilenameCharset;
      this.FDesiredAccess = Source.FDesiredAccess;
      this.FAutoAdjustDesiredAccess = Source.FAutoAdjustDesiredAccess;
      this.FRenameFlags = Source.FRenameFlags;
      this.FRequestAttributes = Source.FRequestAttributes;
      this.FAutoAdjustRequestAttributes = Source.FAutoAdjustRequestAttributes;
      // Each availability flag is copied as is, even when the matching object block below is
      // skipped because Source has none; this object then keeps whatever extension it held.
      this.FSupportedAvailable = Source.FSupportedAvailable;

      // The extension objects are filled through their own assign rather than by sharing Source's
      // instances, so this object keeps the instances it already holds and makes its own where it
      // holds none.
      if (Source.FSupportedExtension != null) {
         if (this.FSupportedExtension == null) {
            this.FSupportedExtension = new TElSftpSupportedExtension();
         }
         this.FSupportedExtension.assign(Source.FSupportedExtension);
      }

      this.FNewlineAvailable = Source.FNewlineAvailable;

      if (Source.FNewlineExtension != null) {
         if (this.FNewlineExtension == null) {
            this.FNewlineExtension = new TElSftpNewlineExtension();
         }
         this.FNewlineExtension.assign(Source.FNewlineExtension);
      }

      this.FVersionsAvailable = Source.FVersionsAvailable;

      if (Source.FVersionsExtension != null) {
         if (this.FVersionsExtension == null) {
            this.FVersionsExtension = new TElSftpVersionsExtension();
         }
         this.FVersionsExtension.assign(Source.FVersionsExtension);
      }

      this.FVendorIDAvailable = Source.FVendorIDAvailable;

      if (Source.FVendorIDExtension != null) {
         if (this.FVendorIDExtension == null) {
            this.FVendorIDExtension = new TElSftpVendorIDExtension();
         }
         this.FVendorIDExtension.assign(Source.FVendorIDExtension);
      }
   }

   public final void assignTo(TElSftpExtendedProperties Dest) {
      // A null Dest raises EElSFTPError; otherwise this is assign with the roles swapped.
      if (!(Dest instanceof TElSftpExtendedProperties)) {
         throw new EElSFTPError("Invalid parameter");
      }

      Dest.assign(this);
   }

   public final int requestAttributesByVersion(int Version) {
      int result;
      result = 0;
      // Below version 4 no attributes are requested and 0 is returned.
      if (Version >= 4) {
         // With auto-adjust off, the translated flags are masked to the bits each version takes;
         // every mask clears the bit with value 2, so input flags 8 and 16 never reach versions 4
         // to 6, and versions above 6 get the translation unmasked. Example: flags 1, 8 and 4096
         // at version 4 translate to 0x80000003 and mask to 0x80000001.
         if (!this.FAutoAdjustRequestAttributes) {
            result = getRequestAttributesUInt32();
            switch (Version) {
               case 4:
                  result &= 0x800001fd;
                  break;

               case 5:
                  result &= 0x800003fd;
                  break;

               case 6:
                  result &= 0x8000fffd;
                  break;
            }
         } else {
            // With auto-adjust on, the fixed sets are 0x1FD for version 4, 0x3FD for version 5 and
            // 0x83FD for 6 and above; each fits inside that version's manual mask.
            switch (Version) {
               case 4:
                  result = 509;
                  break;

               case 5:
                  result = 1021;
                  break;

               default:
                  result = 33789;
                  break;
            }
         }
      }
      return result;
   }

   public int getDesiredAccess() {
      int result;
      result = 0;
      result = FDesiredAccess;
      return result;
   }

   public void setDesiredAccess(int newValue) {	
      FDesiredAccess = newValue;
   }

   public boolean getAutoAdjustDesiredAccess() {
      boolean result;
      result = false;
      result = FAutoAdjustDesiredAccess;
      return result;
   }

   public void setAutoAdjustDesiredAccess(boolean newValue) {	
      FAutoAdjustDesiredAccess = newValue;
   }

   public int getRenameFlags() {
      int result;
      result = 0;
      result = FRenameFlags;
      return result;
   }

   public void setRenameFlags(int newValue) {	
      FRenameFlags = newValue;
   }

   public int getRequestAttributes() {
      int result;
      result = 0;
      result = FRequestAttributes;
      return result;
   }

   public void setRequestAttributes(int newValue) {	
      // Takes the library's own flag bits, not protocol bits; requestAttributesByVersion uses them
      // only when auto-adjust is off.
      FRequestAttributes = newValue;
   }

   public boolean getAutoAdjustRequestAttributes() {
      boolean result;
      result = false;
      result = FAutoAdjustRequestAttributes;
      return result;
   }

   public void setAutoAdjustRequestAttributes(boolean newValue) {	
      FAutoAdjustRequestAttributes = newValue;
   }

   public boolean getSupportedAvailable() {
      boolean result;
      result = false;
      result = FSupportedAvailable;
      return result;
   }

   public void setSupportedAvailable(boolean newValue) {	
      FSupportedAvailable = newValue;
   }

   public TElSftpSupportedExtension getSupportedExtension() {
      TElSftpSupportedExtension result;
      result = null;
      result = FSupportedExtension;
      return result;
   }

   /**
    * Stores the reference as given; a later assign into this object then fills that same instance
    * through its own assign.
    */
   public void setSupportedExtension(TElSftpSupportedExtension newValue) {	
      FSupportedExtension = newValue;
   }

   public boolean getNewlineAvailable() {
      boolean result;
      result = false;
      result = FNewlineAvailable;
      return result;
   }

   public void setNewlineAvailable(boolean newValue) {	
      FNewlineAvailable = newValue;
   }

   public TElSftpNewlineExtension getNewlineExtension() {
      TElSftpNewlineExtension result;
      result = null;
      result = FNewlineExtension;
      return result;
   }

   public void setNewlineExtension(TElSftpNewlineExtension newValue) {	
      FNewlineExtension = newValue;
   }

   public boolean getVersionsAvailable() {
      boolean result;
      result = false;
      result = FVersionsAvailable;
      return result;
   }

   public void setVersionsAvailable(boolean newValue) {	
      FVersionsAvailable = newValue;
   }

   public TElSftpVersionsExtension getVersionsExtension() {
      TElSftpVersionsExtension result;
      result = null;
      result = FVersionsExtension;
      return result;
   }

   public void setVersionsExtension(TElSftpVersionsExtension newValue) {	
      FVersionsExtension = newValue;
   }

   public boolean getVendorIDAvailable() {
      boolean result;
      result = false;
      result = FVendorIDAvailable;
      return result;
   }

   public void setVendorIDAvailable(boolean newValue) {	
      FVendorIDAvailable = newValue;
   }

   public TElSftpVendorIDExtension getVendorIDExtension() {
      TElSftpVendorIDExtension result;
      result = null;
      result = FVendorIDExtension;
      return result;
   }

   public void setVendorIDExtension(TElSftpVendorIDExtension newValue) {	
      FVendorIDExtension = newValue;
   }

   public String getFilenameCharset() {
      String result;
      result = "";
      result = FFilenameCharset;
      return result;
   }

   /**
    * Stored as given; assign copies it and Destroy releases it.
    */
   public void setFilenameCharset(String newValue) {	
      FFilenameCharset = newValue;
   }

}
