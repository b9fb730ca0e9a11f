/*
 * Reads and writes a signer's certificate record in a binary Office signature stream. The fixed
 * header comes first: the two name lengths, the expiry and signing times, the hash algorithm id,
 * the signature and certificate byte counts, a zero version word, the serial and issuer-blob byte
 * counts, and a zero reserved word. Two name strings follow, then the four byte blocks in
 * signature, certificate, serial, issuer-blob order. loadFromStream sizes its arrays from the
 * header counts before filling them, and saveToStream derives every count from the current field
 * values.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeCertificateInfo extends TElOfficeBinaryObject
{

  /**
   * Setters for the byte blocks go through SBUtils.cloneArray, unlike the name setters, which
   * store the given reference.
   */
  public final void setSignature(byte[] Value)
  {
    FSignature = SBUtils.cloneArray(Value);
  }

  public final void setEncodedCertificate(byte[] Value)
  {
    FEncodedCertificate = SBUtils.cloneArray(Value);
  }

  public final void setSerialNumber(byte[] Value)
  {
    FSerialNumber = SBUtils.cloneArray(Value);
  }

  public final void setIssuerBlob(byte[] Value)
  {
    FIssuerBlob = SBUtils.cloneArray(Value);
  }

  /**
   * Both times are kept in memory as produced by swapTimeEncoding, which is applied on every read
   * and again on every write.
   */
  long FExpireTime;
  long FSignTime;
  int FAlgIDHash;
  String FSignerName;
  String FIssuerName;
  byte [] FSignature;
  byte [] FEncodedCertificate;
  byte [] FSerialNumber;
  byte [] FIssuerBlob;

  @Override
  public void loadFromStream(TElStream Stream)
  {
    int SignerLength, IssuerLength;
    byte[][] Ref;

    if (Stream != null)
    {
      // The two name lengths are held back and checked only after the strings themselves are read.
      SignerLength = readInt32(Stream);
      IssuerLength = readInt32(Stream);
      FExpireTime = SBOfficeBinaryCore.swapTimeEncoding(readInt64(Stream));
      FSignTime = SBOfficeBinaryCore.swapTimeEncoding(readInt64(Stream));
      FAlgIDHash = readInt32(Stream);
      Ref = new byte[][] { FSignature };
      SBUtils.setLength(Ref, readUInt32(Stream));
      FSignature = Ref[0];
      Ref = new byte[][] { FEncodedCertificate };
      SBUtils.setLength(Ref, readUInt32(Stream));
      FEncodedCertificate = Ref[0];

      // The first zero word acts as a version check; any other value stops loading before the
      // names and byte blocks are read.
      if (readUInt32(Stream) != 0)
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CERTIFICATE_INFO_VERSION, "Invalid CertificateInfo version");

      Ref = new byte[][] { FSerialNumber };
      SBUtils.setLength(Ref, readUInt32(Stream));
      FSerialNumber = Ref[0];
      Ref = new byte[][] { FIssuerBlob };
      SBUtils.setLength(Ref, readUInt32(Stream));
      FIssuerBlob = Ref[0];

      if (readUInt32(Stream) != 0)
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_RESERVED_VALUE, "Invalid reserved value");

      FSignerName = readUnicodeStringPtr(Stream);
      // The length from the header is compared with the string's character count: a header value
      // of 3 with the name abc passes, but with ab it throws. A null name counts as 0.
      if (((FSignerName == null) ? 0 : FSignerName.length()) != SignerLength)
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CERTIFICATE_INFO_SIGNER_NAME_LENGTH, "Invalid CertificateInfo signer name length");

      FIssuerName = readUnicodeStringPtr(Stream);
      if (((FIssuerName == null) ? 0 : FIssuerName.length()) != IssuerLength)
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CERTIFICATE_INFO_ISSUER_NAME_LENGTH, "Invalid CertificateInfo issuer name length");

      if (FSignature.length != Stream.read(FSignature, 0, (FSignature != null) ? FSignature.length : 0))
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");

      // The signature is stored reversed in the stream. Reversing here gives the in-memory order,
      // and saveToStream reverses again, so a load followed by a save writes the same bytes.
      FSignature = SBOfficeBinaryCore.reverseBuffer(FSignature);

      if (FEncodedCertificate.length != Stream.read(FEncodedCertificate, 0, (FEncodedCertificate != null) ? FEncodedCertificate.length : 0))
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");

      if (FSerialNumber.length != Stream.read(FSerialNumber, 0, (FSerialNumber != null) ? FSerialNumber.length : 0))
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");

      if (FIssuerBlob.length != Stream.read(FIssuerBlob, 0, (FIssuerBlob != null) ? FIssuerBlob.length : 0))
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");

    } else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");

  }

  @Override
  public void saveToStream(TElStream Stream)
  {
    byte[] Buf;

    if (Stream != null)
    {
      // Name lengths are taken from the strings at save time, which is what loadFromStream later
      // checks against the names it reads.
      getBytes32(Stream, (FSignerName == null) ? 0 : FSignerName.length());
      getBytes32(Stream, (FIssuerName == null) ? 0 : FIssuerName.length());
      writeInt64(Stream, SBOfficeBinaryCore.swapTimeEncoding(FExpireTime));
      writeInt64(Stream, SBOfficeBinaryCore.swapTimeEncoding(FSignTime));
      writeInt32(Stream, FAlgIDHash);
      getBytes32(Stream, (FSignature != null) ? FSignature.length : 0);
      getBytes32(Stream, (FEncodedCertificate != null) ? FEncodedCertificate.length : 0);
      // Version and reserved words are always written as zero, the only values loadFromStream
      // accepts.
      getBytes32(Stream, 0x00000000);
      getBytes32(Stream, (FSerialNumber != null) ? FSerialNumber.length : 0);
      getBytes32(Stream, (FIssuerBlob != null) ? FIssuerBlob.length : 0);
      getBytes32(Stream, 0x00000000);
      writeUnicodeStringPtr(Stream, FSignerName);
      writeUnicodeStringPtr(Stream, FIssuerName);

      // The reversed signature goes into Buf, which the finally block releases even when a write
      // throws.
      Buf = SBOfficeBinaryCore.reverseBuffer(FSignature);
      try
      {
        Stream.write(Buf, 0, (Buf != null) ? Buf.length : 0);
        Stream.write(FEncodedCertificate, 0, (FEncodedCertificate != null) ? FEncodedCertificate.length : 0);
        Stream.write(FSerialNumber, 0, (FSerialNumber != null) ? FSerialNumber.length : 0);
        Stream.write(FIssuerBlob, 0, (FIssuerBlob != null) ? FIssuerBlob.length : 0);
      } finally {
        byte[][] Ref = new byte[][] { Buf };
        SBUtils.releaseArray(Ref);
        Buf = Ref[0];
      }


    } else
      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");

  }

  /**
   * Starts with empty names and empty byte blocks, so a save before any load writes zero counts
   * and no payload.
   */
  public TElOfficeCertificateInfo()
  {
    super();
    FSignerName = "";
    FIssuerName = "";
    FSignature = new byte[0];
    FEncodedCertificate = new byte[0];
    FIssuerBlob = new byte[0];
    FSerialNumber = new byte[0];
    FAlgIDHash = 0x00000000;
  }

  @Override
  public void Destroy()
  {
    // Each string and array is passed to SBUtils through a one-element holder, and the holder's
    // result is written back before the base class is torn down.
    String[] StrRef = new String[] { FSignerName };
    SBUtils.releaseString(StrRef);
    FSignerName = StrRef[0];
    StrRef = new String[] { FIssuerName };
    SBUtils.releaseString(StrRef);
    FIssuerName = StrRef[0];
    byte[][] Ref = new byte[][] { FSignature };
    SBUtils.releaseArray(Ref);
    FSignature = Ref[0];
    Ref = new byte[][] { FEncodedCertificate };
    SBUtils.releaseArray(Ref);
    FEncodedCertificate = Ref[0];
    Ref = new byte[][] { FIssuerBlob };
    SBUtils.releaseArray(Ref);
    FIssuerBlob = Ref[0];
    Ref = new byte[][] { FSerialNumber };
    SBUtils.releaseArray(Ref);
    FSerialNumber = Ref[0];
    super.Destroy();
  }

  public long getExpireTime()
  {
    long result;
    result = FExpireTime;
    return result;
  }

  public void setExpireTime(long Value)
  {
    FExpireTime = Value;
  }

  public long getSignTime()
  {
    long result;
    result = FSignTime;
    return result;
  }

  public void setSignTime(long Value)
  {
    FSignTime = Value;
  }

  public int getAlgIDHash()
  {
    int result;
    result = FAlgIDHash;
    return result;
  }

  public void setAlgIDHash(int Value)
  {
    FAlgIDHash = Value;
  }

  public String getSignerName()
  {
    String result;
    result = FSignerName;
    return result;
  }

  public void setSignerName(String Value)
  {
    FSignerName = Value;
  }

  public String getIssuerName()
  {
    String result;
    result = FIssuerName;
    return result;
  }

  public void setIssuerName(String Value)
  {
    FIssuerName = Value;
  }

  public byte[] getSignature()
  {
    byte[] result;
    result = FSignature;
    return result;
  }

  public byte[] getEncodedCertificate()
  {
    byte[] result;
    result = FEncodedCertificate;
    return result;
  }

  public byte[] getSerialNumber()
  {
    byte[] result;
    result = FSerialNumber;
    return result;
  }

  public byte[] getIssuerBlob()
  {
    byte[] result;
    result = FIssuerBlob;
    return result;
  }

}
