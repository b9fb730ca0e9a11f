/*
 * Models one file or directory of a ZIP archive as a node in a tree of entries. Its metadata lives
 * in a local file header object and a central file header object that mirror each other.
 * loadFromLocalFileHeader and loadFromCentralFileHeader copy parsed headers in and derive the
 * name, directory state, DOS or Unix attributes, strong-encryption info and signatures.
 * updateInternalFileData pushes the entry's state back into both headers and recomputes the
 * version needed to extract. Getters read the central header unless only the local one has been
 * loaded, while setters write both headers. Children sit in the inherited entry list plus two
 * dictionaries keyed by exact and lowercased last path component; each addition and removal is
 * reported to the owning reader.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElStream;

import java.util.Date;

/**
 * Every child created by the tree methods below is constructed with this entry's owner, so a whole
 * tree shares one owner.
 */
public class TElZipArchiveDirectoryEntry extends TElArchiveDirectoryEntry 
{
	
	//Construction & destruction
	public TElZipArchiveDirectoryEntry()
	{
		// Builds an entry with no owner. Its default version-made-by of 20 has a zero high byte,
		// so getFileAttributesCompatibility yields 0 and the DOS attribute paths are used until
		// the host byte changes. Members that cast FOwner to TElZipReader need an owner.
		super(null);
		
		FSignatures = new ArrayList();
		FAttributes = new TElZipDosFileAttributes();
		FUnixAttributes = new TElZipUnixFileAttributes(); 
		FExtractionPath = "";
		FExtractionStream = null;
		FInputPath = "";
		FInputStream = null;
		FInputData = SBUtils.emptyArray();
		FFreeInputStream = false;
		FLocalFileHeader = new TElZipLocalFileHeader();
		FCentralFileHeader = new TElZipCentralFileHeader();
		FLocalHeaderLoaded = false;
		FCentralHeaderLoaded = false;
		FStrongEncryptionInfoLoaded = false;
		FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
		FProcess = true;
		FAlreadyCompressed = false;
		FFileName = "";
		FFileNameLastComponent = "";
		FEntriesDict = new TElDictionary();
		FEntriesDictNoCase = new TElDictionary();
		
		// Both headers get the same extract version here. adjustVersionToExtract later replaces it
		// with a value derived from compression method, ZIP64 use and encryption.
		setVersionToExtract((byte) 10);
		setVersionMadeBy(20);
	}
	
	/**
	 * Takes the archive that owns the entry and rejects anything that is not a TElZipReader
	 * instance. That check is what lets the rest of the class cast FOwner to TElZipReader for name
	 * encoding and for the entry-added and entry-removed notifications.
	 */
	public TElZipArchiveDirectoryEntry(TElBaseArchive owner)
	{
		super(owner);
		
		if (!(owner instanceof TElZipReader)) 
		{
			throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INTERNAL_ERROR, "Invalid class owner");
		}
		
		FSignatures = new ArrayList();
		FAttributes = new TElZipDosFileAttributes();
		FUnixAttributes = new TElZipUnixFileAttributes(); 
		FExtractionPath = "";
		FExtractionStream = null;
		FInputPath = "";
		FInputStream = null;
		FFreeInputStream = false;
		FInputData = SBUtils.emptyArray();
		FLocalFileHeader = new TElZipLocalFileHeader();
		FCentralFileHeader = new TElZipCentralFileHeader();
		FLocalHeaderLoaded = false;
		FCentralHeaderLoaded = false;
		FStrongEncryptionInfoLoaded = false;
		FStrongEncryptionInfo = new TElZipStrongEncryptionInfo();
		FProcess = true;
		FAlreadyCompressed = false;
		FFileName = "";
		FFileNameLastComponent = "";
		FEntriesDict = new TElDictionary();
		FEntriesDictNoCase = new TElDictionary();
		
		setVersionToExtract((byte) 10);
		setVersionMadeBy(20);
	}

	/**
	 * Children and signatures go first because both lists own objects that must be freed one by
	 * one; then each owned object and string is released. The one-element arrays act as
	 * by-reference arguments, so each helper can replace the reference, which is then stored back
	 * into the field. The parent class is destroyed last.
	 */
	@Override
	public void Destroy()
	{		
		clearEntries();
		clearSignatures();
		
		Object[] holder = new Object[] { FAttributes };
		SBUtils.freeAndNil(holder);
		FAttributes = (TElZipDosFileAttributes) holder[0];
		holder = new Object[] { FUnixAttributes };
		SBUtils.freeAndNil(holder);
		FUnixAttributes = (TElZipUnixFileAttributes) holder[0];
		holder = new Object[] { FCentralFileHeader };
		SBUtils.freeAndNil(holder);
		FCentralFileHeader = (TElZipCentralFileHeader) holder[0];
		holder = new Object[] { FLocalFileHeader };
		SBUtils.freeAndNil(holder);
		FLocalFileHeader = (TElZipLocalFileHeader) holder[0];
		holder = new Object[] { FStrongEncryptionInfo };
		SBUtils.freeAndNil(holder);
		FStrongEncryptionInfo = (TElZipStrongEncryptionInfo) holder[0];
		holder = new Object[] { FEntriesDict };
		SBUtils.freeAndNil(holder);
		FEntriesDict = (TElDictionary) holder[0];
		holder = new Object[] { FEntriesDictNoCase };
		SBUtils.freeAndNil(holder);
		FEntriesDictNoCase = (TElDictionary) holder[0];
		holder = new Object[] { FSignatures };
		SBUtils.freeAndNil(holder);
		FSignatures = (ArrayList) holder[0];
		
		String[] str = new String[] { FExtractionPath };
		SBUtils.releaseString(str);
		FExtractionPath = str[0];
		str = new String[] { FInputPath };
		SBUtils.releaseString(str);
		FInputPath = str[0];
		str = new String[] { FFileName };
		SBUtils.releaseString(str);
		FFileName = str[0];
		str = new String[] { FFileNameLastComponent };
		SBUtils.releaseString(str);
		FFileNameLastComponent = str[0];
		
		// The two stream references are only set to null here, with no release helper called on
		// them.
		FExtractionStream = null;
		FInputStream = null;
		byte[][] data = new byte[][] { FInputData };
		SBUtils.releaseArray(data);
		FInputData = data[0];
		
		super.Destroy();
	}
	
	/**
	 * Frees every signature and every child entry, each child with its own subtree, and leaves the
	 * entry's own headers and attributes as they are.
	 */
	public final void clear()
	{
		clearSignatures();
		clearEntries();
	}
	
	//Protected methods
	protected final void clearSignatures()
	{
		// The do-while with a pre-decremented index runs i from 0 through stop inclusive; with an
		// empty list stop is -1 and the body is skipped. Each signature is freed before the list
		// is emptied, since clearing the list alone would not call Free on them.
		int i = 0;
		int stop = FSignatures.getCount() - 1;
		i = 0;
		if (stop >= i) 
		{
			--i;
			do 
			{
				++i;
				((TElZipStrongEncryptionSignatureInfo) FSignatures.getItem(i)).Free();
			} while (!(stop <= i));
		}
		FSignatures.clear();
	}

	/**
	 * Returns false regardless of the entry's state.
	 */
	protected final boolean localHeaderChanged()
	{
		return false;
	}

	/**
	 * Returns false regardless of the entry's state.
	 */
	protected final boolean needsRecompression()
	{
		return false;
	}

	/**
	 * Derives the smallest version needed to extract and writes it into both headers. Each step
	 * only raises MinVersion, so the result is the highest of all triggered requirements; for
	 * example, a Deflate entry with ZIP64 info in either header goes from 1.0 to 2.0 to 4.5. XOR
	 * with 0x80000000 on both sides turns the signed int comparison into an unsigned one.
	 */
	protected final void adjustVersionToExtract()
	{
		int MinVersion = 0;
		int EncVers = 0;
		
		MinVersion = SBZipUtils.ZIP_VERSION_1_0;
		
		//Deflate compression?
		if (getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_DEFLATE && (MinVersion ^ 0x80000000) < (SBZipUtils.ZIP_VERSION_2_0 ^ 0x80000000))
			MinVersion = SBZipUtils.ZIP_VERSION_2_0;
		//Deflate 64?
		if (getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_DEFLATE64 && (MinVersion ^ 0x80000000) < (SBZipUtils.ZIP_VERSION_2_1 ^ 0x80000000))
			MinVersion = SBZipUtils.ZIP_VERSION_2_1;
		
		//ZIP64 support?
		if ((FLocalFileHeader.getExtensions().getZip64Info() != null) || (FCentralFileHeader.getExtensions().getZip64Info() != null))
			if ((MinVersion ^ 0x80000000) < (SBZipUtils.ZIP_VERSION_4_5 ^ 0x80000000))
				MinVersion = SBZipUtils.ZIP_VERSION_4_5;
		
		//BZIP2 compression?
		if (getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_BZIP2)
			if ((MinVersion ^ 0x80000000) < (SBZipUtils.ZIP_VERSION_4_6 ^ 0x80000000))
				MinVersion = SBZipUtils.ZIP_VERSION_4_6;
		
		//LZMA compression?
		if (getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_LZMA)
			if ((MinVersion ^ 0x80000000) < (SBZipUtils.ZIP_VERSION_6_3 ^ 0x80000000))
				MinVersion = SBZipUtils.ZIP_VERSION_6_3;
		
		//Encryption?
		if (getEncrypted() && getStrongEncryption())
		{
			// Runs only when both the encrypted flag and the strong-encryption flag are set.
			// Algorithms fall into three version tiers, and an algorithm outside all of them maps
			// to 1.0, which can never raise MinVersion.
			if ((getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_DES) || //DES, 3DES, RC2, RC4
			(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_3DES112) ||
			(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_3DES168) ||
			(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_RC2_OLD) ||
			(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_RC4))
			{
				EncVers = SBZipUtils.ZIP_VERSION_5_0;				
			}
			else if((getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_AES128) || //AES-128, AES-192, AES-256, RC2
			(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_AES192) ||
			(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_AES256) ||
			(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_RC2_NEW))
			{
				EncVers = SBZipUtils.ZIP_VERSION_5_1;
			}
			else if((getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_BLOWFISH) || //Blowfish, Twofish
					(getStrongEncryptionInfo().getEncryptionAlgorithm() == SBZipUtils.ZIP_ENCRYPTION_TWOFISH))
			{
				EncVers = SBZipUtils.ZIP_VERSION_6_3;
			}
			else
				EncVers = SBZipUtils.ZIP_VERSION_1_0;
			
			// The encryption tier replaces MinVersion only when it is higher; for example, AES-256
			// (5.1) on a Deflate entry (2.0) yields 5.1.
			if ((EncVers ^ 0x80000000) > (MinVersion ^ 0x80000000))
				MinVersion = EncVers;

			// When the strong-encryption info reports no OAEP use, the minimum rises further to
			// 6.1 whatever the algorithm.
			if ((!getStrongEncryptionInfo().getUseOAEP()) && (MinVersion ^ 0x80000000) < (SBZipUtils.ZIP_VERSION_6_1 ^ 0x80000000))
				MinVersion = SBZipUtils.ZIP_VERSION_6_1;			
		}

		// Overwrites whatever version both headers held before, including the constructor default.
		setVersionToExtract(MinVersion);
	}

	/**
	 * Copies a parsed local header in and, unless that header is masked, derives name, directory
	 * state, modification time, Unix times and strong-encryption info from it. FLocalHeaderLoaded
	 * is set whenever no exception is thrown, which makes the getters read the local header as
	 * long as no central header has been loaded.
	 */
	protected final void loadFromLocalFileHeader( TElZipLocalFileHeader Header)
	{
		FLocalFileHeader.assign(Header);
		
		int flags = FLocalFileHeader.getGeneralBitFlag();
		
		// With the mask flag set, this whole block is skipped. Name, attributes and encryption
		// info then keep their previous values; only the header copy and the loaded flag change.
		if ((flags & SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER) == 0)
		{			
			flags = FLocalFileHeader.getGeneralBitFlag();
			
			if ((flags & SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES) == 0)
			{
				// The owner's filename-origin preference picks the name source. Ordinal 0 decodes
				// the raw name bytes with the owner's encoding, 1 demands a UTF-8 name extension
				// whose CRC check passes and throws otherwise, and 2 uses that extension when
				// valid and falls back to the raw bytes. Any other ordinal leaves FFileName
				// unchanged, though the last component is still recomputed from it.
				int pc = ((TElZipReader) FOwner).getFilenameOriginPreference().fpcOrdinal();
				
				TElZipEntityExtension Ext = null;
				
				if (pc >= 0)
				{
					switch (pc)
					{
					case 0:	
						FFileName = ((TElZipReader) FOwner).filenameFromBytes(FLocalFileHeader.getFileName());
						break;
					case 1:
					case 2:
						
						Ext = FLocalFileHeader.getExtensions().extensionByType(SBZipUtils.ZIP_EXTENSION_UTF8_FILE_NAME, (byte) 0);
						
						if (Ext != null && ((TElZipEntityUTF8FileNameExtension) Ext).getCRC32Valid())
						{
							FFileName = SBStrUtils.utf8ToStr(((TElZipEntityUTF8FileNameExtension) Ext).getFileName());
						}
						else
						{
							if (pc == 1)
							{
								throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE, "Invalid local file header");
							}
							
							FFileName = ((TElZipReader) FOwner).filenameFromBytes(FLocalFileHeader.getFileName());
						}
						break;
					}
				}
				
				FFileNameLastComponent = SBStrUtils.pathLastComponent(FFileName);
			}
			else
			{				
				// With the UTF-8 flag set, the stored bytes are decoded as UTF-8 directly, and
				// both the name extension and the owner preference are ignored.
				FFileName = SBStrUtils.utf8ToStr(FLocalFileHeader.getFileName());				
				FFileNameLastComponent = SBStrUtils.pathLastComponent(FFileName);
			}

			// Directory state comes from the name through pathIsDirectory; external attributes are
			// read only by the central header loader.
			FIsDirectory = SBStrUtils.pathIsDirectory(FFileName);

			// The DOS-format time and date words are stored raw; the attributes object handles any
			// conversion.
			FAttributes.setRawLastModTime(FLocalFileHeader.getLastModFileTime());
			FAttributes.setRawLastModDate(FLocalFileHeader.getLastModFileDate());

			// The host byte of version-made-by selects the attribute model. 0 sets only the DOS
			// directory flag, 3 fills the Unix attributes, and any other nonzero value leaves both
			// attribute objects untouched here. getVersionMadeBy reads the central header copy, so
			// this depends on what was loaded there.
			if((getFileAttributesCompatibility() & 0xFF) != 0)
			{
				if ((getFileAttributesCompatibility() & 0xFF) == 3)
				{
						FAttributes.setDirectory(getIsDirectory());
						
						// Without an extended timestamp in the local header, times come from the
						// Unix1 extension of the entry's central header copy, which holds data
						// only if loadFromCentralFileHeader ran first. UID and GID are taken only
						// when that extension says they are present.
						if (FLocalFileHeader.getExtensions().getExtendedTimestamp() == null)
						{							
							if (FCentralFileHeader.getExtensions().getUnix1() != null)
							{
								// Masking with 0xFFFFFFFFL reads the 32-bit seconds value as
								// unsigned, so a stored -1 becomes 4294967295 rather than a
								// negative time. The UTC result is then shifted to local time.
								FUnixAttributes.setModifyTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FCentralFileHeader.getExtensions().getUnix1().getModifyTime() & 0xFFFFFFFFL))));
								FUnixAttributes.setAccessTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FCentralFileHeader.getExtensions().getUnix1().getAccessTime() & 0xFFFFFFFFL))));											
								
								if (FCentralFileHeader.getExtensions().getUnix1().getUIDAndGIDAvailable())
								{
									FUnixAttributes.setUID(FCentralFileHeader.getExtensions().getUnix1().getUID());
									FUnixAttributes.setGID(FCentralFileHeader.getExtensions().getUnix1().getGID());
								}
							}							
						}
						else
						{								
							// Each of the three times is set only when its availability bit is on;
							// the others keep their earlier values.
							if (FLocalFileHeader.getExtensions().getExtendedTimestamp().getModifyTimeAvailable())
								FUnixAttributes.setModifyTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FLocalFileHeader.getExtensions().getExtendedTimestamp().getModifyTime() & 0xFFFFFFFFL))));
							
							if (FLocalFileHeader.getExtensions().getExtendedTimestamp().getAccessTimeAvailable())
								FUnixAttributes.setAccessTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FLocalFileHeader.getExtensions().getExtendedTimestamp().getAccessTime() & 0xFFFFFFFFL))));						
							
							if (FLocalFileHeader.getExtensions().getExtendedTimestamp().getCreateTimeAvailable())
								FUnixAttributes.setCreateTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FLocalFileHeader.getExtensions().getExtendedTimestamp().getCreateTime() & 0xFFFFFFFFL))));						
							
						}				
				}
			}
			else
				FAttributes.setDirectory(getIsDirectory());

			// The strong-encryption header is read from the caller's Header. Its presence marks
			// the info as loaded, which updateInternalFileData later uses to write the extension
			// back.
			if (Header.getExtensions().getStrongEncryptionHeader() != null)
			{
				FStrongEncryptionInfo.FStrongEncryptionExtension.assign(Header.getExtensions().getStrongEncryptionHeader());
				FStrongEncryptionInfoLoaded = true;
			}
		}
		
		FLocalHeaderLoaded = true;	
	}
	
	/**
	 * Copies a parsed central header and derives the entry's metadata from it. Unlike the local
	 * loader, it always runs in full: it sets the DOS time and date first and also reads external
	 * attributes, UID and GID, and signatures. Once FCentralHeaderLoaded is set, the getters read
	 * the central header even if a local header was loaded too.
	 */
	protected final void loadFromCentralFileHeader(TElZipCentralFileHeader Header)
	{
		FCentralFileHeader.assign(Header);		

		FAttributes.setRawLastModTime(FCentralFileHeader.getLastModFileTime());
		FAttributes.setRawLastModDate(FCentralFileHeader.getLastModFileDate());
		
		int flags = FCentralFileHeader.getGeneralBitFlag();
		
		if ((flags & SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES) == 0)
		{
			// Same name-source choice as the local loader: 0 uses raw bytes, 1 requires a valid
			// UTF-8 extension, 2 uses the extension with a raw fallback, and other values keep the
			// current name.
			int pc = ((TElZipReader) FOwner).getFilenameOriginPreference().fpcOrdinal();
			
			TElZipEntityExtension Ext = null;
			
			if (pc >= 0)
			{
				switch (pc)
				{
				case 0:						
						FFileName = ((TElZipReader) FOwner).filenameFromBytes(FCentralFileHeader.getFileName());
					break;					
				case 1:
				case 2:			
					
					Ext = FCentralFileHeader.getExtensions().extensionByType(SBZipUtils.ZIP_EXTENSION_UTF8_FILE_NAME, (byte) 0);
					
					if (Ext != null && ((TElZipEntityUTF8FileNameExtension) Ext).getCRC32Valid())
					{							
						FFileName = SBStrUtils.utf8ToStr(((TElZipEntityUTF8FileNameExtension) Ext).getFileName());
					}
					else
					{
						if (pc == 1)
						{
							throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE, "Invalid local file header");
						}							
						
						FFileName = ((TElZipReader) FOwner).filenameFromBytes(FCentralFileHeader.getFileName());
					}
				break;
				}
			}				
			
			FFileNameLastComponent = SBStrUtils.pathLastComponent(FFileName);				
		}
		else
		{				
			FFileName = SBStrUtils.utf8ToStr(FCentralFileHeader.getFileName());				
			FFileNameLastComponent = SBStrUtils.pathLastComponent(FFileName);
		}		
		
		if((getFileAttributesCompatibility() & 0xFF) != 0)
		{
			if ((getFileAttributesCompatibility() & 0xFF) == 3)
			{				
					// For host 3, the full 32-bit external attribute word goes to the Unix
					// attributes, and the DOS byte is derived from them rather than read directly.
					// At this point only file type ordinal 2 marks a directory.
					FUnixAttributes.setRawAttributes(FCentralFileHeader.getExternalFileAttributes());
					FAttributes.setRawAttributes((byte) (FUnixAttributes.getDOSAttributes() & 0xFF));
					FIsDirectory = (FUnixAttributes.getFileType().fpcOrdinal() != 2 ? false : true);
					
					// The dedicated UID/GID extension wins. The Unix2 extension is consulted only
					// when it is absent, and with neither the IDs stay unchanged.
					if (FCentralFileHeader.getExtensions().getUIDAndGID() == null)
					{
						if (FCentralFileHeader.getExtensions().getUnix2() != null)
						{
							FUnixAttributes.setUID(FCentralFileHeader.getExtensions().getUnix2().getUID());
							FUnixAttributes.setGID(FCentralFileHeader.getExtensions().getUnix2().getGID());
						}
					}
					else
					{							
						FUnixAttributes.setUID(FCentralFileHeader.getExtensions().getUIDAndGID().getUID());
						FUnixAttributes.setGID(FCentralFileHeader.getExtensions().getUIDAndGID().getGID());							
					}					
					
					// The extended timestamp wins over Unix1; Unix1 supplies only the modify and
					// access times.
					if (FCentralFileHeader.getExtensions().getExtendedTimestamp() == null)
					{
						if (FCentralFileHeader.getExtensions().getUnix1() != null)
						{
							FUnixAttributes.setModifyTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FCentralFileHeader.getExtensions().getUnix1().getModifyTime() & 0xFFFFFFFFL))));
							FUnixAttributes.setAccessTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FCentralFileHeader.getExtensions().getUnix1().getAccessTime() & 0xFFFFFFFFL))));
						}
					}
					else
					{
						if (FCentralFileHeader.getExtensions().getExtendedTimestamp().getModifyTimeAvailable())
							FUnixAttributes.setModifyTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FCentralFileHeader.getExtensions().getExtendedTimestamp().getModifyTime() & 0xFFFFFFFFL))));
						
						if (FCentralFileHeader.getExtensions().getExtendedTimestamp().getAccessTimeAvailable())
							FUnixAttributes.setAccessTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FCentralFileHeader.getExtensions().getExtendedTimestamp().getAccessTime() & 0xFFFFFFFFL))));
						
						if (FCentralFileHeader.getExtensions().getExtendedTimestamp().getCreateTimeAvailable())
							FUnixAttributes.setCreateTime( SBUtils.utcTimeToLocalTime(SBUtils.unixTimeToDateTime((FCentralFileHeader.getExtensions().getExtendedTimestamp().getCreateTime() & 0xFFFFFFFFL))));							
					}	
					
					// A name that pathIsDirectory accepts forces directory state on even when the
					// Unix file type says otherwise; it never turns it off.
					if (SBStrUtils.pathIsDirectory(FFileName))
						FIsDirectory = true;
			}
			else
			{
				// Other nonzero hosts ignore the external attributes, take directory state from
				// the name and push it into the DOS attributes.
				FIsDirectory = SBStrUtils.pathIsDirectory(FFileName);
				FAttributes.setDirectory(getIsDirectory());
			}
		}
		else
		{
			// For host 0, the low byte of the external attribute word becomes the DOS attribute
			// byte and supplies directory state; a name that pathIsDirectory accepts can still
			// turn it on.
			FAttributes.setRawAttributes((byte) (FCentralFileHeader.getExternalFileAttributes() & 0xFF));
			FIsDirectory = FAttributes.getDirectory();				
			
			if (SBStrUtils.pathIsDirectory(FFileName))
				FIsDirectory = true;
		}

		if (Header.getExtensions().getStrongEncryptionHeader() != null)
		{
			FStrongEncryptionInfo.FStrongEncryptionExtension.assign(Header.getExtensions().getStrongEncryptionHeader());
			FStrongEncryptionInfoLoaded = true;
		}

		// Signatures are replaced only when the header carries some; a header without them keeps
		// any list loaded before. Each signature object is filled from its extension, parsed by
		// loadFromExtension and stored. From then on it belongs to this entry, and clearSignatures
		// frees it.
		if (Header.getExtensions().getSignatureCount() > 0)
		{			
			clearSignatures();
			
			TElZipStrongEncryptionSignatureInfo Sig = null;
			
			int i = 0;
			int stop = Header.getExtensions().getSignatureCount() - 1;
			i = 0;
			if (stop >= i) 
			{
				--i;
				do 
				{
					++i;
					Sig = new TElZipStrongEncryptionSignatureInfo();
					Sig.FSignatureExtension.assign(Header.getExtensions().getSignatures(i));
					Sig.loadFromExtension();
					FSignatures.add(Sig);
				} while (!(stop <= i));
			}
		}

		FCentralHeaderLoaded = true;		
	}

	/**
	 * Writes the entry's state back into both header objects: time stamps, encoded name and UTF-8
	 * flag, attributes and their extensions, and the strong-encryption extension.
	 * adjustVersionToExtract runs last so it sees the headers' final state.
	 */
	protected void updateInternalFileData()
	{		
		FLocalFileHeader.setLastModFileTime(FAttributes.getRawLastModTime());
		FLocalFileHeader.setLastModFileDate(FAttributes.getRawLastModDate());

		FCentralFileHeader.setLastModFileTime(FAttributes.getRawLastModTime()); 
		FCentralFileHeader.setLastModFileDate(FAttributes.getRawLastModDate());		
		
		// Names are stored as UTF-8 with the UTF-8 flag only when the owner is a TElZipWriter
		// whose UTF-8 filename option is on. In every other case the owner's own encoding is used
		// and the flag is cleared in both headers. The central header is given the local header's
		// encoded name.
		if (!(FOwner instanceof TElZipWriter) || !((TElZipWriter)FOwner).getUseUTF8Filenames())
		{
			FLocalFileHeader.setFileName(((TElZipReader) FOwner).filenameToBytes(FFileName));
			FCentralFileHeader.setFileName(FLocalFileHeader.getFileName());
			
			FLocalFileHeader.setGeneralBitFlag((FLocalFileHeader.getGeneralBitFlag() & ~SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES));
			FCentralFileHeader.setGeneralBitFlag((FCentralFileHeader.getGeneralBitFlag() & ~SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES));
			
		}
		else
		{			
			FLocalFileHeader.setFileName(SBStrUtils.strToUTF8(FFileName));
			FCentralFileHeader.setFileName(FLocalFileHeader.getFileName());			
			
			FLocalFileHeader.setGeneralBitFlag((FLocalFileHeader.getGeneralBitFlag() | SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES));
			FCentralFileHeader.setGeneralBitFlag((FCentralFileHeader.getGeneralBitFlag() | SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES));			
		}			
		
		if((getFileAttributesCompatibility() & 0xFF) != 0)
		{
			if ((getFileAttributesCompatibility() & 0xFF) == 3)
			{	
					// For host 3, the raw Unix attributes go straight into the external attribute
					// word. Timestamp and ID extensions are created on demand, only when there is
					// something to put in them.
					FCentralFileHeader.setExternalFileAttributes( FUnixAttributes.getRawAttributes());
					
					if (FUnixAttributes.getModifyTimeAvailable() || FUnixAttributes.getAccessTimeAvailable() || FUnixAttributes.getCreateTimeAvailable())
					{
						if (FLocalFileHeader.getExtensions().getExtendedTimestamp() == null)
							FLocalFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_EXTENDED_TIMESTAMP);
						
						if (FCentralFileHeader.getExtensions().getExtendedTimestamp() == null)
							FCentralFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_EXTENDED_TIMESTAMP);							
						
						// The local timestamp extension records all three available times, while
						// the central one keeps only the modification time, with the create and
						// access bits cleared.
						FLocalFileHeader.getExtensions().getExtendedTimestamp().setModifyTimeAvailable( FUnixAttributes.getModifyTimeAvailable());
						FLocalFileHeader.getExtensions().getExtendedTimestamp().setCreateTimeavailable( FUnixAttributes.getCreateTimeAvailable());
						FLocalFileHeader.getExtensions().getExtendedTimestamp().setAccessTimeavailable( FUnixAttributes.getAccessTimeAvailable());
						
						FCentralFileHeader.getExtensions().getExtendedTimestamp().setModifyTimeAvailable( FUnixAttributes.getModifyTimeAvailable());
						FCentralFileHeader.getExtensions().getExtendedTimestamp().setCreateTimeavailable( false);
						FCentralFileHeader.getExtensions().getExtendedTimestamp().setAccessTimeavailable( false);							
						
						if (FUnixAttributes.getModifyTimeAvailable())
						{
							// Times go back from local time to UTC seconds and are narrowed to
							// int. Narrowing keeps the low 32 bits, which the loaders read back as
							// unsigned through the 0xFFFFFFFFL mask.
							FLocalFileHeader.getExtensions().getExtendedTimestamp().setModifyTime( (int) SBUtils.dateTimeToUnixTime(SBUtils.localTimeToUTCTime(FUnixAttributes.getModifyTime())));
							FCentralFileHeader.getExtensions().getExtendedTimestamp().setModifyTime( (int) SBUtils.dateTimeToUnixTime(SBUtils.localTimeToUTCTime(FUnixAttributes.getModifyTime())));
						}
						
						if (FUnixAttributes.getAccessTimeAvailable())
							FLocalFileHeader.getExtensions().getExtendedTimestamp().setAccessTime((int) SBUtils.dateTimeToUnixTime(SBUtils.localTimeToUTCTime(FUnixAttributes.getAccessTime())));
						
						if (FUnixAttributes.getCreateTimeAvailable())
							FLocalFileHeader.getExtensions().getExtendedTimestamp().setCreateTime((int) SBUtils.dateTimeToUnixTime(SBUtils.localTimeToUTCTime(FUnixAttributes.getCreateTime())));						
					}

					// IDs are written to both headers only when the Unix attributes report them;
					// otherwise an existing UID/GID extension is left as it is.
					if (FUnixAttributes.getUIDAndGIDAvailable())
					{
						if (FLocalFileHeader.getExtensions().getUIDAndGID() == null)
							FLocalFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_UID_GID);
						
						if (FCentralFileHeader.getExtensions().getUIDAndGID() == null)
							FCentralFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_UID_GID);							
						
						FLocalFileHeader.getExtensions().getUIDAndGID().setUID(FUnixAttributes.getUID());
						FLocalFileHeader.getExtensions().getUIDAndGID().setGID(FUnixAttributes.getGID());
						FCentralFileHeader.getExtensions().getUIDAndGID().setUID(FUnixAttributes.getUID());
						FCentralFileHeader.getExtensions().getUIDAndGID().setGID(FUnixAttributes.getGID());							
					}					
			}
		}
		else
		{
			// For host 0, only the attribute byte is stored. The entry's directory state is then
			// taken from the DOS attributes, which rebuilds FFileName through setIsDirectory if
			// the two disagreed.
			FCentralFileHeader.setExternalFileAttributes( FAttributes.getRawAttributes() & 0xFF);
			setIsDirectory(FAttributes.getDirectory());
		}

		// Once the info counts as loaded, the strong-encryption extension is added to both headers
		// on each call, and its content is copied from the entry's info.
		if (FStrongEncryptionInfoLoaded)
		{
			FLocalFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_STRONG_ENCRYPTION);
			FLocalFileHeader.getExtensions().getStrongEncryptionHeader().assign(FStrongEncryptionInfo.FStrongEncryptionExtension);
			FCentralFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_STRONG_ENCRYPTION);
			FCentralFileHeader.getExtensions().getStrongEncryptionHeader().assign(FStrongEncryptionInfo.FStrongEncryptionExtension);
		}

		adjustVersionToExtract();
		
	}

	/**
	 * Builds the path by recursing up the parent chain and joining last components with
	 * pathConcatenate; a root entry returns just its own last component. No slash conversion or
	 * directory suffix is applied, unlike FFileName.
	 */
	public final String getPath() 
	{
		String result = "";
		if (getParent() == null)
			result = getFileName();
		else
			result = SBStrUtils.pathConcatenate(getParent().getPath(), getFileName());
		return result;
	}
	
	/**
	 * Returns the high byte of version-made-by; for example, 0x031E gives 3 and the constructor
	 * default of 20 gives 0.
	 */
	public final byte getFileAttributesCompatibility() 
	{
		short result = 0;
		result = (short) ((getVersionMadeBy() >>> 8) & 0xFF);
		return (byte) result;
	}
	
	/**
	 * Replaces only the high byte and keeps the low one; for example, Value 3 over 0x0014 gives
	 * 0x0314. The 0xFF mask turns a negative byte such as (byte) 0x83 into 131 before the shift,
	 * so the sign cannot spread into higher bits.
	 */
	public final void setFileAttributesCompatibility(byte Value) 
	{
		Value = (byte) (Value & 0xFF);
		
		short _Value = (short) (Value & 0xFF);
		
		FCentralFileHeader.setVersionMadeBy((_Value << 8) | (FCentralFileHeader.getVersionMadeBy() & 0xFF));
	}
	
	/**
	 * The central header is used unless only the local one is loaded. A stored method of 99 is
	 * resolved through the AES info extension to the method actually applied to the data, and
	 * becomes 0xFFFF when that extension is missing.
	 */
	public final int getCompressionMethod() 
	{
		int result = 0;
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
		{
			result = FCentralFileHeader.getCompressionMethod();
			if (result == 99)
			{
				if (FCentralFileHeader.getExtensions().getWinZipAesInfo() == null)
					result = 0xFFFF;
				else
					result = FCentralFileHeader.getExtensions().getWinZipAesInfo().getActualCompressionMethod();
			}			
		}
		else
		{
			result = FLocalFileHeader.getCompressionMethod();
			if (result == 99)
			{
				if (FLocalFileHeader.getExtensions().getWinZipAesInfo() == null)
					result = 0xFFFF;
				else
					result = FLocalFileHeader.getExtensions().getWinZipAesInfo().getActualCompressionMethod();
			}			
		}
		return result;
	}
	
	/**
	 * With WinZip encryption on, the headers keep their method field and only the actual method
	 * inside both AES extensions changes. The extract version is recomputed afterwards because it
	 * depends on the method.
	 */
	public final void setCompressionMethod(int Value) 
	{
		if (!getWinZipEncryption())
		{
			FCentralFileHeader.setCompressionMethod(Value);
			FLocalFileHeader.setCompressionMethod(Value);
		}
		else
		{
			FCentralFileHeader.getExtensions().getWinZipAesInfo().setActualCompressionMethod(Value);
			FLocalFileHeader.getExtensions().getWinZipAesInfo().setActualCompressionMethod(Value);			
		}
		
		adjustVersionToExtract();
		
	}

	/**
	 * Maps the Deflate option bits of the flags to a level: normal gives 6, maximum 9, fast 3, and
	 * any other pattern 1. Methods other than Deflate and Deflate64 report 0.
	 */
	public final int getCompressionLevel() 
	{		
		int result = 0;
		
		if ((getCompressionMethod() != SBZipUtils.ZIP_COMPRESSION_DEFLATE) && (getCompressionMethod() != SBZipUtils.ZIP_COMPRESSION_DEFLATE64))
			result = 0;
		else if ((getFlags() & SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MASK) == SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_NORMAL)
			result = 6;
		else if ((getFlags() & SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MASK) == SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MAXIMUM)
			result = 9;
		else if ((getFlags() & SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MASK) == SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_FAST)
			result = 3;
		else
			result = 1;
			
		return result;
	}
	
	/**
	 * Has an effect only for Deflate or Deflate64, so the method has to be set first. Levels
	 * compare as unsigned: 8 and above give maximum, 6 and 7 normal, 3 to 5 fast and 0 to 2
	 * super-fast, while -1 counts as huge and gives maximum. Only the Deflate option bits change;
	 * other flag bits are kept.
	 */
	public final void setCompressionLevel(int Value) 
	{		
		if (!((getCompressionMethod() != SBZipUtils.ZIP_COMPRESSION_DEFLATE) && (getCompressionMethod() != SBZipUtils.ZIP_COMPRESSION_DEFLATE64)))
		{
			//levels are compared as unsigned values
			if ((Value ^ 0x80000000) >= (8 ^ 0x80000000))
				setFlags((getFlags() & ~SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MASK) | SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MAXIMUM);
			else if ((Value ^ 0x80000000) >= (6 ^ 0x80000000))
				setFlags((getFlags() & ~SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MASK) | SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_NORMAL);
			else if ((Value ^ 0x80000000) >= (3 ^ 0x80000000))
				setFlags((getFlags() & ~SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MASK) | SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_FAST);
			else
				setFlags((getFlags() & ~SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_MASK) | SBZipUtils.ZIP_GENERAL_FLAG_DEFLATE_SUPER_FAST);
		}
	}
	
	/**
	 * CRC32, version-to-extract and the flags use the same header choice as getCompressionMethod,
	 * and their setters write both headers.
	 */
	public final int getCRC32() 
	{
		int result = 0;
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
			result = FCentralFileHeader.getCRC32();
		else
			result = FLocalFileHeader.getCRC32();
		return result;
	}
	
	public final void setCRC32(int Value) 
	{
		FLocalFileHeader.setCRC32( Value);
		FCentralFileHeader.setCRC32( Value);		
	}
	
	public final int getVersionToExtract() 
	{
		int result = 0;
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
			result = FCentralFileHeader.getVersionToExtract();
		else
			result = FLocalFileHeader.getVersionToExtract();
		return result;
	}
	
	public final void setVersionToExtract(int Value) 
	{
		FLocalFileHeader.setVersionToExtract( Value);
		FCentralFileHeader.setVersionToExtract( Value);		
	}
	
	/**
	 * Version-made-by is kept only in the central header object, so this getter and its setter
	 * never touch the local one.
	 */
	public final int getVersionMadeBy() 
	{
		int result = 0;
		result = FCentralFileHeader.getVersionMadeBy();
		return result;
	}
	
	public final void setVersionMadeBy(int Value) 
	{
		FCentralFileHeader.setVersionMadeBy( Value);		
	}
	
	/**
	 * Encrypted, strong-encryption and masked-local-header are single bits of getFlags. Each
	 * setter rewrites the whole flag word in both headers with that bit set or cleared.
	 */
	public final boolean getEncrypted() 
	{
		boolean result = false;
		
		if ((getFlags() & SBZipUtils.ZIP_GENERAL_FLAG_ENCRYPTED) == 0)
			result = false;
		else
			result = true;
		
		return result;
	}
	
	public final void setEncrypted(boolean Value) 
	{
		if (!Value)
			setFlags(getFlags() & ~SBZipUtils.ZIP_GENERAL_FLAG_ENCRYPTED);
		else
			setFlags(getFlags() | SBZipUtils.ZIP_GENERAL_FLAG_ENCRYPTED);
	}
	
	public final boolean getStrongEncryption() 
	{
		boolean result = false;
		
		if ((getFlags() & SBZipUtils.ZIP_GENERAL_FLAG_STRONG_ENCRYPTION) == 0)
			result = false;
		else
			result = true;
		
		return result;
	}
	
	public final void setStrongEncryption(boolean Value) 
	{
		if (!Value)
			setFlags(getFlags() & ~SBZipUtils.ZIP_GENERAL_FLAG_STRONG_ENCRYPTION);
		else
			setFlags(getFlags() | SBZipUtils.ZIP_GENERAL_FLAG_STRONG_ENCRYPTION);
	}

	public final boolean getLocalHeaderMasked() 
	{
		boolean result = false;
		
		if ((getFlags() & SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER) == 0)
			result = false;
		else
			result = true;
		
		return result;
	}
	
	public final void setLocalHeaderMasked(boolean Value) 
	{
		if (!Value)
			setFlags(getFlags() & ~SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER);
		else
			setFlags(getFlags() | SBZipUtils.ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER);
	}
	
	/**
	 * The central header wins unless only the local header has been loaded, as right after
	 * loadFromLocalFileHeader on a fresh entry.
	 */
	public final int getFlags() 
	{
		int result = 0;		
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
			result = FCentralFileHeader.getGeneralBitFlag();
		else
			result = FLocalFileHeader.getGeneralBitFlag();
		return result;
	}
	
	/**
	 * Writes the same word to both headers, removing any earlier difference between them.
	 */
	public final void setFlags(int Value) 
	{		
		FCentralFileHeader.setGeneralBitFlag(Value);
		FLocalFileHeader.setGeneralBitFlag(Value);		
	}
	
	/**
	 * In the central header, a stored 0xFFFFFFFF means the real offset sits in the ZIP64
	 * extension, if one exists. With only a local header loaded, the position where that header
	 * was read is returned instead.
	 */
	public final long getLocalHeaderOffset() 
	{
		long result = 0;	

		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
		{				
			result = FCentralFileHeader.getLocalHeaderOffset() & 0xFFFFFFFFL;
			if ((result == 0xFFFFFFFFL) && (FCentralFileHeader.getExtensions().getZip64Info() != null))
				result = FCentralFileHeader.getExtensions().getZip64Info().getRelativeHeaderOffset();				
		}
		else		
			result = FLocalFileHeader.getPosition();
		
		return result;
	}
	
	/**
	 * The ZIP64 path takes values from 0xFFFFFFFF up, and negative longs too because of the
	 * unsigned comparison. For example, 5000000000 stores the 0xFFFFFFFF marker plus the full
	 * value in a ZIP64 extension. Smaller values go into the 32-bit field and also refresh an
	 * existing ZIP64 value so the two cannot disagree. Only the central header carries this
	 * offset.
	 */
	public final void setLocalHeaderOffset(long Value) 
	{
		//offsets that don't fit into 32 bits go to the ZIP64 extension
		if ((Value ^ 0x8000000000000000L) >= (0xFFFFFFFFL ^ 0x8000000000000000L))
		{				
			FCentralFileHeader.setLocalHeaderOffset( 0xFFFFFFFF);				
			FCentralFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_ZIP64);
			FCentralFileHeader.getExtensions().getZip64Info().setRelativeHeaderOffset(Value);				
		}
		else
		{
			FCentralFileHeader.setLocalHeaderOffset( (int) Value);				
			if (FCentralFileHeader.getExtensions().getZip64Info() != null)
				FCentralFileHeader.getExtensions().getZip64Info().setRelativeHeaderOffset(Value);
		}
	}
	
	/**
	 * Stays 0 until a local header has been loaded; the data offset comes from that header alone.
	 */
	public final long getDataOffset() 
	{
		long result = 0;		
		if (!FLocalHeaderLoaded)
			result = 0;
		else
			result = FLocalFileHeader.getDataOffset();		
		return result;
	}
	
	/**
	 * Treats 0xFFFF as a pointer to the ZIP64 disk start when that extension exists; with only a
	 * local header loaded, the result is 0.
	 */
	public final int getDiskNumberStart() 
	{
		int result = 0;
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
		{
			result = FCentralFileHeader.getDiskNumberStart();
			if ((result == 0xFFFF) && (FCentralFileHeader.getExtensions().getZip64Info() != null))
				result = FCentralFileHeader.getExtensions().getZip64Info().getDiskStart();				
		}
		else
			result = 0;
		return result;
	}
	
	/**
	 * Values from 65535 up, and negative ones, store the 0xFFFF marker and move the number into a
	 * ZIP64 extension. Smaller values also refresh an existing ZIP64 disk start.
	 */
	public final void setDiskNumberStart(int Value) 
	{
		if ((Value ^ 0x80000000) >= (65535 ^ 0x80000000))
		{
			FCentralFileHeader.setDiskNumberStart(0xFFFF);				
			FCentralFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_ZIP64);
			FCentralFileHeader.getExtensions().getZip64Info().setDiskStart(Value);				
		}
		else
		{
			FCentralFileHeader.setDiskNumberStart(Value);				
			if (FCentralFileHeader.getExtensions().getZip64Info() != null)
				FCentralFileHeader.getExtensions().getZip64Info().setDiskStart(Value);
		}
	}
	
	/**
	 * Same marker scheme as the header offset: a 32-bit 0xFFFFFFFF defers to the ZIP64 value of
	 * whichever header is read, when that header has one.
	 */
	@Override
	public long getCompressedSize() 
	{
		long result = 0;
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
		{				
			result = FCentralFileHeader.getCompressedSize() & 0xFFFFFFFFL;
			if ((result == 0xFFFFFFFFL) && (FCentralFileHeader.getExtensions().getZip64Info() != null))
				result = FCentralFileHeader.getExtensions().getZip64Info().getCompressedSize();							
		}
		else
		{
			result = FLocalFileHeader.getCompressedSize() & 0xFFFFFFFFL;
			if ((result == 0xFFFFFFFFL) && (FLocalFileHeader.getExtensions().getZip64Info() != null))
				result = FLocalFileHeader.getExtensions().getZip64Info().getCompressedSize();							
		}
		return result;
	}
	
	/**
	 * Both headers get the same treatment. 0xFFFFFFFF or more, or a negative value, stores the
	 * marker plus a ZIP64 extension in each, so 4294967295 itself already goes to ZIP64. Smaller
	 * values are written directly and copied into any existing ZIP64 extension.
	 */
	@Override
	public void setCompressedSize(long Value) 
	{
		if ((Value ^ 0x8000000000000000L) >= (0xFFFFFFFFL ^ 0x8000000000000000L))
		{	
			FLocalFileHeader.setCompressedSize( 0xFFFFFFFF);				
			FLocalFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_ZIP64);
			FLocalFileHeader.getExtensions().getZip64Info().setCompressedSize(Value);				

			FCentralFileHeader.setCompressedSize( 0xFFFFFFFF);				
			FCentralFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_ZIP64);
			FCentralFileHeader.getExtensions().getZip64Info().setCompressedSize(Value);				
		}
		else
		{
			FLocalFileHeader.setCompressedSize( (int) Value);				
			FCentralFileHeader.setCompressedSize( (int) Value);				
			if (FLocalFileHeader.getExtensions().getZip64Info() != null)
				FLocalFileHeader.getExtensions().getZip64Info().setCompressedSize(Value);
			if (FCentralFileHeader.getExtensions().getZip64Info() != null)
				FCentralFileHeader.getExtensions().getZip64Info().setCompressedSize(Value);
		}
	}
	
	/**
	 * Creation time exists only for host 3 when the Unix attributes have it; otherwise the epoch
	 * Date(0) is returned rather than null.
	 */
	@Override
	public Date getFileDateCreated()
	{
		Date result = null;	
		result = new Date(0);
		if (((getFileAttributesCompatibility() & 0xFF) == 3) && (getUnixAttributes().getCreateTimeAvailable()))
			result = getUnixAttributes().getCreateTime();		
		return result;
	}
	
	/**
	 * Ignored unless the host byte is 3.
	 */
	@Override
	public void setFileDateCreated(Date Value)
	{
		if ((getFileAttributesCompatibility() & 0xFF) == 3)
			getUnixAttributes().setCreateTime(Value);
	}
	
	/**
	 * Starts from the DOS modification time and replaces it with the Unix modify time when the
	 * host is 3 and that time is available.
	 */
	@Override
	public Date getFileDateModified()
	{
		Date result = null;		
		result = getAttributes().getModTime();		
		if (((getFileAttributesCompatibility() & 0xFF) == 3) && (getUnixAttributes().getModifyTimeAvailable()))
			result = getUnixAttributes().getModifyTime();		
		return result;
	}
	
	/**
	 * The DOS time is set in every case, and for host 3 the Unix modify time as well, so both
	 * sources agree.
	 */
	@Override
	public void setFileDateModified(Date Value)
	{
		getAttributes().setModTime(Value);
		if ((getFileAttributesCompatibility() & 0xFF) == 3)
			getUnixAttributes().setModifyTime(Value);
	}
	
	/**
	 * Like the creation time, this falls back to Date(0) unless the host is 3 and the access time
	 * is available.
	 */
	@Override
	public Date getFileDateAccessed()
	{
		Date result = null;		
		result = new Date(0);		
		if (((getFileAttributesCompatibility() & 0xFF) == 3) && (getUnixAttributes().getAccessTimeAvailable()))
			result = getUnixAttributes().getAccessTime();		
		return result;
	}
	
	@Override
	public void setFileDateAccessed(Date Value)
	{
		if ((getFileAttributesCompatibility() & 0xFF) == 3)
			getUnixAttributes().setAccessTime(Value);
	}
	
	/**
	 * Returns only the last path component; the full stored path, with any directory suffix, is
	 * kept in FFileName.
	 */
	@Override
	public String getFileName() 
	{
		return FFileNameLastComponent;
	}
	
	/**
	 * Renames the entry within its parent. If the parent already has a child under the trimmed
	 * name (a case-sensitive check), nothing changes, so renaming to the current name is a no-op.
	 * Otherwise the old key is removed from both parent dictionaries, the new one is registered in
	 * exact and lowercased form, and FFileName is rebuilt from the parent path with '/' appended
	 * for directories. FParent must be set beforehand for the entry to be indexed.
	 */
	@Override
	public void setFileName(String Value) 
	{		
		String TS = "";
		String TotalPath = "";
		
		TS = SBStrUtils.pathTrim( Value);		
		
		if ((getParent() == null) || (!getParent().FEntriesDict.containsKey( TS)))
		{
			if (getParent() != null)
			{
				int oldNameLength = 0;
				
				// Empty names are never registered as keys, so an entry that had no name yet has
				// nothing to remove.
				if (FFileNameLastComponent == null)
					oldNameLength = 0;
				else
					oldNameLength = FFileNameLastComponent.length();
				
				if (oldNameLength > 0)
				{
					getParent().FEntriesDict.remove( FFileNameLastComponent);
					getParent().FEntriesDictNoCase.remove( SBStrUtils.stringToLower( FFileNameLastComponent));									
				}
			}
			
			FFileNameLastComponent = TS;
			
			if (getParent() != null)
			{
				int newNameLength = 0;
				
				if (FFileNameLastComponent == null)
					newNameLength = 0;
				else
					newNameLength = FFileNameLastComponent.length();
				
				if (newNameLength > 0)
				{				
					getParent().FEntriesDict.setItem( FFileNameLastComponent, this);
					getParent().FEntriesDictNoCase.setItem( SBStrUtils.stringToLower( FFileNameLastComponent), this);					
				}
			}
			
			// Only this entry's FFileName is rebuilt; children of a renamed directory keep the
			// values built for them earlier.
			if (getParent() == null)
				TotalPath = FFileNameLastComponent;
			else
				TotalPath = SBStrUtils.zipPathReverseSlashes( SBStrUtils.pathConcatenate( getParent().getPath(), FFileNameLastComponent));
			if (getIsDirectory())
			{
				TotalPath = TotalPath + '/';				
			}
			
			FFileName = TotalPath;
			
		}
	}
	
	/**
	 * Original size follows the same header choice and ZIP64 marker rules as getCompressedSize.
	 */
	@Override
	public long getFileSize() 
	{
		long result = 0;		
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
		{				
			result = FCentralFileHeader.getOriginalSize() & 0xFFFFFFFFL;
			if ((result == 0xFFFFFFFFL) && (FCentralFileHeader.getExtensions().getZip64Info() != null))
				result = FCentralFileHeader.getExtensions().getZip64Info().getOriginalSize();							
		}
		else
		{
			result = FLocalFileHeader.getOriginalSize() & 0xFFFFFFFFL;
			if ((result == 0xFFFFFFFFL) && (FLocalFileHeader.getExtensions().getZip64Info() != null))
				result = FLocalFileHeader.getExtensions().getZip64Info().getOriginalSize();							
		}
		return result;
	}
	
	/**
	 * Mirrors setCompressedSize for the original size, writing both headers.
	 */
	@Override
	public void setFileSize(long Value) 
	{
		if ((Value ^ 0x8000000000000000L) >= (0xFFFFFFFFL ^ 0x8000000000000000L))
		{	
			FLocalFileHeader.setOriginalSize( 0xFFFFFFFF);				
			FLocalFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_ZIP64);
			FLocalFileHeader.getExtensions().getZip64Info().setOriginalSize(Value);				

			FCentralFileHeader.setOriginalSize( 0xFFFFFFFF);				
			FCentralFileHeader.getExtensions().addExtension(SBZipUtils.ZIP_EXTENSION_ZIP64);
			FCentralFileHeader.getExtensions().getZip64Info().setOriginalSize(Value);				
		}
		else
		{
			FLocalFileHeader.setOriginalSize( (int) Value);				
			FCentralFileHeader.setOriginalSize( (int) Value);				
			if (FLocalFileHeader.getExtensions().getZip64Info() != null)
				FLocalFileHeader.getExtensions().getZip64Info().setOriginalSize(Value);
			if (FCentralFileHeader.getExtensions().getZip64Info() != null)
				FCentralFileHeader.getExtensions().getZip64Info().setOriginalSize(Value);
		}
	}
	
	@Override
	public boolean getIsDirectory() 
	{
		return FIsDirectory;
	}
	
	/**
	 * Acts only on a real change of state. The current last component is reapplied through
	 * refreshFileName so the trailing '/' in FFileName appears or disappears, and the DOS
	 * directory attribute is updated to match. Parent dictionaries need no change because the last
	 * component stays the same.
	 */
	@Override
	public void setIsDirectory(boolean Value) 
	{
		String FName = "";
		
		if (getIsDirectory() != Value)
		{			
			FName = getFileName();
			FIsDirectory = Value;
			refreshFileName( FName);			

			FAttributes.setDirectory(Value);
		}
	}
	
	/**
	 * Tests the raw method field of the chosen header against the WinZip AES marker, unlike
	 * getCompressionMethod, which resolves that marker to the real method.
	 */
	public final boolean getWinZipEncryption() 
	{
		boolean result = false;	
		if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
		{
			if (FCentralFileHeader.getCompressionMethod() != SBZipUtils.ZIP_COMPRESSION_WINZIP_AES)
				result = false;
			else
				result = true;
		}
		else
		{
			if (FLocalFileHeader.getCompressionMethod() != SBZipUtils.ZIP_COMPRESSION_WINZIP_AES)
				result = false;
			else
				result = true;			
		}
		return result;
	}
	
	/**
	 * Switching on adds the extension, saves the current method in it and replaces the method with
	 * the marker. Switching off restores the saved method and then deletes the extension. The
	 * order matters: the saved method must be stored before the marker overwrites it, and read
	 * back before the extension is removed. Nothing happens if the state already matches.
	 */
	public final void setWinZipEncryption(boolean Value) 
	{		
		if (getWinZipEncryption() != Value)
		{
			if (!Value)
			{			
				FLocalFileHeader.setCompressionMethod(FLocalFileHeader.getExtensions().getWinZipAesInfo().getActualCompressionMethod());				
				FLocalFileHeader.getExtensions().removeExtensionByType(39169, -1);				
				FCentralFileHeader.setCompressionMethod(FCentralFileHeader.getExtensions().getWinZipAesInfo().getActualCompressionMethod());				
				FCentralFileHeader.getExtensions().removeExtensionByType(39169, -1);			
			}
			else
			{				
				FLocalFileHeader.getExtensions().addExtension(39169);				
				FLocalFileHeader.getExtensions().getWinZipAesInfo().setActualCompressionMethod(FLocalFileHeader.getCompressionMethod());				
				FLocalFileHeader.setCompressionMethod(SBZipUtils.ZIP_COMPRESSION_WINZIP_AES);			
				FCentralFileHeader.getExtensions().addExtension(39169);				
				FCentralFileHeader.getExtensions().getWinZipAesInfo().setActualCompressionMethod(FCentralFileHeader.getCompressionMethod());
				FCentralFileHeader.setCompressionMethod(SBZipUtils.ZIP_COMPRESSION_WINZIP_AES);			
			}
		}
	}
	
	/**
	 * Returns 0 when the entry is not AES-encrypted or the chosen header lacks the AES extension.
	 */
	public final int getWinZipEncryptionVersion() 
	{
		int result = 0;		
		result = 0;		
		if (getWinZipEncryption())
		{
			if ((!FLocalHeaderLoaded) || (FCentralHeaderLoaded))
			{
				if (FCentralFileHeader.getExtensions().getWinZipAesInfo() != null)
					result = FCentralFileHeader.getExtensions().getWinZipAesInfo().getVersion();
			}
			else
			{				
				if (FLocalFileHeader.getExtensions().getWinZipAesInfo() != null)
					result = FLocalFileHeader.getExtensions().getWinZipAesInfo().getVersion();
				
			}
		}
		return result;
	}
	
	/**
	 * Accepts only 1 and 2 and throws on other values, but only for AES-encrypted entries; for all
	 * other entries any value is ignored without error.
	 */
	public final void setWinZipEncryptionVersion(int Value) 
	{
		if (getWinZipEncryption())
		{
			if ((Value == 1) || (Value == 2))
			{
				FLocalFileHeader.getExtensions().getWinZipAesInfo().setVersion(Value);
				FCentralFileHeader.getExtensions().getWinZipAesInfo().setVersion(Value);
			}
			else
			{				
				throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_PROPERTY_VALUE, "Invalid property value");
			}
		}
	}
	
	/**
	 * Converts the stored strength code to bits: 1 gives 128, 2 gives 192 and 3 gives 256. Any
	 * other code, including 0 when the extension is missing, is returned unchanged.
	 */
	public final int getWinZipAesKeySize() 
	{
		int result = 0;		
		result = 0;		
		if (getWinZipEncryption())
		{
			if ((!getLocalHeaderLoaded()) || (FCentralHeaderLoaded))
			{
				if (FCentralFileHeader.getExtensions().getWinZipAesInfo() != null)
					result = FCentralFileHeader.getExtensions().getWinZipAesInfo().getKeyStrength() & 0xFF;
				
			}
			else
			{				
				if (FLocalFileHeader.getExtensions().getWinZipAesInfo() != null)
					result = FLocalFileHeader.getExtensions().getWinZipAesInfo().getKeyStrength() & 0xFF;
				
			}
			
			switch (result)
			{
			case 1 :
				result = 128;
				break;
				
			case 2 :
				result = 192;
				break;
				
			case 3 :
				result = 256;
			break;
			}
		}
		return result;
	}
	
	/**
	 * Reverse of the getter, writing the code to both headers. Sizes other than 128, 192 and 256
	 * throw, but only while AES encryption is on.
	 */
	public final void setWinZipAesKeySize(int Value) 
	{
		int KeyVal = 0;		
		
		if (getWinZipEncryption())
		{				
			switch (Value)
			{
			case 128:
				KeyVal = 1;
				break;
				
			case 192:
				KeyVal = 2;
				break;
				
			case 256:
				KeyVal = 3;
				break;
			default:
				throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_PROPERTY_VALUE, "Invalid property value");
			}		
			
			FLocalFileHeader.getExtensions().getWinZipAesInfo().setKeyStrength((byte) (KeyVal & 0xFF));
			FCentralFileHeader.getExtensions().getWinZipAesInfo().setKeyStrength((byte) (KeyVal & 0xFF));			
		}
	}
	
	/**
	 * Rebuilds FFileName from a new last component without touching the parent's dictionaries, so
	 * the entry stays keyed under its previous component; setIsDirectory passes the unchanged
	 * name.
	 */
	protected final void refreshFileName(String Value) 
	{
		String TotalPath = "";
		
		FFileNameLastComponent = SBStrUtils.pathTrim( Value);		
		
		if (getParent() == null)
			TotalPath = FFileNameLastComponent;
		else
			TotalPath = SBStrUtils.zipPathReverseSlashes(SBStrUtils.pathConcatenate( getParent().getPath(), FFileNameLastComponent));
		
		if (getIsDirectory())
			TotalPath = TotalPath + '/';			
		
		FFileName = TotalPath;
	}
	
	public final int getSignatureCount() 
	{
		int result = 0;
		result = FSignatures.getCount();
		return result;
	}
	
	/**
	 * True when at least one signature is held.
	 */
	public final boolean getSigned() 
	{
		boolean result = false;
		if (FSignatures.getCount() <= 0)
			result = false;
		else
			result = true;
		return result;
	}

	public final TElZipArchiveDirectoryEntry getParent() 
	{
		TElZipArchiveDirectoryEntry result = null;
		result = (TElZipArchiveDirectoryEntry) FParent;
		return result;
	}
	
	protected final TElZipArchiveDirectoryEntry getEntries(int Index)
	{
		TElZipArchiveDirectoryEntry result = null;
		result = (TElZipArchiveDirectoryEntry) internalGetEntries(Index);
		return result;
	}
	
	/**
	 * Out-of-range indexes, negative or past the end, return null instead of throwing.
	 */
	public final TElZipStrongEncryptionSignatureInfo getSignature(int Index)
	{
		TElZipStrongEncryptionSignatureInfo result = null;
		
		if (Index < 0 || FSignatures.getCount() <= Index)
		{
			result = null;
		}
		else
		{
			result = (TElZipStrongEncryptionSignatureInfo) FSignatures.getItem(Index);
		}
		return result;
	}

	
	/**
	 * Returns the entry at APath, creating missing entries on the way; a non-directory receiver
	 * returns null. An existing match found by the case-sensitive entryWithPath is returned as is.
	 * Otherwise each nonempty first component is looked up among the children, or created as a
	 * directory and announced to the owner, and the rest of the path is passed to that child. When
	 * no first component remains, APath itself becomes a new leaf, marked as a directory when
	 * pathIsDirectory accepts it.
	 */
	public final TElZipArchiveDirectoryEntry addEntry(String APath)
	{
		TElZipArchiveDirectoryEntry result = null;
		
		String FirstDir = "";
		
		TElZipArchiveDirectoryEntry AParent = null;
		
		if (!getIsDirectory())
		{
			result = null;
		}
		else
		{
			result = entryWithPath(APath);
			if (result == null)
			{
				FirstDir = SBStrUtils.zipPathFirstComponent(APath);
				
				int firstDirLength = 0;
				
				if (FirstDir == null)
					firstDirLength = 0;
				else
					firstDirLength = FirstDir.length();
				if (firstDirLength != 0)
				{
					AParent = entryWithName(FirstDir);
					if (AParent == null)
					{
						// FParent is set before setFileName so the new child is registered in this
						// entry's dictionaries and gets its full path; setIsDirectory then appends
						// the '/' through refreshFileName.
						AParent = new TElZipArchiveDirectoryEntry(FOwner);
						AParent.FParent = this;
						AParent.setFileName( FirstDir);
						AParent.setIsDirectory(true);
						addEntry(AParent);
						((TElZipReader) FOwner).doEntryAdded(AParent);
					}
					// If the existing child under that name is a file, the recursive call returns
					// null, because only directories accept children.
					result = AParent.addEntry(SBStrUtils.pathCutFirstComponent(APath));
				}
				else
				{
					result = new TElZipArchiveDirectoryEntry(FOwner);
					result.FParent = this;
					result.setFileName( APath);
					if (SBStrUtils.pathIsDirectory(APath))
						result.setIsDirectory(true);
					addEntry(result);
					((TElZipReader) FOwner).doEntryAdded(result);
				}
				String[] holder = new String[] { FirstDir };
				SBUtils.releaseString(holder);
				FirstDir = holder[0];
			}
		}
		return result;
	}
	
	/**
	 * Works like the string addEntry but skips the initial whole-path lookup. Intermediate
	 * directories are still reused, and the final component becomes a new entry whenever the walk
	 * reaches it.
	 */
	public final TElZipArchiveDirectoryEntry addNewEntry(String APath)
	{
		TElZipArchiveDirectoryEntry result = null;
		
		String FirstDir = "";
		
		TElZipArchiveDirectoryEntry AParent = null;
		
		if (!getIsDirectory())
		{
			result = null;
		}
		else
		{
			FirstDir = SBStrUtils.zipPathFirstComponent(APath);
			
			int firstDirLength = 0;
			
			if (FirstDir == null)
				firstDirLength = 0;
			else
				firstDirLength = FirstDir.length();
			if (firstDirLength != 0)
			{
				AParent = entryWithName(FirstDir);
				if (AParent == null)
				{
					AParent = new TElZipArchiveDirectoryEntry(FOwner);
					AParent.FParent = this;
					AParent.setFileName( FirstDir);
					AParent.setIsDirectory(true);
					addEntry(AParent);
					((TElZipReader) FOwner).doEntryAdded(AParent);
				}
				result = AParent.addNewEntry(SBStrUtils.pathCutFirstComponent(APath));
			}
			else
			{
				result = new TElZipArchiveDirectoryEntry(FOwner);
				result.FParent = this;
				result.setFileName( APath);
				if (SBStrUtils.pathIsDirectory(APath))
					result.setIsDirectory(true);
				addEntry(result);
				((TElZipReader) FOwner).doEntryAdded(result);
			}
			String[] holder = new String[] { FirstDir };
			SBUtils.releaseString(holder);
			FirstDir = holder[0];
		}
		
		return result;
	}

	/**
	 * Clears the child's subtree first, so descendants are reported as removed before the child
	 * itself. It then drops the child's keys from both dictionaries and removes it from the list,
	 * returning the result of internalRemoveEntry.
	 */
	public final boolean removeEntry( TElZipArchiveDirectoryEntry Entry)
	{
		boolean result = false;
		
		Entry.clearEntries();
		((TElZipReader) FOwner).doEntryRemoved(Entry);
		
		FEntriesDict.remove( Entry.getFileName());
		FEntriesDictNoCase.remove( SBStrUtils.stringToLower( Entry.getFileName()));		
		
		result = internalRemoveEntry(Entry);
		
		return result;
	}
	
	/**
	 * Case-sensitive. The result is false when no matching entry was found.
	 */
	public final boolean removeEntry( String APath)
	{
		boolean result = false;
		
		result = removeEntry( APath, true);
		
		return result;
	}
	
	/**
	 * Walks APath one component at a time with the given case rule. Returns false when this entry
	 * is not a directory or any component is missing.
	 */
	public final boolean removeEntry(String APath, boolean CaseSensitive)
	{
		boolean result = false;
		
		String FirstDir = "";
		
		TElZipArchiveDirectoryEntry Entry = null;
		
		result = false;
		
		if (getIsDirectory())
		{
			FirstDir = SBStrUtils.zipPathFirstComponent(APath);
			int firstDirLength = 0;
			
			if (FirstDir == null)
				firstDirLength = 0;
			else
				firstDirLength = FirstDir.length();
			if (firstDirLength != 0)
			{
				Entry = entryWithName(FirstDir, CaseSensitive);
				if (Entry != null)
					result = Entry.removeEntry(SBStrUtils.pathCutFirstComponent(APath), CaseSensitive);
			}
			else
			{
				Entry = entryWithName(APath, CaseSensitive);
				if (Entry != null)
					result = removeEntry(Entry);
			}
			String[] holder = new String[] { FirstDir };
			SBUtils.releaseString(holder);
			FirstDir = holder[0];
		}

		return result;
	}
	
	/**
	 * Depth-first: each child empties its own subtree and is reported to the owner before it is
	 * freed. The list and both dictionaries are then emptied together, so lookups cannot reach
	 * freed entries.
	 */
	@Override
	public void clearEntries()
	{
		TElZipArchiveDirectoryEntry Entry = null;
		
		int i = 0;
		int stop = FEntries.getCount() - 1;
		i = 0;
		if (stop >= i) 
		{
			--i;
			do 
			{
				++i;
				Entry = (TElZipArchiveDirectoryEntry) FEntries.getItem(i);
				Entry.clearEntries();
				((TElZipReader) FOwner).doEntryRemoved(Entry);					
				Object[] holder = new Object[] { Entry };
				SBUtils.freeAndNil(holder);
				Entry = (TElZipArchiveDirectoryEntry) holder[0];
			} while (!(stop <= i));
		}
		FEntries.clear();
		FEntriesDict.clear();
		FEntriesDictNoCase.clear();		
	}

	public final int removeEntries(String Filter)
	{
		int result = 0;
		result = 0;
		return result;
	}
	
	public final TElZipArchiveDirectoryEntry entryWithName(String AName)
	{
		TElZipArchiveDirectoryEntry result = null;
		
		result = entryWithName( AName, true);
		
		return result;
	}
	
	/**
	 * Looks up a direct child by its trimmed last component, in the exact dictionary or, when
	 * CaseSensitive is false, in the lowercased one; a non-directory returns null. The finally
	 * block releases the trimmed string even if the lookup throws.
	 */
	public final TElZipArchiveDirectoryEntry entryWithName(String AName, boolean CaseSensitive)
	{
		TElZipArchiveDirectoryEntry result = null;
		
		String TrimName = "";
		
		result = null;
		
		if (getIsDirectory())
		{
			TrimName = SBStrUtils.pathTrim( AName);
			try 
			{
				if (!CaseSensitive)
					result = (TElZipArchiveDirectoryEntry) FEntriesDictNoCase.getItem( SBStrUtils.stringToLower( TrimName));
				else
					result = (TElZipArchiveDirectoryEntry) FEntriesDict.getItem( TrimName);

			}
			finally
			{
				String[] holder = new String[] { TrimName };
				SBUtils.releaseString(holder);
				TrimName = holder[0];
			}
		}
		
		return result;
	}
	
	public final TElZipArchiveDirectoryEntry entryWithPath(String APath)
	{
		TElZipArchiveDirectoryEntry result = null;
		
		result = entryWithPath( APath, true);
		
		return result;
	}
	
	/**
	 * Resolves APath by descending one first component at a time, and a missing intermediate gives
	 * null. The final component is matched by entryWithName with the same case rule.
	 */
	public final TElZipArchiveDirectoryEntry entryWithPath(String APath, boolean CaseSensitive)
	{
		TElZipArchiveDirectoryEntry result = null;
		
		String FirstDir = "";
		
		TElZipArchiveDirectoryEntry AParent = null;
		
		if (!getIsDirectory())
		{
			result = null;
		}
		else
		{
			FirstDir = SBStrUtils.zipPathFirstComponent(APath);
			int firstDirLength = 0;
			if (FirstDir == null)
				firstDirLength = 0;
			else
				firstDirLength = FirstDir.length();
			if (firstDirLength != 0)
			{
				AParent = entryWithName(FirstDir, CaseSensitive);
				if (AParent != null)
				{
					result = AParent.entryWithPath(SBStrUtils.pathCutFirstComponent(APath), CaseSensitive);
				}
				else
				{
					result = null;								
				}
				
			}
			else
			{
				result = entryWithName( APath, CaseSensitive);
			}
			String[] holder = new String[] { FirstDir };
			SBUtils.releaseString(holder);
			FirstDir = holder[0];
		}
		return result;
	}

	//Public Properties
	protected boolean FLocalHeaderLoaded;
	/**
	 * The flag behind this getter is set by loadFromLocalFileHeader; together with
	 * FCentralHeaderLoaded it decides which header the dual-header getters read.
	 */
	public boolean getLocalHeaderLoaded()
	{
		return FLocalHeaderLoaded;
	}

	/**
	 * Set by loadFromCentralFileHeader; while true, the central header is read by every getter
	 * that chooses between the two headers.
	 */
	protected boolean FCentralHeaderLoaded;
	public boolean getCentralHeaderLoaded()
	{
		return FCentralHeaderLoaded;
	}
	
	/**
	 * Set when either loader finds a strong-encryption header, or directly through the setter;
	 * while true, updateInternalFileData writes that extension to both headers.
	 */
	protected boolean FStrongEncryptionInfoLoaded;
	public boolean getStrongEncryptionInfoLoaded()
	{
		return FStrongEncryptionInfoLoaded;
	}
	
	public void setStrongEncryptionInfoLoaded(boolean value)
	{
		FStrongEncryptionInfoLoaded = value;
	}
	
	public final TElZipArchiveDirectoryEntry getEntry(int Index)
	{
		TElZipArchiveDirectoryEntry result = null;
		
		result = getEntries(Index);
		
		return result;
	}

	protected TElZipStrongEncryptionInfo FStrongEncryptionInfo;
	public TElZipStrongEncryptionInfo getStrongEncryptionInfo()
	{
		return FStrongEncryptionInfo;
	}
	
	protected boolean FProcess;
	public boolean getProcess()
	{
		return FProcess;
	}
	
	public void setProcess(boolean value)
	{
		FProcess = value;
	}

	protected TElZipDosFileAttributes FAttributes;
	public TElZipDosFileAttributes getAttributes()
	{
		return FAttributes;
	}
	
	protected TElZipUnixFileAttributes FUnixAttributes;

	public TElZipUnixFileAttributes getUnixAttributes()
	{
		return FUnixAttributes;
	}

	protected String FExtractionPath;
	public String getExtractionPath()
	{
		return FExtractionPath;
	}
	
	public void setExtractionPath(String value)
	{
		FExtractionPath = value;
	}

	protected TElStream FExtractionStream;
	public TElStream getExtractionStream()
	{
		return FExtractionStream;
	}
	
	public void setExtractionStream(TElStream value)
	{
		FExtractionStream = value;
	}

	protected String FInputPath;
	public String getInputPath()
	{
		return FInputPath;
	}
	
	public void setInputPath(String value)
	{
		FInputPath = value;
	}
	
	protected TElStream FInputStream;
	public TElStream getInputStream()
	{
		return FInputStream;
	}
	
	public void setInputStream(TElStream value)
	{
		FInputStream = value;
	}
	
	/**
	 * Starts as SBUtils.emptyArray() in both constructors and is released in Destroy.
	 */
	protected byte[] FInputData;
	public byte[] getInputData()
	{
		return FInputData;
	}
	
	public void setInputData(byte[] value)
	{
		FInputData = value;
	}	
	
	protected boolean FFreeInputStream;
	public boolean getFreeInputStream()
	{
		return FFreeInputStream;
	}
	
	public void setFreeInputStream(boolean value)
	{
		FFreeInputStream = value;
	}
	
	/**
	 * Holds TElZipStrongEncryptionSignatureInfo objects owned by this entry: clearSignatures frees
	 * them, and loadFromCentralFileHeader refills the list.
	 */
	protected ArrayList FSignatures;
	
	/**
	 * Full path as written to the headers, with a trailing '/' for directories; built by
	 * setFileName and refreshFileName or decoded by the loaders.
	 */
	protected String FFileName;
	/**
	 * Trimmed last path component; the parent indexes this entry under this key.
	 */
	protected String FFileNameLastComponent;
	/**
	 * Children keyed by their exact last component.
	 */
	protected TElDictionary FEntriesDict;
	/**
	 * The same children keyed by their lowercased last component for case-insensitive lookup;
	 * setFileName, removeEntry and clearEntries update both dictionaries together.
	 */
	protected TElDictionary FEntriesDictNoCase;
	
	/**
	 * Setters for fields found in both header objects write to each of them, so the two copies
	 * agree.
	 */
	protected TElZipLocalFileHeader FLocalFileHeader;
	protected TElZipCentralFileHeader FCentralFileHeader;
	
	protected boolean FAlreadyCompressed;
	
}
