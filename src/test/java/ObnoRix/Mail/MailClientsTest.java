package ObnoRix.Mail;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import ObnoRix.Base.EElLicenseError;
import org.junit.jupiter.api.Test;

/**
 * The SMTP, POP3 and IMAP clients check the mail licence in open, so sending and fetching stop
 * there; the replies they parse and the choices they make from them are tested without a connection.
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

	static TSBIMAPToken parse(TElIMAPClient Imap, String Line)
	{
		Imap.FParser.setSource(Line);
		return Imap.parseResponse();
	}
}
