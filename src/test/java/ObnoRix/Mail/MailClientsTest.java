package ObnoRix.Mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SSLClient.SimpleSSLClientBehindTheCheck;
import org.junit.jupiter.api.Test;

/**
 * The SMTP, POP3 and IMAP clients check the mail licence in open, so sending and fetching stop
 * there; the replies they parse and the choices they make from them are tested without a connection,
 * and the POP3 and IMAP sessions behind the checks against a scripted server.
 */
class MailClientsTest
{
	@Test
	void sendingMailStopsAtTheLicenceCheck()
	{
		TElSMTPClient Smtp = new TElSMTPClient();
		Smtp.setAddress("localhost");
		Smtp.setPort(25);
		assertThrows(EElLicenseError.class, Smtp::open);
	}

	@Test
	void fetchingMailStopsAtTheLicenceCheck()
	{
		TElPOP3Client Pop = new TElPOP3Client();
		Pop.setAddress("localhost");
		assertThrows(EElLicenseError.class, Pop::open);
		TElIMAPClient Imap = new TElIMAPClient();
		Imap.setAddress("localhost");
		try
		{
			assertThrows(EElLicenseError.class, Imap::open);
		}
		finally
		{
			// freeing stops the client's idle and timeout threads
			assertTimeoutPreemptively(Duration.ofSeconds(10), Imap::Free);
		}
	}

	@Test
	void smtpReadsTheEhloExtensions()
	{
		TElSMTPClient Smtp = new TElSMTPClient();
		Smtp.parseEHLO("250-mail.example.org Hello\r\n250-SIZE 35882577\r\n250-AUTH PLAIN NTLM GSSAPI\r\n250-8BITMIME\r\n250 CHUNKING\r\n");
		assertTrue(Smtp.getExtensionSizeSupported());
		assertEquals(35882577, Smtp.getMaxMessageSize());
		assertTrue(Smtp.getExtensionAuthPlainSupported());
		assertTrue(Smtp.getExtensionChunkingSupported());
		assertFalse(Smtp.getExtensionDSNSupported());
		assertArrayEquals(new String[] { "NTLM", "GSSAPI" }, Smtp.getExtSASLMechanisms());
	}

	@Test
	void imapClassifiesReplyLines()
	{
		TElIMAPClient Imap = new TElIMAPClient();
		try
		{
			assertEquals(TSBIMAPToken.imapCapabilityToken, parse(Imap, "* CAPABILITY IMAP4rev1 IDLE AUTH=PLAIN"));
			assertTrue(Imap.getCapabilities().indexOf("IDLE") >= 0);
			assertTrue(Imap.getSASLMechanism("PLAIN"));
			assertEquals(TSBIMAPToken.imapExistsToken, parse(Imap, "* 12 EXISTS"));
			assertEquals(12, Imap.getMailBoxState().getTotalMessages());
			assertEquals(TSBIMAPToken.imapContinueToken, parse(Imap, "+ go ahead"));
			Imap.FLastTag = "0005";
			// a status of another tag doesn't end the command
			assertEquals(TSBIMAPToken.imapOkToken, parse(Imap, "0004 OK done"));
			assertEquals(TSBIMAPToken.imapNoFinalToken, parse(Imap, "0005 NO [ALERT] mailbox busy"));
			assertEquals("mailbox busy", Imap.FServerResponse);
			assertEquals(TSBIMAPToken.imapOkFinalToken, parse(Imap, "0005 OK [READ-WRITE] SELECT completed"));
			assertTrue(Imap.getMailBoxState().getReadWrite());
		}
		finally
		{
			Imap.Free();
		}
	}

	/** A SASL login where the server offers only mechanisms the client can't run fails with the client's error. */
	@Test
	void saslWithNoMechanismToRunFails()
	{
		TElSMTPClient Smtp = new TElSMTPClient();
		Smtp.setSASLMechanism("NTLM", true);
		Smtp.parseEHLO("250-mail.example.org\r\n250 AUTH NTLM GSSAPI\r\n");
		assertThrows(EElSMTPError.class, Smtp::authenticate);

		TElPOP3Client Pop = new TElPOP3Client();
		Pop.setSASLMechanism("GSSAPI", true);
		Pop.FExtSASLMechanisms = new String[] { "GSSAPI" };
		assertThrows(EElPOP3Error.class, Pop::loginSASL);

		TElIMAPClient Imap = new TElIMAPClient();
		try
		{
			parse(Imap, "* CAPABILITY IMAP4rev1 AUTH=GSSAPI");
			assertThrows(EElIMAPError.class, () -> Imap.loginSASL(true));
			// without error reporting login goes on to the next method
			assertDoesNotThrow(() -> Imap.loginSASL(false));
		}
		finally
		{
			Imap.Free();
		}
	}

	/** With SSL asked for, a server whose EHLO lists no STARTTLS ends in the client's SSL error, not in a plain session. */
	@Test
	void smtpRequiredTlsWithoutStartTlsFails() throws Exception
	{
		// TLS off until STARTTLS, as open sets it for explicit SSL
		var Smtp = new TElSMTPClient() { { FClient.setEnabled(false); } short greeting() { return getReply(); } };
		Smtp.setDomain("client.example.org");
		try (Script Server = new Script("220 ready", "250-mail.example.org\r\n250 SIZE 1000", "500 unknown command"))
		{
			SimpleSSLClientBehindTheCheck.open(Server.connect(Smtp));
			assertEquals(220, Smtp.greeting());
			Smtp.sendEHLO();
			assertThrows(EElSMTPError.class, Smtp::establishSSLSession);
			assertEquals(List.of("EHLO client.example.org", "STARTTLS"), Server.Read);
		}
		finally
		{
			Smtp.close(true);
		}
	}

	static TSBIMAPToken parse(TElIMAPClient Imap, String Line)
	{
		Imap.FParser.setSource(Line);
		return Imap.parseResponse();
	}

	/** A new client (TLS only when asked for, through STLS / STARTTLS) reads the server's greeting as plain text. */
	@Test
	void aNewClientOpensAPlainConnection() throws Exception
	{
		try (Script Server = new Script("+OK POP3 ready", "+OK\r\nUSER\r\n."))
		{
			TElPOP3Client Pop = Server.connect(new TElPOP3Client());
			SimpleSSLClientBehindTheCheck.open(Pop);
			Pop.internalOpen();
			Pop.close(true);
			assertEquals(List.of("CAPA"), Server.Read);
		}
		TElIMAPClient Imap = new TElIMAPClient();
		try (Script Server = new Script("* OK IMAP ready", "* CAPABILITY IMAP4rev1\r\n0002 OK done"))
		{
			imapOpen(Server.connect(Imap));
			assertEquals(List.of("0002 CAPABILITY"), Server.Read);
		}
		finally
		{
			Imap.close(true);
			Imap.Free();
		}
		// implicit TLS moves the IMAP client to IMAPS' port and back
		TElIMAPClient Implicit = new TElIMAPClient();
		Implicit.setSSLMode(ObnoRix.SSLCommon.TSBSSLMode.smImplicit);
		assertEquals(993, Implicit.getPort());
		Implicit.setSSLMode(ObnoRix.SSLCommon.TSBSSLMode.smExplicit);
		assertEquals(143, Implicit.getPort());
		Implicit.Free();
	}

	/** The state of a box selected or examined holds only what the server answered for that box. */
	@Test
	void imapExamineOfABoxWithoutUnseenAfterOneWithThem() throws Exception
	{
		TElIMAPClient Imap = new TElIMAPClient();
		try (Script Server = new Script("* OK IMAP ready", "* CAPABILITY IMAP4rev1\r\n0002 OK done", "0003 OK logged in",
			"0004 OK done", "* 2 EXISTS\r\n* OK [UNSEEN 2] first unseen\r\n0005 OK [READ-WRITE] selected",
			"* 1 EXISTS\r\n0006 OK [READ-ONLY] examined"))
		{
			imapLogin(Server.connect(Imap));
			assertEquals(2, Imap.selectBox("INBOX").getUnseenMessages());
			TElIMAPMailBoxState State = Imap.examineBox("Archive");
			assertEquals(1, State.getTotalMessages());
			assertEquals(0, State.getUnseenMessages());
		}
		finally
		{
			Imap.close(true);
			Imap.Free();
		}
	}

	/** STATUS asks for the items its answer is read from, and the selected box stays as it was. */
	@Test
	void imapStatusOfAnotherBox() throws Exception
	{
		TElIMAPClient Imap = new TElIMAPClient();
		try (Script Server = new Script("* OK IMAP ready", "* CAPABILITY IMAP4rev1\r\n0002 OK done", "0003 OK logged in",
			"0004 OK done", "* 1 EXISTS\r\n0005 OK [READ-WRITE] selected",
			"* STATUS INBOX (MESSAGES 3 RECENT 0 UIDNEXT 4 UIDVALIDITY 7 UNSEEN 2)\r\n0006 OK done"))
		{
			imapLogin(Server.connect(Imap));
			Imap.selectBox("Other");
			TElIMAPMailBoxState State = Imap.statusBox("INBOX", (short) 0);
			assertEquals("0006 STATUS INBOX (MESSAGES RECENT UIDNEXT UIDVALIDITY UNSEEN)", Server.Read.get(4));
			assertEquals(3, State.getTotalMessages());
			assertEquals(2, State.getUnseenMessages());
			assertEquals(1, Imap.getMailBoxState().getTotalMessages());
		}
		finally
		{
			Imap.close(true);
			Imap.Free();
		}
	}

	/** A login whose first method the server refuses goes on to the other method. */
	@Test
	void imapLoginFallsBackToLoginWhenSaslIsRefused() throws Exception
	{
		TElIMAPClient Imap = new TElIMAPClient();
		try (Script Server = new Script("* OK IMAP ready", "* CAPABILITY IMAP4rev1 AUTH=PLAIN\r\n0002 OK done",
			"0003 NO refused", "0004 OK logged in", "0005 OK done"))
		{
			imapLogin(Server.connect(Imap));
			assertEquals("0004 LOGIN user secret", Server.Read.get(2));
		}
		finally
		{
			Imap.close(true);
			Imap.Free();
		}
	}

	/** STORE that clears all flags sends an empty flag list. */
	@Test
	void imapStoreOfNoFlagsSendsAnEmptyList() throws Exception
	{
		TElIMAPClient Imap = new TElIMAPClient();
		try (Script Server = new Script("* OK IMAP ready", "* CAPABILITY IMAP4rev1\r\n0002 OK done", "0003 OK logged in",
			"0004 OK done", "* 1 EXISTS\r\n0005 OK [READ-WRITE] selected", "0006 OK stored"))
		{
			imapLogin(Server.connect(Imap));
			Imap.selectBox("INBOX");
			Imap.store(1, 1, false, TSBIMAPStoreFlagsOperation.imapFlagsReplace, (short) 0, false, null);
			assertEquals("0006 STORE 1 FLAGS ()", Server.Read.get(4));
		}
		finally
		{
			Imap.close(true);
			Imap.Free();
		}
	}

	/** A quoted string loses its escapes once: in a box name and in a fetched literal. */
	@Test
	void imapQuotedValuesAreUnquotedOnce() throws Exception
	{
		TElIMAPClient Imap = new TElIMAPClient();
		try (Script Server = new Script("* OK IMAP ready", "* CAPABILITY IMAP4rev1\r\n0002 OK done", "0003 OK logged in",
			"0004 OK done", "* LIST () \"/\" \"a\\\"b\"\r\n0005 OK done", "* 1 EXISTS\r\n0006 OK [READ-WRITE] selected",
			"* 1 FETCH (BODY[] {3}\r\na\\b)\r\n0007 OK done"))
		{
			imapLogin(Server.connect(Imap));
			TElIMAPMailBoxesList Boxes = new TElIMAPMailBoxesList();
			Imap.list("", "*", Boxes);
			assertEquals("a\"b", Boxes.get(0).getName());
			Imap.selectBox("INBOX");
			assertEquals("a\\b", Imap.fetch(1, 1, false, "BODY[]").get(0).getByName("BODY[]").getRawValue());
		}
		finally
		{
			Imap.close(true);
			Imap.Free();
		}
	}

	static void imapOpen(TElIMAPClient Imap)
	{
		SimpleSSLClientBehindTheCheck.open(Imap);
		Imap.internalOpen();
	}

	/** Opens Imap and logs in as user with password secret. */
	static void imapLogin(TElIMAPClient Imap)
	{
		imapOpen(Imap);
		Imap.setUsername("user");
		Imap.setPassword("secret");
		Imap.login();
	}

	/** A peer on 127.0.0.1 that sends Replies[0] on connecting and Replies[I] after the I-th line it reads, kept in Read. */
	static final class Script implements AutoCloseable
	{
		final ServerSocket Listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final List<String> Read = Collections.synchronizedList(new ArrayList<String>());

		Script(String... Replies) throws IOException
		{
			Thread Peer = new Thread(() -> {
				try (Socket S = Listener.accept())
				{
					S.setSoTimeout(10000);
					BufferedReader In = new BufferedReader(new InputStreamReader(S.getInputStream(), StandardCharsets.ISO_8859_1));
					OutputStream Out = S.getOutputStream();
					for (int I = 0; I < Replies.length; I++)
					{
						if (I > 0)
							Read.add(In.readLine());
						Out.write((Replies[I] + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
						Out.flush();
					}
				}
				catch (IOException E)
				{
				}
			});
			Peer.setDaemon(true);
			Peer.start();
		}

		<C extends ObnoRix.SSLClient.TElCustomSimpleSSLClient> C connect(C Client)
		{
			Client.setAddress("127.0.0.1");
			Client.setPort(Listener.getLocalPort());
			Client.setSocketTimeout(10000);
			return Client;
		}

		public void close() throws IOException
		{
			Listener.close();
		}
	}

	/** A retrieved line that starts with a dot arrives dot-stuffed and is delivered with one dot. */
	@Test
	void pop3RetrievesADotStuffedLineIntoAnArray() throws Exception
	{
		TElPOP3Client Pop = new TElPOP3Client();
		try (Script Server = new Script("+OK POP3 ready", "+OK\r\nUSER\r\n.", "+OK", "+OK", "+OK\r\nUSER\r\n.", "+OK\r\na\r\n..b\r\n."))
		{
			SimpleSSLClientBehindTheCheck.open(Server.connect(Pop));
			Pop.internalOpen();
			Pop.setUsername("user");
			Pop.setPassword("secret");
			Pop.login();
			byte[] Message = new byte[7];
			assertEquals(7, Pop.receiveMessage(1, Message, 0, Message.length));
			assertEquals("a\r\n.b\r\n", new String(Message, StandardCharsets.ISO_8859_1));
		}
		finally
		{
			Pop.close(true);
			Pop.Free();
		}
	}

	/** Freeing a connected IMAP client closes the connection before it frees what close uses. */
	@Test
	void freeingAConnectedImapClientClosesIt() throws Exception
	{
		try (Script Server = new Script("* OK IMAP ready", "* CAPABILITY IMAP4rev1\r\n0002 OK done", ""))
		{
			TElIMAPClient Imap = Server.connect(new TElIMAPClient());
			imapOpen(Imap);
			assertDoesNotThrow(Imap::Free);
			// the peer reads the end of the connection
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> { while (Server.Read.size() < 2) Thread.sleep(10); });
			assertNull(Server.Read.get(1));
		}
	}

	/** Freeing a connected POP3 client closes the connection before it frees what close uses. */
	@Test
	void freeingAConnectedPop3ClientClosesIt() throws Exception
	{
		try (Script Server = new Script("+OK POP3 ready", "+OK\r\nUSER\r\n.", ""))
		{
			TElPOP3Client Pop = Server.connect(new TElPOP3Client());
			SimpleSSLClientBehindTheCheck.open(Pop);
			Pop.internalOpen();
			assertDoesNotThrow(Pop::Free);
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> { while (Server.Read.size() < 2) Thread.sleep(10); });
			assertNull(Server.Read.get(1));
		}
	}
}
