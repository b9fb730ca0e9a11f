/*
 * Holds the fields of a fixed-layout edit record and moves them to and from a stream in one order:
 * ten fields totalling 28 bytes, optionally followed by a 4-byte encrypt-session reference.
 * Loading takes the record size to decide whether that trailing value is present, and saving takes
 * a flag for the same choice. The one-argument forms differ: loadFromStream assumes 28 bytes and
 * so never reads the trailing value, while saveToStream always writes it, producing 32 bytes.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficePowerPointUserEditAtom extends TElOfficeBinaryObject
{
    int FLastSlideIdRef;
    short FVersion;
    byte FMinorVersion;
    byte FMajorVersion;
    int FOffsetLastEdit;
    int FOffsetPersistDirectory;
    int FDocPersistIdRef;
    int FPersistIdSeed;
    short FLastView;
    /**
     * Has no accessor but is read and written back, so whatever the stream held is saved again
     * unchanged.
     */
    short FUnused;
    /**
     * Set by loading only when the record size is at least 32; otherwise it keeps its earlier
     * value, 0 on a new object.
     */
    int FEncryptSessionPersistIdRef;

    public int getLastSlideIdRef()
    {
        int result = 0;
        result = FLastSlideIdRef;
        return result;
    }

    public void setLastSlideIdRef(int value)
    {
        FLastSlideIdRef = value;
    }

    public short getVersion()
    {
        short result = 0;
        result = (short)(FVersion & 0xFFFF & (short)0xFFFF);
        return result;
    }

    public void setVersion(short version)
    {
        FVersion = (short)(version & 0xFFFF & (short)0xFFFF);
    }

    public byte getMinorVersion()
    {
        byte result = 0;
        result = (byte)(FMinorVersion & 0xFF & (byte)0xFF);
        return result;
    }

    public void setMinorVersion(byte minorVersion)
    {
        FMinorVersion = (byte)(minorVersion & (byte)0xFF & (byte)0xFF);
    }

    public byte getMajorVersion()
    {
        byte result = 0;
        result = (byte)(FMajorVersion & 0xFF & (byte)0xFF);
        return result;
    }

    public void setMajorVersion(byte majorVersion)
    {
        FMajorVersion = (byte)(majorVersion & (byte)0xFF & (byte)0xFF);
    }

    public int getOffsetLastEdit()
    {
        int result = 0;
        result = FOffsetLastEdit;
        return result;
    }

    public void setOffsetLastEdit(int value)
    {
        FOffsetLastEdit = value;
    }

    public int getOffsetPersistDirectory()
    {
        int result = 0;
        result = FOffsetPersistDirectory;
        return result;
    }

    public void setOffsetPersistDirectory(int value)
    {
        FOffsetPersistDirectory = value;
    }

    public int getDocPersistIdRef()
    {
        int result = 0;
        result = FDocPersistIdRef;
        return result;
    }

    public void setDocPersistIdRef(int value)
    {
        FDocPersistIdRef = value;
    }

    public int getPersistIdSeed()
    {
        int result = 0;
        result = FPersistIdSeed;
        return result;
    }

    public void setPersistIdSeed(int value)
    {
        FPersistIdSeed = value;
    }

    public short getLastView()
    {
        short result = 0;
        result = (short)(FLastView & 0xFFFF & (short)0xFFFF);
        return result;
    }

    public void setLastView(short lastView)
    {
        FLastView = (short)(lastView & 0xFFFF & (short)0xFFFF);
    }

    public int getEncryptSessionPersistIdRef()
    {
        int result = 0;
        result = FEncryptSessionPersistIdRef;
        return result;
    }

    public void setEncryptSessionPersistIdRef(int value)
    {
        FEncryptSessionPersistIdRef = value;
    }

    @Override
    public void loadFromStream(TElStream Stream)
    {
        // 28 is the smallest size the two-argument form accepts, so the optional trailing field is
        // skipped and left unchanged.
        loadFromStream(Stream, 28);
    }

    public final void loadFromStream(TElStream Stream, int RecordSize)
    {
        if (Stream != null)
        {
            // unsigned comparison of the record size
            if ((RecordSize ^ 0x80000000) >= (28 ^ 0x80000000))
            {
                // Worked sizes: 27 throws, 28 to 31 read the 28 base bytes, and 32 or more also
                // read the trailing field. Only those bytes are consumed, so for a larger record
                // the caller has to skip the rest. Because the comparison is unsigned, a negative
                // size such as -1 counts as 0xFFFFFFFF and passes both checks.
                FLastSlideIdRef = readUInt32(Stream);
                FVersion = (short)(readUInt16(Stream) & 0xFFFF);
                // Minor comes before major in the stream; saveToStream keeps the same order.
                FMinorVersion = (byte)(readUInt8(Stream) & 0xFF);
                FMajorVersion = (byte)(readUInt8(Stream) & 0xFF);
                FOffsetLastEdit = readUInt32(Stream);
                FOffsetPersistDirectory = readUInt32(Stream);
                FDocPersistIdRef = readUInt32(Stream);
                FPersistIdSeed = readUInt32(Stream);
                FLastView = (short)(readUInt16(Stream) & 0xFFFF);
                FUnused = (short)(readUInt16(Stream) & 0xFFFF);
                if ((RecordSize ^ 0x80000000) >= (32 ^ 0x80000000))
                    FEncryptSessionPersistIdRef = readUInt32(Stream);
            }
            else
                throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_RECORD_SIZE, "Invalid record size");
        }
        else
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }

    @Override
    public void saveToStream(TElStream Stream)
    {
        // Always includes the trailing field, so a record loaded with the one-argument
        // loadFromStream is written 4 bytes longer than it was read, carrying whatever value that
        // field held.
        saveToStream(Stream, true);
    }

    public final void saveToStream(TElStream Stream, boolean IncludeEncryptSession)
    {
        if (Stream != null)
        {
            getBytes32(Stream, FLastSlideIdRef);
            getBytes16(Stream, (short)(FVersion & 0xFFFF & (short)0xFFFF));
            getBytes8(Stream, (byte)(FMinorVersion & 0xFF & (byte)0xFF));
            getBytes8(Stream, (byte)(FMajorVersion & 0xFF & (byte)0xFF));
            getBytes32(Stream, FOffsetLastEdit);
            getBytes32(Stream, FOffsetPersistDirectory);
            getBytes32(Stream, FDocPersistIdRef);
            getBytes32(Stream, FPersistIdSeed);
            getBytes16(Stream, (short)(FLastView & 0xFFFF & (short)0xFFFF));
            getBytes16(Stream, (short)(FUnused & 0xFFFF & (short)0xFFFF));
            // Pass false to write exactly 28 bytes, matching a record that was loaded without the
            // trailing field.
            if (IncludeEncryptSession)
                getBytes32(Stream, FEncryptSessionPersistIdRef);
        }
        else
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }
};
