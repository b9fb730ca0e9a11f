package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.SSLClient.SimpleSSLClientBehindTheCheck;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class TElHTTPSClientTest
{
	/**
	 * Job: GET and POST against a local HTTP server. The client makes its connection through the TLS
	 * client, which checks the licence (ltSSLC) even for plain http, so each request ends in
	 * EElLicenseError before a request is sent.
	 */
	@Test
	void requestsToALocalServerEndInTheLicenceError() throws Exception
	{
		HttpServer Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger Requests = new AtomicInteger();
		Server.createContext("/", Exchange -> {
			Requests.incrementAndGet();
			Exchange.sendResponseHeaders(200, 2);
			Exchange.getResponseBody().write("ok".getBytes());
			Exchange.close();
		});
		Server.start();
		try
		{
			String URL = "http://127.0.0.1:" + Server.getAddress().getPort() + "/doc";
			TElHTTPSClient Client = new TElHTTPSClient();
			Client.setSocketTimeout(5000);
			TElMemoryStream Out = new TElMemoryStream();
			Client.setOutputStream(Out);
			assertThrows(EElLicenseError.class, () -> Client.get(URL));
			assertThrows(EElLicenseError.class, () -> Client.post(URL, "a=1"));
			assertFalse(Client.getActive());
			assertEquals(0, Out.getLength());
			assertEquals(0, Requests.get());
			Client.Free();
		}
		finally
		{
			Server.stop(0);
		}
	}

	/** A client that connects behind the TLS client's licence check. */
	static final class OpenedClient extends TElHTTPSClient
	{
		@Override
		public void open()
		{
			SimpleSSLClientBehindTheCheck.open(this);
		}
	}

	/** Job: a request with a user name is redirected on its host, then to another host; only its host gets the credentials. */
	@Test
	void credentialsDontFollowARedirectionToAnotherHost() throws Exception
	{
		HttpServer Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		int Port = Server.getAddress().getPort();
		List<String> Got = new ArrayList<String>();
		Server.createContext("/", Exchange -> {
			String Path = Exchange.getRequestURI().getPath();
			Got.add(Path + " " + Exchange.getRequestHeaders().getFirst("Authorization"));
			if (!Path.equals("/doc"))
				Exchange.getResponseHeaders().add("Location", Path.equals("/start") ? "/next" : "http://localhost:" + Port + "/doc");
			Exchange.sendResponseHeaders(Path.equals("/doc") ? 200 : 302, 2);
			Exchange.getResponseBody().write("ok".getBytes());
			Exchange.close();
		});
		Server.start();
		try
		{
			TElHTTPSClient Client = new OpenedClient();
			Client.setSocketTimeout(5000);
			Client.setOutputStream(new TElMemoryStream());
			Client.getRequestParameters().setUsername("user");
			Client.getRequestParameters().setPassword("secret");
			assertEquals(200, Client.get("http://127.0.0.1:" + Port + "/start"));
			String Basic = "Basic dXNlcjpzZWNyZXQ=";
			assertEquals(List.of("/start " + Basic, "/next " + Basic, "/doc null"), Got);
			Client.Free();
		}
		finally
		{
			Server.stop(0);
		}
	}

	@Test
	void redirectionTargetsResolveAgainstTheRequestURL()
	{
		String Base = "https://h.example:8443/a/b/c?q=1";
		assertEquals("http://o/x", TElHTTPSClient.resolveURL(Base, "http://o/x"));
		assertEquals("https://h.example:8443/root", TElHTTPSClient.resolveURL(Base, "/root"));
		assertEquals("https://h.example:8443/a/b/d?z", TElHTTPSClient.resolveURL(Base, "d?z"));
		assertEquals("https://other/p", TElHTTPSClient.resolveURL(Base, "//other/p"));
	}
}
