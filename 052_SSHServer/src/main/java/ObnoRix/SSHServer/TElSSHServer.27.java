package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import org.freepascal.rtl.TObject;

public class TElSSHServer extends TElSSHClass
{
	protected byte[] FClientSoftwareName;

	protected TSSHServerProtService FActiveService;

	protected TSSHAuthAttemptEvent FOnAuthAttempt;
	protected TSSHAuthenticationFailedEvent FOnAuthFailed;
	protected TSSHAuthBannerEvent FOnAuthBanner;
	protected TSSHAuthPasswordEvent FOnAuthPassword;
	protected TSSHAuthPasswordChangeEvent FOnAuthPasswordChange;
	protected TSSHAuthPublicKeyEvent FOnAuthPublicKey;
	protected TSSHAuthHostbasedEvent FOnAuthHostbased;
	protected TSSHAuthKeyboardEvent FOnAuthKeyboard;
	protected TSSHAuthKeyboardResponseEvent FOnAuthKeyboardResponse;
	protected TSSHFurtherAuthNeededEvent FOnFurtherAuthNeeded;
	protected TSSHBeforeOpenSessionEvent FOnBeforeOpenSession;
	protected TSSHBeforeOpenShellEvent FOnBeforeOpenShell;
	protected TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand;
	protected TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem;
	protected TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding;
	protected TSSHBeforeOpenX11ForwardingEvent FOnBeforeOpenX11Forwarding;
	protected TSSHOpenSessionEvent FOnOpenSession;
	protected TSSHOpenShellEvent FOnOpenShell;
	protected TSSHOpenCommandEvent FOnOpenCommand;
	protected TSSHOpenSubsystemEvent FOnOpenSubsystem;
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding;
	protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding;
	protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding;
	protected TSSHServerForwardingFailedEvent FOnServerForwardingFailed;
	protected TSSHServerForwardingRequestEvent FOnServerForwardingRequest;
	protected TSSHServerForwardingCancelEvent FOnServerForwardingCancel;
	protected TSSHX11ForwardingRequestEvent FOnX11ForwardingRequest;
	protected TSSHTerminalRequestEvent FOnTerminalRequest;
	protected TSSHSpecialMessageEvent FOnSpecialMessageReceived;

	protected TElStringList FPassedKeys;
	protected TElStringList FKeyboardRequests;
	protected ArrayList FChannelPool;
	protected TElStringList FAllowedSubsystems;
	protected ArrayList FAllowedServerForwardings;
	protected TElSSHCustomKeyStorage FKexKeyStorage;

	protected TElTerminalInfo FTermInfo;
	
	protected boolean FZlibInitialized;
	protected boolean FNegotiationInProgress;
	protected TObject FPendingKeys;
	protected TSBSSHBannerSendStage FBannerSendStage;
	protected TSBSSHAuthOrder FAuthOrder;

	protected int[] FAuthPriorities;
	protected byte[] FClientIV;
	protected byte[] FServerIV;

	protected int FMinWindowSize;
	
	protected int FDefaultWindowSize;

	protected TElSSHServerAdditionalSettings FAdditionalSettings;

	protected final byte[] getKeyBlob(TElSSHKey key)
	{
		byte[] result = new byte[0];

		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		int i;
		int Size;
		result = SBUtils.emptyArray();
		TElSSHAuthHandler AuthHandler = null;
		i = 0;
		do
		{
			AuthHandler = getAuthHandler(i);
			i++;

			if (AuthHandler != null)
			{
				result = AuthHandler.getKeyBlob(key);
			}

		} while (!(AuthHandler == null || (result != null ? result.length : 0) > 0));

		if ((result != null ? result.length : 0) == 0)
		{
			// the key format with ordinal 3 carries an X.509 certificate
			if (key.getKeyFormat().fpcOrdinal() == 3)
			{
				Size = 0;

				// first call only reports the required size
				byte[][] refResult = new byte[][] { result };
				int[] refSize = new int[] { Size };
				key.getCertificate().saveToBuffer(refResult, refSize);
				result = refResult[0];
				Size = refSize[0];

				refResult = new byte[][] { result };
				SBUtils.setLength(refResult, Size);
				result = refResult[0];

				refResult = new byte[][] { result };
				refSize = new int[] { Size };
				key.getCertificate().saveToBuffer(refResult, refSize);
				result = refResult[0];
				Size = refSize[0];

				if (key.getCertificate().getPublicKeyAlgorithm() != 0)
				{
					if (key.getCertificate().getPublicKeyAlgorithm() == 4)
					{
						Tmp1 = SBUtils.bytesOfString("");
					}
				}
				else
				{
					Tmp1 = SBUtils.bytesOfString("");
				}

				Tmp2 = result;
				result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
				//memory heal
				byte[][] refTmp = new byte[][] { Tmp1 };
				SBUtils.releaseArray(refTmp);
				Tmp1 = refTmp[0];
				refTmp = new byte[][] { Tmp2 };
				SBUtils.releaseArray(refTmp);
				Tmp2 = refTmp[0];
			}
			else
			{
				switch (key.getAlgorithm())
				{
					case 0: // RSA
					{
						Tmp1 = SBSSHServer.writeInt(key.getRSAPublicExponent());
						Tmp2 = SBSSHServer.writeInt(key.getRSAPublicModulus());
						result = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_RSA), Tmp1, Tmp2);
						//memory heal
						byte[][] refTmp = new byte[][] { Tmp1 };
						SBUtils.releaseArray(refTmp);
						Tmp1 = refTmp[0];
						refTmp = new byte[][] { Tmp2 };
						SBUtils.releaseArray(refTmp);
						Tmp2 = refTmp[0];
						break;
					}

					case 1: // DSS
					{
						Tmp1 = SBSSHServer.writeInt(key.getDSSP());
						Tmp2 = SBSSHServer.writeInt(key.getDSSQ());
						Tmp3 = SBSSHServer.writeInt(key.getDSSG());
						Tmp4 = SBSSHServer.writeInt(key.getDSSY());
						result = SBUtils.sbConcatMultipleArrays(new byte[][] { TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_DSS), Tmp1, Tmp2, Tmp3, Tmp4 });
						//memory heal
						byte[][] refTmp = new byte[][] { Tmp1 };
						SBUtils.releaseArray(refTmp);
						Tmp1 = refTmp[0];
						refTmp = new byte[][] { Tmp2 };
						SBUtils.releaseArray(refTmp);
						Tmp2 = refTmp[0];
						refTmp = new byte[][] { Tmp3 };
						SBUtils.releaseArray(refTmp);
						Tmp3 = refTmp[0];
						refTmp = new byte[][] { Tmp4 };
						SBUtils.releaseArray(refTmp);
						Tmp4 = refTmp[0];
						break;
					}

					case 2: // ECDSA
						// curve ID 12 is encoded with the curve25519 prefix
						if (key.getCurveID() == 12)
						{
							result = SBUtils.sbConcatMultipleArrays(new byte[][] { TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), false), SBSSHUtils.writeString(SBUtils.sbConcatMultipleArrays(new byte[][] { SBUtils.getByteArrayFromByte((byte) 4), key.getECCQX(), key.getECCQY() }), false) });
						}
						else
						{
							result = SBUtils.sbConcatMultipleArrays(new byte[][] { TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA), SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), false), SBSSHUtils.writeString(SBUtils.sbConcatMultipleArrays(new byte[][] { SBUtils.getByteArrayFromByte((byte) 4), key.getECCQX(), key.getECCQY() }), false) });
						}

						break;
				}
			}

		}
		return result;
	}

	public final String getClientSoftwareName()
	{
		String result = "";

		result = SBUtils.stringOfBytes(FClientSoftwareName);
		return result;
	}

	public final void setKexKeyStorage(TElSSHCustomKeyStorage Value)
	{
		if (FKexKeyStorage != Value)
		{
			FKexKeyStorage = Value;

		}
	}

	protected final TElSharedResource getSharedResource()
	{
		TElSharedResource result = null;

		result = super.FSharedResource;
		return result;
	}

	public final boolean getThreadSafe()
	{
		boolean result = false;

		result = super.FSharedResource.getEnabled();
		return result;
	}

	public final void setThreadSafe(boolean Value)
	{
		super.FSharedResource.setEnabled(Value);

	}

	protected final int getAuthTypePriority(int Index)
	{
		int result = 0;

		int Idx = 0;
		Idx = 0;
		while (Index > 1)
		{
			Index = Index >>> 1;
			Idx++;
		}

		if ((FAuthPriorities != null ? FAuthPriorities.length : 0) <= Idx)
		{
			result = 0;
		}
		else
		{
			result = FAuthPriorities[Idx];
		}

		return result;
	}

	protected final void setAuthTypePriority(int Index, int Value)
	{
		int Idx = 0;
		Idx = 0;
		while (Index > 1)
		{
			Index = Index >>> 1;
			Idx++;
		}

		if ((FAuthPriorities != null ? FAuthPriorities.length : 0) > Idx)
		{
			FAuthPriorities[Idx] = Value;
		}

	}

	public TElSSHServer()
	{
		super();
		int j;
		int j2;
		FOnAuthAttempt = new TSSHAuthAttemptEvent();
		FOnAuthFailed = new TSSHAuthenticationFailedEvent();
		FOnAuthBanner = new TSSHAuthBannerEvent();
		FOnAuthPassword = new TSSHAuthPasswordEvent();
		FOnAuthPasswordChange = new TSSHAuthPasswordChangeEvent();
		FOnAuthPublicKey = new TSSHAuthPublicKeyEvent();
		FOnAuthHostbased = new TSSHAuthHostbasedEvent();
		FOnAuthKeyboard = new TSSHAuthKeyboardEvent();
		FOnAuthKeyboardResponse = new TSSHAuthKeyboardResponseEvent();
		FOnFurtherAuthNeeded = new TSSHFurtherAuthNeededEvent();
		FOnBeforeOpenSession = new TSSHBeforeOpenSessionEvent();
		FOnBeforeOpenShell = new TSSHBeforeOpenShellEvent();
		FOnBeforeOpenCommand = new TSSHBeforeOpenCommandEvent();
		FOnBeforeOpenSubsystem = new TSSHBeforeOpenSubsystemEvent();
		FOnBeforeOpenClientForwarding = new TSSHBeforeOpenClientForwardingEvent();
		FOnBeforeOpenX11Forwarding = new TSSHBeforeOpenX11ForwardingEvent();
		FOnOpenSession = new TSSHOpenSessionEvent();
		FOnOpenShell = new TSSHOpenShellEvent();
		FOnOpenCommand = new TSSHOpenCommandEvent();
		FOnOpenSubsystem = new TSSHOpenSubsystemEvent();
		FOnOpenClientForwarding = new TSSHOpenClientForwardingEvent();
		FOnOpenServerForwarding = new TSSHOpenServerForwardingEvent();
		FOnOpenX11Forwarding = new TSSHOpenX11ForwardingEvent();
		FOnServerForwardingFailed = new TSSHServerForwardingFailedEvent();
		FOnServerForwardingRequest = new TSSHServerForwardingRequestEvent();
		FOnServerForwardingCancel = new TSSHServerForwardingCancelEvent();
		FOnX11ForwardingRequest = new TSSHX11ForwardingRequestEvent();
		FOnTerminalRequest = new TSSHTerminalRequestEvent();
		FOnSpecialMessageReceived = new TSSHSpecialMessageEvent();

		FServerNewLine = TByteArrayConst.assign(SBConstants.CRLFByteArray);

		FActiveService = TSSHServerProtService.spsNone;

		FAuthenticationTypes = 30;

		FPassedKeys = new TElStringList();
		FKeyboardRequests = new TElStringList();
		FChannelPool = new ArrayList();

		FAllowedSubsystems = new TElStringList();

		FAllowedServerForwardings = new ArrayList();

		FTermInfo = new TElTerminalInfo();

		FZlibInitialized = false;
		FPendingKeys = new TElSSHPendingKeys();

		FBannerSendStage = TSBSSHBannerSendStage.bssAfterSuccess;

		FNegotiationInProgress = false;
		FAuthOrder = TSBSSHAuthOrder.aoDefault;

		int[][] refPriorities = new int[][] { FAuthPriorities };
		SBUtils.setLength(refPriorities, 5);
		FAuthPriorities = refPriorities[0];
		for (j = 0, j2 = (FAuthPriorities != null ? FAuthPriorities.length : 0) - 1; j <= j2; j++)
		{
			FAuthPriorities[j] = 0;
		}

		byte[][] refIV = new byte[][] { FClientIV };
		SBUtils.setLength(refIV, 0);
		FClientIV = refIV[0];
		refIV = new byte[][] { FServerIV };
		SBUtils.setLength(refIV, 0);
		FServerIV = refIV[0];

		FMinWindowSize = 2048;
		FDefaultWindowSize = 65536;

		FAdditionalSettings = new TElSSHServerAdditionalSettings();
	}

	@Override
	public void Destroy()
	{
		int i;
		int i2;

		clearChannels();

		Object[] refObj = new Object[] { FPendingKeys };
		SBUtils.freeAndNil(refObj);
		FPendingKeys = (TObject) refObj[0];
		refObj = new Object[] { FPassedKeys };
		SBUtils.freeAndNil(refObj);
		FPassedKeys = (TElStringList) refObj[0];
		refObj = new Object[] { FKeyboardRequests };
		SBUtils.freeAndNil(refObj);
		FKeyboardRequests = (TElStringList) refObj[0];

		for (i = 0, i2 = FChannelPool.getCount() - 1; i <= i2; i++)
		{
			((TElSSHTunnelConnection) FChannelPool.getItem(i)).Free();
		}

		refObj = new Object[] { FChannelPool };
		SBUtils.freeAndNil(refObj);
		FChannelPool = (ArrayList) refObj[0];
		refObj = new Object[] { FAllowedSubsystems };
		SBUtils.freeAndNil(refObj);
		FAllowedSubsystems = (TElStringList) refObj[0];
		
		for (i = 0, i2 = FAllowedServerForwardings.getCount() - 1; i <= i2; i++)
		{
			((TElSSHServerForwarding) FAllowedServerForwardings.getItem(i)).Free();
		}

		refObj = new Object[] { FAllowedServerForwardings };
		SBUtils.freeAndNil(refObj);
		FAllowedServerForwardings = (ArrayList) refObj[0];
		refObj = new Object[] { FTermInfo };
		SBUtils.freeAndNil(refObj);
		FTermInfo = (TElTerminalInfo) refObj[0];
		refObj = new Object[] { FAdditionalSettings };
		SBUtils.freeAndNil(refObj);
		FAdditionalSettings = (TElSSHServerAdditionalSettings) refObj[0];

		if (FZlibInitialized)
		{
			finalizeZlib();
		}

		int[][] refPriorities = new int[][] { FAuthPriorities };
		SBUtils.releaseArray(refPriorities);
		FAuthPriorities = refPriorities[0];
		byte[][] refIV = new byte[][] { FClientIV };
		SBUtils.releaseArray(refIV);
		FClientIV = refIV[0];
		refIV = new byte[][] { FServerIV };
		SBUtils.releaseArray(refIV);
		FServerIV = refIV[0];
		super.Destroy();
	}
}
