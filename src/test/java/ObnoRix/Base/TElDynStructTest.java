/*
 * Checks TElDynStruct's byte layout for a struct of scalars, a char array, a pointer and a nested
 * struct. The layout comes from the alignment, pointer size and long size passed in, and from each
 * class's FMaxFieldLength. doSerialize and doDeserialize must visit fields in the same order.
 * Layouts are checked packed and 8-aligned, and the memory behind getPointer must stay in step
 * with deserialize.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElDynStructTest {
	static class Inner extends TElDynStruct {
		short a;

		Inner(int alignment, int pointerSize, int longIntSize) {
			super(alignment, pointerSize, longIntSize);
			// Inner's widest field is its 2-byte short.
			FMaxFieldLength = 2;
		}

		@Override
		protected void doSerialize() {
			writeShort(a);
		}

		@Override
		protected void doDeserialize() {
			a = readShort();
		}
	}

	/** A native struct { byte; int; long; char[3]; void*; struct { short } }. */
	static class Outer extends TElDynStruct {
		byte b;
		int i;
		long l;
		byte[] text = new byte[3];
		JNI$Pointer p = JNI$Pointer.getNull();
		Inner inner;

		Outer(int alignment, int pointerSize, int longIntSize, int maxField) {
			super(alignment, pointerSize, longIntSize);
			FMaxFieldLength = maxField;
			inner = new Inner(alignment, pointerSize, longIntSize);
		}

		@Override
		protected void doSerialize() {
			writeByte(b);
			writeInt(i);
			writeLongInt(l);
			writeArray(text);
			writePtr(p);
			writeStruct(inner);
		}

		@Override
		protected void doDeserialize() {
			b = readByte();
			i = readInt();
			l = readLongInt();
			text = readArray(3);
			p = readPtr();
			readStruct(inner);
		}
	}

	@Test
	void packedAndPaddedLayouts() {
		Outer s = new Outer(1, 4, 4, 3);
		s.b = 1;
		s.i = 0x01020304;
		s.l = -2;
		s.text = new byte[] { 'a', 'b', 'c' };
		s.inner.a = 0x0506;
		// With alignment 1 nothing is padded: b takes 1 byte and i 4 little-endian bytes. l = -2
		// as a 4-byte long int is fe ff ff ff, followed by the 3 text bytes and a 4-byte null
		// pointer. The short 0x0506 ends it as 06 05, 18 bytes in all.
		assertArrayEquals(new byte[] { 1, 4, 3, 2, 1, (byte)0xfe, -1, -1, -1, 'a', 'b', 'c', 0, 0, 0, 0, 6, 5 }, s.serialize());
		assertEquals(18, s.getSize());
		Outer back = new Outer(1, 4, 4, 3);
		back.deserialize(s.serialize());
		assertEquals(0x0506, back.inner.a);
		assertEquals(-2, back.l);

		// 8-byte alignment: every scalar takes the widest field, 8 bytes, little-endian
		Outer w = new Outer(8, 8, 8, 8);
		w.i = 0x01020304;
		w.l = 0x1122334455667788L;
		w.inner.a = 7;
		byte[] wire = w.serialize();
		assertEquals(6 * 8, wire.length);
		// Each of the six fields fills an 8-byte slot, the 3-byte array included. So i starts at 8
		// and l at 16, and wire[17] is l's second lowest byte, 0x77.
		assertEquals(0x04, wire[8]);
		assertEquals(0x77, wire[17]);

		// the pointer carries the layout; what the native side writes there reads back
		JNI$Pointer ptr = w.getPointer();
		assertArrayEquals(wire, ptr.getContent());
		// inner fills the sixth slot, at offset 40. The no-argument deserialize reads from the
		// pointer's memory, so the changed byte shows in inner.a while l keeps its value.
		ptr.getContent()[40] = 9;
		w.deserialize();
		assertEquals(9, w.inner.a);
		assertEquals(0x1122334455667788L, w.l);
	}
}
