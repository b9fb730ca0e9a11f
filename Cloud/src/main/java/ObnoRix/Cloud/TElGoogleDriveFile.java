/*
 * Models one Drive file: the common object fields come from the parent class, and this class adds
 * download URL, extension, byte size, MD5 checksum, original file name, quota usage and a
 * resumable upload URL. load fills the added fields from a JSON response, assign and clone_2 copy
 * them between instances, and clear and Destroy reset or release them. read and write pass a
 * stream to the owning storage, and create binds the static create__fpcvirtualclassmethod__ by
 * name against a class argument so that class builds the instance.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * A Drive file with size, checksum and download data on top of the common object fields.
 */
public class TElGoogleDriveFile extends TElGoogleDriveCustomFile {
protected String FDownloadUrl;
protected String FFileExtension;
/**
 * Read with getIntegerValue into a long; it is 0 until a response carries fileSize.
 */
protected long FFileSize;
protected String FMD5Checksum;
protected String FOriginalFileName;
/**
 * Kept apart from FFileSize; getSize reports only the file size.
 */
protected long FQuotaBytesUsed;
protected String FResumableUploadUrl;

/**
 * The base fields load first. Each file field keeps its current value when its key is absent from
 * Data, so a partial response does not wipe it.
 */
@Override
protected void load(TElJsonObject Data, boolean Update){
    // The base fields are loaded from the same Data before any file field is read.
    super.load(Data, Update);
    FDownloadUrl = Data.getStringValue("downloadUrl", FDownloadUrl);
    FFileExtension = Data.getStringValue("fileExtension", FFileExtension);
    // With FFileSize at 2048 and a response that lacks fileSize, the default argument returns
    // 2048, so the size stays 2048.
    FFileSize = Data.getIntegerValue("fileSize", FFileSize);
    FMD5Checksum = Data.getStringValue("md5Checksum", FMD5Checksum);
    FOriginalFileName = Data.getStringValue("originalFilename", FOriginalFileName);
    FQuotaBytesUsed = Data.getIntegerValue("quotaBytesUsed", FQuotaBytesUsed);
    // Reset on every load whatever Data holds. Only assign copies a non-empty value in.
    FResumableUploadUrl = SBStrUtils.EmptyString;
}

/**
 * The only accessor for the resumable URL, and it is protected.
 */
protected String getResumableUploadUrl(){
    String result = "";
    result = FResumableUploadUrl;
    return result;
}

public TElGoogleDriveFile(TElGoogleDriveDataStorage AStorage){
    super(AStorage);
    // Strings start empty and sizes at 0 here, while the no-argument constructor leaves the
    // strings null and the getters then return null.
    FDownloadUrl = SBStrUtils.EmptyString;
    FFileExtension = SBStrUtils.EmptyString;
    FFileSize = 0;
    FMD5Checksum = SBStrUtils.EmptyString;
    FOriginalFileName = SBStrUtils.EmptyString;
    FQuotaBytesUsed = 0;
    FResumableUploadUrl = SBStrUtils.EmptyString;
}

public TElGoogleDriveFile() {}

@Override
public void Destroy() {
	// Only the string fields go through releaseString; the two long fields need no release.
	String[] urlHolder = new String[1];
	system.fpc_initialize_array_unicodestring(urlHolder, 0);
	urlHolder[0] = FDownloadUrl;
	SBUtils.releaseString(urlHolder);
	FDownloadUrl = urlHolder[0];

	String[] extHolder = new String[1];
	system.fpc_initialize_array_unicodestring(extHolder, 0);
	extHolder[0] = FFileExtension;
	SBUtils.releaseString(extHolder);
	FFileExtension = extHolder[0];

	String[] md5Holder = new String[1];
	system.fpc_initialize_array_unicodestring(md5Holder, 0);
	md5Holder[0] = FMD5Checksum;
	SBUtils.releaseString(md5Holder);
	FMD5Checksum = md5Holder[0];

	String[] origHolder = new String[1];
	system.fpc_initialize_array_unicodestring(origHolder, 0);
	origHolder[0] = FOriginalFileName;
	SBUtils.releaseString(origHolder);
	FOriginalFileName = origHolder[0];

	String[] resumeHolder = new String[1];
	system.fpc_initialize_array_unicodestring(resumeHolder, 0);
	resumeHolder[0] = FResumableUploadUrl;
	SBUtils.releaseString(resumeHolder);
	FResumableUploadUrl = resumeHolder[0];
    // The base Destroy runs after the file fields have been released.
    super.Destroy();
}

@Override
public void assign(TElCustomDataStorageObject Source) {
    super.assign(Source);
    // The file fields are copied only from another TElGoogleDriveFile; for any other source they
    // keep their current values, and only the base fields change.
    if(Source instanceof TElGoogleDriveFile){
        FDownloadUrl = ((TElGoogleDriveFile)Source).FDownloadUrl;
        FFileExtension = ((TElGoogleDriveFile)Source).FFileExtension;
        FFileSize = ((TElGoogleDriveFile)Source).FFileSize;
        FMD5Checksum = ((TElGoogleDriveFile)Source).FMD5Checksum;
        FOriginalFileName = ((TElGoogleDriveFile)Source).FOriginalFileName;
        FQuotaBytesUsed = ((TElGoogleDriveFile)Source).FQuotaBytesUsed;
        FResumableUploadUrl = ((TElGoogleDriveFile)Source).FResumableUploadUrl;
    }
}

@Override
public void clear() {
    // The file fields are reset before the base clear runs.
    FDownloadUrl = SBStrUtils.EmptyString;
    FFileExtension = SBStrUtils.EmptyString;
    FFileSize = 0;
    FMD5Checksum = SBStrUtils.EmptyString;
    FOriginalFileName = SBStrUtils.EmptyString;
    FQuotaBytesUsed = 0;
    FResumableUploadUrl = SBStrUtils.EmptyString;
    super.clear();
}

@Override
public TElCustomDataStorageObject clone_2() {
    TElCustomDataStorageObject result = null;
    result = null;
    // The copy is bound to the same FStorage and filled by assign, so it keeps the
    // TElGoogleDriveFile type and every field, including the resumable URL.
    result = new TElGoogleDriveFile(FStorage);
    result.assign(this);
    return result;
}

/**
 * Reading and writing go through the storage this file belongs to, cast to TElCustomDataStorage.
 */
public final void read(TElStream Data){
	((TElCustomDataStorage)getStorage()).readObject(this, Data);
}

/**
 * Handler goes unchanged to the storage's writeObject together with this file and the stream.
 */
public final void write(TElStream Data, TElCustomDataStorageSecurityHandler Handler){
	((TElCustomDataStorage)getStorage()).writeObject(this, Data, Handler);
}

public String getDownloadURL(){
    String result = "";
    result = FDownloadUrl;
    return result;
}

public String getFileExtension(){
    String result = "";
    result = FFileExtension;
    return result;
}

public long getFileSize(){
    long result = 0;
    result = FFileSize;
    return result;
}

public String getMD5Checksum(){
    String result = "";
    result = FMD5Checksum;
    return result;
}

public String getOriginalFileName(){
    String result = "";
    result = FOriginalFileName;
    return result;
}

public long getQuotaBytesUsed(){
    long result = 0;
    result = FQuotaBytesUsed;
    return result;
}

/**
 * Reports FFileSize, not FQuotaBytesUsed.
 */
public long getSize() {
    long result = 0;
    result = FFileSize;
    return result;
}

/**
 * Ignores cls and always builds a TElGoogleDriveFile.
 */
public static TElGoogleDriveFile create__fpcvirtualclassmethod__(java.lang.Class cls, TElGoogleDriveDataStorage AStorage) {
    TElGoogleDriveFile result = null;
    TElGoogleDriveDataStorageObject inst = null;
    result = new TElGoogleDriveFile(AStorage);
    return result;
}
/**
 * Wraps a method bound by name. invoke packs AStorage into a one-element argument array and casts
 * the returned object to TElGoogleDriveFile.
 */
private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
    public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public VirtualClassMethodPv(TMethod meth) {
        super(meth);
    }

    public VirtualClassMethodPv() {
    }

    public final TElGoogleDriveFile invoke(TElGoogleDriveDataStorage AStorage) {
        TElGoogleDriveFile result = null;
        Object[] argHolder = new Object[1];
        argHolder[0] = AStorage;
        result = (TElGoogleDriveFile)invokeObjectFunc(argHolder);
        return result;
    }
}

/**
 * Same binding as in TElGoogleDriveCustomFile, resolved against cls and cast to
 * TElGoogleDriveFile.
 */
public static TElGoogleDriveFile create(java.lang.Class cls, TElGoogleDriveDataStorage AStorage) {
    VirtualClassMethodPv pv = new VirtualClassMethodPv();
    Object inst = (Object)null;
    Class[] argTypes = new Class[2];
    argTypes[0] = Class.class;
    argTypes[1] = TElGoogleDriveDataStorage.class;
    // fpcDeepCopy copies the binding made for cls into pv, and pv then invokes it with AStorage.
    new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    // If the method bound for cls returns an object that is not a TElGoogleDriveFile, the cast
    // inside invoke throws ClassCastException.
    TElGoogleDriveFile res = (TElGoogleDriveFile)pv.invoke(AStorage);
    return res;
}
}
