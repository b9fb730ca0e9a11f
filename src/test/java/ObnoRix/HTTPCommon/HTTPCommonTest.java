package ObnoRix.HTTPCommon;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import org.junit.jupiter.api.Test;

/** The message helpers that the HTTP client and server share (no licence guards them). */
class HTTPCommonTest
{
	private static byte[] ascii(String S)
	{
		return S.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void headerBlockEndIsFoundWithEitherLineEnd()
	{
		byte[][] Delim = new byte[1][];
		int[] End = new int[1];
		byte[] Crlf = ascii("xxGET / HTTP/1.1\r\nHost: a\r\n\r\nbody");
		assertTrue(SBHTTPSCommon.httpHeaderGetDelimiter(Crlf, 2, Crlf.length - 2, Delim, End));
		assertArrayEquals(ascii("\r\n"), Delim[0]);
		assertEquals("GET / HTTP/1.1\r\nHost: a", new String(Crlf, 2, End[0] - 2, StandardCharsets.ISO_8859_1));
		byte[] Lf = ascii("HTTP/1.0 200 OK\nA: b\n\nrest");
		assertTrue(SBHTTPSCommon.httpHeaderGetDelimiter(Lf, 0, Lf.length, Delim, End));
		assertArrayEquals(ascii("\n"), Delim[0]);
		assertEquals("rest", new String(Lf, End[0] + 2, 4, StandardCharsets.ISO_8859_1));
		// the block isn't complete until the blank line has come
		assertFalse(SBHTTPSCommon.httpHeaderGetDelimiter(Crlf, 2, 25, Delim, End));
	}

	@Test
	void chunkedBodyComesBackFromPiecesOfAnySize()
	{
		TElHTTPChunkedProcessor Enc = new TElHTTPChunkedProcessor();
		Enc.initialize(true);
		ByteArrayOutputStream Coded = new ByteArrayOutputStream();
		byte[] A = ascii("Hello, ");
		byte[] B = new byte[300];
		for (int i = 0; i < B.length; i++)
			B[i] = (byte) i;
		Coded.writeBytes(Enc.encodeData(A, 0, A.length));
		Coded.writeBytes(Enc.encodeData(B, 0, B.length));
		assertArrayEquals(ascii("0\r\n\r\n"), Enc.encodeData(B, 0, 0));
		byte[] Stream = SBUtils.sbConcatArrays(Coded.toByteArray(), ascii("1;ext=1\r\n!\r\n0\r\nX-Trailer: t\r\n\r\nNEXT"));
		assertEquals("12c\r\n", new String(Stream, A.length + 5, 5, StandardCharsets.ISO_8859_1));
		TElHTTPChunkedProcessor Dec = new TElHTTPChunkedProcessor();
		Dec.initialize(false);
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		TSBBoolean Done = new TSBBoolean();
		int[] Used = new int[1];
		int p = 0;
		while (!Done.value)
		{
			int n = Math.min(7, Stream.length - p);
			Out.writeBytes(Dec.decodeData(Stream, p, n, Used, Done));
			p += Used[0];
		}
		byte[] Expected = SBUtils.sbConcatArrays(SBUtils.sbConcatArrays(A, B), ascii("!"));
		assertArrayEquals(Expected, Out.toByteArray());
		// what follows the body is left for the next message
		assertEquals("NEXT", new String(Stream, p, Stream.length - p, StandardCharsets.ISO_8859_1));
		Dec.initialize(false);
		assertThrows(ObnoRix.Base.EObnoRixError.class, () -> Dec.decodeData(ascii("zz\r\n"), 0, 4, Used, Done));
	}

	@Test
	void gzipAndDeflateBodiesMatchTheJdkCodings() throws Exception
	{
		byte[] Text = ascii("compressible text, compressible text, compressible text ".repeat(50));
		TElHTTPCompressedProcessor Gz = new TElHTTPCompressedProcessor();
		Gz.initialize(true);
		Gz.setGzipped(true);
		ByteArrayOutputStream Coded = new ByteArrayOutputStream();
		Coded.writeBytes(Gz.encodeData(Text, 0, 1000));
		Coded.writeBytes(Gz.encodeData(Text, 1000, Text.length - 1000));
		Coded.writeBytes(Gz.encodeData(Text, 0, 0));
		assertArrayEquals(Text, new GZIPInputStream(new ByteArrayInputStream(Coded.toByteArray())).readAllBytes());
		Gz.initialize(true);
		Gz.setDeflated(true);
		byte[] Zlib = SBUtils.sbConcatArrays(Gz.encodeData(Text, 0, Text.length), Gz.encodeData(Text, 0, 0));
		assertArrayEquals(Text, new InflaterInputStream(new ByteArrayInputStream(Zlib)).readAllBytes());
		// decoding tells gzip from zlib by the first bytes; pieces split the gzip header and trailer
		ByteArrayOutputStream JdkGz = new ByteArrayOutputStream();
		try (GZIPOutputStream O = new GZIPOutputStream(JdkGz))
		{
			O.write(Text);
		}
		for (byte[] In : new byte[][] { JdkGz.toByteArray(), Zlib })
		{
			TElHTTPCompressedProcessor Dec = new TElHTTPCompressedProcessor();
			Dec.initialize(false);
			byte[] Stream = SBUtils.sbConcatArrays(In, ascii("tail"));
			ByteArrayOutputStream Out = new ByteArrayOutputStream();
			TSBBoolean Done = new TSBBoolean();
			int[] Used = new int[1];
			int p = 0;
			while (!Done.value && p < Stream.length)
			{
				Out.writeBytes(Dec.decodeData(Stream, p, Math.min(5, Stream.length - p), Used, Done));
				p += Used[0];
			}
			assertTrue(Done.value);
			assertArrayEquals(Text, Out.toByteArray());
			assertEquals(In.length, p);
		}
	}

	@Test
	void httpDatesHeadersAndUrlParameters()
	{
		Date D = SBUtils.sbEncodeDateTime(1994, 11, 6, 8, 49, 37, 0);
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", TElHTTPUtils.dateTimeToHTTPTime(D));
		assertEquals(D, TElHTTPUtils.httpTimeToDateTime("Sunday, 06-Nov-94 08:49:37 GMT"));
		assertEquals(D, TElHTTPUtils.httpTimeToDateTime("Sun Nov  6 08:49:37 1994"));
		assertThrows(ObnoRix.Base.EObnoRixError.class, () -> TElHTTPUtils.httpTimeToDateTime("yesterday"));
		TElStringList H = new TElStringList();
		H.add("HTTP/1.1 200 OK");
		H.add("Set-Cookie: a=1");
		H.add("content-type :  text/plain ");
		H.add("Set-Cookie: b=2");
		assertEquals("text/plain", TElHTTPUtils.getHeaderByName(H, "Content-Type"));
		TElStringList V = new TElStringList();
		TElHTTPUtils.getHeadersByName(H, "SET-COOKIE", V);
		assertEquals(List.of("a=1", "b=2"), List.of(V.getString(0), V.getString(1)));
		TElHTTPUtils.setHeaderByName(H, "Content-Type", "text/xml");
		TElHTTPUtils.setHeaderByName(H, "SOAPAction", "urn:x");
		assertEquals(5, H.getCount());
		assertEquals("text/xml", TElHTTPUtils.getHeaderByName(H, "content-type"));
		String URL = "/auth?response_type=code&state=x%20y#frag";
		assertEquals("response_type=code&state=x%20y", TElHTTPUtils.extractURLParams(TElHTTPUtils.class, URL));
		assertEquals("/auth", TElHTTPUtils.removeURLParams(TElHTTPUtils.class, URL));
		TElStringList P = new TElStringList();
		TElHTTPUtils.parseHTTPParameters(TElHTTPUtils.class, TElHTTPUtils.extractURLParams(TElHTTPUtils.class, URL), P);
		assertEquals("x%20y", P.value("state"));
		assertEquals("https://c/cb?x=1&code=9", TElHTTPUtils.urlConcat(TElHTTPUtils.class, "https://c/cb?x=1", "?code=9"));
		assertEquals("https://c/cb?code=9", TElHTTPUtils.urlConcat(TElHTTPUtils.class, "https://c/cb", "?code=9"));
		assertEquals("https://c/cb?code=9#top", TElHTTPUtils.urlConcat(TElHTTPUtils.class, "https://c/cb#top", "?code=9"));
	}

	@Test
	void multipartRelatedBodyHasEveryPartBetweenBoundaries()
	{
		TElHTTPMultipartList Parts = new TElHTTPMultipartList();
		TElMemoryStream Envelope = new TElMemoryStream(ascii("<Envelope/>"), 0, 11);
		Parts.addContentStream("att1", "image/png", new TElMemoryStream(new byte[] { 1, 2, 3 }, 0, 3), true);
		TElHTTPMultipartPart Root = new TElHTTPMultipartPart();
		Parts.insert(0, Root);
		Root.setContentID("<root@x>");
		Root.setContentType("text/xml; charset=utf-8");
		Root.setContentTransferEncoding("8bit");
		Root.setStream(Envelope);
		Root.setCloseStream(false);
		TElMemoryStream Body = new TElMemoryStream();
		Parts.saveToStream(Body, "BND");
		String S = new String(Body.getBuffer(), 0, (int) Body.getLength(), StandardCharsets.ISO_8859_1);
		assertEquals("--BND\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\nContent-ID: <root@x>\r\n\r\n<Envelope/>\r\n"
			+ "--BND\r\nContent-Type: image/png\r\nContent-ID: <att1>\r\n\r\n\u0001\u0002\u0003\r\n--BND--\r\n", S);
		Parts.delete(0);
		assertEquals(1, Parts.getCount());
		Parts.Free();
	}

	/** A WebSocket on the server's side, its frames sent to a list. */
	private static final class TestSocket extends TElWebSocketBase
	{
		final List<byte[]> Sent = new ArrayList<>();
		boolean ControlClosed;

		TestSocket()
		{
			super();
			setMode(1);
			FActive = true;
		}

		@Override
		protected void intDoSend(byte[] Buffer)
		{
			Sent.add(Buffer);
		}

		@Override
		protected void intCloseControl(boolean Silent)
		{
			ControlClosed = true;
		}
	}

	private static byte[] maskedFrame(int Opcode, boolean Fin, byte[] Payload)
	{
		byte[] Key = { 0x37, (byte) 0xFA, 0x21, 0x3D };
		byte[] F = new byte[6 + Payload.length];
		F[0] = (byte) ((Fin ? 0x80 : 0) | Opcode);
		F[1] = (byte) (0x80 | Payload.length);
		System.arraycopy(Key, 0, F, 2, 4);
		for (int i = 0; i < Payload.length; i++)
			F[6 + i] = (byte) (Payload[i] ^ Key[i & 3]);
		return F;
	}

	@Test
	void webSocketFramesMessagesPingsAndClose()
	{
		// RFC 6455 1.3
		assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", TElWebSocketBase.createWebSocketAccept(TElWebSocketBase.class, "dGhlIHNhbXBsZSBub25jZQ=="));
		TestSocket WS = new TestSocket();
		List<String> Got = new ArrayList<>();
		WS.setOnMessage(new TSBWebSocketMessageEvent((TSBWebSocketMessageEvent.Callback) (Sender, Msg) -> Got.add(Msg.getText())));
		// "Hel" + "lo" in two fragments, fed split inside a frame, with a ping between them
		byte[] Stream = SBUtils.sbConcatArrays(SBUtils.sbConcatArrays(maskedFrame(1, false, ascii("Hel")), maskedFrame(9, true, ascii("p"))),
			maskedFrame(0, true, ascii("lo")));
		WS.processData(java.util.Arrays.copyOfRange(Stream, 0, 4));
		WS.processData(java.util.Arrays.copyOfRange(Stream, 4, Stream.length));
		assertEquals(List.of("Hello"), Got);
		assertArrayEquals(new byte[] { (byte) 0x8A, 1, 'p' }, WS.Sent.get(0));
		WS.sendText("hi");
		assertArrayEquals(new byte[] { (byte) 0x81, 2, 'h', 'i' }, WS.Sent.get(1));
		// our close, then the peer's answer ends the WebSocket
		WS.close(false);
		assertArrayEquals(new byte[] { (byte) 0x88, 2, 0x03, (byte) 0xE8 }, WS.Sent.get(2));
		assertTrue(WS.getActive());
		WS.processData(maskedFrame(8, true, new byte[] { 0x03, (byte) 0xE8 }));
		assertFalse(WS.getActive());
		assertTrue(WS.ControlClosed);
		// a continuation without a start fails the connection with 1002
		TestSocket WS2 = new TestSocket();
		WS2.processData(maskedFrame(0, true, ascii("x")));
		assertArrayEquals(new byte[] { (byte) 0x88, 2, 0x03, (byte) 0xEA }, WS2.Sent.get(0));
		assertTrue(WS2.ControlClosed);
		assertFalse(WS2.getActive());
	}
}
