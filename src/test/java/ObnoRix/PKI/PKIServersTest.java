package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOCSPServerReply;

class PKIServersTest
{
	@Test
	void serversAndAuthenticodeCheckTheLicence()
	{
		byte[] request = { 0x30, 3, 2, 1, 1 };
		assertThrows(EElLicenseError.class, () -> new TElFileTSPServer().loadRequestFromStream(new TElMemoryStream(request, 0, request.length)));
		assertThrows(EElLicenseError.class, () -> new TElOCSPServer().processRequest(request, new TElOCSPServerReply()));
		byte[] pe = new byte[256];
		pe[0] = 'M';
		pe[1] = 'Z';
		assertThrows(EElLicenseError.class, () -> new TElAuthenticodeManager().open(new TElMemoryStream(pe, 0, pe.length)));
	}

	@Test
	void aTimeStampQueryWithAnUnknownHashIsRefused() throws Exception
	{
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		byte[] sha256 = gen.generate(NISTObjectIdentifiers.id_sha256, new byte[32]).getEncoded();
		// SM3, which the server doesn't know
		byte[] sm3 = gen.generate(new ASN1ObjectIdentifier("1.2.156.10197.1.401"), new byte[32]).getEncoded();
		// as loadRequestFromStream hands the query on, behind the licence check
		assertEquals(0, new TElFileTSPServer().internalProcessRequest(sha256));
		assertNotEquals(0, new TElFileTSPServer().internalProcessRequest(sm3));
	}

	@Test
	void openSSLsTimeStampQueriesAreAnsweredWithTheirImprint() throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("f".getBytes());
		BigInteger nonce = new BigInteger("C2A47B0D5E1F3986", 16);
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		// openssl ts -query -sha256: a nonce and no certReq; with -no_nonce neither; with -cert both
		TimeStampRequest[] queries = { gen.generate(NISTObjectIdentifiers.id_sha256, digest, nonce),
			gen.generate(NISTObjectIdentifiers.id_sha256, digest), null };
		gen.setCertReq(true);
		queries[2] = gen.generate(NISTObjectIdentifiers.id_sha256, digest, nonce);
		for (TimeStampRequest query : queries)
		{
			TElFileTSPServer server = new TElFileTSPServer();
			// as loadRequestFromStream hands the query on, behind the licence check
			assertEquals(0, server.internalProcessRequest(query.getEncoded()));
			assertEquals(query.getCertReq(), server.FCertReq);
			server.setDefaultPolicy(SBStrUtils.strToOID("1.3.6.1.4.1.99999.1"));
			server.getTSPInfo().setSerialNumber(new byte[] { 1 });
			server.getTSPInfo().setTime(new Date());
			// the TSTInfo that saveReplyToStream signs
			TSTInfo info = TSTInfo.getInstance(server.createTSTInfo());
			assertEquals(NISTObjectIdentifiers.id_sha256, info.getMessageImprint().getHashAlgorithm().getAlgorithm());
			assertArrayEquals(digest, info.getMessageImprint().getHashedMessage());
			assertEquals(query.getNonce(), info.getNonce() == null ? null : info.getNonce().getValue());
		}
	}
}
