package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.system;

/**
 * Storage for AWS S3 objects. Writes take a bucket and key (or an object holding both) and go
 * through the inherited dsWriteObject; reads go through dsReadObject or dsReadBlock. Request
 * settings and the returned object properties travel in a params object.
 */
public class TElAWSS3DataStorage extends TElCustomDataStorage
{
	protected String FSecMetadataID;
	/**
	 * Reloads Obj's properties from the stored object's info and rebuilds its Metadata list. The
	 * method can set FSecured to true but never back to false, so a flag set earlier stays set.
	 */
	public final void refreshObject(TElAWSS3DataStorageObject Obj, TElStringList Headers)
	{
		String ContentType = "";
		String ContentDisp = "";
		String ContentEnc = "";
		String ETag = "";
		byte[] SecMetadata = new byte[0];
		java.util.Date LastModified = null;
		long Size = 0;
		Size = 0;
		LastModified = null;
		ContentType = "";
		ContentDisp = "";
		ContentEnc = "";
		ETag = "";
		SecMetadata = SBUtils.emptyArray();
		TElStringList Metadata = new TElStringList();
		try
		{
			// Each one-element array is an in/out slot for getObjectInfo; the values are copied
			// back into the locals right after the call.
			String[] ref0 = new String[1];
			system.fpc_initialize_array_unicodestring(ref0,0);
			String[] ref1 = ref0;
			ref1[0] = ContentType;
			String[] ref2 = new String[1];
			system.fpc_initialize_array_unicodestring(ref2,0);
			String[] ref3 = ref2;
			ref3[0] = ContentDisp;
			String[] ref4 = new String[1];
			system.fpc_initialize_array_unicodestring(ref4,0);
			String[] ref5 = ref4;
			ref5[0] = ContentEnc;
			String[] ref6 = new String[1];
			system.fpc_initialize_array_unicodestring(ref6,0);
			String[] ref7 = ref6;
			ref7[0] = ETag;
			java.util.Date[] ref8 = new java.util.Date[1];
			ref8[0] = LastModified;
			long[] ref9 = new long[1];
			ref9[0] = Size;
			byte[][] ref10 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref10,0);
			byte[][] ref11 = ref10;
			ref11[0] = SecMetadata;
			getObjectInfo(Obj.getBucketName(), Obj.getKey(), Headers, Metadata, ref1, ref3, ref5, ref7, ref8, ref9, ref11);
			ContentType = ref1[0];
			ContentDisp = ref3[0];
			ContentEnc = ref5[0];
			ETag = ref7[0];
			LastModified = ref8[0];
			Size = ref9[0];
			SecMetadata = ref11[0];
			// Obj's fields are changed only after getObjectInfo returns. If that call throws, Obj
			// keeps its old values.
			Obj.FContentType = ContentType;
			Obj.FContentDisposition = ContentDisp;
			Obj.FContentEncoding = ContentEnc;
			Obj.FETag = ETag;
			Obj.FLastModified = LastModified;
			Obj.FMetadata.assign(Metadata);
			Obj.FSize = Size;
			Obj.FPlainSecMetadata = SBUtils.cloneArray(SecMetadata);
			// A non-empty security metadata block marks the object as secured. A null block counts
			// as length 0 and leaves the flag alone.
			if ((SecMetadata != null ? SecMetadata.length : 0) > 0)
			{
				((TElCustomDataStorageObject)Obj).FSecured = true;
			}
			// the object is also secured if any metadata entry carries the security prefix
			int i = 0;
			int stop = Metadata.getCount() - 1;
			if (stop >= 0)
			{
				do
				{
					if (SBStrUtils.stringStartsWith(Metadata.getString(i), FSecMetadataID))
					{
						((TElCustomDataStorageObject)Obj).FSecured = true;
						break;
					}
					i++;
				}
				while (i <= stop);
			}
		}
		finally
		{
			// The temporary Metadata list is freed even when getObjectInfo throws; Obj.FMetadata
			// has already taken its contents through assign.
			Object[] ref14 = new Object[1];
			ref14[0] = Metadata;
			SBUtils.freeAndNil(ref14);
			Metadata = (TElStringList)ref14[0];
		}
	}

	public final void writeObject(String BucketName, String Key, TElStream Data, TElCustomDataStorageSecurityHandler Handler)
	{
		// Shortest form: no content type, disposition, metadata or headers.
		writeObject(BucketName, Key, Data, "", "", null, null, Handler);
	}

	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, TElStringList Metadata, 
		TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		// Passes "" as the storage class.
		writeObject(BucketName, Key, Data, ContentType, ContentDisposition, "", "", Metadata, Headers, Handler);
	}

	/**
	 * Passes "" as the content encoding. The ETag returned by the write is read back into a local
	 * and then discarded.
	 */
	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, String StorageClass, 
		TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref0 = new String[1];
		system.fpc_initialize_array_unicodestring(ref0,0);
		String[] ref1 = ref0;
		ref1[0] = NewETag;
		writeObject(BucketName, Key, Data, ContentType, ContentDisposition, "", StorageClass, Metadata, Headers, Handler, ref1);
		NewETag = ref1[0];
	}

	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, 
		String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref2 = new String[1];
		system.fpc_initialize_array_unicodestring(ref2,0);
		String[] ref3 = ref2;
		ref3[0] = NewETag;
		writeObject(BucketName, Key, Data, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers, Handler, ref3);
		NewETag = ref3[0];
	}

	/**
	 * Central write by bucket and key; the other bucket/key overloads funnel into this one. On
	 * success NewETag[0] holds the ETag reported through the write params.
	 */
	public final void writeObject(String BucketName, String Key, TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, 
		String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler, 
		String[] NewETag)
	{
		String ArgKey = "";
		TElAWSS3ObjectWriteParams P = null;
		// The key is validated before charAt(0) reads its first character.
		validateKeyName(Key);
		// The key is sent with a leading '/'. For example, "docs/a.txt" becomes "/docs/a.txt",
		// while "/docs/a.txt" is passed as is.
		if (Key.charAt(0) == (char)47)
		{
			ArgKey = Key;
		}
		else
		{
			String[] ref4 = new String[1];
			system.fpc_initialize_array_unicodestring(ref4,0);
			String[] ref5 = ref4;
			ref5[0] = ArgKey;
			system.fpc_unicodestr_concat(ref5,"/",Key);
			ArgKey = ref5[0];
		}
		P = new TElAWSS3ObjectWriteParams(BucketName, ArgKey, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers);
		try
		{
			((TElCustomDataStorage)this).dsWriteObject(Data, 0, null, P, Handler);
			NewETag[0] = P.getNewETag();
		}
		finally
		{
			// The params object is freed whether or not the write succeeds. NewETag is set only on
			// success.
			Object[] ref6 = new Object[1];
			ref6[0] = P;
			SBUtils.freeAndNil(ref6);
			P = (TElAWSS3ObjectWriteParams)ref6[0];
		}
	}

	public final void writeObject(TElAWSS3DataStorageObject Obj, TElStream Data, String ContentType, String ContentDisposition, TElStringList Metadata, 
		TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref8 = new String[1];
		system.fpc_initialize_array_unicodestring(ref8,0);
		String[] ref9 = ref8;
		ref9[0] = NewETag;
		writeObject(Obj.getBucketName(), Obj.getKey(), Data, ContentType, ContentDisposition, "", "", Metadata, Headers, Handler, ref9);
		NewETag = ref9[0];
		// The object's cached ETag is replaced with the one returned by this write.
		Obj.FETag = NewETag;
	}

	public final void writeObject(TElAWSS3DataStorageObject Obj, TElStream Data, String ContentType, String ContentDisposition, String StorageClass, 
		TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String NewETag = "";
		NewETag = "";
		String[] ref10 = new String[1];
		system.fpc_initialize_array_unicodestring(ref10,0);
		String[] ref11 = ref10;
		ref11[0] = NewETag;
		writeObject(Obj.getBucketName(), Obj.getKey(), Data, ContentType, ContentDisposition, "", StorageClass, Metadata, Headers, Handler, 
			ref11);
		NewETag = ref11[0];
		Obj.FETag = NewETag;
	}

	/**
	 * Repeats the key handling of the bucket/key form. It stores the new ETag straight into Obj,
	 * and only when dsWriteObject returns without throwing.
	 */
	public final void writeObject(TElAWSS3DataStorageObject Obj, TElStream Data, String ContentType, String ContentDisposition, String ContentEncoding, 
		String StorageClass, TElStringList Metadata, TElStringList Headers, TElCustomDataStorageSecurityHandler Handler)
	{
		String Key = "";
		String ArgKey = "";
		TElAWSS3ObjectWriteParams P = null;
		Key = Obj.getKey();
		validateKeyName(Key);
		if (Key.charAt(0) == (char)47)
		{
			ArgKey = Key;
		}
		else
		{
			String[] ref12 = new String[1];
			system.fpc_initialize_array_unicodestring(ref12,0);
			String[] ref13 = ref12;
			ref13[0] = ArgKey;
			system.fpc_unicodestr_concat(ref13,"/",Key);
			ArgKey = ref13[0];
		}
		P = new TElAWSS3ObjectWriteParams(Obj.getBucketName(), ArgKey, ContentType, ContentDisposition, ContentEncoding, StorageClass, Metadata, Headers);
		try
		{
			((TElCustomDataStorage)this).dsWriteObject(Data, 0, null, P, Handler);
			Obj.FETag = P.getNewETag();
		}
		finally
		{
			Object[] ref14 = new Object[1];
			ref14[0] = P;
			SBUtils.freeAndNil(ref14);
			P = (TElAWSS3ObjectWriteParams)ref14[0];
		}
	}

	public final void readObject(String BucketName, String Key, TElStream Strm)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		// Defaults: condition awsrNone, the current time, an empty ETag, and no metadata or
		// headers. The output strings are created here and then dropped.
		readObject(BucketName, Key, Strm, TSBAWSS3ReadObjectCondition.awsrNone, new java.util.Date(), "", null, null, _ContentType, _ContentDisp, 
			_ETag);
	}

	public final void readObject(String BucketName, String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readObject(BucketName, Key, Strm, Condition, DateTime, ETag, null, null, _ContentType, _ContentDisp, 
			_ETag);
	}

	public final void readObject(TElAWSS3DataStorageObject Obj, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readObject(Obj, Strm, Condition, DateTime, ETag, null, null, _ContentType, _ContentDisp, 
			_ETag);
	}

	public final void readObject(String BucketName, String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readObject(BucketName, Key, Strm, Condition, DateTime, ETag, Metadata, Headers, ContentType, ContentDisp, 
			_ContentEncoding, ETag_);
	}

	/**
	 * Read by bucket and key. No storage object owns a security handler here, so any handler that
	 * dsReadObject hands back is freed once the read completes.
	 */
	public final void readObject(String BucketName, String Key, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ContentEncoding, 
		TSBString ETag_)
	{
		TElAWSS3ObjectReadParams P = null;
		TElCustomDataStorageSecurityHandler Handler = null;
		P = new TElAWSS3ObjectReadParams(BucketName, Key, Condition, DateTime, ETag, Headers, Metadata);
		try
		{
			Handler = null;
			TElCustomDataStorageSecurityHandler[] ref2 = new TElCustomDataStorageSecurityHandler[1];
			ref2[0] = Handler;
			((TElCustomDataStorage)this).dsReadObject(Strm, null, P, ref2);
			Handler = ref2[0];
			if (Handler != null)
			{
				Object[] ref3 = new Object[1];
				ref3[0] = Handler;
				SBUtils.freeAndNil(ref3);
				Handler = (TElCustomDataStorageSecurityHandler)ref3[0];
			}
			// The caller's output strings are filled from the params only after a successful read.
			TSBString Applying_expr = TSBString.assign(P.getObjContentType());
			Applying_expr.fpcDeepCopy(ContentType);
			TSBString Applying_expr2 = TSBString.assign(P.getObjContentDisposition());
			Applying_expr2.fpcDeepCopy(ContentDisp);
			TSBString Applying_expr3 = TSBString.assign(P.getObjContentEncoding());
			Applying_expr3.fpcDeepCopy(ContentEncoding);
			TSBString Applying_expr4 = TSBString.assign(P.getObjETag());
			Applying_expr4.fpcDeepCopy(ETag_);
		}
		finally
		{
			Object[] ref4 = new Object[1];
			ref4[0] = P;
			SBUtils.freeAndNil(ref4);
			P = (TElAWSS3ObjectReadParams)ref4[0];
		}
	}

	public final void readObject(TElAWSS3DataStorageObject Obj, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readObject(Obj, Strm, Condition, DateTime, ETag, Metadata, Headers, ContentType, ContentDisp, 
			_ContentEncoding, ETag_);
	}

	/**
	 * Read through a storage object. The object's own handler, if any, is passed in so the read
	 * can use it.
	 */
	public final void readObject(TElAWSS3DataStorageObject Obj, TElStream Strm, TSBAWSS3ReadObjectCondition Condition, java.util.Date DateTime, String ETag, 
		TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, TSBString ContentEncoding, 
		TSBString ETag_)
	{
		TElAWSS3ObjectReadParams P = null;
		TElCustomDataStorageSecurityHandler Handler = null;
		if (((TElCustomDataStorageObject)Obj).FHandler == null)
		{
			Handler = null;
		}
		else
		{
			Handler = ((TElCustomDataStorageObject)Obj).FHandler;
		}
		P = new TElAWSS3ObjectReadParams(Obj.getBucketName(), Obj.getKey(), Condition, DateTime, ETag, Headers, Metadata);
		try
		{
			TElCustomDataStorageSecurityHandler[] ref0 = new TElCustomDataStorageSecurityHandler[1];
			ref0[0] = Handler;
			((TElCustomDataStorage)this).dsReadObject(Strm, Obj, P, ref0);
			Handler = ref0[0];
			// Swaps in a different handler returned by the read. The object's previous handler is
			// freed first, and Obj keeps the new one. If the same handler comes back, nothing is
			// freed.
			if (Handler != null && Handler != ((TElCustomDataStorageObject)Obj).FHandler)
			{
				if (((TElCustomDataStorageObject)Obj).FHandler != null)
				{
					Object[] ref1 = new Object[1];
					ref1[0] = ((TElCustomDataStorageObject)Obj).FHandler;
					SBUtils.freeAndNil(ref1);
					((TElCustomDataStorageObject)Obj).FHandler = (TElCustomDataStorageSecurityHandler)ref1[0];
				}
				((TElCustomDataStorageObject)Obj).FHandler = Handler;
			}
			TSBString Applying_expr = TSBString.assign(P.getObjContentType());
			Applying_expr.fpcDeepCopy(ContentType);
			TSBString Applying_expr2 = TSBString.assign(P.getObjContentDisposition());
			Applying_expr2.fpcDeepCopy(ContentDisp);
			TSBString Applying_expr3 = TSBString.assign(P.getObjContentEncoding());
			Applying_expr3.fpcDeepCopy(ContentEncoding);
			TSBString Applying_expr4 = TSBString.assign(P.getObjETag());
			Applying_expr4.fpcDeepCopy(ETag_);
		}
		finally
		{
			Object[] ref2 = new Object[1];
			ref2[0] = P;
			SBUtils.freeAndNil(ref2);
			P = (TElAWSS3ObjectReadParams)ref2[0];
		}
	}

	/**
	 * Reads a block of the object starting at Offset. Read receives the value reported by
	 * dsReadBlock.
	 */
	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		// Uses the same defaults as the plain readObject: awsrNone, the current time, an empty
		// ETag, and no metadata or headers.
		readBlock(BucketName, Key, Strm, Offset, Size, Read, TSBAWSS3ReadObjectCondition.awsrNone, new java.util.Date(), "", null, 
			null, _ContentType, _ContentDisp, _ETag);
	}

	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readBlock(BucketName, Key, Strm, Offset, Size, Read, Condition, DateTime, ETag, null, 
			null, _ContentType, _ContentDisp, _ETag);
	}

	public final void readBlock(TElAWSS3DataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag)
	{
		TSBString _ContentType = new TSBString(), _ContentDisp = new TSBString(), _ETag = new TSBString();
		readBlock(Obj, Strm, Offset, Size, Read, Condition, DateTime, ETag, null, null, 
			_ContentType, _ContentDisp, _ETag);
	}

	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag, TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, 
		TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readBlock(BucketName, Key, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, Headers, 
			ContentType, ContentDisp, _ContentEncoding, ETag_);
	}

	public final void readBlock(String BucketName, String Key, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag, TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, 
		TSBString ContentEncoding, TSBString ETag_)
	{
		TElAWSS3ObjectReadParams P = null;
		TElCustomDataStorageSecurityHandler Handler = null;
		P = new TElAWSS3ObjectReadParams(BucketName, Key, Condition, DateTime, ETag, Headers, Metadata);
		try
		{
			Handler = null;
			long[] ref1 = new long[1];
			// Read's current value is passed in and overwritten with what dsReadBlock sets.
			ref1[0] = Read.value;
			TElCustomDataStorageSecurityHandler[] ref2 = new TElCustomDataStorageSecurityHandler[1];
			ref2[0] = Handler;
			((TElCustomDataStorage)this).dsReadBlock(Offset, Size, Strm, ref1, null, P, ref2);
			Read.value = ref1[0];
			Handler = ref2[0];
			// As with readObject by name, a handler returned for a bucket/key read has no owner
			// and is freed here.
			if (Handler != null)
			{
				Object[] ref3 = new Object[1];
				ref3[0] = Handler;
				SBUtils.freeAndNil(ref3);
				Handler = (TElCustomDataStorageSecurityHandler)ref3[0];
			}
			TSBString Applyinga_expr = TSBString.assign(P.getObjContentType());
			Applyinga_expr.fpcDeepCopy(ContentType);
			TSBString Applyinga_expr2 = TSBString.assign(P.getObjContentDisposition());
			Applyinga_expr2.fpcDeepCopy(ContentDisp);
			TSBString Applyinga_expr3 = TSBString.assign(P.getObjContentEncoding());
			Applyinga_expr3.fpcDeepCopy(ContentEncoding);
			TSBString Applyinga_expr4 = TSBString.assign(P.getObjETag());
			Applyinga_expr4.fpcDeepCopy(ETag_);
		}
		finally
		{
			// The params object is freed on every path, including when dsReadBlock throws. In that
			// case the output strings keep their previous contents.
			Object[] ref4 = new Object[1];
			ref4[0] = P;
			SBUtils.freeAndNil(ref4);
			P = (TElAWSS3ObjectReadParams)ref4[0];
		}
	}

	public final void readBlock(TElAWSS3DataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read, TSBAWSS3ReadObjectCondition Condition, 
		java.util.Date DateTime, String ETag, TElStringList Metadata, TElStringList Headers, TSBString ContentType, TSBString ContentDisp, 
		TSBString ETag_)
	{
		TSBString _ContentEncoding = new TSBString();
		readBlock(Obj, Strm, Offset, Size, Read, Condition, DateTime, ETag, Metadata, Headers, 
			ContentType, ContentDisp, _ContentEncoding, ETag_);
	}

}
