package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPClient.TElHTTPSClient;

import java.util.Date;

/**
 * Storage client for Amazon S3 that sends requests through FHTTPClient. Each response body is read
 * back from FOutputStream.
 */
public class TElAWSS3DataStorage extends TElCustomDataStorage {
	/**
	 * Holds the body of the most recent response. Readers rewind it to position 0 before reading.
	 */
	protected TElMemoryStream FOutputStream;
	protected TElHTTPSClient FHTTPClient;
	
	/**
	 * Passed to every prepareHTTPRequest call to select Version 4 request signing.
	 */
	protected boolean FUseVersion4Signatures;
	/**
	 * Selects the hash algorithm for payload hashes. Each request hashes the exact body it sends.
	 */
	protected int FVersion4SignatureHashAlgorithm;



	/**
	 * Reads Size bytes from Offset of Obj into Strm and reports the count in Read. If the read
	 * returns a different security handler, it replaces the object's handler. The content headers
	 * and ETag of the response are copied into the TSBString outputs.
	 */
	public final void readBlock(TElAWSS3DataStorageObject Obj,
		TElStream Strm,
		long Offset, long Size, TSBLong Read,
		TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag,
		TElStringList Metadata, TElStringList Headers, TSBString ObjContentType,
		TSBString ObjContentDisposition, TSBString ObjContentEncoding,
		TSBString ObjETag) {



		TElCustomDataStorageSecurityHandler Handler;



		TElAWSS3ObjectReadParams S3ObjectReadParams;
		S3ObjectReadParams = null;
		Handler = null;
		if (((TElCustomDataStorageObject) (Obj)).FHandler == null) {
			Handler = null;
		} else {
			Handler = ((TElCustomDataStorageObject) (Obj)).FHandler;
		}

		S3ObjectReadParams = new TElAWSS3ObjectReadParams(Obj.getBucketName(),
			Obj.getKey(), Condition, DateTime, ETag, Headers, Metadata);

		try {
			// The one-element arrays act as by-reference parameters for dsReadBlock. Their values
			// are copied back only if the call returns normally.
			long[] tmp___0 = new long[1];
			tmp___0[0] = Read.value;
			TElCustomDataStorageSecurityHandler[] tmp___1 = new TElCustomDataStorageSecurityHandler[1];
			tmp___1[0] = Handler;
			this.dsReadBlock(Offset, Size, Strm, tmp___0, Obj, null,
				tmp___1);
			Read.value = tmp___0[0];
			Handler = tmp___1[0];

			// a new handler returned by the read replaces the object's current one
			if ((Handler != null) && (Handler != ((TElCustomDataStorageObject) (Obj)).FHandler)) {
				// The old handler is freed only when a different one arrives. Freeing it when it
				// is the same instance would leave Obj holding a freed handler.
				if (((TElCustomDataStorageObject) (Obj)).FHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ((TElCustomDataStorageObject) (Obj)).FHandler;
					SBUtils.freeAndNil(tmp___2);
					((TElCustomDataStorageObject) (Obj)).FHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
				((TElCustomDataStorageObject) (Obj)).FHandler = Handler;
			}

			// The outputs are copied here, inside the try. The params object that holds them is
			// freed in the finally block.
			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).getObjContentType()).
				fpcDeepCopy(ObjContentType);

			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).
				getObjContentDisposition()).fpcDeepCopy(ObjContentDisposition);

			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).
				getObjContentEncoding()).fpcDeepCopy(ObjContentEncoding);

			TSBString.assign(((TElAWSS3ObjectReadParams) (S3ObjectReadParams)).getObjETag()).
				fpcDeepCopy(ObjETag);
		} finally {
			// The params are freed even when the read throws. In that case Read and the string
			// outputs keep their earlier values.
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectReadParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectReadParams = (TElAWSS3ObjectReadParams) tmp___3[0];
		}
	}

	/**
	 * Copies by bucket and key without a source object, so dsCopyObject receives no existing
	 * handler.
	 */
	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		TElCustomDataStorageSecurityHandler NewHandler) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, TSBAWSS3ReadObjectCondition.awsrNone, new Date(),
			"", "", null, null);

		try {
			TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
			tmp___0[0] = ExHandler;
			TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
				S3ObjectCopyParams, tmp___0, NewHandler);
			ExHandler = tmp___0[0];
			result = tmp___1;

			// No object owns a handler returned here, so it is freed at once.
			if (ExHandler != null) {
				Object[] tmp___2 = new Object[1];
				tmp___2[0] = ExHandler;
				SBUtils.freeAndNil(tmp___2);
				ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	/**
	 * Copies Obj to DestBucketName/DestKey. The object's handler is passed along only when it can
	 * decrypt; otherwise dsCopyObject gets null.
	 */
	public final TElCustomDataStorageObject copyObject(
		TElAWSS3DataStorageObject Obj, String DestBucketName, String DestKey,
		TElCustomDataStorageSecurityHandler NewHandler) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		if ((((TElCustomDataStorageObject) (Obj)).FHandler == null) ||
			(!((TElCustomDataStorageObject) (Obj)).FHandler.canDecrypt())) {
			ExHandler = null;
		} else {
			ExHandler = ((TElCustomDataStorageObject) (Obj)).FHandler;
		}

		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			Obj.getBucketName(), Obj.getKey(), TSBAWSS3ReadObjectCondition.awsrNone,
			new Date(), "", "", null, null);

		try {
			TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
			tmp___0[0] = ExHandler;
			TElCustomDataStorageObject tmp___1 = this.dsCopyObject(Obj,
				S3ObjectCopyParams, tmp___0, NewHandler);
			ExHandler = tmp___0[0];
			result = tmp___1;
		} finally {
			Object[] tmp___2 = new Object[1];
			tmp___2[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___2);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___2[0];
		}

		// Adoption of a returned handler happens after the finally block, so it only takes place
		// when the copy did not throw.
		if ((ExHandler != null) && (ExHandler != ((TElCustomDataStorageObject) (Obj)).
			FHandler)) {
			if (((TElCustomDataStorageObject) (Obj)).FHandler != null) {
				Object[] tmp___3 = new Object[1];
				tmp___3[0] = ((TElCustomDataStorageObject) (Obj)).FHandler;
				SBUtils.freeAndNil(tmp___3);
				((TElCustomDataStorageObject) (Obj)).FHandler = (TElCustomDataStorageSecurityHandler) tmp___3[0];
			}
			((TElCustomDataStorageObject) (Obj)).FHandler = ExHandler;
		}

		return result;
	}

	/**
	 * With PreserveMetadata the copy goes through dsRawCopyObject with an empty array and no
	 * handler. Without it, dsCopyObject runs with a null handler and any handler it returns is
	 * freed.
	 */
	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		boolean PreserveMetadata, TElStringList Metadata) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, TSBAWSS3ReadObjectCondition.awsrNone, new Date(),
			"", "", null, Metadata);

		try {
			if (!PreserveMetadata) {
				ExHandler = null;
				TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
				tmp___0[0] = ExHandler;
				TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
					S3ObjectCopyParams, tmp___0, null);
				ExHandler = tmp___0[0];
				result = tmp___1;

				if (ExHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ExHandler;
					SBUtils.freeAndNil(tmp___2);
					ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
			} else {
				result = this.dsRawCopyObject(null, S3ObjectCopyParams,
					SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc());
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	/**
	 * Same as the overload above, with the read condition, date and ETag passed to the copy
	 * params.
	 */
	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag,
		boolean PreserveMetadata, TElStringList Metadata,
		TElStringList Headers) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, Condition, DateTime, ETag, "", null, Metadata);

		try {
			if (!PreserveMetadata) {
				ExHandler = null;
				TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
				tmp___0[0] = ExHandler;
				TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
					S3ObjectCopyParams, tmp___0, null);
				ExHandler = tmp___0[0];
				result = tmp___1;

				if (ExHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ExHandler;
					SBUtils.freeAndNil(tmp___2);
					ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
			} else {
				result = this.dsRawCopyObject(null, S3ObjectCopyParams,
					SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc());
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	/**
	 * Same as the overload above, with StorageClass also passed to the copy params.
	 */
	public final TElCustomDataStorageObject copyObject(String SourceBucketName,
		String SourceKey, String DestBucketName, String DestKey,
		TSBAWSS3ReadObjectCondition Condition, Date DateTime, String ETag,
		String StorageClass, boolean PreserveMetadata, TElStringList Metadata,
		TElStringList Headers) {


		TElCustomDataStorageObject result;
		TElAWSS3ObjectCopyParams S3ObjectCopyParams;
		S3ObjectCopyParams = null;
		result = null;
		TElCustomDataStorageSecurityHandler ExHandler;
		ExHandler = null;
		S3ObjectCopyParams = new TElAWSS3ObjectCopyParams(DestBucketName, DestKey,
			SourceBucketName, SourceKey, Condition, DateTime, ETag, StorageClass, null,
			Metadata);

		try {
			if (!PreserveMetadata) {
				ExHandler = null;
				TElCustomDataStorageSecurityHandler[] tmp___0 = new TElCustomDataStorageSecurityHandler[1];
				tmp___0[0] = ExHandler;
				TElCustomDataStorageObject tmp___1 = this.dsCopyObject(null,
					S3ObjectCopyParams, tmp___0, null);
				ExHandler = tmp___0[0];
				result = tmp___1;

				if (ExHandler != null) {
					Object[] tmp___2 = new Object[1];
					tmp___2[0] = ExHandler;
					SBUtils.freeAndNil(tmp___2);
					ExHandler = (TElCustomDataStorageSecurityHandler) tmp___2[0];
				}
			} else {
				result = this.dsRawCopyObject(null, S3ObjectCopyParams,
					SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc());
			}
		} finally {
			Object[] tmp___3 = new Object[1];
			tmp___3[0] = S3ObjectCopyParams;
			SBUtils.freeAndNil(tmp___3);
			S3ObjectCopyParams = (TElAWSS3ObjectCopyParams) tmp___3[0];
		}

		return result;
	}

	public final String getObjectACL(String BucketName, String Key) {
		String result;
		result = "";
		result = this.getObjectACL(BucketName, Key, (TElStringList) null);
		return result;
	}

	public final String getObjectACL(TElAWSS3DataStorageObject Obj) {
		String result;
		result = "";
		result = this.getObjectACL(Obj.getBucketName(), Obj.getKey(),
			(TElStringList) null);

		return result;
	}

	/**
	 * Returns the whole ACL response body decoded as UTF-8. The body must fit in a single byte
	 * array sized by an int cast of the stream length.
	 */
	public final String getObjectACL(String BucketName, String Key,
		TElStringList Headers) {


		String result;



		result = "";

		byte[] Buf;
		Buf = new byte[0];

		this.internalGetObjectACL(BucketName, Key, Headers);
		// The response was just written into the stream, so it is rewound before reading.
		this.FOutputStream.setPosition(0);

		Buf = new byte[(int) this.FOutputStream.getLength()];
		this.FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);

		result = SBStrUtils.utf8ToStr(Buf);

		return result;
	}

	public final void getObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy) {

		this.getObjectACL(BucketName, Key, Policy, null);
	}

	public final void getObjectACL(TElAWSS3DataStorageObject Obj,
		TElAWSS3AccessControlPolicy Policy) {

		this.getObjectACL(Obj.getBucketName(), Obj.getKey(), Policy, null);
	}

	/**
	 * Parses the ACL response straight from the rewound stream into Policy.
	 */
	public final void getObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy, TElStringList Headers) {

		this.internalGetObjectACL(BucketName, Key, Headers);
		this.FOutputStream.setPosition(0);
		Policy.loadFromXML(this.FOutputStream);
	}

	public final void setObjectACL(String BucketName, String Key, String ACL) {
		this.setObjectACL(BucketName, Key, ACL, null);
	}

	public final void setObjectACL(TElAWSS3DataStorageObject Obj, String ACL) {
		this.setObjectACL(Obj.getBucketName(), Obj.getKey(), ACL, null);
	}

	/**
	 * Sends ACL as the body of a PUT to the "?acl" subresource. The payload hash is computed over
	 * the same ACL string that put sends. Any change to the body between hashing and sending
	 * breaks a Version 4 signature.
	 */
	public final void setObjectACL(String BucketName, String Key, String ACL,
		TElStringList Headers) {


		String Prefix;
		String S;
		int Code;
		Prefix = ""
			;
		S = ""
			;
		Code = 0;



		S = this.encodeKey(Key);
		this.prepareHTTPRequest("PUT", BucketName, S, "?acl", "", "",
			SBAWSDataStorage.calculateStringHash(this.FVersion4SignatureHashAlgorithm, ACL), Headers,
			this.FUseVersion4Signatures, null);

		Prefix = this.getHTTPPrefix();

		try {
			Code = this.FHTTPClient.put(this.composeResourceURL(Prefix, BucketName,
				S, "?acl"), ACL);

		} finally {
			// finalizeHTTPRequest runs even when put throws. This keeps request state from leaking
			// into the next call.
			this.finalizeHTTPRequest();
		}

		// Only status 200 counts as success. Any other code goes to raiseServerError after the
		// request has been finalized.
		if (Code != 200) {
			this.raiseServerError(Code);
		}
	}

	public final void setObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy) {

		this.setObjectACL(BucketName, Key, Policy, null);
	}

	public final void setObjectACL(TElAWSS3DataStorageObject Obj,
		TElAWSS3AccessControlPolicy Policy) {

		this.setObjectACL(Obj.getBucketName(), Obj.getKey(), Policy, null);
	}

	/**
	 * Serializes Policy to XML and sends it through the string overload.
	 */
	public final void setObjectACL(String BucketName, String Key,
		TElAWSS3AccessControlPolicy Policy, TElStringList Headers) {


		String PolicyStr;
		PolicyStr = "";
		PolicyStr = Policy.saveToXML();
		this.setObjectACL(BucketName, Key, PolicyStr, Headers);
	}

	public final String getLocalETag(TElStream Stream) {
		String result;
		result = "";
		throw new EElAWSS3DataStorageError(129033, "Not implemented");
	}

	public final String getLocalETag(String Filename) {
		String result;
		result = "";
		throw new EElAWSS3DataStorageError(129033, "Not implemented");
	}

	public final String getRemoteETag(String BucketName, String Key) {
		String result;
		result = "";
		result = this.getRemoteETag(BucketName, Key, null);
		return result;
	}

	public final String getRemoteETag(TElAWSS3DataStorageObject Obj) {
		String result;
		result = "";
		result = this.getRemoteETag(Obj.getBucketName(), Obj.getKey(), null);
		return result;
	}

	public final String getRemoteETag(String BucketName, String Key,
		TElStringList Headers) {
		String result;
		result = "";
		throw new EElAWSS3DataStorageError(129033, "Not implemented");
	}

	public final void getObjectTorrent(String BucketName, String Key,
		TElStream Stream) {
		this.getObjectTorrent(BucketName, Key, null, Stream);
	}

	public final void getObjectTorrent(TElAWSS3DataStorageObject Obj,
		TElStream Stream) {
		this.getObjectTorrent(Obj.getBucketName(), Obj.getKey(), null, Stream);
	}

	/**
	 * Copies the torrent for the object into Stream. A GET sends no body, so the empty-data hash
	 * is used for signing.
	 */
	public final void getObjectTorrent(String BucketName, String Key,
		TElStringList Headers, TElStream Stream) {


		String Prefix;
		String S;
		byte[] Buf;
		int Code;
		int Len;
		Prefix = ""
			;
		S = ""
			;
		Buf = new byte[0];
		Code = 0;
		Len = 0;





		S = this.encodeKey(Key);
		this.prepareHTTPRequest("GET", BucketName, S, "?torrent", "", "",
			this.getEmptyDataV4SigHash(), Headers, this.FUseVersion4Signatures, null);

		Prefix = this.getHTTPPrefix();

		try {
			Code = this.FHTTPClient.get(this.composeResourceURL(Prefix, BucketName,
				S, "?torrent"));

		} finally {
			this.finalizeHTTPRequest();
		}

		if (Code != 200) {
			this.raiseServerError(Code);
		}

		// Copies in 64 KiB chunks until read returns 0. For example, a 150000-byte body takes
		// reads of 65536, 65536 and 18928 bytes, then a fourth read returns 0.
		Buf = new byte[65536];

		this.FOutputStream.setPosition(0);

		do {
			Len = this.FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);

			if (Len > 0) {
				Stream.write(Buf, 0, Len);
			}
		} while (Len != 0);
	}

	/**
	 * Fails with 129034 unless bucketExists confirms the bucket. The returned object is built
	 * locally, so no creation date is set.
	 */
	public final TElAWSS3DataStorageBucket acquireBucket(String BucketName) {
		TElAWSS3DataStorageBucket result;
		result = null;
		if (!this.bucketExists(BucketName, null)) {
			throw new EElAWSS3DataStorageError(129034,
				"Bucket does not exist");
		}

		result = new TElAWSS3DataStorageBucket(this);
		result.FName = BucketName;

		return result;
	}

	/**
	 * Frees the bucket object. Java passes references by value, so the caller's variable is not
	 * cleared.
	 */
	public final void releaseBucket(TElAWSS3DataStorageBucket Bucket) {
		Object[] tmp___0 = new Object[1];
		tmp___0[0] = Bucket;
		SBUtils.freeAndNil(tmp___0);
		Bucket = (TElAWSS3DataStorageBucket) tmp___0[0];
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName) {

		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, "", (TElStringList) null);

		return result;
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location) {

		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, Location, (TElStringList) null);

		return result;
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location, String ACL) {


		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, Location, ACL, null);

		return result;
	}

	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location, TElStringList Headers) {


		TElAWSS3DataStorageBucket result;
		result = null;
		result = this.createBucket(BucketName, Location, "", Headers);

		return result;
	}

	/**
	 * The name is validated before anything is allocated or sent. Caller headers are copied into a
	 * new list, so the x-amz-acl line is never added to Headers. The status is checked only after
	 * AllHeaders has been freed.
	 */
	public final TElAWSS3DataStorageBucket createBucket(String BucketName,
		String Location, String ACL, TElStringList Headers) {


		TElAWSS3DataStorageBucket result;



		String Prefix;
		String Content;
		Object AllHeaders;
		int Code;
		int I;
		result = null;
		Prefix = ""
			;
		Content = ""
			;
		AllHeaders = null;
		Code = 0;

		this.validateBucketName(BucketName);

		AllHeaders = new TElStringList();

		try {
			if (Headers != null) {
				for (I = 0; I <= (Headers.getCount() - 1); I ++) {
					((TElStringList) (AllHeaders)).add(Headers.getString(I));
				}
			}

			// A null or empty ACL adds no x-amz-acl header.
			if ((ACL == null ? 0 : ACL.length()) > 0) {
				((TElStringList) (AllHeaders)).add(
					"x-amz-acl: "
					+ ACL);
			}

			// A null or empty Location sends an empty body with no LocationConstraint. The payload
			// hash then covers the empty string.
			if ((Location == null ? 0 : Location.length()) <= 0) {
				Content = "";
			} else {
				Content = "<CreateBucketConfiguration><LocationConstraint>"
					+ Location
					+ "</LocationConstraint></CreateBucketConfiguration>";
			}

			this.prepareHTTPRequest("PUT", BucketName, "/", "", "", "",
				SBAWSDataStorage.calculateStringHash(this.FVersion4SignatureHashAlgorithm, Content),
				(TElStringList) (AllHeaders), this.FUseVersion4Signatures, null);

			Prefix = this.getHTTPPrefix();

			try {
				Code = this.FHTTPClient.put(this.composeResourceURL(Prefix, BucketName,
					"/", ""), Content);

			} finally {
				this.finalizeHTTPRequest();
			}


		} finally {
			Object[] tmp___1 = new Object[1];
			tmp___1[0] = AllHeaders;
			SBUtils.freeAndNil(tmp___1);
			AllHeaders = (TElStringList) tmp___1[0];
		}

		if (Code != 200) {
			this.raiseServerError(Code);
		}

		result = new TElAWSS3DataStorageBucket(this);
		result.FName = BucketName;
		// The creation date is the local clock at the time of the response, not a value read from
		// the server.
		result.FCreationDate = new Date();

		return result;
	}




	public final void deleteBucket(String BucketName) {
		this.deleteBucket(BucketName, null);
	}

	/**
	 * The bucket is released only after deleteBucket returns. If the delete throws, the bucket
	 * object stays allocated.
	 */
	public final void deleteBucket(TElAWSS3DataStorageBucket Bucket) {

		this.deleteBucket(Bucket.getName(), null);
		this.releaseBucket(Bucket);
	}
}
