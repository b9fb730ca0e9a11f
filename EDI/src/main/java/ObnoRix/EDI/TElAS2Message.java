/*
 * Adds the AS2 layer to the generic AS message by holding a sender name, a recipient name and a
 * protocol version. When the message scope bit is set, assembleHeader writes them as AS2-From,
 * AS2-To and AS2-Version fields. disassembleHeader reads them back and reports bad or missing
 * values through processError, while validateSettings throws before output if either name is empty
 * or invalid. The create* factories supply AS2-specific compression, encryption, receipt and
 * signature objects, and the typed getters cast the base fields back to those types. Most other
 * members forward to the base class, and the event getters return a separate holder filled from
 * the base handler.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElAS2Message extends TElASMessage 
{

	/**
	 * Sender name, kept unquoted: quoteAS2Name is applied on output and dequoteAS2Name on input.
	 * It is empty after construction and is reset to empty at the start of each header parse.
	 */
	protected String FFrom;

	protected String FTo;

	/**
	 * Defaults to as2Ver10. On output it is written only when there are no features and
	 * compression is off; otherwise a fixed version string replaces it.
	 */
	protected TSBAS2Version FVersion;

	/**
	 * The version written is chosen in this order. With two features, "1.2" is written whatever
	 * FVersion holds. With no features and compression on, "1.1" is written. With no features and
	 * compression off, FVersion is converted to a string.
	 */
	protected void assembleHeader(TElMessageHeader Header, short scope) 
	{
		// scope is treated as an unsigned 16-bit bit set, and hsMessage selects whether the AS2
		// identity fields belong in this header.
		int scopes = (scope & 0xffff);

		if (((((SBASCommon.hsMessage & 0xffff) & 0xffff) & scopes) & 0xffff) 
				!= 0) 
		{
			Header.addField("AS2-From", SBAS2.quoteAS2Name(FFrom), false);
			Header.addField("AS2-To", SBAS2.quoteAS2Name(FTo), false);

			if (super.FFeatures.getCount() == 0) 
			{
				if (!(getCompression().getEnabled()))
				{
					Header.addField("AS2-Version", SBAS2.as2VersionToStr(FVersion), false);
				}
				else
				{
					Header.addField("AS2-Version", "1.1", false);
				}
			} 
			else 
			{
				Header.addField("AS2-Version", "1.2", false);
			}
		}

		// The base call comes after the AS2 fields, so those fields are added before whatever the
		// base class adds for the same scopes.
		super.assembleHeader(Header, (short) scopes);
	}

	/**
	 * The typed getters below cast base fields to TElAS2Compression, TElAS2Encryption,
	 * TElAS2ReceiptRequest and TElAS2Signature. Any object stored in those fields must therefore
	 * be of the type built by these factories, or the casts throw ClassCastException.
	 */
	protected TElASCompression createCompression()
	{
		TElASCompression result = null;

		result = new TElAS2Compression(this);

		return result;
	}

	protected TElASEncryption createEncryption()
	{
		TElASEncryption result = null;

		result = new TElAS2Encryption(this);

		return result;
	}

	protected TElASReceipt createReceipt()
	{
		TElASReceipt result = null;

		result = new TElAS2Receipt();

		return result;
	}

	protected TElASReceiptRequest createReceiptRequest()
	{
		TElASReceiptRequest result = null;

		result = new TElAS2ReceiptRequest();

		return result;
	}

	protected TElASSignature createSignature()
	{
		TElASSignature result = null;

		result = new TElAS2Signature(this);

		return result;
	}

	/**
	 * Ignores Data and always answers dteBinary; the dteAuto initial value is never returned.
	 */
	protected TSBASDataTransferEncoding detectDataEncoding(TElStream Data)
	{
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteAuto;

		result = TSBASDataTransferEncoding.dteBinary;

		return result;
	}

	/**
	 * The base class parses first, working on a one-element copy of the scopes. Any change it
	 * makes is written back into scopes_ref, and that updated value then decides whether the AS2
	 * fields are read. Problems are reported through processError instead of being thrown. A
	 * missing or unparsable version is only a warning, while invalid names are reported as errors.
	 */
	protected void disassembleHeader(TElMessageHeader Header, short[] scopes_ref)
	{
		TElMessageHeaderField Field;

		short[] localScopes = new short[1];
		localScopes[0] = (short) (scopes_ref[0] & 0xffff);

		super.disassembleHeader(Header, localScopes);

		((short[]) scopes_ref)[0] = (short) (localScopes[0] & 0xffff);

		int scopes = (scopes_ref[0] & 0xffff);

		if (((((SBASCommon.hsMessage & 0xffff) & 0xffff) & scopes) & 0xffff) 
				!= 0) 
		{
			// Clearing both names first means a header without AS2-From or AS2-To is validated as
			// an empty name, rather than keeping a value from an earlier parse.
			FFrom = SBStrUtils.EmptyString;
			FTo = SBStrUtils.EmptyString;

			Field = Header.getField("AS2-From", 0);

			if (Field != null)
			{
				FFrom = SBAS2.dequoteAS2Name(Field.getValue());
			}

			if (!(SBAS2.validAS2Name(FFrom)))
			{
				processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR, SBStrUtils.format("AS2From: '%s' is not a valid AS2 name", new Object []{ FFrom }), false);
				}

			Field = Header.getField("AS2-To", 0);

			if (Field != null)
			{
				FTo = SBAS2.dequoteAS2Name(Field.getValue());
			}

			if (!(SBAS2.validAS2Name(FTo)))
			{
				processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT, SBStrUtils.format("AS2To: '%s' is not a valid AS2 name", new Object []{ FTo }), false);
				}

			// The version is reset before lookup, so a header without AS2-Version leaves it at
			// as2Ver10 after the warning.
			FVersion = TSBAS2Version.as2Ver10;
			Field = Header.getField("AS2-Version", 0);

			if (Field == null)
			{
				processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_VERSION, "No protocol version specified", false);
			}
			else 
			{
				String value = Field.getValue();
				// versionsOut is seeded with as2Ver10 and FVersion takes whatever
				// tryStrToAS2Version leaves there, even when the parse fails.
				TSBAS2Version[] versionsOut = new TSBAS2Version[] {TSBAS2Version.as2Ver10};
				boolean tryStrToAS2Version = SBAS2.tryStrToAS2Version(value, versionsOut);
				FVersion = versionsOut[0];
				if (!(tryStrToAS2Version)) {
					processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_VERSION, SBStrUtils.format("AS2Version: '%s' is invalid or not supported AS2 protocol version", new Object []{ Field.getValue() }), false);
					}

			}

		}

	}

	/**
	 * The base checks run first. The sender is then fully checked before the recipient, so when
	 * both are bad the originator error is thrown. Example: From "A" (valid) with To "" throws
	 * "AS2To field cannot be empty". Error codes and message arguments are passed in two different
	 * orders here, depending on which exception constructor is used.
	 */
	protected void validateSettings(TElStream Data)
	{
		super.validateSettings(Data);

		if (!(SBStrUtils.stringIsEmpty(FFrom))) 
		{
			if (!(SBAS2.validAS2Name(FFrom)))
			{
			throw new EElAS2MessageError(SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR, "AS2From: '%s' is not a valid AS2 name", FFrom);	
			}

			if (!(SBStrUtils.stringIsEmpty(FTo))) 
			{
			 	if (!(SBAS2.validAS2Name(FTo)))
			 	{
			 	throw new EElAS2MessageError(SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT, "AS2To: '%s' is not a valid AS2 name", FTo);	
			 	}

			}
			else
			{
				throw new EElAS2MessageError("AS2To field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT);
			}

		}
		else
		{
			throw new EElAS2MessageError("AS2From field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR);
		}

	}

	/**
	 * Each typed getter casts the matching base field without a check, so it depends on the
	 * factory methods having built that field.
	 */
	public final TElAS2Compression getCompression()
	{
		TElAS2Compression result = null;

		result = (TElAS2Compression) super.FCompression;

		return result;
	}

	public final TElAS2Encryption getEncryption()
	{
		TElAS2Encryption result = null;

		result = (TElAS2Encryption) super.FEncryption;

		return result;
	}

	public final TElAS2ReceiptRequest getReceiptRequest()
	{
		TElAS2ReceiptRequest result = null;

		result = (TElAS2ReceiptRequest) super.FReceiptRequest;

		return result;
	}

	public final TElAS2Signature getSignature()
	{
		TElAS2Signature result = null;

		result = (TElAS2Signature) super.FSignature;

		return result;
	}

	/**
	 * The setters copy Value into the object the message already holds through assign, and never
	 * replace the field's reference. Value itself is not stored.
	 */
	public final void setCompression(TElAS2Compression Value)
	{
		super.FCompression.assign(Value);
	}

	public final void setEncryption(TElAS2Encryption Value)
	{
		super.FEncryption.assign(Value);
	}

	public final void setReceiptRequest(TElAS2ReceiptRequest Value)
	{
		super.FReceiptRequest.assign(Value);
	}

	public final void setSignature(TElAS2Signature Value)
	{
		super.FSignature.assign(Value);
	}

	/**
	 * Starts with empty names and version 1.0; validateSettings rejects these empty names until
	 * the caller sets them.
	 */
	public TElAS2Message() 
	{
		super();
		FFrom = SBStrUtils.EmptyString;
		FTo = SBStrUtils.EmptyString;
		FVersion = TSBAS2Version.as2Ver10;
	}

	/**
	 * The base state is always copied. The AS2 names and version are copied only when Source is a
	 * TElAS2Message; for any other TElASMessage they keep their current values.
	 */
	public void assign(TElASMessage Source)
	{
		super.assign(Source);

		if (Source instanceof TElAS2Message) 
		{
			FFrom = ((TElAS2Message) Source).FFrom;
			FTo = ((TElAS2Message) Source).FTo;
			FVersion = ((TElAS2Message) Source).FVersion;
		}

	}

	/**
	 * This and the following plain property overrides only return or pass through the base class
	 * value and add no behaviour.
	 */
	public boolean getCancelled() 
	{
		boolean result = false;

		result = super.getCancelled();

		return result;
	}

	public byte[] getContentDigest()
	{
		byte[] result = new byte[0];

		result = super.getContentDigest();

		return result;
	}

	public TSBASSignatureDigestAlgorithm getContentDigestAlgorithm()
	{
		TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm
				.sdaSHA1;

		result = super.getContentDigestAlgorithm();

		return result;
	}

	public TElASMessageErrorList getErrors()
	{
		TElASMessageErrorList result = null;

		result = super.getErrors();

		return result;
	}

	public TElStringList getFeatures()
	{
		TElStringList result = null;

		result = super.getFeatures();

		return result;
	}

	public String getAS2From()
	{
		String result = "";

		result = FFrom;

		return result;
	}

	/**
	 * Stores the name as given with no check. Validation happens only in validateSettings, and
	 * quoting only when the header is assembled.
	 */
	public void setAS2From(String value) 
	{
		FFrom = value;
	}

	public String getAS2To()
	{
		String result = "";

		result = FTo;

		return result;
	}

	public void setAS2To(String value) 
	{
		FTo = value;
	}

	public String getCharset()
	{
		String result = "";

		result = super.getCharset();

		return result;
	}

	public void setCharset(String Value)
	{
		super.setCharset(Value);
	}

	public TSBASCharsetMode getCharsetMode()
	{
		TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;

		result = super.getCharsetMode();

		return result;
	}

	public void setCharsetMode(TSBASCharsetMode Value)
	{
		super.setCharsetMode(Value);
	}

	public String getContentType()
	{
		String result = "";

		result = super.getContentType();

		return result;
	}

	public void setContentType(String value)
	{
		super.setContentType(value);
	}

	public TSBASDataTransferEncoding getDataEncoding()
	{
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding
				.dteAuto;

		result = super.getDataEncoding();

		return result;
	}

	public void setDataEncoding(TSBASDataTransferEncoding Value)
	{
		super.setDataEncoding(Value);
	}

	public Date getDate()
	{
		Date result = null;

		result = super.getDate();

		return result;
	}

	public void setDate(Date value)
	{
		super.setDate(value);
	}

	public Date getFileCreated()
	{
		Date result = null;

		result = super.getFileCreated();

		return result;
	}

	public void setFileCreated(Date value)
	{
		super.setFileCreated(value);
	}

	public Date getFileModified()
	{
		Date result = null;

		result = super.getFileModified();

		return result;
	}

	public void setFileModified(Date value)
	{
		super.setFileModified(value);
	}

	public String getFileName()
	{
		String result = "";

		result = super.getFileName();

		return result;
	}

	public void setFileName(String value)
	{
		super.setFileName(value);
	}

	public TSBASHeaderTransferEncoding getHeaderEncoding()
	{
		TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding
				.hteAuto;

		result = super.getHeaderEncoding();

		return result;
	}

	public void setHeaderEncoding(TSBASHeaderTransferEncoding Value)
	{
		super.setHeaderEncoding(Value);
	}

	public boolean getIgnoreFileWarnings()
	{
		boolean result = false;

		result = super.getIgnoreFileWarnings();

		return result;
	}

	public void setIgnoreFileWarnings(boolean value)
	{
		super.setIgnoreFileWarnings(value);
	}

	public String getMessageID()
	{
		String result = "";

		result = super.getMessageID();

		return result;
	}

	public void setMessageID(String value)
	{
		super.setMessageID(value);
	}

	public String getSubject()
	{
		String result = "";

		result = super.getSubject();

		return result;
	}

	public void setSubject(String value)
	{
		super.setSubject(value);
	}

	public boolean getUseFolding()
	{
		boolean result = false;

		result = super.getUseFolding();

		return result;
	}

	public void setUseFolding(boolean value)
	{
		super.setUseFolding(value);
	}

	/**
	 * After parsing, this reflects the received AS2-Version header or as2Ver10. On output,
	 * features or compression can make the written version differ from this value.
	 */
	public TSBAS2Version getVersion() 
	{
		TSBAS2Version result = TSBAS2Version.as2Ver10;

		result = FVersion;

		return result;
	}

	public void setVersion(TSBAS2Version value) 
	{
		FVersion = value;
	}

	/**
	 * Each event getter builds a new holder and fills it from the base handler through
	 * fpcDeepCopy, so the returned object is not the one the base keeps. To change the handler,
	 * use the setter.
	 */
	public TSBASMessageDecryptEvent getOnDecrypt()
	{
		TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
		((FpcBaseProcVarType) super.getOnDecrypt()).fpcDeepCopy(result);

		return result;
	}

	public void setOnDecrypt(TSBASMessageDecryptEvent value)
	{
		super.setOnDecrypt(value);
	}

	public TSBASMessageDecryptEvent getOnDecryptIDs()
	{
		TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
		((FpcBaseProcVarType) super.getOnDecryptIDs()).fpcDeepCopy(result);

		return result;
	}

	public void setOnDecryptIDs(TSBASMessageDecryptEvent value)
	{
		super.setOnDecryptIDs(value);
	}

	public TSBASMessageDecryptEvent getOnDecrypting()
	{
		TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
		((FpcBaseProcVarType) super.getOnDecrypting()).fpcDeepCopy(result);

		return result;
	}

	public void setOnDecrypting(TSBASMessageDecryptEvent value)
	{
		super.setOnDecrypting(value);
	}

	public TSBASMessageEncryptEvent getOnEncrypt()
	{
		TSBASMessageEncryptEvent result = new TSBASMessageEncryptEvent();
		((FpcBaseProcVarType) super.getOnEncrypt()).fpcDeepCopy(result);

		return result;
	}

	public void setOnEncrypt(TSBASMessageEncryptEvent value)
	{
		super.setOnEncrypt(value);
	}

	public TSBASMessageEncryptEvent getOnEncrypting()
	{
		TSBASMessageEncryptEvent result = new TSBASMessageEncryptEvent();
		((FpcBaseProcVarType) super.getOnEncrypting()).fpcDeepCopy(result);

		return result;
	}

	public void setOnEncrypting(TSBASMessageEncryptEvent value)
	{
		super.setOnEncrypting(value);
	}

	public TSBASMessageErrorEvent getOnError()
	{
		TSBASMessageErrorEvent result = new TSBASMessageErrorEvent();
		((FpcBaseProcVarType) super.getOnError()).fpcDeepCopy(result);

		return result;
	}

	public void setOnError(TSBASMessageErrorEvent value)
	{
		super.setOnError(value);
	}

	public TSBASHeaderEvent getOnHeaderAssembled()
	{
		TSBASHeaderEvent result = new TSBASHeaderEvent();
		((FpcBaseProcVarType) super.getOnHeaderAssembled()).fpcDeepCopy(result);

		return result;
	}

	public void setOnHeaderAssembled(TSBASHeaderEvent value)
	{
		super.setOnHeaderAssembled(value);
	}

	public TSBASHeaderEvent getOnHeaderParsed()
	{
		TSBASHeaderEvent result = new TSBASHeaderEvent();
		((FpcBaseProcVarType) super.getOnHeaderParsed()).fpcDeepCopy(result);

		return result;
	}

	public void setOnHeaderParsed(TSBASHeaderEvent value)
	{
		super.setOnHeaderParsed(value);
	}

	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		((FpcBaseProcVarType) super.getOnProgress()).fpcDeepCopy(result);

		return result;
	}

	public void setOnProgress(TSBProgressEvent value)
	{
		super.setOnProgress(value);
	}

	public TSBASMessageSignEvent getOnSign()
	{
		TSBASMessageSignEvent result = new TSBASMessageSignEvent();
		((FpcBaseProcVarType) super.getOnSign()).fpcDeepCopy(result);

		return result;
	}

	public void setOnSign(TSBASMessageSignEvent value)
	{
		super.setOnSign(value);
	}

	public TSBASMessageSignEvent getOnSigning()
	{
		TSBASMessageSignEvent result = new TSBASMessageSignEvent();
		((FpcBaseProcVarType) super.getOnSigning()).fpcDeepCopy(result);

		return result;
	}

	public void setOnSigning(TSBASMessageSignEvent value)
	{
		super.setOnSigning(value);
	}

	public TSBASProcessingStepStart getOnStepStart()
	{
		TSBASProcessingStepStart result = new TSBASProcessingStepStart();
		((FpcBaseProcVarType) super.getOnStepStart()).fpcDeepCopy(result);

		return result;
	}

	public void setOnStepStart(TSBASProcessingStepStart value)
	{
		super.setOnStepStart(value);
	}

	public TSBASStreamReleaseEvent getOnTempRelease()
	{
		TSBASStreamReleaseEvent result = new TSBASStreamReleaseEvent();
		((FpcBaseProcVarType) super.getOnTempRelease()).fpcDeepCopy(result);

		return result;
	}

	public void setOnTempRelease(TSBASStreamReleaseEvent value)
	{
		super.setOnTempRelease(value);
	}

	public TSBASStreamRequestEvent getOnTempRequest()
	{
		TSBASStreamRequestEvent result = new TSBASStreamRequestEvent();
		((FpcBaseProcVarType) super.getOnTempRequest()).fpcDeepCopy(result);

		return result;
	}

	public void setOnTempRequest(TSBASStreamRequestEvent value)
	{
		super.setOnTempRequest(value);
	}

	public TSBASMessageVerifyEvent getOnVerify()
	{
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		((FpcBaseProcVarType) super.getOnVerify()).fpcDeepCopy(result);

		return result;
	}

	public void setOnVerify(TSBASMessageVerifyEvent value)
	{
		super.setOnVerify(value);
	}

	public TSBASMessageVerifyEvent getOnVerifyIDs()
	{
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		((FpcBaseProcVarType) super.getOnVerifyIDs()).fpcDeepCopy(result);

		return result;
	}

	public void setOnVerifyIDs(TSBASMessageVerifyEvent value)
	{
		super.setOnVerifyIDs(value);
	}

	public TSBASMessageVerifyEvent getOnVerifying()
	{
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		((FpcBaseProcVarType) super.getOnVerifying()).fpcDeepCopy(result);

		return result;
	}

	public void setOnVerifying(TSBASMessageVerifyEvent value)
	{
		super.setOnVerifying(value);
	}

	/**
	 * Ignores Self and always builds a plain TElAS2Message. This is the target that create looks
	 * up by name.
	 */
	public static TElAS2Message create__fpcvirtualclassmethod__(Class Self)
	{
		TElAS2Message result = null;

		result = new TElAS2Message();

		return result;
	}

	/**
	 * Binds a proc var to cls and the method name "create__fpcvirtualclassmethod__" with a single
	 * Class parameter. It copies that binding into pv, then invokes it and returns the result cast
	 * to TElAS2Message.
	 */
	public static TElAS2Message create(Class cls) 
	{
		VirtualCreateProcVar pv;
		{
			pv = new VirtualCreateProcVar();
			new VirtualCreateProcVar(cls,
					"create__fpcvirtualclassmethod__",
					new Class[] { Class.class }).fpcDeepCopy(pv);
		}
		;
		TElAS2Message result = null;
		result = ((VirtualCreateProcVar) pv).invoke();
		return result;
	}

	/**
	 * Typed wrapper whose invoke casts the reflective call result to TElAS2Message.
	 */
	private final static class VirtualCreateProcVar extends
			FpcBaseProcVarType 
	{
		public VirtualCreateProcVar(Object inst,
				String methodName, Class[] argTypes) 
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProcVar(TMethod meth) 
		{
			super(meth);
		}

		public VirtualCreateProcVar() 
		{
		}

		public final TElAS2Message invoke() 
		{
			TElAS2Message result = null;
			result = (TElAS2Message) invokeObjectFunc(new Object[] {});
			return result;
		}
	}

}
