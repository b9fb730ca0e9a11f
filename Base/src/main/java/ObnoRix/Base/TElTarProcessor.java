package ObnoRix.Base;

/**
 * Reads the headers of a tar archive: after process(Stream), each dataAvailable call reads one
 * header block at the stream position, hands it to OnTarFileHeaderLoaded and moves past the
 * entry's data, until two zero blocks or the end of the stream end the archive (getProcessed).
 * A damaged header (wrong checksum, size that isn't octal, block cut short) goes to OnArchiveError;
 * without a handler, or when the handler leaves TryContinue set, a header with a wrong checksum
 * is taken as it is, while the others end the archive; a cleared TryContinue raises the error.
 */
public class TElTarProcessor extends TSBBaseObject
{
	public static final int TAR_ERROR_INVALID_CHECKSUM = 1;
	public static final int TAR_ERROR_INVALID_HEADER = 2;
	public static final int TAR_ERROR_UNEXPECTED_END = 3;

	protected TElStream FStream;
	protected boolean FProcessed = true;
	protected TSBTarFileHeaderLoadedEvent FOnTarFileHeaderLoaded = new TSBTarFileHeaderLoadedEvent();
	protected TSBTarArchiveErrorEvent FOnArchiveError = new TSBTarArchiveErrorEvent();

	public TElTarProcessor()
	{
		super();
	}

	public final void process(TElStream Stream)
	{
		FStream = Stream;
		FProcessed = false;
	}

	protected final void doArchiveError(int ErrorCode, String ErrorMessage)
	{
		TSBBoolean TryContinue = TSBBoolean.assign(true);
		if (FOnArchiveError.method.code != null)
			FOnArchiveError.invoke(this, ErrorCode, ErrorMessage, TryContinue);
		if (!TSBBoolean.assign(TryContinue))
			throw new EObnoRixError(ErrorMessage);
	}

	/**
	 * The value of an octal field (blanks and NULs around the digits), or -1 if it isn't one.
	 */
	protected static long octal(byte[] Field)
	{
		long Result = 0;
		boolean Digits = false, Ended = false;
		for (byte B : Field)
		{
			if ((B >= '0') && (B <= '7') && !Ended)
			{
				Result = (Result << 3) + (B - '0');
				Digits = true;
			}
			else if ((B == ' ') || (B == 0))
				Ended = Digits;
			else
				return -1;
		}
		return Result;
	}

	public final void dataAvailable()
	{
		if (FProcessed)
			return;
		long Offset = FStream.getPosition();
		byte[][] Buffer = new byte[1][];
		int Read = SBStreams.streamRead(FStream, Buffer, 0, TElTarFileHeader.BLOCK_SIZE);
		byte[] Block = Buffer[0];
		if (Read < Block.length)
		{
			FProcessed = true;
			if (Read > 0)
				doArchiveError(TAR_ERROR_UNEXPECTED_END, "Unexpected end of tar archive");
			return;
		}
		boolean Zero = true;
		for (byte B : Block)
			if (B != 0)
			{
				Zero = false;
				break;
			}
		if (Zero)
		{
			// the end of the archive: a second zero block follows, or nothing
			FProcessed = true;
			return;
		}
		TElTarFileHeader Header = new TElTarFileHeader();
		try
		{
			Header.FLocalHeaderOffset = Offset;
			Header.getBase().loadFromBuffer(Block);
			if (new String(Block, TElBaseTarHeader.HEADER_SIZE, 5, java.nio.charset.StandardCharsets.ISO_8859_1).equals("ustar"))
			{
				TElUStarTarHeader UStar = new TElUStarTarHeader();
				UStar.loadFromBuffer(java.util.Arrays.copyOfRange(Block, TElBaseTarHeader.HEADER_SIZE, TElBaseTarHeader.HEADER_SIZE + TElUStarTarHeader.HEADER_SIZE));
				Header.setUStar(UStar);
				Header.setHasUStar(true);
			}
			if (octal(Header.getBase().getCheckSum()) != Header.calculateCheckSum())
				doArchiveError(TAR_ERROR_INVALID_CHECKSUM, "Invalid tar checksum");
			long Size = octal(Header.getBase().getSize());
			if (Size < 0)
			{
				doArchiveError(TAR_ERROR_INVALID_HEADER, "Invalid tar header");
				FProcessed = true;
				return;
			}
			if (FOnTarFileHeaderLoaded.method.code != null)
				FOnTarFileHeaderLoaded.invoke(this, Header);
			FStream.setPosition(Offset + TElTarFileHeader.BLOCK_SIZE + ((Size + TElTarFileHeader.BLOCK_SIZE - 1) / TElTarFileHeader.BLOCK_SIZE) * TElTarFileHeader.BLOCK_SIZE);
		}
		finally
		{
			Header.Free();
		}
	}

	public final boolean getProcessed()
	{
		return FProcessed;
	}

	public final void setOnTarFileHeaderLoaded(TSBTarFileHeaderLoadedEvent Value)
	{
		Value.fpcDeepCopy(FOnTarFileHeaderLoaded);
	}

	public final void setOnArchiveError(TSBTarArchiveErrorEvent Value)
	{
		Value.fpcDeepCopy(FOnArchiveError);
	}
}
