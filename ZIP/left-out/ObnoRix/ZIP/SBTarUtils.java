/*
 * Parses and formats the octal number fields of tar headers, trims trailing zero bytes from
 * arrays, and defines the tar error texts, the header magic string and size constants. oct2Dec
 * throws EElTarError on malformed fields, while dec2Oct zero-pads its output to a requested width.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public final class SBTarUtils
{
    /**
     * Exceptions messages
     */
    public static final String
        SInvalidClassOwner = "Invalid class owner",
        SInvalidTypeCast = "Invalid type cast",
        SInternalError = "Internal error",
        SInvalidHeaderSize = "Invalid size of tar header",
        SInvalidHeader = "Invalid tar header",
        SInvalidCheckSum = "Invalid tar checksum",
        SInvalidUStarSize = "Invalid size of UStar",
        SInvalidParameter = "Invalid parameter",
        SInvalidFileData = "Invalid file data",
        SInvalidFileDataOffset = "Invalid file data position",
        SInvalidPath = "Invalid path",
        SInvalidMethodSequence = "Invalid method sequence",
        SArchiveNotOpened = "Archive is not opened",
        SArchiveNotAssign = "For the new archive must be specified file or stream",
        SFileAlreadyExists = "File already exists",
        SDirectoryAlreadyExists = "Directory already exists",
        SCannotCreateFile = "Cannot create file",
        SInvalidActionRequested = "Invalid action requested",
        SNoOutputStream = "No output stream",
        SCRCMismatch = "CRC mismatch",
        SParentIsNotDirectory = "Parent is not a directory",
        SFileAlreadyInArchive = "File is already in archive",
        SErrorWriteStream = "Error write to stream",
        SNoInputForCompression = "No input for compression",
        SErrorCreateTarFile = "TAR file can't be created",
        SErrorCreateFile = "File can't be created",
        SErrorOpenFile = "TAR file can't be open",
        SErrorIndexFile = "Out of TAR library index",
        SErrorRepos = "Out of TAR",
        SErrorCorrupted = "Corrupted data",
        SErrorRead = "Error while reading file",
        SErrorWrite = "Error while writing file",
        SErrorAttr = "Error while setting file attributes";

    
    /* Constants */
    public static final String TarMagic = "ustar  " + '\0';
    /**
     * Size in bytes of one tar header block, as in the tar format.
     */
    public static final short HeaderSize = 512;
    public static final short BaseSize = 257;
    public static final byte UStarSize = -13;
    
    public static final short TAR_BUFFER_SIZE = 10 * 1024;
    
    public static final long oct2Dec(String Oct)
    {
        long result;
        int i;

        result = 0;
        // Reads characters left to right: a NUL ends the field early, spaces are skipped wherever
        // they appear, and any other non-octal character throws. A null string gives 0.
        for (i = 1; i <= (Oct == null ? 0 : Oct.length()); i++)
        {
            if (Oct.charAt(i - 1) == 0)
                break;
            if ((Oct.charAt(i - 1) != 32) && ((Oct.charAt(i - 1) < 48) || (Oct.charAt(i - 1) > 55)))
                throw new EElTarError(SErrorCorrupted);
            // Each octal digit shifts the total three bits: "0755 " steps through 0, 7, 61, then
            // 493, and the trailing space is ignored.
            if (Oct.charAt(i - 1) != 32)
                result = (result << 3) + Oct.charAt(i - 1) - 48;
        }
        return result;
    }

    public static final String dec2Oct(long Dec, int Len)
    {
        String result;

        result = "";
        // Builds digits from least significant upward by remainder and shift; 493 yields 5, 5, 7,
        // so "755". Zero produces no digits here.
        while (Dec != 0)
        {
            result = SBStrUtils.intToStr(Dec % 8) + result;
            Dec >>>= 3;
        }
        // Left-pads with zeros to Len, so 493 with Len 7 becomes "0000755" and 0 becomes Len
        // zeros; a result already longer than Len is not cut.
        while ((result == null ? 0 : result.length()) < Len)
            result = "0" + result;
        return result;
    }

    /**
     * Keeps array only up to its last non-zero byte; an empty or all-zero input ends the scan at
     * -1 and gives an empty array.
     */
    public static final byte[] truncArray(byte[] array)
    {
        byte[] result = new byte[0];
        int i;
        for (i = (null == array) ? 0 : array.length; i-- > 0;)
            if ((array[i] & 0xFF & 0xFF) != 0)
                break;

        byte[][] holder = new byte[][] { result };
        SBUtils.setLength(holder, i + 1);
        result = holder[0];
        SBUtils.sbMove(array, 0, result, 0, i + 1);
        return result;
    }
}
