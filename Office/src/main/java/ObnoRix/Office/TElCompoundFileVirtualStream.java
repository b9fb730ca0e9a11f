package ObnoRix.Office;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

/**
 * A stream laid over a sector chain of a compound file: a stream entry's data, the mini stream,
 * the directory or a table (FAT, Mini FAT). A stream smaller than the mini stream cutoff lives in
 * mini sectors of the mini stream; growing past the cutoff moves it into regular sectors, and
 * shrinking below it moves it back. Each instance registers with its storage, which flushes and
 * frees it on close.
 */
public class TElCompoundFileVirtualStream extends TElStream
{
	protected TElCompoundFileStorage FStorage;
	protected TElCompoundFileStreamEntry FStreamEntry;
	protected int[] FSectors = new int[0];
	protected int FSectorsCount;
	protected long FSize;
	protected long FPosition;
	protected boolean FMini;
	protected int FInstanceCount;

	public TElCompoundFileVirtualStream(TElCompoundFileStorage Storage)
	{
		this(Storage, null);
	}

	public TElCompoundFileVirtualStream(TElCompoundFileStorage Storage, TElCompoundFileStreamEntry StreamEntry)
	{
		super();
		FStorage = Storage;
		FStreamEntry = StreamEntry;
		if (Storage != null)
			Storage.FStreamList.add(this);
	}

	public TElCompoundFileVirtualStream()
	{
		super();
	}

	final void addSector(int Sector)
	{
		if (FSectorsCount >= FSectors.length)
		{
			int[] Grown = new int[Math.max(8, FSectors.length << 1)];
			System.arraycopy(FSectors, 0, Grown, 0, FSectorsCount);
			FSectors = Grown;
		}
		FSectors[FSectorsCount] = Sector;
		FSectorsCount++;
	}

	/**
	 * Takes the FAT chain from FirstSector on; the size is the whole chain (directory and Mini FAT
	 * streams).
	 */
	final void init(int FirstSector)
	{
		init(FirstSector, -1L, false);
		FSize = (long) FSectorsCount * FStorage.getSectorSize();
	}

	/**
	 * Takes the chain from StartSector on, in the Mini FAT when Mini is set, else in the FAT; Size
	 * bytes of it hold data (a negative Size takes the whole chain).
	 */
	final void init(int StartSector, long Size, boolean Mini)
	{
		TElCompoundFileTableStream Table;
		int[] Next = new int[1];
		long Limit;
		int Unit;
		int Sector;

		FMini = Mini;
		FSectorsCount = 0;
		FPosition = 0L;
		Table = Mini ? FStorage.FMiniFATStream : FStorage.FFATStream;
		Unit = Mini ? FStorage.getMiniSectorSize() : FStorage.getSectorSize();
		Limit = Table.getSize() >>> 2;
		Sector = StartSector;
		while (Sector != SBCompoundFileBase.ENDOFCHAIN)
		{
			// unsigned comparison: a regular sector is at most MAXREGSECT
			if ((Sector ^ 0x80000000) > (SBCompoundFileBase.MAXREGSECT ^ 0x80000000))
				throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_SECTOR_EXCEEDS_MAX, "Sector exceeds maximum limits (%d)", Sector);
			if (FSectorsCount >= Limit)
				throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_CYCLIC_SECTOR, "Cyclic sector chain (%d)", Sector);
			addSector(Sector);
			Table.setPosition(((long) Sector & 0xffffffffL) << 2);
			if (4 != Table.read(Next))
			{
				if (Mini)
					throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_MINI_FAT_READ_FAILED, "Failed to read Mini FAT (%d)", Sector);
				throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_FAT_READ_FAILED, "Failed to read FAT (%d)", Sector);
			}
			Sector = Next[0];
		}
		if (Size >= 0)
		{
			if (FStorage.getFileVersion() == 3)
				Size &= 0xffffffffL;
			if ((long) FSectorsCount * Unit < Size)
				throw new EElCompoundFileStructureError(SBCompoundFileBase.SB_CFB_ERROR_STREAM_SIZE_MISMATCH, "Stream size mismatch (%d)", StartSector);
			FSize = Size;
		}
	}

	final int getUnitSize()
	{
		return FMini ? FStorage.getMiniSectorSize() : FStorage.getSectorSize();
	}

	/**
	 * Reads or writes Count bytes at Pos of the chain, sector by sector, without touching the size
	 * or position; the chain must already cover them.
	 */
	final void transfer(long Pos, byte[] Buffer, int Offset, int Count, boolean Write)
	{
		int Unit = getUnitSize();
		while (Count > 0)
		{
			int Index = (int) (Pos / Unit);
			int InSector = (int) (Pos % Unit);
			int Len = Math.min(Count, Unit - InSector);
			long SectorPos = (long) FSectors[Index] & 0xffffffffL;
			TElStream Target;
			if (FMini)
			{
				Target = FStorage.FMiniStream;
				Target.setPosition(SectorPos * Unit + InSector);
			}
			else
			{
				Target = FStorage.FStream;
				Target.setPosition(FStorage.FStreamOffset + (SectorPos + 1L) * Unit + InSector);
			}
			if (Write)
				Target.write(Buffer, Offset, Len);
			else
			{
				int Done = 0;
				while (Done < Len)
				{
					int k = Target.read(Buffer, Offset + Done, Len - Done);
					if (k <= 0)
					{
						if (FMini)
							throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_MINI_STREAM_READ_FAILED, "Failed to read mini stream (%d)", FSectors[Index]);
						throw new EElCompoundFileReadError(SBCompoundFileBase.SB_CFB_ERROR_STREAM_READ_FAILED, "Failed to read stream (%d)", FSectors[Index]);
					}
					Done += k;
				}
			}
			Pos += Len;
			Offset += Len;
			Count -= Len;
		}
	}

	/**
	 * Makes the chain hold Size bytes in the current kind of sectors.
	 */
	final void resizeChain(long Size)
	{
		int Unit = getUnitSize();
		long Need = (Size + Unit - 1) / Unit;
		if (Need > FSectorsCount)
		{
			int Count = (int) (Need - FSectorsCount);
			if (FMini)
			{
				FStorage.allocateMiniSectors(this, Count);
				int Last = 0;
				for (int i = 0; i < FSectorsCount; i++)
					if ((FSectors[i] ^ 0x80000000) > (Last ^ 0x80000000))
						Last = FSectors[i];
				long MiniEnd = (((long) Last & 0xffffffffL) + 1L) * Unit;
				if (FStorage.FMiniStream.getSize() < MiniEnd)
					FStorage.FMiniStream.setSize(MiniEnd);
			}
			else
				FStorage.allocateSectors(this, Count);
		}
		else if (Need < FSectorsCount)
		{
			if (FMini)
				FStorage.freeMiniSectors(this, (int) (FSectorsCount - Need));
			else
				FStorage.freeSectors(this, (int) (FSectorsCount - Need));
		}
	}

	@Override
	public void setSize(long NewSize)
	{
		boolean Mini = FMini;
		if (NewSize < 0)
			NewSize = 0;
		if (FStorage.getIsReadOnly())
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");
		// only the streams of entries move between the mini stream and regular sectors
		if (FStreamEntry != null)
			Mini = ((long) FStorage.getMiniSectorCutoffSize() & 0xffffffffL) > NewSize;
		if (Mini != FMini)
		{
			byte[] Data = new byte[(int) Math.min(FSize, NewSize)];
			transfer(0L, Data, 0, Data.length, false);
			resizeChain(0L);
			FMini = Mini;
			resizeChain(NewSize);
			transfer(0L, Data, 0, Data.length, true);
		}
		else
			resizeChain(NewSize);
		FSize = NewSize;
	}

	@Override
	public void setLength(long NewSize)
	{
		setSize(NewSize);
	}

	@Override
	public long getSize()
	{
		return FSize;
	}

	@Override
	public long getPosition()
	{
		return FPosition;
	}

	@Override
	public void setPosition(long Pos)
	{
		FPosition = Pos;
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		switch (Origin)
		{
			case soFromCurrent:
				FPosition += Offset;
				break;
			case soFromEnd:
				FPosition = FSize + Offset;
				break;
			default:
				FPosition = Offset;
		}
		if (FPosition < 0)
			FPosition = 0;
		return FPosition;
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		int result = (int) Math.max(0L, Math.min((long) Count, FSize - FPosition));
		if (result > 0)
		{
			transfer(FPosition, Buffer, Offset, result, false);
			FPosition += result;
		}
		return result;
	}

	public final int read(byte[] Buffer, int Count)
	{
		return read(Buffer, 0, Count);
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		if (Count <= 0)
			return;
		if (FStorage.getIsReadOnly())
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY, "Cannot write data (storage is read-only)");
		if (FPosition + Count > FSize)
			setSize(FPosition + Count);
		transfer(FPosition, Buffer, Offset, Count, true);
		FPosition += Count;
	}

	public final int write(byte[] Buffer, int Count)
	{
		write(Buffer, 0, Count);
		return Count;
	}

	/**
	 * Puts the size and first sector into the stream entry's directory record; the storage writes
	 * the record when it flushes.
	 */
	public void flush()
	{
		if (FStreamEntry != null && FStorage != null)
			FStreamEntry.updateDirectoryEntry();
	}

	/**
	 * Ends one use of the stream got from its entry; the stream stays with the storage, which frees
	 * it on close.
	 */
	public void close()
	{
		flush();
		if (FInstanceCount > 0)
			FInstanceCount--;
	}
}
