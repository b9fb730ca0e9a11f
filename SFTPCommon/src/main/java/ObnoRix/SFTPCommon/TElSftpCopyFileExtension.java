/*
 * Holds a copy-file request (source path, destination path and an overwrite flag) and converts it
 * to and from the extension payload in FExtData. loadFromBuffer, only for the copy-file type,
 * reads two length-prefixed strings decoded with FUseUTF8 and FRemoteEncodingToLocal, then a
 * boolean. saveToBuffer encodes both paths with FUseUTF8 and FRemoteEncodingFromLocal,
 * length-prefixes them and appends the flag. Destroy releases both path strings before the base
 * Destroy.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.system;

public class TElSftpCopyFileExtension extends TSBSftpExtendedAttribute {
   String FSource;
   String FDestination;
   boolean FOverwrite;

   /**
    * Each string goes through a one-element array so releaseString can hand back a replacement
    * reference, which is written back to the field.
    */
   @Override
   public void Destroy() {
      String[]/*string*/ ArrayRef = new String[1]; /*string*/
      system.fpc_initialize_array_unicodestring(ArrayRef, 0);
      ArrayRef[0] = FSource;
      SBUtils.releaseString(ArrayRef);
      FSource = ArrayRef[0];

      String[]/*string*/ ArrayRef1 = new String[1]; /*string*/
      system.fpc_initialize_array_unicodestring(ArrayRef1, 0);
      ArrayRef1[0] = FDestination;
      SBUtils.releaseString(ArrayRef1);
      FDestination = ArrayRef1[0];

      super.Destroy();
   }

   @Override
   public void assign(TSBSftpExtendedAttribute Source) {
      super.assign(Source);
      // As in the other extension classes, a mismatched Source is rejected only after super.assign
      // has run.
      if (!(Source instanceof TElSftpCopyFileExtension)) {
         throw new EElSFTPError("Invalid parameter");
      }
      // Java strings are immutable, so sharing the references means later setter calls on either
      // object do not affect the other.
      this.FSource = ((TElSftpCopyFileExtension) (Source)).FSource;
      this.FDestination = ((TElSftpCopyFileExtension) (Source)).FDestination;
      this.FOverwrite = ((TElSftpCopyFileExtension) (Source)).FOverwrite;
   }

   @Override
   public boolean loadFromBuffer() {
      byte[]/*string*/ Tmp = new byte[0];
      boolean result;
      int Index;
      int Len;
      int Size;
      result = false;

      // Unless the type is the copy-file name, false is returned and no field changes.
      if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_FILE))) {
         Index = 0;
         Size = (FExtData != null ? FExtData.length : 0);

         try {
            Tmp = SBSSHUtils.readBuffer(FExtData, Index, Size);
            // Decoding uses FRemoteEncodingToLocal, the counterpart of the
            // FRemoteEncodingFromLocal used by saveToBuffer.
            FSource = SBSSHCommon.sshDecodeString(Tmp, FUseUTF8, FRemoteEncodingToLocal);

            // Tmp is released only after its bytes were decoded into FSource.
            byte[]/*string*/[]/*string*/ ArrayRef = new byte[1][]; /*string*/
            system.fpc_initialize_array_dynarr(ArrayRef, 0);
            ArrayRef[0] = Tmp;
            SBUtils.releaseArray(ArrayRef);
            Tmp = ArrayRef[0];

            // readBuffer left Index where it was, so the same prefix is read again to skip it; a
            // 9-byte source name moves Index from 0 to 13, where the destination starts.
            Len = SBSSHUtils.readLength(FExtData, Index, Size) + 4;
            Index = Index + (Len);
            Tmp = SBSSHUtils.readBuffer(FExtData, Index, Size);
            FDestination = SBSSHCommon.sshDecodeString(Tmp, FUseUTF8, FRemoteEncodingToLocal);

            byte[]/*string*/[]/*string*/ ArrayRef1 = new byte[1][]; /*string*/
            system.fpc_initialize_array_dynarr(ArrayRef1, 0);
            ArrayRef1[0] = Tmp;
            SBUtils.releaseArray(ArrayRef1);
            Tmp = ArrayRef1[0];

            Len = SBSSHUtils.readLength(FExtData, Index, Size) + 4;
            Index = Index + (Len);

            // The flag directly follows the destination; trailing bytes are not checked.
            FOverwrite = SBSSHUtils.readBoolean(FExtData, Index, Size);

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

      FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_COPY_FILE);

      // TmpArray[0] and [2] hold the bare encoded names and [1] and [3] their length-prefixed
      // forms; only [1], [3] and the flag in [4] go into FExtData.
      TmpArray[0] = SBSSHCommon.sshEncodeString(this.FSource, this.FUseUTF8, this.FRemoteEncodingFromLocal);

      TmpArray[1] = SBSSHUtils.writeString(TmpArray[0], false);

      TmpArray[2] = SBSSHCommon.sshEncodeString(this.FDestination, this.FUseUTF8, this.FRemoteEncodingFromLocal);

      TmpArray[3] = SBSSHUtils.writeString(TmpArray[2], false);

      TmpArray[4] = SBSSHUtils.writeBoolean(this.FOverwrite);

      FExtData = SBUtils.sbConcatMultipleArrays(new byte[][]/*string*/{TmpArray[1], TmpArray[3], TmpArray[4]});

      // All five slots are released, including the bare names that were not concatenated.
      Index = -1;
      do {
         Index++;
         byte/*string*/[][]/*string*/ ArrayRef2 = new byte[1][]; /*string*/
         system.fpc_initialize_array_dynarr(ArrayRef2, 0);
         ArrayRef2[0] = TmpArray[Index];
         SBUtils.releaseArray(ArrayRef2);
         TmpArray[Index] = ArrayRef2[0];
      } while (Index != 4);
   }

   public String getSource() {
      String result;
      result = "";
      result = FSource;
      return result;
   }

   public void setSource(String newValue) {	
      FSource = newValue;
   }

   public String getDestination() {
      String result;
      result = "";
      result = FDestination;
      return result;
   }

   public void setDestination(String newValue) {	
      FDestination = newValue;
   }

   public boolean getOverwrite() {
      boolean result;
      result = false;
      result = FOverwrite;
      return result;
   }

   public void setOverwrite(boolean newValue) {	
      FOverwrite = newValue;
   }

}
