/*
 * Carries a single UTF-8 string as the whole subpacket body, with no header or length field.
 * loadFromBuffer decodes the entire given array into FURL. saveToBuffer first reports the needed
 * byte count when the buffer is empty or too small, and copies FURL's UTF-8 bytes once it is given
 * enough room. assign and assignTo copy the string only between instances of this class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

@SuppressWarnings({"WeakerAccess", "UnusedAssignment"})
public class TElPGPPolicyURLSignatureSubpacket extends TElPGPSignatureSubpacket {
    String FURL = "";

    @Override
    byte getPacketType() {
        byte Result;
        // A fixed code of 26, the same for every instance.
        Result = 26;
        return Result;
    }

    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size) {
        // The whole Buffer array is decoded and Size is not consulted, so the array must hold
        // exactly the body bytes.
        FURL = SBStrUtils.utf8ToStr(Buffer);
    }

    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size) {
        byte[] URLBuf = new byte[0];

        int URLSize;
        try {
            
            URLBuf = SBStrUtils.strToUTF8(FURL);
            {
                // A byte count of the UTF-8 form; for example "abc" gives 3, so Size[0] must be at
                // least 3 for a write.
                URLSize = URLBuf != null ? URLBuf.length : 0;
            }
            // Only report the required size when no (large enough) buffer was given
            if ((Buffer[0] != null ? Buffer[0].length : 0) == 0 || Size[0] < URLSize) {
                // Size[0] is in/out: it holds the capacity on entry and the needed or written byte
                // count on exit.
                Size[0] = URLSize;
                return;
            }
            
            // With no header, the body starts at offset 0 and is exactly the encoded string.
            SBUtils.sbMove(URLBuf,0,Buffer[0],0,URLSize);
            Size[0] = URLSize;
        } finally {
            URLBuf = new byte[0];
        }
    }

    @Override
    public void Destroy() {
        // The string is released through a holder, and the field takes back what the holder then
        // contains, before the base teardown.
        String[] StrRef = new String[] {FURL};
        SBUtils.releaseString(StrRef);
        FURL = StrRef[0];
        super.Destroy();
    }

    @Override
    public void assign(TObject Source) {
        // The base copy runs before the type check, so a source of another type has already
        // reached super.assign when this throws.
        super.assign(Source);

        if (!(Source instanceof TElPGPPolicyURLSignatureSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FURL = SBStrUtils.copy(((TElPGPPolicyURLSignatureSubpacket) Source).FURL);
    }

    @Override
    public void assignTo(TObject Dest) {
        // assignTo calls Dest.assign(this), so the copy logic exists only in assign.
        if (Dest instanceof TElPGPPolicyURLSignatureSubpacket) {
            ((TElPGPPolicyURLSignatureSubpacket) Dest).assign(this);
        } else {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
    }

    public String getURL() {
        String Result;
        Result = FURL;
        return Result;
    }

    public void setURL(String Value) {
        FURL = Value;
    }

    // AClass is not consulted; this always builds a plain instance of this class.
    public static TElPGPPolicyURLSignatureSubpacket create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPPolicyURLSignatureSubpacket Result;
        Result = new TElPGPPolicyURLSignatureSubpacket();
        return Result;
    }

    // Dispatches to the virtual class constructor of the given class
    public static TElPGPPolicyURLSignatureSubpacket create(Class AClass) {
        // A proc-var bound to the named static method on AClass is built, deep-copied into ProcVar
        // and then invoked, and the result comes back cast to this type.
        CreateProcVar ProcVar = new CreateProcVar();
        TElPGPPolicyURLSignatureSubpacket Result;
        Class[] ArgTypes = new Class[1];
        ArgTypes[0] = Class.class;
        new CreateProcVar(AClass, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(ProcVar);
        Result = ProcVar.invoke();
        return Result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object Inst, String MethodName, Class[] ArgTypes) {
            super(Inst, MethodName, ArgTypes);
        }

        public CreateProcVar(TMethod Meth) {
            super(Meth);
        }

        public CreateProcVar() {}

        public final TElPGPPolicyURLSignatureSubpacket invoke() {
            TElPGPPolicyURLSignatureSubpacket Result;
            Object[] Args = new Object[0];
            Result = (TElPGPPolicyURLSignatureSubpacket) invokeObjectFunc(Args);
            return Result;
        }
    }
}
