/*
 * Turns an AS2 disposition receipt to and from MIME headers: when the message scope bit is set, it
 * writes and reads the AS2-From, AS2-To and AS2-Version fields, then hands the rest to the base
 * receipt. When parsing, problems go through processError instead of being thrown;
 * validateSettings throws if either AS2 name is empty or invalid. The assign method either copies
 * another AS2 receipt or builds a reply from an AS2 message by swapping the sender and recipient.
 * Most public accessors pass straight through to the base, and create builds instances through a
 * reflective class-method call.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
*
* AS2 disposition notification message.
*   
*/
public class TElAS2Receipt extends TElASReceipt
{
	/**
	 * AS2 name of this receipt's sender, stored unquoted; when built from a message it is that
	 * message's AS2-To.
	 */
	protected String FFrom;
	/**
	 * AS2 name of this receipt's addressee, stored unquoted; when built from a message it is that
	 * message's AS2-From.
	 */
	protected String FTo;
	/**
	 * Protocol version written to AS2-Version; it falls back to as2Ver10 when the header is
	 * missing or cannot be parsed.
	 */
	protected TSBAS2Version FVersion;
	
	
	/**
	 * The three AS2 fields are added before the base call, so they come ahead of whatever fields
	 * the base appends; the names are quoted only on the way out, and the fields keep their
	 * unquoted form.
	 */
	protected void assembleHeader(TElMessageHeader Header, short scopes)
	{
		// Masking with 0xFFFF reads the short as unsigned, so a flag in bit 15 is not
		// sign-extended: (short)0x8000 becomes 32768 rather than -32768.
		int Scopes = scopes & 0xFFFF;
		if ((Scopes & SBASCommon.hsMessage & 0xFFFF) != 0)
		{
			Header.addField("AS2-From", SBAS2.quoteAS2Name(FFrom), false);
			Header.addField("AS2-To", SBAS2.quoteAS2Name(FTo), false);
			Header.addField("AS2-Version", SBAS2.as2VersionToStr(FVersion), false);
		}
		
		super.assembleHeader(Header, (short)Scopes);
	}
	
	/**
	 * getSignature casts the base's FSignature to TElAS2Signature, so that cast holds only while
	 * the base keeps the object this factory returns.
	 */
	protected TElASSignature createSignature()
	{
		TElASSignature result = null;
		result = new TElAS2Signature(this);
		return result;
	}
	
	/**
	 * The base decodes and stores the raw value first; only the two recipient fields are then
	 * dequoted in place, and every other field keeps the base's value.
	 */
	protected void decodeDispositionField(String Name, String Value)
	{
		super.decodeDispositionField(Name, Value);
		if (SBStrUtils.sameText(Name, "Final-Recipient"))
			super.FFinalRecipient = SBAS2.dequoteAS2Name(super.FFinalRecipient);
		else if (SBStrUtils.sameText(Name, "Original-Recipient"))
			super.FOriginalRecipient = SBAS2.dequoteAS2Name(super.FOriginalRecipient);
	}
	
	/**
	 * The base parses first, and its possibly changed scope flags are copied back into scopeRef,
	 * so the caller sees them and this method tests the updated value.
	 */
	protected void disassembleHeader(TElMessageHeader Header, short[] scopeRef)
	{
		TElMessageHeaderField Field = null;
		
		// A fresh one-element array carries the scope in and out of the base call, masked to 16
		// bits each way.
		short[] scopeRef1 = new short[1];
		scopeRef1[0] = (short)(scopeRef[0] & 0xFFFF);
		super.disassembleHeader(Header, scopeRef1);
		scopeRef[0] = (short)(scopeRef1[0] & 0xFFFF);
		
		int scopes = scopeRef[0] & 0xFFFF;
		// Each AS2 field is reset before lookup, so a value from an earlier parse never survives
		// into a header that lacks the field.
		if ((scopes & SBASCommon.hsMessage & 0xFFFF) != 0)
		{
			FFrom = SBStrUtils.EmptyString;
			Field = Header.getField("AS2-From", 0);
			if (Field != null)
				FFrom = SBAS2.dequoteAS2Name(Field.getValue());
			// The name is checked even when the header had no AS2-From, so an absent field is
			// judged as an empty name; a failure is reported, and parsing goes on.
			if (!SBAS2.validAS2Name(FFrom))
				((TElASReceipt) this).processError(SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR,
					SBStrUtils.format("AS2From: '%s' is not a valid AS2 name", new Object[]{FFrom}), false);
			FTo = SBStrUtils.EmptyString;
			Field = Header.getField("AS2-To", 0);
			if (Field != null)
				FTo = SBAS2.dequoteAS2Name(Field.getValue());
			if (!SBAS2.validAS2Name(FTo))
				((TElASReceipt) this).processError(SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT,
					SBStrUtils.format("AS2To: '%s' is not a valid AS2 name", new Object[]{FTo}), false);
			// This default stays in place when AS2-Version is missing, which is reported as a
			// missing-version error.
			FVersion = TSBAS2Version.as2Ver10;
			Field = Header.getField("AS2-Version", 0);
			if (Field == null)
				((TElASReceipt) this).processError(SBASConstants.SB_AS_ERROR_NO_VERSION, "No protocol version specified", false);
			else
			{
				String value = Field.getValue();
				TSBAS2Version[] versions = new TSBAS2Version[1];
				// The out slot is preset to as2Ver10, so FVersion receives that value if
				// tryStrToAS2Version fails without writing the slot.
				system.fpc_initialize_array_object(versions, 0, TSBAS2Version.as2Ver10);
				
				boolean tryStrToAS2Version = SBAS2.tryStrToAS2Version(value, versions);
				// FVersion takes the slot's value whether or not parsing succeeded, and the error
				// that follows quotes the raw header text.
				FVersion = versions[0];
				if (!tryStrToAS2Version)
					((TElASReceipt) this).processError(SBASConstants.SB_AS_ERROR_INVALID_VERSION,
						SBStrUtils.format("AS2Version: '%s' is invalid or not supported AS2 protocol version", new Object[]{Field.getValue()}), false);
			}
		}
	}
	
	/**
	 * The base checks run first; then AS2-From is checked before AS2-To, so when both names are
	 * empty the exception reports the originator.
	 */
	protected void validateSettings()
	{
		super.validateSettings();
		// An empty name fails with its own message, and a non-empty name must still pass
		// validAS2Name; either failure throws EElAS2MessageError with the matching error code.
		if (!SBStrUtils.stringIsEmpty(FFrom))
		{
			if (!SBAS2.validAS2Name(FFrom))
				throw new EElAS2MessageError(SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR, "AS2From: '%s' is not a valid AS2 name", FFrom);
			if (!SBStrUtils.stringIsEmpty(FTo))
			{
				if (!SBAS2.validAS2Name(FTo))
					throw new EElAS2MessageError(SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT, "AS2To: '%s' is not a valid AS2 name", FTo);
			}
			else
				throw new EElAS2MessageError("AS2To field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT);
		}
		else
			throw new EElAS2MessageError("AS2From field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR);
	}
	
	
	/**
	 * Returns the live signature object, not a copy, so changes to it affect this receipt.
	 */
	public final TElAS2Signature getSignature()
	{
		TElAS2Signature result = null;
		result = (TElAS2Signature)super.FSignature;
		return result;
	}
	/**
	 * Copies Value's state into the existing signature object through assign and keeps the current
	 * reference.
	 */
	public final void setSignature(TElAS2Signature Value)
	{
		super.FSignature.assign(Value);
	}
	
	/**
	 * Starts with empty AS2 names and version 1.0; validateSettings rejects the receipt until both
	 * names are set.
	 */
	public TElAS2Receipt()
	{
		TElAS2Receipt receipt = this;
		FFrom = SBStrUtils.EmptyString;
		FTo = SBStrUtils.EmptyString;
		FVersion = TSBAS2Version.as2Ver10;
	}
	
	/**
	 * Source is handled in three cases: another AS2 receipt copies the three AS2 fields; an AS2
	 * message produces a reply; any other source gets only the base assign.
	 */
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElAS2Receipt))
		{
			if (Source instanceof TElAS2Message)
			{
				// Sender and recipient swap: for a message with From "A" and To "B", this receipt
				// gets From "B" and To "A", and both recipient fields become the quoted form of
				// "B".
				FFrom = ((TElAS2Message)Source).FTo;
				FTo = ((TElAS2Message)Source).FFrom;
				FVersion = ((TElAS2Message)Source).FVersion;
				((TElASSMIMESignature)getSignature()).FDigestAlgorithm = ((TElAS2Message)Source).getReceiptRequest().getDigestAlgorithm();
				// The base holds recipient names in quoted form; decodeDispositionField dequotes
				// them when they are parsed back.
				super.FFinalRecipient = SBAS2.quoteAS2Name(((TElAS2Message)Source).FTo);
				super.FOriginalRecipient = SBAS2.quoteAS2Name(((TElAS2Message)Source).FTo);
			}
		}
		else
		{
			FFrom = ((TElAS2Receipt)Source).FFrom;
			FTo = ((TElAS2Receipt)Source).FTo;
			FVersion = ((TElAS2Receipt)Source).FVersion;
		}
	}
	
	
		/**
		 * The accessors from here to getUseFolding delegate to the base receipt unchanged; their
		 * initial result values are always replaced by the base's value.
		 */
		public TElASMessageErrorList getErrors()
		{
			TElASMessageErrorList result = null;
			result = super.getErrors();
			return result;
		}
		
		public byte[] getReceivedContentDigest()
		{
			byte[] result = new byte[0];
			result = super.getReceivedContentDigest();
			return result;
		}
		
		public void setReceivedContentDigest(byte[] value)
		{
			super.setReceivedContentDigest(value);
		}
		
		public TSBASSignatureDigestAlgorithm getReceivedContentDigestAlgorithm()
		{
			TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
			result = super.getReceivedContentDigestAlgorithm();
			return result;
		}
		
		public void setReceivedContentDigestAlgorithm(TSBASSignatureDigestAlgorithm value)
		{
			super.setReceivedContentDigestAlgorithm(value);
		}
		
		public TSBASDispositionActionMode getActionMode()
		{
			TSBASDispositionActionMode result = TSBASDispositionActionMode.damManual;
			result = super.getActionMode();
			return result;
		}
		
		public void setActionMode(TSBASDispositionActionMode value)
		{
			super.setActionMode(value);
		}
		
		/**
		 * Returned as stored, unquoted; quoting happens only when the header is assembled.
		 */
		public String getAS2From()
		{
			String result = "";
			result = FFrom;
			return result;
		}
		
		/**
		 * Not validated here; an invalid or empty name is rejected later by validateSettings.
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
		
		public java.util.Date getDate()
		{
			java.util.Date result = null;
			result = super.getDate();
			return result;
		}
		
		public void setDate(java.util.Date value)
		{
			super.setDate(value);
		}
		
		public boolean getDetailedErrors()
		{
			boolean result = false;
			result = super.getDetailedErrors();
			return result;
		}
		
		public void setDetailedErrors(boolean value)
		{
			super.setDetailedErrors(value);
		}
		
		public String getFinalRecipient()
		{
			String result = "";
			result = super.getFinalRecipient();
			return result;
		}
		
		public void setFinalRecipient(String value)
		{
			super.setFinalRecipient(value);
		}
		
		public String getMDNGateway()
		{
			String result = "";
			result = super.getMDNGateway();
			return result;
		}
		
		public void setMDNGateway(String value)
		{
			super.setMDNGateway(value);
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
		
		public String getOriginalMessageID()
		{
			String result = "";
			result = super.getOriginalMessageID();
			return result;
		}
		
		public void setOriginalMessageID(String value)
		{
			super.setOriginalMessageID(value);
		}
		
		public String getOriginalRecipient()
		{
			String result = "";
			result = super.getOriginalRecipient();
			return result;
		}
		
		public void setOriginalRecipient(String value)
		{
			super.setOriginalRecipient(value);
		}
		
		public String getReportCharset()
		{
			String result = "";
			result = super.getReportCharset();
			return result;
		}
		
		public void setReportCharset(String value)
		{
			super.setReportCharset(value);
		}
		
		public TSBASCharsetMode getReportCharsetMode()
		{
			TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;
			result = super.getReportCharsetMode();
			return result;
		}
		
		public void setReportCharsetMode(TSBASCharsetMode value)
		{
			super.setReportCharsetMode(value);
		}
		
		public TSBASHeaderTransferEncoding getReportEncoding()
		{
			TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
			result = super.getReportEncoding();
			return result;
		}
		
		public void setReportEncoding(TSBASHeaderTransferEncoding value)
		{
			super.setReportEncoding(value);
		}
		
		public String getReportingUA()
		{
			String result = "";
			result = super.getReportingUA();
			return result;
		}
		
		public void setReportingUA(String value)
		{
			super.setReportingUA(value);
		}
		
		public TSBASDispositionSendingMode getSendingMode()
		{
			TSBASDispositionSendingMode result = TSBASDispositionSendingMode.dsmSentManually;
			result = super.getSendingMode();
			return result;
		}
		
		public void setSendingMode(TSBASDispositionSendingMode value)
		{
			super.setSendingMode(value);
		}
		
		public boolean getSortErrors()
		{
			boolean result = false;
			result = super.getSortErrors();
			return result;
		}
		
		public void setSortErrors(boolean value)
		{
			super.setSortErrors(value);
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
		
		public String getText()
		{
			String result = "";
			result = super.getText();
			return result;
		}
		
		public void setText(String value)
		{
			super.setText(value);
		}
		
		public String getTextCharset()
		{
			String result = "";
			result = super.getTextCharset();
			return result;
		}
		
		public void setTextCharset(String value)
		{
			super.setTextCharset(value);
		}
		
		public TSBASCharsetMode getTextCharsetMode()
		{
			TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;
			result = super.getTextCharsetMode();
			return result;
		}
		
		public void setTextCharsetMode(TSBASCharsetMode value)
		{
			super.setTextCharsetMode(value);
		}
		
		public String getTextContentType()
		{
			String result = "";
			result = super.getTextContentType();
			return result;
		}
		
		public void setTextContentType(String value)
		{
			super.setTextContentType(value);
		}
		
		public TSBASHeaderTransferEncoding getTextEncoding()
		{
			TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
			result = super.getTextEncoding();
			return result;
		}
		
		public void setTextEncoding(TSBASHeaderTransferEncoding value)
		{
			super.setTextEncoding(value);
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
		 * The field holds whatever was set or parsed; on a parse failure that is the value the
		 * parser left in its slot.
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
		 * Returns a deep copy of the base's handler in a new event object, so changes to the
		 * returned object leave the stored handler as it was; the same holds for every event
		 * getter below.
		 */
		public TSBASReceiptErrorEvent getOnError()
		{
			TSBASReceiptErrorEvent result = new TSBASReceiptErrorEvent();
			((FpcBaseProcVarType)super.getOnError()).fpcDeepCopy(result);
			return result;
		}
		
		/**
		 * Hands the value to the base, which stores it; the getter above returns only copies of
		 * it.
		 */
		public void setOnError(TSBASReceiptErrorEvent value)
		{
			super.setOnError(value);
		}
		
		public TSBASHeaderEvent getOnHeaderAssembled()
		{
			TSBASHeaderEvent result = new TSBASHeaderEvent();
			((FpcBaseProcVarType)super.getOnHeaderAssembled()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnHeaderAssembled(TSBASHeaderEvent value)
		{
			super.setOnHeaderAssembled(value);
		}
		
		public TSBASHeaderEvent getOnHeaderParsed()
		{
			TSBASHeaderEvent result = new TSBASHeaderEvent();
			((FpcBaseProcVarType)super.getOnHeaderParsed()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnHeaderParsed(TSBASHeaderEvent value)
		{
			super.setOnHeaderParsed(value);
		}
		
		public TSBASMessageSignEvent getOnSign()
		{
			TSBASMessageSignEvent result = new TSBASMessageSignEvent();
			((FpcBaseProcVarType)super.getOnSign()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnSign(TSBASMessageSignEvent value)
		{
			super.setOnSign(value);
		}
		
		public TSBASMessageSignEvent getOnSigning()
		{
			TSBASMessageSignEvent result = new TSBASMessageSignEvent();
			((FpcBaseProcVarType)super.getOnSigning()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnSigning(TSBASMessageSignEvent value)
		{
			super.setOnSigning(value);
		}
		
		public TSBASProcessingStepStart getOnStepStart()
		{
			TSBASProcessingStepStart result = new TSBASProcessingStepStart();
			((FpcBaseProcVarType)super.getOnStepStart()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnStepStart(TSBASProcessingStepStart value)
		{
			super.setOnStepStart(value);
		}
		
		public TSBASMessageVerifyEvent getOnVerify()
		{
			TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
			((FpcBaseProcVarType)super.getOnVerify()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnVerify(TSBASMessageVerifyEvent value)
		{
			super.setOnVerify(value);
		}
		
		public TSBASMessageVerifyEvent getOnVerifyIDs()
		{
			TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
			((FpcBaseProcVarType)super.getOnVerifyIDs()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnVerifyIDs(TSBASMessageVerifyEvent value)
		{
			super.setOnVerifyIDs(value);
		}
		
		public TSBASMessageVerifyEvent getOnVerifying()
		{
			TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
			((FpcBaseProcVarType)super.getOnVerifying()).fpcDeepCopy(result);
			return result;
		}
		
		public void setOnVerifying(TSBASMessageVerifyEvent value)
		{
			super.setOnVerifying(value);
		}
		
	
	// Looked up by name through reflection in create()
	public static TElAS2Receipt create__fpcvirtualclassmethod__(Class cls)
	{
		TElAS2Receipt result = null;
		result = (TElAS2Receipt) new TElAS2Receipt();
		return result;
	}
	
	/**
	 * Binds a procedure variable to the method named "create__fpcvirtualclassmethod__" on cls,
	 * copies it into pv and invokes it, so a class that declares its own method of that name can
	 * decide what gets built.
	 */
	public static TElAS2Receipt create(Class cls)
	{
		VirtualClassMethodPV pv = new VirtualClassMethodPV();
		TElAS2Receipt result = null;
		((VirtualClassMethodPV)new VirtualClassMethodPV(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
		result = ((VirtualClassMethodPV)pv).invoke();
		return result;
	}
	
	
	/**
	 * Procedure-variable wrapper whose invoke returns the reflective call's result, cast to
	 * TElAS2Receipt.
	 */
	static private final class VirtualClassMethodPV extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public VirtualClassMethodPV(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public VirtualClassMethodPV(final org.freepascal.rtl.TMethod meth)
		{
			super(meth);
		}
		public VirtualClassMethodPV()
		{
		}
		
		/**
		 * Passes an empty argument array and casts the reflective result; the cast throws
		 * ClassCastException if the target returns another type.
		 */
		public final TElAS2Receipt invoke()
		{
			TElAS2Receipt result = null;
			Object[] args = new Object[]{};
			result = (TElAS2Receipt)invokeObjectFunc(args);
			return result;
		}
		
	}
}
