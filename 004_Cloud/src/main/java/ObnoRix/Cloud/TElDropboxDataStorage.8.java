package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;

/**
 * Data storage that keeps its objects in Dropbox and talks to the Dropbox REST API.
 */
public class TElDropboxDataStorage extends TElCustomDataStorage {

	protected TElMemoryStream FOutputStream;

	protected TElHTTPSClient FHTTPClient;

	protected String FDefaultLocale;

	protected boolean FHideMetadataObjects;

	public final void deleteObject(String Path) {
		TElDropboxBaseParams FOpPars = new TElDropboxBaseParams(Path, null);
		try {
			dsDeleteObject(new TElCustomDataStorageObject[]{null}, FOpPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	public final void deleteObject(TElDropboxDataStorageObject Obj) {
		dsDeleteObject(new TElCustomDataStorageObject[]{Obj}, null);
	}

	public final boolean objectExists(String Path) {
		return objectExists(Path, "");
	}

	public final boolean objectExists(String Path, String Rev) {
		try {
			getObjectInfo(Path, Rev, "", null);
			return true;
		} catch (Exception E) {
			// Any failure of the info request that the default handler does not rethrow is
			// reported as a missing object, not only a 404-style reply.
			if (SBUtils.defaultExceptionHandler(E)) throw E;
			return false;
		}
	}

	public final boolean objectExists(TElDropboxDataStorageObject Obj) {
		return objectExists(Obj.getPath(), Obj.getRev());
	}

	public final void refreshObject(TElDropboxDataStorageObject Obj) {
		getObjectInfo(Obj.getPath(), Obj.getRev(), "", Obj);
	}

	public final void writeObject(String Path, boolean Overwrite, String ParentRev, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
		// Path must be non-empty, since charAt(0) throws StringIndexOutOfBoundsException on "".
		// For example, "docs/a.txt" is sent as "/docs/a.txt" and "/docs/a.txt" is sent unchanged.
		String FmtPath = "";
		// Dropbox paths are absolute, so a leading slash is added when missing
		if (Path.charAt(0) == '/') {
			FmtPath = Path;
		} else {
			FmtPath = "/" + Path;
		}
		TElDropboxObjectWriteParams FOpPars = new TElDropboxObjectWriteParams(FmtPath, FDefaultLocale, Overwrite, ParentRev, "", null);
		try {
			dsWriteObject(Data, 0L, null, FOpPars, Handler);
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	public final void writeObject(String Path, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
		// This overload overwrites any existing object and sends no parent revision.
		writeObject(Path, true, "", Data, Handler);
	}

	public final void writeObject(TElDropboxDataStorageObject Obj, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
		writeObject(Obj.getPath(), true, "", Data, Handler);
	}

	public final void readObject(String Path, TElStream Strm) {
		readObject(Path, "", Strm);
	}

	public final void readObject(String Path, String Rev, TElStream Strm) {
		TElCustomDataStorageSecurityHandler Handler = null;
		TElDropboxObjectReadParams FOpPars = new TElDropboxObjectReadParams(Path, Rev, null, true);
		try {
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{Handler};
			dsReadObject(Strm, null, FOpPars, Handlers);
			Handler = Handlers[0];
			// No storage object exists here to hold the handler produced by the read, so it is
			// freed at once.
			if (Handler != null) {
				SBUtils.freeAndNil(new Object[]{Handler});
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	public final void readObject(TElDropboxDataStorageObject Obj, TElStream Strm) {
		readObject(Obj, SBStrUtils.EmptyString, Strm);
	}

	public final void readObject(TElDropboxDataStorageObject Obj, String Rev, TElStream Strm) {
		TElCustomDataStorageSecurityHandler Handler = null;
		// The object's current handler is offered to the read, so a read that keeps it leaves the
		// object unchanged.
		if (((TElCustomDataStorageObject) Obj).FHandler == null) {
			Handler = null;
		} else {
			Handler = ((TElCustomDataStorageObject) Obj).FHandler;
		}
		TElDropboxObjectReadParams FOpPars = new TElDropboxObjectReadParams(Obj.getPath(), Rev, null, true);
		try {
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{Handler};
			dsReadObject(Strm, Obj, FOpPars, Handlers);
			Handler = Handlers[0];
			// the object takes ownership of a handler it did not have before
			if (Handler != null && Handler != ((TElCustomDataStorageObject) Obj).FHandler) {
				if (((TElCustomDataStorageObject) Obj).FHandler != null) {
					SBUtils.freeAndNil(new Object[]{((TElCustomDataStorageObject) Obj).FHandler});
				}
				((TElCustomDataStorageObject) Obj).FHandler = Handler;
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	public final void readBlock(String Path, TElStream Strm, long Offset, long Size, long[] Read) {
		readBlock(Path, Strm, Offset, Size, Read, "");
	}

	public final void readBlock(String Path, TElStream Strm, long Offset, long Size, long[] Read, String Rev) {
		TElCustomDataStorageSecurityHandler Handler = null;
		TElDropboxObjectReadParams FOpPars = new TElDropboxObjectReadParams(Path, Rev, null, true);
		try {
			Handler = null;
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{Handler};
			dsReadBlock(Offset, Size, Strm, Read, null, FOpPars, Handlers);
			Handler = Handlers[0];
			// The handler produced by the block read has no owner here, so it is freed before
			// returning.
			if (Handler != null) {
				SBUtils.freeAndNil(new Object[]{Handler});
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	public final void search(String Path, String Query, boolean IncludeDeleted, TElDataStorageObjectList Objects) {
		String QueryURL = "";
		QueryURL = composeResourceURL("https://api.dropbox.com/1/search/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
		TElStringList QueryPars = new TElStringList();
		try {
			// The locale is sent only when one is set, while include_deleted is always sent
			// explicitly as true or false.
			if (!SBStrUtils.stringIsEmpty(FDefaultLocale)) {
				QueryPars.add("locale=" + FDefaultLocale);
			}
			QueryPars.add("query=" + Query);
			if (!IncludeDeleted) {
				QueryPars.add("include_deleted=false");
			} else {
				QueryPars.add("include_deleted=true");
			}
			// QueryPars must be complete before prepareHTTPRequest sees it. It is appended to the
			// URL afterwards, inside the try, because the list is freed before the request is
			// sent.
			prepareHTTPRequest("GET", QueryURL, QueryPars, null, null);
			QueryURL = appendQueryPars(QueryURL, QueryPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{QueryPars});
		}
		int StatusCode = FHTTPClient.get(QueryURL);
		SBUtils.releaseString(new String[]{QueryURL});
		// Any status other than 200 raises error 129029 with the server's reason phrase, and no
		// objects are added to the list.
		if (StatusCode == 200) {
			SBStreams.streamRewind(FOutputStream);
			processJSONObjectArray(FOutputStream, Objects, !FHideMetadataObjects);
		} else {
			throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Integer.valueOf(StatusCode), FHTTPClient.getServerReasonPhrase());
		}
	}

	public final void search(String Path, String Query, TElDataStorageObjectList Objects) {
		search(Path, Query, false, Objects);
	}

	public final String[] search(String Path, String Query, boolean IncludeDeleted) {
		String[] paths = new String[0];
		TElDataStorageObjectList Objects = new TElDataStorageObjectList();
		try {
			search(Path, Query, IncludeDeleted, Objects);
			// The result array has one path per object returned. The objects are freed with the
			// list, so only their paths outlive this call.
			paths = new String[Objects.getCount()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = ((TElDropboxDataStorageObject)Objects.getObject(i)).getPath();
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{Objects});
		}
		return paths;
	}

	public final String[] search(String Path, String Query) {
		return search(Path, Query, false);
	}

	public final TElCustomDataStorageObject copyObject(String SourcePath, String DestPath, TElCustomDataStorageSecurityHandler NewHandler) {
		return copyObject(SourcePath, DestPath, NewHandler, true);
	}

	public final TElCustomDataStorageObject copyObject(TElDropboxDataStorageObject Obj, String DestPath, TElCustomDataStorageSecurityHandler NewHandler) {
		return copyObject(Obj, DestPath, NewHandler, true);
	}

	public final TElCustomDataStorageObject copyObjectFromRef(String CopyRef, String DestPath, TElCustomDataStorageSecurityHandler NewHandler) {
		return copyObjectFromRef(CopyRef, DestPath, NewHandler, true);
	}

	public final TElCustomDataStorageObject copyObject(String SourcePath, String DestPath, TElCustomDataStorageSecurityHandler NewHandler, boolean AcquireObject) {
		TElCustomDataStorageObject result = null;
		TElCustomDataStorageSecurityHandler HandlerReference = null;
		TElDropboxObjectCopyParams FOpPars = new TElDropboxObjectCopyParams(SourcePath, DestPath, FDefaultLocale, "", null);
		try {
			HandlerReference = null;
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{HandlerReference};
			result = dsCopyObject(null, FOpPars, Handlers, NewHandler);
			HandlerReference = Handlers[0];
			// The handler reference filled in by the copy is not kept, and only the handler inside
			// the returned object survives.
			if (HandlerReference != null) {
				SBUtils.freeAndNil(new Object[]{HandlerReference});
			}
			// the caller does not want the copied object, so it is released here
			if (!AcquireObject) {
				SBUtils.freeAndNil(new Object[]{result});
				result = null;
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
		// When AcquireObject is true, the caller owns the returned object and must free it.
		return result;
	}

	public final TElCustomDataStorageObject copyObject(TElDropboxDataStorageObject Obj, String DestPath, TElCustomDataStorageSecurityHandler NewHandler, boolean AcquireObject) {
		return copyObject(Obj.getPath(), DestPath, NewHandler, AcquireObject);
	}

	public final TElCustomDataStorageObject copyObjectFromRef(String CopyRef, String DestPath, TElCustomDataStorageSecurityHandler NewHandler, boolean AcquireObject) {
		TElCustomDataStorageObject result = null;
		TElCustomDataStorageSecurityHandler HandlerReference = null;
		// The source path is left empty because the copy source is identified by CopyRef alone.
		TElDropboxObjectCopyParams FOpPars = new TElDropboxObjectCopyParams("", DestPath, FDefaultLocale, CopyRef, null);
		try {
			HandlerReference = null;
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{HandlerReference};
			result = dsCopyObject(null, FOpPars, Handlers, NewHandler);
			HandlerReference = Handlers[0];
			if (HandlerReference != null) {
				SBUtils.freeAndNil(new Object[]{HandlerReference});
			}
			// the caller does not want the copied object, so it is released here
			if (!AcquireObject) {
				SBUtils.freeAndNil(new Object[]{result});
				result = null;
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
		return result;
	}

	public final String createCopyReference(String Path) {
		String result = "";
		String URL = "";
		byte[] JSONBuffer = new byte[0];
		URL = composeResourceURL("https://api.dropbox.com/1/copy_ref/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
		TElStringList QueryPars = new TElStringList();
		try {
			prepareHTTPRequest("GET", URL, QueryPars, null, null);
			URL = appendQueryPars(URL, QueryPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{QueryPars});
		}
		int StatusCode = FHTTPClient.get(URL);
		SBUtils.releaseString(new String[]{URL});
		if (StatusCode == 200) {
			JSONBuffer = SBStreams.streamReadAll(FOutputStream);
			// The response buffer is emptied once its contents are copied out, so it holds no
			// response from this call afterwards.
			SBStreams.streamClear(FOutputStream);
			TElJsonEntity Root = TElJsonEntity.read(TElJsonEntity.class, JSONBuffer);
			SBUtils.releaseArray(new byte[][]{JSONBuffer});
			// Root is freed on every path, including before each error is thrown.
			if (!(Root instanceof TElJsonObject)) {
				SBUtils.freeAndNil(new Object[]{Root});
				throw new EElDropboxDataStorageError(129060, "Invalid JSON response");
			}
			result = ((TElJsonObject)Root).getStringValue("copy_ref", "");
			SBUtils.freeAndNil(new Object[]{Root});
			// A reply of 200 without a non-empty "copy_ref" field is still treated as a failure
			// (error 129061).
			if (SBStrUtils.stringIsEmpty(result)) {
				throw new EElDropboxDataStorageError(129061, "Failed to retrieve copy reference");
			}
		} else {
			throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Integer.valueOf(StatusCode), FHTTPClient.getServerReasonPhrase());
		}
		return result;
	}

	public final String createCopyReference(TElDropboxDataStorageObject Obj) {
		return createCopyReference(Obj.getPath());
	}

	public final String getDirectLink(String Path) {
		String result = "";
		String URL = "";
		byte[] JSONBuffer = new byte[0];
		URL = composeResourceURL("https://api.dropbox.com/1/media/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
		TElStringList QueryPars = new TElStringList();
		try {
			prepareHTTPRequest("GET", URL, QueryPars, null, null);
			URL = appendQueryPars(URL, QueryPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{QueryPars});
		}
		int StatusCode = FHTTPClient.get(URL);
		SBUtils.releaseString(new String[]{URL});
		if (StatusCode == 200) {
			JSONBuffer = SBStreams.streamReadAll(FOutputStream);
			SBStreams.streamClear(FOutputStream);
			TElJsonEntity Root = TElJsonEntity.read(TElJsonEntity.class, JSONBuffer);
			SBUtils.releaseArray(new byte[][]{JSONBuffer});
			if (!(Root instanceof TElJsonObject)) {
				SBUtils.freeAndNil(new Object[]{Root});
				throw new EElDropboxDataStorageError(129060, "Invalid JSON response");
			}
			result = ((TElJsonObject)Root).getStringValue("url", SBStrUtils.EmptyString);
			SBUtils.freeAndNil(new Object[]{Root});
			if (SBStrUtils.stringIsEmpty(result)) {
				throw new EElDropboxDataStorageError(129061, "Failed to retrieve copy reference");
			}
		} else {
			throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Integer.valueOf(StatusCode), FHTTPClient.getServerReasonPhrase());
		}
		return result;
	}

}
