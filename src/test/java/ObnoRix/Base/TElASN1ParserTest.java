/*
 * Checks the ASN.1 reader two ways over the same bytes. One way is a streaming TElASN1Parser that
 * pulls input through onRead and reports each element through onTag. The other is a
 * TElASN1ConstrainedTag tree loaded from a buffer. The parser helper records every onTag call as a
 * string, so a test can compare the whole order of elements. The tree tests cover definite and
 * indefinite lengths, truncated and trailing input, and the two-call size query of saveToBuffer.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElASN1ParserTest
{
	/** SEQUENCE { INTEGER 5, OCTET STRING "ab", [0] { BOOLEAN TRUE } } */
	static final byte[] DER = { 0x30, 0x0C, 0x02, 0x01, 0x05, 0x04, 0x02, 'a', 'b', (byte) 0xA0, 0x03, 0x01, 0x01, (byte) 0xFF };

	/** A parser of In that writes what its callbacks see into Events. */
	static TElASN1Parser parser(byte[] In, List<String> Events)
	{
		TElASN1Parser parser = new TElASN1Parser()
		{
			// pos is the next unread index of In, kept per parser instance, so each parser the
			// helper makes reads its input once from the start.
			int pos;

			@Override
			public void onRead(TObject Sender, byte[][] Buffer, int[] Size)
			{
				// Gives at most the Size[0] bytes the parser asks for, and fewer near the end.
				// With 14 bytes and requests of 10, the calls give 10, then 4, then 0, and Size[0]
				// reports each count.
				int n = Math.min(Size[0], In.length - pos);
				System.arraycopy(In, pos, Buffer[0], 0, n);
				pos += n;
				Size[0] = n;
			}

			@Override
			public void onTag(TObject Sender, short TagType, boolean TagConstrained, byte[] Tag, int TagSize, long Size,
				byte[] Data, int BitRest, TSBBoolean Valid)
			{
				// Each event is TagType, "/", the first tag byte, "c" if constructed, ":" and
				// Size, then "=" and the content in hex when there is any. A null Tag marks the
				// close of a constructed element and is recorded as "end".
				Events.add(Tag == null ? "end" : TagType + "/" + Tag[0] + (TagConstrained ? "c" : "") + ":" + Size
					+ (Data == null || Data.length == 0 ? "" : "=" + new java.math.BigInteger(1, Data).toString(16)));
			}
		};
		parser.setMaxDataLength(1 << 20);
		return parser;
	}

	@Test
	void callbacksAndTreeSeeTheSameStructure()
	{
		List<String> events = new ArrayList<String>();
		TElASN1Parser parser = parser(DER, events);
		parser.parse();
		assertEquals(List.of("0/16c:12", "0/2:1=5", "0/4:2=6162", "2/0c:3", "0/1:1=ff", "end", "end"), events);

		TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
		assertTrue(root.loadFromBuffer(DER));
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) root.getField(0);
		assertTrue(seq.checkType((byte) 0x30, true));
		assertEquals(3, seq.getCount());
		assertEquals(5, SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) seq.getField(0)));
		assertArrayEquals(new byte[] { 'a', 'b' }, ((TElASN1SimpleTag) seq.getField(1)).getContent());
		assertTrue(seq.getField(2).checkType((byte) 0xA0, true));
		// The [0] header sits at offset 9 because 2 bytes of SEQUENCE header, 3 of INTEGER and 4
		// of OCTET STRING come before it.
		assertEquals(9, seq.getField(2).getTagOffset());
		assertArrayEquals(DER, seq.encode());
	}

	@Test
	void treeRefusesTruncatedDataAndReportsSizesFirst()
	{
		TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
		assertFalse(root.loadFromBuffer(java.util.Arrays.copyOf(DER, DER.length - 1)));
		byte[] trailing = java.util.Arrays.copyOf(DER, DER.length + 2);
		// loadFromBufferSingle reads one element and returns the bytes it used, 14 here, leaving
		// the two trailing zero bytes unread.
		assertEquals(DER.length, root.loadFromBufferSingle(trailing));

		byte[] indefinite = { 0x30, (byte) 0x80, 0x02, 0x01, 0x07, 0x00, 0x00 };
		assertTrue(root.loadFromBuffer(indefinite));
		assertTrue(root.getField(0).getUndefSize());
		assertEquals(7, SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) ((TElASN1ConstrainedTag) root.getField(0)).getField(0)));

		byte[][] buf = { new byte[0] };
		int[] size = { 0 };
		// The first call, with an empty buffer, returns false and puts the needed length in size.
		// The caller then allocates that much and calls again. The output keeps the indefinite
		// form, end-of-contents bytes included.
		assertFalse(root.getField(0).saveToBuffer(buf, size));
		assertEquals(indefinite.length, size[0]);
		buf[0] = new byte[size[0]];
		assertTrue(root.getField(0).saveToBuffer(buf, size));
		assertArrayEquals(indefinite, buf[0]);
	}

	@Test
	void anIndefiniteLengthElementHoldsItsChildren()
	{
		// SEQUENCE { SEQUENCE (indefinite) { INTEGER 7 }, NULL }
		byte[] ber = { 0x30, 0x09, 0x30, (byte) 0x80, 0x02, 0x01, 0x07, 0x00, 0x00, 0x05, 0x00 };
		List<String> events = new ArrayList<String>();
		assertEquals(ber.length, parser(ber, events).decodeField(TSBBoolean.assign(true)));
		// The indefinite inner SEQUENCE is reported with size 0, and its "end" comes before the
		// NULL. So the parser closes it at its end-of-contents bytes, not at the outer length.
		assertEquals(List.of("0/16c:9", "0/16c:0", "0/2:1=7", "end", "0/5:0", "end"), events);
	}
}
