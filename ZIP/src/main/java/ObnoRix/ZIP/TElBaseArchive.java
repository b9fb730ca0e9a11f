/*
 * Holds the state shared by archive components: the work stream and whether it is owned, the
 * opened and read-only flags, a progress handler and a directory entry. Subclasses supply both
 * open variants and close. Progress handlers go in and out through fpcDeepCopy, so callers never
 * share the stored handler. create looks up create__fpcvirtualclassmethod__ on the given class at
 * run time to build an instance.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 The base archive class.
 
 TElBaseArchive is a base class for all components that are used to start
 compression or decompression sessions. It has little use on its own.
 */
public abstract class TElBaseArchive extends TSBBaseObject
{
    protected TElStream FWorkStream;
    protected boolean FOwnStream;
    protected boolean FOpened;
    protected boolean FIsReadOnly;
    protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
    protected TElArchiveDirectoryEntry FDirectory;
    protected boolean FDisposed;

    /**
     The destructor.
     */
    public void Destroy()
    {
        // Drops the stream and directory references without freeing them before base cleanup.
        FWorkStream = null;
        FDirectory = null;
        super.Destroy();
    }

    /**
     * Returns a copy, so changing it does not alter the stored handler.
     */
    public final TSBProgressEvent getArchiveOnProgress()
    {
        TSBProgressEvent result = new TSBProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given handler into a temporary and then into the field.
     */
    public final void setOnProgress(TSBProgressEvent event)
    {
        TSBProgressEvent Value = new TSBProgressEvent();
        event.fpcDeepCopy(Value);
        Value.fpcDeepCopy(FOnProgress);
    }

    /**
     The constructor
     */
    public TElBaseArchive(TSBBaseObject AOwner)
    {
        // A new archive starts closed, writable, with no stream, handler or directory.
        FWorkStream = null;
        FOwnStream = false;
        FOpened = false;
        FIsReadOnly = false;
        new TSBProgressEvent().fpcDeepCopy(FOnProgress);
        FDirectory = null;
    }
    
    public abstract void open(String FileName, boolean ReadOnly/* = false */);

    public abstract void open(TElStream Stream);

    public abstract void close();

    public boolean getOpened()
    {
        boolean result = false;
        result = FOpened;
        return result;
    }

    public boolean getIsReadOnly()
    {
        boolean result = false;
        result = FIsReadOnly;
        return result;
    }

    public TElBaseArchive() { }

    /**
     * Returns null here; a subclass that defines its own method of this name builds the real
     * instance.
     */
    public static TElBaseArchive create__fpcvirtualclassmethod__(Class<? extends TElBaseArchive> cls, TSBBaseObject AOwner)
    {
        TElBaseArchive result = null;
        return result;
    }

    // dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElBaseArchive create(Class<? extends TElBaseArchive> cls, TSBBaseObject AOwner)
    {
        // Passes only the owner to the resolved method and casts its result to the base type.
        VirtualCreateProcVar CreateProc = new VirtualCreateProcVar();
        TElBaseArchive result = null;
        Class[] ArgTypes = new Class[2];
        ArgTypes[0] = Class.class;
        ArgTypes[1] = TSBBaseObject.class;
        new VirtualCreateProcVar(cls, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(CreateProc);
        result = CreateProc.invoke(AOwner);
        return result;
    }

    private static final class VirtualCreateProcVar extends FpcBaseProcVarType
    {
        public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public VirtualCreateProcVar() { }

        public final TElBaseArchive invoke(TSBBaseObject AOwner)
        {
            TElBaseArchive result = null;
            Object[] Args = new Object[1];
            Args[0] = AOwner;
            result = (TElBaseArchive) invokeObjectFunc(Args);
            return result;
        }
    }
}
