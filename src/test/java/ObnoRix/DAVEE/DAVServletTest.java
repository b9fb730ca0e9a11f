/*
 * Tests that DAVServlet, configured with its Folder parameter set to a temporary directory,
 * answers a PROPFIND with status 500 and the licence error in the body. Dynamic proxies replace
 * the container objects: the context returns null for every call, the config returns "DAV" for any
 * call but the two it handles, and the response records status and body.
 */
package ObnoRix.DAVEE;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DAVServletTest
{
	/** Job: a PROPFIND reaches the WebDAV server, whose licence error comes back as HTTP 500 with its message. */
	@Test
	void aPropfindIsAnsweredWithTheLicenceError(@TempDir Path Dir) throws Exception
	{
		ServletContext Context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletContext.class }, (P, M, A) -> null);
		DAVServlet Servlet = new DAVServlet();
		Servlet.init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletConfig.class },
			(P, M, A) -> switch (M.getName())
			{
				case "getInitParameter" -> "Folder".equals(A[0]) ? Dir.toString() : null;
				case "getServletContext" -> Context;
				default -> "DAV";
			}));
		// A one-element array lets the proxy lambda store the status it is given.
		int[] Status = { 0 };
		StringWriter Body = new StringWriter();
		PrintWriter Writer = new PrintWriter(Body, true);
		HttpServletResponse Response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
			(P, M, A) -> switch (M.getName())
			{
				case "isCommitted" -> false;
				case "setStatus" -> { Status[0] = (Integer) A[0]; yield null; }
				case "getWriter" -> Writer;
				case "reset", "setContentType" -> null;
				// Any other response call throws, so the test fails if the servlet uses more of
				// the response than these methods.
				default -> throw new UnsupportedOperationException(M.getName());
			});
		// The request comes from DAVStreamsTest.request, with an empty body and Depth 1.
		Servlet.service(DAVStreamsTest.request("PROPFIND", "http://localhost/docs/", null, Map.of("Depth", List.of("1")), new byte[0]), Response);
		assertEquals(500, Status[0]);
		assertTrue(Body.toString().startsWith("ObnoRix.Base.EElLicenseError: "), Body.toString());
	}
}
