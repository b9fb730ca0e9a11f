/*
 * Wraps one named container of a TElWinAzureDataStorage. Nearly every public method is a one-line
 * forwarder that passes FName as the first argument to the matching storage method, so the storage
 * does the work and this object supplies only the container identity and a few stored properties.
 * Most operations come in two groups of overloads: one uses the storage's own access and the other
 * takes a shared access signature string. Among the overloads that carry content, condition or
 * read-back parameters, the non-signature ones hand the storage this container's FCustomHeaders
 * list, while their signature counterparts pass null in that slot. A storage reference must be
 * supplied through the one-argument constructor before any forwarding call, and Destroy releases
 * the two string lists this object creates.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBString;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElWinAzureDataStorageContainer extends TSBBaseObject
{	
    /**
     * The container name that every forwarding method passes to the storage as its first argument.
     * This class never writes it after the initializer, so it keeps its default unless code in
     * this package or a subclass assigns it. Whatever it holds at call time is what the storage
     * receives.
     */
    protected String FName = "";
	
    /**
     * FAddress, FLastModified and FETag, like FName, are only read in this class, by their
     * getters. Any other values must come from code in this package or a subclass.
     */
    protected String FAddress = "";
	
    /**
     * Initialized to the moment of construction, so getLastModified reports that time until
     * something reassigns the field.
     */
    protected Date FLastModified = new Date();
	
    protected String FETag = "";
	
    /**
     * Created by the no-argument constructor, which both constructors run, and released in
     * Destroy. The non-signature content, condition and read-back overloads pass this same list to
     * the storage, and getCustomHeaders exposes it, so edits made through that getter change what
     * those calls forward.
     */
    protected TElStringList FCustomHeaders;
	
    /**
     * Created by its field initializer and released in Destroy. No method here passes it to the
     * storage; the metadata-taking overloads forward the caller's own Metadata list instead.
     */
    protected TElStringList FMetadata = new TElStringList();
	
    /**
     * Remains null after the no-argument constructor. This class does not create or free it, so
     * its lifetime belongs to whoever supplied it.
     */
    protected TElWinAzureDataStorage FStorage;
	
    /**
     * Returns the field without a null check. Each forwarder dereferences the result directly, so
     * on a container built with the no-argument constructor every delegating call throws
     * NullPointerException.
     */
    protected final TElWinAzureDataStorage getStorage()
    {
        TElWinAzureDataStorage result = null;
        result = FStorage;
        return result;
    }
	
    /**
     * Only the header list is built here; FMetadata already exists because field initializers run
     * before the constructor body.
     */
    public  TElWinAzureDataStorageContainer()
    {
        FCustomHeaders = new TElStringList();
        FStorage = null;
    }
	
    /**
     * Chains to the no-argument constructor first so both lists exist before the storage is
     * recorded. Destroy does not free the storage passed in here.
     */
    public  TElWinAzureDataStorageContainer(TElWinAzureDataStorage Storage)
    {
        this();
        FStorage = Storage;
    }
	
    @Override
    public  void Destroy()
    {
        // freeAndNil takes a one-element array so it can replace the reference it releases.
        // Reading holder[0] back stores whatever freeAndNil left there into the field, and the
        // same pattern repeats for the header list.
        Object[] holder = new Object[1];
        holder[0] = FMetadata;
        SBUtils.freeAndNil(holder);
        FMetadata = (TElStringList) holder[0];
        Object[] holder1 = new Object[1];
        holder1[0] = FCustomHeaders;
        SBUtils.freeAndNil(holder1);
        FCustomHeaders = (TElStringList) holder1[0];
        // Base teardown runs only after both owned lists have been handled; FStorage is
        // deliberately left alone.
        super.Destroy();
    }
	
    /**
     * Returns the storage's object for Name inside this container, taken straight from the storage
     * call with nothing cached here.
     */
    public final TElWinAzureDataStorageObject acquireObject(String Name)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().acquireObject(FName, Name);
        return result;
    }
	
    public final TElWinAzureDataStorageObject acquireObject(String Name, String SharedAccessSignature)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().acquireObject(FName, Name, SharedAccessSignature);
        return result;
    }
	
    /**
     * Fills the caller's Objects list through the storage. The longer forms pass the caller's
     * Prefixes and Headers lists through unchanged, so listing uses those headers rather than
     * FCustomHeaders.
     */
    public final void list(TElDataStorageObjectList Objects)
    {
        getStorage().list(FName, Objects);
    }
	
    public final void list(TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, TElStringList Headers)
    {
        getStorage().list(FName, Objects, Prefix, Delimiter, MaxCount, Prefixes, Headers);
    }
	
    public final void list(TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
    {
        getStorage().list(FName, Objects, Prefix, Delimiter, MaxCount, Prefixes, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
    }
	
    public final void list(String SharedAccessSignature, TElDataStorageObjectList Objects)
    {
        // Unlike the plain list(Objects), this form adds an explicit null after Objects, which
        // selects a different storage overload from the one the non-signature form uses.
        getStorage().list(FName, SharedAccessSignature, Objects, null);
    }
	
    public final void list(String SharedAccessSignature, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, TElStringList Headers)
    {
        getStorage().list(FName, SharedAccessSignature, Objects, Prefix, Delimiter, MaxCount, Prefixes, Headers);
    }
	
    public final void list(String SharedAccessSignature, TElDataStorageObjectList Objects, String Prefix, String Delimiter, int MaxCount, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
    {
        getStorage().list(FName, SharedAccessSignature, Objects, Prefix, Delimiter, MaxCount, Prefixes, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
    }
	
    public final String[] list()
    {
        // The empty placeholder array is immediately replaced by the storage's result, so the
        // caller receives exactly the array the storage returns. The same pattern appears in every
        // array-returning list and listNext overload below.
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().list(FName);
        return result;
    }
	
    public final String[] list(String Prefix, int MaxCount)
    {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().list(FName, Prefix, MaxCount);
        return result;
    }
	
    public final String[] list(String Prefix, int MaxCount, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
    {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().list(FName, Prefix, MaxCount, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
        return result;
    }
	
    public final String[] list(String SharedAccessSignature)
    {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().list(FName, SharedAccessSignature);
        return result;
    }
	
    public final String[] list(String SharedAccessSignature, String Prefix, int MaxCount)
    {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        // Fills in false for snapshots, metadata and uncommitted blobs and null for headers. The
        // result is the same as calling the longer signature overload below with those values.
        result = getStorage().list(FName, SharedAccessSignature, Prefix, MaxCount, false, false, false, null);
        return result;
    }
	
    public final String[] list(String SharedAccessSignature, String Prefix, int MaxCount, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
    {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().list(FName, SharedAccessSignature, Prefix, MaxCount, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
        return result;
    }
	
    /**
     * Starts a paged listing of this container and returns the storage's state object. listNext
     * and listFinal take no container name, so this state is the only link from later pages back
     * to FName.
     */
    public final TElWinAzureDataStorageListState listInit()
    {
        Object temp = null;
        TElWinAzureDataStorageListState result = getStorage().listInit(FName);
        return result;
    }
	
    public final TElWinAzureDataStorageListState listInit(String Prefix, String Delimiter, TElStringList Prefixes, TElStringList Headers)
    {
        Object temp = null;
        TElWinAzureDataStorageListState result = getStorage().listInit(FName, Prefix, Delimiter, Prefixes, Headers);
        return result;
    }
	
    public final TElWinAzureDataStorageListState listInit(String SharedAccessSignature, String Prefix, String Delimiter, TElStringList Prefixes, boolean IncludeSnapshots, boolean IncludeMetadata, boolean IncludeUncommittedBlobs, TElStringList Headers)
    {
        Object temp = null;
        TElWinAzureDataStorageListState result = getStorage().listInit(FName, SharedAccessSignature, Prefix, Delimiter, Prefixes, IncludeSnapshots, IncludeMetadata, IncludeUncommittedBlobs, Headers);
        return result;
    }
	
    /**
     * Uses no container name at all: the storage continues the listing from State alone, and
     * Objects is the caller's list.
     */
    public final void listNext(TElWinAzureDataStorageListState State, TElDataStorageObjectList Objects)
    {
        getStorage().listNext(State, Objects);
    }
	
    /**
     * MaxCount is forwarded unchecked, so zero or negative values reach the storage exactly as
     * given.
     */
    public final void listNext(TElWinAzureDataStorageListState State, TElDataStorageObjectList Objects, int MaxCount)
    {
        getStorage().listNext(State, Objects, MaxCount);
    }
	
    /**
     * The array form of listNext: it returns the storage's names for the next page instead of
     * filling an object list.
     */
    public final String[] listNext(TElWinAzureDataStorageListState State)
    {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().listNext(State);
        return result;
    }
	
    public final String[] listNext(TElWinAzureDataStorageListState State, int MaxCount)
    {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(result, 0);
        result = getStorage().listNext(State, MaxCount);
        return result;
    }
	
    /**
     * Hands the listing state back to the storage; like listNext, this relies only on State and
     * ignores FName.
     */
    public final void listFinal(TElWinAzureDataStorageListState State)
    {
        getStorage().listFinal(State);
    }
	
    /**
     * Creates Name in this container. The storage supplies every other setting, because this form
     * passes neither a handler, headers nor a size.
     */
    public final TElWinAzureDataStorageObject createObject(String Name)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, TElCustomDataStorageSecurityHandler Handler)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, Handler);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler)
    {
        Object temp = null;
        // Passes -1L as the initial size, as each size-less content overload here does. The sized
        // overloads below pass the caller's InitialSize in that position instead.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, Metadata, FCustomHeaders, Handler, -1L);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata)
    {
        Object temp = null;
        // Same as the previous overload but takes a caller-supplied ContentMD5 instead of a
        // security handler. It still forwards FCustomHeaders and -1L.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, FCustomHeaders, -1L);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, long InitialSize)
    {
        Object temp = null;
        // The size is forwarded unchecked, so zero or negative sizes reach the storage as given.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, InitialSize);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, Handler, InitialSize);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
    {
        Object temp = null;
        // Identical to the six-argument handler overload above except that the caller's
        // InitialSize replaces -1L.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, Metadata, FCustomHeaders, Handler, InitialSize);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, long InitialSize)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, FCustomHeaders, InitialSize);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String SharedAccessSignature)
    {
        Object temp = null;
        // Signature counterpart of createObject(Name). The signature string is forwarded
        // untouched, and no headers or size are added.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, SharedAccessSignature);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String SharedAccessSignature, TElCustomDataStorageSecurityHandler Handler)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, SharedAccessSignature, Handler);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, String SharedAccessSignature, TElCustomDataStorageSecurityHandler Handler)
    {
        Object temp = null;
        // Signature variant: the custom-headers slot receives null instead of FCustomHeaders, so
        // headers added through getCustomHeaders are not forwarded by this call.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, Metadata, null, SharedAccessSignature, Handler, -1L);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, String SharedAccessSignature)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, null, SharedAccessSignature, -1L);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String SharedAccessSignature, long InitialSize)
    {
        Object temp = null;
        // The storage overload used here takes InitialSize before the signature, the reverse of
        // this method's own parameter order.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, InitialSize, SharedAccessSignature);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String SharedAccessSignature, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
    {
        Object temp = null;
        // Supplies empty content type, encoding and language, and null metadata and headers. It
        // therefore matches the eight-argument signature overload below when that one is called
        // with those values.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, "", "", "", null, null, SharedAccessSignature, Handler, InitialSize);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, String SharedAccessSignature, TElCustomDataStorageSecurityHandler Handler, long InitialSize)
    {
        Object temp = null;
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, Metadata, null, SharedAccessSignature, Handler, InitialSize);
        return result;
    }
	
    public final TElWinAzureDataStorageObject createObject(String Name, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata, String SharedAccessSignature, long InitialSize)
    {
        Object temp = null;
        // The signature-plus-MD5 form with an explicit size. As with the other signature
        // overloads, null replaces FCustomHeaders.
        TElWinAzureDataStorageObject result = getStorage().createObject(FName, Name, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, null, SharedAccessSignature, InitialSize);
        return result;
    }
	
    public final void deleteObject(String Name)
    {
        // Deletes a single object inside this container; delete() below removes the container
        // itself.
        getStorage().deleteObject(FName, Name);
    }
	
    public final void deleteObject(String Name, String SharedAccessSignature)
    {
        getStorage().deleteObject(FName, Name, SharedAccessSignature);
    }
	
    public final boolean objectExists(String Name)
    {
        boolean result = false;
        // The storage's answer replaces the false default, so the method returns whatever the
        // storage reports for Name in this container.
        result = getStorage().objectExists(FName, Name);
        return result;
    }
	
    public final boolean objectExists(String Name, String SharedAccessSignature)
    {
        boolean result = false;
        result = getStorage().objectExists(FName, Name, SharedAccessSignature);
        return result;
    }
	
    public final void writeObject(String Name, TElStream Data, TElCustomDataStorageSecurityHandler Handler)
    {
        // The handler form forwards no headers. The two content forms below add FCustomHeaders to
        // the storage call.
        getStorage().writeObject(FName, Name, Data, Handler);
    }
	
    public final void writeObject(String Name, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler)
    {
        getStorage().writeObject(FName, Name, Data, ContentType, ContentEncoding, ContentLanguage, Metadata, FCustomHeaders, Handler);
    }
	
    public final void writeObject(String Name, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata)
    {
        getStorage().writeObject(FName, Name, Data, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, FCustomHeaders);
    }
	
    public final void writeObject(String Name, String SharedAccessSignature, TElStream Data, TElCustomDataStorageSecurityHandler Handler)
    {
        getStorage().writeObject(FName, Name, SharedAccessSignature, Data, Handler);
    }
	
    public final void writeObject(String Name, String SharedAccessSignature, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, TElStringList Metadata, TElCustomDataStorageSecurityHandler Handler)
    {
        // Signature variant of the content upload: null is passed where the non-signature form
        // passes FCustomHeaders.
        getStorage().writeObject(FName, Name, SharedAccessSignature, Data, ContentType, ContentEncoding, ContentLanguage, Metadata, null, Handler);
    }
	
    public final void writeObject(String Name, String SharedAccessSignature, TElStream Data, String ContentType, String ContentEncoding, String ContentLanguage, String ContentMD5, TElStringList Metadata)
    {
        getStorage().writeObject(FName, Name, SharedAccessSignature, Data, ContentType, ContentEncoding, ContentLanguage, ContentMD5, Metadata, null);
    }
	
    public final void readObject(String Name, TElStream Strm)
    {
        // Reads Name into the caller's stream. The stream is supplied by the caller, and this
        // class neither creates nor closes it.
        getStorage().readObject(FName, Name, Strm);
    }
	
    public final void readObject(String Name, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
    {
        // Condition, DateTime, ETag and SeqNum are all forwarded unchanged. This class does not
        // check which of them the chosen Condition actually needs.
        getStorage().readObject(FName, Name, Strm, Condition, DateTime, ETag, SeqNum);
    }
	
    public final void readObject(String Name, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
    {
        // Adds FCustomHeaders to the storage call alongside the caller's Metadata and TSBString
        // arguments. The signature forms below pass null in that header slot.
        getStorage().readObject(FName, Name, Strm, Condition, DateTime, ETag, SeqNum, Metadata, FCustomHeaders, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
    }
	
    public final void readObject(String Name, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
    {
        getStorage().readObject(FName, Name, Strm, Condition, DateTime, ETag, SeqNum, Metadata, FCustomHeaders, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
    }
	
    public final void readObject(String Name, String SharedAccessSignature, TElStream Strm)
    {
        getStorage().readObject(FName, Name, SharedAccessSignature, Strm);
    }
	
    public final void readObject(String Name, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
    {
        getStorage().readObject(FName, Name, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum);
    }
	
    public final void readObject(String Name, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
    {
        // Signature variant: null takes the place of FCustomHeaders, while the caller's Metadata
        // and TSBString arguments are forwarded as given.
        getStorage().readObject(FName, Name, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
    }
	
    public final void readObject(String Name, String SharedAccessSignature, TElStream Strm, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
    {
        getStorage().readObject(FName, Name, SharedAccessSignature, Strm, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
    }
	
    public final void readBlock(String Name, TElStream Strm, long Offset, long Size, TSBLong Read)
    {
        // Offset, Size and the Read holder go to the storage unchanged. No range checking happens
        // here, so negative or oversized values are passed through as they are.
        getStorage().readBlock(FName, Name, Strm, Offset, Size, Read);
    }
	
    public final void readBlock(String Name, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
    {
        getStorage().readBlock(FName, Name, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum);
    }
	
    public final void readBlock(String Name, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
    {
        // The conditional read-back form of readBlock; like the matching readObject overload, it
        // forwards FCustomHeaders.
        getStorage().readBlock(FName, Name, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, FCustomHeaders, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
    }
	
    public final void readBlock(String Name, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
    {
        getStorage().readBlock(FName, Name, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, FCustomHeaders, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
    }
	
    public final void readBlock(String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read)
    {
        getStorage().readBlock(FName, Name, SharedAccessSignature, Strm, Offset, Size, Read);
    }
	
    public final void readBlock(String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum)
    {
        getStorage().readBlock(FName, Name, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum);
    }
	
    public final void readBlock(String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjETag)
    {
        // Signature variant of the read-back block read: null replaces FCustomHeaders.
        getStorage().readBlock(FName, Name, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjETag);
    }
	
    public final void readBlock(String Name, String SharedAccessSignature, TElStream Strm, long Offset, long Size, TSBLong Read, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, long SeqNum, TElStringList Metadata, TSBString ObjContentType, TSBString ObjContentEncoding, TSBString ObjContentLanguage, TSBString ObjContentMD5, TSBString ObjETag)
    {
        getStorage().readBlock(FName, Name, SharedAccessSignature, Strm, Offset, Size, Read, Condition, DateTime, ETag, SeqNum, Metadata, null, ObjContentType, ObjContentEncoding, ObjContentLanguage, ObjContentMD5, ObjETag);
    }
	
    public final TElCustomDataStorageObject copyObject(String SourceName, String DestContainerName, String DestName, TElCustomDataStorageSecurityHandler NewHandler)
    {
        Object temp = null;
        // The source object is always taken from this container (FName). The destination container
        // is named explicitly by DestContainerName, so a copy can target another container.
        TElCustomDataStorageObject result = getStorage().copyObject(FName, SourceName, DestContainerName, DestName, NewHandler);
        return result;
    }
	
    public final TElCustomDataStorageObject copyObject(String SourceName, String DestContainerName, String DestName, boolean PreserveMetadata, TElStringList Metadata)
    {
        Object temp = null;
        TElCustomDataStorageObject result = getStorage().copyObject(FName, SourceName, DestContainerName, DestName, PreserveMetadata, Metadata);
        return result;
    }
	
    public final TElCustomDataStorageObject copyObject(String SourceName, String DestContainerName, String DestName, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, boolean PreserveMetadata, TElStringList Metadata)
    {
        Object temp = null;
        // The two-sided conditional copy: the source and destination conditions are forwarded
        // separately, and FCustomHeaders is appended as the final argument.
        TElCustomDataStorageObject result = getStorage().copyObject(FName, SourceName, DestContainerName, DestName, Condition, DateTime, ETag, DestCondition, DestDateTime, DestETag, PreserveMetadata, Metadata, FCustomHeaders);
        return result;
    }
	
    public final TElCustomDataStorageObject copyObject(String SourceName, String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, TElCustomDataStorageSecurityHandler NewHandler)
    {
        Object temp = null;
        // Takes separate signatures for the source and the destination, because the destination
        // may be a different container that needs its own signature.
        TElCustomDataStorageObject result = getStorage().copyObject(FName, SourceName, SharedAccessSignature, DestContainerName, DestName, DestSharedAccessSignature, NewHandler);
        return result;
    }
	
    public final TElCustomDataStorageObject copyObject(String SourceName, String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, boolean PreserveMetadata, TElStringList Metadata)
    {
        Object temp = null;
        TElCustomDataStorageObject result = getStorage().copyObject(FName, SourceName, SharedAccessSignature, DestContainerName, DestName, DestSharedAccessSignature, PreserveMetadata, Metadata);
        return result;
    }
	
    public final TElCustomDataStorageObject copyObject(String SourceName, String SharedAccessSignature, String DestContainerName, String DestName, String DestSharedAccessSignature, TSBWinAzureObjectAccessCondition Condition, Date DateTime, String ETag, TSBWinAzureObjectAccessCondition DestCondition, Date DestDateTime, String DestETag, boolean PreserveMetadata, TElStringList Metadata)
    {
        Object temp = null;
        // Signature counterpart of the conditional copy: the final header argument is null rather
        // than FCustomHeaders.
        TElCustomDataStorageObject result = getStorage().copyObject(FName, SourceName, SharedAccessSignature, DestContainerName, DestName, DestSharedAccessSignature, Condition, DateTime, ETag, DestCondition, DestDateTime, DestETag, PreserveMetadata, Metadata, null);
        return result;
    }
	
    public final String getObjectACL(String Name)
    {
        String result = "";
        // The empty default is overwritten by the storage's answer, so the returned ACL string is
        // exactly what the storage returns.
        result = getStorage().getObjectACL(FName, Name);
        return result;
    }
	
    public final void setObjectACL(String Name, String ACL)
    {
        // The ACL string is forwarded unchanged, with no validation in this class.
        getStorage().setObjectACL(FName, Name, ACL);
    }
	
    /**
     * Fetches the blob's Content-MD5 from the storage, the tag that getLocalETag matches. FETag,
     * which getETag returns, is not touched.
     */
    public final String getRemoteETag(String Name)
    {
        String result = "";
        result = getStorage().getRemoteETag(FName, Name);
        return result;
    }
	
    public final void delete()
    {
        // Deletes the whole container through the storage. This object's fields and lists stay as
        // they are, so the getters keep returning their last values afterwards.
        getStorage().deleteContainer(FName);
    }
	
    public final void delete(String SharedAccessSignature)
    {
        getStorage().deleteContainer(FName, SharedAccessSignature);
    }
	
    public final boolean exists()
    {
        boolean result = false;
        // Asks the storage whether a container named FName exists; this class caches nothing.
        result = getStorage().containerExists(FName);
        return result;
    }
	
    public final boolean exists(String SharedAccessSignature)
    {
        boolean result = false;
        result = getStorage().containerExists(FName, SharedAccessSignature);
        return result;
    }
	
    public final TSBWinAzureContainerAccessLevel getACL(TElWinAzureAccessPolicy Policy)
    {
        // calUnknown is only a placeholder that the storage's answer replaces. The caller's Policy
        // object is handed to the storage as is.
        TSBWinAzureContainerAccessLevel result = TSBWinAzureContainerAccessLevel.calUnknown;
        result = getStorage().getContainerACL(FName, Policy);
        return result;
    }
	
    public final TSBWinAzureContainerAccessLevel getACL(String SharedAccessSignature, TElWinAzureAccessPolicy Policy)
    {
        TSBWinAzureContainerAccessLevel result = TSBWinAzureContainerAccessLevel.calUnknown;
        result = getStorage().getContainerACL(FName, SharedAccessSignature, Policy);
        return result;
    }
	
    public final void setACL(TSBWinAzureContainerAccessLevel Level, TElWinAzureAccessPolicy Policy)
    {
        // Sets this container's access level and policy in a single storage call, with both values
        // forwarded unchanged.
        getStorage().setContainerACL(FName, Level, Policy);
    }
	
    public final void setACL(String SharedAccessSignature, TSBWinAzureContainerAccessLevel Level, TElWinAzureAccessPolicy Policy)
    {
        getStorage().setContainerACL(FName, SharedAccessSignature, Level, Policy);
    }
	
    public final String createSharedAccessSignature(TElWinAzureSingleAccessPolicy Policy)
    {
        String result = "";
        // Passes this container object itself rather than FName, so the storage receives the whole
        // object instead of just its name.
        result = getStorage().createSharedAccessSignature(this, Policy);
        return result;
    }
	
    public String getName()
    {
        String result = "";
        result = FName;
        return result;
    }
	
    public String getAddress()
    {
        String result = "";
        result = FAddress;
        return result;
    }
	
    public Date getLastModified()
    {
        Date result = null;
        result = FLastModified;
        return result;
    }
	
    public String getETag()
    {
        String result = "";
        result = FETag;
        return result;
    }
	
    /**
     * Returns the owned list itself, not a copy. Destroy releases this list, so a reference the
     * caller keeps should not be used after that.
     */
    public TElStringList getMetadata()
    {
        TElStringList result = null;
        result = FMetadata;
        return result;
    }
	
    /**
     * Returns the live header list. Entries added here are forwarded by the non-signature content,
     * read-back and conditional copy overloads, but not by the signature overloads, which pass
     * null.
     */
    public TElStringList getCustomHeaders()
    {
        TElStringList result = null;
        result = FCustomHeaders;
        return result;
    }
	
}
