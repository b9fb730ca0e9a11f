/*
 * Builds a JDK TLS 1.2 server on the loopback address, with a freshly made self-signed EC
 * certificate, and accepts one connection on a background task. The library's client is then
 * pointed at that server and its open is expected to throw the licence error and leave the client
 * inactive. The server side's handshake fails, and the future hands back that exception.
 */
package ObnoRix.SSLClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import org.junit.jupiter.api.Test;

class TElSimpleSSLClientTest
{
	/** Job: connect to a TLS 1.2 server (the JDK's, with a self-signed certificate). The client checks the licence (ltSSLC). */
	@Test
	void connectingToATlsServerEndsInTheLicenceError() throws Exception
	{
		KeyPair key = TestCertificates.keyPair();
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
			new ByteArrayInputStream(TestCertificates.certificate("CN=localhost", key.getPrivate(), "CN=localhost", key)));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The empty password here must match the one given to kmf.init, or the key can't be read
		// back.
		ks.setKeyEntry("server", key.getPrivate(), new char[0], new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which the client reads back; a backlog of 1
		// suffices for the one connection.
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1,
			java.net.InetAddress.getLoopbackAddress()))
		{
			// Accept and handshake run on another thread because open blocks this one; a failure
			// is returned rather than thrown so the test can check it.
			CompletableFuture<Exception> served = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket s = (SSLSocket) server.accept())
				{
					s.startHandshake();
					return null;
				}
				catch (Exception e)
				{
					return e;
				}
			});
			TElSimpleSSLClient client = new TElSimpleSSLClient();
			client.setAddress(server.getInetAddress().getHostAddress());
			client.setPort(server.getLocalPort());
			client.setSocketTimeout(5000);
			// Accepting every certificate keeps certificate checking from being the reason open
			// fails.
			client.setOnCertificateValidate(new TSBCertificateValidateEvent(
				(TSBCertificateValidateEvent.Callback) (Sender, Cert, Validate) -> Validate.value = true));
			assertThrows(EElLicenseError.class, client::open);
			assertFalse(client.getActive());
			// the connection was made and closed again without a ClientHello
			assertNotNull(served.get(10, TimeUnit.SECONDS));
		}
	}
}
