package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileSeekOrigin;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import org.freepascal.rtl.TObject;

public class TElWebDAVServer extends TSBBaseObject  
{
protected TElCustomFileSystemAdapter FFSAdapter;
protected TElWebDAVCustomLockList FGlobalLockList;
  
protected TElStringList FMIMETypesMap; /* map the file extensions to MIME types */
  /* Current request info */
protected TElHTTPServerRequestParams FCurrentRequest;
protected TElHTTPServerResponseParams FCurrentResponse;
protected String FRespXML;
protected TElWebDAVLock FCurrentLock;
protected TObject FCurrentFile;
protected long FUploadLimit;
 /* For processing the PUT requests */   
protected boolean FPutStarted; 
protected TSBString FPutURL;
protected TSBBoolean FPutVCard; /* whether or not the URL is under the CardDAV address book */
protected TSBBoolean FPutCal; /* whether or not the URL is under CalDAV calendar */
 /* Event handlers */
protected TSBWebDAVBeforeUploadEvent FOnBeforeUpload;
protected TSBWebDAVQueryQuotaEvent FOnQueryQuota;
  
    	   
   /**
    * Validates a PUT request and opens the target for writing. Returns true only when the file is
    * open and its properties are written. Every rejection sets a status code and returns false.
    * FPutStarted is set first, so it stays true even when the request is rejected.
    */
   protected final boolean initProcessPutReq() {
        boolean result;
        TSBBoolean Allow;
        TSBBoolean IsPrincipal;
        TSBInteger Priv;
        ArrayList LockList;
        TElWebDAVProperty Prop;
        int StatusCode;
        int OpenMode;
        boolean Exists;
        TSBLong Available;
        TSBLong Used;
        TSBString Value;
        String BaseURL;
        String Token;
        String ContentType;
        TElVFSOutputFileHandle Ref;
        Allow = new TSBBoolean();
        IsPrincipal = new TSBBoolean();
        Priv = new TSBInteger();
        Value = new TSBString();
        Available = new TSBLong();
        Used = new TSBLong();
        BaseURL = "";
        Token = "";
        ContentType = "";
        result = false;
     
        FPutStarted = true;
        Ref = new TElVFSOutputFileHandle();
        LockList = null;
        StatusCode = 0;
        
        Allow = TSBBoolean.assign(true);
        TSBString.assign(FCurrentRequest.getURL()).fpcDeepCopy(FPutURL);
        // The handler may clear Allow to refuse the upload with 403.
        if (((TSBWebDAVBeforeUploadEvent)FOnBeforeUpload).method.code != null) ((TSBWebDAVBeforeUploadEvent)FOnBeforeUpload).invoke(this,FPutURL,Allow);
        if (TSBBoolean.not(Allow))
        {
           doStatusCode(403);
           return result;
        }
        /* Check if the resource exists */
        Exists = resourceExists(TSBString.assign(FPutURL),IsPrincipal);
        // Principal resources cannot be replaced by PUT.
        if (TSBBoolean.and(Exists, IsPrincipal))
        {
           doStatusCode(403);
           return result;
        }
        /* Verify if the collection can be overwritten */
        if ((Exists) && (resourceType(TSBString.assign(FPutURL)).fpcOrdinal() == 2))
        {
           doStatusCode(405);
           return result;
        }
        // If-None-Match: * forbids overwriting an existing resource.
        if ((Exists) && (SBStrUtils.stringEquals(((TElHTTPCustomRequestParams)FCurrentRequest).getIfNoneMatch(),"*")))
           /* Cannot overwrite existing resource */
        {
           doStatusCode(412);
           return result;
        }
        // Check if we have enough space for the upload to fit
        if (((TSBWebDAVQueryQuotaEvent)FOnQueryQuota).method.code != null) {
                if (((TElHTTPParams)FCurrentRequest).getContentLength() > 0) {
                        ((TSBWebDAVQueryQuotaEvent)FOnQueryQuota).invoke(this,Available,Used);
                        // Rejects when the upload would push usage past the quota. For example,
                        // Used 900 plus length 200 is 1100, which exceeds Available 1000 and gives
                        // 507. This runs only when a quota handler is set and the request declares
                        // a positive length.
                        if ((TSBLong.greater((TSBLong.plus(Used,((TElHTTPParams)FCurrentRequest).getContentLength())),Available)) 
                        ) {
                                doStatusCode(507);    
                        FRespXML = "<?xml version=\"1.0\"><error xmlns=\"DAV:\"><quota-not-exceeded/></error>";
                        return result;
                                
                        }
                }
        }
      
        /* Check user rights to access the URL */
        if (doGetUserPrivileges(FCurrentRequest.getURL(),Priv))
        {
           if ((Exists) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent)))
           {
              reportNeedPrivileges(FCurrentRequest.getURL(),SBWebDAVServer.wdpWriteContent);
              return result;
           }
           if ((!Exists) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)))
           {
              reportNeedPrivileges(FCurrentRequest.getURL(),SBWebDAVServer.wdpBind);
              return result;
           }
        }
        /* Check for locks */
        if (FGlobalLockList != null)
        {
           // The If header is passed to unlockURL as the lock token.
           Token = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(),"If");
           FGlobalLockList.enter(false);
           try
           {
              // unlockURL passes results back through these one-element arrays. Each value is
              // copied back right after the call, including FCurrentLock and FRespXML.
              ArrayList[] LockListRef = new ArrayList[]{ LockList};
              TElWebDAVLock[] LockRef = new TElWebDAVLock[]{ FCurrentLock};
              int[] StatusCodeRef = new int[]{ StatusCode};
              String[] RespXMLRef = new String[]{ FRespXML};
              boolean Unlocked = unlockURL(TSBString.assign(FPutURL),Token,LockListRef,LockRef,StatusCodeRef,RespXMLRef);
              LockList = LockListRef[0];
              FCurrentLock = LockRef[0];
              StatusCode = StatusCodeRef[0];
              FRespXML = RespXMLRef[0];
              if (! Unlocked)
              {
                 doStatusCode(StatusCode);
                 return result;
              }
              // A lock found by unlockURL must still be usable here, otherwise the request gets
              // 423.
              if ((FCurrentLock != null) && (! FCurrentLock.beginUse()))
              {
                 /* The lock has probably expired during unlockURL() call */
                 doStatusCode(423);
                 return result;
              }
           }
           finally
           {
              // Runs on every exit from the try, including the early returns, so the lock list is
              // always left and LockList freed.
              FGlobalLockList.done();
              Object[] LockListObj = new Object[]{LockList};
              SBUtils.freeAndNil(LockListObj);  LockList =(ArrayList) LockListObj[0];
            }
        }
        /* Check for CardDAV.
           Proceed with uploading vCard files if allowed. */
        if (getCardDAVOptions().getUseCardDAV())
        {
           BaseURL = SBWebDAVCommon.urlExtractParent(TSBString.assign(FPutURL));
           // A parent listed among the address-book URLs marks the target as a vCard. The handler
           // is asked only for unlisted parents.
           TSBBoolean.assign(getCardDAVOptions().getAddressBookURLs().indexOf(BaseURL) >= 0).fpcDeepCopy(FPutVCard);
           if (TSBBoolean.not(FPutVCard))
           {
              if (((TSBWebDAVCheckIfAddressBookEvent)getCardDAVOptions().getOnCheckIfAddressBook()).method.code != null) ((TSBWebDAVCheckIfAddressBookEvent)getCardDAVOptions().getOnCheckIfAddressBook()).invoke(this,BaseURL,FPutVCard);
           }
           String[] BaseURLRef = new String[]{ BaseURL};
           SBUtils.releaseString(BaseURLRef);
           BaseURL = BaseURLRef[0];
        }
        
        if (getCalDAVOptions().getUseCalDAV())
        {
           BaseURL = SBWebDAVCommon.urlExtractParent(TSBString.assign(FPutURL));
           // Unlike CardDAV, calendar status starts false each time and is decided only by the
           // handler.
           TSBBoolean.assign(false).fpcDeepCopy(FPutCal);
           if (((TSBWebDAVCheckIfCalendarEvent)getCalDAVOptions().getOnCheckIfCalendar()).method.code != null) ((TSBWebDAVCheckIfCalendarEvent)getCalDAVOptions().getOnCheckIfCalendar()).invoke(this,BaseURL,FPutCal);
           String[] BaseURLRef = new String[]{ BaseURL};
           SBUtils.releaseString(BaseURLRef);
           BaseURL = BaseURLRef[0];
        }
        /* Now process it */
        if ((TSBBoolean.or(FPutVCard, FPutCal)) && (SBWebDAVServer.contentRangePresent(FCurrentRequest)))
        {
           doStatusCode(400);
           return result;
        }
        // A MIME type mapped from the extension takes precedence over the request's Content-Type
        // header.
        ContentType = FMIMETypesMap.value(SBWebDAVCommon.urlExtractExtension(TSBString.assign(FPutURL)));
        if ((ContentType == null) || (ContentType.length() == 0))
           /* Unknown extension, use content type from request */
        {
           ContentType = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(),"Content-Type");
        }
        // With no content type at all, the vCard and calendar type checks are skipped.
        if ((ContentType != null) && (ContentType.length() > 0))
        {
           if (TSBBoolean.and(FPutVCard, !SBStrUtils.stringEquals(ContentType,"text/vcard")))
           {
              doStatusCode(415);
              return result;
           }
           if (TSBBoolean.and(FPutCal, !SBStrUtils.stringEquals(ContentType,"text/calendar")))
           {
              doStatusCode(415);
              return result;
           }
        }
        if (! SBWebDAVServer.contentRangePresent(FCurrentRequest))
        {
           if ((((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch() == null) || (((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch().length() <= 0))
              /* Overwrite unconditionally */
           {
              // Without If-Match, an existing file is deleted and recreated. If the delete fails,
              // the request gets 500.
              if ((FFSAdapter.fileExists(TSBString.assign(FPutURL))) && (FFSAdapter.fileDelete(TSBString.assign(FPutURL)) != 0))
              {
                 doStatusCode(500);
                 return result;
              }
              OpenMode = 4; /* create */
           }
           else
              /* Overwrite only if the entity tag matches */
           {
              // A conditional overwrite needs an existing resource with a readable etag that
              // equals the unquoted If-Match value.
              if (! Exists)
              {
                 doStatusCode(412);
                 return result;
              }
              Prop = getProperty("DAV:","etag");
              if ((Prop == null) || ( ! Prop.read(TSBString.assign(FPutURL),Value)))
              {
                 doStatusCode(412);
                 return result;
              }
              // Only reached when If-Match is non-empty, so charAt(0) has a character to read. The
              // length passed is two less than the header length, one for each quote: "abc" (5
              // chars) keeps 3. The request's If-Match is overwritten with the result.
              if (((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch().charAt(0) == '"')
              {
                 ((TElHTTPCustomRequestParams)FCurrentRequest).setIfMatch(SBStrUtils.stringSubstring(((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch(),2, (((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch() == null?0:((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch().length()) - 2));
              }
              if ( !  SBStrUtils.stringEquals(((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch(),TSBString.assign(Value)))
              {
                 doStatusCode(412);
                 return result;
              }
              OpenMode = 2; /* open for writing */
           }
        }
        else
        {
           // Partial uploads always open the existing file, without etag checks.
           OpenMode = 2; /* open for writing */
        }
        /* Open the resource for writing */
        if (FFSAdapter.fileOpen(TSBString.assign(FPutURL),OpenMode, TSBFileShareMode.ssmDenyWrite,Ref) != 0)
        {
           doStatusCode(500);
           return result;
        }
        // The open handle is kept in FCurrentFile for later writes, including when a range check
        // below rejects the request.
        FCurrentFile = Ref.Handle;
        /* If a part of the resource is uploaded, chop off the excess data */
        if (SBWebDAVServer.contentRangePresent(FCurrentRequest))
        {
           ((TElHTTPParams)FCurrentResponse).setContentRangeStart(((TElHTTPParams)FCurrentRequest).getContentRangeStart());
           ((TElHTTPParams)FCurrentResponse).setContentRangeEnd(((TElHTTPParams)FCurrentRequest).getContentRangeEnd());
           ((TElHTTPParams)FCurrentResponse).setContentRangeFullSize(-1);
           // The range is validated only after the file is open, and the seek offset is its start.
           if ( ! SBWebDAVServer.checkContentRange(FCurrentRequest))
           {
              doStatusCode(416);
              return result;
           }
          
           if (FFSAdapter.fileSeek(FCurrentFile,((TElHTTPParams)FCurrentRequest).getContentRangeStart(), TSBFileSeekOrigin.sfsoBegin) < 0)
           {
              doStatusCode(416);
              return result;
           }
         
           // Content ranges are inclusive, so bytes 100 to 199 give a limit of 100.
           FUploadLimit = ((TElHTTPParams)FCurrentResponse).getContentRangeEnd() - ((TElHTTPParams)FCurrentResponse).getContentRangeStart() + 1;
        }
        /* Update essential resource properties */
        Prop = getProperty("DAV:","getcontenttype");
        Prop.write(TSBString.assign(FPutURL),ContentType);
        Prop = getProperty("DAV:","getcontentlanguage");
        Prop.write(TSBString.assign(FPutURL),TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(),"Content-Language"));
        Prop = getProperty("DAV:","displayname");
        Prop.write(TSBString.assign(FPutURL),SBWebDAVCommon.urlExtractResourceName(TSBString.assign(FPutURL)));
        String[] TokenRef = new String[]{ Token};
        SBUtils.releaseString(TokenRef);
        Token = TokenRef[0];
        String[] ContentTypeRef = new String[]{ ContentType};
        SBUtils.releaseString(ContentTypeRef);
        ContentType = ContentTypeRef[0];
        result = true;
        
        return result;
  }


}
