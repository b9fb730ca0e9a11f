/*
 * Models the signature subpacket with type code 4, whose body is a single flag telling whether a
 * certification may be exported. loadFromBuffer parses the one-byte body into FExportable, and
 * saveToBuffer writes it back. saveToBuffer uses a size-query step: when it gets an empty buffer,
 * it only reports the length it needs. assign and assignTo copy the flag between instances of this
 * class. create builds instances by name through the procedure-variable helper CreateProcVar.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPExportableCertificationSignatureSubpacket extends TElPGPSignatureSubpacket
{
    boolean FExportable;
    
    @Override
    byte getPacketType()
    {
    	short result = 0;
        // Returns 4, the type code under which this subpacket is written.
        result = 4;
        return (byte)result;
    }
    
    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        // The body must be exactly one byte; any other length, 0 included, raises
        // EElPGPInvalidSignatureSubpacketException.
        if (Size == 1)
        {
            // Only a zero byte means not exportable; any other value, such as 0x01 or 0xFF, sets
            // FExportable to true.
            if ((Buffer[0] & 0xff) == 0)
                FExportable = false;
            else
                FExportable = true;
        }
        else
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
    }
    
    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size)
    {
        // When the caller passes no buffer or offers less than one byte of room, nothing is
        // written and Size[0] only reports the one byte needed, so a caller can query, allocate
        // and call again.
        if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < 1)
            Size[0] = 1;
        else
        {
            if (!FExportable)
                Buffer[0][0] = 0;
            else
                Buffer[0][0] = 1;
            Size[0] = 1;
        }
    }
    
    @Override
    public void assign(TObject source)
    {
        // The base fields are copied before the type check, so a source of another class raises
        // EElPGPInvalidTypeCastException only after super.assign has run.
        super.assign(source);
        if (!(source instanceof TElPGPExportableCertificationSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        FExportable = ((TElPGPExportableCertificationSignatureSubpacket)source).FExportable;
    }
    
    @Override
    public void assignTo(TObject dest)
    {
        // Copying is handed to dest.assign, so the base fields and FExportable move the same way
        // as in assign.
        if (!(dest instanceof TElPGPExportableCertificationSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        ((TElPGPExportableCertificationSignatureSubpacket)dest).assign(this);
    }
    
    public boolean getExportable()
    {
    	boolean result = false;
        result = FExportable;
        return result;
    }
    
    public void setExportable(boolean value)
    {
        FExportable = value;
    }
    
    public static TElPGPExportableCertificationSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
    {
        TElPGPExportableCertificationSignatureSubpacket result = null;
        // The class argument is not read; an instance of this exact class is returned.
        result = new TElPGPExportableCertificationSignatureSubpacket();
        return result;
    }
    
    public static TElPGPExportableCertificationSignatureSubpacket create(Class c)
    {
        // Virtual class constructor: the class's create__fpcvirtualclassmethod__ is looked up by name
        CreateProcVar procVar = new CreateProcVar();
        TElPGPExportableCertificationSignatureSubpacket result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        // invoke calls the bound method with an empty argument array and casts what it returns to
        // this class.
        result = procVar.invoke();
        return result;
    }
    
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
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
        }
        
        public final TElPGPExportableCertificationSignatureSubpacket invoke()
        {
            TElPGPExportableCertificationSignatureSubpacket result = null;
            Object[] args = new Object[0];
            result = (TElPGPExportableCertificationSignatureSubpacket)invokeObjectFunc(args);
            return result;
        }
    }
    
}
