/*
 * Specializes a generic AS message for AS3. It writes and reads the AS3-From, AS3-To and
 * AS3-Version header fields when the message scope bit is set. Factory overrides supply
 * AS3-specific compression, encryption, receipt, receipt-request and signature objects. Before
 * processing, it checks the sender and recipient names. Outgoing headers pass through
 * assembleHeader, which adds the AS3 fields and then hands over to the parent. Incoming headers
 * pass through disassembleHeader, which lets the parent parse first and then loads FFrom, FTo and
 * FVersion.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;

import java.util.Date;

public class TElAS3Message extends TElASMessage 
{
	/**
	 * Binds a named method to an object or class and calls it, casting the returned object to
	 * TElAS3Message.
	 */
	private static final class VirtualCreateProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProcVar(org.freepascal.rtl.TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProcVar()
		{
		}

		/**
		 * Passes an empty argument array and casts whatever object the bound method returns.
		 */
		public final TElAS3Message invoke()
		{
			TElAS3Message result = null;
			Object[] args = new Object[0];
			result = (TElAS3Message)this.invokeObjectFunc(args);
			return result;
		}
	}

	/**
	 * Sender name in unquoted form; quoting happens only when the header is written. It is empty
	 * until set or parsed, and validateSettings rejects it while empty.
	 */
	protected String FFrom = "";

	protected String FTo = "";

	/**
	 * Written to the AS3-Version header only when the message has no features and compression is
	 * disabled; in every other case assembleHeader writes a fixed version string instead.
	 */
	protected TSBAS3Version FVersion = TSBAS3Version.as3Ver10;

	/**
	 * The scope is widened to an unsigned 16-bit int before the bit test. The AS3 fields are added
	 * before the parent assembles its own fields, and the full scope is still passed on to the
	 * parent.
	 */
	protected void assembleHeader(TElMessageHeader Header, short scopeMask)
	{
		int Scopes = scopeMask & 0xffff;
		if (((SBASCommon.hsMessage & 0xffff) & Scopes & 0xffff) != 0)
		{
			Header.addField("AS3-From", SBAS3.quoteAS3Name(FFrom), false);
			Header.addField("AS3-To", SBAS3.quoteAS3Name(FTo), false);
			// Features are checked before compression, so the precedence is: any feature gives
			// "1.2", otherwise enabled compression gives "1.1", otherwise FVersion. For example,
			// one feature plus enabled compression still gives "1.2".
			if (super.FFeatures.getCount() == 0)
				if (getCompression().getEnabled() == false)
					Header.addField("AS3-Version", SBAS3.as3VersionToStr(FVersion), false);
				else
					Header.addField("AS3-Version", "1.1", false);
			else
				Header.addField("AS3-Version", "1.2", false);
		}
		super.assembleHeader(Header, (short) Scopes);
	}

	/**
	 * The typed getters below cast the parent's fields to these AS3 classes.
	 */
	protected TElASCompression createCompression()
	{
		TElASCompression result = null;
		result = new TElAS3Compression(this);
		return result;
	}

	protected TElASEncryption createEncryption()
	{
		TElASEncryption result = null;
		result = new TElAS3Encryption(this);
		return result;
	}

	protected TElASReceipt createReceipt()
	{
		TElASReceipt result = null;
		result = new TElAS3Receipt();
		return result;
	}

	protected TElASReceiptRequest createReceiptRequest()
	{
		TElASReceiptRequest result = null;
		result = new TElAS3ReceiptRequest();
		return result;
	}

	protected TElASSignature createSignature()
	{
		TElASSignature result = null;
		result = new TElAS3Signature(this);
		return result;
	}

	/**
	 * Reports binary for any stream without inspecting it; the dteAuto initial value is always
	 * overwritten.
	 */
	protected TSBASDataTransferEncoding detectDataEncoding(TElStream Data)
	{
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteAuto;
		result = TSBASDataTransferEncoding.dteBinary;
		return result;
	}

	/**
	 * The parent may change the scope, so it works on a one-element copy, and the result is
	 * written back through scopeRef before this method tests the message bit.
	 */
	protected void disassembleHeader(TElMessageHeader Header, short[] scopeRef)
	{
		TElMessageHeaderField Field = null;
		short[] scopeCopy = new short[1];
		scopeCopy[0] = (short) (scopeRef[0] & 0xffff);
		super.disassembleHeader(Header, scopeCopy);
		scopeRef[0] = (short) (scopeCopy[0] & 0xffff);
		int scopeValue = scopeRef[0] & 0xffff;
		if (((SBASCommon.hsMessage & 0xffff) & scopeValue & 0xffff) != 0)
		{
			// Clearing first keeps names from an earlier parse from surviving when a field is
			// absent.
			FFrom = SBStrUtils.EmptyString;
			FTo = SBStrUtils.EmptyString;
			Field = Header.getField("AS3-From", 0);
			if (Field != null)
				FFrom = SBAS3.dequoteAS3Name(Field.getValue());
			// The name check runs whether or not the field was present, and a failure is reported
			// through processError rather than thrown.
			if (SBAS3.validAS3Name(FFrom) == false)
			{
				TSBASDispositionModifier dmError = TSBASDispositionModifier.dmError;
				Object[] args = new Object[1];
				args[0] = FFrom;
				this.processError(dmError, SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR, SBStrUtils.format("AS3From: '%s' is not a valid AS3 name", args), false);
			}
			Field = Header.getField("AS3-To", 0);
			if (Field != null)
				FTo = SBAS3.dequoteAS3Name(Field.getValue());
			if (SBAS3.validAS3Name(FTo) == false)
			{
				TSBASDispositionModifier dmError = TSBASDispositionModifier.dmError;
				Object[] args = new Object[1];
				args[0] = FTo;
				this.processError(dmError, SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT, SBStrUtils.format("AS3To: '%s' is not a valid AS3 name", args), false);
			}
			// Reset so that a missing or unparseable version leaves the default rather than a
			// previous value.
			FVersion = TSBAS3Version.as3Ver10;
			Field = Header.getField("AS3-Version", 0);
			if (Field == null)
				this.processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_VERSION, "No protocol version specified", false);
			else
			{
				String value = Field.getValue();
				// The one-element array acts as an out parameter for tryStrToAS3Version.
				TSBAS3Version[] versions = new TSBAS3Version[1];
				(versions)[0] = TSBAS3Version.as3Ver10;
				TSBAS3Version[] versionsCopy = versions;
				boolean tryStrToAS3Version = SBAS3.tryStrToAS3Version(value, versionsCopy);
				// Assigned even when parsing fails, so FVersion takes whatever the parser left in
				// the slot, which starts as as3Ver10.
				FVersion = versionsCopy[0];
				if (tryStrToAS3Version == false)
				{
					TSBASDispositionModifier dmWarning = TSBASDispositionModifier.dmWarning;
					Object[] args = new Object[1];
					args[0] = Field.getValue();
					this.processError(dmWarning, SBASConstants.SB_AS_ERROR_INVALID_VERSION, SBStrUtils.format("AS3Version: '%s' is not a valid AS3 protocol version", args), false);
				}
			}
		}
	}

	/**
	 * Runs the parent checks first, then the sender, then the recipient, and throws on the first
	 * failure. For example, From "A" with an empty To throws INVALID_RECIPIENT with "AS3To field
	 * cannot be empty". An empty From throws before To is examined.
	 */
	protected void validateSettings(TElStream Data)
	{
		super.validateSettings(Data);
		if (SBStrUtils.stringIsEmpty(FFrom) == false)
		{
			if (SBAS3.validAS3Name(FFrom) == false)
				throw new EElAS3MessageError(SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR, "AS3From: '%s' is not a valid AS3 name", FFrom);
			if (SBStrUtils.stringIsEmpty(FTo) == false)
			{
				if (SBAS3.validAS3Name(FTo) == false)
					throw new EElAS3MessageError(SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT, "AS3To: '%s' is not a valid AS3 name", FTo);
			}
			else
				throw new EElAS3MessageError("AS3To field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT);
		}
		else
			throw new EElAS3MessageError("AS3From field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR);
	}

	/**
	 * Casts the parent's field, so it fails with ClassCastException if that field holds a non-AS3
	 * object.
	 */
	public final TElAS3Compression getCompression()
	{
		TElAS3Compression result = null;
		result = (TElAS3Compression) super.FCompression;
		return result;
	}

	public final TElAS3Encryption getEncryption()
	{
		TElAS3Encryption result = null;
		result = (TElAS3Encryption) super.FEncryption;
		return result;
	}

	public final TElAS3ReceiptRequest getReceiptRequest()
	{
		TElAS3ReceiptRequest result = null;
		result = (TElAS3ReceiptRequest) super.FReceiptRequest;
		return result;
	}

	public final TElAS3Signature getSignature()
	{
		TElAS3Signature result = null;
		result = (TElAS3Signature) super.FSignature;
		return result;
	}

	/**
	 * Copies Value's settings into the existing object through assign; the message keeps its own
	 * instance rather than taking Value's reference.
	 */
	public final void setCompression(TElAS3Compression Value)
	{
		super.FCompression.assign(Value);
	}

	public final void setEncryption(TElAS3Encryption Value)
	{
		super.FEncryption.assign(Value);
	}

	public final void setReceiptRequest(TElAS3ReceiptRequest Value)
	{
		super.FReceiptRequest.assign(Value);
	}

	public final void setSignature(TElAS3Signature Value)
	{
		super.FSignature.assign(Value);
	}

	/**
	 * Sets the same defaults as the field initializers: empty names and version as3Ver10.
	 */
	public TElAS3Message()
	{
		TElAS3Message _this = this;
		_this.FFrom = "";
		_this.FTo = "";
		_this.FVersion = TSBAS3Version.as3Ver10;
	}

	/**
	 * The parent state is always copied. The AS3 fields are copied only from another
	 * TElAS3Message; for any other source they keep their current values.
	 */
	@Override
	public void assign(TElASMessage Source)
	{
		super.assign(Source);
		if (Source instanceof TElAS3Message)
		{
			FFrom = ((TElAS3Message) Source).FFrom;
			FTo = ((TElAS3Message) Source).FTo;
			FVersion = ((TElAS3Message) Source).FVersion;
		}
	}

	/**
	 * This accessor and the ones through setSubject forward unchanged to the parent
	 * implementation.
	 */
	public boolean getCancelled()
	{
		boolean result = false;
		result = super.getCancelled();
		return result;
	}

	public byte[] getContentDigest()
	{
		byte[] result = new byte [0];
		result = super.getContentDigest();
		return result;
	}

	public TSBASSignatureDigestAlgorithm getContentDigestAlgorithm()
	{
		TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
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

	public String getAS3From()
	{
		String result = "";
		result = FFrom;
		return result;
	}

	public void setAS3From(String value)
	{
		FFrom = value;
	}

	public String getAS3To()
	{
		String result = "";
		result = FTo;
		return result;
	}

	public void setAS3To(String value)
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
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteAuto;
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
		TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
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

	/**
	 * Changing this affects the written header only when no features are set and compression is
	 * disabled.
	 */
	public TSBAS3Version getVersion()
	{
		TSBAS3Version result = TSBAS3Version.as3Ver10;
		result = FVersion;
		return result;
	}

	public void setVersion(TSBAS3Version value)
	{
		FVersion = value;
	}

	/**
	 * Returns a new event object filled by fpcDeepCopy from the parent's handler, not the parent's
	 * object itself; use the matching setter to change the handler. The other event getters below
	 * follow the same pattern.
	 */
	public TSBASMessageDecryptEvent getOnDecrypt()
	{
		TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
		super.getOnDecrypt().fpcDeepCopy(result);
		return result;
	}

	public void setOnDecrypt(TSBASMessageDecryptEvent value)
	{
		super.setOnDecrypt(value);
	}

	public TSBASMessageDecryptEvent getOnDecryptIDs()
	{
		TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
		super.getOnDecryptIDs().fpcDeepCopy(result);
		return result;
	}

	public void setOnDecryptIDs(TSBASMessageDecryptEvent value)
	{
		super.setOnDecryptIDs(value);
	}

	public TSBASMessageDecryptEvent getOnDecrypting()
	{
		TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
		super.getOnDecrypting().fpcDeepCopy(result);
		return result;
	}

	public void setOnDecrypting(TSBASMessageDecryptEvent value)
	{
		super.setOnDecrypting(value);
	}

	public TSBASMessageErrorEvent getOnError()
	{
		TSBASMessageErrorEvent result = new TSBASMessageErrorEvent();
		super.getOnError().fpcDeepCopy(result);
		return result;
	}

	public void setOnError(TSBASMessageErrorEvent value)
	{
		super.setOnError(value);
	}

	public TSBASHeaderEvent getOnHeaderAssembled()
	{
		TSBASHeaderEvent result = new TSBASHeaderEvent();
		super.getOnHeaderAssembled().fpcDeepCopy(result);
		return result;
	}

	public void setOnHeaderAssembled(TSBASHeaderEvent value)
	{
		super.setOnHeaderAssembled(value);
	}

	public TSBASHeaderEvent getOnHeaderParsed()
	{
		TSBASHeaderEvent result = new TSBASHeaderEvent();
		super.getOnHeaderParsed().fpcDeepCopy(result);
		return result;
	}

	public void setOnHeaderParsed(TSBASHeaderEvent value)
	{
		super.setOnHeaderParsed(value);
	}

	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		super.getOnProgress().fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent value)
	{
		super.setOnProgress(value);
	}

	public TSBASMessageSignEvent getOnSign()
	{
		TSBASMessageSignEvent result = new TSBASMessageSignEvent();
		super.getOnSign().fpcDeepCopy(result);
		return result;
	}

	public void setOnSign(TSBASMessageSignEvent value)
	{
		super.setOnSign(value);
	}

	public TSBASMessageSignEvent getOnSigning()
	{
		TSBASMessageSignEvent result = new TSBASMessageSignEvent();
		super.getOnSigning().fpcDeepCopy(result);
		return result;
	}

	public void setOnSigning(TSBASMessageSignEvent value)
	{
		super.setOnSigning(value);
	}

	public TSBASProcessingStepStart getOnStepStart()
	{
		TSBASProcessingStepStart result = new TSBASProcessingStepStart();
		super.getOnStepStart().fpcDeepCopy(result);
		return result;
	}

	public void setOnStepStart(TSBASProcessingStepStart value)
	{
		super.setOnStepStart(value);
	}

	public TSBASStreamReleaseEvent getOnTempRelease()
	{
		TSBASStreamReleaseEvent result = new TSBASStreamReleaseEvent();
		super.getOnTempRelease().fpcDeepCopy(result);
		return result;
	}

	public void setOnTempRelease(TSBASStreamReleaseEvent value)
	{
		super.setOnTempRelease(value);
	}

	public TSBASStreamRequestEvent getOnTempRequest()
	{
		TSBASStreamRequestEvent result = new TSBASStreamRequestEvent();
		super.getOnTempRequest().fpcDeepCopy(result);
		return result;
	}

	public void setOnTempRequest(TSBASStreamRequestEvent value)
	{
		super.setOnTempRequest(value);
	}

	public TSBASMessageVerifyEvent getOnVerify()
	{
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		super.getOnVerify().fpcDeepCopy(result);
		return result;
	}

	public void setOnVerify(TSBASMessageVerifyEvent value)
	{
		super.setOnVerify(value);
	}

	public TSBASMessageVerifyEvent getOnVerifyIDs()
	{
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		super.getOnVerifyIDs().fpcDeepCopy(result);
		return result;
	}

	public void setOnVerifyIDs(TSBASMessageVerifyEvent value)
	{
		super.setOnVerifyIDs(value);
	}

	public TSBASMessageVerifyEvent getOnVerifying()
	{
		TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
		super.getOnVerifying().fpcDeepCopy(result);
		return result;
	}

	public void setOnVerifying(TSBASMessageVerifyEvent value)
	{
		super.setOnVerifying(value);
	}

	/**
	 * Ignores aClass and builds a TElAS3Message.
	 */
	public static TElAS3Message create__fpcvirtualclassmethod__(Class aClass)
	{
		TElAS3Message result = null;
		result = new TElAS3Message();
		return result;
	}

	/**
	 * Binds a call to aClass with the static method name and a single Class parameter type,
	 * deep-copies that binding into procVar, and invokes it.
	 */
	public static TElAS3Message create(Class aClass)
	{
		VirtualCreateProcVar procVar = new VirtualCreateProcVar();
		TElAS3Message result = null;
		Class[] csArgs = new Class[1];
		csArgs[0] = Class.class;
		new VirtualCreateProcVar(aClass, "create__fpcvirtualclassmethod__", csArgs).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
}
