/*
 * Models the signature subpacket with type code 30, a features field in which only the first byte
 * is interpreted, and only the value 1 sets FModificationDetection. loadFromBuffer reads that flag
 * and remembers the body length in FOctets. saveToBuffer writes a body of that same length back,
 * with the same size-query step in which an empty buffer only gets the needed length reported.
 * assign and assignTo copy both fields between instances, and create builds instances through the
 * procedure-variable helper CreateProcVar.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPFeaturesSignatureSubpacket extends TElPGPSignatureSubpacket
{
    boolean FModificationDetection;
    /**
     * Length of the body that saveToBuffer writes; it starts at 1 and is replaced by the length
     * read in loadFromBuffer.
     */
    int FOctets = 1;
    
    @Override
    byte getPacketType()
    {
    	short result = 0;
        result = 30;
        return (byte)result;
    }
    
    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size)
    {
        // An empty body raises EElPGPInvalidSignatureSubpacketException; any length of one or more
        // is accepted.
        if (Size >= 1)
        {
        	// Only a first byte equal to 1 sets the flag; a byte such as 0x03, with further bits
        	// set, gives false.
        	if ((Buffer[0] & 0xff) != 1)
                FModificationDetection = false;
            else
                FModificationDetection = true;
            // Keeping the read length lets a subpacket saved after loading keep its size, so a
            // 3-byte body is written back as 3 bytes.
            FOctets = Size;
        }
        else
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
    }
    
    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size)
    {
    	short B1 = 0;
    	int Index = 0;
        // With no buffer, or with less room in Size[0] than FOctets, nothing is written and only
        // the needed length is reported.
        if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || FOctets > Size[0])
            Size[0] = FOctets;
        else
        {
        	if (!FModificationDetection)
                B1 = 0;
            else
                B1 = 1;
            // The flag becomes the first byte and every following byte up to FOctets is zeroed, so
            // other feature bits read earlier are not kept: a loaded body 01 05 00 is saved as 01
            // 00 00.
            Buffer[0][0] = (byte)B1;
            {
            	int _stop_ = FOctets - 1;
                Index = 1;
                // The zero fill runs only when FOctets is at least 2; a one-byte body is just the
                // flag.
                if (Index <= _stop_)
                {
                    do
                        Buffer[0][Index] = 0;
                    while (!(Index++ == _stop_)); 
                }
            }
            Size[0] = FOctets;
        }
    }
    
    @Override
    public void assign(TObject source)
    {
        super.assign(source);
        if (!(source instanceof TElPGPFeaturesSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        FModificationDetection = ((TElPGPFeaturesSignatureSubpacket)source).FModificationDetection;
        // FOctets is copied too, so the target writes the same body length as the source.
        FOctets = ((TElPGPFeaturesSignatureSubpacket)source).FOctets;
    }
    
    @Override
    public void assignTo(TObject dest)
    {
        if (!(dest instanceof TElPGPFeaturesSignatureSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        ((TElPGPFeaturesSignatureSubpacket)dest).assign(this);
    }
    
    public boolean getModificationDetection()
    {
    	boolean result = false;
        result = FModificationDetection;
        return result;
    }
    
    public void setModificationDetection(boolean value)
    {
        FModificationDetection = value;
    }
    
    public static TElPGPFeaturesSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
    {
        TElPGPFeaturesSignatureSubpacket result = null;
        // The class argument is not read; an instance of this exact class is returned.
        result = new TElPGPFeaturesSignatureSubpacket();
        return result;
    }
    
    public static TElPGPFeaturesSignatureSubpacket create(Class c)
    {
        // Virtual class constructor: the class's create__fpcvirtualclassmethod__ is looked up by name
        CreateProcVar procVar = new CreateProcVar();
        TElPGPFeaturesSignatureSubpacket result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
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
        
        public final TElPGPFeaturesSignatureSubpacket invoke()
        {
            TElPGPFeaturesSignatureSubpacket result = null;
            Object[] args = new Object[0];
            // The bound method is called with an empty argument array and its result is cast to
            // this class.
            result = (TElPGPFeaturesSignatureSubpacket)invokeObjectFunc(args);
            return result;
        }
    }
    
}
