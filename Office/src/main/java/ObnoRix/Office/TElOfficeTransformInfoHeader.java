/*
 * Models a transform information header: a type number, an ID string and a name string, followed
 * by reader, updater and writer version records. loadFromStream reads a leading 32-bit length,
 * ignores it, and decodes the remaining fields in stream order. saveToStream writes the same order
 * and back-patches that length once the ID has been written, so it needs a stream whose position
 * can be moved back. The three version fields belong to this object: getters hand out copies and
 * setters copy into them.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeTransformInfoHeader extends TElOfficeBinaryObject
{
    String FTransformID;
    String FTransformName;
    int FTransformType;
    TSBOfficeVersion FWriterVersion = new TSBOfficeVersion();
    TSBOfficeVersion FUpdaterVersion = new TSBOfficeVersion();
    TSBOfficeVersion FReaderVersion = new TSBOfficeVersion();

    public TElOfficeTransformInfoHeader()
    {
        super();
        // SBUtils.setLength takes a one-element array so it can replace the string, and the result
        // is copied back from element 0 into the field.
        String[] id = new String[] { FTransformID };
        SBUtils.setLength(id, 0);
        FTransformID = id[0];
        String[] name = new String[] { FTransformName };
        SBUtils.setLength(name, 0);
        FTransformName = name[0];
        FTransformType = 0;
    }

    @Override
    public void Destroy()
    {
        // Same one-element array pattern as the constructor, releasing each string before the base
        // class is destroyed.
        String[] id = new String[] { FTransformID };
        SBUtils.releaseString(id);
        FTransformID = id[0];
        String[] name = new String[] { FTransformName };
        SBUtils.releaseString(name);
        FTransformName = name[0];
        super.Destroy();
    }

    @Override
    public void loadFromStream(TElStream Stream)
    {
        if (Stream != null)
        {
            // The stored length is discarded; how far reading goes is decided by the string and
            // version decoders alone.
            readUInt32(Stream);
            FTransformType = readUInt32(Stream);
            FTransformID = readUnicodeString(Stream);
            FTransformName = readUnicodeString(Stream);
            // Versions come in reader, updater, writer order, the reverse of the field
            // declarations, and saveToStream writes the same order. Each decoded version is
            // deep-copied into the field this object owns.
            readVersion(Stream).fpcDeepCopy(FReaderVersion);
            readVersion(Stream).fpcDeepCopy(FUpdaterVersion);
            readVersion(Stream).fpcDeepCopy(FWriterVersion);
        }
        else
            throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
    }

    @Override
    public void saveToStream(TElStream Stream)
    {
        long Pos, LastPos;
        if (Stream != null)
        {
            Pos = Stream.getPosition();
            // length placeholder, patched once the transform ID is written
            getBytes32(Stream, 0);
            getBytes32(Stream, FTransformType);
            writeUnicodeString(Stream, FTransformID);
            LastPos = Stream.getPosition();
            Stream.setPosition(Pos);
            // The length counts the placeholder itself, the type and the encoded ID: if the ID
            // takes 20 bytes, 4 + 4 + 20 = 28 is written. The name and versions after it are not
            // included.
            getBytes32(Stream, (int)(LastPos - Pos));
            // Returning to LastPos is needed; otherwise the name would overwrite the type field
            // just after the patched length.
            Stream.setPosition(LastPos);
            writeUnicodeString(Stream, FTransformName);
            writeVersion(Stream, FReaderVersion);
            writeVersion(Stream, FUpdaterVersion);
            writeVersion(Stream, FWriterVersion);

        }
        else
            throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");

    }

    public String getTransformID()
    {
        String result = "";
        result = FTransformID;
        return result;
    }

    public void setTransformID(String value)
    {
        FTransformID = value;
    }

    public String getTransformName()
    {
        String result = "";
        result = FTransformName;
        return result;
    }

    public void setTransformName(String value)
    {
        FTransformName = value;
    }

    public int getTransformType()
    {
        int result = 0;
        result = FTransformType;
        return result;
    }

    public void setTransformType(int value)
    {
        FTransformType = value;
    }

    public TSBOfficeVersion getReaderVersion()
    {
    	// Returns a fresh copy, so changing it does not affect the header; call the setter to
    	// store a change.
    	TSBOfficeVersion result = new TSBOfficeVersion();
    	FReaderVersion.fpcDeepCopy(result);
        return result;
    }

    public void setReaderVersion(TSBOfficeVersion value)
    {
    	// Copies from value into the owned field; a null value throws NullPointerException.
    	value.fpcDeepCopy(FReaderVersion);
    }

    public TSBOfficeVersion getUpdaterVersion()
    {
    	TSBOfficeVersion result = new TSBOfficeVersion();
    	FUpdaterVersion.fpcDeepCopy(result);
        return result;
    }

    public void setUpdaterVersion(TSBOfficeVersion value)
    {
    	value.fpcDeepCopy(FUpdaterVersion);
    }

    public TSBOfficeVersion getWriterVersion()
    {
    	TSBOfficeVersion result = new TSBOfficeVersion();
    	FWriterVersion.fpcDeepCopy(result);
        return result;
    }

    public void setWriterVersion(TSBOfficeVersion value)
    {
    	value.fpcDeepCopy(FWriterVersion);
    }
};
