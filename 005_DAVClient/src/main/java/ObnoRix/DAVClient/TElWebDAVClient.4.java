package ObnoRix.DAVClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPParams;
import org.freepascal.rtl.system;

/**
 * Issues WebDAV transfers through FHTTPSWebDAVClient, which must be set first; every transfer and
 * cancelRequest throws error code 3 when it is null.
 */
public class TElWebDAVClient extends TSBBaseObject  {
	protected TElHTTPSWebDAVClient FHTTPSWebDAVClient;

	protected String FServerURL;	

    /**
     * Collections cannot be downloaded and are rejected with error code 2.
     */
    public final void download(TElWebDAVStorageObject Obj, String FilePath, boolean Overwrite) {
        if (!Obj.getCollection()) {
            download(Obj.getFullURL(), FilePath, Overwrite);
        } else {
            throw new EElWebDAVClientError("Document object or URL is expected as a parameter", 2);
        }
    }

    public final void download(String URL, TElStream Stream, int Count, long RestartFrom) {
        this.download(URL, Stream, Count, RestartFrom, (TElWebDAVLockList) null);
    }

    public final void download(TElWebDAVStorageObject Obj, TElStream Stream, int Count, long RestartFrom) {
        if (!Obj.getCollection()) {
            download(Obj.getFullURL(), Stream, Count, RestartFrom, (TElWebDAVLockList) null);
        } else {
            throw new EElWebDAVClientError("Document object or URL is expected as a parameter", 2);
        }
    }

    public final void download(String URL, TElStream Stream, int Count, long RestartFrom, TElWebDAVLockList Locks) {
        SBUtils.checkLicenseKey();
    	if (SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)) {
        } else {
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        } 
    	if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBWebDAVClient.tickCounter(); 
        String IfHeader = SBStrUtils.EmptyString;
        if (this.FHTTPSWebDAVClient != null) {
            if (Locks == null) {
                IfHeader = SBStrUtils.EmptyString;
            } else {
                IfHeader = Locks.getToIfHeader();
            } 
            // RestartFrom of -1 means no Range header. The end is inclusive: RestartFrom 100 and
            // Count 50 give "bytes=100-149". A Count of 0 or less asks for everything from the
            // offset.
            if (RestartFrom > -1L)
                if (Count <= 0) {
                    ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("Range: bytes=" + SBStrUtils.intToStr(RestartFrom) + "-");
                } else {
                    ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("Range: bytes=" + SBStrUtils.intToStr(RestartFrom) + "-" + SBStrUtils.intToStr(RestartFrom + Count - 1L));
                } 
            // The Range and If headers sit in the shared custom header list, so the finally block
            // clears them even on failure; otherwise the next request would reuse them.
            try {
                ((TElHTTPSClient)this.FHTTPSWebDAVClient).setOutputStream(Stream);
                if (!SBStrUtils.stringIsEmpty(IfHeader))
                    ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("If: " + IfHeader); 
                // The URL is encoded before the GET is sent.
                int Res = ((TElHTTPSClient)this.FHTTPSWebDAVClient).get(urlEncodeInt(URL));
                if (!SBWebDAVClient.httpSuccess(Res))
                    throw new EElWebDAVClientError("HTTP error", Res); 
            } finally {
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().clear();
                IfHeader = "";
            } 
            return;
        } 
        throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
    }

    public final void download(TElWebDAVStorageObject Obj, TElStream Stream, int Count, long RestartFrom, TElWebDAVLockList Locks) {
        if (!Obj.getCollection()) {
          download(Obj.getFullURL(), Stream, Count, RestartFrom, Locks);
        } else {
          throw new EElWebDAVClientError("Document object or URL is expected as a parameter", 2);
        } 
    }

    public final void downloadFile(String URL, String LocalFileName) {
        this.downloadFile(URL, LocalFileName, TSBFileTransferMode.ftmOverwrite);
    }

    public final void downloadFile(String URL, String LocalFileName, TSBFileTransferMode Mode) {
        this.downloadFile(URL, LocalFileName, Mode, -1L);
    }

    public final void downloadFile(String URL, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom) {
        TElStream Stream = null;
        TElCustomFileSystemAdapter FSAdapter = null;
        int errcode = 0;
        TElVFSOutputFileStream Ref = null;
        FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        // Mode 1 leaves an existing local file alone and downloads nothing.
        if (Mode.fpcOrdinal() == 1 && FSAdapter.fileExists(LocalFileName))
          return; 
        // 4 creates the file, 10 opens an existing one for writing
        if ((Mode.fpcOrdinal() != 2 && Mode.fpcOrdinal() != 3) || !FSAdapter.fileExists(LocalFileName)) {
          // Any mode other than 2 or 3, or a missing local file, creates the file. Modes 2 and 3
          // open an existing file instead.
          errcode = FSAdapter.getFileStream(LocalFileName, 4, TSBFileShareMode.ssmDenyWrite, Ref);
          Stream = Ref.Stream;
          if (errcode != 0)
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
        } else if (Mode.fpcOrdinal() == 3) {
          errcode = FSAdapter.getFileStream(LocalFileName, 10, TSBFileShareMode.ssmDenyWrite, Ref);
          Stream = Ref.Stream;
          if (errcode != 0)
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
          // This throw comes before the try/finally below, so the stream is freed here. An
          // explicit resume point past the end of the local file is rejected.
          if (RestartFrom != -1L && FSAdapter.fileGetSize(Stream) < RestartFrom) {
            Object[] arrayOfObject = new Object[1];
            arrayOfObject[0] = Stream;
            SBUtils.freeAndNil(arrayOfObject);
            Stream = (TElStream)arrayOfObject[0];
            throw new EElWebDAVClientError("Resume offset is too large", 6);
          }
        } else {
          errcode = FSAdapter.getFileStream(LocalFileName, 10, TSBFileShareMode.ssmDenyWrite, Ref);
          Stream = Ref.Stream;
          if (errcode != 0)
            SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
        } 
        // The local stream is freed whether or not the download succeeds.
        try {
          downloadStream(URL, Stream, Mode, RestartFrom);
        } finally {
          Object[] arrayOfObject = new Object[1];
          arrayOfObject[0] = Stream;
          SBUtils.freeAndNil(arrayOfObject);
          Stream = (TElStream)arrayOfObject[0];
        } 
    }

    public final void downloadStream(String URL, TElStream LocalStream, TSBFileTransferMode Mode) {
        downloadStream(URL, LocalStream, Mode, -1L);
    }

    public final void downloadStream(String URL, TElStream LocalStream, TSBFileTransferMode Mode, long RestartFrom) {
        SBUtils.checkLicenseKey();
    	if (SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) || SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)) {
        } else {
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        } 
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
          SBWebDAVClient.tickCounter(); 
        if (this.FHTTPSWebDAVClient != null) {
          long Offset = 0L;
          long FileSize = 0L;
          int Res = 0;
          switch (Mode.fpcOrdinal()) {
            case 2:
              // Mode 2 sends no Range header, so the whole remote body is appended after the
              // existing local data.
              LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
              break;
            case 3:
              // Mode 3 needs the remote size to build a closed byte range. A size of -1 means it
              // could not be read.
              FileSize = getFileSize(URL);
              if (FileSize == -1L)
                throw new EElWebDAVClientError("Can not read file size", 5); 
              if (RestartFrom == -1L) {
                Offset = LocalStream.getLength();
              } else {
                Offset = RestartFrom;
              } 
              // With RestartFrom of -1 the offset equals the local length, so this check can only
              // fail for an explicit RestartFrom.
              if (LocalStream.getLength() < Offset)
                throw new EElWebDAVClientError("Resume offset is too large", 6); 
              if (RestartFrom == -1L) {
                LocalStream.seek(0L, TSBSeekOrigin.soFromEnd);
              } else {
                LocalStream.seek(RestartFrom, TSBSeekOrigin.soFromBeginning);
              } 
              break;
          } 
          ((TElHTTPSClient)this.FHTTPSWebDAVClient).setOutputStream(LocalStream);
          // An offset of 5000 on a 12000 byte remote file gives "bytes=5000-11999". An offset of 0
          // sends no Range header and downloads the whole file.
          if (Mode.fpcOrdinal() == 3 && Offset > 0L) {
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().add("Range: bytes=" + SBStrUtils.intToStr(Offset) + "-" + SBStrUtils.intToStr(FileSize - 1L));
          } 
          // The headers are cleared before Res is checked, so a failed status does not leave the
          // Range header behind.
          try {
            Res = ((TElHTTPSClient)this.FHTTPSWebDAVClient).get(urlEncodeInt(URL));
          } finally {
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).getCustomHeaders().clear();
          } 
          if (!SBWebDAVClient.httpSuccess(Res))
            throw new EElWebDAVClientError("HTTP error", Res); 
        } else {
          throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
        } 
      }

    public final void uploadFile(String LocalFileName, String URL, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        uploadFile(LocalFileName, URL, TSBFileTransferMode.ftmOverwrite, -1L, Locks, Errors);
    }

    public final void uploadFile(String LocalFileName, String URL, TSBFileTransferMode Mode, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        uploadFile(LocalFileName, URL, Mode, -1L, Locks, Errors);
    }

    public final void uploadFile(String LocalFileName, String URL, TSBFileTransferMode Mode, long RestartFrom, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        TElStream Stream = null;
        int errcode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSOutputFileStream Ref = null;
        FSAdapter = currentFSAdapter();
        Ref = new TElVFSOutputFileStream();
        // 1 opens the file for reading
        errcode = FSAdapter.getFileStream(LocalFileName, 1, TSBFileShareMode.ssmDenyWrite, Ref);
        Stream = Ref.Stream;
        if (errcode != 0)
          SBCustomFSAdapter.raiseVFSAdapterError(errcode, LocalFileName); 
        try {
          uploadStream(Stream, URL, Mode, RestartFrom, Locks, Errors);
        } finally {
          Object[] arrayOfObject = new Object[1];
          arrayOfObject[0] = Stream;
          SBUtils.freeAndNil(arrayOfObject);
          Stream = (TElStream)arrayOfObject[0];
        } 
    }

    public final void uploadStream(TElStream LocalStream, String URL, TSBFileTransferMode Mode, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
    	uploadStream(LocalStream, URL, Mode, -1L, Locks, Errors);
    }

    public final void uploadStream(TElStream LocalStream, String URL, TSBFileTransferMode Mode, long RestartFrom, TElWebDAVLockList Locks, TElWebDAVErrorList Errors) {
        String IfHeader = "";
        TElMemoryStream MS = null;
        TElWebDAVMultistatusResponse Resp = null;
        TElWebDAVErrorResponse Err = null;
        long FileSize = 0L;
        boolean Process = false;
        long Offset = 0L;
        int Res = 0;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVCli) && !SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv)) {
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        } 
        if (SBUtils.getVersion() != 0 || 
          system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
          SBWebDAVClient.tickCounter(); 
        if (this.FHTTPSWebDAVClient != null) {
          if (Locks != null)
            IfHeader = Locks.getToIfHeader(); 
          Process = true;
          Offset = 0L;
          if (Mode.fpcOrdinal() == 1 || 
            Mode.fpcOrdinal() == 2 || 
            Mode.fpcOrdinal() == 3) {
            // A failed size lookup counts as "remote file absent" (-1) unless the default handler
            // asks to rethrow. An absent file skips the mode checks below and is uploaded in full.
            try {
              FileSize = getFileSize(URL);
            } catch (Exception exception) {
              if (SBUtils.defaultExceptionHandler(exception))
                throw exception; 
              FileSize = -1L;
            } 
            if (FileSize != -1L)
              switch (Mode.fpcOrdinal()) {
                // Mode 1 does not overwrite an existing remote file.
                case 1:
                  Process = false;
                  break;
                // Mode 2 appends the whole local stream after the current end of the remote file.
                case 2:
                  Offset = FileSize;
                  Process = true;
                  break;
                case 3:
                  // Mode 3 uploads only when the local data is longer than the remote file. The
                  // resume point defaults to the remote size, and an explicit RestartFrom may not
                  // exceed it.
                  if (LocalStream.getLength() > FileSize) {
                    Process = true;
                  } else {
                    Process = false;
                  } 
                  if (RestartFrom != -1L) {
                    Offset = RestartFrom;
                  } else {
                    Offset = FileSize;
                  } 
                  if (FileSize < Offset)
                    throw new EElWebDAVClientError("Resume offset is too large", 6); 
                  // The local stream is positioned at the resume point, so only the remaining
                  // bytes are sent.
                  if (Offset != 0L)
                    LocalStream.setPosition(Offset); 
                  break;
              }  
          } 
        } else {
          throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);
        } 
        if (Process) {
          // An offset of 0 sends no Content-Range and uploads the full stream.
          if (Offset > 0L) {
            switch (Mode.fpcOrdinal()) {
              // Example: a 1000 byte remote file and a 300 byte local stream give a range of
              // 1000-1299.
              case 2:
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeStart(Offset);
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeEnd(Offset + LocalStream.getLength() - 1L);
                break;
              // The end subtracts the current position, which equals Offset after the seek above.
              // A 1500 byte local stream resumed at 1000 gives a range of 1000-1499.
              case 3:
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeStart(Offset);
                ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeEnd(Offset + LocalStream.getLength() - LocalStream.getPosition() - 1L);
                break;
            } 
          } 
          // The response body is captured in memory so a multistatus reply can be parsed. It is
          // rewound before parsing.
          MS = new TElMemoryStream();
          try {
            ((TElHTTPSClient)this.FHTTPSWebDAVClient).setOutputStream(MS);
            // Lock tokens travel in the If header passed to put, not in the custom header list.
            Res = this.FHTTPSWebDAVClient.put(urlEncodeInt(URL), LocalStream, false, IfHeader);
            MS.setPosition(0L);
            if (!SBWebDAVClient.httpSuccess(Res))
              throw new EElWebDAVClientError("HTTP error", Res); 
            // For a 207 reply, each entry becomes one error in Errors. When Errors is null the
            // body is ignored.
            if (Res == 207 && Errors != null) {
              Resp = new TElWebDAVMultistatusResponse();
              try {
                Resp.loadFromStream(MS);
                int last = Resp.getCount() - 1;
                for (int k = 0; k <= last; k++) {
                  Err = new TElWebDAVErrorResponse(Resp.getResponse(k));
                  Errors.add(Err);
                } 
              } finally {
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = Resp;
                SBUtils.freeAndNil(arrayOfObject);
                Resp = (TElWebDAVMultistatusResponse)arrayOfObject[0];
              } 
            } 
          } finally {
            // The content range values are reset to -1 so later requests on the shared client are
            // not sent as ranged.
            Object[] arrayOfObject = new Object[1];
            arrayOfObject[0] = MS;
            SBUtils.freeAndNil(arrayOfObject);
            MS = (TElMemoryStream)arrayOfObject[0];
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeStart(-1L);
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeEnd(-1L);
            ((TElHTTPParams)((TElHTTPSClient)this.FHTTPSWebDAVClient).getRequestParameters()).setContentRangeFullSize(-1L);
            IfHeader = "";
          } 
        } 
      }

    /**
     * An exception from the cancel itself is swallowed unless the default handler asks to rethrow
     * it.
     */
    public final void cancelRequest() {
        if (FHTTPSWebDAVClient != null) {
            try {
              ((TElHTTPSClient) FHTTPSWebDAVClient).cancelRequest();
            } catch (Exception e) {
            	if (SBUtils.defaultExceptionHandler(e)) throw e; 
            }
        } else {
        	throw new EElWebDAVClientError("You must set HTTPSWebDAVClient property first", 3);	
        }
    }

    public final String getFullURL(String URL) {
        String result = "";
        // The first four characters are compared case-insensitively with "http", so both http and
        // https URLs count as absolute.
        String Tmp = SBStrUtils.stringToLower(SBStrUtils.stringSubstring(URL, 1, 4));
        if (!SBStrUtils.stringEquals(Tmp, "http")) {
            // relative URL: prefix it with the server URL
            String[] ss = new String[1];
            ss[0] = result;
            // The server URL and relative path are joined with no separator added, so one of them
            // must supply the slash.
            system.fpc_unicodestr_concat(ss, FServerURL, URL);
            result = ss[0];
        } else {
            result = URL;
        }
        return result;
    }

  }
