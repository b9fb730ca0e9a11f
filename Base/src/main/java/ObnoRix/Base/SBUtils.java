/*
 * Static helpers with no shared state apart from the global lock and the global object list.
 * Var-parameter helpers replace the array in slot 0 rather than writing into it, so callers must
 * read Ref[0] again after a call and not keep the old array. The byte-order readers and writers
 * carry the digest, long-integer, GUID and DSA routines, which turn words into bytes and back with
 * them. Every formatter, parser and calendar works in UTC, and the default zone enters only
 * through now, localTimeToUTCTime, utcTimeToLocalTime and the local RFC 822 writer. Buffer-filling
 * routines share one size protocol: the size slot holds the room on entry and the needed or
 * written count on return.
 */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Helpers that every unit uses: dynamic arrays and strings (var parameters come as one-element
 * arrays), byte order, dates (a Date holds a Pascal TDateTime: its fields read in UTC are the
 * date and time) and the licence.
 */
public final class SBUtils {
	private SBUtils() {
	}

	/**
	 * With every formatter and calendar set to this zone, a Date's fields come out exactly as
	 * stored and the machine's own zone never shifts them.
	 */
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** OLE automation day 0, 1899-12-30, in Java milliseconds. */
	static final long OA_ZERO = -2209161600000L;

	/**
	 * Day arithmetic adds this fixed span; UTC has no daylight-saving days of 23 or 25 hours, so N
	 * days is always N times this.
	 */
	static final long MILLIS_PER_DAY = 86400000L;

	// ---- the licence

	/**
	 * Checks that a valid licence key is set. None is (the library has no way to set one), so it
	 * raises EElLicenseError.
	 */
	public static void checkLicenseKey() {
		throw new EElLicenseError("No ObnoRix license key is set. Please set a valid license key to use the components.");
	}

	/** The licence types that the licence key grants: none. */
	public static EnumSet<TSBLicenseType> getLicense() {
		return EnumSet.noneOf(TSBLicenseType.class);
	}

	/** The licence's version: 0, no licence. */
	public static int getVersion() {
		return 0;
	}

	public static String getUserName() {
		return "";
	}

	public static String getCompanyName() {
		return "";
	}

	/** The days left of an evaluation licence: none. */
	public static int getRemainingDays() {
		return 0;
	}

	/** Integrity checks placed inside the algorithms; nothing to check. */
	public static void intCheckA() {
	}

	public static void intCheckB() {
	}

	/** SHA-1 initial value H0 (FIPS 180-4). */
	public static int getC1() {
		return 0x67452301;
	}

	/** SHA-1 initial value H4 (FIPS 180-4). */
	public static int getC2() {
		return 0xC3D2E1F0;
	}

	/**
	 * The key sizes of the TLS cipher suites (37 entries) that the TLS client reads. The table is
	 * the maker's and came without its values: it stays empty.
	 */
	public static byte[] getC3() {
		return new byte[37];
	}

	/** The hash sizes of the SSL 3 cipher suites (25 entries): the maker's table, empty. */
	public static byte[] getC4() {
		return new byte[25];
	}

	// ---- objects and global state

	/** Frees the object in Ref[0] (if it is a TObject) and sets Ref[0] to null. */
	public static void freeAndNil(Object[] Ref) {
		// The slot is cleared before Free runs, so it is already null if Free throws, and a second
		// call sees null and frees nothing.
		Object o = Ref[0];
		Ref[0] = null;
		if (o instanceof TObject)
			((TObject) o).Free();
	}

	/**
	 * Reentrant: a thread holding the lock may acquire it again and must release it as many times;
	 * releasing on a thread that doesn't hold it throws IllegalMonitorStateException.
	 */
	private static final ReentrantLock GlobalLock = new ReentrantLock();

	/**
	 * Objects held here stay reachable, so the garbage collector leaves them; the list is guarded
	 * by its own monitor, not by GlobalLock, so callers take no lock.
	 */
	private static final java.util.ArrayList<Object> GlobalObjects = new java.util.ArrayList<Object>();

	public static void acquireGlobalLock() {
		GlobalLock.lock();
	}

	public static void releaseGlobalLock() {
		GlobalLock.unlock();
	}

	/** Keeps a library-wide object alive until it is unregistered. */
	public static void registerGlobalObject(Object Obj) {
		synchronized (GlobalObjects) {
			// Membership uses equals, so registering an equal object twice keeps one entry, and a
			// single unregister removes it.
			if (!GlobalObjects.contains(Obj))
				GlobalObjects.add(Obj);
		}
	}

	public static void unregisterGlobalObject(Object Obj) {
		synchronized (GlobalObjects) {
			GlobalObjects.remove(Obj);
		}
	}

	/**
	 * What happens to an exception that a caller catches and can't handle (callers rethrow when
	 * this returns true): a licence error goes on to the caller, the others are swallowed.
	 */
	public static boolean defaultExceptionHandler(Exception E) {
		// Only EElLicenseError and its subclasses give true; any other exception, or null, gives
		// false.
		return E instanceof EElLicenseError;
	}

	/**
	 * Chosen over the Exception overload when the static type is RuntimeException; the result is
	 * the same.
	 */
	public static boolean defaultExceptionHandler(RuntimeException E) {
		return E instanceof EElLicenseError;
	}

	/**
	 * Trims from the end first, then pads with null entries, so the items up to Size keep their
	 * places.
	 */
	public static void setArrayListSize(ArrayList List, int Size) {
		while (List.size() > Size)
			List.remove(List.size() - 1);
		while (List.size() < Size)
			List.add((Object) null);
	}

	// ---- arrays

	public static byte[] emptyArray() {
		return new byte[0];
	}

	public static byte[] emptyByteArray() {
		return new byte[0];
	}

	public static AnsistringClass emptyAnsiString() {
		return AnsistringClass.CreateFromLiteralStringBytes("", (short) 0);
	}

	public static byte[] zeroArray(int Size) {
		return new byte[Size];
	}

	public static int getArraySize(byte[] A) {
		return A == null ? 0 : A.length;
	}

	public static int constLength(TByteArrayConst A) {
		return A.Data.length;
	}

	/** The chars of S (one byte each). */
	public static byte[] createByteArrayConst(AnsistringClass S) {
		return bytesOfAnsiString(S);
	}

	public static void setLength(byte[][] Ref, int Len) {
		// Arrays.copyOf keeps the first Len bytes and pads with zeros, so growing {1,2} to 4 gives
		// {1,2,0,0}; a null slot counts as empty, and a negative Len throws
		// NegativeArraySizeException.
		Ref[0] = Arrays.copyOf(Ref[0] == null ? new byte[0] : Ref[0], Len);
	}

	public static void setLength(byte[][] Ref, byte Len) {
		// The byte is read unsigned, so (byte) 0x80 asks for 128 bytes, not -128.
		setLength(Ref, Len & 0xff);
	}

	public static void setLength(byte[][] Ref, short Len) {
		// A short widens with its sign, so a negative value reaches Arrays.copyOf and throws.
		setLength(Ref, (int) Len);
	}

	/** Secure is accepted for the callers; the old contents are kept as far as they fit. */
	public static void setLength(byte[][] Ref, int Len, boolean Secure) {
		setLength(Ref, Len);
	}

	public static void setLength(byte[][][] Ref, int Len) {
		// New slots get empty arrays rather than null, so callers can take the length of any
		// element; existing elements are kept by reference.
		Ref[0] = Arrays.copyOf(Ref[0] == null ? new byte[0][] : Ref[0], Len);
		for (int i = 0; i < Len; i++)
			if (Ref[0][i] == null)
				Ref[0][i] = new byte[0];
	}

	public static void setLength(int[][] Ref, int Len) {
		Ref[0] = Arrays.copyOf(Ref[0] == null ? new int[0] : Ref[0], Len);
	}

	public static void setLength(int[][] Ref, int Len, boolean Secure) {
		setLength(Ref, Len);
	}

	public static void setLength(short[][] Ref, int Len, boolean Secure) {
		Ref[0] = Arrays.copyOf(Ref[0] == null ? new short[0] : Ref[0], Len);
	}

	public static void setLength(long[][] Ref, int Len) {
		Ref[0] = Arrays.copyOf(Ref[0] == null ? new long[0] : Ref[0], Len);
	}

	public static void setLength(char[][] Ref, int Len) {
		Ref[0] = Arrays.copyOf(Ref[0] == null ? new char[0] : Ref[0], Len);
	}

	public static void setLength(boolean[][] Ref, int Len) {
		Ref[0] = Arrays.copyOf(Ref[0] == null ? new boolean[0] : Ref[0], Len);
	}

	public static void setLength(String[][] Ref, int Len) {
		// New slots become the empty string, so no element is left null.
		String[] r = Arrays.copyOf(Ref[0] == null ? new String[0] : Ref[0], Len);
		for (int i = 0; i < Len; i++)
			if (r[i] == null)
				r[i] = "";
		Ref[0] = r;
	}

	/** SetLength of a string: cut, or padded with #0 chars. */
	public static void setLength(String[] Ref, int Len) {
		String s = Ref[0] == null ? "" : Ref[0];
		// Shortening keeps the first Len chars, and Math.max turns a negative Len into an empty
		// string; growing "ab" to 4 gives "ab" followed by two #0 chars.
		if (s.length() >= Len)
			Ref[0] = s.substring(0, Math.max(Len, 0));
		else
			Ref[0] = s + new String(new char[Len - s.length()]);
	}

	public static void setLength(AnsistringClass[] Ref, int Len) {
		// Round-trips through bytes: the content is copied to Len bytes, zero-padded, then
		// rebuilt, so Ref[0] holds a new AnsistringClass afterwards.
		Ref[0] = ansiOf(Arrays.copyOf(bytesOfAnsiString(Ref[0]), Math.max(Len, 0)));
	}

	static AnsistringClass ansiOf(byte[] B) {
		// stringOfBytes turns each byte into one char from 0 to 255 before the AnsistringClass is
		// built from it.
		return AnsistringClass.CreateFromLiteralStringBytes(stringOfBytes(B), (short) 0);
	}

	public static void releaseArray(byte[][] Ref) {
		// Leaves an empty array rather than null, so later length reads need no null check; the
		// old contents are not wiped.
		Ref[0] = new byte[0];
	}

	/** With Zeroize, the old contents are wiped first. */
	public static void releaseArray(byte[][] Ref, boolean Zeroize) {
		// Zeroing happens in place before the slot is replaced, so any other reference to the same
		// array also sees zeros.
		if (Zeroize && Ref[0] != null)
			Arrays.fill(Ref[0], (byte) 0);
		Ref[0] = new byte[0];
	}

	public static void releaseArray(byte[][][] Ref) {
		Ref[0] = new byte[0][];
	}

	public static void releaseArray(int[][] Ref) {
		Ref[0] = new int[0];
	}

	public static void releaseArray(int[][] Ref, int Unused) {
		Ref[0] = new int[0];
	}

	public static void releaseArray(char[][] Ref) {
		Ref[0] = new char[0];
	}

	public static void releaseArray(boolean[][] Ref) {
		Ref[0] = new boolean[0];
	}

	public static void releaseArray(String[][] Ref) {
		Ref[0] = new String[0];
	}

	public static void releaseArrays(byte[][]... Refs) {
		for (byte[][] r : Refs)
			releaseArray(r);
	}

	public static void releaseString(String[] Ref) {
		Ref[0] = "";
	}

	public static void releaseString(String[] Ref, boolean Zeroize) {
		Ref[0] = "";
	}

	public static void releaseString(AnsistringClass[] Ref) {
		Ref[0] = emptyAnsiString();
	}

	public static void releaseString(TSBString S) {
		S.value = "";
	}

	public static byte[] cloneArray(byte[] A) {
		// A null input gives a new empty array; otherwise a copy, so changes to it don't reach A.
		return A == null ? new byte[0] : A.clone();
	}

	/** Count bytes of A from Index. */
	public static byte[] cloneArray(byte[] A, int Index, int Count) {
		// An end past A's length makes copyOfRange pad with zeros: A = {1,2}, Index 1, Count 3
		// gives {2,0,0}; an Index past the end or a negative Count throws.
		return Arrays.copyOfRange(A, Index, Index + Count);
	}

	public static int[] cloneArray(int[] A) {
		return A == null ? new int[0] : A.clone();
	}

	public static int[] cloneArray(int[] A, boolean Secure) {
		return cloneArray(A);
	}

	public static String[] cloneArray(String[] A) {
		return A == null ? new String[0] : A.clone();
	}

	/** Count bytes of A from the 0-based Index. */
	public static byte[] subArray(byte[] A, int Index, int Count) {
		return cloneArray(A, Index, Count);
	}

	private static byte[] nz(byte[] A) {
		// Every helper that goes through nz reads null as an empty array, matching an empty
		// dynamic array on the Pascal side.
		return A == null ? new byte[0] : A;
	}

	public static byte[] sbConcatArrays(byte[] A, byte[] B) {
		return sbConcatMultipleArrays(new byte[][] { A, B });
	}

	public static byte[] sbConcatArrays(byte[] A, byte[] B, byte[] C) {
		return sbConcatMultipleArrays(new byte[][] { A, B, C });
	}

	public static byte[] sbConcatArrays(byte A, byte[] B) {
		return sbConcatArrays(new byte[] { A }, B);
	}

	public static byte[] sbConcatArrays(byte[] A, byte B) {
		return sbConcatArrays(A, new byte[] { B });
	}

	public static byte[] sbConcatArrays(byte A, byte[] B, byte[] C) {
		return sbConcatMultipleArrays(new byte[][] { { A }, B, C });
	}

	public static byte[] sbConcatArrays(byte A, byte B, byte[] C) {
		return sbConcatArrays(new byte[] { A, B }, C);
	}

	public static byte[] sbConcatMultipleArrays(byte[][] Arrays_) {
		// Null parts add nothing; ByteArrayOutputStream grows as needed, and its write throws no
		// IOException.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] a : Arrays_)
			out.write(nz(a), 0, nz(a).length);
		return out.toByteArray();
	}

	/** Count zero bytes before A. */
	public static byte[] prefixByteArray(byte[] A, int Count, byte Value) {
		// A negative Count counts as zero and gives a copy of A; each prefix byte is Value, so A =
		// {7}, Count 2, Value 0 gives {0,0,7}.
		byte[] r = new byte[Math.max(Count, 0) + nz(A).length];
		Arrays.fill(r, 0, Math.max(Count, 0), Value);
		System.arraycopy(nz(A), 0, r, Math.max(Count, 0), nz(A).length);
		return r;
	}

	public static byte[] suffixByteArray(byte[] A, int Count, byte Value) {
		// Arrays.copyOf pads with zeros, then the new tail is filled with Value: A = {7}, Count 2,
		// Value 9 gives {7,9,9}.
		byte[] r = Arrays.copyOf(nz(A), nz(A).length + Math.max(Count, 0));
		Arrays.fill(r, nz(A).length, r.length, Value);
		return r;
	}

	public static byte[] trimLeadingZeros(byte[] A) {
		int i = 0;
		// Stops at the first nonzero byte: {0,0,5,0} gives {5,0}; an all-zero or null A gives an
		// empty array.
		while (i < nz(A).length && A[i] == 0)
			i++;
		return Arrays.copyOfRange(nz(A), i, nz(A).length);
	}

	public static boolean arrayStartsWith(byte[] Prefix, byte[] A) {
		// Prefix comes first and A second, the reverse order of arrayEndsWith.
		return nz(A).length >= nz(Prefix).length && compareMem(A, 0, Prefix, 0, nz(Prefix).length);
	}

	public static boolean arrayEndsWith(byte[] A, byte[] Suffix) {
		// The suffix is compared against the last Suffix-length bytes of A; a suffix longer than A
		// gives false before any comparison.
		return nz(A).length >= nz(Suffix).length && compareMem(A, nz(A).length - nz(Suffix).length, Suffix, 0, nz(Suffix).length);
	}

	public static void fillByteArray(byte[] A, byte Value) {
		Arrays.fill(A, Value);
	}

	public static void fillByteArray(byte[] A, int Index, int Count, byte Value) {
		Arrays.fill(A, Index, Index + Count, Value);
	}

	/** Count bytes of A from Index set to Value. */
	public static void fillChar(byte[] A, int Count, byte Value, int Index) {
		// A zero or negative Count does nothing; otherwise Index + Count must lie within A, or
		// Arrays.fill throws.
		if (Count > 0)
			Arrays.fill(A, Index, Index + Count, Value);
	}

	public static void fillChar(byte[] A, int Count, byte Value, byte Index) {
		// A byte Index widens with its sign, so values above 127 arrive negative.
		fillChar(A, Count, Value, (int) Index);
	}

	/** Count bytes from byte Index of the chars of A (two bytes a char) set to Value. */
	public static void fillChar(char[] A, int Count, byte Value, int Index) {
		// Works on a little-endian byte view of the chars and writes it back, so byte Index 1 is
		// the high byte of char 0, and filling one byte changes half a char.
		byte[] b = new byte[A.length * 2];
		sbMove(A, 0, b, 0, b.length);
		fillChar(b, Count, Value, Index);
		sbMove(b, 0, A, 0, b.length);
	}

	public static void zeroMemory(byte[] A) {
		if (A != null)
			Arrays.fill(A, (byte) 0);
	}

	public static void placeIntToByteArray(byte[][] Ref, int Index, int Value) {
		// Writes Value's four bytes, least significant first, at Index of Ref[0]; the array is not
		// grown, so Index + 4 must fit.
		getByteArrayFromDWordLE(Value, Ref[0], Index);
	}

	// ---- moves: Count is in bytes; for arrays of wider elements the offsets are in bytes too, and
	// the elements are laid out little-endian, as in memory

	public static void sbMove(byte[] Src, int SrcIndex, byte[] Dst, int DstIndex, int Count) {
		// Only a positive Count copies; System.arraycopy handles an overlapping range in one array
		// as if through a temporary copy.
		if (Count > 0)
			System.arraycopy(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(byte[] Src, int SrcIndex, byte[] Dst, int DstIndex, short Count) {
		sbMove(Src, SrcIndex, Dst, DstIndex, (int) Count);
	}

	public static void sbMove(byte[] Src, int SrcIndex, byte[] Dst, int DstIndex, int Count, boolean Secure) {
		sbMove(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(byte[] Src, int SrcIndex, AnsistringClass[] Dst, int DstIndex, int Count) {
		byte[] d = bytesOfAnsiString(Dst[0]);
		sbMove(Src, SrcIndex, d, DstIndex, Count);
		// The result keeps the string's length, so the moved range must fit inside the existing
		// string.
		Dst[0] = ansiOf(d);
	}

	private static byte[] bytesOf(Object A) {
		// A byte array comes back as is, so a later copy into it writes straight into the caller's
		// array.
		if (A instanceof byte[])
			return (byte[]) A;
		// Element width in bytes: 2 for char, 4 for int, and 8 for anything else, which the
		// callers make a long array.
		int w = A instanceof char[] ? 2 : A instanceof int[] ? 4 : 8;
		int n = java.lang.reflect.Array.getLength(A);
		byte[] b = new byte[n * w];
		for (int i = 0; i < n; i++) {
			// Each element is split least significant byte first: char 'A' (0x41) becomes 41 00,
			// and int 0x01020304 becomes 04 03 02 01.
			long v = A instanceof char[] ? ((char[]) A)[i] : A instanceof int[] ? ((int[]) A)[i] : ((long[]) A)[i];
			for (int k = 0; k < w; k++)
				b[i * w + k] = (byte) (v >>> (8 * k));
		}
		return b;
	}

	private static void storeBytes(byte[] b, Object A) {
		if (A instanceof byte[]) {
			System.arraycopy(b, 0, A, 0, b.length);
			return;
		}
		int w = A instanceof char[] ? 2 : A instanceof int[] ? 4 : 8;
		int n = java.lang.reflect.Array.getLength(A);
		for (int i = 0; i < n; i++) {
			long v = 0;
			// Rebuilds each element from its bytes, highest index first, undoing bytesOf; every
			// element is written back, changed or not.
			for (int k = w - 1; k >= 0; k--)
				v = (v << 8) | (b[i * w + k] & 0xff);
			if (A instanceof char[])
				((char[]) A)[i] = (char) v;
			else if (A instanceof int[])
				((int[]) A)[i] = (int) v;
			else
				((long[]) A)[i] = v;
		}
	}

	private static void move(Object Src, int SrcIndex, Object Dst, int DstIndex, int Count) {
		if (Count <= 0)
			return;
		// When Src and Dst are the same array, both sides share one byte view, so an overlapping
		// move reads the old values; with two arrays, the bytes of Dst outside the range come
		// through unchanged.
		byte[] s = bytesOf(Src), d = Src == Dst ? s : bytesOf(Dst);
		// Indexes and Count are in bytes: moving 3 bytes into a char array at 0 sets char 0 and
		// the low byte of char 1, keeping its high byte.
		System.arraycopy(s, SrcIndex, d, DstIndex, Count);
		storeBytes(d, Dst);
	}

	public static void sbMove(byte[] Src, int SrcIndex, char[] Dst, int DstIndex, int Count) {
		move(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(char[] Src, int SrcIndex, byte[] Dst, int DstIndex, int Count) {
		move(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(char[] Src, int SrcIndex, char[] Dst, int DstIndex, int Count) {
		move(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(byte[] Src, int SrcIndex, int[] Dst, int DstIndex, int Count) {
		move(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(int[] Src, int SrcIndex, byte[] Dst, int DstIndex, int Count) {
		move(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(int[] Src, int SrcIndex, int[] Dst, int DstIndex, int Count) {
		move(Src, SrcIndex, Dst, DstIndex, Count);
	}

	public static void sbMove(long[] Src, int SrcIndex, long[] Dst, int DstIndex, int Count) {
		move(Src, SrcIndex, Dst, DstIndex, Count);
	}

	/** Count chars of S from the 1-based Index into Dst from DstIndex. */
	public static void strCopyTo(String S, int Index, char[] Dst, int DstIndex, int Count) {
		// S's 1-based Index becomes Java's 0-based one; getChars throws if the range falls outside
		// S or Dst.
		S.getChars(Index - 1, Index - 1 + Count, Dst, DstIndex);
	}

	// ---- comparisons

	public static boolean compareMem(byte[] A, byte[] B) {
		// Null and empty compare equal.
		return Arrays.equals(nz(A), nz(B));
	}

	public static boolean compareMem(byte[] A, int AIndex, byte[] B, int BIndex, int Count) {
		// A range past the end of either array, or a negative Count, gives false rather than an
		// exception.
		if (Count < 0 || AIndex + Count > nz(A).length || BIndex + Count > nz(B).length)
			return false;
		return Arrays.equals(A, AIndex, AIndex + Count, B, BIndex, BIndex + Count);
	}

	/** Whether the rest of A from AIndex equals the rest of B from BIndex, both as long. */
	public static boolean compareMem(byte[] A, int AIndex, byte[] B, int BIndex) {
		int n = nz(A).length - AIndex;
		// The two remainders must be the same length; a different length gives false without
		// comparing bytes.
		return n == nz(B).length - BIndex && compareMem(A, AIndex, B, BIndex, n);
	}

	public static boolean compareMem(byte[] A, int AIndex, TByteArrayConst B, int BIndex, int Count) {
		return compareMem(A, AIndex, B.Data, BIndex, Count);
	}

	public static boolean compareContent(byte[] A, byte[] B) {
		return compareMem(A, B);
	}

	/** -1, 0 or 1: bytes compared unsigned, then the shorter first. */
	public static int compareArrays(byte[] A, byte[] B) {
		// Unsigned, so {0x80} is greater than {0x7F}; a proper prefix is smaller, {1,2} against
		// {1,2,3} giving -1.
		return Integer.signum(Arrays.compareUnsigned(nz(A), nz(B)));
	}

	public static int compareBuffers(byte[] A, byte[] B) {
		return compareArrays(A, B);
	}

	public static int compareArr(byte[] A, byte[] B) {
		return compareArrays(A, B);
	}

	/** Case-sensitive, ordinal: negative, 0 or positive. */
	public static int compareStr(String A, String B) {
		// Ordinal by UTF-16 unit, so "B" sorts before "a"; null counts as the empty string.
		return (A == null ? "" : A).compareTo(B == null ? "" : B);
	}

	public static int min(int A, int B) {
		return Math.min(A, B);
	}

	public static long min(long A, long B) {
		return Math.min(A, B);
	}

	public static int max(int A, int B) {
		return Math.max(A, B);
	}

	public static long max(long A, long B) {
		return Math.max(A, B);
	}

	/** The number of significant bits in Count bytes of Buf from Index (big-endian). */
	public static int bufferBitCount(byte[] Buf, int Index, int Count) {
		int i = Index;
		while (i < Index + Count && Buf[i] == 0)
			i++;
		if (i == Index + Count)
			return 0;
		// The first nonzero byte gives its own bit length, and each byte after it adds 8: for {00
		// 01 FF}, i is 1, (3 - 1 - 1) * 8 is 8, plus 32 - 31 = 1 for 0x01, so 9.
		return (Index + Count - i - 1) * 8 + 32 - Integer.numberOfLeadingZeros(Buf[i] & 0xff);
	}

	// ---- strings and bytes

	/** Each char of S as one byte (its low eight bits). */
	public static byte[] bytesOfString(String S) {
		if (S == null)
			return new byte[0];
		// Chars above 0xFF lose their high byte: U+0141 becomes 0x41.
		byte[] b = new byte[S.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) S.charAt(i);
		return b;
	}

	public static byte[] bytesOfString(AnsistringClass S) {
		return bytesOfAnsiString(S);
	}

	public static byte[] bytesOfString(byte[] S) {
		return cloneArray(S);
	}

	public static byte[] bytesOfAnsiString(AnsistringClass S) {
		return S == null ? new byte[0] : S.toByteArray();
	}

	/** Each byte as one char. */
	public static String stringOfBytes(byte[] B) {
		return stringOfBytes(B, 0, nz(B).length);
	}

	public static String stringOfBytes(byte[] B, int Index, int Count) {
		// Each byte is masked to 0..255, so 0xE9 becomes U+00E9 rather than a negative value; a
		// negative Count gives an empty string.
		char[] c = new char[Math.max(Count, 0)];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) (B[Index + i] & 0xff);
		return new String(c);
	}

	public static String stringOfBytes(TByteArrayConst B) {
		return stringOfBytes(B.Data);
	}

	public static String stringOfAnsiString(AnsistringClass S) {
		return system.fpc_ansistr_to_unicodestr(S);
	}

	public static AnsistringClass ansiStringOfBytes(byte[] B) {
		return ansiOf(nz(B));
	}

	public static AnsistringClass ansiStringOfString(String S) {
		return system.fpc_unicodestr_to_ansistr(S, (short) 0);
	}

	public static String stringOfChar(char C, int Count) {
		char[] r = new char[Math.max(Count, 0)];
		Arrays.fill(r, C);
		return new String(r);
	}

	public static String stringOfChar(char C, short Count) {
		return stringOfChar(C, (int) Count);
	}

	public static byte[] getBytesUTF8Str(String S) {
		return (S == null ? "" : S).getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] getBytesASCIIStr(String S) {
		// Chars outside ASCII become the charset's replacement byte, '?'.
		return (S == null ? "" : S).getBytes(StandardCharsets.US_ASCII);
	}

	/** UTF-16 big-endian, no byte order mark. */
	public static byte[] getBytesUTF16Str(String S) {
		return (S == null ? "" : S).getBytes(StandardCharsets.UTF_16BE);
	}

	public static byte[] getBytesUTF16LEStr(String S) {
		return (S == null ? "" : S).getBytes(StandardCharsets.UTF_16LE);
	}

	public static String getStringUTF8(byte[] B, int Index, int Count) {
		// Malformed UTF-8 is replaced with U+FFFD, not rejected.
		return new String(B, Index, Count, StandardCharsets.UTF_8);
	}

	public static String getStringUTF16(byte[] B, int Index, int Count) {
		return new String(B, Index, Count, StandardCharsets.UTF_16BE);
	}

	public static String getStringUTF16LE(byte[] B, int Index, int Count) {
		return new String(B, Index, Count, StandardCharsets.UTF_16LE);
	}

	/** The chars of a WideString in memory: UTF-16 little-endian. */
	public static byte[] wideBytesOf(String S) {
		return getBytesUTF16LEStr(S);
	}

	public static String wideStringOf(byte[] B) {
		// The length is rounded down to even, so a trailing odd byte is ignored: 5 bytes give 2
		// chars.
		return getStringUTF16LE(nz(B), 0, nz(B).length & ~1);
	}

	/** Upper-case hexadecimal. */
	public static String binaryToString(byte[] B) {
		return binaryToString(B, 0, nz(B).length);
	}

	public static String binaryToString(byte[] B, int Index, int Count) {
		StringBuilder sb = new StringBuilder(Count * 2);
		// The & 15 after >>> 4 matters because a byte widens with its sign: 0xA5 becomes
		// 0xFFFFFFA5, and >>> 4 & 15 still leaves A, giving "A5".
		for (int i = Index; i < Index + Count; i++)
			sb.append(Character.toUpperCase(Character.forDigit((B[i] >>> 4) & 15, 16)))
					.append(Character.toUpperCase(Character.forDigit(B[i] & 15, 16)));
		return sb.toString();
	}

	/**
	 * Hex text into Buf; Size[0] is Buf's room on entry and the byte count on return. False, with
	 * the needed size in Size[0], when Buf is too small; false on a bad digit.
	 */
	public static boolean stringToBinary(String S, byte[] Buf, int[] Size) {
		String t = S == null ? "" : S.trim();
		int n = t.length() / 2;
		// The room check comes before any decoding, so a call with Size[0] = 0 only reports the
		// count, half the trimmed length.
		if (Size[0] < n || Buf == null || Buf.length < n) {
			Size[0] = n;
			return false;
		}
		// Only the even prefix is decoded; if the decoder returns other than n bytes the call
		// fails and Size[0] stays as passed.
		byte[] b = SBEncoding.base16DecodeString(t.substring(0, 2 * n));
		if (b.length != n)
			return false;
		System.arraycopy(b, 0, Buf, 0, n);
		Size[0] = n;
		// Odd-length text still has its pairs copied and Size[0] set, but the result is false.
		return t.length() % 2 == 0;
	}

	/** S split into pairs of chars joined by Separator ("AB:CD"). */
	public static String beautifyBinaryString(String S, char Separator) {
		StringBuilder sb = new StringBuilder();
		// An odd-length S ends with a one-char group: "ABC" with ':' gives "AB:C".
		for (int i = 0; i < S.length(); i += 2) {
			if (i > 0)
				sb.append(Separator);
			sb.append(S, i, Math.min(i + 2, S.length()));
		}
		return sb.toString();
	}

	/** Upper-case hex digits of Value, at least Digits of them. */
	public static String intToHex(int Value, int Digits) {
		// toHexString reads Value unsigned, so -1 gives FFFFFFFF; Digits only pads and never cuts:
		// intToHex(10, 4) is 000A.
		String s = Integer.toHexString(Value).toUpperCase(Locale.ROOT);
		while (s.length() < Digits)
			s = "0" + s;
		return s;
	}

	public static String intToHex(short Value, int Digits) {
		// Masked to 16 bits, so a negative short gives four digits, -1 giving FFFF.
		return intToHex(Value & 0xffff, Digits);
	}

	public static String intToHex(char Value, int Digits) {
		return intToHex((int) Value, Digits);
	}

	public static byte[] byteArrayToJByteArray(byte[] B) {
		return nz(B);
	}

	public static byte[] jByteArrayToByteArray(byte[] B) {
		return nz(B);
	}

	public static byte[] streamToBuffer(InputStream In, int Count) {
		try {
			// readNBytes stops early at the end of the stream, so the result can be shorter than
			// Count; a Count of zero or less reads to the end.
			return Count > 0 ? In.readNBytes(Count) : In.readAllBytes();
		} catch (IOException e) {
			// Only the message of the I/O failure is kept.
			throw new EObnoRixError(e.getMessage());
		}
	}

	// ---- byte order

	public static byte[] getByteArrayFromByte(byte B) {
		return new byte[] { B };
	}

	public static byte[] getByteArrayFromWordLE(short W) {
		// Low byte first; the byte casts keep only the low 8 bits of each shift, so the sign that
		// >>> brings in never shows.
		return new byte[] { (byte) W, (byte) (W >>> 8) };
	}

	public static void getByteArrayFromWordLE(short W, byte[] Buf, int Index) {
		Buf[Index] = (byte) W;
		Buf[Index + 1] = (byte) (W >>> 8);
	}

	public static byte[] getByteArrayFromWordBE(short W) {
		return new byte[] { (byte) (W >>> 8), (byte) W };
	}

	public static byte[] getBytes16(short W) {
		return getByteArrayFromWordBE(W);
	}

	public static byte[] getByteArrayFromDWordLE(int V) {
		byte[] r = new byte[4];
		getByteArrayFromDWordLE(V, r, 0);
		return r;
	}

	public static void getByteArrayFromDWordLE(int V, byte[] Buf, int Index) {
		for (int i = 0; i < 4; i++)
			Buf[Index + i] = (byte) (V >>> (8 * i));
	}

	public static byte[] getByteArrayFromDWordBE(int V) {
		byte[] r = new byte[4];
		getByteArrayFromDWordBE(V, r, 0);
		return r;
	}

	public static void getByteArrayFromDWordBE(int V, byte[] Buf, int Index) {
		for (int i = 0; i < 4; i++)
			Buf[Index + i] = (byte) (V >>> (24 - 8 * i));
	}

	public static byte[] getBytes32(int V) {
		return getByteArrayFromDWordBE(V);
	}

	/** V big-endian into Ref[0] at Index. */
	public static void getBytes32(int V, byte[][] Ref, int Index) {
		getByteArrayFromDWordBE(V, Ref[0], Index);
	}

	public static byte[] getByteArrayFromInt64LE(long V) {
		byte[] r = new byte[8];
		getByteArrayFromInt64LE(V, r, 0);
		return r;
	}

	public static byte[] getByteArrayFromInt64LE(int V) {
		return getByteArrayFromInt64LE((long) V);
	}

	public static void getByteArrayFromInt64LE(long V, byte[] Buf, int Index) {
		for (int i = 0; i < 8; i++)
			Buf[Index + i] = (byte) (V >>> (8 * i));
	}

	public static void getByteArrayFromInt64LE(int V, byte[] Buf, int Index) {
		getByteArrayFromInt64LE((long) V, Buf, Index);
	}

	public static byte[] getByteArrayFromInt64BE(long V) {
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++)
			r[i] = (byte) (V >>> (56 - 8 * i));
		return r;
	}

	public static byte[] getByteArrayFromInt64BE(int V) {
		return getByteArrayFromInt64BE((long) V);
	}

	public static byte[] getBytes64(long V) {
		return getByteArrayFromInt64BE(V);
	}

	public static void getBytes64(long V, byte[][] Ref, int Index) {
		System.arraycopy(getByteArrayFromInt64BE(V), 0, Ref[0], Index, 8);
	}

	public static short getWordLEFromByteArray(byte[] B, int Index) {
		// Bytes are masked before shifting so 0x80 spreads no sign bits; the short cast can still
		// give a negative result: 00 80 gives -32768.
		return (short) ((B[Index] & 0xff) | (B[Index + 1] & 0xff) << 8);
	}

	public static short getWordBEFromByteArray(byte[] B, int Index) {
		return (short) ((B[Index] & 0xff) << 8 | (B[Index + 1] & 0xff));
	}

	public static int getDWordLEFromByteArray(byte[] B, int Index) {
		int v = 0;
		// Walks from the highest byte down, shifting each one in below the others: 01 02 03 04
		// gives 0x04030201.
		for (int i = 3; i >= 0; i--)
			v = (v << 8) | (B[Index + i] & 0xff);
		return v;
	}

	/** Big-endian. */
	public static int getUInt32(byte[] B, int Index) {
		// Returns a signed int, so values above 0x7FFFFFFF come out negative; mask with
		// 0xFFFFFFFFL for the unsigned value.
		return swapUInt32(B, Index);
	}

	/** The little-endian value of the first Size (at most four) bytes of B, as native memory holds it. */
	public static int getInt32(byte[] B, int Size) {
		int v = 0;
		// Reads no more than 4 bytes and never past B's end: {01, 02} with Size 4 gives 0x0201,
		// and null gives 0.
		for (int i = Math.min(Math.min(Size, 4), nz(B).length) - 1; i >= 0; i--)
			v = (v << 8) | (B[i] & 0xff);
		return v;
	}

	public static long getInt64LEFromByteArray(byte[] B, int Index) {
		long v = 0;
		for (int i = 7; i >= 0; i--)
			v = (v << 8) | (B[Index + i] & 0xff);
		return v;
	}

	public static long getInt64BEFromByteArray(byte[] B, int Index) {
		long v = 0;
		for (int i = 0; i < 8; i++)
			v = (v << 8) | (B[Index + i] & 0xff);
		return v;
	}

	public static int swapInt32(int V) {
		return Integer.reverseBytes(V);
	}

	public static int swapUInt32(int V) {
		return Integer.reverseBytes(V);
	}

	/** The big-endian 32-bit value in B at Index. */
	public static int swapUInt32(byte[] B, int Index) {
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (B[Index + i] & 0xff);
		return v;
	}

	/** Ref[0] becomes the 4 bytes of V, big-endian. */
	public static void swapUInt32(int V, byte[][] Ref) {
		// Ref[0] gets a new 4-byte array rather than being written into.
		Ref[0] = getByteArrayFromDWordBE(V);
	}

	/** V big-endian into Ref[0] at Pos[0], which moves past it. */
	public static void swapUInt32(int V, byte[][] Ref, int[] Pos) {
		getByteArrayFromDWordBE(V, Ref[0], Pos[0]);
		// Pos moves by 4, so successive calls write consecutive words; Ref[0] must already have
		// the room.
		Pos[0] += 4;
	}

	// ---- digests: each word little-endian, A first

	public static byte[] digestToByteArray128(TMessageDigest128 D) {
		// Each word goes out least significant byte first: A = 0x67452301 gives 01 23 45 67 as the
		// first four bytes.
		return words(D.A, D.B, D.C, D.D);
	}

	public static byte[] digestToBinary128(TMessageDigest128 D) {
		return digestToByteArray128(D);
	}

	public static byte[] digestToByteArray160(TMessageDigest160 D) {
		return words(D.A, D.B, D.C, D.D, D.E);
	}

	public static byte[] digestToBinary160(TMessageDigest160 D) {
		return digestToByteArray160(D);
	}

	public static byte[] digestToByteArray256(TMessageDigest256 D) {
		return words(D.A, D.B, D.C, D.D, D.E, D.F, D.G, D.H);
	}

	public static byte[] digestToByteArray384(TMessageDigest384 D) {
		// Six 64-bit words, 48 bytes, each little-endian as words64 writes them.
		return words64(D.A, D.B, D.C, D.D, D.E, D.F);
	}

	public static byte[] digestToByteArray512(TMessageDigest512 D) {
		return words64(D.A, D.B, D.C, D.D, D.E, D.F, D.G, D.H);
	}

	private static byte[] words64(long... W) {
		byte[] r = new byte[W.length * 8];
		for (int i = 0; i < W.length; i++)
			getByteArrayFromInt64LE(W[i], r, i * 8);
		return r;
	}

	private static byte[] words(int... W) {
		byte[] r = new byte[W.length * 4];
		for (int i = 0; i < W.length; i++)
			getByteArrayFromDWordLE(W[i], r, i * 4);
		return r;
	}

	/** Hex of the digest's bytes; LowerCase picks the digits' case. */
	public static String digestToStr128(TMessageDigest128 D, boolean LowerCase) {
		String s = binaryToString(digestToByteArray128(D));
		// Locale.ROOT keeps the lower-casing independent of the machine's language settings.
		return LowerCase ? s.toLowerCase(Locale.ROOT) : s;
	}

	public static void byteArrayToDigest128(byte[] B, int Index, TMessageDigest128 D) {
		// The inverse of digestToByteArray128: 16 bytes from Index, read as four little-endian
		// words in the order A to D.
		D.A = getDWordLEFromByteArray(B, Index);
		D.B = getDWordLEFromByteArray(B, Index + 4);
		D.C = getDWordLEFromByteArray(B, Index + 8);
		D.D = getDWordLEFromByteArray(B, Index + 12);
	}

	public static void byteArrayToDigest160(byte[] B, int Index, TMessageDigest160 D) {
		D.A = getDWordLEFromByteArray(B, Index);
		D.B = getDWordLEFromByteArray(B, Index + 4);
		D.C = getDWordLEFromByteArray(B, Index + 8);
		D.D = getDWordLEFromByteArray(B, Index + 12);
		D.E = getDWordLEFromByteArray(B, Index + 16);
	}

	public static void binaryToDigest(byte[] B, TMessageDigest160 D) {
		byteArrayToDigest160(B, 0, D);
	}

	public static void byteArrayToDigest256(byte[] B, int Index, TMessageDigest256 D) {
		D.A = getDWordLEFromByteArray(B, Index);
		D.B = getDWordLEFromByteArray(B, Index + 4);
		D.C = getDWordLEFromByteArray(B, Index + 8);
		D.D = getDWordLEFromByteArray(B, Index + 12);
		D.E = getDWordLEFromByteArray(B, Index + 16);
		D.F = getDWordLEFromByteArray(B, Index + 20);
		D.G = getDWordLEFromByteArray(B, Index + 24);
		D.H = getDWordLEFromByteArray(B, Index + 28);
	}

	public static void byteArrayToDigest384(byte[] B, int Index, TMessageDigest384 D) {
		// As for the 32-bit digests, but with 8-byte little-endian words, 48 bytes in all.
		D.A = getInt64LEFromByteArray(B, Index);
		D.B = getInt64LEFromByteArray(B, Index + 8);
		D.C = getInt64LEFromByteArray(B, Index + 16);
		D.D = getInt64LEFromByteArray(B, Index + 24);
		D.E = getInt64LEFromByteArray(B, Index + 32);
		D.F = getInt64LEFromByteArray(B, Index + 40);
	}

	public static void byteArrayToDigest512(byte[] B, int Index, TMessageDigest512 D) {
		D.A = getInt64LEFromByteArray(B, Index);
		D.B = getInt64LEFromByteArray(B, Index + 8);
		D.C = getInt64LEFromByteArray(B, Index + 16);
		D.D = getInt64LEFromByteArray(B, Index + 24);
		D.E = getInt64LEFromByteArray(B, Index + 32);
		D.F = getInt64LEFromByteArray(B, Index + 40);
		D.G = getInt64LEFromByteArray(B, Index + 48);
		D.H = getInt64LEFromByteArray(B, Index + 56);
	}

	/** The digest size in bits of a hash algorithm number (0 for an unknown one). */
	public static int getDigestSizeBits(int Algorithm) {
		try {
			// Any RuntimeException from the lookup, such as for an unknown number, becomes 0.
			return TElHashFunction.getDigestSizeBits(TElHashFunction.class, Algorithm, null);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	// ---- long integers (TLInt, 32-bit digits, least significant first)

	/** Count big-endian bytes of Buf from Index into A[0]. */
	public static void pointerToLInt(TLInt[] A, byte[] Buf, int Index, int Count) {
		if (A[0] == null)
			A[0] = new TLInt();
		// Signum 1 reads the bytes as an unsigned magnitude, so FF gives 255, not -1; an empty
		// slot gets a new TLInt first.
		SBMath.fromBigInteger(new BigInteger(1, Arrays.copyOfRange(Buf, Index, Index + Count)), A[0]);
	}

	public static void pointerToLInt(TLInt[] A, byte[] Buf, int Count) {
		pointerToLInt(A, Buf, 0, Count);
	}

	public static void pointerToLInt(TLInt[] A, byte[] Buf) {
		pointerToLInt(A, Buf, 0, nz(Buf).length);
	}

	/**
	 * All of A's digits, big-endian (Length * 4 bytes), into Buf[0]; Size[0] is the room on entry
	 * and the byte count on return. When the room is too small, only Size[0] is set.
	 */
	public static void lIntToPointer(TLInt A, byte[][] Buf, int[] Size) {
		// Every digit counts, leading zeros included: with Length 2, Digits {0x11223344, 0x01} go
		// out as 00 00 00 01 11 22 33 44, most significant digit first.
		int n = A.Length * 4;
		// A null buffer has no room; a caller can query with Size[0] = 0, allocate that many
		// bytes, and call again.
		if (Size[0] < n || nz(Buf[0]).length < n) {
			Size[0] = n;
			return;
		}
		for (int i = 0; i < A.Length; i++)
			getByteArrayFromDWordBE(A.Digits[A.Length - 1 - i], Buf[0], i * 4);
		Size[0] = n;
	}

	/** As lIntToPointer, without the leading zero bytes. */
	public static void lIntToPointerTrunc(TLInt A, byte[][] Buf, int[] Size) {
		// A zero value trims to nothing, so Size[0] becomes 0 and nothing is copied.
		byte[] b = trimLeadingZeros(words32BE(A));
		if (Size[0] < b.length || nz(Buf[0]).length < b.length) {
			Size[0] = b.length;
			return;
		}
		System.arraycopy(b, 0, Buf[0], 0, b.length);
		Size[0] = b.length;
	}

	private static byte[] words32BE(TLInt A) {
		byte[] b = new byte[A.Length * 4];
		for (int i = 0; i < A.Length; i++)
			getByteArrayFromDWordBE(A.Digits[A.Length - 1 - i], b, i * 4);
		return b;
	}

	// ---- DSA signatures: SEQUENCE { INTEGER r, INTEGER s }

	public static boolean encodeDSASignature(byte[] R, byte[] S, byte[][] Sig, int[] SigSize) {
		// The DER bytes are built first, so the room check knows the exact length.
		byte[] res = SBASN1.writeArraySequence(new byte[][] { SBASN1.writeInteger(R, (byte) 2), SBASN1.writeInteger(S, (byte) 2) });
		// When the room is too small only SigSize[0] is set, so a second call with that much room
		// succeeds.
		if (SigSize[0] < res.length || nz(Sig[0]).length < res.length) {
			SigSize[0] = res.length;
			return false;
		}
		System.arraycopy(res, 0, Sig[0], 0, res.length);
		SigSize[0] = res.length;
		return true;
	}

	/**
	 * Splits a DER DSA signature into R and S (without sign bytes); sizes in and out as in
	 * encodeDSASignature. False when the buffers are too small (sizes set) or the input is bad.
	 */
	public static boolean decodeDSASignature(byte[] Sig, byte[][] R, int[] RSize, byte[][] S, int[] SSize) {
		try {
			int[] pos = { 0 };
			// The outer tag must be SEQUENCE (0x30); its length is read past but not compared with
			// Sig's length.
			if (nz(Sig).length < 2 || Sig[0] != 0x30)
				return false;
			// Moves pos past the SEQUENCE tag and length to the first INTEGER.
			readDerLength(Sig, pos);
			byte[] r = readDerInteger(Sig, pos), s = readDerInteger(Sig, pos);
			if (r == null || s == null)
				return false;
			// Both outputs are checked before either is written, so on failure neither buffer
			// changes.
			if (RSize[0] < r.length || SSize[0] < s.length || nz(R[0]).length < r.length || nz(S[0]).length < s.length) {
				RSize[0] = r.length;
				SSize[0] = s.length;
				return false;
			}
			System.arraycopy(r, 0, R[0], 0, r.length);
			System.arraycopy(s, 0, S[0], 0, s.length);
			RSize[0] = r.length;
			SSize[0] = s.length;
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			// Reached when a tag or length byte lies past the end of Sig.
			return false;
		}
	}

	private static int readDerLength(byte[] B, int[] Pos) {
		// Pos starts at the tag, which is skipped. The short form is the byte itself; in the long
		// form the low bits give the count of length bytes: 81 80 is 128, 82 01 00 is 256.
		Pos[0]++;
		int l = B[Pos[0]++] & 0xff;
		if (l >= 0x80) {
			int n = l & 0x7f;
			l = 0;
			for (int i = 0; i < n; i++)
				l = (l << 8) | (B[Pos[0]++] & 0xff);
		}
		return l;
	}

	private static byte[] readDerInteger(byte[] B, int[] Pos) {
		if (B[Pos[0]] != 2)
			return null;
		int l = readDerLength(B, Pos);
		// A length larger than the bytes left gives null instead of a copy padded with zeros.
		if (l < 0 || l > B.length - Pos[0])
			return null;
		byte[] v = Arrays.copyOfRange(B, Pos[0], Pos[0] + l);
		Pos[0] += l;
		// Leading zeros, such as the byte DER puts before a value with its high bit set, are
		// dropped: 00 80 becomes 80.
		return trimLeadingZeros(v);
	}

	// ---- GUIDs: the first three fields little-endian, as Windows stores them

	public static UUID bytesToGUID(byte[] B) {
		// Bytes 0-3 and the words at 4 and 6 are read little-endian into the high 64 bits, so 33
		// 22 11 00 gives a first field of 00112233; masking with 0xffffL keeps a negative short
		// from spreading sign bits into the fields above it.
		long hi = (long) getDWordLEFromByteArray(B, 0) << 32 | (getWordLEFromByteArray(B, 4) & 0xffffL) << 16
				| (getWordLEFromByteArray(B, 6) & 0xffffL);
		// The last 8 bytes keep their stored order, read big-endian.
		return new UUID(hi, getInt64BEFromByteArray(B, 8));
	}

	public static byte[] guidToByteArray(UUID G) {
		long hi = G.getMostSignificantBits();
		byte[] r = new byte[16];
		getByteArrayFromDWordLE((int) (hi >>> 32), r, 0);
		getByteArrayFromWordLE((short) (hi >>> 16), r, 4);
		getByteArrayFromWordLE((short) hi, r, 6);
		// Mirrors bytesToGUID field by field, so the two round-trip.
		System.arraycopy(getByteArrayFromInt64BE(G.getLeastSignificantBits()), 0, r, 8, 8);
		return r;
	}

	/** A new random GUID as text, in braces, upper case. */
	public static String generateGUID() {
		// A random version 4 UUID; Locale.ROOT keeps the upper-casing independent of the machine's
		// language.
		return "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
	}

	// ---- time

	public static long getTickCount() {
		// Milliseconds from a monotonic clock, cut to 32 bits, so the value wraps to 0 about every
		// 49.7 days; it is not wall time.
		return System.nanoTime() / 1000000L & 0xFFFFFFFFL;
	}

	/** Milliseconds from Old to New, across the 32-bit wrap of the tick count. */
	public static int tickDiff(int Old, int New) {
		// int subtraction wraps the same way, so the result stays right across the wrap: Old
		// 0xFFFFFFF0 (-16) and New 0x10 (16) give 32.
		return New - Old;
	}

	private static Calendar utcCalendar() {
		// A new GregorianCalendar starts at the current time; clear() drops those fields so only
		// what the caller sets counts.
		Calendar c = new GregorianCalendar(UTC, Locale.ROOT);
		c.clear();
		return c;
	}

	/** The empty TDateTime, 0 (1899-12-30). */
	public static Date emptyDateTime() {
		return new Date(OA_ZERO);
	}

	public static boolean isEmptyDateTime(Date D) {
		return D == null || D.getTime() == OA_ZERO;
	}

	public static Date dateTimeClone(Date D) {
		return D == null ? emptyDateTime() : new Date(D.getTime());
	}

	/** The current UTC date and time. */
	public static Date utcNow() {
		// A Date holds an instant, and its fields are read in UTC, so the current instant already
		// shows the UTC reading.
		return new Date();
	}

	public static Date dateTimeUtcNow() {
		return utcNow();
	}

	/** The current local date and time. */
	public static Date now() {
		long t = System.currentTimeMillis();
		// Shifts the instant by this zone's current offset, so the UTC fields show local wall
		// time; the result is not the current instant.
		return new Date(t + TimeZone.getDefault().getOffset(t));
	}

	public static Date dateTimeNow() {
		return now();
	}

	public static Date localTimeToUTCTime(Date D) {
		// Subtracts the default zone's offset, undoing now's shift: with a zone two hours east,
		// 14:00 read as UTC becomes 12:00.
		return new Date(D.getTime() - TimeZone.getDefault().getOffset(D.getTime()));
	}

	public static Date utcTimeToLocalTime(Date D) {
		return new Date(D.getTime() + TimeZone.getDefault().getOffset(D.getTime()));
	}

	public static Date sbEncodeDateTime(int Year, int Month, int Day, int Hour, int Minute, int Second, int Millisecond) {
		Calendar c = utcCalendar();
		// Month is 1-based here and 0-based in Calendar, hence Month - 1; the calendar is lenient,
		// so values out of range roll over, Hour 24 giving 00:00 of the next day.
		c.set(Year, Month - 1, Day, Hour, Minute, Second);
		c.set(Calendar.MILLISECOND, Millisecond);
		return c.getTime();
	}

	public static int dateTimeCompare(Date A, Date B) {
		return Long.compare(A.getTime(), B.getTime());
	}

	public static boolean dateTimeEquals(Date A, Date B) {
		return A.getTime() == B.getTime();
	}

	public static boolean dateTimeAfter(Date A, Date B) {
		return A.getTime() > B.getTime();
	}

	public static boolean dateTimeBefore(Date A, Date B) {
		return A.getTime() < B.getTime();
	}

	private static Date add(Date D, int Field, int Amount) {
		Calendar c = new GregorianCalendar(UTC, Locale.ROOT);
		c.setTime(D);
		// Calendar arithmetic in UTC: a day past the end of the target month is clamped to that
		// month's last day.
		c.add(Field, Amount);
		return c.getTime();
	}

	public static Date dateTimeAddYears(Date D, int N) {
		return add(D, Calendar.YEAR, N);
	}

	public static Date dateTimeAddDays(Date D, int N) {
		// N * MILLIS_PER_DAY is long arithmetic, so a large N doesn't overflow int.
		return new Date(D.getTime() + N * MILLIS_PER_DAY);
	}

	public static Date dateTimeAddHours(Date D, int N) {
		return new Date(D.getTime() + N * 3600000L);
	}

	public static Date dateTimeAddMinutes(Date D, int N) {
		return new Date(D.getTime() + N * 60000L);
	}

	public static Date dateTimeAddSeconds(Date D, int N) {
		return new Date(D.getTime() + N * 1000L);
	}

	public static Date addSeconds(Date D, int N) {
		return dateTimeAddSeconds(D, N);
	}

	public static Date addSeconds(Date D, long N) {
		return new Date(D.getTime() + N * 1000L);
	}

	public static Date dateTimeAddMillis(Date D, int N) {
		return new Date(D.getTime() + N);
	}

	public static Date addMilliseconds(Date D, int N) {
		return dateTimeAddMillis(D, N);
	}

	/** Days since 1899-12-30, with the time as the fraction. */
	public static double dateTimeToOADate(Date D) {
		// D = OA_ZERO + 36 hours gives 1.5: one whole day and half of the next.
		return (D.getTime() - OA_ZERO) / (double) MILLIS_PER_DAY;
	}

	public static Date dateTimeFromOADate(double D) {
		// Math.round brings the product to whole milliseconds: 1.5 gives OA_ZERO + 129600000.
		return new Date(OA_ZERO + Math.round(D * MILLIS_PER_DAY));
	}

	public static Date dateTimeFromOADate(int D) {
		return dateTimeFromOADate((double) D);
	}

	/** Seconds since 1970-01-01. */
	public static long dateTimeToUnixTime(Date D) {
		// floorDiv rounds toward minus infinity: -1 ms gives -1 s, not 0.
		return Math.floorDiv(D.getTime(), 1000L);
	}

	public static Date unixTimeToDateTime(long T) {
		return new Date(T * 1000L);
	}

	/** 100-nanosecond intervals since 1601-01-01 (a Windows FILETIME). */
	public static long dateTimeToFileTime(Date D) {
		// 11644473600000 is the gap in milliseconds between the FILETIME start and the Unix epoch;
		// times 10000 turns ms into 100 ns units, and the reverse divides first, dropping the part
		// below a millisecond.
		return (D.getTime() + 11644473600000L) * 10000L;
	}

	public static Date fileTimeToDateTime(long T) {
		return new Date(T / 10000L - 11644473600000L);
	}

	private static String format(Date D, String Pattern) {
		// A new formatter for each call, since a SimpleDateFormat keeps parse state and must not
		// be shared between threads; Locale.ROOT and UTC keep the output independent of the
		// machine.
		SimpleDateFormat f = new SimpleDateFormat(Pattern, Locale.ROOT);
		f.setTimeZone(UTC);
		return f.format(D);
	}

	/** YYYYMMDDHHMMSSZ. */
	public static String dateTimeToGeneralizedTime(Date D) {
		return format(D, "yyyyMMddHHmmss'Z'");
	}

	/** YYMMDDHHMMSSZ (ASN.1 UTCTime); with FourDigitYear, YYYYMMDDHHMMSSZ. */
	public static String dateTimeToUTCTime(Date D, boolean FourDigitYear) {
		// yy takes the last two digits of the year.
		return format(D, FourDigitYear ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'");
	}

	/** YYYY-MM-DDTHH:MM:SS[.mmm]Z. */
	public static String dateTimeToISO8601Time(Date D, boolean WithMilliseconds) {
		return format(D, WithMilliseconds ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
	}

	public static String dateTimeToRFC3339(Date D, boolean WithMilliseconds) {
		return dateTimeToISO8601Time(D, WithMilliseconds);
	}

	public static String dateTimeToString(Date D) {
		return format(D, "yyyy-MM-dd HH:mm:ss");
	}

	/** The digits of a time, century first, with the fraction of a second if any. */
	private static Date parseDigits(String S, boolean TwoDigitYear) {
		String t = S == null ? "" : S.trim();
		int frac = 0;
		int dot = t.indexOf('.');
		// A '+' or '-' counts as a zone offset only after the date part (index above 8) and with
		// at least four chars after it, as in +0130.
		int zone = Math.max(t.lastIndexOf('+'), t.lastIndexOf('-'));
		boolean hasZone = zone > 8 && t.length() - zone >= 5;
		// Only the digits before the fraction, or before the zone, are kept; separators such as
		// '-', ':' and 'T' are dropped, so ISO text and compact text give the same digits.
		String digits = (dot >= 0 ? t.substring(0, dot) : hasZone ? t.substring(0, zone) : t).replaceAll("[^0-9]", "");
		if (dot >= 0) {
			String f = t.substring(dot + 1).replaceAll("[^0-9].*", "");
			// The digits after the dot, up to the first non-digit, become milliseconds, rounded:
			// .5 gives 500 and .1234 gives 123.
			frac = f.isEmpty() ? 0 : (int) Math.round(Double.parseDouble("0." + f) * 1000);
		}
		if (TwoDigitYear) {
			int yy = Integer.parseInt(digits.substring(0, 2));
			// Two-digit years below 50 get century 20, the others 19.
			digits = (yy < 50 ? "20" : "19") + digits;
		}
		while (digits.length() < 14)
			digits = digits + (digits.length() < 8 ? "01" : "00");
		Date d = sbEncodeDateTime(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)),
				Integer.parseInt(digits.substring(6, 8)), Integer.parseInt(digits.substring(8, 10)),
				Integer.parseInt(digits.substring(10, 12)), Integer.parseInt(digits.substring(12, 14)), frac);
		if (hasZone) {
			String z = t.substring(zone + 1).replace(":", "");
			int mins = Integer.parseInt(z.substring(0, 2)) * 60 + Integer.parseInt(z.substring(2, 4));
			// The offset is taken away to reach UTC: +0130 subtracts 90 minutes and -0500 adds
			// 300.
			d = new Date(d.getTime() - (t.charAt(zone) == '+' ? 1 : -1) * mins * 60000L);
		}
		return d;
	}

	public static Date generalizedTimeToDateTime(String S) {
		return parseDigits(S, false);
	}

	/**
	 * ASN.1 UTCTime (YYMMDDHHMM[SS]Z) or a four-digit-year form such as iCalendar's
	 * YYYYMMDDTHHMMSSZ. Text that starts with no digit, such as a duration, is the empty date.
	 */
	public static Date utcTimeToDateTime(String S, boolean Unused) {
		String t = S == null ? "" : S.trim();
		if (t.isEmpty() || !Character.isDigit(t.charAt(0)))
			return emptyDateTime();
		// Counts the digits before 'T', or before the first non-digit: 6 (YYMMDD), 10 (YYMMDDHHMM)
		// or 12 (YYMMDDHHMMSS) mean a two-digit year, while 8 or 14 mean a four-digit one.
		int digitsBeforeT = t.indexOf('T') >= 0 ? t.indexOf('T') : t.replaceAll("[^0-9].*", "").length();
		return parseDigits(t, digitsBeforeT == 6 || digitsBeforeT == 10 || digitsBeforeT == 12);
	}

	public static Date iso8601TimeToDateTime(String S) {
		return parseDigits(S, false);
	}

	private static final String[] RFC822 = { "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss" };

	/** An RFC 822 date into Dates[0] as UTC; false when it doesn't parse. */
	public static boolean parseRFC822TimeString(String S, Date[] Dates) {
		// A trailing comment in parentheses is dropped and each run of whitespace becomes one
		// space before parsing.
		String t = S == null ? "" : S.trim().replaceAll("\\s+\\(.*\\)$", "").replaceAll("\\s+", " ");
		for (String p : RFC822) {
			// Locale.ENGLISH supplies the day and month names; a pattern without a zone reads the
			// time as UTC.
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
			f.setTimeZone(UTC);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(t, pos);
			// Parsing is strict and must consume all of t, so a pattern that matches only a prefix
			// is passed over; the first full match wins.
			if (d != null && pos.getIndex() == t.length()) {
				Dates[0] = d;
				return true;
			}
		}
		return false;
	}

	public static boolean rfc822TimeStringToUniversalTime(String S, Date[] Dates) {
		return parseRFC822TimeString(S, Dates);
	}

	public static String universalDateTimeToRFC822DateTimeString(Date D) {
		// The zone is written as a literal +0000, matching the UTC formatting.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss '+0000'", Locale.ENGLISH);
		f.setTimeZone(UTC);
		return f.format(D);
	}

	/** A local time as RFC 822 text with this machine's zone offset. */
	public static String localDateTimeToRFC822DateTimeString(Date D) {
		// Finds the true instant first, then formats it in the default zone, whose offset Z
		// prints: +0200 for a zone two hours east.
		Date utc = localTimeToUTCTime(D);
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getDefault());
		return f.format(utc);
	}

	// ---- files

	public static boolean fileExists(String FileName) {
		// False for null, a missing path or a directory.
		return FileName != null && new java.io.File(FileName).isFile();
	}
}
