/*
 * Holds the settings of a signature line, such as suggested signer names and email, signing
 * instructions, provider ID and URL, extra info and two display flags, and can fetch the bytes of
 * its image. getImageData follows the image ID through the relationships of the office document
 * part to another part of the package and reads that part's stream whole. The constructor taking a
 * package empties every string field and sets the flag defaults; Destroy releases the same fields
 * before the inherited cleanup drops the package and handler references.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLSignatureLine extends TElOfficeOpenXMLSignatureView {
   String FAdditionalSignatureInfo;
   boolean FAllowComments;
   String FID;
   /**
    * Relationship ID looked up in the office document part's relationships to locate the image
    * part; null or empty means no image.
    */
   String FImageDataID;
   String FSignatureProviderId;
   String FSignatureProviderUrl;
   boolean FShowSignDate;
   String FSigningInstructions;
   String FSuggestedSigner;
   String FSuggestedSigner2;
   String FSuggestedSignerEmail;

   /**
    * Returns an empty array unless the ID is non-empty, the package is a TElOfficeOpenXMLDocument,
    * its office document part exists, a relationship with that ID has an internal target, the
    * target is non-empty and the resolved part exists; only then is the whole stream of that part
    * returned.
    */
   public final byte[] getImageData() {
      byte[] result = new byte[0];
      TElOfficeOpenXMLDocument Document = null;
      TElOfficePackagePart Part = null;
      TElOfficeOpenXMLRelationship Rel = null;
      TElStream Stream = null;
      // The holder passes result by reference to setLength with length 0, giving the empty value
      // returned on every early exit.
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      byte[][] ref = holder;
      ref[0] = result;
      SBUtils.setLength(ref, 0);
      result = ref[0];
      int idLength;
      // A null ID counts as length 0, the same as an empty one.
      if (this.FImageDataID == null) {
         idLength = 0;
      } else {
         idLength = this.FImageDataID.length();
      }

      if (idLength != 0 && super.FPackage instanceof TElOfficeOpenXMLDocument) {
         Document = (TElOfficeOpenXMLDocument)super.FPackage;
         Part = Document.getOfficeDocumentPart();
         if (Part != null) {
            Rel = Part.getRelationships().getRelationshipById(this.FImageDataID);
            // only internal targets (ordinal 0) are resolved
            if (Rel != null && Rel.getTargetMode().fpcOrdinal() == 0) {
               String target = Rel.getTarget();
               int targetLength;
               if (target == null) {
                  targetLength = 0;
               } else {
                  targetLength = target.length();
               }

               if (targetLength != 0) {
                  TElOfficePackage pkg = ((TElOfficeOpenXMLPackage)Document).getPackage();
                  // The target is relative to the folder of the source part, so the source part's
                  // URI path is taken, the target IRI is converted to URI form, and the two are
                  // resolved into one part name.
                  String basePath = SBOfficeXMLCore.getPartURIPath(Part.getURI());
                  String targetURI = SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget());
                  // Part now refers to the image part, so the finally block closes that part's
                  // stream and not the office document part's.
                  Part = pkg.getPart(SBOfficeXMLCore.resolveRelativePartURI(basePath, targetURI));
                  if (Part != null) {
                     Stream = Part.getStream();
                     try {
                        // Rewinds first so the read covers the whole part even if the stream was
                        // read before.
                        Stream.setPosition(0L);
                        byte[][] dataHolder = new byte[1][];
                        system.fpc_initialize_array_dynarr(dataHolder, 0);
                        byte[][] dataRef = dataHolder;
                        dataRef[0] = result;
                        // The buffer is sized to the stream length so that a single read can fill
                        // it.
                        int size = (int)Stream.getLength();
                        SBUtils.setLength(dataRef, size);
                        result = dataRef[0];
                        // One read must return every byte; a short read raises the read error, and
                        // the finally block still closes the stream.
                        int read = Stream.read(result, 0, result != null ? result.length : 0);
                        if ((result != null ? result.length : 0) != read) {
                           throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_READ_FAILED, "Failed to read data");
                        }
                     } finally {
                        Part.closeStream();
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Each string field goes through a one-element holder because setLength needs a by-reference
    * argument; length 0 leaves every text field empty rather than null, and the flags start with
    * comments disallowed and the sign date shown.
    */
   public TElOfficeOpenXMLSignatureLine(TElOfficeOpenXMLPackage APackage) {
      super(APackage);
      String[] holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      String[] ref = holder;
      ref[0] = this.FAdditionalSignatureInfo;
      SBUtils.setLength(ref, 0);
      this.FAdditionalSignatureInfo = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FID;
      SBUtils.setLength(ref, 0);
      this.FID = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FImageDataID;
      SBUtils.setLength(ref, 0);
      this.FImageDataID = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSignatureProviderId;
      SBUtils.setLength(ref, 0);
      this.FSignatureProviderId = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSignatureProviderUrl;
      SBUtils.setLength(ref, 0);
      this.FSignatureProviderUrl = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSigningInstructions;
      SBUtils.setLength(ref, 0);
      this.FSigningInstructions = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSuggestedSigner;
      SBUtils.setLength(ref, 0);
      this.FSuggestedSigner = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSuggestedSigner2;
      SBUtils.setLength(ref, 0);
      this.FSuggestedSigner2 = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSuggestedSignerEmail;
      SBUtils.setLength(ref, 0);
      this.FSuggestedSignerEmail = ref[0];
      this.FAllowComments = false;
      this.FShowSignDate = true;
   }

   /**
    * Releases each string field through the same holder pattern before the inherited Destroy drops
    * the package and handler references.
    */
   @Override
   public void Destroy() {
      String[] holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      String[] ref = holder;
      ref[0] = this.FAdditionalSignatureInfo;
      SBUtils.releaseString(ref);
      this.FAdditionalSignatureInfo = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FID;
      SBUtils.releaseString(ref);
      this.FID = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FImageDataID;
      SBUtils.releaseString(ref);
      this.FImageDataID = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSignatureProviderId;
      SBUtils.releaseString(ref);
      this.FSignatureProviderId = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSignatureProviderUrl;
      SBUtils.releaseString(ref);
      this.FSignatureProviderUrl = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSigningInstructions;
      SBUtils.releaseString(ref);
      this.FSigningInstructions = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSuggestedSigner;
      SBUtils.releaseString(ref);
      this.FSuggestedSigner = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSuggestedSigner2;
      SBUtils.releaseString(ref);
      this.FSuggestedSigner2 = ref[0];
      holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FSuggestedSignerEmail;
      SBUtils.releaseString(ref);
      this.FSuggestedSignerEmail = ref[0];
      super.Destroy();
   }

   public String getAdditionalSignatureInfo() {
      String result = "";
      result = this.FAdditionalSignatureInfo;
      return result;
   }

   public boolean getAllowComments() {
      boolean result = false;
      result = this.FAllowComments;
      return result;
   }

   public String getID() {
      String result = "";
      result = this.FID;
      return result;
   }

   public String getSignatureProviderId() {
      String result = "";
      result = this.FSignatureProviderId;
      return result;
   }

   public String getSignatureProviderUrl() {
      String result = "";
      result = this.FSignatureProviderUrl;
      return result;
   }

   public boolean getShowSignDate() {
      boolean result = false;
      result = this.FShowSignDate;
      return result;
   }

   public String getSigningInstructions() {
      String result = "";
      result = this.FSigningInstructions;
      return result;
   }

   public String getSuggestedSigner() {
      String result = "";
      result = this.FSuggestedSigner;
      return result;
   }

   public String getSuggestedSigner2() {
      String result = "";
      result = this.FSuggestedSigner2;
      return result;
   }

   public String getSuggestedSignerEmail() {
      String result = "";
      result = this.FSuggestedSignerEmail;
      return result;
   }

   /**
    * Leaves the fields at Java defaults, so strings are null and FShowSignDate is false, and the
    * inherited no-argument constructor leaves the package null; getImageData then returns an empty
    * array.
    */
   public TElOfficeOpenXMLSignatureLine() {
   }
}
