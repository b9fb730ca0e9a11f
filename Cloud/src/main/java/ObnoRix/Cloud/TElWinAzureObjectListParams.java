/*
 * Holds the options for one listing request: a prefix, a delimiter, a key limit, three include
 * flags, a prefixes list, and a resume marker paired with a list-all flag. Container, name,
 * signature and headers go to the base class. The constructors set every value, and this class has
 * no setters, so a built object stays as configured. FLastMarker and FListAll have no getters in
 * this class.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

/**
 * Listing parameters. Prefixes is a caller-owned list stored by reference, not copied.
 */
class TElWinAzureObjectListParams extends TElWinAzureBaseParams
{
  protected String FPrefix;
  protected String FDelimiter;
  /**
   * Stored as given with no range check; constructors that skip it leave it at 0.
   */
  protected int FMaxKeys;
  protected boolean FIncludeSnapshots;
  protected boolean FIncludeMetadata;
  protected boolean FIncludeUncommittedBlobs;
  protected TElStringList FPrefixes;
  /**
   * FLastMarker and FListAll are always set as a pair: an empty marker with true, or a
   * caller-given marker with false.
   */
  protected String FLastMarker;
  protected boolean FListAll;

  public String getPrefix()
  {
    String result = "";
    result = FPrefix;
    return result;
  }

  public String getDelimiter()
  {
    String result = "";
    result = FDelimiter;
    return result;
  }

  public int getMaxKeys()
  {
    int result = 0;
    result = FMaxKeys;
    return result;
  }

  public boolean getIncludeSnapshots()
  {
    boolean result = false;
    result = FIncludeSnapshots;
    return result;
  }

  public boolean getIncludeMetadata()
  {
    boolean result = false;
    result = FIncludeMetadata;
    return result;
  }

  public boolean getIncludeUncommittedBlobs()
  {
    boolean result = false;
    result = FIncludeUncommittedBlobs;
    return result;
  }

  /**
   * Returns the same list the caller passed in, so later changes to that list show through here.
   */
  public TElStringList getPrefixes()
  {
    TElStringList result = null;
    result = FPrefixes;
    return result;
  }

  /**
   * Starts with an empty marker and FListAll set to true.
   */
  public TElWinAzureObjectListParams(String ContainerName, String Name, String Prefix, String Delimiter, int MaxKeys, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
  {
    super(ContainerName, Name, Headers);
    FPrefix = Prefix;
    FMaxKeys = MaxKeys;
    FDelimiter = Delimiter;
    FIncludeSnapshots = IncludeSnapshots;
    FIncludeMetadata = IncludeMetadata;
    FIncludeUncommittedBlobs = IncludeUncommittedBlobs;
    FPrefixes = Prefixes;
    FLastMarker = "";
    FListAll = true;
  }

  /**
   * Matches the first constructor except that the shared access signature is passed to the base.
   */
  public TElWinAzureObjectListParams(String ContainerName, String Name, String SharedAccessSignature, String Prefix, String Delimiter, int MaxKeys, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
    FPrefix = Prefix;
    FMaxKeys = MaxKeys;
    FDelimiter = Delimiter;
    FIncludeSnapshots = IncludeSnapshots;
    FIncludeMetadata = IncludeMetadata;
    FIncludeUncommittedBlobs = IncludeUncommittedBlobs;
    FPrefixes = Prefixes;
    FLastMarker = "";
    FListAll = true;
  }

  /**
   * Takes a marker to resume from and sets FListAll to false. The other full constructors always
   * start from an empty marker with FListAll true.
   */
  public TElWinAzureObjectListParams(String ContainerName, String Name, String SharedAccessSignature, String Prefix, String Delimiter, int MaxKeys, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers, String LastMarker)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
    FPrefix = Prefix;
    FMaxKeys = MaxKeys;
    FDelimiter = Delimiter;
    FIncludeSnapshots = IncludeSnapshots;
    FIncludeMetadata = IncludeMetadata;
    FIncludeUncommittedBlobs = IncludeUncommittedBlobs;
    FPrefixes = Prefixes;
    // The marker is stored without a check, so a null marker is kept as null while FListAll is
    // still false.
    FLastMarker = LastMarker;
    FListAll = false;
  }

  /**
   * Sets base fields only. MaxKeys stays 0, the flags stay false, and strings and lists stay null,
   * including FLastMarker.
   */
  public TElWinAzureObjectListParams(String ContainerName, String Name, TElStringList Headers)
  {
    super(ContainerName, Name, Headers);
  }

  /**
   * Gets the same defaults as the three-argument constructor above, with a signature added in the
   * base.
   */
  public TElWinAzureObjectListParams(String ContainerName, String Name, String SharedAccessSignature, TElStringList Headers)
  {
    super(ContainerName, Name, SharedAccessSignature, Headers);
  }

  /**
   * Only the base no-argument constructor runs, so every field of this class keeps its Java
   * default.
   */
  public TElWinAzureObjectListParams()
  {
  }
}
