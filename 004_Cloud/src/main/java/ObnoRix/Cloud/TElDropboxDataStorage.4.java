package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElJsonValue;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPUtils;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElDropboxDataStorage extends TElCustomDataStorage {
	protected TElMemoryStream FOutputStream;

	protected TElHTTPSClient FHTTPClient;

	protected TSBDropboxMetadataLocation FMetadataLocation;

	protected String FMetadataExtension; /*
										 * especially for metadata, which will be
										 * stored as a file
										 */

	protected String FMetadataDirName; /*
										 * especially for metadata, which will be
										 * stored as a separate folder inside
										 * parent's folder
										 */

	protected boolean FHideMetadataObjects;

	/**
	 * Parses a folder listing and adds one object per entry to List. The root must be a JSON
	 * object whose "is_dir" is true, or an error is thrown. A missing or non-array "contents"
	 * yields an empty list.
	 */
	protected final void buildObjectListFromJSONStream(TElStream JsonStream, ArrayList List) {
		int I;
		byte[] JsonBuf = new byte[0];
		TElJsonEntity Root;
		TElJsonEntity Ent;
		TElJsonObject Obj = null;
		TElDropboxDataStorageObject CurrObj = null;

		JsonBuf = SBStreams.streamReadAll(JsonStream);
		Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);

		/* wipe the raw response buffer */
		byte[][] bufRef = new byte[][] { JsonBuf };
		SBUtils.releaseArray(bufRef);
		JsonBuf = bufRef[0];

		try {
			if (!(Root instanceof TElJsonObject)) {
				throw new EElDropboxDataStorageError(129060, "Invalid JSON response");
			}

			Obj = ((TElJsonObject) Root);
			Ent = Obj.getValueIfExists("is_dir");
			if ((Ent instanceof TElJsonValue) && (((TElJsonValue) Ent).getIsBoolean() && ((TElJsonValue) Ent).getAsBoolean())) {
				Ent = Obj.getValueIfExists("contents");
				if (Ent instanceof TElJsonArray) {
					for (I = 0; I <= ((TElJsonArray) Ent).getLength() - 1; I++) {
						// Array items that are not JSON objects are skipped.
						if (((TElJsonArray) Ent).getItem(I) instanceof TElJsonObject) {
							CurrObj = new TElDropboxDataStorageObject(this);
							try {
								CurrObj.loadFromJsonObject(((TElJsonObject) ((TElJsonArray) Ent).getItem(I)));
								List.add(CurrObj);
							} catch (Exception e) {
								// If the handler asks for it, the error propagates. Otherwise the
								// bad entry is freed and dropped, and the rest of the listing is
								// still read.
								if (SBUtils.defaultExceptionHandler(e)) {
									throw e;
								}
								Object[] os = new Object[] { CurrObj };
								SBUtils.freeAndNil(os);
								CurrObj = (TElDropboxDataStorageObject) os[0];
							}
						}
					}
				}
			} else {
				throw new EElDropboxDataStorageError("Object is not a folder");
			}
		} finally {
			Object[] os = new Object[] { Root };
			SBUtils.freeAndNil(os);
			Root = (TElJsonEntity) os[0];
		}
	}

	/**
	 * Builds ObjList from a folder listing and marks each entry as secured when a matching
	 * metadata object exists. JSONMDStream may be null; it then adds no metadata objects.
	 */
	protected final void processJSONList(TElStream JSONObjStream, TElStream JSONMDStream, TElDataStorageObjectList ObjList) {
		ArrayList List = new ArrayList();
		ArrayList MDList = null;
		int I;
		int K;
		String MDPath = "";
		boolean Secured;
		TElDropboxDataStorageObject Obj = null;
		int Idx;
		try {
			MDList = new ArrayList();
			try {
				buildObjectListFromJSONStream(JSONObjStream, List);
				if (!super.FEmbeddedMetadataMode) {
					if (JSONMDStream != null) {
						buildObjectListFromJSONStream(JSONMDStream, MDList);
					}
					// In file-with-extension mode, metadata files sit in the same listing as the
					// data, so they are collected from it here.
					if (FMetadataLocation.fpcOrdinal() == 0) {
						Idx = 0;
						while (List.getCount() > Idx) {
							// Idx is advanced only when nothing is removed, because removeAt
							// shifts the next item into Idx.
							if (((TElDropboxDataStorageObject) List.getItem(Idx)).isMetadataObject()) {
								// When metadata is not hidden, the object stays in both lists. The
								// freeing loop below relies on this.
								MDList.add(List.getItem(Idx));
								if (FHideMetadataObjects) {
									List.removeAt(Idx);
								} else {
									Idx++;
								}
							} else if ((((FMetadataLocation.fpcOrdinal() - 1) ^ 0x80000000) < -2147483646) && (((TElDropboxDataStorageObject) List.getItem(Idx)).isMetadataDirectory()) && FHideMetadataObjects) {
								List.removeAt(Idx);
							} else {
								Idx++;
							}
						}
					}
					for (I = 0; I <= List.getCount() - 1; I++) {
						Secured = false;
						// The match is a linear scan of MDList for each object, so the cost is the
						// list size times the metadata count.
						MDPath = constructMetadataPath(((TElDropboxDataStorageObject) List.getItem(I)).getPath());
						for (K = 0; K <= MDList.getCount() - 1; K++) {
							if (SBUtils.compareStr(((TElDropboxDataStorageObject) MDList.getItem(K)).getPath(), MDPath) == 0) {
								Secured = true;
								break;
							}
						}
						((TElDropboxDataStorageObject) List.getItem(I)).FSecured = Secured;
					}

					/* free metadata objects */
					while (MDList.getCount() > 0) {
						Obj = (TElDropboxDataStorageObject) MDList.getItem(0);
						MDList.removeAt(0);
						// Objects still in List are handed on to ObjList, so they must not be
						// freed here.
						if (((java.util.ArrayList) List).indexOf(Obj) >= 0) {
							continue;
						}
						Object[] os = new Object[] { Obj };
						SBUtils.freeAndNil(os);
						Obj = (TElDropboxDataStorageObject) os[0];
					}
				}
				for (I = 0; I <= List.getCount() - 1; I++) {
					((TElDropboxDataStorageObject) List.getItem(I)).addToList(ObjList);
				}
			} finally {
				Object[] os = new Object[] { MDList };
				SBUtils.freeAndNil(os);
				MDList = (ArrayList) os[0];
			}
		} finally {
			Object[] os = new Object[] { List };
			SBUtils.freeAndNil(os);
			List = (ArrayList) os[0];
		}
	}

	/**
	 * Unlike buildObjectListFromJSONStream, this expects a bare JSON array at the root. Metadata
	 * objects are freed rather than listed unless IncludeMetadataObjects is set.
	 */
	protected final void processJSONObjectArray(TElStream JSONStream, TElDataStorageObjectList ObjList, boolean IncludeMetadataObjects) {
		int I;
		byte[] JsonBuf = new byte[0];
		TElJsonEntity Root;
		TElJsonArray Arr = null;
		TElDropboxDataStorageObject CurrObj = null;

		JsonBuf = SBStreams.streamReadAll(JSONStream);
		Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);

		/* wipe the raw response buffer */
		byte[][] bufRef = new byte[][] { JsonBuf };
		SBUtils.releaseArray(bufRef);
		JsonBuf = bufRef[0];

		try {
			if (!(Root instanceof TElJsonArray)) {
				throw new EElDropboxDataStorageError(129060, "Invalid JSON response");
			}
			Arr = ((TElJsonArray) Root);
			for (I = 0; I <= Arr.getLength() - 1; I++) {
				{
					if (Arr.getItem(I) instanceof TElJsonObject) {
						CurrObj = new TElDropboxDataStorageObject(this);
						try {
							CurrObj.loadFromJsonObject(((TElJsonObject) Arr.getItem(I)));
							if (IncludeMetadataObjects || !isMetadataObject(CurrObj.getPath())) {
								CurrObj.addToList(ObjList);
							} else {
								Object[] os = new Object[] { CurrObj };
								SBUtils.freeAndNil(os);
								CurrObj = (TElDropboxDataStorageObject) os[0];
							}
						} catch (Exception e) {
							if (SBUtils.defaultExceptionHandler(e)) {
								throw e;
							}
							Object[] os = new Object[] { CurrObj };
							SBUtils.freeAndNil(os);
							CurrObj = (TElDropboxDataStorageObject) os[0];
						}
					}
				}
			}
		} finally {
			Object[] os = new Object[] { Root };
			SBUtils.freeAndNil(os);
			Root = (TElJsonEntity) os[0];
		}
	}

	/**
	 * Results come back through the one-element arrays. Missing "upload_id" or "offset" fields
	 * yield "" and 0.
	 */
	protected final void processChunkedPutResponse(TElStream JSONStream, String[] UploadID, long[] ReportedChunkOffset, Date[] Expires) {
		String S = "";
		byte[] JsonBuf = new byte[0];
		TElJsonEntity Root;

		JsonBuf = (new byte[(int) JSONStream.getLength()]);
		JSONStream.read(JsonBuf, 0, (JsonBuf != null ? JsonBuf.length : 0));

		Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);

		/* wipe the raw response buffer */
		byte[][] bufRef = new byte[][] { JsonBuf };
		SBUtils.releaseArray(bufRef);
		JsonBuf = bufRef[0];

		if (!(Root instanceof TElJsonObject)) {
			Object[] os = new Object[] { Root };
			SBUtils.freeAndNil(os);
			Root = (TElJsonEntity) os[0];
			throw new EElDropboxDataStorageError(129060, "Invalid JSON response");
		}
		UploadID[0] = ((TElJsonObject) Root).getStringValue("upload_id", "");
		ReportedChunkOffset[0] = (long) ((TElJsonObject) Root).getIntegerValue("offset", 0L);
		S = ((TElJsonObject) Root).getStringValue("expires", "");
		// "expires" is parsed as an HTTP date string.
		Expires[0] = TElHTTPUtils.httpTimeToDateTime(S);
	}

	protected final boolean isMetadataObject(String Path) {
		String Prefix = "";
		String Name = "";
		boolean result = false;
		if (!super.FEmbeddedMetadataMode) {
			switch (FMetadataLocation.fpcOrdinal()) {
			case 0:
				/* metadata stored as a file with a dedicated extension */
				result = SBUtils.compareStr(SBStrUtils.sbExtractFileExt(Path), ("." + FMetadataExtension)) == 0;
				break;
			case 1:
				/* metadata stored in a subfolder of the object's folder */
				Prefix = canonicalizeFolderPath(SBStrUtils.sbExtractFilePath(Path));
				if (Prefix != null && Prefix.length() > 0) {
					Prefix = Prefix.substring(0, Prefix.length() - 1);
				}
				Name = SBStrUtils.sbExtractFileName(Prefix);
				result = SBUtils.compareStr(Name, FMetadataDirName) == 0;
				break;
			case 2:
				/* metadata stored under a top-level folder */
				Prefix = ("" + "/" + FMetadataDirName + "/");
				// An index of 1 means the path begins with "/<dir>/", so only the top-level
				// metadata folder matches.
				result = SBStrUtils.stringIndexOf(Path, Prefix) == 1;
				break;
			default:
				throw new EElDropboxDataStorageError("Unsupported metadata location");
			}
		} else {
			result = false;
		}
		return result;
	}

	protected final boolean isMetadataDirectory(String Path) {
		String DirName = "";
		String Prefix = "";
		String Postfix = "";
		String Trailer = "";
		boolean result = false;
		if (!super.FEmbeddedMetadataMode) {
			switch (FMetadataLocation.fpcOrdinal()) {
			case 1:
				DirName = canonicalizeFolderPath(Path);
				Postfix = ("" + "/" + FMetadataDirName + "/");
				// If DirName is shorter than "/<dir>/", Trailer stays empty and there is no match.
				if ((Postfix == null ? 0 : Postfix.length()) > (DirName == null ? 0 : DirName.length())) {
					Trailer = "";
				} else {
					// Takes the last Postfix-length characters, starting at a 1-based index. For
					// example, "/docs/meta/" (11) with "/meta/" (6) starts at 6 and gives
					// "/meta/".
					Trailer = SBStrUtils.stringSubstring(DirName, ((DirName == null ? 0 : DirName.length()) - (Postfix == null ? 0 : Postfix.length())) + 1);
				}
				result = SBUtils.compareStr(Postfix, Trailer) == 0;
				break;
			case 2:
				DirName = canonicalizeFolderPath(Path);
				Prefix = ("" + "/" + FMetadataDirName + "/");
				result = SBStrUtils.stringStartsWith(DirName, Prefix);
				break;
			// File-with-extension mode has no metadata folders, so this returns false instead of
			// throwing as isMetadataObject does.
			default:
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Obj may be null; only the HTTP status is then checked. Locale and Rev are optional and sent
	 * only when non-empty.
	 */
	protected final void getObjectInfo(String Path, String Rev, String Locale, TElDropboxDataStorageObject Obj) {
		byte[] MDBuf = new byte[0];
		int Status;
		TElStringList QueryPars = new TElStringList();
		String URL = "";

		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);

		URL = composeResourceURL("https://api.dropbox.com/1/metadata/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);

		try {
			if (!SBStrUtils.stringIsEmpty(Locale)) {
				String Parameter = "" + "locale=";
				Parameter = Parameter + Locale;
				QueryPars.add(Parameter);
			}
			// Requests only the object's own entry, not the contents of a folder.
			QueryPars.add("list=false");

			if (!SBStrUtils.stringIsEmpty(Rev)) {
				String Parameter = "" + "rev=";
				Parameter = Parameter + Rev;
				QueryPars.add(Parameter);
			}

			prepareHTTPRequest("GET", URL, QueryPars, null, null);

			/* append the query if needed */
			URL = appendQueryPars(URL, QueryPars);
		} finally {
			Object[] os = new Object[] { QueryPars };
			SBUtils.freeAndNil(os);
			QueryPars = (TElStringList) os[0];
		}

		Status = FHTTPClient.get(URL);

		if (Status == 200) {
			if (Obj != null) {
				// The response body is read from FOutputStream, so it is rewound before parsing.
				SBStreams.streamRewind(FOutputStream);
				Obj.loadFromStream(FOutputStream);
				if (!Obj.getDirectory()) {
					byte[][] bufBox = new byte[1][];
					system.fpc_initialize_array_dynarr(bufBox, 0);
					byte[][] bufRef = bufBox;
					bufRef[0] = MDBuf;
					boolean objectMetadata = getObjectMetadata(Path, bufRef);
					MDBuf = bufRef[0];
					// With no stored metadata, the object is marked unsecured with empty metadata.
					if (!objectMetadata) {
						Obj.FSecured = false;
						Obj.FSecMetadata = SBUtils.emptyArray();
					} else {
						Obj.FSecured = true;
						Obj.FSecMetadata = MDBuf;
					}
				}
			}
			// The operation is finished only on status 200; any other status throws with the
			// server's reason phrase.
			dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		} else {
			throw new EElDropboxDataStorageError(129029, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
		}
	}
}
