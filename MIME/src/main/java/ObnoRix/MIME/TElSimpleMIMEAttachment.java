/*
 * Holds the data of one MIME attachment: a content stream plus disposition, id, type and name
 * strings. The defaults are "attachment" and "application/octet-stream". FDisposeStream decides
 * who owns the stream. While it is true, replacing the stream or calling Destroy frees the old one
 * through setContentStream. attachFile opens a file for reading, hands it to this object and takes
 * the name from the file's path.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElSimpleMIMEAttachment extends TSBBaseObject {
   protected TElStream FContentStream;

   /**
    * The old stream is freed only when this object owns it (FDisposeStream true); otherwise the
    * caller must still free it. Passing null drops the stream without setting a new one.
    */
   public final void setContentStream(TElStream Value) {
      if (FContentStream != null && this.FDisposeStream) {
         // freeAndNil takes a one-element array as an out parameter, so the field is read back
         // from ref[0] afterwards.
         Object[] ref = new Object[1];
         ref[0] = FContentStream;
         SBUtils.freeAndNil(ref);
         this.FContentStream = (TElStream)ref[0];
      }

      this.FContentStream = Value;
   }
   protected String FContentDisposition;
   protected String FContentId;
   protected String FContentType;
   /**
    * When true, this object owns FContentStream and frees it on replacement or Destroy.
    */
   protected boolean FDisposeStream;
   protected String FName;


   @Override
   public void Destroy() {
      String[] holder = new String[1];
      String[] ref;
      // Passing null frees the stream if it is owned, before the strings are released.
      this.setContentStream((TElStream)null);
      // Each string goes through the same one-element holder, set up again before each use, and
      // the field takes back whatever releaseString leaves in it.
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FContentDisposition;
      SBUtils.releaseString(ref);
      this.FContentDisposition = ref[0];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FContentId;
      SBUtils.releaseString(ref);
      this.FContentId = ref[0];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FContentType;
      SBUtils.releaseString(ref);
      this.FContentType = ref[0];
      system.fpc_initialize_array_unicodestring(holder, 0);
      ref = holder;
      ref[0] = this.FName;
      SBUtils.releaseString(ref);
      this.FName = ref[0];
      super.Destroy();
   }

   public final void attachFile(String FileName) {
      // Any previous stream is freed by the flag's old value, because the flag is set only on the
      // next line.
      this.setContentStream((TElStream)(new TElFileStream(FileName, "r", false)));
      this.FDisposeStream = true;
      // Only the file-name part of the path becomes the attachment name.
      this.setName(SBStrUtils.sbExtractFileName(FileName));
   }

   public String getContentDisposition() {
      String result = "";
      result = this.FContentDisposition;
      return result;
   }

   public void setContentDisposition(String Value) {
      this.FContentDisposition = Value;
   }

   public String getContentId() {
      String result = "";
      result = this.FContentId;
      return result;
   }

   public void setContentId(String Value) {
      this.FContentId = Value;
   }

   public TElStream getContentStream() {
      TElStream result = null;
      result = this.FContentStream;
      return result;
   }

   public String getContentType() {
      String result = "";
      result = this.FContentType;
      return result;
   }

   public void setContentType(String Value) {
      this.FContentType = Value;
   }

   public String getName() {
      String result = "";
      result = this.FName;
      return result;
   }

   public void setName(String Value) {
      this.FName = Value;
   }


   public boolean getDisposeStream() {
      boolean result = false;
      result = this.FDisposeStream;
      return result;
   }

   public void setDisposeStream(boolean Value) {
      this.FDisposeStream = Value;
   }

   public TElSimpleMIMEAttachment() {
      this.FContentStream = null;
      this.FDisposeStream = true;
      this.FContentDisposition = "attachment";
      this.FContentId = SBStrUtils.EmptyString;
      this.FContentType = "application/octet-stream";
      this.FName = SBStrUtils.EmptyString;
   }
}
