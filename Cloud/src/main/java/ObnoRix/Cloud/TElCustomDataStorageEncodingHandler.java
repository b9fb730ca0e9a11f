/*
 * Base for encoding handlers. The stream factories, createInstance, internalLoad and internalSave
 * all throw EElDataStorageEncodingHandlerError. Feature queries, the OID and the description
 * return false or empty. The constructor calls initializeHandler and Destroy calls
 * finalizeHandler, giving subclasses setup and teardown hooks. create(Class) uses reflection to
 * find a static create__fpcvirtualclassmethod__ on the given class and calls it, giving a factory
 * that dispatches per class.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCustomDataStorageEncodingHandler extends TSBBaseObject
{
    protected void initializeHandler()
    {
    }
    
    protected void finalizeHandler()
    {
    }
    
    /**
     * Reports every feature as unsupported.
     */
    protected boolean isFeatureSupported(TSBEncodingHandlerFeature Feat)
    {
        boolean result = false;
        result = false;
        return result;
    }
    
    /**
     * A subclass must override this to return a stream that encodes data read from BaseStream.
     */
    protected TElStream createEncodingStream(TElStream BaseStream, long Count, boolean ReleaseSourceStream)
        
    {
        TElStream result = null;
        throw new EElDataStorageEncodingHandlerError("Unsupported operation");
    }
    
    protected TElStream createDecodingStream(TElStream DestStream, boolean ReleaseDestStream)
        
    {
        TElStream result = null;
        throw new EElDataStorageEncodingHandlerError("Unsupported operation");
    }
    
    /**
     * The base class cannot produce a copy of itself; subclasses supply one.
     */
    protected TElCustomDataStorageEncodingHandler createInstance()
        
    {
        TElCustomDataStorageEncodingHandler result = null;
        throw new EElDataStorageEncodingHandlerError("Unsupported operation");
    }
    
    protected void internalLoad(byte[] Data)
    {
        throw new EElDataStorageEncodingHandlerError("Unsupported operation");
    }
    
    protected byte[] internalSave()
        
    {
        byte[] result = new byte[0];
        throw new EElDataStorageEncodingHandlerError("Unsupported operation");
    }
    
    public void reset()
    {
    }
    
    public byte[] getOID()
        
    {
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        return result;
    }
    
    public String getDescription()
        
    {
        String result = "";
        result = "";
        return result;
    }
    
    public TElCustomDataStorageEncodingHandler()
    {

        // Because this runs in the base constructor, a subclass override executes before that
        // subclass's own field initializers.
        initializeHandler();
    }
    
    public void Destroy()
    {
        finalizeHandler();
        super.Destroy();
    }
    
    /**
     * Binds a method by target, name and argument types; invoke passes an empty argument array and
     * casts the result to the handler type.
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
        public final TElCustomDataStorageEncodingHandler invoke()
        {
            TElCustomDataStorageEncodingHandler result;
            Object[] args = new Object[]{};
            result = (TElCustomDataStorageEncodingHandler) invokeObjectFunc(args);
            return result;
        }
    }
    
    /**
     * Binds create__fpcvirtualclassmethod__ with a single Class parameter on c, copies the binding
     * into pv and invokes it, so the factory that runs is the one found on c.
     */
    public static TElCustomDataStorageEncodingHandler create(Class<? extends TElCustomDataStorageEncodingHandler> c) {
        VirtualClassMethodPv pv = new VirtualClassMethodPv();
    
        // dispatch to create__fpcvirtualclassmethod__ looked up on the given class
        new VirtualClassMethodPv(c,"create__fpcvirtualclassmethod__",new Class[]{Class.class}).fpcDeepCopy(pv);
    
        TElCustomDataStorageEncodingHandler result = pv.invoke();
    
        return result;
    }
    
    /**
     * Base factory: ignores c and returns a plain base-class instance.
     */
    public static TElCustomDataStorageEncodingHandler create__fpcvirtualclassmethod__(Class<? extends TElCustomDataStorageEncodingHandler> c)
    {
        TElCustomDataStorageEncodingHandler result = new TElCustomDataStorageEncodingHandler();
        return result;
    }
}
