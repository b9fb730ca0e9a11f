/*
 * Holds the ordered list of extra-field records attached to a zip entity and converts it to and
 * from its packed byte form. loadFromBuffer clears the list and walks the buffer one header at a
 * time. It creates each record through addExtension and lets that record parse its own body.
 * saveToBuffer and save walk the list the other way, writing a 16-bit type and a 16-bit body
 * length before each body. The typed getters all go through extensionByType, which picks the n-th
 * record of a type, and addExtension keeps one record per type except for file signatures, which
 * may repeat.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElZipEntityExtensions extends TObject
{
   /**
    * Owns the TElZipEntityExtension objects it holds, since clearExtensions and removeExtension
    * free them, so entries must not also sit in another list.
    */
   protected ArrayList FExtensions;
   /**
    * When true, loadFromBuffer expects a 4-byte length after each 2-byte type instead of a 2-byte
    * one.
    */
   protected boolean FSize32Bit;
   protected TElZipEntity FOwner = null;
   
   /**
    * Counts 4 header bytes per record on top of its body. For example, bodies of 8 and 12 bytes
    * give 8+4+12+4 = 28. saveToBuffer and save use this as the exact amount to write.
    */
   public final int getBodySize()
   {
      int result = 0;
      int i = 0;
      int stop = 0;
      result = 0;
      for (i = 0, stop = getExtensionCount() - 1; i <= stop; i++)
      {
         result = result + getExtensions(i).getBodySize() + 4;
      }
      return result;
   }
   
   public final int getExtensionCount()
   {
      int result = 0;
      result = FExtensions.getCount();
      return result;
   }
   
   /**
    * Returns null for an index outside 0..count-1 instead of raising. Loops bounded by the count
    * never see null, but a caller-supplied index must be checked.
    */
   public final TElZipEntityExtension getExtensions(int Index)
   {
      TElZipEntityExtension result = null;
      if (Index < 0 || FExtensions.getCount() <= Index)
         result = null;
      else
         result = (TElZipEntityExtension) FExtensions.getItem(Index);
      return result;
   }
   
   public final TElZipEntityZip64InfoExtension getZip64Info()
   {
      TElZipEntityZip64InfoExtension result = null;
      result = (TElZipEntityZip64InfoExtension) extensionByType(SBZipUtils.ZIP_EXTENSION_ZIP64, 0);
      return result;
   }
   
   public final TElZipEntityStrongEncryptionExtension getStrongEncryptionHeader()
   {
      TElZipEntityStrongEncryptionExtension result = null;
      result = (TElZipEntityStrongEncryptionExtension) extensionByType(SBZipUtils.ZIP_EXTENSION_STRONG_ENCRYPTION, 0);
      return result;
   }
   
   public final TElZipEntityWinZipAESExtension getWinZipAesInfo()
   {
      TElZipEntityWinZipAESExtension result = null;
      result = (TElZipEntityWinZipAESExtension) extensionByType(39169, 0);
      return result;
   }
   
   public final TElZipEntityCertificateStoreExtension getCertificateStore()
   {
      TElZipEntityCertificateStoreExtension result = null;
      result = (TElZipEntityCertificateStoreExtension) extensionByType(SBZipUtils.ZIP_EXTENSION_PKCS7_STORE, 0);
      return result;
   }
   
   public final TElZipEntityCentralDirSignatureExtension getCentralDirectorySignature()
   {
      TElZipEntityCentralDirSignatureExtension result = null;
      result = (TElZipEntityCentralDirSignatureExtension) extensionByType(SBZipUtils.ZIP_EXTENSION_CDIR_SIGNATURE, 0);
      return result;
   }
   
   public final TElZipEntityExtendedTimestampExtension getExtendedTimestamp()
   {
      TElZipEntityExtendedTimestampExtension result = null;
      result = (TElZipEntityExtendedTimestampExtension) extensionByType(SBZipUtils.ZIP_EXTENSION_EXTENDED_TIMESTAMP, 0);
      return result;
   }
   
   public final TElZipEntityUIDAndGIDExtension getUIDAndGID()
   {
      TElZipEntityUIDAndGIDExtension result = null;
      result = (TElZipEntityUIDAndGIDExtension) extensionByType(SBZipUtils.ZIP_EXTENSION_UID_GID, 0);
      return result;
   }
   
   public final TElZipEntityUnix1Extension getUnix1()
   {
      TElZipEntityUnix1Extension result = null;
      result = (TElZipEntityUnix1Extension) extensionByType(SBZipUtils.ZIP_EXTENSION_UNIX1, 0);
      return result;
   }
   
   public final TElZipEntityUnix2Extension getUnix2()
   {
      TElZipEntityUnix2Extension result = null;
      result = (TElZipEntityUnix2Extension) extensionByType(SBZipUtils.ZIP_EXTENSION_UNIX2, 0);
      return result;
   }
   
   /**
    * Counts only file-signature records, so together with getSignatures a caller can loop
    * 0..count-1, because both number signatures among themselves rather than by list position.
    */
   public final int getSignatureCount()
   {
      int result = 0;
      int i = 0;
      int stop = 0;
      result = 0;
      for (i = 0, stop = FExtensions.getCount() - 1; i <= stop; i++)
      {
         if (getExtensions(i).getExtensionType() == SBZipUtils.ZIP_EXTENSION_FILE_SIGNATURE)
            result++;
      }
      return result;
   }
   
   public final TElZipEntitySignatureExtension getSignatures(int Index)
   {
      TElZipEntitySignatureExtension result = null;
      result = (TElZipEntitySignatureExtension) extensionByType(SBZipUtils.ZIP_EXTENSION_FILE_SIGNATURE, Index);
      return result;
   }
   
   public TElZipEntityExtensions()
   {
      super();
      FExtensions  = new ArrayList();
      FSize32Bit = false;
   }
   
   /**
    * Records are freed first, while the list is still there to walk, and the owner link is dropped
    * without freeing the owner.
    */
   public void Destroy()
   {
      clearExtensions();
      Object[] extensionsRef = new Object[]{FExtensions};
      SBUtils.freeAndNil(extensionsRef);
      FExtensions = (ArrayList) extensionsRef[0];
      FOwner = null;
      super.Destroy();
   }
   
   /**
    * A null Source fails the instanceof test and raises EElZipError. Each source record is
    * recreated by type through addExtension and then filled by its own assign, so this list gets
    * its own objects. The 32-bit size flag is copied last.
    */
   public void assign(TElZipEntityExtensions Source)
   {
      int i = 0;
      int j = 0;
      int stop = 0;
      if (!(Source instanceof TElZipEntityExtensions))
         throw new EElZipError("Invalid type cast");

      clearExtensions();
      for (i = 0, stop = Source.getExtensionCount() - 1; i <= stop; i++)
      {
         j = addExtension(Source.getExtensions(i).getExtensionType());
         getExtensions(j).assign(Source.getExtensions(i));
      }
      FSize32Bit = Source.getSize32Bit();
   }
   
   public void assignTo(TElZipEntityExtensions Dest)
   {
      Dest.assign(this);
   }
   
   /**
    * Earlier records are discarded first. Parsing stops quietly at a trailing piece shorter than a
    * header. It returns early, keeping the records already read, when a declared body is longer
    * than what is left. A type that repeats, other than file signatures, is loaded again into the
    * record addExtension already made for it.
    */
   public final void loadFromBuffer(byte[] Buffer, int Index, int Size)
   {
      int extIndex = 0;
      int extType = 0;
      int extSize = 0;
      clearExtensions();
      if (!FSize32Bit)
      {
      // For example, Size 10 holding a type, a length of 6 and six body bytes parses one record,
      // leaves Size at 0 and ends the loop.
      while (true)
      {
         if (Size >= 4);
         else
            break;
         extType = SBZipUtils.bufferToUINT16(Buffer, Index);
         extSize = SBZipUtils.bufferToUINT16(Buffer, Index + 2);
         // sizes are compared as unsigned values
         if (Integer.compareUnsigned(Size - 4, extSize) < 0)
            return;
         extIndex = addExtension(extType);
         getExtensions(extIndex).loadFromBuffer(Buffer, Index + 4, extSize);
         Size -= 4 + extSize;
         Index += 4 + extSize;
      }
      } /* if ! FSize32Bit */
      else
      {
         while (true)
         {
            if (Size >= 6);
            else
               break;
            extType = SBZipUtils.bufferToUINT16(Buffer, Index);
            // A 32-bit length with the high bit set comes back as a negative int, so the unsigned
            // compare below treats it as huge and stops parsing.
            extSize = SBZipUtils.bufferToUINT32(Buffer, Index + 2);
            // sizes are compared as unsigned values
            if (Integer.compareUnsigned(Size - 6, extSize) < 0)
               return;
            extIndex = addExtension(extType);
            getExtensions(extIndex).loadFromBuffer(Buffer, Index + 6, extSize);
            Size -= 6 + extSize;
            Index += 6 + extSize;
         }
      } /* if FSize32Bit */
   }
   
   /**
    * Size is in/out: on entry it is the room from Index on, and on return it is the bytes needed
    * (getBodySize). If the room is too small nothing is written and false is returned, so a caller
    * can call once just to learn the size. A record that fails to save raises EElZipError.
    */
   public final boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
   {
      boolean result = false;
      int SizeNeeded = 0;
      int i = 0;
      int stop = 0;
      int ExtSz = 0;
      SizeNeeded = getBodySize();
      if (Size[0] >= SizeNeeded)
      {
         for (i = 0, stop = getExtensionCount() - 1; i <= stop; i++)
         {
            ExtSz = getExtensions(i).getBodySize();
            SBZipUtils.uint16ToBuffer(Buffer, Index, getExtensions(i).getExtensionType());
            SBZipUtils.uint16ToBuffer(Buffer, Index + 2, ExtSz);
            int[] extSizeRef = new int[]{ExtSz};
            boolean saved = getExtensions(i).saveToBuffer(Buffer, Index + 4, extSizeRef);
            ExtSz = extSizeRef[0];
            if (!saved)
               throw new EElZipError("Internal error");
            // Advances by the length the record reported back plus the 4 header bytes.
            Index = Index+ExtSz + 4;
         }
         Size[0] = SizeNeeded;
         result = true;
      }
      else
      {
         result = false;
         Size[0] = SizeNeeded;
      }
      return result;
   }
   
   /**
    * Allocates exactly getBodySize bytes, the same amount saveToBuffer checks the room against.
    */
   public final byte[] save()
   {
      byte[] result = new byte[0];
      int Sz = 0;
      Sz = getBodySize();
      byte[][] resultRef = new byte[][]{result};
      SBUtils.setLength(resultRef, Sz);
      int[] sizeRef = new int[]{Sz};
      boolean saved = saveToBuffer(resultRef, 0, sizeRef);
      result = resultRef[0];
      Sz = sizeRef[0];
      if (!saved)
         throw new EElZipFatalError("Internal error");
      return result;
   }
   
   /**
    * Returns the index of an existing record of the same type instead of adding a second one. File
    * signatures are the exception and are always appended. New records come from
    * TElZipEntityExtension.createByType and get this list as their owner.
    */
   public final int addExtension(int ExtensionType)
   {
      int result = 0;
      int I = 0;
      int stop = 0;
      TElZipEntityExtension Ext = null;
      for (I = 0, stop = getExtensionCount() - 1; I <= stop; I++)
      {
         if (getExtensions(I).getExtensionType() == ExtensionType && ExtensionType != SBZipUtils.ZIP_EXTENSION_FILE_SIGNATURE)
         {
            result = I;
            return result;
         }
      }
      Ext = TElZipEntityExtension.createByType(TElZipEntityExtension.class, ExtensionType);
      Ext.setOwner(this);
      result = FExtensions.add(Ext);
      return result;
   }
   
   /**
    * Index is the zero-based occurrence among records of that type, not a list position, and it is
    * counted down on each match. For example, Index 1 skips the first match and returns the
    * second. Returns null when there are fewer matches.
    */
   public final TElZipEntityExtension extensionByType(int ExtensionType, int Index)
   {
      TElZipEntityExtension result = null;
      int I = 0;
      int stop = 0;
      for (I = 0, stop = getExtensionCount() - 1; I <= stop; I++)
      {
         if (getExtensions(I).getExtensionType() == ExtensionType)
         {
            if (Index == 0)
            {
               result = getExtensions(I);
               return result;
            }
            Index--;
         }
      }
      result = null;
      return result;
   }
   
   /**
    * Frees the record before removing its slot from the list.
    */
   public final void removeExtension(int Index)
   {
      TElZipEntityExtension Ext = null;
      Ext = (TElZipEntityExtension) FExtensions.getItem(Index);
      Object[] extRef = new Object[]{Ext};
      SBUtils.freeAndNil(extRef);
      Ext = (TElZipEntityExtension) extRef[0];
      FExtensions.removeAt(Index);
   }
   
   /**
    * Index picks the n-th record of the type as in extensionByType, and -1 removes every record of
    * that type. Nothing happens when no record matches.
    */
   public final void removeExtensionByType(int ExtensionType, int Index)
   {
      int I = 0;
      int stop = 0;
      for (I = 0, stop = getExtensionCount() - 1; I <= stop; I++)
      {
         if (getExtensions(I).getExtensionType() == ExtensionType)
         {
            if ((Index == 0) | (Index == -1))
            {
               removeExtension(I);
               if (Index == 0)
                  return;
               // the list has shrunk; stay on the same position
               I--;
               stop--;
            }
            else
               Index--;
         }
      }
   }
   
   /**
    * Frees each record and then empties the list. loadFromBuffer, assign and Destroy call it
    * before they refill or release the list.
    */
   public final void clearExtensions()
   {
      int I = 0;
      int stop = 0;
      for (I = 0, stop = getExtensionCount() - 1; I <= stop; I++)
      {
         ((TElZipEntityExtension) FExtensions.getItem(I)).Free();
      }
      FExtensions.clear();
   }
   
   public boolean getSize32Bit()
   {
      return FSize32Bit;
   }
   
   public void setSize32Bit(boolean Value)
   {
      FSize32Bit = Value;
   }
   
   public TElZipEntity getOwner()
   {
      return FOwner;
   }
   
   public void setOwner(TElZipEntity Value)
   {
      FOwner = Value;
   }
}
