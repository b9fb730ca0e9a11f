package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.XML.SBXMLUtils;

import org.freepascal.rtl.TObject;

public class TElAWSS3DataStorage extends TElCustomDataStorage
{
    protected TElHTTPSClient FHTTPClient;
    protected TElStringList FAWSHeaders;
    protected boolean FUseVersion4Signatures;

    /// Reads data from object using ranged reading.
    /**
     * Reads data from object using ranged reading.
     * @param Offset long
     * @param Size long
     * @param Stream TElStream
     * @param Read long[]
     * @param Obj TElCustomDataStorageObject
     * @param Data TObject
     * @param ProgressFunc TSBDataStorageProgressFunc
     */
    @Override
    protected void dsRawReadBlock(long Offset, long Size, TElStream Stream, long[/* var */] Read, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc ProgressFunc) {
        String FmtKey, Prefix, Meta, MetaValue, Header, HeaderValue, Value, BucketName, ContentType, ContentDisposition, ContentEncoding, ETag;
        int Rcode, Pos, I;
        TElStringList Headers, Metadata;
        TElAWSS3ObjectReadParams Params;
        TElStream ProxyStream;
        long CstOff, CstSize;
        FmtKey = "";
		Prefix = "";
		Meta = "";
		MetaValue = "";
		Header = "";
		HeaderValue = "";
		Value = "";
		BucketName = "";
		ContentType = "";
		ContentDisposition = "";
		ContentEncoding = "";
		ETag = "";
		Rcode = 0;
		Headers = null;
		I = 0;
		Pos = 0;
		Params = null;
		CstOff = 0;
		CstSize = 0;
        
        dsStartOperation(TSBDataStorageOperation.dsoRead);
        // Data must be null or a TElAWSS3ObjectReadParams; any other type fails this cast. With
        // null Data the key and bucket come from Obj, which must then be a
        // TElAWSS3DataStorageObject.
        Params = (TElAWSS3ObjectReadParams) Data;
        
        if (Params == null) {
			if (Obj instanceof TElAWSS3DataStorageObject) {
				FmtKey = encodeKey(((TElAWSS3DataStorageObject)Obj).getKey());
				BucketName = ((TElAWSS3DataStorageObject)Obj).getBucketName();
            }
			else {
				throw new EElAWSS3DataStorageError(129030, "Bad parameters");
            }
        } else {
            FmtKey = encodeKey(((TElAWSS3BaseParams)Params).getKey());
            BucketName = ((TElAWSS3BaseParams)Params).getBucketName();
        }
        
        ProxyStream = createProxyStream(Stream, Size, false, ProgressFunc);
        
		try {
			Headers = new TElStringList();
            
			try {
				//setting headers
				if ((Params != null) && (((TElAWSS3BaseParams)Params).getHeaders() != null)) {
					for (I = 0; I <= ((TElAWSS3BaseParams)Params).getHeaders().getCount() - 1; I++) {
						Headers.add(((TElAWSS3BaseParams)Params).getHeaders().getString(I));
                    }
                }
                
				// With both Offset and Size at -1 no Range header is sent and the whole object is
				// fetched. Otherwise Offset -1 means 0, and Size -1 leaves the end open, so Offset
				// 100 with Size -1 gives "bytes=100-". The end is inclusive, so Offset 100 with
				// Size 50 gives "bytes=100-149".
				if (!((Offset == -1L) && (Size == -1L))) {
					Value = "bytes=";
					
                    if (Offset == -1L) {
						Offset = 0;
                    }
                    
					Value += SBStrUtils.intToStr(Offset) + "-";
                    
                    if (Size != -1L) {
						Value += SBStrUtils.intToStr(Offset + Size - 1L);
                    }
                    
					Header = "";
					Header += "Range";
					Header += ":";
					Header += Value;
                    
					Headers.add(Header);
                }
                
				// At most one conditional header is added; any other condition value adds none.
				// The dates go out in the format of SBXMLUtils.dateTimeToXMLString.
				if ((Params != null) && (Params.getCondition().fpcOrdinal() == 1/*IfModified*/)) {
					Value = SBXMLUtils.dateTimeToXMLString(Params.getDateTime());
					Header = "";
					Header += "If-Modified-Since";
					Header += ": ";
					Header += Value;
					Headers.add(Header);
                } else if ((Params != null) && (Params.getCondition().fpcOrdinal() == 2/*IfUnmodified*/)) {
					Value = SBXMLUtils.dateTimeToXMLString(Params.getDateTime());
					Header = "";
					Header += "If-Unmodified-Since";
					Header += ": ";
					Header += Value;
					Headers.add(Header);
                } else if ((Params != null) && (Params.getCondition().fpcOrdinal() == 3/*IfMatch*/)) {
					Header = "";
					Header += "If-Match";
					Header += ": ";
					Header += Params.getETag();
					Headers.add(Header);
                } else if ((Params != null) && (Params.getCondition().fpcOrdinal() == 4/*IfNotMatch*/)) {
					Header = "";
					Header += "If-None-Match";
					Header += ": ";
					Header += Params.getETag();
					Headers.add(Header);
                }
                
				prepareHTTPRequest("GET", BucketName, FmtKey, "", "", "", getEmptyDataV4SigHash(), Headers, 
					FUseVersion4Signatures, ProxyStream);
            } finally {
				//freeandnil
				{
					Object[] __temp0 = new Object[1];
					__temp0[0] = Headers;
					// Headers are released right after prepareHTTPRequest, before the GET is sent,
					// so prepareHTTPRequest must have taken whatever it needs from the list.
					SBUtils.freeAndNil(__temp0);
					Headers = (TElStringList) __temp0[0];
				}
            }
            
			reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, -1L, 0L);
            
			Prefix = getHTTPPrefix();
            
			try {
				Rcode = FHTTPClient.get(composeResourceURL(Prefix, BucketName, FmtKey, ""));
            } finally {
				// This runs even when the GET throws, so the client is finalized on every path.
				finalizeHTTPRequest();
            }
            
			// 200 answers a full read and 206 a ranged one; any other code is raised as a server
			// error. This happens after finalizeHTTPRequest, and the proxy stream is still
			// released.
			if ((Rcode != 200) && (Rcode != 206)) {
				raiseServerError(Rcode);
            }
        } finally {
			{
				Object[] __temp0 = new Object[1];
				__temp0[0] = ProxyStream;
				SBUtils.freeAndNil(__temp0);
				ProxyStream = (TElStream) __temp0[0];
			}
        }
        
		if (FHTTPClient.getContentLength() == 0) {
			// an empty object yields no data, so completion is reported explicitly
			reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, 0L, 0L);
        }
        
		// This default holds only when no Content-Range header is returned.
		Read[0] = Stream.getLength();
        
		Metadata = new TElStringList();
        
		try {
			// Only x-amz-meta- headers are kept, as "name=value" with both parts trimmed; entries
			// without ':' are dropped.
			for (I = 0; I <= FAWSHeaders.getCount() - 1; I++) {
				if (SBStrUtils.stringStartsWith(FAWSHeaders.getString(I), "x-amz-meta-")) {
					// skip the "x-amz-meta-" prefix (1-based index)
					Value = SBStrUtils.stringSubstring(FAWSHeaders.getString(I), 12);
                    
					String[] MetaOut = new String[] { "" };
					String[] MetaValueOut = new String[] { "" };
					boolean Split = SBStrUtils.stringSplitPV(Value, MetaOut, MetaValueOut, ':');
					Meta = MetaOut[0];
					MetaValue = MetaValueOut[0];
					if (Split) {
						Meta = SBStrUtils.stringTrim(Meta);
						MetaValue = SBStrUtils.stringTrim(MetaValue);
						Value = "";
						Value += Meta;
						Value += "=";
						Value += MetaValue;
						Metadata.add(Value);
                    }
                }
            }
            
			// Metadata goes to the params when they carry a list. Otherwise it goes to Obj, which
			// must then be a TElAWSS3DataStorageObject. Existing entries are cleared first.
			if ((Params == null) || (Params.getMetadata() == null)) {
				if (Obj != null) {
					if (((TElAWSS3DataStorageObject)Obj).getMetadata() != null) {
						((TElAWSS3DataStorageObject)Obj).getMetadata().clear();
						((TElAWSS3DataStorageObject)Obj).getMetadata().assign(Metadata);
                    }
                }
            }
            else {
				Params.getMetadata().clear();
				Params.getMetadata().assign(Metadata);
            }
        } finally {
			//freeandnil
			{
				Object[] __temp0 = new Object[1];
				__temp0[0] = Metadata;
				SBUtils.freeAndNil(__temp0);
				Metadata = (TElStringList) __temp0[0];
			}
        }
        
        //reading out values of 'Content-Range', 'Content-Type', 'Content-Disposition', 'Content-Encoding' and 'ETag' headers
        for (I = 0; I <= FHTTPClient.getResponseHeaders().getCount() - 1; I++) {
            // If a header repeats, its last occurrence wins.
            Value = FHTTPClient.getResponseHeaders().getString(I);
            String[] HeaderOut = new String[] { "" };
            String[] HeaderValueOut = new String[] { "" };
            boolean Split = SBStrUtils.stringSplitPV(Value, HeaderOut, HeaderValueOut, ':');
            Header = HeaderOut[0];
            HeaderValue = HeaderValueOut[0];
            if (Split) {
                Header = SBStrUtils.stringTrim(Header);
                HeaderValue = SBStrUtils.stringTrim(HeaderValue);
                
                if (SBUtils.compareStr(Header, "Content-Range") == 0) {
					Pos = SBStrUtils.stringIndexOf(HeaderValue, '-');
					Value = SBStrUtils.stringSubstring(HeaderValue, 1, Pos - 1);
					CstOff = SBStrUtils.strToInt64Def(Value, -1L);
					HeaderValue = SBStrUtils.stringSubstring(HeaderValue, Pos + 1, (HeaderValue == null ? 0 : HeaderValue.length()) - Pos);
					Pos = SBStrUtils.stringIndexOf(HeaderValue, '/');
					Value = SBStrUtils.stringSubstring(HeaderValue, 1, Pos - 1);
					CstSize = SBStrUtils.strToInt64Def(Value, -1L);
					HeaderValue = SBStrUtils.stringSubstring(HeaderValue, Pos + 1, (HeaderValue == null ? 0 : HeaderValue.length()) - Pos);
					// When a Content-Range header is present, it replaces the stream length as the
					// count read. The second number, between '-' and '/', is the last byte
					// position, hence the +1. Text that does not parse becomes -1.
					Read[0] = CstSize - CstOff + 1L;
                } else if (SBUtils.compareStr(Header, "Content-Type") == 0) {
					ContentType = HeaderValue;
                } else if (SBUtils.compareStr(Header, "Content-Disposition") == 0) {
					ContentDisposition = HeaderValue;
                } else if (SBUtils.compareStr(Header, "Content-Encoding") == 0) {
					ContentEncoding = HeaderValue;
                } else if (SBUtils.compareStr(Header, "ETag") == 0) {
					ETag = HeaderValue;
                }
            }
        }
        // Without params the values are written straight into the object's fields; a null Obj
        // receives nothing.
        if (Params == null) {
            if (Obj != null) {
                ((TElAWSS3DataStorageObject)Obj).FContentType = ContentType;
                ((TElAWSS3DataStorageObject)Obj).FContentDisposition = ContentDisposition;
                ((TElAWSS3DataStorageObject)Obj).FContentEncoding = ContentEncoding;
                ((TElAWSS3DataStorageObject)Obj).FETag = ETag;
            }
        }
        else {
			Params.setObjContentType(ContentType);
			Params.setObjContentDisposition(ContentDisposition);
			Params.setObjContentEncoding(ContentEncoding);
			Params.setObjETag(ETag);
        }
        
        dsFinishOperation(TSBDataStorageOperation.dsoRead);
    }

    
    /// Reads the object from the server.
    /**
     * Reads the object from server.
     * @param Stream TElStream
     * @param Obj TElCustomDataStorageObject
     * @param Data TObject
     * @param ProgressFunc TSBDataStorageProgressFunc
     */
    @Override
    protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc ProgressFunc) {
        long Read = 0;
        // Passing -1 for both offset and size reads the whole object with no Range header. The
        // count read is discarded.
        dsRawReadBlock(-1L, -1L, Stream, new long[]{ Read }, Obj, Data, ProgressFunc);
        return;
    }


}
