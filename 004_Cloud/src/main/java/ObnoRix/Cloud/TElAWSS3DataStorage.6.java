package ObnoRix.Cloud;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPClient.TElHTTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElAWSS3DataStorage extends TElCustomDataStorage {

	protected TElMemoryStream FOutputStream;

	protected TElHTTPSClient FHTTPClient;

	protected boolean FUseCRCCheck;

	protected boolean FUseVersion4Signatures;

	protected int FVersion4SignatureHashAlgorithm;

	protected String FSecMetadataID;

	protected long FMultipartUploadPartSize;

	protected long FMultipartUploadThreshold;

	protected int FRetryCount;

	// Uploads an object either in a single request or as a multipart upload, and
	// collects headers, metadata and the resulting ETag.
	@Override
	protected void dsRawWriteObject(TElStream Stream, long Count, byte[] SecMetadata,
		TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func) {
		TSBBoolean ReleaseStm = new TSBBoolean();
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
		String Prefix = "";
		String FmtKey = "";
		String S = "";
		String MDN = "";
		String MDV = "";
		String MD5 = "";
		byte[] Hash = new byte[0];
		String BucketName = "";
		String ContentType = "";
		String MultipartUploadID = "";
		String ReqParams = "";
		String CurrETag = "";
		String ReqBody = "";
		byte[] Buf = new byte[0];
		String NewETag = "";
		byte[] V4SigHash = new byte[0];
		int Code = 0;
		Object ETagIPartList = null;
		int pos = 0;
		int index = 0;
		TElHashFunction HF = null;
		TElHashFunction HF2 = null;
		TElAWSS3ObjectWriteParams Pars = null;
		TElStringList MD = null;
		boolean UsingMultipartUpload = false;
		long MultipartChunkLen = 0;
		TElMemoryStream MultipartPartStream = null;
		int Read = 0;
		int ToRead = 0;
		boolean LastChunk = false;
		int CurrPartIndex = 0;
		TElStream ProxyStream = null;
		TElStream TmpStream = null;
		TElStringList ETagList = null;
		long Total = 0;
		int AttemptsLeft = 0;
		// In embedded metadata mode, separate secondary metadata cannot be written.
		if (super.FEmbeddedMetadataMode && (((SecMetadata != null) ? SecMetadata.length : 0) > 0))
		{
			throw new EElAWSS3DataStorageError(129027, "An attempt to access external metadata objects was performed while in embedded metadata mode");
		}
		Hash = SBUtils.emptyArray();
		dsStartOperation(TSBDataStorageOperation.dsoWrite);
		if (!FPassthroughMode && FUseCRCCheck)
		{
			throw new EElAWSS3DataStorageError(129028, "CRC check can be only used in passthrough mode");
		}
		NewETag = "";
		// Data must be null or a TElAWSS3ObjectWriteParams. When it is null, Obj supplies key,
		// bucket and content type and must be a TElAWSS3DataStorageObject.
		Pars = (TElAWSS3ObjectWriteParams) Data;
		if (Pars == null)
		{
			if (!(Obj instanceof TElAWSS3DataStorageObject))
			{
				throw new EElAWSS3DataStorageError(129030, "Bad parameters");
			}
			FmtKey = encodeKey(((TElAWSS3DataStorageObject) Obj).getKey());
			BucketName = ((TElAWSS3DataStorageObject) Obj).getBucketName();
			ContentType = ((TElAWSS3DataStorageObject) Obj).getContentType();
		}
		else
		{
			// Only keys that come from write parameters are validated here.
			validateKeyName(Pars.getKey());
			FmtKey = encodeKey(Pars.getKey());
			BucketName = Pars.getBucketName();
			ContentType = Pars.getContentType();
		}
		// A Count of zero or less means the size is taken from the stream itself.
		Total = (Count > 0) ? Count : tryGetStreamSize(Stream);
		// Multipart upload is used when the size is unknown (negative) or at least
		// FMultipartUploadThreshold. For example, with a threshold of 104857600, Total -1 or
		// 200000000 goes multipart and Total 1000 goes in a single PUT.
		UsingMultipartUpload = !((Total >= 0) && (Total < FMultipartUploadThreshold));
		MD5 = "";
		TElStringList AllHeaders = new TElStringList();
		try
		{
			if (Pars == null)
			{
				if (Obj != null)
				{
					if (((((TElAWSS3DataStorageObject) Obj).getContentDisposition() == null) ? 0 : ((TElAWSS3DataStorageObject) Obj).getContentDisposition().length()) > 0) {
						S = "Content-Disposition: " + ((TElAWSS3DataStorageObject) Obj).getContentDisposition();
						AllHeaders.add(S);
					}
					if (((((TElAWSS3DataStorageObject) Obj).getContentEncoding() == null) ? 0 : ((TElAWSS3DataStorageObject) Obj).getContentEncoding().length()) > 0) {
						S = "Content-Encoding: " + ((TElAWSS3DataStorageObject) Obj).getContentEncoding();
						AllHeaders.add(S);
					}
				}
			}
			else
			{
				if (Pars.getHeaders() != null)
				{
					for(int stop_pos=(Pars.getHeaders().getCount() - 1),pos1=pos-1; pos1 + 1 <= stop_pos; ) {
						pos1++;
						AllHeaders.add(Pars.getHeaders().getString(pos1));
					}
				}
				if (((Pars.getContentDisposition() == null) ? 0 : Pars.getContentDisposition().length()) > 0) {
					S = "Content-Disposition: " + Pars.getContentDisposition();
					AllHeaders.add(S);
				}
				if (((Pars.getContentEncoding() == null) ? 0 : Pars.getContentEncoding().length()) > 0) {
					S = "Content-Encoding: " + Pars.getContentEncoding();
					AllHeaders.add(S);
				}
				if (((Pars.getStorageClass() == null) ? 0 : Pars.getStorageClass().length()) > 0) {
					S = "x-amz-storage-class: " + Pars.getStorageClass();
					AllHeaders.add(S);
				}
			}
			if (((SecMetadata != null) ? SecMetadata.length : 0) > 0)
			{
				S = "";
				MDN = FSecMetadataID;
				// Secondary metadata travels as a base64 user-metadata header named after
				// FSecMetadataID.
				MDV = SBEncoding.base64EncodeArray(SecMetadata, false);
				S = "x-amz-meta-" + MDN + ": " + MDV;
				AllHeaders.add(S);
			}
			MD = (Pars == null) ? ((Obj == null) ? (TElStringList) null : ((TElAWSS3DataStorageObject) Obj).getMetadata()) : Pars.getMetadata();
			if (MD != null)
			{
				for(int stop_pos=(MD.getCount() - 1),pos1=pos-1; pos1 + 1 <= stop_pos; ) {
					pos1++;
					S = MD.getString(pos1);
					String[] NameOut = new String[1];
					system.fpc_initialize_array_unicodestring(NameOut, 0);
					String[] ValueOut = new String[1];
					system.fpc_initialize_array_unicodestring(ValueOut, 0);
					boolean Split = SBStrUtils.stringSplitPV(S, NameOut, ValueOut);
					MDN = NameOut[0];
					MDV = ValueOut[0];
					// Metadata entries that do not split into a name and a value are skipped.
					if (Split) {
						S = "x-amz-meta-" + MDN + ": " + MDV;
						AllHeaders.add(S);
					}
				}
			}
			if (!UsingMultipartUpload)
			{
				TmpStream = createTemporaryStream(ReleaseStm);
				try
				{
					byte[][] HashOut = new byte[][] {Hash};
					byte[][] V4SigHashOut = new byte[][] {V4SigHash};
					// The source is copied once to a temporary stream while both the MD5 and the
					// version 4 payload hash are computed. Both must be known before the request
					// headers are signed.
					SBAWSDataStorage.copyStreamAndCalculateHashes(Stream, Total, TmpStream, 28930, FVersion4SignatureHashAlgorithm, HashOut, V4SigHashOut);
					Hash = HashOut[0];
					V4SigHash = V4SigHashOut[0];
					TmpStream.setPosition(0);
					// The MD5 is sent as Content-MD5 only when the CRC check is enabled, which
					// requires passthrough mode.
					if (getUseCRCCheck())
					{
						MD5 = SBEncoding.base64EncodeArray(Hash, false);
						S = "Content-MD5: " + MD5;
						AllHeaders.add(S);
					}
					prepareHTTPRequest("PUT", BucketName, FmtKey, "", ContentType, MD5, V4SigHash, AllHeaders, FUseVersion4Signatures, null);
					ProxyStream = createProxyStream(TmpStream, Total, true, ProgressFunc);
					try
					{
						Prefix = getHTTPPrefix();
						try
						{
							Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, FmtKey, ""), ProxyStream, false);
						}
						finally
						{
							// The request is finalized even when the PUT throws.
							finalizeHTTPRequest();
						}
						if (Code != 200)
						{
							raiseServerError(Code);
						}
						NewETag = FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "ETag");
					}
					finally
					{
						Object[] os = new Object[] {ProxyStream};
						SBUtils.freeAndNil(os);
						ProxyStream = (TElStream) os[0];
					}
				}
				finally
				{
					// The temporary stream is freed only when createTemporaryStream reported that
					// it is owned here.
					if (TSBBoolean.assign(ReleaseStm))
					{
						Object[] os = new Object[] {TmpStream};
						SBUtils.freeAndNil(os);
						TmpStream = (TElStream) os[0];
					}
				}
			}
			else
			{
				// The initiation POST has no body, so it is signed with the hash of empty data.
				prepareHTTPRequest("POST", BucketName, FmtKey, "?uploads", ContentType, "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
				ProxyStream = createProxyStream(Stream, Total, true, ProgressFunc);
				try
				{
					Prefix = getHTTPPrefix();
					try
					{
						Code = FHTTPClient.post(composeResourceURL(Prefix, BucketName, FmtKey, "?uploads"), "");
					}
					finally
					{
						finalizeHTTPRequest();
					}
					if (Code != 200)
					{
						raiseServerError(Code);
					}
					MultipartUploadID = processMultipartUploadInitiateResult(FOutputStream);
					ETagList = new TElStringList();
					try
					{
						// Parts are never smaller than 5242880 bytes (5 MiB), the S3 minimum for
						// every part but the last. A configured part size of 1048576 still gives
						// 5242880-byte parts.
						MultipartChunkLen = SBUtils.max(FMultipartUploadPartSize, 5242880L);
						Buf = (byte []) system.fpc_setlength_dynarr_generic(Buf, new byte[65536], false, true);
						LastChunk = false;
						CurrPartIndex = 1;
						MultipartPartStream = new TElMemoryStream();
						try
						{
							do
							{
								MultipartPartStream.setLength(0);
								// Under version 4 signing each part is signed separately, so its
								// payload hash is computed over just that part's bytes.
								HF2 = (!FUseVersion4Signatures) ? null : new TElHashFunction(FVersion4SignatureHashAlgorithm, (TElCustomCryptoProvider) null);
								try
								{
									while (MultipartPartStream.getLength() < MultipartChunkLen)
									{
										ToRead = (int) SBUtils.min(65536L, MultipartChunkLen - MultipartPartStream.getLength());
										Read = ProxyStream.read(Buf, 0, ToRead);
										// A zero or negative read ends the source. The partly
										// filled buffer is still uploaded as the final part.
										if (Read <= 0)
										{
											LastChunk = true;
											break;
										}
										MultipartPartStream.write(Buf, 0, Read);
										if (HF2 != null)
										{
											HF2.update(Buf, 0, Read);
										}
									}
									if (HF2 != null)
									{
										V4SigHash = HF2.finish();
									}
								}
								finally
								{
									Object[] os = new Object[] {HF2};
									SBUtils.freeAndNil(os);
									HF2 = (TElHashFunction) os[0];
								}
								// FRetryCount counts extra attempts, so FRetryCount 2 allows up to
								// 3 PUTs of the same part.
								AttemptsLeft = FRetryCount + 1;
								while (AttemptsLeft > 0) {
									// The previous PUT consumed the part stream, so it is rewound
									// before every attempt.
									MultipartPartStream.setPosition(0);
									ReqParams = "?partNumber=" + SBStrUtils.intToStr(CurrPartIndex) + "&uploadId=" + MultipartUploadID;
									prepareHTTPRequest("PUT", BucketName, FmtKey, ReqParams, "", "", V4SigHash, null, FUseVersion4Signatures, null);
									try
									{
										Code = FHTTPClient.put(composeResourceURL(Prefix, BucketName, FmtKey, ReqParams), MultipartPartStream, false);
									}
									finally
									{
										finalizeHTTPRequest();
									}
									if (Code == 200)
									{
										break;
									}
									AttemptsLeft--;
								}
								if (Code != 200)
								{
									raiseServerError(Code);
								}
								CurrETag = SBStrUtils.stringTrim(FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "ETag"));
								ETagList.add(CurrETag);
								if (LastChunk)
								{
									break;
								}
								CurrPartIndex++;
							}
							while (true);
						}
						finally
						{
							Object[] os = new Object[] {MultipartPartStream};
							SBUtils.freeAndNil(os);
							MultipartPartStream = (TElMemoryStream) os[0];
						}
					}
					finally
					{
						// Completion runs in a finally block, so it is sent with whatever ETags
						// were collected even when a part upload raised. Its own exceptions are
						// rethrown only if defaultExceptionHandler returns true.
						try
						{
							ReqBody = "<CompleteMultipartUpload>";
							// Part numbers are rebuilt from list positions (index 0 becomes part
							// 1). This matches CurrPartIndex only because exactly one ETag is
							// added per uploaded part, in order.
							for(int stop_pos=(ETagList.getCount() - 1),pos1=pos-1; pos1 + 1 <= stop_pos; ) {
								pos1++;
								ReqBody = ReqBody + "<Part><PartNumber>" + SBStrUtils.intToStr(pos1 + 1) + "</PartNumber><ETag>" + ETagList.getString(pos1) + "</ETag></Part>";
							}
							ReqBody = ReqBody + "</CompleteMultipartUpload>";
							ReqParams = "?uploadId=" + MultipartUploadID;
							V4SigHash = SBAWSDataStorage.calculateStringHash(FVersion4SignatureHashAlgorithm, ReqBody);
							prepareHTTPRequest("POST", BucketName, FmtKey, ReqParams, "", MD5, V4SigHash, null, FUseVersion4Signatures, null);
							try
							{
								Code = FHTTPClient.post(composeResourceURL(Prefix, BucketName, FmtKey, ReqParams), ReqBody);
							}
							finally
							{
								finalizeHTTPRequest();
							}
							NewETag = FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "ETag");
						}
						catch (Exception e)
						{
							if (SBUtils.defaultExceptionHandler(e))
							{
								throw e;
							}
						}
						Object[] os = new Object[] {ETagList};
						SBUtils.freeAndNil(os);
						ETagList = (TElStringList) os[0];
						if (Code != 200)
						{
							raiseServerError(Code);
						}
					}
				}
				finally
				{
					Object[] os = new Object[] {ProxyStream};
					SBUtils.freeAndNil(os);
					ProxyStream = (TElStream) os[0];
				}
			}
		}
		finally
		{
			Object[] os = new Object[] {AllHeaders};
			SBUtils.freeAndNil(os);
			AllHeaders = (TElStringList) os[0];
			Hash = SBUtils.emptyArray();
		}
		// An empty or missing ETag leaves the parameters and the object unchanged.
		if (((NewETag == null) ? 0 : NewETag.length()) > 0)
		{
			if (Pars != null)
			{
				Pars.setNewETag(NewETag);
			}
			if (Obj instanceof TElAWSS3DataStorageObject)
			{
				((TElAWSS3DataStorageObject) Obj).FETag = NewETag;
			}
		}
		reportProgress(ProgressFunc, TSBDataStorageOperation.dsoWrite, Total, Total);
		dsFinishOperation(TSBDataStorageOperation.dsoWrite);
	}

}
