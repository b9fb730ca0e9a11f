/*
 * Supplies zlib compression as a data-storage encoding. createEncodingStream wraps a source stream
 * in a TElZlibCompressingStream that gets the current compression level, and createDecodingStream
 * wraps a destination in a TElZlibDecompressingStream. The compression level is the only state:
 * initializeHandler and reset both set it to 6, and setCompressionLevel overrides it, so reset
 * undoes any level set earlier. The handler stores no extra parameters, because internalSave
 * returns an empty array and internalLoad ignores its input. Instances come from createInstance or
 * from create, which reaches create__fpcvirtualclassmethod__ through a reflective proc var.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElZlibDataStorageEncodingHandler extends TElCustomDataStorageEncodingHandler
{
    /**
     * Passed by value to each compressing stream when it is made, so changing it later leaves
     * streams already created unaffected.
     */
    protected int FCompressionLevel;

    protected TElStream createEncodingStream(TElStream BaseStream, long Count, boolean ReleaseSourceStream)
    {
        TElStream Result = null;
        Result = new TElZlibCompressingStream(this.FCompressionLevel
            , BaseStream, Count, ReleaseSourceStream);
        return Result;
    }

    protected TElStream createDecodingStream(TElStream DestStream, boolean ReleaseDestStream)
    {
        TElStream Result = null;
        Result = new TElZlibDecompressingStream(DestStream, ReleaseDestStream);
        return Result;
    }

    protected TElCustomDataStorageEncodingHandler createInstance()
    {
        TElCustomDataStorageEncodingHandler Result = null;
        // The new handler does not receive this instance's compression level.
        Result = new TElZlibDataStorageEncodingHandler();
        return Result;    
    }

    /**
     * Nothing is saved, so there is nothing to restore; any Data given is ignored.
     */
    protected void internalLoad(byte[] Data)
    {
    }

    protected byte[] internalSave()
    {
        byte[] Result = new byte[0];
        Result = SBUtils.emptyArray();
        return Result;
    }

    protected void initializeHandler()
    {
        this.FCompressionLevel = 6;
    }

    protected void finalizeHandler()
    {
    }

    protected boolean isFeatureSupported(TSBEncodingHandlerFeature Feat)
    {
        boolean Result = false;
        // only the first two features (by ordinal) are supported
        if (Integer.compareUnsigned(Feat.fpcOrdinal(), 2) >= 0)
        {
            Result = false;
        }
        else
        {
            Result = true;
        }
        return Result;
    }

    public void reset()
    {
        // Restores the same level that initializeHandler sets.
        this.FCompressionLevel = 6;
    }

    public byte[] getOID()
    {
        byte[] Result = new byte[0];
        Result = TByteArrayConst.assign(SBDataStorageEncodings.SB_OID_ELDOS_ENCINFO_ZLIB);    
        return Result;
    }

    public String getDescription()
    {
        String Result = "";
        Result = "ZLIB encoding";
        return Result;
    }

    public int getCompressionLevel()
    {
        int Result = 0;
        Result = this.FCompressionLevel;   
        return Result;
    }

    public void setCompressionLevel(int newValue)
    {
        // There is no range check here, so the value reaches the next compressing stream
        // unchanged.
        this.FCompressionLevel = newValue;        
    }

    /**
     * Ignores c and returns a new handler. This is the method that create reaches by name.
     */
    public static TElZlibDataStorageEncodingHandler create__fpcvirtualclassmethod__(Class c)
    {
        TElZlibDataStorageEncodingHandler Result = null;
        Result = new TElZlibDataStorageEncodingHandler();
        return Result;    
    }

    // dispatches to the virtual class method through a reflective proc var
    public static TElZlibDataStorageEncodingHandler create(Class c)
    {
        VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        // Binds a proc var to c, to this method name and to one Class parameter, then deep-copies
        // it into procVar. invoke then calls it with an empty argument array and casts the result.
        new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        TElZlibDataStorageEncodingHandler Result = procVar.invoke();
        return Result;
    }

    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodProcVar()
        {
        }

        public final TElZlibDataStorageEncodingHandler invoke()
        {
            TElZlibDataStorageEncodingHandler Result = null;
            Object[] args = new Object[0];
            Result = (TElZlibDataStorageEncodingHandler)this.invokeObjectFunc(args);
            return Result;
        }
    }

    static 
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
        return;
    }

}
