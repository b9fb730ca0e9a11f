/*
 * Base type for signature subpackets, holding the hashed flag, the critical flag and the length
 * type, which assign copies between instances. In this class the packet type is 0, loadFromBuffer
 * reads nothing and saveToBuffer reports a size of 0. getSubpacketType makes the package-private
 * getPacketType public, and create resolves a factory by name on the class given.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPSignatureSubpacket extends TObject 
{
    boolean FHashed;
    boolean FCritical;
    /**
     * Set to 0 by the constructor and copied by assign; nothing else in this class reads it.
     */
    int FLengthType;

    byte getPacketType() {
        byte result = 0;
        result = 0;
        return result;
    }

    protected void loadFromBuffer(byte[] Buffer,int Size) {
    }

    /**
     * Both parameters are one-element arrays used as out values. This version sets the size to 0
     * and leaves the buffer untouched.
     */
    protected void saveToBuffer(byte[][] Buffer,int[] Size) {
        Size[0] = 0;
    }

    /**
     * New subpackets default to hashed and not critical.
     */
    public TElPGPSignatureSubpacket() {
        super();
        FHashed = true;
        FCritical = false;
        FLengthType = 0;
    }

    @Override
    public void Destroy() {
        /* inherited */ super.Destroy();
    }

    /**
     * Copies only the three flags. A Source that is not a subpacket raises
     * EElPGPInvalidTypeCastException.
     */
    public void assign(TObject Source) {
        if (!(Source instanceof TElPGPSignatureSubpacket)) {
            throw new ObnoRix.PGP.EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FHashed = ((TElPGPSignatureSubpacket)Source).FHashed;
        FCritical = ((TElPGPSignatureSubpacket)Source).FCritical;
        FLengthType = ((TElPGPSignatureSubpacket)Source).FLengthType;
    }

    public void assignTo(TObject Dest) {
        if (!(Dest instanceof TElPGPSignatureSubpacket)) {
            throw new ObnoRix.PGP.EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPSignatureSubpacket)Dest).assign(this);
    }

    public boolean getHashed() {
        boolean result = false;
        result = FHashed;
        return result;
    }

    public void setHashed(boolean value) {
        FHashed = value;
    }

    public boolean getCritical() {
        boolean result = false;
        result = FCritical;
        return result;
    }

    public void setCritical(boolean value) {
        FCritical = value;
    }
    
    public byte getSubpacketType() {
        byte result = 0;
        result = (byte) (getPacketType() & 0xFF);
        return result;
    }

    public static TElPGPSignatureSubpacket create__fpcvirtualclassmethod__(Class<? extends TElPGPSignatureSubpacket> c)
    {
        return new TElPGPSignatureSubpacket();
    }

    /**
     * Looks up create__fpcvirtualclassmethod__ on c through a FpcBaseProcVarType, deep-copies the
     * bound call into pv and invokes it with no arguments.
     */
    public static TElPGPSignatureSubpacket create(Class<? extends TElPGPSignatureSubpacket> c)
    {
        CreateProcVar pv = new CreateProcVar();
        TElPGPSignatureSubpacket result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
            super(meth);
        }

        public CreateProcVar() {
        }

        public final TElPGPSignatureSubpacket invoke() {
            Object[] args = new Object[0];
            return (TElPGPSignatureSubpacket) invokeObjectFunc(args);
        }
    }
}
