package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.assertThrows;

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
}
