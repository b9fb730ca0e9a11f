/*
 * Reads and writes the ZIP end-of-central-directory record: disk numbers, entry counts, central
 * directory size and offset, and an optional comment. Reading happens in two stages. load asks for
 * the 18 fixed bytes after the signature, and dataAvailable widens that request by the comment
 * length found in those bytes. bodyLoaded decodes the fields once the spool holds everything. save
 * builds the whole record, signature included, in the shared spool, passes it to the write
 * callback in one call, then empties the spool.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipEndOfCentralDirectory extends TElZipEntity
{
	protected int FDiskNumber;
	protected int FCentralDirStartDisk;
	protected int FEntriesOnDiskCount;
	protected int FEntriesCount;
	protected int FCentralDirSize;
	protected int FCentralDirOffset;
	protected byte[] FComment;

	/**
	 * Full record size including the 4-byte signature: 22 fixed bytes plus the comment, so a
	 * 5-byte comment gives 27, the same length save allocates.
	 */
	public int getBodySize()
	{
		int result = 0;
		result = 22 + (FComment == null?0:FComment.length );
		return result;
	}
	/**
	 * The spool starts after the signature, so each offset here is 4 less than its match in save.
	 * Run this only once 18 plus the comment length bytes are present, or the comment copy reads
	 * past the data.
	 */
	protected void bodyLoaded()
	{
		int Size = 0;
		FDiskNumber = SBZipUtils.bufferToUINT16(FInputSpool, 0);
		FCentralDirStartDisk = SBZipUtils.bufferToUINT16(FInputSpool, 2);
		FEntriesOnDiskCount = SBZipUtils.bufferToUINT16(FInputSpool, 4);
		FEntriesCount = SBZipUtils.bufferToUINT16(FInputSpool, 6);
		FCentralDirSize = SBZipUtils.bufferToUINT32(FInputSpool, 8);
		FCentralDirOffset = SBZipUtils.bufferToUINT32(FInputSpool, 12);
		Size = SBZipUtils.bufferToUINT16(FInputSpool, 16);
		// The holder lets setLength replace the array, and the possibly new array is read back on
		// the next line. A comment length of 0 still resizes the comment and then skips the copy.
		byte[][] commentHolder = new byte[1][];system.fpc_initialize_array_dynarr(commentHolder, 0);byte[][] commentHolder1 = commentHolder;commentHolder[0] = FComment;
		SBUtils.setLength(commentHolder1, Size);
		FComment = commentHolder[0];
		if (Size != 0)
		SBUtils.sbMove(FInputSpool, 18, FComment, 0, Size);
		// Called last so FLoaded turns true only after every field is set.
		super.bodyLoaded();
	}
	
	public void Destroy()
	{
		byte[][] commentHolder = new byte[1][];system.fpc_initialize_array_dynarr(commentHolder, 0);byte[][] commentHolder1 = commentHolder;commentHolder[0] = FComment;
		SBUtils.releaseArray(commentHolder1);
		FComment = commentHolder[0];
		super.Destroy();
	}
	
	/**
	 * super.assign runs before the type check, so for a source of another type the base fields are
	 * already overwritten when the error is thrown. The comment is cloned, so the two records
	 * share no comment bytes.
	 */
	public void assign(TElZipEntity Source)
	{
		super.assign(Source);
		if (!((Source instanceof TElZipEndOfCentralDirectory))) {
			throw new EElZipError("Invalid type cast");
		};
		FDiskNumber = ((TElZipEndOfCentralDirectory)Source).FDiskNumber;
		FCentralDirStartDisk = ((TElZipEndOfCentralDirectory)Source).FCentralDirStartDisk;
		FEntriesOnDiskCount = ((TElZipEndOfCentralDirectory)Source).FEntriesOnDiskCount;
		FEntriesCount = ((TElZipEndOfCentralDirectory)Source).FEntriesCount;
		FCentralDirSize = ((TElZipEndOfCentralDirectory)Source).FCentralDirSize;
		FCentralDirOffset = ((TElZipEndOfCentralDirectory)Source).FCentralDirOffset;
		FComment = SBUtils.cloneArray(((TElZipEndOfCentralDirectory)Source).FComment);
	}
	
	public void assignTo(TElZipEntity Dest)
	{
		if (!((Dest instanceof TElZipEndOfCentralDirectory))) {
			throw new EElZipError("Invalid type cast");
		};
		((TElZipEndOfCentralDirectory)Dest).assign(this);
	}
	
	/**
	 * Order matters: the base load resets FBytesNeeded to 0 before it is set to the fixed body
	 * length.
	 */
	public void load(TObject UserData)
	{
		super.load(UserData);
		FBytesNeeded = 18;
	}
	
	/**
	 * After the write the spool is emptied, so a loaded record no longer holds its raw body.
	 * Output goes only through doWrite, so nothing is emitted when no write handler is set.
	 */
	public void save(TObject UserData)
	{
		byte[][] spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);byte[][] spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBUtils.setLength(spoolHolder1, 22 + (FComment == null?0:FComment.length));
		FInputSpool = spoolHolder[0];
		{
			spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
			SBZipUtils.uint32ToBuffer(spoolHolder1, 0, SBZipUtils.ZIP_SIGNATURE_END_OF_CENTRAL_DIR);
			FInputSpool = spoolHolder[0];
		};
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBZipUtils.uint16ToBuffer(spoolHolder1, 4, FDiskNumber);
		FInputSpool = spoolHolder[0];
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBZipUtils.uint16ToBuffer(spoolHolder1, 6, FCentralDirStartDisk);
		FInputSpool = spoolHolder[0];
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBZipUtils.uint16ToBuffer(spoolHolder1, 8, FEntriesOnDiskCount);
		FInputSpool = spoolHolder[0];
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBZipUtils.uint16ToBuffer(spoolHolder1, 10, FEntriesCount);
		FInputSpool = spoolHolder[0];
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBZipUtils.uint32ToBuffer(spoolHolder1, 12, FCentralDirSize);
		FInputSpool = spoolHolder[0];
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBZipUtils.uint32ToBuffer(spoolHolder1, 16, FCentralDirOffset);
		FInputSpool = spoolHolder[0];
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBZipUtils.uint16ToBuffer(spoolHolder1, 20, (FComment == null?0:FComment.length));
		FInputSpool = spoolHolder[0];
		if ((FComment == null?0:FComment.length) > 0) {
			SBUtils.sbMove(FComment, 0, FInputSpool, 22, (FComment==null)?0:FComment.length);
		};
		((TElZipEntity)this).doWrite(FInputSpool, 0, (FInputSpool==null)?0:FInputSpool.length);
		spoolHolder = new byte[1][];system.fpc_initialize_array_dynarr(spoolHolder, 0);spoolHolder1 = spoolHolder;spoolHolder[0] = FInputSpool;
		SBUtils.setLength(spoolHolder1, 0);
		FInputSpool = spoolHolder[0];
	}
	
	public void dataAvailable()
	{
		super.dataAvailable();
		if ((FBytesNeeded == FDataInSpool)) {
			// the fixed part is in; extend the request by the comment length
			if ((FBytesNeeded == 18)&&((SBZipUtils.bufferToUINT16(FInputSpool, 16)>(0))))
			FBytesNeeded += SBZipUtils.bufferToUINT16(FInputSpool, 16);
			// With a 10-byte comment the request grows from 18 to 28 and this test fails.
			// bodyLoaded then waits for a later call in which the base reads the 10 missing bytes.
			// By then the 18 test no longer matches, so the length is added only once. With no
			// comment, bodyLoaded runs at once.
			if ((FDataInSpool == FBytesNeeded))
			bodyLoaded();
		}
	}
	
	public int getDiskNumber() {
		return FDiskNumber;
	}
	
	public void setDiskNumber(int Value) {
	
		FDiskNumber = Value;
	}
	
	public int getCentralDirStartDisk() {
		return FCentralDirStartDisk;
	}
	
	public void setCentralDirStartDisk(int Value) {
	
		FCentralDirStartDisk = Value;
	}
	
	public int getEntriesOnDiskCount() {
		return FEntriesOnDiskCount;
	}
	
	public void setEntriesOnDiskCount(int Value) {
	
		FEntriesOnDiskCount = Value;
	}
	
	public int getEntriesCount() {
		return FEntriesCount;
	}
	
	public void setEntriesCount(int Value) {
	
		FEntriesCount = Value;
	}
	
	public int getCentralDirSize() {
		return FCentralDirSize;
	}
	
	public void setCentralDirSize(int Value) {
	
		FCentralDirSize = Value;
	}
	
	public int getCentralDirOffset() {
		return FCentralDirOffset;
	}
	
	public void setCentralDirOffset(int Value) {
	
		FCentralDirOffset = Value;
	}
	
	/**
	 * Returns the stored array itself, and setComment stores its argument as given, so outside
	 * changes alter what save writes.
	 */
	public byte[] getComment() {
		return FComment;
	}
	
	public void setComment(byte[] Value) {
	
		FComment = Value;
	}
}
