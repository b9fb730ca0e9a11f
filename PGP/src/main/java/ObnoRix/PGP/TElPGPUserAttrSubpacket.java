/*
 * Defines the common base for user-attribute subpackets: the subpacket type byte and a length type
 * byte, copy and compare operations, and empty load and save steps. The image subpacket overrides
 * loadFromBuffer, saveToBuffer, compare and assign, and calls this assign first, so type and
 * length type travel with every copy.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPUserAttrSubpacket extends TObject
{
    /**
     * Has no body, so loading into a plain base instance reads nothing.
     */
    protected void loadFromBuffer(byte[] buffer, int size)
    {
    }

    protected void saveToBuffer(byte[][] buffer, int[] size)
    {
        // Reports zero bytes and writes nothing.
        size[0] = 0;
    }

    protected byte FSubpacketType = 0;
    /**
     * In the code shown, this is only copied in assign.
     */
    protected byte FLengthType = 0;
    /**
     * Destroys the object instance.
     *
     */
    public void Destroy()
    {
        super.Destroy();
    }
    
    /**
     * Assigns the object from an external source.
     *
     */
    public void assign(TObject source)
    {
        // Throws for anything that is not a user-attribute subpacket, so callers can rely on both
        // bytes being copied once it returns.
        if (!(source instanceof TElPGPUserAttrSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        FSubpacketType = (byte)(((TElPGPUserAttrSubpacket) source).FSubpacketType & 0xff);
        FLengthType = (byte)(((TElPGPUserAttrSubpacket) source).FLengthType & 0xff);
    }
    
    /**
     * Assigns the object to an external destination.
     *
     */
    public void assignTo(TObject dest)
    {
        if (!(dest instanceof TElPGPUserAttrSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPUserAttrSubpacket) dest).assign(this);
    }
    
    /**
     * Compares the object with another object.
     *
     */
    public boolean compare(TElPGPUserAttrSubpacket source2)
    {
        boolean result = false;
        // Always returns false, so two base instances never compare equal. Subclasses supply real
        // equality.
        result = false;
        return result;
    }
    
    /**
     * Subpacket type.
     *
     */
    public byte getSubpacketType()
    {
        byte result = 0;
        result = (byte)(FSubpacketType & 0xff);
        return result;
    }

    public void setSubpacketType(byte value)
    {
        FSubpacketType = (byte)(value & 0xff);
    }
    
    public TElPGPUserAttrSubpacket()
    {
    }
    
    public static TElPGPUserAttrSubpacket create(Class<? extends TElPGPUserAttrSubpacket> cls)
    {
        TElPGPUserAttrSubpacket result = null;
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

            public final TElPGPUserAttrSubpacket invoke()
            {
                TElPGPUserAttrSubpacket result = null;
                Object[] fpcArgs = new Object[0];
                Object[] tempFpcArgs = fpcArgs;
                result = (TElPGPUserAttrSubpacket)invokeObjectFunc(fpcArgs);
                return result;
            }
        }
        
        CreateProcVar pv = new CreateProcVar();
        result = null;
        // The procedure variable is bound to create__fpcvirtualclassmethod__ looked up on cls and
        // invoked with no arguments. The static version shown here always builds a plain base
        // instance.
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class }).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    public static TElPGPUserAttrSubpacket create__fpcvirtualclassmethod__(Class<? extends TElPGPUserAttrSubpacket> cls)
    {
        TElPGPUserAttrSubpacket result = null;
        result = new TElPGPUserAttrSubpacket();
        return result;
    }
}
