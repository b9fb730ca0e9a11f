/*
 * Holds the shared constants and byte-level converters for a compound file container: numbered
 * error codes raised through EObnoRixError, sector and stream-ID markers, directory object types
 * and color flags, and the fixed sizes of the 512-byte header and the 128-byte directory entry.
 * The four routines form two matched pairs. In each pair, one packs a TSBCompoundFileHeader or
 * TSBCompoundFileDirectoryEntry into a caller's buffer, and the other unpacks the same bytes into
 * an existing object, using the same field order and little-endian widths. Each routine first
 * checks that the buffer holds the whole record from Position onward and throws a buffer-size
 * error otherwise. Each releases its scratch GUID buffer in a finally block.
 */
package ObnoRix.Office;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBUtils;

/**
 * Declared final and holds only static members, so callers use it without an instance.
 */
public final class SBCompoundFileBase 
{
	// Compound file basics
	// Error flags
	public static final int SB_CFB_ERROR_BASE = 0x000B3500;
	public static final int SB_CFB_ERROR_WRITE_FAILED_READONLY = SB_CFB_ERROR_BASE + 1;
	public static final int SB_CFB_ERROR_OUTPUT_BUFFER_TOO_SMALL = SB_CFB_ERROR_BASE + 2;
	public static final int SB_CFB_ERROR_INPUT_BUFFER_TOO_SMALL = SB_CFB_ERROR_BASE + 3;
	public static final int SB_CFB_ERROR_DIFAT_READ_FAILED = SB_CFB_ERROR_BASE + 4;
	public static final int SB_CFB_ERROR_DIFAT_WRITE_FAILED = SB_CFB_ERROR_BASE + 5;
	public static final int SB_CFB_ERROR_FAT_SECTOR_READ_FAILED = SB_CFB_ERROR_BASE + 6;
	public static final int SB_CFB_ERROR_FAT_SECTOR_WRITE_FAILED = SB_CFB_ERROR_BASE + 7;
	public static final int SB_CFB_ERROR_FAT_READ_FAILED = SB_CFB_ERROR_BASE + 8;
	public static final int SB_CFB_ERROR_FAT_WRITE_FAILED = SB_CFB_ERROR_BASE + 9;
	public static final int SB_CFB_ERROR_MINI_FAT_SECTOR_READ_FAILED = SB_CFB_ERROR_BASE + 10;
	public static final int SB_CFB_ERROR_MINI_FAT_SECTOR_WRITE_FAILED = SB_CFB_ERROR_BASE + 11;
	public static final int SB_CFB_ERROR_MINI_FAT_READ_FAILED = SB_CFB_ERROR_BASE + 12;
	public static final int SB_CFB_ERROR_MINI_FAT_WRITE_FAILED = SB_CFB_ERROR_BASE + 13;
	public static final int SB_CFB_ERROR_SECTOR_WRITE_FAILED = SB_CFB_ERROR_BASE + 14;
	public static final int SB_CFB_ERROR_FIRST_SECTOR_WRITE_FAILED = SB_CFB_ERROR_BASE + 15;
	public static final int SB_CFB_ERROR_DIRECTORY_ENTRY_READ_FAILED = SB_CFB_ERROR_BASE + 16;
	public static final int SB_CFB_ERROR_DIRECTORY_ENTRY_WRITE_FAILED = SB_CFB_ERROR_BASE + 17;
	public static final int SB_CFB_ERROR_ROOT_ENTRY_READ_FAILED = SB_CFB_ERROR_BASE + 18;
	public static final int SB_CFB_ERROR_ROOT_ENTRY_WRITE_FAILED = SB_CFB_ERROR_BASE + 19;
	public static final int SB_CFB_ERROR_HEADER_READ_FAILED = SB_CFB_ERROR_BASE + 20;
	public static final int SB_CFB_ERROR_HEADER_WRITE_FAILED = SB_CFB_ERROR_BASE + 21;
	public static final int SB_CFB_ERROR_MINI_STREAM_READ_FAILED = SB_CFB_ERROR_BASE + 22;
	public static final int SB_CFB_ERROR_MINI_STREAM_WRITE_FAILED = SB_CFB_ERROR_BASE + 23;
	public static final int SB_CFB_ERROR_STREAM_READ_FAILED = SB_CFB_ERROR_BASE + 24;
	public static final int SB_CFB_ERROR_STREAM_WRITE_FAILED = SB_CFB_ERROR_BASE + 25;
	public static final int SB_CFB_ERROR_FAT_STREAM_RESIZE_FAILED = SB_CFB_ERROR_BASE + 26;
	public static final int SB_CFB_ERROR_NO_STREAM_PARAMETER = SB_CFB_ERROR_BASE + 30;
	public static final int SB_CFB_ERROR_FILE_TOO_SMALL = SB_CFB_ERROR_BASE + 31;
	public static final int SB_CFB_ERROR_INVALID_FILE_SIGNATURE = SB_CFB_ERROR_BASE + 32;
	public static final int SB_CFB_ERROR_UNSUPPORTED_FILE_VERSION = SB_CFB_ERROR_BASE + 33;
	public static final int SB_CFB_ERROR_UNSUPPORTED_BYTE_ORDER = SB_CFB_ERROR_BASE + 34;
	public static final int SB_CFB_ERROR_INVALID_SECTOR_SIZE = SB_CFB_ERROR_BASE + 35;
	public static final int SB_CFB_ERROR_INVALID_MINI_SECTOR_SIZE = SB_CFB_ERROR_BASE + 36;
	public static final int SB_CFB_ERROR_INVALID_NUMBER_OF_DIFAT_SECTORS = SB_CFB_ERROR_BASE + 37;
	public static final int SB_CFB_ERROR_INVALID_NUMBER_OF_FAT_SECTORS = SB_CFB_ERROR_BASE + 38;
	public static final int SB_CFB_ERROR_INVALID_NUMBER_OF_MINI_FAT_SECTORS = SB_CFB_ERROR_BASE + 39;
	public static final int SB_CFB_ERROR_INVALID_NUMBER_OF_DIRECTORY_ENTRY_SECTORS = SB_CFB_ERROR_BASE + 40;
	public static final int SB_CFB_ERROR_INVALID_OBJECT_TYPE_FOR_ROOT_ENTRY = SB_CFB_ERROR_BASE + 41;
	public static final int SB_CFB_ERROR_INVALID_OBJECT_TYPE_FOR_DIRECTORY_ENTRY = SB_CFB_ERROR_BASE + 42;
	public static final int SB_CFB_ERROR_SID_EXCEEDS_MAX = SB_CFB_ERROR_BASE + 43;
	public static final int SB_CFB_ERROR_SID_ALREADY_IN_USE = SB_CFB_ERROR_BASE + 44;
	public static final int SB_CFB_ERROR_SECTOR_EXCEEDS_MAX = SB_CFB_ERROR_BASE + 45;
	public static final int SB_CFB_ERROR_CYCLIC_SECTOR = SB_CFB_ERROR_BASE + 46;
	public static final int SB_CFB_ERROR_STREAM_NOT_FOUND = SB_CFB_ERROR_BASE + 47;
	public static final int SB_CFB_ERROR_INVALID_STREAM_SIZE = SB_CFB_ERROR_BASE + 48;
	public static final int SB_CFB_ERROR_STREAM_SIZE_MISMATCH = SB_CFB_ERROR_BASE + 49;
	public static final int SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME = SB_CFB_ERROR_BASE + 50;
	public static final int SB_CFB_ERROR_DIRECTORY_ENTRY_NAME_EXISTS = SB_CFB_ERROR_BASE + 51;
	public static final int SB_CFB_ERROR_SUB_STORAGE_NOT_FOUND = SB_CFB_ERROR_BASE + 52;
	public static final int SB_CFB_ERROR_SUB_STORAGE_NON_EMPTY = SB_CFB_ERROR_BASE + 53;
	public static final int SB_CFB_ERROR_ROOT_ENTRY_HAS_SIBLINGS = SB_CFB_ERROR_BASE + 54;
	public static final int SB_CFB_ERROR_ROOT_ENTRY_NAME_CHANGE_FAILED = SB_CFB_ERROR_BASE + 55;
	public static final int SB_CFB_ERROR_ROOT_ENTRY_CREATION_TIME_CHANGE_FAILED = SB_CFB_ERROR_BASE + 56;
	public static final int SB_CFB_ERROR_ROOT_ENTRY_MODIFIED_TIME_CHANGE_FAILED = SB_CFB_ERROR_BASE + 57;

	// ID markers for free sectors, end of chain, etc.
	public static final int MAXREGSECT = 0xFFFFFFFA;
	public static final int DIFSECT = 0xFFFFFFFC;
	public static final int FATSECT = 0xFFFFFFFD;
	public static final int ENDOFCHAIN = 0xFFFFFFFE;
	public static final int FREESECT = 0xFFFFFFFF;
	/**
	 * Stream IDs share the same limits: MAXREGSID equals MAXREGSECT, and NOSTREAM equals FREESECT,
	 * both -1 as a Java int.
	 */
	public static final int MAXREGSID = 0xFFFFFFFA;
	public static final int NOSTREAM = 0xFFFFFFFF;
	// Object types
	public static final byte STGTY_INVALID = 0;
	public static final byte STGTY_STORAGE = 1;
	public static final byte STGTY_STREAM = 2;
	public static final byte STGTY_LOCKBYTES = 3;
	public static final byte STGTY_PROPERTY = 4;
	public static final byte STGTY_ROOT = 5;
	// Color flags
	public static final byte DE_RED = 0;
	public static final byte DE_BLACK = 1;
	// Useful constants
	public static final short CFB_HEADER_SIZE = 0x200;
	/**
	 * Held in a byte, 0x80 reads back as -128, so each use masks it with 0xFF to get 128.
	 */
	public static final byte CFB_DIR_ENTRY_SIZE = (byte)0x80;
	/**
	 * Counted in characters; the name field takes 32 * 2 = 64 bytes because the routines move two
	 * bytes per character.
	 */
	public static final byte CFB_DIR_ENTRY_MAX_NAME_LENGTH = 0x20;
	
	// Common routines

	public static final void getByteArrayFromCompoundFileHeader(TSBCompoundFileHeader Header, byte[][] Dest, int Position)
	{
		int i = 0;
		byte[] Buf = new byte[0];
		// With a 512-byte array, only Position 0 passes: 0 + 512 > 512 is false, but 1 + 512 > 512
		// is true.
		if (Position + CFB_HEADER_SIZE > ((Dest[0] != null) ? Dest[0].length : 0))
		{
			throw new EObnoRixError(SB_CFB_ERROR_OUTPUT_BUFFER_TOO_SMALL, "Output buffer too small");
		}
		try
		{
			// Offsets from Position, assuming a 16-byte CLSID as the reader uses: signature at 0,
			// CLSID at 8, six 2-byte words from 24 to 34, ten 4-byte dwords from 36 to 72, then
			// the DIFAT array at 76.
			SBUtils.sbMove(Header.Signature, 0, Dest[0], Position, 8);
			Position += 8;
			// Position advances by however many bytes the GUID conversion returns, so every later
			// offset depends on that length.
			Buf = SBUtils.guidToByteArray(Header.CLSID);
			SBUtils.sbMove(Buf, 0, Dest[0], Position, (Buf != null) ? Buf.length : 0);
			Position += (Buf != null) ? Buf.length : 0;
			SBUtils.getByteArrayFromWordLE(Header.MinorVersion, Dest[0], Position);
			Position = Position + 2;
			SBUtils.getByteArrayFromWordLE(Header.MajorVersion, Dest[0], Position);
			Position = Position + 2;
			SBUtils.getByteArrayFromWordLE(Header.ByteOrder, Dest[0], Position);
			Position = Position + 2;
			SBUtils.getByteArrayFromWordLE(Header.SectorShift, Dest[0], Position);
			Position = Position + 2;
			SBUtils.getByteArrayFromWordLE(Header.MiniSectorShift, Dest[0], Position);
			Position = Position + 2;
			SBUtils.getByteArrayFromWordLE(Header.Reserved1, Dest[0], Position);
			Position = Position + 2;
			SBUtils.getByteArrayFromDWordLE(Header.Reserved2, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.DirectorySectorsCount, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.FATSectorsCount, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.FirstDirectorySector, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.TransactionSignatureNumber, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.MiniStreamCutoffSize, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.FirstMiniFATSector, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.MiniFATSectorsCount, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.FirstDIFATSector, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Header.DIFATSectorsCount, Dest[0], Position);
			Position += 4;
			// 109 entries of 4 bytes fill 436 bytes, from offset 76 to 512, so the record ends
			// exactly at the header size checked above. DIFAT is copied as raw bytes rather than
			// converted entry by entry.
			SBUtils.sbMove(Header.DIFAT, 0, Dest[0], Position, 109 * 4);
		}
		finally
		{
			// Runs after success and after an exception from any write. Buf is wrapped in a
			// one-element holder because releaseArray takes a byte[][].
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}

	/**
	 * Fills the caller's Header from 512 bytes of Source starting at Position, field by field in
	 * the writer's order. A null Source counts as length 0 and is rejected by the size check.
	 */
	public static final void getCompoundFileHeaderFromByteArray(byte[] Source, int Position, TSBCompoundFileHeader Header)
	{
		int i = 0;
		byte[] Buf = new byte[0];
		if (((Source != null) ? Source.length : 0) < Position + CFB_HEADER_SIZE)
		{
			throw new EObnoRixError(SB_CFB_ERROR_INPUT_BUFFER_TOO_SMALL, "Input buffer too small");
		}
		try
		{
			// Runs before the copies, which write into Header.Signature and Header.DIFAT in place
			// rather than assigning new arrays.
			Header.initialize();
			SBUtils.sbMove(Source, Position, Header.Signature, 0, 8);
			Position += 8;
			byte[][] BufRef = new byte[][] { Buf };
			// The CLSID is read as exactly 16 bytes, so the version words start at Position + 24
			// whatever the GUID conversion does.
			SBUtils.setLength(BufRef, 16);
			Buf = BufRef[0];
			SBUtils.sbMove(Source, Position, Buf, 0, (Buf != null) ? Buf.length : 0);
			Header.CLSID = SBUtils.bytesToGUID(Buf);
			Position += (Buf != null) ? Buf.length : 0;
			Header.MinorVersion = SBUtils.getWordLEFromByteArray(Source, Position);
			Position = Position + 2;
			Header.MajorVersion = SBUtils.getWordLEFromByteArray(Source, Position);
			Position = Position + 2;
			Header.ByteOrder = SBUtils.getWordLEFromByteArray(Source, Position);
			Position = Position + 2;
			Header.SectorShift = SBUtils.getWordLEFromByteArray(Source, Position);
			Position = Position + 2;
			Header.MiniSectorShift = SBUtils.getWordLEFromByteArray(Source, Position);
			Position = Position + 2;
			Header.Reserved1 = SBUtils.getWordLEFromByteArray(Source, Position);
			Position = Position + 2;
			Header.Reserved2 = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.DirectorySectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.FATSectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.FirstDirectorySector = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.TransactionSignatureNumber = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.MiniStreamCutoffSize = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.FirstMiniFATSector = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.MiniFATSectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.FirstDIFATSector = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Header.DIFATSectorsCount = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// The last 436 bytes go into Header.DIFAT. No value read here is validated: the
			// signature, versions, byte order, shifts and counts are stored exactly as found.
			SBUtils.sbMove(Source, Position, Header.DIFAT, 0, 109 * 4);
		}
		finally
		{
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}

	/**
	 * Uses the same holder convention as the header writer, filling 128 bytes of Dest[0] at
	 * Position without resizing it.
	 */
	public static final void getByteArrayFromCompoundFileDirectoryEntry(TSBCompoundFileDirectoryEntry Entry, byte[][] Dest, int Position)
	{
		int i = 0;
		byte[] Buf = new byte[0];
		// CFB_DIR_ENTRY_SIZE is a signed byte, so it is widened as unsigned
		if (Position + (CFB_DIR_ENTRY_SIZE & 0xFF) > ((Dest[0] != null) ? Dest[0].length : 0))
		{
			throw new EObnoRixError(SB_CFB_ERROR_OUTPUT_BUFFER_TOO_SMALL, "Output buffer too small");
		}
		try
		{
			// Always copies the full 64-byte name field whatever NameLength holds; NameLength is
			// written separately at offset 64.
			SBUtils.sbMove(Entry.Name, 0, Dest[0], Position, CFB_DIR_ENTRY_MAX_NAME_LENGTH * 2);
			Position += CFB_DIR_ENTRY_MAX_NAME_LENGTH * 2;
			SBUtils.getByteArrayFromWordLE(Entry.NameLength, Dest[0], Position);
			Position = Position + 2;
			// ObjectType and ColorFlag take one byte each, at offsets 66 and 67.
			Dest[0][Position] = (byte)(Entry.ObjectType & 0xFF);
			Position += 1;
			Dest[0][Position] = (byte)(Entry.ColorFlag & 0xFF);
			Position += 1;
			// The three IDs follow at offsets 68, 72 and 76, and the CLSID begins at offset 80.
			SBUtils.getByteArrayFromDWordLE(Entry.LeftSiblingID, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Entry.RightSiblingID, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromDWordLE(Entry.ChildID, Dest[0], Position);
			Position += 4;
			Buf = SBUtils.guidToByteArray(Entry.CLSID);
			SBUtils.sbMove(Buf, 0, Dest[0], Position, (Buf != null) ? Buf.length : 0);
			Position += (Buf != null) ? Buf.length : 0;
			// StateBits sits at offset 96, the two 8-byte times at 100 and 108, StartingSector at
			// 116, and the 8-byte StreamSize at 120, so the entry ends at offset 128.
			SBUtils.getByteArrayFromDWordLE(Entry.StateBits, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromInt64LE(Entry.CreationTime, Dest[0], Position);
			Position += 8;
			SBUtils.getByteArrayFromInt64LE(Entry.ModifiedTime, Dest[0], Position);
			Position += 8;
			SBUtils.getByteArrayFromDWordLE(Entry.StartingSector, Dest[0], Position);
			Position += 4;
			SBUtils.getByteArrayFromInt64LE(Entry.StreamSize, Dest[0], Position);
		}
		finally
		{
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}

	/**
	 * Mirrors the entry writer's offsets, filling the caller's Entry after initializing it. A null
	 * Source counts as length 0 and fails the size check.
	 */
	public static final void getCompoundFileDirectoryEntryFromByteArray(byte[] Source, int Position, TSBCompoundFileDirectoryEntry Entry)
	{
		int i = 0;
		byte[] Buf = new byte[0];
		// CFB_DIR_ENTRY_SIZE is a signed byte, so it is widened as unsigned
		if (((Source != null) ? Source.length : 0) < Position + (CFB_DIR_ENTRY_SIZE & 0xFF))
		{
			throw new EObnoRixError(SB_CFB_ERROR_INPUT_BUFFER_TOO_SMALL, "Input buffer too small");
		}
		try
		{
			Entry.initialize();
			// Copies into Entry.Name in place and takes all 64 bytes, even when NameLength
			// describes a shorter name.
			SBUtils.sbMove(Source, Position, Entry.Name, 0, CFB_DIR_ENTRY_MAX_NAME_LENGTH * 2);
			Position += (CFB_DIR_ENTRY_MAX_NAME_LENGTH * 2);
			Entry.NameLength = SBUtils.getWordLEFromByteArray(Source, Position);
			Position += 2;
			Entry.ObjectType = (byte)(Source[Position] & 0xFF);
			Position += 1;
			Entry.ColorFlag = (byte)(Source[Position] & 0xFF);
			Position += 1;
			Entry.LeftSiblingID = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Entry.RightSiblingID = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Entry.ChildID = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			byte[][] BufRef = new byte[][] { Buf };
			// As in the header reader, the CLSID is fixed at 16 bytes, so StateBits starts at
			// offset 96.
			SBUtils.setLength(BufRef, 16);
			Buf = BufRef[0];
			SBUtils.sbMove(Source, Position, Buf, 0, (Buf != null) ? Buf.length : 0);
			Entry.CLSID = SBUtils.bytesToGUID(Buf);
			Position += (Buf != null) ? Buf.length : 0;
			Entry.StateBits = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			Entry.CreationTime = SBUtils.getInt64LEFromByteArray(Source, Position);
			Position += 8;
			Entry.ModifiedTime = SBUtils.getInt64LEFromByteArray(Source, Position);
			Position += 8;
			Entry.StartingSector = SBUtils.getDWordLEFromByteArray(Source, Position);
			Position += 4;
			// StreamSize is read as a full 8-byte value, and nothing here compares it with sector
			// counts or the mini stream cutoff.
			Entry.StreamSize = SBUtils.getInt64LEFromByteArray(Source, Position);
		}
		finally
		{
			// Releases the scratch CLSID buffer on every exit path, including when a read throws
			// partway through.
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}
	
}
