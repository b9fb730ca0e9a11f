/*
 * Represents a file in Box storage, adding a SHA-1 value, a version number and a comment
 * collection to the shared storage-object state. load fills these from JSON after the base class
 * does, and assign and clone_2 copy them. The read and write methods hand this object to the
 * owning storage, which performs the transfer. The class-level create looks up
 * create__fpcvirtualclassmethod__ by name on the class passed in and invokes it through a
 * procedure variable.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLong;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElBoxFile extends TElBoxDataStorageObject {
    /**
     * Created in the storage-taking constructor and freed in Destroy. load sets only its count,
     * not its items.
     */
    protected TElBoxComments FComments = null;
    protected String FSha1;
    protected String FVersionNumber;

    /**
     * Base state loads first. sha1 and version_number fall back to "" even when Update is true, so
     * an update lacking those keys blanks them. Comment items are dropped only on a full load,
     * while the count is always taken from comment_count and defaults to 0.
     */
    protected void load(TElJsonObject Data, boolean Update) {
        int i = 0;
        super.load(Data, Update);
        FSha1 = Data.getStringValue("sha1", "");
        FVersionNumber = Data.getStringValue("version_number", "");
        if (!Update) {
            FComments.clearItems();
        }
        i = (int) Data.getIntegerValue("comment_count", 0L);
        FComments.FCount = i;
    }

    public TElBoxFile(TElBoxDataStorage AStorage) {
        super(AStorage);
        FComments = new TElBoxComments(this);
        // FVersionNumber is not set here, so getVersionNumber returns null until load or assign
        // sets it.
        FSha1 = "";
    }

    /**
     * Frees the comment collection and releases the hash string through by-reference holders, then
     * runs the base teardown.
     */
    public void Destroy() {
        Object[] commentsHolder = new Object[1];
        commentsHolder[0] = FComments;
        SBUtils.freeAndNil(commentsHolder);
        FComments = (TElBoxComments) commentsHolder[0];
        String[] shaHolder = new String[1];
        system.fpc_initialize_array_unicodestring(shaHolder, 0);
        String[] shaAlias = shaHolder;
        shaAlias[0] = FSha1;
        SBUtils.releaseString(shaAlias);
        FSha1 = shaAlias[0];
        super.Destroy();
    }

    /**
     * Comments, hash and version are copied only when Source is also a TElBoxFile. Other kinds
     * pass on just the base state.
     */
    public void assign(TElCustomDataStorageObject Source) {
        super.assign(Source);
        if (Source instanceof TElBoxFile) {
            FComments.assign(((TElBoxFile) Source).FComments);
            FSha1 = ((TElBoxFile) Source).FSha1;
            FVersionNumber = ((TElBoxFile) Source).FVersionNumber;
        }
    }

    public TElCustomDataStorageObject clone_2() {
        TElCustomDataStorageObject result = null;
        // Builds a file on the same storage and copies all state into it through assign.
        result = new TElBoxFile(super.FStorage);
        result.assign(this);
        return result;
    }

    /**
     * Delegates the whole download into Data to the storage's readObject.
     */
    public final void read(TElStream Data) {
        ((TElCustomDataStorage) ( getStorage())).readObject(this, Data);
    }

    /**
     * ResVal starts at 0 and readBlock fills it. The result is whatever value readBlock stores
     * there for the requested Offset and Size.
     */
    public final long read(long Offset, long Size, TElStream Data) {
        TSBLong ResVal = new TSBLong();
        long result = 0;
        TSBLong.assign(0L).fpcDeepCopy(ResVal);
        (( getStorage())).readBlock(this, Data, Offset, Size, ResVal);
        result = ResVal.value;
        return result;
    }

    /**
     * Passes SBUtils.emptyDateTime() as the modification time.
     */
    public final void write(TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
        write(Data, SBUtils.emptyDateTime(), Handler);
    }

    /**
     * The parameters carry this file's id, name, ETag and the given modification time. The write
     * starts at offset 0, and Params is freed in the finally block even if the write throws.
     */
    public final void write(TElStream Data, Date DataModifiedAt, TElCustomDataStorageSecurityHandler Handler) {
        TElBoxWriteParams Params = null;
        Object[] paramsHolder;
        Params = new TElBoxWriteParams(super.FID, ((TElCustomDataStorageObject) this).FName, super.FETag, DataModifiedAt);
        try {
            (( getStorage())).dsWriteObject(Data, 0, this, Params, Handler);
        } finally {
            paramsHolder = new Object[1];
            paramsHolder[0] = Params;
            SBUtils.freeAndNil(paramsHolder);
            Params = (TElBoxWriteParams) paramsHolder[0];
        }
    }

    public TElBoxComments getComments() {
        TElBoxComments result = null;
        result = FComments;
        return result;
    }

    public String getSha1() {
        String result = "";
        result = FSha1;
        return result;
    }

    public String getVersionNumber() {
        String result = "";
        result = FVersionNumber;
        return result;
    }

    public TElBoxFile() {
    }

    private static final class VirtualCreateProcVar extends FpcBaseProcVarType {
        public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateProcVar(TMethod meth) {
            super(meth);
        }

        public VirtualCreateProcVar() {
        }

        public final TElBoxFile invoke(TElBoxDataStorage AStorage) {
            TElBoxFile result = null;
            Object[] argHolder = new Object[1];
            argHolder[0] = AStorage;
            result = (TElBoxFile) ((FpcBaseProcVarType) this).invokeObjectFunc(argHolder);
            return result;
        }
    }

    /**
     * Target of the name lookup in create. It ignores c and always builds a TElBoxFile.
     */
    public static TElBoxFile create__fpcvirtualclassmethod__(Class c, TElBoxDataStorage AStorage) {
        TElBoxFile result = null;
        result = new TElBoxFile(AStorage);
        return result;
    }

    /**
     * argTypes describes the (Class, TElBoxDataStorage) signature of the method named by the
     * string, which is looked up on class c.
     */
    public static TElBoxFile create(Class c, TElBoxDataStorage AStorage) {
        VirtualCreateProcVar procVar = new VirtualCreateProcVar();
        TElBoxFile result = null;
        Class[] argTypes = new Class[2];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = Class.class;
        argTypesAlias[1] = TElBoxDataStorage.class;
        ((VirtualCreateProcVar) new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
        result = procVar.invoke(AStorage);
        return result;
    }
}
