/*
 * Holds a file name as raw bytes together with a version byte and a CRC-32 of those bytes. It
 * converts them to and from a body laid out as 1 version byte, 4 CRC bytes, then the name bytes.
 * setFileName recomputes the CRC from the new name. loadFromBuffer keeps the CRC read from the
 * buffer and records, in the flag read by getCRC32Valid, whether it matches the CRC of the name
 * bytes read. getBodySize gives the space check in saveToBuffer.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public class TElZipEntityUTF8FileNameExtension extends TElZipEntityExtension {

    protected int FVersion;
    /**
     * Either the CRC read by loadFromBuffer or the one computed by setFileName; setCRC32
     * overwrites it without touching the validity flag.
     */
    protected int FCRC32;
    protected byte[] FFileName;
    /**
     * Starts true and is changed only by loadFromBuffer or setCRC32Valid.
     */
    protected boolean FCRC32Valid;

    public int getBodySize() {
        int result = 0;
        // 5 header bytes (version plus CRC) before the name; for example, a 10-byte name gives 15.
        result = (FFileName != null ? FFileName.length : 0) + 5;  
        return result;
    }

    public final void setFileName(byte[] Value) {
        int CRCConst = 0;
        FFileName = SBUtils.cloneArray((Value));
        CRCConst = 0xFFFFFFFF;
        // The CRC is seeded with all ones and the result is xored with all ones; a null name
        // counts as length 0.
        FCRC32 = CRCConst ^ SBCRC.crc32(Value, Value != null ? Value.length : 0, CRCConst);  
    }

    public TElZipEntityUTF8FileNameExtension() {
        super();
        FExtensionType = 28789;
        FVersion = 1;
        FCRC32 = 0;
        FFileName = SBUtils.emptyArray();
        // A new instance has an empty name, a CRC field of 0 and counts as valid.
        FCRC32Valid = true;
    }

    public void Destroy() {
        byte[][] fileNameBox = new byte[1][];
        // The one-element array lets releaseArray replace the array, and the result is written
        // back to the field.
        system.fpc_initialize_array_dynarr(fileNameBox, 0);
        byte[][] fileNameRef = fileNameBox;
        fileNameRef[0] = FFileName;
        SBUtils.releaseArray(fileNameRef);
        FFileName = fileNameRef[0];
        super.Destroy();
    }

    public void assign(TElZipEntityExtension Source) {
        super.assign(Source);
        if (!(Source instanceof TElZipEntityUTF8FileNameExtension)) {
            throw new EElZipError("Invalid type cast");
        }
        // Version, CRC and a clone of the name are copied, but FCRC32Valid keeps this object's
        // value.
        FVersion = ((TElZipEntityUTF8FileNameExtension) (Source)).getVersion();
        FCRC32 = ((TElZipEntityUTF8FileNameExtension) (Source)).getCRC32();
        FFileName = SBUtils.cloneArray(((TElZipEntityUTF8FileNameExtension) (Source)).getFileName());
    }

    public void loadFromBuffer(byte[] Buffer, int Index, int Size) {
        int CurrCRC32 = 0;
        int CRCConst = 0;
        // Any body under 5 bytes is rejected; exactly 5 yields an empty name.
        if (Size < 5) {
            throw new EElZipError("Extensions parsing error");
        }
        // The version byte is read unsigned, so it ranges from 0 to 255.
        FVersion = Buffer[Index] & 0xff;
        Index++;
        Size--;
        FCRC32 = SBZipUtils.bufferToUINT32(Buffer, Index);
        Index = Index + 4;
        Size = Size - 4;
        byte[][] fileNameBox = new byte[1][];
        system.fpc_initialize_array_dynarr(fileNameBox, 0);
        byte[][] fileNameRef = fileNameBox;
        fileNameRef[0] = FFileName;
        // Whatever follows the header is the name; for example, Size 12 gives a 7-byte name.
        SBUtils.setLength(fileNameRef, Size);
        FFileName = fileNameRef[0];
        SBUtils.sbMove(Buffer, Index, FFileName, 0, Size);
        CRCConst = 0xFFFFFFFF;
        CurrCRC32 = CRCConst ^ SBCRC.crc32(FFileName, FFileName != null ? FFileName.length : 0, CRCConst);  
        // A CRC mismatch does not throw; it only clears the flag for callers to check.
        FCRC32Valid = (CurrCRC32 == FCRC32);
    }

    public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size) {
        boolean result = false;
        // Size[0] is in and out: the space available at Index, and on return the body size, both
        // on success and on failure, so a caller can retry with that size.
        if (getBodySize() <= Size[0]) {
            Buffer[0][Index] = (byte) (FVersion & 0xff);
            byte[][] crcBox = new byte[1][];
            system.fpc_initialize_array_dynarr(crcBox, 0);
            byte[][] crcRef = crcBox;
            crcRef[0] = Buffer[0];
            SBZipUtils.uint32ToBuffer(crcRef, Index + 1, FCRC32);
            Buffer[0] = crcRef[0];
            // The name goes right after the 1-byte version and the 4-byte CRC.
            SBUtils.sbMove(FFileName, 0, Buffer[0], Index + 5, FFileName != null ? FFileName.length : 0);
            result = true;
            Size[0] = getBodySize();
        } else {
            result = false;
            Size[0] = getBodySize();
        }
        return result;
    }

    public int getVersion() {
        int result = 0;
        result = FVersion;
        return result;
    }

    public int getCRC32() {
        int result = 0;
        result = FCRC32;
        return result;
    }

    public void setCRC32(int value) {
        FCRC32 = value;
    }

    public boolean getCRC32Valid() {
        boolean result = false;
        result = FCRC32Valid;
        return result;
    }

    public void setCRC32Valid(boolean value) {
        FCRC32Valid = value;
    }

    public byte[] getFileName() {
        byte[] result = new byte[0];
        // Returns the stored array itself, not a clone.
        result = FFileName;
        return result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
