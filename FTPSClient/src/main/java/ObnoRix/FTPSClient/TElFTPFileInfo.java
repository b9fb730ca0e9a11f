/*
 * Holds the details of one file entry as plain mutable fields: name, path, size, type code, date,
 * entry format and the raw listing text. Values arrive either one field at a time through the
 * setters or in bulk through one of two assign overloads. One overload copies another instance of
 * this class and the other copies a TSBFTPFileInfo record.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElFTPFileInfo extends TSBBaseObject
{
  protected String    FName;
  protected String    FPath;
  protected long      FSize;
  protected short     FFileType;
  protected Date      FFileDate = SBUtils.emptyDateTime();
  protected short     FEntryFormat;
  protected String    FRawData;
  
  /**
   * FPath is left null by the constructor, unlike FName and FRawData, which start as the empty
   * string; FFileDate keeps its field initializer.
   */
  public TElFTPFileInfo()
  {
    super();
    FFileType = 0;
    FName = SBStrUtils.EmptyString;
    FSize = 0;
    FEntryFormat = 0;
    FRawData = SBStrUtils.EmptyString;
  }

  /**
   * Copies every field, including the path; the Date is copied by reference, so both objects share
   * one Date instance afterwards.
   */
  public final void assign(TElFTPFileInfo Source)
  {
    FName = Source.getName();
    FPath = Source.getPath();
    FSize = Source.getSize();
    FFileType = Source.getFileType();
    FFileDate = Source.getFileDate();
    FEntryFormat = Source.FEntryFormat;
    FRawData = Source.FRawData;
  }

  /**
   * Reads from a deep copy of the record rather than from info itself, and leaves FPath unchanged,
   * unlike the other assign overload.
   */
  public final void assign(TSBFTPFileInfo info)
  {
    TSBFTPFileInfo Source = new TSBFTPFileInfo();
    info.fpcDeepCopy(Source);
    
    FName = Source.FileName;
    FSize = Source.FileSize;
    FFileType = Source.FileType;
    FFileDate = Source.FileDate;
    FEntryFormat = Source.EntryFormat;
    FRawData = Source.RawData;
  }


  public Date getFileDate()
  {
    Date result = null;
    result = FFileDate;	
    return result;
  }


  public void setFileDate(Date value)
  {
    FFileDate = value;
  }


  public short getFileType()
  {
    short result = 0;
    result = FFileType;	
    return result;
  }


  public void setFileType(short value)
  {
    FFileType = value;
  }


  public String getName()
  {
    String result = "";
    result = FName;	
    return result;
  }


  public void setName(String value)
  {
    FName = value;
  }


  public String getPath()
  {
    String result = "";
    result = FPath;	
    return result;
  }

 
  public void setPath(String value)
  {
    FPath = value;
  }


  public long getSize()
  {
    long result = 0;
    result = FSize;	
    return result;
  }


  public void setSize(long value)
  {
    FSize = value;
  }


  public short getEntryFormat()
  {
    short result = 0;
    result = FEntryFormat;	
    return result;
  }


  public void setEntryFormat(short value)
  {
    FEntryFormat = value;
  }


  public String getRawData()
  {
    String result = "";
    result = FRawData;	
    return result;
  }


  public void setRawData(String value)
  {
    FRawData = value;
  }
  
}
