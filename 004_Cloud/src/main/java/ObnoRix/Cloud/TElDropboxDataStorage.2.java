package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElDropboxDataStorage extends TElCustomDataStorage
{
 protected TElHTTPSClient FHTTPClient;
 @Override
 protected void dsRawReadBlock(long Offset,long Size,TElStream Stream, long[] Read,
  TElCustomDataStorageObject Obj, TObject Data,
  TSBDataStorageProgressFunc func)
 {
  // The callback is deep-copied so the copy passed on to the proxy stream and to reportProgress
  // belongs to this call.
  TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
  func.fpcDeepCopy(ProgressFunc);
  String URL;
  String Path;
  String Rev;
  String S;
  byte[] Buf = new byte[0];
  TElStringList QueryPars;
  TElDropboxObjectReadParams Pars;
  boolean ReportProgress;
  TElStream ProxyStream;
  int Status;
  int I;
  TElDropboxDataStorageObject WorkObj;
  TElStringList Headers;
  URL = "";
  Path = "";
  Rev = "";
  S = "";
  WorkObj = null;
  QueryPars = null;
  Pars = null;
  ProxyStream = null;
  Headers = null;
  Buf = SBUtils.emptyArray();
  // Data must be null or a TElDropboxObjectReadParams, since any other type fails this cast. When
  // it is null, Path and Rev come from Obj and progress is always reported.
  Pars = (TElDropboxObjectReadParams)Data;
  if (Pars == null)
  {
   if (Obj instanceof TElDropboxDataStorageObject)
   {
    Path = ((TElDropboxDataStorageObject)Obj).getPath();
    Rev = ((TElDropboxDataStorageObject)Obj).getRev();
    ReportProgress = true;
   }
   else
   {
    throw new EElDropboxDataStorageError(129030, "Bad parameters");
   }
  }
  else
  {
   Path = ((TElDropboxBaseParams)Pars).getPath();
   Rev = Pars.getRev();
   ReportProgress = Pars.getReportOperationProgress();
  }
  // Without progress reporting the response is written straight into Stream. With it, a wrapping
  // proxy stream is used, and it is freed in the finally block below.
  if (!ReportProgress)
  {
   ProxyStream = Stream;
  }
  else
  {
   dsStartOperation(TSBDataStorageOperation.dsoRead);
   ProxyStream = createProxyStream(Stream,Size,false,ProgressFunc);
  }
  try
  {
   Headers = new TElStringList();
   QueryPars = new TElStringList();
   try
   {
    // -1 in both Offset and Size means the whole object, so no Range header is sent. If only Size
    // is given, the range starts at 0. For example, Offset 100 and Size 50 give "bytes=100-149",
    // while Offset 100 and Size -1 give the open-ended "bytes=100-".
    if ((Offset!=-1)||(Size!=-1))
    {
     S = "bytes=";
     if (Offset==-1)
     {
      Offset = 0;
     }
     S+= SBStrUtils.intToStr(Offset) + "-";
     if (Size!=-1)
     {
      S+= SBStrUtils.intToStr((Offset+Size)-1);
     }
     Headers.add("Range:"+S);
    }
    URL = composeResourceURL("https://api-content.dropbox.com/1/files/","auto",SBDropboxDataStorage.urlEncodePath(Path),null);
    if (!SBStrUtils.stringIsEmpty(Rev))
    {
     QueryPars.add("rev="+Rev);
    }
    prepareHTTPRequest("GET",URL,QueryPars,Headers,ProxyStream);
    // Query parameters are appended only after prepareHTTPRequest has seen QueryPars, so the final
    // URL carries everything added to the list.
    URL = appendQueryPars(URL,QueryPars);
   }
   finally
   {
    Object[] os = new Object[] {QueryPars};
    SBUtils.freeAndNil(os);
    QueryPars = (TElStringList)os[0];
    Object[] os1 = new Object[] {Headers};
    SBUtils.freeAndNil(os1);
    Headers = (TElStringList)os1[0];
   }
   Status = FHTTPClient.get(URL);
  }
  finally
  {
   String[] ss = new String[] {URL};
   SBUtils.releaseString(ss);
   URL = ss[0];
   // Only the proxy created here is freed. The caller's Stream is never freed.
   if (Stream!=ProxyStream)
   {
    Object[] os = new Object[] {ProxyStream};
    SBUtils.freeAndNil(os);
    ProxyStream = (TElStream)os[0];
   }
  }
  // Only 200 (full body) and 206 (partial body for a Range request) count as success. Every other
  // status raises an error carrying the server's reason phrase.
  switch (Status)
  {
   case 200:
   case 206:
   {
    // An empty body writes nothing through the proxy, so a single 0-of-0 progress report is made
    // explicitly.
    if (FHTTPClient.getContentLength()==0)
    {
     if (ReportProgress)
     {
      reportProgress(ProgressFunc,TSBDataStorageOperation.dsoRead,0,0);
     }
    }
    // This is the size of the whole Stream after the download, so it includes any content Stream
    // held before the call.
    Read[0] = SBStreams.streamSize(Stream);
    if (Obj == null)
    {
     WorkObj = new TElDropboxDataStorageObject(this);
    }
    else
    {
     WorkObj = (TElDropboxDataStorageObject)Obj;
    }
    try
    {
     // object metadata comes back in the x-dropbox-metadata response header
     for (I=0; I<= FHTTPClient.getResponseHeaders().getCount()-1; I++)
     {
      if (SBStrUtils.stringStartsWith(FHTTPClient.getResponseHeaders().getString(I),"x-dropbox-metadata: ",true))
      {
       // The matched prefix "x-dropbox-metadata: " is 20 characters long. Only the first such
       // header is used.
       Buf = SBStrUtils.strToUTF8(SBStrUtils.stringSubstring(FHTTPClient.getResponseHeaders().getString(I),21));
       WorkObj.loadFromBuffer(Buf,0,Buf!=null?Buf.length:0);
       break ;
      }
     }
    }
    finally
    {
     // A temporary object made here is freed. An Obj passed in stays owned by the caller.
     if (Obj != WorkObj)
     {
      Object[] os = new Object[] {WorkObj};
      SBUtils.freeAndNil(os);
      WorkObj = (TElDropboxDataStorageObject)os[0];
     }
    }
    if (ReportProgress)
    {
     dsFinishOperation(TSBDataStorageOperation.dsoRead);
    }
    break ;
   }
   default:
   {
    throw new EElDropboxDataStorageError(129029,"HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
   }
  }
 }
 @Override
 protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Data,
  TSBDataStorageProgressFunc func)
 {
  TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
  func.fpcDeepCopy(ProgressFunc);
  long Read;
  Read = 0;
  // -1, -1 requests the whole object without a Range header. The byte count is discarded.
  dsRawReadBlock(-1,-1,Stream,new long[]{Read},Obj,Data,ProgressFunc);
 }
 @Override
 protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Data,
  /*const*/ byte[] SecMetadata, boolean PreserveMetadata,
  TSBDataStorageProgressFunc func)
 {
  $SBDropboxDataStorage$$_fpc_nestedvars$165 nestedVars = new $SBDropboxDataStorage$$_fpc_nestedvars$165();
  TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
  func.fpcDeepCopy(ProgressFunc);
  String SourcePath;
  String DestPath;
  String CopyRef;
  String SourceMDPath;
  String DestMDPath;
  TElDropboxDataStorageObject o;
  TElDropboxObjectCopyParams Pars;
  boolean Succ;
  int I;
  SourcePath = "";
  DestPath = "";
  CopyRef = "";
  SourceMDPath = "";
  DestMDPath = "";
  o = null;
  Pars = null;
  // In embedded metadata mode there is no separate metadata object, so external security metadata
  // cannot be accepted.
  if ((FEmbeddedMetadataMode)&&((SecMetadata!=null?SecMetadata.length:0)>0))
  {
   throw new EElDropboxDataStorageError(129027, "An attempt to access external metadata objects was performed while in embedded metadata mode");
  }
  dsStartOperation(TSBDataStorageOperation.dsoCopy);
  if (!(Data instanceof TElDropboxObjectCopyParams))
  {
   if (Obj instanceof TElDropboxDataStorageObject)
   {
    SourcePath = ((TElDropboxDataStorageObject)Obj).getPath();
    CopyRef = "";
    Succ = false;
    I = 0;
    // Tries "<path>.copy", then "<path>.copy.1", "<path>.copy.2" and so on, until objectExists
    // reports the name as free.
    do
    {
     DestPath = getNextKeyName(nestedVars,SourcePath,I);
     if (!objectExists(DestPath))
     {
      Succ = true;
     }
     else
     {
      I++;
     }
    } while (!(Succ));
   }
   else
   {
    throw new EElDropboxDataStorageError(129030, "Bad parameters");
   }
  }
  else
  {
   Pars = (TElDropboxObjectCopyParams)Data;
   SourcePath = ((TElDropboxBaseParams)Pars).getPath();
   DestPath = Pars.getDestPath();
   CopyRef = Pars.getCopyRef();
  }
  // An empty source path means the copy goes by CopyRef. There is then no source metadata path to
  // copy from.
  if ((SourcePath==null?0:SourcePath.length())==0&&(!FEmbeddedMetadataMode)&&(PreserveMetadata))
  {
   throw new EElDropboxDataStorageError(129059, "Cannot preserve metadata when copying object by reference");
  }
  o = new TElDropboxDataStorageObject(this);
  try
  {
   copyDropboxObject(SourcePath,DestPath,CopyRef,o,false);
  }
  catch (Exception ee)
  {
   // The new object is freed before the exception is rethrown, so nothing leaks when the copy
   // request fails.
   Object[] os = new Object[] {o};
   SBUtils.freeAndNil(os);
   o = (TElDropboxDataStorageObject)os[0];
   throw ee;
  }
  if (!FEmbeddedMetadataMode)
  {
   DestMDPath = constructMetadataPath(DestPath);
   // Without PreserveMetadata the destination gets the supplied SecMetadata, and an empty array
   // deletes its metadata object. With it, the source's metadata object is copied alongside.
   if (!PreserveMetadata)
   {
    dsSetSecMetadata(SecMetadata,o,null);
   }
   else
   {
    SourceMDPath = constructMetadataPath(SourcePath);
    copyDropboxObject(SourceMDPath,DestMDPath,"",null,true);
   }
  }
  return o;
 }
 // Builds the candidate name for a copy: "<name>.copy", then "<name>.copy.<n>"
 public final static String getNextKeyName($SBDropboxDataStorage$$_fpc_nestedvars$165 parentVars, String OrigName, int NameIdx)
 {
  String result;
  result = "";
  if (NameIdx!=0)
  {
   result = OrigName + ".copy."+SBStrUtils.intToStr(NameIdx);
  }
  else
  {
   result = OrigName + ".copy";
  }
  return result;
 }
 @Override
 protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Data,byte[][] SecMetadata)
 {
  String MDPath;
  boolean result;
  TElDropboxObjectReadParams ReadPars;
  TElMemoryStream MDStream;
  boolean GetRes;
  TElDropboxDataStorageObject DObj;
  MDPath = "";
  ReadPars = null;
  MDStream = null;
  GetRes = false;
  DObj = null;
  result = false;
  if (FEmbeddedMetadataMode)
  {
   throw new EElDropboxDataStorageError(129027, "An attempt to access external metadata objects was performed while in embedded metadata mode");
  }
  GetRes = false;
  if (!(Obj instanceof TElDropboxDataStorageObject))
  {
   if (Data instanceof TElDropboxBaseParams)
   {
    // An empty path returns true and leaves SecMetadata unchanged.
    if ((((TElDropboxBaseParams)Data).getPath()==null?0:((TElDropboxBaseParams)Data).getPath().length())==0)
    {
     result = true;
    }
    else
    {
     MDPath = constructMetadataPath(((TElDropboxBaseParams)Data).getPath());
     MDStream = new TElMemoryStream();
     try
     {
      ReadPars = new TElDropboxObjectReadParams(MDPath,"",null,false);
      try
      {
       try
       {
        dsRawReadObject(MDStream,null,ReadPars,new TSBDataStorageProgressFunc());
        GetRes = true;
       }
       catch (Exception ee)
       {
        // A failed read is swallowed unless defaultExceptionHandler asks for a rethrow. The result
        // is still true, but SecMetadata is left unchanged.
        if (SBUtils.defaultExceptionHandler(ee))
         throw ee;
        GetRes = false;
       }
      }
      finally
      {
       Object[] os = new Object[] {ReadPars};
       SBUtils.freeAndNil(os);
       ReadPars = (TElDropboxObjectReadParams)os[0];
      }
      if (GetRes)
      {
       MDStream.setPosition(0);
       SecMetadata[0] = (byte[])system.fpc_setlength_dynarr_generic(SecMetadata[0],new byte[(int)MDStream.getLength()],false,true);
       MDStream.read(SecMetadata[0],0,(SecMetadata[0]!=null?SecMetadata[0].length:0));
      }
      result = true;
     }
     finally
     {
      Object[] os = new Object[] {MDStream};
      SBUtils.freeAndNil(os);
      MDStream = (TElMemoryStream)os[0];
     }
    }
   }
   else
   {
    throw new EElDropboxDataStorageError(129030, "Bad parameters");
   }
  }
  else
  {
   DObj = (TElDropboxDataStorageObject)Obj;
   if (DObj.FSecured)
   {
    // Secured objects load their metadata from the store on first access and cache it in
    // FSecMetadata.
    if ((DObj.FSecMetadata!=null?DObj.FSecMetadata.length:0)==0)
    {
     byte[][] md = new byte[][]{DObj.FSecMetadata};
     getObjectMetadata(DObj.FPath,md);
     DObj.FSecMetadata = md[0];
    }
   }
   // The caller receives a copy, so changing it does not alter the cached array.
   SecMetadata[0] = SBUtils.cloneArray(((TElDropboxDataStorageObject)Obj).FSecMetadata);
   result = true;
  }
  return result;
 }
 @Override
 protected void dsSetSecMetadata(/*const*/ byte[] SecMetadata,
  TElCustomDataStorageObject Obj, TObject Data)
 {
  String MDPath;
  String ObjPath;
  String URL;
  TElMemoryStream MDStream;
  TElStringList QueryPars;
  int Status;
  MDPath = "";
  ObjPath = "";
  URL = "";
  MDStream = null;
  QueryPars = null;
  Status = 0;
  if (FEmbeddedMetadataMode)
  {
   throw new EElDropboxDataStorageError(129027, "An attempt to access external metadata objects was performed while in embedded metadata mode");
  }
  if (Obj instanceof TElDropboxDataStorageObject)
  {
   ObjPath = ((TElDropboxDataStorageObject)Obj).getPath();
  }
  else
  {
   if (Data instanceof TElDropboxObjectWriteParams)
   {
    ObjPath = ((TElDropboxObjectWriteParams)Data).getPath();
   }
   else
   {
    throw new EElDropboxDataStorageError(129030, "Bad parameters");
   }
  }
  MDPath = constructMetadataPath(ObjPath);
  // Empty metadata removes the stored metadata object instead of uploading zero bytes.
  if ((SecMetadata!=null?SecMetadata.length:0)<=0)
  {
   deleteDropboxObject(MDPath,true);
   if (Obj!=null)
   {
    ((TElDropboxDataStorageObject)Obj).FSecMetadata = new byte[0];
   }
  }
  else
  {
   URL = composeResourceURL("https://api-content.dropbox.com/1/files_put/","auto",SBDropboxDataStorage.urlEncodePath(MDPath),null);
   QueryPars = new TElStringList();
   try
   {
    // overwrite=true lets an existing metadata object be replaced in place.
    QueryPars.add("overwrite=true");
    prepareHTTPRequest("PUT",URL,QueryPars,null,null);
    URL = appendQueryPars(URL,QueryPars);
   }
   finally
   {
    Object[] os = new Object[] {QueryPars};
    SBUtils.freeAndNil(os);
    QueryPars = (TElStringList)os[0];
   }
   MDStream = new TElMemoryStream();
   try
   {
    SBStreams.streamWrite(MDStream,SecMetadata);
    SBStreams.streamRewind(MDStream);
    Status = FHTTPClient.put(URL,MDStream,false);
   }
   finally
   {
    Object[] os = new Object[] {MDStream};
    SBUtils.freeAndNil(os);
    MDStream = (TElMemoryStream)os[0];
    String[] ss = new String[] {URL};
    SBUtils.releaseString(ss);
    URL = ss[0];
   }
   // Only 200 is treated as success for the upload.
   switch (Status)
   {
    case 200:
    {
     break ;
    }
    default:
    {
     throw new EElDropboxDataStorageError(129029,"HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
    }
   }
   if (Obj!=null)
   {
    // The old cached array is released before the new copy takes its place.
    SBUtils.releaseArray(new byte[][]{/*var*/ ((TElDropboxDataStorageObject)Obj).FSecMetadata});
    ((TElDropboxDataStorageObject)Obj).FSecMetadata = SBUtils.cloneArray(SecMetadata);
   }
  }
 }
 @Override
 protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Data)
 {
  String Path;
  String MDPath;
  TElDropboxBaseParams Pars;
  Path = "";
  MDPath = "";
  Pars = null;
  Pars = (TElDropboxBaseParams)Data;
  if (Pars == null)
  {
   if (Obj[0] instanceof TElDropboxDataStorageObject)
   {
    Path = ((TElDropboxDataStorageObject)Obj[0]).getPath();
   }
   else
   {
    throw new EElDropboxDataStorageError(129030, "Bad parameters");
   }
  }
  else
  {
   Path = Pars.getPath();
  }
  MDPath = constructMetadataPath(Path);
  dsStartOperation(TSBDataStorageOperation.dsoDelete);
  // The data object is deleted before its metadata object. Neither delete happens if Path cannot
  // be determined.
  deleteDropboxObject(Path,false);
  if (!FEmbeddedMetadataMode)
  {
   deleteDropboxObject(MDPath,true);
  }
  dsFinishOperation(TSBDataStorageOperation.dsoDelete);
  // The caller's reference is freed and set to null.
  if (Obj[0]!=null)
  {
   Object[] os = new Object[] {Obj[0]};
   SBUtils.freeAndNil(os);
   Obj[0] = (TElCustomDataStorageObject)os[0];
  }
 }
 @Override
 protected TElCustomDataStorageObject dsAcquireObject(TObject Data)
 {
  String Locale;
  String Rev;
  String Path;
  TElCustomDataStorageObject result;
  Locale = "";
  Rev = "";
  Path = "";
  TElDropboxDataStorageObject o;
  result = null;
  o = null;
  // Without acquire parameters, the root path "/" is looked up with no revision or locale.
  if (!(Data instanceof TElDropboxObjectAcquireParams))
  {
   Locale = "";
   Rev = "";
   Path = "/";
  }
  else
  {
   Locale = ((TElDropboxObjectAcquireParams)Data).getLocale();
   Rev = ((TElDropboxObjectAcquireParams)Data).getRev();
   Path = ((TElDropboxObjectAcquireParams)Data).getPath();
  }
  o = new TElDropboxDataStorageObject(this);
  try
  {
   getObjectInfo(Path,Rev,Locale,o);
   result = o;
  }
  catch (Throwable ee)
  {
   Object[] os = new Object[] {o};
   SBUtils.freeAndNil(os);
   o = (TElDropboxDataStorageObject)os[0];
   throw ee;
  }
  return result;
 }
 @Override
 protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Data)
 {
  // Only objects of this storage's own type are freed. Anything else is rejected.
  if (Obj[0] instanceof TElDropboxDataStorageObject)
  {
   Object[] os = new Object[] {Obj[0]};
   SBUtils.freeAndNil(os);
   Obj[0] = (TElCustomDataStorageObject)os[0];
  }
  else
  {
   throw new EElDropboxDataStorageError(129030, "Bad parameters");
  }
 }
}
