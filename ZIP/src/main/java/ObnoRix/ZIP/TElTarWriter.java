/*
 * Builds tar archives from files, directories, streams and byte buffers, and can also rewrite an
 * archive that was opened for reading. The add and makeDir overloads only build the entry tree,
 * and add copies each file's bytes into an in-memory input stream; nothing is written until
 * compress runs or the beginCompression, updateCompression, endCompression sequence runs. A run
 * first copies the entries that are already stored (when the archive is not new). It then writes a
 * header and 512-byte-padded data for each pending entry into a memory stream. Last, it either
 * wraps that stream in GZip or BZip2 or copies it as is into the destination at its starting
 * offset.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElUStarTarHeader;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;

import java.util.Collections;
import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Entries flagged FAlreadyCompressed are treated as already stored in FWorkStream at their local
 * header offset, while unflagged ones still need their data read from an input stream; both kinds
 * share FArchiveEntries and the directory tree.
 */
public class TElTarWriter extends TElTarReader
{
	/**
	 * True while a compression run is active; compress clears it in a finally block, whereas
	 * beginCompression leaves it set until endCompression.
	 */
	protected boolean FCompressing;
	/**
	 * Set by createArchive and cleared by close; a new archive has no source to copy old entries
	 * from and cannot be rewritten in place.
	 */
	protected boolean FNewArchive;
	/**
	 * True when the destination is the archive's own input stream; then output starts at offset 0,
	 * written entries are flagged FAlreadyCompressed and the assembled tar is also copied back to
	 * FWorkStream.
	 */
	protected boolean FSameArchive;
	protected TSBArcReplaceMode FReplaceMode;
	/**
	 * FOutputTempStream is the memory stream the uncompressed tar is assembled in; FOutputStream
	 * is the destination it is copied into when the run finishes.
	 */
	protected TElStream FOutputStream, FOutputTempStream;
	/**
	 * When set, endCompression frees FOutputStream unless the run writes in place; the
	 * string-destination overloads set it because they open the stream themselves.
	 */
	protected boolean FOwnOutputStream;
	/**
	 * Position in FOutputStream where the archive begins; the final copy writes there, so any
	 * bytes a caller already put before it are kept.
	 */
	protected long FOutputStreamBeginOffset;
	/**
	 * Source of the current entry's data, fetched per entry by doCompressionStreamNeeded and read
	 * in chunks of up to 10 KiB.
	 */
	protected TElStream FCompressionStream;
	/**
	 * Decides whether internalFinishCompression(Entry) frees FCompressionStream once the entry is
	 * written.
	 */
	protected boolean FOwnCompressionStream;
	protected int FEntryCounter;
	/**
	 * A nonzero FTarUID or FTarGID overrides the owner IDs of entries made by add;
	 * FCompressionLevel is passed to the outer GZip or BZip2 writer and validated when an outer
	 * method is selected.
	 */
	protected int FTarUID, FTarGID, FCompressionLevel;
	protected TSBTarCompressionStreamNeededEvent FOnCompressionStreamNeeded;
	protected TSBTarCompressionStartEvent FOnCompressionStart;
	protected TSBTarCompressionFinishedEvent FOnCompressionFinished;
	protected TSBTarCompressionTarToGZipStartEvent FOnCompressionTarToGZipStart;
	protected TSBTarCompressionTarToGZipFinishedEvent FOnCompressionTarToGZipFinished;
	protected TSBTarCompressionTarToBZip2StartEvent FOnCompressionTarToBZip2Start;
	protected TSBTarCompressionTarToBZip2FinishedEvent FOnCompressionTarToBZip2Finished;

	/**
	 * Adapter with the progress signature of the GZip and BZip2 writers. It clears Cancel before
	 * forwarding, so a handler that leaves Cancel alone never stops the run. It passes 0 for the
	 * two extra arguments of FOnProgress and does nothing when no handler is set.
	 */
	protected final void doCompressProgress(TObject Sender, long Processed, long Total, TSBBoolean Cancel)
	{
		if (FOnProgress.method.code != null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			FOnProgress.invoke(this, Processed, Total, 0, 0, Cancel);
		}
	}

	/**
	 * Compresses the whole tar assembled in FOutputTempStream into Stream[0], which acts as a
	 * by-reference parameter. If the start handler clears DoCompress, Stream[0] is replaced by
	 * FOutputTempStream so the caller copies the plain tar instead. Progress is bound to
	 * doCompressProgress by its name and exact argument types, so renaming that method or changing
	 * its parameters breaks the binding at run time.
	 */
	protected final void compressGZip(TElStream[] Stream)
	{
		TSBBoolean DoCompress = new TSBBoolean();
		TElGZipWriter GZipWriter = null;
		TSBBoolean.assign(false).fpcDeepCopy(DoCompress);
		doCompressionTarToGZipStart(DoCompress);
		// doCompressionTarToGZipStart presets DoCompress to true, so compression goes ahead unless
		// a handler set it to false.
		if (!TSBBoolean.not(DoCompress))
		{
			GZipWriter = new TElGZipWriter(null);
			try
			{
				Class[] argTypes = {TObject.class, long.class, long.class, TSBBoolean.class};
				GZipWriter.setOnProgress(new TSBGZipProgressEvent(this, "doCompressProgress", argTypes));
				GZipWriter.createArchive();
				GZipWriter.add(FOutputTempStream, "");
				GZipWriter.setCompressionLevel(FCompressionLevel);
				GZipWriter.compress(Stream[0]);
				GZipWriter.close();
			}
			finally
			{
				// The writer is released through the one-element array even when compress throws,
				// and the local is then reloaded from the array.
				Object[] tempVar = new Object[1];
				tempVar[0] = GZipWriter;
				SBUtils.freeAndNil(tempVar);
				GZipWriter = (TElGZipWriter)tempVar[0];
			}

			// Reached only when compression did not throw, so the finished event never fires for a
			// failed run.
			doCompressionTarToGZipFinished();
		}
		else
		{
			Stream[0] = FOutputTempStream;
		}

	}

	/**
	 * Same flow as compressGZip with the BZip2 writer; a declined start again hands back
	 * FOutputTempStream in Stream[0].
	 */
	protected final void compressBZip2(TElStream[] Stream)
	{
		TSBBoolean DoCompress = new TSBBoolean();
		TElBZip2Writer BZip2Writer = null;
		TSBBoolean.assign(false).fpcDeepCopy(DoCompress);
		doCompressionTarToBZip2Start(DoCompress);
		if (!TSBBoolean.not(DoCompress))
		{
			BZip2Writer = new TElBZip2Writer(null);
			try
			{
				BZip2Writer.createArchive();
				BZip2Writer.add(FOutputTempStream);
				Class[] argTypes = {TObject.class, long.class, long.class, TSBBoolean.class};
				BZip2Writer.setOnProgress(new TSBBzip2ProgressEvent(this, "doCompressProgress", argTypes));
				BZip2Writer.setCompressionLevel(FCompressionLevel);
				BZip2Writer.compress(Stream[0]);
				BZip2Writer.close();
			}
			finally
			{
				Object[] tempVar2 = new Object[1];
				tempVar2[0] = BZip2Writer;
				SBUtils.freeAndNil(tempVar2);
				BZip2Writer = (TElBZip2Writer)tempVar2[0];
			}

			doCompressionTarToBZip2Finished();
		}
		else
		{
			Stream[0] = FOutputTempStream;
		}

	}

	/**
	 * Sums the recorded sizes of non-directory entries as the progress total; for example, files
	 * of 100 and 300 bytes plus a directory give 400. internalBeginCompression(Entry) later
	 * corrects the total for each entry whose input stream differs from its recorded size.
	 */
	protected final long calculateTotalCompressionSize()
	{
		long result = 0;
		int i = 0;
		result = 0;
		for (i = 0; i <= (FArchiveEntries.getCount() - 1); i++)
		{
			if (!((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).getIsDirectory())
				result = result + (((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).getFileSize());
		}

		return result;
	}

	/**
	 * Sets up a single processing unit that writes entry data to FOutputTempStream.
	 * internalUpdateCompression(Entry) feeds unit 0 and internalFinishCompression(Entry) reads the
	 * written count from the last unit, which here is the same one.
	 */
	protected void createCompressionProcessingUnits(TElTarArchiveDirectoryEntry Entry)
	{
		int i = 0;
		clearProcessingUnits();
		FProcessingUnits.add(null);
		FProcessingUnits.setItem(0, new TElTarProcessingUnit());
		((TElTarProcessingUnit)FProcessingUnits.getItem(0)).setOutputStream(FOutputTempStream);
		((TElTarProcessingUnit)FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
		// Initializes every unit, which with the single unit built above means unit 0.
		for (i = 0; i <= (FProcessingUnits.getCount() - 1); i++)
		{
			((TElTarProcessingUnit)FProcessingUnits.getItem(i)).initializeProcessing();
		}

	}

	/**
	 * One-shot path used by compress: set up the run, write every pending entry, then wrap or copy
	 * the result into the destination.
	 */
	protected void internalCompress()
	{
		internalBeginCompression();
		internalUpdateCompression();
		internalFinishCompression();
	}

	/**
	 * Prepares a run. It requires license type ltZIP and checks the level only when an outer
	 * compression method (ordinal other than 0) is chosen. It allocates a fresh temp stream and
	 * resets the counters and the 10 KiB read buffer, then fixes where output begins. For an
	 * existing archive it then copies the stored entries so that they precede the new ones.
	 */
	protected final void internalBeginCompression()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		// the level is compared as unsigned and must lie in 1..9
		if (!(FCompressionMethod.fpcOrdinal() == 0))
			if (!((FCompressionLevel - -2147483648 >= -2147483647) && (FCompressionLevel - -2147483648 <= -2147483639)))
			{
				throw new EElTarError("Invalid compression level");
			}
		// A fresh temp stream per run; internalFinishCompression frees it, so nothing from an
		// earlier run leaks into this one.
		FOutputTempStream = new TElMemoryStream();
		FEntryCounter = 0;
		FOverallTotal = calculateTotalCompressionSize();
		FOverallProcessed = 0;
		byte[][] tempVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar, 0);
		tempVar[0] = FBuffer;
		// FBuffer becomes 10 KiB, matching the largest chunk internalUpdateCompression(Entry)
		// reads at once.
		SBUtils.setLength(tempVar, 10 * 1024);
		FBuffer = tempVar[0];
		// A separate destination receives the archive at its current position; an in-place rewrite
		// rewinds to 0 and overwrites the archive from its start.
		if (!FSameArchive)
			FOutputStreamBeginOffset = (FOutputStream.getPosition());
		else
		{
			FOutputStreamBeginOffset = 0;
			FOutputStream.seek(0, TSBSeekOrigin.soFromBeginning);
		}

		// copyCompressedEntries reads old data from FWorkStream and must run before
		// compressEntries appends new entries after it in the temp stream.
		if (!getNewArchive())
			copyCompressedEntries();
	}

	/**
	 * Writes every pending entry; updateCompression and endCompression call it again to pick up
	 * entries added in the meantime.
	 */
	protected final void internalUpdateCompression()
	{
		compressEntries();
	}

	/**
	 * Moves the assembled tar into FOutputStream at FOutputStreamBeginOffset. Ordinal 1 wraps it
	 * in GZip, any other nonzero ordinal wraps it in BZip2, and 0 copies it unchanged. Afterwards
	 * the destination is cut at its position after the copy, so the tail of a longer older archive
	 * is dropped.
	 */
	protected final void internalFinishCompression()
	{
		TElStream TempStream = null;
		if (!(FCompressionMethod.fpcOrdinal() == 0))
		{
			TempStream = new TElMemoryStream();
			try
			{
				// Ordinal 1 selects GZip; every other nonzero method falls through to BZip2.
				if (FCompressionMethod.fpcOrdinal() == 1)
				{
					TElStream[] tempVar2 = new TElStream[1];
					tempVar2[0] = TempStream;
					compressGZip(tempVar2);
					TempStream = tempVar2[0];
				}
				else
				{
					TElStream[] tempVar3 = new TElStream[1];
					tempVar3[0] = TempStream;
					compressBZip2(tempVar3);
					TempStream = tempVar3[0];
				}

				// TempStream may now be FOutputTempStream itself if the outer step was declined;
				// the copy length is taken from whichever stream it is.
				SBArcTar.copyStreamPart(TempStream, 0, FOutputStream, FOutputStreamBeginOffset, TempStream.getLength());
			}
			finally
			{
				Object[] tempVar4 = new Object[1];
				tempVar4[0] = TempStream;
				SBUtils.freeAndNil(tempVar4);
				TempStream = (TElStream)tempVar4[0];
			}

		}
		else
			SBArcTar.copyStreamPart(FOutputTempStream, 0, FOutputStream, FOutputStreamBeginOffset, FOutputTempStream.getLength());
		// For an in-place rewrite the uncompressed tar is also written to FWorkStream and that
		// stream is cut to length, so the local header offsets recorded in the entries match
		// FWorkStream.
		if (FSameArchive)
		{
			SBArcTar.copyStreamPart(FOutputTempStream, 0, FWorkStream, 0, FOutputTempStream.getLength());
			FWorkStream.setLength(FWorkStream.getPosition());
		}

		Object[] tempVar5 = new Object[1];
		tempVar5[0] = FOutputTempStream;
		SBUtils.freeAndNil(tempVar5);
		FOutputTempStream = (TElStream)tempVar5[0];
		// Truncation drops leftover bytes when the new archive is shorter than what the stream
		// held before.
		FOutputStream.setLength(FOutputStream.getPosition());
	}

	/**
	 * Gets the entry's input stream and takes the bytes from its current position to its end as
	 * the real file size, replacing the size recorded when the entry was added. The overall total
	 * is corrected by the difference: a total of 5000, a recorded size of 1000 and 1200 bytes
	 * available give a new total of 5200. A missing stream ends the run with an error.
	 */
	protected final void internalBeginCompression(TElTarArchiveDirectoryEntry Entry)
	{
		long Size = 0;
		TElStream[] tempVar = new TElStream[1];
		tempVar[0] = FCompressionStream;
		doCompressionStreamNeeded(Entry, tempVar);
		FCompressionStream = tempVar[0];
		if (!(FCompressionStream == null))
		{
			long _Position = FCompressionStream.getPosition();
			Size = FCompressionStream.getLength() - _Position;
			long _Size = Entry.getFileSize();
			FOverallTotal = Size + (FOverallTotal - _Size);
			Entry.setFileSize(Size);
			Entry.setCompressedSize(0);
			createCompressionProcessingUnits(Entry);
			// FProcessed counts bytes of this entry only; the loop in internalCompressEntry stops
			// once it reaches the file size.
			FProcessed = 0;
		}
		else
		{
			throw new EElTarError("No input for compression");
		}

	}

	/**
	 * Reads one chunk of at most 10 KiB, never past the file size, passes it to processing unit 0,
	 * advances FProcessed and reports progress. A handler that sets Cancel aborts the run with
	 * EElTarOperationCancelledError.
	 */
	protected final void internalUpdateCompression(TElTarArchiveDirectoryEntry Entry)
	{
		TSBBoolean Cancel = new TSBBoolean();
		int Size = 0;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		Size = 10 * 1024;
		// Subtracting 0x8000000000000000L from both sides flips the sign bits, making this signed
		// comparison unsigned; with 3000 bytes left the chunk shrinks from 10240 to 3000.
		if (Size - 0x8000000000000000L > (Entry.getFileSize() - FProcessed - 0x8000000000000000L))
			Size = (int)(Entry.getFileSize() - FProcessed);
		// read may return fewer bytes than requested, and the returned count is what gets
		// processed.
		Size = FCompressionStream.read(FBuffer, 0, Size);
		int[] tempVar3 = new int[1];
		tempVar3[0] = Size;
		((TElTarProcessingUnit)FProcessingUnits.getItem(0)).processBlock(FBuffer, 0, tempVar3);
		// processBlock can change the count through the array, and FProcessed advances by that
		// returned value.
		Size = tempVar3[0];
		FProcessed = FProcessed + (Size);
		doProgress(FProcessed, Entry.getFileSize(), Cancel);
		if (TSBBoolean.assign(Cancel))
			throw new EElTarOperationCancelledError("Synchronous operation has been cancelled");
	}

	/**
	 * Finalizes every unit and stores the last unit's written byte count as the compressed size.
	 * It then discards the units and frees the input stream only when this writer owns it. Called
	 * from a finally block, so it also runs after a cancel or a read error.
	 */
	protected void internalFinishCompression(TElTarArchiveDirectoryEntry Entry)
	{
		int i = 0;
		int Count = 0;
		Count = FProcessingUnits.getCount();
		for (i = 0; i <= (Count - 1); i++)
		{
			((TElTarProcessingUnit)FProcessingUnits.getItem(i)).finalizeProcessing();
		}

		Entry.setCompressedSize(((TElTarProcessingUnit)FProcessingUnits.getItem(Count - 1)).getWrittenData());
		clearProcessingUnits();
		if (FOwnCompressionStream)
			if (!(FCompressionStream == null))
			{
				Object[] tempVar4 = new Object[1];
				tempVar4[0] = FCompressionStream;
				SBUtils.freeAndNil(tempVar4);
				FCompressionStream = (TElStream)tempVar4[0];
			}

	}

	/**
	 * Writes one entry into FOutputTempStream: a header at the current position, recorded as its
	 * local header offset, then for a file its data and zero padding up to the next 512-byte
	 * boundary. An entry whose parent is not processed, or that the start handler declines, is
	 * marked not processed and skipped. Its size still goes into FOverallProcessed so overall
	 * progress can reach the total.
	 */
	protected void internalCompressEntry(TElTarArchiveDirectoryEntry Entry)
	{
		TSBBoolean DoCompress = new TSBBoolean();
		byte[] Buffer = new byte[0];
		long Size = 0;

		// An entry already marked not to process returns without writing anything or touching
		// progress.
		if (!Entry.getProcess())
			return;
		TSBBoolean.assign(false).fpcDeepCopy(DoCompress);
		// Exclusion propagates downward: this entry is marked not processed, so its own children
		// take this same branch.
		if (!(Entry.getParent() == null) && !Entry.getParent().getProcess())
		{
			Entry.setProcess(false);
			if (!Entry.getIsDirectory())
				FOverallProcessed = FOverallProcessed + (Entry.getFileSize());
			return;
		}

		if (!Entry.getIsDirectory())
		{
			doCompressionStart(Entry, DoCompress);
			if (!TSBBoolean.not(DoCompress))
			{
				internalBeginCompression(Entry);
				Entry.setLocalHeaderOffset(FOutputTempStream.getPosition());
				// A false result from saveHeaderToStream ends the run with a fatal error.
				if (!Entry.saveHeaderToStream(FOutputTempStream))
					throw new EElTarFatalError("Error write to stream");
				try
				{
					// The same unsigned comparison as in internalUpdateCompression(Entry); the
					// loop runs while fewer bytes have been processed than the file size set by
					// internalBeginCompression(Entry).
					while (Entry.getFileSize() - 0x8000000000000000L > (FProcessed - 0x8000000000000000L))
					{
						internalUpdateCompression(Entry);
					}
				}
				finally
				{
					// The finally block ensures the units are finalized and an owned input stream
					// is freed even when a chunk is cancelled or fails.
					internalFinishCompression(Entry);
				}

				// pad the entry data up to the next 512-byte block
				Size = Entry.getFileSize();
				// Example: a 1000-byte file gives (1511 >>> 9) << 9 = 1024, so 24 zero bytes
				// follow; a 512-byte or empty file needs no padding.
				Size = ((Entry.getFileSize() + 512 - 1) >>> 9 << 9) - Size;
				byte[][] tempVar6 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar6, 0);
				tempVar6[0] = Buffer;
				SBUtils.setLength(tempVar6, ((int)Size));
				Buffer = tempVar6[0];
				system.fillchar(Buffer, ((int)Size), (byte)0);
				FOutputTempStream.write(Buffer, 0, ((int)Size));
				Size = Entry.getFileSize();
				FOverallProcessed = FOverallProcessed + (Size);
				// When rewriting in place, the flag lets later updates and copies treat the entry
				// as stored, so its in-memory input copy can be freed.
				if (FSameArchive)
				{
					Entry.FAlreadyCompressed = true;
					if (Entry.FInputStream != null)
					{
						Object[] tempVar8 = new Object[1];
						tempVar8[0] = Entry.FInputStream;
						SBUtils.freeAndNil(tempVar8);
						Entry.FInputStream = (TElStream)tempVar8[0];
					}

				}

				doCompressionFinished(Entry);
			}
			else
			{
				Entry.setProcess(false);
				Size = Entry.getFileSize();
				FOverallProcessed = FOverallProcessed + (Size);
			}

		}
		else
		{
			// Only directories with a non-empty name get a header; they are written with both
			// sizes set to 0 and no data.
			if ((Entry.getFileName() == null ? 0 : Entry.getFileName().length()) > 0)
			{
				doCompressionStart(Entry, DoCompress);
				if (!TSBBoolean.not(DoCompress))
				{
					Entry.setCompressedSize(0);
					Entry.setFileSize(0);
					Entry.setLocalHeaderOffset(FOutputTempStream.getPosition());
					if (!Entry.saveHeaderToStream(FOutputTempStream))
						throw new EElTarFatalError("Error write to stream");

					if (FSameArchive)
						Entry.FAlreadyCompressed = true;

					doCompressionFinished(Entry);
				}
				else
					Entry.setProcess(false);
			}
		}

	}

	/**
	 * Calls internalCompressEntry for each entry not flagged FAlreadyCompressed. During a run,
	 * StartIndex walks back from the end while the preceding entry is unflagged, so flags T, T, F,
	 * F give StartIndex 2. The loop then starts right after the last flagged entry.
	 */
	protected final void compressEntries()
	{
		int i = 0;
		int StartIndex = 0;
		if (FCompressing)
		{
			StartIndex = FArchiveEntries.getCount();
			while ((StartIndex > 0) && !((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(StartIndex - 1))).FAlreadyCompressed)
				StartIndex--;
		}
		else
			StartIndex = 0;
		i = StartIndex;
		while (i <= (FArchiveEntries.getCount() - 1))
		{
			if (!((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).FAlreadyCompressed)
				internalCompressEntry(((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))));

			i++;
		}

	}

	/**
	 * Reorders FArchiveEntries so that flagged entries, sorted by the comparer, come before the
	 * unflagged ones in their original order. Then, for each flagged and processed entry the start
	 * handler accepts, it copies its header and padded data from FWorkStream to the temp stream
	 * and updates its local header offset. Declined entries are marked not processed and counted
	 * as done.
	 */
	protected final void copyCompressedEntries()
	{
		TSBBoolean Cancel = new TSBBoolean();
		TSBBoolean DoCompress = new TSBBoolean();
		int i = 0;
		TElTarArchiveDirectoryEntry Entry = null;
		long Size = 0, OldOffset = 0, NewOffset = 0;
		ArrayList NewEntries = null, OldEntries = null;
		TElTarArchiveDirectoryEntryComparer Comparer = null;

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		TSBBoolean.assign(false).fpcDeepCopy(DoCompress);
		NewEntries = null;
		OldEntries = null;
		Size = 0;
		OldOffset = 0;
		NewOffset = 0;
		NewEntries = new ArrayList();
		OldEntries = new ArrayList();
		try
		{
			for (i = 0; i <= (FArchiveEntries.getCount() - 1); i++)
			{
				if (!((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).FAlreadyCompressed)
					NewEntries.add(FArchiveEntries.getItem(i));
				else
					OldEntries.add(FArchiveEntries.getItem(i));
			}

			Comparer = null;
			try
			{
				Comparer = new TElTarArchiveDirectoryEntryComparer();
				// The comparer's order decides the order in which the stored entries appear in the
				// rewritten archive.
				Collections.sort(OldEntries, Comparer);
			}
			finally
			{
				Object[] tempVar = new Object[1];
				tempVar[0] = Comparer;
				SBUtils.freeAndNil(tempVar);
				Comparer = (TElTarArchiveDirectoryEntryComparer)tempVar[0];
			}

			// Only the order changes; the same entry objects go back into the list.
			FArchiveEntries.clear();
			for (i = 0; i <= (OldEntries.getCount() - 1); i++)
				FArchiveEntries.add(OldEntries.getItem(i));

			for (i = 0; i <= (NewEntries.getCount() - 1); i++)
				FArchiveEntries.add(NewEntries.getItem(i));

		}
		finally
		{
			Object[] tempVar2 = new Object[1];
			tempVar2[0] = NewEntries;
			SBUtils.freeAndNil(tempVar2);
			NewEntries = (ArrayList)tempVar2[0];
			Object[] tempVar4 = new Object[1];
			tempVar4[0] = OldEntries;
			SBUtils.freeAndNil(tempVar4);
			OldEntries = (ArrayList)tempVar4[0];
		}

		for (i = 0; i <= (FArchiveEntries.getCount() - 1); i++)
		{
			if (((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).FAlreadyCompressed)
			{
				Entry = ((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i)));
				if (Entry.getProcess())
				{
					doCompressionStart(Entry, DoCompress);
					if (!TSBBoolean.not(DoCompress))
					{
						// The old offset locates the entry in FWorkStream; the new one is where
						// the copy starts in the temp stream.
						OldOffset = Entry.getLocalHeaderOffset();
						NewOffset = FOutputTempStream.getPosition();
						FWorkStream.seek(OldOffset, TSBSeekOrigin.soFromBeginning);
						// header block plus the data rounded up to 512-byte blocks
						Size = ((Entry.getFileSize() + 512 - 1) >>> 9 << 9) + 512;
						// Example: a 1000-byte file copies 1024 + 512 = 1536 bytes; a directory of
						// size 0 copies only its 512-byte header.
						SBArcTar.copyStreamPart(FWorkStream, OldOffset, FOutputTempStream, NewOffset, Size);
						if (!Entry.getIsDirectory())
						{
							// Progress for a copied entry is reported as complete in one step,
							// since its data is not reprocessed.
							doProgress(Entry.getFileSize(), Entry.getFileSize(), Cancel);
							if (TSBBoolean.assign(Cancel))
								throw new EElTarOperationCancelledError("Synchronous operation has been cancelled");

							FOverallProcessed = FOverallProcessed + (Entry.getFileSize());
						}

						// The offset is updated after the copy so that later reads use the entry's
						// position in the new layout.
						Entry.setLocalHeaderOffset(NewOffset);
						doCompressionFinished(Entry);
					}
					else
					{
						Entry.setProcess(false);
						Size = Entry.getFileSize();
						FOverallProcessed = FOverallProcessed + (Size);
					}

				}

			}

		}

	}

	/**
	 * The entry's own input stream takes precedence and is rewound to 0; otherwise the
	 * stream-needed handler is asked. When neither supplies one, Stream[0] stays null and
	 * internalBeginCompression(Entry) turns that into an error. Both branches clear
	 * FOwnCompressionStream.
	 */
	protected final void doCompressionStreamNeeded(TElTarArchiveDirectoryEntry Entry, TElStream[] Stream)
	{
		int errcode = 0;
		TElCustomFileSystemAdapter FSAdapter = null;
		TElVFSOutputFileStream OutFS = null;

		FSAdapter = currentFSAdapter();
		Stream[0] = null;
		if (Entry.getInputStream() == null)
		{
			if (FOnCompressionStreamNeeded.method.code != null)
			{
				FOwnCompressionStream = false;
				Stream[0] = FOnCompressionStreamNeeded.invoke(this, Entry);
			}

		}
		else
		{
			FOwnCompressionStream = false;
			Stream[0] = Entry.getInputStream();
			Stream[0].setPosition(0);
		}

	}

	protected final void doCompressionStart(TElTarArchiveDirectoryEntry Entry, TSBBoolean DoCompress)
	{
		// DoCompress is preset to true, so every entry is written unless a handler sets it to
		// false.
		TSBBoolean.assign(true).fpcDeepCopy(DoCompress);
		if (FOnCompressionStart.method.code != null)
			FOnCompressionStart.invoke(this, Entry, DoCompress);
	}

	protected final void doCompressionFinished(TElTarArchiveDirectoryEntry Entry)
	{
		if (FOnCompressionFinished.method.code != null)
			FOnCompressionFinished.invoke(this, Entry);
	}

	protected final void doCompressionTarToGZipStart(TSBBoolean DoCompress)
	{
		// Preset to true, so the GZip step runs unless a handler declines it.
		TSBBoolean.assign(true).fpcDeepCopy(DoCompress);
		if (FOnCompressionTarToGZipStart.method.code != null)
			FOnCompressionTarToGZipStart.invoke(this, DoCompress);
	}

	protected final void doCompressionTarToGZipFinished()
	{
		if (FOnCompressionTarToGZipFinished.method.code != null)
			FOnCompressionTarToGZipFinished.invoke(this);
	}

	protected final void doCompressionTarToBZip2Start(TSBBoolean DoCompress)
	{
		// Preset to true, so the BZip2 step runs unless a handler declines it.
		TSBBoolean.assign(true).fpcDeepCopy(DoCompress);
		if (FOnCompressionTarToBZip2Start.method.code != null)
			FOnCompressionTarToBZip2Start.invoke(this, DoCompress);
	}

	protected final void doCompressionTarToBZip2Finished()
	{
		if (FOnCompressionTarToBZip2Finished.method.code != null)
			FOnCompressionTarToBZip2Finished.invoke(this);
	}

	@Override
	protected void doEntryAdded(TElTarArchiveDirectoryEntry Entry)
	{
		super.doEntryAdded(Entry);
	}

	@Override
	protected void doEntryRemoved(TElTarArchiveDirectoryEntry Entry)
	{
		super.doEntryRemoved(Entry);
	}

	/**
	 * Defaults: level 6, UID and GID 0 (no override in add), replace mode armNever, and empty
	 * event slots, so each do... method does nothing until a handler is set.
	 */
	public TElTarWriter(TSBBaseObject AOwner)
	{
		super(AOwner);
		FOnCompressionStreamNeeded = new TSBTarCompressionStreamNeededEvent();
		FOnCompressionStart = new TSBTarCompressionStartEvent();
		FOnCompressionFinished = new TSBTarCompressionFinishedEvent();
		FOnCompressionTarToGZipStart = new TSBTarCompressionTarToGZipStartEvent();
		FOnCompressionTarToGZipFinished = new TSBTarCompressionTarToGZipFinishedEvent();
		FOnCompressionTarToBZip2Start = new TSBTarCompressionTarToBZip2StartEvent();
		FOnCompressionTarToBZip2Finished = new TSBTarCompressionTarToBZip2FinishedEvent();
		FNewArchive = false;
		FCompressing = false;
		FOutputStream = null;
		FOutputTempStream = null;
		FOwnOutputStream = false;
		FCompressionStream = null;
		FOwnCompressionStream = false;
		(new TSBTarCompressionStreamNeededEvent()).fpcDeepCopy(FOnCompressionStreamNeeded);
		(new TSBTarCompressionStartEvent()).fpcDeepCopy(FOnCompressionStart);
		(new TSBTarCompressionFinishedEvent()).fpcDeepCopy(FOnCompressionFinished);
		(new TSBTarCompressionTarToGZipStartEvent()).fpcDeepCopy(FOnCompressionTarToGZipStart);
		(new TSBTarCompressionTarToGZipFinishedEvent()).fpcDeepCopy(FOnCompressionTarToGZipFinished);
		(new TSBTarCompressionTarToBZip2StartEvent()).fpcDeepCopy(FOnCompressionTarToBZip2Start);
		(new TSBTarCompressionTarToBZip2FinishedEvent()).fpcDeepCopy(FOnCompressionTarToBZip2Finished);
		FEntryCounter = 0;
		FReplaceMode = TSBArcReplaceMode.armNever;
		FTarUID = 0;
		FTarGID = 0;
		FCompressionLevel = 6;
	}

	/**
	 * Same defaults as the owner constructor, with no owner.
	 */
	public TElTarWriter()
	{
		super(null);
		FOnCompressionStreamNeeded = new TSBTarCompressionStreamNeededEvent();
		FOnCompressionStart = new TSBTarCompressionStartEvent();
		FOnCompressionFinished = new TSBTarCompressionFinishedEvent();
		FOnCompressionTarToGZipStart = new TSBTarCompressionTarToGZipStartEvent();
		FOnCompressionTarToGZipFinished = new TSBTarCompressionTarToGZipFinishedEvent();
		FOnCompressionTarToBZip2Start = new TSBTarCompressionTarToBZip2StartEvent();
		FOnCompressionTarToBZip2Finished = new TSBTarCompressionTarToBZip2FinishedEvent();
		FNewArchive = false;
		FCompressing = false;
		FOutputStream = null;
		FOutputTempStream = null;
		FOwnOutputStream = false;
		FCompressionStream = null;
		FOwnCompressionStream = false;
		(new TSBTarCompressionStreamNeededEvent()).fpcDeepCopy(FOnCompressionStreamNeeded);
		(new TSBTarCompressionStartEvent()).fpcDeepCopy(FOnCompressionStart);
		(new TSBTarCompressionFinishedEvent()).fpcDeepCopy(FOnCompressionFinished);
		(new TSBTarCompressionTarToGZipStartEvent()).fpcDeepCopy(FOnCompressionTarToGZipStart);
		(new TSBTarCompressionTarToGZipFinishedEvent()).fpcDeepCopy(FOnCompressionTarToGZipFinished);
		(new TSBTarCompressionTarToBZip2StartEvent()).fpcDeepCopy(FOnCompressionTarToBZip2Start);
		(new TSBTarCompressionTarToBZip2FinishedEvent()).fpcDeepCopy(FOnCompressionTarToBZip2Finished);
		FEntryCounter = 0;
		FReplaceMode = TSBArcReplaceMode.armNever;
		FTarUID = 0;
		FTarGID = 0;
		FCompressionLevel = 6;
	}

	/**
	 * Finishes a running compression so pending entries reach the destination, drops the stream
	 * references without freeing them here, then releases the base object.
	 */
	@Override
	public void Destroy()
	{
		if (FCompressing)
			endCompression();

		FOutputStream = null;
		FOutputTempStream = null;
		FCompressionStream = null;
		super.Destroy();
	}

	/**
	 * Starts an empty new archive: ends any active run, clears the tree and entry list, marks the
	 * archive opened and new, and forgets the output streams. A new archive must then be written
	 * to an explicit destination, since the in-place path rejects it.
	 */
	public void createArchive()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (!((SBUtils.getVersion() == 0) && (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),
			SBUtils.getCompanyName()) == 0)))
			SBArcBase.tickCounter();

		if (FCompressing)
			endCompression();
		FNewArchive = true;
		FOpened = true;
		getDirectory().clear();
		FArchiveEntries.clear();
		FOwnOutputStream = false;
		FOutputStream = null;
		FOutputTempStream = null;
	}

	/**
	 * Adds a file or directory from the current file system adapter under Parent and returns its
	 * entry, an existing entry, or null as the rules below decide. A directory brings its contents
	 * recursively, and a file's bytes are copied into a memory stream as the entry's input. A
	 * masked Path puts its name part in FFileMask and its directory part in FDirectoryMask, which
	 * the recursive calls share. The matching contents then go straight into Parent, and that call
	 * clears both masks when it ends.
	 */
	public final TElTarArchiveDirectoryEntry add(TElTarArchiveDirectoryEntry Parent, String Path, int Mode, TElUStarTarHeader USTAR)
	{
		TElTarArchiveDirectoryEntry result;
		TSBInteger UAction = new TSBInteger();
		String NormPath = "";
		String FileName = "";
		boolean AddDirContents;
		boolean SomethingAdded;
		int ErrCode, i;
		TElVFSEntryInformation EntryInfo;
		TElVFSEntryInformationList EntryInfoList;
		TElCustomFileSystemAdapter FSAdapter;
		TElStream TempStream;
		TElVFSOutputFileStream OutFS;

		ErrCode = 0;
		TempStream = null;
		FSAdapter = null;
		EntryInfoList = null;
		EntryInfo = null;
		OutFS = null;

		try
		{
			FSAdapter = currentFSAdapter();
			result = null;
			AddDirContents = false;
			// Parent must be a non-null directory entry; anything else ends the call before the
			// file system is touched.
			if (!Parent.getIsDirectory())
				throw new EElTarFatalError("Parent is not a directory");

			if (!SBStrUtils.isFileMask(Path))
				NormPath = SBStrUtils.zipPathTrim(Path);
			else
			{
				FFileMask = SBStrUtils.sbExtractFileName(Path);
				FDirectoryMask = SBStrUtils.sbExtractFilePath(Path);
				NormPath = SBStrUtils.extractPathFromMask(Path);
				// A mask with no directory part, such as a bare name pattern, is resolved against
				// the current directory ".".
				if ((NormPath == null ? 0 : NormPath.length()) == 0)
					NormPath = ".";

				AddDirContents = true;
			}

			try
			{
				// directory
				if (FSAdapter.directoryExists(NormPath))
				{
					if (!AddDirContents)
					{
						// The directory itself is added only when no directory mask is set or its
						// path matches it; otherwise the call returns the still-null result.
						if (!((FDirectoryMask == null ? 0 : FDirectoryMask.length()) > 0) || FSAdapter.nameMatchesMask(NormPath, FDirectoryMask))
						{
							FileName = SBStrUtils.pathLastComponent(NormPath);
							result = Parent.entryWithName(FileName);
							if (result != null)
							{
								// When an entry with the same name exists, ordinal 0 replaces it
								// and ordinal 1 keeps and returns it. Ordinal 2 replaces it only
								// if its modify time is earlier than the one on disk. Any other
								// value asks through doUserActionNeeded with TAR_ACTION_IGNORE
								// preset.
								switch (FReplaceMode.fpcOrdinal())
								{
								case 0:
									Parent.removeEntry(result);
									break;
								case 1:
									return result;
								case 2:
								{
									EntryInfo = new TElVFSEntryInformation();
									try
									{
										if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0)
											throw new EElTarError("Invalid path");

										if (!(result.getAttributes().getModifyTime().compareTo(EntryInfo.getDateModified()) < 0))
										{
											return result;
										}
										Parent.removeEntry(result);
									}
									finally
									{
										Object[] tempVar3 = new Object[1];
										tempVar3[0] = EntryInfo;
										SBUtils.freeAndNil(tempVar3);
										EntryInfo = (TElVFSEntryInformation)tempVar3[0];
									}
									break;
								}
								default:
									TSBInteger.assign(SBArcTar.TAR_ACTION_IGNORE).fpcDeepCopy(UAction);
									// IGNORE returns the existing entry, RETRY removes it and adds
									// a new one, and ABORT or any other answer throws.
									doUserActionNeeded(SBArcTar.TAR_EVENT_FILE_ALREADY_ADDED, "File is already in archive", result, UAction);
									if (TSBInteger.equal(UAction, SBArcTar.TAR_ACTION_ABORT))
										throw new EElTarFatalError("File is already in archive");
									else
										if (TSBInteger.equal(UAction, SBArcTar.TAR_ACTION_IGNORE))
											return result;
										else
											if (TSBInteger.equal(UAction, SBArcTar.TAR_ACTION_RETRY))
												Parent.removeEntry(result);
											else
												throw new EElTarFatalError("Invalid action requested");
									break;
								}
							}

							EntryInfo = new TElVFSEntryInformation();
							try
							{
								if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0)
									throw new EElTarError("Invalid path");

								result = Parent.addNewEntry(SBStrUtils.pathLastComponent(NormPath));
								result.setIsDirectory(true);
								// IDs are set only when nonzero, so a 0 keeps whatever addNewEntry
								// gave the entry.
								if (FTarUID != 0)
									result.getAttributes().setUID(FTarUID);

								if (FTarGID != 0)
									result.getAttributes().setGID(FTarGID);

								result.getAttributes().setMode(Mode);
								result.getAttributes().setModifyTime(EntryInfo.getDateModified());
								if (!(USTAR == null))
								{
									result.getAttributes().setUName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getUName()))));
									result.getAttributes().setGName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getGName()))));
									result.getAttributes().setDevMajor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMajor()))));
									result.getAttributes().setDevMinor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMinor()))));
									result.getAttributes().setPrefix(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getPrefix()))));
								}

							}
							finally
							{
								Object[] tempVar6 = new Object[1];
								tempVar6[0] = EntryInfo;
								SBUtils.freeAndNil(tempVar6);
								EntryInfo = (TElVFSEntryInformation)tempVar6[0];
							}

						}
						else
							return result;

					}
					else
						result = Parent;

					EntryInfoList = new TElVFSEntryInformationList();
					SomethingAdded = false;
					// Every name is listed with "*", and the file mask is applied item by item
					// below.
					if (FSAdapter.enumDirectoryEntries(NormPath, "*", false, EntryInfoList) != 0)
						throw new EElTarError("Invalid path");

					try
					{
						for (i = 0; i <= (EntryInfoList.getCount() - 1); i++)
						{
							// When a file mask is set, items of file type ordinal 1 must match it,
							// while items of any other type always go on to the recursive add.
							if (!((FFileMask == null ? 0 : FFileMask.length()) > 0) || !(EntryInfoList.getItem(i).getFileType().fpcOrdinal() == 1) || FSAdapter.nameMatchesMask(EntryInfoList.getItem(i).getName(), FFileMask))
							{
								// Each child path goes through the same rules, including the
								// replace mode and both masks.
								if (add(result, SBStrUtils.pathConcatenate(NormPath, EntryInfoList.getItem(i).getName()), Mode, USTAR) != null)
									SomethingAdded = true;
							}

						}

					}
					finally
					{
						Object[] tempVar11 = new Object[1];
						tempVar11[0] = EntryInfoList;
						SBUtils.freeAndNil(tempVar11);
						EntryInfoList = (TElVFSEntryInformationList)tempVar11[0];
					}

					// With a file mask, a directory in which nothing matched is removed again and
					// null is returned, so such directories leave no empty entry behind.
					if ((FFileMask == null ? 0 : FFileMask.length()) > 0)
						if (!SomethingAdded)
						{
							Parent.removeEntry(result);
							result = null;
						}

				}
				else
					if (!FSAdapter.fileExists(NormPath))
						throw new EElTarError("Invalid path");
					else
						if (!((FFileMask == null ? 0 : FFileMask.length()) > 0) || FSAdapter.nameMatchesMask(NormPath, FFileMask))
						{
							if (!((FDirectoryMask == null ? 0 : FDirectoryMask.length()) > 0) || FSAdapter.nameMatchesMask(SBStrUtils.sbExtractFilePath(NormPath), FDirectoryMask))
							{
								FileName = SBStrUtils.pathLastComponent(NormPath);
								result = Parent.entryWithName(FileName);
								if (result != null)
								{
									switch (FReplaceMode.fpcOrdinal())
									{
									case 0:
										Parent.removeEntry(result);
										break;
									case 1:
										return result;
									case 2:
									{
										EntryInfo = new TElVFSEntryInformation();
										try
										{
											if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0)
												throw new EElTarError("Invalid path");

											if (!(result.getAttributes().getModifyTime().compareTo(EntryInfo.getDateModified()) < 0))
											{
												return result;
											}
											Parent.removeEntry(result);
										}
										finally
										{
											Object[] tempVar14 = new Object[1];
											tempVar14[0] = EntryInfo;
											SBUtils.freeAndNil(tempVar14);
											EntryInfo = (TElVFSEntryInformation)tempVar14[0];
										}
										break;
									}
									default:
										TSBInteger.assign(SBArcTar.TAR_ACTION_IGNORE).fpcDeepCopy(UAction);
										doUserActionNeeded(SBArcTar.TAR_EVENT_FILE_ALREADY_ADDED, "File is already in archive", result, UAction);
										if (TSBInteger.equal(UAction, SBArcTar.TAR_ACTION_ABORT))
											throw new EElTarFatalError("File is already in archive");
										else
											if (TSBInteger.equal(UAction, SBArcTar.TAR_ACTION_IGNORE))
												return result;
											else
												if (TSBInteger.equal(UAction, SBArcTar.TAR_ACTION_RETRY))
													Parent.removeEntry(result);
												else
													throw new EElTarFatalError("Invalid action requested");
										break;
									}
								}

								EntryInfo = new TElVFSEntryInformation();
								try
								{
									if (FSAdapter.getEntryInformation(NormPath, EntryInfo) != 0)
										throw new EElTarError("Invalid path");

									result = Parent.addNewEntry(FileName);
									result.setIsDirectory(false);
									if (FTarUID != 0)
										result.getAttributes().setUID(FTarUID);

									if (FTarGID != 0)
										result.getAttributes().setGID(FTarGID);

									result.getAttributes().setMode(Mode);
									result.getAttributes().setModifyTime(EntryInfo.getDateModified());
									// The size recorded here is replaced by the input stream's
									// length when internalBeginCompression(Entry) runs.
									result.setFileSize(EntryInfo.getSize());
									if (!(USTAR == null))
									{
										result.getAttributes().setHasUStar(true);
										result.getAttributes().setUName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getUName()))));
										result.getAttributes().setGName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getGName()))));
										result.getAttributes().setDevMajor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMajor()))));
										result.getAttributes().setDevMinor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMinor()))));
										result.getAttributes().setPrefix(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getPrefix()))));
									}

								}
								finally
								{
									Object[] tempVar16 = new Object[1];
									tempVar16[0] = EntryInfo;
									SBUtils.freeAndNil(tempVar16);
									EntryInfo = (TElVFSEntryInformation)tempVar16[0];
								}

								OutFS = new TElVFSOutputFileStream();
								try
								{
									// The file is opened with mode 1 and share mode ssmDenyWrite;
									// a nonzero error code raises the adapter error for that path.
									ErrCode = FSAdapter.getFileStream(NormPath, 1, TSBFileShareMode.ssmDenyWrite, OutFS);
									if (ErrCode != 0)
										SBCustomFSAdapter.raiseVFSAdapterError(ErrCode, NormPath);
									result.setInputStream(new TElMemoryStream());
									// The whole file is copied into memory now, so later changes
									// on disk are not picked up, and memory use grows with the
									// file size.
									SBStreams.copyStream(OutFS.Stream, result.getInputStream(), 0, OutFS.Stream.getLength(), true);
									result.getInputStream().setPosition(0);
								}
								finally
								{
									Object[] tempVar17 = new Object[1];
									tempVar17[0] = OutFS;
									SBUtils.freeAndNil(tempVar17);
									OutFS = (TElVFSOutputFileStream)tempVar17[0];
								}

							}

						}

			}
			finally
			{
				// The masks are cleared only by the call whose own Path was a mask, so the
				// recursive calls still see them.
				if (SBStrUtils.isFileMask(Path))
				{
					FFileMask = "";
					FDirectoryMask = "";
				}

			}

		}
		finally
		{
			NormPath = "";
			FileName = "";
		}

		return result;
	}

	/**
	 * Adds under the root directory with the same rules.
	 */
	public final TElTarArchiveDirectoryEntry add(String Path, int Mode, TElUStarTarHeader USTAR)
	{
		TElTarArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Path, Mode, USTAR);
		return result;
	}

	/**
	 * Copies the whole of Stream, from offset 0 to its length, into a new memory stream, so the
	 * caller keeps ownership of Stream and can change it afterwards. An empty FileName becomes
	 * "entry" followed by Parent's entry count read after addNewEntry, so a count of 3 gives
	 * "entry3".
	 */
	public final TElTarArchiveDirectoryEntry add(TElTarArchiveDirectoryEntry Parent, TElStream Stream, String FileName, int Mode, TElUStarTarHeader USTAR)
	{
		TElTarArchiveDirectoryEntry result = null;
		result = Parent.addNewEntry("entry");
		if (!SBStrUtils.stringIsEmpty(FileName))
			result.setFileName(FileName);
		else
		{
			String[] tempVar = new String[1];
			system.fpc_initialize_array_unicodestring(tempVar, 0);
			system.fpc_unicodestr_concat(tempVar, "entry", SBStrUtils.intToStr(Parent.getEntriesCount()));
			result.setFileName(tempVar[0]);
		}

		result.setIsDirectory(false);
		if (FTarUID != 0)
			result.getAttributes().setUID(FTarUID);

		if (FTarGID != 0)
			result.getAttributes().setGID(FTarGID);

		result.getAttributes().setMode(Mode);
		// The modify time is the current time, since a stream carries none.
		result.getAttributes().setModifyTime(new Date());
		result.setFileSize(Stream.getLength());
		if (!(USTAR == null))
		{
			result.getAttributes().setHasUStar(true);
			result.getAttributes().setUName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getUName()))));
			result.getAttributes().setGName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getGName()))));
			result.getAttributes().setDevMajor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMajor()))));
			result.getAttributes().setDevMinor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMinor()))));
			result.getAttributes().setPrefix(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getPrefix()))));
		}

		// This copy becomes the entry's input, which doCompressionStreamNeeded rewinds before use.
		result.setInputStream(new TElMemoryStream());
		SBStreams.copyStream(Stream, result.getInputStream(), 0, Stream.getLength(), true);
		result.getInputStream().setPosition(0);
		return result;
	}

	/**
	 * Name is generated as "entry" plus the entry count.
	 */
	public final TElTarArchiveDirectoryEntry add(TElTarArchiveDirectoryEntry Parent, TElStream Stream, int Mode, TElUStarTarHeader USTAR)
	{
		TElTarArchiveDirectoryEntry result = null;
		result = add(Parent, Stream, "", Mode, USTAR);
		return result;
	}

	/**
	 * Root directory with a generated name.
	 */
	public final TElTarArchiveDirectoryEntry add(TElStream Stream, int Mode, TElUStarTarHeader USTAR)
	{
		TElTarArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Stream, "", Mode, USTAR);
		return result;
	}

	public final TElTarArchiveDirectoryEntry add(TElStream Stream, String FileName, int Mode, TElUStarTarHeader USTAR)
	{
		TElTarArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Stream, FileName, Mode, USTAR);
		return result;
	}

	/**
	 * Count bytes starting at StartIndex are cloned, so later changes to Buf do not affect the
	 * entry, and the file size is the length of that copy. The naming rule matches the stream
	 * overload.
	 */
	public final TElTarArchiveDirectoryEntry add(TElTarArchiveDirectoryEntry Parent, byte[] Buf, int StartIndex, int Count, String FileName, int Mode, TElUStarTarHeader USTAR)
	{
		byte[] FmtBuf = new byte[0];
		TElTarArchiveDirectoryEntry result = null;
		FmtBuf = SBUtils.cloneArray(Buf, StartIndex, Count);
		result = Parent.addNewEntry("entry");
		if (!SBStrUtils.stringIsEmpty(FileName))
			result.setFileName(FileName);
		else
		{
			String[] tempVar3 = new String[1];
			system.fpc_initialize_array_unicodestring(tempVar3, 0);
			system.fpc_unicodestr_concat(tempVar3, "entry", SBStrUtils.intToStr(Parent.getEntriesCount()));
			result.setFileName(tempVar3[0]);
		}

		result.setIsDirectory(false);
		if (FTarUID != 0)
			result.getAttributes().setUID(FTarUID);

		if (FTarGID != 0)
			result.getAttributes().setGID(FTarGID);

		result.getAttributes().setMode(Mode);
		result.getAttributes().setModifyTime(new Date());
		result.setFileSize((FmtBuf == null ? 0 : FmtBuf.length));
		if (!(USTAR == null))
		{
			result.getAttributes().setHasUStar(true);
			result.getAttributes().setUName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getUName()))));
			result.getAttributes().setGName(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getGName()))));
			result.getAttributes().setDevMajor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMajor()))));
			result.getAttributes().setDevMinor(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getDevMinor()))));
			result.getAttributes().setPrefix(SBStrUtils.stringTrim(SBUtils.stringOfBytes(SBTarUtils.truncArray(USTAR.getPrefix()))));
		}

		result.setInputStream(new TElMemoryStream());
		result.getInputStream().setPosition(0);
		result.getInputStream().write(FmtBuf, 0, (FmtBuf == null ? 0 : FmtBuf.length));
		result.getInputStream().setPosition(0);
		return result;
	}

	/**
	 * Adds the buffer slice under the root directory.
	 */
	public final TElTarArchiveDirectoryEntry add(byte[] Buf, int StartIndex, int Count, String FileName, int Mode, TElUStarTarHeader USTAR)
	{
		TElTarArchiveDirectoryEntry result = null;
		result = add(getDirectory(), Buf, StartIndex, Count, FileName, Mode, USTAR);
		return result;
	}

	/**
	 * Uses the mask "*.*" for the directory listing.
	 */
	public final void addDirContents(TElTarArchiveDirectoryEntry Parent, String Path, int Mode, TElUStarTarHeader USTAR)
	{
		addDirContents(Parent, Path, "*.*", Mode, USTAR);
	}

	public final void addDirContents(String Path, int Mode, TElUStarTarHeader USTAR)
	{
		addDirContents(getDirectory(), Path, "*.*", Mode, USTAR);
	}

	/**
	 * Adds each item that the adapter lists for Mask through add, so the replace rules and
	 * subdirectory recursion apply. Items go under Parent, or the root when Parent is null. Throws
	 * when the path is not an existing directory or the listing fails.
	 */
	public final void addDirContents(TElTarArchiveDirectoryEntry Parent, String Path, String Mask, int Mode, TElUStarTarHeader USTAR)
	{
		String NormPath = "";
		int i;
		TElVFSEntryInformationList Entries;
		TElCustomFileSystemAdapter FSAdapter;
		FSAdapter = currentFSAdapter();
		NormPath = SBStrUtils.zipPathTrim(Path);
		try
		{
			if (!FSAdapter.directoryExists(NormPath))
				throw new EElTarError("Invalid path");

			if (Parent == null)
			{
				Parent = getDirectory();
			}

			Entries = new TElVFSEntryInformationList();
			if (FSAdapter.enumDirectoryEntries(NormPath, Mask, false, Entries) != 0)
				throw new EElTarError("Invalid path");

			try
			{
				for (i = 0; i <= (Entries.getCount() - 1); i++)
					add(Parent, SBStrUtils.pathConcatenate(NormPath, Entries.getItem(i).getFullName()), Mode, USTAR);

			}
			finally
			{
				Object[] tempVar3 = new Object[1];
				tempVar3[0] = Entries;
				SBUtils.freeAndNil(tempVar3);
				Entries = (TElVFSEntryInformationList)tempVar3[0];
			}

		}
		finally
		{
			NormPath = "";
		}

	}

	public final void addDirContents(String Path, String Mask, int Mode, TElUStarTarHeader USTAR)
	{
		addDirContents(getDirectory(), Path, Mask, Mode, USTAR);
	}

	/**
	 * Creates the path under the root directory.
	 */
	public final TElTarArchiveDirectoryEntry makeDir(String Path)
	{
		TElTarArchiveDirectoryEntry result = null;
		result = makeDir(getDirectory(), Path);
		return result;
	}

	/**
	 * Appends a backslash to the trimmed path before handing it to Parent.addEntry; a null Parent
	 * means the root.
	 */
	public final TElTarArchiveDirectoryEntry makeDir(TElTarArchiveDirectoryEntry Parent, String Path)
	{
		TElTarArchiveDirectoryEntry result = null;
		if (Parent == null)
		{
			Parent = getDirectory();
		}

		String[] tempVar = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar, 0);
		system.fpc_unicodestr_concat(tempVar, SBStrUtils.zipPathTrim(Path), "\\");
		result = Parent.addEntry(tempVar[0]);
		return result;
	}

	/**
	 * Removes every entry whose path matches Mask, case-sensitive per FCaseSensitiveFilenames. The
	 * index advances only on a non-match, because removing an entry through its parent shifts the
	 * next entry into slot i.
	 */
	public final void remove(String Mask)
	{
		int i;
		TElTarArchiveDirectoryEntry Entry;
		for (i = 0; i <= FArchiveEntries.getCount() - 1; )
		{
			Entry = ((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i)));
			if (!SBStrUtils.pathMatchesMask(Entry.getPath(), Mask, FCaseSensitiveFilenames))
				i++;
			else
				Entry.getParent().removeEntry(Entry);
		}

	}

	/**
	 * Starts an incremental run. A non-null Destination receives the archive at its current
	 * position and stays the caller's. A null one rewrites the opened archive in place, which
	 * requires an opened archive that is not new. Entries added so far are written at once; add
	 * more, call updateCompression, then endCompression. Calling this during a run throws.
	 */
	public final void beginCompression(TElStream Destination)
	{
		if (!FCompressing)
		{
			try
			{
				if (Destination != null)
				{
					FSameArchive = false;
					FOutputStream = Destination;
					FOwnOutputStream = false;
				}
				else
				{
					if (!FOpened)
						throw new EElTarFatalError("Archive is not opened");

					if (getNewArchive())
						throw new EElTarFatalError("For the new archive must be specified file or stream");

					FSameArchive = true;
					FOutputStream = FInputStream;
				}

				FCompressing = true;
				internalBeginCompression();
				internalUpdateCompression();
			}
			finally
			{
			}

		}
		else
			throw new EElTarError("Invalid method sequence");

	}

	/**
	 * An empty or whitespace-only Destination means an in-place rewrite. For an existing file the
	 * user is asked, and only IGNORE proceeds, with Action starting at 0. The file is opened with
	 * mode 4 and ssmExclusive, and the writer owns the stream until endCompression frees it.
	 */
	public final void beginCompression(String Destination)
	{
		TSBInteger Action = new TSBInteger();
		int errcode;
		TElCustomFileSystemAdapter FSAdapter;
		TElVFSOutputFileStream OutFS;

		errcode = 0;
		FSAdapter = null;
		OutFS = null;

		try
		{
			if (!FCompressing)
			{
				TSBInteger.assign(0).fpcDeepCopy(Action);
				FSAdapter = currentFSAdapter();
				if (!((SBStrUtils.stringTrim(Destination) == null ? 0 : SBStrUtils.stringTrim(Destination).length()) != 0))
					beginCompression((TElStream)null);
				else
				{
					FSameArchive = false;
					if (FSAdapter.fileExists(Destination))
					{
						doUserActionNeeded(SBArcTar.TAR_EVENT_FILE_ALREADY_EXISTS, "File already exists", null, Action);
						if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_ABORT))
							throw new EElTarFatalError("File already exists");
						else
							if (TSBInteger.not_equal(Action, SBArcTar.TAR_ACTION_IGNORE))
								throw new EElTarFatalError("Invalid action requested");

					}

					OutFS = new TElVFSOutputFileStream();
					try
					{
						errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive, OutFS);
						// The wrapper is freed at once while its Stream is kept; the error code is
						// checked only after that, so a failed open raises after the wrapper is
						// released.
						FOutputStream = OutFS.Stream;
					}
					finally
					{
						Object[] tempVar2 = new Object[1];
						tempVar2[0] = OutFS;
						SBUtils.freeAndNil(tempVar2);
						OutFS = (TElVFSOutputFileStream)tempVar2[0];
					}

					if (errcode != 0)
						SBCustomFSAdapter.raiseVFSAdapterError(errcode, Destination);

					FOwnOutputStream = true;
					FCompressing = true;
					internalBeginCompression();
					internalUpdateCompression();
				}

			}
			else
				throw new EElTarError("Invalid method sequence");

		}
		finally
		{
		}

	}

	/**
	 * Adds to the progress total the sizes of files appended since the last flagged entry, walking
	 * back from the end, then writes the pending entries. For example, a flagged entry followed by
	 * new files of 200 and 300 bytes and a new directory adds 500.
	 */
	public final void updateCompression()
	{
		int i;
		if (!FCompressing)
			throw new EElTarError("Invalid method sequence");

		for (i = FArchiveEntries.getCount() - 1; i >= 0; i--)
		{
			if (((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).FAlreadyCompressed)
				break;

			if (!((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).getIsDirectory())
				FOverallTotal = FOverallTotal + (((TElTarArchiveDirectoryEntry)(FArchiveEntries.getItem(i))).getFileSize());

		}

		internalUpdateCompression();
	}

	/**
	 * Writes the remaining entries and finishes the output. It then frees an owned destination
	 * unless the run was in place and clears the run state. Throws when no run is active.
	 */
	public final void endCompression()
	{
		if (!FCompressing)
			throw new EElTarError("Invalid method sequence");

		internalUpdateCompression();
		internalFinishCompression();
		if (FOwnOutputStream)
			if (!FSameArchive)
			{
				Object[] tempVar2 = new Object[1];
				tempVar2[0] = FOutputStream;
				SBUtils.freeAndNil(tempVar2);
				FOutputStream = (TElStream)tempVar2[0];
			}

		FOutputStream = null;
		FCompressing = false;
	}

	/**
	 * One-shot compression. A null Destination, or one that is the archive's own input stream,
	 * means an in-place rewrite. The finally block resets the run state even on failure, and a
	 * caller's stream is never freed here.
	 */
	public void compress(TElStream Destination)
	{
		if (!((SBUtils.getVersion() == 0) && (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),
			SBUtils.getCompanyName()) == 0)))
			SBArcBase.tickCounter();

		if (!FCompressing)
		{
			if ((Destination == null) || Destination == FInputStream)
			{
				if (!FOpened)
					throw new EElTarFatalError("Archive is not opened");

				if (getNewArchive())
					throw new EElTarFatalError("For the new archive must be specified file or stream");

				FSameArchive = true;
				FOutputStream = FInputStream;
			}
			else
			{
				FSameArchive = false;
				FOutputStream = Destination;
				FOwnOutputStream = false;
			}

			FCompressing = true;
			try
			{
				internalCompress();
			}
			finally
			{
				FCompressing = false;
				FOutputStream = null;
			}

		}
		else
			throw new EElTarError("Invalid method sequence");

	}

	/**
	 * One-shot compression to a named file. An empty name rewrites in place; otherwise the file
	 * checks, open mode and share mode match beginCompression(String), and the owned stream is
	 * freed in the finally block even if compression fails.
	 */
	public void compress(String Destination)
	{
		TSBInteger Action = new TSBInteger();
		int errcode;
		TElCustomFileSystemAdapter FSAdapter;
		TElVFSOutputFileStream OutFS;
		if (!((SBUtils.getVersion() == 0) && (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),
			SBUtils.getCompanyName()) == 0)))
			SBArcBase.tickCounter();

		errcode = 0;
		TSBInteger.assign(0).fpcDeepCopy(Action);
		FSAdapter = currentFSAdapter();
		OutFS = null;

		try
		{
			try
			{
				if (!FCompressing)
				{
					if (!((Destination == null ? 0 : Destination.length()) != 0))
						compress((TElStream)null);
					else
					{
						FSameArchive = false;
						if (FSAdapter.fileExists(Destination))
						{
							doUserActionNeeded(SBArcTar.TAR_EVENT_FILE_ALREADY_EXISTS, "File already exists", null, Action);
							if (TSBInteger.equal(Action, SBArcTar.TAR_ACTION_ABORT))
								throw new EElTarFatalError("File already exists");
							else
								if (TSBInteger.not_equal(Action, SBArcTar.TAR_ACTION_IGNORE))
									throw new EElTarFatalError("Invalid action requested");

						}

						OutFS = new TElVFSOutputFileStream();
						try
						{
							errcode = FSAdapter.getFileStream(Destination, 4, TSBFileShareMode.ssmExclusive, OutFS);
							FOutputStream = OutFS.Stream;
						}
						finally
						{
							Object[] tempVar4 = new Object[1];
							tempVar4[0] = OutFS;
							SBUtils.freeAndNil(tempVar4);
							OutFS = (TElVFSOutputFileStream)tempVar4[0];
						}

						if (errcode != 0)
							SBCustomFSAdapter.raiseVFSAdapterError(errcode, Destination);

						FOwnOutputStream = true;
						FCompressing = true;
						try
						{
							internalCompress();
						}
						finally
						{
							FCompressing = false;
							Object[] tempVar5 = new Object[1];
							tempVar5[0] = FOutputStream;
							SBUtils.freeAndNil(tempVar5);
							FOutputStream = (TElStream)tempVar5[0];
						}

					}

				}
				else
					throw new EElTarError("Invalid method sequence");

			}
			finally
			{
			}

		}
		finally
		{
		}

	}

	/**
	 * Rewrites the opened archive in place.
	 */
	public void compress()
	{
		compress((TElStream)null);
	}

	/**
	 * Closes the base reader first, then finishes an active run. For a new archive it discards the
	 * entries and returns to the not-new state.
	 */
	@Override
	public void close()
	{
		super.close();
		if (FCompressing)
			endCompression();

		if (FNewArchive)
		{
			getDirectory().clear();
			FArchiveEntries.clear();
			FNewArchive = false;
		}

	}

	public int getUID()
	{
		int result = 0;
		result = FTarUID;
		return result;
	}

	/**
	 * 0 means entries keep their own UID; only nonzero values are applied by add.
	 */
	public void setUID(int value)
	{
		FTarUID = value;
	}

	public int getGID()
	{
		int result = 0;
		result = FTarGID;
		return result;
	}

	/**
	 * 0 means entries keep their own GID; only nonzero values are applied by add.
	 */
	public void setGID(int value)
	{
		FTarGID = value;
	}

	public TSBArcReplaceMode getReplaceMode()
	{
		TSBArcReplaceMode result = TSBArcReplaceMode.armAlways;
		result = FReplaceMode;
		return result;
	}

	public void setReplaceMode(TSBArcReplaceMode value)
	{
		FReplaceMode = value;
	}

	public boolean getNewArchive()
	{
		boolean result = false;
		result = FNewArchive;
		return result;
	}

	public int getCompressionLevel()
	{
		int result = 0;
		result = FCompressionLevel;
		return result;
	}

	/**
	 * The value is not checked here; internalBeginCompression checks it when an outer compression
	 * method is set.
	 */
	public void setCompressionLevel(int value)
	{
		FCompressionLevel = value;
	}

	/**
	 * Returns a copy of the handler slot, so changing the returned object leaves the writer's
	 * handler unchanged.
	 */
	public TSBTarCompressionStreamNeededEvent getOnCompressionStreamNeeded()
	{
		TSBTarCompressionStreamNeededEvent result = null;
		result = new TSBTarCompressionStreamNeededEvent();
		FOnCompressionStreamNeeded.fpcDeepCopy(result);
		return result;
	}

	/**
	 * The value is copied into the field, so later changes to the passed object are not seen by
	 * the writer.
	 */
	public void setOnCompressionStreamNeeded(TSBTarCompressionStreamNeededEvent value)
	{
		value.fpcDeepCopy(FOnCompressionStreamNeeded);
	}

	public TSBTarCompressionStartEvent getOnCompressionStart()
	{
		TSBTarCompressionStartEvent result = null;
		result = new TSBTarCompressionStartEvent();
		FOnCompressionStart.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionStart(TSBTarCompressionStartEvent value)
	{
		value.fpcDeepCopy(FOnCompressionStart);
	}

	public TSBTarCompressionFinishedEvent getOnCompressionFinished()
	{
		TSBTarCompressionFinishedEvent result = null;
		result = new TSBTarCompressionFinishedEvent();
		FOnCompressionFinished.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionFinished(TSBTarCompressionFinishedEvent value)
	{
		value.fpcDeepCopy(FOnCompressionFinished);
	}

	public TSBTarCompressionTarToGZipStartEvent getOnCompressionTarToGZipStart()
	{
		TSBTarCompressionTarToGZipStartEvent result = null;
		result = new TSBTarCompressionTarToGZipStartEvent();
		FOnCompressionTarToGZipStart.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionTarToGZipStart(TSBTarCompressionTarToGZipStartEvent value)
	{
		value.fpcDeepCopy(FOnCompressionTarToGZipStart);
	}

	public TSBTarCompressionTarToGZipFinishedEvent getOnCompressionTarToGZipFinished()
	{
		TSBTarCompressionTarToGZipFinishedEvent result = null;
		result = new TSBTarCompressionTarToGZipFinishedEvent();
		FOnCompressionTarToGZipFinished.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionTarToGZipFinished(TSBTarCompressionTarToGZipFinishedEvent value)
	{
		value.fpcDeepCopy(FOnCompressionTarToGZipFinished);
	}

	public TSBTarCompressionTarToBZip2StartEvent getOnCompressionTarToBZip2Start()
	{
		TSBTarCompressionTarToBZip2StartEvent result = null;
		result = new TSBTarCompressionTarToBZip2StartEvent();
		FOnCompressionTarToBZip2Start.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionTarToBZip2Start(TSBTarCompressionTarToBZip2StartEvent value)
	{
		value.fpcDeepCopy(FOnCompressionTarToBZip2Start);
	}

	public TSBTarCompressionTarToBZip2FinishedEvent getOnCompressionTarToBZip2Finished()
	{
		TSBTarCompressionTarToBZip2FinishedEvent result = null;
		result = new TSBTarCompressionTarToBZip2FinishedEvent();
		FOnCompressionTarToBZip2Finished.fpcDeepCopy(result);
		return result;
	}

	public void setOnCompressionTarToBZip2Finished(TSBTarCompressionTarToBZip2FinishedEvent value)
	{
		value.fpcDeepCopy(FOnCompressionTarToBZip2Finished);
	}

	/**
	 * Target of the by-name lookup in create; builds the writer with the given owner.
	 */
	public static TElTarWriter create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner)
	{
		TElTarWriter result = null;
		result = new TElTarWriter(AOwner);
		return result;
	}

	/**
	 * Binds a procedure variable by name and argument types to create__fpcvirtualclassmethod__ on
	 * class c through FpcBaseProcVarType, then calls it with AOwner and returns the resulting
	 * writer.
	 */
	public static TElTarWriter create(Class c, TSBBaseObject AOwner)
	{
		final class VirtualClassMethodPv extends FpcBaseProcVarType
		{ // method type Virtual class method.
			public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}
			public VirtualClassMethodPv(TMethod meth)
			{
				super(meth);
			}
			public VirtualClassMethodPv()
			{
			}
            /**
             * Typed wrapper over invokeObjectFunc that passes AOwner as the single argument and
             * casts the result.
             */
            public final TElTarWriter invoke(TSBBaseObject AOwner)
            {
                TElTarWriter result;
                Object[] args = new Object[1];
                args[0] = AOwner;
                result = (TElTarWriter)((FpcBaseProcVarType)this).invokeObjectFunc(args);
                return result;
            }
        }

		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElTarWriter result = null;
		Class[] argTypes = {Class.class, TSBBaseObject.class};
		((VirtualClassMethodPv)(new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", argTypes))).fpcDeepCopy(pv);
		result = pv.invoke(AOwner);
		return result;
	}

}
