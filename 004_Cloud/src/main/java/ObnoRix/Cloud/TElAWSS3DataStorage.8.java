package ObnoRix.Cloud;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.SBXMLUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElAWSS3DataStorage extends TElCustomDataStorage {

	protected TElMemoryStream FOutputStream;
	protected TElHTTPSClient FHTTPClient;
	protected boolean FUseVersion4Signatures;
	protected String FSecMetadataID;

	@Override
	protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Data, byte[] SecMetadata, boolean PreserveMetadata, TSBDataStorageProgressFunc ProgressFunc) {
		TElCustomDataStorageObject result;
		int I = 0;
		String Prefix = "";
		String FmtKey = "";
		String FmtSrcKey = "";
		String Hdr = "";
		String MDN = "";
		String MDV = "";
		String MD5 = "";
		String RespMsg = "";
		String RespReqID = "";
		String RespHostID = "";
		String SourceBucketName = "";
		String SourceKey = "";
		String DestBucketName = "";
		String DestKey = "";
		TElAWSS3ObjectCopyParams Pars = null;
		int Code = 0;
		int J = 0;
		TElStream Strm = null;
		int RespCode = 0;
		TElStringList MD = null;

		RespCode = 0;
		// Embedded mode keeps no external metadata, so any non-empty security metadata is rejected
		// before the operation starts.
		if (FEmbeddedMetadataMode && (SecMetadata != null ? SecMetadata.length : 0) > 0) {
			throw new EElAWSS3DataStorageError(129027,
					"An attempt to access external metadata objects was performed while in embedded metadata mode");
		}

		dsStartOperation(TSBDataStorageOperation.dsoCopy);

		if (!(Data instanceof TElAWSS3ObjectCopyParams)) {
			if (!(Obj instanceof TElAWSS3DataStorageObject)) {
				throw new EElAWSS3DataStorageError(129030, "Bad parameters");
			}
			Pars = null;
			SourceBucketName = ((TElAWSS3DataStorageObject) Obj).getBucketName();
			SourceKey = ((TElAWSS3DataStorageObject) Obj).getKey();
			DestBucketName = SourceBucketName;
			I = 0;
			// With no copy parameters the copy stays in the source bucket under the first free
			// name: "<key>.copy", then "<key>.copy.1", "<key>.copy.2" and so on. Each probe is a
			// separate existence request, and the loop only ends when a name is free.
			while (true) {
				DestKey = getNextKeyName(SourceKey, I);
				if (!objectExists(DestBucketName, DestKey)) {
					break;
				}
				I++;
			}
		} else {
			Pars = (TElAWSS3ObjectCopyParams) Data;
			SourceBucketName = ((TElAWSS3BaseParams) Pars).getBucketName();
			SourceKey = ((TElAWSS3BaseParams) Pars).getKey();
			DestBucketName = Pars.getDestBucketName();
			DestKey = Pars.getDestKey();
		}
		validateKeyName(DestKey);
		FmtKey = encodeKey(DestKey);
		FmtSrcKey = encodeKey(SourceKey);
		MD5 = "";
		TElStringList AllHeaders = new TElStringList();

		try {
			Hdr = "";
			Hdr = Hdr + "x-amz-copy-source: /";
			Hdr = Hdr + SourceBucketName;
			Hdr = Hdr + FmtSrcKey;
			AllHeaders.add(Hdr);
			if (!PreserveMetadata) {
				AllHeaders.add("x-amz-metadata-directive: REPLACE");
			} else {
				AllHeaders.add("x-amz-metadata-directive: COPY");
			}
			if (Pars != null) {
				// Ordinal 0 adds no condition header. Values 1 to 4 map to the four
				// conditional-copy headers.
				switch (Pars.getCondition().fpcOrdinal()) {
				case 1:
					Hdr = SBXMLUtils.dateTimeToXMLString(Pars.getDateTime());
					Hdr = "x-amz-copy-source-if-modified-since: " + Hdr;
					AllHeaders.add(Hdr);
					break;
				case 2:
					Hdr = SBXMLUtils.dateTimeToXMLString(Pars.getDateTime());
					Hdr = "x-amz-copy-source-if-unmodified-since: " + Hdr;
					AllHeaders.add(Hdr);
					break;
				case 3:
					Hdr = "x-amz-copy-source-if-match: " + Pars.getETag();
					AllHeaders.add(Hdr);
					break;
				case 4:
					Hdr = "x-amz-copy-source-if-none-match: " + Pars.getETag();
					AllHeaders.add(Hdr);
					break;
				}
				if ((Pars.getStorageClass() != null ? Pars.getStorageClass().length() : 0) > 0) {
					Hdr = "x-amz-storage-class: " + Pars.getStorageClass();
					AllHeaders.add(Hdr);
				}
				if (((TElAWSS3BaseParams) Pars).getHeaders() != null) {
					int tmpForVar1 = ((TElAWSS3BaseParams) Pars).getHeaders().getCount() - 1;
					for (J = 0; J <= tmpForVar1; J++) {
						AllHeaders.add(((TElAWSS3BaseParams) Pars).getHeaders().getString(J));
					}
				}
			}
			// Metadata headers are sent only with the REPLACE directive. With COPY, the source
			// object's metadata is kept as is.
			if ((PreserveMetadata) || (FEmbeddedMetadataMode)) {
				;
			} else {
				// Security metadata travels as one base64 user-metadata header named by
				// FSecMetadataID. dsGetSecMetadata decodes it from the same entry.
				if ((SecMetadata != null ? SecMetadata.length : 0) > 0) {
					MDN = FSecMetadataID;
					MDV = SBEncoding.base64EncodeArray(SecMetadata, false);
					Hdr = "x-amz-meta-" + MDN + ": " + MDV;
					AllHeaders.add(Hdr);
				}
				// Metadata from the copy parameters takes precedence over the source object's own
				// list.
				if (Pars != null) {
					MD = Pars.getMetadata();
				} else {
					if (Obj == null) {
						MD = null;
					} else {
						MD = ((TElAWSS3DataStorageObject) Obj).getMetadata();
					}
				}
				if (MD != null) {
					int tmpForVar2 = MD.getCount() - 1;
					for (J = 0; J <= tmpForVar2; J++) {
						Hdr = MD.getString(J);
						String[] NameOut = new String[] { "" };
						String[] ValueOut = new String[] { "" };
						boolean Split = SBStrUtils.stringSplitPV(Hdr, NameOut, ValueOut);
						MDN = NameOut[0];
						MDV = ValueOut[0];
						// Entries that do not split into a name and a value are skipped silently.
						if (Split) {
							Hdr = "x-amz-meta-" + MDN + ": " + MDV;
							AllHeaders.add(Hdr);
						}
					}
				}
			}
			// The copy is a PUT with an empty body, so no MD5 is sent and the empty-payload hash
			// is used for version 4 signing. AllHeaders is freed right after this call.
			prepareHTTPRequest("PUT", DestBucketName, FmtKey, "", "", MD5, getEmptyDataV4SigHash(), AllHeaders,
					FUseVersion4Signatures, null);
		}

		finally {
			Object[] os = new Object[] { AllHeaders };
			SBUtils.freeAndNil(os);
			AllHeaders = (TElStringList) os[0];
		}

		Prefix = getHTTPPrefix();

		try {
			Strm = new TElMemoryStream();
			try {
				Code = FHTTPClient.put(composeResourceURL(Prefix, DestBucketName, FmtKey, ""), Strm, false);
			}

			finally {
				Object[] os = new Object[] { Strm };
				SBUtils.freeAndNil(os);
				Strm = (TElStream) os[0];
			}

		}

		finally {
			// Runs whether or not the PUT throws.
			finalizeHTTPRequest();
		}

		// A 200 status is not taken as success on its own; the copy response body in FOutputStream
		// is also parsed below.
		if (Code != 200) {
			raiseServerError(Code);
		}
		int[] RespCodeOut = new int[] { RespCode };
		String[] RespMsgOut = new String[] { RespMsg };
		String[] RespReqIDOut = new String[] { RespReqID };
		String[] RespHostIDOut = new String[] { RespHostID };
		processCopyResponse(FOutputStream, RespCodeOut, RespMsgOut, RespReqIDOut, RespHostIDOut);
		RespCode = RespCodeOut[0];
		RespMsg = RespMsgOut[0];
		RespReqID = RespReqIDOut[0];
		RespHostID = RespHostIDOut[0];
		result = acquireObject(DestBucketName, DestKey);
		dsFinishOperation(TSBDataStorageOperation.dsoCopy);
		return result;
	}

	// Candidate key for a copy: "<name>.copy" first, then "<name>.copy.<n>".
	public static final String getNextKeyName(String OrigName, int NameIdx) {
		String result;
		// For example, "a.txt" with NameIdx 2 gives "a.txt.copy.2".
		if (NameIdx != 0) {
			result = OrigName + ".copy." + SBStrUtils.intToStr(NameIdx);
		} else {
			result = OrigName + ".copy";
		}
		return result;
	}

	@Override
	protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Data, byte[][] SecMetadata) {
		boolean result;
		String BucketName = "";
		String Key = "";
		String CT = "";
		String CD = "";
		String CE = "";
		String ETag = "";
		String MDN = "";
		String MDV = "";
		Date LM = null;
		long Sz = 0;
		byte[] EncSecM = new byte[0];
		int I = 0;
		TElStringList MD = null;

		result = false;
		MD = null;
		LM = null;
		Sz = 0;
		CT = "";
		CD = "";
		CE = "";
		ETag = "";
		MDN = "";
		MDV = "";
		EncSecM = SBUtils.emptyArray();
		if (FEmbeddedMetadataMode) {
			throw new EElAWSS3DataStorageError(129027,
					"An attempt to access external metadata objects was performed while in embedded metadata mode");
		}

		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);

		// An S3 object takes precedence over Data. Data is read only when Obj is not one.
		if (!(Obj instanceof TElAWSS3DataStorageObject)) {
			if (!(Data instanceof TElAWSS3BaseParams)) {
				throw new EElAWSS3DataStorageError(129030, "Bad parameters");
			}
			BucketName = ((TElAWSS3BaseParams) Data).getBucketName();
			Key = ((TElAWSS3BaseParams) Data).getKey();
		} else {
			BucketName = ((TElAWSS3DataStorageObject) Obj).getBucketName();
			Key = ((TElAWSS3DataStorageObject) Obj).getKey();
		}

		// If no entry matches FSecMetadataID, the call still returns true with an empty array.
		result = true;
		SecMetadata[0] = SBUtils.emptyArray();

		try {
			MD = new TElStringList();
			try {
				String[] CTOut = new String[] { CT };
				String[] CDOut = new String[] { CD };
				String[] CEOut = new String[] { CE };
				String[] ETagOut = new String[] { ETag };
				Date[] LMOut = new Date[] { LM };
				long[] SzOut = new long[] { Sz };
				byte[][] SecMOut = new byte[][] { EncSecM };
				getObjectInfo(BucketName, Key, null, MD, CTOut, CDOut, CEOut, ETagOut, LMOut, SzOut,
						SecMOut);
				CT = CTOut[0];
				CD = CDOut[0];
				CE = CEOut[0];
				ETag = ETagOut[0];
				LM = LMOut[0];
				Sz = SzOut[0];
				EncSecM = SecMOut[0];
				int tmpForVar0 = MD.getCount() - 1;
				for (I = 0; I <= tmpForVar0; I++) {
					// Key is reused as scratch here and no longer holds the object key.
					Key = MD.getString(I);
					String[] NameOut = new String[] { "" };
					String[] ValueOut = new String[] { "" };
					boolean Split = SBStrUtils.stringSplitPV(Key, NameOut, ValueOut);
					MDN = NameOut[0];
					MDV = ValueOut[0];
					// The first entry whose name equals FSecMetadataID wins.
					if (Split && (SBUtils.compareStr(MDN, FSecMetadataID) == 0)) {
						SecMetadata[0] = SBEncoding.base64DecodeArray(MDV);
						break;
					}
				}
			} finally {
				Object[] os = new Object[] { MD };
				SBUtils.freeAndNil(os);
				MD = (TElStringList) os[0];
			}

		} catch (Exception __vtempException0) {
			if (SBUtils.defaultExceptionHandler(__vtempException0)) {
				throw __vtempException0;
			}
			result = false;
		}

		dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		return result;
	}

	@Override
	protected  void dsSetSecMetadata(byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data) {
        throw new EElAWSS3DataStorageError(129026, "Unsupported operation");
	}

}
