package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;

import org.junit.jupiter.api.Test;

class TElAWSS3DataStorageTest
{
	/**
	 * The GET Object example of the AWS Signature Version 4 documentation (Amazon S3 API
	 * reference, "Authenticating Requests: Using the Authorization Header").
	 */
	@Test
	void signsRequestAsThePublishedVersion4Example()
	{
		TElAWSS3DataStorage Storage = new TElAWSS3DataStorage();
		Storage.setKeyID("AKIAIOSFODNN7EXAMPLE");
		Storage.setAccessKey("wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY");
		Storage.FLastV4SigHash = Storage.getEmptyDataV4SigHash();
		TElStringList Headers = new TElStringList();
		Headers.add("GET /test.txt HTTP/1.1");
		Headers.add("Host: examplebucket.s3.amazonaws.com");
		Headers.add("Range: bytes=0-9");
		Headers.add("x-amz-content-sha256: e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855");
		Headers.add("x-amz-date: 20130524T000000Z");
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
			+ "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
			+ "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
			Storage.calculateAuthValueV4(Headers));
	}

	@Test
	void requestsCheckTheLicence()
	{
		TElAWSS3DataStorage Storage = new TElAWSS3DataStorage();
		Storage.setHTTPClient(new TElHTTPSClient());
		assertThrows(EElLicenseError.class, () -> Storage.bucketExists("examplebucket"));
	}
}
