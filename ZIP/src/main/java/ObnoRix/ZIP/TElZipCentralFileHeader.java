/*
 * Reads and writes a ZIP central directory file header: a 4-byte signature, 42 bytes of fixed
 * fields, then the variable file name, extra field and comment. Loading runs in stages. load asks
 * the base entity for the 42 fixed bytes, dataAvailable then reads the three length fields and
 * raises the byte count, and bodyLoaded decodes everything once the spool holds it all. Offsets
 * while loading are 4 lower than while saving, because the spool then starts after the signature.
 * The extra field and FExtensions are kept in step: bodyLoaded parses the bytes into extensions,
 * while save and getBodySize rebuild the bytes from them.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElZipCentralFileHeader extends TElZipEntity {
	protected int FVersionMadeBy;//  :  WORD
	protected int FVersionToExtract;//  :  WORD
	protected int FGeneralBitFlag;//  :  WORD
	protected int FCompressionMethod;//  :  WORD
	/**
	 * Time and date are kept as the raw 16-bit words read from or written to the header.
	 */
	protected int FLastModFileTime;//  :  WORD
	protected int FLastModFileDate;//  :  WORD
	protected int FCRC32;//  :  DWORD
	protected int FCompressedSize;//  :  DWORD
	protected int FOriginalSize;//  :  DWORD
	protected int FDiskNumberStart;//  :  WORD
	protected int FInternalFileAttributes;//  :  WORD
	protected int FExternalFileAttributes;//  :  DWORD
	protected int FLocalHeaderOffset;//  :  DWORD
	/**
	 * Name, extra field and comment are stored as raw bytes whose lengths become the 16-bit length
	 * fields on save; a null array counts as length 0 everywhere.
	 */
	protected byte[] FFileName;//  :  Array of Byte
	protected byte[] FExtraField;//  :  Array of Byte
	protected byte[] FComment;//  :  Array of Byte
	/**
	 * Owned by this header through setOwner in the constructor and freed in Destroy; its saved
	 * form replaces FExtraField in save and getBodySize.
	 */
	protected TElZipEntityExtensions FExtensions;//  :  TElZipEntityExtensions

	/**
	 * Returns the record size without the 4-byte signature: 42 fixed bytes plus the three variable
	 * parts. FExtraField is rebuilt from the extensions first, so the result matches what save
	 * writes, minus the signature; a 5-byte name, 8 bytes of extensions and no comment give 42 + 5
	 * + 8 = 55, while save writes 59 bytes.
	 */
	public int getBodySize(){
		int result;
		FExtraField = FExtensions.save();
		result = 42;
		result += (FFileName != null ? FFileName.length : 0);
		result += (FExtraField != null ? FExtraField.length : 0);
		result += (FComment != null ? FComment.length : 0);
		return result;
	}



	/**
	 * Decodes the spool once dataAvailable has collected 42 + NSize + ESize + CSize bytes. Each
	 * fixed field sits 4 bytes lower than its offset in save.
	 */
	protected void bodyLoaded(){

		int NSize;
		int ESize;
		int CSize;

		FVersionMadeBy = SBZipUtils.bufferToUINT16(super.FInputSpool, 0);
		FVersionToExtract = SBZipUtils.bufferToUINT16(super.FInputSpool, 2);
		FGeneralBitFlag = SBZipUtils.bufferToUINT16(super.FInputSpool, 4);
		FCompressionMethod = SBZipUtils.bufferToUINT16(super.FInputSpool, 6);
		FLastModFileTime = SBZipUtils.bufferToUINT16(super.FInputSpool, 8);
		FLastModFileDate = SBZipUtils.bufferToUINT16(super.FInputSpool, 10);
		FCRC32 = SBZipUtils.bufferToUINT32(super.FInputSpool, 12);
		FCompressedSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 16);
		FOriginalSize = SBZipUtils.bufferToUINT32(super.FInputSpool, 20);
		FDiskNumberStart = SBZipUtils.bufferToUINT16(super.FInputSpool, 30);
		FInternalFileAttributes = SBZipUtils.bufferToUINT16(super.FInputSpool, 32);
		FExternalFileAttributes = SBZipUtils.bufferToUINT32(super.FInputSpool, 34);
		FLocalHeaderOffset = SBZipUtils.bufferToUINT32(super.FInputSpool, 38);
		// dataAvailable already used these three lengths to size the wait; they are read again
		// here to size the arrays.
		NSize = SBZipUtils.bufferToUINT16(super.FInputSpool, 24);
		ESize = SBZipUtils.bufferToUINT16(super.FInputSpool, 26);
		CSize = SBZipUtils.bufferToUINT16(super.FInputSpool, 28);
		// setLength resizes through a one-element holder, so the result is read back
		byte[][] fileNameRef = new byte[][]{FFileName};
		SBUtils.setLength(fileNameRef, NSize);
		FFileName = fileNameRef[0];
		byte[][] extraFieldRef = new byte[][]{FExtraField};
		SBUtils.setLength(extraFieldRef, ESize);
		FExtraField = extraFieldRef[0];
		byte[][] commentRef = new byte[][]{FComment};
		SBUtils.setLength(commentRef, CSize);
		FComment = commentRef[0];
		// The variable parts start right after the fixed block, at 46 - 4 = 42, and follow one
		// another in name, extra, comment order.
		SBUtils.sbMove(super.FInputSpool, 46 - 4, FFileName, 0, NSize);
		SBUtils.sbMove(super.FInputSpool, 46 - 4 + NSize, FExtraField, 0, ESize);
		SBUtils.sbMove(super.FInputSpool, 46 - 4 + NSize + ESize, FComment, 0, CSize);
		// The extensions are parsed from the raw extra bytes, and a later save regenerates
		// FExtraField from this parsed form instead of reusing the bytes as read.
		FExtensions.loadFromBuffer(FExtraField, 0, ESize);
		// The base class is notified only after every field is filled.
		super.bodyLoaded();
	}



	/**
	 * Defaults describe an empty stored entry at version 1.0 with zero sizes, CRC, times and
	 * offset; the arrays stay null, which every length check treats as 0.
	 */
	public TElZipCentralFileHeader(){
		FVersionMadeBy = SBZipUtils.ZIP_VERSION_1_0;
		FVersionToExtract = SBZipUtils.ZIP_VERSION_1_0;
		FGeneralBitFlag = 0;
		FCompressionMethod = SBZipUtils.ZIP_COMPRESSION_STORED;
		FLastModFileTime = 0;
		FLastModFileDate = 0;
		FCRC32 = 0;
		FCompressedSize = 0;
		FOriginalSize = 0;
		FDiskNumberStart = 0;
		FInternalFileAttributes = 0;
		FExternalFileAttributes = 0;
		FLocalHeaderOffset = 0;
		// The extensions exist from construction on, since getBodySize, save and bodyLoaded all
		// use them without a null check.
		FExtensions = new TElZipEntityExtensions();
		FExtensions.setOwner(this);
	}


	/**
	 * Frees the extensions and releases the three arrays through one-element holders, reading each
	 * result back into its field, then lets the base class finish.
	 */
	public void Destroy(){
		Object[] extensionsRef = new Object[]{FExtensions};
		SBUtils.freeAndNil(extensionsRef);
		FExtensions = (TElZipEntityExtensions)extensionsRef[0];
		byte[][] fileNameRef = new byte[][]{FFileName};
		byte[][] extraFieldRef = new byte[][]{FExtraField};
		byte[][] commentRef = new byte[][]{FComment};
		SBUtils.releaseArrays(fileNameRef, extraFieldRef, commentRef);
		FFileName = fileNameRef[0];
		FExtraField = extraFieldRef[0];
		FComment = commentRef[0];
		super.Destroy();
	}

	/**
	 * Copies every header field from Source. super.assign runs before the type check, so a Source
	 * of another entity type still reaches the base class before EElZipError is thrown. Arrays go
	 * through cloneArray and the extensions through their own assign.
	 */
	public void assign(TElZipEntity Source){
		super.assign(Source);
		if(!(Source instanceof TElZipCentralFileHeader)){
			throw new EElZipError("Invalid type cast");
		}
		FVersionMadeBy = ((TElZipCentralFileHeader)Source).FVersionMadeBy;
		FVersionToExtract = ((TElZipCentralFileHeader)Source).FVersionToExtract;
		FGeneralBitFlag = ((TElZipCentralFileHeader)Source).FGeneralBitFlag;
		FCompressionMethod = ((TElZipCentralFileHeader)Source).FCompressionMethod;
		FLastModFileTime = ((TElZipCentralFileHeader)Source).FLastModFileTime;
		FLastModFileDate = ((TElZipCentralFileHeader)Source).FLastModFileDate;
		FCRC32 = ((TElZipCentralFileHeader)Source).FCRC32;
		FCompressedSize = ((TElZipCentralFileHeader)Source).FCompressedSize;
		FOriginalSize = ((TElZipCentralFileHeader)Source).FOriginalSize;
		FDiskNumberStart = ((TElZipCentralFileHeader)Source).FDiskNumberStart;
		FInternalFileAttributes = ((TElZipCentralFileHeader)Source).FInternalFileAttributes;
		FExternalFileAttributes = ((TElZipCentralFileHeader)Source).FExternalFileAttributes;
		FLocalHeaderOffset = ((TElZipCentralFileHeader)Source).FLocalHeaderOffset;
		FFileName = SBUtils.cloneArray(((TElZipCentralFileHeader)Source).FFileName);
		FExtraField = SBUtils.cloneArray(((TElZipCentralFileHeader)Source).FExtraField);
		FComment = SBUtils.cloneArray(((TElZipCentralFileHeader)Source).FComment);
		FExtensions.assign(((TElZipCentralFileHeader)Source).getExtensions());
	}

	/**
	 * Checks Dest's type here, then reuses assign from the destination side, so both directions
	 * share one copy path.
	 */
	public void assignTo(TElZipEntity Dest){
		if(!(Dest instanceof TElZipCentralFileHeader)){
			throw new EElZipError("Invalid type cast");
		}
		((TElZipCentralFileHeader)Dest).assign(this);
	}

	/**
	 * Sets the first wait to the 42 fixed bytes after the signature; dataAvailable extends it once
	 * the length fields are in.
	 */
	public void load(TObject UserData){
		super.load(UserData);
		super.FBytesNeeded = 42;
	}

	/**
	 * Builds the whole record in the spool, hands it to doWrite, then empties the spool.
	 * FExtraField is first replaced by the extensions' output, so a value given to setExtraField
	 * is not what gets written. Offsets here include the 4-byte signature.
	 */
	public void save(TObject UserData){
		FExtraField = FExtensions.save();
		byte[][] spool = new byte[][]{super.FInputSpool};
		SBUtils.setLength(spool, 46 + (FFileName != null ? FFileName.length : 0)
					+ (FExtraField != null ? FExtraField.length : 0) + (FComment != null ? FComment.length : 0));
		SBZipUtils.uint32ToBuffer(spool, 0, SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER);
		SBZipUtils.uint16ToBuffer(spool, 4, FVersionMadeBy);
		SBZipUtils.uint16ToBuffer(spool, 6, FVersionToExtract);
		SBZipUtils.uint16ToBuffer(spool, 8, FGeneralBitFlag);
		SBZipUtils.uint16ToBuffer(spool, 10, FCompressionMethod);
		SBZipUtils.uint16ToBuffer(spool, 12, FLastModFileTime);
		SBZipUtils.uint16ToBuffer(spool, 14, FLastModFileDate);
		SBZipUtils.uint32ToBuffer(spool, 16, FCRC32);
		SBZipUtils.uint32ToBuffer(spool, 20, FCompressedSize);
		SBZipUtils.uint32ToBuffer(spool, 24, FOriginalSize);
		SBZipUtils.uint16ToBuffer(spool, 28, (FFileName != null ? FFileName.length : 0));
		SBZipUtils.uint16ToBuffer(spool, 30, (FExtraField != null ? FExtraField.length : 0));
		SBZipUtils.uint16ToBuffer(spool, 32, (FComment != null ? FComment.length : 0));
		SBZipUtils.uint16ToBuffer(spool, 34, FDiskNumberStart);
		SBZipUtils.uint16ToBuffer(spool, 36, FInternalFileAttributes);
		SBZipUtils.uint32ToBuffer(spool, 38, FExternalFileAttributes);
		SBZipUtils.uint32ToBuffer(spool, 42, FLocalHeaderOffset);
		// The resized holder is stored back before the variable parts are copied, since sbMove
		// writes into the field.
		super.FInputSpool = spool[0];
		// Copies are skipped for empty or null parts; each part starts where the previous one
		// ends, after the 46-byte head.
		if((FFileName != null ? FFileName.length : 0) > 0){
			SBUtils.sbMove(FFileName, 0, super.FInputSpool, 46, (FFileName != null ? FFileName.length : 0));
		}
		if((FExtraField != null ? FExtraField.length : 0) > 0){
			SBUtils.sbMove(FExtraField, 0, super.FInputSpool, 46 + (FFileName != null ? FFileName.length : 0), (FExtraField != null ? FExtraField.length : 0));
		}
		if((FComment != null ? FComment.length : 0) > 0){
			SBUtils.sbMove(FComment, 0, super.FInputSpool, 46 + (FFileName != null ? FFileName.length : 0)
							+ (FExtraField != null ? FExtraField.length : 0), (FComment != null ? FComment.length : 0));
		}
		doWrite(super.FInputSpool, 0, (super.FInputSpool != null ? super.FInputSpool.length : 0));
		// Emptying the spool leaves no buffered bytes once the record has been written.
		byte[][] clearedSpool = new byte[][]{super.FInputSpool};
		SBUtils.setLength(clearedSpool, 0);
		super.FInputSpool = clearedSpool[0];
	}

	/**
	 * Runs in two stages. When the spool first holds the 42 fixed bytes, the name, extra and
	 * comment lengths are added to FBytesNeeded; lengths 5, 0 and 10 raise it to 57, and
	 * bodyLoaded waits for a later call. If all three are 0 the total stays 42, and the second
	 * test calls bodyLoaded at once.
	 */
	public void dataAvailable(){
		int ESize;
		int CSize;
		int NSize;
		super.dataAvailable();
		if(FBytesNeeded == FDataInSpool){
			if(super.FBytesNeeded == 42){
				CSize = SBZipUtils.bufferToUINT16(super.FInputSpool, 28);
				ESize = SBZipUtils.bufferToUINT16(super.FInputSpool, 26);
				NSize = SBZipUtils.bufferToUINT16(super.FInputSpool, 24);
				super.FBytesNeeded += NSize + ESize + CSize;
			}
			if(FDataInSpool == FBytesNeeded){
				bodyLoaded();
			}
		}
	}

	public int getVersionMadeBy(){
		return FVersionMadeBy;
	}
	public void setVersionMadeBy( int Value){
		FVersionMadeBy = Value;
	}

	public int getVersionToExtract(){
		return FVersionToExtract;
	}
	public void setVersionToExtract( int Value){
		FVersionToExtract = Value;
	}

	public int getGeneralBitFlag(){
		return FGeneralBitFlag;
	}
	public void setGeneralBitFlag( int Value){
		FGeneralBitFlag = Value;
	}

	public int getCompressionMethod(){
		return FCompressionMethod;
	}
	public void setCompressionMethod( int Value){
		FCompressionMethod = Value;
	}

	public int getLastModFileTime(){
		return FLastModFileTime;
	}
	public void setLastModFileTime( int Value){
		FLastModFileTime = Value;
	}

	public int getLastModFileDate(){
		return FLastModFileDate;
	}
	public void setLastModFileDate( int Value){
		FLastModFileDate = Value;
	}

	public int getCRC32(){
		return FCRC32;
	}
	public void setCRC32( int Value){
		FCRC32 = Value;
	}

	public int getCompressedSize(){
		return FCompressedSize;
	}
	public void setCompressedSize( int Value){
		FCompressedSize = Value;
	}

	public int getOriginalSize(){
		return FOriginalSize;
	}
	public void setOriginalSize( int Value){
		FOriginalSize = Value;
	}

	public int getDiskNumberStart(){
		return FDiskNumberStart;
	}
	public void setDiskNumberStart( int Value){
		FDiskNumberStart = Value;
	}

	public int getInternalFileAttributes(){
		return FInternalFileAttributes;
	}
	public void setInternalFileAttributes( int Value){
		FInternalFileAttributes = Value;
	}

	public int getExternalFileAttributes(){
		return FExternalFileAttributes;
	}
	public void setExternalFileAttributes( int Value){
		FExternalFileAttributes = Value;
	}

	public int getLocalHeaderOffset(){
		return FLocalHeaderOffset;
	}
	public void setLocalHeaderOffset( int Value){
		FLocalHeaderOffset = Value;
	}

	/**
	 * Array getters and setters hand over the array reference itself, so later changes made by a
	 * caller show up in the header.
	 */
	public byte[] getFileName(){
		return FFileName;
	}
	public void setFileName(byte[] Value ){
		FFileName = Value;
	}

	public byte[] getExtraField(){
		return FExtraField;
	}
	public void setExtraField(byte[] Value ){
		FExtraField = Value;
	}

	public byte[] getComment(){
		return FComment;
	}
	public void setComment(byte[] Value ){
		FComment = Value;
	}

	/**
	 * Returns the owned extensions; changes to them reach the written extra field on the next save
	 * or getBodySize.
	 */
	public TElZipEntityExtensions getExtensions(){
		return FExtensions;
	}

}
