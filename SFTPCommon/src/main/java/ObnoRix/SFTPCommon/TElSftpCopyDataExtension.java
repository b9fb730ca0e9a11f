/*
 * Holds the fields of a copy-data extended request (a read handle and offset, a write handle and
 * offset, and a byte count) and converts them to and from the raw payload in FExtData.
 * loadFromBuffer parses only when FExtType matches the copy-data name, reading in a fixed order:
 * length-prefixed read handle, 64-bit read offset, length-prefixed write handle, 64-bit write
 * offset, 64-bit length. saveToBuffer writes the same order and sets FExtType itself. assign
 * copies another instance of the same class after the base copy.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.system;

public class TElSftpCopyDataExtension extends TSBSftpExtendedAttribute {
   /**
    * Handles are byte arrays: the setters keep the caller's array, while assign takes them through
    * SBUtils.cloneArray.
    */
   byte[]/*string*/ FReadHandle;
   long FReadOffset;
   byte[]/*string*/ FWriteHandle;
   long FWriteOffset;
   long FDataLength;

   @Override
   public void assign(TSBSftpExtendedAttribute Source) {
      super.assign(Source);
      // The type check runs after super.assign, so a Source of another attribute class has already
      // had its base fields copied when EElSFTPError is raised.
      if (!(Source instanceof TElSftpCopyDataExtension)) {
         throw new EElSFTPError("Invalid parameter");
      }
      this.FReadHandle = SBUtils.cloneArray(((TElSftpCopyDataExtension) (Source)).FReadHandle);
      this.FReadOffset = ((TElSftpCopyDataExtension) (Source)).FReadOffset;
      this.FWriteHandle = SBUtils.cloneArray(((TElSftpCopyDataExtension) (Source)).FWriteHandle);
      this.FWriteOffset = ((TElSftpCopyDataExtension) (Source)).FWriteOffset;
      this.FDataLength = ((TElSftpCopyDataExtension) (Source)).FDataLength;
   }

   @Override
   public boolean loadFromBuffer() {
      boolean result;
      int Index;
      int Len;
      int Size;
      result = false;

      // For any other extension type no field is touched and false is returned.
      if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_DATA))) {
         Index = 0;
         Size = (FExtData != null ? FExtData.length : 0);

         try {
            // Index is passed by value, so readBuffer does not move it; the length prefix is read
            // again and skipped together with its own 4 bytes. Example: a 6-byte read handle gives
            // Len 10, so the read offset sits at 10 to 17 and the write handle starts at 18.
            FReadHandle = SBSSHUtils.readBuffer(FExtData, Index, Size);
            Len = SBSSHUtils.readLength(FExtData, Index, Size) + 4;
            Index = Index + (Len);

            FReadOffset = SBSSHUtils.readUINT64(FExtData, Index, Size);
            Index = Index + (8);

            FWriteHandle = SBSSHUtils.readBuffer(FExtData, Index, Size);
            Len = SBSSHUtils.readLength(FExtData, Index, Size) + 4;
            Index = Index + (Len);

            FWriteOffset = SBSSHUtils.readUINT64(FExtData, Index, Size);
            Index = Index + (8);

            // The length is the last field; bytes after it are not checked.
            FDataLength = SBSSHUtils.readUINT64(FExtData, Index, Size);

            result = true;

         } catch (Exception E) { // Java: implicit converting any to Exception
            if (SBUtils.defaultExceptionHandler(E)) {
               throw E;
            }
         }
      }

      return result;
   }

   @Override
   public void saveToBuffer() {
      byte[][]/*string*/ TmpArray;
      int Index;
      byte[][]/*string*/ initialArray;
      initialArray = new byte[5][];
      system.fpc_initialize_array_dynarr(initialArray, 0);
      TmpArray = initialArray;

      // Writing always resets FExtType to the copy-data name, whatever it held before.
      FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_DATA);

      TmpArray[0] = SBSSHUtils.writeString(this.FReadHandle, false);

      TmpArray[1] = SBUtils.getBytes64(this.FReadOffset);

      TmpArray[2] = SBSSHUtils.writeString(this.FWriteHandle, false);

      TmpArray[3] = SBUtils.getBytes64(this.FWriteOffset);

      TmpArray[4] = SBUtils.getBytes64(this.FDataLength);

      // The order here must match loadFromBuffer, or a round trip will read offsets as handle
      // bytes.
      FExtData = SBUtils.sbConcatMultipleArrays(new byte[][]/*string*/{TmpArray[0], TmpArray[1], TmpArray[2], TmpArray[3], TmpArray[4]});

      // Releases all five temporary pieces after they were concatenated; the do-while runs for
      // Index 0 to 4, so its bound must follow the size of TmpArray.
      Index = -1;
      do {
         Index++;
         byte/*string*/[][]/*string*/ ArrayRef = new byte[1][]; /*string*/
         system.fpc_initialize_array_dynarr(ArrayRef, 0);
         ArrayRef[0] = TmpArray[Index];
         SBUtils.releaseArray(ArrayRef);
         TmpArray[Index] = ArrayRef[0];
      } while (Index != 4);
   }

   /**
    * Returns the stored array itself; the empty array assigned first is always overwritten.
    */
   public byte[]/*string*/ getReadHandle() {
      byte[]/*string*/ result;
      result = new byte[]/*string*/{};
      result = FReadHandle;
      return result;
   }

   public void setReadHandle(byte[]/*string*/ newValue) {	
      FReadHandle = newValue;
   }

   public long getReadOffset() {
      long result;
      result = 0;
      result = FReadOffset;
      return result;
   }

   public void setReadOffset(long newValue) {	
      FReadOffset = newValue;
   }

   public byte[]/*string*/ getWriteHandle() {
      byte[]/*string*/ result;
      result = new byte[]/*string*/{};
      result = FWriteHandle;
      return result;
   }

   public void setWriteHandle(byte[]/*string*/ newValue) {	
      FWriteHandle = newValue;
   }

   public long getWriteOffset() {
      long result;
      result = 0;
      result = FWriteOffset;
      return result;
   }

   public void setWriteOffset(long newValue) {	
      FWriteOffset = newValue;
   }

   public long getDataLength() {
      long result;
      result = 0;
      result = FDataLength;
      return result;
   }

   public void setDataLength(long newValue) {	
      FDataLength = newValue;
   }

}
