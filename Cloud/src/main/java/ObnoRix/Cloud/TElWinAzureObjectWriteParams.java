/*
 * Holds the inputs for writing a stored object: the base container, name, optional signature and
 * headers, plus content type, encoding, language and MD5, a metadata list, an initial size and a
 * lease ID. All fields are set by constructors and only read back through getters. The constructor
 * with a lease takes no signature, and the two signature constructors fix the lease to the empty
 * string. Only the last signature constructor accepts an MD5, and the others set it empty.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

class TElWinAzureObjectWriteParams extends TElWinAzureBaseParams
{
  protected String FContentType;
  protected String FContentEncoding;
  protected String FContentLanguage;
  protected String FContentMD5;
  protected TElStringList FMetadata;
  /**
   * No range check is made here, so any long value, including a negative one, is kept exactly as
   * given.
   */
  protected long FInitialSize;
  protected String FLeaseID;

  public String getContentType()
  {
    String result = "";
    result = FContentType;
    return result;
  }

  public String getContentEncoding()
  {
    String result = "";
    result = FContentEncoding;
    return result;
  }

  public String getContentLanguage()
  {
    String result = "";
    result = FContentLanguage;
    return result;
  }

  public String getContentMD5()
  {
    String result = "";
    result = FContentMD5;
    return result;
  }

  public TElStringList getMetadata()
  {
    TElStringList result = null;
    result = FMetadata;
    return result;
  }

  public long getInitialSize()
  {
    long result = 0L;
    result = FInitialSize;
    return result;
  }

  public String getLeaseID()
  {
    String result = "";
    result = FLeaseID;
    return result;
  }

  public TElWinAzureObjectWriteParams(String ContainerName, String Name, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElStringList Headers, long InitialSize, String LeaseID)
  {
    super(ContainerName, Name, Headers);
    FContentType = ContentType;
    FContentEncoding = ContentEncoding;
    FContentLanguage = ContentLanguage;
    // This constructor has no MD5 parameter, so the hash starts as the empty string.
    FContentMD5 = "";
    // Stores the caller's list reference, so later changes to the list are seen through
    // getMetadata.
    FMetadata = Metadata;
    FInitialSize = InitialSize;
    FLeaseID = LeaseID;
  }

  public TElWinAzureObjectWriteParams(String ContainerName, String Name, String SharedAccessSignature, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElStringList Headers, long InitialSize)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
    FContentType = ContentType;
    FContentEncoding = ContentEncoding;
    FContentLanguage = ContentLanguage;
    FContentMD5 = "";
    FMetadata = Metadata;
    FInitialSize = InitialSize;
    FLeaseID = "";
  }

  public TElWinAzureObjectWriteParams(String ContainerName, String Name, String SharedAccessSignature, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, TElStringList Headers, long InitialSize)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
    FContentType = ContentType;
    FContentEncoding = ContentEncoding;
    FContentLanguage = ContentLanguage;
    FContentMD5 = ContentMD5;
    FMetadata = Metadata;
    FInitialSize = InitialSize;
    FLeaseID = "";
  }

  /**
   * Only base values are set. The content strings, metadata and lease read back as null and the
   * initial size as 0.
   */
  public TElWinAzureObjectWriteParams(String ContainerName, String Name, TElStringList Headers)
  {
    super(ContainerName, Name, Headers);
  }

  public TElWinAzureObjectWriteParams(String ContainerName, String Name, String SharedAccessSignature, TElStringList Headers)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
  }

  public TElWinAzureObjectWriteParams()
  {
  }
}
