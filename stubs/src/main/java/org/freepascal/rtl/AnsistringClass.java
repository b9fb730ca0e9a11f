/*
 * Stand-in for AnsistringClass of the Free Pascal JVM runtime (org.freepascal.rtl): a Pascal AnsiString,
 * an immutable string of 8-bit characters (bytes) with a code page.
 */
package org.freepascal.rtl;

import java.util.Arrays;

public final class AnsistringClass implements Comparable<AnsistringClass> {
	final byte[] data;
	final short codePage;

	AnsistringClass(byte[] data, short codePage) {
		this.data = data;
		this.codePage = codePage;
	}

	/** Each char of the literal is one byte (its low eight bits). */
	public static AnsistringClass CreateFromLiteralStringBytes(String s, short codePage) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		return new AnsistringClass(b, codePage);
	}

	public int length() {
		return data.length;
	}

	/** The 0-based char, as the byte's unsigned value. */
	public char charAt(int index) {
		return (char) (data[index] & 0xff);
	}

	public byte[] toByteArray() {
		return data.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AnsistringClass && Arrays.equals(data, ((AnsistringClass) o).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public int compareTo(AnsistringClass o) {
		return Arrays.compareUnsigned(data, o.data);
	}

	@Override
	public String toString() {
		char[] c = new char[data.length];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) (data[i] & 0xff);
		return new String(c);
	}
}
