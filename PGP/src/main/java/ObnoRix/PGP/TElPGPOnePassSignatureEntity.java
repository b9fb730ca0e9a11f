/*
 * Holds the fields of a fixed 13-byte packet body: version, signature class, hash algorithm,
 * public key algorithm, 8-byte key ID and a nested flag. bodyLoaded unpacks these from the base
 * FBuffer, and beforeSave packs them into FInternalBuffer in the same byte order. Setter changes
 * therefore reach output only through beforeSave. The constructor sets packet type 4, which is the
 * only type isValidType accepts, and defaults the nested flag to 1.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

@SuppressWarnings({"WeakerAccess", "UnusedAssignment"})
public class TElPGPOnePassSignatureEntity extends TElPGPEntity {
    protected byte FVersion;
    protected byte FSignatureClass;
    // Stored as an int but written as a single byte, so only the low 8 bits survive a save; for
    // example 0x108 is written as 0x08.
    protected int FHashAlgorithm;
    protected int FPublicKeyAlgorithm;
    // Always 8 bytes; setKeyID and assign copy into this array rather than replacing it.
    protected byte[] FKeyID = new byte[8];
    protected byte FNested;

    @Override
    protected boolean isValidType(byte PacketType) {
        boolean Result;
        // Accepts only type 4, the same value the constructor places in FPacketType.
        Result = ((PacketType & 0xff) == 4);
        return Result;
    }

    @Override
    protected void bodyLoaded() {
        int Size;


        Size = super.FBuffer != null ? super.FBuffer.length : 0;
        // 13 bytes are four one-byte fields, the 8-byte key ID and one nested byte. A shorter body
        // throws before any field changes, and bytes past index 12 are ignored.
        if (Size < 13) {
            throw new EElPGPInvalidPacketException("Invalid PGP packet");
        }


        FVersion = (byte) (super.FBuffer[0] & 0xff);
        FSignatureClass = (byte) (super.FBuffer[1] & 0xff);
        // The mask keeps the algorithm values unsigned, in the range 0..255, rather than
        // sign-extending bytes above 127.
        FHashAlgorithm = super.FBuffer[2] & 0xff;
        FPublicKeyAlgorithm = super.FBuffer[3] & 0xff;

        
        // The key ID occupies body bytes 4 through 11.
        SBUtils.sbMove(super.FBuffer, 4, FKeyID, 0, 8);
        FNested = (byte) (super.FBuffer[12] & 0xff);
    }

    @Override
    protected void beforeSave() {

        byte[][] BufferRef = new byte[][] {super.FInternalBuffer};
        // The internal buffer is resized to exactly 13 bytes on every save, whatever it held
        // before.
        SBUtils.setLength(BufferRef,13);
        super.FInternalBuffer = BufferRef[0];

        super.FInternalBuffer[0] = (byte) (FVersion & 0xff);
        super.FInternalBuffer[1] = (byte) (FSignatureClass & 0xff);
        // The cast keeps only the low 8 bits of each algorithm int.
        super.FInternalBuffer[2] = (byte) (FHashAlgorithm);
        super.FInternalBuffer[3] = (byte) (FPublicKeyAlgorithm);
        
        SBUtils.sbMove(FKeyID,0,super.FInternalBuffer,4,8);

        // The nested byte is written from FNested.
        super.FInternalBuffer[12] = (byte) (FNested & 0xff);
    }

    public TElPGPOnePassSignatureEntity() {
        super.FPacketType = 4;
        // The nested value 1 applies until a load or setNested replaces it.
        FNested = 1;
    }

    @Override
    public void Destroy() {

        // No state of its own needs releasing here; FKeyID is a plain array.
        super.Destroy();
    }

    @Override
    public void assign(TObject Source) {
        // The base copy runs first, so a source of the wrong type has already gone through
        // super.assign when the exception is thrown.
        super.assign(Source);

        if (!(Source instanceof TElPGPOnePassSignatureEntity)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FVersion = (byte) (((TElPGPOnePassSignatureEntity) Source).FVersion & 0xff);
        FSignatureClass = (byte) (((TElPGPOnePassSignatureEntity) Source).FSignatureClass & 0xff);
        FHashAlgorithm = ((TElPGPOnePassSignatureEntity) Source).FHashAlgorithm;
        FPublicKeyAlgorithm = ((TElPGPOnePassSignatureEntity) Source).FPublicKeyAlgorithm;
        FNested = (byte) (((TElPGPOnePassSignatureEntity) Source).FNested & 0xff);
        // The raw loaded body is copied as well, resizing FBuffer to the source length; a null
        // source buffer gives length 0 and moves nothing.
        byte[] SourceBuffer = ((TElPGPOnePassSignatureEntity) Source).FBuffer;
        byte[][] BufferRef = new byte[][] {super.FBuffer};
        SBUtils.setLength(BufferRef, SourceBuffer != null ? SourceBuffer.length : 0);
        super.FBuffer = BufferRef[0];
        SBUtils.sbMove(SourceBuffer, 0, super.FBuffer, 0, super.FBuffer != null ? super.FBuffer.length : 0);
        // The key ID is copied into this instance's own array, so the two instances do not share
        // it.
        SBUtils.sbMove(((TElPGPOnePassSignatureEntity) Source).FKeyID, 0, FKeyID, 0, 8);
    }

    @Override
    public void assignTo(TObject Dest) {
        if (Dest instanceof TElPGPOnePassSignatureEntity) {
            ((TElPGPOnePassSignatureEntity) Dest).assign(this);
        } else {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
    }

    public byte getSignatureClass() {
        byte Result;
        Result = (byte) (FSignatureClass & 0xff);
        return Result;
    }

    public void setSignatureClass(byte Value) {
        FSignatureClass = (byte) (Value & 0xff);
    }

    public int getHashAlgorithm() {
        int Result;
        Result = FHashAlgorithm;
        return Result;
    }

    public void setHashAlgorithm(int Value) {
        FHashAlgorithm = Value;
    }

    public int getPublicKeyAlgorithm() {
        int Result;
        Result = FPublicKeyAlgorithm;
        return Result;
    }

    public void setPublicKeyAlgorithm(int Value) {
        FPublicKeyAlgorithm = Value;
    }

    public byte[] getKeyID() {
        // Returns a fresh 8-byte array, so changes to the result do not reach FKeyID.
        byte[] Result = new byte[8];
        system.fpc_copy_shallow_array(FKeyID, Result, -1, -1);
        return Result;
    }

    public void setKeyID(byte[] Value) {
        // Copies Value into the existing FKeyID array, so the field keeps the same array object.
        system.fpc_copy_shallow_array(Value, FKeyID, -1, -1);
    }

    public byte getVersion() {
        byte Result;
        Result = (byte) (FVersion & 0xff);
        return Result;
    }

    public void setVersion(byte Value) {
        FVersion = (byte) (Value & 0xff);
    }

    public byte getNested() {
        byte Result;
        Result = (byte) (FNested & 0xff);
        return Result;
    }

    public void setNested(byte Value) {
        FNested = (byte) (Value & 0xff);
    }

    // AClass is not consulted; this always builds a plain instance with the constructor defaults.
    public static TElPGPOnePassSignatureEntity create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPOnePassSignatureEntity Result;
        Result = new TElPGPOnePassSignatureEntity();
        return Result;
    }

    // Dispatches to the virtual class constructor of the given class
    public static TElPGPOnePassSignatureEntity create(Class AClass) {
        // A proc-var bound to the named static method on AClass is built, deep-copied into ProcVar
        // and then invoked, and the result comes back as this type.
        CreateProcVar ProcVar = new CreateProcVar();
        TElPGPOnePassSignatureEntity Result;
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

        public final TElPGPOnePassSignatureEntity invoke() {
            TElPGPOnePassSignatureEntity Result;
            Object[] Args = new Object[0];
            Result = (TElPGPOnePassSignatureEntity) invokeObjectFunc(Args);
            return Result;
        }
    }
}
