/*
 * Represents the extended timestamp extension: a flags byte whose bits 1, 2 and 4 mark modify,
 * access and create times, each stored as 4 bytes. loadFromBuffer detects a short
 * central-directory form, in which the body ends after the modify time, and records it in
 * FCentralHeader. While that field is true, the access and create getters report false whatever
 * the flags say, so getBodySize and saveToBuffer emit only the flags and the modify time. The
 * constructor sets all three bits and seeds every time with the current Unix time.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElZipEntityExtendedTimestampExtension extends TElZipEntityExtension {
   protected byte FFlags;
   protected int FModifyTime;
   protected int FAccessTime;
   protected int FCreateTime;
   /**
    * Set only by loadFromBuffer and copied by assign; it suppresses the access and create times.
    */
   protected boolean FCentralHeader;

   public final boolean getModifyTimeAvailable() {
      boolean result = false;
      // Tests bit 0 only; unlike the other two times, the modify time is not suppressed in the
      // central form.
      if ((short)((short)(this.FFlags & 255) & 1) != 1) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final void setModifyTimeAvailable(boolean value) {
      if (!value) {
         this.FFlags = (byte)(this.FFlags & 255 & ~1 & 255);
      } else {
         this.FFlags = (byte)((this.FFlags & 255 | 1) & 255);
      }

   }

   public final boolean getAccessTimeAvailable() {
      boolean result = false;
      // Requires bit 1 and the local form, so the flags can keep bit 1 while the access time is
      // still left out.
      if ((short)((short)(this.FFlags & 255) & 2) == 2 && !this.FCentralHeader) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * These setters change only the flag bit and leave FCentralHeader alone, so in the central form
    * setting true does not make the time available.
    */
   public final void setAccessTimeavailable(boolean value) {
      if (!value) {
         this.FFlags = (byte)(this.FFlags & 255 & ~2 & 255);
      } else {
         this.FFlags = (byte)((this.FFlags & 255 | 2) & 255);
      }

   }

   public final boolean getCreateTimeAvailable() {
      boolean result = false;
      if ((short)((short)(this.FFlags & 255) & 4) == 4 && !this.FCentralHeader) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final void setCreateTimeavailable(boolean value) {
      if (!value) {
         this.FFlags = (byte)(this.FFlags & 255 & ~4 & 255);
      } else {
         this.FFlags = (byte)((this.FFlags & 255 | 4) & 255);
      }

   }

   /**
    * One flags byte plus 4 per available time; for example, flags 7 in the local form gives 13,
    * and the same flags in the central form give 5.
    */
   public int getBodySize() {
      int result = 0;
      result = 1;
      if (this.getModifyTimeAvailable()) {
         result += 4;
      }

      if (this.getAccessTimeAvailable()) {
         result += 4;
      }

      if (this.getCreateTimeAvailable()) {
         result += 4;
      }

      return result;
   }

   public TElZipEntityExtendedTimestampExtension() {
      super.FExtensionType = SBZipUtils.ZIP_EXTENSION_EXTENDED_TIMESTAMP;
      this.FFlags = 7;
      // Each time is the current date-time converted to Unix time and narrowed to int.
      this.FModifyTime = (int)SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow());
      this.FAccessTime = (int)SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow());
      this.FCreateTime = (int)SBUtils.dateTimeToUnixTime(SBUtils.dateTimeNow());
      this.FCentralHeader = false;
   }

   public void assign(TElZipEntityExtension Source) {
      super.assign(Source);
      if (Source instanceof TElZipEntityExtendedTimestampExtension) {
         // The raw fields are copied rather than read through the getters, so flag bits and the
         // central-form state carry over exactly.
         this.FFlags = (byte)(((TElZipEntityExtendedTimestampExtension)Source).FFlags & 255);
         this.FModifyTime = ((TElZipEntityExtendedTimestampExtension)Source).FModifyTime;
         this.FAccessTime = ((TElZipEntityExtendedTimestampExtension)Source).FAccessTime;
         this.FCreateTime = ((TElZipEntityExtendedTimestampExtension)Source).FCreateTime;
         this.FCentralHeader = ((TElZipEntityExtendedTimestampExtension)Source).FCentralHeader;
      } else {
         throw new EElZipError("Invalid type cast");
      }
   }

   public void loadFromBuffer(byte[] buffer, int index, int size) {
      int idx = 0;
      if (size >= 1) {
         this.FFlags = (byte)(buffer[index] & 255);
         idx = index + 1;
         if ((short)((short)(this.FFlags & 255) & 1) == 1) {
            // Flags plus the modify time need 5 bytes.
            if (size < 5) {
               throw new EElZipError("Extensions parsing error");
            }

            this.FModifyTime = SBZipUtils.bufferToUINT32(buffer, idx);
            idx = idx + 4;
         }

         // Any bytes left after the flags and optional modify time mean the local form. For
         // example, flags 7 with size 5 ends here and is treated as central, even though bits 2
         // and 4 are set; flags 7 with size 13 reads all three times.
         if (idx - index != size) {
            this.FCentralHeader = false;
            if ((short)((short)(this.FFlags & 255) & 2) == 2) {
               // Bounds are measured from index, so each further time must fit inside size.
               if (idx + 4 - index > size) {
                  throw new EElZipError("Extensions parsing error");
               }

               this.FAccessTime = SBZipUtils.bufferToUINT32(buffer, idx);
               idx = idx + 4;
            }

            if ((short)((short)(this.FFlags & 255) & 4) == 4) {
               if (idx + 4 - index > size) {
                  throw new EElZipError("Extensions parsing error");
               }

               this.FCreateTime = SBZipUtils.bufferToUINT32(buffer, idx);
               idx += 4;
            }

            // Trailing bytes are rejected; for example, flags 3 with size 13 has read 9 bytes, and
            // 9 is not 13.
            if (idx - index != size) {
               throw new EElZipError("Extensions parsing error");
            }
         } else {
            // body ends after the modification time: central directory form
            this.FCentralHeader = true;
         }
      } else {
         // An empty body cannot hold even the flags byte.
         throw new EElZipError("Extensions parsing error");
      }
   }

   public boolean saveToBuffer(byte[][] buffer, int index, int[] size) {
      boolean result = false;
      int idx = 0;
      if (this.getBodySize() <= size[0]) {
         // The flags byte is written unchanged, including bits for times that the central form
         // leaves out.
         buffer[0][index] = (byte)(this.FFlags & 255);
         idx = index + 1;
         if (this.getModifyTimeAvailable()) {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            byte[][] ref = holder;
            ref[0] = buffer[0];
            SBZipUtils.uint32ToBuffer(ref, idx, this.FModifyTime);
            buffer[0] = ref[0];
            idx += 4;
         }

         if (this.getAccessTimeAvailable()) {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            byte[][] ref = holder;
            ref[0] = buffer[0];
            SBZipUtils.uint32ToBuffer(ref, idx, this.FAccessTime);
            buffer[0] = ref[0];
            idx += 4;
         }

         if (this.getCreateTimeAvailable()) {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            byte[][] ref = holder;
            ref[0] = buffer[0];
            SBZipUtils.uint32ToBuffer(ref, idx, this.FCreateTime);
            buffer[0] = ref[0];
            idx += 4;
         }

         // Reports the bytes actually written, which equals getBodySize.
         size[0] = idx - index;
         result = true;
      } else {
         result = false;
         size[0] = this.getBodySize();
      }

      return result;
   }

   public int getModifyTime() {
      int result = 0;
      result = this.FModifyTime;
      return result;
   }

   public void setModifyTime(int value) {
      this.FModifyTime = value;
   }

   public int getAccessTime() {
      int result = 0;
      result = this.FAccessTime;
      return result;
   }

   public void setAccessTime(int value) {
      this.FAccessTime = value;
   }

   public int getCreateTime() {
      int result = 0;
      result = this.FCreateTime;
      return result;
   }

   public void setCreateTime(int value) {
      this.FCreateTime = value;
   }

   public boolean getCentralHeader() {
      boolean result = false;
      result = this.FCentralHeader;
      return result;
   }
}
