/*
 * Reads and writes the receipt-request headers of a MIME message and keeps the parsed options as
 * state. load reads Disposition-Notification-To and Disposition-Notification-Options, hands the
 * signed-receipt-protocol and signed-receipt-micalg texts to loadOptions, and loadOptions fills
 * the requirement flags, the chosen digest algorithm and the priority table. save turns the same
 * fields back into those two headers, listing the other algorithms by priority. Problems are
 * reported through doError and parsing carries on, so a request can end up partly filled.
 * Subclasses keep the target URL through getTargetURL and setTargetURL.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public abstract class TElASReceiptRequest extends TSBBaseObject
{
	/**
	 * First recognized algorithm from the micalg list; stays sdaSHA1 when none is recognized.
	 */
	protected TSBASSignatureDigestAlgorithm FDigestAlgorithm;
	/**
	 * True while at most one algorithm was recognized; save then writes only FDigestAlgorithm.
	 */
	protected boolean FDigestAlgorithmOnly;
	/**
	 * Indexed by the algorithm ordinal, one slot for each of the 18 values looped over below; 0
	 * marks an algorithm as not listed, and a higher value puts it earlier when saved.
	 */
	protected int[] FDigestAlgorithmPriorities = new int[18];
	protected boolean FDigestAlgorithmRequired;
	protected boolean FEnabled;
	protected boolean FSignatureProtocolRequired;
	protected boolean FSigned;
	protected TSBASErrorNotifyEvent FOnError = new TSBASErrorNotifyEvent();

	protected void doError(int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier)
	{
		// Without an assigned handler, errors are dropped and the caller keeps going, so no
		// failure stops load or loadOptions.
		if (FOnError.method.code != null) FOnError.invoke(this, Code, Description, Critical, Modifier);
	}

	protected abstract String getTargetURL();

	/**
	 * Leaves the request disabled when the target header is absent, and unsigned when the options
	 * header is absent.
	 */
	protected void load(TElMessageHeader Header)
	{
		String S = "";
		TElMessageHeaderField Field = null;
		
		try
		{
			S = SBStrUtils.EmptyString;
			// Reset first so that a header without a notification address leaves the request
			// disabled.
			FEnabled = false;

			/* Get the address where to send receipt */
		
			Field = Header.getField("Disposition-Notification-To", 0);
			// The finally block still runs on this early return.
			if (Field == null) return;

			FEnabled = true;
			setTargetURL(Field.getValue());
			// Cleared here so that a request with an address but no options header is read as
			// unsigned.
			FSigned = false;

			/* Get receipt signature options */
			
			Field = Header.getField("Disposition-Notification-Options", 0);
			if (Field == null) return;
			
			FSigned = true;
			
			// When the protocol parameter is missing but micalg is present, the protocol text is
			// looked for at the start of the field value instead of among the parameters.
			if (!Field.paramExists("signed-receipt-protocol"))
			{
				if (!Field.paramExists("signed-receipt-micalg"))
					doError(SBASConstants.SB_AS_MIME_INVALID_RECEIPT_REQUEST_OPTIONS, "Receipt request options cannot be recognized",
						false, TSBASDispositionModifier.dmFailure);
				else
				{
					S = "signed-receipt-protocol=";
					if (!SBStrUtils.stringStartsWith(Field.getValue(), S, true))
					{
						doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_SIGNATURE_PROTOCOL, "No receipt signature protocol specified",
							false, TSBASDispositionModifier.dmFailure);
						// Continues with an empty protocol, which loadOptions reports once more as
						// a missing protocol.
						loadOptions(SBStrUtils.EmptyString, Field.getParamValue("signed-receipt-micalg"));
					}
					else
					{
						// Passes the value past the prefix (offset is the prefix length plus one)
						// as the protocol string.
						S = SBStrUtils.stringSubstring(Field.getValue(), (S == null ? 0 : S.length()) + 1);
						loadOptions(S, Field.getParamValue("signed-receipt-micalg"));
					}
				}
			}
			else
			{
				// Mirror of the branch above: the protocol is a parameter, so micalg is looked for
				// at the start of the value.
				S = "signed-receipt-micalg=";
				if (!SBStrUtils.stringStartsWith(Field.getValue(), S, true))
				{
					doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_DIGEST_ALGORITHM,
						"No supported receipt digest algorithm specified", false, TSBASDispositionModifier.dmFailure);
					loadOptions(Field.getParamValue("signed-receipt-protocol"), SBStrUtils.EmptyString);
				}
				else
				{
					S = SBStrUtils.stringSubstring(Field.getValue(), (S == null ? 0 : S.length()) + 1);
					loadOptions(Field.getParamValue("signed-receipt-protocol"), S);
				}
			}
		}
		finally
		{
			{
				// Runs on every exit, including both early returns.
				String[] sRef = new String[1];
				system.fpc_initialize_array_unicodestring(sRef,0);
				sRef[0] = S;
				SBUtils.releaseString(sRef);
				S = sRef[0];
			}
			Field = null;
		}
	}

	/**
	 * Protocol is expected as "requirement, protocol" and MicAlg as "requirement, alg1, alg2,
	 * ...", with requirement being "required" or "optional".
	 */
	protected void loadOptions(String Protocol, String MicAlg)
	{
		String S = "";
		String[] Options = new String[0];
		TSBASSignatureDigestAlgorithm D = TSBASSignatureDigestAlgorithm.sdaSHA1;
		int I = 0;
		boolean Found = false;
		
		Protocol = SBStrUtils.stringTrim(Protocol);
		MicAlg = SBStrUtils.stringTrim(MicAlg);

		/* Parse the protocol string */
		
		FSignatureProtocolRequired = false;
		// An empty protocol leaves FSignatureProtocolRequired false and reports a failure.
		if (!SBStrUtils.stringIsEmpty(Protocol))
		{
			Options = SBStrUtils.stringSplit(Protocol, ',', true);
			// Exactly two parts means requirement then protocol; any other count except one leaves
			// Protocol as the whole trimmed text, which then fails the check against
			// "pkcs7-signature" below.
			if ((Options != null ? Options.length : 0) != 1)
			{
				if ((Options != null ? Options.length : 0) == 2)
				{
					Protocol = SBStrUtils.stringTrim(Options[1]);
					S = SBStrUtils.stringTrim(Options[0]);
				
					// For example "optional, pkcs7-signature" splits into "optional" and
					// "pkcs7-signature", leaving the flag false and the protocol accepted.
					if (SBStrUtils.stringEquals(S, "required", true)) FSignatureProtocolRequired = true;
					else if (!SBStrUtils.stringEquals(S, "optional", true))
						doError(SBASConstants.SB_AS_ERROR_INVALID_RECEIPT_SIGNATURE_PROTOCOL_REQUIREMENT, SBStrUtils.format(
							"'%s' is not a valid receipt signature protocol requirement", 
							new Object[] {
							S}), false, TSBASDispositionModifier.dmError);
										
					{
						String[] sRef = new String[1];
						system.fpc_initialize_array_unicodestring(sRef,0);
						sRef[0] = S;
						SBUtils.releaseString(sRef);
						S = sRef[0];
					}
				}
			}
			else
			{
				// A single part is taken as the protocol with no requirement word, which is
				// reported but does not stop parsing.
				Protocol = SBStrUtils.stringTrim(Options[0]);
				doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_SIGNATURE_PROTOCOL_REQUIREMENT,
					"No receipt signature protocol requirement specified", false, TSBASDispositionModifier.dmError);
			}
			
			{
				String[][] optionsRef = new String[1][];
				system.fpc_initialize_array_dynarr(optionsRef,0);
				optionsRef[0] = Options;
				SBUtils.releaseArray(optionsRef);
				Options = optionsRef[0];
			}
			{
				// Only "pkcs7-signature" is accepted; other values are reported as a failure but
				// parsing of micalg still goes on.
				if (!SBStrUtils.stringIsEmpty(Protocol))
				{
					if (!SBStrUtils.stringEquals(Protocol, "pkcs7-signature", true))
						doError(SBASConstants.SB_AS_ERROR_INVALID_RECEIPT_SIGNATURE_PROTOCOL, SBStrUtils.format(
							"'%s' is not a valid receipt signature protocol", new Object[] {
							Protocol}), false, TSBASDispositionModifier.dmFailure);
				}
				else
					doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_SIGNATURE_PROTOCOL, "No receipt signature protocol specified", false,
						TSBASDispositionModifier.dmFailure);
			}
		}
		else doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_SIGNATURE_PROTOCOL, "No receipt signature protocol specified", false,
			TSBASDispositionModifier.dmFailure);
		
		/* Parse the micalg string */
		
		FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		FDigestAlgorithmOnly = true;
		FDigestAlgorithmRequired = false;
		// Clears every slot so that only algorithms named in this micalg list end up with a
		// nonzero priority.
		for (I = 0; I <= 17; I++)
		{
			D = TSBASSignatureDigestAlgorithm.fpcValueOf(I);
			FDigestAlgorithmPriorities[D.fpcOrdinal()] = 0;
		}
	
		if (!SBStrUtils.stringIsEmpty(MicAlg))
		{
			Options = SBStrUtils.stringSplit(MicAlg, ',', true);
			I = 0;

			S = SBStrUtils.stringTrim(Options[I]);
			FDigestAlgorithmRequired = SBStrUtils.stringEquals(S, "required", true);
			if (!FDigestAlgorithmRequired && !SBStrUtils.stringEquals(S, "optional", true))
				doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_DIGEST_ALGORITHM_REQUIREMENT,
					"No receipt signature protocol requirement specified", false, TSBASDispositionModifier.dmError);
			else
				I++;

			{
				String[] sRef = new String[1];
				system.fpc_initialize_array_unicodestring(sRef,0);
				sRef[0] = S;
				SBUtils.releaseString(sRef);
				S = sRef[0];
			}
			Found = false;
			// Each remaining part is trimmed and matched to an algorithm; unrecognized parts are
			// reported and get no priority.
			while ((Options != null ? Options.length : 0) > I)
			{
				S = SBStrUtils.stringTrim(Options[I]);
				I++;
				TSBASSignatureDigestAlgorithm[] parsed = new TSBASSignatureDigestAlgorithm[] {TSBASSignatureDigestAlgorithm.sdaSHA1};
				boolean recognized = SBASCommon.tryStrToDigestAlgorithm(S, parsed);
				D = parsed[0];
				if (!recognized)
					doError(SBASConstants.SB_AS_ERROR_INVALID_RECEIPT_DIGEST_ALGORITHM,
						SBStrUtils.format("'%s' is not a valid receipt digest algorithm", new Object[] {
						S}), false, TSBASDispositionModifier.dmError);
				else
				{
					FDigestAlgorithmPriorities[D.fpcOrdinal()] = ((Options != null ? Options.length : 0) - I + 1) * 10;
					// The first recognized entry becomes the main algorithm; any further
					// recognized entry, even a repeat, clears FDigestAlgorithmOnly.
					if (!Found)
					{
						FDigestAlgorithm = D;
						Found = true;
					}
					else if (FDigestAlgorithmOnly) FDigestAlgorithmOnly = false;
				}
				{
					String[] sRef = new String[1];
					system.fpc_initialize_array_unicodestring(sRef,0);
					sRef[0] = S;
					SBUtils.releaseString(sRef);
					S = sRef[0];
				}
			}
			{
				String[][] optionsRef = new String[1][];
				system.fpc_initialize_array_dynarr(optionsRef,0);
				optionsRef[0] = Options;
				SBUtils.releaseArray(optionsRef);
				Options = optionsRef[0];
			}
			// With nothing recognized, FDigestAlgorithm keeps the sdaSHA1 default set above.
			if (!Found)
				doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_DIGEST_ALGORITHM,
					"No supported receipt digest algorithm specified", false, TSBASDispositionModifier.dmFailure);
		}
		else
			doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_DIGEST_ALGORITHM,
				"No supported receipt digest algorithm specified", false, TSBASDispositionModifier.dmFailure);
	}

	/**
	 * Writes nothing when the request is disabled, and only the target header when it is unsigned.
	 */
	protected void save(TElMessageHeader Header)
	{
		TSBASSignatureDigestAlgorithm[] Algs = new TSBASSignatureDigestAlgorithm[0];
		TElMessageHeaderField Field = null;
		StringBuilder SB = null;
		TSBASSignatureDigestAlgorithm D = TSBASSignatureDigestAlgorithm.sdaSHA1;
		int Total = 0;
		int I = 0;
		int J = 0;
		
		if (FEnabled)
		{
			/* Add the request header */
			
			Header.addField("Disposition-Notification-To", getTargetURL(), true);
					
			/* Add signature request if any. If no signature is requested, don't signal it to
                other party */
			
			if (FSigned)
			{
				// Builds "signed-receipt-protocol=optional,pkcs7-signature" or the same with
				// "required"; the protocol written is always pkcs7-signature.
				SB = new StringBuilder(30);
				SB.append("signed-receipt-protocol");
				SB.append((char) '=');
				if (!FSignatureProtocolRequired)
					SB.append("optional");
				else
					SB.append("required");
				SB.append(',');
				SB.append("pkcs7-signature");

				/* Add the header */
				
				Field = Header.addField("Disposition-Notification-Options", SB.toString(), true);
				{
					Object[] temp = new Object[] {SB};
					SBUtils.freeAndNil(temp);
					SB = (StringBuilder) temp[0];
				}
				
				/* Add the digest algorithm parameters */
				
				SB = new StringBuilder(30);
				
				/* digest algorithm requirement */
				
				if (!FDigestAlgorithmRequired) SB.append("optional");
				else SB.append("required");
				
				// The micalg text starts with the requirement word, then the main algorithm.
				SB.append(',');
				
				/* first selected digest algorithm */
				
				SB.append(SBASCommon.digestAlgorithmToStr(FDigestAlgorithm));
		
				/* All other algos sorted by specified priority, if any */
				
				if (!FDigestAlgorithmOnly)
				{
					// Collects every other algorithm with a nonzero priority; with the main one
					// excluded there are at most 17, which is the array length set just below.
					Total = 0;
					Algs = (TSBASSignatureDigestAlgorithm[]) system.fpc_setlength_dynarr_generic(Algs,
						new TSBASSignatureDigestAlgorithm[17],
						false, true);
				
					for (I = 0; I <= 17; I++)
					{
						D = TSBASSignatureDigestAlgorithm.fpcValueOf(I);
						if (FDigestAlgorithm.fpcOrdinal() != D.fpcOrdinal() && FDigestAlgorithmPriorities[D.fpcOrdinal()] != 0)
						{
							Algs[Total] = D;
							Total++;
						}
					}
					
					if (Total != 0)
					{
						/* We have priorites. Sort out the array and put them into a comma string,
						   highest priority first, with no extra parameters */
						
						if (Total > 1)
						{
							for (I = Total - 1; I >= 1; I--)
							{
								for (J = 0; J <= I - 1; J++)
								{
									if (FDigestAlgorithmPriorities[Algs[J + 1].fpcOrdinal()] <= FDigestAlgorithmPriorities[Algs[J].fpcOrdinal()])
									{
										D = Algs[J];
										Algs[J] = Algs[J + 1];
										Algs[J + 1] = D;
									}
								}
								SB.append(',');
								SB.append(SBASCommon.digestAlgorithmToStr(Algs[I]));
							}
						}
						
						// Also covers Total == 1, where no sorting pass runs.
						SB.append(',');
						SB.append(SBASCommon.digestAlgorithmToStr(Algs[0]));
					}
				}
				
				// The micalg list is attached as a parameter of the options field returned by
				// addField above.
				Field.setQuotedParams(false);
				Field.addParam("signed-receipt-micalg", SB.toString());
				{
					Object[] temp = new Object[] {SB};
					SBUtils.freeAndNil(temp);
					SB = (StringBuilder) temp[0];
				}
				Field = null;
			}
		}
	}

	protected abstract void setTargetURL(String Value);

	/**
	 * Empty hook; subclasses may override it to check settings against the data.
	 */
	protected void validateSettings(TElStream AData)
	{
	}

	protected TSBASSignatureDigestAlgorithm getDigestAlgorithm()
	{
		TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
		result = FDigestAlgorithm;
		return result;
	}

	protected void setDigestAlgorithm(TSBASSignatureDigestAlgorithm Value)
	{
		FDigestAlgorithm = Value;
	}

	protected boolean getDigestAlgorithmOnly()
	{
		boolean result = false;
		result = FDigestAlgorithmOnly;
		return result;
	}

	protected void setDigestAlgorithmOnly(boolean Value)
	{
		FDigestAlgorithmOnly = Value;
	}

	protected boolean getDigestAlgorithmRequired()
	{
		boolean result = false;
		result = FDigestAlgorithmRequired;
		return result;
	}

	protected void setDigestAlgorithmRequired(boolean Value)
	{
		FDigestAlgorithmRequired = Value;
	}

	protected boolean getEnabled()
	{
		boolean result = false;
		result = FEnabled;
		return result;
	}

	protected void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}

	protected boolean getSignatureProtocolRequired()
	{
		boolean result = false;
		result = FSignatureProtocolRequired;
		return result;
	}

	protected void setSignatureProtocolRequired(boolean Value)
	{
		FSignatureProtocolRequired = Value;
	}

	protected boolean getSigned()
	{
		boolean result = false;
		result = FSigned;
		return result;
	}

	protected void setSigned(boolean Value)
	{
		FSigned = Value;
	}

	/**
	 * Priority slots 0 and 1 start nonzero (10 and 1) and all others at 0.
	 */
	public TElASReceiptRequest()
	{
		FOnError = new TSBASErrorNotifyEvent();
		FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		FDigestAlgorithmOnly = false;
		
		FDigestAlgorithmPriorities[0] = 10;
		FDigestAlgorithmPriorities[1] = 1;
		FDigestAlgorithmPriorities[2] = 0;
		FDigestAlgorithmPriorities[3] = 0;
		FDigestAlgorithmPriorities[4] = 0;
		FDigestAlgorithmPriorities[5] = 0;
		FDigestAlgorithmPriorities[6] = 0;
		FDigestAlgorithmPriorities[7] = 0;
		FDigestAlgorithmPriorities[8] = 0;
		FDigestAlgorithmPriorities[9] = 0;
		
		FDigestAlgorithmPriorities[10] = 0;
		FDigestAlgorithmPriorities[11] = 0;
		FDigestAlgorithmPriorities[12] = 0;
		FDigestAlgorithmPriorities[13] = 0;
		FDigestAlgorithmPriorities[14] = 0;
		FDigestAlgorithmPriorities[15] = 0;
		FDigestAlgorithmPriorities[16] = 0;
		FDigestAlgorithmPriorities[17] = 0;
		
		FDigestAlgorithmRequired = false;
		FEnabled = false;
		FSignatureProtocolRequired = false;
		FSigned = false;
	}

	/**
	 * Copies all option state but not the OnError handler or the target URL, which subclasses
	 * keep.
	 */
	public void assign(TElASReceiptRequest Source)
	{
		TSBASSignatureDigestAlgorithm D = TSBASSignatureDigestAlgorithm.sdaSHA1;
		
		FDigestAlgorithm = Source.FDigestAlgorithm;
		FDigestAlgorithmOnly = Source.FDigestAlgorithmOnly;
		FDigestAlgorithmRequired = Source.FDigestAlgorithmRequired;
		FEnabled = Source.FEnabled;
		FSignatureProtocolRequired = Source.FSignatureProtocolRequired;
		FSigned = Source.FSigned;
		
		for (int i = 0; i <= 17; i++)
		{
			D = TSBASSignatureDigestAlgorithm.fpcValueOf(i);
			FDigestAlgorithmPriorities[D.fpcOrdinal()] = Source.FDigestAlgorithmPriorities[D.fpcOrdinal()];
		}
	}

	/**
	 * No range check beyond the array bounds; a priority of 0 makes save skip the algorithm.
	 */
	public final int getDigestAlgorithmPriority(TSBASSignatureDigestAlgorithm Algorithm)
	{
		int result = 0;
		result = FDigestAlgorithmPriorities[Algorithm.fpcOrdinal()];
		return result;
	}

	public final void setDigestAlgorithmPriority(TSBASSignatureDigestAlgorithm Algorithm, int Priority)
	{
		FDigestAlgorithmPriorities[Algorithm.fpcOrdinal()] = Priority;
	}

	/**
	 * The base version yields null; create calls this by name on the class it is given.
	 */
	public static TElASReceiptRequest create__fpcvirtualclassmethod__(Class<? extends TElASReceiptRequest> aClass)
	{
		TElASReceiptRequest result = null;
		return result;
	}

	/**
	 * Looks up the static method create__fpcvirtualclassmethod__ on aClass by reflection, copies
	 * the reference into pv and invokes it, so each subclass decides what instance is built.
	 */
	public static TElASReceiptRequest create(Class<? extends TElASReceiptRequest> aClass)
	{
		VirtualClassMethodHolder pv = new VirtualClassMethodHolder();
		
		TElASReceiptRequest result = null;
		/* resolved by name through reflection */
		new VirtualClassMethodHolder(aClass, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	/**
	 * Wraps a method reference and casts what it returns to TElASReceiptRequest.
	 */
	private static final class VirtualClassMethodHolder extends FpcBaseProcVarType
	{
		public VirtualClassMethodHolder(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodHolder(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodHolder()
		{
		}
		
		public final TElASReceiptRequest invoke()
		{
			TElASReceiptRequest result = null;
			Object[] args = new Object[0];
			result = (TElASReceiptRequest) invokeObjectFunc(args);
			return result;
		}
	}

}
