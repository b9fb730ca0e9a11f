/*
 * Holds a stream object's dictionary and its stored bytes, and decodes those bytes through the
 * filters the dictionary names. setStream keeps /Length equal to the stored byte count. write
 * records the object's offset and emits the dictionary, the "stream" keyword, the data and
 * "endstream". refresh reuses write on a memory stream to rebuild FData, and createCopy gives the
 * copy its own dictionary and bytes.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;

/**
 * Stream object (ISO 32000-1, 7.3.8): a dictionary followed by "stream", the data and
 * "endstream". FStream holds the data as stored, that is encoded by the filters the dictionary
 * names; getDecompressedStream decodes it.
 */
public class TElPDFStream extends TElPDFCpxObj
{
	protected TElPDFDictionary FDict;
	protected byte[] FStream;

	public TElPDFStream()
	{
		super();
		FStream = SBUtils.emptyArray();
	}

	public TElPDFStream(TElPDFFile Owner)
	{
		super(Owner);
		FDict = new TElPDFDictionary(Owner);
		FDict.FParent = this;
		FStream = SBUtils.emptyArray();
	}

	public final TElPDFDictionary getDict()
	{
		return FDict;
	}

	protected final void setDict(TElPDFDictionary Value)
	{
		FDict = Value;
		Value.FParent = this;
	}

	/**
	 * The data as stored in the file.
	 */
	public final byte[] getStream()
	{
		return FStream;
	}

	/**
	 * Sets the data as it is to be stored and the dictionary's /Length.
	 */
	public final void setStream(byte[] Value)
	{
		// Null becomes an empty array, so updateLength and write can always read FStream.length.
		FStream = Value == null ? SBUtils.emptyArray() : Value;
		updateLength();
	}

	protected final void updateLength()
	{
		// /Length counts the encoded bytes as stored: 5 stored bytes give /Length 5.
		SBPDFCore.addIntObjectToDictionary(FDict, "Length", FStream.length);
	}

	/**
	 * The data decoded through the /Filter chain and its /DecodeParms.
	 */
	public final byte[] getDecompressedStream()
	{
		byte[] result = FStream;
		TElPDFObject Filter = SBPDFCore.resolve(FDict.getItemByName("Filter"));
		TElPDFObject Parms = SBPDFCore.resolve(FDict.getItemByName("DecodeParms"));
		// With a single filter name, DecodeParms is used only if it is a dictionary. With an
		// array, the filters are applied in order, each to the previous output.
		if (Filter instanceof TElPDFName)
			result = SBPDFCore.decodeFilter(((TElPDFName)Filter).getName(), Parms instanceof TElPDFDictionary ? (TElPDFDictionary)Parms : null, result);
		else if (Filter instanceof TElPDFArray)
		{
			TElPDFArray Filters = (TElPDFArray)Filter;
			for (int I = 0; I < Filters.getCount(); I++)
			{
				TElPDFObject Name = SBPDFCore.resolve(Filters.getItems(I));
				TElPDFObject Parm = null;
				// An array of parameters supplies the I-th entry, while a lone dictionary applies
				// to every filter. Anything else gives null.
				if ((Parms instanceof TElPDFArray) && (I < ((TElPDFArray)Parms).getCount()))
					Parm = SBPDFCore.resolve(((TElPDFArray)Parms).getItems(I));
				else if (Parms instanceof TElPDFDictionary)
					Parm = Parms;
				// Crypt entries and entries that are not names leave the data unchanged for that
				// step.
				if ((Name instanceof TElPDFName) && (SBUtils.compareStr(((TElPDFName)Name).getName(), "Crypt") != 0))
					result = SBPDFCore.decodeFilter(((TElPDFName)Name).getName(), Parm instanceof TElPDFDictionary ? (TElPDFDictionary)Parm : null, result);
			}
		}
		return result;
	}

	@Override
	public void write(TElStream Stream, boolean Assemble)
	{
		FOffset = Stream.getPosition();
		FDict.write(Stream, Assemble);
		SBPDFCore.writeArr(Stream, SBUtils.bytesOfString("stream\r\n"));
		SBPDFCore.writeArr(Stream, FStream);
		SBPDFCore.writeArr(Stream, SBUtils.bytesOfString("\r\nendstream"));
		SBPDFCore.writeArr(Stream, sp_after);
	}

	@Override
	protected void refresh()
	{
		TElMemoryStream ms = new TElMemoryStream();
		long Ofs = FOffset;
		try
		{
			byte[] After = sp_after;
			// Trailing spacing is left out of FData and put back after writing.
			sp_after = SBUtils.emptyArray();
			write(ms, true);
			sp_after = After;
			// Only getLength bytes are copied, since the memory buffer can be larger.
			FData = SBStrUtils.copy(ms.getBuffer(), 0, (int)ms.getLength());
		}
		finally
		{
			// write set FOffset to the memory stream position, so the file offset is restored
			// here.
			FOffset = Ofs;
			ms.Free();
		}
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFStream result = new TElPDFStream(FFile);
		copyBaseProps(result);
		// setDict makes the new stream the parent of the copied dictionary. The bytes are cloned,
		// so the copy shares nothing with the source.
		result.setDict((TElPDFDictionary)FDict.createCopy());
		result.FStream = SBUtils.cloneArray(FStream);
		return result;
	}
}
