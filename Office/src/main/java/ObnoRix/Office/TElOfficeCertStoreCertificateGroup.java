/*
 * Reads and writes one certificate entry of an Office certificate store held as a binary stream.
 * Each entry is three 32-bit words (id, encoding and byte length) followed by that many data
 * bytes. Loading scans forward to the first entry with id 0x20, and saving emits exactly one such
 * entry from the stored encoding and data.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeCertStoreCertificateGroup extends TElOfficeBinaryObject
{

  public final void setCertificateData(byte[] Value)
  {
    FCertificateData = SBUtils.cloneArray(Value);
  }

  byte [] FCertificateData;
  int FEncodingType;

  @Override
  public void loadFromStream(TElStream Stream)
  {
    long Pos;
    int Id, Encoding, Len;

    if (Stream != null)
    {
      Pos = Stream.getPosition();
      Id = readUInt32(Stream);
      Encoding = readUInt32(Stream);
      Len = readUInt32(Stream);

      // skip entries until a certificate entry (0x20) or the terminator (0)
      while ((Id != 32) && (Id != 0))
      {
          // Len is widened as unsigned, so a length word above 0x7FFFFFFF still moves the position
          // forward rather than backward.
          Stream.setPosition(((long)(Len & 0xffffffffL) + Stream.getPosition()));

          Pos = Stream.getPosition();
          Id = readUInt32(Stream);
          Encoding = readUInt32(Stream);
          Len = readUInt32(Stream);
      }


      // Id 0 marks the end. Rewinding to Pos leaves that terminator header unread for the caller,
      // and the previous data and encoding stay unchanged.
      if (Id != 0) {
        FEncodingType = Encoding;
        byte[][] Ref = new byte[][] { FCertificateData };
        SBUtils.setLength(Ref, Len);
        FCertificateData = Ref[0];

        // A short read, for example 7 bytes when Len is 10, throws instead of keeping a partly
        // filled buffer.
        if (FCertificateData.length != Stream.read(FCertificateData, 0, (FCertificateData != null) ? FCertificateData.length : 0))
          throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
      } else
        Stream.setPosition(Pos);

    } else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
  }

  @Override
  public void saveToStream(TElStream Stream)
  {
    if (Stream != null) {
      getBytes32(Stream, 0x00000020);
      getBytes32(Stream, FEncodingType);

      getBytes32(Stream, (FCertificateData != null) ? FCertificateData.length : 0);
      Stream.write(FCertificateData, 0, (FCertificateData != null) ? FCertificateData.length : 0);
    } else
      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");

  }

  public TElOfficeCertStoreCertificateGroup() {
    super();
    FCertificateData = new byte[0];
    FEncodingType = 0;
  }

  @Override
  public void Destroy()
  {
    byte[][] Ref = new byte[][] { FCertificateData };
    SBUtils.releaseArray(Ref);
    FCertificateData = Ref[0];
    super.Destroy();
  }

  /**
   * Returns the stored array itself, so changes made through it change what saveToStream writes.
   */
  public byte[] getCertificateData()
  {
    byte[] result;
    result = FCertificateData;
    return result;
  }

  public int getEncodingType()
  {
    int result;
    result = FEncodingType;
    return result;
  }

  public void setEncodingType(int Value)
  {
    FEncodingType = Value;
  }

}
