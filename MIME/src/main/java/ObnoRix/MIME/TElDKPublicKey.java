package ObnoRix.MIME;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
* A DKIM public key.
*/
public abstract class TElDKPublicKey extends TSBBaseObject
{
    /**
     * FKeyType 0 is the only type TElDKDNSRecord can write; it treats 0 as RSA.
     */
    protected boolean FAvailable = false;         
    protected short FKeyType;                    
    protected boolean FRevoked = false;
    
    /**
     * Resets the flags before the base teardown runs.
     */
    public void Destroy() {
        clear();
        super.Destroy();
    }

    /**
    * Copies the key object.
    */
    public void assign(TElDKPublicKey Source)
    {
        FAvailable = Source.FAvailable;
        FKeyType = Source.FKeyType;
        FRevoked = Source.FRevoked;
    }

    /**
    * Clears the key object.
    */

    public void clear()
    {
        // FKeyType is kept, so a cleared key still reports its type.
        FAvailable = false;
        FRevoked = false;
    }

    /**
    * Clones the DK public key.
    * 
    * The method creates a new object and copies all the key data to it.     
    * The object is not assigned to anywhere and the caller must free it           
    * when it is no longer needed.
    * 
    * @return Object clone.
    */
    public abstract TElDKPublicKey clone_2();

    /**
    * Revokes this key.
    */
    public final void revoke()
    {
        // A revoked key also reports available, which separates it from a key that was never set.
        FAvailable = true;
        FRevoked = true;
    }

    /**
    * Loads the key from the string.
    * 
    * @param Data String containing the key to be loaded.
    * 
    * @return Returns true if the key was loaded and false otherwise.
    */
    public abstract boolean load(String Data);

    /**
    * Encodes the public key into the provided string.
    * 
    * @param Data Receives the public key value.
    * 
    * @return Returns true if the operation succeeded and false otherwise.
    */
    public abstract boolean save(TSBString Data);

    /**
    * If true, the key is available for use.
    */
    public boolean getAvailable()
    {
        boolean result = false;
        result = FAvailable;
        return result;
    }

    /**
    * Specifies key type. 
    */
    public short getKeyType()
    {
        short result = 0;
        result = FKeyType;
        return result;
    }

    /**
    * If true, this key has been revoked.
    */
    public boolean getRevoked()
    {
        boolean result = false;
        result = FRevoked;
        return result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public final TElDKPublicKey create()
        {
            TElDKPublicKey result = null;
            result = (TElDKPublicKey) invokeObjectFunc(new Object[0]);
            return result;
        }

        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
            super();
        }
    }

    /**
     * Binds c's create__fpcvirtualclassmethod__ to a procedure variable and invokes it, so the
     * result depends on c.
     */
    public static TElDKPublicKey create(Class<? extends TElDKPublicKey> c)
    {
        CreateProcVar pv = new CreateProcVar();
        TElDKPublicKey result = null;
        (new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
        result = pv.create();
        return result;
    }

    public static TElDKPublicKey create__fpcvirtualclassmethod__(Class<? extends TElDKPublicKey> c)
    {
        // The base version always returns null.
        TElDKPublicKey result = null;
        return result;
    }
}
