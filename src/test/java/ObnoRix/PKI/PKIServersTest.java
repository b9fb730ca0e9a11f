package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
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
}
