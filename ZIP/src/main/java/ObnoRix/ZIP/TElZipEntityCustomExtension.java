/*
 * Holds an extra-field extension whose type is chosen by the caller and whose body is opaque
 * bytes. The whole range given to loadFromBuffer becomes the data, and saveToBuffer writes it back
 * unchanged with no header of its own. The type starts at 0 and is changed through
 * setExtensionType. assign copies both the type and the data from another custom extension.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElZipEntityCustomExtension extends TElZipEntityExtension {
   protected byte[] FExtensionData;

   public int getBodySize() {
      int result = 0;
      byte[] extensionData = this.FExtensionData;
      // The body is just the data, with no prefix bytes, so a null or empty array gives 0.
      result = extensionData != null ? extensionData.length : 0;
      return result;
   }

   public void setExtensionType(int value) {
      super.FExtensionType = value;
   }

   public TElZipEntityCustomExtension() {
      super.FExtensionType = 0;
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      byte[][] ref = holder;
      ref[0] = this.FExtensionData;
      // Gives the field a zero-length array before any load, so a fresh instance saves an empty
      // body.
      SBUtils.setLength(ref, 0);
      this.FExtensionData = ref[0];
   }

   public void Destroy() {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      byte[][] ref = holder;
      ref[0] = this.FExtensionData;
      SBUtils.releaseArray(ref);
      this.FExtensionData = ref[0];
      super.Destroy();
   }

   public void assign(TElZipEntityExtension Source) {
      super.assign(Source);
      if (Source instanceof TElZipEntityCustomExtension) {
         // The type is copied explicitly because each custom instance carries its own type, unlike
         // subclasses that fix theirs in the constructor.
         super.FExtensionType = ((TElZipEntityCustomExtension)Source).getExtensionType();
         this.FExtensionData = SBUtils.cloneArray(((TElZipEntityCustomExtension)Source).getExtensionData());
      } else {
         throw new EElZipError("Invalid type cast");
      }
   }

   public void loadFromBuffer(byte[] buffer, int index, int size) {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      byte[][] ref = holder;
      ref[0] = this.FExtensionData;
      // There is no minimum size: every byte in the range becomes data, and a size of 0 leaves an
      // empty array.
      SBUtils.setLength(ref, size);
      this.FExtensionData = ref[0];
      SBUtils.sbMove(buffer, index, this.FExtensionData, 0, size);
   }

   public boolean saveToBuffer(byte[][] buffer, int index, int[] size) {
      boolean result = false;
      int sz = 0;
      byte[] extensionData = this.FExtensionData;
      sz = extensionData != null ? extensionData.length : 0;
      // size[0] is the capacity on entry and becomes the data length in both branches, so a caller
      // that gets false learns how much room it needs.
      if (size[0] >= sz) {
         size[0] = sz;
         result = true;
         SBUtils.sbMove(this.FExtensionData, 0, buffer[0], index, sz);
      } else {
         result = false;
         size[0] = sz;
      }

      return result;
   }

   public byte[] getExtensionData() {
      byte[] result = new byte[0];
      result = this.FExtensionData;
      return result;
   }

   public void setExtensionData(byte[] value) {
      this.FExtensionData = value;
   }
}
