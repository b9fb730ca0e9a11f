/*
 * Checks Azure Blob request signing against HMAC-SHA256 computed in the test: Shared Key over a
 * list of request headers, and a shared access signature for one blob built from an access policy.
 * The SAS test also covers a policy whose expiry equals its start, which must be refused. A last
 * test shows that an object request made through an attached HTTPS client stops at that client's
 * licence check.
 */
package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;

import org.junit.jupiter.api.Test;

/**
 * Requests to the Azure Blob service are signed with the account key (Shared Key) or carry a
 * shared access signature; both are made locally, as the service's REST documentation lays them
 * out, and checked here against HMAC-SHA256 over the documented string-to-sign.
 */
class TElWinAzureDataStorageTest
{
	/**
	 * The key is the Base64 of a 32-byte ASCII text; storage() passes it on and hmac decodes it,
	 * so both sign with the same bytes.
	 */
	static final String KEY = Base64.getEncoder().encodeToString("a 32-byte account key, for tests".getBytes(StandardCharsets.US_ASCII));

	static String hmac(String Text) throws Exception
	{
		Mac M = Mac.getInstance("HmacSHA256");
		M.init(new SecretKeySpec(Base64.getDecoder().decode(KEY), "HmacSHA256"));
		// Signs Text as UTF-8 and Base64-encodes the MAC, the form calculateSignature is expected
		// to return.
		return Base64.getEncoder().encodeToString(M.doFinal(Text.getBytes(StandardCharsets.UTF_8)));
	}

	static TElWinAzureDataStorage storage()
	{
		TElWinAzureDataStorage Storage = new TElWinAzureDataStorage();
		Storage.setAccountName("myaccount");
		Storage.setAccessKey(KEY);
		return Storage;
	}

	@Test
	void signsRequestsWithTheAccountKey() throws Exception
	{
		TElStringList Headers = new TElStringList();
		Headers.add("PUT /mycontainer/my%20blob.txt?comp=metadata&timeout=20 HTTP/1.1");
		Headers.add("Host: myaccount.blob.core.windows.net");
		Headers.add("Content-Type: text/plain");
		Headers.add("Content-Length: 0");
		Headers.add("x-ms-version: 2015-04-05");
		// The name is mixed case and the value has runs of spaces; the expected string lowercases
		// the name and folds the value's whitespace to single spaces.
		Headers.add("X-MS-Meta-Author:  Jane   Doe");
		Headers.add("x-ms-date: Sun, 11 Oct 2009 21:49:13 GMT");
		// Eleven standard header slots follow the verb, one per line; only Content-Type is set,
		// and the zero Content-Length shows as an empty slot. The x-ms- headers follow sorted by
		// name, then the resource path and each query parameter as name:value on its own line.
		String Expected = hmac("PUT\n\n\n\n\ntext/plain\n\n\n\n\n\n\n"
			+ "x-ms-date:Sun, 11 Oct 2009 21:49:13 GMT\nx-ms-meta-author:Jane Doe\nx-ms-version:2015-04-05\n"
			+ "/myaccount/mycontainer/my%20blob.txt\ncomp:metadata\ntimeout:20");
		assertEquals(Expected, storage().calculateSignature(Headers));
	}

	@Test
	void makesSharedAccessSignatureForAnObject() throws Exception
	{
		TElWinAzureDataStorage Storage = storage();
		TElWinAzureDataStorageObject Obj = new TElWinAzureDataStorageObject(Storage, "pictures", "profile.jpg");
		TElWinAzureSingleAccessPolicy Policy = new TElWinAzureSingleAccessPolicy();
		Policy.setStartTime(new Date(1_262_304_000_000L)); // 2010-01-01T00:00:00Z
		// The expiry is 86,400,000 ms, one day, after the start.
		Policy.setExpiryTime(new Date(1_262_390_400_000L));
		Policy.setPermissions("r");
		// Permissions, start, expiry and the resource under /blob come first, then three empty
		// slots, the version, and five empty response-header slots.
		String Sig = hmac("r\n2010-01-01T00:00:00Z\n2010-01-02T00:00:00Z\n/blob/myaccount/pictures/profile.jpg\n\n\n\n2015-04-05\n\n\n\n\n");
		// The colons in the times and any +, / or = in the signature are percent-encoded in the
		// query string.
		assertEquals("sv=2015-04-05&sr=b&st=2010-01-01T00%3A00%3A00Z&se=2010-01-02T00%3A00%3A00Z&sp=r&sig="
			+ java.net.URLEncoder.encode(Sig, "UTF-8"), Obj.createSharedAccessSignature(Policy));

		// a signature that names no stored policy needs an expiry time after its start
		Policy.setExpiryTime(Policy.getStartTime());
		assertThrows(EElWinAzureDataStorageError.class, () -> Obj.createSharedAccessSignature(Policy));
	}

	@Test
	void requestsCheckTheLicence()
	{
		TElWinAzureDataStorage Storage = storage();
		// Once an HTTPS client is attached, exists() goes through it and ends in its licence
		// error.
		Storage.setHTTPClient(new TElHTTPSClient());
		TElWinAzureDataStorageObject Obj = new TElWinAzureDataStorageObject(Storage, "pictures", "profile.jpg");
		assertThrows(EElLicenseError.class, () -> Obj.exists());
	}
}
