package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	/** A grantee type the library does not know is saved as a grant with its permission only. */
	@Test
	void savesAGrantOfAnUnknownGranteeTypeWithItsGrantTag()
	{
		TElAWSS3AccessControlGrant Grant = new TElAWSS3AccessControlGrant();
		Grant.loadFromXML("<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"Robot\">"
			+ "<ID>r1</ID></Grantee><Permission>READ</Permission></Grant>");
		assertEquals("<Grant><Permission>READ</Permission></Grant>", Grant.saveToXML());
	}

	/**
	 * A listed page counts its keys and common prefixes, the entries that the request's max-keys
	 * limits, so that a listing with a limit asks for the rest on the next page.
	 */
	@Test
	void countsTheKeysAndPrefixesOfAListedPage()
	{
		byte[] Page = ("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
			+ "<Name>examplebucket</Name><Prefix></Prefix><Marker></Marker><MaxKeys>5</MaxKeys>"
			+ "<Delimiter>/</Delimiter><IsTruncated>true</IsTruncated>"
			+ "<Contents><Key>a.txt</Key><LastModified>2009-10-12T17:50:30.000Z</LastModified><Size>3</Size></Contents>"
			+ "<Contents><Key>b.txt</Key><LastModified>2009-10-12T17:50:30.000Z</LastModified><Size>4</Size></Contents>"
			+ "<CommonPrefixes><Prefix>photos/</Prefix></CommonPrefixes></ListBucketResult>").getBytes();
		TElAWSS3DataStorage Storage = new TElAWSS3DataStorage();
		TElDataStorageObjectList List = new TElDataStorageObjectList();
		TElStringList Prefixes = new TElStringList();
		String[] NextMarker = new String[1];
		int[] KeysReturned = new int[1];
		Storage.processObjectList("examplebucket", new TElMemoryStream(Page, 0, Page.length), List, Prefixes, NextMarker, KeysReturned);
		assertEquals(2, List.getCount());
		assertEquals("photos/", Prefixes.getString(0));
		assertEquals("b.txt", NextMarker[0]);
		assertEquals(3, KeysReturned[0]);
	}

	@Test
	void requestsCheckTheLicence()
	{
		TElAWSS3DataStorage Storage = new TElAWSS3DataStorage();
		Storage.setHTTPClient(new TElHTTPSClient());
		assertThrows(EElLicenseError.class, () -> Storage.bucketExists("examplebucket"));
	}

	/** A single-part object's ETag is the hex MD5 of its data; the remote one asks the server. */
	@Test
	void etagsAreTheMD5OfTheDataAndTheServersHeader(@TempDir Path Dir) throws Exception
	{
		byte[] Data = "The quick brown fox jumps over the lazy dog".getBytes();
		Path File = Files.write(Dir.resolve("fox.txt"), Data);
		TElMemoryStream Strm = new TElMemoryStream();
		Strm.write(Data, 0, Data.length);
		Strm.setPosition(0);
		TElAWSS3DataStorage Storage = new TElAWSS3DataStorage();
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", Storage.getLocalETag(Strm));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", Storage.getLocalETag(File.toString()));
		Storage.setHTTPClient(new TElHTTPSClient());
		assertThrows(EElLicenseError.class, () -> Storage.getRemoteETag("examplebucket", "fox.txt"));
	}
}
