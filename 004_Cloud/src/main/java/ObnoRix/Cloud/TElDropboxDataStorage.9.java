package ObnoRix.Cloud;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

/**
 * Data storage backed by Dropbox HTTPS endpoints. Every request is first passed through
 * prepareHTTPRequest, and errors are reported as EElDropboxDataStorageError.
 */
public class TElDropboxDataStorage extends TElCustomDataStorage {
    protected TElMemoryStream FOutputStream;

    protected TElHTTPSClient FHTTPClient;

    protected TSBDropboxBeforeRequestSigningEvent FOnBeforeRequestSigning;

    protected String FRoot;

    protected String FAppKey;

    protected String FAppSecret;

    protected String FAuthToken;

    protected String FAuthTokenSecret;

    protected TSBDropboxMetadataLocation FMetadataLocation;

    protected TSBDropboxSignatureMethod FSignatureMethod;

    protected String FMetadataExtension;

    protected String FMetadataDirName;

    protected long FChunkedUploadThreshold;

    protected long FChunkedUploadChunkSize;

    protected String FDefaultLocale;

    protected boolean FHideMetadataObjects;

    protected boolean FPickMetadataOnList;

    protected String FAccessToken;

    protected Date FAccessTokenExpiresAt;

    protected String FRedirectURL;

    /**
     * Delegates to the overload taking a path, using the object's own path.
     */
    public final String getDirectLink(TElDropboxDataStorageObject Obj) {
        String result = "";
        result = getDirectLink(Obj.getPath());
        return result;
    }

    /**
     * Returns the "url" member of the shares reply for Path; Short selects short_url=true or
     * false. An empty result is an error, never a return value.
     */
    public final String getPreviewLink(String Path, boolean Short) {
        String result = "";
        String URL = "";
        byte[] JsonBuf = new byte[0];
        int Status = 0;
        // "auto" is used as the root segment; the path is URL-encoded before it is placed in the
        // resource URL.
        URL = composeResourceURL("https://api.dropbox.com/1/shares/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            if (!Short) {
                QueryPars.add("short_url=false");
            }
            else {
                QueryPars.add("short_url=true");
            }
            // The same parameter list is passed to prepareHTTPRequest and then appended to the
            // URL, so the prepared request and the requested URL carry identical parameters.
            prepareHTTPRequest("GET", URL, QueryPars, null, null);
            URL = appendQueryPars(URL, QueryPars);
        } finally {
            {
                // freeAndNil takes a one-element array so it can change the caller's reference;
                // the slot is read back into QueryPars afterwards.
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        // The GET runs after the parameter list is freed, so from here on the parameters exist
        // only in URL.
        Status = FHTTPClient.get(URL);
        {
            String[] tmpArr = new String[1];
            system.fpc_initialize_array_unicodestring(tmpArr, 0);
            String[] tmp = tmpArr;
            tmp[0] = URL;
            SBUtils.releaseString(tmp);
            URL = tmp[0];
        }
        // Only status 200 counts as success; every other code throws 129029 with the server's
        // reason phrase.
        if (Status == 200) {
            // The whole response is read and the stream is then emptied, so nothing from this
            // reply stays buffered for a later call.
            JsonBuf = SBStreams.streamReadAll(FOutputStream);
            SBStreams.streamClear(FOutputStream);
            TElJsonEntity Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);
            {
                byte[][] bytesArr = new byte[1][];
                system.fpc_initialize_array_dynarr(bytesArr, 0);
                byte[][] bytesTmp = bytesArr;
                bytesTmp[0] = JsonBuf;
                SBUtils.releaseArray(bytesTmp);
                JsonBuf = bytesTmp[0];
            }
            // A reply that parses to anything but a JSON object is freed before the error is
            // thrown.
            if (!(Root instanceof TElJsonObject)) {
                {
                    Object[] holder = new Object[1];
                    holder[0] = Root;
                    SBUtils.freeAndNil(holder);
                    Root = (TElJsonEntity) holder[0];
                }
                throw new EElDropboxDataStorageError(129060, "Invalid JSON response");
            }
            // A missing "url" member yields the empty string, which the check below turns into
            // error 129061.
            result = ((TElJsonObject) Root).getStringValue("url", SBStrUtils.EmptyString);
            {
                Object[] holder = new Object[1];
                holder[0] = Root;
                SBUtils.freeAndNil(holder);
                Root = (TElJsonEntity) holder[0];
            }
            if (SBStrUtils.stringIsEmpty(result)) {
                throw new EElDropboxDataStorageError(129061, "Failed to retrieve copy reference");
            }
            return result;
        }
        else {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    /**
     * Delegates to the path overload with Obj's path.
     */
    public final String getPreviewLink(TElDropboxDataStorageObject Obj, boolean Short) {
        String result = "";
        result = getPreviewLink(Obj.getPath(), Short);
        return result;
    }

    /**
     * Requests a thumbnail of Path. Stream is handed to prepareHTTPRequest together with the
     * request parameters.
     */
    public final void getThumbnail(String Path, String ImageFormat, TSBDropboxImageSize Size, TElStream Stream) {
        String URL = "";
        int Status = 0;
        URL = composeResourceURL("https://api-content.dropbox.com/1/thumbnails/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            // An empty ImageFormat sends no format parameter.
            if (!SBStrUtils.stringIsEmpty(ImageFormat)) {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "format=", ImageFormat);
                QueryPars.add(tmp[0]);
            }
            // Ordinal 0 and any value outside 1..5 add no size parameter at all.
            switch (Size.fpcOrdinal()) {
                case 1 :
                    QueryPars.add("size=xs");
                break;
                case 2 :
                    QueryPars.add("size=s");
                break;
                case 3 :
                    QueryPars.add("size=m");
                break;
                case 4 :
                    QueryPars.add("size=l");
                break;
                case 5 :
                    QueryPars.add("size=xl");
                break;
            }
            prepareHTTPRequest("GET", URL, QueryPars, null, Stream);
            URL = appendQueryPars(URL, QueryPars);
        } finally {
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        Status = FHTTPClient.get(URL);
        {
            String[] tmpArr = new String[1];
            system.fpc_initialize_array_unicodestring(tmpArr, 0);
            String[] tmp = tmpArr;
            tmp[0] = URL;
            SBUtils.releaseString(tmp);
            URL = tmp[0];
        }
        // The response is not parsed here; only a status other than 200 is treated as failure.
        if (Status != 200) {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    /**
     * Delegates to the path overload with Obj's path.
     */
    public final void getThumbnail(TElDropboxDataStorageObject Obj, String Format, TSBDropboxImageSize Size, TElStream Stream) {
        getThumbnail(Obj.getPath(), Format, Size, Stream);
    }

    /**
     * Creates a folder at Path with a POST form request; only status 200 is accepted.
     */
    public final void createFolder(String Path) {
        String URL = "";
        int Status = 0;
        // Root and path are left empty in the URL because the folder path travels in the posted
        // form.
        URL = composeResourceURL("https://api.dropbox.com/1/fileops/create_folder", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
        TElStringList QueryPars = new TElStringList();
        try {
            {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "path=", SBEncoding.urlEncode(Path));
                QueryPars.add(tmp[0]);
            }
            // The root is fixed to "auto" for every folder created.
            QueryPars.add("root=auto");
            prepareHTTPRequest("POST", URL, QueryPars, null, null);
            // the request is prepared with the encoded path, the form is posted with the raw one
            {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "path=", Path);
                // Index 0 works only because "path=" is added before "root=auto". Adding another
                // parameter ahead of it would make this line overwrite that entry instead of the
                // path.
                QueryPars.setString(0, tmp[0]);
            }
            Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
        } finally {
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
            {
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = URL;
                SBUtils.releaseString(tmp);
                URL = tmp[0];
            }
        }
        // A 200 reply needs no further handling; any other status throws 129029.
        if (Status == 200) {
            ;
        }
        else {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    /**
     * Renames an object by path and, outside embedded metadata mode, its metadata object too,
     * between dsStartOperation and dsFinishOperation for dsoRename.
     */
    public final void renameObject(String SourcePath, String DestPath) {
        String MDPathSource = "";
        String MDPathDest = "";
        dsStartOperation(TSBDataStorageOperation.dsoRename);
        // Both metadata paths are built from the original paths before anything is renamed.
        MDPathSource = constructMetadataPath(SourcePath);
        MDPathDest = constructMetadataPath(DestPath);
        // The data object is renamed first. If this throws, the metadata object stays at its old
        // path.
        renameDropboxObject(SourcePath, DestPath, null, false);
        // A separate metadata object is renamed only when metadata is not embedded in the data
        // object itself.
        if (!super.FEmbeddedMetadataMode) {
            renameDropboxObject(MDPathSource, MDPathDest, null, true);
        }
        dsFinishOperation(TSBDataStorageOperation.dsoRename);
    }

    /**
     * Same as the path overload, but passes Obj to the rename of the data object.
     */
    public final void renameObject(TElDropboxDataStorageObject Obj, String DestPath) {
        String MDPathSource = "";
        String MDPathDest = "";
        dsStartOperation(TSBDataStorageOperation.dsoRename);
        MDPathSource = constructMetadataPath(Obj.getPath());
        MDPathDest = constructMetadataPath(DestPath);
        renameDropboxObject(Obj.getPath(), DestPath, Obj, false);
        if (!super.FEmbeddedMetadataMode) {
            renameDropboxObject(MDPathSource, MDPathDest, null, true);
        }
        dsFinishOperation(TSBDataStorageOperation.dsoRename);
    }

    public final TElDropboxDataStorageObject restoreObject(String Path, String Rev) {
        TElDropboxDataStorageObject result = null;
        // The default overload fetches the restored object after a successful restore.
        result = restoreObject(Path, Rev, true);
        return result;
    }

    /**
     * Restores Path to revision Rev via a POST form request, optionally returning the object
     * afterwards.
     */
    public final TElDropboxDataStorageObject restoreObject(String Path, String Rev, boolean AcquireObject) {
        String URL = "";
        TElDropboxDataStorageObject result = null;
        int Status = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/restore/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            // A locale is sent only when FDefaultLocale is set; an empty value leaves it out.
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale)) {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "locale=", FDefaultLocale);
                QueryPars.add(tmp[0]);
            }
            {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                // Rev is sent as given; an empty Rev still produces "rev=".
                system.fpc_unicodestr_concat(tmp, "rev=", Rev);
                QueryPars.add(tmp[0]);
            }
            prepareHTTPRequest("POST", URL, QueryPars, null, null);
            Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
        } finally {
            {
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = URL;
                SBUtils.releaseString(tmp);
                URL = tmp[0];
            }
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        if (Status == 200) {
            // With AcquireObject false the method returns null even when the restore succeeded.
            if (!AcquireObject) {
                result = null;
            }
            else {
                // The restored object is fetched again by its path, so a failure there surfaces
                // after the server has already restored it.
                result = acquireObject(Path, SBStrUtils.EmptyString);
            }
        }
        else {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
        return result;
    }

    /**
     * Fills Objects with the revisions of Path parsed from the JSON reply.
     */
    public final void listRevisions(String Path, TElDataStorageObjectList Objects) {
        String URL = "";
        int Status = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/revisions/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale)) {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "locale=", FDefaultLocale);
                QueryPars.add(tmp[0]);
            }
            // At most 1000 revisions are requested in this single call.
            QueryPars.add("rev_limit=1000");
            prepareHTTPRequest("GET", URL, QueryPars, null, null);
            URL = appendQueryPars(URL, QueryPars);
        } finally {
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        Status = FHTTPClient.get(URL);
        {
            String[] tmpArr = new String[1];
            system.fpc_initialize_array_unicodestring(tmpArr, 0);
            String[] tmp = tmpArr;
            tmp[0] = URL;
            SBUtils.releaseString(tmp);
            URL = tmp[0];
        }
        if (Status == 200) {
            // Rewinding makes the parse start at the first byte of the response.
            SBStreams.streamRewind(FOutputStream);
            processJSONObjectArray(FOutputStream, Objects, true);
        }
        else {
            throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    /**
     * Delegates to the path overload with Obj's path.
     */
    public final void listRevisions(TElDropboxDataStorageObject Obj, TElDataStorageObjectList Objects) {
        listRevisions(Obj.getPath(), Objects);
    }

    public TElHTTPSClient getHTTPClient() {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }

    public String getAccessToken() {
        String result = "";
        result = FAccessToken;
        return result;
    }

    public void setAccessToken(String __fpc_newval__) {
        FAccessToken = __fpc_newval__;
    }

    public Date getAccessTokenExpiration() {
        Date result = null;
        result = FAccessTokenExpiresAt;
        return result;
    }

    public void setAccessTokenExpiration(Date __fpc_newval__) {
        FAccessTokenExpiresAt = __fpc_newval__;
    }

    public String getRedirectURL() {
        String result = "";
        result = FRedirectURL;
        return result;
    }

    public void setRedirectURL(String __fpc_newval__) {
        FRedirectURL = __fpc_newval__;
    }

    public String getAppKey() {
        String result = "";
        result = FAppKey;
        return result;
    }

    public void setAppKey(String __fpc_newval__) {
        FAppKey = __fpc_newval__;
    }

    public String getAppSecret() {
        String result = "";
        result = FAppSecret;
        return result;
    }

    public void setAppSecret(String __fpc_newval__) {
        FAppSecret = __fpc_newval__;
    }

    public String getAuthToken() {
        String result = "";
        result = FAuthToken;
        return result;
    }

    public void setAuthToken(String __fpc_newval__) {
        FAuthToken = __fpc_newval__;
    }

    public String getAuthTokenSecret() {
        String result = "";
        result = FAuthTokenSecret;
        return result;
    }

    public void setAuthTokenSecret(String __fpc_newval__) {
        FAuthTokenSecret = __fpc_newval__;
    }

    public String getRoot() {
        String result = "";
        result = FRoot;
        return result;
    }

    public void setRoot(String __fpc_newval__) {
        FRoot = __fpc_newval__;
    }

    public TSBDropboxMetadataLocation getMetadataLocation() {
        TSBDropboxMetadataLocation result = TSBDropboxMetadataLocation.dmlColocatedObjects;
        result = FMetadataLocation;
        return result;
    }

    public void setMetadataLocation(TSBDropboxMetadataLocation __fpc_newval__) {
        FMetadataLocation = __fpc_newval__;
    }

    public String getMetadataExtension() {
        String result = "";
        result = FMetadataExtension;
        return result;
    }

    public void setMetadataExtension(String __fpc_newval__) {
        FMetadataExtension = __fpc_newval__;
    }

    public String getMetadataDirName() {
        String result = "";
        result = FMetadataDirName;
        return result;
    }

    public void setMetadataDirName(String __fpc_newval__) {
        FMetadataDirName = __fpc_newval__;
    }

    public TSBDropboxSignatureMethod getSignatureMethod() {
        TSBDropboxSignatureMethod result = TSBDropboxSignatureMethod.dsmHMACSHA1;
        result = FSignatureMethod;
        return result;
    }

    public void setSignatureMethod(TSBDropboxSignatureMethod __fpc_newval__) {
        FSignatureMethod = __fpc_newval__;
    }

    public long getChunkedUploadThreshold() {
        long result = 0;
        result = FChunkedUploadThreshold;
        return result;
    }

    public void setChunkedUploadThreshold(long __fpc_newval__) {
        FChunkedUploadThreshold = __fpc_newval__;
    }

    public long getChunkedUploadChunkSize() {
        long result = 0;
        result = FChunkedUploadChunkSize;
        return result;
    }

    public void setChunkedUploadChunkSize(long __fpc_newval__) {
        FChunkedUploadChunkSize = __fpc_newval__;
    }

    public String getDefaultLocale() {
        String result = "";
        result = FDefaultLocale;
        return result;
    }

    public void setDefaultLocale(String __fpc_newval__) {
        FDefaultLocale = __fpc_newval__;
    }

    public boolean getHideMetadataObjects() {
        boolean result = false;
        result = FHideMetadataObjects;
        return result;
    }

    public void setHideMetadataObjects(boolean __fpc_newval__) {
        FHideMetadataObjects = __fpc_newval__;
    }

    public boolean getPickMetadataOnList() {
        boolean result = false;
        result = FPickMetadataOnList;
        return result;
    }

    public void setPickMetadataOnList(boolean __fpc_newval__) {
        FPickMetadataOnList = __fpc_newval__;
    }

    @Override
    public boolean getEmbeddedMetadataMode() {
        boolean result = false;
        result = super.getEmbeddedMetadataMode();
        return result;
    }

    @Override
    public void setEmbeddedMetadataMode(boolean Value) {
        super.setEmbeddedMetadataMode(Value);
    }

    public TSBDropboxBeforeRequestSigningEvent getOnBeforeRequestSigning() {
        // A fresh event object receives a deep copy, so a caller who changes the returned value
        // does not change the handler held here.
        TSBDropboxBeforeRequestSigningEvent result = new TSBDropboxBeforeRequestSigningEvent();
        ((FpcBaseProcVarType) FOnBeforeRequestSigning).fpcDeepCopy(result);
        return result;
    }

    /**
     * The new value is deep-copied into the existing FOnBeforeRequestSigning object rather than
     * replacing the reference, so that field must already hold an instance. Later changes to the
     * caller's object do not reach the storage.
     */
    public void setOnBeforeRequestSigning(TSBDropboxBeforeRequestSigningEvent __fpc_newval__) {
        ((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnBeforeRequestSigning);
    }

    public static void fpc_init_typed_consts_helper() {}

}
