/*
 * Represents one Dropbox entry, a file or folder, built from a JSON metadata object and holding a
 * child entry for each listed item of a folder. loadFromStream and loadFromBuffer turn raw bytes
 * into a JSON object and pass it to loadFromJsonObject, which fills the fields and calls itself
 * for each entry in "contents". The remote operations (read, write, copy, delete and the like)
 * pass this entry's path, or the entry itself, to the owning TElDropboxDataStorage through
 * getStorage, which fails when no storage was given. Child entries live in FObjects, are freed by
 * clear, and are deep-copied by assign.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElStream;
import ObnoRix.HTTPCommon.TElHTTPUtils;

import org.freepascal.rtl.system;

public class TElDropboxDataStorageObject extends TElCustomDataStorageObject {
    /**
     * Keys that are missing take the defaults given in each call, so "revision" becomes -1 and the
     * strings become empty. The fields are set but not reset first, so any children already in
     * FObjects stay and new ones are added after them.
     */
    protected final void loadFromJsonObject(TElJsonObject Obj) {
        String Value;
        TElJsonEntity Cont;
        TElDropboxDataStorageObject CurrObj;
        int I;

        Cont = null;
        CurrObj = null;

        FSizeStr = Obj.getStringValue("size", "");
        FRev = Obj.getStringValue("rev", "");
        FThumbExists = Obj.getBooleanValue("thumb_exists", false);
        FSize = Obj.getIntegerValue("bytes", 0L);
        FDirectory = Obj.getBooleanValue("is_dir", false);
        FPath = Obj.getStringValue("path", "");
        // The name is the text after the last '/', so the path "/docs/a.txt" gives the name
        // "a.txt".
        super.FName = SBStrUtils.stringSubstring(FPath, SBStrUtils.stringLastIndexOf(FPath, '/') + 1);
        FIcon = Obj.getStringValue("icon", "");
        FRoot = Obj.getStringValue("root", "");
        FMimeType = Obj.getStringValue("mime_type", "");
        FRevision = Obj.getIntegerValue("revision", -1L);
        FIsDeleted = Obj.getBooleanValue("is_deleted", false);
        FHash = Obj.getStringValue("hash", "");

        Value = Obj.getStringValue("modified", "");
        // Both a null value and an empty string give the empty date, so only a non-empty value
        // reaches the HTTP-time parser.
        if (((Value == null) ? 0 : Value.length()) <= 0) {
            FModified = SBUtils.emptyDateTime();
        } else {
            FModified = TElHTTPUtils.httpTimeToDateTime(Value);
        }
        Value = Obj.getStringValue("client_mtime", "");
        if (((Value == null) ? 0 : Value.length()) <= 0) {
            FClientModified = SBUtils.emptyDateTime();
        } else {
            FClientModified = TElHTTPUtils.httpTimeToDateTime(Value);
        }

        // Only folders look at "contents". For a file, FListed keeps whatever value it had before.
        if (FDirectory) {
            Cont = Obj.getValueIfExists("contents");

            // A missing "contents" key, or one that is not an array, marks the folder as not
            // listed. An empty array still counts as listed, with no children.
            if (!(Cont instanceof TElJsonArray)) {
                FListed = false;
            } else {
                FListed = true;
                for (I = 0; I <= ((TElJsonArray)Cont).getLength() - 1; I++) {
                    // Items that are not JSON objects are skipped without an error.
                    if (!(((TElJsonArray)Cont).getItem(I) instanceof TElJsonObject)) continue;
                    // Each child shares this entry's storage, and loading it recurses into its own
                    // "contents" when it is a folder.
                    CurrObj = new TElDropboxDataStorageObject(FStorage);
                    try {
                        CurrObj.loadFromJsonObject((TElJsonObject)((TElJsonArray)Cont).getItem(I));
                        // metadata entries are not kept as children
                        if (!CurrObj.isMetadataObject()) {
                            FObjects.add(CurrObj);
                        } else { Object[] currObjRef = { CurrObj }; SBUtils.freeAndNil(currObjRef); CurrObj = (TElDropboxDataStorageObject) currObjRef[0]; }
                    } catch (Exception e) {
                        // The handler decides whether the failure goes up to the caller. If it
                        // does not, only the failing child is freed and the loop goes on to the
                        // next item.
                        if (SBUtils.defaultExceptionHandler(e)) {
                            throw e;
                        }
                        Object[] currObjRef = { CurrObj }; SBUtils.freeAndNil(currObjRef); CurrObj = (TElDropboxDataStorageObject) currObjRef[0];
                    }

                }
            }
        }
    }

    /**
     * Reads from the current position to the end of the stream. For example, a stream 100 bytes
     * long at position 40 gives a 60-byte buffer.
     */
    protected final void loadFromStream(TElStream Stream) {
        byte[] JsonBuf;

        TElJsonEntity JsonObj;
        JsonObj = null;

        JsonBuf = new byte[0];
        long tempVar1 = Stream.getPosition();
        JsonBuf = (byte[]) system.fpc_setlength_dynarr_generic(JsonBuf, new byte[(int)(Stream.getLength() - tempVar1)], false, true);
        Stream.read(JsonBuf, 0, (JsonBuf != null) ? JsonBuf.length : 0);
        JsonObj = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);
        // The byte buffer is released as soon as parsing is done. Only the parsed entity has to be
        // freed, and the finally block does that whether or not loading succeeds.
        byte[][] tempVar2 = new byte[1][]; system.fpc_initialize_array_dynarr(tempVar2, 0); tempVar2[0] = JsonBuf; SBUtils.releaseArray(tempVar2); JsonBuf = tempVar2[0];
        try {

            // A valid JSON array or scalar is also rejected here, because only an object carries
            // entry metadata.
            if (!(JsonObj instanceof TElJsonObject)) {
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_JSON_OBJ, "Bad object JSON");
            }
            loadFromJsonObject((TElJsonObject)JsonObj);

        } finally {
            Object[] jsonObjRef = { JsonObj }; SBUtils.freeAndNil(jsonObjRef); JsonObj = (TElJsonEntity) jsonObjRef[0];
        }
    }

    /**
     * Copies Size bytes starting at StartIndex, then parses them the same way loadFromStream does.
     */
    protected final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
        byte[] JsonBuf;

        TElJsonEntity JsonObj;
        JsonObj = null;

        JsonBuf = new byte[0];
        JsonBuf = (byte[]) system.fpc_setlength_dynarr_generic(JsonBuf, new byte[Size], false, true);
        SBUtils.sbMove(Buffer, StartIndex, JsonBuf, 0, (JsonBuf != null) ? JsonBuf.length : 0);
        JsonObj = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);
        byte[][] tempVar3 = new byte[1][]; system.fpc_initialize_array_dynarr(tempVar3, 0); tempVar3[0] = JsonBuf; SBUtils.releaseArray(tempVar3); JsonBuf = tempVar3[0];
        try {

            if (!(JsonObj instanceof TElJsonObject)) {
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_JSON_OBJ, "Bad object JSON");
            }
            loadFromJsonObject((TElJsonObject)JsonObj);

        } finally {
            Object[] jsonObjRef = { JsonObj }; SBUtils.freeAndNil(jsonObjRef); JsonObj = (TElJsonEntity) jsonObjRef[0];
        }
    }

    /**
     * Every remote operation below goes through this method. An entry made with the no-argument
     * constructor therefore fails with a storage-not-found error instead of reaching the storage.
     */
    protected final TElDropboxDataStorage getStorage(){
        TElDropboxDataStorage result = null;
        if (FStorage != null) result = FStorage; else throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Dropbox storage not found");
        return result;
    }

    public TElDropboxDataStorageObject(TElDropboxDataStorage Owner) {

        // Child entries go into FObjects, and the metadata checks below call the storage directly
        // through FStorage.
        FStorage = Owner;
        FObjects = new ArrayList();

    }

    @Override
    public void Destroy() {
        // clear frees the children, and that must happen before the list itself is freed.
        clear();
        Object[] objectsRef = { FObjects }; SBUtils.freeAndNil(objectsRef); FObjects = (ArrayList) objectsRef[0];
        super.Destroy();

    }

    @Override
    public void assign(TElCustomDataStorageObject Source) {
        int I;

        TElDropboxDataStorageObject Obj;
        Obj = null;

        // The type is checked before any field is touched, so a wrong source leaves this entry
        // unchanged.
        if (!(Source instanceof TElDropboxDataStorageObject)) {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
        }
        super.assign(Source);
        // Any children this entry already had are freed before the source's fields are copied in.
        clear();
        FPath = ((TElDropboxDataStorageObject)Source).FPath;
        FLocale = ((TElDropboxDataStorageObject)Source).FLocale;
        FRev = ((TElDropboxDataStorageObject)Source).FRev;
        FSizeStr = ((TElDropboxDataStorageObject)Source).FSizeStr;
        FThumbExists = ((TElDropboxDataStorageObject)Source).FThumbExists;
        FSize = ((TElDropboxDataStorageObject)Source).FSize;
        FModified = ((TElDropboxDataStorageObject)Source).FModified;
        FClientModified = ((TElDropboxDataStorageObject)Source).FClientModified;
        FDirectory = ((TElDropboxDataStorageObject)Source).FDirectory;
        FIcon = ((TElDropboxDataStorageObject)Source).FIcon;
        FRoot = ((TElDropboxDataStorageObject)Source).FRoot;
        FMimeType = ((TElDropboxDataStorageObject)Source).FMimeType;
        FRevision = ((TElDropboxDataStorageObject)Source).FRevision;
        FIsDeleted = ((TElDropboxDataStorageObject)Source).FIsDeleted;
        FHash = ((TElDropboxDataStorageObject)Source).FHash;
        FListed = ((TElDropboxDataStorageObject)Source).FListed;
        FSecMetadata = ((TElDropboxDataStorageObject)Source).FSecMetadata;
        // Each child is copied in depth into a new entry owned by this entry's storage, not the
        // source's.
        for (I = 0; I <= ((TElDropboxDataStorageObject)Source).FObjects.getCount() - 1; I++) {
            Obj = new TElDropboxDataStorageObject(FStorage);
            Obj.assign((TElDropboxDataStorageObject)((TElDropboxDataStorageObject)Source).FObjects.getItem(I));
            FObjects.add(Obj);
        }

    }

    @Override
    public TElCustomDataStorageObject clone_2() {
        // The copy keeps the same storage and gets its own copies of all the children through
        // assign.
        TElCustomDataStorageObject result = new TElDropboxDataStorageObject(FStorage);
        result.assign(this);
        return result;
    }

    public final void clear() {
        int I;

        TElDropboxDataStorageObject Obj;
        Obj = null;

        // Each slot is set to null before its entry is freed, so the list never holds a freed
        // entry during the loop.
        for (I = 0; I <= FObjects.getCount() - 1; I++) {
            Obj = (TElDropboxDataStorageObject)FObjects.getItem(I);
            FObjects.setItem(I, null);

            Object[] objRef = { Obj }; SBUtils.freeAndNil(objRef); Obj = (TElDropboxDataStorageObject) objRef[0];
        }
        ((java.util.ArrayList)FObjects).clear();
        FPath = SBStrUtils.EmptyString;
        FLocale = SBStrUtils.EmptyString;
        FRev = SBStrUtils.EmptyString;
        FSizeStr = SBStrUtils.EmptyString;
        FThumbExists = false;
        FSize = 0;
        FModified = SBUtils.emptyDateTime();
        FClientModified = SBUtils.emptyDateTime();
        FDirectory = false;
        FIcon = SBStrUtils.EmptyString;
        FRoot = SBStrUtils.EmptyString;
        FMimeType = SBStrUtils.EmptyString;
        // Clearing sets the revision to 0, while a load without a "revision" key sets it to -1.
        FRevision = 0;
        FIsDeleted = false;
        FHash = SBStrUtils.EmptyString;
        FListed = false;
        FSecMetadata = SBUtils.emptyArray();
    }

    public final boolean isMetadataObject() {
        boolean result = false;
        // Uses FStorage directly without going through getStorage, so a null storage is not turned
        // into the storage error here.
        result = FStorage.isMetadataObject(FPath);
        return result;
    }

    public final boolean isMetadataDirectory() {
        boolean result = false;
        // A file entry never counts, even when its path matches a metadata folder.
        if (FDirectory && FStorage.isMetadataDirectory(FPath)) result = true; else result = false;
        return result;
    }

    public final void delete() {
        getStorage().deleteObject(FPath);
    }

    public final boolean exists() {
        boolean result = false;
        result = getStorage().objectExists(FPath);
        return result;
    }

    public final void refresh() {
        getStorage().refreshObject(this);
    }

    /**
     * Hands this entry itself, not its path, to the storage.
     */
    public final void release() {
        TElCustomDataStorageObject Obj;
        Obj = null;

        Obj = this;
        getStorage().releaseObject(Obj);
    }

    public final void write(boolean Overwrite, String ParentRev, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
        getStorage().writeObject(FPath, Overwrite, ParentRev, Data, Handler);
    }

    public final void write(TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
        getStorage().writeObject(FPath, Data, Handler);
    }

    public final void read(TElStream Strm) {
        getStorage().readObject(FPath, Strm);
    }

    public final void read(String Rev, TElStream Strm) {
        getStorage().readObject(FPath, Rev, Strm);
    }

    public final void readBlock(TElStream Strm, long Offset, long Size, long[] Read) {
        getStorage().readBlock(FPath, Strm, Offset, Size, Read);
    }

    public final TElCustomDataStorageObject copy(String DestPath, TElCustomDataStorageSecurityHandler NewHandler) {
        TElCustomDataStorageObject result = null;
        result = getStorage().copyObject(FPath, DestPath, NewHandler);
        return result;
    }

    public final String createCopyReference() {
        String result = "";
        result = getStorage().createCopyReference(FPath);
        return result;
    }

    public final String getDirectLink() {
        String result = "";
        result = getStorage().getDirectLink(FPath);
        return result;
    }

    public final String getPreviewLink(boolean Short) {
        String result = "";
        result = getStorage().getPreviewLink(FPath, Short);
        return result;
    }

    public final void getThumbnail(String Format, TSBDropboxImageSize Size, TElStream Stream) {
        getStorage().getThumbnail(FPath, Format, Size, Stream);
    }

    public final void rename(String DestPath) {
        // The whole entry is passed, not just its path, so the storage gets both the entry and the
        // destination.
        getStorage().renameObject(this, DestPath);
    }

    public final void restore(String Rev) {
        getStorage().restoreObject(FPath, Rev);
    }

    public final void listRevisions(TElDataStorageObjectList Objects) {
        getStorage().listRevisions(FPath, Objects);
    }

    public String getPath() {
        String result = "";
        result = FPath;
        return result;
    }

    public String getLocale() {
        String result = "";
        result = FLocale;
        return result;
    }

    public String getRev() {
        String result = "";
        result = FRev;
        return result;
    }

    public String getSizeStr() {
        String result = "";
        result = FSizeStr;
        return result;
    }

    public boolean getThumbExists() {
        boolean result = false;
        result = FThumbExists;
        return result;
    }

    public long getSize() {
        long result = 0;
        result = FSize;
        return result;
    }

    public java.util.Date getModified() {
        java.util.Date result = null;
        result = FModified;
        return result;
    }

    public java.util.Date getClientModified() {
        java.util.Date result = null;
        result = FClientModified;
        return result;
    }

    public boolean getDirectory() {
        boolean result = false;
        result = FDirectory;
        return result;
    }

    public String getIcon() {
        String result = "";
        result = FIcon;
        return result;
    }

    public String getRoot() {
        String result = "";
        result = FRoot;
        return result;
    }

    public String getMimeType() {
        String result = "";
        result = FMimeType;
        return result;
    }

    public long getRevision() {
        long result = 0;
        result = FRevision;
        return result;
    }

    public boolean getIsDeleted() {
        boolean result = false;
        result = FIsDeleted;
        return result;
    }

    public String getHash() {
        String result = "";
        result = FHash;
        return result;
    }

    public boolean getListed() {
        boolean result = false;
        result = FListed;
        return result;
    }

    /**
     * Children exist only after a listed folder has been loaded, or after assign has copied them
     * from such a folder.
     */
    public final TElDropboxDataStorageObject getObject(int Index) {
        TElDropboxDataStorageObject result = null;
        result = (TElDropboxDataStorageObject)FObjects.getItem(Index);
        return result;
    }

    public final int getCount() {
        int result = 0;
        result = FObjects.getCount();
        return result;
    }

    public TElDropboxDataStorageObject() {}

    /**
     * Set by the owning constructor, and null for entries made with the no-argument constructor.
     */
    protected TElDropboxDataStorage FStorage;
    protected String FPath;
    protected String FLocale;
    protected String FRev;
    /**
     * Holds the raw "size" text, while FSize holds the numeric "bytes" value.
     */
    protected String FSizeStr;
    protected boolean FThumbExists;
    protected long FSize;
    protected java.util.Date FModified;
    protected java.util.Date FClientModified;
    protected boolean FDirectory;
    protected String FIcon;
    protected String FRoot;
    protected String FMimeType;
    protected long FRevision;
    protected boolean FIsDeleted;
    protected String FHash;
    /**
     * True only when a folder's JSON had a "contents" array.
     */
    protected boolean FListed;
    /**
     * Owned by this entry. clear frees each child, and Destroy frees the list itself.
     */
    protected ArrayList FObjects;
    protected byte[] FSecMetadata;
}
