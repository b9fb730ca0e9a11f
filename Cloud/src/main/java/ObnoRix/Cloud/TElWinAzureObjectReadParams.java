/*
 * Holds the inputs for reading a stored object: the base container, name, optional signature and
 * headers, plus an access condition with its date, ETag and sequence number, and a metadata list.
 * It also carries five object-property strings. The condition inputs and metadata are fixed by the
 * constructors and only read back, while the five Obj properties are the only members with setters
 * and can change afterwards. The constructors that take conditions start those properties as empty
 * strings. The shorter ones leave every field declared here at Java defaults, which is null for
 * objects and 0 for the sequence number.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

import java.util.Date;

class TElWinAzureObjectReadParams extends TElWinAzureBaseParams
{
  protected TSBWinAzureObjectAccessCondition FCondition;
  protected Date FDateTime;
  protected String FETag;
  /**
   * Kept as a long, so the full 64-bit value given to the constructor is preserved. It is 0 when a
   * short constructor is used.
   */
  protected long FSeqNum;
  protected TElStringList FMetadata;
  protected String FObjContentType;
  protected String FObjContentEncoding;
  protected String FObjContentLanguage;
  protected String FObjContentMD5;
  protected String FObjETag;

  public TSBWinAzureObjectAccessCondition getCondition()
  {
    TSBWinAzureObjectAccessCondition result = TSBWinAzureObjectAccessCondition.msoaNone;
    result = FCondition;
    return result;
  }

  public Date getDateTime()
  {
    Date result = null;
    result = FDateTime;
    return result;
  }

  public String getETag()
  {
    String result = "";
    result = FETag;
    return result;
  }

  public long getSeqNum()
  {
    long result = 0L;
    result = FSeqNum;
    return result;
  }

  public TElStringList getMetadata()
  {
    TElStringList result = null;
    result = FMetadata;
    return result;
  }

  public String getObjContentType()
  {
    String result = "";
    result = FObjContentType;
    return result;
  }

  public void setObjContentType(String Value)
  {
    FObjContentType = Value;
  }

  public String getObjContentEncoding()
  {
    String result = "";
    result = FObjContentEncoding;
    return result;
  }

  public void setObjContentEncoding(String Value)
  {
    FObjContentEncoding = Value;
  }

  public String getObjContentLanguage()
  {
    String result = "";
    result = FObjContentLanguage;
    return result;
  }

  public void setObjContentLanguage(String Value)
  {
    FObjContentLanguage = Value;
  }

  public String getObjContentMD5()
  {
    String result = "";
    result = FObjContentMD5;
    return result;
  }

  public void setObjContentMD5(String Value)
  {
    FObjContentMD5 = Value;
  }

  public String getObjETag()
  {
    String result = "";
    result = FObjETag;
    return result;
  }

  public void setObjETag(String Value)
  {
    FObjETag = Value;
  }

  public TElWinAzureObjectReadParams(String ContainerName, String Name, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Headers, TElStringList Metadata)
  {
    super(ContainerName, Name, Headers);
    FCondition = Condition;
    FDateTime = DateTime;
    FETag = ETag;
    FSeqNum = SeqNum;
    // Keeps the caller's list reference, so later changes to that list remain visible through
    // getMetadata.
    FMetadata = Metadata;
    // Starting these at empty strings makes their getters return "" rather than null until a
    // setter runs. The shorter constructors skip this step.
    FObjContentType = "";
    FObjContentEncoding = "";
    FObjContentLanguage = "";
    FObjContentMD5 = "";
    FObjETag = "";
  }

  public TElWinAzureObjectReadParams(String ContainerName, String Name, String SharedAccessSignature, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Headers, TElStringList Metadata)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
    FCondition = Condition;
    FDateTime = DateTime;
    FETag = ETag;
    FSeqNum = SeqNum;
    FMetadata = Metadata;
    FObjContentType = "";
    FObjContentEncoding = "";
    FObjContentLanguage = "";
    FObjContentMD5 = "";
    FObjETag = "";
  }

  public TElWinAzureObjectReadParams(String ContainerName, String Name, TElStringList Headers)
  {
    super(ContainerName, Name, Headers);
  }

  public TElWinAzureObjectReadParams(String ContainerName, String Name, String SharedAccessSignature, TElStringList Headers)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
  }

  public TElWinAzureObjectReadParams()
  {
  }
}
