package ObnoRix.EDI;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMessageHeader;
import org.freepascal.rtl.AnsistringClass;
import org.junit.jupiter.api.Test;

/**
 * AS2 messages and their receipts (MDNs) check the EDI licence in save and load, so building and
 * parsing them stop there; what they rest on (the receipt request header, the receipt made from a
 * message, the disposition of errors) is tested on its own.
 */
class AS2MessageTest
{
	@Test
	void signedEncryptedMessageAndReceiptStopAtTheLicenceCheck()
	{
		TElAS2Message Msg = new TElAS2Message();
		Msg.setAS2From("Acme Buyer");
		Msg.setAS2To("seller");
		Msg.setMessageID("<order-1@acme.example>");
		Msg.getSignature().setEnabled(true);
		Msg.getEncryption().setEnabled(true);
		Msg.getReceiptRequest().setEnabled(true);
		Msg.getReceiptRequest().setSigned(true);
		Msg.getReceiptRequest().setDigestAlgorithm(TSBASSignatureDigestAlgorithm.sdaSHA256);
		TElMemoryStream Data = new TElMemoryStream();
		byte[] Edi = "UNA:+.? 'UNB+UNOC:3+ACME+SELLER'".getBytes();
		Data.write(Edi, 0, Edi.length);
		Data.setPosition(0);
		TElMemoryStream Out = new TElMemoryStream();
		assertThrows(EElLicenseError.class, () -> Msg.save(Data, Out));
		assertThrows(EElLicenseError.class, () -> new TElAS2Message().load(Out, new TElMemoryStream()));

		// the receipt goes back to the sender of the message, signed as the request asks
		TElAS2Receipt Mdn = new TElAS2Receipt();
		Mdn.assign(Msg);
		assertEquals("seller", Mdn.getAS2From());
		assertEquals("Acme Buyer", Mdn.getAS2To());
		assertEquals("<order-1@acme.example>", Mdn.getOriginalMessageID());
		assertEquals("seller", Mdn.getFinalRecipient());
		assertTrue(Mdn.getSignature().getEnabled());
		assertEquals(TSBASSignatureDigestAlgorithm.sdaSHA256, Mdn.getSignature().getDigestAlgorithm());
		TElMemoryStream Headers = new TElMemoryStream();
		TElMemoryStream Body = new TElMemoryStream();
		assertThrows(EElLicenseError.class, () -> Mdn.save(Headers, Body));
		assertThrows(EElLicenseError.class, () -> new TElAS2Receipt().load(Headers, Body));
	}

	@Test
	void receiptRequestGoesThroughTheMessageHeader()
	{
		TElAS2ReceiptRequest Request = new TElAS2ReceiptRequest();
		Request.setEnabled(true);
		Request.setSigned(true);
		Request.setSignatureProtocolRequired(true);
		Request.setDigestAlgorithm(TSBASSignatureDigestAlgorithm.sdaSHA256);
		Request.setDigestAlgorithmPriority(TSBASSignatureDigestAlgorithm.sdaSHA384, 20);
		Request.setDigestAlgorithmPriority(TSBASSignatureDigestAlgorithm.sdaMD5, 0);
		Request.setAsyncReceipt(true);
		Request.setURL("https://buyer.example/as2/mdn");
		TElMessageHeader Header = new TElMessageHeader();
		Request.save(Header);
		AnsistringClass[] Text = new AnsistringClass[1];
		assertEquals(0, Header.assemble(Text, "us-ascii", TElHeaderEncoding.he8bit, null));
		assertTrue(Text[0].toString().contains("signed-receipt-protocol=required,pkcs7-signature"), Text[0].toString());
		assertTrue(Text[0].toString().contains("Disposition-Notification-To: https://buyer.example/as2/mdn"), Text[0].toString());

		// read as the message reads its header
		TElMessageHeader Parsed = new TElMessageHeader();
		Parsed.setAllowLongLines(true);
		Parsed.setParseAddresses(false);
		assertEquals(0, Parsed.parse(Text[0], new String[] { "" }, false));
		TElAS2ReceiptRequest Loaded = new TElAS2ReceiptRequest();
		Loaded.load(Parsed);
		assertTrue(Loaded.getEnabled() && Loaded.getSigned() && Loaded.getSignatureProtocolRequired());
		assertEquals(TSBASSignatureDigestAlgorithm.sdaSHA256, Loaded.getDigestAlgorithm());
		// the algorithms after the first keep their order of preference
		assertTrue(Loaded.getDigestAlgorithmPriority(TSBASSignatureDigestAlgorithm.sdaSHA384)
			> Loaded.getDigestAlgorithmPriority(TSBASSignatureDigestAlgorithm.sdaSHA1));
		assertEquals(0, Loaded.getDigestAlgorithmPriority(TSBASSignatureDigestAlgorithm.sdaMD5));
		assertTrue(Loaded.getAsyncReceipt());
		assertEquals("https://buyer.example/as2/mdn", Loaded.getURL());
		// a synchronous request keeps the address it was loaded with
		TElMessageHeader Sync = new TElMessageHeader();
		Sync.addField("Disposition-Notification-To", "edi@buyer.example", false);
		Loaded.load(Sync);
		assertFalse(Loaded.getAsyncReceipt());
		assertEquals("edi@buyer.example", Loaded.getURL());
	}

	@Test
	void errorsSetTheDispositionOfTheReceipt()
	{
		TElASMessageErrorList Errors = new TElASMessageErrorList();
		Errors.add(10026, "unknown digest", "", TSBASDispositionModifier.dmWarning, true);
		assertEquals(TSBASDispositionStatus.dsProcessed, Errors.getStatus());
		Errors.add(10023, "bad requirement", "", TSBASDispositionModifier.dmError, true);
		assertEquals(TSBASDispositionModifier.dmError, Errors.getModifier());
		Errors.add(10021, "bad protocol", "", TSBASDispositionModifier.dmFailure, true);
		assertEquals(TSBASDispositionModifier.dmFailure, Errors.getModifier());
		assertEquals(TSBASDispositionStatus.dsFailed, Errors.getStatus());
		// the worst error comes first
		Errors.sort();
		assertEquals(10021, Errors.getItem(0).getCode());
		assertEquals(10026, Errors.getItem(2).getCode());
	}
}
