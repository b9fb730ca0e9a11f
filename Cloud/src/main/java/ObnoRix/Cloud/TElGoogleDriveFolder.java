/*
 * Represents a Google Drive folder as a storage object. It adds a web view link read from the
 * folder's JSON and forwards folder creation, object creation and listing to the owning storage,
 * with itself as the parent. Listing builds a Drive search query from the folder's FID and passes
 * it, with the caller's list, to the storage's search. A reflective class-constructor path,
 * create, lets a class reference choose which class gets built.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElGoogleDriveFolder extends TElGoogleDriveDataStorageObject
{
  protected String FWebViewLink;
  
  /**
   * Parent fields load first. webViewLink keeps its current value when the JSON lacks the key, so
   * with Update=true an absent link survives a partial refresh.
   */
  protected void load(TElJsonObject Data, boolean Update)
  {
    super.load(Data, Update);
    FWebViewLink = Data.getStringValue("webViewLink", FWebViewLink);
  }

  public TElGoogleDriveFolder(TElGoogleDriveDataStorage Storage)
  {
    super(Storage);
    FWebViewLink = SBStrUtils.EmptyString;
  }

  /**
   * Passes the link through SBUtils.releaseString in a one-element array so the helper can replace
   * the reference, stores what comes back, then runs the parent teardown.
   */
  public void Destroy()
  {
    String[] _webViewLink = new String[1];
    system.fpc_initialize_array_unicodestring(_webViewLink, 0);
    _webViewLink[0] = this.FWebViewLink;
    SBUtils.releaseString(_webViewLink);
    this.FWebViewLink = _webViewLink[0];
    super.Destroy();
  }

  /**
   * The link is copied only from another folder; any other source still has the parent's fields
   * copied.
   */
  public void assign(TElCustomDataStorageObject Source)
  {
    super.assign(Source);
    if ((Source instanceof TElGoogleDriveFolder))
    {
      this.FWebViewLink = ((TElGoogleDriveFolder)(Source)).FWebViewLink;
    }
  }

  public void clear()
  {
    FWebViewLink = SBStrUtils.EmptyString;
    super.clear();
  }

  /**
   * Behaves like the two-argument overload with an empty description.
   */
  public final TElGoogleDriveFolder createFolder(String Name)
  {
    TElGoogleDriveFolder result;
    result = getStorage().createFolder(this, Name, SBStrUtils.EmptyString);
    return result;
  }

  public final TElGoogleDriveFolder createFolder(String Name, String Description)
  {
    TElGoogleDriveFolder result;
    result = getStorage().createFolder(this, Name, Description);
    return result;
  }

  public final TElGoogleDriveDataStorageObject createObject(String Name, String Description, String MimeType, boolean Hidden, boolean Restricted, boolean Starred, TElCustomDataStorageSecurityHandler SecurityHandler)
  {
    TElGoogleDriveDataStorageObject result;
    result = getStorage().createObject(this, Name, Description, MimeType, Hidden, Restricted, Starred, SecurityHandler);
    return result;
  }

  /**
   * The clone shares this folder's FStorage and takes every field through assign.
   */
  public TElCustomDataStorageObject clone_2()
  {
    TElCustomDataStorageObject result;
    result = new TElGoogleDriveFolder(FStorage);
    result.assign(this);
    return result;
  }

  public final void list(TElDataStorageObjectList Objects)
  {
    // For an FID of abc the query becomes ("abc" in parents) and (trashed=false), so only children
    // of this folder that are not in the trash match.
    String Query = "";
    Query = SBStrUtils.format("(\"%s\" in parents) and (trashed=false)", new Object[] {
      FID});
    getStorage().search(Query, Objects);
    String[] _query = new String[1];
    system.fpc_initialize_array_unicodestring(_query, 0);
    _query[0] = Query;
    SBUtils.releaseString(_query);
    Query = _query[0];
  }

  public final void listFolders(TElDataStorageObjectList Objects)
  {
    String Query = "";
    // Adds a mimeType condition on the Drive folder type to the list query, so only untrashed
    // subfolders match.
    Query = SBStrUtils.format("(\"%s\" in parents) and (mimeType=\"%s\") and (trashed=false)", new Object[] {
      FID,
      "application/vnd.google-apps.folder"});
    getStorage().search(Query, Objects);
    String[] _query = new String[1];
    system.fpc_initialize_array_unicodestring(_query, 0);
    _query[0] = Query;
    SBUtils.releaseString(_query);
    Query = _query[0];
  }

  public final void listTrashed(TElDataStorageObjectList Objects)
  {
    getStorage().listTrashed(this, Objects);
  }

  public String getWebViewLink()
  {
    String result = "";
    result = FWebViewLink;
    return result;
  }

  /**
   * Leaves FWebViewLink null, unlike the storage constructor, which sets it to the empty string.
   */
  public TElGoogleDriveFolder()
  {
    super();
  }

  public static TElGoogleDriveFolder create__fpcvirtualclassmethod__(Class c, TElGoogleDriveDataStorage Storage)
  {
    TElGoogleDriveFolder result = new TElGoogleDriveFolder(Storage);
    return result;
  }

  /**
   * Looks up create__fpcvirtualclassmethod__ on class c with parameter types Class and
   * TElGoogleDriveDataStorage, copies that method reference into pv with fpcDeepCopy, then invokes
   * it with Storage and returns the result.
   */
  public static TElGoogleDriveFolder create(Class c, TElGoogleDriveDataStorage Storage)
  {
    // Dispatches the virtual class constructor by looking it up on the given class
    VirtualClassMethodProc pv = new VirtualClassMethodProc();
    Class[] cs = new Class[2];
    cs[0] = Class.class;
    cs[1] = TElGoogleDriveDataStorage.class;
    new VirtualClassMethodProc(c, "create__fpcvirtualclassmethod__", cs).fpcDeepCopy(pv);
    TElGoogleDriveFolder result = pv.invoke(Storage);
    return result;
  }

  /**
   * Method-pointer wrapper whose invoke passes Storage as the only argument and casts the returned
   * object to a folder.
   */
  private static final class VirtualClassMethodProc extends FpcBaseProcVarType  
  {
    public VirtualClassMethodProc(Object inst, String name, Class[] params) {super(inst, name, params);}
    public VirtualClassMethodProc(TMethod meth) {super(meth);}
    public VirtualClassMethodProc() {};
    
    public final TElGoogleDriveFolder invoke(TElGoogleDriveDataStorage Storage)
    {
      TElGoogleDriveFolder result = null;
      result = (TElGoogleDriveFolder)(invokeObjectFunc(new Object[] {
        Storage}));
      return result;
    }
  }
  
}
