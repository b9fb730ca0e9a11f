/*
 * Holds a user ID packet as a name string and converts it to and from the raw packet bytes.
 * bodyLoaded decodes FBuffer from UTF-8 into FName, and beforeSave encodes FName back into
 * FInternalBuffer. setName changes only FName, so the encoded bytes reflect a new name only after
 * beforeSave runs. Only packet type 13 is accepted, and the constructor sets that type.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPUserIDEntity extends TElPGPEntity
{
    protected void bodyLoaded()
    {
        // A null or empty body gives an empty name rather than a decode call.
        if ((FBuffer != null ? FBuffer.length : 0) <= 0)
            FName = "";
        else
            FName = SBStrUtils.utf8ToStr(FBuffer);
    }

    protected boolean isValidType(byte packetType)
    {
        boolean result = false;
        // Any type other than 13 is rejected.
        if ((short)(packetType & 0xff) != 13)
            result = false;
        else
            result = true;
        return result;
    }

    protected void beforeSave()
    {
        // The name is encoded as UTF-8 into FInternalBuffer, replacing whatever it held.
        FInternalBuffer = SBStrUtils.strToUTF8(FName);
    }

	protected String FName;
    /**
     * Creates an instance of this class.
     *
     */
    public TElPGPUserIDEntity()
    {
        // Sets type 13 so new entities pass isValidType and are saved as user ID packets.
        super.FPacketType = 13;
    }
    
    /**
     * Destroys the object instance.
     *
     */
    public void Destroy()
    {
        // Releases the name string through SBUtils before the base teardown.
        String[] refArg0 = new String[1];
        system.fpc_initialize_array_unicodestring(refArg0, 0);
		refArg0[0] = FName;
        SBUtils.releaseString(refArg0);
		FName = refArg0[0];
        super.Destroy();
    }
    
    /**
     * Assigns the object from an external source.
     *
     */
    public void assign(TObject source)
    {
        super.assign(source);
        if (!(source instanceof TElPGPUserIDEntity))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
		// The name is copied only after the base assign and the type check succeed.
		FName = SBStrUtils.copy(((TElPGPUserIDEntity) source).FName);
    }
    
    /**
     * Assigns the object to an external destination.
     *
     */
    public void assignTo(TObject dest)
    {
        if (!(dest instanceof TElPGPUserIDEntity))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPUserIDEntity) dest).assign(this);
    }
    
    /**
     * Specifies the user's name.
     *
     */
    public String getName()
    {
        String result = "";
        result = FName;
        return result;
    }

    public void setName(String value)
    {
        // Only FName is updated here. FInternalBuffer keeps the old encoding until beforeSave
        // runs.
        FName = value;
    }
    
    public static TElPGPUserIDEntity create(Class cls)
    {
        TElPGPUserIDEntity result = null;
        class CreateProcVar extends FpcBaseProcVarType
        {
            CreateProcVar(Object inst, String methodName, Class<?>[] paramTypes)
            {
                super(inst, methodName, paramTypes);
            }

            CreateProcVar(TMethod meth)
            {
                super(meth);
            }

            CreateProcVar()
            {
                super();
            }

            public final TElPGPUserIDEntity invoke()
            {
                TElPGPUserIDEntity result = null;
                Object[] fpcArgs = new Object[0];
                Object[] tempFpcArgs = fpcArgs;
                result = (TElPGPUserIDEntity)invokeObjectFunc(fpcArgs);
                return result;
            }
        }
        
        CreateProcVar pv = new CreateProcVar();
        result = null;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class }).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    public static TElPGPUserIDEntity create__fpcvirtualclassmethod__(Class cls)
    {
        TElPGPUserIDEntity result = null;
        result = new TElPGPUserIDEntity();
        return result;
    }
}
