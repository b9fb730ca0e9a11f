package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import java.util.Set;

import org.freepascal.rtl.TObject;

/**
 * Helpers of the PDF core: byte buffers, character classes of the PDF syntax (ISO 32000-1, 7.2),
 * name and text string encoding, the filters of stream objects (7.4) and shortcuts that add or read
 * dictionary and array entries.
 */
public final class SBPDFCore
{
	/**
	 * White-space characters (7.2.2, table 1).
	 */
	public static final Set<Integer> spaces = Set.of(0, 9, 10, 12, 13, 32);

	/**
	 * Delimiter characters (7.2.2, table 2).
	 */
	public static final Set<Integer> delims = Set.of((int)'(', (int)')', (int)'<', (int)'>', (int)'[', (int)']', (int)'{', (int)'}', (int)'/', (int)'%');

	static final String SPDFRequiredEntryMissing = "Required entry /%s is missing or has a wrong type";
	static final String SPDFUnsupportedFilter = "Unsupported stream filter (%s)";
	static final String SPDFInvalidFilterData = "Invalid %s data";

	/**
	 * Appends B at Count[0], growing Buf[0] by half its size when it is full, and advances Count[0].
	 */
	public static final void addB(byte[][] Buf, int[] Count, byte B)
	{
		grow(Buf, Count[0] + 1);
		Buf[0][Count[0]] = B;
		Count[0]++;
	}

	public static final void addB(byte[][] Buf, int[] Count, byte[] B)
	{
		int Len = B != null ? B.length : 0;
		if (Len == 0)
			return;
		grow(Buf, Count[0] + Len);
		SBUtils.sbMove(B, 0, Buf[0], Count[0], Len);
		Count[0] += Len;
	}

	static final void grow(byte[][] Buf, int Needed)
	{
		int Len = Buf[0] != null ? Buf[0].length : 0;
		if (Len < Needed)
			SBUtils.setLength(Buf, Math.max(Needed, Len + (Len >>> 1) + 16));
	}

	/**
	 * Returns the first Count bytes of Buf[0] as an array of its own.
	 */
	public static final byte[] normB(byte[][] Buf, int Count)
	{
		byte[] result = new byte[Count];
		if (Count > 0)
			SBUtils.sbMove(Buf[0], 0, result, 0, Count);
		return result;
	}

	/**
	 * Fills A[0] from the stream's current position; A[0] keeps its length.
	 */
	public static final void readArr(TElStream S, byte[][] A)
	{
		if (A[0] != null)
			SBStreams.streamRead(S, A, 0, A[0].length);
	}

	public static final void writeArr(TElStream S, byte[] A)
	{
		if ((A != null) && (A.length > 0))
			S.write(A, 0, A.length);
	}

	/**
	 * True when both arrays hold the same bytes; null counts as empty.
	 */
	public static final boolean arrCmp(byte[] A, byte[] B)
	{
		return SBUtils.compareContent(A, B);
	}

	/**
	 * Copies Count bytes into Dst[0] at DstIndex; Dst[0] must already be long enough.
	 */
	public static final void arrCpy(byte[] Src, int SrcIndex, byte[][] Dst, int DstIndex, int Count)
	{
		if (Count > 0)
			SBUtils.sbMove(Src, SrcIndex, Dst[0], DstIndex, Count);
	}

	public static final boolean cndSps(byte B)
	{
		return spaces.contains(B & 255);
	}

	/**
	 * True for a byte that belongs to a regular token: neither white space nor a delimiter.
	 */
	public static final boolean cndRegular(byte B)
	{
		return !spaces.contains(B & 255) && !delims.contains(B & 255);
	}

	public static final boolean isdigit(byte B)
	{
		return ((B & 255) >= '0') && ((B & 255) <= '9');
	}

	public static final boolean isoct(byte B)
	{
		return ((B & 255) >= '0') && ((B & 255) <= '7');
	}

	public static final boolean ishex(byte B)
	{
		int C = B & 255;
		return ((C >= '0') && (C <= '9')) || ((C >= 'A') && (C <= 'F')) || ((C >= 'a') && (C <= 'f'));
	}

	static final int hexValue(int C)
	{
		if ((C >= '0') && (C <= '9'))
			return C - '0';
		if ((C >= 'A') && (C <= 'F'))
			return C - 'A' + 10;
		return C - 'a' + 10;
	}

	/**
	 * The three octal digits of B, e.g. 10 gives "012".
	 */
	public static final byte[] tooct(byte B)
	{
		int V = B & 255;
		return new byte[] { (byte)('0' + ((V >>> 6) & 7)), (byte)('0' + ((V >>> 3) & 7)), (byte)('0' + (V & 7)) };
	}

	/**
	 * Writes a name's characters as a name object needs them (7.3.5): a byte outside '!'..'~',
	 * a delimiter and '#' become '#' and two hex digits. The leading '/' is not added.
	 */
	public static final String formatName(String Name)
	{
		StringBuilder SB = new StringBuilder();
		byte[] B = SBUtils.bytesOfString(Name);
		for (int I = 0; I < B.length; I++)
		{
			int C = B[I] & 255;
			if ((C < 0x21) || (C > 0x7e) || (C == '#') || delims.contains(C))
			{
				SB.append('#');
				SB.append(SBUtils.intToHex(C, 2));
			}
			else
				SB.append((char)C);
		}
		return SB.toString();
	}

	/**
	 * Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
	 */
	public static final long correctRound(double Value)
	{
		if (Value >= 0)
			return (long)Math.floor(Value + 0.5);
		else
			return -(long)Math.floor(-Value + 0.5);
	}

	/**
	 * Encodes a text string (7.9.2.2): text of 7-bit characters stays as it is, anything else is
	 * written in UTF-16BE behind the byte order mark FE FF.
	 */
	public static final byte[] encodeTextString(String S)
	{
		boolean Plain = true;
		int Len = S == null ? 0 : S.length();
		for (int I = 0; I < Len; I++)
			if (S.charAt(I) > 0x7e)
			{
				Plain = false;
				break;
			}
		if (Plain)
			return SBUtils.bytesOfString(S);
		return SBUtils.sbConcatArrays(new byte[] { (byte)0xfe, (byte)0xff }, SBUtils.getBytesUTF16Str(S));
	}

	/**
	 * Reverse of encodeTextString: bytes behind FE FF are read as UTF-16BE, other bytes one
	 * character each.
	 */
	public static final String decodeTextString(byte[] B)
	{
		int Len = B != null ? B.length : 0;
		if ((Len >= 2) && ((B[0] & 255) == 0xfe) && ((B[1] & 255) == 0xff))
			return SBUtils.getStringUTF16(B, 2, (Len - 2) & ~1);
		return SBUtils.stringOfBytes(B);
	}

	/**
	 * A new stream object with an empty dictionary, rendered as it changes.
	 */
	public static final TElPDFStream createStream(TElPDFFile Owner)
	{
		TElPDFStream result = new TElPDFStream(Owner);
		result.getDict().setRender(true);
		return result;
	}

	/**
	 * Deflates the stream's data (FlateDecode). With UpdateDict the filter is put first in the
	 * stream dictionary's /Filter (an existing filter chain stays behind it, with an empty
	 * DecodeParms entry in front of its parameters) and /Length is set.
	 */
	public static final void compressStream(TElPDFStream Stream, boolean UpdateDict)
	{
		TElPDFDictionary Dict = Stream.getDict();
		Stream.FStream = flateEncode(Stream.FStream);
		if (UpdateDict)
		{
			TElPDFObject Filter = resolve(Dict.getItemByName("Filter"));
			if (Filter == null)
				addNameObjectToDictionary(Dict, "Filter", "FlateDecode");
			else
			{
				TElPDFArray Filters = new TElPDFArray(Dict.FFile);
				addNameObjectToArray(Filters, "FlateDecode");
				if (Filter instanceof TElPDFArray)
				{
					for (int I = 0; I < ((TElPDFArray)Filter).getCount(); I++)
						Filters.add(((TElPDFArray)Filter).getItems(I).createCopy());
				}
				else
					Filters.add(Filter.createCopy());
				Filters.setRender(true);
				Dict.setItemByName("Filter", Filters);
				TElPDFObject Parms = resolve(Dict.getItemByName("DecodeParms"));
				if (Parms != null)
				{
					TElPDFArray NewParms = new TElPDFArray(Dict.FFile);
					NewParms.add(new TElPDFNull(Dict.FFile));
					if (Parms instanceof TElPDFArray)
					{
						for (int I = 0; I < ((TElPDFArray)Parms).getCount(); I++)
							NewParms.add(((TElPDFArray)Parms).getItems(I).createCopy());
					}
					else
						NewParms.add(Parms.createCopy());
					NewParms.setRender(true);
					Dict.setItemByName("DecodeParms", NewParms);
				}
			}
			Stream.updateLength();
		}
	}

	/**
	 * Follows a reference to the object it points at; any other object is returned as it is.
	 */
	public static final TElPDFObject resolve(TElPDFObject Obj)
	{
		if ((Obj instanceof TElPDFRef) && (((TElPDFRef)Obj).getObj() != null))
			return ((TElPDFRef)Obj).getObj().getObj();
		return Obj;
	}

	// Filters (7.4)

	public static final byte[] flateEncode(byte[] Data)
	{
		TZlibContext Ctx = new TZlibContext();
		byte[][] Out = new byte[][] { new byte[0] };
		int[] OutSize = new int[1];
		byte[][] Tail = new byte[][] { new byte[0] };
		int[] TailSize = new int[1];
		SBZlib.initializeCompression(Ctx, 9);
		SBZlib.compressEx(Ctx, Data == null ? new byte[0] : Data, Data == null ? 0 : Data.length, Out, OutSize, false);
		SBZlib.finalizeCompressionEx(Ctx, Tail, TailSize);
		byte[] result = new byte[OutSize[0] + TailSize[0]];
		SBUtils.sbMove(Out[0], 0, result, 0, OutSize[0]);
		SBUtils.sbMove(Tail[0], 0, result, OutSize[0], TailSize[0]);
		return result;
	}

	public static final byte[] flateDecode(byte[] Data)
	{
		final TZlibContext Ctx = new TZlibContext();
		final FlateSink Sink = new FlateSink();
		try
		{
			SBZlib.initializeDecompression(Ctx);
			SBZlib.decompressEx(Ctx, Data, Data == null ? 0 : Data.length, new TSBZLibOutputFunc(Sink), null);
			SBZlib.finalizeDecompressionEx(Ctx);
		}
		catch (RuntimeException E)
		{
			// a damaged tail is common: keep what came out before it
			if (Sink.Count[0] == 0)
				throw new EElPDFError(720912, SPDFInvalidFilterData, "FlateDecode");
		}
		return normB(Sink.Buf, Sink.Count[0]);
	}

	static final class FlateSink implements TSBZLibOutputFunc.Callback
	{
		byte[][] Buf = new byte[][] { new byte[0] };
		int[] Count = new int[1];

		public boolean tsbzLibOutputFuncCallback(byte[] Buffer, int Size, TObject Param)
		{
			addB(Buf, Count, SBStrUtils.copy(Buffer, 0, Size));
			return true;
		}
	}

	public static final byte[] asciiHexDecode(byte[] Data)
	{
		byte[][] Buf = new byte[][] { new byte[0] };
		int[] Count = new int[1];
		int High = -1;
		int Len = Data != null ? Data.length : 0;
		for (int I = 0; I < Len; I++)
		{
			int C = Data[I] & 255;
			if (C == '>')
				break;
			if (!ishex((byte)C))
			{
				if (spaces.contains(C))
					continue;
				throw new EElPDFError(720912, SPDFInvalidFilterData, "ASCIIHexDecode");
			}
			if (High < 0)
				High = hexValue(C);
			else
			{
				addB(Buf, Count, (byte)((High << 4) | hexValue(C)));
				High = -1;
			}
		}
		if (High >= 0)
			addB(Buf, Count, (byte)(High << 4));
		return normB(Buf, Count[0]);
	}

	public static final byte[] ascii85Decode(byte[] Data)
	{
		byte[][] Buf = new byte[][] { new byte[0] };
		int[] Count = new int[1];
		long Tuple = 0;
		int N = 0;
		int Len = Data != null ? Data.length : 0;
		for (int I = 0; I < Len; I++)
		{
			int C = Data[I] & 255;
			if ((C == '~') || spaces.contains(C))
			{
				if (C == '~')
					break;
				continue;
			}
			if ((C == 'z') && (N == 0))
			{
				addB(Buf, Count, new byte[4]);
				continue;
			}
			if ((C < '!') || (C > 'u'))
				throw new EElPDFError(720912, SPDFInvalidFilterData, "ASCII85Decode");
			Tuple = Tuple * 85 + (C - '!');
			N++;
			if (N == 5)
			{
				addB(Buf, Count, SBUtils.getByteArrayFromDWordBE((int)Tuple));
				Tuple = 0;
				N = 0;
			}
		}
		if (N > 1)
		{
			// a final partial group is padded with 'u' and gives N - 1 bytes
			for (int I = N; I < 5; I++)
				Tuple = Tuple * 85 + 84;
			addB(Buf, Count, SBStrUtils.copy(SBUtils.getByteArrayFromDWordBE((int)Tuple), 0, N - 1));
		}
		return normB(Buf, Count[0]);
	}

	/**
	 * Applies the predictor of DecodeParms (7.4.4.4): PNG predictors through
	 * SBPDFUtils.decodePNG, with Colors and BitsPerComponent giving the bytes per pixel of 1;
	 * TIFF predictor 2 is not supported.
	 */
	static final byte[] unpredict(byte[] Data, TElPDFDictionary Parms)
	{
		int Predictor = getIntObjectFromDictionary(Parms, "Predictor", SBPDFUtils.PREDICTOR_NONE, false);
		if (!SBPDFUtils.isPNGPredictor(Predictor))
		{
			if (Predictor > 1)
				throw new EElPDFError(720912, SPDFInvalidFilterData, "predictor");
			return Data;
		}
		int Colors = getIntObjectFromDictionary(Parms, "Colors", 1, false);
		int Bits = getIntObjectFromDictionary(Parms, "BitsPerComponent", 8, false);
		int Columns = getIntObjectFromDictionary(Parms, "Columns", 1, false);
		if ((Colors != 1) || (Bits != 8))
			throw new EElPDFError(720912, SPDFInvalidFilterData, "predictor");
		int Len = Data != null ? Data.length : 0;
		// a short last row is dropped
		return SBPDFUtils.decodePNG(Data, 0, Len - Len % (Columns + 1), Columns);
	}

	/**
	 * Decodes Data through the filter named Filter with its parameters Parms (null if none).
	 */
	public static final byte[] decodeFilter(String Filter, TElPDFDictionary Parms, byte[] Data)
	{
		if ((SBUtils.compareStr(Filter, "FlateDecode") == 0) || (SBUtils.compareStr(Filter, "Fl") == 0))
			return unpredict(flateDecode(Data), Parms);
		if ((SBUtils.compareStr(Filter, "ASCIIHexDecode") == 0) || (SBUtils.compareStr(Filter, "AHx") == 0))
			return asciiHexDecode(Data);
		if ((SBUtils.compareStr(Filter, "ASCII85Decode") == 0) || (SBUtils.compareStr(Filter, "A85") == 0))
			return ascii85Decode(Data);
		throw new EElPDFError(720911, SPDFUnsupportedFilter, Filter);
	}

	// Dictionary and array shortcuts

	public static final void addNameObjectToDictionary(TElPDFDictionary Dict, String Name, String Value)
	{
		TElPDFName Obj = new TElPDFName(Dict.FFile);
		Obj.setName(Value);
		Dict.setItemByName(Name, Obj);
	}

	public static final void addIntObjectToDictionary(TElPDFDictionary Dict, String Name, int Value)
	{
		TElPDFReal Obj = new TElPDFReal(Dict.FFile);
		Obj.setIntValue(Value);
		Dict.setItemByName(Name, Obj);
	}

	public static final void addRealObjectToDictionary(TElPDFDictionary Dict, String Name, double Value)
	{
		TElPDFReal Obj = new TElPDFReal(Dict.FFile);
		Obj.setRealValue(Value);
		Dict.setItemByName(Name, Obj);
	}

	public static final void addBooleanObjectToDictionary(TElPDFDictionary Dict, String Name, boolean Value)
	{
		TElPDFBoolean Obj = new TElPDFBoolean(Dict.FFile);
		Obj.setBool(Value);
		Dict.setItemByName(Name, Obj);
	}

	public static final void addStringObjectToDictionary(TElPDFDictionary Dict, String Name, byte[] Value, TPDFStringEncoding Encoding)
	{
		TElPDFString Obj = new TElPDFString(Dict.FFile);
		Obj.setEncoding(Encoding);
		Obj.setStr(SBUtils.stringOfBytes(Value));
		Dict.setItemByName(Name, Obj);
	}

	public static final void addRectangleObjectToDictionary(TElPDFDictionary Dict, String Name, int X1, int Y1, int X2, int Y2)
	{
		TElPDFArray Rect = new TElPDFArray(Dict.FFile);
		addIntObjectToArray(Rect, X1);
		addIntObjectToArray(Rect, Y1);
		addIntObjectToArray(Rect, X2);
		addIntObjectToArray(Rect, Y2);
		Rect.setRender(true);
		Dict.setItemByName(Name, Rect);
	}

	public static final void addReferenceToDictionary(TElPDFDictionary Dict, String Name, TElPDFRef Ref)
	{
		Dict.setItemByName(Name, Ref);
	}

	public static final void addIntObjectToArray(TElPDFArray Arr, int Value)
	{
		TElPDFReal Obj = new TElPDFReal(Arr.FFile);
		Obj.setIntValue(Value);
		Arr.add(Obj);
	}

	public static final void addNameObjectToArray(TElPDFArray Arr, String Value)
	{
		TElPDFName Obj = new TElPDFName(Arr.FFile);
		Obj.setName(Value);
		Arr.add(Obj);
	}

	/**
	 * The entry Name of Dict with a reference followed, or null when Dict is null, the entry is
	 * missing or it is not of class Cls; Required turns the null into EElPDFError.
	 */
	static final TElPDFObject getEntry(TElPDFDictionary Dict, String Name, Class<? extends TElPDFObject> Cls, boolean Required)
	{
		TElPDFObject Obj = Dict == null ? null : resolve(Dict.getItemByName(Name));
		if (!Cls.isInstance(Obj))
		{
			if (Required)
				throw new EElPDFError(720904, SPDFRequiredEntryMissing, Name);
			return null;
		}
		return Obj;
	}

	public static final TElPDFArray getArrayObjectFromDictionary(TElPDFDictionary Dict, String Name, boolean Required)
	{
		return (TElPDFArray)getEntry(Dict, Name, TElPDFArray.class, Required);
	}

	public static final TElPDFDictionary getDictionaryObjectFromDictionary(TElPDFDictionary Dict, String Name, boolean Required)
	{
		return (TElPDFDictionary)getEntry(Dict, Name, TElPDFDictionary.class, Required);
	}

	public static final int getIntObjectFromDictionary(TElPDFDictionary Dict, String Name, int Default, boolean Required)
	{
		TElPDFReal Obj = (TElPDFReal)getEntry(Dict, Name, TElPDFReal.class, Required);
		return Obj == null ? Default : Obj.getIntValue();
	}

	public static final String getNameObjectFromDictionary(TElPDFDictionary Dict, String Name, String Default, boolean Required)
	{
		TElPDFName Obj = (TElPDFName)getEntry(Dict, Name, TElPDFName.class, Required);
		return Obj == null ? Default : Obj.getName();
	}

	/**
	 * The bytes of a string entry, or an empty array when it is missing and not Required.
	 */
	public static final byte[] getStringObjectFromDictionary(TElPDFDictionary Dict, String Name, boolean Required)
	{
		TElPDFString Obj = (TElPDFString)getEntry(Dict, Name, TElPDFString.class, Required);
		return Obj == null ? SBUtils.emptyArray() : SBUtils.bytesOfString(Obj.getStr());
	}
}
