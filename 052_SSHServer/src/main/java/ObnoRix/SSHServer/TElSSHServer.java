package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHReceiveState;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

//
//  This class implements SSH server functionality.
//
public class TElSSHServer extends TElSSHClass
{
	/**
	 * Runs once when the class loads, before any instance can use its constants.
	 */
	static
	{
		fpc_init_typed_consts_helper();
    }

	protected String FClientCloseReason;
	protected boolean FAfterSendKexInit;
	protected byte[] FClientSoftwareName;
	protected byte[] FChangePwdPrompt;
	protected int dhNMi;
	protected int dhNMa;
	protected int dhN;
	protected boolean FOldGexUsed;
	/**
	 * analyseBuffer reads this field: ordinal 1 takes the identification-line branch, and every
	 * other value goes to packet parsing.
	 */
	protected TSSHServerState FServerState;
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
	protected int FKexKeyIndex;
	protected int FAuthKeyIndex;
	protected TElTerminalInfo FTermInfo;
	protected boolean FZlibInitialized;
	protected byte[] FDecompressionBuffer;

	protected boolean FIgnoreNextKexPacket;
	protected boolean FRenegotiating;
	protected boolean FNegotiationInProgress;
	protected boolean FKexInitSent;
	protected TObject FPendingKeys;

	protected TSBSSHBannerSendStage FBannerSendStage;
	protected boolean FObfuscationSeedReceived;
	protected boolean FObfuscationInitialized;
	protected boolean FObfuscationFailed;

	protected TSBSSHAuthOrder FAuthOrder;
	protected int[] FAuthPriorities;
	protected int FDefaultWindowSize;
	protected int FMinWindowSize;

	protected byte[] FClientIV;
	protected byte[] FServerIV;
	protected int FClientCounterLow;
	protected int FClientCounterHigh;
	protected boolean FClientCounterSet;

	protected int FServerCounterLow;
	protected int FServerCounterHigh;
	protected boolean FServerCounterSet;

	protected TElSSHServerAdditionalSettings FAdditionalSettings;
	
	/**
	 * sendIdentificationString formats this template with getRemainingDays and uses the result as
	 * FSoftwareName when its version/name check holds.
	 */
	static String sendIdentificationString$$406$SB_EVAL_CONTENT_TPL = "ObnoRix_EVAL_expires_in_%d_days";

	static int ssh2KexDHPower$$500$E = 4369;

	/**
	 * Handles the bytes now in FInBuffer and sets FInBufferNeeded and FInBufferIndex for the next
	 * read. The seed phase comes first, then the identification line, then packet headers and
	 * bodies in turn. Errors go through doError and either doCloseConnection or closeByError, and
	 * the method returns early.
	 */
	protected final void analyseBuffer() {
		byte[] origDigest = new byte[0];
		int sshIdIndex = 0, i = 0, LenDecData = 0;
		
		if (this.FObfuscateHandshake && !this.FObfuscationSeedReceived)
		{
			// The obfuscation seed has to be handled before anything else
			if (this.FObfuscationFailed)
			{
				// Obfuscation failed: drop the input and wait for the next 16 bytes
				this.FInBufferIndex = 0;
				this.FInBufferNeeded = 16;
			}
			else
				this.parseObfuscationSeed();

			// Returning here keeps seed bytes away from the identification parser on the same
			// call.
			return;
		}

		process:
		{
			switch (FServerState.fpcOrdinal())
			{
				case 1:
					// Waiting for the client identification line
					i = 0;
					while (i <= this.FInBufferIndex - (int) 1)
					{
						if (this.FObfuscateHandshake && this.FInBufferDeobfuscatedBytes <= i)
						{
							this.deobfuscateInput(this.FInBuffer, i, 1);
							this.FInBufferDeobfuscatedBytes = i + 1;
						}

						if (this.FInBuffer[i] == 10)
						{
							sshIdIndex = SBSSHServer.memPos(TByteArrayConst.assign(SBSSHConstants.SSH_IDENTIFIER), SBUtils.constLength(SBSSHConstants.SSH_IDENTIFIER), this.FInBuffer, i);
							if (sshIdIndex != 0)
							{
								this.FInBufferNeeded = (int) 255;
								this.FInBufferIndex = (int) 0;
							}

							// Drops a trailing CR from the line. For example, with "SSH-2.0-x\r\n"
							// the LF is at i=10 and byte 9 is 13, so 9 is passed as the length.
							if (i > 0 && this.FInBuffer[i - 1] != 13)
								this.parseClientIdentificationString(this.FInBuffer, i);
							else
								this.parseClientIdentificationString(this.FInBuffer, i - (int) 1);

							this.FServerState = TSSHServerState.ssIdentificationLineReceived;
							// The server KEXINIT goes out only if parsing the client line set no
							// error.
							if ((this).FLastError == 0)
								this.ssh2SendKexInit();

							// Moves past the LF so that the spool starts with the first byte after
							// the identification line.
							++i;
							if (this.FInBufferIndex > i)
							{
								// Keep the bytes following the identification line for later processing
								byte[][] spoolRef = new byte[][] { this.FInSpool };
								// Bytes after the line may already hold the first binary packet.
								// They are copied into FInSpool because FInBuffer is reset just
								// below.
								SBUtils.setLength(spoolRef, this.FInBufferIndex - i);
								this.FInSpool = spoolRef[0];
								SBUtils.sbMove(this.FInBuffer, i, this.FInSpool, 0, this.FInBufferIndex - i);
							}

							this.FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
							this.FInBufferIndex = (int) 0;
							// Binary parsing starts by asking for an 8-byte record header.
							this.FInBufferNeeded = (int) 8;
							if (this.FObfuscatePackets)
								this.FInBufferDeobfuscatedBytes = (int) 0;

							// Replays the spooled bytes through dataAvailable until they are used
							// up or an error comes up, so packets that arrived with the
							// identification line are not lost.
							while ((this.FInSpool != null ? this.FInSpool.length : 0) > 0 && (this).FLastError == 0)
								this.dataAvailable();

							return;
						}

						++i;
					}

					// No LF yet. While the buffer has fewer than 4 bytes, or memPos finds the
					// identifier, the method waits for more input up to 255 bytes. Past that
					// limit, or when the identifier test fails, it raises error 1 and closes the
					// connection.
					if (this.FInBufferIndex < 4 || SBSSHServer.memPos(TByteArrayConst.assign(SBSSHConstants.SSH_IDENTIFIER), SBUtils.constLength(SBSSHConstants.SSH_IDENTIFIER), this.FInBuffer, this.FInBufferIndex) >= 0)
					{
						if (this.FInBufferIndex < (int) 255)
							break process;
						(this).doError(1);
						(this).doCloseConnection();
						break process;
					}
					else
					{
						(this).doError(1);
						(this).doCloseConnection();
						break process;
					}

				default:
					// Ordinal 0 means a header is expected. The state switches to the body before
					// the header is parsed, so the next call handles the rest of the record.
					if (this.FReceiveState.fpcOrdinal() == 0)
					{
						this.FReceiveState = TSSHReceiveState.rsRecordWanted;
						if (this.FObfuscatePackets)
						{
							this.deobfuscateInput(this.FInBuffer, this.FInBufferDeobfuscatedBytes, this.FInBufferIndex - this.FInBufferDeobfuscatedBytes);
							this.FInBufferDeobfuscatedBytes = this.FInBufferIndex;
						}

						this.ssh2ParseTransportLayerHeader(this.FInBuffer, this.FInBufferIndex);
					}
					else if (this.FReceiveState.fpcOrdinal() == 1)
					{
						if (this.FObfuscatePackets)
						{
							this.deobfuscateInput(this.FInBuffer, this.FInBufferDeobfuscatedBytes, this.FInBufferIndex - this.FInBufferDeobfuscatedBytes);
							this.FInBufferDeobfuscatedBytes = this.FInBufferIndex;
						}

						int ret;
						// When FSSH2State has ordinal 1, the body is decrypted and its MAC checked
						// before parsing. Otherwise the raw bytes are parsed, less only the
						// padding.
						if (this.FSSH2State.fpcOrdinal() == 1)
						{
							// For cipher ids 31–36 the whole rest after FInBufferOffset is
							// decrypted. Otherwise the trailing MAC digest is left out. For
							// example, index 60, offset 4 and a 20-byte digest give LenDecData 36.
							switch (this.FSSH2Params.EncryptionAlgorithmCS)
							{
								case 31:
								case 32:
								case 33:
								case 34:
								case 35:
								case 36:
									LenDecData = this.FInBufferIndex - this.FInBufferOffset;
									break;

								default:
									LenDecData = this.FInBufferIndex - this.FInBufferOffset - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS];
									break;
							}

							byte[][] tmp1 = new byte[][] { this.FInBuffer };
							ret = this.ssh2DecryptPacket(this.FInBuffer, this.FInBufferOffset, tmp1, this.FInBufferOffset, LenDecData) ? 1 : 0;
							this.FInBuffer = tmp1[0];
							if (ret == 0)
							{
								(this).doError(105);
								this.closeByError(5, "Invalid MAC");
								return;
							}

							// These MAC algorithms get no separate MAC check here
							if (!(this.FSSH2Params.MacAlgorithmCS == 4 || this.FSSH2Params.MacAlgorithmCS == 16 || this.FSSH2Params.MacAlgorithmCS == 17 || this.FSSH2Params.MacAlgorithmCS == 18))
							{
								// Guards against a buffer shorter than the digest, which would
								// make the copy offset negative.
								if (this.FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS] < 0)
								{
									(this).doError(105);
									this.closeByError(5, "Invalid MAC");
									return;
								}

								// ret works as a flag: 2 stops after closeByError and 0 goes on to
								// parsing. The finally releases origDigest even if validation
								// throws.
								try
								{
									byte[][] tmp2 = new byte[][] { origDigest };
									SBUtils.setLength(tmp2, SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS]);
									origDigest = tmp2[0];
									SBUtils.sbMove(this.FInBuffer, this.FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS], origDigest, 0, SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS]);
									if (!this.ssh2ValidateMAC(this.FInBufferHeader, this.FInBufferHeader != null ? this.FInBufferHeader.length : 0, this.FInBuffer, this.FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS], origDigest))
									{
										(this).doError(105);
										this.closeByError(5, "Invalid MAC");
										ret = 2;
									}
									else
										ret = 0;
								}
								finally
								{
									byte[][] tmp3 = new byte[][] { origDigest };
									SBUtils.releaseArray(tmp3);
									origDigest = tmp3[0];
								}

								if (ret != 0)
									return;
							}

							// The payload length is the buffer length minus padding and MAC
							// digest. For MAC ids 16–18 one more byte is removed. For example,
							// index 64, padding 8 and digest 16 give 40, or 39 for those ids.
							if (!(this.FSSH2Params.MacAlgorithmCS == 16 || this.FSSH2Params.MacAlgorithmCS == 17 || this.FSSH2Params.MacAlgorithmCS == 18))
								this.ssh2ParseOnTransportLayer(this.FInBuffer, this.FInBufferIndex - this.FPaddingSize - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS]);
							else
								this.ssh2ParseOnTransportLayer(this.FInBuffer, this.FInBufferIndex - this.FPaddingSize - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS] - (int) 1);
						}
						else
							this.ssh2ParseOnTransportLayer(this.FInBuffer, this.FInBufferIndex - this.FPaddingSize);

						// Sets the size of the next header read: 4 bytes for cipher ids 31–36,
						// otherwise the cipher block size with a floor of 8 (block 16 gives 16,
						// block 0 gives 8).
						if (this.FSSH2State.fpcOrdinal() == 1)
						{
							switch (this.FSSH2Params.EncryptionAlgorithmCS)
							{
								case 31:
								case 32:
								case 33:
								case 34:
								case 35:
								case 36:
									this.FInBufferNeeded = 4;
									break;

								default:
									this.FInBufferNeeded = SBSSHServer.max(8, this.FSSH2Params.EncCSBlockSize);
									break;
							}
						}
						else
							this.FInBufferNeeded = SBSSHServer.max(8, this.FSSH2Params.EncCSBlockSize);

						this.FInBufferIndex = (int) 0;
						if (this.FObfuscatePackets)
							this.FInBufferDeobfuscatedBytes = (int) 0;

						this.FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
					}

					break;
			}
		}
	}

	/**
	 * Builds and sends the server identification line from FSoftwareName. The name is cut at its
	 * first space and then at the first DashByteArray match, prefixed with SSH_20_IDENTIFIER and
	 * limited to 253 bytes. For example, "MyServer 1.0" becomes the prefix followed by "MyServer".
	 */
	protected final void sendIdentificationString()
	{
		byte[] tmp = new byte[0];
		byte[] IdString = new byte[0];
		int Index = 0;
		// When getVersion is nonzero or the user and company names do not compare equal,
		// FSoftwareName is replaced with the template text.
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
			this.FSoftwareName = SBStrUtils.format(sendIdentificationString$$406$SB_EVAL_CONTENT_TPL, new Object[] {SBUtils.getRemainingDays()});

		IdString = SBUtils.bytesOfString(this.FSoftwareName);

		try
		{
			Index = SBStrUtils.sbPos((byte)0x20, IdString);
			if (Index >= 0)
				IdString = SBStrUtils.sbCopy(IdString, 0, Index);

			Index = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.DashByteArray), IdString, 0);
			if (Index >= 0)
				IdString = SBStrUtils.sbCopy(IdString, 0, Index);

			tmp = IdString;
			IdString = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_20_IDENTIFIER), tmp);
			byte[][] tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
			if ((IdString != null ? IdString.length : 0) > 253)
				IdString = SBStrUtils.copy(IdString, 0, 253);

			// ServerVersionString keeps the line without FServerNewLine, and only the sent copy
			// carries the line ending.
			this.FHandshakeParams.ServerVersionString = IdString;
			tmp = IdString;
			IdString = SBUtils.sbConcatArrays(tmp, this.FServerNewLine);
			tmpRef = new byte[][] { tmp };
			SBUtils.releaseArray(tmpRef);
			tmp = tmpRef[0];
			if (this.FObfuscatePackets)
				this.obfuscateOutput(IdString, 0, IdString != null ? IdString.length : 0);
			// The state becomes ssIdentificationLineSent before doSend, so analyseBuffer's
			// identification branch applies from this point on.
			this.FServerState = TSSHServerState.ssIdentificationLineSent;
			(this).doSend(IdString, IdString != null ? IdString.length : 0);
		}
		finally
		{
			byte[][] idRef = new byte[][] { IdString };
			SBUtils.releaseArray(idRef);
			IdString = idRef[0];
		}
	}

	protected final void parseObfuscationSeed()
	{
		int Magic = 0;
		int Size = 0;
		if (!this.FObfuscationInitialized)
		{
			byte[][] seedRef = new byte[][] { this.FObfuscationSeed };
			SBUtils.setLength(seedRef, 16);
			this.FObfuscationSeed = seedRef[0];
			SBUtils.sbMove(this.FInBuffer, 0, this.FObfuscationSeed, 0, 16);
			try
			{
				this.initializeObfuscation(true);
				this.FObfuscationInitialized = true;
				this.deobfuscateInput(this.FInBuffer, 16, 8);
				// Big-endian magic value and padding size follow the seed
				Magic = (this.FInBuffer[17] & 0xff) << (int) 16 | (this.FInBuffer[16] & 0xff) << (int) 24 | (this.FInBuffer[18] & 0xff) << (int) 8 | (this.FInBuffer[19] & 0xff);
				Size = (this.FInBuffer[21] & 0xff) << (int) 16 | (this.FInBuffer[20] & 0xff) << (int) 24 | (this.FInBuffer[22] & 0xff) << (int) 8 | (this.FInBuffer[23] & 0xff);
				// Unsigned comparison: reject sizes above 0x2000
				if (Magic != (int) 200657534 || (Size ^ (int)0x80000000) > (int)0x80002000)
				{
					this.finalizeObfuscation();
					this.FObfuscationFailed = true;
				}

				this.FInBufferNeeded = Size;
				this.FInBufferIndex = (int) 0;
			}
			catch (Exception ee)
			{
				// defaultExceptionHandler decides whether to rethrow. Otherwise the seed is marked
				// failed and analyseBuffer discards input in 16-byte steps.
				if (SBUtils.defaultExceptionHandler(ee))
					throw ee;
				this.FObfuscationFailed = true;
			}
		}
		else
		{
			this.deobfuscateInput(this.FInBuffer, 0, this.FInBufferIndex);
			this.FObfuscationSeedReceived = true;
			this.FInBufferDeobfuscatedBytes = (int) 0;
			this.FInBufferIndex = (int) 0;
			this.FInBufferNeeded = (int) 255;
			this.sendIdentificationString();
		}
	}

	/**
	 * Passes the tunnel to ssh2CloseTunnel. The argument must be a TElSSHServerTunnelConnection,
	 * or the cast throws ClassCastException.
	 */
	protected void closeTunnel(TElSSHTunnelConnection Tunnel, boolean FlushCachedData)
	{
		ssh2CloseTunnel((TElSSHServerTunnelConnection)Tunnel, FlushCachedData);
	}
}
