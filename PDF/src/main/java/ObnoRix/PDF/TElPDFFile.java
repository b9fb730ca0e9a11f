/*
 * Parses and writes PDF at the byte level. open copies the whole input stream into FSource, and
 * the parsing runs on that array, or on decompressed stream data, through static scanners that
 * advance a position held in a one-element int array. Cross-reference entries go into FXRefs, and
 * parsed objects are cached in FObjects. getIndirectObject joins the two: FLoading guards it
 * against re-entry, and FObjStmData keeps each decompressed object stream. When the
 * cross-reference chain cannot be read, open rebuilds the entries by scanning the bytes for object
 * headers, and saveIncremental reloads FSource afterwards so that later reads see the appended
 * bytes.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import java.util.HashMap;
import java.util.HashSet;

import org.freepascal.rtl.TObject;

/**
 * A PDF file (ISO 32000-1, 7.5): the parser and the writer beneath TElPDFDocument. open reads the
 * header, the cross-reference sections (tables and streams, following /Prev) and the trailer;
 * indirect objects are parsed on first use, from the file or from object streams, and decrypted
 * when a security handler is set. saveIncremental appends the objects queued with xrefAdd, a new
 * cross-reference section (a stream if the file's last one was a stream) and a trailer pointing
 * back to the previous section; saveToStream writes the whole file anew.
 */
public class TElPDFFile extends TObject
{
	/**
	 * Objects that live as long as the file and are freed with it.
	 */
	protected ArrayList FOwnedObjects;
	/**
	 * Cross-reference entries from the file's sections, from rebuildXRefs and from each
	 * saveIncremental; getIndirectObject looks an object up here when FObjects has no parsed copy.
	 */
	protected TElPDFXRefs FXRefs;
	/**
	 * One reference per indirect object loaded or created, its FObj set.
	 */
	protected TElPDFRefSortedArray FObjects;
	/**
	 * Indirect objects queued for the next incremental update.
	 */
	protected ArrayList FUpdated;
	/**
	 * The newest trailer, or cross-reference stream dictionary; /Root, /Encrypt and /ID are read
	 * from it, and copyTrailer bases each new trailer on it.
	 */
	protected TElPDFDictionary FTrailer;
	/**
	 * Whether FTrailer is a cross-reference stream dictionary, which tells copyTrailer to drop
	 * that stream's own keys as well.
	 */
	protected boolean FTrailerFromStream;
	/**
	 * The whole file as bytes; offsets in FXRefs and FStartXRef index into it. It is empty until
	 * open.
	 */
	protected byte[] FSource;
	/**
	 * The stream open read from; saveIncremental appends to it, and null means no file is open.
	 */
	protected TElStream FStream;
	/**
	 * Offset of the newest cross-reference section, written as /Prev by saveIncremental;
	 * rebuildXRefs sets it to 0, so no /Prev is written after a rebuild.
	 */
	protected long FStartXRef;
	/**
	 * Whether the newest section read was a stream; it chooses the form of the section
	 * saveIncremental writes.
	 */
	protected boolean FXRefIsStream;
	/**
	 * The number createIndirectObject hands out next; open raises it above /Size and above every
	 * number in FXRefs.
	 */
	protected int FNextObjNumber;
	/**
	 * The header's version text, which saveToStream writes back; it is 1.7 when no file is opened.
	 */
	protected String FVersion;
	/**
	 * End of line for everything written here except the cross-reference rows, which always end in
	 * CR LF to stay 20 bytes long.
	 */
	protected String FNewLine;
	/**
	 * Decrypts the objects read from the file.
	 */
	protected TElPDFSecurityHandler FSecurityHandler;
	/**
	 * Encrypts the objects written; the same as FSecurityHandler unless set apart.
	 */
	protected TElPDFSecurityHandler FOutputSecurityHandler;
	/**
	 * Tells a null handler given to setOutputSecurityHandler (write unencrypted) apart from no
	 * call at all (fall back to FSecurityHandler).
	 */
	protected boolean FOutputHandlerSet;
	/**
	 * Keys of objects being loaded right now, with the generation in the high 32 bits and the
	 * number in the low. A nested request for one of them returns null instead of recursing, for
	 * example when a stream's /Length refers to the stream object itself.
	 */
	protected HashSet<Long> FLoading;
	/**
	 * Decompressed data of each object stream, by stream number, so that several objects taken
	 * from one stream decompress it once. setSecurityHandler clears it.
	 */
	protected HashMap<Integer, byte[]> FObjStmData;

	/**
	 * Message patterns for the EElPDFError thrown here; the %s takes a reason and the %d a byte
	 * offset.
	 */
	static final String SPDFInvalidFile = "Invalid PDF file (%s)";
	static final String SPDFInvalidObject = "Invalid object at offset %d";
	static final String SPDFFileNotOpened = "No PDF file is opened";

	public TElPDFFile()
	{
		// FOwnedObjects and FNewLine are set only here and not in reset, so close keeps the list
		// and the line end.
		super();
		FOwnedObjects = new ArrayList();
		FNewLine = "\n";
		reset();
	}

	/**
	 * Returns every per-file field to the state of no opened file; the constructor and close call
	 * it.
	 */
	protected final void reset()
	{
		FXRefs = new TElPDFXRefs(this);
		FObjects = new TElPDFRefSortedArray(this);
		FUpdated = new ArrayList();
		FTrailer = null;
		FTrailerFromStream = false;
		FSource = SBUtils.emptyArray();
		FStream = null;
		FStartXRef = 0;
		FXRefIsStream = false;
		FNextObjNumber = 1;
		FVersion = "1.7";
		FSecurityHandler = null;
		FOutputSecurityHandler = null;
		FOutputHandlerSet = false;
		FLoading = new HashSet<Long>();
		FObjStmData = new HashMap<Integer, byte[]>();
	}

	@Override
	public void Destroy()
	{
		close();
		for (int I = 0; I < FOwnedObjects.getCount(); I++)
			if (FOwnedObjects.getItem(I) instanceof TObject)
				((TObject)FOwnedObjects.getItem(I)).Free();
		FOwnedObjects.clear();
		super.Destroy();
	}

	/**
	 * Forgets the file; nothing is written.
	 */
	public void close()
	{
		// The objects in FOwnedObjects are freed here, not just forgotten, before reset creates
		// fresh containers.
		FObjects.clear();
		FXRefs.clear();
		for (int I = 0; I < FOwnedObjects.getCount(); I++)
			if (FOwnedObjects.getItem(I) instanceof TObject)
				((TObject)FOwnedObjects.getItem(I)).Free();
		FOwnedObjects.clear();
		reset();
	}

	public final byte[] pdf_eol()
	{
		// FNewLine as bytes, ready for SBPDFCore.writeArr.
		return SBUtils.bytesOfString(FNewLine);
	}

	public final String getNewLine()
	{
		return FNewLine;
	}

	public final TElPDFDictionary getTrailer()
	{
		return FTrailer;
	}

	/**
	 * The dictionary the trailer's /Root refers to, or null.
	 */
	public final TElPDFDictionary getDocumentCatalog()
	{
		return SBPDFCore.getDictionaryObjectFromDictionary(FTrailer, "Root", false);
	}

	/**
	 * Makes Handler decrypt the objects read from now on; objects read before are dropped so that
	 * they are read again. Unless an output handler was set apart, Handler also encrypts what is
	 * written.
	 */
	public final void setSecurityHandler(TElPDFSecurityHandler Handler)
	{
		FSecurityHandler = Handler;
		// Cached objects hold data as the previous handler left it; removing them makes
		// getIndirectObject parse them again under Handler. Objects queued for the next update are
		// kept so that their changes stay. The loop walks backwards so that removals don't shift
		// items it has yet to visit.
		for (int I = (int)FObjects.getCount() - 1; I >= 0; I--)
		{
			TElPDFRef R = (TElPDFRef)FObjects.getItems(I);
			if ((R.FObj != null) && !R.FObj.getXrefAdded())
				FObjects.remove(R);
		}
		// Object stream data decompressed under the old handler is dropped for the same reason.
		FObjStmData.clear();
	}

	/**
	 * The handler that encrypts what saveToStream writes; null writes the file unencrypted.
	 */
	public final void setOutputSecurityHandler(TElPDFSecurityHandler Handler)
	{
		FOutputSecurityHandler = Handler;
		FOutputHandlerSet = true;
	}

	protected final TElPDFSecurityHandler outputHandler()
	{
		// FOutputHandlerSet lets a null output handler mean unencrypted output rather than a
		// fallback to the input handler.
		return FOutputHandlerSet ? FOutputSecurityHandler : FSecurityHandler;
	}

	// Reading

	/**
	 * Reads the file's structure from Stream, which stays in use for saveIncremental.
	 */
	public void open(TElStream Stream)
	{
		// close first, so a second open never mixes objects of two files.
		close();
		FStream = Stream;
		loadSource();
		// The header may start anywhere within the first 1024 bytes, so bytes before it are
		// tolerated.
		int P = indexOf(FSource, "%PDF-", 0, Math.min(FSource.length, 1024));
		if (P < 0)
			throw new EElPDFError(720898, SPDFInvalidFile, "no header");
		// The version is the run of regular characters after "%PDF-"; for example, "%PDF-1.4" and
		// a line end give "1.4".
		int E = P + 5;
		while ((E < FSource.length) && SBPDFCore.cndRegular(FSource[E]))
			E++;
		FVersion = SBUtils.stringOfBytes(SBStrUtils.copy(FSource, P + 5, E - P - 5));
		// An EElPDFError anywhere in the chain, or a chain with no catalog, leads to a full
		// rescan; rebuildXRefs first clears what the chain left. Errors of other types pass on to
		// the caller.
		try
		{
			FStartXRef = findStartXRef();
			readXRefChain(FStartXRef);
			if (getDocumentCatalog() == null)
				throw new EElPDFError(720898, SPDFInvalidFile, "no catalog");
		}
		catch (EElPDFError Ex)
		{
			rebuildXRefs();
		}
		if (FTrailer == null)
			throw new EElPDFError(720898, SPDFInvalidFile, "no trailer");
		// Starts at /Size (at least 1), then rises past every number with an entry; for example,
		// /Size 10 and an entry for object 12 give 13.
		FNextObjNumber = Math.max(SBPDFCore.getIntObjectFromDictionary(FTrailer, "Size", 1, false), 1);
		for (int I = 0; I < FXRefs.getCount(); I++)
			FNextObjNumber = Math.max(FNextObjNumber, FXRefs.getXRefs(I).ObjN + 1);
	}

	protected final void loadSource()
	{
		// Reads the stream in full into FSource; saveIncremental calls this again so that offsets
		// of appended objects resolve.
		FSource = SBStreams.streamReadAll(FStream);
	}

	/**
	 * The first position of S (one byte a char) in B from From on that ends by To; -1 if none.
	 */
	static final int indexOf(byte[] B, String S, int From, int To)
	{
		// sbPos returns only the first match from From on. If that match runs past To, the result
		// is -1, and no later match is looked for.
		int I = SBStrUtils.sbPos(S, B, From);
		return (I >= 0) && (I + S.length() <= To) ? I : -1;
	}

	/**
	 * Searches from the end, so the last occurrence wins; after incremental updates that is the
	 * newest startxref.
	 */
	static final int lastIndexOf(byte[] B, String S)
	{
		byte[] Pat = SBUtils.bytesOfString(S);
		// Starts at the last position where the pattern still fits, so a pattern longer than B
		// gives -1 at once.
		for (int I = B.length - Pat.length; I >= 0; I--)
		{
			int K = 0;
			while ((K < Pat.length) && (B[I + K] == Pat[K]))
				K++;
			if (K == Pat.length)
				return I;
		}
		return -1;
	}

	protected final long findStartXRef()
	{
		int P = lastIndexOf(FSource, "startxref");
		if (P < 0)
			throw new EElPDFError(720898, SPDFInvalidFile, "no startxref");
		// 9 is the length of "startxref"; readInt skips the line end and reads the offset after
		// it.
		int[] Q = new int[] { P + 9 };
		return readInt(FSource, Q, FSource.length);
	}

	/**
	 * Reads the cross-reference section at Offset and the ones before it. Entries met first (that
	 * is, newer) win; the first trailer read is the file's trailer.
	 */
	protected final void readXRefChain(long Offset)
	{
		// Done holds the offsets already read, so a /Prev loop or an /XRefStm offset met twice
		// ends the walk instead of repeating it.
		HashSet<Long> Done = new HashSet<Long>();
		boolean First = true;
		// An offset of 0 ends the chain, and a missing or non-number /Prev sets it to 0.
		while ((Offset > 0) && Done.add(Offset))
		{
			if (Offset >= FSource.length)
				throw new EElPDFError(720898, SPDFInvalidFile, "bad cross-reference offset");
			TElPDFDictionary Trailer;
			// White space and comments may come before the "xref" keyword at the given offset.
			int P = skipSpaces(FSource, (int)Offset, FSource.length);
			if (isKeyword(FSource, P, FSource.length, "xref"))
			{
				Trailer = readXRefTable(P + 4);
				if (First)
					FXRefIsStream = false;
				// A table's /XRefStm names a cross-reference stream; it is read right after the
				// table that names it, before the walk moves on to /Prev.
				TElPDFObject XRefStm = Trailer.getItemByName("XRefStm");
				if ((XRefStm instanceof TElPDFReal) && Done.add((long)((TElPDFReal)XRefStm).getIntValue()))
					readXRefStream(((TElPDFReal)XRefStm).getIntValue());
			}
			else
			{
				Trailer = readXRefStream(P);
				if (First)
					FXRefIsStream = true;
			}
			if (First)
			{
				// Only the first, newest section supplies the file's trailer and decides
				// FXRefIsStream.
				FTrailer = Trailer;
				FTrailerFromStream = FXRefIsStream;
				First = false;
			}
			TElPDFObject Prev = Trailer.getItemByName("Prev");
			Offset = Prev instanceof TElPDFReal ? (long)((TElPDFReal)Prev).getRealValue() : 0;
		}
	}

	/**
	 * Reads subsections, each a "start count" line followed by count rows of offset, generation
	 * and n or f, until the trailer keyword, then parses the trailer dictionary.
	 */
	protected final TElPDFDictionary readXRefTable(int Pos)
	{
		int[] P = new int[] { Pos };
		int End = FSource.length;
		while (true)
		{
			P[0] = skipSpaces(FSource, P[0], End);
			if (isKeyword(FSource, P[0], End, "trailer"))
			{
				P[0] += 7;
				break;
			}
			int Start = (int)readInt(FSource, P, End);
			int Count = (int)readInt(FSource, P, End);
			for (int I = 0; I < Count; I++)
			{
				long Ofs = readInt(FSource, P, End);
				int Gen = (int)readInt(FSource, P, End);
				P[0] = skipSpaces(FSource, P[0], End);
				if (P[0] >= End)
					throw new EElPDFError(720898, SPDFInvalidFile, "truncated cross-reference table");
				byte Kind = FSource[P[0]++];
				// Free rows and in-use rows with offset 0 add nothing. For example, under "5 2"
				// the row "0000000017 00000 n" adds object 5, generation 0, at offset 17.
				if ((Kind == 'n') && (Ofs > 0))
					FXRefs.addXRef(Start + I, Gen, Ofs, false, false);
			}
		}
		TElPDFObject Trailer = parseObject(FSource, P, End);
		if (!(Trailer instanceof TElPDFDictionary))
			throw new EElPDFError(720898, SPDFInvalidFile, "bad trailer");
		return (TElPDFDictionary)Trailer;
	}

	/**
	 * Reads a cross-reference stream (7.5.8) at Pos and returns its dictionary, which serves as
	 * the trailer.
	 */
	protected final TElPDFDictionary readXRefStream(int Pos)
	{
		TElPDFIndirect Ind = parseIndirect(FSource, Pos);
		if (!(Ind.getObj() instanceof TElPDFStream))
			throw new EElPDFError(720898, SPDFInvalidFile, "bad cross-reference stream");
		TElPDFStream Stm = (TElPDFStream)Ind.getObj();
		TElPDFDictionary Dict = Stm.getDict();
		byte[] Data = Stm.getDecompressedStream();
		// /W gives the byte width of each of the three fields; missing widths stay 0.
		TElPDFArray W = SBPDFCore.getArrayObjectFromDictionary(Dict, "W", true);
		int[] Widths = new int[3];
		for (int I = 0; (I < 3) && (I < W.getCount()); I++)
			Widths[I] = ((TElPDFReal)W.getItems(I)).getIntValue();
		int Size = SBPDFCore.getIntObjectFromDictionary(Dict, "Size", 0, true);
		TElPDFArray Index = SBPDFCore.getArrayObjectFromDictionary(Dict, "Index", false);
		// Without /Index, the one range is 0 and /Size. With it, the values are pairs of first
		// number and count, and & ~1 drops an odd last value.
		int[] Ranges = Index == null ? new int[] { 0, Size } : new int[(int)Index.getCount() & ~1];
		if (Index != null)
			for (int I = 0; I < Ranges.length; I++)
				Ranges[I] = ((TElPDFReal)Index.getItems(I)).getIntValue();
		int RowLen = Widths[0] + Widths[1] + Widths[2];
		int P = 0;
		for (int R = 0; R < Ranges.length; R += 2)
			for (int I = 0; I < Ranges[R + 1]; I++)
			{
				// A truncated stream ends the reading without an error, keeping the rows already
				// read.
				if (P + RowLen > Data.length)
					return Dict;
				// A type field of width 0 means type 1, as ISO 32000 sets for cross-reference
				// streams.
				long Kind = Widths[0] == 0 ? 1 : field(Data, P, Widths[0]);
				long F2 = field(Data, P + Widths[0], Widths[1]);
				long F3 = field(Data, P + Widths[0] + Widths[1], Widths[2]);
				P += RowLen;
				int Num = Ranges[R] + I;
				// Type 1 rows hold an offset in F2 and a generation in F3. Type 2 rows hold the
				// object stream's number in F2 and the index within it in F3, with generation 0.
				// Free and unknown types add nothing. For example, with /W [1 4 2] the row 01 00
				// 00 02 00 00 00 is object Num at offset 512, generation 0.
				if (Kind == 1)
					FXRefs.addXRef(Num, (int)F3, F2, false, false);
				else if (Kind == 2)
					FXRefs.addXRef(Num, 0, (int)F2, (int)F3, false, false);
			}
		return Dict;
	}

	/**
	 * The big-endian unsigned value of Width bytes, so 02 00 gives 512 and width 0 gives 0.
	 */
	static final long field(byte[] Data, int Pos, int Width)
	{
		long result = 0;
		for (int I = 0; I < Width; I++)
			result = (result << 8) | (Data[Pos + I] & 255);
		return result;
	}

	/**
	 * Finds the objects of a file whose cross-reference data is missing or wrong by looking for
	 * every "N G obj"; later copies of an object win. The last trailer with a /Root is used, or
	 * else one made for the last catalog found.
	 */
	protected final void rebuildXRefs()
	{
		FXRefs.clear();
		FObjects.clear();
		FTrailer = null;
		FXRefIsStream = false;
		int End = FSource.length;
		TElPDFDictionary Trailer = null;
		int CatalogNum = -1;
		int CatalogGen = 0;
		// Walks every byte of the file; candidates are only at the file's start or right after a
		// white-space byte.
		for (int I = 0; I < End; I++)
		{
			byte C = FSource[I];
			if ((I > 0) && !SBPDFCore.cndSps(FSource[I - 1]))
				continue;
			if (SBPDFCore.isdigit(C))
			{
				// readInt throws on anything but a digit run followed by a non-regular byte, so
				// most digits that don't begin "N G obj" end in the catch.
				int[] P = new int[] { I };
				try
				{
					int N = (int)readInt(FSource, P, End);
					int G = (int)readInt(FSource, P, End);
					P[0] = skipSpaces(FSource, P[0], End);
					if (isKeyword(FSource, P[0], End, "obj"))
					{
						// The offset recorded is the position of the object number. A later copy
						// of the same object is added again, and by this method's own note the
						// later copy wins.
						FXRefs.addXRef(N, G, I, false, true);
						int Q = skipSpaces(FSource, P[0] + 3, End);
						// Only a dictionary right after "obj" is inspected: /Type /Catalog marks
						// the catalog, and /Type /XRef with /Root can serve as the trailer.
						if ((Q + 1 < End) && (FSource[Q] == '<') && (FSource[Q + 1] == '<'))
						{
							int[] R = new int[] { Q };
							TElPDFObject D = parseObject(FSource, R, End);
							if ((D instanceof TElPDFDictionary) && (SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)D, "Type", "", false), "Catalog") == 0))
							{
								CatalogNum = N;
								CatalogGen = G;
							}
							if ((D instanceof TElPDFDictionary) && (((TElPDFDictionary)D).getItemByName("Root") != null) && (SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary((TElPDFDictionary)D, "Type", "", false), "XRef") == 0))
								Trailer = (TElPDFDictionary)D;
						}
					}
				}
				catch (EElPDFError E)
				{
					// not an object header
				}
			}
			else if ((C == 't') && isKeyword(FSource, I, End, "trailer"))
			{
				// 7 skips "trailer". The dictionary counts only when it has /Root, and a later one
				// replaces an earlier one.
				int[] P = new int[] { I + 7 };
				try
				{
					TElPDFObject D = parseObject(FSource, P, End);
					if ((D instanceof TElPDFDictionary) && (((TElPDFDictionary)D).getItemByName("Root") != null))
						Trailer = (TElPDFDictionary)D;
				}
				catch (EElPDFError E)
				{
					// a damaged trailer
				}
			}
		}
		// With no usable trailer but a catalog found, a minimal trailer holding only /Root is
		// made.
		if ((Trailer == null) && (CatalogNum >= 0))
		{
			Trailer = new TElPDFDictionary(this);
			Trailer.setRender(true);
			SBPDFCore.addReferenceToDictionary(Trailer, "Root", createReference(CatalogNum, CatalogGen));
		}
		if (Trailer == null)
			throw new EElPDFError(720898, SPDFInvalidFile, "no trailer");
		// /Prev would point at sections that were not used. FStartXRef 0 also keeps
		// saveIncremental from writing a /Prev.
		Trailer.removeItemByName("Prev");
		FTrailer = Trailer;
		FTrailerFromStream = SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(Trailer, "Type", "", false), "XRef") == 0;
		FStartXRef = 0;
	}

	/**
	 * The indirect object ObjNum GenNum, parsed on first use; null if the file has none.
	 */
	public final TElPDFIndirect getIndirectObject(int ObjNum, int GenNum)
	{
		// The cache answers first; otherwise the entry must match both number and generation.
		TElPDFRef R = FObjects.find(ObjNum, GenNum);
		if (R != null)
			return R.FObj;
		int Idx = FXRefs.find(ObjNum, GenNum);
		if (Idx < 0)
			return null;
		long Key = ((long)GenNum << 32) | (ObjNum & 0xffffffffL);
		// An object already being loaded yields null here, which ends cycles such as an object
		// stream listed as its own container or a /Length that refers back into the stream being
		// parsed.
		if (!FLoading.add(Key))
			return null;
		TElPDFIndirect Ind;
		try
		{
			TElPDFXrefEntry E = FXRefs.getXRefs(Idx);
			// Objects from an object stream get no decryption of their own, because loading the
			// stream through getIndirectObject already decrypts its data.
			if (E.FEntryType == TPDFXrefEntryType.etObjStream)
				Ind = loadFromObjStream(E);
			else
			{
				Ind = parseIndirect(FSource, (int)E.Ofs);
				// Catches an entry whose offset lands on a different object.
				if (Ind.FObjNumber != ObjNum)
					throw new EElPDFError(720898, SPDFInvalidFile, "cross-reference entry points at another object");
				// The generation asked for replaces the one parsed from the header.
				Ind.FGenNumber = GenNum;
				if (needsDecryption(Ind))
					cryptObject(FSecurityHandler, Ind.getObj(), ObjNum, GenNum, false);
			}
		}
		finally
		{
			// Removing the key in finally lets a later call try again after a parse error.
			FLoading.remove(Key);
		}
		// An object is cached only when it loads; a failure throws and caches nothing.
		register(Ind);
		return Ind;
	}

	protected final void register(TElPDFIndirect Ind)
	{
		TElPDFRef R = new TElPDFRef(this, Ind.FObjNumber, Ind.FGenNumber);
		R.FObj = Ind;
		FObjects.add(R);
	}

	protected final boolean needsDecryption(TElPDFIndirect Ind)
	{
		// The encryption dictionary and cross-reference streams are stored unencrypted in PDF, so
		// they are never decrypted.
		if (FSecurityHandler == null)
			return false;
		TElPDFObject Enc = FTrailer == null ? null : FTrailer.getItemByName("Encrypt");
		if ((Enc instanceof TElPDFRef) && (((TElPDFRef)Enc).getObjNumber() == Ind.FObjNumber))
			return false;
		return !isXRefStream(Ind.getObj());
	}

	static final boolean isXRefStream(TElPDFObject Obj)
	{
		return (Obj instanceof TElPDFStream) && (SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(((TElPDFStream)Obj).getDict(), "Type", "", false), "XRef") == 0);
	}

	static final boolean isObjStream(TElPDFObject Obj)
	{
		return (Obj instanceof TElPDFStream) && (SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(((TElPDFStream)Obj).getDict(), "Type", "", false), "ObjStm") == 0);
	}

	/**
	 * Reads object E.ObjN from the object stream E.FStreamObj (7.5.7).
	 */
	protected final TElPDFIndirect loadFromObjStream(TElPDFXrefEntry E)
	{
		byte[] Data = FObjStmData.get(E.FStreamObj);
		// The object stream itself is asked for with generation 0.
		TElPDFIndirect StmInd = getIndirectObject(E.FStreamObj, 0);
		if ((StmInd == null) || !(StmInd.getObj() instanceof TElPDFStream))
			throw new EElPDFError(720898, SPDFInvalidFile, "object stream not found");
		TElPDFDictionary Dict = ((TElPDFStream)StmInd.getObj()).getDict();
		if (Data == null)
		{
			Data = ((TElPDFStream)StmInd.getObj()).getDecompressedStream();
			FObjStmData.put(E.FStreamObj, Data);
		}
		// The stream data begins with N pairs of object number and offset, the offsets counted
		// from /First. readInt stops at /First, so the header can't run into the objects.
		int N = SBPDFCore.getIntObjectFromDictionary(Dict, "N", 0, true);
		int First = SBPDFCore.getIntObjectFromDictionary(Dict, "First", 0, true);
		int[] P = new int[] { 0 };
		for (int I = 0; I < N; I++)
		{
			int Num = (int)readInt(Data, P, First);
			int Ofs = (int)readInt(Data, P, First);
			// The entry's index picks the pair, and the number there must match; otherwise the
			// loop ends and the error below is thrown. For example, /First 20 and the pair "12 35"
			// put object 12 at byte 55.
			if (I == E.FStreamIndex)
			{
				if (Num != E.ObjN)
					break;
				int[] Q = new int[] { First + Ofs };
				TElPDFIndirect result = new TElPDFIndirect(this, E.ObjN, 0);
				result.setObj(parseObject(Data, Q, Data.length));
				return result;
			}
		}
		throw new EElPDFError(720898, SPDFInvalidFile, "object not found in its object stream");
	}

	// Lexical level (7.2, 7.3)

	static final int skipSpaces(byte[] B, int P, int End)
	{
		while (P < End)
		{
			// A comment, from % to the end of the line, counts as white space, as in PDF syntax.
			if (SBPDFCore.cndSps(B[P]))
				P++;
			else if (B[P] == '%')
			{
				while ((P < End) && (B[P] != 10) && (B[P] != 13))
					P++;
			}
			else
				break;
		}
		return P;
	}

	static final boolean isKeyword(byte[] B, int P, int End, String K)
	{
		// K matches only as a whole word: it must end at End or be followed by a non-regular byte,
		// so "obj" does not match within "objx".
		int L = K.length();
		if (P + L > End)
			return false;
		for (int I = 0; I < L; I++)
			if (B[P + I] != (byte)K.charAt(I))
				return false;
		return (P + L == End) || !SBPDFCore.cndRegular(B[P + L]);
	}

	/**
	 * Skips white space and reads an unsigned integer.
	 */
	static final long readInt(byte[] B, int[] P, int End)
	{
		int Q = skipSpaces(B, P[0], End);
		int S = Q;
		long result = 0;
		// At most 18 digits are read, so the value fits in a long.
		while ((Q < End) && SBPDFCore.isdigit(B[Q]) && (Q - S < 18))
		{
			result = result * 10 + (B[Q] - '0');
			Q++;
		}
		// No digits, or a regular byte right after them (as in "12a"), throws with offset S and
		// leaves P[0] unchanged.
		if ((Q == S) || ((Q < End) && SBPDFCore.cndRegular(B[Q])))
			throw new EElPDFError(720898, SPDFInvalidObject, S);
		P[0] = Q;
		return result;
	}

	/**
	 * Parses "N G obj", the object (a dictionary followed by "stream" makes a stream object) and
	 * "endobj".
	 */
	protected final TElPDFIndirect parseIndirect(byte[] B, int Pos)
	{
		int End = B.length;
		int[] P = new int[] { Pos };
		int N = (int)readInt(B, P, End);
		int G = (int)readInt(B, P, End);
		P[0] = skipSpaces(B, P[0], End);
		if (!isKeyword(B, P[0], End, "obj"))
			throw new EElPDFError(720898, SPDFInvalidObject, Pos);
		P[0] = skipSpaces(B, P[0] + 3, End);
		TElPDFObject Obj;
		// The empty body "N G obj endobj" yields a null object.
		if (isKeyword(B, P[0], End, "endobj"))
		{
			Obj = new TElPDFNull(this);
			Obj.setData(SBUtils.bytesOfString("null"));
		}
		else
			Obj = parseObject(B, P, End);
		int Q = skipSpaces(B, P[0], End);
		// Only a dictionary followed by the "stream" keyword becomes a stream, and its data starts
		// after the keyword's 6 bytes.
		if ((Obj instanceof TElPDFDictionary) && isKeyword(B, Q, End, "stream"))
			Obj = parseStreamData(B, (TElPDFDictionary)Obj, Q + 6, P);
		P[0] = skipSpaces(B, P[0], End);
		TElPDFIndirect result = new TElPDFIndirect(this, N, G);
		result.FOffset = Pos;
		result.setObj(Obj);
		return result;
	}

	protected final TElPDFStream parseStreamData(byte[] B, TElPDFDictionary Dict, int Pos, int[] P)
	{
		int End = B.length;
		// The end of line after "stream" may be CR LF, LF or a lone CR.
		if ((Pos < End) && (B[Pos] == 13))
			Pos++;
		if ((Pos < End) && (B[Pos] == 10))
			Pos++;
		int Len = -1;
		TElPDFObject LenObj = Dict.getItemByName("Length");
		// An indirect /Length is resolved first, which may parse another object, or give null
		// through FLoading.
		if (LenObj instanceof TElPDFRef)
		{
			TElPDFIndirect LenInd = getIndirectObject(((TElPDFRef)LenObj).getObjNumber(), ((TElPDFRef)LenObj).getGenNumber());
			LenObj = LenInd == null ? null : LenInd.getObj();
		}
		if (LenObj instanceof TElPDFReal)
			Len = ((TElPDFReal)LenObj).getIntValue();
		int DataEnd;
		// /Length is used only when it stays inside B and "endstream" follows it after white
		// space. For example, data at 100 with /Length 50, a LF at 150 and "endstream" at 151
		// gives bytes 100 to 149.
		if ((Len >= 0) && (Pos + Len <= End) && isKeyword(B, skipSpaces(B, Pos + Len, End), End, "endstream"))
			DataEnd = Pos + Len;
		else
		{
			// a wrong /Length: the data ends at "endstream", less the end of line before it
			int K = indexOf(B, "endstream", Pos, End);
			if (K < 0)
				throw new EElPDFError(720898, SPDFInvalidObject, Pos);
			DataEnd = K;
			if ((DataEnd > Pos) && (B[DataEnd - 1] == 10))
				DataEnd--;
			if ((DataEnd > Pos) && (B[DataEnd - 1] == 13))
				DataEnd--;
		}
		TElPDFStream result = new TElPDFStream(this);
		result.setDict(Dict);
		result.FStream = SBStrUtils.copy(B, Pos, DataEnd - Pos);
		// 9 skips "endstream".
		P[0] = skipSpaces(B, DataEnd, End) + 9;
		return result;
	}

	/**
	 * Parses the object at P[0] and the white space after it, which becomes its sp_after.
	 */
	protected final TElPDFObject parseObject(byte[] B, int[] P, int End)
	{
		// Each branch leaves Q on the first byte after the object. The white space that follows is
		// then kept in sp_after, as sp_before keeps the white space after << or [, so the source
		// spacing stays with the object.
		int Start = skipSpaces(B, P[0], End);
		if (Start >= End)
			throw new EElPDFError(720898, SPDFInvalidObject, Start);
		int Q = Start;
		int C = B[Q] & 255;
		TElPDFObject result;
		if (C == '/')
		{
			Q++;
			// A name runs to the first non-regular byte, and its data keeps the slash.
			while ((Q < End) && SBPDFCore.cndRegular(B[Q]))
				Q++;
			result = new TElPDFName(this);
			result.setData(SBStrUtils.copy(B, Start, Q - Start));
		}
		else if (C == '(')
		{
			// Depth counts nested parentheses, and a backslash skips the next byte, so escaped
			// parentheses don't count. For example, (a\)b) ends at its last ")", and the data
			// keeps both delimiters.
			int Depth = 0;
			while (Q < End)
			{
				if (B[Q] == '\\')
					Q++;
				else if (B[Q] == '(')
					Depth++;
				else if ((B[Q] == ')') && (--Depth == 0))
					break;
				Q++;
			}
			if (Q >= End)
				throw new EElPDFError(720898, SPDFInvalidObject, Start);
			Q++;
			result = new TElPDFString(this);
			result.setData(SBStrUtils.copy(B, Start, Q - Start));
		}
		else if ((C == '<') && (Q + 1 < End) && (B[Q + 1] == '<'))
		{
			TElPDFDictionary Dict = new TElPDFDictionary(this);
			int[] R = new int[] { Q + 2 };
			Dict.sp_before = spaces(B, R, End);
			while (true)
			{
				R[0] = skipSpaces(B, R[0], End);
				if (R[0] + 1 >= End)
					throw new EElPDFError(720898, SPDFInvalidObject, Start);
				if ((B[R[0]] == '>') && (B[R[0] + 1] == '>'))
				{
					R[0] += 2;
					break;
				}
				int KeyStart = R[0];
				// Keys must be names, and each value records its parent and its offset from the
				// dictionary's start.
				TElPDFObject Key = parseObject(B, R, End);
				if (!(Key instanceof TElPDFName))
					throw new EElPDFError(720898, SPDFInvalidObject, KeyStart);
				int ValStart = skipSpaces(B, R[0], End);
				TElPDFObject Value = parseObject(B, R, End);
				// For example, in "<</A 1>>" the value 1 has offset 5.
				Value.FOffset = ValStart - Start;
				Value.FParent = Dict;
				Dict.flist.addObject(((TElPDFName)Key).getName(), Value);
			}
			Q = R[0];
			Dict.FData = SBStrUtils.copy(B, Start, Q - Start);
			Dict.fRender = true;
			result = Dict;
		}
		else if (C == '<')
		{
			// A hex string runs to the first ">", with no check of its contents.
			while ((Q < End) && (B[Q] != '>'))
				Q++;
			if (Q >= End)
				throw new EElPDFError(720898, SPDFInvalidObject, Start);
			Q++;
			result = new TElPDFString(this);
			result.setData(SBStrUtils.copy(B, Start, Q - Start));
		}
		else if (C == '[')
		{
			TElPDFArray Arr = new TElPDFArray(this);
			int[] R = new int[] { Q + 1 };
			Arr.sp_before = spaces(B, R, End);
			while (true)
			{
				R[0] = skipSpaces(B, R[0], End);
				if (R[0] >= End)
					throw new EElPDFError(720898, SPDFInvalidObject, Start);
				if (B[R[0]] == ']')
				{
					R[0]++;
					break;
				}
				int ItemStart = R[0];
				TElPDFObject Item = parseObject(B, R, End);
				Item.FOffset = ItemStart - Start;
				Item.FParent = Arr;
				// Array items are stored under an empty name.
				Arr.flist.addObject("", Item);
			}
			Q = R[0];
			Arr.FData = SBStrUtils.copy(B, Start, Q - Start);
			Arr.fRender = true;
			result = Arr;
		}
		else if (SBPDFCore.isdigit((byte)C) || (C == '+') || (C == '-') || (C == '.'))
		{
			Q++;
			// A number is any run of digits, dots and signs; it is not checked further here.
			while ((Q < End) && (SBPDFCore.isdigit(B[Q]) || (B[Q] == '.') || (B[Q] == '-') || (B[Q] == '+')))
				Q++;
			result = null;
			// An unsigned integer may begin "N G R": a generation must follow, with R as a whole
			// word after it. "12 0 R" becomes a reference to 12 0, while "12 0 obj" or "12 ]"
			// leave just the number 12, and parsing goes on after it.
			if (SBPDFCore.isdigit((byte)C) && isUnsigned(B, Start, Q))
			{
				// "N G R" is a reference
				int[] R = new int[] { Q };
				try
				{
					long Gen = readInt(B, R, End);
					int K = skipSpaces(B, R[0], End);
					if (isKeyword(B, K, End, "R") && (Gen < 65536))
					{
						int[] S = new int[] { Start };
						result = new TElPDFRef(this, (int)readInt(B, S, End), (int)Gen);
						// K + 1 moves past the R.
						Q = K + 1;
					}
				}
				catch (EElPDFError E)
				{
					// a lone number
				}
			}
			if (result == null)
			{
				result = new TElPDFReal(this);
				result.setData(SBStrUtils.copy(B, Start, Q - Start));
			}
		}
		else if (SBPDFCore.cndRegular((byte)C))
		{
			// Among bare words only true, false and null are objects here; any other word, such as
			// a lone R, throws.
			while ((Q < End) && SBPDFCore.cndRegular(B[Q]))
				Q++;
			String Word = SBUtils.stringOfBytes(SBStrUtils.copy(B, Start, Q - Start));
			if ((SBUtils.compareStr(Word, "true") == 0) || (SBUtils.compareStr(Word, "false") == 0))
				result = new TElPDFBoolean(this);
			else if (SBUtils.compareStr(Word, "null") == 0)
				result = new TElPDFNull(this);
			else
				throw new EElPDFError(720898, SPDFInvalidObject, Start);
			result.setData(SBUtils.bytesOfString(Word));
		}
		else
			throw new EElPDFError(720898, SPDFInvalidObject, Start);
		int[] R = new int[] { Q };
		result.sp_after = spaces(B, R, End);
		P[0] = R[0];
		return result;
	}

	static final boolean isUnsigned(byte[] B, int From, int To)
	{
		for (int I = From; I < To; I++)
			if (!SBPDFCore.isdigit(B[I]))
				return false;
		return true;
	}

	/**
	 * The white space at P[0], which P[0] is moved past.
	 */
	static final byte[] spaces(byte[] B, int[] P, int End)
	{
		// Unlike skipSpaces, this stops at a comment.
		int Q = P[0];
		while ((Q < End) && SBPDFCore.cndSps(B[Q]))
			Q++;
		byte[] result = SBStrUtils.copy(B, P[0], Q - P[0]);
		P[0] = Q;
		return result;
	}

	// Encryption of objects

	/**
	 * Decrypts (or, with Encrypt, encrypts) every string and stream inside Obj with the key of
	 * object ObjNum GenNum. Containers are rendered again afterwards.
	 */
	protected final void cryptObject(TElPDFSecurityHandler Handler, TElPDFObject Obj, int ObjNum, int GenNum, boolean Encrypt)
	{
		if (Obj instanceof TElPDFString)
		{
			TElPDFString S = (TElPDFString)Obj;
			// When encrypting, the string is switched to hex, since the ciphertext is binary.
			byte[] Data = SBUtils.bytesOfString(S.getStr());
			Data = Encrypt ? Handler.encryptData(ObjNum, GenNum, Data, false) : Handler.decryptData(ObjNum, GenNum, Data, false);
			if (Encrypt)
				S.setEncoding(TPDFStringEncoding.seHexadecimal);
			S.setStr(SBUtils.stringOfBytes(Data));
		}
		else if (Obj instanceof TElPDFStream)
		{
			TElPDFStream S = (TElPDFStream)Obj;
			// The stream dictionary's strings are transformed before the data.
			cryptObject(Handler, S.getDict(), ObjNum, GenNum, Encrypt);
			boolean Metadata = SBUtils.compareStr(SBPDFCore.getNameObjectFromDictionary(S.getDict(), "Type", "", false), "Metadata") == 0;
			// Cross-reference streams are never transformed, and a /Type /Metadata stream is left
			// alone when the handler does not encrypt metadata.
			if (!isXRefStream(S) && (!Metadata || Handler.getEncryptMetadata()))
			{
				S.FStream = Encrypt ? Handler.encryptData(ObjNum, GenNum, S.FStream, true) : Handler.decryptData(ObjNum, GenNum, S.FStream, true);
				// The length changes with the transformation, so /Length is set again.
				S.updateLength();
			}
		}
		else if (Obj instanceof TElPDFArray)
		{
			TElPDFArray A = (TElPDFArray)Obj;
			// the value of a signature dictionary is not encrypted
			boolean Sig = (A instanceof TElPDFDictionary) && (((TElPDFDictionary)A).getItemByName("ByteRange") != null);
			for (int I = 0; I < A.getCount(); I++)
				if (!Sig || (SBUtils.compareStr(((TElPDFDictionary)A).getNames(I), "Contents") != 0))
					cryptObject(Handler, A.getItems(I), ObjNum, GenNum, Encrypt);
			// Renders the container again from its transformed items.
			A.refresh();
		}
	}

	// Creating objects

	/**
	 * Makes Obj the indirect object with the next free number and queues it for the next update.
	 */
	public final TElPDFIndirect createIndirectObject(TElPDFObject Obj, int[] ObjNum, int[] GenNum)
	{
		// Numbers are never reused, and the generation is always 0; ObjNum and GenNum are
		// one-element output arrays.
		TElPDFIndirect result = new TElPDFIndirect(this, FNextObjNumber++, 0);
		result.setObj(Obj);
		register(result);
		result.xrefAdd();
		ObjNum[0] = result.FObjNumber;
		GenNum[0] = result.FGenNumber;
		return result;
	}

	public final TElPDFRef createReference(int ObjNum, int GenNum)
	{
		return new TElPDFRef(this, ObjNum, GenNum);
	}

	protected final void queueUpdate(TElPDFIndirect Ind, boolean MoveToEnd)
	{
		// Adds Ind once. MoveToEnd moves an object already queued to the end, so saveIncremental
		// writes it after the others.
		int Idx = FUpdated.indexOf(Ind);
		if ((Idx >= 0) && MoveToEnd)
		{
			FUpdated.removeAt(Idx);
			Idx = -1;
		}
		if (Idx < 0)
			FUpdated.add(Ind);
	}

	/**
	 * The file identifier (7.5.5): the first string of the trailer's /ID, made from the file's
	 * contents and the time when missing.
	 */
	public final byte[] getFileID()
	{
		// A new ID is made only when /ID is missing or its first item isn't a string.
		TElPDFArray ID = SBPDFCore.getArrayObjectFromDictionary(FTrailer, "ID", false);
		if ((ID != null) && (ID.getCount() > 0) && (ID.getItems(0) instanceof TElPDFString))
			return SBUtils.bytesOfString(((TElPDFString)ID.getItems(0)).getStr());
		// The seed is the source length and the current nanosecond clock, and its hash becomes
		// both ID strings.
		byte[] Seed = SBUtils.bytesOfString(SBStrUtils.intToStr(FSource.length) + " " + System.nanoTime());
		byte[] Value = ObnoRix.Base.TElHashFunction.hash(ObnoRix.Base.TElHashFunction.class, 28930, Seed, 0, Seed.length);
		ID = new TElPDFArray(this);
		for (int I = 0; I < 2; I++)
		{
			TElPDFString S = new TElPDFString(this);
			S.setEncoding(TPDFStringEncoding.seHexadecimal);
			S.setStr(SBUtils.stringOfBytes(Value));
			ID.add(S);
		}
		ID.setRender(true);
		// With no trailer yet, one is created to hold /ID.
		if (FTrailer == null)
		{
			FTrailer = new TElPDFDictionary(this);
			FTrailer.setRender(true);
		}
		FTrailer.setItemByName("ID", ID);
		return Value;
	}

	// Writing

	/**
	 * Writes Ind to Stream (encrypted by Handler unless Handler is null) and returns the object
	 * written, which is a copy when encrypted.
	 */
	protected final TElPDFIndirect writeIndirect(TElStream Stream, TElPDFIndirect Ind, TElPDFSecurityHandler Handler)
	{
		// Encrypting a copy keeps the object that getIndirectObject hands out in plain form.
		TElPDFIndirect Written = Ind;
		// Cross-reference streams and the encryption dictionary are written as they are.
		if ((Handler != null) && !isXRefStream(Ind.getObj()) && !Handler.isEncryptionDictionary(Ind.getObj()))
		{
			Written = (TElPDFIndirect)Ind.createCopy();
			cryptObject(Handler, Written.getObj(), Ind.FObjNumber, Ind.FGenNumber, true);
		}
		Written.write(Stream, true);
		return Written;
	}

	/**
	 * The trailer entries carried over to a new trailer, without those of the previous section.
	 */
	protected final TElPDFDictionary copyTrailer()
	{
		TElPDFDictionary result = new TElPDFDictionary(this);
		// For a stream-form trailer, the stream's own keys are dropped as well, such as /W and
		// /Filter, which describe the old stream's data.
		String[] Skip = FTrailerFromStream ? new String[] { "Prev", "XRefStm", "Size", "Type", "W", "Index", "Filter", "DecodeParms", "Length", "DL" } : new String[] { "Prev", "XRefStm", "Size" };
		for (int I = 0; (FTrailer != null) && (I < FTrailer.getCount()); I++)
		{
			String Name = FTrailer.getNames(I);
			boolean Keep = true;
			for (int K = 0; K < Skip.length; K++)
				if (SBUtils.compareStr(Name, Skip[K]) == 0)
					Keep = false;
			if (Keep)
				result.flist.addObject(Name, FTrailer.getItems(I).createCopy());
		}
		result.setRender(true);
		return result;
	}

	/**
	 * Appends the queued objects, a cross-reference section and a trailer to the stream the file
	 * was opened from (7.5.6); nothing when no object is queued.
	 */
	public void saveIncremental()
	{
		if (FStream == null)
			throw new EElPDFError(720906, SPDFFileNotOpened);
		if (FUpdated.getCount() == 0)
			return;
		TElStream S = FStream;
		// Writing always starts at the end, whatever the stream's position was.
		S.setPosition(S.getLength());
		int Last = FSource.length - 1;
		// Starts the update on a new line when the file does not end with one.
		if ((Last < 0) || ((FSource[Last] != 10) && (FSource[Last] != 13)))
			SBPDFCore.writeArr(S, pdf_eol());
		ArrayList Entries = new ArrayList();
		for (int I = 0; I < FUpdated.getCount(); I++)
		{
			TElPDFIndirect Ind = (TElPDFIndirect)FUpdated.getItem(I);
			long Ofs = S.getPosition();
			writeIndirect(S, Ind, outputHandler());
			// Each entry holds number, generation and offset.
			Entries.add_2(new long[] { Ind.FObjNumber, Ind.FGenNumber, Ofs });
		}
		TElPDFDictionary Trailer = copyTrailer();
		long XRefOfs;
		if (FXRefIsStream)
		{
			// The cross-reference stream takes the next number and lists itself among the entries.
			int Num = FNextObjNumber++;
			XRefOfs = S.getPosition();
			Entries.add_2(new long[] { Num, 0, XRefOfs });
			TElPDFStream Stm = SBPDFCore.createStream(this);
			TElPDFDictionary Dict = Stm.getDict();
			// The trailer entries move into the stream dictionary and are given it as parent.
			for (int I = 0; I < Trailer.getCount(); I++)
			{
				Dict.flist.addObject(Trailer.getNames(I), Trailer.getItems(I));
				Trailer.getItems(I).FParent = Dict;
			}
			SBPDFCore.addNameObjectToDictionary(Dict, "Type", "XRef");
			SBPDFCore.addIntObjectToDictionary(Dict, "Size", FNextObjNumber);
			// /Index lists runs of consecutive numbers; for example, objects 4, 5 and 9 give [4 2
			// 9 1].
			int[][] Sections = sections(Entries);
			TElPDFArray Index = new TElPDFArray(this);
			for (int I = 0; I < Sections.length; I++)
			{
				SBPDFCore.addIntObjectToArray(Index, Sections[I][0]);
				SBPDFCore.addIntObjectToArray(Index, Sections[I][1]);
			}
			Index.setRender(true);
			Dict.setItemByName("Index", Index);
			// Rows are 7 bytes: type 1, a 4-byte offset and a 2-byte generation.
			TElPDFArray W = new TElPDFArray(this);
			SBPDFCore.addIntObjectToArray(W, 1);
			SBPDFCore.addIntObjectToArray(W, 4);
			SBPDFCore.addIntObjectToArray(W, 2);
			W.setRender(true);
			Dict.setItemByName("W", W);
			if (FStartXRef > 0)
				SBPDFCore.addIntObjectToDictionary(Dict, "Prev", (int)FStartXRef);
			byte[] Rows = new byte[Entries.getCount() * 7];
			// Rows follow object number order, the same order sections uses for /Index, and the
			// generation goes big-endian into the last two bytes.
			long[][] Sorted = sortedEntries(Entries);
			for (int I = 0; I < Sorted.length; I++)
			{
				Rows[I * 7] = 1;
				SBUtils.sbMove(SBPDFUtils.intToByteArray((int)Sorted[I][2], false), 0, Rows, I * 7 + 1, 4);
				Rows[I * 7 + 5] = (byte)(Sorted[I][1] >>> 8);
				Rows[I * 7 + 6] = (byte)Sorted[I][1];
			}
			Stm.setStream(Rows);
			SBPDFCore.compressStream(Stm, true);
			TElPDFIndirect Ind = new TElPDFIndirect(this, Num, 0);
			Ind.setObj(Stm);
			// Written straight away rather than through writeIndirect, so it is never encrypted;
			// registering it lets getIndirectObject find it.
			Ind.write(S, true);
			register(Ind);
			Trailer = Dict;
		}
		else
		{
			XRefOfs = S.getPosition();
			writeXRefTable(S, Entries, false);
			// /Size is the next free number, and /Prev is present only while FStartXRef is known.
			SBPDFCore.addIntObjectToDictionary(Trailer, "Size", FNextObjNumber);
			if (FStartXRef > 0)
				SBPDFCore.addIntObjectToDictionary(Trailer, "Prev", (int)FStartXRef);
			SBPDFCore.writeArr(S, SBUtils.bytesOfString("trailer" + FNewLine));
			Trailer.write(S, true);
			SBPDFCore.writeArr(S, pdf_eol());
		}
		SBPDFCore.writeArr(S, SBUtils.bytesOfString("startxref" + FNewLine + XRefOfs + FNewLine + "%%EOF" + FNewLine));
		// The new entries join FXRefs, and loadSource at the end makes their offsets readable.
		for (int I = 0; I < Entries.getCount(); I++)
		{
			long[] E = (long[])Entries.getItem(I);
			FXRefs.addXRef((int)E[0], (int)E[1], E[2], false, true);
		}
		for (int I = 0; I < FUpdated.getCount(); I++)
			((TElPDFIndirect)FUpdated.getItem(I)).FXrefAdded = false;
		FUpdated.clear();
		FTrailer = Trailer;
		FTrailerFromStream = FXRefIsStream;
		// The new section becomes the one the next update points back to.
		FStartXRef = XRefOfs;
		loadSource();
	}

	static final long[][] sortedEntries(ArrayList Entries)
	{
		long[][] result = new long[Entries.getCount()][];
		for (int I = 0; I < result.length; I++)
			result[I] = (long[])Entries.getItem(I);
		// Sorts by object number only; the entry arrays are shared with the list.
		java.util.Arrays.sort(result, (A, B) -> Long.compare(A[0], B[0]));
		return result;
	}

	/**
	 * The subsections (first number, count) of runs of consecutive object numbers.
	 */
	static final int[][] sections(ArrayList Entries)
	{
		long[][] Sorted = sortedEntries(Entries);
		java.util.ArrayList<int[]> result = new java.util.ArrayList<int[]>();
		for (int I = 0; I < Sorted.length; I++)
		{
			int[] Last = result.isEmpty() ? null : result.get(result.size() - 1);
			// A number that continues the last run extends it, while a gap or a repeated number
			// starts a new run; for example, 1, 2, 3 and 7 give {1, 3} and {7, 1}.
			if ((Last != null) && (Last[0] + Last[1] == Sorted[I][0]))
				Last[1]++;
			else
				result.add(new int[] { (int)Sorted[I][0], 1 });
		}
		return result.toArray(new int[0][]);
	}

	/**
	 * Writes "xref" and the entries (7.5.4), each 20 bytes; Full adds the free entry of object 0.
	 */
	protected final void writeXRefTable(TElStream S, ArrayList Entries, boolean Full)
	{
		if (Full)
			Entries.add_2(new long[] { 0, 65535, -1 });
		long[][] Sorted = sortedEntries(Entries);
		int[][] Sections = sections(Entries);
		StringBuilder SB = new StringBuilder("xref" + FNewLine);
		// K walks Sorted in step with Sections, since both come from the same sort.
		int K = 0;
		for (int I = 0; I < Sections.length; I++)
		{
			SB.append(Sections[I][0]).append(' ').append(Sections[I][1]).append(FNewLine);
			for (int J = 0; J < Sections[I][1]; J++, K++)
			{
				boolean Free = Sorted[K][2] < 0;
				// Each row is exactly 20 bytes, whatever FNewLine is; for example, offset 512 with
				// generation 0 gives "0000000512 00000 n".
				SB.append(String.format(java.util.Locale.ROOT, "%010d %05d %s\r\n", Free ? 0 : Sorted[K][2], Sorted[K][1], Free ? "f" : "n"));
			}
		}
		SBPDFCore.writeArr(S, SBUtils.bytesOfString(SB.toString()));
	}

	/**
	 * Writes the whole file to Dest: every object in use (objects of object streams as plain
	 * objects; cross-reference and object streams left out), encrypted by the output handler, a
	 * cross-reference table and a trailer. The file stays open on its old stream.
	 */
	public void saveToStream(TElStream Dest)
	{
		if (FTrailer == null)
			throw new EElPDFError(720906, SPDFFileNotOpened);
		TElPDFSecurityHandler Handler = outputHandler();
		TElPDFDictionary Trailer = copyTrailer();
		// The old /Encrypt is dropped, and one is added below only when there is an output
		// handler.
		Trailer.removeItemByName("Encrypt");
		TElPDFObject OldEnc = FTrailer.getItemByName("Encrypt");
		int OldEncNum = OldEnc instanceof TElPDFRef ? ((TElPDFRef)OldEnc).getObjNumber() : -1;
		// The header carries the stored version, followed by a comment line of high bytes that
		// marks the file as binary.
		SBPDFCore.writeArr(Dest, SBUtils.bytesOfString("%PDF-" + FVersion + FNewLine + "%\u00e2\u00e3\u00cf\u00d3" + FNewLine));
		// A TreeMap keeps the numbers in order with one generation each; a generation from
		// FObjects overrides one from FXRefs.
		java.util.TreeMap<Integer, Integer> Numbers = new java.util.TreeMap<Integer, Integer>();
		for (int I = 0; I < FXRefs.getCount(); I++)
			Numbers.put(FXRefs.getXRefs(I).ObjN, FXRefs.getXRefs(I).GenN);
		for (int I = 0; I < FObjects.getCount(); I++)
		{
			TElPDFRef R = (TElPDFRef)FObjects.getItems(I);
			Numbers.put(R.getObjNumber(), R.getGenNumber());
		}
		ArrayList Entries = new ArrayList();
		HashSet<Integer> Written = new HashSet<Integer>();
		for (java.util.Map.Entry<Integer, Integer> E : Numbers.entrySet())
		{
			if (E.getKey() == OldEncNum)
				continue;
			TElPDFIndirect Ind = getIndirectObject(E.getKey(), E.getValue());
			// Missing objects, cross-reference streams and object streams are skipped, while
			// objects loaded from object streams are written as plain objects.
			if ((Ind == null) || isXRefStream(Ind.getObj()) || isObjStream(Ind.getObj()))
				continue;
			long Ofs = Dest.getPosition();
			writeIndirect(Dest, Ind, Handler);
			Entries.add_2(new long[] { E.getKey(), E.getValue(), Ofs });
			Written.add(E.getKey());
		}
		int Size = FNextObjNumber;
		if (Handler != null)
		{
			// The encryption dictionary reuses the old number, or else takes a new one, which
			// raises /Size.
			int Num = OldEncNum > 0 ? OldEncNum : Size++;
			TElPDFIndirect Ind = new TElPDFIndirect(this, Num, 0);
			Ind.setObj(Handler.getEncryptionDictionary());
			long Ofs = Dest.getPosition();
			Ind.write(Dest, true);
			Entries.add_2(new long[] { Num, 0, Ofs });
			Written.add(Num);
			SBPDFCore.addReferenceToDictionary(Trailer, "Encrypt", createReference(Num, 0));
		}
		// numbers not in use are free
		for (int N = 1; N < Size; N++)
			if (!Written.contains(N))
				Entries.add_2(new long[] { N, 0, -1 });
		long XRefOfs = Dest.getPosition();
		writeXRefTable(Dest, Entries, true);
		SBPDFCore.addIntObjectToDictionary(Trailer, "Size", Size);
		SBPDFCore.writeArr(Dest, SBUtils.bytesOfString("trailer" + FNewLine));
		Trailer.write(Dest, true);
		// The trailer is followed by startxref, the table's offset and %%EOF.
		SBPDFCore.writeArr(Dest, SBUtils.bytesOfString(FNewLine + "startxref" + FNewLine + XRefOfs + FNewLine + "%%EOF" + FNewLine));
	}
}
