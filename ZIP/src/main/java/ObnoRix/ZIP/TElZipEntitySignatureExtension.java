/*
 * Models a file-signature extra-field record: a format version, a hash algorithm code, a
 * certificate identifier built from issuer name and serial number, and the signature bytes.
 * loadFromBuffer parses a version-1 body and raises EElZipError on any length that does not fit.
 * saveToBuffer builds the identifier from the stored issuer and serial in a temporary array, then
 * writes all fields. getBodySize gives the length the owning TElZipEntityExtensions reserves for
 * the record.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

public class TElZipEntitySignatureExtension extends TElZipEntityExtension
{
   /**
    * Only version 1 is accepted by loadFromBuffer, and with no setter it changes only through
    * loading or assign.
    */
   protected int FVersion;
   protected int FHashAlgorithm;
   protected byte[] FIssuerName;
   protected byte[] FSerialNumber;
   protected byte[] FSignature;
   
   /**
    * There are 24 fixed bytes: version, hash algorithm and identifier length (2 each), the
    * identifier's four 4-byte fields, and the 2-byte signature length. For example, issuer 10,
    * serial 4 and signature 20 bytes give 24+10+4+20 = 58.
    */
   public int getBodySize()
   {
      int result = 0;
      result = 24 + SBUtils.getArraySize(FIssuerName) + SBUtils.getArraySize(FSerialNumber) + SBUtils.getArraySize(FSignature);
      return result;
   }
   
   /**
    * Starts as version 1 with empty issuer, serial and signature, so getBodySize is 24 until they
    * are set.
    */
   public TElZipEntitySignatureExtension()
   {
      super();
      super.FExtensionType = SBZipUtils.ZIP_EXTENSION_FILE_SIGNATURE;
      FVersion = 1;
      FHashAlgorithm = 32772;
      FIssuerName = SBUtils.emptyArray();
      FSerialNumber = SBUtils.emptyArray();
      FSignature = SBUtils.emptyArray();
   }
   
   public void Destroy()
   {
      byte[][] issuerNameRef = new byte[][]{FIssuerName};
      SBUtils.releaseArray(issuerNameRef);
      FIssuerName = issuerNameRef[0];
      byte[][] serialNumberRef = new byte[][]{FSerialNumber};
      SBUtils.releaseArray(serialNumberRef);
      FSerialNumber = serialNumberRef[0];
      byte[][] signatureRef = new byte[][]{FSignature};
      SBUtils.releaseArray(signatureRef);
      FSignature = signatureRef[0];
      super.Destroy();
   }
   
   /**
    * Base fields are copied before the type check runs. The byte arrays are cloned, so later
    * changes to Source do not reach this record.
    */
   public void assign(TElZipEntityExtension Source)
   {
      super.assign(Source);
      if (!(Source instanceof TElZipEntitySignatureExtension))
         throw new EElZipError("Invalid type cast");

      FVersion = ((TElZipEntitySignatureExtension)Source).getVersion();
      FHashAlgorithm = ((TElZipEntitySignatureExtension)Source).getHashAlgorithm();
      FIssuerName = SBUtils.cloneArray(((TElZipEntitySignatureExtension)Source).getIssuerName());
      FSerialNumber = SBUtils.cloneArray(((TElZipEntitySignatureExtension)Source).getSerialNumber());
      FSignature = SBUtils.cloneArray(((TElZipEntitySignatureExtension)Source).getSignature());
   }
   
   /**
    * Size is the body length given by the caller. A body shorter than 8 bytes, a version other
    * than 1, or any length that does not fit what remains raises EElZipError. The signature length
    * must use up exactly the rest of the body, so trailing bytes are rejected as well.
    */
   public void loadFromBuffer(byte[] Buffer, int Index, int Size)
   {
      int IdSz = 0;
      int Sz = 0;
      int Sz2 = 0;
      if (Size >= 8)
      {
         FVersion = SBZipUtils.bufferToUINT16(Buffer, Index);
         Index += 2;
         Size -= 2;
         if (FVersion == 1)
         {
            FHashAlgorithm = SBZipUtils.bufferToUINT16(Buffer, Index);
            Index += 2;
            Size -= 2;
            IdSz = SBZipUtils.bufferToUINT16(Buffer, Index);
            Index += 2;
            Size -= 2;
            // The identifier length must cover at least its first three 4-byte fields and must fit
            // in what remains.
            if ((IdSz >= 12) && (IdSz <= Size))
            {
               // The first two 4-byte words of the identifier must be equal, and saveToBuffer
               // writes the identifier length into both.
               Sz = SBZipUtils.bufferToUINT32(Buffer, Index);
               Sz2 = SBZipUtils.bufferToUINT32(Buffer, Index+ 4);
               Index += 8;
               Size -= 8;
               if ((Sz == Sz2) && (Sz <= Size + 4))
               {
                  Sz = SBZipUtils.bufferToUINT32(Buffer, Index);
                  Index += 4;
                  Size -= 4;
                  // sizes are compared as unsigned values
                  if (Integer.compareUnsigned(Sz, Size) > 0)
                     throw new EElZipError("Extensions parsing error");
                  byte[][] issuerNameRef = new byte[][]{FIssuerName};
                  SBUtils.setLength(issuerNameRef, Sz);
                  FIssuerName = issuerNameRef[0];
                  SBUtils.sbMove(Buffer, Index, FIssuerName, 0, Sz);
                  Index = Index+Sz;
                  Size -= Sz;
                  Sz = SBZipUtils.bufferToUINT32(Buffer, Index);
                  Index += 4;
                  Size -= 4;
                  if (Integer.compareUnsigned(Sz, Size) <= 0)
                  {
                     byte[][] serialNumberRef = new byte[][]{FSerialNumber};
                     SBUtils.setLength(serialNumberRef, Sz);
                     FSerialNumber = serialNumberRef[0];
                     SBUtils.sbMove(Buffer, Index, FSerialNumber, 0, Sz);
                     Index = Index+Sz;
                     Size -= Sz;
                     if (Sz2 - 4 == SBUtils.getArraySize(FIssuerName) + 8 + SBUtils.getArraySize(FSerialNumber))
                     {
                        if (Size >= 2)
                        {
                           Sz = SBZipUtils.bufferToUINT16(Buffer, Index);
                           // For example, a 20-byte signature needs Size 22 here: the 2-byte
                           // length plus the bytes.
                           if (Sz + 2 == Size)
                           {
                              byte[][] signatureRef = new byte[][]{FSignature};
                              SBUtils.setLength(signatureRef, Sz);
                              FSignature = signatureRef[0];
                              // A zero-length signature skips the copy and leaves an empty array.
                              if (Sz > 0)
                                 SBUtils.sbMove(Buffer, Index+2, FSignature, 0, Sz);
                           }
                           else
                              throw new EElZipError("Extensions parsing error");
                        }
                        else
                           throw new EElZipError("Extensions parsing error");
                     }
                     else
                        throw new EElZipError("Extensions parsing error");
                  }
                  else
                     throw new EElZipError("Extensions parsing error");
               }
               else
                  throw new EElZipError("Extensions parsing error");
            }
            else
               throw new EElZipError("Extensions parsing error");
         }
         else
            throw new EElZipError("Extensions parsing error");
      }
      else
         throw new EElZipError("Extensions parsing error");
   }
   
   /**
    * Size is in/out as in the list's saveToBuffer: it always comes back as getBodySize, and false
    * means nothing was written because the room was too small.
    */
   public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
   {
      byte[] CertId = new byte[0];
      boolean result = false;
      if (getBodySize() <= Size[0])
      {
         //generate Certificate Id
         byte[][] certIdRef = new byte[][]{CertId};
         // Identifier layout: a 4-byte tag and a 4-byte size, both set to the identifier's own
         // length, then issuer length and bytes, then serial length and bytes.
         SBUtils.setLength(certIdRef, 16 + SBUtils.getArraySize(FIssuerName) + SBUtils.getArraySize(FSerialNumber));
         CertId = certIdRef[0];
         //Tag
         SBZipUtils.uint32ToBuffer(certIdRef, 0, SBUtils.getArraySize(CertId));
         CertId = certIdRef[0];
         //Size
         SBZipUtils.uint32ToBuffer(certIdRef, 4, SBUtils.getArraySize(CertId));
         CertId = certIdRef[0];
         //Issuer name
         SBZipUtils.uint32ToBuffer(certIdRef, 8, SBUtils.getArraySize(FIssuerName));
         CertId = certIdRef[0];
         SBUtils.sbMove(FIssuerName, 0, CertId, 12, SBUtils.getArraySize(FIssuerName));
         //Serial number
         SBZipUtils.uint32ToBuffer(certIdRef, 12 + SBUtils.getArraySize(FIssuerName), SBUtils.getArraySize(FSerialNumber));
         CertId = certIdRef[0];
         SBUtils.sbMove(FSerialNumber, 0, CertId, 16 + SBUtils.getArraySize(FIssuerName), SBUtils.getArraySize(FSerialNumber));
         //copy extension fields
         SBZipUtils.uint16ToBuffer(Buffer, Index, FVersion);
         SBZipUtils.uint16ToBuffer(Buffer, Index + 2, FHashAlgorithm);
         SBZipUtils.uint16ToBuffer(Buffer, Index + 4, SBUtils.getArraySize(CertId));
         SBUtils.sbMove(CertId, 0, Buffer[0], Index + 6, SBUtils.getArraySize(CertId));
         SBZipUtils.uint16ToBuffer(Buffer, Index + 6 + SBUtils.getArraySize(CertId), SBUtils.getArraySize(FSignature));
         SBUtils.sbMove(FSignature, 0, Buffer[0], Index + 8 + SBUtils.getArraySize(CertId), SBUtils.getArraySize(FSignature));
         //release memory
         certIdRef[0] = CertId;
         SBUtils.releaseArray(certIdRef);
         CertId = certIdRef[0];
         result = true;
         Size[0] = getBodySize();
      }
      else
      {
         result = false;
         Size[0] = getBodySize();
      }
      return result;
   }
   
   public int getVersion()
   {
      return FVersion;
   }
   
   public int getHashAlgorithm()
   {
      return FHashAlgorithm;
   }
   
   public void setHashAlgorithm(int Value)
   {
      FHashAlgorithm = Value;
   }
   
   public byte[] getIssuerName()
   {
      return FIssuerName;
   }
   
   /**
    * Stores the caller's array itself rather than a copy, as the serial-number and signature
    * setters also do. getBodySize and saveToBuffer read whatever the array holds when they run.
    */
   public void setIssuerName(byte[] Value)
   {
      FIssuerName = Value;
   }
   
   public byte[] getSerialNumber()
   {
      return FSerialNumber;
   }
   
   public void setSerialNumber(byte[] Value)
   {
      FSerialNumber = Value;
   }
   
   /**
    * Returns the internal array, not a copy.
    */
   public byte[] getSignature()
   {
      return FSignature;
   }
   
   public void setSignature(byte[] Value)
   {
      FSignature = Value;
   }
}
