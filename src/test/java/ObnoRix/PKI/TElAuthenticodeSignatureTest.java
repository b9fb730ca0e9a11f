package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBCMSSignatureValidity;

/**
 * Authenticode signatures of tiny.exe (a PE built by mingw-w64 gcc -nostdlib), opened and signed as
 * the manager does behind its licence checks. tiny-osslsigncode.exe is tiny.exe signed by
 * osslsigncode (-h sha256 -n "Tiny program" -i https://example.test/tiny).
 */
class TElAuthenticodeSignatureTest
{
	/** As open(Stream) does behind its licence check. */
	static TElAuthenticodeManager open(byte[] PE)
	{
		TElMemoryStream Stream = new TElMemoryStream(PE, 0, PE.length);
		TElAuthenticodeManager Manager = new TElAuthenticodeManager();
		Manager.close();
		Manager.FStream = Stream;
		Manager.FStreamOwned = false;
		Manager.internalReadStream(Stream);
		return Manager;
	}

	static byte[] resource(String Name) throws Exception
	{
		return TElAuthenticodeSignatureTest.class.getResourceAsStream(Name).readAllBytes();
	}

	@Test
	void aPESignedByTheManagerValidatesUntilItsCodeChanges() throws Exception
	{
		TElAuthenticodeManager Manager = open(resource("tiny.exe"));
		TElX509Certificate Signer = PKITestCerts.load(PKITestCerts.SIGNER, PKITestCerts.SIGNER_KEY);
		// as addSignature does, signed behind TElCMSSignature.sign's licence check
		TElAuthenticodeSignature Sig = new TElAuthenticodeSignature(Manager);
		Sig.init(TSBAuthenticodeDigestAlgorithm.acdSHA256, Signer, TSBAuthenticodeStatementType.astCommercial, "Tiny", "https://example.test/", false);
		CMSBehindTheCheck.sign(Sig.prepareSignature(), Signer, null);
		Manager.FSignatures.add(Sig);
		TElMemoryStream Out = new TElMemoryStream();
		Manager.save(Out);
		byte[] Signed = Arrays.copyOf(Out.getBuffer(), (int)Out.getLength());
		// the certificate table (its entry at PE header + 152 + 16 on this 64-bit PE) ends the file,
		// is quadword-aligned, and its dwLength equals the padded size in the data directory
		ByteBuffer Le = ByteBuffer.wrap(Signed).order(ByteOrder.LITTLE_ENDIAN);
		int TableOffset = Le.getInt(Le.getInt(0x3C) + 168), TableSize = Le.getInt(Le.getInt(0x3C) + 172);
		assertEquals(Signed.length, TableOffset + TableSize);
		assertEquals(0, TableOffset % 8);
		assertEquals(0, TableSize % 8);
		assertEquals(TableSize, Le.getInt(TableOffset));

		TElAuthenticodeSignature Loaded = open(Signed).getSignatures(0);
		assertEquals(TSBCMSSignatureValidity.csvValid, Loaded.validate());
		assertEquals(TSBAuthenticodeStatementType.astCommercial, Loaded.getStatementType());
		assertEquals("https://example.test/", Loaded.getURL());

		Signed[0x400] ^= 1; // the first byte of .text
		assertEquals(TSBCMSSignatureValidity.csvInvalid, open(Signed).getSignatures(0).validate());
	}

	@Test
	void aPESignedByOsslsigncodeValidates() throws Exception
	{
		TElAuthenticodeManager Manager = open(resource("tiny-osslsigncode.exe"));
		assertEquals(1, Manager.getSignatureCount());
		TElAuthenticodeSignature Sig = Manager.getSignatures(0);
		assertEquals(TSBCMSSignatureValidity.csvValid, Sig.validate());
		assertEquals("Tiny program", Sig.getDescription());
		assertEquals(TSBAuthenticodeStatementType.astIndividual, Sig.getStatementType());
		assertNotNull(Sig.getSigningCertificate());
	}
}
