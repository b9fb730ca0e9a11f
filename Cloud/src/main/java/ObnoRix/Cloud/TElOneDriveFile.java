/*
 * Adds file-only state to the drive item record: a source string read from JSON, plus an upload
 * session id and uploaded count that this class initialises, copies and clears but never reads
 * from JSON. Reading, writing and cancelling an upload go through the owning storage, with this
 * file passed as the item. The constructor sets the type to "file".
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBLong;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOneDriveFile extends TElOneDriveDataStorageObject
{
    protected String FSource;
    protected String FUploadSessionID;
    protected long FUploaded;

    /**
     * In non-update mode the parent's call to clear dispatches to this class's clear, so a missing
     * source key ends up empty rather than stale; in update mode it keeps its current value.
     */
    protected void load(TElJsonObject Data, boolean Update)
    {
        super.load(Data, Update);
        FSource = Data.getStringValue("source", FSource);
    }

    public TElOneDriveFile(TElOneDriveDataStorage AStorage)
    {
        super(AStorage);
        // Set after super so it overwrites the empty type the parent constructor assigns.
        FType = "file";
        FSource = SBStrUtils.EmptyString;
        FUploadSessionID = SBStrUtils.EmptyString;
        FUploaded = 0;
    }

    public void Destroy()
    {
        // Source goes through releaseString via a one-element array, as the parent does for its
        // strings, before the parent's Destroy runs.
        String[] sourceCell = new String[1];
        system.fpc_initialize_array_unicodestring(sourceCell, 0);
        String[] sourceRef = sourceCell;
        sourceRef[0] = FSource;
        SBUtils.releaseString(sourceRef);
        FSource = sourceRef[0];
        super.Destroy();
    }

    public void assign(TElCustomDataStorageObject Source)
    {
        // Checked before super.assign, so a base record that would pass the parent's check is
        // rejected here and nothing is copied.
        if (!(Source instanceof TElOneDriveFile))
            assignError(Source, this);
        super.assign(Source);
        FSource = ((TElOneDriveFile)Source).FSource;
        FUploadSessionID = ((TElOneDriveFile)Source).FUploadSessionID;
        FUploaded = ((TElOneDriveFile)Source).FUploaded;
    }

    public final void cancelUpload()
    {
        // The storage ends the upload for this file.
        getStorage().cancelUploadSession(this);
    }

    public void clear()
    {
        // The parent's clear also empties FType, so after clear the type is empty rather than
        // "file" until load reads a type key.
        super.clear();
        FSource = SBStrUtils.EmptyString;
        FUploadSessionID = SBStrUtils.EmptyString;
        FUploaded = 0;
    }

    public TElCustomDataStorageObject clone_2()
    {
        Object placeholder = null;
        // Building a TElOneDriveFile lets assign's file check pass and copies the file-only
        // fields.
        TElCustomDataStorageObject result = new TElOneDriveFile(FStorage);
        result.assign(this);
        return result;
    }

    public final void read(TElStream Target)
    {
        ((TElCustomDataStorage)getStorage()).readObject(this, Target);
    }

    public final long read(long Offset, long Size, TElStream Target)
    {
        TSBLong ResVal = new TSBLong();
        long result = 0;
        // The count holder starts at 0, so the method returns 0 if readBlock leaves it unchanged;
        // otherwise it returns the value readBlock writes there.
        TSBLong.assign(0L).fpcDeepCopy(ResVal);
        ((TElCustomDataStorage)getStorage()).readBlock(this, Target, Offset, Size, ResVal);
        result = ResVal.value;
        return result;
    }

    public final void write(TElStream Source)
    {
        ((TElCustomDataStorage)getStorage()).writeObject(this, Source, null);
    }

    public final void write(TElStream Source, TElCustomDataStorageSecurityHandler Handler)
    {
        ((TElCustomDataStorage)getStorage()).writeObject(this, Source, Handler);
    }

    public String getSource()
    {
        String result = "";
        result = FSource;
        return result;
    }

    public TElOneDriveFile()
    {
    }

    /**
     * Factory that create binds by name; it ignores c and always builds a TElOneDriveFile.
     */
    public static TElOneDriveFile create__fpcvirtualclassmethod__(Class c, TElOneDriveDataStorage AStorage)
    {
        Object placeholder = null;
        TElOneDriveFile result = new TElOneDriveFile(AStorage);
        return result;
    }

    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
        public VirtualClassMethodProcVar(TMethod meth) { super(meth); }
        public VirtualClassMethodProcVar() { super(); }
        
        public final TElOneDriveFile invoke(TElOneDriveDataStorage AStorage)
        {
            TElOneDriveFile result = null;
            result = (TElOneDriveFile)invokeObjectFunc(new Object[] { AStorage });
            return result;
        }
    }

    /**
     * Binds the file factory on class c by name with parameter types (Class, storage), copies the
     * binding into procVar and invokes it with the storage.
     */
    public static TElOneDriveFile create(Class c, TElOneDriveDataStorage AStorage)
    {
        TElOneDriveFile.VirtualClassMethodProcVar procVar = new TElOneDriveFile.VirtualClassMethodProcVar();
        Object placeholder = null;
        ((TElOneDriveFile.VirtualClassMethodProcVar)new TElOneDriveFile.VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElOneDriveDataStorage.class }))
            .fpcDeepCopy(procVar);
        TElOneDriveFile result = procVar.invoke(AStorage);
        return result;
    }
}
