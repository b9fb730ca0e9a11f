package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPUtils;

import java.util.Date;
import org.freepascal.rtl.TObject;

public class TElAWSS3DataStorage extends TElCustomDataStorage {
	protected TElHTTPSClient FHTTPClient;
	protected TElStringList FAWSHeaders;
	protected boolean FUseVersion4Signatures;
	protected String FSecMetadataID;

	@Override
	protected TElCustomDataStorageObject dsAcquireObject(TObject Data) {
		String CT;
		String CD;
		String CE;
		String ETag;
		byte[] PlainSecMetadata;
		TElStringList MD;
		Date LastModDT;
		long Sz;
		TElCustomDataStorageObject Result;

		Sz = 0L;
		LastModDT = null;
		CT = "";
		CD = "";
		CE = "";
		ETag = "";
		PlainSecMetadata = SBUtils.emptyArray();

		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
		if ((Data != null) && ((Data instanceof TElAWSS3BaseParams))) {
			Result = new TElAWSS3DataStorageObject(this, ((TElAWSS3BaseParams)(Data)).getBucketName(), ((TElAWSS3BaseParams)(Data)).getKey());

			MD = new TElStringList();
			try
			{
				try {
					// One-element arrays act as out parameters for getObjectInfo.
					String[] CTRef = new String[]{ CT };
					String[] CDRef = new String[]{ CD };
					String[] CERef = new String[]{ CE };
					String[] ETagRef = new String[]{ ETag };
					Date[] LastModDTRef = new Date[]{ LastModDT };
					long[] SzRef = new long[]{ Sz };
					byte[][] PlainSecMetadataRef = new byte[][]{ PlainSecMetadata };
					getObjectInfo(((TElAWSS3BaseParams)(Data)).getBucketName(), ((TElAWSS3BaseParams)(Data)).getKey(), ((TElAWSS3BaseParams)(Data)).getHeaders(), MD, CTRef, CDRef, CERef, ETagRef, LastModDTRef, SzRef, PlainSecMetadataRef);
					CT = CTRef[0];
					CD = CDRef[0];
					CE = CERef[0];
					ETag = ETagRef[0];
					LastModDT = LastModDTRef[0];
					Sz = SzRef[0];
					PlainSecMetadata = PlainSecMetadataRef[0];
					((TElAWSS3DataStorageObject)(Result)).FContentType = CT;
					((TElAWSS3DataStorageObject)(Result)).FContentDisposition = CD;
					((TElAWSS3DataStorageObject)(Result)).FContentEncoding = CE;
					((TElAWSS3DataStorageObject)(Result)).FETag = ETag;
					((TElAWSS3DataStorageObject)(Result)).FLastModified = LastModDT;
					((TElAWSS3DataStorageObject)(Result)).FMetadata.assign(MD);
					((TElAWSS3DataStorageObject)(Result)).FSize = Sz;
					((TElAWSS3DataStorageObject)(Result)).FPlainSecMetadata = SBUtils.cloneArray(PlainSecMetadata);
					// An object counts as secured if it has embedded secure metadata or any user
					// metadata entry starting with FSecMetadataID.
					if ((PlainSecMetadata == null ? 0 : PlainSecMetadata.length) > 0) {
						((TElAWSS3DataStorageObject)(Result)).FSecured = true;
					}
					else {
						for (int stmp = MD.getCount() - 1, K = 0; K <= stmp; K++) {
							if (SBStrUtils.stringStartsWith(MD.getString(K), FSecMetadataID)) {
								((TElAWSS3DataStorageObject)(Result)).FSecured = true;
								break;
							}
						}
					}
				} catch (Exception e) {
					// errors are swallowed unless the default handler asks for them to be rethrown
					if (SBUtils.defaultExceptionHandler(e)) {
						throw e;
					}
				}
			} finally {
				// freeAndNil works through an array so that the local reference ends up null.
				Object[] os = new Object[]{ MD };
				SBUtils.freeAndNil(os);
				MD = (TElStringList) os[0];
			}
		}
		else {
			throw new EElAWSS3DataStorageError(129030, "Bad parameters");
		}
		dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		return Result;
	}

	@Override
	protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Data) {
		// Only objects created by this storage are released here.
		if ((Obj[0] instanceof TElAWSS3DataStorageObject)) {
			Object[] os = new Object[]{ Obj[0] };
			SBUtils.freeAndNil(os);
			Obj[0] = (TElCustomDataStorageObject) os[0];
		}
		else {
			throw new EElAWSS3DataStorageError(129030, "Bad parameters");
		}
	}

	@Override
	protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Data) {
		int Code;
		String FmtKey;
		String Prefix;
		String BucketName;
		TObject Pars;
		TElStringList Headers;

		dsStartOperation(TSBDataStorageOperation.dsoDelete);
		FmtKey=""; BucketName=""; Headers=null; Code=0; Pars=null;
		Pars = Data;
		// When params are given, they take precedence over the object and are the only source of
		// extra headers.
		if ((!(Pars instanceof TElAWSS3BaseParams))) {
			if ((Obj[0] instanceof TElAWSS3DataStorageObject)) {
				FmtKey = encodeKey(((TElAWSS3DataStorageObject)(Obj[0])).getKey());
				BucketName = ((TElAWSS3DataStorageObject)(Obj[0])).getBucketName();
			}
			else {
				throw new EElAWSS3DataStorageError(129030, "Bad parameters");
			}
		}
		else {
			FmtKey = encodeKey(((TElAWSS3BaseParams)(Pars)).getKey());
			BucketName = ((TElAWSS3BaseParams)(Pars)).getBucketName();
			Headers = ((TElAWSS3BaseParams)(Pars)).getHeaders();
		}
		prepareHTTPRequest("DELETE", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), Headers, FUseVersion4Signatures, null);
		Prefix = getHTTPPrefix();
		try
		{
			Code = FHTTPClient.delete(composeResourceURL(Prefix, BucketName, FmtKey, ""));
		} finally {
			finalizeHTTPRequest();
		}
		// Only 204 counts as success for DELETE.
		if (Code != 204) {
			raiseServerError(Code);
		}
		dsFinishOperation(TSBDataStorageOperation.dsoDelete);
		// The object is freed and set to null only after the status check.
		if (Obj[0] != null) {
			Object[] os = new Object[]{ Obj[0] };
			SBUtils.freeAndNil(os);
			Obj[0] = (TElCustomDataStorageObject) os[0];
		}
	}

	@Override
	protected void dsList(TObject Data, TElDataStorageObjectList ObjList) {
		String Marker;
		String Prefix;
		String Delim;
		TElStringList Prefixes;
		int MaxKeys;
		int KeysLeft;
		boolean ListAll;

		dsStartOperation(TSBDataStorageOperation.dsoList);
		Prefix = "";
		Delim = "";
		// -1 means no key limit, and the per-bucket loop then never stops early.
		MaxKeys = -1;
		Prefixes = null;
		ListAll = true;
		Marker = "";

		TElStringList Buckets = new TElStringList();
		try {
			if (Data != null) {
				if ((Data instanceof TElAWSS3ObjectListParams)) {
					Buckets.add(((TElAWSS3ObjectListParams)(Data)).getBucketName());
					Prefix = ((TElAWSS3ObjectListParams)(Data)).getPrefix();
					Delim = ((TElAWSS3ObjectListParams)(Data)).getDelimiter();
					MaxKeys = ((TElAWSS3ObjectListParams)(Data)).getMaxKeys();
					Prefixes = ((TElAWSS3ObjectListParams)(Data)).getPrefixes();
					ListAll = ((TElAWSS3ObjectListParams)(Data)).FListAll;
					Marker = ((TElAWSS3ObjectListParams)(Data)).FLastMarker;
				}
				else {
					throw new EElAWSS3DataStorageError(129030, "Bad parameters");
				}
			}
			else {
				// With no params, every bucket is listed with no prefix, no delimiter and no
				// limit.
				listBuckets(Buckets, null);
			}
			KeysLeft = MaxKeys;
			for (int stmp = Buckets.getCount() - 1, I = 0; I <= stmp; I++) {
				String[] MarkerRef = new String[]{ Marker };
				internalList(Buckets.getString(I), ObjList, Prefixes, null, Prefix, Delim, KeysLeft, ListAll, MarkerRef);
				Marker = MarkerRef[0];
				// The marker is stored back in the params so that a later call can resume the
				// listing where this one stopped.
				if ((Data instanceof TElAWSS3ObjectListParams)) {
					((TElAWSS3ObjectListParams)(Data)).FLastMarker = Marker;
				}
				if (MaxKeys > 0) {
					// The limit counts every entry already in ObjList, not just those from this
					// call: with MaxKeys 100 and 60 entries after the first bucket, the next
					// bucket gets KeysLeft 40.
					KeysLeft = MaxKeys - ObjList.getCount();
					if (KeysLeft <= 0) {
						break;
					}
				}
			}
		} finally {
			Object[] os = new Object[]{ Buckets };
			SBUtils.freeAndNil(os);
			Buckets = (TElStringList) os[0];
		}
		dsFinishOperation(TSBDataStorageOperation.dsoList);
	}

	protected final void getObjectInfo(String BucketName, String Key, TElStringList Headers, TElStringList Metadata, String[] ContentType, String[] ContentDisposition, String[] ContentEncoding, String[] ETag, Date[] LastModified, long[] Size, byte[][] PlainSecMetadata) {
		String Prefix;
		String FmtKey;
		String S;
		String MDN;
		String MDV;
		String N;
		String V;
		int Code;
		TElStringList AllHeaders;
		TElAWSS3ObjectReadParams ReadParams;
		byte[] MD;

		ReadParams = null;
		AllHeaders=null; Prefix=""; FmtKey=""; S=""; MDN=""; MDV=""; N=""; V=""; MD=null; Code=0;
		PlainSecMetadata[0] = SBUtils.emptyArray();
		FmtKey = encodeKey(Key);
		if (!(super.FEmbeddedMetadataMode)) {
			// The caller's Headers are copied so that the added Range header never changes the
			// caller's list.
			AllHeaders = new TElStringList();
			try {
				if (Headers != null) {
					for (int stmp = Headers.getCount() - 1, I = 0; I <= stmp; I++) {
						AllHeaders.add(Headers.getString(I));
					}
				}
				// Without the HEAD option, a GET for only the first byte is used to fetch the
				// headers without downloading the body.
				if ((getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
					S = "bytes=0-0";
					AllHeaders.add("Range: "+S);
					prepareHTTPRequest("GET", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
				}
				else {
					prepareHTTPRequest("HEAD", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), AllHeaders, FUseVersion4Signatures, null);
				}
			} finally {
				// AllHeaders is freed before the request is sent, so whatever prepareHTTPRequest
				// needs from it must be taken before this point.
				Object[] os = new Object[]{ AllHeaders };
				SBUtils.freeAndNil(os);
				AllHeaders = (TElStringList) os[0];
			}
			Prefix = getHTTPPrefix();
			try
			{
				if ((getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
					Code = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, ""));
				}
				else {
					Code = FHTTPClient.head(composeResourceURL(Prefix, BucketName, FmtKey, ""));
				}
			} finally {
				finalizeHTTPRequest();
			}
			// A 206 is the normal reply to the one-byte range, and a 416 is accepted because a
			// zero-length object cannot satisfy "bytes=0-0" but still exists.
			if (Code != 200 && Code != 206 && Code != 416) {
				raiseServerError(Code);
			}
		}
		else {
			MD = SBUtils.emptyArray();
			// The read params are used only to fetch the embedded secure metadata, and they are
			// freed right after.
			ReadParams = new TElAWSS3ObjectReadParams(BucketName, Key, TSBAWSS3ReadObjectCondition.awsrNone, new Date(), "", Headers, null);
			try {
				byte[][] MDRef = new byte[][]{ MD };
				dsGetEmbSecMetadata(null, ReadParams, MDRef);
				MD = MDRef[0];
				if ((MD == null ? 0 : MD.length) > 0) {
					PlainSecMetadata[0] = SBUtils.cloneArray(MD);
				}
			} finally {
				Object[] os = new Object[]{ ReadParams };
				SBUtils.freeAndNil(os);
				ReadParams = (TElAWSS3ObjectReadParams) os[0];
			}
		}
		Metadata.clear();
		for (int stmp1 = FAWSHeaders.getCount() - 1, I = 0; I <= stmp1; I++) {
			if (SBStrUtils.stringStartsWith(FAWSHeaders.getString(I), "x-amz-meta-")) {
				S = SBStrUtils.stringSubstring(FAWSHeaders.getString(I), 12);
				String[] MDNRef = new String[]{ MDN };
				String[] MDVRef = new String[]{ MDV };
				// Entries without a ':' are skipped. Names and values are trimmed and stored as
				// "name=value".
				boolean Split = SBStrUtils.stringSplitPV(S, MDNRef, MDVRef, ':');
				MDN = MDNRef[0];
				MDV = MDVRef[0];
				if (Split) {
					MDN = SBStrUtils.stringTrim(MDN);
					MDV = SBStrUtils.stringTrim(MDV);
					Metadata.add(MDN+"="+MDV);
				}
			}
		}
		ContentType[0] = "";
		ContentDisposition[0] = "";
		ContentEncoding[0] = "";
		// If there is no Last-Modified header, the current time is reported.
		LastModified[0] = new Date();
		ETag[0] = "";
		// -1 marks an unknown size. It is also used when Content-Length cannot be parsed.
		Size[0] = -1;
		for (int stmp2 = FHTTPClient.getResponseHeaders().getCount() - 1, I = 0; I <= stmp2; I++) {
			String[] NRef = new String[]{ N };
			String[] VRef = new String[]{ V };
			boolean Split = SBStrUtils.stringSplitPV(FHTTPClient.getResponseHeaders().getString(I), NRef, VRef, ':');
			N = NRef[0];
			V = VRef[0];
			if (Split) {
				N = SBStrUtils.stringTrim(N);
				V = SBStrUtils.stringTrim(V);
				if (SBUtils.compareStr(N, "Content-Type")==0) {
					ContentType[0] = V;
				}
				else if (SBUtils.compareStr(N, "Content-Disposition")==0) {
					ContentDisposition[0] = V;
				}
				else if (SBUtils.compareStr(N, "Content-Encoding")==0) {
					ContentEncoding[0] = V;
				}
				else if (SBUtils.compareStr(N, "Content-Length")==0) {
					Size[0] = SBStrUtils.strToInt64Def(V, -1L);
				}
				else if (SBUtils.compareStr(N, "ETag")==0) {
					ETag[0] = V;
				}
				else if (SBUtils.compareStr(N, "Last-Modified")==0) {
					LastModified[0] = TElHTTPUtils.httpTimeToDateTime(V);
				}
			}
		}
		// Content-Length of a ranged GET gives the size of the returned range, not of the object,
		// so the size is reported as unknown (-1) unless HEAD requests are used.
		if ((getOptions() & SBAWSDataStorage.awsoptUseHeadRequests) != SBAWSDataStorage.awsoptUseHeadRequests) {
			Size[0] = -1;
		}
	}
}
