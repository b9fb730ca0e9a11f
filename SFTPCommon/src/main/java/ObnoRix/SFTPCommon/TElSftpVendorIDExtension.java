/*
 * Builds and parses a vendor-identification extension: vendor name, product name, product version
 * and a 64-bit build number. The constructor fills these fields from a fixed dotted version and
 * calls saveToBuffer, so a new instance already carries encoded data. saveToBuffer and
 * loadFromBuffer use the same layout: three length-prefixed strings encoded with the inherited
 * charset settings, then an 8-byte build number. The setters only change fields, so call
 * saveToBuffer again before the data is sent.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElSftpVendorIDExtension extends TSBSftpExtendedAttribute
{
	String FVendorName;
	String FProductName;
	String FProductVersion;
	long FBuildNumber;
	public TElSftpVendorIDExtension()
	{
		super();
		TSBSftpCommonCreateVars frame = new TSBSftpCommonCreateVars();
		String Ver = "";
		int V1 = 0;
		int V2 = 0;
		int V3 = 0;
		int V4 = 0;
		FVendorName = "Example Vendor";
		FProductName = "ObnoRix";
		Ver = "15.1.301.0";
		// each call consumes the next dot-separated component of the version string
		String[] VerRef = new String[] { Ver };
		// Each call passes VerRef, which shrinks by one component each time. When components run
		// out, the rest come back as 0.
		V1 = readNextIntLex(frame, VerRef);
		V2 = readNextIntLex(frame, VerRef);
		V3 = readNextIntLex(frame, VerRef);
		V4 = readNextIntLex(frame, VerRef);
		Ver = VerRef[0];
		// Only the first two components go into the product version text.
		FProductVersion = SBStrUtils.intToStr(V1) + "." + SBStrUtils.intToStr(V2);
		// pack the four version components into 16-bit fields, V1 highest
		FBuildNumber = (long)V4 | ((long)V3 << 16 | ((long)V1 << 48 | (long)V2 << 32));
		saveToBuffer();
	}
	// Reads the next dot-separated integer from S[0] and removes it from S[0]
	public static final int readNextIntLex(TSBSftpCommonCreateVars frame, String[] S)
	{
		int result = 0;
		String Lex = "";
		int Idx = 0;
		result = 0;
		if((S[0] == null ? 0 : S[0].length()) <= 0)
			return(result);
		Idx = SBStrUtils.stringIndexOf(S[0],(char)46);
		if(Idx < 1)
		{
			Lex = S[0];
			S[0] = "";
		}
		else
		{
			Lex = SBStrUtils.stringSubstring(S[0], 1, Idx - 1);
			S[0] = SBStrUtils.stringSubstring(S[0], (Idx + 1), (S[0] == null ? 0 : S[0].length()));
		}
		result = SBStrUtils.strToIntDef(Lex, 0);
		return(result);
	}
	/**
	 * Each string goes through a one-element array so releaseString can replace the field's value,
	 * and the result is written back.
	 */
	@Override public void Destroy()
	{
		super.Destroy();
		String[] VendorNameRef = new String[] { FVendorName };
		SBUtils.releaseString(VendorNameRef);
		FVendorName = VendorNameRef[0];
		String[] ProductNameRef = new String[] { FProductName };
		SBUtils.releaseString(ProductNameRef);
		FProductName = ProductNameRef[0];
		String[] ProductVersionRef = new String[] { FProductVersion };
		SBUtils.releaseString(ProductVersionRef);
		FProductVersion = ProductVersionRef[0];
	}
	/**
	 * The base part is copied before the type check, so a source of the wrong type is partly
	 * copied and then raises EElSFTPError.
	 */
	@Override public void assign(TSBSftpExtendedAttribute Source)
	{
		super.assign(Source);
		if(!(Source instanceof TElSftpVendorIDExtension))
			throw(new EElSFTPError("Invalid parameter"));
		FVendorName = ((TElSftpVendorIDExtension)Source).FVendorName;
		FProductName = ((TElSftpVendorIDExtension)Source).FProductName;
		FProductVersion = ((TElSftpVendorIDExtension)Source).FProductVersion;
		FBuildNumber = ((TElSftpVendorIDExtension)Source).FBuildNumber;
	}
	@Override public boolean loadFromBuffer()
	{
		boolean result = false;
		int Index = 0;
		int Len = 0;
		int Size = 0;
		result = false;
		if(!SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VENDOR_ID)))
			return(result);
		Index = 0;
		Size = FExtData == null ? 0 : FExtData.length;
		// 20 bytes is the smallest valid size: three empty strings of 4 bytes each (their length
		// prefixes) plus the 8-byte build number.
		if(Size < 20)
			return(result);
		try {
			// Index is passed by value, so the reads do not advance it. Each step reads the length
			// prefix itself and moves past 4 + Len bytes.
			FVendorName = SBSSHCommon.sshDecodeString(SBSSHUtils.readBuffer(FExtData, Index, Size), FUseUTF8, FRemoteEncodingToLocal);
			Len = SBSSHUtils.readLength(FExtData, Index, Size);
			Index = Index + 4 + Len;
			FProductName = SBSSHCommon.sshDecodeString(SBSSHUtils.readBuffer(FExtData, Index, Size), FUseUTF8, FRemoteEncodingToLocal);
			Len = SBSSHUtils.readLength(FExtData, Index, Size);
			Index = Index + 4 + Len;
			FProductVersion = SBSSHCommon.sshDecodeString(SBSSHUtils.readBuffer(FExtData, Index, Size), FUseUTF8, FRemoteEncodingToLocal);
			Len = SBSSHUtils.readLength(FExtData, Index, Size);
			Index = Index + 4 + Len;
			FBuildNumber = SBSSHUtils.readUINT64(FExtData, Index, Size);
			result = true;
		} catch (Exception e) {
			// The handler decides whether to rethrow. If it does not, the result is false, and any
			// fields read before the failure keep their new values.
			if(SBUtils.defaultExceptionHandler(e))
				throw e;
		}
		return(result);
	}
	@Override public void saveToBuffer()
	{
		byte[][] TmpArray = new byte[7][];
		int Index = 0;
		FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VENDOR_ID);
		// Each string is encoded first, then given a length prefix by writeString. Only the
		// prefixed forms and the build number go into FExtData, in the order loadFromBuffer reads
		// them.
		TmpArray[0] = SBSSHCommon.sshEncodeString(FVendorName, FUseUTF8, FRemoteEncodingFromLocal);
		TmpArray[1] = SBSSHUtils.writeString(TmpArray[0], false);
		TmpArray[2] = SBSSHCommon.sshEncodeString(FProductName, FUseUTF8, FRemoteEncodingFromLocal);
		TmpArray[3] = SBSSHUtils.writeString(TmpArray[2], false);
		TmpArray[4] = SBSSHCommon.sshEncodeString(FProductVersion, FUseUTF8, FRemoteEncodingFromLocal);
		TmpArray[5] = SBSSHUtils.writeString(TmpArray[4], false);
		TmpArray[6] = SBUtils.getBytes64(FBuildNumber);
		FExtData = SBUtils.sbConcatMultipleArrays(new byte[][] {TmpArray[1], TmpArray[3], TmpArray[5], TmpArray[6]});
		// All seven temporaries are released, including the unprefixed encodings that were not put
		// into FExtData.
		for(Index = 0; Index <= 6; Index++)
		{
			byte[][] ItemRef = new byte[][] { TmpArray[Index] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[Index] = ItemRef[0];
		}
	}
	public String getVendorName()
	{
		String result = "";
		result = FVendorName;
		return result;
	}
	public void setVendorName(String Value)
	{
		FVendorName = Value;
	}
	public String getProductName()
	{
		String result = "";
		result = FProductName;
		return result;
	}
	public void setProductName(String Value)
	{
		FProductName = Value;
	}
	public String getProductVersion()
	{
		String result = "";
		result = FProductVersion;
		return result;
	}
	public void setProductVersion(String Value)
	{
		FProductVersion = Value;
	}
	public long getBuildNumber()
	{
		long result = 0L;
		result = FBuildNumber;
		return result;
	}
	public void setBuildNumber(long Value)
	{
		FBuildNumber = Value;
	}
	/**
	 * Ignores cls and always builds a plain TElSftpVendorIDExtension through the public
	 * constructor.
	 */
	public static TElSftpVendorIDExtension create__fpcvirtualclassmethod__(Class<? extends TElSftpVendorIDExtension> cls)
	{
		TElSftpVendorIDExtension result = null;
		result = new TElSftpVendorIDExtension();
		return result;
	}
	/**
	 * Looks up the factory method by name on cls through a procedure-variable wrapper, copies it
	 * into p, and returns what the call gives back.
	 */
	public static TElSftpVendorIDExtension create(Class<? extends TElSftpVendorIDExtension> cls)
	{
		CreateVirtualClassMethodPV p = new CreateVirtualClassMethodPV();
		TElSftpVendorIDExtension result = null;
		(new CreateVirtualClassMethodPV(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(p);
		result = p.invoke();
		return result;
	}
	private static class CreateVirtualClassMethodPV extends FpcBaseProcVarType
	{
		public CreateVirtualClassMethodPV(Object tpinstance, String methodName, Class[] params)
		{
			super(tpinstance, methodName, params);
		}
		public CreateVirtualClassMethodPV(TMethod additionalData)
		{
			super(additionalData);
		}
		public CreateVirtualClassMethodPV()
		{
		}
		public final TElSftpVendorIDExtension invoke()
		{
			TElSftpVendorIDExtension	result = null;
			Object[]	_params_ = new Object[]
			{  };
			result = (TElSftpVendorIDExtension)invokeObjectFunc(_params_);
			return result;
		}
	}
}
