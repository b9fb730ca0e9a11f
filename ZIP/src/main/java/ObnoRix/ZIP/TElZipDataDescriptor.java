/*
 * Reads and writes a ZIP data descriptor: a CRC-32 plus compressed and original sizes, stored as
 * 32-bit values or, when the inherited Zip64 flag is set, as 64-bit sizes, optionally preceded by
 * a 4-byte signature. Loading starts with load, which requests the plain body size. dataAvailable
 * then detects and strips a leading signature, and bodyLoaded decodes the fields from the input
 * spool. save serializes the same fields into that spool, passes it to doWrite and empties it.
 * FWriteSignature is shared by both paths, so a descriptor loaded with a signature is also saved
 * with one.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElZipDataDescriptor extends TElZipEntity
{
    protected int FCRC32;
    protected long FCompressedSize;
    protected long FOriginalSize;
    /**
     * Set by dataAvailable when a loaded record began with the signature, and read by save and
     * getBodySize to decide whether the 4 signature bytes are written or counted.
     */
    protected boolean FWriteSignature;

    /**
     * Counts the body as 4+4+4 = 12 bytes, or 4+8+8 = 20 with Zip64, plus 4 for the signature, so
     * a Zip64 record with a signature totals 24.
     */
    public int getBodySize()
    {
        int Result = 0;
        Result = 0;
        if ((FWriteSignature)) {
            Result += 4;
        }

        if (!super.FZip64Used) {
            Result += 12;
        } else {
            Result += 0x14;
        }

        return Result;
    }


    protected void bodyLoaded()
    {
        // Offsets are relative to the spool start, which dataAvailable has already shifted past
        // any signature.
        FCRC32 = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
        if (!super.FZip64Used) {
            // The 32-bit read returns an int, so the mask makes it unsigned: four 0xFF bytes give
            // 4294967295 rather than -1.
            FCompressedSize = (long)(SBZipUtils.bufferToUINT32(super.FInputSpool, 4) & (long) 0xffffffffL);
            FOriginalSize = (long)(SBZipUtils.bufferToUINT32(super.FInputSpool, 8) & (long) 0xffffffffL);
        } else {
            FCompressedSize = SBZipUtils.bufferToUINT64(super.FInputSpool, 4);
            FOriginalSize = SBZipUtils.bufferToUINT64(super.FInputSpool, 0x0c);
        }

        super.bodyLoaded();
    }


    public void assign(TElZipEntity Source)
    {
        super.assign(Source);
        if (!(Source instanceof TElZipDataDescriptor)) {
            throw(new EElZipError("Invalid type cast"));
        }

        FCRC32 = ((TElZipDataDescriptor) Source).FCRC32;
        FCompressedSize = ((TElZipDataDescriptor) Source).FCompressedSize;
        FOriginalSize = ((TElZipDataDescriptor) Source).FOriginalSize;
        FWriteSignature = ((TElZipDataDescriptor) Source).FWriteSignature;
    }


    public void assignTo(TElZipEntity Dest)
    {
        if (!(Dest instanceof TElZipDataDescriptor)) {
            throw(new EElZipError("Invalid type cast"));
        }

        ((TElZipDataDescriptor) Dest).assign(this);
    }


    public void load(TObject UserData)
    {
        super.load(UserData);
        // Cleared so that the signature check in dataAvailable runs on the new data instead of
        // being skipped because of a value left by a setter.
        FWriteSignature = false;
        if (!super.FZip64Used) {
            // The request excludes the signature; when one is found, dataAvailable removes it and
            // the 4-byte shortfall is filled by later data.
            super.FBytesNeeded = 12;
        } else {
            super.FBytesNeeded = 0x14;
        }

    }


    public void save(TObject UserData)
    {
        int Sz = 0;
        if (!FWriteSignature) {
            Sz = 0;
        } else {
            Sz = 4;
            byte[][] Spool = new byte[][] { super.FInputSpool };
            SBUtils.setLength(Spool, 4);
            SBZipUtils.uint32ToBuffer(Spool, 0, SBZipUtils.ZIP_SIGNATURE_DATA_DESCRIPTOR);
            super.FInputSpool = Spool[0];
        }

        // Fields start at offset Sz so a signature written at offset 0 stays in front of them;
        // without Zip64 the int casts store only the low 32 bits of each size.
        if (!super.FZip64Used) {
            byte[][] Spool = new byte[][] { super.FInputSpool };
            SBUtils.setLength(Spool, Sz + 12);
            SBZipUtils.uint32ToBuffer(Spool, Sz, FCRC32);
            SBZipUtils.uint32ToBuffer(Spool, Sz + 4, (int) FCompressedSize);
            SBZipUtils.uint32ToBuffer(Spool, Sz + 8, (int) FOriginalSize);
            super.FInputSpool = Spool[0];
        } else {
            // Zip64 layout with a signature: signature 0-3, CRC 4-7, compressed size 8-15,
            // original size 16-23.
            byte[][] Spool = new byte[][] { super.FInputSpool };
            SBUtils.setLength(Spool, Sz + 0x14);
            SBZipUtils.uint32ToBuffer(Spool, Sz, FCRC32);
            SBZipUtils.uint64ToBuffer(Spool, Sz + 4, FCompressedSize);
            SBZipUtils.uint64ToBuffer(Spool, Sz + 12, FOriginalSize);
            super.FInputSpool = Spool[0];
        }

        doWrite(super.FInputSpool, 0, super.FInputSpool == null ? 0 : super.FInputSpool.length);
        byte[][] Spool = new byte[][] { super.FInputSpool };
        SBUtils.setLength(Spool, 0);
        super.FInputSpool = Spool[0];
    }


    public void dataAvailable()
    {
        int Sig = 0;
        super.dataAvailable();
        if (FBytesNeeded == FDataInSpool) {
            // This runs only while the request is still the plain body size and no signature has
            // been stripped yet, so the check looks at the first bytes received.
            if (!FWriteSignature && ((FZip64Used && FBytesNeeded == 0x14) || (!FZip64Used && FBytesNeeded == 12))) {
                // Example without Zip64: 12 bytes arrive starting with the signature and 8 remain
                // after the shift. On the next call FWriteSignature is set, so this check is
                // skipped and the fields are decoded once 12 bytes are present.
                Sig = SBZipUtils.bufferToUINT32(super.FInputSpool, 0);
                if (SBZipUtils.ZIP_SIGNATURE_DATA_DESCRIPTOR != Sig) {
                    FWriteSignature = false;
                } else {
                    FWriteSignature = true;
                }

                // Strip the signature and wait for the rest of the body
                if (FWriteSignature) {
                    SBUtils.sbMove(super.FInputSpool, 4, super.FInputSpool, 0, super.FDataInSpool - 4);
                    super.FDataInSpool -= 4;
                    return;
                }

            }

            bodyLoaded();
        }
    }


    public int getCRC32()
    {
        int result = 0;
        result = FCRC32;
        return result;
    }

    public void setCRC32(int value)
    {
        FCRC32 = value;
    }


    public long getCompressedSize()
    {
        long result = 0L;
        result = FCompressedSize;
        return result;
    }

    public void setCompressedSize(long value)
    {
        FCompressedSize = value;
    }


    public long getOriginalSize()
    {
        long result = 0L;
        result = FOriginalSize;
        return result;
    }

    public void setOriginalSize(long value)
    {
        FOriginalSize = value;
    }


    public boolean getWriteSignature()
    {
        boolean result = false;
        result = FWriteSignature;
        return result;
    }

    public void setWriteSignature(boolean value)
    {
        FWriteSignature = value;
    }

    { // Initialization
        FWriteSignature = false;
    }

}
