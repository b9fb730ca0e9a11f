/*
 * Holds the salt, encrypted verifier and encrypted verifier hash used to check a password, plus a
 * stated hash size. loadFromStream reads a 32-bit salt size that must be 16, the 16-byte salt, a
 * fixed 16-byte encrypted verifier, the 32-bit hash size and then the hash bytes. It raises a read
 * error at the first short read or bad value. How many hash bytes are read depends on whether
 * setExpectedEncryptedVerifierHashSize was called beforehand; otherwise the hash takes the rest of
 * the stream. saveToStream writes the same sequence from whatever arrays are held.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionVerifier extends TElOfficeBinaryObject
{
  /**
   * The setters store the results of SBUtils.cloneArray, while the getters return the stored
   * arrays themselves.
   */
  byte[] FSalt;
  byte[] FEncryptedVerifier;
  byte[] FEncryptedVerifierHash;
  int FVerifierHashSize;
  /**
   * A value of zero or less means the hash length is taken from the bytes left in the stream; this
   * value is not serialized.
   */
  int FExpectedEncryptedVerifierHashSize;

public final void  setSalt(byte[] Value)
{
    FSalt = SBUtils.cloneArray(Value);
}

public final void  setEncryptedVerifier(byte[] Value)
{
    FEncryptedVerifier = SBUtils.cloneArray(Value);
}

public final void  setEncryptedVerifierHash(byte[] Value)
{
    FEncryptedVerifierHash = SBUtils.cloneArray(Value);
}

 public TElOfficeEncryptionVerifier()
  {
    // Each byte array field goes through a one-element cell so SBUtils.setLength can replace it,
    // and is then read back; all three start with length 0.
    byte[][] val1 = new byte[1][];
    system.fpc_initialize_array_dynarr(val1, 0);
    byte[][] cellval1 =  val1;
    cellval1[0] = FSalt;
    SBUtils.setLength(cellval1,0);
    FSalt = cellval1[0];
    byte[][] val2 = new byte[1][];
    system.fpc_initialize_array_dynarr(val2, 0);
    byte[][] cellval2 =  val2;
    cellval2[0] = FEncryptedVerifier;
    SBUtils.setLength(cellval2,0);
    FEncryptedVerifier = cellval2[0];
    byte[][] val3 = new byte[1][];
    system.fpc_initialize_array_dynarr(val3, 0);
    byte[][] cellval3 =  val3;
    cellval3[0] = FEncryptedVerifierHash;
    SBUtils.setLength(cellval3,0);
    FEncryptedVerifierHash = cellval3[0];
    FVerifierHashSize = 0;
    FExpectedEncryptedVerifierHashSize = 0;
  }
  
  public void Destroy() 
  {
    byte[][] val4 = new byte[1][];
    system.fpc_initialize_array_dynarr(val4, 0);
    byte[][] cellval4 =  val4;    
    cellval4[0] = FSalt;
    SBUtils.releaseArray(cellval4);
    FSalt = cellval4[0];
    byte[][] val5 = new byte[1][];
    system.fpc_initialize_array_dynarr(val5, 0);
    byte[][] cellval5 =  val5;  
    cellval5[0] = FEncryptedVerifier;
    SBUtils.releaseArray(cellval5);
    FEncryptedVerifier = cellval5[0];
    byte[][] val6 = new byte[1][];
    system.fpc_initialize_array_dynarr(val6, 0);
    byte[][] cellval6 =  val6;  
    cellval6[0] = FEncryptedVerifierHash;
    SBUtils.releaseArray (cellval6);
    FEncryptedVerifierHash = cellval6[0];
    super.Destroy();
  }
  
  public void loadFromStream(TElStream Stream) 
  {
    int SaltSize = 0;
    int Size = 0;
    
    if (Stream != null) 
    {
      SaltSize = readUInt32(Stream);
      if (SaltSize == 16)
      {
  
        byte[][] val7 = new byte[1][];
        system.fpc_initialize_array_dynarr(val7, 0);
        byte[][] cellval7 =  val7;
        cellval7[0] = FSalt;
        SBUtils.setLength(cellval7, SaltSize);
        FSalt = cellval7[0];
        // Masking widens the size to long for comparison with the count Stream.read returns; with
        // the size fixed at 16 this is a plain 16-byte check.
        if ((SaltSize & 0xffffffffL)==Stream.read(FSalt, 0, SaltSize))     
        {
          byte[][] val8 = new byte[1][];
          system.fpc_initialize_array_dynarr(val8, 0);
          byte[][] cellval8 =  val8;
          cellval8[0] = FEncryptedVerifier;
          SBUtils.setLength(cellval8, 16);
          FEncryptedVerifier = cellval8[0];
              if (Stream.read(FEncryptedVerifier, 0, 16) == 16)
              {  
                // The stored hash size is only recorded; it does not decide how many hash bytes
                // are read.
                FVerifierHashSize = readUInt32(Stream);
                Size = FExpectedEncryptedVerifierHashSize;
                // without an expected size the hash takes the rest of the stream
                if (Size <= 0) 
                {
                  // For example, a 100-byte stream positioned at 40 leaves 60 bytes for the hash.
                  Size = (int)(Stream.getLength() - Stream.getPosition());
                }
                
                byte[][] val9 = new byte[1][];
                system.fpc_initialize_array_dynarr(val9, 0);
                byte[][] cellval9 =  val9;
                cellval9[0] = FEncryptedVerifierHash;
                SBUtils.setLength(cellval9, Size);
                FEncryptedVerifierHash = cellval9[0];
                if (Stream.read(FEncryptedVerifierHash, 0, (FEncryptedVerifierHash==null)?(0):(FEncryptedVerifierHash.length)) != ((FEncryptedVerifierHash==null)?(0):(FEncryptedVerifierHash.length))) 
                  throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
              }
              else 
                throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
        }
        else 
          throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
      }
      else
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_BIN_ENCRYPTION_VERIFIER_SALT_SIZE, "Invalid EncryptionVerifier salt size");
    }
    else
    {
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }
  }
  
  public void saveToStream(TElStream Stream) 
  {
    if (Stream != null) 
    {
      // The salt length comes from the array, but loadFromStream accepts only 16, so a salt of any
      // other length produces output this class cannot read back. Likewise, the encrypted verifier
      // must hold exactly 16 bytes to reload.
      getBytes32(Stream,(FSalt == null)?(0):(FSalt.length)); 
      Stream.write(FSalt, 0, (FSalt == null)?(0):(FSalt.length));                         
      Stream.write(FEncryptedVerifier, 0, (FEncryptedVerifier == null)?(0):(FEncryptedVerifier.length));
      getBytes32(Stream,FVerifierHashSize);
      // When the reading side has no expected hash size, the hash is read up to the end of the
      // stream, so a round trip needs the verifier to be the last item written.
      Stream.write(FEncryptedVerifierHash, 0, (FEncryptedVerifierHash == null) ? (0):(FEncryptedVerifierHash.length));
    }
    else 
        throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }
  public byte[]  getSalt()
  { 
    return FSalt;
  }
  
  public byte[]  getEncryptedVerifier()
  { 
    return FEncryptedVerifier;
  }
  
  public int  getVerifierHashSize()
  {  
    return FVerifierHashSize;
  }

  public void setVerifierHashSize(int Value)
  {
    FVerifierHashSize = Value;
  };
  public byte[] getEncryptedVerifierHash()
  {    
    return FEncryptedVerifierHash;
  }

  public int getExpectedEncryptedVerifierHashSize()
  {  
    return FExpectedEncryptedVerifierHashSize;
  }
  
  public void setExpectedEncryptedVerifierHashSize(int Value)
  {
    FExpectedEncryptedVerifierHashSize = Value;
  }

}
