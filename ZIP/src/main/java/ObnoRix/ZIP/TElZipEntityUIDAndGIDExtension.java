/*
 * Holds a version byte, a UID and a GID, and converts them to and from an extension body. Each ID
 * is stored as a size byte followed by that many little-endian bytes. Reading accepts 0 to 4 bytes
 * per ID and only version 1. Writing always uses 4 bytes per ID, giving a fixed 11-byte body.
 */
package ObnoRix.ZIP;

import org.freepascal.rtl.system;

public class TElZipEntityUIDAndGIDExtension extends TElZipEntityExtension {

    protected byte FVersion;
    protected int FUID;
    protected int FGID;

    public int getBodySize() {
        int result = 0;
        // 1 version byte plus, for each of UID and GID, 1 size byte and 4 value bytes.
        result = 11; 
        return result;
    }

    public TElZipEntityUIDAndGIDExtension() {
        super();
        FExtensionType = SBZipUtils.ZIP_EXTENSION_UID_GID;
        FVersion = 1;
        FUID = 0;
        FGID = 0;
    }

    public void assign(TElZipEntityExtension Source) {
        super.assign(Source);
        if (!(Source instanceof TElZipEntityUIDAndGIDExtension)) {
            throw new EElZipError("Invalid type cast");
        }
        FVersion = ((TElZipEntityUIDAndGIDExtension) (Source)).FVersion;
        FUID = ((TElZipEntityUIDAndGIDExtension) (Source)).FUID;
        FGID = ((TElZipEntityUIDAndGIDExtension) (Source)).FGID;
    }

    public void loadFromBuffer(byte[] Buffer, int Index, int Size) {
        int i = 0;
        int stop = 0;
        int Idx = 0;
        int Sz = 0;
        // 3 is the smallest body: the version and two size bytes of 0.
        if (Size < 3) {
            throw new EElZipError("Extensions parsing error");
        }
        // Only version 1 is accepted.
        FVersion = Buffer[Index];
        if (FVersion != 1) {
            throw new EElZipError("Extensions parsing error");
        }
        Idx = Index + 1;
        Sz = Buffer[Idx] & 0xff;
        // Sz + 3 counts the version byte, both size bytes and the UID bytes, so the GID size byte
        // is known to lie inside Size; for example, Size 11 with Sz 4 needs 7.
        if ((Sz > 4) || ((Sz + 3) > Size)) {
            throw new EElZipError("Extensions parsing error");
        }
        // values are stored little-endian, Sz bytes each
        FUID = 0;
        for (i = 1, stop = Sz; i <= stop; i++) {
            // Byte i goes to bits (i − 1) × 8; for example, bytes 0x10 0x27 give 0x2710 = 10000. A
            // size of 0 leaves the ID at 0.
            FUID = FUID | ((Buffer[Idx + i] & 0xff) << ((i - 1) << 3));
        }
        // Skips the UID size byte and its Sz value bytes to reach the GID size byte.
        Idx = Idx + (Sz + 1);
        Sz = Buffer[Idx] & 0xff;
        // Idx + Sz + 1 − Index is the number of bytes used through the end of the GID; with 4-byte
        // IDs, Idx is Index + 6 and the total is 11.
        if ((Sz > 4) || ((Idx + Sz + 1 - Index) > Size)) {
            throw new EElZipError("Extensions parsing error");
        }
        FGID = 0;
        for (i = 1, stop = Sz; i <= stop; i++) {
            FGID = FGID | ((Buffer[Idx + i] & 0xff) << ((i - 1) << 3));
        }
    }

    public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size) {
        boolean result = false;
        if (getBodySize() <= Size[0]) {
            Buffer[0][Index] = FVersion;
            // The writer always stores a size of 4, so the values are written at full width.
            Buffer[0][Index + 1] = 4;
            byte[][] uidBox = new byte[1][];
            system.fpc_initialize_array_dynarr(uidBox, 0);
            byte[][] uidRef = uidBox;
            uidRef[0] = Buffer[0];
            SBZipUtils.uint32ToBuffer(uidRef, Index + 2, FUID);
            Buffer[0] = uidRef[0];
            Buffer[0][Index + 6] = 4;
            byte[][] gidBox = new byte[1][];
            system.fpc_initialize_array_dynarr(gidBox, 0);
            byte[][] gidRef = gidBox;
            gidRef[0] = Buffer[0];
            SBZipUtils.uint32ToBuffer(gidRef, Index + 7, FGID);
            Buffer[0] = gidRef[0];
            // Size[0] returns the bytes written, or on failure the size needed.
            Size[0] = 11;
            result = true;
        } else {
            result = false;
            Size[0] = getBodySize();
        }
        return result;
    }

    public byte getVersion() {
        short result = 0;
        result = FVersion;
        return (byte) result;
    }

    public int getUID() {
        int result = 0;
        result = FUID;
        return result;
    }

    public void setUID(int value) {
        FUID = value;
    }

    public int getGID() {
        int result = 0;
        result = FGID;
        return result;
    }

    public void setGID(int value) {
        FGID = value;
    }

}
