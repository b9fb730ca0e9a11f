/*
 * Holds the settings of one listing request (container name, access signature, prefix, delimiter,
 * the prefix and header lists, include flags) plus its progress. completed() turns true only once
 * the state is marked executed and the last marker is null or empty. Destroy releases the two
 * owned lists.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElWinAzureDataStorageListState extends TSBBaseObject
{
  protected String FContainerName;
  protected String FSharedAccessSignature;
  protected String FPrefix;
  protected String FDelimiter;
  protected TElStringList FPrefixes;
  protected boolean FIncludeSnapshots;
  protected boolean FIncludeMetadata;
  protected boolean FIncludeUncommittedBlobs;
  protected TElStringList FHeaders;

  /**
   * Only the constructor sets FExecuted, to false; neither field is otherwise written in this
   * class.
   */
  protected String FLastMarker;
  protected boolean FExecuted;

  public final boolean completed()
  {
    boolean result = false;
    // A null or empty marker both give length 0, so completed() returns true.
    if (FExecuted)
      result = (FLastMarker == null ? 0 : FLastMarker.length()) == 0;
    else
      result = false;
    return result;
  }

  public TElWinAzureDataStorageListState(String ContainerName, String SharedAccessSignature, String Prefix, String Delimiter, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
  {
    super();
    FContainerName = ContainerName;
    FSharedAccessSignature = SharedAccessSignature;
    FPrefix = Prefix;
    FDelimiter = Delimiter;
    // A null argument leaves an empty list rather than a null field.
    FPrefixes = new TElStringList();
    if (Prefixes != null)
      FPrefixes.assign(Prefixes);
    FIncludeSnapshots = IncludeSnapshots;
    FIncludeMetadata = IncludeMetadata;
    FIncludeUncommittedBlobs = IncludeUncommittedBlobs;
    FHeaders = new TElStringList();
    if (Headers != null)
      FHeaders.assign(Headers);
    FExecuted = false;
  }

  public void Destroy()
  {
    // The one-element array acts as a by-reference holder; the field is read back afterwards.
    Object[] objHolder_local0 = new Object[1];
    objHolder_local0[0] = FPrefixes;
    SBUtils.freeAndNil(objHolder_local0);
    FPrefixes = (TElStringList) objHolder_local0[0];
    Object[] objHolder_local1 = new Object[1];
    objHolder_local1[0] = FHeaders;
    SBUtils.freeAndNil(objHolder_local1);
    FHeaders = (TElStringList) objHolder_local1[0];
    super.Destroy();
  }

  /**
   * Leaves both lists null, so Destroy passes null holders to freeAndNil.
   */
  public TElWinAzureDataStorageListState()
  {
    super();
  }
}
