/*
 * Builds ZIP archives. The add, makeDir and remove methods collect entries in the directory tree
 * and in FArchiveEntries, and compress or a beginCompression/updateCompression/endCompression
 * session writes them out. Each write runs internalBeginCompression (license check, archive start
 * offset, copying entries already present in an opened archive), then compressEntries (local
 * header, data and rewritten header for each new file entry), then internalFinishCompression
 * (central directory, end records, truncation). An entry's bytes pass through a chain held in
 * FProcessingUnits: a compressing unit at index 0, optionally feeding an encrypting unit at index
 * 1, with the last unit writing to FOutputStream. FCompressing guards against overlapping
 * sessions, and FOwnOutputStream and FOwnCompressionStream record which streams this class must
 * free.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;

import java.util.Collections;
import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipWriter extends TElZipReader
{
	/**
	 * True while a write is in progress; beginCompression and compress refuse to start when it is
	 * set, and Destroy, createArchive and close call endCompression to finish an open session
	 * first.
	 */
	protected boolean FCompressing;
	/**
	 * Set by createArchive and cleared by close; while false, internalBeginCompression copies the
	 * entries already present in the opened archive before new ones are compressed.
	 */
	protected boolean FNewArchive;
	protected boolean FEncrypt;
	/**
	 * True when output goes back into FWorkStream instead of a separate destination; the archive
	 * is then rewritten from offset 0, and compress(String) and endCompression do not free
	 * FOutputStream.
	 */
	protected boolean FSameArchive;
	protected boolean FStrongEncryption;
	/**
	 * Decides what add does when an entry with the same name already exists under the parent; see
	 * the ordinal checks in add.
	 */
	protected TSBArcReplaceMode FReplaceMode;
	protected boolean FWinZipEncryption;
	/**
	 * Passed to each new entry by setupAddedFileEntry when getWinZipEncryption is set; the
	 * constructors start it at 128.
	 */
	protected int FWinZipAesKeySize;
	protected TElZipStrongEncryptionInfo FStrongEncryptionInfo;
	/**
	 * Receives every archive byte; FOwnOutputStream marks a stream opened here from a file name,
	 * which endCompression or compress(String) then frees.
	 */
	protected TElStream FOutputStream;
	protected boolean FOwnOutputStream;
	/**
	 * Position in FOutputStream where this archive starts; local header offsets and the central
	 * directory offset are stored relative to it, so an archive written after other data in
	 * Destination still counts offsets from its own start.
	 */
	protected long FOutputStreamBeginOffset;
	/**
	 * Input of the entry being compressed, obtained through doCompressionStreamNeeded;
	 * FOwnCompressionStream tells internalBeginCompression and internalFinishCompression whether
	 * they must free it.
	 */
	protected TElStream FCompressionStream;
	protected boolean FOwnCompressionStream;
	/**
	 * Raw algorithm value; internalBeginCompression accepts only 8, 9, 0, 12 and 14, and the
	 * constructors default it to 8.
	 */
	protected int FCompressionAlgorithm;
	/**
	 * Read by the compressing units of every entry and of the central directory; the bzip2 and
	 * LZMA paths reject values outside 1..9.
	 */
	protected int FCompressionLevel;
	/**
	 * Supplies the replacement file names written into masked local headers; reset to 0 by
	 * internalBeginCompression and advanced once per masked entry.
	 */
	protected int FEntryCounter;
	// uncompressed size of the central directory only, written to the Zip64 record
	protected long FCentralDirUncompressedSize;
	protected boolean FUseUTF8Filenames;

	/**
	 * Event holders; their method.code is tested for null before invoking, so an unassigned
	 * handler means default behaviour.
	 */
	protected TSBZipCompressionStreamNeededEvent FOnCompressionStreamNeeded;
	protected TSBZipCompressionStartEvent FOnCompressionStart;
	protected TSBZipCompressionFinishedEvent FOnCompressionFinished;

	/**
	 * Sixteen-byte lookup table filled in the static initializer and indexed with a four-bit value
	 * in adjustEntryBeforeCompression.
	 */
	static byte[] HEX_CHARS = new byte[16];
	static String SB_EVAL_FILE;
	/**
	 * Format string with one %d placeholder, filled by internalCompress with
	 * SBUtils.getRemainingDays().
	 */
	static String SB_EVAL_CONTENT_TPL;

	/**
	 * Sums getFileSize over the non-directory entries of FArchiveEntries to seed FOverallTotal for
	 * progress; directories add nothing and an empty list gives 0.
	 */
	protected final long calculateTotalCompressionSize() {
		long result = 0;
		int i = 0;
		result = 0;
		// The decrement-then-increment do-while visits indices 0..ubound1 inclusive and skips the
		// body when the list is empty; the same loop shape recurs throughout this class.
		int ubound1 = super.FArchiveEntries.getCount() - 1;
		i = 0;
		if (ubound1 >= i) {
			i--;
			do {
				i++;
				if (!((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(i)).getIsDirectory()) {
					result += ((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(i)).getFileSize();
				}
			} while (ubound1 > i);
		}
		return result;
	}

	/**
	 * Computes the CRC-32 of the bytes from the stream's current position to its end, reading 64
	 * KiB at a time, and optionally seeks back so the same bytes can be read again.
	 */
	protected final int calculateStreamCRC32(TElStream Stream, boolean SeekBack) {
		byte[] Buf = new byte[0];
		int result = 0;
		long BeginPos = 0;
		long ToRead = 0;
		int Size = 0;
		BeginPos = Stream.getPosition();
		// Only the remaining bytes are counted: a stream of length 100000 at position 0 is read as
		// 65536 and then 34464 bytes.
		ToRead = Stream.getLength() - Stream.getPosition();
		byte[][] bufRef = new byte[1][];

		system.fpc_initialize_array_dynarr(bufRef, 0);
		byte[][] bufRef1 = bufRef;
		bufRef1[0] = Buf;
		SBUtils.setLength(bufRef1, 65536);
		Buf = bufRef1[0];
		// Starts with all bits set and is XORed with 0xffffffff at the end, the usual CRC-32 pre-
		// and post-conditioning; SBCRC.crc32 chains the running value through result between
		// blocks.
		result = -1;
		// XORing both sides with the sign bit turns this into an unsigned comparison, so the loop
		// runs while ToRead is above zero.
		while ((ToRead ^ 0x8000000000000000L) > (0L ^ 0x8000000000000000L)) {
			Size = Stream.read(Buf, 0, 65536);
			ToRead -= Size;
			result = SBCRC.crc32(Buf, 0, Size, result);
		}
		byte[][] bufRef2 = new byte[1][];

		system.fpc_initialize_array_dynarr(bufRef2, 0);
		byte[][] bufRef3 = bufRef2;
		bufRef3[0] = Buf;
		SBUtils.releaseArray(bufRef3);
		Buf = bufRef3[0];
		result = (result ^ 0xffffffff);
		// createCompressionProcessingUnits passes true, so the input is back at its starting
		// position before compression reads it.
		if (SeekBack) {
			Stream.seek(BeginPos, TSBSeekOrigin.soFromBeginning);
		}
		return result;
	}

	/**
	 * Builds the processing chain for one file entry after clearProcessingUnits empties
	 * FProcessingUnits: index 0 compresses according to the entry's compression method and index
	 * 1, added only for encrypted entries, encrypts. Each unit then receives the crypto provider
	 * manager and initializeProcessing in index order. An unsupported method, or a level outside
	 * 1..9 for bzip2 or LZMA, throws EElZipError before any encrypting unit is created.
	 */
	protected void createCompressionProcessingUnits(TElZipArchiveDirectoryEntry Entry) {
		int index = 0;
		clearProcessingUnits();
		// Each add(null)/setItem(0, ...) pair grows the list by one slot and fills it, relying on
		// clearProcessingUnits having emptied the list so the new slot is index 0.
		if (Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_STORED) {
			this.FProcessingUnits.add(null);
			this.FProcessingUnits.setItem(0, new TElZipStoredProcessingUnit());

			((TElZipStoredProcessingUnit) this.FProcessingUnits.getItem(0)).setOutputStream(this.FOutputStream);
			((TElZipStoredProcessingUnit) this.FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
		} else {
			// Deflate64 enters this branch too but is rejected with
			// SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED.
			if (Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_DEFLATE || Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_DEFLATE64) {
				if (Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_DEFLATE64) {
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED, "Compression algorithm is not supported");
				} else {
					this.FProcessingUnits.add(null);
					this.FProcessingUnits.setItem(0, new TElZipDeflateCompressingUnit());

					((TElZipDeflateCompressingUnit) this.FProcessingUnits.getItem(0))
							.setOutputStream(this.FOutputStream);
					((TElZipDeflateCompressingUnit) this.FProcessingUnits.getItem(0))
							.setProcessingEntry(Entry);
					((TElZipDeflateCompressingUnit) this.FProcessingUnits.getItem(0))
							.setCompressionLevel(this.FCompressionLevel);
					((TElZipDeflateCompressingUnit) this.FProcessingUnits.getItem(0))
							.setDeflate64(Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_DEFLATE64);
				}
			} else {
				if (Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_BZIP2) {
					// level must be within 1..9 (unsigned comparison)
					if ((this.FCompressionLevel ^ 0x80000000) < -2147483647
							|| (this.FCompressionLevel ^ 0x80000000) > -2147483639) {
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid compression level");
					} else {
						this.FProcessingUnits.add(null);
						this.FProcessingUnits.setItem(0, new TElZipBZip2CompressingUnit());

						((TElZipBZip2CompressingUnit) this.FProcessingUnits.getItem(0))
								.setOutputStream(this.FOutputStream);
						((TElZipBZip2CompressingUnit) this.FProcessingUnits.getItem(0))
								.setProcessingEntry(Entry);
						((TElZipBZip2CompressingUnit) this.FProcessingUnits.getItem(0))
								.setCompressionLevel(this.FCompressionLevel);
					}
				} else {
					if (Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_LZMA) {
						// Same unsigned range check as for bzip2: level 0 becomes -2147483648,
						// below -2147483647; level 10 becomes -2147483638, above -2147483639; a
						// negative level such as -1 becomes 2147483647; all three throw.
						if ((this.FCompressionLevel ^ 0x80000000) < -2147483647
								|| (this.FCompressionLevel ^ 0x80000000) > -2147483639) {
							throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid compression level");
						} else {
							// Unlike the other compressing units, the LZMA unit also receives the
							// input stream and a progress callback bound to this writer's
							// doProgress.
							this.FProcessingUnits.add(null);
							this.FProcessingUnits.setItem(0, new TElZipLzmaCompressingUnit());
							((TElZipLzmaCompressingUnit) this.FProcessingUnits.getItem(0))
									.setDoProgress(new TSBLzmaOnProgressFunc(this, "doProgress",
											new Class[] { Long.TYPE, Long.TYPE, TSBBoolean.class }));

							((TElZipLzmaCompressingUnit) this.FProcessingUnits.getItem(0))
									.setInputStream(this.FCompressionStream);
							((TElZipLzmaCompressingUnit) this.FProcessingUnits.getItem(0))
									.setOutputStream(this.FOutputStream);
							((TElZipLzmaCompressingUnit) this.FProcessingUnits.getItem(0))
									.setProcessingEntry(Entry);
							((TElZipLzmaCompressingUnit) this.FProcessingUnits.getItem(0))
									.setCompressionLevel(this.FCompressionLevel);
						}
					} else {
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED, "Compression algorithm is not supported");
					}
				}
			}
		}
		// Encrypting unit choice: TElZipOldStyleEncryptingUnit when neither getWinZipEncryption
		// nor getStrongEncryption is set on the entry, the strong-encryption unit when only
		// getStrongEncryption is set, and TElZipWinZipAesEncryptingUnit whenever
		// getWinZipEncryption is set.
		if (Entry.getEncrypted()) {
			if (!Entry.getWinZipEncryption()) {
				if (!Entry.getStrongEncryption()) {
					this.FProcessingUnits.add(null);
					this.FProcessingUnits.setItem(1, new TElZipOldStyleEncryptingUnit());

					((TElZipOldStyleEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setOutputStream(this.FOutputStream);
					((TElZipOldStyleEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setProcessingEntry(Entry);

					// On this path the entry's CRC32 is set before any block is processed: the
					// remaining input is read once to compute it, and calculateStreamCRC32 rewinds
					// the stream so compression then reads the same bytes.
					Entry.setCRC32(calculateStreamCRC32(this.FCompressionStream, true));

					((TElZipOldStyleEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setPassword(this.FPassword);
					((TElZipOldStyleEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this,
									"processingUnitPasswordNeeded",
									new Class[] { TObject.class, TObject.class, TSBString.class,
											TSBBoolean.class }));
				} else {
					// Strong-encryption parameters come from the entry's own
					// TElZipStrongEncryptionInfo, which setupAddedFileEntry filled from the
					// writer's info through assign.
					this.FProcessingUnits.add(null);
					this.FProcessingUnits.setItem(1, new TElZipStrongEncryptionEncryptingUnit());

					((TElZipStrongEncryptionEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setOutputStream(this.FOutputStream);
					((TElZipStrongEncryptionEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setProcessingEntry(Entry);
					((TElZipStrongEncryptionEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setPassword(this.FPassword);
					((TElZipStrongEncryptionEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setEncryptionAlgorithm(Entry.getStrongEncryptionInfo()
									.getEncryptionAlgorithm());
					((TElZipStrongEncryptionEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setEncryptionKeySize(Entry.getStrongEncryptionInfo().getKeyLength());
					((TElZipStrongEncryptionEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setUseTripleDES(Entry.getStrongEncryptionInfo().getUse3DES());
					((TElZipStrongEncryptionEncryptingUnit) this.FProcessingUnits.getItem(1))
							.setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this,
									"processingUnitPasswordNeeded",
									new Class[] { TObject.class, TObject.class, TSBString.class,
											TSBBoolean.class }));
				}
			} else {
				this.FProcessingUnits.add(null);
				this.FProcessingUnits.setItem(1, new TElZipWinZipAesEncryptingUnit());

				((TElZipWinZipAesEncryptingUnit) this.FProcessingUnits.getItem(1))
						.setOutputStream(this.FOutputStream);
				((TElZipWinZipAesEncryptingUnit) this.FProcessingUnits.getItem(1))
						.setProcessingEntry(Entry);
				((TElZipWinZipAesEncryptingUnit) this.FProcessingUnits.getItem(1))
						.setPassword(this.FPassword);
				((TElZipWinZipAesEncryptingUnit) this.FProcessingUnits.getItem(1))
						.setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this,
								"processingUnitPasswordNeeded",
								new Class[] { TObject.class, TObject.class, TSBString.class,
										TSBBoolean.class }));
			}
			// the compressing unit feeds the encrypting unit instead of the output stream
			((TElZipProcessingUnit) this.FProcessingUnits.getItem(0)).setOutputStream(null);
			((TElZipProcessingUnit) this.FProcessingUnits.getItem(0))
					.setOutputProcessingUnit(((TElZipProcessingUnit) this.FProcessingUnits
							.getItem(1)));
		}
		// Initialization runs after the chaining above, so each unit already has its output stream
		// or next unit set when initializeProcessing is called.
		int ubound1 = this.FProcessingUnits.getCount() - 1;
		index = 0;
		if (ubound1 >= index) {
			index--;
			do {
				index++;
				((TElZipProcessingUnit) this.FProcessingUnits.getItem(index))
						.setCryptoProviderManager(this.FCryptoProviderManager);
				((TElZipProcessingUnit) this.FProcessingUnits.getItem(index)).initializeProcessing();
			} while (ubound1 > index);
		}
		return;
	}

	/**
	 * Builds the chain used while the central directory is written: an optional compressing unit
	 * chosen by getCompressionAlgorithm and, when strong encryption and directory encryption are
	 * both on, a strong-encryption unit after it. No entry is attached, and the last unit writes
	 * to FOutputStream. writeCentralDirectory calls this only when the directory is compressed or
	 * encrypted.
	 */
	protected final void createCentralDirectoryCompressingUnits() {
		int Idx = 0;
		clearProcessingUnits();
		if (this.getDirectoryCompressed()) {
			// Same checks as for entries but on raw values: 9 is rejected, 12 and 14 need a level
			// in 1..9, and any value other than 8, 12 or 14 throws; the whole block is skipped
			// when the directory is not compressed.
			if (this.getCompressionAlgorithm() == 8 || this.getCompressionAlgorithm() == 9) {
				if (this.getCompressionAlgorithm() == 9) {
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED, "Compression algorithm is not supported");
				} else {
					super.FProcessingUnits.add(null);
					super.FProcessingUnits.setItem(0, new TElZipDeflateCompressingUnit());

					((TElZipDeflateCompressingUnit) super.FProcessingUnits.getItem(0))
							.setOutputStream(this.FOutputStream);
					((TElZipDeflateCompressingUnit) super.FProcessingUnits.getItem(0))
							.setProcessingEntry(null);
					((TElZipDeflateCompressingUnit) super.FProcessingUnits.getItem(0))
							.setCompressionLevel(this.FCompressionLevel);
					((TElZipDeflateCompressingUnit) super.FProcessingUnits.getItem(0))
							.setDeflate64(this.getCompressionAlgorithm() == 9);
				}
			} else {
				if (this.getCompressionAlgorithm() == 12) {
					if ((this.FCompressionLevel ^ 0x80000000) < -2147483647
							|| (this.FCompressionLevel ^ 0x80000000) > -2147483639) {
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid compression level");
					} else {
						super.FProcessingUnits.add(null);
						super.FProcessingUnits.setItem(0, new TElZipBZip2CompressingUnit());

						((TElZipBZip2CompressingUnit) super.FProcessingUnits.getItem(0))
								.setOutputStream(this.FOutputStream);
						((TElZipBZip2CompressingUnit) super.FProcessingUnits.getItem(0))
								.setProcessingEntry(null);
						((TElZipBZip2CompressingUnit) super.FProcessingUnits.getItem(0))
								.setCompressionLevel(this.FCompressionLevel);
					}
				} else {
					if (this.getCompressionAlgorithm() == 14) {
						if ((this.FCompressionLevel ^ 0x80000000) < -2147483647
								|| (this.FCompressionLevel ^ 0x80000000) > -2147483639) {
							throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid compression level");
						} else {
							super.FProcessingUnits.add(null);
							super.FProcessingUnits.setItem(0, new TElZipLzmaCompressingUnit());

							((TElZipLzmaCompressingUnit) super.FProcessingUnits.getItem(0))
									.setInputStream(this.FCompressionStream);
							((TElZipLzmaCompressingUnit) super.FProcessingUnits.getItem(0))
									.setOutputStream(this.FOutputStream);
							((TElZipLzmaCompressingUnit) super.FProcessingUnits.getItem(0))
									.setProcessingEntry(null);
							((TElZipLzmaCompressingUnit) super.FProcessingUnits.getItem(0))
									.setCompressionLevel(this.FCompressionLevel);
						}
					} else {
						throw new EElZipError(SBArcZip.SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED, "Compression algorithm is not supported");
					}
				}
			}
		}
		// Directory encryption without strong encryption adds no unit here; if the directory is
		// not compressed either, the list stays empty and centralDirectoryWrite writes straight to
		// FOutputStream.
		if (this.getStrongEncryption() && this.getDirectoryEncrypted()) {
			// Idx, the value returned by add, is used as the slot of the new encrypting unit and
			// to find the unit before it.
			Idx = super.FProcessingUnits.add(null);
			super.FProcessingUnits.setItem(Idx, new TElZipStrongEncryptionEncryptingUnit());

			((TElZipStrongEncryptionEncryptingUnit) super.FProcessingUnits.getItem(Idx))
					.setOutputStream(this.FOutputStream);
			((TElZipStrongEncryptionEncryptingUnit) super.FProcessingUnits.getItem(Idx))
					.setProcessingEntry(null);
			((TElZipStrongEncryptionEncryptingUnit) super.FProcessingUnits.getItem(Idx))
					.setPassword(this.FPassword);
			((TElZipStrongEncryptionEncryptingUnit) super.FProcessingUnits.getItem(Idx))
					.setEncryptionAlgorithm(this.getStrongEncryptionInfo()
							.getEncryptionAlgorithm());
			((TElZipStrongEncryptionEncryptingUnit) super.FProcessingUnits.getItem(Idx))
					.setEncryptionKeySize(this.getStrongEncryptionInfo().getKeyLength());
			((TElZipStrongEncryptionEncryptingUnit) super.FProcessingUnits.getItem(Idx))
					.setUseTripleDES(this.getStrongEncryptionInfo().getUse3DES());
			((TElZipStrongEncryptionEncryptingUnit) super.FProcessingUnits.getItem(Idx))
					.setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this,
							"processingUnitPasswordNeeded",
							new Class[] { TObject.class, TObject.class, TSBString.class,
									TSBBoolean.class }));
			// Only when a compressing unit precedes the encryptor is its output moved from the
			// stream to the encryptor; otherwise the encryptor sits first and receives
			// centralDirectoryWrite's blocks itself.
			if (Idx > 0) {
				((TElZipProcessingUnit) super.FProcessingUnits.getItem(Idx - 1)).setOutputStream(null);
				((TElZipProcessingUnit) super.FProcessingUnits.getItem(Idx - 1))
						.setOutputProcessingUnit(((TElZipProcessingUnit) super.FProcessingUnits
								.getItem(Idx)));
			}
		}
		int ubound1 = super.FProcessingUnits.getCount() - 1;
		Idx = 0;
		if (ubound1 >= Idx) {
			Idx--;
			do {
				Idx++;
				((TElZipProcessingUnit) super.FProcessingUnits.getItem(Idx))
						.setCryptoProviderManager(this.FCryptoProviderManager);
				((TElZipProcessingUnit) super.FProcessingUnits.getItem(Idx))
						.initializeProcessing();
			} while (ubound1 > Idx);
		}
		return;
	}

	/**
	 * Writes one entry's central directory header, skipping entries whose getProcess is false or
	 * whose parent's is false, and directory entries with a null or empty file name. Since save
	 * receives null, the header bytes reach the output only through the centralDirectoryWrite
	 * handler set as OnWrite.
	 */
	protected final void internalWriteEntryToCentralDir(TElZipArchiveDirectoryEntry Entry) {
		try {
			if (Entry.getProcess() && (Entry.getParent() == null || Entry.getParent().getProcess())) {
				if (!((TElArchiveDirectoryEntry) Entry).getIsDirectory()) {
					Entry.FCentralFileHeader
							.setOnWrite(new TSBZipWriteEvent(
									this,
									"centralDirectoryWrite",
									new Class[] { TObject.class, TObject.class, Class.forName("[B"),
											Integer.TYPE, Integer.TYPE }));
					Entry.FCentralFileHeader.save(null);
				} else {
					int nameLen = (((((TElArchiveDirectoryEntry) Entry).getFileName() == null)) ? (0)
							: (((TElArchiveDirectoryEntry) Entry)
									.getFileName().length()));

					if (nameLen > 0) {
						Entry.FCentralFileHeader
								.setOnWrite(new TSBZipWriteEvent(
										this,
										"centralDirectoryWrite",
										new Class[] { TObject.class, TObject.class,
												Class.forName("[B"), Integer.TYPE, Integer.TYPE }));
						Entry.FCentralFileHeader.save(null);
					}
				}
			}
			return;
		} catch (Throwable e) {
			// rethrow lets checked exceptions, such as the ClassNotFoundException declared by
			// Class.forName, leave this method without a throws clause.
			throw rethrow(e);
		}
	}

	/**
	 * OnWrite handler for central directory headers: each block is counted into
	 * FCentralDirUncompressedSize before any compression, then either pushed into the first
	 * processing unit or written directly.
	 */
	protected final void centralDirectoryWrite(TObject Sender, TObject UserData, byte[] Buffer,
			int Index, int Size) {
		this.FCentralDirUncompressedSize += Size;
		// Both conditions are needed: with compression or encryption switched on but no unit
		// created, for example directory encryption without strong encryption, the bytes go
		// straight to FOutputStream.
		if ((this.getDirectoryEncrypted() || this.getDirectoryCompressed())
				&& super.FProcessingUnits.getCount() > 0) {
			// processBlock takes the size through a one-element array so it can hand a count back.
			int[] sizeRef = new int[1];
			sizeRef[0] = Size;
			((TElZipProcessingUnit) super.FProcessingUnits.getItem(0)).processBlock(Buffer, Index, sizeRef);
			Size = sizeRef[0];
		} else {
			FOutputStream.write(Buffer, Index, Size);
		}
		return;
	}

	/**
	 * Copies the writer's current compression method and level, encryption switches and, for AES,
	 * version and key size onto a newly added file entry. updateInternalFileData runs last so the
	 * entry's internal data reflect these values.
	 */
	protected final void setupAddedFileEntry(TElZipArchiveDirectoryEntry Entry) {
		Entry.setCompressionMethod(this.FCompressionAlgorithm);
		Entry.setCompressionLevel(this.FCompressionLevel);
		Entry.setEncrypted(getEncrypt());
		Entry.setStrongEncryption(getStrongEncryption());
		Entry.setWinZipEncryption(getWinZipEncryption());
		// For strong encryption the writer's info is switched to password use without certificates
		// and then passed to the entry's info through assign, so the entry receives those flags.
		if (getEncrypt() && getStrongEncryption()) {
			Entry.setStrongEncryptionInfoLoaded(true);

			this.getStrongEncryptionInfo().setUsePassword(true);

			this.getStrongEncryptionInfo().setUseCertificates(false);

			Entry.getStrongEncryptionInfo().assign(this.FStrongEncryptionInfo);
		}
		if (getWinZipEncryption()) {
			// Version 2 is what later makes internalFinishCompression store a CRC32 of 0 for this
			// entry.
			Entry.setWinZipEncryptionVersion(2);
			Entry.setWinZipAesKeySize(getWinZipAesKeySize());
		}
		Entry.updateInternalFileData();
		return;
	}

	/**
	 * When strong encryption and directory encryption are both on, hides the entry's details in
	 * its local header: sets the mask flag, keeps only Zip64 extensions and replaces the file name
	 * with one built from FEntryCounter. Otherwise the entry is left unchanged.
	 */
	protected final void adjustEntryBeforeCompression(TElZipArchiveDirectoryEntry Entry) {
		byte[] MaskName = new byte[0];
		int index = 0;
		int Len = 0;
		if (getStrongEncryption() && this.getDirectoryEncrypted()) {
			Entry.FLocalFileHeader.setGeneralBitFlag(Entry.FLocalFileHeader.getGeneralBitFlag()
					| SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER);
			index = 0;
			// index advances only when an extension is kept, because removing one shifts the later
			// ones down to the same index.
			while (Entry.FLocalFileHeader.getExtensions().getExtensionCount() > index) {
				if (Entry.FLocalFileHeader.getExtensions().getExtensions(index)
						.getExtensionType() != SBZipUtils.ZIP_EXTENSION_ZIP64) {
					Entry.FLocalFileHeader.getExtensions().removeExtension(index);
				} else {
					index++;
				}
			}
			// the real file name is hidden: the local header gets the entry counter in hex
			index = FEntryCounter;
			Len = 0;
			// Characters are produced from the low nibble upward and reversed afterwards; the
			// do-while yields one character for a counter of 0. Example: 42 is 0x2A, giving
			// HEX_CHARS[10] then HEX_CHARS[2], reversed to HEX_CHARS[2], HEX_CHARS[10].
			do {
				byte[][] maskRef = new byte[1][];

				system.fpc_initialize_array_dynarr(maskRef, 0);
				byte[][] maskRef1 = maskRef;
				maskRef1[0] = MaskName;
				SBUtils.setLength(maskRef1, Len + 1);
				MaskName = maskRef1[0];
				MaskName[Len] = (byte) HEX_CHARS[index & 0xF];
				Len++;
				// The unsigned shift lets even a negative counter reach 0, after at most eight
				// characters.
				index = index >>> 4;
			} while (index != 0);
			Entry.FLocalFileHeader.setFileName(SBZipUtils.reverseBuffer(MaskName));
			byte[][] maskRef = new byte[1][];

			system.fpc_initialize_array_dynarr(maskRef, 0);
			byte[][] maskRef1 = maskRef;
			maskRef1[0] = MaskName;
			SBUtils.releaseArray(maskRef1);
			MaskName = maskRef1[0];
			// Advanced only for masked entries, so successive masked entries in one run get
			// consecutive counter values as names.
			FEntryCounter++;
		}
		return;
	}

	/**
	 * Marks the entry as already compressed, the flag copyCompressedEntries, compressEntries and
	 * updateCompression use to tell written entries from pending ones. With masked local headers,
	 * the CRC, time, date and sizes in the local header are zeroed as well.
	 */
	protected final void adjustEntryAfterCompression(TElZipArchiveDirectoryEntry Entry) {
		Entry.FAlreadyCompressed = true;
		if (getStrongEncryption() && this.getDirectoryEncrypted()) {
			Entry.FLocalFileHeader.setCRC32(0);

			Entry.FLocalFileHeader.setLastModFileTime(0);

			Entry.FLocalFileHeader.setLastModFileDate(0);
			// sizes below 0xFFFFFFFF are cleared (unsigned comparison)
			if ((Entry.FLocalFileHeader.getCompressedSize() ^ 0x80000000) < Integer.MAX_VALUE) {
				Entry.FLocalFileHeader.setCompressedSize(0);
			}
			if ((Entry.FLocalFileHeader.getOriginalSize() ^ 0x80000000) < Integer.MAX_VALUE) {
				Entry.FLocalFileHeader.setOriginalSize(0);
			}
		}
		return;
	}

	/**
	 * Prepares one file entry for compression: obtains its input stream, corrects the entry's size
	 * and the overall total from what is really left in that stream, and builds the processing
	 * chain. Throws SB_ZIP_ERROR_NO_INPUT when no source yields a stream.
	 */
	protected final void internalBeginCompression(TElZipArchiveDirectoryEntry Entry) {
		long Size = 0;
		TElStream[] streams = new TElStream[1];

		streams[0] = this.FCompressionStream;
		doCompressionStreamNeeded(Entry, streams);
		this.FCompressionStream = streams[0];
		if (this.FCompressionStream != null) {
			// Counted from the current position, so a stream already read partway contributes only
			// its remainder.
			Size = this.FCompressionStream.getLength() - this.FCompressionStream.getPosition();
			// Replaces the recorded size with the real one in FOverallTotal: an entry recorded as
			// 1000 bytes whose stream holds 1200 raises the total by 200.
			this.FOverallTotal = Size + this.FOverallTotal
					- ((TElArchiveDirectoryEntry) Entry).getFileSize();

			((TElArchiveDirectoryEntry) Entry).setFileSize(Size);

			((TElArchiveDirectoryEntry) Entry).setCompressedSize(0);
			// empty entries are stored unencrypted
			if (Entry.getEncrypted() && ((TElArchiveDirectoryEntry) Entry).getFileSize() == 0) {
				Entry.setCompressionMethod(SBZipUtils.ZIP_COMPRESSION_STORED);
				Entry.setEncrypted(false);
				Entry.setStrongEncryption(false);
				Entry.setWinZipEncryption(false);
				Entry.setStrongEncryptionInfoLoaded(false);
				Entry.updateInternalFileData();
			}
			// If building the chain fails, an input stream opened here is freed before the
			// exception continues, because internalFinishCompression, which normally frees it, is
			// not reached.
			try {
				createCompressionProcessingUnits(Entry);
			} catch (Throwable e) {
				if (this.FOwnCompressionStream && this.FCompressionStream != null) {
					Object[] holder = new Object[1];
					holder[0] = this.FCompressionStream;

					SBUtils.freeAndNil(holder);
					this.FCompressionStream = (TElStream) holder[0];
				}
				throw rethrow(e);
			}
			// FProcessed counts input bytes read for this entry and drives the loop in
			// internalCompressEntry.
			this.FProcessed = 0;
			return;
		}
		throw new EElZipError(SBArcZip.SB_ZIP_ERROR_NO_INPUT, "No input for compression");
	}

	/**
	 * Reads one block of at most 64 KiB from the input into FBuffer, pushes it into the first
	 * processing unit, adds the count to FProcessed and reports progress; a progress handler that
	 * sets Cancel makes it throw EElZipOperationCancelledError.
	 */
	protected final void internalUpdateCompression(TElZipArchiveDirectoryEntry Entry) {
		TSBBoolean Cancel = new TSBBoolean();
		int Size = 0;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		Size = 65536;
		// Unsigned comparison that shrinks the block to what remains: with FileSize 100000 and
		// FProcessed 65536, the read asks for 34464 bytes.
		if ((Size ^ 0x8000000000000000L) > (((TElArchiveDirectoryEntry) Entry).getFileSize()
				- this.FProcessed ^ 0x8000000000000000L)) {
			Size = (int) (((TElArchiveDirectoryEntry) Entry).getFileSize() - this.FProcessed);
		}
		// FProcessed later grows by what read returned, which may be less than requested.
		Size = this.FCompressionStream.read(this.FBuffer, 0, Size);
		int[] sizeRef = new int[1];
		sizeRef[0] = Size;
		((TElZipProcessingUnit) this.FProcessingUnits.getItem(0)).processBlock(
				this.FBuffer, 0, sizeRef);
		Size = sizeRef[0];
		this.FProcessed += Size;
		doProgress(this.FProcessed, ((TElArchiveDirectoryEntry) Entry).getFileSize(), Cancel);
		if (!TSBBoolean.assign(Cancel)) {
			return;
		}
		throw new EElZipOperationCancelledError(SBArcZip.SB_ZIP_ERROR_OPERATION_CANCELLED,
				"Synchronous operation has been cancelled");
	}

	/**
	 * Finalizes every unit in index order, then takes the CRC32 from the compressing unit at index
	 * 0 and the compressed size from the last unit, so an encrypted entry's size is what the
	 * encryptor wrote. The chain is then cleared and an input stream opened by
	 * doCompressionStreamNeeded is freed.
	 */
	protected void internalFinishCompression(TElZipArchiveDirectoryEntry Entry) {
		int index = 0;
		int Count = 0;
		Count = this.FProcessingUnits.getCount();
		int ubound1 = Count - 1;
		index = 0;
		if (ubound1 >= index) {
			index--;
			do {
				index++;
				((TElZipProcessingUnit) this.FProcessingUnits.getItem(index)).finalizeProcessing();
			} while (ubound1 > index);
		}
		// The XOR test is an unsigned version <= 1; entries with getWinZipEncryption and version
		// 2, as set by setupAddedFileEntry, get CRC32 0.
		if (!Entry.getWinZipEncryption()
				|| (Entry.getWinZipEncryptionVersion() ^ 0x80000000) <= -2147483647) {
			Entry.setCRC32(((TElZipProcessingUnit) this.FProcessingUnits.getItem(0)).getCRC32());
		} else {
			Entry.setCRC32(0);
		}
		((TElArchiveDirectoryEntry) Entry).setCompressedSize(((TElZipProcessingUnit) this.FProcessingUnits
				.getItem(Count - 1)).getWrittenData());
		clearProcessingUnits();
		if (this.FOwnCompressionStream && this.FCompressionStream != null) {
			Object[] holder = new Object[1];
			holder[0] = this.FCompressionStream;

			SBUtils.freeAndNil(holder);
			this.FCompressionStream = (TElStream) holder[0];
		}
		return;
	}

	/**
	 * Prepares an opened archive for rewriting. FArchiveEntries is reordered so already-compressed
	 * entries come first, sorted by TElZipArchiveDirectoryEntryComparer, followed by new ones in
	 * their previous order. Each already-compressed entry that is processed then has its local
	 * header and data copied byte for byte from FWorkStream to FOutputStream; one whose local
	 * header changed or that needs recompression makes it throw SB_ZIP_ERROR_INTERNAL_ERROR.
	 */
	protected final void copyCompressedEntries() {
		TSBBoolean Cancel = new TSBBoolean();
		TSBBoolean DoCompress = new TSBBoolean();
		int index = 0;
		TElZipArchiveDirectoryEntry Entry = null;
		TElZipLocalFileHeader Header = null;
		long Size = 0;
		long OldOffset = 0;
		long NewOffset = 0;
		ArrayList NewEntries = null;
		ArrayList OldEntries = null;
		TElZipArchiveDirectoryEntryComparer Comparer = null;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		TSBBoolean.assign(false).fpcDeepCopy(DoCompress);
		Size = 0;
		OldOffset = 0;
		NewOffset = 0;
		Header = new TElZipLocalFileHeader();
		NewEntries = new ArrayList();
		OldEntries = new ArrayList();
		// already compressed entries go first, sorted; new entries follow
		try {
			int ubound3 = this.FArchiveEntries.getCount() - 1;
			index = 0;
			if (ubound3 >= index) {
				index--;
				do {
					index++;
					if (!((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(index)).FAlreadyCompressed) {
						NewEntries.add(this.FArchiveEntries.getItem(index));
					} else {
						OldEntries.add(this.FArchiveEntries.getItem(index));
					}
				} while (ubound3 > index);
			}
			// The comparer is freed in the finally whether or not sorting succeeds.
			Comparer = new TElZipArchiveDirectoryEntryComparer();
			try {
				Collections.sort(OldEntries, Comparer);
			}
			finally {
				Object[] holder = new Object[1];
				holder[0] = Comparer;

				SBUtils.freeAndNil(holder);
				Comparer = (TElZipArchiveDirectoryEntryComparer) holder[0];
			}
			((java.util.ArrayList) this.FArchiveEntries).clear();
			int ubound8 = OldEntries.getCount() - 1;
			index = 0;
			if (ubound8 >= index) {
				index--;
				do {
					index++;
					this.FArchiveEntries.add(OldEntries.getItem(index));
				} while (ubound8 > index);
			}
			int ubound9 = NewEntries.getCount() - 1;
			index = 0;
			if (ubound9 >= index) {
				index--;
				do {
					index++;
					this.FArchiveEntries.add(NewEntries.getItem(index));
				} while (ubound9 > index);
			}
		}
		finally {
			Object[] holder = new Object[1];
			holder[0] = NewEntries;

			SBUtils.freeAndNil(holder);
			NewEntries = (ArrayList) holder[0];
			Object[] holder1 = new Object[1];
			holder1[0] = OldEntries;

			SBUtils.freeAndNil(holder1);
			OldEntries = (ArrayList) holder1[0];
		}
		try {
			int ubound14 = this.FArchiveEntries.getCount() - 1;
			index = 0;
			if (ubound14 >= index) {
				index--;
				do {
					index++;
					if (((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(index)).FAlreadyCompressed) {
						Entry = (TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(index);
						if (Entry.getProcess()) {
							doCompressionStart(Entry, DoCompress);
							// A declined entry gets setProcess(false) and counts as processed for
							// progress, so internalWriteEntryToCentralDir leaves it out of the
							// central directory.
							if (TSBBoolean.not(DoCompress)) {
								Entry.setProcess(false);
								this.FOverallProcessed += ((TElArchiveDirectoryEntry) Entry)
										.getFileSize();
							} else {
								if (!Entry.localHeaderChanged() && !Entry.needsRecompression()) {
									OldOffset = Entry.getLocalHeaderOffset();
									NewOffset = this.FOutputStream.getPosition();
									this.FWorkStream.seek(OldOffset, TSBSeekOrigin.soFromBeginning);
									TElZipLocalFileHeader[] headerRef = new TElZipLocalFileHeader[1];
									headerRef[0] = Header;
									// The header is parsed only to learn its length; Size is that
									// length, read as unsigned 32-bit through the 0xffffffffL
									// mask, plus the compressed data, so a 46-byte header with
									// 1000 bytes of data copies 1046 bytes.
									boolean headerRead = this.FZipProcessor.processLocalHeader(this.FWorkStream,
											headerRef);
									Header = headerRef[0];
									if (!headerRead) {
										throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE,
												"Invalid local file header");
									}
									Size = (((TElZipEntity) Header).getBodySize() & 0xffffffffL)
											+ ((TElArchiveDirectoryEntry) Entry).getCompressedSize();
									SBZipUtils.copyStreamPart(this.FWorkStream, OldOffset,
											this.FOutputStream, NewOffset, Size);
									if (!((TElArchiveDirectoryEntry) Entry).getIsDirectory()) {
										doProgress(((TElArchiveDirectoryEntry) Entry).getFileSize(),
												((TElArchiveDirectoryEntry) Entry).getFileSize(),
												Cancel);
										// Cancellation is checked after the copy, so the entry's
										// bytes are already in the output when the exception is
										// thrown.
										if (TSBBoolean.assign(Cancel)) {
											throw new EElZipOperationCancelledError(
													SBArcZip.SB_ZIP_ERROR_OPERATION_CANCELLED,
													"Synchronous operation has been cancelled");
										} else {
											this.FOverallProcessed += ((TElArchiveDirectoryEntry) Entry)
													.getFileSize();
										}
									}
									Entry.setLocalHeaderOffset(NewOffset);
									// The output position is set explicitly to just after the
									// copied bytes, so the next entry starts there whatever
									// position copyStreamPart leaves behind.
									this.FOutputStream.seek(NewOffset + Size, TSBSeekOrigin.soFromBeginning);
									doCompressionFinished(Entry);
								} else {
									throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INTERNAL_ERROR, "Internal error");
								}
							}
						}
					}
				} while (ubound14 > index);
			}
		} finally {
			Object[] holder = new Object[1];
			holder[0] = Header;

			SBUtils.freeAndNil(holder);
			Header = (TElZipLocalFileHeader) holder[0];
		}
		return;
	}

	/**
	 * Compresses pending entries. During a session it starts right after the last entry marked
	 * FAlreadyCompressed, so nothing before that point is revisited; later entries are compressed
	 * unless already marked.
	 */
	protected final void compressEntries() {
		int index = 0;
		int count = 0;
		if (this.FCompressing) {
			// skip entries already compressed during this session
			count = this.FArchiveEntries.getCount();
			// Example: flags [done, done, new, done, new, new] stop count at 4, so only entries 4
			// and 5 are visited and the new entry at 2 is left alone.
			while (count > 0
					&& !((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(count - 1)).FAlreadyCompressed) {
				count--;
			}
		} else {
			count = 0;
		}
		int ubound1 = this.FArchiveEntries.getCount() - 1;
		index = count;
		if (ubound1 >= index) {
			index--;
			do {
				index++;
				if (!((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(index)).FAlreadyCompressed) {
					internalCompressEntry(((TElZipArchiveDirectoryEntry) this.FArchiveEntries
							.getItem(index)));
				}
			} while (ubound1 > index);
		}
		return;
	}

	/**
	 * Writes the central directory, an optional Zip64 end record and locator, and the
	 * end-of-central-directory record at the current output position. Headers flow through
	 * centralDirectoryWrite, compressed or encrypted by the chain from
	 * createCentralDirectoryCompressingUnits when one exists. Offsets stored in the records are
	 * relative to FOutputStreamBeginOffset.
	 */
	protected final void writeCentralDirectory() {
		long CentralDirPosition = 0;
		long Zip64EndOfCentralDirPosition = 0;
		long CentralDirSize = 0;
		long TotalEntries = 0;
		TElZipEndOfCentralDirectory EndOfCentralDir = null;
		TElZip64EndOfCentralDirectoryLocator Zip64EndOfCentralDirLocator = null;
		TElZip64EndOfCentralDirectory Zip64EndOfCentralDir = null;
		boolean UseZip64 = false;
		int index = 0;
		CentralDirPosition = this.FOutputStream.getPosition();
		// Reset here because centralDirectoryWrite adds to it for every block; it ends up as the
		// Zip64 record's original size.
		this.FCentralDirUncompressedSize = 0;
		if (getDirectoryEncrypted() || getDirectoryCompressed()) {
			createCentralDirectoryCompressingUnits();
		}
		int ubound1 = this.FArchiveEntries.getCount() - 1;
		index = 0;
		if (ubound1 >= index) {
			index--;
			do {
				index++;
				internalWriteEntryToCentralDir((TElZipArchiveDirectoryEntry) this.FArchiveEntries
						.getItem(index));
			} while (ubound1 > index);
		}
		// Units are finalized before the output position is read below, so whatever
		// finalizeProcessing writes is counted in CentralDirSize.
		if (getDirectoryEncrypted() || getDirectoryCompressed()) {
			int ubound4 = this.FProcessingUnits.getCount() - 1;
			index = 0;
			if (ubound4 >= index) {
				index--;
				do {
					index++;
					((TElZipProcessingUnit) this.FProcessingUnits.getItem(index))
							.finalizeProcessing();
				} while (ubound4 > index);
			}
			clearProcessingUnits();
		}
		EndOfCentralDir = new TElZipEndOfCentralDirectory();
		try {
			TotalEntries = calculateEntries(getDirectory());
			// CentralDirSize is the number of bytes actually written, compressed or encrypted if
			// the chain was used, while FCentralDirUncompressedSize holds the raw header byte
			// count.
			CentralDirSize = this.FOutputStream.getPosition() - CentralDirPosition;
			// Converted to an offset from the archive start: an archive beginning at output
			// position 500 with its directory at 10500 stores 10000.
			CentralDirPosition -= this.FOutputStreamBeginOffset;
			UseZip64 = false;

			EndOfCentralDir.setDiskNumber(0);

			EndOfCentralDir.setCentralDirStartDisk(0);
			// A compressed or encrypted directory takes the Zip64 path in every case, since the
			// compression and encryption fields are written only into the Zip64 record.
			if (getDirectoryEncrypted() || getDirectoryCompressed()) {
				UseZip64 = true;
			}
			// unsigned comparison against 65535
			if ((TotalEntries ^ 0x8000000000000000L) < -9223372036854710273L) {
				EndOfCentralDir.setEntriesOnDiskCount((int) TotalEntries);

				EndOfCentralDir.setEntriesCount((int) TotalEntries);
			} else {
				// Reached for 65535 entries or more: the 16-bit fields hold 65535 and the real
				// count goes into the Zip64 record; 65534 entries would still be written as is.
				EndOfCentralDir.setEntriesOnDiskCount(65535);

				EndOfCentralDir.setEntriesCount(65535);
				UseZip64 = true;
			}
			// unsigned comparison against 0xFFFFFFFF
			if ((CentralDirSize ^ 0x8000000000000000L) < -9223372032559808513L) {
				EndOfCentralDir.setCentralDirSize((int) CentralDirSize);
			} else {
				// -1 fills the 32-bit field with 0xFFFFFFFF; the true size then appears only in
				// the Zip64 record.
				EndOfCentralDir.setCentralDirSize(-1);

				UseZip64 = true;
			}
			// Same unsigned test for the offset: a directory starting 0xFFFFFFFF bytes or more
			// past the archive start stores -1 and turns on Zip64.
			if ((CentralDirPosition ^ 0x8000000000000000L) < -9223372032559808513L) {
				EndOfCentralDir.setCentralDirOffset((int) CentralDirPosition);
			} else {
				EndOfCentralDir.setCentralDirOffset(-1);

				UseZip64 = true;
			}
			// Overrides the counts chosen above, so a compressed or encrypted directory shows
			// 65535 entries in total and 0 on this disk in the end record, whatever the real
			// count.
			if (getDirectoryEncrypted() || getDirectoryCompressed()) {
				EndOfCentralDir.setEntriesCount(65535);

				EndOfCentralDir.setEntriesOnDiskCount(0);
			}
			EndOfCentralDir.setComment(SBUtils.bytesOfString(super.FArchiveComment));
			// Output order: Zip64 record, then locator, then the end record written after this
			// block.
			if (UseZip64) {
				// The Zip64 record is written at the current position, so this relative offset is
				// what the locator stores to find it.
				Zip64EndOfCentralDirPosition = this.FOutputStream.getPosition()
						- this.FOutputStreamBeginOffset;
				Zip64EndOfCentralDir = new TElZip64EndOfCentralDirectory();
				Zip64EndOfCentralDirLocator = new TElZip64EndOfCentralDirectoryLocator();
				try {
					// For a compressed or encrypted directory the record uses structure version 2
					// and carries the compression method, both sizes and the encryption algorithm,
					// key length and flags from getStrongEncryptionInfo; otherwise structure
					// version 1 with only the common fields.
					if (getDirectoryCompressed() || getDirectoryEncrypted()) {
						Zip64EndOfCentralDir.setStructureVersion(2);
						Zip64EndOfCentralDir.setVersionMadeBy(62);
						Zip64EndOfCentralDir.setVersionToExtract(62);
						Zip64EndOfCentralDir.setCompressionMethod(getCompressionAlgorithm());
						Zip64EndOfCentralDir.setCompressedSize(CentralDirSize);
						Zip64EndOfCentralDir.setOriginalSize(this.FCentralDirUncompressedSize);

						Zip64EndOfCentralDir
								.setEncryptionAlgorithm(getStrongEncryptionInfo()
										.getEncryptionAlgorithm());
						Zip64EndOfCentralDir.setKeyLength(getStrongEncryptionInfo()
								.getKeyLength());
						if (!getStrongEncryptionInfo().getUse3DES()) {
							Zip64EndOfCentralDir.setEncryptionFlags(1);
						} else {
							// 16385 is 0x4001, the value 1 of the other branch with bit 14 added,
							// chosen when getUse3DES is set.
							Zip64EndOfCentralDir.setEncryptionFlags(16385);

						}
						Zip64EndOfCentralDir.setHashAlgortihm(0);
					} else {
						Zip64EndOfCentralDir.setStructureVersion(1);
						Zip64EndOfCentralDir.setVersionMadeBy(45);
						Zip64EndOfCentralDir.setVersionToExtract(45);
					}
					// The common fields take the full 64-bit count, size and offset, which the end
					// record may have replaced with 65535 or -1.
					Zip64EndOfCentralDir.setDiskNumber(0);
					Zip64EndOfCentralDir.setCentralDirStartDisk(0);
					Zip64EndOfCentralDir.setEntriesCount(TotalEntries);
					Zip64EndOfCentralDir.setEntriesOnDiskCount(TotalEntries);
					Zip64EndOfCentralDir.setCentralDirOffset(CentralDirPosition);
					Zip64EndOfCentralDir.setCentralDirSize(CentralDirSize);
					Zip64EndOfCentralDirLocator.setDiskNumber(0);
					Zip64EndOfCentralDirLocator.setOffset(Zip64EndOfCentralDirPosition);
					Zip64EndOfCentralDirLocator.setTotalDiskCount(1);
					((TElZipEntity) Zip64EndOfCentralDir).saveToStream(this.FOutputStream, null);
					((TElZipEntity) Zip64EndOfCentralDirLocator).saveToStream(
							this.FOutputStream, null);
				}
				finally {
					Object[] holder = new Object[1];
					holder[0] = Zip64EndOfCentralDir;

					SBUtils.freeAndNil(holder);
					Zip64EndOfCentralDir = (TElZip64EndOfCentralDirectory) holder[0];
					Object[] holder1 = new Object[1];
					holder1[0] = Zip64EndOfCentralDirLocator;

					SBUtils.freeAndNil(holder1);
					Zip64EndOfCentralDirLocator = (TElZip64EndOfCentralDirectoryLocator) holder1[0];
				}
			}
			((TElZipEntity) EndOfCentralDir).saveToStream(this.FOutputStream, null);
		}
		finally {
			Object[] holder = new Object[1];
			holder[0] = EndOfCentralDir;

			SBUtils.freeAndNil(holder);
			EndOfCentralDir = (TElZipEndOfCentralDirectory) holder[0];
		}
		return;
	}

	/**
	 * Runs a complete write: begin, update and finish in that order. Beforehand, when
	 * SBUtils.getVersion() is nonzero or the user name differs from the company name, the archive
	 * comment is replaced with SB_EVAL_CONTENT_TPL filled with the remaining day count.
	 */
	protected void internalCompress() {
		byte[] Buf = new byte[0];
		byte[][] bufRef = new byte[1][];

		system.fpc_initialize_array_dynarr(bufRef, 0);
		byte[][] bufRef1 = bufRef;
		bufRef1[0] = Buf;
		SBUtils.setLength(bufRef1, 0);
		Buf = bufRef1[0];
		if (SBUtils.getVersion() != 0
				|| system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),
						SBUtils.getCompanyName()) != 0) {
			setArchiveComment(String.format(SB_EVAL_CONTENT_TPL,
					new Object[] { SBUtils.getRemainingDays() }));
		}
		internalBeginCompression();
		internalUpdateCompression();
		internalFinishCompression();
		return;
	}

	/**
	 * Checks the license, rejects unknown algorithm values and resets the per-run state:
	 * FEntryCounter, FOverallTotal from calculateTotalCompressionSize, FOverallProcessed and a 64
	 * KiB FBuffer. It then fixes where the archive starts and, for an archive that was opened
	 * rather than created, copies its already-compressed entries first.
	 */
	protected final void internalBeginCompression() {
		byte[][] bufRef;
		byte[][] bufRef1;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// 9 passes this check but is rejected later when a processing chain is built.
		if (this.FCompressionAlgorithm == 8
				|| this.FCompressionAlgorithm == 9
				|| this.FCompressionAlgorithm == 0
				|| this.FCompressionAlgorithm == 12
				|| this.FCompressionAlgorithm == 14) {
			this.FEntryCounter = 0;
			this.FOverallTotal = calculateTotalCompressionSize();
			this.FOverallProcessed = 0;
			bufRef = new byte[1][];
			system.fpc_initialize_array_dynarr(bufRef, 0);
			bufRef1 = bufRef;
			bufRef1[0] = this.FBuffer;
			SBUtils.setLength(bufRef1, 65536);
			this.FBuffer = bufRef1[0];
			// A separate destination keeps its current position as the archive start; rewriting
			// the work stream starts at offset 0 and rewinds it.
			if (!this.FSameArchive) {
				this.FOutputStreamBeginOffset = this.FOutputStream.getPosition();
			} else {
				this.FOutputStreamBeginOffset = 0;

				this.FOutputStream.seek(0L, TSBSeekOrigin.soFromBeginning);
			}
			if (this.getNewArchive() == false) {
				copyCompressedEntries();
			}
			return;
		}
		throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Unsupported compression algorithm");
	}

	protected final void internalUpdateCompression() {
		compressEntries();
		return;
	}

	protected final void internalFinishCompression() {
		writeCentralDirectory();
		// Truncating at the current position removes anything left past the new end, which matters
		// when the work stream is rewritten in place and the new archive is shorter than the old
		// one.
		this.FOutputStream.setLength(this.FOutputStream.getPosition());
		return;
	}

	/**
	 * Writes one entry. A file entry gets a local header, its data pushed block by block through
	 * the chain, and the header saved again once sizes and CRC are known; a named directory entry
	 * gets only a header with zero sizes. Entries declined by the compression start handler, or
	 * whose parent is not processed, are marked not processed and file sizes are counted as done
	 * for progress.
	 */
	protected void internalCompressEntry(TElZipArchiveDirectoryEntry Entry) {
		TSBBoolean DoCompress = new TSBBoolean();
		long LocalHeaderPosition = 0;
		long LastDataPosition = 0;
		if (Entry.getProcess()) {
			TSBBoolean.assign(false).fpcDeepCopy(DoCompress);
			// A child of an entry that is not processed is not processed either.
			if (Entry.getParent() == null || Entry.getParent().getProcess()) {
				if (!((TElArchiveDirectoryEntry) Entry).getIsDirectory()) {
					Entry.updateInternalFileData();
					doCompressionStart(Entry, DoCompress);
					if (TSBBoolean.not(DoCompress)) {
						Entry.setProcess(false);
						this.FOverallProcessed += ((TElArchiveDirectoryEntry) Entry).getFileSize();
					} else {
						try {
							// internalBeginCompression may turn an empty encrypted entry into a
							// stored one, so it runs before adjustEntryBeforeCompression and the
							// first header write.
							internalBeginCompression(Entry);
							adjustEntryBeforeCompression(Entry);
							LocalHeaderPosition = this.FOutputStream.getPosition();
							// Stored relative to the archive start, matching the offsets written
							// by writeCentralDirectory.
							Entry.setLocalHeaderOffset(LocalHeaderPosition
									- this.FOutputStreamBeginOffset);
							((TElZipEntity) Entry.FLocalFileHeader).saveToStream(this.FOutputStream,
									null);
							// internalFinishCompression runs in a finally, so the chain is
							// finalized and an owned input stream freed even when a block fails or
							// the progress handler cancels.
							try {
								// Unsigned 64-bit loop condition; each pass advances FProcessed by
								// the bytes read, so the loop ends once FileSize bytes were
								// consumed.
								while ((((TElArchiveDirectoryEntry) Entry).getFileSize() ^ 0x8000000000000000L) > (this.FProcessed ^ 0x8000000000000000L)) {
									internalUpdateCompression(Entry);
								}
							}
							finally {
								internalFinishCompression(Entry);
							}
							adjustEntryAfterCompression(Entry);
							// rewrite the local header now that sizes and CRC are known
							LastDataPosition = this.FOutputStream.getPosition();
							this.FOutputStream.seek(LocalHeaderPosition, TSBSeekOrigin.soFromBeginning);
							((TElZipEntity) Entry.FLocalFileHeader).saveToStream(this.FOutputStream,
									null);
							// Returning to LastDataPosition makes the next entry follow this
							// entry's data rather than its rewritten header.
							this.FOutputStream.seek(LastDataPosition, TSBSeekOrigin.soFromBeginning);
							this.FOverallProcessed += ((TElArchiveDirectoryEntry) Entry)
									.getFileSize();
							doCompressionFinished(Entry);
						}
						finally {
							// Input streams attached to an entry with getFreeInputStream set are
							// freed once the entry is done, whether it succeeded or not.
							if (Entry.getFreeInputStream() && Entry.getInputStream() != null) {
								Object[] holder = new Object[1];
								holder[0] = Entry.FInputStream;

								SBUtils.freeAndNil(holder);
								Entry.FInputStream = (TElStream) holder[0];
							}
						}
					}
				} else {
					// Directory entries without a name are skipped without raising any event.
					int nameLen = (((((TElArchiveDirectoryEntry) Entry).getFileName() == null)) ? (0)
							: (((TElArchiveDirectoryEntry) Entry)
									.getFileName().length()));

					if (nameLen > 0) {
						Entry.updateInternalFileData();
						doCompressionStart(Entry, DoCompress);
						if (!TSBBoolean.not(DoCompress)) {
							// The method is forced to stored and sizes and CRC are set to 0 before
							// the header is written; the header is saved only once since no data
							// follows it.
							Entry.setCompressionMethod(SBZipUtils.ZIP_COMPRESSION_STORED);

							adjustEntryBeforeCompression(Entry);
							((TElArchiveDirectoryEntry) Entry).setCompressedSize(0);

							((TElArchiveDirectoryEntry) Entry).setFileSize(0);

							Entry.setCRC32(0);
							adjustEntryAfterCompression(Entry);
							Entry.setLocalHeaderOffset(this.FOutputStream.getPosition()
									- this.FOutputStreamBeginOffset);
							((TElZipEntity) Entry.FLocalFileHeader).saveToStream(this.FOutputStream,
									null);
							doCompressionFinished(Entry);
						} else {
							Entry.setProcess(false);
						}
					}
				}
			} else {
				Entry.setProcess(false);
				if (!((TElArchiveDirectoryEntry) Entry).getIsDirectory()) {
					this.FOverallProcessed += ((TElArchiveDirectoryEntry) Entry).getFileSize();
				}
			}
		}
		return;
	}

	/**
	 * Supplies the input stream for an entry, in this priority: the entry's InputStream (not
	 * owned), a file opened at InputPath through the file system adapter (owned), a
	 * TElMemoryStream filled from InputData (owned), or the OnCompressionStreamNeeded handler's
	 * result (not owned). Stream[0] stays null when none applies, which internalBeginCompression
	 * turns into SB_ZIP_ERROR_NO_INPUT.
	 */
	protected final void doCompressionStreamNeeded(TElZipArchiveDirectoryEntry Entry,
			TElStream[] Stream) {
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;
		FSAdapter = currentFSAdapter();
		Stream[0] = null;
		if (Entry.getInputStream() == null) {
			int pathLen = (((((Entry.getInputPath() == null)) ? (0) : (Entry.getInputPath()
					.length()))));

			if (pathLen <= 0) {
				byte[] inputData = Entry.getInputData();
				if ((inputData != null ? inputData.length : 0) <= 0) {
					if (FOnCompressionStreamNeeded.method.code != null) {
						this.FOwnCompressionStream = false;
						Stream[0] = FOnCompressionStreamNeeded.invoke(this, Entry);
					}
				} else {
					Stream[0] = new TElMemoryStream();
					Stream[0].write(inputData, 0, inputData.length);
					// Rewound so compression reads from the first byte written.
					Stream[0].setPosition(0L);
					this.FOwnCompressionStream = true;
				}
			} else {
				OutFS = new TElVFSOutputFileStream();
				try {
					errcode = FSAdapter.getFileStream(Entry.getInputPath(), 1, TSBFileShareMode.ssmDenyWrite,
							OutFS);
					// The stream is taken from OutFS before OutFS is freed in the finally; an
					// adapter error code is raised only after that.
					Stream[0] = OutFS.Stream;
				}
				finally {
					Object[] holder = new Object[1];
					holder[0] = OutFS;

					SBUtils.freeAndNil(holder);
					OutFS = (TElVFSOutputFileStream) holder[0];
				}
				if (errcode != 0) {
					SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, Entry.getInputPath());
				}
				this.FOwnCompressionStream = true;
			}
		} else {
			this.FOwnCompressionStream = false;
			Stream[0] = Entry.getInputStream();
			return;
		}
	}

	protected final void doCompressionStart(TElZipArchiveDirectoryEntry Entry,
			TSBBoolean DoCompress) {
		// Defaults DoCompress to true, so with no handler every entry is compressed; a handler may
		// set it to false to skip the entry.
		TSBBoolean.assign(true).fpcDeepCopy(DoCompress);
		if (FOnCompressionStart.method.code != null) {
			FOnCompressionStart.invoke(this, Entry, DoCompress);
		}
		return;
	}

	protected final void doCompressionFinished(TElZipArchiveDirectoryEntry Entry) {
		if (FOnCompressionFinished.method.code != null) {
			FOnCompressionFinished.invoke(this, Entry);
		}
		return;
	}

	@Override
	protected void doEntryAdded(TElZipArchiveDirectoryEntry Entry) {
		super.doEntryAdded(Entry);
		if (!this.FNewArchive && !FOpened) {
		}
		return;
	}

	@Override
	protected void doEntryRemoved(TElZipArchiveDirectoryEntry Entry) {
		super.doEntryRemoved(Entry);
		return;
	}

	/**
	 * Defines the compression algorithm that will be used to compress the data
	 * in the archive.
	 */
	public int getCompressionAlgorithm() {
		int result = 0;
		result = this.FCompressionAlgorithm;
		return result;
	}

	/**
	 * Not checked here; internalBeginCompression rejects values other than 0, 8, 9, 12 and 14 when
	 * a write starts.
	 */
	public void setCompressionAlgorithm(int Value) {
		this.FCompressionAlgorithm = Value;
	}

	/**
	 * Selects the compression level used by the writer.
	 * 
	 * The default compression level is 6.
	 */
	public int getCompressionLevel() {
		int result = 0;
		result = this.FCompressionLevel;
		return result;
	}

	/**
	 * Not checked here; the bzip2 and LZMA chains reject values outside 1..9 when an entry or the
	 * directory is compressed.
	 */
	public void setCompressionLevel(int Value) {
		this.FCompressionLevel = Value;
	}

	/** Defines if the compressed data will be encrypted. */
	public boolean getEncrypt() {
		boolean result = false;
		result = this.FEncrypt;
		return result;
	}

	public void setEncrypt(boolean Value) {
		this.FEncrypt = Value;
	}

	/**
	 * Read by setupAddedFileEntry for new entries and, together with getDirectoryEncrypted, by the
	 * local header masking and central directory code.
	 */
	public boolean getStrongEncryption() {
		boolean result = false;
		result = this.FStrongEncryption;
		return result;
	}

	public void setStrongEncryption(boolean Value) {
		this.FStrongEncryption = Value;
	}

	/**
	 * Defines if WinZip AES encryption scheme will be used to encrypt new
	 * archive entries.
	 * <p>
	 * The key size can be adjusted in the WinZipAesKeySize property.
	 */
	public boolean getWinZipEncryption() {
		boolean result = false;
		result = this.FWinZipEncryption;
		return result;
	}

	public void setWinZipEncryption(boolean Value) {
		this.FWinZipEncryption = Value;
	}

	@Override
	public void setDirectoryCompressed(boolean Value) {
		// Only stores the flag; writeCentralDirectory and centralDirectoryWrite read it when the
		// directory is written.
		super.FDirectoryCompressed = Value;
		return;
	}

	@Override
	public void setDirectoryEncrypted(boolean Value) {
		super.FDirectoryEncrypted = Value;
		return;
	}

	/**
	 * Stores the MIME type and, for a newly created open archive, keeps a stored "mimetype" entry
	 * whose data is the value passed through SBStrUtils.strToUTF8. A missing entry may be added
	 * only while the directory is still empty; otherwise SB_ZIP_ERROR_CANT_ADD_MIME_ENTRY is
	 * thrown.
	 */
	public final void setMimeType(String Value) {
		TElZipArchiveDirectoryEntry Entry = null;
		super.FMimeType = Value;
		if (this.FNewArchive && this.FOpened) {
			Entry = getDirectory().entryWithName("mimetype");
			if (Entry == null) {
				if (((TElArchiveDirectoryEntry) getDirectory()).getEntriesCount() > 0) {
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_CANT_ADD_MIME_ENTRY,
							"Cannot add mimetype entry : it should be the first item in archive");
				}
				Entry = ((TElZipArchiveDirectoryEntry) getDirectory().addNewEntry("mimetype"));

				((TElArchiveDirectoryEntry) Entry).setIsDirectory(false);

				Entry.setCompressionMethod(SBZipUtils.ZIP_COMPRESSION_STORED);
				Entry.setInputData(SBStrUtils.strToUTF8(super.FMimeType));
			} else {
				Entry.setInputData(SBStrUtils.strToUTF8(super.FMimeType));
			}
		}
		return;
	}

	@Override
	public String getMimeType() {
		String result = "";
		result = super.getMimeType();
		return result;
	}

	/**
	 * Sets the defaults: algorithm value 8, level 6, AES key size 128, replace mode armNever, no
	 * streams and no encryption.
	 */
	public TElZipWriter(TSBBaseObject Owner) {
		super(Owner);
		this.FOnCompressionStreamNeeded = new TSBZipCompressionStreamNeededEvent();
		this.FOnCompressionStart = new TSBZipCompressionStartEvent();
		this.FOnCompressionFinished = new TSBZipCompressionFinishedEvent();
		this.FNewArchive = false;

		this.FCompressing = false;

		this.FOutputStream = null;

		this.FOwnOutputStream = false;

		this.FCompressionStream = null;

		this.FOwnCompressionStream = false;

		this.FCompressionAlgorithm = 8;

		this.FCompressionLevel = 6;

		this.FEncrypt = false;

		this.FStrongEncryption = false;
		this.FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
		(new TSBZipCompressionStreamNeededEvent())
				.fpcDeepCopy(this.FOnCompressionStreamNeeded);
		(new TSBZipCompressionStartEvent())
				.fpcDeepCopy(this.FOnCompressionStart);
		(new TSBZipCompressionFinishedEvent())
				.fpcDeepCopy(this.FOnCompressionFinished);
		this.FWinZipEncryption = false;

		this.FWinZipAesKeySize = 128;

		this.FEntryCounter = 0;

		this.FReplaceMode = TSBArcReplaceMode.armNever;
		this.FUseUTF8Filenames = false;
		return;
	}

	/**
	 * Same defaults as the Owner constructor, without an owner.
	 */
	public TElZipWriter() {
		super(null);
		this.FOnCompressionStreamNeeded = new TSBZipCompressionStreamNeededEvent();
		this.FOnCompressionStart = new TSBZipCompressionStartEvent();
		this.FOnCompressionFinished = new TSBZipCompressionFinishedEvent();
		this.FNewArchive = false;

		this.FCompressing = false;

		this.FOutputStream = null;

		this.FOwnOutputStream = false;

		this.FCompressionStream = null;

		this.FOwnCompressionStream = false;

		this.FCompressionAlgorithm = 8;

		this.FCompressionLevel = 6;

		this.FEncrypt = false;

		this.FStrongEncryption = false;
		this.FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
		(new TSBZipCompressionStreamNeededEvent())
				.fpcDeepCopy(this.FOnCompressionStreamNeeded);
		(new TSBZipCompressionStartEvent())
				.fpcDeepCopy(this.FOnCompressionStart);
		(new TSBZipCompressionFinishedEvent())
				.fpcDeepCopy(this.FOnCompressionFinished);
		this.FWinZipEncryption = false;
		this.FWinZipAesKeySize = 128;

		this.FEntryCounter = 0;

		this.FReplaceMode = TSBArcReplaceMode.armNever;
		this.FUseUTF8Filenames = false;
		return;
	}

	@Override
	public void Destroy() {

		// An open session is ended first so its central directory is written; the output and
		// compression streams are afterwards only dropped, since freeing owned ones is left to
		// endCompression and compress.
		if (this.FCompressing) {

			endCompression();
		}
		Object[] holder = new Object[1];
		holder[0] = this.FStrongEncryptionInfo;

		SBUtils.freeAndNil(holder);
		this.FStrongEncryptionInfo = (TElZipStrongEncryptionInfo) holder[0];
		this.FOutputStream = null;
		this.FCompressionStream = null;
		super.Destroy();
		return;
	}

	/** Creates a new, empty archive. */
	public void createArchive() {
		TElZipArchiveDirectoryEntry Entry = null;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (SBUtils.getVersion() != 0
				|| system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),
						SBUtils.getCompanyName()) != 0) {
			// SBArcBase.tickCounter is called under the same condition that makes internalCompress
			// write the evaluation comment.
			SBArcBase.tickCounter();
		}
		if (this.FCompressing) {
			endCompression();
		}
		// FNewArchive makes internalBeginCompression skip copyCompressedEntries and lets
		// setMimeType manage its entry; FOpened allows compressing with no destination.
		this.FNewArchive = true;

		FOpened = true;
		getDirectory().clear();
		((java.util.ArrayList) super.FArchiveEntries).clear();

		this.FOwnOutputStream = false;

		this.FOutputStream = null;
		int mimeTypeLen = (((((super.FMimeType == null)) ? (0) : (super.FMimeType.length()))));

		// A MIME type set before creation becomes the first entry, stored without compression.
		if (mimeTypeLen > 0) {
			Entry = getDirectory().addNewEntry("mimetype");

			((TElArchiveDirectoryEntry) Entry).setIsDirectory(false);

			Entry.setCompressionMethod(SBZipUtils.ZIP_COMPRESSION_STORED);
			Entry.setInputData(SBStrUtils.strToUTF8(super.FMimeType));
		}
		return;
	}

	/**
	 * Adds a file or directory (or the contents matching a file mask) from the
	 * file system to the archive.
	 * 
	 * @param Parent
	 *            Directory entry which will become parent of the new entry.
	 * @param Path
	 *            Path of the new entry.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent, String Path) {
		TSBInteger UAction = new TSBInteger();
		String NormPath = "";
		String FileName = "";
		TElZipArchiveDirectoryEntry result = null;
		boolean AddDirContents = false;
		boolean SomethingAdded = false;
		int index = 0;
		TElVFSEntryInformation EntryInfo = null;
		TElVFSEntryInformationList EntryInfoList = null;
		TElCustomFileSystemAdapter FSAdapter = null;
		// Resolves Path through the current file system adapter. A plain path adds one file, or
		// one directory with everything below it; a mask path sets FFileMask and FDirectoryMask
		// for the whole recursive call tree and adds the matching contents of the base directory
		// directly under Parent.
		FSAdapter = currentFSAdapter();
		result = null;
		AddDirContents = false;
		// A file entry as Parent throws a fatal error before anything is touched.
		if (!((TElArchiveDirectoryEntry) Parent).getIsDirectory()) {
			throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_PARENT_NOT_DIRECTORY, "Parent is not a directory");
		}
		if (SBStrUtils.isFileMask(Path) == false) {
			NormPath = SBStrUtils.pathTrim(Path);
		} else {
			super.FFileMask = SBStrUtils.sbExtractFileName(Path);

			super.FDirectoryMask = SBStrUtils.sbExtractFilePath(Path);
			NormPath = SBStrUtils.extractPathFromMask(Path);
			int pathLen = (((((NormPath == null)) ? (0) : (NormPath.length()))));

			// An empty base path from the mask is read as the current directory ".".
			if (pathLen == 0) {
				NormPath = ".";
			}
			AddDirContents = true;
		}
		try {
			if (FSAdapter.directoryExists(NormPath)) {
				if (AddDirContents == false) {
					int dirMaskLen = (((((this.FDirectoryMask == null)) ? (0)
							: (this.FDirectoryMask.length()))));

					// With an active directory mask, a directory whose path does not match is
					// skipped and null returned.
					if (dirMaskLen > 0 && !FSAdapter.nameMatchesMask(NormPath, this.FDirectoryMask)) {
						return result;
					}
					FileName = SBStrUtils.pathLastComponent(NormPath);

					// When the name already exists: ordinal 0 removes the old entry, 1 keeps and
					// returns it, 2 keeps it unless the disk entry is newer, and any other ordinal
					// asks doUserActionNeeded, where abort throws, ignore keeps the old entry,
					// retry replaces it and anything else throws SB_ZIP_ERROR_INVALID_ACTION.
					result = Parent.entryWithName(FileName);
					if (result != null) {
						if (this.FReplaceMode.fpcOrdinal() != 0) {
							if (this.FReplaceMode.fpcOrdinal() == 1) {
								return result;
							}
							if (this.FReplaceMode.fpcOrdinal() != 2) {
								// Starting from ignore means a handler that leaves UAction
								// unchanged keeps the existing entry.
								TSBInteger.assign(SBArcZip.ZIP_ACTION_IGNORE).fpcDeepCopy(UAction);
								doUserActionNeeded(SBArcZip.ZIP_EVENT_FILE_ALREADY_ADDED, "File is already in archive", result, UAction);
								if (TSBInteger.equal(UAction, SBArcZip.ZIP_ACTION_ABORT)) {
									throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_FILE_ALREADY_IN_ARCHIVE, "File is already in archive");
								}
								if (TSBInteger.equal(UAction, SBArcZip.ZIP_ACTION_IGNORE)) {
									return result;
								}
								if (!TSBInteger.equal(UAction, SBArcZip.ZIP_ACTION_RETRY)) {
									throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_ACTION, "Invalid action requested");
								}
								Parent.removeEntry(result);
							} else {
								EntryInfo = new TElVFSEntryInformation();
								int keepExisting;
								try {
									if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0) {
										throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
									}
									// An archive entry dated the same as or later than the disk
									// entry is kept; an older one is removed and recreated below.
									if (result.getAttributes().getModTime()
											.compareTo(EntryInfo.getDateModified()) >= 0) {
										keepExisting = 2;
									} else {
										keepExisting = 0;
									}
								}
								finally {
									Object[] holder1 = new Object[1];
									holder1[0] = EntryInfo;

									SBUtils.freeAndNil(holder1);
									EntryInfo = (TElVFSEntryInformation) holder1[0];
								}
								if (keepExisting != 0) {
									return result;
								}
								Parent.removeEntry(result);
							}
						} else {
							Parent.removeEntry(result);
						}
					}
					EntryInfo = new TElVFSEntryInformation();
					try {
						if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0) {
							throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
						}
						result = Parent.addNewEntry(SBStrUtils.pathLastComponent(NormPath));

						((TElArchiveDirectoryEntry) result).setIsDirectory(true);

						// Only the low eight bits of the adapter's attributes are kept.
						result.setCompressionMethod(SBZipUtils.ZIP_COMPRESSION_STORED);

						result.setFileAttributesCompatibility((byte) 0);

						result.getAttributes().setRawAttributes(
								(byte) (EntryInfo.getAttributes() & 0xff));

						result.getAttributes().setDirectory(true);
						result.getAttributes().setModTime(EntryInfo.getDateModified());
					}
					finally {
						Object[] holder1 = new Object[1];
						holder1[0] = EntryInfo;

						SBUtils.freeAndNil(holder1);
						EntryInfo = (TElVFSEntryInformation) holder1[0];
					}
				} else {
					// For a mask no entry is created for the base directory; its contents go
					// directly into Parent.
					result = Parent;
				}
				EntryInfoList = new TElVFSEntryInformationList();
				SomethingAdded = false;
				if (FSAdapter.enumDirectoryEntries(NormPath, "*", false, EntryInfoList) != 0) {
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
				}
				try {
					int ubound1 = EntryInfoList.getCount() - 1;
					index = 0;
					if (ubound1 >= index) {
						index--;
						do {
							index++;
							int fileMaskLen = (((((super.FFileMask == null)) ? (0)
									: (super.FFileMask.length()))));
							// Listed items whose file type ordinal is not 1 skip the file mask
							// test here and go to add, where the file branch applies the mask
							// again.
							if ((fileMaskLen <= 0 || EntryInfoList.getItem(index).getFileType().fpcOrdinal() != 1
									|| FSAdapter.nameMatchesMask(EntryInfoList.getItem(index).getName(),
											super.FFileMask))
									&& add(result, SBStrUtils.pathConcatenate(NormPath,
											EntryInfoList.getItem(index).getName())) != null) {
								SomethingAdded = true;
							}
						} while (ubound1 > index);
					}
				}
				finally {
					Object[] holder1 = new Object[1];
					holder1[0] = EntryInfoList;

					SBUtils.freeAndNil(holder1);
					EntryInfoList = (TElVFSEntryInformationList) holder1[0];
				}
				int fileMaskLen = (((((super.FFileMask == null)) ? (0) : (super.FFileMask.length()))));
				// With a file mask, a directory in which nothing was added is removed again and
				// null returned, so empty subtrees are not kept.
				if (fileMaskLen > 0 && !SomethingAdded) {
					Parent.removeEntry(result);
					result = null;
				}
				return result;
			}
			// A path that is neither a directory nor a file throws SB_ZIP_ERROR_INVALID_PATH.
			if (!FSAdapter.fileExists(NormPath)) {
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
			}
			int fileMaskLen = (((((super.FFileMask == null)) ? (0) : (super.FFileMask.length()))));

			if (fileMaskLen > 0 && !FSAdapter.nameMatchesMask(NormPath, super.FFileMask)) {
				return result;
			}
			int dirMaskLen = (((((super.FDirectoryMask == null)) ? (0)
					: (super.FDirectoryMask.length()))));

			// For files the directory mask is tested against the containing path, not the full
			// path.
			if (dirMaskLen > 0 && !FSAdapter.nameMatchesMask(
					SBStrUtils.sbExtractFilePath(NormPath), super.FDirectoryMask)) {
				return result;
			}
			FileName = SBStrUtils.pathLastComponent(NormPath);

			result = Parent.entryWithName(FileName);
			if (result != null) {
				if (this.FReplaceMode.fpcOrdinal() != 0) {
					if (this.FReplaceMode.fpcOrdinal() == 1) {
						return result;
					}
					if (this.FReplaceMode.fpcOrdinal() != 2) {
						TSBInteger.assign(SBArcZip.ZIP_ACTION_IGNORE).fpcDeepCopy(UAction);
						doUserActionNeeded(SBArcZip.ZIP_EVENT_FILE_ALREADY_ADDED, "File is already in archive", result, UAction);
						if (TSBInteger.equal(UAction, SBArcZip.ZIP_ACTION_ABORT)) {
							throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_FILE_ALREADY_IN_ARCHIVE, "File is already in archive");
						}
						if (TSBInteger.equal(UAction, SBArcZip.ZIP_ACTION_IGNORE)) {
							return result;
						}
						if (!TSBInteger.equal(UAction, SBArcZip.ZIP_ACTION_RETRY)) {
							throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_ACTION, "Invalid action requested");
						}
						Parent.removeEntry(result);
					} else {
						EntryInfo = new TElVFSEntryInformation();
						int keepExisting;
						try {
							if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0) {
								throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
							}
							if (result.getAttributes().getModTime()
									.compareTo(EntryInfo.getDateModified()) >= 0) {
								keepExisting = 2;
							} else {
								keepExisting = 0;
							}
						}
						finally {
							Object[] holder1 = new Object[1];
							holder1[0] = EntryInfo;

							SBUtils.freeAndNil(holder1);
							EntryInfo = (TElVFSEntryInformation) holder1[0];
						}
						if (keepExisting != 0) {
							return result;
						}
						Parent.removeEntry(result);
					}
				} else {
					Parent.removeEntry(result);
				}
			}
			EntryInfo = new TElVFSEntryInformation();
			try {
				if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0) {
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
				}
				result = Parent.addNewEntry(FileName);

				((TElArchiveDirectoryEntry) result).setIsDirectory(false);

				result.setFileAttributesCompatibility((byte) 0);

				result.getAttributes().setRawAttributes(
						(byte) (EntryInfo.getAttributes() & 0xff));

				result.getAttributes().setDirectory(false);

				result.getAttributes().setModTime(EntryInfo.getDateModified());
				((TElArchiveDirectoryEntry) result).setFileSize(EntryInfo.getSize());
			}
			finally {
				Object[] holder1 = new Object[1];
				holder1[0] = EntryInfo;

				SBUtils.freeAndNil(holder1);
				EntryInfo = (TElVFSEntryInformation) holder1[0];
			}
			// InputPath is opened only later by doCompressionStreamNeeded; the size recorded here
			// is replaced by internalBeginCompression with what the opened stream holds.
			result.setInputPath(NormPath);
			setupAddedFileEntry(result);
			return result;
		}
		finally {
			// Masks are cleared by the call whose Path was a mask, after all recursive calls made
			// from it have returned.
			if (SBStrUtils.isFileMask(Path)) {
				super.FFileMask = "";

				this.FDirectoryMask = "";
			}
			String[] nameRef = new String[1];
			system.fpc_initialize_array_unicodestring(nameRef, 0);
			String[] nameRef1 = nameRef;
			nameRef1[0] = NormPath;
			SBUtils.releaseString(nameRef1);
			NormPath = nameRef1[0];
			String[] fileNameRef = new String[1];
			system.fpc_initialize_array_unicodestring(fileNameRef, 0);
			String[] fileNameRef1 = fileNameRef;
			fileNameRef1[0] = FileName;
			SBUtils.releaseString(fileNameRef1);
			FileName = fileNameRef1[0];
		}
	}

	/**
	 * Adds a new entry to the Archive.
	 * 
	 * @param Path
	 *            Full directory/file name in the file system.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(String Path) {
		TElZipArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Path);
		return result;
	}

	/**
	 * Adds a new entry to the Archive from data from the specified stream.
	 * 
	 * @param Parent
	 *            Directory entry which will become parent of the new entry.
	 * @param Stream
	 *            Stream with the entry data.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent, TElStream Stream) {
		TElZipArchiveDirectoryEntry result = null;
		result = add(Parent, Stream, "");
		return result;
	}

	/**
	 * Adds a new entry with name 'entryXXX' to the Archive from the specified
	 * stream.
	 * 
	 * @param Stream
	 *            Stream with the entry data.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(TElStream Stream) {
		TElZipArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Stream, "");
		return result;
	}

	/**
	 * Adds a new entry to the Archive from the specified stream.
	 * 
	 * @param Parent
	 *            Directory entry which will become parent of the new entry.
	 * @param Stream
	 *            Stream with the entry data.
	 * @param FileName
	 *            Entry file name.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent,
			TElStream Stream, String FileName) {
		TElZipArchiveDirectoryEntry result = null;
		// Created under "entry" and renamed right after; with an empty FileName the name is
		// "entry" followed by Parent's getEntriesCount() read after the new entry was added.
		result = (TElZipArchiveDirectoryEntry) Parent.addNewEntry("entry");
		if (!SBStrUtils.stringIsEmpty(FileName)) {
			((TElArchiveDirectoryEntry) result).setFileName(FileName);
		} else {
			String s = "";
			String[] nameRef = new String[1];
			system.fpc_initialize_array_unicodestring(nameRef, 0);
			String[] nameRef1 = nameRef;
			nameRef1[0] = s;
			system.fpc_unicodestr_concat(nameRef1, "entry",
					SBStrUtils.intToStr(((TElArchiveDirectoryEntry) Parent).getEntriesCount()));
			((TElArchiveDirectoryEntry) result).setFileName(nameRef1[0]);
		}
		((TElArchiveDirectoryEntry) result).setIsDirectory(false);

		result.setCompressionMethod(getCompressionAlgorithm());

		result.setFileAttributesCompatibility((byte) 0);

		result.getAttributes().setRawAttributes((byte) 0);

		result.getAttributes().setModTime(new Date());
		((TElArchiveDirectoryEntry) result).setFileSize(Stream.getLength());

		// The size was set from the full Stream.getLength(); internalBeginCompression later
		// replaces it with length minus position when the entry is compressed.
		result.setInputStream(Stream);
		setupAddedFileEntry(result);
		return result;
	}

	/**
	 * Adds a new entry to the Archive from the specified stream.
	 * 
	 * @param Stream
	 *            Stream with the entry data.
	 * @param FileName
	 *            Entry file name.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(TElStream Stream, String FileName) {
		TElZipArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Stream, FileName);
		return result;
	}

	/**
	 * Adds a new entry to the archive from the specified memory buffer.
	 * 
	 * @param Parent
	 *            Directory entry which will become parent of the new entry.
	 * @param Buf
	 *            Archive entry data.
	 * @param StartIndex
	 *            Starting index of the data to be read from Buf.
	 * @param Count
	 *            Amount of bytes to read from Buf starting from StartIndex.
	 * @param FileName
	 *            Name of the entry.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(TElZipArchiveDirectoryEntry Parent, byte[] Buf,
			int StartIndex, int Count, String FileName) {
		byte[] FmtBuf = new byte[0];
		TElZipArchiveDirectoryEntry result = null;
		// The entry data are the Count bytes of Buf starting at StartIndex, as taken by
		// SBUtils.cloneArray, and the file size is the resulting length.
		FmtBuf = SBUtils.cloneArray(Buf, StartIndex, Count);
		result = (TElZipArchiveDirectoryEntry) Parent.addNewEntry("entry");
		if (!SBStrUtils.stringIsEmpty(FileName)) {
			((TElArchiveDirectoryEntry) result).setFileName(FileName);
		} else {
			String s = "";
			String[] nameRef = new String[1];
			system.fpc_initialize_array_unicodestring(nameRef, 0);
			String[] nameRef1 = nameRef;
			nameRef1[0] = s;
			system.fpc_unicodestr_concat(nameRef1, "entry",
					SBStrUtils.intToStr(((TElArchiveDirectoryEntry) Parent).getEntriesCount()));
			((TElArchiveDirectoryEntry) result).setFileName(nameRef1[0]);
		}
		((TElArchiveDirectoryEntry) result).setIsDirectory(false);

		result.setCompressionMethod(getCompressionAlgorithm());

		result.setFileAttributesCompatibility((byte) 0);

		result.getAttributes().setRawAttributes((byte) 0);

		result.getAttributes().setModTime(new Date());
		((TElArchiveDirectoryEntry) result).setFileSize(FmtBuf != null ? FmtBuf.length : 0);

		result.setInputData(FmtBuf);
		setupAddedFileEntry(result);
		return result;
	}

	/**
	 * Adds a new entry to the archive from the specified memory buffer.
	 * 
	 * @param Buf
	 *            Archive entry data.
	 * @param StartIndex
	 *            Starting index of the data to be read from Buf.
	 * @param Count
	 *            Amount of bytes to read from Buf starting from StartIndex.
	 * @param FileName
	 *            Name of the entry.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry add(byte[] Buf, int StartIndex, int Count,
			String FileName) {
		TElZipArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Buf, StartIndex, Count, FileName);
		return result;
	}

	/**
	 * Adds contents of a directory in the file system to the Archive. All
	 * files/subdirectories found on disk are added.
	 * 
	 * @param Path
	 *            Directory to be added.
	 */
	public final void addDirContents(String Path) {
		// The "*.*" mask is passed to the adapter's listing as is.
		addDirContents(getDirectory(), Path, "*.*");
	}

	/**
	 * Adds contents of a directory in the file system to the Archive. All
	 * files/subdirectories found on disk are added.
	 * 
	 * @param Parent
	 *            Directory entry which will become parent of the new entry.
	 * @param Path
	 *            Directory to be added.
	 */
	public final void addDirContents(TElZipArchiveDirectoryEntry Parent, String Path) {
		addDirContents(Parent, Path, "*.*");
	}

	/**
	 * Adds contents of a directory in the file system to the Archive. Only
	 * files/subdirectories corresponding to Mask are added.
	 * 
	 * @param Path
	 *            Directory to be added.
	 * @param Mask
	 *            Filename mask.
	 */
	public final void addDirContents(String Path, String Mask) {
		addDirContents(getDirectory(), Path, Mask);
	}

	/**
	 * Adds contents of a directory in the file system to the Archive. Only
	 * files/subdirectories corresponding to Mask are added.
	 * 
	 * @param Parent
	 *            Directory entry which will become parent of the new entry.
	 * @param Path
	 *            Directory to be added.
	 * @param Mask
	 *            The mask that is used to filter the files.
	 */
	public final void addDirContents(TElZipArchiveDirectoryEntry Parent, String Path, String Mask) {
		String NormPath = "";
		int index = 0;
		TElVFSEntryInformationList Entries = null;
		TElCustomFileSystemAdapter FSAdapter = null;
		// Lists Path with Mask through the adapter and calls add for each listed item, so
		// subdirectories found are added with their whole content; a null Parent means the root
		// directory. A missing directory or a failed listing throws SB_ZIP_ERROR_INVALID_PATH.
		FSAdapter = currentFSAdapter();
		NormPath = SBStrUtils.pathTrim(Path);
		try {
			if (!FSAdapter.directoryExists(NormPath)) {
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
			}
			if (Parent == null) {
				Parent = getDirectory();
			}
			Entries = new TElVFSEntryInformationList();
			if (FSAdapter.enumDirectoryEntries(NormPath, Mask, false, Entries) != 0) {
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PATH, "Invalid path");
			}
			try {
				int ubound4 = Entries.getCount() - 1;
				index = 0;
				if (ubound4 >= index) {
					index--;
					do {
						index++;
						add(
								Parent,
								SBStrUtils.pathConcatenate(NormPath, Entries.getItem(index)
										.getFullName()));
					} while (ubound4 > index);
				}
			}
			finally {
				Object[] holder = new Object[1];
				holder[0] = Entries;

				SBUtils.freeAndNil(holder);
				Entries = (TElVFSEntryInformationList) holder[0];
			}
		}
		finally {
			String[] nameRef = new String[1];
			system.fpc_initialize_array_unicodestring(nameRef, 0);
			String[] nameRef1 = nameRef;
			nameRef1[0] = NormPath;
			SBUtils.releaseString(nameRef1);
			NormPath = nameRef1[0];
		}
		return;
	}

	/**
	 * Creates a new directory entry.
	 * 
	 * @param Path
	 *            Name for a new directory.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry makeDir(String Path) {
		TElZipArchiveDirectoryEntry result = null;
		result = makeDir(getDirectory(), Path);
		return result;
	}

	/**
	 * Creates a new directory entry.
	 * 
	 * @param Parent
	 *            Parent of the newly added directory entry.
	 * @param Path
	 *            Name for a new directory.
	 * @return Directory entry which was created after this method call.
	 */
	public final TElZipArchiveDirectoryEntry makeDir(TElZipArchiveDirectoryEntry Parent, String Path) {
		TElZipArchiveDirectoryEntry result = null;
		if (Parent == null) {
			Parent = getDirectory();
		}
		// The trimmed path is given a trailing backslash and the combined string is passed to
		// addEntry as the name; a null Parent means the root.
		String s = "";
		String[] nameRef = new String[1];
		system.fpc_initialize_array_unicodestring(nameRef, 0);
		String[] nameRef1 = nameRef;
		nameRef1[0] = s;
		system.fpc_unicodestr_concat(nameRef1, SBStrUtils.pathTrim(Path), "\\");
		result = Parent.addEntry(nameRef1[0]);
		return result;
	}

	/**
	 * Removes all entries that match a mask.
	 * 
	 * @param Mask
	 *            Mask to test against.
	 */
	public final void remove(String Mask) {
		int index = 0;
		TElZipArchiveDirectoryEntry Entry = null;
		index = 0;
		// Each entry's full path is matched against Mask honouring FCaseSensitiveFilenames; index
		// is not advanced after a removal, so the loop relies on removeEntry taking the entry out
		// of FArchiveEntries.
		while (super.FArchiveEntries.getCount() > index) {
			Entry = (TElZipArchiveDirectoryEntry) super.FArchiveEntries.getItem(index);
			if (!SBStrUtils.pathMatchesMask(Entry.getPath(), Mask, super.FCaseSensitiveFilenames)) {
				index++;
			} else {
				Entry.getParent().removeEntry(Entry);
			}

		}
		return;
	}

	/**
	 * Begins a compression session.
	 * 
	 * @param Destination
	 *            Stream to write the output data to. If null, the archive's
	 *            own work stream is used.
	 */
	public final void beginCompression(TElStream Destination) {
		if (this.FCompressing == false) {
			// A null Destination rewrites the opened archive's work stream; a caller's stream is
			// not owned and endCompression does not free it. The initial internalUpdateCompression
			// compresses entries already queued.
			if (Destination != null) {
				this.FSameArchive = false;

				this.FOutputStream = Destination;

				this.FOwnOutputStream = false;
			} else {
				if (FOpened == false) {
					throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_ARCHIVE_NOT_OPENED, "Archive is not opened");
				}
				this.FSameArchive = true;
				this.FOutputStream = this.FWorkStream;
			}
			this.FCompressing = true;
			internalBeginCompression();
			internalUpdateCompression();
		} else {
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_METHOD_SEQUENCE, "Invalid method sequence");
		}
		return;
	}

	/**
	 * Begins a compression session.
	 * 
	 * @param Destination
	 *            Name of an archive file to create. If empty, the archive's
	 *            own work stream is used.
	 */
	public final void beginCompression(String Destination) {
		TSBInteger Action = new TSBInteger();
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;
		// Opens Destination exclusively through the file system adapter; an existing file is
		// handled by doUserActionNeeded, where abort throws SB_ZIP_ERROR_FILE_EXISTS, ignore goes
		// on to open it and anything else throws SB_ZIP_ERROR_INVALID_ACTION.
		if (this.FCompressing == false) {
			TSBInteger.assign(0).fpcDeepCopy(Action);

			FSAdapter = currentFSAdapter();
			int destLen = (((((Destination == null)) ? (0) : (Destination.length()))));

			if (destLen != 0) {
				this.FSameArchive = false;
				if (FSAdapter.fileExists(Destination)) {
					doUserActionNeeded(SBArcZip.ZIP_EVENT_FILE_ALREADY_EXISTS, "File already exists", null, Action);
					if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_ABORT)) {
						throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_FILE_EXISTS, "File already exists");
					} else if (TSBInteger.not_equal(Action, SBArcZip.ZIP_ACTION_IGNORE)) {
						throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_ACTION, "Invalid action requested");
					}
				}
				OutFS = new TElVFSOutputFileStream();
				try {
					errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive,
							OutFS);
					this.FOutputStream = OutFS.Stream;
				}
				finally {
					Object[] holder1 = new Object[1];
					holder1[0] = OutFS;

					SBUtils.freeAndNil(holder1);
					OutFS = (TElVFSOutputFileStream) holder1[0];
				}
				if (errcode != 0) {
					SBCustomFSAdapter
							.raiseVFSAdapterErrorEx(FSAdapter, errcode, Destination);
				}
				this.FOwnOutputStream = true;
				this.FCompressing = true;
				try {
					internalBeginCompression();
					internalUpdateCompression();
				} catch (Throwable e) {
					// On failure the session flag is reset and the file stream freed before
					// rethrowing, so a new session can be started.
					this.FCompressing = false;
					Object[] holder2 = new Object[1];
					holder2[0] = this.FOutputStream;

					SBUtils.freeAndNil(holder2);
					this.FOutputStream = (TElStream) holder2[0];
					throw rethrow(e);
				}
			} else {
				// An empty name falls back to the stream overload with null, i.e. the work stream.
				beginCompression((TElStream) null);
			}
		} else {
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_METHOD_SEQUENCE, "Invalid method sequence");
		}
		return;
	}

	/**
	 * Continues a compression session.
	 */
	public final void updateCompression() {
		int index = 0;
		if (this.FCompressing == false) {
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_METHOD_SEQUENCE, "Invalid method sequence");
		}
		// account for entries added since the last compressed one
		index = this.FArchiveEntries.getCount() - 1;
		// Example: entries [done, new 300-byte file, new directory, new 200-byte file] walked from
		// the end add 200 and 300 and stop at the done entry, raising FOverallTotal by 500.
		if (index >= 0) {
			index++;
			do {
				index--;
				if (((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(index)).FAlreadyCompressed) {
					break;
				}
				if (!((TElZipArchiveDirectoryEntry) this.FArchiveEntries.getItem(index)).getIsDirectory()) {
					this.FOverallTotal += ((TElZipArchiveDirectoryEntry) this.FArchiveEntries
							.getItem(index)).getFileSize();
				}
			} while (index != 0);
		}
		internalUpdateCompression();
		return;
	}

	/**
	 * Finishes a compression session.
	 */
	public final void endCompression() {
		if (this.FCompressing == false) {
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_METHOD_SEQUENCE, "Invalid method sequence");
		}
		// The final update compresses entries added since the last updateCompression before the
		// central directory is written.
		internalUpdateCompression();
		internalFinishCompression();
		// Only a stream opened here from a file name is freed; the reference is dropped in every
		// case.
		if (this.FOwnOutputStream && !this.FSameArchive) {
			Object[] holder = new Object[1];
			holder[0] = this.FOutputStream;

			SBUtils.freeAndNil(holder);
			this.FOutputStream = (TElStream) holder[0];
		}
		this.FOutputStream = null;

		this.FCompressing = false;
		return;
	}

	/**
	 * Compresses all the entries inside an archive, adds the central
	 * directory and writes it to a stream.
	 * 
	 * @param Destination
	 *            Stream that receives the archive. If null, the archive's own
	 *            work stream is used.
	 */
	public void compress(TElStream Destination) {
		if (SBUtils.getVersion() != 0
				|| system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),
						SBUtils.getCompanyName()) != 0) {
			SBArcBase.tickCounter();
		}
		if (this.FCompressing == false) {
			TElStream stream = Destination;
			// Passing the work stream itself is treated like null, so the archive is rewritten in
			// place from offset 0.
			if (stream != null && stream != FWorkStream) {
				this.FSameArchive = false;

				this.FOutputStream = Destination;

				this.FOwnOutputStream = false;
			} else {
				if (FOpened == false) {
					throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_ARCHIVE_NOT_OPENED, "Archive is not opened");
				}
				this.FSameArchive = true;
				this.FOutputStream = this.FWorkStream;
			}
			this.FCompressing = true;
			try {
				internalCompress();
			}
			finally {
				// Reset in the finally so a failed write still leaves the writer ready for another
				// call; the caller's stream is not freed.
				this.FCompressing = false;

				this.FOutputStream = null;
			}
		} else {
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_METHOD_SEQUENCE, "Invalid method sequence");
		}
		return;
	}

	/**
	 * Compresses all the entries inside an archive, adds the central
	 * directory and writes it to the file system.
	 * 
	 * @param Destination
	 *            File name of the archive. If empty, the archive's own work
	 *            stream is used.
	 */
	public void compress(String Destination) {
		TSBInteger Action = new TSBInteger();
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;
		if (SBUtils.getVersion() != 0
				|| system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),
						SBUtils.getCompanyName()) != 0) {
			SBArcBase.tickCounter();
		}
		TSBInteger.assign(0).fpcDeepCopy(Action);

		FSAdapter = currentFSAdapter();
		if (this.FCompressing == false) {
			int destLen = (((((Destination == null)) ? (0) : (Destination.length()))));

			if (destLen != 0) {
				this.FSameArchive = false;
				if (FSAdapter.fileExists(Destination)) {
					doUserActionNeeded(SBArcZip.ZIP_EVENT_FILE_ALREADY_EXISTS, "File already exists", null, Action);
					if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_ABORT)) {
						throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_FILE_EXISTS, "File already exists");
					} else if (TSBInteger.not_equal(Action, SBArcZip.ZIP_ACTION_IGNORE)) {
						throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_ACTION, "Invalid action requested");
					}
				}
				OutFS = new TElVFSOutputFileStream();
				try {
					errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive,
							OutFS);
					this.FOutputStream = OutFS.Stream;
				}
				finally {
					Object[] holder1 = new Object[1];
					holder1[0] = OutFS;

					SBUtils.freeAndNil(holder1);
					OutFS = (TElVFSOutputFileStream) holder1[0];
				}
				if (errcode != 0) {
					SBCustomFSAdapter
							.raiseVFSAdapterErrorEx(FSAdapter, errcode, Destination);
				}
				this.FOwnOutputStream = true;
			} else {
				if (FOpened == false) {
					throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_ARCHIVE_NOT_OPENED, "Archive is not opened");
				}
				this.FSameArchive = true;
				this.FOutputStream = this.FWorkStream;
			}
			this.FCompressing = true;
			try {
				internalCompress();
			}
			finally {
				this.FCompressing = false;
				// Frees the file stream opened above; when writing into the work stream nothing is
				// freed.
				if (!this.FSameArchive) {
					Object[] holder2 = new Object[1];
					holder2[0] = this.FOutputStream;

					SBUtils.freeAndNil(holder2);
					this.FOutputStream = (TElStream) holder2[0];
				}
			}
		} else {
			throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_METHOD_SEQUENCE, "Invalid method sequence");
		}
		return;
	}

	/**
	 * Compresses all the entries inside an archive, adds the central
	 * directory and writes it to the archive's own work stream.
	 */
	public void compress() {
		// Rewrites the opened archive in place and throws SB_ZIP_ERROR_ARCHIVE_NOT_OPENED when
		// none is open.
		compress((TElStream) null);
	}

	@Override
	public void close()
	{
		// The base close runs before an open session is finished; for a created archive the entry
		// lists and remembered passwords are then reset.
		super.close();
		if (this.FCompressing) {
			endCompression();
		}
		if (this.FNewArchive) {
			getDirectory().clear();
			((java.util.ArrayList) super.FArchiveEntries).clear();

			this.FNewArchive = false;

			super.FLastSucceededPassword = "";

			super.FLastTriedPassword = "";
		}
		return;
	}

	public TSBArcReplaceMode getReplaceMode() {
		TSBArcReplaceMode result = TSBArcReplaceMode.armAlways;
		result = this.FReplaceMode;
		return result;
	}

	/**
	 * Read by add when a name already exists under the parent.
	 */
	public void setReplaceMode(TSBArcReplaceMode Value) {
		this.FReplaceMode = Value;
	}

	public boolean getNewArchive() {
		boolean result = false;
		result = this.FNewArchive;
		return result;
	}

	public int getWinZipAesKeySize() {
		int result = 0;
		result = this.FWinZipAesKeySize;
		return result;
	}

	/**
	 * Not checked here; setupAddedFileEntry copies it onto entries added while getWinZipEncryption
	 * is set.
	 */
	public void setWinZipAesKeySize(int Value) {
		this.FWinZipAesKeySize = Value;
	}

	public TElZipStrongEncryptionInfo getStrongEncryptionInfo() {
		TElZipStrongEncryptionInfo result = null;
		// Returns the writer's own object, so changes to it reach entries added afterwards and the
		// central directory encryption settings read at write time.
		result = this.FStrongEncryptionInfo;
		return result;
	}

	/**
	 * By default false.
	 */
	public boolean getUseUTF8Filenames() {
		boolean result = false;
		result = this.FUseUTF8Filenames;
		return result;
	}

	public void setUseUTF8Filenames(boolean Value) {
		this.FUseUTF8Filenames = Value;
	}

	/**
	 * This event is triggered when the writer requires an input stream for a
	 * certain entry.
	 */
	public TSBZipCompressionStreamNeededEvent getOnCompressionStreamNeeded() {
		// Returns a fresh event object filled by fpcDeepCopy from the field, not the field itself;
		// the setters likewise fill the existing field from Value.
		TSBZipCompressionStreamNeededEvent result = new TSBZipCompressionStreamNeededEvent();
		this.FOnCompressionStreamNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionStreamNeeded(TSBZipCompressionStreamNeededEvent Value) {
		Value.fpcDeepCopy(this.FOnCompressionStreamNeeded);
	}

	/** This event is triggered before compression of an archive entry. */
	public TSBZipCompressionStartEvent getOnCompressionStart() {
		TSBZipCompressionStartEvent result = new TSBZipCompressionStartEvent();
		this.FOnCompressionStart.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionStart(TSBZipCompressionStartEvent Value) {
		Value.fpcDeepCopy(this.FOnCompressionStart);
	}

	/** This event is triggered after an archive entry is compressed. */
	public TSBZipCompressionFinishedEvent getOnCompressionFinished() {
		TSBZipCompressionFinishedEvent result = new TSBZipCompressionFinishedEvent();
		this.FOnCompressionFinished.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionFinished(TSBZipCompressionFinishedEvent Value) {
		Value.fpcDeepCopy(this.FOnCompressionFinished);
	}

	/**
	 * Target of the reflective dispatch in create; a subclass can declare a static method with
	 * this name and signature to be built instead.
	 */
	public static TElZipWriter create__fpcvirtualclassmethod__(Class _class,
			TSBBaseObject Owner) {
		TElZipWriter result = null;
		result = new TElZipWriter(Owner);
		return result;
	}

	public static TElZipWriter create(Class _class, TSBBaseObject Owner) {
		// Builds a procedure variable bound by name to _class's factory and invokes it with Owner,
		// casting the result to TElZipWriter.
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElZipWriter result = null;
		Class[] types = new Class[2];

		types[0] = Class.class;

		types[1] = TSBBaseObject.class;
		// dispatches to the create__fpcvirtualclassmethod__ of the given class
		(new VirtualClassMethodPv(_class, "create__fpcvirtualclassmethod__", types))
				.fpcDeepCopy(pv);
		result = pv.invoke(Owner);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Casting to the inferred type parameter lets any Throwable, checked or not, be thrown
		// without a throws clause; callers write throw rethrow(e) so the statement ends the
		// branch, although no value is ever returned.
		throw (T) thrown;
	}

	static {
		// The sixteen bytes of HEX_CHARS are taken from this string constant by
		// fpc_tcon_byte_array_from_string.
		system.fpc_tcon_byte_array_from_string("\u3031\u3233\u3435\u3637\u3839\u4142\u4344\u4546",
				HEX_CHARS, 0, 16);

		SB_EVAL_FILE = "ObnoRixEvalInfo.txt";

		SB_EVAL_CONTENT_TPL = "Generator: Acme ObnoRix. This is an EVALUATION version that will expire in %d days.";
	}

	/**
	 * Procedure-variable wrapper that calls a static factory located by reflection and returns its
	 * result as TElZipWriter.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodPv(TMethod meth) {
			super(meth);
		}

		public VirtualClassMethodPv() {
		}

		public final TElZipWriter invoke(TSBBaseObject Owner) {
			TElZipWriter result = null;
			Object[] holder = new Object[1];
			holder[0] = Owner;

			// Owner is passed as the single element of the argument array.
			result = (TElZipWriter) invokeObjectFunc(holder);
			return result;
		}
	}

}
