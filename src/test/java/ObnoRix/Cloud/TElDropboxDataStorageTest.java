package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.assertThrows;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.HTTPClient.TElHTTPSClient;

import org.junit.jupiter.api.Test;

class TElDropboxDataStorageTest
{
	@Test
	void requestsCheckTheLicence()
	{
		TElDropboxDataStorage Storage = new TElDropboxDataStorage();
		Storage.setHTTPClient(new TElHTTPSClient());
		assertThrows(EElLicenseError.class, () -> Storage.getAccountInfoStr());
	}
}
