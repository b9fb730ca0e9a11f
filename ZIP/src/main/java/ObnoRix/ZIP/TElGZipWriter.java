/*
 * Builds a single-member gzip stream from one uncompressed source, as a writer layered on the gzip
 * reader. The caller first supplies the data, either by copying a file or stream into memory with
 * add or by answering the compression-stream-needed event. The caller then calls compress with a
 * target stream, a target file or none; with none, the archive's own work stream is rewritten in
 * place. Compression runs in a fixed order: build the header from the shared attributes, feed
 * buffer-sized blocks through one compressing unit while reporting progress, then append CRC32 and
 * size, release the units and truncate the target. The compressing unit, the buffer and the
 * processed-byte counter are shared between those three steps.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElGZipWriter extends TElGZipReader {
    /**
     * Count of uncompressed bytes still to be compressed, measured from the source's position; set
     * by add or by the event path, and used as the loop bound in internalCompress.
     */
    protected long FFileSize;
    /**
     * In-memory copy filled by add; this object owns it and frees it in close.
     */
    protected TElStream FInputStream; //Uncompressed
    /**
     * True when compress rewrites the opened archive's work stream from offset 0 instead of
     * writing to a separate destination.
     */
    protected boolean FSameArchive;
    /**
     * Target of the gzip bytes during one compress call only; it is cleared or freed as soon as
     * compression ends.
     */
    protected TElStream FOutputStream;
    /**
     * Set when the target file stream was opened by compress(String), which then frees it
     * afterwards.
     */
    protected boolean FOwnOutputStream;
    /**
     * Start of the gzip data in the target: 0 for in-place output, otherwise the target's position
     * when compression starts.
     */
    protected long FOutputStreamBeginOffset;
    /**
     * Must be 1..9 when compression starts; 6 by default.
     */
    protected int FCompressionLevel;
    /**
     * Source actually read block by block during compression; it is either FInputStream or the
     * stream returned by the event.
     */
    protected TElStream FCompressionStream;
    /**
     * Decides whether internalFinishCompression frees FCompressionStream; every assignment in this
     * class sets it false.
     */
    protected boolean FOwnCompressionStream;
    /**
     * Checked against an upper bound of 250 when units are created; 30 by default.
     */
    protected int FWorkFactor;
    /**
     * Optional callback that supplies the source stream when nothing was added.
     */
    protected TSBGZipCompressionStreamNeededEvent FOnCompressionStreamNeeded = new TSBGZipCompressionStreamNeededEvent();

    /**
     * Replaces any previous units with a single compressing unit at index 0. That unit writes
     * straight to FOutputStream, uses FCompressionLevel and is initialised before use. Both
     * settings are validated first, so a bad value throws before any unit exists. The XOR with the
     * sign bit turns an unsigned comparison into a signed one. For example, level 0 maps to
     * -2147483648, which is below the lower bound. Level -1 maps to 2147483647, which is above the
     * upper bound.
     */
    protected final void createCompressionProcessingUnits() {
        int index = 0;
        clearProcessingUnits();
        {
            // Level 9 maps to -2147483639, the largest accepted value; level 10 maps to
            // -2147483638 and is rejected.
            int x = FCompressionLevel ^ 0x80000000;
            if (x < -2147483647 || x > -2147483639) { // unsigned check: level must be 1..9
                throw new EElGZipError("Invalid compression level");
            }
        }

        {
            int x = FWorkFactor ^ 0x80000000;
            if (x <= -2147483398) { // unsigned check: work factor must be at most 250
                // Adds an empty slot first so that index 0 exists before the unit is stored into
                // it.
                super.FProcessingUnits.add(null);
                {
                    index = 0;
                    super.FProcessingUnits.setItem(index, new ObnoRix.ZIP.TElGZipCompressingUnit());
                }
                {
                    index = 0;
                    ((ObnoRix.ZIP.TElGZipCompressingUnit) (super.FProcessingUnits.getItem(index))).setOutputStream(FOutputStream);
                }
                {
                    index = 0;
                    ((ObnoRix.ZIP.TElGZipCompressingUnit) (super.FProcessingUnits.getItem(index))).setCompressionLevel(FCompressionLevel);
                }
                {
                    // Initialises every unit in the list; with the single unit added above, this
                    // loop runs once, for index 0.
                    int last = super.FProcessingUnits.getCount() - 1;
                    index = 0;
                    if (last >= index) {
                        index--;
                        do {
                            index++;
                            ((ObnoRix.ZIP.TElGZipCompressingUnit) (super.FProcessingUnits.getItem(index))).initializeProcessing();
                        }
                        while (!(last <= index));
                    }
                }
            } else {
                throw new EElGZipError("Invalid work factor");
            }
        }
    }

    /**
     * Obtains the source stream, creates the compressing unit and writes the gzip header to
     * FOutputStream. The header is 10 fixed bytes followed by the optional extra, name, comment
     * and header-CRC sections, each added only when the matching Has flag of FAttributes is set.
     * The header array is grown and filled in place, section by section. Finally it resets the
     * processed counter so that the update loop starts from zero. It throws when no source stream
     * is available.
     */
    protected final void internalBeginCompression() {
        byte[] Header = new byte[0];
        byte[] Buffer = new byte[0];
        // One-element array used as an out parameter, so that doCompressionStreamNeeded can hand
        // back the stream it chose.
        TElStream[] streams = new TElStream[1];
        streams[0] = FCompressionStream;
        doCompressionStreamNeeded(streams);
        FCompressionStream = streams[0];
        // Units are created only after a source exists; a level or work-factor error therefore
        // surfaces before any header byte is written.
        if (FCompressionStream != null) {
            createCompressionProcessingUnits();
            try {
                {
                    byte[][] bs = new byte[1][];
                    system.fpc_initialize_array_dynarr(bs, 0);
                    byte[][] bs1 = bs;
                    bs1[0] = Header;
                    SBUtils.setLength(bs1, 10);
                    Header = bs1[0];
                    // Gzip signature bytes followed by compression method 8, which is deflate.
                    Header[0] = 31;
                    Header[1] = (byte) 139;
                    Header[2] = 8;
                    // The flag byte is copied from the attributes as is; the optional sections
                    // below are chosen by the Has getters, not by this byte.
                    Header[3] = (byte) (super.FAttributes.getFlag() & (byte) 255);
                    // Modification time as Unix seconds in 4 bytes, placed at offsets 4..7.
                    Buffer = SBArcGZip.decToBytes(SBUtils.dateTimeToUnixTime(super.FAttributes.getModifyTime()), 4);
                    SBUtils.sbMove(Buffer, 0, Header, 4, 4);
                    Header[8] = (byte) (super.FAttributes.getExtraFlag() & (byte) 255);
                    Header[9] = (byte) (super.FAttributes.getFileSystemCode() & (byte) 255);
                }
                {
                    // Extra section: a 2-byte length followed by the raw extra bytes. For a 6-byte
                    // extra field the header grows from 10 to 18 bytes, with the length at offsets
                    // 10..11 and the data at 12..17.
                    if (super.FAttributes.getHasExtra()) {
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Header;
                            SBUtils.setLength(bs1, (Header != null ? Header.length : 0) + 2);
                            Header = bs1[0];
                        }
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = super.FAttributes.getExtraField();
                            int length = bs1[0] != null ? bs1[0].length : 0;
                            // A null extra field counts as length 0, so only the 2 length bytes
                            // are written.
                            Buffer = SBArcGZip.decToBytes(length, 2);
                        }
                        // The length bytes go into the 2 slots just appended, before the array is
                        // grown again for the data.
                        Header[(Header != null ? Header.length : 0) - 2] = (byte) (Buffer[0] & (byte) 255 & (byte) 255);
                        Header[(Header != null ? Header.length : 0) - 1] = (byte) (Buffer[1] & (byte) 255 & (byte) 255);
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Header;
                            int length;
                            {
                                byte[][] bs2 = new byte[1][];
                                system.fpc_initialize_array_dynarr(bs2, 0);
                                byte[][] bs3 = bs2;
                                bs3[0] = super.FAttributes.getExtraField();
                                length = bs3[0] != null ? bs3[0].length : 0;
                            }
                            SBUtils.setLength(bs1, (Header != null ? Header.length : 0) + length);
                            Header = bs1[0];
                        }
                        {
                            byte[] tmp_0 = super.FAttributes.getExtraField();
                            int tmp_1;
                            {
                                byte[][] bs = new byte[1][];
                                system.fpc_initialize_array_dynarr(bs, 0);
                                byte[][] bs1 = bs;
                                bs1[0] = super.FAttributes.getExtraField();
                                tmp_1 = (bs1[0] != null ? bs1[0].length : 0);
                            }
                            // The data is copied into the tail of the array, which was just
                            // enlarged by exactly its length.
                            int tmp_3 = (Header != null ? Header.length : 0) - tmp_1;
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = super.FAttributes.getExtraField();
                            int tmp_4 = bs1[0] != null ? bs1[0].length : 0;
                            SBUtils.sbMove(tmp_0, 0, Header, tmp_3, tmp_4);
                        }
                    }
                }
                {
                    // Name section: the encoded file name followed by a single zero terminator
                    // byte.
                    if (super.FAttributes.getHasName()) {
                        Buffer = filenameToBytes(super.FAttributes.getFileName());
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Header;
                            int length;
                            {
                                byte[][] bs2 = new byte[1][];
                                system.fpc_initialize_array_dynarr(bs2, 0);
                                byte[][] bs3 = bs2;
                                bs3[0] = Buffer;
                                length = bs3[0] != null ? bs3[0].length : 0;
                            }
                            SBUtils.setLength(bs1, (Header != null ? Header.length : 0) + length);
                            Header = bs1[0];
                        }
                        {
                            byte[] tmp_0 = Buffer;
                            int tmp_1;
                            {
                                byte[][] bs = new byte[1][];
                                system.fpc_initialize_array_dynarr(bs, 0);
                                byte[][] bs1 = bs;
                                bs1[0] = Buffer;
                                tmp_1 = (bs1[0] != null ? bs1[0].length : 0);
                            }
                            int tmp_3 = (Header != null ? Header.length : 0) - tmp_1;
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Buffer;
                            int tmp_4 = bs1[0] != null ? bs1[0].length : 0;
                            SBUtils.sbMove(tmp_0, 0, Header, tmp_3, tmp_4);
                        }
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Header;
                            SBUtils.setLength(bs1, (Header != null ? Header.length : 0) + 1);
                            Header = bs1[0];
                        }
                        // Zero terminator that ends the name field.
                        Header[(Header != null ? Header.length : 0) - 1] = 0;
                    }
                }
                {
                    // Comment section, encoded with the same conversion as the name and also
                    // zero-terminated.
                    if (super.FAttributes.getHasComment()) {
                        Buffer = filenameToBytes(super.FAttributes.getComment());
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Header;
                            int length;
                            {
                                byte[][] bs2 = new byte[1][];
                                system.fpc_initialize_array_dynarr(bs2, 0);
                                byte[][] bs3 = bs2;
                                bs3[0] = Buffer;
                                length = bs3[0] != null ? bs3[0].length : 0;
                            }
                            SBUtils.setLength(bs1, (Header != null ? Header.length : 0) + length);
                            Header = bs1[0];
                        }
                        {
                            byte[] tmp_0 = Buffer;
                            int tmp_1;
                            {
                                byte[][] bs = new byte[1][];
                                system.fpc_initialize_array_dynarr(bs, 0);
                                byte[][] bs1 = bs;
                                bs1[0] = Buffer;
                                tmp_1 = (bs1[0] != null ? bs1[0].length : 0);
                            }
                            int tmp_3 = (Header != null ? Header.length : 0) - tmp_1;
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Buffer;
                            int tmp_4 = bs1[0] != null ? bs1[0].length : 0;
                            SBUtils.sbMove(tmp_0, 0, Header, tmp_3, tmp_4);
                        }
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Header;
                            SBUtils.setLength(bs1, (Header != null ? Header.length : 0) + 1);
                            Header = bs1[0];
                        }
                        Header[(Header != null ? Header.length : 0) - 1] = 0;
                    }
                }
                {
                    // Header CRC section: the low 2 bytes of the stored CRC16 value, taken from
                    // the attributes rather than computed here.
                    if (super.FAttributes.getHasCRC()) {
                        {
                            byte[][] bs = new byte[1][];
                            system.fpc_initialize_array_dynarr(bs, 0);
                            byte[][] bs1 = bs;
                            bs1[0] = Header;
                            SBUtils.setLength(bs1, (Header != null ? Header.length : 0) + 2);
                            Header = bs1[0];
                        }
                        Buffer = SBArcGZip.decToBytes(((super.FAttributes.getCRC16() & 0xffffffffl) & 0xffffffffl), 2);
                        SBUtils.sbMove(Buffer, 0, Header, (Header != null ? Header.length : 0) - 2, 2);
                    }
                }
                // The whole header is written in one call, before any compressed data.
                FOutputStream.write(Header, 0, Header != null ? Header.length : 0);
            }
            finally {
                {
                    byte[][] bs = new byte[1][];
                    system.fpc_initialize_array_dynarr(bs, 0);
                    byte[][] bs1 = bs;
                    bs1[0] = Header;
                    SBUtils.releaseArray(bs1);
                    Header = bs1[0];
                }
                {
                    byte[][] bs = new byte[1][];
                    system.fpc_initialize_array_dynarr(bs, 0);
                    byte[][] bs1 = bs;
                    bs1[0] = Buffer;
                    SBUtils.releaseArray(bs1);
                    Buffer = bs1[0];
                }
            }
            // The update loop in internalCompress counts from this zero up to FFileSize.
            super.FProcessed = 0;
        } else {
            // Raised when no bytes were added and the event is unassigned or returned null.
            throw new EElGZipError("No input for compression");
        }
    }

    /**
     * Compresses one block. It reads at most GZIP_BUFFER_SIZE bytes, and never more than the bytes
     * still left before FFileSize, into the shared buffer. The block goes through unit 0, and the
     * count the unit reports back is added to FProcessed. Progress is then reported, and a handler
     * that sets Cancel aborts the run with an exception.
     */
    protected final void internalUpdateCompression() {
        TSBBoolean Cancel = (new TSBBoolean());
        int Size = 0;
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        Size = SBArcGZip.GZIP_BUFFER_SIZE;
        long l = Size;

        // Remaining bytes, computed in long arithmetic so that large sources do not overflow
        // before the comparison.
        l = FFileSize - super.FProcessed;
        if (l < Size) Size = (int) (FFileSize - super.FProcessed);
        // The stream may return fewer bytes than asked; only the count actually read is passed on
        // to the unit.
        Size = FCompressionStream.read(super.FBuffer, 0, Size);
        {
            int index = 0;
            // processBlock takes the size by reference and may change it; FProcessed advances by
            // the value it leaves there.
            int[] sizeRef = new int[]{Size};
            ((ObnoRix.ZIP.TElGZipCompressingUnit) (super.FProcessingUnits.getItem(index))).processBlock(super.FBuffer, 0, sizeRef);
            Size = sizeRef[0];
        }
        super.FProcessed += Size;
        doProgress(super.FProcessed, FFileSize, Cancel);
        // Cancel stays false unless the progress handler sets it, in which case the operation
        // stops with an exception.
        if (!(TSBBoolean.assign(Cancel))) return;
        throw new EElGZipOperationCancelledError("Synchronous operation has been cancelled");
    }

    /**
     * Finalises every unit, so that pending compressed data is flushed to the output. It then
     * reads the compressed size from the last unit and the CRC32 from the first unit. With the
     * single unit created here, both values come from unit 0. The gzip trailer is written next,
     * followed by unit cleanup and the optional release of the source stream. The method also runs
     * after a failure, because internalCompress calls it from a finally block.
     */
    protected final void internalFinishCompression() {
        byte[] Buffer = new byte[0];
        int index = 0;
        int Count = 0;
        {
            // Count must be at least 1 for the two lookups below to succeed.
            Count = super.FProcessingUnits.getCount();
            int last = Count - 1;
            index = 0;
            if (last >= index) {
                index--;
                do {
                    index++;
                    ((ObnoRix.ZIP.TElGZipCompressingUnit) (super.FProcessingUnits.getItem(index))).finalizeProcessing();
                }
                while (!(last <= index));
            }
        }
        {
            // FCompressedSize holds the number of bytes the unit wrote, which does not include the
            // header or the trailer.
            super.FCompressedSize = ((ObnoRix.ZIP.TElGZipCompressingUnit) (super.FProcessingUnits.getItem(Count - 1))).getWrittenData();
        }
        {
            // The CRC is stored in the shared attributes so that it is available after
            // compression.
            super.FAttributes.setCRC32(((ObnoRix.ZIP.TElGZipCompressingUnit) (super.FProcessingUnits.getItem(0))).getCRC32());
        }

        try {
            // Trailer, part one: the CRC32 of the uncompressed data in 4 bytes.
            Buffer = SBArcGZip.decToBytes(((super.FAttributes.getCRC32() & 0xffffffffl) & 0xffffffffl), 4);
            FOutputStream.write(Buffer, 0, Buffer != null ? Buffer.length : 0);
            // Trailer, part two: the uncompressed size recorded in the attributes, in 4 bytes.
            Buffer = SBArcGZip.decToBytes(super.FAttributes.getFileSize(), 4);
            FOutputStream.write(Buffer, 0, Buffer != null ? Buffer.length : 0);
        }
        finally {
            byte[][] bs = new byte[1][];
            system.fpc_initialize_array_dynarr(bs, 0);
            byte[][] bs1 = bs;
            bs1[0] = Buffer;
            SBUtils.releaseArray(bs1);
            Buffer = bs1[0];
        }
        // Units are cleared here, so the next compress call rebuilds them through
        // createCompressionProcessingUnits.
        clearProcessingUnits();
        // The source is freed only when this object owns it.
        if (FOwnCompressionStream && FCompressionStream != null) {
            Object[] os = new Object[1];
            os[0] = FCompressionStream;
            SBUtils.freeAndNil(os);
            FCompressionStream = (TElStream) os[0];
        }
    }

    /**
     * Runs one full compression into FOutputStream, which the compress overloads must set
     * beforehand. It allocates the 64 KiB work buffer, then positions the output. Next it runs
     * begin, update until FFileSize bytes are processed, and finish. The finish step runs even
     * when an update throws, so the trailer and unit cleanup always take place.
     */
    protected final void internalCompress() {
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
        {
            byte[][] bs = new byte[1][];
            system.fpc_initialize_array_dynarr(bs, 0);
            byte[][] bs1 = bs;
            bs1[0] = super.FBuffer;
            // The shared read buffer is 65536 bytes; each block read in internalUpdateCompression
            // must fit in it.
            SBUtils.setLength(bs1, 65536);
            super.FBuffer = bs1[0];
        }
        {
            // In-place output overwrites the work stream from its start, while a separate
            // destination receives the data at its current position.
            if (FSameArchive) {
                FOutputStreamBeginOffset = 0;
                FOutputStream.seek(0, TSBSeekOrigin.soFromBeginning);
            } else {
                FOutputStreamBeginOffset = FOutputStream.getPosition();
            }
        }
        // A failure here, for example no source or a bad level, exits before the loop and before
        // finish.
        internalBeginCompression();
        try {
            while (!(FFileSize <= super.FProcessed)) {
                internalUpdateCompression();
            }
        }
        finally {
            // Runs whether the loop ends normally, is cancelled, or fails.
            internalFinishCompression();
        }
        // Truncates the output at the end of the new data. When an existing, longer archive is
        // overwritten in place, this removes its leftover bytes.
        FOutputStream.setLength(FOutputStream.getPosition());
    }

    /**
     * Chooses the source stream and returns it in Stream[0]; the slot is null when there is none.
     * Added data takes priority and is rewound to position 0, and its size was already set by add.
     * Without added data, the event handler is asked for a stream. In that case the size is the
     * distance from the stream's current position to its end. For example, length 5000 at position
     * 1000 gives FFileSize 4000.
     */
    protected final void doCompressionStreamNeeded(TElStream[] Stream) {
        int errcode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSOutputFileStream OutFS = null;
        FSAdapter = currentFSAdapter();
        {
            // Any value passed in is discarded, so a null result always means no source was found.
            Stream[0] = null;
            // The event is consulted only when add was not used.
            if (FInputStream == null) {
                if (FOnCompressionStreamNeeded.method.code != null) {
                    {
                        FOwnCompressionStream = false;
                        Stream[0] = FOnCompressionStreamNeeded.invoke(this);
                        if (Stream[0] != null) {
                            // Compression starts at the handler's current position and does not
                            // rewind.
                            FFileSize = Stream[0].getLength() - Stream[0].getPosition();
                            super.FAttributes.setFileSize(FFileSize);
                        }
                    }
                }
            } else {
                // The added memory copy remains owned through FInputStream and is freed by close,
                // not after compression.
                FOwnCompressionStream = false;
                Stream[0] = FInputStream;
                Stream[0].setPosition(0);
            }
        }
    }

    /**
     * Sets up an empty writer. No input, no output and no event handler are assigned, the
     * new-archive flag is off, the level is 6 and the work factor is 30.
     */
    public TElGZipWriter(TSBBaseObject AOwner) {
        super(AOwner);
        {
            super.FNewArchive = false;
            FInputStream = null;
            {
                FOutputStream = null;
                FOwnOutputStream = false;
            }
            FCompressionStream = null;
            FOwnCompressionStream = false;
            (new TSBGZipCompressionStreamNeededEvent()).fpcDeepCopy(FOnCompressionStreamNeeded);
            FFileSize = 0;
            FCompressionLevel = 6;
            FWorkFactor = 30;
        }
    }

    /**
     * Same defaults as the owner constructor, with no owner.
     */
    public TElGZipWriter() {
        super(null);
        {
            super.FNewArchive = false;
            FInputStream = null;
            {
                FOutputStream = null;
                FOwnOutputStream = false;
            }
            FCompressionStream = null;
            FOwnCompressionStream = false;
            (new TSBGZipCompressionStreamNeededEvent()).fpcDeepCopy(FOnCompressionStreamNeeded);
            FFileSize = 0;
            FCompressionLevel = 6;
            FWorkFactor = 30;
        }
    }

    /**
     * Drops the output and compression references without freeing them before the base class tears
     * down.
     */
    @Override
    public void Destroy() {
        FOutputStream = null;
        FCompressionStream = null;
        super.Destroy();
    }

    /**
     * Switches the writer to building a new archive from scratch. It marks the archive open and
     * new, and clears any input and output streams. It also replaces the attributes with a fresh
     * default set, so header fields start blank. Because the archive is new, a later compress call
     * must name a destination.
     */
    public final void createArchive() {
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) {
            SBArcBase.tickCounter();
        }
        // New-archive mode makes the parameterless and empty-destination compress calls fail,
        // because there is no work stream to write back into.
        super.FNewArchive = true;
        FOpened = true;
        FOwnOutputStream = false;
        FInputStream = null;
        FOutputStream = null;
        super.FAttributes = new TElGZipFileAttributes();
    }

    /**
     * Opens an existing archive through the reader, then forgets any previously added input so
     * that the next add starts clean.
     */
    @Override
    public void open(String FileName, boolean ReadOnly) {
        super.open(FileName, ReadOnly);
        FInputStream = null;
    }

    /**
     * Stream variant of open; it likewise clears the added input reference after the base open.
     */
    @Override
    public void open(TElStream Stream) {
        super.open(Stream);
        FInputStream = null;
    }

    /**
     * Loads a file from the current file system adapter into a memory stream, which becomes the
     * compression source. From that file it also takes the modification time, the last path
     * component as the stored name, and the size. It returns false only when the user action for
     * an archive that already has content is IGNORE. It throws for ABORT, for an unknown action,
     * for a missing file, and for adapter errors.
     */
    public final boolean add(String FileName) {
        new TSBArcGZipAddVars();
        TSBInteger UAction = (new TSBInteger());
        boolean result = false;
        int ErrCode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSEntryInformation EntryInfo = null;
        TElVFSOutputFileStream OutFS = null;
        TElStream TempStream = null;
        result = false;
        // Content counts as present when data was added earlier or when an archive is open. The
        // default action is IGNORE, so a handler that does nothing makes the call return false.
        if (FInputStream != null || FWorkStream != null) {
            TSBInteger.assign(SBArcGZip.GZIP_ACTION_IGNORE).fpcDeepCopy(UAction);
            doUserActionNeeded(SBArcGZip.GZIP_EVENT_FILE_ALREADY_ADDED, "Archive already contain a file", UAction);
            if (TSBInteger.equal(UAction, SBArcGZip.GZIP_ACTION_ABORT)) {
                //raise
                throw new EElGZipError("Archive already contain a file");
            } else {
                // RETRY is the only action that falls through and replaces the current input.
                if (TSBInteger.equal(UAction, SBArcGZip.GZIP_ACTION_IGNORE)) return result;
                else {
                    if (TSBInteger.not_equal(UAction, SBArcGZip.GZIP_ACTION_RETRY)) {
                        //raise
                        throw new EElGZipError("Invalid action requested");
                    }
                }
            }
        }
        FSAdapter = currentFSAdapter();
        // Checked first, so that a missing file reports an invalid path rather than an adapter
        // error.
        if (!FSAdapter.fileExists(FileName)) {
            //raise
            throw new EElGZipError("Invalid path");
        }
        OutFS = (new TElVFSOutputFileStream());
        try {
            // The file is opened with ssmDenyWrite so that it cannot be changed while it is being
            // read.
            ErrCode = FSAdapter.getFileStream(FileName, 1, TSBFileShareMode.ssmDenyWrite, OutFS);
            if (ErrCode == 0) {
                FInputStream = new ObnoRix.Base.TElMemoryStream();
                // The whole file is copied into memory; the file stream wrapper is released right
                // after in the finally block.
                ObnoRix.Base.SBStreams.copyStream(OutFS.Stream, FInputStream, 0, OutFS.Stream.getLength(), true);
                FInputStream.setPosition(0);
            }
        }
        finally {
            Object[] os = new Object[1];
            os[0] = OutFS;
            SBUtils.freeAndNil(os);
            OutFS = (TElVFSOutputFileStream) os[0];
        }
        // The adapter error is raised only after the wrapper is freed, so it does not leak on
        // failure.
        if (ErrCode != 0) {
            SBCustomFSAdapter.raiseVFSAdapterError(ErrCode, FileName);
        }
        // The modification time goes into the header; failing to read entry information counts as
        // an invalid path.
        EntryInfo = new TElVFSEntryInformation();
        try {
            if (FSAdapter.getEntryInformation(FileName, EntryInfo) != 0) {
                //raise
                throw new EElGZipError("Invalid path");
            }
            super.FAttributes.setModifyTime(EntryInfo.getDateModified());
        }
        finally {
            Object[] os = new Object[1];
            os[0] = EntryInfo;
            SBUtils.freeAndNil(os);
            EntryInfo = (TElVFSEntryInformation) os[0];
        }
        // The name is stored only when the path has a non-empty last component; otherwise the
        // header gets no name section.
        if ((ObnoRix.Base.SBStrUtils.pathLastComponent(FileName) != null ? ObnoRix.Base.SBStrUtils.pathLastComponent(FileName).length() : 0) != 0) {
            super.FAttributes.setFileName(ObnoRix.Base.SBStrUtils.pathLastComponent(FileName));
            super.FAttributes.setHasName(true);
        }
        super.FAttributes.setFileSize(FInputStream.getLength());
        // File system code 255 is written as header byte 9.
        super.FAttributes.setFileSystemCode((byte) 255);
        // FFileSize is the full length of the in-memory copy, which is read from position 0 during
        // compression.
        FFileSize = FInputStream.getLength();
        result = true;
        return result;
    }

    /**
     * Neither argument is read; the result depends on nothing passed in.
     */
    public static final String getHDDFileSystem(TSBArcGZipAddVars vars, String ADisk) {
        char[] VolumeName = new char[256];
        char[] FSName = new char[256];
        String result = "";
        int SerialNum = 0;
        int MaximumFNameLength = 0;
        int FileSystemFlags = 0;
        result = "";
        // the volume is not queried; the file system is always reported as NTFS
        result = "NTFS";
        return result;
    }

    /**
     * Copies the given stream's content into an owned memory stream, so the caller's stream may
     * change or close afterwards. It follows the same already-has-content policy and name rule as
     * the file overload. It does not set the modification time, so the header uses whatever time
     * the attributes already hold.
     */
    public final boolean add(TElStream Stream, String FileName) {
        TSBInteger UAction = (new TSBInteger());
        boolean result = false;
        result = false;
        if (FInputStream != null || FWorkStream != null) {
            TSBInteger.assign(SBArcGZip.GZIP_ACTION_IGNORE).fpcDeepCopy(UAction);
            doUserActionNeeded(SBArcGZip.GZIP_EVENT_FILE_ALREADY_ADDED, "Archive already contain a file", UAction);
            if (TSBInteger.equal(UAction, SBArcGZip.GZIP_ACTION_ABORT)) {
                //raise
                throw new EElGZipError("Archive already contain a file");
            } else {
                if (TSBInteger.equal(UAction, SBArcGZip.GZIP_ACTION_IGNORE)) return result;
                else {
                    if (TSBInteger.not_equal(UAction, SBArcGZip.GZIP_ACTION_RETRY)) {
                        //raise
                        throw new EElGZipError("Invalid action requested");
                    }
                }
            }
        }
        // The copy runs from offset 0 to the stream's length, regardless of the caller's current
        // position.
        FInputStream = new ObnoRix.Base.TElMemoryStream();
        ObnoRix.Base.SBStreams.copyStream(Stream, FInputStream, 0, Stream.getLength(), true);
        FInputStream.setPosition(0);
        if ((ObnoRix.Base.SBStrUtils.pathLastComponent(FileName) != null ? ObnoRix.Base.SBStrUtils.pathLastComponent(FileName).length() : 0) != 0) {
            super.FAttributes.setFileName(ObnoRix.Base.SBStrUtils.pathLastComponent(FileName));
            super.FAttributes.setHasName(true);
        }
        super.FAttributes.setFileSize(FInputStream.getLength());
        super.FAttributes.setFileSystemCode((byte) 255);
        FFileSize = FInputStream.getLength();
        result = true;
        return result;
    }

    /**
     * Compresses into Destination, which the caller keeps owning. A null destination, or one equal
     * to the work stream, means the opened archive is rewritten in place instead. That requires an
     * opened archive that was not created by createArchive.
     */
    public void compress(TElStream Destination) {
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) {
            SBArcBase.tickCounter();
        }
        // Both null and the archive's own work stream select the in-place path.
        if (!((Destination != null) && (Destination != FWorkStream))) {
            if (!FOpened) {
                //raise
                throw new EElGZipFatalError("Archive is not opened");
            }
            if (getNewArchive()) {
                //raise
                throw new EElGZipFatalError("For the new archive must be specified file or stream");
            }
            // In-place output: internalCompress seeks to 0 and later truncates the stream.
            FSameArchive = true;
            FOutputStream = FWorkStream;
        } else {
            {
                // Separate destination: data starts at its current position and the stream is
                // never freed here.
                FSameArchive = false;
                FOutputStream = Destination;
                FOwnOutputStream = false;
            }
        }
        try {
            internalCompress();
        }
        finally {
            // The reference is only dropped; the caller's stream or the work stream stays open.
            FOutputStream = null;
        }
    }

    /**
     * Compresses into the named file, or in place when the name is null or empty. An existing file
     * triggers a user action. Only IGNORE lets the call overwrite it; ABORT throws, and any other
     * value, including an untouched 0 when that is not IGNORE, throws too. The file is opened
     * exclusively through the adapter, and this object frees it when compression ends.
     */
    public void compress(String Destination) {
        TSBInteger Action = (new TSBInteger());
        int errcode = 0;
        TElCustomFileSystemAdapter FSAdapter = null;
        TElVFSOutputFileStream OutFS = null;
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) {
            SBArcBase.tickCounter();
        }
        TSBInteger.assign(0).fpcDeepCopy(Action);
        FSAdapter = currentFSAdapter();
        // An empty name follows the same in-place rules as compress with a null stream.
        if (!((Destination != null ? Destination.length() : 0) != 0)) {
            if (!FOpened) {
                //raise
                throw new EElGZipFatalError("Archive is not opened");
            }
            if (getNewArchive()) {
                //raise
                throw new EElGZipFatalError("For the new archive must be specified file or stream");
            }
            FSameArchive = true;
            FOutputStream = FWorkStream;
        } else {
            {
                FSameArchive = false;
                // The existence check comes before opening, because opening for writing would
                // otherwise replace the file silently.
                if (FSAdapter.fileExists(Destination)) {
                    doUserActionNeeded(SBArcGZip.GZIP_EVENT_FILE_ALREADY_EXISTS, "File already exists", Action);
                    if (TSBInteger.equal(Action, SBArcGZip.GZIP_ACTION_ABORT)) {
                        //raise
                        throw new EElGZipFatalError("File already exists");
                    } else {
                        // Reaching this point without an exception means the handler chose IGNORE,
                        // and the file will be overwritten.
                        if (TSBInteger.not_equal(Action, SBArcGZip.GZIP_ACTION_IGNORE)) {
                            //raise
                            throw new EElGZipFatalError("Invalid action requested");
                        }
                    }
                }
                OutFS = (new TElVFSOutputFileStream());
                try {
                    // The inner stream is kept in FOutputStream after its wrapper is released.
                    errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive, OutFS);
                    FOutputStream = OutFS.Stream;
                }
                finally {
                    Object[] os = new Object[1];
                    os[0] = OutFS;
                    SBUtils.freeAndNil(os);
                    OutFS = (TElVFSOutputFileStream) os[0];
                }
                if (errcode != 0) {
                    SBCustomFSAdapter.raiseVFSAdapterError(errcode, Destination);
                }
                // Ownership is marked only after the open succeeded; a failed open has already
                // thrown above.
                FOwnOutputStream = true;
            }
        }
        try {
            internalCompress();
        }
        finally {
            // The file stream is freed only on the separate-file path; the archive's own work
            // stream is left open.
            if (!FSameArchive) {
                Object[] os = new Object[1];
                os[0] = FOutputStream;
                SBUtils.freeAndNil(os);
                FOutputStream = (TElStream) os[0];
            }
        }
    }

    /**
     * In-place compression of the opened archive, the same as passing a null stream.
     */
    public void compress() {
        compress((TElStream) (null));
    }

    /**
     * Closes the base archive, leaves new-archive mode and frees the added in-memory input.
     */
    @Override
    public void close() {
        super.close();
        super.FNewArchive = false;
        if (FInputStream != null) {
            Object[] os = new Object[1];
            os[0] = FInputStream;
            SBUtils.freeAndNil(os);
            FInputStream = (TElStream) os[0];
        }
    }

    /**
     * True between createArchive and close.
     */
    public boolean getNewArchive() {
        boolean result = false;
        result = super.FNewArchive;
        return result;
    }

    /**
     * Uncompressed size of the current source; it is 0 until add or the event path sets it.
     */
    public long getFileSize() {
        long result = 0;
        result = FFileSize;
        return result;
    }

    /**
     * The level used for the next compression, range-checked only when compression starts.
     */
    public int getCompressionLevel() {
        int result = 0;
        result = FCompressionLevel;
        return result;
    }

    /**
     * No validation happens here; an out-of-range level fails later, in compress.
     */
    public void setCompressionLevel(int value) {
        FCompressionLevel = value;
    }

    /**
     * The work factor value checked before compression.
     */
    public int getWorkFactor() {
        int result = 0;
        result = FWorkFactor;
        return result;
    }

    /**
     * Stored as given; a value above 250 is rejected later, in compress.
     */
    public void setWorkFactor(int value) {
        FWorkFactor = value;
    }

    /**
     * Returns a copy, so changing the result does not change the stored handler.
     */
    public TSBGZipCompressionStreamNeededEvent getOnCompressionStreamNeeded() {
        TSBGZipCompressionStreamNeededEvent result = new TSBGZipCompressionStreamNeededEvent();
        FOnCompressionStreamNeeded.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the handler into the field instead of keeping the caller's object.
     */
    public void setOnCompressionStreamNeeded(TSBGZipCompressionStreamNeededEvent value) {
        value.fpcDeepCopy(FOnCompressionStreamNeeded);
    }

    /**
     * Factory invoked by create through a method lookup by name; it builds a writer with the given
     * owner.
     */
    public static TElGZipWriter create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner) {
        TElGZipWriter result = null;
        result = new ObnoRix.ZIP.TElGZipWriter(AOwner);
        return result;
    }

    /**
     * Builds a writer through the factory method named create__fpcvirtualclassmethod__ found on
     * class c, so the class passed in decides which factory runs.
     */
    public static TElGZipWriter create(
            Class c,
            TSBBaseObject AOwner) {
        ClassMethodProcVar pv = (new ClassMethodProcVar());
        TElGZipWriter result = null;
        // resolved by name on the given class so that subclasses can supply their own factory
        pv = new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TSBBaseObject.class});
        result = pv.invoke(AOwner);
        return result;
    }

    /**
     * Wrapper that calls a method found by name and argument types, and casts its result to
     * TElGZipWriter.
     */
    private static final class ClassMethodProcVar
            extends FpcBaseProcVarType {
        public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public ClassMethodProcVar(TMethod meth) {
            super(meth);
        }

        public ClassMethodProcVar() {
        }

        /**
         * Passes the owner as the only argument and casts the returned object to a writer.
         */
        public final TElGZipWriter invoke(TSBBaseObject AOwner) {
            TElGZipWriter result = null;
            Object[] os = new Object[1];
            os[0] = AOwner;
            result = (TElGZipWriter) invokeObjectFunc(os);
            return result;
        }
    }
}
