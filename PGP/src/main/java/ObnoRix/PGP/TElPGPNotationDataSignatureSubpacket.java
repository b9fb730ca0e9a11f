/*
 * Reads and writes a signature subpacket that carries a name/value string pair plus a
 * human-readable flag. loadFromBuffer parses an 8-byte header followed by the UTF-8 name and then
 * the value: the header holds a flag byte, three zero bytes and two big-endian 16-bit lengths.
 * saveToBuffer writes that same layout back from the three fields. saveToBuffer works in two
 * passes: given an empty or too small buffer it only reports the needed size, and given enough
 * room it writes the body. assign and assignTo copy state only between instances of this class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

@SuppressWarnings({"unused", "ForLoopReplaceableByForEach", "SameParameterValue", "UnusedAssignment"})
public class TElPGPNotationDataSignatureSubpacket extends TElPGPSignatureSubpacket {
    // Taken from the top bit of the first body byte and written back as 0x80 or 0.
    boolean FHumanReadable;
    // Name and value are kept as Java strings and converted to UTF-8 only when saving, so their
    // encoded byte lengths can differ from length().
    String FName = "";
    String FValue = "";

    @Override
    byte getPacketType() {
        byte Result;
        // A fixed code of 20, the same for every instance and not read from any buffer.
        Result = 20;
        return Result;
    }

    @Override
    protected void loadFromBuffer(byte[] Buffer, int Size) {
        byte[] TmpBuf = new byte[0];

        int NameLen;

        int ValueLen;
        // The 8-byte header is mandatory, so even an empty name and value need Size 8.
        if (Size < 8) {
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
        }
        // Only bit 0x80 of byte 0 is tested; the other seven bits are accepted but not kept, so a
        // later save writes them as zero.
        if (((Buffer[0] & 0xff) & 128) != 128) 
        {
            FHumanReadable = false;
        }
        else {
            FHumanReadable = true;
        }
        
        // The three flag bytes after the first one must be zero
        if (((Buffer[3] & 0xff) | (Buffer[2] & 0xff) | (Buffer[1] & 0xff)) != 0) {
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
        }
        // Big-endian 16-bit lengths, so each lies in 0..65535; for example bytes 00 03 give
        // NameLen 3.
        NameLen = (Buffer[4] & 0xff) << 8 | (Buffer[5] & 0xff);
        ValueLen = (Buffer[6] & 0xff) << 8 | (Buffer[7] & 0xff);
        // Both lengths are checked together against Size. For example, Size 20 with NameLen 5 and
        // ValueLen 7 needs exactly 20 and passes, while ValueLen 8 would need 21 and throws. Bytes
        // past the value are ignored, and Buffer itself must hold at least Size bytes.
        if (NameLen + ValueLen + 8 > Size) {
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
        }
        
        // setLength works through a one-element holder so it can replace the array, which is why
        // TmpBuf is re-read from the holder after each call.
        byte[][] TmpRef = new byte[][] {TmpBuf};
        SBUtils.setLength(TmpRef, NameLen);
        TmpBuf = TmpRef[0];
       
        // The name occupies bytes 8 through 8+NameLen-1.
        SBUtils.sbMove(Buffer,8,TmpBuf,0,NameLen);
        FName = SBStrUtils.utf8ToStr(TmpBuf);

        TmpRef[0] = TmpBuf;
        SBUtils.setLength(TmpRef, ValueLen);
        TmpBuf = TmpRef[0];
        
        // The value starts directly after the name, at offset NameLen + 8.
        SBUtils.sbMove(Buffer,NameLen + 8,TmpBuf,0,ValueLen);
        FValue = SBStrUtils.utf8ToStr(TmpBuf);

        TmpRef[0] = TmpBuf;
        SBUtils.releaseArray(TmpRef);
        TmpBuf = TmpRef[0];
    }

    @Override
    protected void saveToBuffer(byte[][] Buffer, int[] Size) {

        {
            byte[] TmpBuf = new byte[0];
        int NameLen;
        int ValueLen;
        int NeedSize;

        try {
            // Lengths are byte counts of the UTF-8 encoding, not character counts, so a
            // one-character name such as "é" gives NameLen 2.
            TmpBuf = SBStrUtils.strToUTF8(FName);
            {
                NameLen = TmpBuf != null ? TmpBuf.length : 0;
            }

            TmpBuf = SBStrUtils.strToUTF8(FValue);
            {
                ValueLen = TmpBuf != null ? TmpBuf.length : 0;
            }

            // For example, name "ab" and value "xyz" give NeedSize 2 + 3 + 8 = 13.
            NeedSize = NameLen + ValueLen + 8;
            // Only report the required size when no (large enough) buffer was given
            if ((Buffer[0] != null ? Buffer[0].length : 0) == 0 || Size[0] < NeedSize) {
                // Size[0] is in/out: it holds the capacity on entry and the needed or written byte
                // count on exit. The check uses Size[0] rather than Buffer[0].length, so the array
                // must really be at least Size[0] long.
                Size[0] = NeedSize;
                return;
            }
            // Lengths above 65535 cannot fit the two-byte length fields written below, so the
            // writing pass rejects them.
            if (NameLen > 65535) {
                throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
            }
            if (ValueLen > 65535) {
                throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
            }
            if (!FHumanReadable) {
                Buffer[0][0] = 0;
            } else {
                // -0x80 is the byte 0x80, which sets the top bit that loadFromBuffer reads back as
                // human-readable.
                Buffer[0][0] = -0x80;
            }

            Buffer[0][1] = 0;
            Buffer[0][2] = 0;
            Buffer[0][3] = 0;
            // Each length is written high byte then low byte, the inverse of the parsing in
            // loadFromBuffer; for example NameLen 300 is written as 01 2C.
            Buffer[0][4] = (byte) ((NameLen >>> 8) & 255);
            Buffer[0][5] = (byte) ((NameLen & 255) & 255);
            Buffer[0][6] = (byte) ((ValueLen >>> 8) & 255);
            Buffer[0][7] = (byte) ((ValueLen & 255) & 255);
            
            TmpBuf = SBStrUtils.strToUTF8(FName);
            // The strings are encoded a second time here, and the copy uses the byte lengths
            // measured above.
            SBUtils.sbMove(TmpBuf,0,Buffer[0],8,NameLen);
            
            TmpBuf = SBStrUtils.strToUTF8(FValue);
            SBUtils.sbMove(TmpBuf,0,Buffer[0],NameLen + 8,ValueLen);
            // Reports the number of bytes actually written, which equals NeedSize.
            Size[0] = NeedSize;
        } finally {
            byte[][] TmpRef = new byte[][] {TmpBuf};
            SBUtils.releaseArray(TmpRef);
            TmpBuf = TmpRef[0];
        }
    }
    }

    @Override
    public void Destroy() {
        // Each string is released through a holder, and the field takes back whatever the holder
        // then contains, all before the base teardown runs.
        String[] StrRef = new String[] {FName};
        SBUtils.releaseString(StrRef);
        FName = StrRef[0];
        StrRef = new String[] {FValue};
        SBUtils.releaseString(StrRef);
        FValue = StrRef[0];
        super.Destroy();
    }

    @Override
    public void assign(TObject Source) {
        // The base copy runs before the type check, so a source of another type has already gone
        // through super.assign when the exception is thrown.
        super.assign(Source);

        if (!(Source instanceof TElPGPNotationDataSignatureSubpacket)) {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FHumanReadable = ((TElPGPNotationDataSignatureSubpacket) Source).FHumanReadable;
        FName = SBStrUtils.copy(((TElPGPNotationDataSignatureSubpacket) Source).FName);
        FValue = SBStrUtils.copy(((TElPGPNotationDataSignatureSubpacket) Source).FValue);
    }

    @Override
    public void assignTo(TObject Dest) {
        // assignTo reverses the direction by calling Dest.assign(this), so the copy rules exist
        // only in assign.
        if (Dest instanceof TElPGPNotationDataSignatureSubpacket) {
            ((TElPGPNotationDataSignatureSubpacket) Dest).assign(this);
        } else {
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        }
    }

    public boolean getHumanReadable() {
        boolean Result;
        Result = FHumanReadable;
        return Result;
    }

    public void setHumanReadable(boolean Value) {
        FHumanReadable = Value;
    }

    public String getName() {
        String Result;
        Result = FName;
        return Result;
    }

    public void setName(String Value) {
        FName = Value;
    }

    public String getValue() {
        String Result;
        Result = FValue;
        return Result;
    }

    public void setValue(String Value) {
        FValue = Value;
    }

    // AClass is not consulted; this always builds a plain instance of this class.
    public static TElPGPNotationDataSignatureSubpacket create__fpcvirtualclassmethod__(Class AClass) {
        TElPGPNotationDataSignatureSubpacket Result;
        Result = new TElPGPNotationDataSignatureSubpacket();
        return Result;
    }

    // Dispatches to the virtual class constructor of the given class
    public static TElPGPNotationDataSignatureSubpacket create(Class AClass) {
        // A proc-var bound to the named static method on AClass is built, deep-copied into ProcVar
        // and then invoked, and the result comes back already cast to this type.
        CreateProcVar ProcVar = new CreateProcVar();
        TElPGPNotationDataSignatureSubpacket Result;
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

        public final TElPGPNotationDataSignatureSubpacket invoke() {
            TElPGPNotationDataSignatureSubpacket Result;
            Object[] Args = new Object[0];
            // Calls the bound function with no arguments and casts whatever object it returns to
            // this class.
            Result = (TElPGPNotationDataSignatureSubpacket) invokeObjectFunc(Args);
            return Result;
        }
    }
}
