/*
 * Stand-in for the unit System of the Free Pascal JVM runtime (org.freepascal.rtl), which can't be had from a
 * registry: the helpers that the translated code calls for dynamic arrays, strings, typed constants, sets and
 * arithmetic. Pascal string indexes are 1-based. AnsiStrings map chars to bytes one to one (chars above 255
 * become '?').
 */
package org.freepascal.rtl;

import java.lang.reflect.Array;
import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;

public final class system {
	private system() {
	}

	// ---- dynamic arrays

	/** Fills arr[start..] with empty arrays of the element type. */
	public static void fpc_initialize_array_dynarr(Object[] arr, int start) {
		Class<?> elem = arr.getClass().getComponentType().getComponentType();
		for (int i = start; i < arr.length; i++)
			arr[i] = Array.newInstance(elem, 0);
	}

	public static void fpc_initialize_array_unicodestring(String[] arr, int start) {
		for (int i = start; i < arr.length; i++)
			arr[i] = "";
	}

	public static void fpc_initialize_array_ansistring(AnsistringClass[] arr, int start) {
		for (int i = start; i < arr.length; i++)
			arr[i] = new AnsistringClass(new byte[0], (short) 0);
	}

	public static void fpc_initialize_array_object(Object[] arr, int start, Object value) {
		for (int i = start; i < arr.length; i++)
			arr[i] = value;
	}

	/** Fills arr[start..] with copies of the record proto. */
	public static void fpc_initialize_array_record(FpcBaseRecordType[] arr, int start, FpcBaseRecordType proto) {
		for (int i = start; i < arr.length; i++)
			arr[i] = (FpcBaseRecordType) proto.clone();
	}

	/** SetLength: the old elements, as many as fit, go into the new array, which is returned. */
	public static Object fpc_setlength_dynarr_generic(Object oldArr, Object newArr, boolean deepCopy, boolean copyData) {
		if (oldArr != null && copyData)
			System.arraycopy(oldArr, 0, newArr, 0, Math.min(Array.getLength(oldArr), Array.getLength(newArr)));
		return newArr;
	}

	/** SetLength of an array of records: the old records, as many as fit, are copied into the new ones. */
	public static Object fpc_setlength_dynarr_jrecord(Object oldArr, Object newArr, boolean deepCopy) {
		if (oldArr != null)
			for (int i = 0, n = Math.min(Array.getLength(oldArr), Array.getLength(newArr)); i < n; i++)
				((FpcBaseRecordType) Array.get(oldArr, i)).fpcDeepCopy((FpcBaseRecordType) Array.get(newArr, i));
		return newArr;
	}

	/** SetLength of an array of Dims dimensions: what fits of the old contents goes into the new array. */
	public static Object fpc_setlength_dynarr_multidim(Object oldArr, Object newArr, boolean deepCopy, int dims, char elemType) {
		if (oldArr == null)
			return newArr;
		int n = Math.min(Array.getLength(oldArr), Array.getLength(newArr));
		for (int i = 0; i < n; i++) {
			Object o = Array.get(oldArr, i);
			if (dims > 1 && o != null)
				fpc_setlength_dynarr_multidim(o, Array.get(newArr, i), deepCopy, dims - 1, elemType);
			else
				Array.set(newArr, i, o);
		}
		return newArr;
	}

	/** Copies Count elements of Src from Start (-1: all, from 0) into Dest. */
	public static void fpc_copy_shallow_array(Object src, Object dest, int start, int count) {
		if (src == null)
			return;
		if (start < 0)
			start = 0;
		if (count < 0)
			count = Array.getLength(src) - start;
		System.arraycopy(src, start, dest, 0, Math.min(count, Array.getLength(dest)));
	}

	// ---- typed constants, packed into strings: bytes two to a char, 16-bit values one to a char,
	// 32-bit values in two chars and 64-bit values in four, high part first. A shorter string leaves the rest 0.

	private static long packed(String s, int index, int chars) {
		long v = 0;
		for (int i = 0; i < chars; i++)
			v = (v << 16) | s.charAt(index * chars + i);
		return v;
	}

	public static void fpc_tcon_byte_array_from_string(String s, byte[] arr, int start, int count) {
		for (int i = 0; i < count && i < s.length() * 2; i++)
			arr[start + i] = (byte) (i % 2 == 0 ? s.charAt(i / 2) >>> 8 : s.charAt(i / 2));
	}

	public static void fpc_tcon_smallint_array_from_string(String s, short[] arr, int start, int count) {
		for (int i = 0; i < count && i < s.length(); i++)
			arr[start + i] = (short) s.charAt(i);
	}

	public static void fpc_tcon_longint_array_from_string(String s, int[] arr, int start, int count) {
		for (int i = 0; i < count && i < s.length() / 2; i++)
			arr[start + i] = (int) packed(s, i, 2);
	}

	public static void fpc_tcon_cardinal_array_from_string(String s, int[] arr, int start, int count) {
		fpc_tcon_longint_array_from_string(s, arr, start, count);
	}

	// ---- strings

	private static String str(String s) {
		return s == null ? "" : s;
	}

	/** 0 when equal, as Pascal's = on strings (nil equals ''). */
	public static int fpc_unicodestr_compare_equal(String a, String b) {
		return str(a).equals(str(b)) ? 0 : 1;
	}

	public static void fpc_unicodestr_concat(String[] dest, String a, String b) {
		dest[0] = str(a) + str(b);
	}

	public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			sb.append(str(p));
		dest[0] = sb.toString();
	}

	/** S with its Index-th (1-based) char set to Ch. */
	public static String fpc_unicodestr_setchar(String s, int index, char ch) {
		StringBuilder sb = new StringBuilder(str(s));
		sb.setCharAt(index - 1, ch);
		return sb.toString();
	}

	public static void Insert(String source, String[] dest, int index) {
		String d = str(dest[0]);
		index = Math.max(1, Math.min(index, d.length() + 1));
		dest[0] = d.substring(0, index - 1) + str(source) + d.substring(index - 1);
	}

	public static String fpc_uchar_to_unicodestr(char c) {
		return String.valueOf(c);
	}

	public static byte fpc_uchar_to_char(char c) {
		return c > 255 ? (byte) '?' : (byte) c;
	}

	public static char fpc_char_to_uchar(byte b) {
		return (char) (b & 0xff);
	}

	public static String fpc_char_to_unicodestr(byte b) {
		return String.valueOf(fpc_char_to_uchar(b));
	}

	public static char upCase(char c) {
		return c >= 'a' && c <= 'z' ? (char) (c - 32) : c;
	}

	// ---- AnsiStrings

	private static byte[] bytes(AnsistringClass s) {
		return s == null ? new byte[0] : s.data;
	}

	public static AnsistringClass fpc_unicodestr_to_ansistr(String s, short codePage) {
		s = str(s);
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = fpc_uchar_to_char(s.charAt(i));
		return new AnsistringClass(b, codePage);
	}

	public static String fpc_ansistr_to_unicodestr(AnsistringClass s) {
		return s == null ? "" : s.toString();
	}

	public static AnsistringClass fpc_char_to_ansistr(byte b, short codePage) {
		return new AnsistringClass(new byte[] { b }, codePage);
	}

	public static void fpc_ansistr_concat(AnsistringClass[] dest, AnsistringClass a, AnsistringClass b, short codePage) {
		byte[] x = bytes(a), y = bytes(b), r = new byte[x.length + y.length];
		System.arraycopy(x, 0, r, 0, x.length);
		System.arraycopy(y, 0, r, x.length, y.length);
		dest[0] = new AnsistringClass(r, codePage);
	}

	/** S with its Index-th (1-based) char set to B. */
	public static AnsistringClass fpc_ansistr_setchar(AnsistringClass s, int index, byte b) {
		byte[] r = bytes(s).clone();
		r[index - 1] = b;
		return new AnsistringClass(r, s == null ? 0 : s.codePage);
	}

	/** Pascal's Copy: Count chars from the 1-based Index, clipped to the string. */
	public static AnsistringClass fpc_ansistr_copy(AnsistringClass s, int index, int count) {
		byte[] b = bytes(s);
		int from = Math.max(index, 1) - 1;
		int n = Math.max(0, Math.min(count, b.length - from));
		byte[] r = new byte[n];
		if (n > 0)
			System.arraycopy(b, from, r, 0, n);
		return new AnsistringClass(r, s == null ? 0 : s.codePage);
	}

	// ---- numbers

	/** Pascal's Val for reals: ErrPos[0] gets 0, or the 1-based position of the first bad char. */
	public static double fpc_val_real_unicodestr(String s, int[] errPos) {
		String t = str(s).trim();
		try {
			errPos[0] = 0;
			return Double.parseDouble(t);
		} catch (NumberFormatException e) {
			errPos[0] = Math.max(1, t.length());
			return 0;
		}
	}

	/** Pascal's Val for a signed integer of Size bytes; also takes $hex. */
	public static int fpc_val_sint_unicodestr(int size, String s, int[] errPos) {
		String t = str(s).trim();
		try {
			errPos[0] = 0;
			long v = t.startsWith("$") ? Long.parseLong(t.substring(1), 16) : Long.parseLong(t);
			long lim = 1L << (size * 8 - 1);
			if (v < -lim || v >= lim)
				throw new NumberFormatException();
			return (int) v;
		} catch (NumberFormatException e) {
			errPos[0] = Math.max(1, t.length());
			return 0;
		}
	}

	public static long fpc_round_real(double d) {
		return Math.round(Math.rint(d));
	}

	public static long trunc(double d) {
		return (long) d;
	}

	public static double fpc_frac_real(double d) {
		return d - (long) d;
	}

	/** Z mod N, unsigned (the divisor comes first). */
	public static long fpc_mod_qword(long n, long z) {
		return Long.remainderUnsigned(z, n);
	}

	public static int Random(int range) {
		return range <= 0 ? 0 : ThreadLocalRandom.current().nextInt(range);
	}

	public static void fillchar(byte[] arr, int count, byte value) {
		java.util.Arrays.fill(arr, 0, count, value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void fpc_enumset_copy(EnumSet src, EnumSet dest) {
		dest.clear();
		dest.addAll(src);
	}

	/** A var parameter came back as neither of the values it could hold: the translation's guard. */
	public static void fpc_var_copyout_mismatch(int line, int column) {
		throw new IllegalStateException("var parameter copy-out mismatch at " + line + ":" + column);
	}
}
