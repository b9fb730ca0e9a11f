/*
 * Holds the message strings and fixed sizes used by the tar code, plus three helpers for tar
 * header fields that keep no state and can be called in any order. oct2Dec parses an octal text
 * field into a number. dec2Oct renders a number as zero-padded octal text. truncArray drops the
 * trailing zero bytes from a fixed-width byte field.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBTarUtils
{
	public static final String SInvalidClassOwner = "Invalid class owner";
	public static final String SInvalidTypeCast = "Invalid type cast";
	public static final String SInternalError = "Internal error";
	public static final String SInvalidHeaderSize = "Invalid size of tar header";
	public static final String SInvalidHeader = "Invalid tar header";
	public static final String SInvalidCheckSum = "Invalid tar checksum";
	public static final String SInvalidUStarSize = "Invalid size of UStar";
	public static final String SInvalidParameter = "Invalid parameter";
	public static final String SInvalidFileData = "Invalid file data";
	public static final String SInvalidFileDataOffset = "Invalid file data position";
	public static final String SInvalidPath = "Invalid path";
	public static final String SInvalidMethodSequence = "Invalid method sequence";
	public static final String SArchiveNotOpened = "Archive is not opened";
	public static final String SArchiveNotAssign = "For the new archive must be specified file or stream";
	public static final String SFileAlreadyExists = "File already exists";
	public static final String SDirectoryAlreadyExists = "Directory already exists";
	public static final String SCannotCreateFile = "Cannot create file";
	public static final String SInvalidActionRequested = "Invalid action requested";
	public static final String SNoOutputStream = "No output stream";
	public static final String SCRCMismatch = "CRC mismatch";
	public static final String SParentIsNotDirectory = "Parent is not a directory";
	public static final String SFileAlreadyInArchive = "File is already in archive";
	public static final String SErrorWriteStream = "Error write to stream";
	public static final String SNoInputForCompression = "No input for compression";
	
	public static final String SErrorCreateTarFile = "TAR file can't be created";
	public static final String SErrorCreateFile = "File can't be created";
	public static final String SErrorOpenFile = "TAR file can't be open";
	public static final String SErrorIndexFile = "Out of TAR library index";
	public static final String SErrorRepos = "Out of TAR";
	public static final String SErrorCorrupted = "Corrupted data";
	public static final String SErrorRead = "Error while reading file";
	public static final String SErrorWrite = "Error while writing file";
	public static final String SErrorAttr = "Error while setting file attributes";
	
	public static final String TarMagic = "ustar  \0";
	/**
	 * A tar header occupies one 512-byte block.
	 */
	public static final short HeaderSize = 512;
	public static final short BaseSize = 257;
	public static final byte UStarSize = -13;

	/**
	 * 10240 is twenty 512-byte blocks.
	 */
	public static final short TAR_BUFFER_SIZE = 10240;
	
	/**
	 * Parses an octal header field: each digit shifts the total left three bits and adds the
	 * character minus 48 ('0'). A null or empty string gives 0. A NUL character ends the field
	 * early with the value read so far. Any character other than '0'-'7' or a space raises
	 * EElTarError with SErrorCorrupted. Example: "0000755 " gives 7*64 + 5*8 + 5 = 493.
	 */
	public static final long oct2Dec(String Oct)
	{
		long result = 0;
		result = 0;
		// The index runs from 1, so charAt(index - 1) walks the string; a null string makes stop
		// 0, so the body never reads it.
		for (int index = 1, stop = (Oct == null ? 0 : Oct.length()); index <= stop; index++)
		{
			if (Oct.charAt(index - 1) == 0)
			{
				return result;
			}
			else
			{
				// spaces are padding and are skipped
				if ((Oct.charAt(index - 1) >= '0') && (Oct.charAt(index - 1) <= '7'))
					result = (result << 3) + Oct.charAt(index - 1) - 48;
				else if (Oct.charAt(index - 1) != 32)
					throw new EElTarError(SErrorCorrupted);
			}
		}
		return result;
	}
	
	/**
	 * Takes Dec % 8 as the lowest digit, puts it in front of the text built so far and shifts Dec
	 * right three bits until it reaches 0, then puts '0' in front until the text is Len
	 * characters. Example: 493 with Len 7 yields digits 5, 5, 7, so "755", padded to "0000755".
	 * Zero gives Len zeros, and text already longer than Len is not cut.
	 */
	public static final String dec2Oct(long Dec, int Len)
	{
		String result = "";
		result = "";
		while (Dec != 0)
		{
			{
				String[] ref = new String[1];
				system.fpc_initialize_array_unicodestring(ref, 0);
				ref[0] = result;
				system.fpc_unicodestr_concat(ref, SBStrUtils.intToStr(Dec%8), result); 
				result = ref[0];
			}
			
			Dec = Dec >>> 3;
		}
		while ((result == null ? 0 : result.length()) < Len)
		{
			{
				String[] ref = new String[1];
				system.fpc_initialize_array_unicodestring(ref, 0);
				ref[0] = result;
				system.fpc_unicodestr_concat(ref, "0", result); 
				result = ref[0];
			}
			
		}
		return result;
	}
	
	/**
	 * Returns a copy of source without its trailing zero bytes. For {0x41, 0x42, 0, 0}, pos stops
	 * at 1 and two bytes are copied. An all-zero array gives an empty result.
	 */
	public static final byte[] truncArray(byte[] source)
	{
		byte[] result = new byte[0];
		int pos = (source != null ? source.length : 0) - 1;
		while (pos >= 0 && (source[pos] & 0xff) == 0)
			pos--;
		
		// The result is sized to exactly pos + 1 bytes before sbMove fills it from the start of
		// source.
		result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[pos + 1], false, true);
		SBUtils.sbMove(source, 0, result, 0, pos + 1);
		
		return result;
	}
}
