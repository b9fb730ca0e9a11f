/*
 * Represents a ZIP extra-field extension whose body is a 2-byte version followed by raw store
 * bytes, and parses, writes and copies that layout. loadFromBuffer accepts only version 1 and
 * fills the store from the bytes after the version. saveToBuffer writes into the caller's array
 * only when the capacity passed in size[0] is large enough, and always reports the needed size
 * back through size[0]. getBodySize links the two: it returns the store length plus 2.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElZipEntityCertificateStoreExtension extends TElZipEntityExtension {
   protected int FVersion;
   protected byte[] FStoreData;

   public int getBodySize() {
      int result = 0;
      byte[] storeData = this.FStoreData;
      // A null store counts as empty, so the result is never below 2; for example, a 100-byte
      // store gives 102.
      result = (storeData != null ? storeData.length : 0) + 2;
      return result;
   }

   public TElZipEntityCertificateStoreExtension() {
      super.FExtensionType = SBZipUtils.ZIP_EXTENSION_PKCS7_STORE;
      this.FVersion = 1;
      this.FStoreData = SBUtils.emptyArray();
   }

   public void Destroy() {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      byte[][] ref = holder;
      ref[0] = this.FStoreData;
      // The array goes through a one-element holder so releaseArray can replace the reference, and
      // the field then takes whatever the holder holds afterwards.
      SBUtils.releaseArray(ref);
      this.FStoreData = ref[0];
      super.Destroy();
   }

   public void assign(TElZipEntityExtension Source) {
      super.assign(Source);
      if (Source instanceof TElZipEntityCertificateStoreExtension) {
         this.FVersion = ((TElZipEntityCertificateStoreExtension)Source).getVersion();
         this.FStoreData = SBUtils.cloneArray(((TElZipEntityCertificateStoreExtension)Source).getStoreData());
      } else {
         // super.assign has already run at this point, so base state may have been copied before a
         // source of another extension class is rejected.
         throw new EElZipError("Invalid type cast");
      }
   }

   public void loadFromBuffer(byte[] buffer, int index, int size) {
      // At least the two version bytes are required; a size of exactly 2 gives an empty store.
      if (size >= 2) {
         this.FVersion = SBZipUtils.bufferToUINT16(buffer, index);
         if (this.FVersion == 1) {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            byte[][] ref = holder;
            ref[0] = this.FStoreData;
            // The store is resized to the body minus the version and then filled from index+2; for
            // example, size 10 copies 8 bytes from index+2 through index+9.
            SBUtils.setLength(ref, size - 2);
            this.FStoreData = ref[0];
            SBUtils.sbMove(buffer, index + 2, this.FStoreData, 0, size - 2);
         } else {
            throw new EElZipError("Extensions parsing error");
         }
      } else {
         throw new EElZipError("Extensions parsing error");
      }
   }

   public boolean saveToBuffer(byte[][] buffer, int index, int[] size) {
      boolean result = false;
      // On entry size[0] is the free capacity; on return it holds the body size in both branches,
      // so a caller that gets false can retry with that much space.
      if (this.getBodySize() <= size[0]) {
         byte[][] holder = new byte[1][];
         system.fpc_initialize_array_dynarr(holder, 0);
         byte[][] ref = holder;
         ref[0] = buffer[0];
         // Layout: the version goes at index and the store bytes start at index+2.
         SBZipUtils.uint16ToBuffer(ref, index, this.FVersion);
         buffer[0] = ref[0];
         byte[] storeData = this.FStoreData;
         byte[] target = buffer[0];
         byte[] storeData2 = this.FStoreData;
         SBUtils.sbMove(storeData, 0, target, index + 2, storeData2 != null ? storeData2.length : 0);
         result = true;
         size[0] = this.getBodySize();
      } else {
         result = false;
         size[0] = this.getBodySize();
      }

      return result;
   }

   public int getVersion() {
      int result = 0;
      result = this.FVersion;
      return result;
   }

   public byte[] getStoreData() {
      byte[] result = new byte[0];
      result = this.FStoreData;
      return result;
   }

   public void setStoreData(byte[] value) {
      // Only the reference is stored; getBodySize and saveToBuffer treat null as zero length.
      this.FStoreData = value;
   }
}
