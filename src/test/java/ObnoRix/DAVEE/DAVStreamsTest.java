package ObnoRix.DAVEE;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

/**
 * The servlet front end: a servlet hands its request to the WebDAV server as raw HTTP
 * (DAVInputStream) and turns the raw HTTP answer written back (DAVOutputStream) into its response.
 * The request and response are small test doubles; no servlet container is needed.
 */
class DAVStreamsTest
{
	static HttpServletRequest request(String Method, String URL, String Query, Map<String, List<String>> Headers, byte[] Body)
	{
		ByteArrayInputStream In = new ByteArrayInputStream(Body);
		ServletInputStream Stream = new ServletInputStream()
		{
			public boolean isFinished() { return In.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener L) { }
			public int read() { return In.read(); }
		};
		return (HttpServletRequest) Proxy.newProxyInstance(DAVStreamsTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
			(P, M, A) -> switch (M.getName())
			{
				case "getMethod" -> Method;
				case "getRequestURL" -> new StringBuffer(URL);
				case "getQueryString" -> Query;
				case "getProtocol" -> "HTTP/1.1";
				case "getHeaderNames" -> Collections.enumeration(Headers.keySet());
				case "getHeaders" -> Collections.enumeration(Headers.get(A[0]));
				case "getInputStream" -> Stream;
				default -> throw new UnsupportedOperationException(M.getName());
			});
	}

	/**
	 * Status, headers ("name: value") and body that the servlet response was given. As in a
	 * container, the response is committed once body bytes are written: later status and headers are lost.
	 */
	static HttpServletResponse response(int[] Status, List<String> Headers, ByteArrayOutputStream Body)
	{
		ServletOutputStream Stream = new ServletOutputStream()
		{
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener L) { }
			public void write(int B) throws IOException { Body.write(B); }
		};
		return (HttpServletResponse) Proxy.newProxyInstance(DAVStreamsTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
			(P, M, A) -> switch (M.getName())
			{
				case "setStatus" -> { if (Body.size() == 0) Status[0] = (Integer) A[0]; yield null; }
				case "addHeader" -> { if (Body.size() == 0) Headers.add(A[0] + ": " + A[1]); yield null; }
				case "getOutputStream" -> Stream;
				default -> throw new UnsupportedOperationException(M.getName());
			});
	}

	/** Job: a PROPFIND reaches the server as raw HTTP, and its multistatus answer reaches the servlet response. */
	@Test
	void aRequestGoesInAsHTTPAndTheAnswerComesOutToTheServletResponse() throws Exception
	{
		Map<String, List<String>> Headers = new TreeMap<String, List<String>>();
		Headers.put("Accept", List.of("text/xml", "application/xml"));
		Headers.put("Depth", List.of("1"));
		String Body = "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";
		DAVInputStream In = new DAVInputStream(request("PROPFIND", "http://localhost/dav/docs/", null, Headers, Body.getBytes(StandardCharsets.UTF_8)));
		assertEquals("PROPFIND http://localhost/dav/docs/ HTTP/1.1\nAccept: text/xml\nAccept: application/xml\nDepth: 1\n\n" + Body,
			new String(In.readAllBytes(), StandardCharsets.UTF_8));
		In.close();
		assertThrows(IOException.class, In::read);

		int[] Status = new int[1];
		List<String> Out = new ArrayList<String>();
		ByteArrayOutputStream Sent = new ByteArrayOutputStream();
		DAVOutputStream Answer = new DAVOutputStream(response(Status, Out, Sent));
		byte[] Raw = ("HTTP/1.1 207 Multi-Status\r\nContent-Type: application/xml\r\nContent-Length: 16\r\n\r\n<D:multistatus/>")
			.getBytes(StandardCharsets.US_ASCII);
		Answer.write(Raw, 0, 30);
		assertEquals(0, Status[0]);
		Answer.write(Raw, 30, Raw.length - 31);
		Answer.write(Raw[Raw.length - 1]);
		assertEquals(207, Status[0]);
		assertEquals(List.of("Content-Type: application/xml", "Content-Length: 16"), Out);
		assertEquals("<D:multistatus/>", Sent.toString(StandardCharsets.US_ASCII));
	}

	@Test
	void answersWithBareLineFeedsOrWithoutAReasonAreTakenAndABadStatusIsRefused() throws Exception
	{
		int[] Status = new int[1];
		List<String> Out = new ArrayList<String>();
		ByteArrayOutputStream Sent = new ByteArrayOutputStream();
		DAVOutputStream Answer = new DAVOutputStream(response(Status, Out, Sent));
		for (byte B : "HTTP/1.1 404\nDAV: 1, 2\n\nx".getBytes(StandardCharsets.US_ASCII))
			Answer.write(B);
		assertEquals(404, Status[0]);
		assertEquals(List.of("DAV: 1, 2"), Out);
		assertEquals("x", Sent.toString(StandardCharsets.US_ASCII));

		byte[] Bad = "HTTP/1.1 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		assertThrows(IOException.class, () -> new DAVOutputStream(response(Status, Out, Sent)).write(Bad, 0, Bad.length));
	}

	/**
	 * Job: a chunked PUT, whose body the container has already de-chunked, reaches the server with
	 * the body's length and the body (bytes of any value); the query string is kept.
	 */
	@Test
	void aChunkedPutIsReplayedWithItsLengthAndTheQueryStringKept() throws Exception
	{
		Map<String, List<String>> Headers = new TreeMap<String, List<String>>();
		Headers.put("Content-Type", List.of("application/octet-stream"));
		Headers.put("Transfer-Encoding", List.of("chunked"));
		byte[] Body = { 'a', (byte) 0xFF, 0, (byte) 0x80, 'z' };
		DAVInputStream In = new DAVInputStream(request("PUT", "http://localhost/dav/f.bin", "lock=1&x=%20", Headers, Body));
		ByteArrayOutputStream Read = new ByteArrayOutputStream();
		for (int B; (B = In.read()) != -1;)
			Read.write(B);
		byte[] Head = "PUT http://localhost/dav/f.bin?lock=1&x=%20 HTTP/1.1\nContent-Type: application/octet-stream\nContent-Length: 5\n\n"
			.getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(java.nio.ByteBuffer.allocate(Head.length + 5).put(Head).put(Body).array(), Read.toByteArray());
	}
}
