package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject
{


  protected TElCustomFileSystemAdapter FFSAdapter;

  protected TElWebDAVCustomLockList FGlobalLockList;

  protected TElHTTPServerRequestParams FCurrentRequest;

  protected String FRespXML;


  // Handles a DELETE request: checks the target and the privileges on its parent,
  // collects the resources to delete, releases the request's locks, deletes the
  // resources and reports failures in a multi-status response.
  protected final void processDeleteReq() {
    TSBBoolean IsPrincipal = new TSBBoolean();
    TSBInteger Priv = new TSBInteger();
    String Parent = "";
    String Token = "";
    TElWebDAVLock Lock = null;
    TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
    ArrayList LockList = null;
    TElStringList Children = null;
    TElVFSEntryInformationList EntryInfos = null;
    int StatusCode = 0;
    int i = 0;
    EntryInfos = new TElVFSEntryInformationList();
    LockList = null;
    Lock = null;
    StatusCode = 0;
    // collect resources to be deleted
    Children = new TElStringList();
    try
    {
      // not found?
      if( !resourceExists(FCurrentRequest.getURL(), IsPrincipal) )
      {
        doStatusCode(404);
        return; //exit
      }
      // trying to delete principal?
      if(TSBBoolean.assign(IsPrincipal))
      {
        doStatusCode(403);
        return; //exit
      }

      // put parent URL
      Parent = SBWebDAVCommon.urlExtractParent(FCurrentRequest.getURL());
      // privileges?
      if(doGetUserPrivileges(Parent, Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
      {
        reportNeedPrivileges(Parent, SBWebDAVServer.wdpUnbind);
        return; //exit
      }
      // collection?
      if(resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2)
      {
        // get depth
        try
        {
          Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Depth"));
        }
        catch(Exception e)
        {
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
          // A missing or unparsable Depth header counts as infinity, which is the only depth a
          // collection DELETE accepts, unless the default handler asks for the exception to be
          // rethrown.
          Depth = TSBWebDAVDepth.wddInfinity;
        }
        // a collection is only deleted with infinite depth
        if(Depth.fpcOrdinal() != 2)
        {
          doStatusCode(400);
          return; //exit
        }
        // put current
        Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()));
        // put all children
        try
        {
          // A failed enumeration ends with 500 before any lock is touched or anything is deleted.
          if (FFSAdapter.enumDirectoryEntries(FCurrentRequest.getURL(), "*", true, EntryInfos) != 0)
          {
            doStatusCode(500);
            return; //exit
          }
          if(EntryInfos != null)
          {
            int lastEntry = EntryInfos.getCount() - 1;
            for(i = 0; i <= lastEntry; i++)
            {
              if(EntryInfos.getItem(i).getFileType().fpcOrdinal() != 2)
              { // file
                // The entry URL is the request URL with a trailing slash plus the entry name, for
                // example "/docs" and "x.txt" give "/docs/x.txt". Directories get an extra "/".
                Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()) + 
                SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()));
              }
              else
              { // directory, add "/"
                Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()) + 
                SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()) + "/");
              }
            }
          }
        }
        finally
        {
          SBUtils.freeAndNil(new Object[]{EntryInfos});
        }

        // sort children
        Children.sort(new TURLDeleteCompare());
      }
      else
      {
        // delete resource
        Children.add(FCurrentRequest.getURL());
      }
      // enter global lock
      if(FGlobalLockList != null)
      {
        Token = TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "If");
        // The global list is held only while unlocking and removing locks and is always released
        // in finally, even on early exit; the deletions run after it is released.
        FGlobalLockList.enter(false);
        try
        {
          // Single-element arrays act as out parameters for unlockURL; their contents are copied
          // back into the locals and FRespXML straight after the call.
          ArrayList[] lists = new ArrayList[]{LockList};
          TElWebDAVLock[] locks = new TElWebDAVLock[]{Lock};
          int[] codes = new int[]{StatusCode};
          String[] xml = new String[]{FRespXML};
          boolean unlocked = unlockURL(FCurrentRequest.getURL(), Token, lists, locks, codes, xml);
          LockList = lists[0];
          Lock = locks[0];
          StatusCode = codes[0];
          FRespXML = xml[0];
          if(!unlocked)
          {
            doStatusCode(StatusCode);
            return; //exit
          }
          int lastLock = LockList.getCount() - 1;
          for(i = 0; i <= lastLock; i++)
            if(system.fpc_unicodestr_compare_equal(((TElWebDAVLock)LockList.getItem(i)).getURL(), FCurrentRequest.getURL()) == 0)
            {
              FGlobalLockList.remove((TElWebDAVLock)LockList.getItem(i));
            }
        }
        finally
        {
          FGlobalLockList.done();
          SBUtils.freeAndNil(new Object[]{LockList});
        }
      }
      // delete each file one-by-one
      int lastChild = Children.getCount() - 1;
      for(i = 0; i <= lastChild; i++)
      {
        // if target resource locked?
        Lock = urlLocked(Children.getString(i));
        //be aware of possible conflict of locks
        if(Lock != null && !SBWebDAVCommon.urlChild(Lock.getURL(), FCurrentRequest.getURL()))
        {
          FRespXML = (FRespXML == null ? "" : FRespXML) + "<d:response><d:href>" + Lock.getURL() + "</d:href>" + "<d:status>HTTP/1.1 423 " + 
          "Locked" + "</d:status>" + "<d:error><d:lock-token-submitted/></d:error></d:response>";
          continue;
        }
        if(resourceDelete(Children.getString(i)) != 0)
        {
          FRespXML = (FRespXML == null ? "" : FRespXML) + "<d:response><d:href>" + Children.getString(i) + "</d:href>" + 
          "<d:status>HTTP/1.1 500 " + "Internal Server Error" + "</d:status></d:response>";
        }
      }
      // FRespXML may already hold entries written by unlockURL, so any of those, or any
      // per-resource failure, turns the reply into a 207 multi-status; an empty one gives 204.
      if((FRespXML == null ? 0 : FRespXML.length()) > 0)
      {
        FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<d:multistatus xmlns:d=\"DAV:\">" + 
        FRespXML + "</d:multistatus>";

        doStatusCode(207);
      }
      else
      {
        doStatusCode(204);
      }
    }
    finally
    {
      SBUtils.freeAndNil(new Object[]{Children});
      SBUtils.releaseString(new String[]{Token});
      SBUtils.releaseString(new String[]{Parent});
    }
  }

}
