/*
 * Carries the settings for copying a stored object. The inherited container, name, signature and
 * headers describe the source, while the fields added here name the destination, the conditions
 * checked on source and destination, metadata, a lease ID and a wait flag. Every field is set only
 * by a constructor and read back through getters, so an instance does not change after it is
 * built. The long constructors fill all fields. The three-argument, four-argument and no-argument
 * constructors pass only base values on and leave the fields declared here at Java defaults.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

import java.util.Date;

class TElWinAzureObjectCopyParams extends TElWinAzureBaseParams
{
  protected String FDestContainerName;
  protected String FDestName;
  protected TSBWinAzureObjectAccessCondition FCondition;
  protected Date FDateTime;
  protected String FETag;
  protected TSBWinAzureObjectAccessCondition FDestCondition;
  protected Date FDestDateTime;
  protected String FDestETag;
  protected TElStringList FMetadata;
  protected String FDestSharedAccessSignature;
  protected String FLeaseID;
  protected boolean FWait;

  public String getDestContainerName()
  {
    String result = "";
    result = FDestContainerName;
    return result;
  }

  public String getDestName()
  {
    String result = "";
    result = FDestName;
    return result;
  }

  public TSBWinAzureObjectAccessCondition getCondition()
  {
    // The msoaNone start value never reaches the caller because it is overwritten by the field at
    // once. An instance built by a short constructor therefore returns null here, and the
    // empty-string starts in the other getters behave the same way.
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

  public TSBWinAzureObjectAccessCondition getDestCondition()
  {
    TSBWinAzureObjectAccessCondition result = TSBWinAzureObjectAccessCondition.msoaNone;
    result = FDestCondition;
    return result;
  }

  public Date getDestDateTime()
  {
    Date result = null;
    result = FDestDateTime;
    return result;
  }

  public String getDestETag()
  {
    String result = "";
    result = FDestETag;
    return result;
  }

  public TElStringList getMetadata()
  {
    TElStringList result = null;
    result = FMetadata;
    return result;
  }

  public String getDestSharedAccessSignature()
  {
    String result = "";
    result = FDestSharedAccessSignature;
    return result;
  }

  public String getLeaseID()
  {
    String result = "";
    result = FLeaseID;
    return result;
  }

  public boolean getWait()
  {
    boolean result = false;
    result = FWait;
    return result;
  }

  public TElWinAzureObjectCopyParams(String DestContainerName, String DestName, String SourceContainerName, String SourceName, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, TElStringList Headers, TElStringList Metadata)
  {
    // Source container, name and headers go to the base constructor without a signature. The
    // destination side is kept in this class.
    super(SourceContainerName, SourceName, Headers);
    FDestContainerName = DestContainerName;
    FDestName = DestName;
    FCondition = Condition;
    FDateTime = DateTime;
    FETag = ETag;
    FDestCondition = DestCondition;
    FDestDateTime = DestDateTime;
    FDestETag = DestETag;
    // Stores the caller's list reference rather than a copy, so later changes to that list show
    // through getMetadata.
    FMetadata = Metadata;
    // Sets the inherited source signature to the empty string. The destination signature is not
    // assigned in this constructor, so getDestSharedAccessSignature returns null for such an
    // instance.
    super.FSharedAccessSignature = "";
    // With no lease or wait argument, these start as false and the empty string.
    FWait = false;
    FLeaseID = "";
  }

  public TElWinAzureObjectCopyParams(String DestContainerName, String DestName, String DestSharedAccessSignature, String SourceContainerName, String SourceName, String SourceSharedAccessSignature, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, TElStringList Headers, TElStringList Metadata)
  {
    super(SourceContainerName, SourceName, SourceSharedAccessSignature, Headers);
    FDestContainerName = DestContainerName;
    FDestName = DestName;
    FCondition = Condition;
    FDateTime = DateTime;
    FETag = ETag;
    FDestCondition = DestCondition;
    FDestDateTime = DestDateTime;
    FDestETag = DestETag;
    FMetadata = Metadata;
    FDestSharedAccessSignature = DestSharedAccessSignature;
    FWait = false;
    FLeaseID = "";
  }

  public TElWinAzureObjectCopyParams(String DestContainerName, String DestName, String DestSharedAccessSignature, String SourceContainerName, String SourceName, String SourceSharedAccessSignature, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, TElStringList Headers, TElStringList Metadata, String LeaseID, boolean Wait)
  {
    super(SourceContainerName, SourceName, SourceSharedAccessSignature, Headers);
    FDestContainerName = DestContainerName;
    FDestName = DestName;
    FCondition = Condition;
    FDateTime = DateTime;
    FETag = ETag;
    FDestCondition = DestCondition;
    FDestDateTime = DestDateTime;
    FDestETag = DestETag;
    FMetadata = Metadata;
    FDestSharedAccessSignature = DestSharedAccessSignature;
    // Only this constructor lets the caller choose Wait and LeaseID. The two shorter full
    // constructors fix them at false and the empty string.
    FWait = Wait;
    FLeaseID = LeaseID;
  }

  /**
   * Passes only base values on. Destination names, conditions, dates, ETags, metadata, lease and
   * destination signature stay null, and Wait stays false.
   */
  public TElWinAzureObjectCopyParams(String ContainerName, String Name, TElStringList Headers)
  {
    super(ContainerName, Name, Headers);
  }

  public TElWinAzureObjectCopyParams(String ContainerName, String Name, String SharedAccessSignature, TElStringList Headers)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
  }

  public TElWinAzureObjectCopyParams()
  {
  }
}
