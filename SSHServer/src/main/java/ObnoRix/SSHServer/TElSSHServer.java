package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBECMath;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TMessageDigest128;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.Base.TMessageDigest256;
import ObnoRix.Base.TMessageDigest384;
import ObnoRix.Base.TMessageDigest512;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBMathProgressFunc;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.EElSSHSilentException;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnelParams;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSBSSHKeyFormat;
import ObnoRix.SSHCommon.TSSH1State;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHReceiveState;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

//
//  This class implements SSH server functionality.
//
public class TElSSHServer extends TElSSHClass
{

    /**
     * Reason text the client gave when it closed; open resets it to an empty string.
     */
	/**
	 * Description text from the client's disconnect message, decoded by ssh2ParseClientDisconnect.
	 */
	protected String FClientCloseReason;
    /**
     * Set after KEXINIT is sent and cleared by ssh2SendNewKeys, together with FKexInitSent.
     */
   /**
    * Cleared together with FKexInitSent once user authentication fully succeeds.
    */
  // ---------- Private Properties ----------
  
  /** <b>true</b> after KEXINIT has been sent; reset on successful authentication. */
	protected boolean FAfterSendKexInit;
    /**
     * Software name taken from the client's identification; open truncates it to zero length so a
     * reused object starts clean.
     */
	/**
	 * Raw software-name bytes from the client, searched by the client-detection methods below.
	 */
    /**
     * Software-name part of the client's identification line (the text after the version and its
     * dash), filled by parseClientIdentificationString.
     */
	protected byte[] FClientSoftwareName;
	protected byte[] FChangePwdPrompt;
	/**
	 * Size values from the last group-exchange request; the one-value form leaves dhNMi and dhNMa
	 * at 0.
	 */
	protected int dhNMi;
	protected int dhNMa;
  /**
   * Requested modulus size that findSuitableDHGroup compares against SSH_MODULI_SIZES.
   */
	protected int dhN;
	/**
	 * Selects which size values enter the exchange hash: true hashes dhN alone, while false hashes
	 * dhNMi, dhN and dhNMa in that order, each as a four-byte value.
	 */
	/**
	 * True when the last request used the one-value form, so later processing can tell the two
	 * forms apart.
	 */
	protected boolean FOldGexUsed;
    /**
     * Connection state; open, close(boolean) and close(int, String) all set it back to ssBefore.
     */
	/**
	 * analyseBuffer reads this field: ordinal 1 takes the identification-line branch, and every
	 * other value goes to packet parsing.
	 */
	protected TSSHServerState FServerState;
	/**
	 * Gates service requests: a request is accepted only while this field's ordinal is below 1,
	 * and acceptance sets it to spsAuth.
	 */
    /**
     * Its ordinal gates dispatch: user-authentication codes need at least 1, connection codes need
     * exactly 2 plus passed authentication.
     */
	protected TSSHServerProtService FActiveService;
  //! Occurs when server received an authentication request.
	protected TSSHAuthAttemptEvent FOnAuthAttempt;
	protected TSSHAuthenticationFailedEvent FOnAuthFailed;
  /** Handler that supplies the authentication banner. */
	protected TSSHAuthBannerEvent FOnAuthBanner;
  //! Occurs when the server received a password-based authentication request.
	protected TSSHAuthPasswordEvent FOnAuthPassword;
  //! Occurs when the server receives a password change request.
	protected TSSHAuthPasswordChangeEvent FOnAuthPasswordChange;
  //! Occurs when server received a public key-based authentication request.
	protected TSSHAuthPublicKeyEvent FOnAuthPublicKey;
  //! Occurs when the server receives a hostbased authentication request.
	protected TSSHAuthHostbasedEvent FOnAuthHostbased;
  /** Occurs if authentication attempt is by keyboard-interactive method. */
	protected TSSHAuthKeyboardEvent FOnAuthKeyboard;
  //! Occurs when the server receives a keyboard response.
	protected TSSHAuthKeyboardResponseEvent FOnAuthKeyboardResponse;
	protected TSSHFurtherAuthNeededEvent FOnFurtherAuthNeeded;
	protected TSSHBeforeOpenSessionEvent FOnBeforeOpenSession;
	protected TSSHBeforeOpenShellEvent FOnBeforeOpenShell;
	protected TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand;
	protected TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem;
	protected TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding;
    /**
     * The fourteen handler fields are protected, so subclasses reach them directly without the
     * copying that the public accessors do. Each field keeps one object identity for the life of
     * the server, because the setters only overwrite its contents.
     */
	protected TSSHBeforeOpenX11ForwardingEvent FOnBeforeOpenX11Forwarding;
	/**
	 * These event handlers are called only when their method.code is not null, and only after the
	 * open confirmation has been sent.
	 */
	protected TSSHOpenSessionEvent FOnOpenSession;
	/**
	 * Open events, invoked only after the matching before-open hook returns true and only if a
	 * handler is assigned.
	 */
	protected TSSHOpenShellEvent FOnOpenShell;
	protected TSSHOpenCommandEvent FOnOpenCommand;
	protected TSSHOpenSubsystemEvent FOnOpenSubsystem;
	protected TSSHOpenClientForwardingEvent FOnOpenClientForwarding;
   /**
    * Fired when a channel opened for a server forwarding (FServerPF) receives its open
    * confirmation.
    */
	protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding;
   //X11 forwarding
	protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding;
	protected TSSHServerForwardingFailedEvent FOnServerForwardingFailed;
	protected TSSHServerForwardingRequestEvent FOnServerForwardingRequest;
	protected TSSHServerForwardingCancelEvent FOnServerForwardingCancel;
	protected TSSHX11ForwardingRequestEvent FOnX11ForwardingRequest;
	protected TSSHTerminalRequestEvent FOnTerminalRequest;
	protected TSSHSpecialMessageEvent FOnSpecialMessageReceived;

    /**
     * Keys already accepted in this session; open clears the list so nothing carries over between
     * connections.
     */
  //! List of passed keys
  /*
  Each element of list have the following format:
  username + MD5(publickey)
  */
	protected TElStringList FPassedKeys;
   /**
    * Prompts sent in the last info request; each response round copies them out, clears the list,
    * and lets the auth handler refill it with the next prompts.
    */
  /** List for storing keyboard requests.  */
	protected TElStringList FKeyboardRequests;

	protected ArrayList FChannelPool;
	/**
	 * Subsystem names a client may open; any name not found here is refused before the hook is
	 * consulted.
	 */
	protected TElStringList FAllowedSubsystems;
	/**
	 * Holds TElSSHServerForwarding entries keyed by host and the port the handler reported, used
	 * to refuse duplicates and found again on cancel.
	 */
	protected ArrayList FAllowedServerForwardings;
	protected TElSSHCustomKeyStorage FKexKeyStorage;
    /**
     * Index into the key-exchange key storage; open sets it to -1, meaning no key is chosen yet.
     */
    /**
     * Index in getKexKeyStorage() of the temporary RSA key chosen by ssh2InitiateKeyExchange.
     */
	/**
	 * Index into getKexKeyStorage() of the transient RSA key. Its private part decrypts the
	 * client's secret and its public blob goes into the exchange hash.
	 */
	protected int FKexKeyIndex;
    /**
     * Index in getKeyStorage() of the host key sent during RSA key exchange.
     */
	/**
	 * Index of the key that ssh2CalculateSignature uses to sign the exchange hash.
	 */
	protected int FAuthKeyIndex;
	protected TElTerminalInfo FTermInfo;
	/**
	 * Set elsewhere once compression contexts exist; finalizeZlib clears it so the contexts are
	 * finalized at most once.
	 */
    /**
     * Tracks whether the zlib contexts hold live state, so they are finalized before any
     * re-initialization.
     */
	/**
	 * Records whether the compression and decompression contexts have been initialized, so the
	 * next key activation finalizes them before initializing them again.
	 */
    /**
     * Incoming packets are decompressed only while this is set, so an enabled compression
     * algorithm has no effect until it is true.
     */
	protected boolean FZlibInitialized;
	/**
	 * Accumulates decompressed output; ssh2DecompressPacket empties it before each decompression.
	 */
    /**
     * Receives the output of ssh2DecompressPacket; its length replaces the packet size during
     * dispatch.
     */
  /**
   * Null until the first chunk arrives; this code only appends to it and never clears it.
   */
	protected byte[] FDecompressionBuffer;

    /**
     * When set, the next message with code 30 is dropped unparsed and the flag is cleared, so it
     * skips exactly one packet.
     */
	protected boolean FIgnoreNextKexPacket;
    /**
     * Set only by renegotiateCiphers before it sends a new KEXINIT, and cleared by open.
     */
	protected boolean FRenegotiating;
    /**
     * Set when KEXINIT is sent; nothing in this class clears it.
     */
	/**
	 * Cleared by ssh2ParseClientNewkeys once the new keys are in use.
	 */
	protected boolean FNegotiationInProgress;
   /**
    * Reset to false after authentication succeeds.
    */
  /** Property that indicates that KEXINIT was sent. <b>true</b> indicates that KEXINIT was sent. */
	protected boolean FKexInitSent;
	/**
	 * Holds a TElSSHPendingKeys; ssh2ActualizeKeys casts it unchecked, so any other type or null
	 * makes that call throw.
	 */
	/**
	 * Must hold a TElSSHPendingKeys, because ssh2GenerateKeys casts it and writes into it; null or
	 * any other type there makes that method throw.
	 */
	protected TObject FPendingKeys;

    /**
     * A stage whose ordinal is 1 makes ssh2SendUserauthSuccess send the banner just before the
     * success message.
     */
  /** Banner send stage. */
	protected TSBSSHBannerSendStage FBannerSendStage;
	protected boolean FObfuscationSeedReceived;
	protected boolean FObfuscationInitialized;
	protected boolean FObfuscationFailed;

  //! Order of authentication types - password or key types authentication first.
	protected TSBSSHAuthOrder FAuthOrder;
	protected int[] FAuthPriorities;
    /**
     * Stored as given, with no range check in this class.
     */
   /**
    * Amount added to a channel's local window, and sent in a window adjust, each time that window
    * falls below FMinWindowSize.
    */
	protected int FDefaultWindowSize;
   /**
    * Threshold below which an incoming data packet triggers a window adjust.
    */
	protected int FMinWindowSize;

    /**
     * IV kept for codes 31 to 36 instead of being set on the key material; it is replaced on every
     * call.
     */
	protected byte[] FClientIV;
	/**
	 * IV and two-int counter for the algorithms listed in ssh2SetEncryptionKeys; that method
	 * clones the IV into here, zeroes both counter halves and clears FServerCounterSet on every
	 * rekey.
	 */
	protected byte[] FServerIV;
    /**
     * Counter halves and flag, reset to zero and false whenever keys are installed for codes 31 to
     * 36.
     */
	protected int FClientCounterLow;
	protected int FClientCounterHigh;
	protected boolean FClientCounterSet;

	protected int FServerCounterLow;
	protected int FServerCounterHigh;
	protected boolean FServerCounterSet;

	/**
	 * Extra server options; the signing code reads only getUseKexHashAlgorithmForInnerHash from
	 * it, for keys of algorithm 0.
	 */
	/**
	 * This holds the status code and text for refused channel opens. It is reset to 1 and
	 * "Forbidden" before each before-open hook runs.
	 */
	protected TElSSHServerAdditionalSettings FAdditionalSettings;
	
	/**
	 * sendIdentificationString formats this template with getRemainingDays and uses the result as
	 * FSoftwareName when its version/name check holds.
	 */
	static String sendIdentificationString$$406$SB_EVAL_CONTENT_TPL = "ObnoRix_EVAL_expires_in_%d_days";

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
					while (i <= this.FInBufferIndex - 1)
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
								this.FInBufferNeeded = 255;
								this.FInBufferIndex = 0;
							}

							// Drops a trailing CR from the line. For example, with "SSH-2.0-x\r\n"
							// the LF is at i=10 and byte 9 is 13, so 9 is passed as the length.
							if (i > 0 && this.FInBuffer[i - 1] != 13)
								this.parseClientIdentificationString(this.FInBuffer, i);
							else
								this.parseClientIdentificationString(this.FInBuffer, i - 1);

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
							this.FInBufferIndex = 0;
							// Binary parsing starts by asking for an 8-byte record header.
							this.FInBufferNeeded = 8;
							if (this.FObfuscatePackets)
								this.FInBufferDeobfuscatedBytes = 0;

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
						if (this.FInBufferIndex < 255)
							break process;
						(this).doError(SBSSHConstants.ERROR_SSH_INVALID_IDENTIFICATION_STRING);
						(this).doCloseConnection();
						break process;
					}
					else
					{
						(this).doError(SBSSHConstants.ERROR_SSH_INVALID_IDENTIFICATION_STRING);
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
								(this).doError(SBSSHConstants.ERROR_SSH_INVALID_MAC);
								this.closeByError(SBSSHConstants.SSH_DISCONNECT_MAC_ERROR, "Invalid MAC");
								return;
							}

							// These MAC algorithms get no separate MAC check here
							if (!(this.FSSH2Params.MacAlgorithmCS == 4 || this.FSSH2Params.MacAlgorithmCS == 16 || this.FSSH2Params.MacAlgorithmCS == 17 || this.FSSH2Params.MacAlgorithmCS == 18))
							{
								// Guards against a buffer shorter than the digest, which would
								// make the copy offset negative.
								if (this.FInBufferIndex - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS] < 0)
								{
									(this).doError(SBSSHConstants.ERROR_SSH_INVALID_MAC);
									this.closeByError(SBSSHConstants.SSH_DISCONNECT_MAC_ERROR, "Invalid MAC");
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
										(this).doError(SBSSHConstants.ERROR_SSH_INVALID_MAC);
										this.closeByError(SBSSHConstants.SSH_DISCONNECT_MAC_ERROR, "Invalid MAC");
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
								this.ssh2ParseOnTransportLayer(this.FInBuffer, this.FInBufferIndex - this.FPaddingSize - SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS] - 1);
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

						this.FInBufferIndex = 0;
						if (this.FObfuscatePackets)
							this.FInBufferDeobfuscatedBytes = 0;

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
				Magic = (this.FInBuffer[17] & 0xff) << 16 | (this.FInBuffer[16] & 0xff) << 24 | (this.FInBuffer[18] & 0xff) << 8 | (this.FInBuffer[19] & 0xff);
				Size = (this.FInBuffer[21] & 0xff) << 16 | (this.FInBuffer[20] & 0xff) << 24 | (this.FInBuffer[22] & 0xff) << 8 | (this.FInBuffer[23] & 0xff);
				// Unsigned comparison: reject sizes above 0x2000
				if (Magic != 200657534 || (Size ^ (int)0x80000000) > (int)0x80002000)
				{
					this.finalizeObfuscation();
					this.FObfuscationFailed = true;
				}

				this.FInBufferNeeded = Size;
				this.FInBufferIndex = 0;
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
			this.FInBufferDeobfuscatedBytes = 0;
			this.FInBufferIndex = 0;
			this.FInBufferNeeded = 255;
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

/*
 * Implements two steps of the SSH-2 server's outgoing side: closing a channel tunnel and building
 * an outgoing transport packet. ssh2CloseTunnel either closes a channel now or sets a flag to
 * close it later, and sends its messages in a fixed order. ssh2SendOnTransportLayer expects the
 * payload to be already written at FOutBuffer[5]. It fills in the header and padding, encrypts in
 * place and appends the MAC, then hands the buffer to doSend.
 */
	
	// Closes the tunnel right away, or marks it to be closed once its cached data has been sent.
	protected final void ssh2CloseTunnel(TElSSHServerTunnelConnection Tunnel, boolean FlushCachedData)
	{
		if ((!FlushCachedData) || (Tunnel.getWindowBufferLength() == 0))            
		{
			// The channel is marked closed locally before anything is sent, so the exit report,
			// EOF and close all go out in this one call.
			Tunnel.setLocalChannelClosed(true);
			if (!Tunnel.getReturnExitStatus())
			{
				// Exit status takes precedence; an exit signal is sent only when no exit status is
				// requested.
				if (Tunnel.getReturnExitSignal())
				{
					ssh2SendChannelExitSignal(Tunnel.getRemoteChannel(), Tunnel.getExitSignal(), Tunnel.getExitMessage(), false);
				}
			}
			else
			{
				ssh2SendChannelExitStatus(Tunnel.getRemoteChannel(), Tunnel.getExitStatus());
			}
			if (!Tunnel.getEOFSent())
			{
				ssh2SendChannelEOF(Tunnel.getRemoteChannel());
			}
			ssh2SendChannelClose(Tunnel.getRemoteChannel());
		}
		else
		{        
			Tunnel.setCloseWhenDataIsSent(true);
		}			
	}
	
	
	// Compresses, pads, encrypts and sends the packet whose payload starts at FOutBuffer[5].
	protected final void ssh2SendOnTransportLayer(int Size)
	{
		int PaddingLength = 0;
		// MAC returned by the packet encryption
		byte[] Encrypted = new byte[0];
		int CompressedSize = 0;
		int EncBlockSize = 0;
		byte[] tmpBuffer = new byte[0];
		
		CompressedSize = 0;
		// Records the first payload byte, the message type, before compression can change the
		// buffer.
		FSSH2ServerLastMessage = ((int)0xff & (int)FOutBuffer[5]);
		
		try
		{
			if (((FSSH2Params.CompAlgorithmCS == 1) || (FSSH2Params.CompAlgorithmCS == 2)) && (FSSH2State.fpcOrdinal() == 1) && (FZlibInitialized))
			{
				try
				{
					byte[][] tmpRef = new byte[][] { tmpBuffer };
					SBUtils.setLength(tmpRef, Size);
					tmpBuffer = tmpRef[0];
					// The payload is copied out because the compressed result is written back over
					// the same region of FOutBuffer.
					SBUtils.sbMove(FOutBuffer, 5, tmpBuffer, 0, Size);
					
					byte[][] compressedRef = new byte[][] { tmpBuffer };
					int[] compressedSizeRef = new int[] { CompressedSize };
					ssh2CompressPacket(tmpBuffer, compressedRef, compressedSizeRef);
					tmpBuffer = compressedRef[0];
					CompressedSize = compressedSizeRef[0];
					
					SBUtils.sbMove(tmpBuffer, 0, FOutBuffer, 5, CompressedSize);	
					Size = CompressedSize;
				}
				catch (Exception  E)
				{
					if (!SBUtils.defaultExceptionHandler(E))
					{
						doError(SBSSHConstants.ERROR_SSH_COMPRESSION_ERROR);
						closeByError(SBSSHConstants.SSH_DISCONNECT_COMPRESSION_ERROR, E.getMessage());
						// On a compression failure the packet is dropped and the connection is
						// closed instead of sending data that was not compressed.
						return;
					}
					throw E;
				}
			}
			
			// The block size is at least 8, so unencrypted packets still get padded.
			EncBlockSize = SBSSHServer.max(8, FSSH2Params.EncCSBlockSize);
			if ( (FSSH2State.fpcOrdinal() == 1) && ((FEncryptionAlgorithmCS == 31) || (FEncryptionAlgorithmCS == 32) || (FEncryptionAlgorithmCS == 33) || (FEncryptionAlgorithmCS == 34) || (FEncryptionAlgorithmCS == 35) || (FEncryptionAlgorithmCS == 36)))
			{
				// For these algorithm codes the 4-byte length field is left out of the block
				// alignment.
				PaddingLength = (EncBlockSize - (Size + 1) % EncBlockSize & 0xff);
			}
			else
			{
				PaddingLength = (EncBlockSize - (Size + 5) % EncBlockSize & 0xff);
			}
			// Padding is at least 4 bytes: with block 16 and Size 26, (26+5)%16=15 gives 1, raised
			// to 17.
			if (PaddingLength < 4)
			{
				PaddingLength = (PaddingLength + (int)(EncBlockSize & 0xff) & 0xff);
			}
			// The big-endian length counts the padding-length byte, payload and padding, but not
			// this field or the MAC; with Size 20 and padding 7 it is 28.
			FOutBuffer[0] = (byte)((Size + PaddingLength + 1) >>> 24 & 0xff);
			FOutBuffer[1] = (byte)((Size + PaddingLength + 1) >>> 16 & 0xff);
			FOutBuffer[2] = (byte)((Size + PaddingLength + 1) >>> 8 & 0xff);
			FOutBuffer[3] = (byte)((Size + PaddingLength + 1) & 0xff);
			FOutBuffer[4] = (byte)(PaddingLength);
			// The padding is zero-filled, and is overwritten with random bytes only in state 1
			// below.
			SBUtils.fillChar(FOutBuffer, PaddingLength, (byte)0, (Size + 5));
			if (FSSH2State.fpcOrdinal() == 1)
			{
				int cnt = 0;
				for (int stop = PaddingLength - 1, _step = 1; (_step > 0) ? (cnt <= stop): (cnt >= stop); cnt += _step)
				{
					Integer rnd    = null/* was initialized */;
					rnd = (SBRandom.sbRndGenerate(255) & 0xff);
					FOutBuffer[cnt + Size + 5] = (byte)(rnd.intValue());
				}
				byte[][] outRef = new byte[][] { FOutBuffer };
				Encrypted = ssh2EncryptPacket(FOutBuffer, outRef, Size + 5 + PaddingLength);
				FOutBuffer = outRef[0];
			}
			// The sequence number advances for every packet, including unencrypted ones.
			FSSH2ServerSequenceNumber = FSSH2ServerSequenceNumber + 1;
			if ((FSSH2State.fpcOrdinal() != 1) || (FSSH2Params.MacAlgorithmSC == 4))
			{
				if (FObfuscatePackets)
				{
					obfuscateOutput(FOutBuffer, 0, Size + 5 + PaddingLength);
				}
				doSend(FOutBuffer, Size + 5 + PaddingLength);
			}
			else
			{
				// The MAC is placed directly after the padding, and the sent length includes it.
				SBUtils.sbMove(Encrypted, 0, FOutBuffer, Size + 5 + PaddingLength, (Encrypted != null ? Encrypted.length : 0));
				if (FObfuscatePackets)
				{
					obfuscateOutput(FOutBuffer, 0, Size + 5 + PaddingLength + (Encrypted != null ? Encrypted.length : 0));
				}
				doSend(FOutBuffer, Size + 5 + PaddingLength + (Encrypted != null ? Encrypted.length : 0));
			}
		}
		finally
		{
			byte[][] macRef = new byte[][] { Encrypted };
			// Both temporary buffers are released even when compression or sending throws.
			SBUtils.releaseArray(macRef);
			Encrypted = macRef[0];
			byte[][] tmpRef = new byte[][] { tmpBuffer };
			SBUtils.releaseArray(tmpRef);
			tmpBuffer = tmpRef[0];
		}
	}

/*
 * Server-side SSH2 helpers that settle the negotiated algorithms from the client's eight
 * comma-separated name-lists, find a stored host key for a public-key algorithm, draw a
 * Diffie-Hellman group from the moduli tables by requested size, collect decompressed bytes, and
 * create and look up channel connections. Negotiation writes each chosen id into both FSSH2Params
 * and the matching F* field. Channel helpers share the FChannels list and the FLastChannelIndex
 * counter. dhN must be set before a group is chosen.
 */

  /**
   * Walks list indexes 0 to 7 in order and takes the first name in the client's list that maps to
   * a known id and is enabled locally, so the client's order decides among names both sides allow.
   * A required list with no match raises error 6, closes with code 2 and returns at once, leaving
   * every later parameter as it was.
   */
  protected final void ssh2ChooseAlgorithms(TElStringList KexLines)
  {
    String Lex = "";
    int i = 0;
    int tmp;
    TElStringTokenizer Tokenizer;

    tmp = 0;

    Tokenizer = new TElStringTokenizer();

    try
    {

      Tokenizer.setDelimiters(",");
      // Empty tokens are dropped, so "a,,b" yields only a and b.
      Tokenizer.setReturnEmptyTokens(false);
      Tokenizer.setTrimSpaces(true);

      /* KexAlgorithm */
      Tokenizer.setSourceString(((KexLines.getString(0))));
      // -1 marks "no acceptable name yet" and stays so if the list runs out.
      i = -1;

      while (true)
      {
        // The one-element array is getNext's by-reference out slot; its value is copied back into
        // Lex.
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetKexByName(Lex);

        // Unknown names map to -1 and are skipped, as are known ids switched off in
        // FKexAlgorithms.
        if ((tmp != -1) && (FKexAlgorithms[tmp]))
        {
          i = tmp;
          break;
        }
        // The rejected name is released before the next token replaces it.
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        return;
      }

      FSSH2Params.KexAlgorithm = i;
      FKexAlgorithm = (short)i;

      // The hash id follows from the kex id: for example kex 7 gives 28933, kex 16 gives 28934,
      // and any id not listed, such as 0, falls through to 28929.
      if ((FKexAlgorithm == 3) || (FKexAlgorithm == 6) || ((FKexAlgorithm >= 9) && (FKexAlgorithm <= 13)) || (FKexAlgorithm == 18) || (FKexAlgorithm == 19))
        FSSH2Params.HashAlgorithm = 28932;
      else
      if ((FKexAlgorithm == 7) || (FKexAlgorithm == 14))
        FSSH2Params.HashAlgorithm = 28933;
      else
      if ((FKexAlgorithm == 8) || ((FKexAlgorithm >= 15) && (FKexAlgorithm <= 17)))
        FSSH2Params.HashAlgorithm = 28934;
      else
        FSSH2Params.HashAlgorithm = 28929;

      /* PublicKeyAlgorithm */

      Tokenizer.setSourceString(((KexLines.getString(1))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetPublicKeyAlgorithmByName(Lex);
        // A host-key algorithm must also pass publicKeyAvailable, so an enabled algorithm with no
        // usable key is passed over.
        if ((tmp != -1) && (getPublicKeyAlgorithm((short) tmp)) && (publicKeyAvailable(tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        return;
      }

      FSSH2Params.ServerHostKeyAlgorithm = i;
      FPublicKeyAlgorithm = (short)i;

      /* Encryption Client->Server */

      Tokenizer.setSourceString(((KexLines.getString(2))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetEncryptionAlgorithmByName(Lex);
        // Both cipher directions use the same acceptance test but are chosen independently and may
        // differ.
        if ((tmp != -1) && (getEncryptionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        return;
      }

      FSSH2Params.EncryptionAlgorithmCS = i;
      FEncryptionAlgorithmCS = (short)i;

      /* Encryption Server->Client */

      Tokenizer.setSourceString(((KexLines.getString(3))));
      i = -1;

      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetEncryptionAlgorithmByName(Lex);
        if ((tmp != -1) && (getEncryptionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        return;
      }

      FSSH2Params.EncryptionAlgorithmSC = i;
      FEncryptionAlgorithmSC = (short)i;

      /* MAC Client->Server; ciphers with built-in integrity imply their own MAC id */

      if ((FEncryptionAlgorithmCS == 31) || (FEncryptionAlgorithmCS == 33))
        i = 16;
      else
      if ((FEncryptionAlgorithmCS == 32) || (FEncryptionAlgorithmCS == 34))
        i = 17;
      else
      if ((FEncryptionAlgorithmCS == 35) || (FEncryptionAlgorithmCS == 36))
        i = 18;
      else
      {
        // Only reached when the chosen cipher implies no MAC id, so list 4 is read only then.
        Tokenizer.setSourceString(((KexLines.getString(4))));
        i = -1;
        while (true)
        {
          String[] LexRef = new String[] { Lex };
          boolean HasNext = Tokenizer.getNext(LexRef);
          Lex = LexRef[0];
          if (!HasNext)
            break;
          tmp = ssh2GetMacAlgorithmByName(Lex);
          if ((tmp != -1) && (getMACAlgorithm((short)tmp)))
          {
            i = tmp;
            break;
          }
          LexRef = new String[] { Lex };
          SBUtils.releaseString(LexRef);
          Lex = LexRef[0];
        }

        // If the list itself selects one of the implied ids 16, 17 or 18, the client-to-server
        // cipher is overwritten with 31, 32 or 35. For example, MAC 17 replaces whatever cipher
        // was chosen above with 32.
        if (i == 16)
        {
          FSSH2Params.EncryptionAlgorithmCS = 31;
          FEncryptionAlgorithmCS = 31;
        }
        if (i == 17)
        {
          FSSH2Params.EncryptionAlgorithmCS = 32;
          FEncryptionAlgorithmCS = 32;
        }
        if (i == 18)
        {
          FSSH2Params.EncryptionAlgorithmCS = 35;
          FEncryptionAlgorithmCS = 35;
        }
      }

      // The implied ids are never -1, so this check can only trip after a failed list scan.
      if (i == -1)
      {
        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        return;
      }

      FSSH2Params.MacAlgorithmCS = i;

      FMacAlgorithmCS = (short)i;

      /* MAC Server->Client */

      if ((FEncryptionAlgorithmSC == 31) || (FEncryptionAlgorithmSC == 33))
        i = 16;
      else
      if ((FEncryptionAlgorithmSC == 32) || (FEncryptionAlgorithmSC == 34))
        i = 17;
      else
      if ((FEncryptionAlgorithmSC == 35) || (FEncryptionAlgorithmSC == 36))
        i = 18;
      else
      {
        // Mirrors the client-to-server MAC step, reading list 5 and rewriting the server-to-client
        // cipher.
        Tokenizer.setSourceString(((KexLines.getString(5))));
        i = -1;
        while (true)
        {
          String[] LexRef = new String[] { Lex };
          boolean HasNext = Tokenizer.getNext(LexRef);
          Lex = LexRef[0];
          if (!HasNext)
            break;
          tmp = ssh2GetMacAlgorithmByName(Lex);
          if ((tmp != -1) && (getMACAlgorithm((short)tmp)))
          {
            i = tmp;
            break;
          }
          LexRef = new String[] { Lex };
          SBUtils.releaseString(LexRef);
          Lex = LexRef[0];
        }

        if (i == 16)
        {
          FSSH2Params.EncryptionAlgorithmSC = 31;
          FEncryptionAlgorithmSC = 31;
        }
        if (i == 17)
        {
          FSSH2Params.EncryptionAlgorithmSC = 32;
          FEncryptionAlgorithmSC = 32;
        }
        if (i == 18)
        {
          FSSH2Params.EncryptionAlgorithmSC = 35;
          FEncryptionAlgorithmSC = 35;
        }
      }

      if (i == -1)
      {
        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        return;
      }

      FSSH2Params.MacAlgorithmSC = i;

      FMacAlgorithmSC = (short)i;

      /* Compression Client->Server */

      Tokenizer.setSourceString(((KexLines.getString(6))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetCompressionAlgorithmByName(Lex);
        if ((tmp != -1) && (getCompressionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      // No match is an error only when FRequestCompression is set; otherwise -1 is stored as the
      // client-to-server compression id.
      if (FRequestCompression)
      {
        if ((i == -1))
        {
          doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
          closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
          return;
        }
      }

      FSSH2Params.CompAlgorithmCS = i;
      FCompressionAlgorithmCS = (short)i;

      /* Compression Server->Client */

      Tokenizer.setSourceString(((KexLines.getString(7))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetCompressionAlgorithmByName(Lex);
        if ((tmp != -1) && (getCompressionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      // Unlike the other direction, no match here always fails, whatever FRequestCompression says.
      if (i == -1)
      {
        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        return;
      }

      FSSH2Params.CompAlgorithmSC = i;
      FCompressionAlgorithmSC = (short)i;

    }
    finally
    {
      // Runs on every path, including the early returns, so the tokenizer is always freed.
      Object[] TokenizerRef = new Object[] { Tokenizer };
      SBUtils.freeAndNil(TokenizerRef);
      Tokenizer = (TElStringTokenizer) TokenizerRef[0];
    }
  }

  /**
   * Returns an index into getKeyStorage() for a key usable with Algorithm, or -1 when no storage
   * is set or nothing fits. Auth handlers are asked first, and the key list is scanned only if
   * none answers.
   */
  protected final int findKeyByAlgorithm(short Algorithm)
  {
    int result;
    TElSSHAuthHandler FAuthHandler;
    int I;

    result = -1;

    if (getKeyStorage() == null)
      return result;

    I = 0;
    // Handlers are asked in index order from 0. The loop stops at the first null handler or the
    // first non-negative answer, and a -1 answer moves on to the next index.
    do 
    {
      FAuthHandler = getAuthHandler(I);
      I++;
      if (FAuthHandler != null)
      {
        result = FAuthHandler.findKeyByAlgorithm(getKeyStorage(),Algorithm);
      }
    } while (!((FAuthHandler == null) || (result != -1)));

    if (result != -1)
      return result;

    for (int i = 0, u = getKeyStorage().getCount() - 1; i <= u; i++)
    {
      // Matching rules: key algorithm 0 answers request 1 and key algorithm 1 answers request 0. A
      // key of format ordinal 3 answers request 2 when its certificate algorithm is 0, and request
      // 3 when it is 4. A key of algorithm 2 answers when the curve table entry at its curve id
      // equals Algorithm. The first key in storage order that matches wins. A key whose blob an
      // auth handler writes signs only as the handler's algorithm, which the handler found above.
      if (handlerWritesKeyBlob(getKeyStorage().getKey(i)))
        continue;
      if (((getKeyStorage().getKey(i).getAlgorithm() == 0) && (Algorithm == 1))
          || ((getKeyStorage().getKey(i).getAlgorithm() == 1) && (Algorithm == 0))
          || ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 3) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && (Algorithm == 2))
          || ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 3) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 4) && (Algorithm == 3))
          || ((getKeyStorage().getKey(i).getAlgorithm() == 2)
              && (SBSSHConstants.SSH2EllipticCurvesPublickKeyTable[getKeyStorage().getKey(i).getCurveID()] == Algorithm)))
      {
        result = i;
        return result;
      }
    }

    return result;
  }

  /** Whether an auth handler writes the key blob of Key (getKeyBlob asks the handlers first). */
  protected final boolean handlerWritesKeyBlob(TElSSHKey Key)
  {
    TElSSHAuthHandler Handler;
    byte[] Blob;
    for (int I = 0; (Handler = getAuthHandler(I)) != null; I++)
    {
      Blob = Handler.getKeyBlob(Key);
      if ((Blob != null ? Blob.length : 0) > 0)
        return true;
    }
    return false;
  }

  /**
   * Loads into P and G the modulus and generator of a table entry whose size is the first one at
   * or above dhN, chosen at random among entries sharing that size. Returns false and leaves P and
   * G untouched when dhN exceeds entry 227, which the code treats as the largest size.
   */
  protected final boolean findSuitableDHGroup(TLInt P, TLInt G)
  {
    boolean result;
    int StartIndex;
    int EndIndex;
    int RealIndex;

    StartIndex = 0;
    EndIndex = 0;
    RealIndex = 0;

    if (dhN > SBSSHServer.SSH_MODULI_SIZES[227])
    {
      result = false;
      return result;
    }

    // After the guard above, some entry satisfies this test, so StartIndex is always set here.
    for (int i = 0; i <= 227; i++)
    {
      if (dhN <= SBSSHServer.SSH_MODULI_SIZES[i])
      {
        StartIndex = i;
        break;
      }
    }

    /* pick a random group among those of the same size */
    EndIndex = StartIndex + 1;
    // EndIndex becomes an exclusive bound over the run of equal sizes. For example, if entries 5
    // to 8 share a size and dhN fits entry 5, then StartIndex is 5, EndIndex is 9 and the run
    // holds 4 entries.
    for (int i = (StartIndex+1), u = 227; i <= u; i++)
    {
      if (SBSSHServer.SSH_MODULI_SIZES[StartIndex] != SBSSHServer.SSH_MODULI_SIZES[i])
        break;
      EndIndex++;
    }

    // EndIndex - StartIndex is the run length and is at least 1, since EndIndex starts at
    // StartIndex + 1.
    RealIndex = StartIndex + SBRandom.sbRndGenerate(EndIndex - StartIndex);

    TLInt[] PRef = new TLInt[] { P };
    SBMath.lInit(PRef, SBSSHConstants.SSH_MODULI[RealIndex]);
    P = PRef[0];
    // G is stored as a single-digit value holding only the table generator.
    G.Length = 1;
    G.Digits[0] = SBSSHServer.SSH_GENERATORS[RealIndex];

    result = true;
    return result;
  }

  /**
   * Decompression callback that appends the first Size bytes of Buffer after the existing content,
   * growing the array first. Param is ignored, and it always returns true. A Size of 0 leaves the
   * content unchanged.
   */
  protected final boolean decomprFunc(byte[] Buffer, int Size, TObject Param)
  {
    boolean result;
    int OldLen;

    OldLen = 0;
    if (FDecompressionBuffer!=null)
    {
      OldLen = FDecompressionBuffer.length;
    }
    byte[][] BufferRef = new byte[][] { FDecompressionBuffer };
    SBUtils.setLength(BufferRef, OldLen + Size);
    FDecompressionBuffer = BufferRef[0];
    SBUtils.sbMove(Buffer,0, FDecompressionBuffer,OldLen, Size);

    result = true;
    return result;
  }

  /**
   * Linear search of FChannels by local channel number; returns the first match or null.
   */
  protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByLocalChannel(int Channel)
  {
    TElSSHServerTunnelConnection result;

    result = null;
    for (int i = 0, u = FChannels.getCount() - 1; i <= u; i++)
    {
      if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getLocalChannel() == Channel)
      {
        result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
        return result;
      }
    }

    return result;
  }

  /**
   * Linear search by peer channel number. Connections just made by ssh2CreateChannel hold -1 here
   * until their peer number is assigned.
   */
  protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByRemoteChannel(int Channel)
  {
    TElSSHServerTunnelConnection result;

    result = null;
    for (int i = 0, u = FChannels.getCount() - 1; i <= u; i++)
    {
      if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getRemoteChannel() == Channel)
      {
        result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
        return result;
      }
    }

    return result;
  }

  /**
   * Fills Connection[0] with a new connection, freeing any previous one first. All flags start
   * cleared, the remote channel starts at -1, and the local channel is taken from
   * FLastChannelIndex. The connection is added to FChannels and, for a non-null Tunnel, registered
   * with that tunnel.
   */
  protected final void ssh2CreateChannel(TElCustomSSHTunnel Tunnel, TElSSHServerTunnelConnection[] Connection)
  {
    if (Connection[0] != null)
      SBUtils.freeAndNil(Connection);
    Connection[0] = new TElSSHServerTunnelConnection();
    Connection[0].FServerPF = false;
    Connection[0].FX11F = false;
    Connection[0].FSessionRequested = false;
    Connection[0].FSessionCompleted = false;
    Connection[0].setTunnel(Tunnel);
    Connection[0].setParent(this);
    Connection[0].setLocalChannelClosed(false);
    Connection[0].setRemoteChannelClosed(false);
    Connection[0].setLocalChannel(FLastChannelIndex);
    Connection[0].setRemoteChannel(-1);
    Connection[0].setInternalType(0);
    Connection[0].setInternalState(0);
    Connection[0].FAppDataCachedDuringKeyRenegotiation = false;
    FChannels.add(Connection[0]);
    if (Tunnel != null)
      Connection[0].getTunnel().addConnection(Connection[0]);

    // Incremented only after assignment, so each created channel gets the next number; for
    // example, a counter at 5 gives this channel 5 and leaves 6 for the next.
    FLastChannelIndex++;
  }

/*
 * Builds and sends the server's SSH 2 channel messages. Each method writes a message id at
 * FOutBuffer index 5, packs its fields as byte arrays, concatenates them into a payload copied
 * from index 6, releases the temporary arrays, and calls ssh2SendOnTransportLayer with a length
 * that counts the id byte plus the payload. Every method overwrites the same shared output buffer,
 * so one message must be handed to the transport before the next is built. Channel teardown
 * removes a connection from FChannels and can close the whole connection once no channels remain.
 */

	/**
	 * The payload is only the four-byte channel number, so the length passed to the transport is
	 * 5.
	 */
	protected final void ssh2SendChannelClose(int Channel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_CLOSE
		super.FOutBuffer[5] = 97;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(Channel);
		SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		// Tmp is released in finally, so this happens even if sending throws.
		try {
			ssh2SendOnTransportLayer(5);
		} finally {
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
	}

	/**
	 * Fields are the remote channel, the local channel, the initial window and the maximum packet
	 * size, four bytes each: a 16-byte payload and a send length of 17.
	 */
	protected final void ssh2SendChannelOpenConfirmation(int RemoteChannel, int LocalChannel, int WinSize, int MaxPacketSize)
	{
		byte[] Tmp = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN_CONFIRMATION
		super.FOutBuffer[5] = 91;
		// The one-element array lets setLength replace TmpArray with a four-slot array.
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 4);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32(LocalChannel);
		(TmpArray)[2] = ObnoRix.Base.SBUtils.getBytes32(WinSize);
		(TmpArray)[3] = ObnoRix.Base.SBUtils.getBytes32(MaxPacketSize);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		// i starts at -1, so the pre-increment in this do-while visits indices 0 through 3 and
		// releases each field array once it has been concatenated into Tmp.
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 3));
		// A null concatenation result counts as zero bytes, which would leave a send length of 1
		// (the id alone).
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * The reply carries the remote channel, the reason code and the two byte strings encoded by
	 * writeString.
	 */
	protected final void ssh2SendChannelOpenFailure(int RemoteChannel, int ReasonCode, byte[] Comment, byte[] LanguageTag)
	{
		byte[] Tmp = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN_FAILURE
		super.FOutBuffer[5] = 92;
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 4);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32(ReasonCode);
		(TmpArray)[2] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Comment, false);
		(TmpArray)[3] = ObnoRix.SSHCommon.SBSSHUtils.writeString(LanguageTag, false);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 3));
		
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * Sends as ordinary channel data. sendTunnelExtendedData differs only in setting ExtData.
	 */
	protected void sendTunnelData(int RemoteChannel, byte[] Buffer, int Offset, int Size)
	{
		ssh2SendTunnelData(RemoteChannel, Buffer, Offset, Size, false);
	}

	protected final void sendTunnelExtendedData(int RemoteChannel, byte[] Buffer, int Offset, int Size)
	{
		ssh2SendTunnelData(RemoteChannel, Buffer, Offset, Size, true);
	}

	protected void sendTunnelSignal(int RemoteChannel, byte[] Signal)
	{
		return;
	}

	/**
	 * Splits Size bytes from Buffer at Offset into consecutive messages for RemoteChannel, using
	 * Sent to track progress. A Size of zero or less sends nothing.
	 */
	protected final void ssh2SendTunnelData(int RemoteChannel, byte[] Buffer, int Offset, int Size, boolean ExtData)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		int Len = 0;
		int Sent = 0;
		
		ssh2GetTunnelConnectionByRemoteChannel(RemoteChannel);
		Sent = 0;
		while (Size > 0)
		{
			// SSH_MSG_CHANNEL_DATA or SSH_MSG_CHANNEL_EXTENDED_DATA
			if (!ExtData)
				super.FOutBuffer[5] = 94;
			else
				super.FOutBuffer[5] = 95;
			Len = Size;
			// Each message carries at most 131944 data bytes. For example, Size 300000 goes out as
			// 131944, 131944 and 36112.
			if (Len > 131944)
				Len = 131944;
			Tmp1 = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
			Tmp2 = ObnoRix.Base.SBUtils.getBytes32(Len);
			if (!ExtData)
				Tmp = ObnoRix.Base.SBUtils.sbConcatArrays(Tmp1, Tmp2);
			else
			{
				// Extended data puts the type code 1 between the channel and the length, so the
				// header is 12 bytes instead of 8.
				Tmp3 = ObnoRix.Base.SBUtils.getBytes32(1);
				Tmp = ObnoRix.Base.SBUtils.sbConcatArrays(Tmp1, Tmp3, Tmp2);
				byte[][] Tmp3Ref = { Tmp3 };
				SBUtils.releaseArray(Tmp3Ref);
				Tmp3 = Tmp3Ref[0];
			}

			{
				byte[][] Tmp1Ref = { Tmp1 };
				SBUtils.releaseArray(Tmp1Ref);
				Tmp1 = Tmp1Ref[0];
			}
			{
				byte[][] Tmp2Ref = { Tmp2 };
				SBUtils.releaseArray(Tmp2Ref);
				Tmp2 = Tmp2Ref[0];
			}
			try
			{
				ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, Tmp != null ? Tmp.length : 0);
				// Data goes right after the header, read from Offset + Sent, so each pass
				// continues where the last chunk ended.
				ObnoRix.Base.SBUtils.sbMove(Buffer, Offset + Sent, (byte[])super.FOutBuffer, (Tmp != null ? Tmp.length : 0) + 6, Len);
				// For the final 36112-byte plain chunk the length is 36112 + 8 + 1 = 36121.
				ssh2SendOnTransportLayer(Len + ((Tmp != null ? Tmp.length : 0) + 1));
			}
			finally
			{
				byte[][] TmpRef = { Tmp };
				SBUtils.releaseArray(TmpRef);
				Tmp = TmpRef[0];
			}
			// Size and Sent change only after a successful send. If the transport throws, the loop
			// stops with Tmp already released.
			Size -= Len;
			Sent += Len;
		}
	}

	/**
	 * Only protocol version 2 sends an EOF. For any other FVersion this does nothing.
	 */
	protected void sendTunnelEOF(int RemoteChannel)
	{
		if (super.FVersion == 2)
			ssh2SendChannelEOF(RemoteChannel);
	}

	/**
	 * Fields are the channel type string, Conn's local channel and window, a fixed maximum packet
	 * size of 16384, the connected host and port, and the originator IP and port. Conn must be a
	 * TElSSHServerTunnelConnection or the casts throw ClassCastException.
	 */
	protected final void ssh2SendChannelOpenForwardedTcpIp(TElSSHTunnelConnection Conn, String Host, int Port, String OrigIP, int OrigPort)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN
		super.FOutBuffer[5] = 90;
		Tmp1 = SBUtils.bytesOfString(Host);
		Tmp2 = SBUtils.bytesOfString(OrigIP);
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 8);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.SSHCommon.SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_FORWARDED_TCPIP), false);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getLocalChannel()));
		(TmpArray)[2] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getWindowSize()));
		(TmpArray)[3] = ObnoRix.Base.SBUtils.getBytes32(16384);
		(TmpArray)[4] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Tmp1, false);
		(TmpArray)[5] = ObnoRix.Base.SBUtils.getBytes32(Port);
		(TmpArray)[6] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Tmp2, false);
		(TmpArray)[7] = ObnoRix.Base.SBUtils.getBytes32(OrigPort);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		// Releases all eight field arrays, indices 0 through 7.
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 7));
		{
			byte[][] Tmp1Ref = { Tmp1 };
			SBUtils.releaseArray(Tmp1Ref);
			Tmp1 = Tmp1Ref[0];
		}
		{
			byte[][] Tmp2Ref = { Tmp2 };
			SBUtils.releaseArray(Tmp2Ref);
			Tmp2 = Tmp2Ref[0];
		}
		// The send length is the payload plus the id byte.
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * Unlike the forwarded-tcpip open, this takes the maximum packet size from Conn. It is
	 * followed by the originator host and port.
	 */
	protected final void ssh2SendChannelOpenX11(TElSSHTunnelConnection Conn, String OrigHost, int OrigPort)
	{
		byte[] Tmp = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN
		super.FOutBuffer[5] = 90;
		// Tmp first holds the host bytes for field 4 and is replaced by the whole payload when the
		// fields are concatenated.
		Tmp = SBUtils.bytesOfString(OrigHost);
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 6);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.SSHCommon.SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X11), false);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getLocalChannel()));
		(TmpArray)[2] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getWindowSize()));
		(TmpArray)[3] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getMaxPacketSize()));
		(TmpArray)[4] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Tmp, false);
		(TmpArray)[5] = ObnoRix.Base.SBUtils.getBytes32(OrigPort);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 5));
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * The payload is only the channel number, so the send length is 5.
	 */
	protected final void ssh2SendChannelSuccess(int Channel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_SUCCESS
		super.FOutBuffer[5] = 99;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(Channel);
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * Same layout as the success reply, with only the id changed.
	 */
	protected final void ssh2SendChannelFailure(int Channel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_FAILURE
		super.FOutBuffer[5] = 100;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(Channel);
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * Closes Conn, detaches it from FChannels, and frees it unless it is locked.
	 */
	protected final void ssh2DestroyChannel(TElSSHServerTunnelConnection Conn)
	{
		if (Conn != null)
		{
			// doClose runs with the connection's own close type while Conn is still in FChannels.
			Conn.doClose(((TElSSHTunnelConnection)(Conn)).getCloseType());
			((java.util.ArrayList)super.FChannels).remove(Conn);
			// A locked connection is not freed. It stays allocated and is only marked with
			// FDirtyFlag.
			if (!((TElSSHTunnelConnection)(Conn)).FLockFlag)
			{
				Object[] ConnRef = { Conn };
				SBUtils.freeAndNil(ConnRef);
				// Only the local reference is cleared. The caller's variable still points to the
				// freed object.
				Conn = (TElSSHServerTunnelConnection)ConnRef[0];
			}
			else
				((TElSSHTunnelConnection)(Conn)).FDirtyFlag = true;
		}
		// This check runs even when Conn is null, so a null call can still close the connection
		// when FCloseIfNoActiveTunnels is set and FChannels is empty.
		if ((boolean)(super.FCloseIfNoActiveTunnels)&&(super.FChannels.getCount() == 0))
			doCloseConnection();
	}

	/**
	 * The payload is the remote channel and the window increment, 8 bytes in all, so the send
	 * length is 9.
	 */
	protected final void ssh2SendChannelWindowAdjust(int RemoteChannel, int WinSize)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		
		// SSH_MSG_CHANNEL_WINDOW_ADJUST
		super.FOutBuffer[5] = 93;
		Tmp1 = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		Tmp2 = ObnoRix.Base.SBUtils.getBytes32(WinSize);
		Tmp = ObnoRix.Base.SBUtils.sbConcatArrays(Tmp1, Tmp2);
		{
			byte[][] Tmp1Ref = { Tmp1 };
			SBUtils.releaseArray(Tmp1Ref);
			Tmp1 = Tmp1Ref[0];
		}
		{
			byte[][] Tmp2Ref = { Tmp2 };
			SBUtils.releaseArray(Tmp2Ref);
			Tmp2 = Tmp2Ref[0];
		}
		// The copy length is fixed at 8 because both fields are four-byte values.
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 8);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(9);
	}

	/**
	 * The payload is just the remote channel, so the send length is 5.
	 */
	protected final void ssh2SendChannelEOF(int RemoteChannel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_EOF
		super.FOutBuffer[5] = 96;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * Builds a channel request with the exit-status name, the want-reply flag set to false so no
	 * answer is requested, and the four-byte Status.
	 */
	protected final void ssh2SendChannelExitStatus(int RemoteChannel, int Status)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_REQUEST
		super.FOutBuffer[5] = 98;
		Tmp1 = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		Tmp2 = ObnoRix.SSHCommon.SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_STATUS), false);
		Tmp3 = ObnoRix.SSHCommon.SBSSHUtils.writeBoolean(false);
		Tmp4 = ObnoRix.Base.SBUtils.getBytes32(Status);
		// Field order is channel, request name, flag, status. The receiver parses them in this
		// sequence.
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(new byte[][]{Tmp1,
			Tmp2,
			Tmp3,
			Tmp4});
		{
			byte[][] Tmp1Ref = { Tmp1 };
			SBUtils.releaseArray(Tmp1Ref);
			Tmp1 = Tmp1Ref[0];
		}
		{
			byte[][] Tmp2Ref = { Tmp2 };
			SBUtils.releaseArray(Tmp2Ref);
			Tmp2 = Tmp2Ref[0];
		}
		{
			byte[][] Tmp3Ref = { Tmp3 };
			SBUtils.releaseArray(Tmp3Ref);
			Tmp3 = Tmp3Ref[0];
		}
		{
			byte[][] Tmp4Ref = { Tmp4 };
			SBUtils.releaseArray(Tmp4Ref);
			Tmp4 = Tmp4Ref[0];
		}
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

/*
 * Implements the server-side packet handling of an SSH-2 connection on top of the shared SSH base
 * class. Incoming bytes pass through ssh2ParseTransportLayerHeader, which reads the length header
 * and works out how many bytes are still needed. Once a packet is complete it reaches
 * ssh2ParseOnTransportLayer, which may decompress it and then routes it by message code to
 * transport, user-authentication or connection handlers. The service state, the authentication
 * flag and the one-shot key exchange skip flag decide whether a code is accepted. Outgoing helpers
 * fill FOutBuffer from offset 5 and hand it to ssh2SendOnTransportLayer.
 */

    /**
     * Sends an SSH_MSG_CHANNEL_REQUEST (code 98) with the exit-signal request on RemoteChannel,
     * with want-reply false and an empty language tag after the message.
     */
    protected final void ssh2SendChannelExitSignal(int RemoteChannel, String ExitSignal, String ExitMessage, boolean CoreDumped) {
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[][] TmpArray = new byte[0][];
        byte[][] SBUtilsTempArray0 = null;
        byte[][][] SBUtilsTempArray1 = null;
        int i = 0;
        int ToSend = 0;
        // The message code goes at offset 5 and the payload at offset 6, so
        // ssh2SendOnTransportLayer gets the payload length plus one byte for the code.
        this.FOutBuffer[5] = 98;
        Tmp1 = SBStrUtils.strToUTF8(ExitSignal);
        Tmp2 = SBStrUtils.strToUTF8(ExitMessage);

        // The one-element outer array lets setLength resize TmpArray in place and hand back the
        // new reference; the same wrapping is used around every setLength and releaseArray call.
        SBUtilsTempArray1 = new byte[1][][];
        SBUtilsTempArray1[0] = TmpArray;
        SBUtils.setLength(SBUtilsTempArray1, 7);
        TmpArray = SBUtilsTempArray1[0];
        // Field order follows the channel request layout: channel, request name, want-reply,
        // signal name, core-dumped flag, error message, language tag.
        TmpArray[0] = SBUtils.getBytes32(RemoteChannel);
        TmpArray[1] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_SIGNAL), false);
        TmpArray[2] = SBSSHUtils.writeBoolean(false);
        TmpArray[3] = SBSSHUtils.writeString(Tmp1, false);
        TmpArray[4] = SBSSHUtils.writeBoolean(CoreDumped);
        TmpArray[5] = SBSSHUtils.writeString(Tmp2, false);
        TmpArray[6] = SBSSHUtils.writeString(SBUtils.emptyArray(), false);
        Tmp = SBUtils.sbConcatMultipleArrays(TmpArray);

        // Starting at -1 with the increment first makes the loop release indexes 0 through 6, all
        // seven parts, after they have been joined into Tmp.
        i = 0;
        i--;
        do {
            i++;
            SBUtilsTempArray0 = new byte[1][];
            SBUtilsTempArray0[0] = TmpArray[i];
            SBUtils.releaseArray(SBUtilsTempArray0);
            TmpArray[i] = SBUtilsTempArray0[0];
        } while (i < 6);
        SBUtilsTempArray0 = new byte[1][];
        SBUtilsTempArray0[0] = Tmp1;
        SBUtils.releaseArray(SBUtilsTempArray0);
        Tmp1 = SBUtilsTempArray0[0];
        SBUtilsTempArray0 = new byte[1][];
        SBUtilsTempArray0[0] = Tmp2;
        SBUtils.releaseArray(SBUtilsTempArray0);
        Tmp2 = SBUtilsTempArray0[0];
        // A null concatenation result sends only the message code.
        ToSend = Tmp != null ? Tmp.length : 0;
        SBUtils.sbMove(Tmp, 0, this.FOutBuffer, 6, ToSend);
        SBUtilsTempArray0 = new byte[1][];
        SBUtilsTempArray0[0] = Tmp;
        SBUtils.releaseArray(SBUtilsTempArray0);
        Tmp = SBUtilsTempArray0[0];
        ssh2SendOnTransportLayer(ToSend + 1);
    }

    /**
     * Checks the client's identification line and rebuilds FHandshakeParams.ClientVersionString
     * from the version and software name. The first four bytes are skipped as the identifier
     * prefix and the version ends at the first dash after them. For "SSH-2.0-abc" with Size 11,
     * the tail is "2.0-abc", Index is 3, the version is "2.0" and the software name is 11-3-5 = 3
     * bytes from offset 8, "abc". A line shorter than 8 bytes or without a dash raises error 1. A
     * version matching neither accepted constant raises error 2.
     */
    protected final void parseClientIdentificationString(byte[] Buffer, int Size) {
        byte[] VersionStr = new byte[0];
        byte[] LTmpBuf = new byte[0];
        int Index = 0;
        byte[][] SBUtilsTempArray0 = null;
        if (Size >= 8) {
            SBUtilsTempArray0 = new byte[1][];
            SBUtilsTempArray0[0] = LTmpBuf;
            SBUtils.setLength(SBUtilsTempArray0, Size - 4);
            LTmpBuf = SBUtilsTempArray0[0];
            SBUtils.sbMove(Buffer, 4, LTmpBuf, 0, Size - 4);
            // Index counts from offset 4 of Buffer, so the version occupies Buffer[4 .. 4+Index)
            // and the software name starts at Index+5, past the prefix and the dash.
            Index = SBSSHServer.memPos(TByteArrayConst.assign(
                    SBConstants.DashByteArray), SBUtils.constLength(SBConstants.DashByteArray), LTmpBuf, Size - 4);
            SBUtilsTempArray0 = new byte[1][];
            SBUtilsTempArray0[0] = LTmpBuf;
            SBUtils.releaseArray(SBUtilsTempArray0);
            LTmpBuf = SBUtilsTempArray0[0];
            if (Index >= 0) {
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = VersionStr;
                SBUtils.setLength(SBUtilsTempArray0, Index);
                VersionStr = SBUtilsTempArray0[0];
                try {
                    SBUtils.sbMove(Buffer, 4, VersionStr, 0, Index);
                    if (SBUtils.compareContent(VersionStr, TByteArrayConst.assign(
                            SBSSHConstants.SSH_CONST_BUF_VERSION_STR_199)) ||
                            SBUtils.compareContent(VersionStr, TByteArrayConst.assign(
                                    SBSSHConstants.SSH_CONST_BUF_VERSION_STR_200))) {
                        if (Size - Index - 5 >= 0) {
                            SBUtilsTempArray0 = new byte[1][];
                            SBUtilsTempArray0[0] = this.FClientSoftwareName;
                            SBUtils.setLength(SBUtilsTempArray0, Size - Index - 5);
                            this.FClientSoftwareName = SBUtilsTempArray0[0];
                            SBUtils.sbMove(Buffer, Index + 5, this.FClientSoftwareName, 0, Size - Index - 5);
                            SBUtilsTempArray0 = new byte[4][];
                            SBUtilsTempArray0[0] = TByteArrayConst.assign(SBSSHConstants.SSH_IDENTIFIER);
                            SBUtilsTempArray0[1] = VersionStr;
                            SBUtilsTempArray0[2] = TByteArrayConst.assign(SBConstants.DashByteArray);
                            SBUtilsTempArray0[3] = this.FClientSoftwareName;
                            this.FHandshakeParams.ClientVersionString = SBUtils.sbConcatMultipleArrays(SBUtilsTempArray0);
                        } else {
                            this.doError(SBSSHConstants.ERROR_SSH_INVALID_VERSION);
                        }
                    } else
                        this.doError(SBSSHConstants.ERROR_SSH_INVALID_VERSION);
                } finally {
                    SBUtilsTempArray0 = new byte[1][];
                    SBUtilsTempArray0[0] = VersionStr;
                    SBUtils.releaseArray(SBUtilsTempArray0);
                    VersionStr = SBUtilsTempArray0[0];
                }
            } else
                this.doError(SBSSHConstants.ERROR_SSH_INVALID_IDENTIFICATION_STRING);
        } else
            this.doError(SBSSHConstants.ERROR_SSH_INVALID_IDENTIFICATION_STRING);
    }

    /**
     * Handles the first block of a packet: decrypts it when FSSH2State's ordinal is 1, reads the
     * length header, moves the rest into FInBuffer and sets FInBufferNeeded to the bytes still
     * missing. A packet that arrives whole in this block is parsed at once. Sizes below the header
     * length return without changing any state.
     */
    protected final void ssh2ParseTransportLayerHeader(byte[] Buffer, int Size) {
        byte[][] SBUtilsTempArray0 = null;
        if (Size >= 0) {
            if (this.FSSH2State.fpcOrdinal() == 1) {
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = Buffer;
                ssh2DecryptPacket(Buffer, 0, SBUtilsTempArray0, 0, Size);
                Buffer = SBUtilsTempArray0[0];
            }
            // these algorithms carry only a 4-byte length in the packet header
            if ((this.FSSH2State.fpcOrdinal() == 1) &&
                    ((this.FSSH2Params.EncryptionAlgorithmCS == 31) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 32) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 33) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 34) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 35) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 36))) {
                if (Size < 4) {
                    return;
                }
                // Big-endian 32-bit packet length. There is no padding byte in the header, so the
                // whole length is still to come.
                this.FInBufferNeeded = ((Buffer[0] & 255) << 24) |
                        ((Buffer[1] & 255) << 16) | ((Buffer[2] & 255) << 8) |
                        ((Buffer[3] & 255));
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = this.FInBufferHeader;
                SBUtils.setLength(SBUtilsTempArray0, 4);
                this.FInBufferHeader = SBUtilsTempArray0[0];
                SBUtils.sbMove(Buffer, 0, this.FInBufferHeader, 0, 4);
                SBUtils.sbMove(Buffer, 4, this.FInBuffer, 0, Size - 4);
                this.FInBufferIndex = Size - 4;
            } else {
                if (Size < 5) {
                    return;
                }
                // The length counts the padding-length byte, which is already consumed at
                // Buffer[4], hence the minus one. Example: a length of 28 in an 8-byte first block
                // gives 27, and after subtracting the 3 body bytes already read, 24 remain.
                this.FInBufferNeeded = (((Buffer[0] & 255) << 24) | ((Buffer[1] & 255) << 16) |
                        ((Buffer[2] & 255) << 8) | ((Buffer[3] & 255))) - 1;
                this.FPaddingSize = Buffer[4] & 255;
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = this.FInBufferHeader;
                SBUtils.setLength(SBUtilsTempArray0, 5);
                this.FInBufferHeader = SBUtilsTempArray0[0];
                SBUtils.sbMove(Buffer, 0, this.FInBufferHeader, 0, 5);
                SBUtils.sbMove(Buffer, 5, this.FInBuffer, 0, Size - 5);
                this.FInBufferIndex = Size - 5;
            }
            this.FInBufferNeeded -= this.FInBufferIndex;
            if (this.FObfuscatePackets) {
                this.FInBufferDeobfuscatedBytes = this.FInBufferIndex;
            }
            // In this state a MAC trails the packet, so its size from SSH2MacDigestSizes is added
            // to the bytes to read (24 plus a 32-byte MAC gives 56). FInBufferOffset marks how
            // much of FInBuffer was already decrypted here.
            if (this.FSSH2State.fpcOrdinal() == 1) {
                this.FInBufferNeeded += SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS];
                this.FInBufferOffset = this.FInBufferIndex;
            }

            if (this.FInBufferNeeded != 0) {
                // Lengths of 263168 or more, or negative ones from a malformed or wrapped length
                // field, clear the count so no more bytes are awaited, then close the connection.
                if ((this.FInBufferNeeded >= 263168) || (this.FInBufferNeeded < 0)) {
                    this.FInBufferNeeded = 0;
                    this.doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET_SIZE);
                    this.closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet size");
                }
            } else {
                // Nothing more is needed, so the packet is parsed at once. The receiver is then
                // reset to expect the next header: 4 bytes for the length-only algorithms,
                // otherwise at least 8 bytes or one cipher block.
                ssh2ParseOnTransportLayer(this.FInBuffer, this.FInBufferIndex);
                this.FInBufferIndex = 0;
                this.FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
                if (this.FSSH2State.fpcOrdinal() == 1) {
                    if ((this.FSSH2Params.EncryptionAlgorithmCS == 31) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 32) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 33) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 34) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 35) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 36)) {
                        this.FInBufferNeeded = 4;
                    } else
                        this.FInBufferNeeded = SBSSHServer.max(8, this.FSSH2Params.EncCSBlockSize);
                } else
                    this.FInBufferNeeded = SBSSHServer.max(8, this.FSSH2Params.EncCSBlockSize);
            }
        }
    }

    /**
     * Decompresses a complete packet body when needed and routes it by its first byte. Codes 50–79
     * go to the user-authentication handler, 80–127 to the connection handler, and the rest to
     * transport or key exchange handlers. Unknown codes close the connection. The client sequence
     * number goes up once for every packet of at least one byte, including rejected ones.
     */
    protected final void ssh2ParseOnTransportLayer(byte[] Buffer, int Size) {
        byte[] Ptr = new byte[0];

        if (Size >= 0) {
            // Packets pass through unchanged unless compression algorithm 1 or 2 is active, the
            // state ordinal is 1 and zlib is initialized.
            if (((this.FSSH2Params.CompAlgorithmCS != 1) &&
                    (this.FSSH2Params.CompAlgorithmCS != 2)) ||
                        (this.FSSH2State.fpcOrdinal() != 1) || !this.FZlibInitialized)
                    Ptr = Buffer;
            else {
                try {
                    ssh2DecompressPacket(Buffer, Size);
                    Ptr = this.FDecompressionBuffer;
                } catch (Exception ex) {
                    // Exceptions that defaultExceptionHandler does not claim become error 106 and
                    // close the connection, and the method returns without touching the sequence
                    // number. Claimed ones are rethrown.
                    if (!SBUtils.defaultExceptionHandler(ex)) {
                        this.doError(SBSSHConstants.ERROR_SSH_COMPRESSION_ERROR);
                        this.closeByError(SBSSHConstants.SSH_DISCONNECT_COMPRESSION_ERROR, ex.getMessage());
                        return;
                    } else
                        throw ex;
                }

                Size = this.FDecompressionBuffer != null ? this.FDecompressionBuffer.length : 0;
            }

            if (Size >= 1) {
                // Records the message code of every dispatched packet, even one rejected further
                // down.
                this.FSSH2ClientLastMessage = Ptr[0] & 255;
                if ((Ptr[0] & 255) >= 50 && (Ptr[0] & 255) <= 79)
                    if (this.FActiveService.fpcOrdinal() >= 1)
                        ssh2ParseOnUserauthLayer(Ptr, Size);
                    else {
                        this.doError(SBSSHConstants.ERROR_SSH_PROTOCOL_ERROR);
                        this.closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Premature use of 'ssh-userauth'");
                    }
                else if ((Ptr[0] & 255) >= 80 && (Ptr[0] & 255) <= 127) {
                    if (this.FActiveService.fpcOrdinal() == 2 && this.FSSH2AuthenticationPassed)
                        ssh2ParseOnConnectionLayer(Ptr, Size);
                    else {
                        this.doError(SBSSHConstants.ERROR_SSH_PROTOCOL_ERROR);
                        this.closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Premature use of 'ssh-connection'");
                    }
                } else
                    switch (Ptr[0] & 255) {
                        case 1: // SSH_MSG_DISCONNECT
                            ssh2ParseClientDisconnect(Ptr, Size);
                            break;
                        case 2: // SSH_MSG_IGNORE
                            doSpecialMessageReceived(Ptr[0] & 255, Ptr, Size);
                            break;
                        case 3: // SSH_MSG_UNIMPLEMENTED
                            doSpecialMessageReceived(Ptr[0] & 255, Ptr, Size);
                            break;
                        case 4: // SSH_MSG_DEBUG
                            ssh2ParseClientDebug(Ptr, Size);
                            break;
                        case 5: // SSH_MSG_SERVICE_REQUEST
                            ssh2ParseClientServiceRequest(Ptr, Size);
                            break;
                        case 20: // SSH_MSG_KEXINIT
                            ssh2ParseKexInit(Ptr, Size);
                            break;
                        case 21: // SSH_MSG_NEWKEYS
                            ssh2ParseClientNewkeys(Ptr, Size);
                            break;
                        case 30: // SSH_MSG_KEXDH_INIT
                            // The KexAlgorithm value selects which key exchange parser reads code
                            // 30. Values 0 and 3 treat it as the older group-exchange request, and
                            // unlisted values close the connection.
                            if (!this.FIgnoreNextKexPacket) {
                                switch (this.FSSH2Params.KexAlgorithm) {
                                    case 1:
                                    case 2:
                                        ssh2ParseKexDHInit(Ptr, Size);
                                        break;
                                    case 0:
                                    case 3:
                                        ssh2ParseKexDHGexRequestOld(Ptr, Size);
                                        break;
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 18:
                                        ssh2ParseKexECDHInit(Ptr, Size);
                                        break;
                                    case 19:
                                        ssh2ParseKexC25519Init(Ptr, Size);
                                        break;
                                    default:
                                        this.doError(SBSSHConstants.ERROR_SSH_INVALID_MESSAGE_CODE);
                                        this.closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                                }
                            } else
                                this.FIgnoreNextKexPacket = false;

                            break;
                        case 31: // SSH_MSG_KEXRSA_SECRET
                            ssh2ParseKexRSASecret(Ptr, Size);
                            break;
                        case 32: // SSH_MSG_KEX_DH_GEX_INIT
                            ssh2ParseKexDHGexInit(Ptr, Size);
                            break;
                        case 34: // SSH_MSG_KEX_DH_GEX_REQUEST
                            ssh2ParseKexDHGexRequest(Ptr, Size);
                            break;
                        default:
                            this.doError(SBSSHConstants.ERROR_SSH_INVALID_MESSAGE_CODE);
                            this.closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                    }
                this.FSSH2ClientSequenceNumber++;
            }
        }
    }

    /**
     * Accepts messages only before authentication passes. Afterwards every user-authentication
     * code is dropped silently.
     */
    protected final void ssh2ParseOnUserauthLayer(byte[] Buffer, int Size) {
        if (!this.FSSH2AuthenticationPassed) {
            if ((Buffer[0] & 255) >= 50) {
                if ((Buffer[0] & 255) == 50) {
                    ssh2ParseClientUserauthRequest(Buffer, Size);
                    return;
                }
                // An info response outside keyboard-interactive authentication is dropped without
                // error, unlike other unexpected codes, which close the connection.
                if ((Buffer[0] & 255) == 61) {
                    // info responses are only accepted for keyboard-interactive authentication
                    if (this.FSSH2LastUserauthMethod != 16) {
                        return;
                    }
                    ssh2ParseClientUserauthInfoResponse(Buffer, Size);
                    return;
                }
            }

            this.doError(SBSSHConstants.ERROR_SSH_INVALID_MESSAGE_CODE);
            this.closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
        }
    }

    protected final void ssh2ParseOnConnectionLayer(byte[] Buffer, int Size) {
        // message codes without a handler here are ignored
        if ((Buffer[0] & 255) >= 80) {
            if ((Buffer[0] & 255) == 80) {
                ssh2ParseClientGlobalRequest(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 91) {
                ssh2ParseClientChannelOpenConfirmation(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 92) {
                ssh2ParseClientChannelOpenFailure(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 90) {
                ssh2ParseClientChannelOpen(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 96) {
                ssh2ParseClientChannelEOF(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 97) {
                ssh2ParseClientChannelClose(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 93) {
                ssh2ParseClientChannelWindowAdjust(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 94) {
                ssh2ParseClientChannelData(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 95) {
                ssh2ParseClientChannelExtendedData(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 98) {
                ssh2ParseClientChannelRequest(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 99) {
                ssh2ParseClientChannelSuccess(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255) == 100) {
                ssh2ParseClientChannelFailure(Buffer, Size);
                return;
            }
        }
    }

    /**
     * Computes the MAC for an outgoing packet with the server-to-client algorithm and key and the
     * server sequence number, passing P as both arguments of the overload with offset 0. The
     * server sequence number must still match the packet being sent when this is called.
     */
    protected final byte[] ssh2ComputeMAC(byte[] P, int Size) {
        byte[] Result = new byte[0];
        Result = ssh2ComputeMAC(P, Size, P, 0, this.FSSH2ServerSequenceNumber
                , this.FSSH2Params.MacAlgorithmSC, this.FSSH2Params.MacKeySC);
        return Result;
    }

/*
 * Builds and checks the server side of SSH2 packet protection: it computes and verifies packet
 * MACs, encrypts outgoing packets, and creates the per-packet nonces for the AEAD ciphers.
 * ssh2EncryptPacket picks a path from FEncryptionAlgorithmSC. It either encrypts and then returns
 * a separate MAC, or it uses an AEAD cipher and returns the tag. The nonce builders keep
 * FServerCounterHigh, FServerCounterLow and FServerCounterSet on the instance between calls, so
 * each packet must be encrypted in order, one at a time.
 */
    
	/**
	 * Returns the MAC of the sequence number, then Chunk1[0..Size1) and then Chunk2[0..Size2), cut
	 * to SSH2MacDigestSizes[MacAlg] bytes. A negative Size1 gives an empty array, and so does a
	 * failed hash setup that the default handler does not take. The key material and hash object
	 * are freed on every path.
	 */
	protected final byte[] ssh2ComputeMAC( byte[] Chunk1, int Size1, byte[] Chunk2, int Size2, int SeqNo, int MacAlg, byte[] MacKey )
	{
		byte[] Result = new byte[0];
		byte[] seq_no = new byte[0];
		TElHashFunction hf = null;
		TElHMACKeyMaterial key = null;
		long seq_no_long = 0;
		if ((MacAlg == 4) || (Size1 < 0))
		{
			// MAC algorithm 4 produces no MAC
			Result = SBUtils.emptyArray();
		}
		else
		{
			key = new TElHMACKeyMaterial(null);
			key.setKey(MacKey);
			try
			{
				hf = new TElHashFunction( this.ssh2GetHMACAlgorithmConstant(MacAlg),
                    key );
			}
			catch (Exception e)
			{
				// When the handler declines the exception, the key is freed here, because the
				// later finally block is never reached on this path.
				if (!SBUtils.defaultExceptionHandler(e))
				{
					Result = SBUtils.emptyArray();
					Object[] keyRef = new Object[] { key };
					SBUtils.freeAndNil(keyRef);
					key = (TElHMACKeyMaterial) keyRef[0];
					return Result;
				}
				throw e;
			}
			try
			{
				if ((MacAlg < 10) || (MacAlg > 13)) 
				{
					// sequence number goes into the hash as a big-endian 32-bit prefix
					byte[][] seqRef = new byte[][] { seq_no };
					// For example, SeqNo 0x01020304 becomes the bytes 01 02 03 04, hashed before
					// any packet data.
					SBUtils.setLength(seqRef, 4);
					seq_no = seqRef[0];
					seq_no[0] = (byte) (SeqNo >>> 24);
					seq_no[1] = (byte) (SeqNo >>> 16);
					seq_no[2] = (byte) (SeqNo >>> 8);
					seq_no[3] = (byte) SeqNo;
					hf.update(seq_no, 0, 4);
				}    
				else
				{
					// algorithms 10..13 take the sequence number as a big-endian 64-bit nonce
					seq_no_long = SeqNo;
					byte[][] seqRef = new byte[][] { seq_no };
					SBUtils.setLength(seqRef, 8);
					seq_no = seqRef[0];
					seq_no[0] = (byte) (seq_no_long >>> 56);
					seq_no[1] = (byte) (seq_no_long >>> 48);
					seq_no[2] = (byte) (seq_no_long >>> 40);
					seq_no[3] = (byte) (seq_no_long >>> 32);
					seq_no[4] = (byte) (seq_no_long >>> 24);
					seq_no[5] = (byte) (seq_no_long >>> 16);
					seq_no[6] = (byte) (seq_no_long >>> 8);
					seq_no[7] = (byte) seq_no_long;
					// In this range the sequence number is given to the key material as a nonce
					// and is not hashed as part of the data.
					key.setNonce(seq_no);
				}    
				byte[][] releaseRef = new byte[][] { seq_no };
				SBUtils.releaseArray(releaseRef);
				seq_no = releaseRef[0];
				hf.update(Chunk1, 0, Size1);
				// Chunk2 is read only when Size2 is positive, so a caller with one chunk can pass
				// Size2 of zero.
				if (Size2 > 0)
				{
					hf.update(Chunk2, 0, Size2);
				}
				Result = SBUtils.cloneArray(hf.finish());
				byte[][] resultRef = new byte[][] { Result };
				// Cuts the digest to the length this algorithm uses on the wire. The table is
				// indexed directly by MacAlg, so MacAlg must be a valid index.
				SBUtils.setLength(resultRef, SBSSHConstants.SSH2MacDigestSizes[MacAlg]);
				Result = resultRef[0];
			}
			finally
			{	
				Object[] hfRef = new Object[] { hf };
				SBUtils.freeAndNil(hfRef);
				hf = (TElHashFunction) hfRef[0];
				Object[] keyRef = new Object[] { key };
				SBUtils.freeAndNil(keyRef);
				key = (TElHMACKeyMaterial) keyRef[0];
			}
		}
		
		return Result;
	}
	
	/**
	 * Checks a received client packet with the client-to-server MAC settings and
	 * FSSH2ClientSequenceNumber. A negative size always fails, and algorithm 4 always passes.
	 */
	protected final boolean ssh2ValidateMAC( byte[] Packet, int Size1, byte[] Packet2, int Size2, byte[] Digest )
	{
		byte[] Tmp = new byte[0];
		boolean Result = false;
		if ((Size1 < 0) || (Size2 < 0))
		{
			Result = false;
		}			
		else
			if (FSSH2Params.MacAlgorithmCS == 4)
			{
				Result = true;
			}
			else
			{
				Tmp = ssh2ComputeMAC(Packet, Size1, Packet2, Size2, FSSH2ClientSequenceNumber, FSSH2Params.MacAlgorithmCS, FSSH2Params.MacKeyCS);
				// Digest must match the recomputed MAC byte for byte, including its length.
				if (!SBUtils.compareMem(Tmp, Digest))
				{
					Result = false;
				}
				else
				{
					Result = true;
				}
				byte[][] tmpRef = new byte[][] { Tmp };
				SBUtils.releaseArray(tmpRef);
				Tmp = tmpRef[0];
			}
		
		return Result;
	}    
	
	/**
	 * Encrypts Size bytes of InBuffer into OutBuffer[0] and returns the MAC or AEAD tag that goes
	 * after the packet. The first 4 bytes of InBuffer are taken as the length field; the AEAD
	 * paths handle them apart from the rest.
	 */
	protected final byte[] ssh2EncryptPacket( byte[] InBuffer, byte[][] OutBuffer, int Size )
	{
		int Sz = 0;
		byte[] Result = new byte[0];
		byte[] TmpBuf = new byte[0];
		byte[] TmpTag = new byte[16];
		byte[] GCMNonce = new byte[0];
		byte[] GCMADD = new byte[0];
		byte[] GCMLen = new byte[0];
		int i = 0;

		
		if ((FEncryptionAlgorithmSC == 14) || (FOutputCrypto == null))
		{
			// no encryption, just compute MAC
			Result = this.ssh2ComputeMAC( FOutBuffer, Size );
		}
		else
		{
			Sz = Size;
			try
			{
				if (FEncryptionAlgorithmSC == 35 || FEncryptionAlgorithmSC == 36)
				{
					// ChaCha
					GCMNonce = ssh2EncryptPacketGenerateChaChaAEADNonce(this);
					// When FOutputCrypto1 is null nothing is written and an empty tag is returned.
					if (FOutputCrypto1 != null)
                    {
                        byte[][] lenRef = new byte[][] { GCMLen };
                        // The length value is Size - 4, the packet length without its own field.
                        // For example, Size 36 gives 32.
                        SBUtils.swapUInt32(Size - 4, lenRef);
                        GCMLen = lenRef[0];
                        FOutputCrypto1.setNonce(GCMNonce);
                        Sz = 4;
                        byte[][] addRef = new byte[][] { GCMADD };
                        SBUtils.setLength(addRef, 4);
                        // The length field is encrypted on its own with the second cipher, under
                        // the same nonce as the payload.
                        Sz = FOutputCrypto1.encryptUpdate(GCMLen, 0, 4, addRef, 0, Sz);
                        GCMADD = addRef[0];
                        // The encrypted length bytes are set as AAD, so the tag covers them as
                        // well as the payload.
                        FOutputCrypto.setNonce(GCMNonce);
                        if (FEncryptionAlgorithmSC != 36) {
                            ((TElAEADChaCha20Poly1305SymmetricCrypto) (Object) FOutputCrypto).setPoly1305Mode(TSBPoly1305Mode.pmDefault);
                        } else {
                            ((TElAEADChaCha20Poly1305SymmetricCrypto) (Object) FOutputCrypto).setPoly1305Mode(TSBPoly1305Mode.pmOpenSSH);
                        }
                        ((TElAEADChaCha20Poly1305SymmetricCrypto) (Object) FOutputCrypto).setAAD(GCMADD);
                        Sz = Size - 4;
                        byte[][] bufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(bufRef, Sz);
                        Sz = FOutputCrypto.encryptUpdate(InBuffer, 4, Size - 4, bufRef, 0, Sz);
                        TmpBuf = bufRef[0];
                        // The output is the 4 encrypted length bytes, then the payload ciphertext
                        // from offset 4. The tag is returned apart.
                        SBUtils.sbMove(GCMADD, 0, OutBuffer[0], 0, 4);
                        SBUtils.sbMove(TmpBuf, 0, OutBuffer[0], 4, Sz);

                        // The tag is copied into a fixed 16-byte buffer and then cut to
                        // getTagSize(), so the tag size must not be more than 16.
                        system.fpc_copy_shallow_array(((TElAEADChaCha20Poly1305SymmetricCrypto) (Object) FOutputCrypto).getTag(), TmpTag, -1, -1);
                        byte[][] resultRef = new byte[][] { Result };
                        SBUtils.setLength(resultRef, FOutputCrypto.getTagSize());
                        Result = resultRef[0];
                        for (i = 0; i < FOutputCrypto.getTagSize(); i++)
                            Result[i] = TmpTag[i];
                    }
				}
				else 
					if (FEncryptionAlgorithmSC == 31
							|| FEncryptionAlgorithmSC == 32
							|| FEncryptionAlgorithmSC == 33 
							|| FEncryptionAlgorithmSC == 34 )
					{
						// AES-GCM
						if (FEncryptionAlgorithmSC == 31
								|| FEncryptionAlgorithmSC == 32) 
						{
							GCMNonce = ssh2EncryptPacketGenerateAEADNonce(this);
						}
						else
						{	
							GCMNonce = ssh2EncryptPacketGenerateAEADNonce_OpenSSH(this);
						}
						
						byte[][] addRef = new byte[][] { GCMADD };
						// Here the length stays in the clear as AAD. Only offsets from 4 on are
						// written to OutBuffer[0].
						SBUtils.swapUInt32(Size - 4, addRef);
						GCMADD = addRef[0];
						FOutputCrypto.setNonce(GCMNonce);
						Sz = 0;
						byte[][] bufRef = new byte[][] { TmpBuf };
						SBUtils.setLength(bufRef, 0);
						// The first call gets an empty buffer and size zero so that it returns the
						// output size needed. The second call then fills a buffer of exactly that
						// size.
						Sz = FOutputCrypto.encryptAEAD(GCMADD, 0, GCMADD == null ? 0 : GCMADD.length, InBuffer, 4, Size - 4, bufRef, 0, Sz);
						TmpBuf = bufRef[0];
						bufRef = new byte[][] { TmpBuf };
						SBUtils.setLength(bufRef, Sz);
						Sz = FOutputCrypto.encryptAEAD(GCMADD, 0, GCMADD == null ? 0 : GCMADD.length, InBuffer, 4, Size - 4, bufRef, 0, Sz);
						TmpBuf = bufRef[0];
						byte[][] resultRef = new byte[][] { Result };
						SBUtils.setLength(resultRef, FOutputCrypto.getTagSize());
						Result = resultRef[0];
						// The AEAD output is ciphertext followed by the tag. For example, Size 36
						// with a 16-byte tag gives Sz 48, so 32 bytes go to OutBuffer[4..36) and
						// the last 16 bytes become Result.
						SBUtils.sbMove(TmpBuf, 0, OutBuffer[0], 4, Sz - FOutputCrypto.getTagSize());
						SBUtils.sbMove(TmpBuf, Sz - FOutputCrypto.getTagSize(), Result, 0, FOutputCrypto.getTagSize());
					}
					else
					{	
						// The MAC is taken over the plain packet before encryption. The whole
						// packet, length field included, is then encrypted from offset 0.
						Result = this.ssh2ComputeMAC( FOutBuffer, Size );
						byte[][] bufRef = new byte[][] { TmpBuf };
						SBUtils.setLength(bufRef, Sz);
						Sz = FOutputCrypto.encryptUpdate(InBuffer, 0, Size, bufRef, 0, Sz);
						TmpBuf = bufRef[0];
						SBUtils.sbMove(TmpBuf, 0, OutBuffer[0], 0, Sz);
					}
			}
			finally
			{
				// The temporary buffers, nonce and AAD are released whichever branch ran, even if
				// encryption throws.
				byte[][] bufRef = new byte[][] { TmpBuf };
				SBUtils.releaseArray(bufRef);
				TmpBuf = bufRef[0];
				byte[][] nonceRef = new byte[][] { GCMNonce };
				SBUtils.releaseArray(nonceRef);
				GCMNonce = nonceRef[0];
				byte[][] addRef = new byte[][] { GCMADD };
				SBUtils.releaseArray(addRef);
				GCMADD = addRef[0];
			}
		}
		
		
		return Result;
	}
	
	/**
	 * Builds a 12-byte GCM nonce: 4 IV bytes, then the 64-bit counter as two big-endian words. The
	 * first call loads the counter from IV bytes 4..12 and uses it unchanged. Every later call
	 * increments the counter first, so each packet gets the next value.
	 */
	public static final byte[] ssh2EncryptPacketGenerateAEADNonce_OpenSSH( TElSSHServer self )
	{
		byte[] Result = new byte[0];
		
		byte[][] resultRef = new byte[][] { Result };
		SBUtils.setLength(resultRef, 12);
		Result = resultRef[0];
		// If the IV is shorter than 4 bytes, the prefix is left as set by setLength.
		if ((self.FServerIV != null ? self.FServerIV.length : 0) >= 4 )
		{
			SBUtils.sbMove(self.FServerIV, 0, Result, 0, 4);
		}	
		
		// the counter starts from the IV and is then incremented as a 64-bit value
		if( !self.FServerCounterSet )
		{
			self.FServerCounterHigh = SBUtils.swapUInt32( self.FServerIV, 4 );
			self.FServerCounterLow = SBUtils.swapUInt32( self.FServerIV, 8 );
			self.FServerCounterSet = true;
		}
		else
		{
			// -1 is 0xFFFFFFFF as an unsigned word, so the low word wraps to 0 and carries into
			// the high word. The high word itself wraps to 0 past its maximum.
			if( self.FServerCounterLow != -1  )
				self.FServerCounterLow++;
			else
			{
				self.FServerCounterLow = 0;
				if( self.FServerCounterHigh != -1  )
					self.FServerCounterHigh++;
				else self.FServerCounterHigh = 0;
			}
		}

        resultRef = new byte[][] { Result };
        int[] Pos = new int[] { 4 };
        SBUtils.swapUInt32( self.FServerCounterHigh, resultRef, Pos );
        Result = resultRef[0];
        resultRef = new byte[][] { Result };
        Pos = new int[] { 8 };
        SBUtils.swapUInt32( self.FServerCounterLow, resultRef, Pos );
        Result = resultRef[0];
       
		
		return Result;
	}
	
	/**
	 * Uses the current counter values for this nonce, then increments them for the next call.
	 * Unlike the variant above, it never reads the counter from the IV.
	 */
	public static final byte[] ssh2EncryptPacketGenerateAEADNonce( TElSSHServer self )
	{
		byte[] Result = new byte[0];
		byte[] CounterL = new byte[0];
		byte[] CounterH = new byte[0];
		
		byte[][] counterRef = new byte[][] { CounterL };
		SBUtils.swapUInt32( self.FServerCounterLow, counterRef );
		CounterL = counterRef[0];
		counterRef = new byte[][] { CounterH };
		SBUtils.swapUInt32( self.FServerCounterHigh, counterRef );
		CounterH = counterRef[0];
		// Same unsigned carry as above: low 0xFFFFFFFF becomes 0 and the high word goes up by one.
		if( self.FServerCounterLow != -1  )
			self.FServerCounterLow++;
		else
		{
			self.FServerCounterLow = 0;
			if( self.FServerCounterHigh != -1 )
				self.FServerCounterHigh++;
			else self.FServerCounterHigh = 0;
		}
		byte[][] resultRef = new byte[][] { Result };
		SBUtils.setLength(resultRef, 12);
		Result = resultRef[0];
		if ((self.FServerIV != null ? self.FServerIV.length : 0) >= 4 )
		{
			SBUtils.sbMove(self.FServerIV, 0, Result, 0, 4);
		}
		
		// Layout is IV[0..4), then the high word, then the low word, the same as the other GCM
		// nonce.
		SBUtils.sbMove(CounterH, 0, Result, 4, 4);
		SBUtils.sbMove(CounterL, 0, Result, 8, 4);
		
		return Result;
	}
	
	/**
	 * Builds the ChaCha nonce from the server sequence number alone. Eight zero bytes come first,
	 * then the number big-endian at offset 8, so no counter state is changed.
	 */
	public static final byte[] ssh2EncryptPacketGenerateChaChaAEADNonce( TElSSHServer self )
	{
		byte[] Result = new byte[0];
		int i = 0;
		
		byte[][] resultRef = new byte[][] { Result };
		SBUtils.setLength(resultRef, 12);
		Result = resultRef[0];
		for( i = 0; i <=7; i++ )
			Result[i] = 0;
		
		// big-endian server sequence number at offset 8
		resultRef = new byte[][] { Result };
		int[] Pos = new int[] { 8 };
        SBUtils.swapUInt32( self.FSSH2ServerSequenceNumber, resultRef, Pos );
        Result = resultRef[0];
		
		return Result;
	}	

/*
 * Decrypts, compresses and decompresses SSH-2 packets on the server side and handles a client's
 * disconnect message, keeping per-direction nonce counters in the shared instance state.
 * Decryption picks one of four paths from the negotiated client-to-server algorithm code:
 * counter-nonce AEAD, ChaCha20-Poly1305 with a sequence-number nonce, plain stream decryption, or
 * none. Nonce helpers are static and reach the instance through a nested-variables holder, so each
 * call advances FClientCounterLow/High and must happen exactly once per packet in packet order.
 */

/**
* <p>
* TElSSHServer implements the server side of the SSH-2 protocol.
* </p>
*/

	
	protected final boolean ssh2DecryptPacket(byte[] InBuffer, int InIndex, 
		byte[][] OutBuffer, int OutIndex, int Size) {
		
		// Holder carrying this instance into the static nonce helpers, which read and update its
		// counters and IV.
		TSBSSHServerSsh2DecryptPacketVars nested = new TSBSSHServerSsh2DecryptPacketVars();

		boolean result = false;
		int Sz = 0;
		byte[] TagData = new byte[16];
		byte[] TmpBuf = new byte[0];
		int LenDecData = 0;
		byte[] GCMNonce = new byte[0];
		byte[] GCMADD = new byte[0];
		byte[] DecData = new byte[0];
		nested.self = this;
		result = true;
		// Algorithm code 14, or a negative size, skips decryption and returns true without writing
		// OutBuffer; a null FInputCrypto also returns true.
		if ((Size >= 0) && (nested.self.FEncryptionAlgorithmCS != 14)) {
			if (nested.self.FInputCrypto != null) {
				try
				{		
					if (nested.self.FEncryptionAlgorithmCS == 31 || nested.self.FEncryptionAlgorithmCS == 32 || 
						nested.self.FEncryptionAlgorithmCS == 33 || nested.self.FEncryptionAlgorithmCS == 34) {
						// Codes 31 to 34 need at least a 16-byte tag in Size before anything is
						// decrypted.
						if (Size >= 16) {
							if (nested.self.FEncryptionAlgorithmCS == 31 || 
								nested.self.FEncryptionAlgorithmCS == 32) {
								GCMNonce = generateRemoteAEADNonce(nested);
							}							
							else {
								GCMNonce = generateRemoteAEADNonce_OpenSSH(nested);
							}
							byte[][] addRef = new byte[][] { GCMADD };
							// The additional authenticated data is the ciphertext length without
							// the tag, written as four bytes, e.g. Size 48 with a 16-byte tag
							// gives 32.
							SBUtils.swapUInt32(Size - nested.self.FInputCrypto.getTagSize(), addRef);
							GCMADD = addRef[0];
							nested.self.FInputCrypto.setNonce(GCMNonce);
							byte[][] tmpRef = new byte[][] { TmpBuf };
							SBUtils.setLength(tmpRef, 0);
							Sz = 0;
							// the first pass yields the size of the output
							Sz = nested.self.FInputCrypto.decryptAEAD(GCMADD, 0, 
								GCMADD != null ? GCMADD.length : 0, InBuffer, InIndex, Size, tmpRef, 
								0, Sz);
							// Resizes the scratch buffer to the size the first pass reported, so
							// the second pass can write the plaintext.
							SBUtils.setLength(tmpRef, Sz);
							Sz = nested.self.FInputCrypto.decryptAEAD(GCMADD, 0, 
								GCMADD != null ? GCMADD.length : 0, InBuffer, InIndex, Size, tmpRef, 
								0, Sz);
							TmpBuf = tmpRef[0];
							// A negative size from decryptAEAD means authentication failed; the
							// packet is rejected without touching OutBuffer.
							if (Sz < 0) {
								result = false;
							}
							else {
								// The first plaintext byte is the padding length; it is stored and
								// skipped, so Sz - 1 bytes are copied and OutBuffer must hold that
								// many from OutIndex.
								nested.self.FPaddingSize = TmpBuf[0] & 0xff;
								SBUtils.setLength(tmpRef, Sz);
								TmpBuf = tmpRef[0];
								SBUtils.sbMove(TmpBuf, 1, OutBuffer[0], OutIndex, 
									Sz - 1);
							}
						}
						
					}
					else {
						if (nested.self.FEncryptionAlgorithmCS == 35 || 
							nested.self.FEncryptionAlgorithmCS == 36) {
							GCMNonce = generateRemoteChaChaAEADNonce(nested);
							// A 4-byte input is the encrypted length field, handled separately
							// below; anything else is the packet body plus tag.
							if (Size != 4) {
								nested.self.FInputCrypto.setNonce(GCMNonce);
								// for OpenSSH compatibility
								if (nested.self.FEncryptionAlgorithmCS != 36) {
									 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.self.FInputCrypto)).setPoly1305Mode(TSBPoly1305Mode.pmDefault);
								}
								else {
									 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.self.FInputCrypto)).setPoly1305Mode(TSBPoly1305Mode.pmOpenSSH);
								}
								// Body length is Size minus the MAC digest size, and the 16 bytes
								// right after it are the tag, e.g. Size 100 with a 16-byte digest
								// gives 84 body bytes and tag bytes 84 to 99.
								LenDecData = Size - SBSSHConstants.SSH2MacDigestSizes[nested.self.FSSH2Params.MacAlgorithmCS];
								byte[][] decRef = new byte[][] { DecData };
								SBUtils.setLength(decRef, LenDecData);
								DecData = decRef[0];
								SBUtils.sbMove(InBuffer, InIndex, DecData, 0, LenDecData);
								SBUtils.sbMove(InBuffer, InIndex + LenDecData, TagData, 0, 16);
								 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.self.FInputCrypto)).setTag(TagData);
								Sz = LenDecData;
								byte[][] tmpRef = new byte[][] { TmpBuf };
								SBUtils.setLength(tmpRef, LenDecData);
								TmpBuf = tmpRef[0];
								try
								{		
									Sz = nested.self.FInputCrypto.decryptUpdate(DecData, 0, 
										LenDecData, tmpRef, 0, Sz);
									TmpBuf = tmpRef[0];
									nested.self.FPaddingSize = TmpBuf[0] & 0xff;
									SBUtils.setLength(tmpRef, Sz);
									TmpBuf = tmpRef[0];
									SBUtils.sbMove(TmpBuf, 1, OutBuffer[0], OutIndex, 
										Sz - 1);
									result = true;
								}
								catch (Throwable e)
								{		//unsuccessful
									result = false;
								}
							}
							else {
								// The length field is decrypted with the second cipher, and its
								// four encrypted bytes are set as AAD on the main cipher so the
								// later body decryption authenticates them too.
								if (nested.self.FInputCrypto1 != null) {
									nested.self.FInputCrypto1.setNonce(GCMNonce);
									byte[][] addRef = new byte[][] { GCMADD };
									SBUtils.setLength(addRef, 4);
									GCMADD = addRef[0];
									SBUtils.sbMove(InBuffer, InIndex, GCMADD, 0, GCMADD != null ? GCMADD.length : 0);
									 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.self.FInputCrypto)).setAAD(GCMADD);
									Sz = Size;
									byte[][] tmpRef = new byte[][] { TmpBuf };
									SBUtils.setLength(tmpRef, Size);
									Sz = nested.self.FInputCrypto1.decryptUpdate(InBuffer, InIndex, 
										Size, tmpRef, 0, Sz);
									TmpBuf = tmpRef[0];
									SBUtils.sbMove(TmpBuf, 0, OutBuffer[0], OutIndex, 
										Sz);
								}
							}
							
						}
						else {
							// Other algorithms decrypt the whole span as is; no padding byte is
							// stripped here.
							Sz = Size;
							byte[][] tmpRef = new byte[][] { TmpBuf };
							SBUtils.setLength(tmpRef, Size);
							Sz = nested.self.FInputCrypto.decryptUpdate(InBuffer, InIndex, 
								Size, tmpRef, 0, Sz);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(TmpBuf, 0, OutBuffer[0], OutIndex, 
								Sz);
						}
						
					}
				}
				catch (Throwable e)
				{
					// Scratch arrays are released on both the failure and the normal path before
					// returning or rethrowing.
					SBUtils.releaseArray(new byte[][] { TmpBuf });
					SBUtils.releaseArray(new byte[][] { GCMNonce });
					SBUtils.releaseArray(new byte[][] { GCMADD });
					throw e;
				}
				
				SBUtils.releaseArray(new byte[][] { TmpBuf });
				SBUtils.releaseArray(new byte[][] { GCMNonce });
				SBUtils.releaseArray(new byte[][] { GCMADD });
			}
			
			
		}
		
		return result;
	}

	/**
	 * Builds a 12-byte nonce: first four IV bytes, then a 64-bit counter as high and low words.
	 * The first call loads the counter from IV bytes 4 to 11 without incrementing; later calls
	 * increment first, carrying from low into high, e.g. low 0xFFFFFFFF with high 5 becomes low 0,
	 * high 6, and both words wrap to zero at their maximum.
	 */
	public static final byte[] generateRemoteAEADNonce_OpenSSH(TSBSSHServerSsh2DecryptPacketVars parent) {
		byte[] result = new byte[0];
		byte[][] resultRef = new byte[][] { result };
		SBUtils.setLength(resultRef, 12);
		result = resultRef[0];
		if ((parent.self.FClientIV != null ? parent.self.FClientIV.length : 0) >= 4) {
			SBUtils.sbMove(parent.self.FClientIV, 0, result, 0, 4);
		}
		
		if (!parent.self.FClientCounterSet) {
			parent.self.FClientCounterHigh = SBUtils.swapUInt32(parent.self.FClientIV, 4);
			parent.self.FClientCounterLow = SBUtils.swapUInt32(parent.self.FClientIV, 8);
			parent.self.FClientCounterSet = true;
		}
		else {
				if (parent.self.FClientCounterLow != 0xFFFFFFFF) {
					parent.self.FClientCounterLow++;
				}
				else {
					parent.self.FClientCounterLow = 0;
					if (parent.self.FClientCounterHigh != 0xFFFFFFFF) {
						parent.self.FClientCounterHigh++;
					}
					else {
						parent.self.FClientCounterHigh = 0;
					}
				}
			
		}
		
		int[] indexRef = new int[] { 4 };
		SBUtils.swapUInt32(parent.self.FClientCounterHigh, resultRef, indexRef);
		result = resultRef[0];
		indexRef[0] = 8;
		SBUtils.swapUInt32(parent.self.FClientCounterLow, resultRef, indexRef);
		result = resultRef[0];
		return result;
	}

	/**
	 * Builds the same 12-byte layout but encodes the current counter before incrementing it, so
	 * the stored counter always names the next packet's nonce; the carry and wrap rules match the
	 * OpenSSH variant.
	 */
	public static final byte[] generateRemoteAEADNonce(TSBSSHServerSsh2DecryptPacketVars parent) {
		byte[] result = new byte[0];
		byte[] CounterL = new byte[0];
		byte[] CounterH = new byte[0];
		byte[][] counterLRef = new byte[][] { CounterL };
		SBUtils.swapUInt32(parent.self.FClientCounterLow, counterLRef);
		CounterL = counterLRef[0];
		byte[][] counterHRef = new byte[][] { CounterH };
		SBUtils.swapUInt32(parent.self.FClientCounterHigh, counterHRef);
		CounterH = counterHRef[0];
		if (parent.self.FClientCounterLow != 0xFFFFFFFF) {
			parent.self.FClientCounterLow++;
		}
		else {
			parent.self.FClientCounterLow = 0;
			if (parent.self.FClientCounterHigh != 0xFFFFFFFF) {
				parent.self.FClientCounterHigh++;
			}
			else {
				parent.self.FClientCounterHigh = 0;
			}
		}
		
		byte[][] resultRef = new byte[][] { result };
		SBUtils.setLength(resultRef, 12);
		result = resultRef[0];
		if ((parent.self.FClientIV != null ? parent.self.FClientIV.length : 0) >= 4) {
			SBUtils.sbMove(parent.self.FClientIV, 0, result, 0, 4);
		}
		
		SBUtils.sbMove(CounterH, 0, result, 4, 4);
		SBUtils.sbMove(CounterL, 0, result, 8, 4);
		return result;
	}

	/**
	 * Builds a 12-byte nonce with bytes 0 to 7 zeroed and the client sequence number written at
	 * offset 8.
	 */
	public static final byte[] generateRemoteChaChaAEADNonce(TSBSSHServerSsh2DecryptPacketVars parent) {
		byte[] result = new byte[0];
		int I = 0;
		byte[][] resultRef = new byte[][] { result };
		SBUtils.setLength(resultRef, 12);
		result = resultRef[0];
		I = -1;
		do {
			I++;
			result[I] = 0;
		} while (!(I >= 7));
		I = 8;
		int[] indexRef = new int[] { I };
		SBUtils.swapUInt32(parent.self.FSSH2ClientSequenceNumber, resultRef, indexRef);
		result = resultRef[0];
		I = indexRef[0];
		return result;
	}

	/**
	* Compresses the SSH packet.
	*/
	protected final void ssh2CompressPacket(byte[] InBuffer, byte[][] OutBuffer, 
		int[] OutSize) {
		byte[] Buf = new byte[0];
		int Sz = 0;
		int InSize = 0;
		// A null input is treated as zero length.
		InSize = InBuffer != null ? InBuffer.length : 0;
		// approximate length
		Sz = InSize + 255;
		byte[][] bufRef = new byte[][] { Buf };
		SBUtils.setLength(bufRef, Sz);
		Buf = bufRef[0];
		try
		{		
			int[] szRef = new int[] { Sz };
			// compress gets a scratch buffer of input size plus 255, e.g. 355 bytes for a 100-byte
			// packet, and reports the bytes actually produced through szRef.
			SBZlib.compress(FSSH2CompressionCtx, InBuffer, InSize, bufRef, szRef);
			Buf = bufRef[0];
			Sz = szRef[0];
			// OutBuffer is resized to the exact compressed length, so OutSize[0] always equals its
			// length.
			SBUtils.setLength(OutBuffer, Sz);
			SBUtils.sbMove(Buf, 0, OutBuffer[0], 0, Sz);
			OutSize[0] = Sz;
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Buf });
		}
		
	}

	/**
	* Decompresses the SSH packet.
	*/
	protected final void ssh2DecompressPacket(byte[] InBuffer, int InSize) {
		try
		{
			byte[][] bufferRef = new byte[][] { FDecompressionBuffer };
			SBUtils.setLength(bufferRef, 0);
			FDecompressionBuffer = bufferRef[0];
			// Decompressed data is delivered through a callback resolved by reflection on
			// decomprFunc with a (byte[], int, TObject) signature; decompression shares
			// FSSH2DecompressionCtx across packets.
			SBZlib.decompressEx(FSSH2DecompressionCtx, InBuffer, InSize, new TSBZLibOutputFunc(this, "decomprFunc", new Class[] {Class.forName("[B"), int.class, TObject.class}), null);
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	* Parses the client's disconnect message.
	*/
	protected final void ssh2ParseClientDisconnect(byte[] Buffer, int Size) {
		byte[] LangTag = new byte[0];
		byte[] Desc = new byte[0];
		int ReasonCode = 0;
		int I = 0;
		try
		{		// Just an advisory message, no need to respond
			// Layout after the one-byte message type: reason code at offset 1, description string
			// at 5, language tag after the description's 4-byte length and data, e.g. a 10-byte
			// description puts the tag at 19.
			try { ReasonCode = SBSSHUtils.readLength((Buffer), 1, Size );
			Desc = SBSSHUtils.readBuffer((Buffer), 1 + 4, Size );
			LangTag = SBSSHUtils.readBuffer((Buffer), 1 + 4 + 4 + (Desc != null ? Desc.length : 0), Size ); } catch (Exception e) {if (!SBUtils.defaultExceptionHandler(e))
			{
				// When the default handler declines the parse error, an error is reported and the
				// connection is closed with an invalid-packet reason.
				doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
				return;
			}
			else
				throw e;}
			FClientCloseReason = decodeString(Desc);
			// Close all channels
			int LastIndex = super.FChannels.getCount() - 1;
				// Every open channel is closed with the error close type before the connection
				// itself is closed.
				for (I = 0; I <= LastIndex; I++)
				
					((TElSSHServerTunnelConnection)super.FChannels.getItem(I)).doClose(TSSHCloseType.ctError);
			
			// Notify of error
			doError(translateDisconnectReasonCodeToErrorCode(ReasonCode));
			doCloseConnection();
		}
		finally
		{
			// The parsed strings are released whether parsing succeeded, returned early or threw.
			SBUtils.releaseArray(new byte[][] { LangTag });
			SBUtils.releaseArray(new byte[][] { Desc });
		}
		
	}


    protected final void ssh2ParseClientDebug(byte[] Buffer, int Size)
    {
        byte[] LTmpBuf = new byte[0];
        int Len;
        try
        {
            Len = SBSSHUtils.readLength(Buffer, 2, Size);
        }
        catch (Exception E)
        {
                if (!SBUtils.defaultExceptionHandler(E))
                {
                    doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                    closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
                        "Invalid packet");
                    return;
                }
                else
                    throw E;
        }
        // the message text starts at offset 6, after the type, the flag and the length
        if (Len + 6 <= Size)
        {
            byte[][] TempRef_LTmpBuf = new byte[1][];
            TempRef_LTmpBuf[0] = LTmpBuf;
            SBUtils.setLength(TempRef_LTmpBuf, Len);
            LTmpBuf = TempRef_LTmpBuf[0];
            SBUtils.sbMove(Buffer, 6, LTmpBuf, 0, Len);
            doDataDebug(LTmpBuf);
            TempRef_LTmpBuf[0] = LTmpBuf;
            SBUtils.releaseArray(TempRef_LTmpBuf);
            LTmpBuf = TempRef_LTmpBuf[0];
        }
        else
        {
            doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
            closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
                "Invalid packet");
        }
    }


    protected final void ssh2ParseKexInit(byte[] Buffer, int Size)
    {
        int Index = 0;
        int count;
        String tempStr;
        int strLen;
        TElStringList KexStrings = null;

        if (Size >= 17)
        {
            byte[][] TempRef_ClientKexInit = new byte[1][];
            TempRef_ClientKexInit[0] = FHandshakeParams.ClientKexInit;
            SBUtils.setLength(TempRef_ClientKexInit,
                    Size);
            FHandshakeParams.ClientKexInit = TempRef_ClientKexInit[0];
            SBUtils.sbMove(Buffer, 0, FHandshakeParams.ClientKexInit, 0, Size);

            KexStrings = new TElStringList();

            try
            {
                SBUtils.sbMove(Buffer, 1, FClientCookie, 0, 16);
                Index = 17;
                try
                {
                    count = -1;
                    do
                    {
                        count++;
                        KexStrings.add(SBSSHUtils.readString(Buffer, Index, Size));
                        tempStr = KexStrings.getString(KexStrings.getCount() - 1);
                        if (tempStr == null)
                            strLen = 0;
                        else
                            strLen = tempStr.length();
                        Index = Index + strLen + 4;
                    }
                    while (!(count == 9));
                    if ((Buffer[Index] & 0xff) == 1 && (isTectiaClient() || isWinFIOLClient()))
                    {
                        FIgnoreNextKexPacket = true;
                    }
                    else
                    {
                        FIgnoreNextKexPacket = false;
                    }
                }
                catch (Exception E)
                {
                    if (!SBUtils.defaultExceptionHandler(E))
                    {
                        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
                                "Invalid packet");
                        return;
                    }
                    else
                        throw E;
                }

                if (((TSSHKexInitReceivedEvent) FOnKexInitReceived).method.code != null)
                    ((TSSHKexInitReceivedEvent) FOnKexInitReceived).invoke(this, KexStrings);

                ssh2ChooseAlgorithms(KexStrings);

            }
            finally
            {
                Object[] tempObjArray = new Object[1];
                Object tempObj;
				tempObj = KexStrings;
				tempObjArray[0] = tempObj;
				SBUtils.freeAndNil(tempObjArray);
				tempObj = tempObjArray[0];
				KexStrings = (TElStringList)tempObj;
            }

            FNegotiationInProgress = true;
            if (!FKexInitSent)
            {
                if (!FAfterSendKexInit)
                    ssh2SendKexInit();
                else
                    FAfterSendKexInit = false;
            }
            ssh2InitiateKeyExchange();
        }
        else
        {
            doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
            closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
                "Invalid packet");
        }
    }

    protected final void ssh2ParseKexDHInit(byte[] Buffer, int Size)
    {
        TMessageDigest160 Hash = new TMessageDigest160();
        byte[] PubKeyStr = new byte[0];
        byte[] EStr = new byte[0];
        byte[] Tmp = new byte[0];
        byte[] FHostAlg = new byte[0];
        byte[] ArrBuf = new byte[0];
        byte[] HashBuf = new byte[0];
        byte[] M = new byte[0];
        byte[] Signature = new byte[0];
        TLInt E = null;
        int Sz = 0;
        int HSz = 0;
        TElHashFunction HashFunc = null;
        TElSSHKey Key = null;
        int KeyIndex = 0;
        byte[][] TempRef_Buf = new byte[1][];

        // checking for key storage

        HSz = 0;
        if (getKeyStorage() == null)
        {
            doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
            closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED,
                "Key exchange failed");
            return ;
        }

        try
        {
            // getting the key

            KeyIndex = findKeyByAlgorithm(getPublicKeyAlgorithm());
            Key = getKeyStorage().getKey(KeyIndex);
        }
        catch (Exception E0)
        {
                if (!SBUtils.defaultExceptionHandler(E0))
                {
                    doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
                    closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED,
                        "Key exchange failed");
                    return ;
                }
                else
                    throw E0;
        }

        try
        {
            try
            {
                // reading E

                int[] TempRef_HSz = new int[1];
                TempRef_HSz[0] = HSz;
                EStr = SBSSHUtils.readSSH2MPInt(Buffer, 1, Size, TempRef_HSz);
                HSz = TempRef_HSz[0];
            }
            catch (Exception E1)
            {
                    if (!SBUtils.defaultExceptionHandler(E1))
                    {
                        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
                            "Invalid packet");
                        return ;
                    }
                    else
                        throw E1;
            }

            PubKeyStr = getKeyBlob(Key);
            try
            {
                FHostAlg = SBSSHUtils.readBuffer(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
            }
            catch (Exception E3)
            {
                    if (!SBUtils.defaultExceptionHandler(E3))
                    {
                        doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                        closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
                            "Invalid packet");
                        return ;
                    }
                    else
                        throw E3;
            }
            ssh2KexDHGroupGenerate();

            // generating  the  key  exchange  parameter  f	as	f  =  g^y  mod  p
            // first, obtaining g^x  mod  p  from the received data

            TLInt[] TempRef_E = new TLInt[1];
            SBMath.lCreate(TempRef_E);
            E = TempRef_E[0];

            try
            {
                try
                {
                    TLInt[] TempRef_E1 = new TLInt[1];
                    TempRef_E1[0] = E;
                    SBUtils.pointerToLInt(TempRef_E1, EStr);
                    E = TempRef_E1[0];
                    if (!SBMath.lGreater(E,
                        FDHParams.P))
                    {
                        TLInt TempRef_FDHParams_X = FDHParams.X;
                        TLInt TempRef_FDHParams_P = FDHParams.P;
                        TLInt[] TempRef_FDHParams_K = new TLInt[1];
                        TempRef_FDHParams_K[0] = FDHParams.K;
                        ssh2KexDHPower(E,
                            TempRef_FDHParams_X,
                            TempRef_FDHParams_P,
                            TempRef_FDHParams_K);
                        FDHParams.K = TempRef_FDHParams_K[0];

                        // hash calculating

                        HashFunc = new TElHashFunction(
                            28929, // SHA-1
                            null,
                            FCryptoProviderManager,
                            null);
                        try
                        {
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ClientVersionString,
                                0,
                                FHandshakeParams.ClientVersionString != null ?
                                    FHandshakeParams.ClientVersionString.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ServerVersionString,
                                0,
                                FHandshakeParams.ServerVersionString != null ?
                                    FHandshakeParams.ServerVersionString.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ClientKexInit,
                                0,
                                FHandshakeParams.ClientKexInit != null ?
                                    FHandshakeParams.ClientKexInit.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ServerKexInit,
                                0,
                                FHandshakeParams.ServerKexInit != null ?
                                    FHandshakeParams.ServerKexInit.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(PubKeyStr != null ? PubKeyStr.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];

                            Sz = E.Length << 2;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            int[] TempRef_Sz = new int[1];
                            TempRef_Sz[0] = Sz;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.lIntToPointer(E, TempRef_Buf,
                                TempRef_Sz);
                            ArrBuf = TempRef_Buf[0];
                            Sz = TempRef_Sz[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            Tmp = SBSSHUtils.writeSSH2MPInt(ArrBuf, Sz);
                            HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.releaseArray(TempRef_Buf);
                            ArrBuf = TempRef_Buf[0];

                            Sz = FDHParams.E.Length << 2;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            int[] TempRef_Sz1 = new int[1];
                            TempRef_Sz1[0] = Sz;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.lIntToPointer(FDHParams.E, TempRef_Buf, TempRef_Sz1);
                            ArrBuf = TempRef_Buf[0];
                            Sz = TempRef_Sz1[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            Tmp = SBSSHUtils.writeSSH2MPInt(ArrBuf, Sz);
                            HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.releaseArray(TempRef_Buf);
                            ArrBuf = TempRef_Buf[0];

                            // the encoded K stays in Tmp for the key generation
                            Sz = FDHParams.K.Length << 2;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, FDHParams.K.Length << 2);
                            ArrBuf = TempRef_Buf[0];
                            int[] TempRef_Sz2 = new int[1];
                            TempRef_Sz2[0] = Sz;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.lIntToPointer(FDHParams.K, TempRef_Buf,
                                TempRef_Sz2);
                            ArrBuf = TempRef_Buf[0];
                            Sz = TempRef_Sz2[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            Tmp = SBSSHUtils.writeSSH2MPInt(ArrBuf, Sz);
                            HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.releaseArray(TempRef_Buf);
                            ArrBuf = TempRef_Buf[0];
                            HashBuf = HashFunc.finish();
                            SBUtils.binaryToDigest(HashBuf, Hash);
                        }
                        finally
                        {
                            Object[] tempObjArray = new Object[1];
                            Object tempObj;
							tempObj = HashFunc;
							tempObjArray[0] = tempObj;
							SBUtils.freeAndNil(tempObjArray);
							tempObj = tempObjArray[0];
							HashFunc = (TElHashFunction)tempObj;
                        }
                    }
                    else
                    {
                        doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
                        closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED,
                            "Key exchange failed");
                        return ;
                    }
                }
                finally
                {
                    TLInt[] TempRef_E2 = new TLInt[1];
                    TempRef_E2[0] = E;
                    SBMath.lDestroy(TempRef_E2);
                    E = TempRef_E2[0];
                }
            }
            catch (Exception E2)
            {
                    if (!SBUtils.defaultExceptionHandler(E2))
                    {
                        doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
                        closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED,
                                "Key exchange failed");
                        return ;
                    }
                    else
                        throw E2;
            }

            // session ID  assignment

            if (FSSH2State.fpcOrdinal() != 1)
            {
                TempRef_Buf[0] = FSSH2Params.SessionID;
                SBUtils.setLength(TempRef_Buf, 20);
                FSSH2Params.SessionID = TempRef_Buf[0];
            }
            TempRef_Buf[0] = M;
            SBUtils.setLength(TempRef_Buf, 20);
            M = TempRef_Buf[0];
            if (FSSH2State.fpcOrdinal() != 1)
                SBUtils.sbMove(SBUtils.digestToByteArray160(Hash), 0, FSSH2Params.SessionID,
                        0, 20);
            SBUtils.sbMove(SBUtils.digestToByteArray160(Hash), 0, M, 0,
                    20);
            ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray160(Hash),
                    20);

            // generating the signature

            Signature = ssh2CalculateSignature(M, KeyIndex);

            //  writing reply

            ssh2SendKexDHReply(getKeyBlob(Key), Signature, 31);
        }
        finally
        {
            TempRef_Buf[0] = PubKeyStr;
            SBUtils.releaseArray(TempRef_Buf);
            PubKeyStr = TempRef_Buf[0];
            TempRef_Buf[0] = EStr;
            SBUtils.releaseArray(TempRef_Buf);
            EStr = TempRef_Buf[0];
            TempRef_Buf[0] = Tmp;
            SBUtils.releaseArray(TempRef_Buf);
            Tmp = TempRef_Buf[0];
            TempRef_Buf[0] = FHostAlg;
            SBUtils.releaseArray(TempRef_Buf);
            FHostAlg = TempRef_Buf[0];
            TempRef_Buf[0] = ArrBuf;
            SBUtils.releaseArray(TempRef_Buf);
            ArrBuf = TempRef_Buf[0];
            TempRef_Buf[0] = M;
            SBUtils.releaseArray(TempRef_Buf);
            M = TempRef_Buf[0];
            TempRef_Buf[0] = Signature;
            SBUtils.releaseArray(TempRef_Buf);
            Signature = TempRef_Buf[0];
        }
    }

/*
 * Answers a client's ECDH key-exchange init on the server side. The client point is split into its
 * coordinates. ssh2KexECDHGroupGenerate and ssh2KexECDHPower then fill FECDHParams.Q and K, so
 * they must run before those values are hashed. The exchange hash covers both version strings,
 * both KEXINIT payloads, the host key blob, both public points and the secret. That hash then sets
 * the session ID, drives key generation and is signed for the reply. Every failure path closes the
 * connection instead of returning a value.
 */

/**
 * Server-side SSH class; the handler below works on inherited state such as FHandshakeParams,
 * FSSH2Params and FECDHParams and on inherited helpers such as getKeyStorage, doError and
 * closeByError.
 */


  // Server side of an ECDH key exchange: parses the client's public point, derives the
  // shared secret and exchange hash, generates keys and sends the signed reply.
  protected final void ssh2ParseKexECDHInit(byte[] Buffer, int Size) {
    // Only the digest holder that matches HashAlg is filled later; the other two keep their
    // initial values and are never read.
    TMessageDigest256 Hash256 = new TMessageDigest256();
    TMessageDigest384 Hash384 = new TMessageDigest384();
    TMessageDigest512 Hash512 = new TMessageDigest512();
    byte[] PubKeyStr = new byte[0];
    byte[] QC = new byte[0];
    byte[] QCx = new byte[0];
    byte[] QCy = new byte[0];
    byte[] Tmp = new byte[0];
    byte[] FHostAlg = new byte[0];
    byte[] ArrBuf = new byte[0];
    byte[] HashBuf = new byte[0];
    byte[] M = new byte[0];
    byte[] Signature = new byte[0];
    int Len = 0;
    int HashAlg = 0;
    int HashSize = 0;
    TElHashFunction HashFunc = null;
    TElSSHKey Key = null;
    int KeyIndex = 0;
    // check if we have such a key
    if (getKeyStorage() != null) {
      try {
        // The host key is looked up by the negotiated public key algorithm; KeyIndex is kept
        // because ssh2CalculateSignature signs with the key at that same index.
        KeyIndex = findKeyByAlgorithm(getPublicKeyAlgorithm());
        Key = getKeyStorage().getKey(KeyIndex);
      } catch (Exception e) {
        // When defaultExceptionHandler returns false the exchange ends here with error 103 and
        // close reason 3; when it returns true the exception is rethrown to the caller.
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
          closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
          return;
        }
        throw e;
      }
    } else {
      // Without a key storage there is no host key to sign with, so the exchange is closed the
      // same way; Key stays null.
      doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
      closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
      return;
    }
    try {
      try {
        // read at first
        QC = SBSSHUtils.readBuffer(Buffer, 1, Size);
        // The client point is read from offset 1 of the packet and must start with byte 4, the
        // uncompressed point marker. An empty point makes QC[0] throw, which lands in the same
        // invalid-packet path.
        if ((QC[0] & 0xff) != 4) {
          throw new EElSSHError("Unsupported key type");
        }
        // Len is half of the bytes after the marker: a 65-byte point gives (65-1)>>>1 = 32, so QCx
        // takes bytes 1..32 and QCy bytes 33..64.
        Len = ((QC != null ? QC.length : 0) - 1) >>> 1;
        {
          // setLength receives a one-element holder so it can replace the array; the resized array
          // is copied back into QCx afterwards.
          byte[][] tempRef_ = new byte[1][];
          system.fpc_initialize_array_dynarr(tempRef_, 0);
          byte[][] qcxRef = tempRef_;
          qcxRef[0] = QCx;
          SBUtils.setLength(qcxRef, Len);
          QCx = qcxRef[0];
        }
        {
          byte[][] tempRef_ = new byte[1][];
          system.fpc_initialize_array_dynarr(tempRef_, 0);
          byte[][] qcyRef = tempRef_;
          qcyRef[0] = QCy;
          SBUtils.setLength(qcyRef, Len);
          QCy = qcyRef[0];
        }
        SBUtils.sbMove(QC, 1, QCx, 0, Len);
        SBUtils.sbMove(QC, Len + 1, QCy, 0, Len);
      } catch (Exception e) {
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
          closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
          return;
        }
        throw e;
      }
      // The host key blob is hashed below; the reply fetches it again with a second getKeyBlob
      // call.
      PubKeyStr = getKeyBlob(Key);
      try {
        // A blob that readBuffer cannot parse is handled like a malformed client packet, with
        // error 6 and close reason 2.
        FHostAlg = SBSSHUtils.readBuffer(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
      } catch (Exception e) {
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
          closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
          return;
        }
        throw e;
      }
      // generate server's part
      ssh2KexECDHGroupGenerate();
      // calculate shared secret
      ssh2KexECDHPower(QCx, QCy);
      // now calculate exchange hash
      try {
        // The negotiated KEX algorithm picks the exchange-hash digest: 7 and 14 give 48 bytes, 8
        // and 15 to 17 give 64, anything else 32. HashSize later sizes SessionID and M, so it must
        // match the digest length.
        switch (FSSH2Params.KexAlgorithm) {
          case 7:
          case 14: {
            HashAlg = 28933;
            HashSize = 48;
            break;
          }
          case 8:
          case 15:
          case 16:
          case 17: {
            HashAlg = 28934;
            HashSize = 64;
            break;
          }
          default: {
            HashAlg = 28932;
            HashSize = 32;
            break;
          }
        }
        // The hash object is freed in the inner finally even if an update throws; the outer catch
        // then closes the connection.
        HashFunc = new TElHashFunction(HashAlg, null, FCryptoProviderManager, null);
        try {
          // client and server ID strings
          Tmp = SBUtils.getBytes32(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
          // Each field goes in as a 4-byte length from getBytes32 followed by its bytes; a 21-byte
          // version string adds 4+21 bytes. The client computes the same hash, so changing the
          // field order or framing makes the signature fail on its side.
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            // Tmp is released after each field and reassigned before the next, so no length prefix
            // stays in it.
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          Tmp = SBUtils.getBytes32(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          // then client and server KEXINITs
          Tmp = SBUtils.getBytes32(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          Tmp = SBUtils.getBytes32(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
            // then server's public key
          Tmp = SBUtils.getBytes32(PubKeyStr != null ? PubKeyStr.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
            // then client's and server's ephemeral public points
          Tmp = SBUtils.getBytes32(QC != null ? QC.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(QC, 0, QC != null ? QC.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          Tmp = SBUtils.getBytes32(FECDHParams.Q != null ? FECDHParams.Q.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FECDHParams.Q, 0, FECDHParams.Q != null ? FECDHParams.Q.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          // then negotiated secret
          Tmp = SBSSHUtils.writeSSH2MPInt(FECDHParams.K, FECDHParams.K != null ? FECDHParams.K.length : 0);
          // The secret goes in as the mpint encoding from writeSSH2MPInt, without a getBytes32
          // prefix. Tmp keeps this encoding after the hash is done and is later handed to
          // ssh2GenerateKeys.
          HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
          HashBuf = HashFunc.finish();
          // The digest bytes from finish are copied into the fixed-size holder chosen by the same
          // HashAlg value that picked the hash function.
          switch (HashAlg) {
            case 28933:
              SBUtils.byteArrayToDigest384(HashBuf, 0, Hash384);
              break;
            case 28934:
              SBUtils.byteArrayToDigest512(HashBuf, 0, Hash512);
              break;
            default:
              SBUtils.byteArrayToDigest256(HashBuf, 0, Hash256);
              break;
          }
        } finally {
          // freeAndNil takes a holder so it can clear the reference after freeing; HashFunc is
          // then read back from it.
          Object[] holder = new Object[1];
          holder[0] = HashFunc;
          SBUtils.freeAndNil(holder);
          HashFunc = (TElHashFunction) holder[0];
        }
      } catch (Exception e) {
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
          closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
          return;
        }
        throw e;
      }
      // When the state's ordinal is 1 the existing SessionID is left as it is. In any other state
      // it is resized to HashSize here and overwritten with this exchange hash below.
      if (FSSH2State.fpcOrdinal() != 1) {
        byte[][] tempRef_ = new byte[1][];
        system.fpc_initialize_array_dynarr(tempRef_, 0);
        byte[][] sessionIDRef = tempRef_;
        sessionIDRef[0] = FSSH2Params.SessionID;
        SBUtils.setLength(sessionIDRef, HashSize);
        FSSH2Params.SessionID = sessionIDRef[0];
      }
      byte[][] tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef = tempRef_;
      mRef[0] = M;
      // M is a separate HashSize copy of the exchange hash to be signed, so releasing M in the
      // finally block does not touch SessionID.
      SBUtils.setLength(mRef, HashSize);
      M = mRef[0];
      // Each branch turns the filled digest back into bytes and uses it three times: for the
      // session ID when it applies, for M, and for key generation together with the encoded secret
      // still held in Tmp.
      switch (HashAlg) {
        case 28933:
          if (FSSH2State.fpcOrdinal() != 1) {
            SBUtils.sbMove(SBUtils.digestToByteArray384(Hash384), 0, FSSH2Params.SessionID, 0, HashSize);
          }
          SBUtils.sbMove(SBUtils.digestToByteArray384(Hash384), 0, M, 0, HashSize);
          ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray384(Hash384), HashSize);
          break;
        case 28934:
          if (FSSH2State.fpcOrdinal() != 1) {
            SBUtils.sbMove(SBUtils.digestToByteArray512(Hash512), 0, FSSH2Params.SessionID, 0, HashSize);
          }
          SBUtils.sbMove(SBUtils.digestToByteArray512(Hash512), 0, M, 0, HashSize);
          ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray512(Hash512), HashSize);
          break;
        default:
          if (FSSH2State.fpcOrdinal() != 1) {
            SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, FSSH2Params.SessionID, 0, HashSize);
          }
          SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, M, 0, HashSize);
          ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray256(Hash256), HashSize);
          break;
      }
      // now calculate signature
      Signature = ssh2CalculateSignature(M, KeyIndex);
      // send the host key, our public point and the signature
      ssh2SendKexECDHReply(getKeyBlob(Key), Signature, 31);
    } finally {
      // Runs on every exit from the outer try, including the early returns after a parsing or
      // hashing failure. Each local buffer is released through the same one-element holder, so the
      // variable is updated with whatever releaseArray leaves.
      byte[][] tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef1 = tempRef_;
      mRef1[0] = PubKeyStr;
      SBUtils.releaseArray(mRef1);
      PubKeyStr = mRef1[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef2 = tempRef_;
      mRef2[0] = QC;
      SBUtils.releaseArray(mRef2);
      QC = mRef2[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef3 = tempRef_;
      mRef3[0] = QCx;
      SBUtils.releaseArray(mRef3);
      QCx = mRef3[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef4 = tempRef_;
      mRef4[0] = QCy;
      SBUtils.releaseArray(mRef4);
      QCy = mRef4[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef5 = tempRef_;
      mRef5[0] = Tmp;
      SBUtils.releaseArray(mRef5);
      Tmp = mRef5[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef6 = tempRef_;
      mRef6[0] = FHostAlg;
      SBUtils.releaseArray(mRef6);
      FHostAlg = mRef6[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef7 = tempRef_;
      mRef7[0] = ArrBuf;
      SBUtils.releaseArray(mRef7);
      ArrBuf = mRef7[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef8 = tempRef_;
      mRef8[0] = M;
      SBUtils.releaseArray(mRef8);
      M = mRef8[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef9 = tempRef_;
      mRef9[0] = Signature;
      SBUtils.releaseArray(mRef9);
      Signature = mRef9[0];
    }
  }

/*
 * Handles the server's side of two SSH key-exchange messages: a C25519 init carrying the client's
 * ephemeral value, and group-exchange requests in a three-value form and a one-value form. The
 * C25519 path first finds the host key in getKeyStorage() and checks the client value. It then
 * derives the shared secret and hashes the handshake transcript into a 32-byte exchange hash, from
 * which it derives session keys; it signs that hash and sends the reply. The group-exchange
 * parsers only store the requested sizes in the shared fields and then call
 * ssh2ProcessKexDHGexRequest. A parse failure goes to doError and closeByError unless
 * defaultExceptionHandler says to rethrow it.
 */

/**
 * Implements a server-side of the SSH protocol.
 */

	/**
	 * Buffer holds the message, and the client value is read from it as a length-prefixed string
	 * from offset 1 up to Size. With no key storage, nothing is parsed and the exchange is closed
	 * as failed.
	 */
	protected final void ssh2ParseKexC25519Init(byte[] Buffer, int Size)
	{
		TMessageDigest256 Hash256 = new TMessageDigest256();
		byte[] PubKeyStr = new byte[0];
		byte[] QC = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] FHostAlg = new byte[0];
		byte[] ArrBuf = new byte[0];
		byte[] HashBuf = new byte[0];
		byte[] M = new byte[0];
		byte[] Signature = new byte[0];
		TElHashFunction HashFunc = null;
		TElSSHKey Key = null;
		int KeyIndex = 0;
		if ((getKeyStorage()) != null)
		{
			try 
			{
				// The host key is chosen by the negotiated public key algorithm. KeyIndex is kept
				// because the signature below is made with the same index.
				KeyIndex = findKeyByAlgorithm(getPublicKeyAlgorithm());
				Key = (getKeyStorage().getKey(KeyIndex));
			}
			catch (Exception keyEx)
			{
				// Any lookup failure ends the exchange unless the default handler asks for the
				// exception to be rethrown; the same pattern guards each step below.
				if (!SBUtils.defaultExceptionHandler(keyEx))
				{
					doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
					closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
					return;
				}
				else
					throw keyEx;
			}
			try 
			{
				try 
				{
					QC = SBSSHUtils.readBuffer(Buffer, 1, Size);
					// The client value must be exactly 32 bytes. For example, a 31-byte value
					// throws here and is caught just below, which closes the connection as an
					// invalid packet rather than as a key exchange failure.
					if (((QC != null) ? QC.length : 0) != 32)
					{
						throw new EElSSHError("Unsupported key type");
					}
				}
				catch (Exception readEx)
				{
					if (!SBUtils.defaultExceptionHandler(readEx))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw readEx;
				}
				PubKeyStr = getKeyBlob(Key);
				try 
				{
					// Reads the first string of the host key blob, which checks that the blob is
					// well formed; a malformed blob is handled as an invalid packet.
					FHostAlg = SBSSHUtils.readBuffer(PubKeyStr, 0, ((PubKeyStr != null) ? PubKeyStr.length : 0));
				}
				catch (Exception blobEx)
				{
					if (!SBUtils.defaultExceptionHandler(blobEx))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw blobEx;
				}
				// These calls run before hashing, which reads FC25519Params.PublicKey and
				// FC25519Params.K.
				ssh2KexC25519Generate();
				ssh2KexC25519Power(QC);
				try 
				{
					HashFunc = new TElHashFunction(28932, null, this.FCryptoProviderManager, null);
					try 
					{
						//hashing the concatenated string
						//adding the length
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ClientVersionString != null) ? super.FHandshakeParams.ClientVersionString.length : 0));
						// Only the first 4 bytes of the length buffer are hashed, so a 20-byte
						// version string adds 4 length bytes followed by its 20 bytes.
						HashFunc.update(Tmp, 0, 4);
						//adding the string
						HashFunc.update(super.FHandshakeParams.ClientVersionString, 0, ((super.FHandshakeParams.ClientVersionString != null) ? super.FHandshakeParams.ClientVersionString.length : 0));
						// The one-element holder lets releaseArray replace the caller's reference;
						// Tmp is then overwritten by the next length prefix.
						byte[][] tmpHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder, 0);
						tmpHolder[0] = Tmp;
						SBUtils.releaseArray(tmpHolder);
						Tmp = tmpHolder[0];
						// The transcript order is fixed: client version, server version, client
						// kexinit, server kexinit, host key blob, client value, server value,
						// shared secret. Reordering these steps changes the exchange hash and
						// therefore the signature.
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ServerVersionString != null) ? super.FHandshakeParams.ServerVersionString.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FHandshakeParams.ServerVersionString, 0, ((super.FHandshakeParams.ServerVersionString != null) ? super.FHandshakeParams.ServerVersionString.length : 0));
						byte[][] tmpHolder2 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder2, 0);
						tmpHolder2[0] = Tmp;
						SBUtils.releaseArray(tmpHolder2);
						Tmp = tmpHolder2[0];
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ClientKexInit != null) ? super.FHandshakeParams.ClientKexInit.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FHandshakeParams.ClientKexInit, 0, ((super.FHandshakeParams.ClientKexInit != null) ? super.FHandshakeParams.ClientKexInit.length : 0));
						byte[][] tmpHolder3 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder3, 0);
						tmpHolder3[0] = Tmp;
						SBUtils.releaseArray(tmpHolder3);
						Tmp = tmpHolder3[0];
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ServerKexInit != null) ? super.FHandshakeParams.ServerKexInit.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FHandshakeParams.ServerKexInit, 0, ((super.FHandshakeParams.ServerKexInit != null) ? super.FHandshakeParams.ServerKexInit.length : 0));
						byte[][] tmpHolder4 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder4, 0);
						tmpHolder4[0] = Tmp;
						SBUtils.releaseArray(tmpHolder4);
						Tmp = tmpHolder4[0];
						//adding host's key
						Tmp = SBUtils.getBytes32(((PubKeyStr != null) ? PubKeyStr.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(PubKeyStr, 0, ((PubKeyStr != null) ? PubKeyStr.length : 0));
						byte[][] tmpHolder5 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder5, 0);
						tmpHolder5[0] = Tmp;
						SBUtils.releaseArray(tmpHolder5);
						Tmp = tmpHolder5[0];
						//adding client's value
						Tmp = SBUtils.getBytes32(((QC != null) ? QC.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(QC, 0, ((QC != null) ? QC.length : 0));
						byte[][] tmpHolder6 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder6, 0);
						tmpHolder6[0] = Tmp;
						SBUtils.releaseArray(tmpHolder6);
						Tmp = tmpHolder6[0];
						//adding host's value
						Tmp = SBUtils.getBytes32(((super.FC25519Params.PublicKey != null) ? super.FC25519Params.PublicKey.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FC25519Params.PublicKey, 0, ((super.FC25519Params.PublicKey != null) ? super.FC25519Params.PublicKey.length : 0));
						byte[][] tmpHolder7 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder7, 0);
						tmpHolder7[0] = Tmp;
						SBUtils.releaseArray(tmpHolder7);
						Tmp = tmpHolder7[0];
						//adding shared value
						Tmp = SBSSHUtils.writeSSH2MPInt(super.FC25519Params.K, ((super.FC25519Params.K != null) ? super.FC25519Params.K.length : 0));
						HashFunc.update(Tmp, 0, ((Tmp != null) ? Tmp.length : 0));
						//calculating the digest
						HashBuf = HashFunc.finish();
						// Hash256 keeps the digest after HashFunc is freed in the finally block.
						SBUtils.byteArrayToDigest256(HashBuf, 0, Hash256);
					}
					finally
					{
						// HashFunc is freed whether hashing succeeds or throws.
						Object[] tmpObjHolder = new Object[1];
						tmpObjHolder[0] = HashFunc;
						SBUtils.freeAndNil(tmpObjHolder);
						HashFunc = (TElHashFunction)tmpObjHolder[0];
					}
				}
				catch (Exception hashEx)
				{
					if (!SBUtils.defaultExceptionHandler(hashEx))
					{
						doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
						closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
						return;
					}
					else
						throw hashEx;
				}
				//the exchange hash is stored as the session ID unless FSSH2State is 1
				if ((super.FSSH2State.fpcOrdinal() != 1))
				{
					byte[][] tmpHolder8 = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpHolder8, 0);
					tmpHolder8[0] = super.FSSH2Params.SessionID;
					// The session ID is sized to 32 bytes so it can take the full digest copied in
					// below.
					SBUtils.setLength(tmpHolder8, 32);
					super.FSSH2Params.SessionID = tmpHolder8[0];
				}
				byte[][] tmpHolder9 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder9, 0);
				tmpHolder9[0] = M;
				SBUtils.setLength(tmpHolder9, 32);
				M = tmpHolder9[0];
				if ((super.FSSH2State.fpcOrdinal() != 1))
				{
					SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, super.FSSH2Params.SessionID, 0, 32);
				}
				// M is a separate copy of the digest, and it is the buffer that gets signed.
				SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, M, 0, 32);
				// Tmp still holds the encoded shared secret from the last hashing step, so key
				// derivation receives that encoding together with the 32-byte exchange hash.
				ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray256(Hash256), 32);
				Signature = ssh2CalculateSignature(M, KeyIndex);
				// The reply carries the host key blob, fetched again from getKeyBlob, and the
				// signature over M.
				ssh2SendKexC25519Reply(getKeyBlob(Key), Signature, 31);
			}
			finally
			{
				// Every working buffer is released on all exits, including the early returns from
				// the catch blocks above.
				byte[][] tmpHolder10 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder10, 0);
				tmpHolder10[0] = PubKeyStr;
				SBUtils.releaseArray(tmpHolder10);
				PubKeyStr = tmpHolder10[0];
				byte[][] tmpHolder11 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder11, 0);
				tmpHolder11[0] = QC;
				SBUtils.releaseArray(tmpHolder11);
				QC = tmpHolder11[0];
				byte[][] tmpHolder12 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder12, 0);
				tmpHolder12[0] = Tmp;
				SBUtils.releaseArray(tmpHolder12);
				Tmp = tmpHolder12[0];
				byte[][] tmpHolder13 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder13, 0);
				tmpHolder13[0] = FHostAlg;
				SBUtils.releaseArray(tmpHolder13);
				FHostAlg = tmpHolder13[0];
				byte[][] tmpHolder14 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder14, 0);
				tmpHolder14[0] = ArrBuf;
				SBUtils.releaseArray(tmpHolder14);
				ArrBuf = tmpHolder14[0];
				byte[][] tmpHolder15 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder15, 0);
				tmpHolder15[0] = M;
				SBUtils.releaseArray(tmpHolder15);
				M = tmpHolder15[0];
				byte[][] tmpHolder16 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder16, 0);
				tmpHolder16[0] = Signature;
				SBUtils.releaseArray(tmpHolder16);
				Signature = tmpHolder16[0];
			}
		}
		else
		{
			// Without key storage there is no host key to sign with, so the exchange fails at
			// once.
			doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
			closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
		}
	}

	/**
	 * Reads three 4-byte values at offsets 1, 5 and 9 into dhNMi, dhN and dhNMa, in that order. A
	 * read failure is reported as an invalid packet and returns before processing.
	 */
	protected final void ssh2ParseKexDHGexRequest(byte[] Buffer, int Size)
	{
		try 
		{
			dhNMi = SBSSHUtils.readLength(Buffer, 1, Size);
			dhN = SBSSHUtils.readLength(Buffer, 5, Size);
			dhNMa = SBSSHUtils.readLength(Buffer, 9, Size);
			FOldGexUsed = false;
		}
		catch (Exception ex)
		{
			if (!SBUtils.defaultExceptionHandler(ex))
			{
				this.doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
				return;
			}
			else
				throw ex;
		}
		// Runs only after all three fields and FOldGexUsed have been set.
		ssh2ProcessKexDHGexRequest();
	}

	/**
	 * Reads a single 4-byte value at offset 1 into dhN. Zeroing dhNMi and dhNMa stops values from
	 * an earlier request from carrying over.
	 */
	protected final void ssh2ParseKexDHGexRequestOld(byte[] Buffer, int Size)
	{
		try 
		{
			dhN = SBSSHUtils.readLength(Buffer, 1, Size);
			dhNMi = 0;
			dhNMa = 0;
			FOldGexUsed = true;
		}
		catch (Exception ex)
		{
			if (!SBUtils.defaultExceptionHandler(ex))
			{
				this.doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
				return;
			}
			else
				throw ex;
		}
		// Uses the same processing path as the three-value form; FOldGexUsed being true is what
		// tells the two apart.
		ssh2ProcessKexDHGexRequest();
	}

/*
 * Server-side handling of the Diffie-Hellman group exchange init message: it checks the client's
 * public value against the group prime, computes the shared secret, hashes the handshake
 * transcript, derives session keys and sends a signed reply. The host key comes from key storage.
 * The group values are read from FDHParams after ssh2KexGexDHGroupGenerate runs. The version
 * strings and KEXINIT payloads come from FHandshakeParams, which is shared state of the base
 * class. FDHParams.E is swapped to the client's value for the power step and the hash, then
 * restored. isPublicValueInRange is a byte-level range check done before any arithmetic on the
 * client value.
 */

	// Handles the client's DH group exchange init: reads e, computes the exchange hash,
	// derives the session keys and sends the signed reply.
	protected final void ssh2ParseKexDHGexInit(byte[] Buffer, int Size) {
		
		byte[] KeyBlob = new byte[0];
		byte[] eBuf = new byte[0];
		byte[] SigBuf = new byte[0];
		byte[] Buf = new byte[0];
		byte[] HostAlg = new byte[0];
		byte[] ABuf = new byte[0];
		byte[] EHash = new byte[0];
		byte[] EHashEx = new byte[0];
		TLInt SavedE;
		int i, j;
		TElHashFunction Hash;
		TElSSHKey Key;
		int KeyCount;
		// holders for the library's by-reference parameters
		byte[][] BufRef = new byte[1][];
		int[] SizeRef = new int[1];
		TLInt[] LIntRef = new TLInt[1];
		i = 0;
		Key = null;
		KeyCount = -1;
		if (getKeyStorage() != null) {
			// findKeyByAlgorithm returns -1 when no stored key matches the negotiated host key
			// algorithm. KeyCount keeps the index for the signature step later.
			KeyCount = findKeyByAlgorithm(getPublicKeyAlgorithm());
			if (KeyCount != -1)
				Key = getKeyStorage().getKey(KeyCount);
		}
		if (Key != null) {
			try {
				try {
					KeyBlob = getKeyBlob(Key);
					SizeRef[0] = i;
					// Reads the client's e as an SSH mpint from Buffer, starting at offset 1 and
					// bounded by Size; SizeRef carries the position in and out.
					eBuf = SBSSHUtils.readSSH2MPInt(Buffer, 1, Size, SizeRef);
					i = SizeRef[0];
				} catch (Exception e1) {
					// When the handler returns false, the packet is treated as malformed: error 6
					// is reported and the connection is closed. Otherwise the exception is
					// rethrown.
					if (!SBUtils.defaultExceptionHandler(e1)) {
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					} else
						throw e1;
				}
				try {
					HostAlg = SBSSHUtils.readBuffer(KeyBlob, 0, KeyBlob != null ? KeyBlob.length : 0);
				} catch (Exception e2) {
					if (!SBUtils.defaultExceptionHandler(e2)) {
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					} else
						throw e2;
				}
				// Runs before FDHParams.P is read for the range check and for the hash.
				ssh2KexGexDHGroupGenerate();
				// Sizes the buffer at four bytes per unit of P.Length, so 64 gives 256 bytes.
				// lIntToPointer then writes P and returns the byte count actually used through
				// SizeRef.
				j = (FDHParams.P.Length << 2);
				BufRef[0] = ABuf;
				SBUtils.setLength(BufRef, j);
				ABuf = BufRef[0];
				BufRef[0] = ABuf;
				SizeRef[0] = j;
				SBUtils.lIntToPointer(FDHParams.P, BufRef, SizeRef);
				ABuf = BufRef[0];
				j = SizeRef[0];
				// e must lie in [2, p-2]
				if (!isPublicValueInRange(eBuf, ABuf, j)) {
					doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
					closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
					return;
				}
				// SavedE keeps the previous FDHParams.E so it can be put back after the client's e
				// has been used. Every exit after this point has to restore it, as the catch below
				// does.
				SavedE = FDHParams.E;
				LIntRef[0] = null;
				SBMath.lCreate(LIntRef);
				FDHParams.E = LIntRef[0];
				try {
					LIntRef[0] = FDHParams.E;
					SBUtils.pointerToLInt(LIntRef, eBuf);
					FDHParams.E = LIntRef[0];
				} catch (Exception e3) {
					if (!SBUtils.defaultExceptionHandler(e3)) {
						LIntRef[0] = FDHParams.E;
						SBMath.lDestroy(LIntRef);
						FDHParams.E = SavedE;
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					} else
						throw e3;
				}
				LIntRef[0] = FDHParams.K;
				// K = E^X mod P, using the client's value now held in FDHParams.E.
				ssh2KexDHPower(FDHParams.E, FDHParams.X, FDHParams.P, LIntRef);
				FDHParams.K = LIntRef[0];
				Hash = new TElHashFunction(FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider) null);
				try {
					// Each transcript item is fed as a four-byte length followed by its bytes, so
					// a null field hashes as length 0 with no data.
					Buf = SBUtils.getBytes32(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					Buf = SBUtils.getBytes32(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					Buf = SBUtils.getBytes32(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					Buf = SBUtils.getBytes32(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					KeyBlob = getKeyBlob(Key);
					Buf = SBUtils.getBytes32(KeyBlob != null ? KeyBlob.length : 0);
					Hash.update(Buf, 0, 4);
					Hash.update(KeyBlob, 0, KeyBlob != null ? KeyBlob.length : 0);
					BufRef[0] = Buf;
					SBUtils.releaseArray(BufRef);
					Buf = BufRef[0];
					if (!FOldGexUsed) {
						Buf = SBUtils.getBytes32(dhNMi);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
						Buf = SBUtils.getBytes32(dhN);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
						Buf = SBUtils.getBytes32(dhNMa);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
					} else {
						Buf = SBUtils.getBytes32(dhN);
						Hash.update(Buf, 0, Buf != null ? Buf.length : 0);
						BufRef[0] = Buf;
						SBUtils.releaseArray(BufRef);
						Buf = BufRef[0];
					}
					// Group and public values follow as mpints in the order P, G, client e, the
					// saved value, then K.
					j = (FDHParams.P.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.P, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					j = (FDHParams.G.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.G, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					j = (FDHParams.E.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.E, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					// SavedE is hashed right after the client's e, in the slot of the server's
					// public value.
					j = (SavedE.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(SavedE, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					BufRef[0] = eBuf;
					SBUtils.releaseArray(BufRef);
					eBuf = BufRef[0];
					j = (FDHParams.K.Length << 2);
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					BufRef[0] = ABuf;
					SizeRef[0] = j;
					SBUtils.lIntToPointer(FDHParams.K, BufRef, SizeRef);
					ABuf = BufRef[0];
					j = SizeRef[0];
					BufRef[0] = ABuf;
					SBUtils.setLength(BufRef, j);
					ABuf = BufRef[0];
					// the encoded K stays in eBuf for the key derivation below
					eBuf = SBSSHUtils.writeSSH2MPInt(ABuf, j);
					Hash.update(eBuf, 0, eBuf != null ? eBuf.length : 0);
					BufRef[0] = ABuf;
					SBUtils.releaseArray(BufRef);
					ABuf = BufRef[0];
					EHash = Hash.finish();
				} finally {
					Object[] ObjRef = new Object[1];
					ObjRef[0] = Hash;
					SBUtils.freeAndNil(ObjRef);
					Hash = (TElHashFunction) ObjRef[0];
				}
				// Frees the LInt holding the client's e and puts the saved value back, so the
				// success path also leaves FDHParams.E as it was.
				LIntRef[0] = FDHParams.E;
				SBMath.lDestroy(LIntRef);
				FDHParams.E = LIntRef[0];
				FDHParams.E = SavedE;
				// The session ID takes the exchange hash only when FSSH2State's ordinal isn't 1.
				// In that state the existing session ID is kept.
				if (FSSH2State.fpcOrdinal() != 1) {
					BufRef[0] = FSSH2Params.SessionID;
					SBUtils.setLength(BufRef, EHash != null ? EHash.length : 0);
					FSSH2Params.SessionID = BufRef[0];
				}
				BufRef[0] = EHashEx;
				SBUtils.setLength(BufRef, EHash != null ? EHash.length : 0);
				EHashEx = BufRef[0];
				if (FSSH2State.fpcOrdinal() != 1) {
					SBUtils.sbMove(EHash, 0, FSSH2Params.SessionID, 0, EHash != null ? EHash.length : 0);
				}
				// EHashEx is a separate copy of the hash that is handed to the signer, while EHash
				// feeds key derivation.
				SBUtils.sbMove(EHash, 0, EHashEx, 0, EHash != null ? EHash.length : 0);
				// Keys are derived from the encoded K left in eBuf together with the exchange
				// hash.
				ssh2GenerateKeys(eBuf, EHash, EHash != null ? EHash.length : 0);
				SigBuf = ssh2CalculateSignature(EHashEx, KeyCount);
				// 33: SSH_MSG_KEX_DH_GEX_REPLY
				ssh2SendKexDHReply(getKeyBlob(Key), SigBuf, 33);
			} finally {
				// Releases every working buffer whether the method returns normally, closes on
				// error or throws.
				BufRef[0] = KeyBlob;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = eBuf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = SigBuf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = Buf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = HostAlg;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = ABuf;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = EHash;
				SBUtils.releaseArray(BufRef);
				BufRef[0] = EHashEx;
				SBUtils.releaseArray(BufRef);
			}
		} else {
			// Reached when there is no key storage or no host key for the negotiated algorithm.
			doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
			closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
		}
	}

	// Checks that the big-endian value e satisfies 1 < e < p - 1.
	private static boolean isPublicValueInRange(byte[] e, byte[] p, int pLen) {
		int el = e != null ? e.length : 0;
		int es = 0;
		// Leading zero bytes are skipped, so mpint sign padding doesn't affect the length
		// comparison. A value with no nonzero bytes is 0, and it is rejected along with 1.
		while (es < el && e[es] == 0)
			es++;
		if (el - es == 0 || (el - es == 1 && (e[es] & 0xFF) == 1))
			return false;
		// A null p, a pLen past the end of p, or an all-zero p makes the check return false.
		if (p == null || pLen > p.length)
			return false;
		int ps = 0;
		while (ps < pLen && p[ps] == 0)
			ps++;
		if (ps >= pLen)
			return false;
		byte[] pm1 = new byte[pLen - ps];
		System.arraycopy(p, ps, pm1, 0, pm1.length);
		// Subtracts 1 from the copy of p with a borrow: trailing zero bytes become 0xFF and the
		// first nonzero byte from the right is decremented, so 01 00 becomes 00 FF.
		int k = pm1.length - 1;
		while (k >= 0 && pm1[k] == 0) {
			pm1[k] = (byte) 0xFF;
			k--;
		}
		// Reachable only if every byte was zero, which the check above already rejects.
		if (k < 0)
			return false;
		pm1[k] = (byte) (pm1[k] - 1);
		int ms = 0;
		while (ms < pm1.length && pm1[ms] == 0)
			ms++;
		int eLen = el - es;
		int mLen = pm1.length - ms;
		// With leading zeros stripped, the shorter value is the smaller one. Equal lengths fall
		// through to a byte-by-byte compare from the most significant byte.
		if (eLen != mLen)
			return eLen < mLen;
		for (int n = 0; n < eLen; n++) {
			int a = e[es + n] & 0xFF;
			int b = pm1[ms + n] & 0xFF;
			if (a != b)
				return a < b;
		}
		// A value equal to p-1 is out of range. For p = 23, e = 22 returns false and e = 21
		// returns true.
		return false;
	}

/*
 * Runs the server side of an SSH2 RSA key exchange and the steps that follow it.
 * ssh2ParseKexRSASecret decrypts the client's encrypted secret K with the transient RSA key and
 * hashes the handshake values into an exchange hash. It signs that hash with the key at
 * FAuthKeyIndex, may store it as the session ID, derives six key values into FPendingKeys through
 * ssh2GenerateKeys and ssh2ProduceKeyData, and replies. ssh2ParseClientNewkeys then sends its own
 * NEWKEYS, puts the pending keys in use and flips the state, while ssh2ParseClientServiceRequest
 * admits only the user-auth service. State is shared through the inherited FSSH2Params,
 * FHandshakeParams and FSSH2State.
 */

	protected final void ssh2ParseKexRSASecret(byte[] Buffer, int Size)
	{
		TSBInteger BlobSize = new TSBInteger();
		byte[] EncK, K, Tmp, TransientPubKey, Hash, Signature, Blob;
		// single-element holder so SBUtils can resize or release an array in place
		byte[][] Ref;
		TElRSAPublicKeyCrypto Crypto;
		TElRSAKeyMaterial KeyMaterial;
		int HashAlg, KLen;
		TElHashFunction HashFunc;
		TElSSHKey Key;
		TSBSSHKeyFormat OldKeyFormat;
		EncK = new byte[0];
		K = new byte[0];
		Tmp = new byte[0];
		TransientPubKey = new byte[0];
		Hash = new byte[0];
		Signature = new byte[0];
		Blob = new byte[0];
		Crypto = null;
		KeyMaterial = null;
		HashFunc = null;
		Key = null;
		OldKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
		try
		{
			// The encrypted secret is read as a length-prefixed string starting at offset 1, just
			// after the message type byte.
			EncK = SBSSHUtils.readBuffer(Buffer, 1, Size);
			Key = getKexKeyStorage().getKey(FKexKeyIndex);
			OldKeyFormat = Key.getKeyFormat();
			try
			{
				// savePrivateKey runs twice: with an empty Blob and size 0 it reports the needed
				// size in BlobSize, then Blob is resized and filled. The format is forced to
				// kfOpenSSH so the blob has one known layout for loadSecret, and the finally
				// restores the key's own format even if saving throws.
				Key.setKeyFormat(TSBSSHKeyFormat.kfOpenSSH);
				TSBInteger.assign(0).fpcDeepCopy(BlobSize);
				Key.savePrivateKey(Blob, BlobSize, "");
				Ref = new byte[][] { Blob };
				SBUtils.setLength(Ref, TSBInteger.assign(BlobSize));
				Blob = Ref[0];
				Key.savePrivateKey(Blob, BlobSize, "");
			} finally {Key.setKeyFormat(OldKeyFormat); }
			// The public blob of this same transient key is hashed further down.
			TransientPubKey = getKeyBlob(Key);
			Crypto = new TElRSAPublicKeyCrypto();
			try
			{
				KeyMaterial = new TElRSAKeyMaterial();
				try
				{
					KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
					// HashAlg, chosen here from KexAlgorithm, serves both as the OAEP hash and as
					// the exchange hash algorithm, so the two always match.
					Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
					if (super.FSSH2Params.KexAlgorithm != 4)
						HashAlg = 28932;
					else
						HashAlg = 28929;
					((TElPublicKeyCrypto)(Crypto)).setHashAlgorithm(HashAlg);
					((TElPublicKeyCrypto)(Crypto)).setKeyMaterial(KeyMaterial);
					// Decryption also runs in two passes. With output length 0 the first call
					// returns the needed length and K is sized to it; the second call fills K and
					// returns the real length, which trims K.
					KLen = 0;
					KLen = ((TElPublicKeyCrypto)(Crypto)).decrypt(EncK, 0, EncK != null ? EncK.length : 0, K, 0, KLen);
					Ref = new byte[][] { K };
					SBUtils.setLength(Ref, KLen);
					K = Ref[0];
					KLen = ((TElPublicKeyCrypto)(Crypto)).decrypt(EncK, 0, EncK != null ? EncK.length : 0, K, 0, KLen);
					Ref = new byte[][] { K };
					SBUtils.setLength(Ref, KLen);
					K = Ref[0];
				} finally {Object[] objRef = new Object[1];
					objRef[0] = KeyMaterial;
					SBUtils.freeAndNil(objRef);
					KeyMaterial = (TElRSAKeyMaterial) objRef[0]; }
			} finally {Object[] objRef = new Object[1];
				objRef[0] = Crypto;
				SBUtils.freeAndNil(objRef);
				Crypto = (TElRSAPublicKeyCrypto) objRef[0]; }
			HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider)null);
			try
			{
				// Each value goes in as a 4-byte length from getBytes32 followed by its bytes, in
				// this order: client version, server version, client KEXINIT, server KEXINIT, host
				// key, transient key, encrypted secret, then K. Changing the order or the framing
				// changes the hash.
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ClientVersionString != null ? super.FHandshakeParams.ClientVersionString.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ClientVersionString, 0, super.FHandshakeParams.ClientVersionString != null ? super.FHandshakeParams.ClientVersionString.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ServerVersionString != null ? super.FHandshakeParams.ServerVersionString.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ServerVersionString, 0, super.FHandshakeParams.ServerVersionString != null ? super.FHandshakeParams.ServerVersionString.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ClientKexInit != null ? super.FHandshakeParams.ClientKexInit.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ClientKexInit, 0, super.FHandshakeParams.ClientKexInit != null ? super.FHandshakeParams.ClientKexInit.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ServerKexInit != null ? super.FHandshakeParams.ServerKexInit.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ServerKexInit, 0, super.FHandshakeParams.ServerKexInit != null ? super.FHandshakeParams.ServerKexInit.length : 0);
				// PubHostKey here, and K below, are fed as they are, with no length prefix added
				// in this method.
				HashFunc.update(super.FHandshakeParams.PubHostKey, 0, super.FHandshakeParams.PubHostKey != null ? super.FHandshakeParams.PubHostKey.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(TransientPubKey != null ? TransientPubKey.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(TransientPubKey, 0, TransientPubKey != null ? TransientPubKey.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(EncK != null ? EncK.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(EncK, 0, EncK != null ? EncK.length : 0);
				HashFunc.update(K, 0, K != null ? K.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Hash = HashFunc.finish();
			} finally {Object[] objRef = new Object[1];
				objRef[0] = HashFunc;
				SBUtils.freeAndNil(objRef);
				HashFunc = (TElHashFunction) objRef[0]; }
			// The signature comes from the finished hash, so it can only be made after HashFunc
			// completes; it is sent in the done message below.
			Signature = ssh2CalculateSignature(Hash, FAuthKeyIndex);
			// The session ID is replaced by this hash only when the state ordinal is not 1;
			// otherwise the earlier session ID is kept, and ssh2ProduceKeyData mixes in whichever
			// one is stored.
			if (super.FSSH2State.fpcOrdinal() != 1)
			{
				Ref = new byte[][] { super.FSSH2Params.SessionID };
				SBUtils.setLength(Ref, Hash != null ? Hash.length : 0);
				super.FSSH2Params.SessionID = Ref[0];
			}
			if (super.FSSH2State.fpcOrdinal() != 1)
				SBUtils.sbMove(Hash, 0, super.FSSH2Params.SessionID, 0, Hash != null ? Hash.length : 0);
			// Derived keys go only into the pending holder; ssh2ParseClientNewkeys puts them in
			// use later.
			ssh2GenerateKeys(K, Hash, Hash != null ? Hash.length : 0);
			ssh2SendKexRSADone(Signature);
		}
		catch (Exception e)
		{
			// defaultExceptionHandler decides whether to rethrow; otherwise the failure is
			// reported as error 6 and the connection is closed with code 3.
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			
			this.doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
			closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
		}
		finally
		{
			// Every temporary, including K and the private key Blob, is released on success and on
			// failure alike.
			Ref = new byte[][] { EncK };
			SBUtils.releaseArray(Ref);
			EncK = Ref[0];
			Ref = new byte[][] { K };
			SBUtils.releaseArray(Ref);
			K = Ref[0];
			Ref = new byte[][] { Tmp };
			SBUtils.releaseArray(Ref);
			Tmp = Ref[0];
			Ref = new byte[][] { TransientPubKey };
			SBUtils.releaseArray(Ref);
			TransientPubKey = Ref[0];
			Ref = new byte[][] { Hash };
			SBUtils.releaseArray(Ref);
			Hash = Ref[0];
			Ref = new byte[][] { Signature };
			SBUtils.releaseArray(Ref);
			Signature = Ref[0];
			Ref = new byte[][] { Blob };
			SBUtils.releaseArray(Ref);
			Blob = Ref[0];
		}
	}

	/**
	 * Builds exactly Needed bytes. The first block hashes K, the first HSize bytes of H, Salt and
	 * SessionID; each later block hashes K, H and all bytes produced so far and is appended, until
	 * the total reaches Needed, then the result is cut. Example: with a 20-byte hash and Needed
	 * 32, the loop runs once for 40 bytes and they are trimmed to 32; a Needed of 0 still hashes
	 * once and returns an empty array.
	 */
	protected final byte[] ssh2ProduceKeyData(byte[] K, byte[] H, int HSize, byte[] Salt, int Needed)
	{
		byte[] result;
		byte[] HashResult, Tmp1, Tmp2;
		byte[][] Ref;
		TElHashFunction HashFunc;
		result = new byte[0];
		HashResult = new byte[0];
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		HashFunc = null;
		HashFunc = new TElHashFunction(super.FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider)null);
		try
		{
			HashFunc.update(K, 0, K != null ? K.length : 0);
			HashFunc.update(H, 0, HSize);
			HashFunc.update(Salt, 0, Salt != null ? Salt.length : 0);
			HashFunc.update(super.FSSH2Params.SessionID, 0, super.FSSH2Params.SessionID != null ? super.FSSH2Params.SessionID.length : 0);
			HashResult = HashFunc.finish();
		} finally {Object[] objRef = new Object[1];
			objRef[0] = HashFunc;
			SBUtils.freeAndNil(objRef);
			HashFunc = (TElHashFunction) objRef[0]; }
		Ref = new byte[][] { result };
		SBUtils.setLength(Ref, HashResult != null ? HashResult.length : 0);
		result = Ref[0];
		SBUtils.sbMove(HashResult, 0, result, 0, result != null ? result.length : 0);
		Ref = new byte[][] { HashResult };
		SBUtils.releaseArray(Ref);
		HashResult = Ref[0];
		// Only the first block uses Salt and SessionID; extension blocks chain on the accumulated
		// output instead.
		while ((result != null ? result.length : 0) < Needed)
		{
			HashFunc = new TElHashFunction(super.FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider)null);
			try
			{
				HashFunc.update(K, 0, K != null ? K.length : 0);
				HashFunc.update(H, 0, HSize);
				HashFunc.update(result, 0, result != null ? result.length : 0);
				HashResult = HashFunc.finish();
			} finally {Object[] objRef = new Object[1];
				objRef[0] = HashFunc;
				SBUtils.freeAndNil(objRef);
				HashFunc = (TElHashFunction) objRef[0]; }
			Tmp1 = result;
			Tmp2 = HashResult;
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			Ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(Ref);
			Tmp1 = Ref[0];
			Ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(Ref);
			Tmp2 = Ref[0];
		}
		Ref = new byte[][] { result };
		SBUtils.setLength(Ref, Needed);
		result = Ref[0];
		return result;
	}

	/**
	 * Calls ssh2ProduceKeyData six times with one reused one-byte salt, 'A' through 'F'. Each call
	 * reads the salt before the next line changes it. IVs are sized by the cipher block-size
	 * table, encryption keys by the cipher key-length table and integrity keys by the MAC key-size
	 * table, each indexed by the negotiated algorithm for that direction (CS or SC).
	 */
	protected final void ssh2GenerateKeys(byte[] K, byte[] H, int HSize)
	{
		byte[] IVCS, IVSC, EKCS, EKSC, IKCS, IKSC, LTemp;
		byte[][] Ref;
		TElSSHPendingKeys PK;
		IVCS = new byte[0];
		IVSC = new byte[0];
		EKCS = new byte[0];
		EKSC = new byte[0];
		IKCS = new byte[0];
		IKSC = new byte[0];
		LTemp = new byte[0];
		PK = null;
		Ref = new byte[][] { LTemp };
		SBUtils.setLength(Ref, 1);
		LTemp = Ref[0];
		LTemp[0] = (byte) 'A';
		IVCS = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherBlockSizes[super.FSSH2Params.EncryptionAlgorithmCS]);
		LTemp[0] = (byte) 'B';
		IVSC = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherBlockSizes[super.FSSH2Params.EncryptionAlgorithmSC]);
		LTemp[0] = (byte) 'C';
		EKCS = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherKeyLengths[super.FSSH2Params.EncryptionAlgorithmCS]);
		LTemp[0] = (byte) 'D';
		EKSC = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherKeyLengths[super.FSSH2Params.EncryptionAlgorithmSC]);
		LTemp[0] = (byte) 'E';
		IKCS = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2MacKeySizes[super.FSSH2Params.MacAlgorithmCS]);
		LTemp[0] = (byte) 'F';
		IKSC = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2MacKeySizes[super.FSSH2Params.MacAlgorithmSC]);
		// The values are only stored here; they are not in use until ssh2ParseClientNewkeys calls
		// ssh2ActualizeKeys.
		PK = (TElSSHPendingKeys) FPendingKeys;
		PK.IVCS = IVCS;
		PK.IVSC = IVSC;
		PK.EKCS = EKCS;
		PK.EKSC = EKSC;
		PK.IKCS = IKCS;
		PK.IKSC = IKSC;
	}

	protected final void ssh2ParseClientNewkeys(byte[] Buffer, int Size)
	{
		int i;
		TElSSHServerTunnelConnection Conn;
		// The server's own NEWKEYS is sent before the pending keys are put in use.
		ssh2SendNewKeys();
		ssh2ActualizeKeys();
		FNegotiationInProgress = false;
		// When the state ordinal is 1, doCiphersNegotiated fires. Each channel with
		// FAppDataCachedDuringKeyRenegotiation set has the flag cleared before sendExtendedData
		// and sendData are called with empty arrays, so those calls see it unset.
		if (super.FSSH2State.fpcOrdinal() == 1)
		{
			this.doCiphersNegotiated();
			int cnt = super.FChannels.getCount();
			for (i = 0; i < cnt; i++)
			{
				if (((TElSSHServerTunnelConnection)(super.FChannels.getItem(i))).FAppDataCachedDuringKeyRenegotiation)
				{
					Conn = (TElSSHServerTunnelConnection) super.FChannels.getItem(i);
					Conn.FAppDataCachedDuringKeyRenegotiation = false;
					Conn.sendExtendedData(SBUtils.emptyArray());
					Conn.sendData(SBUtils.emptyArray());
				}
			}
		}
		// The state is set only after the check above, so that check sees the state from before
		// this message.
		super.FSSH2State = TSSH1State.stEncrypted;
		if (super.FObfuscatePackets)
			this.finalizeObfuscation();
	}

	protected final void ssh2ParseClientServiceRequest(byte[] Buffer, int Size)
	{
		byte[] Svc;
		byte[][] Ref;
		Svc = new byte[0];
		try
		{
			try
			{
				// A packet that cannot be parsed is reported as error 6 and closed with code 2;
				// the return still passes through the finally that releases Svc.
				Svc = SBSSHUtils.readBuffer(Buffer, 1, Size);
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				
				this.doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
				return;
			}
			// The request is refused with error 107 and close code 7 when the name differs from
			// SSH_CONST_BUF_SSH_USERAUTH or when FActiveService's ordinal is already 1 or more.
			if (!SBUtils.compareContent(Svc, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH)) || (FActiveService.fpcOrdinal() >= 1))
			{
				this.doError(SBSSHConstants.ERROR_SSH_SERVICE_NOT_AVAILABLE);
				closeByError(SBSSHConstants.SSH_DISCONNECT_SERVICE_NOT_AVAILABLE, "Bad service id");
			}
			else
			{
				// The active service is recorded before the accept message is sent.
				FActiveService = TSSHServerProtService.spsAuth;
				ssh2SendClientServiceAccept(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH));
			}
		}
		finally
		{
			Ref = new byte[][] { Svc };
			SBUtils.releaseArray(Ref);
			Svc = Ref[0];
		}
	}

/*
 * Handles the server side of SSH2 user authentication. It parses a USERAUTH_REQUEST packet and
 * dispatches on its method: publickey, password (including password change), hostbased or
 * keyboard-interactive. Each method reads its length-prefixed fields, asks application handlers
 * such as doAuthAttempt, doAuthPublicKey, doAuthPassword and FOnAuthKeyboard to decide, then sends
 * a success, failure, PK_OK, change-password or info-request reply. On success it always calls
 * doOpenConnection and clears the two KEXINIT flags. A finally block passes every local buffer and
 * string through the SBUtils release helpers.
 */

/**
 *  SSH server.
 */
  
  // ---------- Private Methods ----------
  
  /**
   *  SSH2 userauth request parsing procedure.
   */
  protected final void ssh2ParseClientUserauthRequest(byte[] Buffer, int Size)
  {
    // Every local starts as an empty array, empty string or null before the try, so the finally
    // block can release all of them even when a parse error or a rejection returns early.
    byte[] UN = new byte[0];
    byte[] Service = new byte[0];
    byte[] AuthType = new byte[0];
    byte[] signature = new byte[0];
    byte[] CUN = new byte[0];
    byte[] CHN = new byte[0];
    byte[] Pass = new byte[0];
    byte[] EncKbdName = new byte[0];
    String oldpwd = "";
    boolean flag = false;
    String Submethod = "";
    byte[] lang = new byte[0];
    byte[] submeth = new byte[0];
    TSBString KbdName = new TSBString();
    TSBString KbdInstruction = new TSBString();
    byte[] EncKbdInstr = new byte[0];
    TElStringList Submethods = null;
    TSBBoolean ForceChangePassword = new TSBBoolean();
    TElBits Echoes = null;
    int Index = 0;
    TElStringTokenizer Tokenizer = null;

    // The outer try exists only so that the finally block at the end runs on every exit path,
    // including the many early returns below.
    try
    {
      
      // <byte   SSH_MSG_USERAUTH_REQUEST(50)
      //  string username
      //  string service name
      //  string method name
      // .... method-specific fields>
      
      // <byte      SSH_MSG_USERAUTH_REQUEST
      //  string    user name
      //  string    service name
      //  string    "publickey"
      //  boolean   FALSE
      //  string    public key algorithm name
      //  string    public key blob>
      
      int pos = 1;
      
      // Each string field is a 4-byte length followed by its bytes, so pos moves by length + 4.
      // For example, username "bob" read at pos 1 leaves pos at 8, where the service name's length
      // starts. pos begins at 1 because byte 0 is the message type.
      try
      {
        UN = SBSSHUtils.readBuffer(Buffer, pos, Size);
        pos += (UN != null ? UN.length : 0) + 4;
        Service = SBSSHUtils.readBuffer(Buffer, pos, Size);
        pos += (Service != null ? Service.length : 0) + 4;
        AuthType = SBSSHUtils.readBuffer(Buffer, pos, Size);
        pos += (AuthType != null ? AuthType.length : 0) + 4;
      }
      catch (Exception e)
      {
        // When defaultExceptionHandler returns false, a malformed or truncated packet is handled
        // here by reporting the error and closing the connection. Otherwise the exception is
        // rethrown to the caller.
        if (!SBUtils.defaultExceptionHandler(e))
        {
          doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
          closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
          return;
        }
        throw e;
      }
      
      // The username and method are stored in inherited fields before any check, so later handlers
      // and failure callbacks all see this request's values.
      super.FUserName = decodeString(UN);
      super.FSSH2LastUserauthMethod = SBSSHServer.lookupAuthMethod(AuthType);
      // Only the ssh-connection service is accepted
      
      if (!SBUtils.compareContent(Service, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_CONNECTION)))
      {
        // A wrong service is answered with an ordinary failure listing the supported methods, not
        // with a disconnect.
        ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
        return;
      }
      
      // Let the application accept or reject the attempt
      if (!doAuthAttempt(super.FUserName, super.FSSH2LastUserauthMethod))
      {
        doAuthFailed(super.FSSH2LastUserauthMethod);
        // The banner is sent only when the looked-up method code is 0, FBannerSendStage has
        // ordinal 0 and a banner handler is assigned; the failure reply is sent after it in every
        // case.
        if ((super.FSSH2LastUserauthMethod == 0) && (FBannerSendStage.fpcOrdinal() == 0) && (FOnAuthBanner.method.code != null))
        {
          ssh2SendUserauthBanner();
        }
        ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
        return;
      }
      
      // The method codes come from lookupAuthMethod: 2, 4, 8 and 16 are handled below, and any
      // other code gets a plain failure.
      switch (super.FSSH2LastUserauthMethod)
      {
        // publickey
        case 2:
        {
          try
          {
            // The boolean is one byte, so pos advances by exactly 1 before the algorithm name and
            // key blob are read.
            flag = SBSSHUtils.readBoolean(Buffer, pos, Size);
            pos++;
            super.FSSH2UserauthAlgName = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthAlgName != null ? super.FSSH2UserauthAlgName.length : 0) + 4;
            super.FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthKeyBlob != null ? super.FSSH2UserauthKeyBlob.length : 0) + 4;
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
              closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
              return;
            }
            throw e;
          }
          // Confirm that the key is acceptable to the server
          if (!doAuthPublicKey(super.FUserName, super.FSSH2UserauthKeyBlob))
          {
            // The key is vetted by the application before any signature check, so an unacceptable
            // key fails without the signature being read.
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            return;
          }
          
          // A FALSE flag means the client is only asking whether the key would be accepted; the
          // server replies PK_OK and the client follows with a new request that carries a
          // signature.
          if (!flag)
          {
            // Request signature
            ssh2SendUserauthPkOk();
          }
          else
          {
            try
            {
              // The signature is the last field, so pos is not advanced after it.
              signature = SBSSHUtils.readBuffer(Buffer, pos, Size);
            }
            catch (Exception e)
            {
              if (!SBUtils.defaultExceptionHandler(e))
              {
                doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                return;
              }
              throw e;
            }
            
            // Validate signature
            if (!ssh2ValidateUserauthSignature(UN, Service, super.FSSH2UserauthAlgName, super.FSSH2UserauthKeyBlob, signature, SBUtils.bytesOfString(""), SBUtils.bytesOfString(""), true))
            {
              // For publickey the client user and host arguments are empty byte arrays and the
              // last argument is true; the hostbased branch passes the client user and host and
              // false instead.
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              return;
            }
            // If the application still needs more methods, the failure reply carries true as its
            // second argument, marking this step as passed. Otherwise authentication completes
            // here.
            if (!doFurtherAuthNeeded(super.FUserName))
            {
              ssh2SendUserauthSuccess();
              doOpenConnection();
              // These flags are cleared on success, as their field contract states, so a key
              // exchange that starts after authentication begins with both flags false.
              FKexInitSent = false;
              FAfterSendKexInit = false;
              return;
            }
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
            return;
          }
          break;
        }
        
        // password
        case 4:
        {
          // Decode password authentication request
          try
          {
            // In password requests the boolean tells a plain login (FALSE) from a password change
            // (TRUE). The first password string is read in both cases.
            flag = SBSSHUtils.readBoolean(Buffer, pos, Size);
            pos++;
            Pass = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (Pass != null ? Pass.length : 0) + 4;
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
              closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
              return;
            }
            throw e;
          }
          
          // In a change request this first string is the old password. It is stored in FPassword
          // for now and moved to oldpwd below.
          super.FPassword = decodeString(Pass);
          if (!flag)
          {
            // Plain password authentication
            if (!doAuthPassword(super.FUserName, super.FPassword, ForceChangePassword))
            {
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            }
            else
            {
              // ForceChangePassword is an out parameter set by doAuthPassword. When it is true the
              // password was accepted, but a change request is sent instead of success.
              flag = TSBBoolean.assign(ForceChangePassword);
              if (!flag)
              {
                if (!doFurtherAuthNeeded(super.FUserName))
                {
                  ssh2SendUserauthSuccess();
                  doOpenConnection();
                  FKexInitSent = false;
                  FAfterSendKexInit = false;
                }
                else
                {
                  ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                }
              }
              else
              {
                // The application requires a password change
                ssh2SendUserauthChangePwdReq();
              }
            }
          }
          else
          {
            // Password change: the first field was the old password, the next one is the new password
            try
            {
              // The old password is saved before FPassword is overwritten with the new one, so
              // doAuthPasswordChange receives both values.
              oldpwd = super.FPassword;
              Pass = SBSSHUtils.readBuffer(Buffer, pos, Size);
            }
            catch (Exception e)
            {
              if (!SBUtils.defaultExceptionHandler(e))
              {
                doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                return;
              }
              throw e;
            }
            super.FPassword = decodeString(Pass);
            if (!doAuthPasswordChange(super.FUserName, oldpwd, super.FPassword))
            {
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            }
            else
            {
              if (!doFurtherAuthNeeded(super.FUserName))
              {
                ssh2SendUserauthSuccess();
                doOpenConnection();
                FKexInitSent = false;
                FAfterSendKexInit = false;
              }
              else
              {
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
              }
            }
          }
          break;
        }
        
        // hostbased
        case 8:
        {
          try
          {
            // Hostbased fields are read in wire order: algorithm, key blob, client host name,
            // client user name, and a final signature after which pos is not advanced.
            super.FSSH2UserauthAlgName = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthAlgName != null ? super.FSSH2UserauthAlgName.length : 0) + 4;
            super.FSSH2UserauthKeyBlob = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (super.FSSH2UserauthKeyBlob != null ? super.FSSH2UserauthKeyBlob.length : 0) + 4;
            CHN = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (CHN != null ? CHN.length : 0) + 4;
            CUN = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (CUN != null ? CUN.length : 0) + 4;
            signature = SBSSHUtils.readBuffer(Buffer, pos, Size);
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
              closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
              return;
            }
            throw e;
          }
          
          // The client user name goes through decodeString, while the host name is converted with
          // the default encoding by SBStrUtils.defEncodingToStr.
          super.FClientUserName = decodeString(CUN);
          super.FClientHostName = SBStrUtils.defEncodingToStr(CHN);
          // The application's host/key check runs first, then the signature over the request
          // including the client user and host, and only then the further-authentication check.
          if (!doAuthHostbased(super.FUserName, super.FClientUserName, super.FClientHostName, super.FSSH2UserauthKeyBlob))
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          }
          else if (!ssh2ValidateUserauthSignature(UN, Service, super.FSSH2UserauthAlgName, super.FSSH2UserauthKeyBlob, signature, CUN, CHN, false))
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          }
          else if (!doFurtherAuthNeeded(super.FUserName))
          {
            ssh2SendUserauthSuccess();
            doOpenConnection();
            FKexInitSent = false;
            FAfterSendKexInit = false;
          }
          else
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
          }
          break;
        }
        
        // keyboard-interactive
        case 16:
        {
          // With no keyboard handler assigned this method cannot produce prompts, so it fails
          // before the packet's remaining fields are parsed.
          if (FOnAuthKeyboard.method.code == null)
          {
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            return;
          }
          
          try
          {
            // The language field is read only to advance pos to the submethods list that follows
            // it.
            lang = SBSSHUtils.readBuffer(Buffer, pos, Size);
            pos += (lang != null ? lang.length : 0) + 4;
            submeth = SBSSHUtils.readBuffer(Buffer, pos, Size);
          }
          catch (Exception e)
          {
            if (!SBUtils.defaultExceptionHandler(e))
            {
              doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
              closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
              return;
            }
            throw e;
          }
          
          // The comma-separated submethods become a list with empty tokens dropped and spaces
          // trimmed. For example, "pam, skey,," yields "pam" and "skey".
          Tokenizer = new TElStringTokenizer();
          try
          {
            Tokenizer.setDelimiters(",");
            Tokenizer.setReturnEmptyTokens(false);
            Tokenizer.setTrimSpaces(true);
            Tokenizer.setSourceString(SBUtils.stringOfBytes(submeth));
            Submethods = Tokenizer.getAll();
          }
          finally
          {
            // freeAndNil gets a one-element array so it can set the reference to null, and the
            // result is copied back into the local.
            Object[] osTokenizer = new Object[1];
            osTokenizer[0] = Tokenizer;
            SBUtils.freeAndNil(osTokenizer);
            Tokenizer = (TElStringTokenizer) osTokenizer[0];
          }
          Echoes = new TElBits();
          
          // Prompts left from an earlier attempt are cleared so the handler fills an empty list.
          FKeyboardRequests.clear();
          
          try
          {
            if (FOnAuthKeyboard.method.code != null)
            {
              FOnAuthKeyboard.invoke(this, super.FUserName, Submethods, KbdName, KbdInstruction, FKeyboardRequests, Echoes);
              // In case the handler did not set all echoes, the missing ones are cleared
              Index = Echoes.getSize();
              // Echoes is resized to one entry per prompt. If the handler returned 3 prompts but
              // set only 1 echo bit, Index is 1, the size becomes 3, and bits 1 and 2 are set to
              // false. Extra echo bits beyond the prompt count are cut off by setSize, and the
              // loop does not run.
              Echoes.setSize(FKeyboardRequests.getCount());
              while (Echoes.getSize() > Index)
              {
                Echoes.setBits(Index, false);
                Index++;
              }
              // If we have no prompts then authentication fails 
              if (FKeyboardRequests.getCount() != 0)
              {
                // The name and instruction strings from the handler are encoded to bytes before
                // being sent; the info request gets an empty array as its third argument.
                EncKbdName = encodeString(TSBString.assign(KbdName));
                EncKbdInstr = encodeString(TSBString.assign(KbdInstruction));
                ssh2SendUserauthInfoRequest(EncKbdName, EncKbdInstr, SBUtils.emptyArray(), FKeyboardRequests, Echoes);
              }
              else
              {
                ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
              }
            }
            else
            {
              ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
            }
          }
          finally
          {
            // Submethods and Echoes are freed here on every path, including when the handler
            // throws.
            Object[] osSubmethods = new Object[1];
            osSubmethods[0] = Submethods;
            SBUtils.freeAndNil(osSubmethods);
            Submethods = (TElStringList) osSubmethods[0];
            Object[] osEchoes = new Object[1];
            osEchoes[0] = Echoes;
            SBUtils.freeAndNil(osEchoes);
            Echoes = (TElBits) osEchoes[0];
          }
          break;
        }
        
        default:
        {
          ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
          break;
        }
      }
    }
    finally
    {
      
      // Each local buffer is wrapped in a fresh one-element array, passed to SBUtils.releaseArray,
      // and read back. The same pattern with releaseString is used for the two String locals.
      byte[][] langArr = new byte[1][];
      
      system.fpc_initialize_array_dynarr(langArr, 0);
      
      langArr[0] = lang;
      
      SBUtils.releaseArray(langArr);
      lang = langArr[0];
      byte[][] submethArr = new byte[1][];
      system.fpc_initialize_array_dynarr(submethArr, 0);
      submethArr[0] = submeth;
      SBUtils.releaseArray(submethArr);
      submeth = submethArr[0];
      byte[][] signatureArr = new byte[1][];
      system.fpc_initialize_array_dynarr(signatureArr, 0);
      signatureArr[0] = signature;
      SBUtils.releaseArray(signatureArr);
      signature = signatureArr[0];
      byte[][] serviceArr = new byte[1][];
      system.fpc_initialize_array_dynarr(serviceArr, 0);
      serviceArr[0] = Service;
      SBUtils.releaseArray(serviceArr);
      Service = serviceArr[0];
      byte[][] authTypeArr = new byte[1][];
      system.fpc_initialize_array_dynarr(authTypeArr, 0);
      authTypeArr[0] = AuthType;
      SBUtils.releaseArray(authTypeArr);
      AuthType = authTypeArr[0];
      // oldpwd can hold a password from a change request, so it goes through releaseString like
      // the byte buffers.
      String[] oldpwdArr = new String[1];
      system.fpc_initialize_array_unicodestring(oldpwdArr, 0);
      oldpwdArr[0] = oldpwd;
      SBUtils.releaseString(oldpwdArr);
      oldpwd = oldpwdArr[0];
      String[] submethodArr = new String[1];
      system.fpc_initialize_array_unicodestring(submethodArr, 0);
      submethodArr[0] = Submethod;
      SBUtils.releaseString(submethodArr);
      Submethod = submethodArr[0];
      byte[][] unArr = new byte[1][];
      system.fpc_initialize_array_dynarr(unArr, 0);
      unArr[0] = UN;
      SBUtils.releaseArray(unArr);
      UN = unArr[0];
      byte[][] cunArr = new byte[1][];
      system.fpc_initialize_array_dynarr(cunArr, 0);
      cunArr[0] = CUN;
      SBUtils.releaseArray(cunArr);
      CUN = cunArr[0];
      byte[][] chnArr = new byte[1][];
      system.fpc_initialize_array_dynarr(chnArr, 0);
      chnArr[0] = CHN;
      SBUtils.releaseArray(chnArr);
      CHN = chnArr[0];
      // Pass holds the raw password bytes from either password branch and is released along with
      // the other buffers.
      byte[][] passArr = new byte[1][];
      system.fpc_initialize_array_dynarr(passArr, 0);
      passArr[0] = Pass;
      SBUtils.releaseArray(passArr);
      Pass = passArr[0];
      byte[][] kbdNameArr = new byte[1][];
      system.fpc_initialize_array_dynarr(kbdNameArr, 0);
      kbdNameArr[0] = EncKbdName;
      SBUtils.releaseArray(kbdNameArr);
      EncKbdName = kbdNameArr[0];
      byte[][] kbdInstrArr = new byte[1][];
      system.fpc_initialize_array_dynarr(kbdInstrArr, 0);
      kbdInstrArr[0] = EncKbdInstr;
      SBUtils.releaseArray(kbdInstrArr);
      EncKbdInstr = kbdInstrArr[0];
    }
  }

/*
 * Implements the server side of SSH keyboard-interactive authentication and handles several client
 * channel messages: open confirmation, success, failure, plain data and extended data. A
 * keyboard-interactive round starts when ssh2SendUserauthInfoRequest sends prompts, which stay in
 * FKeyboardRequests. The client's reply goes to ssh2ParseClientUserauthInfoResponse, which passes
 * the old prompts and the answers to doAuthKeyboardResponse; that handler either accepts, refuses
 * or supplies a new set of prompts for another round. The channel parsers find a channel through
 * ssh2GetTunnelConnectionByLocalChannel and close the session with error 6 when a packet cannot be
 * read.
 */

/**
 * Server-side subclass of TElSSHClass; outgoing messages are built in the inherited FOutBuffer,
 * with the message type byte at index 5 and the payload starting at index 6.
 */

   protected final void ssh2SendUserauthInfoRequest(byte[] Name, byte[] Instruction, byte[] LangTag,
       TElStringList newrequests, TElBits Echoes)
   {
        byte[] Tmp, Tmp1, Tmp2;
        byte[] EncReq;
        int ToSend;
        byte[][] TmpArray;

        TmpArray = new byte[0][];

        EncReq = new byte[0];
        Tmp = new byte[0];
        Tmp1 = new byte[0];
        Tmp2 = new byte[0];
        ToSend = 0;
        // With a null or empty prompt list nothing can be asked, so the client gets a failure
        // listing the supported methods instead.
        if ((newrequests != null) && (newrequests.getCount() >= 1))
        {
            // SSH_MSG_USERAUTH_INFO_REQUEST
            super.FOutBuffer[5] = 60;
            // Arrays are wrapped in one-element arrays throughout so that helpers can replace the
            // caller's reference, as with a var parameter.
            byte[][][] ArrayRef = new byte[][][] { TmpArray };
            // Four fixed slots (name, instruction, language tag, prompt count) plus one per
            // prompt; for example, 2 prompts give 6 slots.
            SBUtils.setLength(ArrayRef, (newrequests.getCount() + 4));
            TmpArray = ArrayRef[0];
            TmpArray[0] = SBSSHUtils.writeString(Name,false);
            TmpArray[1] = SBSSHUtils.writeString(Instruction,false);
            TmpArray[2] = SBSSHUtils.writeString(LangTag,false);
            TmpArray[3] = SBUtils.getBytes32( newrequests.getCount() );
            int tempVar = newrequests.getCount() - 1;
            int I = 0;
            if (tempVar >= I)
            {
                tempVar = tempVar - I + 1;
                I--;
                do
                {
                    I++;
                    EncReq = encodeString(newrequests.getString(I));
                    Tmp1 = SBSSHUtils.writeString(EncReq,false);
                    Tmp2 = SBSSHUtils.writeBoolean(Echoes.getBits(I));
                    // Each prompt slot holds the prompt's length-prefixed string followed directly
                    // by its echo flag.
                    Tmp = SBUtils.sbConcatArrays(Tmp1,Tmp2);
                    byte[][] Ref1 = new byte[][] { Tmp1 };
                    SBUtils.releaseArray(Ref1);
                    Tmp1 = Ref1[0];
                    byte[][] Ref2 = new byte[][] { Tmp2 };
                    SBUtils.releaseArray(Ref2);
                    Tmp2 = Ref2[0];
                    byte[][] Ref3 = new byte[][] { EncReq };
                    SBUtils.releaseArray(Ref3);
                    EncReq = Ref3[0];
                    TmpArray[I + 4] = Tmp;
                    tempVar--;
                }
                while (tempVar > 0);
            }
            // Joins all slots into a single payload; the individual pieces are then released.
            Tmp = SBUtils.sbConcatMultipleArrays(TmpArray);
            int tempVar1 = (TmpArray != null ? TmpArray.length : 0) - 1;
            I = 0;
            if (tempVar1 >= I)
            {
                tempVar1 = tempVar1 - I + 1;
                I--;
                do
                {
                    I++;
                    byte[][] Ref = new byte[][] { TmpArray[I] };
                    SBUtils.releaseArray(Ref);
                    TmpArray[I] = Ref[0];
                    tempVar1--;
                }
                while (tempVar1 > 0);
            }
            ToSend = (Tmp != null ? Tmp.length : 0);
            SBUtils.sbMove(Tmp,0,super.FOutBuffer,6,ToSend);
            // The length passed to the transport counts the type byte plus the payload, e.g. a
            // 40-byte payload gives 41.
            ssh2SendOnTransportLayer(ToSend + 1);
        }
        else
        {
            // no requests to send - report authentication failure
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(),false);
        }
   }

   /**
    * Buffer[0] precedes the response count; the count starts at offset 1 and the responses follow
    * from offset 5.
    */
   protected final void ssh2ParseClientUserauthInfoResponse(byte[] Buffer, int Size)
   {
        String name = "";
        String instruction = "";

        TElStringList responses = null;
        TElStringList requests = null;
        TElBits Echoes;

        int I, Len, P;

        Echoes = null;

        I = 0;
        Len = 0;
        P = 0;

        responses = new TElStringList();
        try
        {
            Len = SBSSHUtils.readLength(Buffer, 1, Size);
            P = 5;
            try
            {
                int tempVar = Len;
                I = 1;
                // Reads Len strings in order; a count of 0 leaves responses empty and still calls
                // the handler.
                if (tempVar >= I)
                {
                    tempVar = tempVar - I + 1;
                    do
                    {
                        I++;
                        responses.add( SBSSHUtils.readString(Buffer, P, Size));
                        // Moves P past the 4-byte length prefix and the string just read, so the
                        // next read starts at the following string.
                        P = P + 4 + (responses.getString(responses.getCount()-1) == null?0:responses.getString(responses.getCount()-1).length());
                        tempVar--;
                    }
                    while(tempVar > 0);
                }
            }
            catch (Exception E)
            {
                // When defaultExceptionHandler does not claim the exception, a malformed response
                // closes the session; otherwise the exception is rethrown.
                if (!SBUtils.defaultExceptionHandler(E))
                {
                    doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                    closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                    return;
                }
                else
                {
                    throw E;
                }
            }

            // invoking appropriate event
            requests = new TElStringList();
            try
            {
                // Copies the prompts before the clear below, so the handler receives the prompts
                // that were answered while FKeyboardRequests becomes the output list for new
                // prompts.
                requests.assign(FKeyboardRequests);

                Echoes = new TElBits();
                try
                {
                    FKeyboardRequests.clear();
                    String[] NameRef = new String[] { name };
                    String[] InstructionRef = new String[] { instruction };
                    // The handler may change name and instruction through the one-element arrays
                    // and may add new prompts and echo flags.
                    boolean Accepted = doAuthKeyboardResponse(requests, responses, NameRef, InstructionRef, FKeyboardRequests, Echoes);
                    name = NameRef[0];
                    instruction = InstructionRef[0];
                    if (!Accepted)
                    {
                        // Not accepted and new prompts present: another round is started; no new
                        // prompts means a plain failure.
                        if (FKeyboardRequests.getCount() > 0)
                        {
                            // new echo flags default to false
                            P = Echoes.getSize();
                            Echoes.setSize(FKeyboardRequests.getCount());
                            int tempVar1 = Echoes.getSize();
                            I = P;
                            if (tempVar1 > P)
                            {
                                tempVar1 = tempVar1 - I;
                                I--;
                                do
                                {
                                    I++;
                                    Echoes.setBits(I, false);
                                    tempVar1--;
                                }
                                while(tempVar1 > 0);
                            }
                            ssh2SendUserauthInfoRequest(SBStrUtils.strToUTF8(name), SBStrUtils.strToUTF8(instruction), SBUtils.emptyArray(), FKeyboardRequests, Echoes);
                        }
                        else
                        {
                            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                        }
                    }
                    else
                    {
                        // A successful response with more methods still required is reported as a
                        // failure with partial success set to true.
                        if (!doFurtherAuthNeeded(FUserName))
                        {
                            ssh2SendUserauthSuccess();
                            doOpenConnection();
                            // Key exchange flags are reset only after the connection is opened.
                            FKexInitSent = false;
                            FAfterSendKexInit = false;
                        }
                        else
                        {
                            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                        }
                    }
                }
                finally
                {
                    Object[] EchoesRef = new Object[] { Echoes };
                    SBUtils.freeAndNil(EchoesRef);
                    Echoes = (TElBits) EchoesRef[0];
                }
            }
            finally
            {
                Object[] RequestsRef = new Object[] { requests };
                SBUtils.freeAndNil(RequestsRef);
                requests = (TElStringList) RequestsRef[0];
            }
        }
        finally
        {
            Object[] ResponsesRef = new Object[] { responses };
            SBUtils.freeAndNil(ResponsesRef);
            responses = (TElStringList) ResponsesRef[0];
            String[] NameRef = new String[] { name };
            SBUtils.releaseString(NameRef);
            name = NameRef[0];
            String[] InstructionRef = new String[] { instruction };
            SBUtils.releaseString(InstructionRef);
            instruction = InstructionRef[0];
        }
   }

   /**
    * Fields are read at fixed offsets: local channel at 1, remote channel at 5, window size at 9,
    * maximum packet size at 13.
    */
   protected final void ssh2ParseClientChannelOpenConfirmation(byte[] Buffer, int Size)
   {
       int LocCh;
       int RemCh;
       int WinSize;
       int MaxPacketSize;
       TElSSHServerTunnelConnection Conn = null;

       LocCh = 0;
       RemCh = 0;
       WinSize = 0;
       MaxPacketSize = 0;
       Conn = null;
       try
       {
           LocCh = SBSSHUtils.readLength(Buffer, 1, Size);
           RemCh = SBSSHUtils.readLength(Buffer, 5, Size);
           WinSize = SBSSHUtils.readLength(Buffer, 9, Size);
           MaxPacketSize = SBSSHUtils.readLength(Buffer, 13, Size);
       }
       catch (Exception E)
       {
           if (!SBUtils.defaultExceptionHandler(E))
           {
               doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
               closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
               return;
           }
           else
               throw E;
       }
       Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
       // A remote channel of -1 marks a channel that is still waiting for confirmation; a repeated
       // confirmation or an unknown local channel closes the session.
       if ((Conn != null) && (Conn.getRemoteChannel() == -1))
       {
           Conn.setRemoteChannel(RemCh);
           Conn.setWindowSize(WinSize);
           Conn.setMaxPacketSize(MaxPacketSize);
           // Server forwardings and X11 forwardings each fire their own event, and only when a
           // handler is assigned.
           if (!Conn.FServerPF)
           {
               if (Conn.FX11F)
               {
                   if (FOnOpenX11Forwarding.method.code!=null)
                   {
                       FOnOpenX11Forwarding.invoke(this, Conn, Conn.FX11Host, Conn.FX11Port);
                   }
               }
           }
           else if (FOnOpenServerForwarding.method.code!=null)
           {
               FOnOpenServerForwarding.invoke(this, Conn);
           }
       }
       else
       {
           doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
           closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
       }
   }

   protected final void ssh2ParseClientChannelSuccess(byte[] Buffer, int Size)
   {
       int Ch;
       TElSSHServerTunnelConnection Conn = null;
       Ch = 0;
       Conn = null;
       try
       {
           Ch = SBSSHUtils.readLength(Buffer, 1, Size);
       }
       catch (Exception E)
       {
           if (!SBUtils.defaultExceptionHandler(E))
           {
               doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
               closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
               return;
           }
           else
               throw E;
       }
       // The only check is that the channel is known; an unknown channel closes the session.
       Conn = ssh2GetTunnelConnectionByLocalChannel(Ch);
       if (Conn == null)
       {
           doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
           closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
       }
   }

   protected final void ssh2ParseClientChannelFailure(byte[] Buffer, int Size)
   {
       try
       {
           // The channel number is only read to check that it is present; no connection is looked
           // up.
           SBSSHUtils.readLength(Buffer, 1, Size);
       }
       catch (Exception E)
       {
           if (!SBUtils.defaultExceptionHandler(E))
           {
               doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
               closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
           }
           else
               throw E;
       }
   }

   protected final void ssh2ParseClientChannelData(byte[] Buffer, int Size)
   {
        byte[] LTmpBuf = new byte[0];
        int Ch, Len;
        TElSSHServerTunnelConnection Conn = null;
        Ch = 0;
        Len = 0;
        Conn = null;
        try
        {
            Ch = SBSSHUtils.readLength(Buffer, 1, Size);
        }
        catch (Exception E)
        {
            if (!SBUtils.defaultExceptionHandler(E))
            {
                doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                return;
            }
            else
                throw E;
        }
        Conn = ssh2GetTunnelConnectionByLocalChannel(Ch);
        // The data length is at offset 5 and the data starts at offset 9, so Len may be at most
        // Size-9.
        Len = SBSSHUtils.readLength(Buffer, 5, Size);
        if ((Len < 0) || (Len > Size - 9))
        {
            doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
            closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
            return;
        }
        // Data for an unknown channel is dropped after the length check, without an error.
        if (Conn != null)
        {
            // Each packet reduces the local window by its length. Example: window 5000, Len 2000
            // and minimum 4096 leave 3000, which is below the minimum, so 3000 plus
            // FDefaultWindowSize becomes the new window and an adjust for FDefaultWindowSize is
            // sent.
            Conn.setLocalWindowSize(Conn.getLocalWindowSize()-Len);
            if (Conn.getLocalWindowSize() < FMinWindowSize)
            {
                Conn.setLocalWindowSize(FDefaultWindowSize+Conn.getLocalWindowSize());
                ssh2SendChannelWindowAdjust(Conn.getRemoteChannel(), FDefaultWindowSize);
            }
            byte[][] BufRef = new byte[][] { LTmpBuf };
            SBUtils.setLength(BufRef, Len);
            LTmpBuf = BufRef[0];
            // Copies only the data portion into a separate buffer before passing it to the
            // connection; that buffer is released afterwards.
            SBUtils.sbMove(Buffer,9, LTmpBuf,0, Len);
            Conn.doData(LTmpBuf);
            byte[][] ReleaseRef = new byte[][] { LTmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            LTmpBuf = ReleaseRef[0];
        }
   }

   protected final void ssh2ParseClientChannelExtendedData(byte[] Buffer, int Size)
   {
        int Ch, Len;
        byte[] LTmpBuf = new byte[0];
        TElSSHServerTunnelConnection Conn = null;
        Ch = 0;
        Len = 0;
        Conn = null;
        try
        {
            Ch = SBSSHUtils.readLength(Buffer, 1, Size);
        }
        catch (Exception E)
        {
            if (!SBUtils.defaultExceptionHandler(E))
            {
                doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                return;
            }
            else
                throw E;
        }
        Conn = ssh2GetTunnelConnectionByLocalChannel(Ch);
        try
        {
            // Offset 5 holds the extended data type code, which is read to check it is present and
            // then ignored; the length is at 9 and the data starts at 13.
            SBSSHUtils.readLength(Buffer, 5, Size);
            Len = SBSSHUtils.readLength(Buffer, 9, Size);
        }
        catch (Exception E)
        {
            if (!SBUtils.defaultExceptionHandler(E))
            {
                doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
                closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
                return;
            }
            else
                throw E;
        }
        // Thirteen header bytes come before the data, so Len may be at most Size-13.
        if ((Len < 0) || (Len > Size - 13))
        {
            doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
            closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
            return;
        }
        if (Conn != null)
        {
            byte[][] BufRef = new byte[][] { LTmpBuf };
            SBUtils.setLength(BufRef, Len);
            LTmpBuf = BufRef[0];
            SBUtils.sbMove(Buffer,13,LTmpBuf,0,Len);
            Conn.doExtendedData(LTmpBuf);
            byte[][] ReleaseRef = new byte[][] { LTmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            LTmpBuf = ReleaseRef[0];
        }
   }

/*
 * Handles SSH2 channel messages from the client: channel open requests for session, direct-tcpip
 * and x11 channels, channel open failures, EOF and close. Each parser reads fields at fixed
 * offsets after the message type byte at index 0. On a parse failure it calls doError(6) and
 * closeByError(2, "Invalid packet"), unless defaultExceptionHandler says to rethrow. Open requests
 * preset a "Forbidden" status, then ask a before-open hook and either send a failure or create,
 * confirm and announce a channel. EOF and close look channels up by local number and keep local
 * and remote closed flags, so a close is sent at most once.
 */

	protected final void ssh2ParseClientChannelOpen(byte[] Buffer, int Size) {
		String channelType = "";
		TElSSHServerTunnelConnection[] conn = new TElSSHServerTunnelConnection[1];
		int recipientChannel;
		int windowSize;
		int maxPacketSize;

		int remoteBoundPort;
		int remotePeerPort;

		String remoteHost = "";
		String remotePeerHost = "";

		int position;
		conn[0] = null;

		try {
			try {
				// The type string starts at offset 1, right after the message type byte, so every
				// later offset adds 1 plus a 4-byte length prefix plus the type length.
				channelType = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, 1, Size));
				// For "session" (7 chars) the recipient channel sits at 7+5=12, the window size at
				// 16 and the maximum packet size at 20, which leaves position at 24 for any
				// type-specific fields.
				recipientChannel = SBSSHUtils.readLength(Buffer, (channelType == null ? 0 : channelType.length()) + 5, Size);
				position = (channelType == null ? 0 : channelType.length()) + 9;
				//window size
				windowSize = SBSSHUtils.readLength(Buffer, position, Size);
				position = position + 4;
				//max packet size
				maxPacketSize = SBSSHUtils.readLength(Buffer, position, Size);
				position = position + 4;
			} catch (RuntimeException e) {
				// A false result means the error is reported as a malformed packet and parsing
				// stops. A true result rethrows the exception unchanged.
				if (!SBUtils.defaultExceptionHandler(e)) {
					doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
					closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
							"Invalid packet");
					return;
				} else {
					throw e;
				}
			}

			if (SBUtils.compareStr(channelType, "session") == 0) {
				// The status is set before the hook runs, so a hook that rejects without setting
				// its own status still sends code 1 with "Forbidden". A hook can overwrite both
				// fields.
				FAdditionalSettings.FOperationStatusCode = 1;
				FAdditionalSettings.FOperationStatusString = "Forbidden";

				if (!doBeforeOpenSession()) {
					ssh2SendChannelOpenFailure(recipientChannel, FAdditionalSettings.FOperationStatusCode,
							SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString),
							SBUtils.emptyArray());
				} else {
					conn[0] = null;
					// ssh2CreateChannel returns the new connection through the one-element array,
					// and the setters below rely on it being filled.
					ssh2CreateChannel(null, conn);
					conn[0].setRemoteChannel(recipientChannel);
					conn[0].setWindowSize(windowSize);
					conn[0].setMaxPacketSize(maxPacketSize);
					// This marks the channel as one opened by a session request; the forwarding
					// branches never set it.
					conn[0].FSessionRequested = true;

					// The confirmation repeats the client's own window and packet sizes, and it is
					// sent before the event handler sees the connection.
					ssh2SendChannelOpenConfirmation(conn[0].getRemoteChannel(),
							conn[0].getLocalChannel(),
							conn[0].getWindowSize(),
							conn[0].getMaxPacketSize());

					if (FOnOpenSession.method.code != null)
						FOnOpenSession.invoke(this, conn[0]);
				}
			} else if (SBUtils.compareStr(channelType, "direct-tcpip") == 0) {
				try {
					// For "direct-tcpip" (12 chars) these fields start at 29: the host to connect
					// to, its port, then the originating host and port. Each string advances
					// position by 4 plus its length.
					remoteHost = SBSSHUtils.readString(Buffer, position, Size);
					//remote host
					position = position + 4 + (remoteHost == null ? 0 : remoteHost.length());
					remoteBoundPort = SBSSHUtils.readLength(Buffer, position, Size);
					position = position + 4;
					remotePeerHost = SBSSHUtils.readString(Buffer, position, Size);
					//peer host
					position = position + 4 + (remotePeerHost == null ? 0 : remotePeerHost.length());
					remotePeerPort = SBSSHUtils.readLength(Buffer, position, Size);
				} catch (RuntimeException e) {
					if (!SBUtils.defaultExceptionHandler(e)) {
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
								"Invalid packet");
						return;
					} else {
						throw e;
					}
				}

				FAdditionalSettings.FOperationStatusCode = 1;
				FAdditionalSettings.FOperationStatusString = "Forbidden";

				if (!doBeforeOpenClientForwarding(remoteHost, remoteBoundPort, remotePeerHost, remotePeerPort)) {
					ssh2SendChannelOpenFailure(recipientChannel, FAdditionalSettings.FOperationStatusCode,
							SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString),
							SBUtils.emptyArray());
				} else {
					conn[0] = null;
					ssh2CreateChannel(null, conn);
					conn[0].setRemoteChannel(recipientChannel);
					conn[0].setWindowSize(windowSize);
					conn[0].setMaxPacketSize(maxPacketSize);

					ssh2SendChannelOpenConfirmation(conn[0].getRemoteChannel(),
							conn[0].getLocalChannel(),
							conn[0].getWindowSize(),
							conn[0].getMaxPacketSize());

					if (FOnOpenClientForwarding.method.code != null)
						FOnOpenClientForwarding.invoke(this, conn[0], remoteHost, remoteBoundPort, remotePeerHost, remotePeerPort);
				}
			} else if (SBUtils.compareStr(channelType, "x11") == 0) {
				try {
					//originator address
					remoteHost = SBSSHUtils.readString(Buffer, position, Size - position);
					position = position + 4 + (remoteHost == null ? 0 : remoteHost.length());
					//originator port
					remoteBoundPort = SBSSHUtils.readLength(Buffer, position, Size - position);
				} catch (RuntimeException e) {
					if (!SBUtils.defaultExceptionHandler(e)) {
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
								"Invalid packet");
						return;
					} else {
						throw e;
					}
				}

				FAdditionalSettings.FOperationStatusCode = 1;
				FAdditionalSettings.FOperationStatusString = "Forbidden";

				if (!doBeforeOpenX11Forwarding(remoteHost, remoteBoundPort)) {
					ssh2SendChannelOpenFailure(recipientChannel, FAdditionalSettings.FOperationStatusCode,
							SBStrUtils.strToUTF8(FAdditionalSettings.FOperationStatusString),
							SBUtils.emptyArray());
				} else {
					conn[0] = null;
					ssh2CreateChannel(null, conn);
					conn[0].setRemoteChannel(recipientChannel);
					conn[0].setWindowSize(windowSize);
					conn[0].setMaxPacketSize(maxPacketSize);

					ssh2SendChannelOpenConfirmation(conn[0].getRemoteChannel(),
							conn[0].getLocalChannel(),
							conn[0].getWindowSize(),
							conn[0].getMaxPacketSize());

					if (FOnOpenX11Forwarding.method.code != null)
						FOnOpenX11Forwarding.invoke(this, conn[0], remoteHost, remoteBoundPort);
				}
			}
		} finally {
			// This cleanup runs on every path, including the early returns on malformed packets.
			// Each string goes through releaseString by way of a one-element array.
			String[] strRef = new String[] { channelType };
			SBUtils.releaseString(strRef);
			channelType = strRef[0];

			strRef = new String[] { remoteHost };
			SBUtils.releaseString(strRef);
			remoteHost = strRef[0];

			strRef = new String[] { remotePeerHost };
			SBUtils.releaseString(strRef);
			remotePeerHost = strRef[0];
		}
	}

	protected final void ssh2ParseClientChannelOpenFailure(byte[] Buffer, int Size) {
		byte[] info = new byte[0];
		int recipientChannel;
		TElSSHServerTunnelConnection connection = null;

		try {
			try {
				// The recipient channel is at offset 1, the reason code at 5 and the description
				// at 9. The description is passed to doDataDebug only when it is not empty.
				recipientChannel = SBSSHUtils.readLength(Buffer, 1, Size);
				// reason code is read but not used
				SBSSHUtils.readLength(Buffer, 5, Size);
				info = SBSSHUtils.readBuffer(Buffer, 9, Size);

				if ((info == null ? 0 : info.length) > 0)
					doDataDebug(info);

				// The lookup is by local channel number; a failure for an unknown channel is
				// treated as an invalid packet.
				connection = ssh2GetTunnelConnectionByLocalChannel(recipientChannel);

				if (connection == null) {
					doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
					closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
							"Invalid packet");
				} else {
					if (getOnServerForwardingFailed().method.code != null)
						getOnServerForwardingFailed().invoke(this, connection.getData());

					((java.util.ArrayList) FChannels).remove(connection);

					// A connection with FLockFlag set is not freed here. It is marked FDirtyFlag
					// instead, which leaves the release to whatever code holds the lock.
					if (!connection.FLockFlag) {
						Object[] objRef = new Object[] { connection };
						SBUtils.freeAndNil(objRef);
						connection = (TElSSHServerTunnelConnection) objRef[0];
					} else
						connection.FDirtyFlag = true;
				}
			} finally {
				byte[][] infoRef = new byte[][] { info };
				SBUtils.releaseArray(infoRef);
				info = infoRef[0];
			}
		} catch (RuntimeException e) {
			// This outer handler also covers failures in the lookup, the event and the list
			// removal, not only the parsing.
			if (!SBUtils.defaultExceptionHandler(e)) {
				doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
						"Invalid packet");
			} else {
				throw e;
			}
		}
	}

	protected final void ssh2ParseClientChannelEOF(byte[] Buffer, int Size) {
		TElSSHServerTunnelConnection conn = null;
		int channel;
		TSBBoolean closeChannel = new TSBBoolean();

		// closeChannel starts false, so a close is sent only if doEOF sets it to true.
		TSBBoolean.assign(false).fpcDeepCopy(closeChannel);

		try {
			channel = SBSSHUtils.readLength(Buffer, 1, Size);
		} catch (RuntimeException e) {
			if (!SBUtils.defaultExceptionHandler(e)) {
				doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
						"Invalid packet");
				return;
			} else {
				throw e;
			}
		}

		conn = ssh2GetTunnelConnectionByLocalChannel(channel);

		if (conn != null) {
			// An EOF on a channel whose local side is already closed is ignored.
			if (!conn.getLocalChannelClosed()) {
				conn.doEOF(closeChannel);

				if (TSBBoolean.assign(closeChannel)) {
					ssh2SendChannelClose(conn.getRemoteChannel());
					// Marking the local side closed here keeps a later close message from the
					// client from sending a second close.
					conn.setLocalChannelClosed(true);
				}
			}
		} else {
			doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
			closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
					"Invalid packet");
		}
	}

	protected final void ssh2ParseClientChannelClose(byte[] Buffer, int Size) {
		TElSSHServerTunnelConnection conn = null;
		int channel;

		try {
			channel = SBSSHUtils.readLength(Buffer, 1, Size);
		} catch (RuntimeException e) {
			if (!SBUtils.defaultExceptionHandler(e)) {
				doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
						"Invalid packet");
				return;
			} else {
				throw e;
			}
		}

		conn = ssh2GetTunnelConnectionByLocalChannel(channel);

		if (conn != null) {
			// The client has closed its side. A close is sent back only if one was not sent
			// already, and then the channel is destroyed.
			conn.setRemoteChannelClosed(true);

			if (!conn.getLocalChannelClosed()) {
				ssh2SendChannelClose(conn.getRemoteChannel());
				conn.setLocalChannelClosed(true);
			}

			ssh2DestroyChannel(conn);
		} else {
			doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
			closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR,
					"Invalid packet");
		}
	}

/*
 * Handles SSH2 client messages on the server side: channel requests, window adjustments and global
 * requests, plus a lookup of a stored key by its blob. Each parser reads fields from Buffer at
 * offsets built from the lengths of earlier fields. It then finds the tunnel connection by local
 * channel number, lets a hook or handler decide, and answers with success or failure when the
 * client asked for a reply. A read failure leads to doError(6) and closeByError(2, "Invalid
 * packet"), unless SBUtils.defaultExceptionHandler chooses to rethrow. A session channel moves
 * from requested to completed once a shell, command or subsystem is started, and FTermInfo is
 * shared state filled by pty-req.
 */

	/**
	 * Reads the packet as type byte, recipient channel at 1, request name at 5, want-reply at 9
	 * plus the name length, and request data from 10 plus that length; for "exec" (4 bytes),
	 * want-reply is at 13 and the command at 14.
	 */
	protected final void ssh2ParseClientChannelRequest(byte[] Buffer, int Size)
	{
		 byte[]  Signal = new byte[0];
		 byte[]  S = new byte[0];
		 byte[]  cmd = new byte[0];
		 String XAuthProt;
		 String XAuthCookie;
		 String CmdS;
		 byte[]  TermType = new byte[0];
		 byte[]  TermModes = new byte[0];
		int  LocCh;
		boolean  Succ;
		boolean  B1;
		int  Index;
		boolean  XSingle;
		int  XScreenNum;
		int  Cols;
		int  Rows;
		int  Width;
		int  Height;
		TElSSHServerTunnelConnection  Conn;
		ChannelType  Channel;
		boolean  FireEvent;
		XAuthProt = "";
		XAuthCookie = "";
		CmdS = "";
		Conn = null;
		Channel = ChannelType.ctNone;
		try
		{
			try
			{
				// LocCh is this server's channel number, used for every connection lookup below.
				LocCh = SBSSHUtils.readLength(Buffer, 1, Size);
				S = SBSSHUtils.readBuffer(Buffer, 5, Size);
				B1 = SBSSHUtils.readBoolean(Buffer, (( S != null ) ? S.length : 0) + 9, Size);
			}
			catch(Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
					doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
					closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
					return;
				}
				else
					throw e;
			}
			// FireEvent is set only by shell, exec and subsystem requests that passed their
			// session checks.
			FireEvent = false;
			Conn = null;
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_ENV) ))
			{
				// An env request is accepted without reading its name or value.
				Succ = true;
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SHELL) ))
			{
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				Succ = false;
				Channel = ChannelType.ctShell;
				// A shell needs a session that was requested and not yet completed.
				if(Conn == null || Conn.FSessionCompleted || !Conn.FSessionRequested)
				{
					// A missing or never-requested channel closes the connection, while an already
					// completed one only gets a failure reply.
					if(Conn == null || !Conn.FSessionCompleted)
					{
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid channel ID");
					}
					else
					{
						Succ = false;
					}
				}
				else
				{
					FireEvent = true;
					Succ = doBeforeOpenShell(Conn);
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXEC) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					cmd = SBSSHUtils.readBuffer(Buffer, Index, Size);
					CmdS = decodeString(cmd);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				Channel = ChannelType.ctCommand;
				if(Conn == null || Conn.FSessionCompleted || !Conn.FSessionRequested)
				{
					Succ = false;
				}
				else
				{
					FireEvent = true;
					Succ = doBeforeOpenCommand(Conn, CmdS);
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SUBSYSTEM) ))
			{
				try
				{
					cmd = SBSSHUtils.readBuffer(Buffer, 10 + ((S != null) ? S.length : 0), Size);
					CmdS = decodeString(cmd);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				Succ = false;
				if(Conn == null || Conn.FSessionCompleted || !Conn.FSessionRequested)
				{
				}
				else
				{
					Channel = ChannelType.ctSubsystem;
					// With a valid session but an unlisted subsystem, Succ stays false and no
					// event is prepared.
					if(FAllowedSubsystems.indexOf(CmdS) < 0)
					{
						Succ = false;
					}
					else
					{
						FireEvent = true;
						Succ = doBeforeOpenSubsystem(Conn, CmdS);
					}
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_WINDOW_CHANGE) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					// The four dimensions are consecutive 4-byte values; a short packet makes a
					// read throw and closes the connection.
					Cols = SBSSHUtils.readLength(Buffer, Index, Size);
					Rows = SBSSHUtils.readLength(Buffer, Index + 4, Size);
					Width = SBSSHUtils.readLength(Buffer, Index + 8, Size);
					Height = SBSSHUtils.readLength(Buffer, Index + 12, Size);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				if(Conn != null)
				{
					Conn.doWindowChanged(Cols, Rows, Width, Height);
				}
				// Clearing B1 means a window-change never gets a success or failure reply, even if
				// the client asked for one.
				B1 = false;
				Succ = true;
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SIGNAL) ))
			{
				try
				{
					// A signal that asks for a reply throws the silent exception, so it takes the
					// same catch path as a malformed packet.
					if(B1)
					{
						raiseSpecException();
					}
					Signal = SBSSHUtils.readBuffer(Buffer, 10 + ((S != null) ? S.length : 0), Size);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				if(Conn == null)
				{
					Succ = false;
				}
				else
				{
					Succ = true;
				}
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X11_REQ) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					XSingle = SBSSHUtils.readBoolean(Buffer, Index, Size);
					Index = Index + 1;
					// Each string advances Index by its 4-byte length prefix plus its length, so a
					// 3-character protocol name moves Index on by 7.
					XAuthProt = SBSSHUtils.readString(Buffer, Index, Size);
					Index = Index + 4 + (( XAuthProt == null ) ? 0 : XAuthProt.length());
					XAuthCookie = SBSSHUtils.readString(Buffer, Index, Size);
					Index = Index + 4 + (( XAuthCookie == null ) ? 0 : XAuthCookie.length());
					XScreenNum = SBSSHUtils.readLength(Buffer, Index, Size);
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Succ = doX11ForwardingRequest(XSingle, XAuthProt, XAuthCookie, XScreenNum);
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEEPALIVE) ))
			{
				Succ = false;
			}
			else
			if(SBUtils.compareContent( S , TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PTY_REQ) ))
			{
				Index = 10 + ((S != null) ? S.length : 0);
				try
				{
					// pty-req data is the terminal type, then cols, rows, width and height as
					// 4-byte values, then the encoded modes string.
					TermType = SBSSHUtils.readBuffer(Buffer, Index, Size);
					Index = Index + ((TermType != null) ? TermType.length : 0) + 4;
					Cols = SBSSHUtils.readLength(Buffer, Index, Size);
					Rows = SBSSHUtils.readLength(Buffer, Index + 4, Size);
					Width = SBSSHUtils.readLength(Buffer, Index + 8, Size);
					Height = SBSSHUtils.readLength(Buffer, Index + 12, Size);
					Index = Index + 16;
					TermModes = SBSSHUtils.readBuffer(Buffer, Index, Size);
					// Modes are decoded into the shared FTermInfo before the dimensions and
					// terminal type are set on it.
					ssh2DecodePtyModes(TermModes, FTermInfo);
					FTermInfo.setCols(Cols);
					FTermInfo.setRows(Rows);
					FTermInfo.setWidth(Width);
					FTermInfo.setHeight(Height);
					FTermInfo.setTerminalType(SBUtils.stringOfBytes(TermType));
				}
				catch(Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
						closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
						return;
					}
					else
						throw e;
				}
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				// Unlike shell or exec, a terminal request does not check FSessionCompleted.
				if(Conn == null || !Conn.FSessionRequested)
				{
					Succ = false;
				}
				else
				{
					Succ = doTerminalRequest(Conn, FTermInfo);
				}
			}
			else
			{
				Succ = false;
			}
			// A reply is sent only when want-reply was set; without a channel to reply on, the
			// connection is closed with error 102.
			if(B1)
			{
				Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
				if(Conn == null)
				{
					doError(SBSSHConstants.ERROR_SSH_PROTOCOL_ERROR);
					closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
				}
				else
				if(!Succ)
				{
					ssh2SendChannelFailure(Conn.getRemoteChannel());
				}
				else
				{
					ssh2SendChannelSuccess(Conn.getRemoteChannel());
				}
			}
			// The open event runs after the reply has been sent, and only for an accepted request.
			if(FireEvent && Conn != null && Succ)
			{
				if(Channel == ChannelType.ctShell && FOnOpenShell.method.code != null)
				{
					FOnOpenShell.invoke(this, Conn);
				}
				else
				if(Channel == ChannelType.ctCommand && FOnOpenCommand.method.code != null)
				{
					FOnOpenCommand.invoke(this, Conn, CmdS);
				}
				else
				if(Channel == ChannelType.ctSubsystem && FOnOpenSubsystem.method.code != null)
				{
					FOnOpenSubsystem.invoke(this, Conn, CmdS);
				}
				// Marking the session completed makes any later shell, exec or subsystem request
				// on this channel fail.
				Conn.FSessionCompleted = true;
			}
		}
		finally
		{
			// The finally block releases every buffer and string, including on the early returns
			// after a parse error.
			SBUtils.releaseArray(new byte[][] { Signal });
			SBUtils.releaseArray(new byte[][] { S });
			SBUtils.releaseArray(new byte[][] { cmd });
			SBUtils.releaseString(new String[] { XAuthProt });
			SBUtils.releaseString(new String[] { XAuthCookie });
			SBUtils.releaseString(new String[] { CmdS });
			SBUtils.releaseArray(new byte[][] { TermType });
			SBUtils.releaseArray(new byte[][] { TermModes });
		}
	}

	/**
	 * Thrown internally and handled silently.
	 */
	public static final void raiseSpecException() {
	    throw new EElSSHSilentException("Internally used and handled exception. Please ignore.");
	}

	/**
	 * Reads the recipient channel at 1 and the byte count at 5, then grows that connection's
	 * window by the count; an unknown channel is ignored.
	 */
	protected final void ssh2ParseClientChannelWindowAdjust(byte[] Buffer, int Size)
	{
		int  LocCh;
		int  BytesToAdd;
		TElSSHServerTunnelConnection  Conn;
		LocCh = 0;
		BytesToAdd = 0;
		Conn = null;
		try
		{
			LocCh = SBSSHUtils.readLength(Buffer, 1, Size);
			BytesToAdd = SBSSHUtils.readLength(Buffer, 5, Size);
			Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
			if(Conn != null)
			{
				Conn.setWindowSize(BytesToAdd + Conn.getWindowSize());
				// Both empty sends run after the window has been enlarged.
				Conn.sendExtendedData(SBUtils.emptyArray());
				Conn.sendData(SBUtils.emptyArray());
			}
		}
		catch(Exception e)
		{
			if (!SBUtils.defaultExceptionHandler(e))
			{
				doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
				closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
				return;
			}
			else
				throw e;
		}
	}

	/**
	 * Reads the request name at 1 and want-reply at 5 plus the name length; for "tcpip-forward"
	 * (13 characters), want-reply is at 18, the address at 19, and with an empty address the port
	 * is at 23.
	 */
	protected final void ssh2ParseClientGlobalRequest(byte[] Buffer, int Size)
	{
		TSBInteger RealPort = new TSBInteger();
		String S;
		String Addr;
		boolean B;
		int  Port;
		boolean  Succ;
		// RealPort starts at 0 and is filled by doServerForwardingRequest.
		TSBInteger.assign(0).fpcDeepCopy(RealPort);
		S = "";
		Addr = "";
		B = false;
		Port = 0;
		Succ = false;
		try
		{
			Port = 0;
			B = false;
			try
			{
				S = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, 1, Size));
				B = SBSSHUtils.readBoolean(Buffer, 5 + (( S == null ) ? 0 : S.length()), Size);
				// Only forwarding requests carry an address and port; the two keepalive names are
				// answered right here.
				if(system.fpc_unicodestr_compare_equal(S, "tcpip-forward") == 0 || system.fpc_unicodestr_compare_equal(S, "cancel-tcpip-forward") == 0)
				{
					Addr = SBUtils.stringOfBytes(SBSSHUtils.readBuffer(Buffer, 6 + (( S == null ) ? 0 : S.length()), Size));
					Port = SBSSHUtils.readLength(Buffer, 10 + (( Addr == null ) ? 0 : Addr.length()) + (( S == null ) ? 0 : S.length()), Size);
				}
				else
				if(system.fpc_unicodestr_compare_equal(S, "keep-alive@bitvise.com") == 0)
				{
					ssh2SendRequestSuccess(SBUtils.emptyArray());
				}
				else
				if(system.fpc_unicodestr_compare_equal(S, "keepalive@openssh.com") == 0)
				{
					ssh2SendRequestFailure();
				}
			}
			catch(Exception e)
			{
				if (!SBUtils.defaultExceptionHandler(e))
				{
					doError(SBSSHConstants.ERROR_SSH_INVALID_PACKET);
					closeByError(SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Invalid packet");
					return;
				}
				else
					throw e;
			}
			if(system.fpc_unicodestr_compare_equal(S, "tcpip-forward") != 0)
			{
				if(system.fpc_unicodestr_compare_equal(S, "cancel-tcpip-forward") == 0)
				{
					doServerForwardingCancel(Addr, Port);
					if(B)
					{
						ssh2SendRequestSuccess(SBUtils.emptyArray());
					}
				}
			}
			else
			{
				Succ = doServerForwardingRequest(Addr, Port, RealPort);
				// When a reply is wanted, an accepted request is answered with success, which
				// carries the bound port only when port 0 was requested, and a refused one with
				// failure.
				if(B && Succ)
				{
					ssh2SendRequestSuccess(Port == 0 ? SBUtils.getBytes32(RealPort.value) : SBUtils.emptyArray());
				}
				else
				if(B)
				{
					ssh2SendRequestFailure();
				}
			}
		}
		finally
		{
			SBUtils.releaseString(new String[] { S });
			SBUtils.releaseString(new String[] { Addr });
		}
	}

	/**
	 * Scans the key storage in order and returns the index of the first key whose blob matches, or
	 * -1 when none matches or there is no storage.
	 */
	protected final int findKeyByBlob(byte[]  blob)
	{
		int result = 0;
		int  i;
		int  k;
		boolean  found;
		int a1;
		result = -1;
		if(getKeyStorage() == null)
		{
			return result;
		}
		found = false;
		i = 0;
		a1 = getKeyStorage().getCount() - 1;
		// With an empty storage, a1 is -1, so the loop is skipped and -1 is returned.
		if(a1 >= i)
		{
			do
			{
				// i runs one ahead of k, so a match at k = 2 leaves i = 3 and the result is i - 1
				// = 2.
				k = i++;
				if(SBUtils.compareContent( getKeyBlob(getKeyStorage().getKey(k)) , blob ))
				{
					found = true;
				}
			}
			while (!((k == a1) || found));
		}
		if(found)
		{
			result = i - 1;
		}
		return result;
	}

	/**
	 * Records which kind of session start is pending, so the right open event fires; ctNone means
	 * no event.
	 */
	public enum ChannelType
	{
		ctNone,
		ctShell,
		ctCommand,
		ctSubsystem;
	}

/*
 * Produces the server's SSH2 host-key signature over an exchange hash, using a key held in the key
 * storage. Registered auth handlers are asked first to choose the inner hash algorithm and then to
 * produce the signature. If none does, the code picks a hash from the key type, hashes the input
 * itself and signs it with RSA, DSA or ECDSA material built from the stored key. The raw signature
 * is then wrapped with an algorithm identifier. Errors give an empty array.
 */

/**
 * SSH server built on the shared SSH class; it draws keys from the inherited FKeyStorage and
 * parameters from FSSH2Params.
 */
	
	/**
	 * Returns an algorithm identifier followed by the signature blob, or an empty array on
	 * failure. KeyIndex must be a valid index into the key storage. Any auth handler that returns
	 * a non-empty signature takes over fully, and its bytes come back unwrapped.
	 */
	protected final byte[] ssh2CalculateSignature(byte[] aHash, int KeyIndex) {
	byte[] result = null;
	TSBInteger BlobSize = new TSBInteger();
	byte[] Blob = new byte[0];
	TElHashFunction HashFunc = null;
	byte[] Hash = new byte[0];
	int HashAlg = 0;
	TElECDSAPublicKeyCrypto ECDSACrypto = null;
	TElDSAPublicKeyCrypto DSACrypto = null;
	TElRSAPublicKeyCrypto RSACrypto = null;
	TElPublicKeyMaterial KeyMaterial = null;
	TSBSSHKeyFormat OldKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
	boolean DisposeKeyMaterial = false;
	TElSSHAuthHandler FAuthHandler = null;
	byte[] AlgId = new byte[0];
	byte[] Tmp1 = new byte[0];
	byte[] Tmp2 = new byte[0];
	int Sz = 0;
	byte[] R = new byte[0];
	int RSize = 0;
	byte[] S = new byte[0];
	int SSize = 0;
	int i = 0;
	
	result = SBUtils.emptyArray();
	// An out-of-range index or missing storage reports error 200 and closes the connection before
	// any key is touched, so the caller gets an empty array.
	if (this.getKeyStorage() == null || super.FKeyStorage.getCount() <= KeyIndex || KeyIndex < 0) {
		this.doError(SBSSHConstants.ERROR_SSH_INTERNAL_ERROR);
		closeByError(1, "Internal error");
		return result;
	}
	byte[][] initRef = new byte[][] { result };
	SBUtils.setLength(initRef, 0);
	result = initRef[0];
	try {
		try {
		i = 0;
		// -1 marks that no auth handler has chosen a hash yet.
		HashAlg = -1;
		// Walks the handlers by index until getAuthHandler returns null. The first handler that
		// names a hash for this key ends the search.
		while (true) {
			FAuthHandler = this.getAuthHandler(i);
			i++;
			
			if (FAuthHandler != null) {
				HashAlg = FAuthHandler.hashAlgFromKey(super.FKeyStorage.getKey(KeyIndex));
				
			}
			
			// A handler that knows no hash for the key passes the choice on to the next handler.
			if (FAuthHandler != null && HashAlg == -1) {
				continue;
				
			}
			// no auth handler picked the hash, so choose it by the key type
			if (HashAlg == -1) {
				// DSA keys, and certificates whose public key algorithm is 4, always get 28929,
				// the same value as algorithm 0 when the setting is off.
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 1 || (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3 && super.FKeyStorage.getKey(KeyIndex).getCertificate().getPublicKeyAlgorithm() == 4)) {
					HashAlg = 28929;
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 2) {
					int curveID = super.FKeyStorage.getKey(KeyIndex).getCurveID();
					// The curve ID picks the hash. For example, curve 8 gives 28933, curve 10
					// falls in 9 to 11 and gives 28934, and curve 3 falls through to 28932.
					if (curveID == 1 || curveID == 8) {
						HashAlg = 28933;
					}
					else 
					if (curveID == 2 || (curveID >= 9 && curveID <= 11)) {
						HashAlg = 28934;
					}
					else {
						HashAlg = 28932;
					}
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 0 && !FAdditionalSettings.getUseKexHashAlgorithmForInnerHash()) {
					HashAlg = 28929;
					
				}
				else {
					HashAlg = super.FSSH2Params.HashAlgorithm;
					
				}
				
			}
			
			// The built-in signers get this digest of aHash, with setInputIsHash(true) below, so
			// the input is hashed once more with HashAlg before signing.
			HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider) null);
			try {
				HashFunc.update(aHash, 0, aHash != null ? aHash.length : 0);
				Hash = HashFunc.finish();
				
			}
			finally {
				// freeAndNil works through a one-slot array, so the local is cleared even if
				// update or finish throws.
				Object[] tempVar = new Object[1];
				tempVar[0] = HashFunc;
				SBUtils.freeAndNil(tempVar);
				HashFunc = (TElHashFunction)(tempVar[0]);
				
			}
			
			// Second walk over the handlers, now for the signature itself. Each handler gets the
			// raw aHash, not the digest computed above.
			i = 0;
			result = SBUtils.emptyArray();
			while (true) {
				FAuthHandler = this.getAuthHandler(i);
				i++;
				
				if (FAuthHandler != null) {
					result = FAuthHandler.calculateServerSignature(super.FKeyStorage.getKey(KeyIndex), aHash);
					
				}
				
				if (FAuthHandler != null && (result != null ? result.length : 0) <= 0) {
					continue;
					
				}
				// A handler's signature is returned as is, skipping the built-in signing and the
				// wrapping.
				if ((result != null ? result.length : 0) != 0) {
					return result;
					
				}
				// RSA path, for algorithm 0 keys or certificates whose public key algorithm is 0.
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 0 || (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3 && super.FKeyStorage.getKey(KeyIndex).getCertificate().getPublicKeyAlgorithm() == 0)) {
					// With key format 3 the material belongs to the certificate, so it is borrowed
					// and must not be freed here.
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						KeyMaterial = super.FKeyStorage.getKey(KeyIndex).getCertificate().getKeyMaterial();
						DisposeKeyMaterial = false;
						
					}
					else {
						KeyMaterial = new TElRSAKeyMaterial();
						try {
							// The key is switched to binary format only for the export and
							// restored in the finally block, so the stored key keeps its format
							// even if saving fails.
							OldKeyFormat = super.FKeyStorage.getKey(KeyIndex).getKeyFormat();
							try {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
								// The first savePrivateKey runs with a zero size and an empty
								// buffer, and the size it reports is used to allocate Blob. The
								// second call fills it.
								TSBInteger.assign(0).fpcDeepCopy(BlobSize);
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								byte[][] blobRef = new byte[][] { Blob };
								SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
								Blob = blobRef[0];
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
								
							}
							finally {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(OldKeyFormat);
								
							}
							DisposeKeyMaterial = true;
							
						}
						catch (Throwable e) {
							// Material created here is freed if loading fails, then the error is
							// rethrown.
							Object[] tempVar2 = new Object[1];
							tempVar2[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar2);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar2[0]);
							throw e;
							
						}
						
					}
					
					try {
						RSACrypto = new TElRSAPublicKeyCrypto();
						try {
							RSACrypto.setKeyMaterial(KeyMaterial);
							RSACrypto.setInputIsHash(true);
							RSACrypto.setHashAlgorithm(HashAlg);
							// signDetached is called first with a zero size to get the length to
							// allocate, then again to sign. The final setLength trims result to
							// the length the second call returns.
							Sz = 0;
							Sz = RSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							byte[][] sigRef = new byte[][] { result };
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							Sz = RSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							sigRef[0] = result;
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							
						}
						finally {
							Object[] tempVar3 = new Object[1];
							tempVar3[0] = RSACrypto;
							SBUtils.freeAndNil(tempVar3);
							RSACrypto = (TElRSAPublicKeyCrypto)(tempVar3[0]);
							
						}
						
					}
					finally {
						// Only material created from the stored key is freed. Borrowed certificate
						// material stays with the certificate.
						if (DisposeKeyMaterial) {
							Object[] tempVar4 = new Object[1];
							tempVar4[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar4);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar4[0]);
							
						}
						
					}
					
					// Certificate keys are labelled with the X.509 RSA identifier, plain keys with
					// the SSH RSA identifier.
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						AlgId = TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_RSA_ID);
						
					}
					else {
						AlgId = SBSSHConstants.SSH_RSA_ID;
						
					}
					
					// Both the identifier and the raw RSA signature are wrapped with writeString,
					// then joined.
					Tmp1 = SBSSHUtils.writeString(AlgId, false);
					Tmp2 = SBSSHUtils.writeString(result, false);
					result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					byte[][] tmpRef = new byte[][] { Tmp1 };
					SBUtils.releaseArray(tmpRef);
					Tmp1 = tmpRef[0];
					tmpRef[0] = Tmp2;
					SBUtils.releaseArray(tmpRef);
					Tmp2 = tmpRef[0];
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 1 || (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3 && super.FKeyStorage.getKey(KeyIndex).getCertificate().getPublicKeyAlgorithm() == 4)) {
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						KeyMaterial = super.FKeyStorage.getKey(KeyIndex).getCertificate().getKeyMaterial();
						DisposeKeyMaterial = false;
						
					}
					else {
						KeyMaterial = new TElDSAKeyMaterial();
						try {
							OldKeyFormat = super.FKeyStorage.getKey(KeyIndex).getKeyFormat();
							try {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
								TSBInteger.assign(0).fpcDeepCopy(BlobSize);
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								byte[][] blobRef = new byte[][] { Blob };
								SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
								Blob = blobRef[0];
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
								
							}
							finally {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(OldKeyFormat);
								
							}
							DisposeKeyMaterial = true;
							
						}
						catch (Throwable e) {
							Object[] tempVar5 = new Object[1];
							tempVar5[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar5);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar5[0]);
							throw e;
							
						}
						
					}
					
					try {
						DSACrypto = new TElDSAPublicKeyCrypto();
						try {
							DSACrypto.setKeyMaterial(KeyMaterial);
							DSACrypto.setInputIsHash(true);
							DSACrypto.setHashAlgorithm(HashAlg);
							Sz = 0;
							Sz = DSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							byte[][] sigRef = new byte[][] { result };
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							Sz = DSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							RSize = 0;
							SSize = 0;
							// the first pass reports the sizes of r and s
							byte[][] rRef = new byte[][] { R };
							int[] rSizeRef = new int[] { RSize };
							byte[][] sRef = new byte[][] { S };
							int[] sSizeRef = new int[] { SSize };
							DSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							// The second decode pass fills buffers sized by the first, and the
							// arrays are then trimmed to the lengths it returns.
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							rRef[0] = R;
							rSizeRef[0] = RSize;
							sRef[0] = S;
							sSizeRef[0] = SSize;
							DSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							Tmp1 = R;
							// Leading zeros are trimmed so the padding below starts from the
							// minimal length of each number.
							R = SBUtils.trimLeadingZeros(Tmp1);
							byte[][] tmpRef = new byte[][] { Tmp1 };
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = S;
							S = SBUtils.trimLeadingZeros(Tmp1);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							// the DSS blob holds r and s padded to 20 bytes each
							Tmp1 = R;
							// For example, an r of 19 bytes after trimming gets one zero byte in
							// front. r and s together then form a 40-byte body.
							R = SBUtils.prefixByteArray(Tmp1, 20 - (Tmp1 != null ? Tmp1.length : 0), (byte)0);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = S;
							S = SBUtils.prefixByteArray(Tmp1, 20 - (Tmp1 != null ? Tmp1.length : 0), (byte)0);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = SBUtils.sbConcatArrays(R, S);
							// Here result becomes the already wrapped r and s blob. The code below
							// therefore joins it directly and does not wrap it again.
							result = SBSSHUtils.writeString(Tmp1, false);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							rRef[0] = R;
							SBUtils.releaseArray(rRef);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.releaseArray(sRef);
							S = sRef[0];
							
						}
						finally {
							Object[] tempVar6 = new Object[1];
							tempVar6[0] = DSACrypto;
							SBUtils.freeAndNil(tempVar6);
							DSACrypto = (TElDSAPublicKeyCrypto)(tempVar6[0]);
							
						}
						
					}
					finally {
						if (DisposeKeyMaterial) {
							Object[] tempVar7 = new Object[1];
							tempVar7[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar7);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar7[0]);
							
						}
						
					}
					
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						AlgId = TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_DSS_ID);
						
					}
					else {
						AlgId = SBSSHConstants.SSH_DSS_ID;
						
					}
					
					Tmp1 = SBSSHUtils.writeString(AlgId, false);
					// Unlike the RSA and ECDSA paths, Tmp2 is not passed through writeString,
					// because result was wrapped above.
					Tmp2 = result;
					result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					byte[][] tmpRef = new byte[][] { Tmp1 };
					SBUtils.releaseArray(tmpRef);
					Tmp1 = tmpRef[0];
					tmpRef[0] = Tmp2;
					SBUtils.releaseArray(tmpRef);
					Tmp2 = tmpRef[0];
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 2) {
					// ECDSA path. The material is always created here, and its curve is set from
					// the key's curve ID through the conversion table before the secret is loaded.
					KeyMaterial = new TElECKeyMaterial();
					try {
						OldKeyFormat = super.FKeyStorage.getKey(KeyIndex).getKeyFormat();
						((TElECKeyMaterial)(KeyMaterial)).setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[super.FKeyStorage.getKey(KeyIndex).getCurveID()]);
						// Same temporary binary export as the other paths, with the original
						// format restored whatever happens.
						try {
							super.FKeyStorage.getKey(KeyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
							TSBInteger.assign(0).fpcDeepCopy(BlobSize);
							super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
							byte[][] blobRef = new byte[][] { Blob };
							SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
							Blob = blobRef[0];
							super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
							KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
							
						}
						finally {
							super.FKeyStorage.getKey(KeyIndex).setKeyFormat(OldKeyFormat);
							
						}
						
					}
					catch (Throwable e) {
						Object[] tempVar8 = new Object[1];
						tempVar8[0] = KeyMaterial;
						SBUtils.freeAndNil(tempVar8);
						KeyMaterial = (TElPublicKeyMaterial)(tempVar8[0]);
						throw e;
						
					}
					
					try {
						ECDSACrypto = new TElECDSAPublicKeyCrypto();
						try {
							ECDSACrypto.setKeyMaterial(KeyMaterial);
							ECDSACrypto.setInputIsHash(true);
							ECDSACrypto.setHashAlgorithm(HashAlg);
							Sz = 0;
							Sz = ECDSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							byte[][] sigRef = new byte[][] { result };
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							Sz = ECDSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							RSize = 0;
							SSize = 0;
							// the first pass reports the sizes of r and s
							byte[][] rRef = new byte[][] { R };
							int[] rSizeRef = new int[] { RSize };
							byte[][] sRef = new byte[][] { S };
							int[] sSizeRef = new int[] { SSize };
							// Two passes again: the first sizes r and s, the second fills them.
							ECDSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							rRef[0] = R;
							rSizeRef[0] = RSize;
							sRef[0] = S;
							sSizeRef[0] = SSize;
							ECDSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							Tmp1 = R;
							R = SBUtils.trimLeadingZeros(Tmp1);
							byte[][] tmpRef = new byte[][] { Tmp1 };
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = S;
							S = SBUtils.trimLeadingZeros(Tmp1);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							// r and s, with leading zeros trimmed, are each encoded with writeInt
							// and joined. There is no fixed-width padding as in the DSA path.
							result = SBUtils.sbConcatArrays(SBSSHServer.writeInt(R), SBSSHServer.writeInt(S));
							rRef[0] = R;
							SBUtils.releaseArray(rRef);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.releaseArray(sRef);
							S = sRef[0];
							
						}
						finally {
							Object[] tempVar9 = new Object[1];
							tempVar9[0] = ECDSACrypto;
							SBUtils.freeAndNil(tempVar9);
							ECDSACrypto = (TElECDSAPublicKeyCrypto)(tempVar9[0]);
							
						}
						
					}
					finally {
						// EC material is always owned here, so it is freed unconditionally.
						Object[] tempVar10 = new Object[1];
						tempVar10[0] = KeyMaterial;
						SBUtils.freeAndNil(tempVar10);
						KeyMaterial = (TElPublicKeyMaterial)(tempVar10[0]);
						
					}
					
					AlgId = SBSSHConstants.SSH_ECDSA_ID;
					// The identifier is the ECDSA prefix followed by the curve's identifier
					// string, both taken by curve ID.
					AlgId = SBUtils.sbConcatArrays(AlgId, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[super.FKeyStorage.getKey(KeyIndex).getCurveID()]));
					Tmp1 = SBSSHUtils.writeString(AlgId, false);
					// The r and s encoding is wrapped as one string after the identifier string.
					Tmp2 = SBSSHUtils.writeString(result, false);
					result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					byte[][] tmpRef = new byte[][] { Tmp1 };
					SBUtils.releaseArray(tmpRef);
					Tmp1 = tmpRef[0];
					tmpRef[0] = Tmp2;
					SBUtils.releaseArray(tmpRef);
					Tmp2 = tmpRef[0];
					
				}
				
				// Blob holds the exported private key, so it is released before returning. Handler
				// results return earlier and never fill Blob.
				byte[][] blobRelease = new byte[][] { Blob };
				SBUtils.releaseArray(blobRelease);
				Blob = blobRelease[0];
				// Reached for every key. An algorithm that matches no branch returns the empty
				// result from the handler walk.
				return result;
				
			}
			
		}
		
		}
		catch (Exception ex) {
			// defaultExceptionHandler decides whether the exception propagates. If it does not,
			// the caller gets an empty array.
			if (SBUtils.defaultExceptionHandler(ex)) throw ex;
			result = SBUtils.emptyArray();
			
		}
		
	}
	finally {
		// The computed digest is released on every exit, including the early returns inside the
		// handler walk.
		byte[][] hashRef = new byte[][] { Hash };
		SBUtils.releaseArray(hashRef);
		Hash = hashRef[0];
		
	}
	return result;
}

/*
 * Builds and sends SSH2 transport messages and computes the host-based user-authentication hash,
 * all through the inherited FOutBuffer and ssh2SendOnTransportLayer. Each send method writes a
 * one-byte message type at FOutBuffer index 5 and packs its payload from index 6 onward. It then
 * passes the payload length plus one for the type byte. ssh2SetEncryptionKeys replaces the
 * outgoing key material and cipher objects; for some algorithms it keeps the IV and a reset
 * counter in this class's fields instead. Temporary arrays go to SBUtils.releaseArray once their
 * bytes have been copied.
 */

	/**
	 * Returns the digest of a 4-byte SessionID length, the SessionID itself, and then one
	 * concatenated block built from the fields below.
	 */
	protected final byte[] ssh2CalculateUserauthHostHash(byte[] Service)
	{
		byte[] result = new byte[0];
		byte[] Tmp;
		byte[] UN;
		byte[] CHN;
		byte[] CUN;
		byte[][] TmpArray;
		TElHashFunction HashFunc;
		int i = 0;
		Tmp = new byte[0];
		UN = new byte[0];
		CHN = new byte[0];
		CUN = new byte[0];
		TmpArray = new byte[0][];
		HashFunc = null;
		try 
		{
			// The hash object is freed in the finally block, so it is released even if an encoding
			// or update step throws.
			HashFunc = new TElHashFunction(28929, null, FCryptoProviderManager, null);
			// A null SessionID is hashed as length 0 with no bytes after it.
			Tmp = SBUtils.getBytes32(FSSH2Params.SessionID == null ? 0 : FSSH2Params.SessionID.length); 
			UN = encodeString(FUserName);
			CUN = encodeString(FClientUserName);
			// The client host name uses the default string encoding, while both user names go
			// through encodeString.
			CHN = SBStrUtils.strToDefEncoding(FClientHostName);
			HashFunc.update(Tmp, 0, 4);
			HashFunc.update(FSSH2Params.SessionID, 0, FSSH2Params.SessionID == null ? 0 : FSSH2Params.SessionID.length);
			{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
			{byte[][][] b = new byte[1][][]; b[0] = TmpArray; SBUtils.setLength(b, 8); TmpArray = b[0];}
			// The order of these eight entries is the order of bytes fed to the hash. Changing it
			// changes the result.
			TmpArray[0] = SBUtils.getByteArrayFromByte((byte)50);
			TmpArray[1] = SBSSHUtils.writeString(UN, false);
			TmpArray[2] = SBSSHUtils.writeString(Service, false);
			TmpArray[3] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			// The algorithm name and key blob are appended as stored, without writeString, so any
			// length prefix they need must already be in them.
			TmpArray[4] = FSSH2UserauthAlgName;
			TmpArray[5] = FSSH2UserauthKeyBlob;
			TmpArray[6] = SBSSHUtils.writeString(CHN, false);
			TmpArray[7] = SBSSHUtils.writeString(CUN, false);
			Tmp = SBUtils.sbConcatMultipleArrays(TmpArray);
			for (i = 0; i <= 7; i++)
			{
				{byte[][] b = new byte[1][]; b[0] = TmpArray[i]; SBUtils.releaseArray(b); TmpArray[i] = b[0];}
			}
			{byte[][] b = new byte[1][]; b[0] = UN; SBUtils.releaseArray(b); UN = b[0];}
			{byte[][] b = new byte[1][]; b[0] = CHN; SBUtils.releaseArray(b); CHN = b[0];}
			{byte[][] b = new byte[1][]; b[0] = CUN; SBUtils.releaseArray(b); CUN = b[0];}
			// The concatenated block is hashed only after the per-entry buffers are released; Tmp
			// now holds the concatenation, not the earlier length prefix.
			HashFunc.update(Tmp, 0, Tmp == null ? 0 : Tmp.length);
			{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
			result = HashFunc.finish();
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = HashFunc;
			SBUtils.freeAndNil(os);
			HashFunc = (TElHashFunction) os[0];
		}
		return result;
	}

	protected final void ssh2SendDisconnect(int ReasonCode, byte[] Desc)
	{
		byte[] Tmp;
		byte[] Tmp1;
		byte[] Tmp2;
		byte[] Tmp3;
		int ToSend;
		Tmp = new byte[0];
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		Tmp3 = new byte[0];
		ToSend = 0;
		// Payload is a 4-byte reason code, then Desc as a string, then an empty string. An empty
		// string still costs its 4-byte length prefix.
		FOutBuffer[5] = 1;
		Tmp1 = SBUtils.getBytes32(ReasonCode);
		Tmp2 = SBSSHUtils.writeString(Desc, false);
		Tmp3 = SBSSHUtils.writeString(SBUtils.emptyArray(), false);
		Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		{byte[][] b = new byte[1][]; b[0] = Tmp2; SBUtils.releaseArray(b); Tmp2 = b[0];}
		{byte[][] b = new byte[1][]; b[0] = Tmp3; SBUtils.releaseArray(b); Tmp3 = b[0];}
		ToSend = (Tmp == null) ? 0 : Tmp.length;
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, ToSend);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		// The +1 covers the type byte at index 5. For example, a 10-byte Desc gives 4 + 14 + 4 =
		// 22 payload bytes, so 23 is passed.
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	protected final void ssh2SendClientServiceAccept(byte[] Service)
	{
		byte[] Tmp;
		int ToSend;
		Tmp = new byte[0];
		ToSend = 0;
		// The payload is just Service written as a string.
		FOutBuffer[5] = 6;
		Tmp = SBSSHUtils.writeString(Service, false);
		ToSend = (Tmp == null) ? 0 : Tmp.length;
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, ToSend);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	protected final void ssh2SendKexDHReply(byte[] key, byte[] sign, int value)
	{
		byte[] Tmp1;
		byte[] Tmp2;
		int P;
		int Sz;
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		P = 0;
		Sz = 0;
		// P tracks the next free index in FOutBuffer, starting at the type byte; only the low 8
		// bits of value are written.
		P = 5;
		FOutBuffer[P] = (byte)(value & 0xff);
		P++;
		Tmp1 = SBSSHUtils.writeString(key, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// Allocates four bytes per element of FDHParams.E, e.g. 64 elements give 256 bytes.
		// writeSSH2MPInt then encodes Tmp1 as lIntToPointer left it.
		Sz = (FDHParams.E.Length * 4);
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.setLength(b, Sz); Tmp1 = b[0];}
		{byte[][] b = new byte[1][]; b[0] = Tmp1; int[] s = new int[1]; s[0] = Sz; SBUtils.lIntToPointer(FDHParams.E, b, s); Tmp1 = b[0]; Sz = s[0];}
		Tmp2 = SBSSHUtils.writeSSH2MPInt(Tmp1, Tmp1 == null ? 0 : Tmp1.length);
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		Sz = Tmp2 == null ? 0 : Tmp2.length;
		SBUtils.sbMove(Tmp2, 0, FOutBuffer, P, Sz);
		P += Sz;
		{byte[][] b = new byte[1][]; b[0] = Tmp2; SBUtils.releaseArray(b); Tmp2 = b[0];}
		Tmp1 = SBSSHUtils.writeString(sign, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		// Sz counts the bytes after the type byte. P already covers the key string and the
		// integer, so only the signature string's length is added before subtracting 6.
		Sz = P + (Tmp1 == null ? 0 : Tmp1.length) - 6;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// For example, a 104-byte key string, a 260-byte integer and a 70-byte signature string
		// give Sz = 434, and 435 is sent.
		ssh2SendOnTransportLayer(Sz + 1);
	}

	protected final void ssh2SendKexECDHReply(byte[] key, byte[] sign, int value)
	{
		byte[] Tmp1;
		int P;
		int Sz;
		Tmp1 = new byte[0];
		P = 0;
		Sz = 0;
		P = 5;
		FOutBuffer[P] = (byte)(value & 0xff);
		P++;
		Tmp1 = SBSSHUtils.writeString(key, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// Same layout as the DH reply, except the middle field is FECDHParams.Q written as a
		// string instead of an integer.
		Tmp1 = SBSSHUtils.writeString(FECDHParams.Q, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		Tmp1 = SBSSHUtils.writeString(sign, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		Sz = P + (Tmp1 == null ? 0 : Tmp1.length) - 6;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		ssh2SendOnTransportLayer(Sz + 1);
	}

	protected final void ssh2SendKexC25519Reply(byte[] key, byte[] sign, int value)
	{
		byte[] Tmp1;
		int P;
		int Sz;
		Tmp1 = new byte[0];
		P = 0;
		Sz = 0;
		P = 5;
		FOutBuffer[P] = (byte)(value & 0xff);
		P++;
		Tmp1 = SBSSHUtils.writeString(key, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		// The middle field is FC25519Params.PublicKey, written as a string.
		Tmp1 = SBSSHUtils.writeString(FC25519Params.PublicKey, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		P += Tmp1 == null ? 0 : Tmp1.length;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		Tmp1 = SBSSHUtils.writeString(sign, false);
		SBUtils.sbMove(Tmp1, 0, FOutBuffer, P, Tmp1 == null ? 0 : Tmp1.length);
		Sz = P + (Tmp1 == null ? 0 : Tmp1.length) - 6;
		{byte[][] b = new byte[1][]; b[0] = Tmp1; SBUtils.releaseArray(b); Tmp1 = b[0];}
		ssh2SendOnTransportLayer(Sz + 1);
	}

	protected final void ssh2SendKexRSADone(byte[] Sig)
	{
		byte[] Tmp;
		Tmp = new byte[0];
		FOutBuffer[5] = 32;
		// The length prefix is written by hand here, so the signature bytes follow at index 10.
		Tmp = SBUtils.getBytes32(Sig == null ? 0 : Sig.length);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, 4);
		SBUtils.sbMove(Sig, 0, FOutBuffer, 10, Sig == null ? 0 : Sig.length);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		// 5 = one type byte + a 4-byte length. For example, a 256-byte Sig gives 261.
		ssh2SendOnTransportLayer(5 + (Sig == null ? 0 : Sig.length));
	}

	protected final void ssh2SendKexRSAPubKey(byte[] Key, byte[] KexKey)
	{
		byte[] Tmp;
		int Index;
		Tmp = new byte[0];
		Index = 0;
		FOutBuffer[5] = 30;
		Tmp = SBUtils.getBytes32(Key == null ? 0 : Key.length);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, 4);
		SBUtils.sbMove(Key, 0, FOutBuffer, 10, Key == null ? 0 : Key.length);
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		// Index moves past the first length-prefixed key so the second length and KexKey follow it
		// directly.
		Index = 10 + (Key == null ? 0 : Key.length);
		Tmp = SBUtils.getBytes32(KexKey == null ? 0 : KexKey.length);
		SBUtils.sbMove(Tmp, 0, FOutBuffer, Index, 4);
		Index += 4;
		{byte[][] b = new byte[1][]; b[0] = Tmp; SBUtils.releaseArray(b); Tmp = b[0];}
		SBUtils.sbMove(KexKey, 0, FOutBuffer, Index, KexKey == null ? 0 : KexKey.length);
		// 9 = one type byte + two 4-byte lengths. For example, keys of 279 and 151 bytes give 439.
		ssh2SendOnTransportLayer(9 + (Key == null ? 0 : Key.length) + (KexKey == null ? 0 : KexKey.length));
	}

	protected final void ssh2SetEncryptionKeys(byte[] Key, byte[] IV)
	{
		byte[] AKey;
		byte[] AKey1;
		int KeyLen;
		AKey = new byte[0];
		AKey1 = new byte[0];
		KeyLen = 0;
		// Any previous outgoing key material is freed before a new object is created, so each call
		// fully replaces the old keys.
		if (FOutputKeyMaterial != null)
		{
			Object[] os = new Object[1];
			os[0] = FOutputKeyMaterial;
			SBUtils.freeAndNil(os);
			FOutputKeyMaterial = (TElSymmetricKeyMaterial) os[0];
		}
		FOutputKeyMaterial = new TElSymmetricKeyMaterial(null);
		switch (FEncryptionAlgorithmSC)
		{
			case 35 :
			case 36 :
			{
				// the key is split into two halves, one for each key material
				if (FOutputKeyMaterial1 != null)
				{
					Object[] os = new Object[1];
					os[0] = FOutputKeyMaterial1;
					SBUtils.freeAndNil(os);
					FOutputKeyMaterial1 = (TElSymmetricKeyMaterial) os[0];
				}
				FOutputKeyMaterial1 = new TElSymmetricKeyMaterial(null);
				// Integer halving: a 64-byte Key gives two 32-byte keys, and a 65-byte Key also
				// gives 32 and 32, leaving the last byte unused. An empty or null Key gives two
				// empty keys and skips the copy.
				KeyLen = (Key == null ? 0 : Key.length) / 2;
				{byte[][] b = new byte[1][]; b[0] = AKey1; SBUtils.setLength(b, KeyLen); AKey1 = b[0];}
				{byte[][] b = new byte[1][]; b[0] = AKey; SBUtils.setLength(b, KeyLen); AKey = b[0];}
				if (KeyLen > 0)
				{
					SBUtils.sbMove(Key, 0, AKey, 0, KeyLen);
					SBUtils.sbMove(Key, KeyLen, AKey1, 0, KeyLen);
				}
				// The first half keys FOutputKeyMaterial and the second half keys
				// FOutputKeyMaterial1.
				FOutputKeyMaterial1.setKey(AKey1);
				FOutputKeyMaterial.setKey(AKey);
			}
			break;
			default: 
			{
				FOutputKeyMaterial.setKey(Key);
			}
			break;
		}
		switch (FEncryptionAlgorithmSC)
		{
			case 31 :
			case 34 :
			case 32 :
			case 35 :
			case 36 :
			case 33 :
			{
				// these algorithms keep the IV and a counter here instead of in the key material
				FServerIV = SBUtils.cloneArray(IV);
				FServerCounterLow = 0;
				FServerCounterHigh = 0;
				FServerCounterSet = false;
			}
			break;
			default: 
			{
				FOutputKeyMaterial.setIV(IV);
			}
			break;
		}
		if (FOutputCrypto != null)
		{
			Object[] os = new Object[1];
			os[0] = FOutputCrypto;
			SBUtils.freeAndNil(os);
			FOutputCrypto = (TElSymmetricCrypto) os[0];
		}
		// The cipher is picked by FSSH2Params.EncryptionAlgorithmSC, while the switches above use
		// FEncryptionAlgorithmSC. Both are expected to name the same algorithm for the key split
		// and IV handling to match.
		FOutputCrypto = ssh2GetSymmetricCrypto(FSSH2Params.EncryptionAlgorithmSC);
		if (FOutputCrypto != null)
		{
			// Key material must be attached before initializeEncryption. If no crypto object is
			// returned, FOutputCrypto stays null and nothing is initialized.
			FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
			FOutputCrypto.initializeEncryption();
		}
		switch (FEncryptionAlgorithmSC)
		{
			case 35 :
			case 36 :
			{
				if (FOutputCrypto1 != null)
				{
					Object[] os = new Object[1];
					os[0] = FOutputCrypto1;
					SBUtils.freeAndNil(os);
					FOutputCrypto1 = (TElSymmetricCrypto) os[0];
				}
				// The second crypto object is keyed with the second half of Key from above. It
				// gets no IV from this method.
				FOutputCrypto1 = ssh2GetChaCha20SymmetricCrypto();
				if (FOutputCrypto1 != null)
				{
					FOutputCrypto1.setKeyMaterial(FOutputKeyMaterial1);
					FOutputCrypto1.initializeEncryption();
				}
			}
			break;
		}
	}

/*
 * Rebuilds the server's inbound decryption state each time new client-to-server keys are
 * installed. It frees any earlier key material and cipher objects, fills fresh key material from
 * the given key and IV, and creates ciphers ready to decrypt. Algorithm codes 35 and 36 also use
 * the parallel FInputKeyMaterial1 and FInputCrypto1 fields. Codes 31 to 36 keep the IV in
 * FClientIV along with a counter.
 */

    /*
     * Installs the decryption keys, IVs and cipher objects for the
     * client-to-server direction of an SSH2 connection.
     */
    protected final void ssh2SetDecryptionKeys(byte[] Key, byte[] IV) {
        byte[] key = new byte[0];
        byte[] key1 = new byte[0];
        int keyLen = 0;
        // The old material is freed through a one-slot holder so freeAndNil can clear the
        // reference, which is then read back into the field.
        if (super.FInputKeyMaterial != null) {
            Object[] holder = new Object[1];
            holder[0] = super.FInputKeyMaterial;
            SBUtils.freeAndNil(holder);
            super.FInputKeyMaterial = (TElSymmetricKeyMaterial) holder[0];
        }
        super.FInputKeyMaterial = new TElSymmetricKeyMaterial(null);
        short algorithm = super.FEncryptionAlgorithmCS;
        if (algorithm != 35 && algorithm != 36) {
            super.FInputKeyMaterial.setKey(Key);
        } else {
            // Algorithms 35 and 36 take two keys: the key is split into two halves
            if (super.FInputKeyMaterial1 != null) {
                Object[] holder = new Object[1];
                holder[0] = super.FInputKeyMaterial1;
                SBUtils.freeAndNil(holder);
                super.FInputKeyMaterial1 = (TElSymmetricKeyMaterial) holder[0];
            }
            super.FInputKeyMaterial1 = new TElSymmetricKeyMaterial(null);
            // Integer halving: a 64-byte key gives keyLen 32, so bytes 0 to 31 go to key and 32 to
            // 63 to key1. A 65-byte key drops its last byte, and a null key yields two empty keys.
            keyLen = (Key != null ? Key.length : 0) / 2;
            byte[][] keyBox = new byte[1][];
            system.fpc_initialize_array_dynarr(keyBox, 0);
            byte[][] keyBox1 = keyBox;
            keyBox1[0] = key;
            SBUtils.setLength(keyBox1, keyLen);
            key = keyBox1[0];
            byte[][] keyBox2 = new byte[1][];
            system.fpc_initialize_array_dynarr(keyBox2, 0);
            byte[][] keyBox3 = keyBox2;
            keyBox3[0] = key1;
            SBUtils.setLength(keyBox3, keyLen);
            key1 = keyBox3[0];
            // Skips copying when keyLen is zero, leaving both halves empty.
            if (keyLen > 0) {
                SBUtils.sbMove(Key, 0, key, 0, keyLen);
                SBUtils.sbMove(Key, keyLen, key1, 0, keyLen);
            }
            super.FInputKeyMaterial1.setKey(key1);
            super.FInputKeyMaterial.setKey(key);
        }
        short algorithm1 = super.FEncryptionAlgorithmCS;
        if (algorithm1 != 31 && algorithm1 != 32 && algorithm1 != 33 && algorithm1 != 34 && algorithm1 != 35 && algorithm1 != 36) {
            super.FInputKeyMaterial.setIV(IV);
        } else {
            // These algorithms keep the IV themselves and reset the packet counter
            FClientIV = SBUtils.cloneArray(IV);
            FClientCounterLow = 0;
            FClientCounterHigh = 0;
            FClientCounterSet = false;
        }
        if (super.FInputCrypto != null) {
            Object[] holder = new Object[1];
            holder[0] = super.FInputCrypto;
            SBUtils.freeAndNil(holder);
            super.FInputCrypto = (TElSymmetricCrypto) holder[0];
        }
        // Created after the key material is ready, since it is attached and initialized next. If
        // null comes back, FInputCrypto stays null and nothing is initialized.
        super.FInputCrypto = this.ssh2GetSymmetricCrypto(super.FSSH2Params.EncryptionAlgorithmCS);
        if (super.FInputCrypto != null) {
            super.FInputCrypto.setKeyMaterial(super.FInputKeyMaterial);
            super.FInputCrypto.initializeDecryption();
        }
        short algorithm2 = super.FEncryptionAlgorithmCS;
        // The second cipher uses the second half of the key, which only codes 35 and 36 fill.
        if (algorithm2 == 35 || algorithm2 == 36) {
            if (super.FInputCrypto1 != null) {
                Object[] holder = new Object[1];
                holder[0] = super.FInputCrypto1;
                SBUtils.freeAndNil(holder);
                super.FInputCrypto1 = (TElSymmetricCrypto) holder[0];
            }
            super.FInputCrypto1 = this.ssh2GetChaCha20SymmetricCrypto();
            if (super.FInputCrypto1 != null) {
                super.FInputCrypto1.setKeyMaterial(super.FInputKeyMaterial1);
                super.FInputCrypto1.initializeDecryption();
            }
        }
    }

/*
 * Checks the signature a client sends with an SSH user-authentication request against the public
 * key blob it offered, and returns whether it verifies. Registered auth handlers are asked first,
 * in index order. Only if none of them claims the request does the method parse the key blob
 * itself and verify with built-in DSS, RSA, X.509 RSA, X.509 DSS or ECDSA code. The request fields
 * are copied into a nested-variable holder so that the nested hash helpers can rebuild the signed
 * data. Parsed buffers and crypto objects are freed in finally blocks, and a failure becomes false
 * unless the default exception handler asks for it to be rethrown.
 */

  /**
   * Username, ServiceName, ClientUsername, ClientHostname and PublicKeyAuth are not read here
   * directly; they travel in the holder to the hash helpers. Returns true only when a handler or
   * the built-in check accepts the signature.
   */
  protected final boolean ssh2ValidateUserauthSignature(byte[] Username, byte[] ServiceName, byte[] AlgName, byte[] KeyBlob, byte[] Signature, byte[] ClientUsername, byte[] ClientHostname, boolean PublicKeyAuth)
{
	TSBBoolean Res = new TSBBoolean();
	// Shared state for the nested helpers: every calculateHash, calculateHash2 and raise call
	// receives this object rather than separate arguments.
	TSBSSHServerSsh2ValidateUserauthSignatureVars s = new TSBSSHServerSsh2ValidateUserauthSignatureVars();
	s.hiddenSrc = new byte[0];
	byte[] SP = new byte[0];
	byte[] SQ = new byte[0];
	byte[] SG = new byte[0];
	byte[] SY = new byte[0];
	byte[] SR = new byte[0];
	byte[] SS = new byte[0];
	byte[] SE = new byte[0];
	byte[] SN = new byte[0];
	byte[] H = new byte[0];
	byte[] Tmp = new byte[0];
	boolean result = false;
	int i = 0;
	TElSSHAuthHandler FAuthHandler = null;
	boolean Handled = false;
	TElPublicKeyCrypto Crypto = null;
	TElPublicKeyMaterial KeyMaterial = null;
	int Ptr = 0;
	int Len = 0;
	int HSz = 0;
	TElX509Certificate Cert = null;
	int CurveID = 0;
	int Sz = 0;
	int SigOffset = 0;
	// holders for by-reference arguments
	int[] IntRef = new int[1];
	// BufRef and IntRef are reused by every branch, so each call copies its result back out at
	// once before the holder is reused.
	byte[][] BufRef = new byte[1][];
	s.ClientUsername = ClientUsername;
	s.ClientHostname = ClientHostname;
	s.KeyBlob = KeyBlob;
	s.AlgName = AlgName;
	s.PublicKeyAuth = PublicKeyAuth;
	s.ServiceName = ServiceName;
	s.Username = Username;
	s.self = this;
	result = false;
	HSz = 0;
	Ptr = 0;
	// A null blob gives Len 0, so the first read works on an empty range.
	Len = (s.KeyBlob != null?s.KeyBlob.length:0);
	try {
	try {
		// The blob begins with the key algorithm name, and that name must equal the AlgName sent
		// in the request, or the key is rejected before any handler is asked.
		Tmp = SBSSHUtils.readBuffer(s.KeyBlob, Ptr, Len);
		if(!SBUtils.compareContent(Tmp, s.AlgName))
			raiseInvalidKeyException(s);
		// Moves Ptr past the 4-byte length prefix and the name bytes, so it points at the first
		// key-specific field.
		Ptr = Ptr +4 +(Tmp != null?Tmp.length:0);
		i = 0;
		Handled = false;
		// Handlers are fetched by index until one returns null or one reports that it handled the
		// request. For example, if handler 0 declines and handler 1 handles it, the loop stops
		// with i at 2.
		do {
			FAuthHandler = ((TElSSHClass)s.self).getAuthHandler(i);
			i++;
			if(FAuthHandler != null)
			{
				// The handler gets the algorithm name, the whole blob, the raw signature and the
				// signed-data hash. It writes its verdict into Res, which becomes the result only
				// for the handler that is used.
				Handled = FAuthHandler.serverValidateClientSignature(Tmp, s.KeyBlob, Signature, calculateHash(s, false), Res);
				result = TSBBoolean.assign(Res);
			}
		} while(!(FAuthHandler == null || Handled));
		// Built-in verification runs only when no handler claimed the request. A claimed request
		// that failed is turned into an invalid-signature error further down.
		if(!Handled)
		{
			if(SBUtils.compareContent(Tmp, SBSSHConstants.SSH_DSS_ID))
			{
				IntRef[0] = HSz;
				// A DSS key blob holds four mpints in order: P, Q, G, Y. HSz returns the size of
				// each length header, so Ptr advances by header plus value each time.
				SP = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SP != null?SP.length:0);
				IntRef[0] = HSz;
				SQ = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SQ != null?SQ.length:0);
				IntRef[0] = HSz;
				SG = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SG != null?SG.length:0);
				IntRef[0] = HSz;
				SY = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				// The signature blob must carry the same algorithm name as the key.
				Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
				if(!SBUtils.compareContent(Tmp, SBSSHConstants.SSH_DSS_ID))
					raiseInvalidSignatureException(s);
				Tmp = SBSSHUtils.readBuffer(Signature, 11, (Signature != null?Signature.length:0));
				// The DSS signature body must be exactly 40 bytes. It is split into two 20-byte
				// halves, R and S. Any other length is rejected.
				if((Tmp != null?Tmp.length:0) != 40)
					raiseInvalidSignatureException(s);
				BufRef[0] = SR;
				SBUtils.setLength(BufRef, 20);
				SR = BufRef[0];
				BufRef[0] = SS;
				SBUtils.setLength(BufRef, 20);
				SS = BufRef[0];
				SBUtils.sbMove(Tmp, 0, SR, 0, 20);
				SBUtils.sbMove(Tmp, 20, SS, 0, 20);
				H = calculateHash(s, false);
				Crypto = new TElDSAPublicKeyCrypto(5, null);
				KeyMaterial = new TElDSAKeyMaterial();
				try
				{
					((TElDSAKeyMaterial)KeyMaterial).setP(SP);
					((TElDSAKeyMaterial)KeyMaterial).setQ(SQ);
					((TElDSAKeyMaterial)KeyMaterial).setG(SG);
					((TElDSAKeyMaterial)KeyMaterial).setY(SY);
					Sz = 0;
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					// The first call, given a size of 0, is used to learn the size the encoded
					// signature needs. The buffer is then resized, and the second call writes the
					// encoding into it, which is trimmed to the length reported.
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					Crypto.setInputIsHash(true);
					Crypto.setKeyMaterial(KeyMaterial);
					// verifyDetached is given the precomputed hash, because InputIsHash is set,
					// and the encoded signature. Only an ordinal of 0 counts as success.
					if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
						result = false;
					else
						result = true;
				}				
				finally 
				{
					// Both objects are freed even when verification throws. freeAndNil writes the
					// cleared reference back through the array.
					Object[] TempObject = new Object[1];
					TempObject[0] = Crypto;
					SBUtils.freeAndNil(TempObject);
					Crypto = (TElPublicKeyCrypto)TempObject[0];
					TempObject[0] = KeyMaterial;
					SBUtils.freeAndNil(TempObject);
					KeyMaterial = (TElPublicKeyMaterial)TempObject[0];
				}
			}
			else if(SBUtils.compareContent(Tmp, SBSSHConstants.SSH_RSA_ID))
			{
				IntRef[0] = HSz;
				// An RSA key blob holds the exponent E, then the modulus N.
				SE = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SE != null?SE.length:0);
				IntRef[0] = HSz;
				SN = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
				if(!SBUtils.compareContent(Tmp, SBSSHConstants.SSH_RSA_ID))
					raiseInvalidSignatureException(s);
				Tmp = SBSSHUtils.readBuffer(Signature, 11, (Signature != null?Signature.length:0));
				// The signature may be at most one byte longer than the modulus bytes as read;
				// anything longer is rejected before verification. The RSA branches pass true to
				// calculateHash, while the DSS branches pass false.
				if((Tmp != null?Tmp.length:0) > (SN != null?SN.length:0) +1)
					raiseInvalidSignatureException(s);
				H = calculateHash(s, true);
				Crypto = new TElRSAPublicKeyCrypto(0, null);
				KeyMaterial = new TElRSAKeyMaterial();
				try
				{
					((TElRSAKeyMaterial)KeyMaterial).loadPublic(SN, 0, (SN != null?SN.length:0), SE, 0, (SE != null?SE.length:0));
					Crypto.setInputIsHash(true);
					Crypto.setKeyMaterial(KeyMaterial);
					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(false);
					if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
						result = false;
					else
						result = true;
				}				
				finally 
				{
					Object[] TempObject__ = new Object[1];
					TempObject__[0] = Crypto;
					SBUtils.freeAndNil(TempObject__);
					Crypto = (TElPublicKeyCrypto)TempObject__[0];
					TempObject__[0] = KeyMaterial;
					SBUtils.freeAndNil(TempObject__);
					KeyMaterial = (TElPublicKeyMaterial)TempObject__[0];
				}
			}
			else if(SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)))
			{
				// In the X.509 forms, the certificate itself follows the name in the blob and runs
				// to its end, and its own key material is used for verification.
				Cert = new TElX509Certificate(null);
				try
				{
					Cert.loadFromBuffer(s.KeyBlob, Ptr, Len -Ptr);
					// The certificate's public-key algorithm must be the one this branch expects,
					// or the signature is rejected.
					if(Cert.getPublicKeyAlgorithm() != 0)
						raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
					if(!SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)))
						raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 19, (Signature != null?Signature.length:0));
					byte[] PublicModulus = ((TElRSAKeyMaterial)Cert.getKeyMaterial()).getPublicModulus();
					// Here the signature may be no longer than the certificate's modulus, with no
					// extra byte allowed as in the plain RSA branch.
					if((Tmp != null?Tmp.length:0) > (PublicModulus != null?PublicModulus.length:0))
						raiseInvalidSignatureException(s);
					H = calculateHash(s, true);
					Crypto = new TElRSAPublicKeyCrypto(0, null);
					try
					{
						Crypto.setInputIsHash(true);
						((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(false);
						// The certificate owns this key material. For that reason only Crypto is
						// freed in the inner finally, and the certificate is freed in the outer
						// one, after verification is done.
						Crypto.setKeyMaterial(Cert.getKeyMaterial());
						if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
							result = false;
						else
							result = true;
					}					
					finally 
					{
						Object[] TempObject___ = new Object[1];
						TempObject___[0] = Crypto;
						SBUtils.freeAndNil(TempObject___);
						Crypto = (TElPublicKeyCrypto)TempObject___[0];
					}
				}				
				finally 
				{
					Object[] TempObject____ = new Object[1];
					TempObject____[0] = Cert;
					SBUtils.freeAndNil(TempObject____);
					Cert = (TElX509Certificate)TempObject____[0];
				}
			}
			else if(SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)))
			{
				Cert = new TElX509Certificate(null);
				try
				{
					// This branch follows the same blob layout as the X.509 RSA branch, but the
					// certificate must hold a DSA key and the signature is checked as a 40-byte R
					// and S pair, as in the plain DSS branch.
					Cert.loadFromBuffer(s.KeyBlob, Ptr, Len -Ptr);
					if(Cert.getPublicKeyAlgorithm() != 4)
						raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
					if(!SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)))
						raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 19, (Signature != null?Signature.length:0));
					if((Tmp != null?Tmp.length:0) != 40)
						raiseInvalidSignatureException(s);
					BufRef[0] = SR;
					SBUtils.setLength(BufRef, 20);
					SR = BufRef[0];
					BufRef[0] = SS;
					SBUtils.setLength(BufRef, 20);
					SS = BufRef[0];
					SBUtils.sbMove(Tmp, 0, SR, 0, 20);
					SBUtils.sbMove(Tmp, 20, SS, 0, 20);
					H = calculateHash(s, false);
					Crypto = new TElDSAPublicKeyCrypto(5, null);
					try
					{
						Sz = 0;
						BufRef[0] = Tmp;
						IntRef[0] = Sz;
						SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
						Tmp = BufRef[0];
						Sz = IntRef[0];
						BufRef[0] = Tmp;
						SBUtils.setLength(BufRef, Sz);
						Tmp = BufRef[0];
						BufRef[0] = Tmp;
						IntRef[0] = Sz;
						SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
						Tmp = BufRef[0];
						Sz = IntRef[0];
						BufRef[0] = Tmp;
						SBUtils.setLength(BufRef, Sz);
						Tmp = BufRef[0];
						Crypto.setInputIsHash(true);
						Crypto.setKeyMaterial(Cert.getKeyMaterial());
						if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
							result = false;
						else
							result = true;
					}					
					finally 
					{
						Object[] TempObject_____ = new Object[1];
						TempObject_____[0] = Crypto;
						SBUtils.freeAndNil(TempObject_____);
						Crypto = (TElPublicKeyCrypto)TempObject_____[0];
					}
				}				
				finally 
				{
					Object[] TempObject______ = new Object[1];
					TempObject______[0] = Cert;
					SBUtils.freeAndNil(TempObject______);
					Cert = (TElX509Certificate)TempObject______[0];
				}
			}
			else
			{
				byte[] EcdsaId = SBSSHConstants.SSH_ECDSA_ID;
				// A prefix match is used here rather than a full match, because each ECDSA
				// algorithm name carries its curve after a common prefix. A name that matches none
				// of the branches raises an unsupported-algorithm error, which the outer catch
				// also receives.
				if(!SBUtils.compareMem(Tmp, 0, EcdsaId, 0, (EcdsaId != null?EcdsaId.length:0)))
					throw new EElSSHError("Unsupported public key algorithm");
				IntRef[0] = HSz;
				SP = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				// The first field after the name is the curve identifier, read into SP. It is
				// matched by index against the identifier strings.
				CurveID = -1;
				i = 0;
				// i starts at -1, so the first increment tests entry 0. The loop tests entries 0
				// through 12 and stops at the first match. For example, a match on entry 2 gives
				// CurveID 2. With no match, CurveID stays -1 and the key is rejected.
				i--;
				do 
				{
					i++;
					if(SBUtils.compareContent(SP, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[i])))
					{
						CurveID = i;
						break;
					}
				} while(i < 12);
				if(CurveID == -1)
					raiseInvalidKeyException(s);
				// The second field, the encoded public point, goes into SQ.
				Ptr = Ptr +HSz +(SP != null?SP.length:0);
				IntRef[0] = HSz;
				SQ = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
				EcdsaId = SBSSHConstants.SSH_ECDSA_ID;
				if(!SBUtils.compareMem(Tmp, 0, EcdsaId, 0, (EcdsaId != null?EcdsaId.length:0)))
					raiseInvalidSignatureException(s);
				// The signature body starts at one of two fixed offsets, chosen by whether the
				// signature begins with the given prefix.
				SigOffset = (SBUtils.arrayStartsWith(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), Signature)?25:23);
				Tmp = SBSSHUtils.readBuffer(Signature, SigOffset, (Signature != null?Signature.length:0));
				SR = SBSSHUtils.readBuffer(Tmp, 0, (Tmp != null?Tmp.length:0));
				// The body holds two length-prefixed values, R then S. S starts just after R's
				// 4-byte prefix and R's bytes.
				SS = SBSSHUtils.readBuffer(Tmp, (SR != null?SR.length:0) +4, (Tmp != null?Tmp.length:0));
				// signature type and hash algorithm depend on the curve
				if(CurveID == 1 || CurveID == 8)
				{
					// The curve index chooses both the crypto mode and the hash used over the
					// signed data. Indices outside both listed groups share the last case.
					Crypto = new TElECDSAPublicKeyCrypto(19, null);
					H = calculateHash2(s, 28933);
				}
				else if(CurveID == 2 || (CurveID >= 9 && CurveID <= 11))
				{
					Crypto = new TElECDSAPublicKeyCrypto(20, null);
					H = calculateHash2(s, 28934);
				}
				else
				{
					Crypto = new TElECDSAPublicKeyCrypto(18, null);
					H = calculateHash2(s, 28932);
				}
				KeyMaterial = new TElECKeyMaterial();
				try
				{
					// If the curve cannot be set, that error is reported as an invalid signature
					// instead of passing through as it is.
					try
					{
						((TElECKeyMaterial)KeyMaterial).setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[CurveID]);
					}
					catch(Throwable e_)
					{
						raiseInvalidSignatureException(s);
					}
					((TElECKeyMaterial)KeyMaterial).setQ(SQ);
					// As in the DSA branches, R and S are encoded with one call to learn the size
					// and a second call to fill the buffer.
					Sz = 0;
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					Crypto.setInputIsHash(true);
					Crypto.setKeyMaterial(KeyMaterial);
					if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
						result = false;
					else
						result = true;
				}					
				finally 
				{
					Object[] TempObject_______ = new Object[1];
					TempObject_______[0] = Crypto;
					SBUtils.freeAndNil(TempObject_______);
					Crypto = (TElPublicKeyCrypto)TempObject_______[0];
					TempObject_______[0] = KeyMaterial;
					SBUtils.freeAndNil(TempObject_______);
					KeyMaterial = (TElPublicKeyMaterial)TempObject_______[0];
				}
			}
		}
		else if(!result)
			raiseInvalidSignatureException(s);
	}	
	finally 
	{
		// Every working buffer is released, whichever branch ran or threw, including s.Src in the
		// shared holder.
		byte[][] TempArray = new byte[1][];
		TempArray[0] = Tmp;
		SBUtils.releaseArray(TempArray);
		Tmp = TempArray[0];
		TempArray[0] = s.Src;
		SBUtils.releaseArray(TempArray);
		s.Src = TempArray[0];
		TempArray[0] = SP;
		SBUtils.releaseArray(TempArray);
		SP = TempArray[0];
		TempArray[0] = SQ;
		SBUtils.releaseArray(TempArray);
		SQ = TempArray[0];
		TempArray[0] = SG;
		SBUtils.releaseArray(TempArray);
		SG = TempArray[0];
		TempArray[0] = SY;
		SBUtils.releaseArray(TempArray);
		SY = TempArray[0];
		TempArray[0] = SR;
		SBUtils.releaseArray(TempArray);
		SR = TempArray[0];
		TempArray[0] = SS;
		SBUtils.releaseArray(TempArray);
		SS = TempArray[0];
		TempArray[0] = SE;
		SBUtils.releaseArray(TempArray);
		SE = TempArray[0];
		TempArray[0] = SN;
		SBUtils.releaseArray(TempArray);
		SN = TempArray[0];
		TempArray[0] = H;
		SBUtils.releaseArray(TempArray);
		H = TempArray[0];
	}
	}
	catch(Exception e)
	{
		// Both raised validation errors and parsing errors land here. Rethrow happens only when
		// the default handler returns true; otherwise the failure just becomes a false result.
		if(SBUtils.defaultExceptionHandler(e))
			throw e;
		result = false;
	}
	return result;
}

/*
 * Rebuilds and hashes the data an SSH-2 client signs in a publickey or hostbased userauth request,
 * and switches newly negotiated keys into use on the server side. The nested signature helpers
 * read every input from a shared frame object: username, service, algorithm name, key blob, client
 * host and user, and the PublicKeyAuth flag. They leave the assembled signed bytes in frame.Src
 * and also return their digest. ssh2ActualizeKeys moves keys from FPendingKeys into FSSH2Params
 * and the cipher setters, restarts zlib when compression is in force, and refreshes the block size
 * for each direction.
 */

	/**
	 * Raised when the algorithm named in the request does not match the supplied key; the frame
	 * argument is not read.
	 */
	public static final void raiseInvalidKeyException(TSBSSHServerSsh2ValidateUserauthSignatureVars frame)
	{
		throw new EElSSHError("Algorithm does not match key");
	}
	
	/**
	 * Raised when signature verification fails; the frame argument is not read.
	 */
	public static final void raiseInvalidSignatureException(TSBSSHServerSsh2ValidateUserauthSignatureVars frame)
	{
		throw new EElSSHError("Invalid signature");
	}
	
	// Hashes (SHA-1) the data the client signed in its userauth request, optionally prefixed for OAEP.
	public static final byte[] calculateHash(TSBSSHServerSsh2ValidateUserauthSignatureVars frame, boolean AddOAEPPrefix)
	{
		byte[] result = new byte[0];
		
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[] Tmp6 = new byte[0];
		TElHashFunction HashFunc = null;
		
		byte[] sessionID = frame.self.FSSH2Params.SessionID;
		// Src starts as the 32-bit length of the session ID, and the ID itself is appended later,
		// so together they form an SSH string. A 20-byte ID gives a prefix encoding 20, and a null
		// ID gives a prefix of 0.
		frame.Src = SBUtils.getBytes32(sessionID != null ? sessionID.length : 0);
		Tmp1 = SBSSHUtils.writeString(frame.Username, false);
		Tmp2 = SBSSHUtils.writeString(frame.ServiceName, false);
	
		// 50 = SSH_MSG_USERAUTH_REQUEST
		Tmp = SBUtils.sbConcatArrays((byte) 50, Tmp1, Tmp2);
	
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
	
		// The hostbased layout follows the common header with the method name, algorithm, key
		// blob, client hostname and client username, each written as an SSH string, with no
		// boolean flag.
		if (!(frame.PublicKeyAuth))
		{
			// Tmp1 takes over the header so that it becomes the first part and is released
			// together with the other parts.
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			Tmp3 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp4 = SBSSHUtils.writeString(frame.KeyBlob, false);
			Tmp5 = SBSSHUtils.writeString(frame.ClientHostname, false);
			Tmp6 = SBSSHUtils.writeString(frame.ClientUsername, false);
	
			{
				byte[][] parts = new byte[6][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				parts[5] = Tmp6;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp6 };
				SBUtils.releaseArray(ref);
				Tmp6 = ref[0];
			}
		}
		else
		{
			// The publickey layout follows the header with the method name, a TRUE boolean marking
			// that a signature is present, the algorithm name and the key blob.
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY), false);
			Tmp3 = SBSSHUtils.writeBoolean(true);
			Tmp4 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp5 = SBSSHUtils.writeString(frame.KeyBlob, false);
	
			{
				byte[][] parts = new byte[5][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
		}
	
		Tmp1 = frame.Src;
		Tmp2 = frame.self.FSSH2Params.SessionID;
		// The signed data is the length-prefixed session ID followed by the request body. It
		// replaces frame.Src, so the caller can see exactly which bytes were hashed.
		frame.Src = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp);
	
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp };
			SBUtils.releaseArray(ref);
			Tmp = ref[0];
		}
	
		// 28929 = SHA-1
		HashFunc = new TElHashFunction(28929, null, frame.self.FCryptoProviderManager, null);
		// The finally block frees the hash object even when update or finish throws.
		try
		{
			HashFunc.update(frame.Src, 0, frame.Src != null ? frame.Src.length : 0);
			result = HashFunc.finish();
		}
		finally
		{
			Object[] r0 = new Object[] { HashFunc };
			SBUtils.freeAndNil(r0);
			HashFunc = (TElHashFunction) r0[0];
		}
	
		// With AddOAEPPrefix, SSH_CONST_BUF_OAEP_PREFIX is placed in front of the digest, so the
		// 20-byte SHA-1 result ends up after that prefix.
		if (AddOAEPPrefix)
		{
			Tmp1 = result;
	
			result = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_OAEP_PREFIX), 
									   Tmp1);
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
		}
	
		return result;
	}

	// Same as calculateHash, but with the given hash algorithm and without OAEP prefix.
	public static final byte[] calculateHash2(TSBSSHServerSsh2ValidateUserauthSignatureVars frame, int HashAlg)
	{
		byte[] result = new byte[0];
		
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[] Tmp6 = new byte[0];
		TElHashFunction HashFunc = null;
	
		byte[] sessionID = frame.self.FSSH2Params.SessionID;
		// The same length prefix as in calculateHash; the two methods build byte-identical signed
		// data and differ only in the digest step.
		frame.Src = SBUtils.getBytes32(sessionID != null ? sessionID.length : 0);
		Tmp1 = SBSSHUtils.writeString(frame.Username, false);
		Tmp2 = SBSSHUtils.writeString(frame.ServiceName, false);
	
		// 50 = SSH_MSG_USERAUTH_REQUEST
		Tmp = SBUtils.sbConcatArrays((byte) 50, Tmp1, Tmp2);
	
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
	
		if (!(frame.PublicKeyAuth))
		{
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			Tmp3 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp4 = SBSSHUtils.writeString(frame.KeyBlob, false);
			Tmp5 = SBSSHUtils.writeString(frame.ClientHostname, false);
			Tmp6 = SBSSHUtils.writeString(frame.ClientUsername, false);
	
			{
				byte[][] parts = new byte[6][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				parts[5] = Tmp6;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp6 };
				SBUtils.releaseArray(ref);
				Tmp6 = ref[0];
			}
		}
		else
		{
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY), false);
			Tmp3 = SBSSHUtils.writeBoolean(true);
			Tmp4 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp5 = SBSSHUtils.writeString(frame.KeyBlob, false);
	
			{
				byte[][] parts = new byte[5][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
		}
	
		Tmp1 = frame.Src;
		Tmp2 = frame.self.FSSH2Params.SessionID;
		frame.Src = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp);
	
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp };
			SBUtils.releaseArray(ref);
			Tmp = ref[0];
		}
	
		// HashAlg goes straight to TElHashFunction, so the caller picks the digest that matches
		// the signature algorithm. The bare digest is returned with no prefix.
		HashFunc = new TElHashFunction(HashAlg, null, frame.self.FCryptoProviderManager, null);
		try
		{
			HashFunc.update(frame.Src, 0, frame.Src != null ? frame.Src.length : 0);
			result = HashFunc.finish();
		}
		finally
		{
			Object[] r0 = new Object[] { HashFunc };
			SBUtils.freeAndNil(r0);
			HashFunc = (TElHashFunction) r0[0];
		}
	
		return result;
	}

	/**
	 * Precondition: FPendingKeys must already hold the negotiated keys. Each MAC key buffer is
	 * first resized to the pending key's length (0 when that key is null) and then overwritten, so
	 * a stale key that was longer leaves no tail bytes behind.
	 */
	protected final void ssh2ActualizeKeys()
	{
		{
			byte[][] ref0 = new byte[][] { this.FSSH2Params.MacKeyCS };
			SBUtils.setLength(ref0, ((TElSSHPendingKeys)(FPendingKeys)).IKCS != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKCS.length : 0);
			this.FSSH2Params.MacKeyCS = ref0[0];
		}
	
		SBUtils.sbMove(((TElSSHPendingKeys)(FPendingKeys)).IKCS, 0, this.FSSH2Params.MacKeyCS, 0, ((TElSSHPendingKeys)(FPendingKeys)).IKCS != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKCS.length : 0);
	
		{
			byte[][] ref0 = new byte[][] { this.FSSH2Params.MacKeySC };
			SBUtils.setLength(ref0, ((TElSSHPendingKeys)(FPendingKeys)).IKSC != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKSC.length : 0);
			this.FSSH2Params.MacKeySC = ref0[0];
		}
	
		SBUtils.sbMove(((TElSSHPendingKeys)(FPendingKeys)).IKSC, 0, this.FSSH2Params.MacKeySC, 0, ((TElSSHPendingKeys)(FPendingKeys)).IKSC != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKSC.length : 0);
	
		// The server sends with the server-to-client keys and IV and receives with the
		// client-to-server ones; swapping them would make both directions unreadable.
		ssh2SetEncryptionKeys(((TElSSHPendingKeys)(FPendingKeys)).EKSC, ((TElSSHPendingKeys)(FPendingKeys)).IVSC);
	
		ssh2SetDecryptionKeys(((TElSSHPendingKeys)(FPendingKeys)).EKCS, ((TElSSHPendingKeys)(FPendingKeys)).IVCS);
	
		// 1 = zlib, 2 = delayed zlib (enabled only after authentication)
		if ((this.FSSH2Params.CompAlgorithmCS == 1) || (this.FSSH2Params.CompAlgorithmSC == 1) || (this.FSSH2AuthenticationPassed && ((this.FSSH2Params.CompAlgorithmCS == 2) || (this.FSSH2Params.CompAlgorithmSC == 2))))
		{
			// Contexts that already exist are finalized before being reinitialized, so both
			// directions always restart with fresh zlib state. Both are reset even if only one
			// direction negotiated compression. For example, CS=2 and SC=0 before authentication
			// skip this block, while the same call after FSSH2AuthenticationPassed is set enters
			// it.
			if (this.FZlibInitialized)
			{
				finalizeZlib();
			}
	
			SBZlib.initializeCompression(this.FSSH2CompressionCtx, this.FCompressionLevel);
	
			SBZlib.initializeDecompression(this.FSSH2DecompressionCtx);
	
			this.FZlibInitialized = true;
		}
	
		// Block sizes are looked up by algorithm index, so each EncryptionAlgorithm value must be
		// a valid index into SSH2CipherBlockSizes, or an index exception is thrown after the keys
		// have already been installed.
		this.FSSH2Params.EncCSBlockSize = SBSSHConstants.SSH2CipherBlockSizes[this.FSSH2Params.EncryptionAlgorithmCS];
	
		this.FSSH2Params.EncSCBlockSize = SBSSHConstants.SSH2CipherBlockSizes[this.FSSH2Params.EncryptionAlgorithmSC];
	}

/*
 * Implements the server side of the SSH2 transport and user-authentication messages. Every sender
 * writes its payload into FOutBuffer from index 5: the message type goes at index 5 and the body
 * starts at index 6. It then calls ssh2SendOnTransportLayer with the payload length only. Key
 * exchange runs in order: ssh2SendKexInit advertises the algorithm lists and saves its payload for
 * the exchange hash. ssh2InitiateKeyExchange sends the RSA keys, and ssh2SendNewKeys closes the
 * round and clears the KexInit flags. The authentication replies share cached credential fields,
 * which a final failure clears and a success follows with service and compression setup.
 */

/**
 * SSH2 Server class
 */
    
    /**
     * Multiplier used by ssh2KexDHPower to scale the modulus and the intermediate result.
     */
    final static int kexDHPowerFactor = 4369;
    
    /**
     * Builds the payload as type byte 20, a 16-byte random cookie at indices 6..21, ten name-list
     * strings from index 22, then five zero bytes. With name-lists totalling 200 bytes, To ends at
     * 222 and the payload is 1+16+200+5 = 222 bytes.
     */
    protected final void ssh2SendKexInit()
    {
    	// Build KexInit.
        int cookieLen;
        byte[] Tmp1 = SBUtils.emptyArray();
        int I, To;
        
        FOutBuffer[5] = 20; // SSH_MSG_KEXINIT
        int offset = 5;
        for (I = 0; I <= 15; ++I)
        {
        	// The same random byte goes into FServerCookie and into the outgoing buffer, so the
        	// saved cookie matches what the peer receives.
        	FServerCookie[I] = (byte)(SBRandom.sbRndGenerate(255) & 0xFF);
            FOutBuffer[offset + I + 1] = (byte)(FServerCookie[I] & 0xFF);
        }
        try {
            Tmp1 = writeKexAlgorithms();
            To = offset + 17;
            // Each write* helper returns an already length-prefixed string, so the blocks are
            // copied back to back and To advances by each block's length.
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeServerHostKeyAlgorithms();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeEncAlgorithmsCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeEncAlgorithmsSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeMACAlgorithmsCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeMACAlgorithmsSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeCompAlgorithmsCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeCompAlgorithmsSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeLanguagesCS();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            Tmp1 = writeLanguagesSC();
            SBUtils.sbMove(Tmp1, 0, FOutBuffer, To, (Tmp1 != null ? Tmp1 .length : 0));
            To += (Tmp1 != null ? Tmp1 .length : 0);
            // The first zero byte is the first_kex_packet_follows flag and the next four are the
            // reserved uint32.
            FOutBuffer[To] = 0;
            FOutBuffer[To + 1] = 0;
            FOutBuffer[To + 2] = 0;
            FOutBuffer[To + 3] = 0;
            FOutBuffer[To + 4] = 0;
            // Now all the fields are set. Keep a copy of the payload for the exchange hash.
            cookieLen = To - 5;
            byte[][] ToSave = { FHandshakeParams.ServerKexInit };
            // cookieLen + 5 equals To, which is exactly the payload length from index 5 through
            // the last reserved byte.
            SBUtils.setLength(ToSave, cookieLen + 5);
            FHandshakeParams.ServerKexInit = ToSave[0];
            SBUtils.sbMove(FOutBuffer, 5, FHandshakeParams.ServerKexInit, 0, cookieLen + 5);
            // write to the lower layer
            ssh2SendOnTransportLayer(cookieLen + 5);
            FAfterSendKexInit = true;
            // Set the flag that KexInit was sent.
            FKexInitSent = true;
            // Set the flag that ssh protocol negotiation is in progress.
            FNegotiationInProgress = true;
        } finally {
            byte[][] tmp1Ref = { Tmp1 };
            SBUtils.releaseArray(tmp1Ref);
            Tmp1 = tmp1Ref[0];
        }
    }
    
    /**
     * Only acts for key-exchange algorithms 4 and 5. For other algorithms it returns without
     * sending anything. It sends the host key blob and a temporary RSA key, or reports error 103
     * and closes the connection when no suitable key exists.
     */
    protected final void ssh2InitiateKeyExchange()
    {
    	// Send RSA public key.
        byte[] PubKeyStr = new byte[0];
        byte[] KexKeyStr = new byte[0];
        byte[] Tmp1 = new byte[0];
        int KeyIndex = 0;
        TElSSHKey Key = null;
        int NeededLen = 0;
        int I;
        
        if (FSSH2Params.KexAlgorithm == 4 || FSSH2Params.KexAlgorithm == 5)
        {
            if ((getKeyStorage() == null) || (getKexKeyStorage() == null))
            {
                doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
                closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
                return;
            }
            try {
                KeyIndex = findKeyByAlgorithm(getPublicKeyAlgorithm());
                Key = getKeyStorage().getKey(KeyIndex);
            } catch (Exception tempObject) {
                if (!SBUtils.defaultExceptionHandler(tempObject)) {
                    doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
                    closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
                    return;
                } else
                    throw tempObject;
            }
            try {
                FAuthKeyIndex = KeyIndex;
                PubKeyStr = getKeyBlob(Key);
                // Algorithm 4 accepts temporary keys of 1024 bits or more, and algorithm 5 needs
                // 2048. A 1536-bit key therefore qualifies only for algorithm 4.
                if (FSSH2Params.KexAlgorithm != 4)
                {
                    NeededLen = 2048;
                }
                else
                {
                    NeededLen = 1024;
                }
                KeyIndex = -1;
                // Pick the first kex key of algorithm 0 that is long enough.
                for (I = 0; I <= getKexKeyStorage().getCount() - 1; I++)
                {
                    if ((getKexKeyStorage().getKey(I).getAlgorithm() == 0) && (getKexKeyStorage().getKey(I).getBits() >= NeededLen))
                    {
                        KeyIndex = I;
                        break;
                    }
                }
                if (KeyIndex != -1)
                {
                    // Send Kex public key.
                    FKexKeyIndex = KeyIndex;
                    Key = getKexKeyStorage().getKey(KeyIndex);
                    KexKeyStr = getKeyBlob(Key);
                    // Writing key data to the pub host key.
                    Tmp1 = SBUtils.getBytes32(PubKeyStr != null ? PubKeyStr .length : 0);
                    // Saves the host key blob as a uint32 length followed by the blob, the form
                    // later fed into the exchange hash.
                    FHandshakeParams.PubHostKey = SBUtils.sbConcatArrays(Tmp1, PubKeyStr);
                    byte[][] tmp1Ref = { Tmp1 };
                    SBUtils.releaseArray(tmp1Ref);
                    Tmp1 = tmp1Ref[0];

                    ssh2SendKexRSAPubKey(PubKeyStr, KexKeyStr);
                }
                else
                {
                	// Kex keys not found.
                    doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
                    closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
                    return;
                }
            } finally {
                byte[][] pubKeyRef = { PubKeyStr };
                SBUtils.releaseArray(pubKeyRef);
                PubKeyStr = pubKeyRef[0];
                byte[][] kexKeyRef = { KexKeyStr };
                SBUtils.releaseArray(kexKeyRef);
                KexKeyStr = kexKeyRef[0];
            }
        }
    }
    
    /**
     * Sends message type 21 with no body. Clearing both KEXINIT flags lets a later re-key send a
     * fresh KEXINIT.
     */
    protected final void ssh2SendNewKeys()
    {
    	// Send MSG_NEWKEYS.
        FOutBuffer[5] = 21;
        ssh2SendOnTransportLayer(1);
        FKexInitSent = false;
        FAfterSendKexInit = false;
    }

    /**
     * Sends type 51 carrying the methods that may continue and the partial-success flag.
     */
    protected final void ssh2SendUserauthFailure(byte[] authtocont, boolean partial)
    {
    	// Send MSG_USERAUTH_FAILURE.
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        int ToSend = 0;

        FOutBuffer[5] = 51;
        Tmp1 = SBSSHUtils.writeString(authtocont, false);
        Tmp2 = SBSSHUtils.writeBoolean(partial);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        byte[][] tmp2Ref = { Tmp2 };
        SBUtils.releaseArray(tmp2Ref);
        Tmp2 = tmp2Ref[0];
        ToSend = Tmp != null ? Tmp .length : 0;
        SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp .length : 0);
        byte[][] tmpRef = { Tmp };
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        // On a full failure the cached user, password, public-key and host-based data are wiped,
        // and the last method is reset to -1. A partial success keeps them for the next method.
        if (!partial)
        {
            // Clearing cached data.
            String[] userNameRef = { FUserName };
            SBUtils.setLength(userNameRef, 0);
            FUserName = userNameRef[0];
            String[] passwordRef = { FPassword };
            SBUtils.setLength(passwordRef, 0);
            FPassword = passwordRef[0];
            byte[][] algNameRef = { FSSH2UserauthAlgName };
            SBUtils.setLength(algNameRef, 0);
            FSSH2UserauthAlgName = algNameRef[0];
            byte[][] keyBlobRef = { FSSH2UserauthKeyBlob };
            SBUtils.setLength(keyBlobRef, 0);
            FSSH2UserauthKeyBlob = keyBlobRef[0];
            String[] clientUserNameRef = { FClientUserName };
            SBUtils.setLength(clientUserNameRef, 0);
            FClientUserName = clientUserNameRef[0];
            String[] clientHostNameRef = { FClientHostName };
            SBUtils.setLength(clientHostNameRef, 0);
            FClientHostName = clientHostNameRef[0];
            FSSH2LastUserauthMethod = -1;             
        }
        ssh2SendOnTransportLayer(ToSend + 1);
    }
    
	/**
	 * Order matters: the optional banner goes out first, then type 52. Only after the success
	 * message is sent are the compression contexts reset when either direction uses compression
	 * algorithm 2. The success message itself therefore leaves before the contexts are
	 * re-initialized.
	 */
	protected final void ssh2SendUserauthSuccess()
    {
    	// Send MSG_USERAUTH_SUCCESS.
    	if (FOnAuthBanner.method.code != null && this.FBannerSendStage.fpcOrdinal() == 1)
    	{
    		ssh2SendUserauthBanner();
    	}
    		
    	FOutBuffer[5] = 52;
        FSSH2AuthenticationPassed = true;
        FActive = true;
        FActiveService = TSSHServerProtService.spsConn;
        ssh2SendOnTransportLayer(1);
        if ((FSSH2Params.CompAlgorithmCS == 2) || (FSSH2Params.CompAlgorithmSC == 2))
        {
            // Finalizing before re-initializing avoids starting new zlib state on top of live
            // contexts.
            if (FZlibInitialized)
                finalizeZlib();
            SBZlib.initializeCompression(FSSH2CompressionCtx, FCompressionLevel);
            SBZlib.initializeDecompression(FSSH2DecompressionCtx);
            FZlibInitialized = true;
        }
    }

	/**
	 * Sends type 53 with the banner text and a language tag. The tag defaults to "en-US", and the
	 * text comes from the OnAuthBanner handler.
	 */
	protected final void ssh2SendUserauthBanner() {
		TSBString Ban = new TSBString();
		byte[] Tmp = new byte[0];
		byte[] Lang = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] EncBan = new byte[0];
		int ToSend = 0;

		Lang = SBUtils.bytesOfString("en-US");
		// Without a handler Ban stays as created, and that value is sent as the banner text.
		if (FOnAuthBanner.method.code != null) {
			FOnAuthBanner.invoke(this, FUserName,
					FSSH2LastUserauthMethod, Ban, Lang);
		}
		EncBan = encodeString(TSBString.assign(Ban));
		FOutBuffer[5] = 53;
		Tmp1 = SBSSHUtils.writeString(EncBan, false);
		Tmp2 = SBSSHUtils.writeString(Lang, false);
		Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] tmp1Ref = { Tmp1 };
		SBUtils.releaseArray(tmp1Ref);
		Tmp1 = tmp1Ref[0];
		byte[][] tmp2Ref = { Tmp2 };
		SBUtils.releaseArray(tmp2Ref);
		Tmp2 = tmp2Ref[0];
		byte[][] langRef = { Lang };
		SBUtils.releaseArray(langRef);
		Lang = langRef[0];
		byte[][] encBanRef = { EncBan };
		SBUtils.releaseArray(encBanRef);
		EncBan = encBanRef[0];
		ToSend = Tmp != null ? Tmp.length : 0;
		SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp.length
				: 0);
		byte[][] tmpRef = { Tmp };
		SBUtils.releaseArray(tmpRef);
		Tmp = tmpRef[0];
		ssh2SendOnTransportLayer(ToSend + 1);
	}

    /**
     * Sends type 60, echoing the algorithm name and key blob cached from the client's public-key
     * query. Those fields must be filled before the call.
     */
    protected final void ssh2SendUserauthPkOk()
    {
    	// Sending MSG_USERAUTH_PK_OK.
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        int ToSend = 0;

        FOutBuffer[5] = 60;
        Tmp1 = SBSSHUtils.writeString(FSSH2UserauthAlgName, false);
        Tmp2 = SBSSHUtils.writeString(FSSH2UserauthKeyBlob, false);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        byte[][] tmp2Ref = { Tmp2 };
        SBUtils.releaseArray(tmp2Ref);
        Tmp2 = tmp2Ref[0];
        ToSend = Tmp != null ? Tmp .length : 0;
        SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp .length : 0);
        byte[][] tmpRef = { Tmp };
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        ssh2SendOnTransportLayer(ToSend + 1);
    }

    /**
     * Also uses type 60, the value shared with PK_OK. The body is the prompt string followed by a
     * zero uint32, which forms an empty language-tag string.
     */
    protected final void ssh2SendUserauthChangePwdReq()
    {
    	// Send MSG_USERAUTH_PASSWD_CHANGEREQ.
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        int ToSend = 0;

        FOutBuffer[5] = 60;
        Tmp1 = SBSSHUtils.writeString(FChangePwdPrompt, false);
        Tmp2 = SBUtils.getBytes32(0);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        byte[][] tmp2Ref = { Tmp2 };
        SBUtils.releaseArray(tmp2Ref);
        Tmp2 = tmp2Ref[0];
        ToSend = Tmp != null ? Tmp .length : 0;
        SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp .length : 0);
        byte[][] tmpRef = { Tmp };
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        ssh2SendOnTransportLayer(ToSend + 1);
    }
    /**
     * Data is appended raw after type 81. A null or empty Data sends only the type byte.
     */
    protected final void ssh2SendRequestSuccess(byte[] Data)
    {
    	// Send MSG_REQUEST_SUCCESS.
        int Len = 0;

        FOutBuffer[5] = 81;
        Len = Data != null ? Data .length : 0;
        SBUtils.sbMove(Data, 0, FOutBuffer, 6, Len);
        ssh2SendOnTransportLayer(Len + 1);
    }

    protected final void ssh2SendRequestFailure() {
        // Send MSG_REQUEST_FAILURE.
        FOutBuffer[5] = 82;
        ssh2SendOnTransportLayer(1);
    }
	
	/**
	 * Q is C times the factor, and P becomes A to the power B modulo Q. P times the factor goes
	 * into D, then D modulo Q goes back into P. The last step calls lDivSh with P, the factor,
	 * D[0] and Q, and D is then trimmed. Q and P are always destroyed in the finally block.
	 */
	protected final void ssh2KexDHPower(TLInt A, TLInt B, TLInt C, TLInt[] D)
	{
		TLInt Q = null;
		TLInt P = null;
		
		try
		{
			TLInt[] qRef = new TLInt[1];
			SBMath.lCreate(qRef);
			Q = qRef[0];
			TLInt[] pRef = new TLInt[1];
			SBMath.lCreate(pRef);
			P = pRef[0];
			try
			{
				qRef[0] = Q;
				SBMath.lMultSh(C, kexDHPowerFactor, qRef);
				Q = qRef[0];
				pRef[0] = P;
				SBMath.lmModPower(A, B, Q, pRef, new TSBMathProgressFunc(), null, false);
				P = pRef[0];
				SBMath.lMultSh(P, kexDHPowerFactor, D);
				pRef[0] = P;
				SBMath.lMod(D[0], Q, pRef);
				P = pRef[0];
				SBMath.lDivSh(P, kexDHPowerFactor, D[0], Q);
				SBMath.lTrim(D);
			}
			finally
			{
				TLInt[] qDestroyRef = { Q };
				SBMath.lDestroy(qDestroyRef);
				Q = qDestroyRef[0];
				TLInt[] pDestroyRef = { P };
				SBMath.lDestroy(pDestroyRef);
				P = pDestroyRef[0];
			}
		}
		catch (Exception lException_local_)
        {
            // Exceptions are rethrown only when defaultExceptionHandler returns true; otherwise
            // they are dropped and D keeps whatever was written so far.
            if (SBUtils.defaultExceptionHandler(lException_local_))
                throw lException_local_;
        }
    }
    
    /**
     * Returns the enabled key-exchange names, comma-separated and length-prefixed by writeString.
     * If slots 0 and 3 are enabled, for example, the list holds those two names joined by one
     * comma.
     */
    protected final byte[] writeKexAlgorithms()
    {
    	byte[] result = new byte[0];
        byte[] Tmp1 = new byte[0], Tmp2 = new byte[0];
        int I;

        result = SBUtils.emptyArray();
        // Covers the 20 slots of FKexAlgorithms, indexed in parallel with SSH2KexStrings.
        for (I = 0; I <= 19; ++I)
        {
            if (FKexAlgorithms[I])
            {
                Tmp1 = result;
                Tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2KexStrings[I]);
                result = SBUtils.sbConcatArrays(Tmp1, Tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                byte[][] tmp1Ref = { Tmp1 };
                SBUtils.releaseArray(tmp1Ref);
                Tmp1 = tmp1Ref[0];
                byte[][] tmp2Ref = { Tmp2 };
                SBUtils.releaseArray(tmp2Ref);
                Tmp2 = tmp2Ref[0];
            }
        }
        // The comma check is skipped when no algorithm is enabled, so an empty list is written as
        // an empty string.
        if ((result != null ? result .length : 0) != 0)
        {
            // Drop the trailing comma.
            byte[][] resultRef = { result };
            SBUtils.setLength(resultRef, (result != null ? result .length : 0) - 1);
            result = resultRef[0];
        }
        Tmp1 = result;
        result = SBSSHUtils.writeString(Tmp1, false);
        byte[][] tmp1Ref = { Tmp1 };
        SBUtils.releaseArray(tmp1Ref);
        Tmp1 = tmp1Ref[0];
        return result;
    }

/*
 * Builds the server side's algorithm name-lists for SSH key-exchange negotiation and prepares its
 * Diffie-Hellman values. Each write method walks a flag array inherited from TElSSHClass and, for
 * every set flag, appends the matching name from an SBSSHConstants table followed by a comma. It
 * then trims the final comma and passes the joined bytes to SBSSHUtils.writeString. Flag arrays
 * and name tables share indices, so both must stay aligned with each loop's upper bound.
 * ssh2KexDHGroupGenerate fills the shared FDHParams in a fixed order: P by key-exchange choice,
 * then G, then Q, then X through generateDHX, and finally E.
 */


    /**
     * Lists host key algorithms from indices 0 to 20, in table order, that are both flagged in
     * FPublicKeyAlgorithms and reported by publicKeyAvailable. For example, if only indices 0 and
     * 3 qualify, the buffer grows to name0,name3, and is cut to name0,name3 before encoding. If
     * nothing qualifies, the result stays empty and an empty string is encoded.
     */
    protected final byte[] writeServerHostKeyAlgorithms()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        // Starts empty, and each pass replaces result with the array sbConcatArrays returns from
        // the old buffer plus the new name.
        result = SBUtils.emptyArray();
        for (index = 0; index <= 20; index++)
        {
            // Both conditions must hold, so an algorithm enabled by the flag is still left out
            // when publicKeyAvailable returns false for that index.
            if (super.FPublicKeyAlgorithms[index] && publicKeyAvailable(index))
            {
                // The previous buffer is kept in tmp1 so it can be released once sbConcatArrays
                // has returned the longer result.
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2PublicStrings[index]);
                // Every name gets a trailing comma, including the last one, which is why a trim
                // step follows the loop.
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    // The one-element array lets releaseArray replace the reference it is given,
                    // and the element is read back so tmp1 matches what releaseArray left.
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        // drop the trailing comma
        if ((result != null ? result.length : 0) != 0)
        {
            // The length check keeps setLength from being asked for -1 when no algorithm was
            // added. The resize goes through a one-element wrapper because setLength hands back
            // the resized array in holder[0].
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        // Only the comma-joined bytes are encoded, and the unencoded buffer left in tmp1 is
        // released right after.
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Collects every cipher flagged in FEncryptionAlgorithms, indices 0 to 36, for the
     * client-to-server direction. A cipher without a name in SSH2CipherStrings is left out, as an
     * empty name would end the list for the peer.
     */
    protected final byte[] writeEncAlgorithmsCS()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 36; index++)
        {
            // An index into FEncryptionAlgorithms must name the same algorithm at that index of
            // SSH2CipherStrings, or the wrong name is offered.
            if (super.FEncryptionAlgorithms[index] && SBSSHConstants.SSH2CipherStrings[index].length() > 0)
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CipherStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        // Same trim as the host key list; when no cipher is enabled it is skipped and an empty
        // string is encoded.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Builds the server-to-client cipher list from the same flags and table as
     * writeEncAlgorithmsCS, so both directions always offer identical lists. Giving one direction
     * its own set would need a separate flag array.
     */
    protected final byte[] writeEncAlgorithmsSC()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 36; index++)
        {
            if (super.FEncryptionAlgorithms[index] && SBSSHConstants.SSH2CipherStrings[index].length() > 0)
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CipherStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Client-to-server MAC list built from FMACAlgorithms, indices 0 to 18, joined, trimmed and
     * encoded the same way as the cipher lists, and like them leaving out MACs without a name.
     */
    protected final byte[] writeMACAlgorithmsCS()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 18; index++)
        {
            if (super.FMACAlgorithms[index] && SBSSHConstants.SSH2MacStrings[index].length() > 0)
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2MacStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        // With no MAC flagged, the trim is skipped and the encoded list is empty.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Server-to-client MAC list that reads the same flags as writeMACAlgorithmsCS, so the two
     * outputs are byte-for-byte equal.
     */
    protected final byte[] writeMACAlgorithmsSC()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 18; index++)
        {
            if (super.FMACAlgorithms[index] && SBSSHConstants.SSH2MacStrings[index].length() > 0)
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2MacStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Client-to-server compression list over three entries. FRequestCompression only changes the
     * direction of the walk, not which entries are included. With all three enabled, the list
     * holds entries 0,1,2 when the flag is false and 2,1,0 when it is true.
     */
    protected final byte[] writeCompAlgorithmsCS()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        // Position in a negotiation name-list ranks preference, so which enabled entry comes first
        // is the whole effect of this flag.
        if (super.FRequestCompression == false)
        {
            for (index = 0; index <= 2; index++)
            {
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }
        else
        {
            // list in reverse order when compression is requested
            for (index = 2; index >= 0; index--)
            {
                // Same append-and-release steps as the ascending branch, walked from index 2 down
                // to 0.
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }

        // If every compression flag is off, both loops add nothing and this trim is skipped.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Server-to-client compression list, built exactly like writeCompAlgorithmsCS from the same
     * flags and the same FRequestCompression setting.
     */
    protected final byte[] writeCompAlgorithmsSC()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        if (super.FRequestCompression == false)
        {
            for (index = 0; index <= 2; index++)
            {
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }
        else
        {
            // list in reverse order when compression is requested
            for (index = 2; index >= 0; index--)
            {
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }

        // Same guard: an empty list is never resized.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Language lists are never filled. getBytes32(0) yields a 32-bit zero, which SSH's
     * length-prefixed string encoding reads as an empty name-list.
     */
    protected final byte[] writeLanguagesCS()
    {
        byte[] result;

        result = SBUtils.getBytes32(0);
        return result;
    }

    /**
     * Same empty list for the server-to-client direction.
     */
    protected final byte[] writeLanguagesSC()
    {
        byte[] result;

        result = SBUtils.getBytes32(0);
        return result;
    }

    /**
     * Prepares the server's Diffie-Hellman values in FDHParams, and the order of steps matters. P
     * must be set before Q is derived from it and before E is computed, and generateDHX runs
     * before the exponentiation that reads X. A KexAlgorithm other than 1 or 2 leaves whatever P
     * already holds.
     */
    protected final void ssh2KexDHGroupGenerate()
    {
        TLInt One;

        One = null;

        // Each branch loads a fixed hexadecimal modulus into P. lInit writes into the one-element
        // holder, which is then copied back to the field.
        if (super.FSSH2Params.KexAlgorithm == 1)
            {
            TLInt[] holder = new TLInt[] { super.FDHParams.P };
            SBMath.lInit(holder, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF");
            super.FDHParams.P = holder[0];
        }
        else if (super.FSSH2Params.KexAlgorithm == 2)
            {
            // The constant for KexAlgorithm 2 is longer and gives a larger modulus. Every later
            // step works on whichever P was chosen.
            TLInt[] holder = new TLInt[] { super.FDHParams.P };
            SBMath.lInit(holder, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF");
            super.FDHParams.P = holder[0];
        }

        // The generator is set to 2 in every case, including when neither branch above matched.
        TLInt[] gHolder = new TLInt[] { super.FDHParams.G };
        SBMath.lInit(gHolder, "02");
        super.FDHParams.G = gHolder[0];

        // Q = (P - 1) / 2
        TLInt[] oneHolder = new TLInt[1];
        // One is a temporary big integer that exists only for the subtraction and is destroyed a
        // few lines later.
        SBMath.lCreate(oneHolder);
        One = oneHolder[0];
        TLInt[] qHolder = new TLInt[] { super.FDHParams.Q };
        // P minus One is written into Q and then shifted right once, which halves it. For an odd P
        // such as 23 this gives (23 - 1) / 2 = 11.
        SBMath.lSub(super.FDHParams.P, One, qHolder);
        super.FDHParams.Q = qHolder[0];
        TLInt[] shrHolder = new TLInt[] { super.FDHParams.Q };
        SBMath.lShr(shrHolder);
        super.FDHParams.Q = shrHolder[0];
        TLInt[] destroyHolder = new TLInt[] { One };
        // Destroying One here keeps the temporary from outliving the calculation, and the
        // FDHParams fields are not touched by it.
        SBMath.lDestroy(destroyHolder);
        One = destroyHolder[0];

        // Runs only after P, G and Q are in place and before E, whose computation reads
        // FDHParams.X.
        generateDHX();

        // E = G^X mod P
        TLInt[] eHolder = new TLInt[] { super.FDHParams.E };
        // lmModPower takes base G, exponent X and modulus P and writes the result through eHolder.
        // For example, G = 2, X = 5 and P = 23 give 32 mod 23 = 9. A new progress object is
        // created for each call.
        SBMath.lmModPower(super.FDHParams.G, super.FDHParams.X, super.FDHParams.P, eHolder, (TSBMathProgressFunc)new TSBMathProgressFunc(), null, false);
        super.FDHParams.E = eHolder[0];
    }

	protected final void ssh2KexECDHGroupGenerate() {
		int i = 0;
		int qs = 0;
		TElECKeyMaterial _ECKey = null;

		int MR;

		i = -1;
		do {
			i++;
			if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i]) {
				FECDHParams.CurveID = i;
				break;
			}
		} while (!(i >= 12));

		_ECKey = new TElECKeyMaterial();
		try
		{
			_ECKey.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);
			// 24577 is the prime field type
			if (_ECKey.getFieldType() != 24577) 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7 - 1) >>> 3);
			else 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7) >>> 3);


			_ECKey.generate();

			// ECDH generation
			byte[][] ba0 = new byte[][] {FECDHParams.D};
			SBUtils.setLength(ba0, (_ECKey.getD() != null) ? _ECKey.getD().length : 0);
			FECDHParams.D = ba0[0];

			SBUtils.sbMove( _ECKey.getD(), 0, FECDHParams.D, 0, (_ECKey.getD() != null) ? _ECKey.getD().length : 0);

			// the data in QX has big-endian representation,
			// that is, the most significant byte comes first.
			byte[][] ba1 = new byte[][] {FECDHParams.QX};
			SBUtils.setLength(ba1, qs);
			FECDHParams.QX = ba1[0];

			SBUtils.sbMove( _ECKey.getQX(), 0, FECDHParams.QX, qs-(_ECKey.getQX() != null ? _ECKey.getQX().length : 0), 
					(_ECKey.getQX() != null) ? _ECKey.getQX().length : 0);
			for (i = 0; i <= ( qs-(_ECKey.getQX() != null ? _ECKey.getQX().length : 0) - 1); i++) 
				FECDHParams.QX[i] = 0;

			// And we also do the same for QY
			byte[][] ba2 = new byte[][] {FECDHParams.QY};
			SBUtils.setLength(ba2, qs);
			FECDHParams.QY = ba2[0];

			SBUtils.sbMove( _ECKey.getQY(), 0, FECDHParams.QY, qs-(_ECKey.getQY() != null ? _ECKey.getQY().length : 0), 
					(_ECKey.getQY() != null) ? _ECKey.getQY().length : 0);
			for (i = 0; i <= ( qs-(_ECKey.getQY() != null ? _ECKey.getQY().length : 0) - 1); i++) 

				FECDHParams.QY[i] = 0;

			FECDHParams.Q = SBUtils.sbConcatMultipleArrays(
					new byte[][] {SBUtils.getByteArrayFromByte((byte)0x04), FECDHParams.QX, FECDHParams.QY});
			MR = 0;
		}

		catch(Throwable e)
		{
			MR = 2;
		}
		finally {
			{
				Object[] oa0 = new Object[] {_ECKey};
				SBUtils.freeAndNil( oa0);
				_ECKey = (TElECKeyMaterial) oa0[0];
			}
		}

	}

	protected final void ssh2KexECDHPower( byte[] QCx, byte[] QCy) {
		TSBSSHServerSsh2KexECDHPowerVars nestedVars =
			new TSBSSHServerSsh2KexECDHPowerVars();

		byte[] KA = new byte[0];

		int i = 0;
		int qs = 0;
		int v0 = 0;
		TLInt LA = null;

		TLInt LB = null;

		TLInt LP = null;

		TLInt LX = null;

		TLInt LY = null;

		TLInt LD = null;

		TLInt LDR = null;

		TLInt LKX = null;

		TLInt LKY = null;

		int MR;
		TElECKeyMaterial _ECKey = null;

		{
			TLInt[] oa0 = new TLInt[] {LX};
			SBMath.lCreate( oa0);
			LX = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LY};
			SBMath.lCreate( oa0);
			LY = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LA};
			SBMath.lCreate( oa0);
			LA = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LB};
			SBMath.lCreate( oa0);
			LB = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LP};
			SBMath.lCreate( oa0);
			LP = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LD};
			SBMath.lCreate( oa0);
			LD = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LDR};
			SBMath.lCreate( oa0);
			LDR = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LKX};
			SBMath.lCreate( oa0);
			LKX = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LKY};
			SBMath.lCreate( oa0);
			LKY = oa0[0];
		}

		i = -1;
		do {
			i++;
			if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i]) {
				FECDHParams.CurveID = i;
				break;
			}
		} while (!(i >= 12));

		_ECKey = new TElECKeyMaterial();
		try
		{
			_ECKey.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);
			// 24577 is the prime field type
			if (_ECKey.getFieldType() != 24577) 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7 - 1) >>> 3);
			else 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7) >>> 3);


			// Perform key agreement.
			// The shared secret is the X coordinate in LKX.
			{
				TLInt[] ia0 = new TLInt[] {LP};
				SBUtils.pointerToLInt( ia0, _ECKey.getP(), (_ECKey.getP() != null) ? _ECKey.getP().length : 0);
				LP = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LD};
				ia0[0] = LD;
				bufferToFieldElement( nestedVars,  FECDHParams.D, ia0, LP);
				LD = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LX};
				ia0[0] = LX;
				bufferToFieldElement( nestedVars,  QCx, ia0, LP);
				LX = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LY};
				ia0[0] = LY;
				bufferToFieldElement( nestedVars,  QCy, ia0, LP);
				LY = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LA};
				ia0[0] = LA;
				bufferToFieldElement( nestedVars,  _ECKey.getA(), ia0, LP);
				LA = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LB};
				ia0[0] = LB;
				bufferToFieldElement( nestedVars,  _ECKey.getB(), ia0, LP);
				LB = ia0[0];
			}

			if (_ECKey.getH() > 1) {
				{
					TLInt[] ia0 = new TLInt[] {LDR};
					SBMath.lCopy( ia0, LD);
					LDR = ia0[0];
				}
				for (i = 2; i <= _ECKey.getH(); i++) 
				{
					TLInt[] ia0 = new TLInt[] {LD};
					SBMath.lAdd( LD, LDR, ia0);
					LD = ia0[0];
				}
			}

			if (_ECKey.getFieldType() != 24577) 
			{
				// 24578 is the binary field type
				if (_ECKey.getFieldType() == 24578) {
					TLInt[] ia0 = new TLInt[] {LKX};
					TLInt[] ia1 = new TLInt[] {LKY};
					SBECMath.ecpf2mPExpLDA( LX, LY, LA, LB, LP, LD, ia0, ia1, 
							_ECKey.getField());
					LKX = ia0[0];
					LKY = ia1[0];
				}

			}
			else {
				TLInt[] ia0 = new TLInt[] {LKX};
				TLInt[] ia1 = new TLInt[] {LKY};
				SBECMath.ecpFpExpJA( LX, LY, LP, LA, LD, ia0, ia1, _ECKey.getField());
				LKX = ia0[0];
				LKY = ia1[0];
			}


			// Truncating K

			v0 = (qs << 1);

			byte[][] ba0 = new byte[][] {KA};
			SBUtils.setLength(ba0, v0);
			KA = ba0[0];

			{
				byte[][] ba1 = new byte[][] {KA};
				int[] ia0 = new int[] {v0};
				SBUtils.lIntToPointer( LKX, ba1, ia0
						);
				KA = ba1[0];
				v0 = ia0[0];
			}

			byte[][] ba2 = new byte[][] {FECDHParams.K};
			SBUtils.setLength(ba2, qs);
			FECDHParams.K = ba2[0];

			SBUtils.sbMove( KA, v0-qs, FECDHParams.K, 0, qs);
			MR = 0;
		}

		catch(Throwable e)
		{
			MR = 2;
		}
		finally {
			{
				Object[] oa0 = new Object[] {_ECKey};
				SBUtils.freeAndNil( oa0);
				_ECKey = (TElECKeyMaterial) oa0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LX};
				SBMath.lDestroy( ia0);
				LX = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LY};
				SBMath.lDestroy( ia0);
				LY = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LA};
				SBMath.lDestroy( ia0);
				LA = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LB};
				SBMath.lDestroy( ia0);
				LB = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LP};
				SBMath.lDestroy( ia0);
				LP = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LD};
				SBMath.lDestroy( ia0);
				LD = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LDR};
				SBMath.lDestroy( ia0);
				LDR = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LKX};
				SBMath.lDestroy( ia0);
				LKX = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LKY};
				SBMath.lDestroy( ia0);
				LKY = ia0[0];
			}

			{
				byte[][] ba0 = new byte[][] {KA};
				SBUtils.releaseArray( ba0);
				KA = ba0[0];
			}

		}

	}

	// Loads Buf into A and zero-extends it to the length of P
	public static final void bufferToFieldElement( TSBSSHServerSsh2KexECDHPowerVars parentFrame,
			byte[] Buf, TLInt[] A, TLInt P) {
		int i = 0;

		{
			TLInt[] ia0 = new TLInt[] {A[0]};
			SBUtils.pointerToLInt( ia0, Buf);
			A[0] = ia0[0];
		}

		if (P != null) {
			for (i = A[0].Length + 1; i <= P.Length; i++) 
			{
				A[0].Digits[i - 1] = 0;
			}
			A[0].Length = P.Length;
		}

	}

	protected final void ssh2KexC25519Generate() {
		byte[] basePoint = new byte[0];

		int MR;
		int i = 0;
		int qs = 0;

		{
			byte[][] ba0 = new byte[][] {FC25519Params.PrivateKey};
			SBUtils.setLength(ba0, 32);
			FC25519Params.PrivateKey = ba0[0];
		}
		for (i = 0; i <= 31; i++) 
			FC25519Params.PrivateKey[i] = (byte) (SBRandom.sbRndGenerate(255) & 0xff);
		try
		{
			{
				byte[][] ba0 = new byte[][] {basePoint};
				SBUtils.setLength(ba0, 32);
				basePoint = ba0[0];
			}
			// Here we set basePoint (generator point)
			// Since Curve25519 is a Montgomery elliptic curve, it does not need any coordinates except X.
			basePoint[0] = (byte)9;
			for (i = 1; i <= 31; i++) 
				basePoint[i] = (byte) 0;

			// Using basePoint to get the public key
			{
				byte[][] ba0 = new byte[][] {FC25519Params.PublicKey};
				SBUtils.setLength(ba0, 32);
				FC25519Params.PublicKey = ba0[0];
			}
			SBECMath.cryptoScalarMult( FC25519Params.PrivateKey, basePoint, FC25519Params.PublicKey);
			MR = 0;
		}

		finally {
			{
				byte[][] ba0 = new byte[][] {basePoint};
				SBUtils.releaseArray( ba0);
				basePoint = ba0[0];
			}
		}

	}

	protected final void ssh2KexC25519Power( byte[] QC) {

		{
			byte[][] ba0 = new byte[][] {FC25519Params.K};
			SBUtils.setLength(ba0, 32);
			FC25519Params.K = ba0[0];
		}
		// K = PrivateKey * (peer's public key), the shared secret
		SBECMath.cryptoScalarMult( FC25519Params.PrivateKey, QC, FC25519Params.K);

	}

	protected final void ssh2KexGexDHGroupGenerate() {
		TLInt l = null;
		{
			TLInt[] ia0 = new TLInt[] {l};
			SBMath.lCreate( ia0);
			l = ia0[0];
		}
		{
			TLInt[] ia0 = new TLInt[] {FDHParams.Q};
			SBMath.lSub( FDHParams.P, l, ia0);
			FDHParams.Q = ia0[0];
		}
		{
			TLInt[] ia0 = new TLInt[] {FDHParams.Q};
			SBMath.lShr( ia0);
			FDHParams.Q = ia0[0];
		}
		{
			TLInt[] ia0 = new TLInt[] {l};
			SBMath.lDestroy( ia0);
			l = ia0[0];
		}
		generateDHX();
		// E = (G^X) mod P
		{
			TLInt[] ia0 = new TLInt[] {FDHParams.E};
			SBMath.lmModPower( FDHParams.G, FDHParams.X, FDHParams.P, ia0, 
					new TSBMathProgressFunc(), null, false);
			FDHParams.E = ia0[0];
		}

	}

	protected final void generateDHX() {
		// Random X of the same length as P
		SBRandom.sbRndGenerateLInt( FDHParams.X, FDHParams.P.Length);
	}

	protected final int ssh2GetKexByName( String KexStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2KexStrings[i], KexStr) == 0) 
				return i;
		} while (!(i >= 19));
		return -1;

	}

	protected final int ssh2GetEncryptionAlgorithmByName( String EncStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBSSHConstants.SSH2CipherStrings[i].length() > 0 && SBUtils.compareStr(SBSSHConstants.SSH2CipherStrings[i], EncStr) == 0) 
				return i;
		} while (!(i >= 36));
		return -1;

	}

	protected final int ssh2GetPublicKeyAlgorithmByName( String PubStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2PublicStrings[i], PubStr) == 0) 
				return i;
		} while (!(i >= 20));
		return -1;

	}

	protected final int ssh2GetMacAlgorithmByName( String MacStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBSSHConstants.SSH2MacStrings[i].length() > 0 && SBUtils.compareStr(SBSSHConstants.SSH2MacStrings[i], MacStr) == 0) 
				return i;
		} while (!(i >= 18));
		return -1;

	}

	protected final int ssh2GetCompressionAlgorithmByName( String CompStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2CompStrings[i], CompStr) == 0) 
				return i;
		} while (!(i >= 2));
		return -1;

	}

/*
 * Implements server-side SSH steps for key exchange and user authentication. It answers a DH
 * group-exchange request with the chosen prime and generator, and decodes terminal-mode blobs into
 * a TElTerminalInfo. It sends a disconnect and closes every channel, builds the advertised list of
 * authentication methods, and passes each authentication request to the matching user event. The
 * do* methods share one pattern: the result starts as false, and only an assigned handler can make
 * it true. The FAuthenticationTypes bit mask controls both the advertised list and doAuthAttempt.
 * Accepted public keys are remembered in FPassedKeys, so later checks of the same user and key
 * skip the handler.
 */

//--------------------------------------------------------------------------------------------------
//! SSH server transport layer implementation.
/*!
 This class implements a SSH server transport layer.
 Use it for all your server-side SSH transport needs.
 Derived from TElSSHClass.
 */
  
//--------------------------------------------------------------------------------------------------

  protected final void ssh2ProcessKexDHGexRequest() {
    byte [] Tmp = SBUtils.emptyArray();
    byte [] Tmp2 = SBUtils.emptyArray();
    byte [] Buf = SBUtils.emptyArray();
    int Sz = 0;
    int Sz2 = 0;
    int ToSend = 0;
    

    // When no group fits, the error is reported, a disconnect is sent, and nothing is written to
    // FOutBuffer.
    if (findSuitableDHGroup((TLInt)FDHParams.P, (TLInt)FDHParams.G) == false) {
      doError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED);
      closeByError(SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, "Key exchange failed");
      return;
    }

    // SSH_MSG_KEX_DH_GEX_GROUP
    FOutBuffer[5] = 31;
    // ToSend counts bytes from offset 5, so it starts at 1 for the message type byte; the encoded
    // integers are appended from offset 6.
    ToSend = 1;

    // Scratch capacity is 10000 bytes. Sz keeps this capacity so it can be restored before each
    // conversion, and Sz2 receives the number of bytes actually written.
    Sz = (5000 * 2);
    Sz2 = Sz;
    byte [][] BufRef = new byte[][] { Buf };
    SBUtils.setLength(BufRef, Sz2);
    Buf = BufRef[0];
    int [] SzRef = new int[] { Sz2 };
    BufRef[0] = Buf;
    // lIntToPointer writes P into Buf and returns the used length through SzRef; writeSSH2MPInt
    // then encodes those Sz2 bytes as an SSH mpint.
    SBUtils.lIntToPointer((TLInt)FDHParams.P, BufRef, SzRef);
    Buf = BufRef[0];
    Sz2 = SzRef[0];
    Tmp = SBSSHUtils.writeSSH2MPInt(Buf, Sz2);

    // Restores the full capacity before converting G, because Sz2 now holds the length of P.
    Sz2 = Sz;
    BufRef[0] = Buf;
    SzRef[0] = Sz2;
    SBUtils.lIntToPointer((TLInt)FDHParams.G, BufRef, SzRef);
    Buf = BufRef[0];
    Sz2 = SzRef[0];
    Tmp2 = SBSSHUtils.writeSSH2MPInt(Buf, Sz2);

    Sz = Tmp != null ? Tmp.length : 0;

    byte [][] TmpRef = new byte[][] { Tmp };
    // Tmp grows to hold both encodings, and G's mpint is copied right after P's. The payload is
    // therefore mpint(P) followed by mpint(G).
    SBUtils.setLength(TmpRef, Sz + (Tmp2 != null ? Tmp2.length : 0));
    Tmp = TmpRef[0];
    SBUtils.sbMove(Tmp2, 0, Tmp, Sz, Tmp2 != null ? Tmp2.length : 0);

    SBUtils.sbMove(Tmp, 0, FOutBuffer, 6, Tmp != null ? Tmp.length : 0);
    ToSend += Tmp != null ? Tmp.length : 0;

    // The scratch arrays are released before sending; the message bytes already live in
    // FOutBuffer.
    BufRef[0] = Buf;
    SBUtils.releaseArray(BufRef);
    Buf = BufRef[0];
    TmpRef[0] = Tmp;
    SBUtils.releaseArray(TmpRef);
    Tmp = TmpRef[0];
    byte [][] Tmp2Ref = new byte[][] { Tmp2 };
    SBUtils.releaseArray(Tmp2Ref);
    Tmp2 = Tmp2Ref[0];

    ssh2SendOnTransportLayer(ToSend);
  }

//--------------------------------------------------------------------------------------------------

  protected final void ssh2DecodePtyModes(byte[] Modes, TElTerminalInfo TermInfo ) {
    
    int Ptr = 0;
    int Size = 0;
    short Code = 0;
    int Param = 0;

    // Opcodes from an earlier request are cleared first, so a null or empty Modes leaves TermInfo
    // with no opcodes.
    TermInfo.clearOpcodes();
    Size = Modes != null ? Modes.length : 0;
    Ptr = 0;
    
    try {
      // Each entry is one opcode byte followed by a four-byte parameter. For example, the bytes
      // {c,0,0,0,9,0} with c between 1 and 158 set opcode c from the next four bytes, and the
      // final zero byte then ends the loop.
      while (Size > Ptr) {
        Code = (short)(Modes[Ptr] & 0xFF);
        // TTY_OP_END or an opcode out of the known range ends the list
        if (Code == 0 || Code >= 159) {
          return;
        }
        Ptr++;      
        Param = SBSSHUtils.readLength(Modes, Ptr, Size);
        Ptr += 4;      
        try {
          // Param is narrowed to short, so parameter values above 32767 wrap around.
          TermInfo.setOpcode((byte)Code, (short)Param);
        } catch (Exception e) {
          // A failing setOpcode goes to defaultExceptionHandler. Unless the handler asks for a
          // rethrow, that entry is skipped and parsing continues with the next one.
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
        }
      }
    } catch (Exception e) {
      // Other errors, such as reading a truncated parameter, end parsing; any opcodes already set
      // stay in TermInfo.
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
    }
  }

//--------------------------------------------------------------------------------------------------

  protected final void closeByError( int ErrorCode, String ReasonLine ) {
    TElSSHServerTunnelConnection Conn = null;
    int I = 0;

    // The disconnect message is queued before any channel is closed.
    ssh2SendDisconnect(ErrorCode, encodeString(ReasonLine));
    I = 0;
    while( (FChannels.getCount() > I) ) {
      Conn = (TElSSHServerTunnelConnection)(FChannels.getItem(I));
      if( Conn != null ) {
        Conn.doClose(TSSHCloseType.ctError);
      }

      // only advance when the closed channel was not removed from the list
      if( FChannels.getCount() > I && (FChannels.getItem(I) == Conn) ) {
        I++;
      }
    }
    
    // The connection itself is closed only after every channel has received an error close.
    doCloseConnection();
  }

//--------------------------------------------------------------------------------------------------

  protected final boolean publicKeyAvailable(int Id) {
    boolean result = false;
    // True exactly when findKeyByAlgorithm returns something other than -1 for this algorithm id.
    if (findKeyByAlgorithm((short)Id) == -1)
      result = false;
    else
      result = true;

    return result;
  }

//--------------------------------------------------------------------------------------------------

  protected final byte [] ssh2FormatSupportedAuthTypes() {
     byte [] result = SBUtils.emptyArray();
  
    byte [][] TmpArray = new byte[0][];
    int [] AuthArray = new int[0];
    int TotalTypes = 0;
    int i = 0;
    int j = 0;
    int Swap = 0;
    

    byte [][][] TmpArrayRef = new byte[][][] { TmpArray };
    // Room for four methods, each stored as a name slot at 2*n followed by a comma slot at 2*n+1.
    SBUtils.setLength(TmpArrayRef, 8);
    TmpArray = TmpArrayRef[0];
    TotalTypes = 0;

    // Ordinal 0 lists Pass, PK, KI, HB. Ordinal 1 lists PK, Pass, HB, KI. Any other order is taken
    // from the per-type priorities.
    switch (FAuthOrder.fpcOrdinal()) {
      case 0: {
        if ((super.FAuthenticationTypes & 4) > 0) {//Pass
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((super.FAuthenticationTypes & 2) > 0) {//PK
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((super.FAuthenticationTypes & 0x10) > 0) {//KI
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((super.FAuthenticationTypes & 8) > 0) {//HB
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }
        break;
      }
      case 1: {
        if ((super.FAuthenticationTypes & 2) > 0) {//PK
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((super.FAuthenticationTypes & 4) > 0) {//Pass
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((super.FAuthenticationTypes & 8) > 0) {//HB
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }

        if ((super.FAuthenticationTypes & 0x10) > 0) {//KI
          TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);
          TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
          TotalTypes++;
        }
        break;
      }
      default : {          
        // This starting order is kept for types with equal priority.
        AuthArray = new int[4];
        AuthArray[0] = 2;
        AuthArray[1] = 4;
        AuthArray[2] = 8;
        AuthArray[3] = 16;

        // Sorting by descending priority
        for (i = ((AuthArray != null ? AuthArray.length : 0) - 1); i >= (0) ;i-- ) {
          for (j = 0; j <= (i - 1); j++) {
            if (getAuthTypePriorities(AuthArray[j + 1]) > getAuthTypePriorities(AuthArray[j])) {
              Swap = AuthArray[j];
              AuthArray[j] = AuthArray[j + 1];
              AuthArray[j + 1] = Swap;
            }
          }
        }

        // Walks the sorted order and emits only the types whose bit is set in
        // FAuthenticationTypes.
        for (i = 0; i <= (((AuthArray != null ? AuthArray.length : 0) - 1)); i++) {
          if (AuthArray[i] == 2) {//PK
            if ((super.FAuthenticationTypes & 2) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }

          }

          if (AuthArray[i] == 4) {//Pass
            if ((super.FAuthenticationTypes & 4) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }
          }

          if (AuthArray[i] == 8) {//HB
            if ((super.FAuthenticationTypes & 8) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }
          }

          if (AuthArray[i] == 16) {//KI
            if ((super.FAuthenticationTypes & 0x10) > 0) {
              TmpArray[2 * TotalTypes] = TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE);
              TmpArray[2 * TotalTypes + 1] = TByteArrayConst.assign(SBConstants.CommaByteArray);
              TotalTypes++;
            }
          }
        }//for cycle
        
        int [][] AuthArrayRef = new int[][] { AuthArray };
        SBUtils.releaseArray(AuthArrayRef);
        AuthArray = AuthArrayRef[0];
	     }
      }
        
    // drop the trailing comma
    TmpArrayRef[0] = TmpArray;
    // Cutting to 2*TotalTypes-1 entries drops the last comma. For example, with
    // FAuthenticationTypes = 6 and order 0, the list is PASSWORD, comma, PUBLICKEY, comma, which
    // is cut to three entries and joined as PASSWORD,PUBLICKEY.
    SBUtils.setLength(TmpArrayRef, 2 * TotalTypes - 1);
    TmpArray = TmpArrayRef[0];
    if ((TmpArray != null ? TmpArray.length : 0) <= 0) {
      result = SBUtils.emptyArray();
    } else {
      result = SBUtils.sbConcatMultipleArrays(TmpArray);
    }

    return result;
}

//--------------------------------------------------------------------------------------------------

  public static final int maxWithLimit(TSBSSHServerSsh2FormatSupportedAuthTypesVars parentFrame, int [] Arr, int PrevIdx, int Limit ) {
    // Returns the index of the largest element not above Limit, skipping PrevIdx, or -1 when none
    // qualifies. Ties keep the first index. For example, Arr {5,9,3} with PrevIdx 1 and Limit 8
    // gives 0.
    int result = 0;
    int Max = 0;
    int idx = 0;

    idx = -1;
    Max = Integer.MIN_VALUE;

    for (int i = 0, stop_3 = ((Arr != null ? Arr.length : 0) - 1); i <= stop_3 ;i++ ) {
      if (i == PrevIdx)
        continue;
      if (Arr[i] > Max && Arr[i] <= Limit) {
        Max = Arr[i];
        idx = i;
      }
    }

    result = idx;
    return result;
  }

//--------------------------------------------------------------------------------------------------

  protected final boolean doAuthAttempt(String Username, int AuthType ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    
    // The user name is recorded even when the type is disabled or no handler runs.
    super.FUserName = Username;
    
    // The handler is consulted only when the AuthType bit is enabled; otherwise the attempt is
    // refused.
    if ((AuthType & super.FAuthenticationTypes) > 0 && FOnAuthAttempt.method.code != null) {
      FOnAuthAttempt.invoke(this, Username, AuthType, Res);
    }
    
    result = TSBBoolean.assign(Res);
    return result;
  }

//--------------------------------------------------------------------------------------------------  

  protected final boolean doAuthPublicKey(String Username, byte [] KeyBlob ) {
    TSBSSHServerDoAuthPublicKeyVars frame = new TSBSSHServerDoAuthPublicKeyVars();
    TSBBoolean Res = new TSBBoolean();
    String KeyId = "";
    boolean result = false;
    TElSSHKey Key = null;
     result = false;
  
    // KeyId is the user name followed by the digest string of the key blob, which matches the
    // format of the FPassedKeys entries.
    KeyId = Username + SBUtils.digestToStr128(hashMD5(frame, KeyBlob), true);
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    // A pair accepted earlier returns true at once, without parsing the blob or calling the
    // handler.
    if (FPassedKeys.indexOf(KeyId) >= 0) {
      TSBBoolean.assign(true).fpcDeepCopy(Res);
    } else {
      if (FOnAuthPublicKey.method.code != null) {
        try {
          // If the blob cannot be parsed, the result is false, unless defaultExceptionHandler
          // rethrows.
          Key = keyBlob2Key(KeyBlob);
        } catch (Exception e) {
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
          return result;
        }
        try {
          FOnAuthPublicKey.invoke(this, Username, Key, Res);
        } finally {
          // The parsed key is released through freeAndNil once the handler returns, even if the
          // handler throws.
          Object [] KeyRef = new Object[] { Key };
          SBUtils.freeAndNil(KeyRef);
          Key = (TElSSHKey)KeyRef[0];
        }
        // Only accepted pairs are cached, so a rejected key reaches the handler again on its next
        // attempt.
        if (TSBBoolean.assign(Res))
          FPassedKeys.add(KeyId);
      }
    }

    result = TSBBoolean.assign(Res);
    return result;
  }

  /**
   * Hashes the whole Buffer and copies the digest bytes into a TMessageDigest128, with no explicit
   * crypto provider.
   */
  public static final TMessageDigest128 hashMD5(TSBSSHServerDoAuthPublicKeyVars parentFrame, byte [] Buffer ) {
    TMessageDigest128 result = new TMessageDigest128();
    byte [] HashBuf = SBUtils.emptyArray();
    TElHashFunction Hash = null;
  
    // 28930: MD5
    Hash = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
    try {
      Hash.update(Buffer);
      HashBuf = Hash.finish();
      SBUtils.byteArrayToDigest128(HashBuf, 0, result);
    } finally {
      byte [][] HashBufRef = new byte[][] { HashBuf };
      SBUtils.releaseArray(HashBufRef);
      HashBuf = HashBufRef[0];
      Object [] HashRef = new Object[] { Hash };
      SBUtils.freeAndNil(HashRef);
      Hash = (TElHashFunction)HashRef[0];
    }
    return result;
  }

  protected final boolean doAuthPassword(String Username, String Password, TSBBoolean ForceChangePassword ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
    TSSHAuthPasswordEventParams Params = null;
    Params = new TSSHAuthPasswordEventParams();
    
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    // ForceChangePassword is always reset to false here.
    TSBBoolean.assign(false).fpcDeepCopy(ForceChangePassword);
    
    // The result comes from Params.Accept as set by the handler. With no handler it keeps whatever
    // value a new TSSHAuthPasswordEventParams holds.
    if (FOnAuthPassword.method.code != null) {
      FOnAuthPassword.invoke(this, Username, Password, Params);
    }
    
    result = Params.Accept;
    return result;
  }

  protected final boolean doAuthHostbased(String Username, String ClientUsername, String ClientHostname, byte [] KeyBlob ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
    TElSSHKey Key = null;
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    result = false;

    // Without a handler, host-based authentication always returns false.
    if (FOnAuthHostbased.method.code != null) {
      try {
        // If the host key blob cannot be parsed, the result is false, unless
        // defaultExceptionHandler rethrows.
        Key = keyBlob2Key(KeyBlob);
      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
        return result;
      }
      try {
        FOnAuthHostbased.invoke(this, Username, ClientUsername, ClientHostname, Key, Res);
      } finally {
        // The key is released whether or not the handler throws.
        Object [] KeyRef = new Object[] { Key };
        SBUtils.freeAndNil(KeyRef);
        Key = (TElSSHKey)KeyRef[0];
      }

    }

    result = TSBBoolean.assign(Res);
    return result;
  }

  /**
   * Name and Instruction are one-element arrays used as in/out values. The handler's changes are
   * written back only when a handler is assigned.
   */
  protected final boolean doAuthKeyboardResponse(TElStringList Requests, TElStringList Responses, 
                         String [] Name, String [] Instruction, TElStringList NewRequests, TElBits Echoes) {
    TSBBoolean Res = new TSBBoolean();
    TSBString SName = new TSBString();
    TSBString SInstruction = new TSBString();
    boolean result = false;
    

    TSBBoolean.assign(false).fpcDeepCopy(Res);
    if (FOnAuthKeyboardResponse.method.code != null) {
      // Copies the strings into TSBString holders, which the handler can modify.
      TSBString.assign(Name[0]).fpcDeepCopy(SName);
      TSBString.assign(Instruction[0]).fpcDeepCopy(SInstruction);
      FOnAuthKeyboardResponse.invoke(this, Requests, Responses, SName, SInstruction, NewRequests, Echoes, Res);
      Name[0] = TSBString.assign(SName);
      Instruction[0] = TSBString.assign(SInstruction);
    }

    result = TSBBoolean.assign(Res);
    return result;
  }

//--------------------------------------------------------------------------------------------------

  protected final boolean doAuthPasswordChange(String Username, String OldPassword, String NewPassword ) {
    TSBBoolean Res = new TSBBoolean();
    boolean result = false;
  
    TSBBoolean.assign(false).fpcDeepCopy(Res);
    // A password change is refused unless an assigned handler sets Res to true.
    if (FOnAuthPasswordChange.method.code != null) {
      FOnAuthPasswordChange.invoke(this, Username, OldPassword, NewPassword, Res);
    }
  
    result = TSBBoolean.assign(Res);
    return result;
  }

/*
 * Server-side SSH component logic: turns public-key blobs sent by a client into TElSSHKey objects,
 * and wraps each event handler so the rest of the server gets a plain yes/no decision with a fixed
 * default when no handler is assigned. Key parsing first offers the blob to each registered auth
 * handler in index order and only then falls back to built-in DSS, RSA, X.509 and ECDSA layouts.
 * Remote forwarding requests that a handler accepts are recorded in FAllowedServerForwardings, and
 * cancel requests remove them, so the two methods must agree on the host and port they match on.
 * Zlib contexts inherited from the base class are shut down by finalizeZlib, guarded by
 * FZlibInitialized.
 */
	protected final TElSSHKey keyBlob2Key(byte[] Blob)
	{
		byte[][] Vals = new byte[5][];
		org.freepascal.rtl.system.fpc_initialize_array_dynarr(Vals, 0);
		String AlgName;
		String CurveName;
		String curveSuffix;
		TElSSHKey result;
		int Ptr;
		int i;
		int j;
		TElSSHAuthHandler FAuthHandler;
		int Len;
		int HSz;
		int Delta;
		TElX509Certificate Cert;
		int CurveID;
		AlgName = "";
		CurveName = "";
		curveSuffix = "";
		result = null;
		Ptr = 0;
		i = 0;
		j = 0;
		FAuthHandler = null;
		Len = 0;
		HSz = 0;
		Delta = 0;
		Cert = null;
		CurveID = 0;
		HSz = 0;
		Ptr = 0;
		// A null blob gives Len 0, so every following read is bounded by an empty buffer.
		Len = (Blob != null) ? Blob.length : 0;
		AlgName = SBSSHUtils.readString(Blob, Ptr, Len);
		// The name is stored as a 4-byte length followed by its characters, so Ptr skips both; for
		// "ssh-rsa" Delta is 7 + 4 = 11.
		Delta = ((AlgName == null) ? 0 : AlgName.length()) + 4;
		Ptr += Delta;
		i = 0;
		result = null;
		// Handlers are tried by increasing index until getAuthHandler returns null or one produces
		// a key; a handler returning null just passes the blob to the next one, and each handler
		// gets the whole blob, not the remainder.
		do
		{
			FAuthHandler = getAuthHandler(i);
			i++;
			if (FAuthHandler != null)
			{
				result = FAuthHandler.keyBlobToKey(AlgName, Blob);
			}
		} while (!((FAuthHandler == null) || (result != null)));
		if (result == null)
		{
			if (SBUtils.compareStr(AlgName, "ssh-dss") != 0)
			{
				if (SBUtils.compareStr(AlgName, "ssh-rsa") != 0)
				{
					if ((SBUtils.compareStr(AlgName, "x509v3-sign-rsa") != 0) && (SBUtils.compareStr(AlgName, "x509v3-sign-dss") != 0))
					{
						// A result of 1 means the prefix sits at the very start of the name, so
						// the suffix taken from position 12 is what follows the 11-character
						// prefix, for example "nistp256".
						if (SBStrUtils.stringIndexOf(AlgName, "ecdsa-sha2-") == 1)
						{
							CurveID = -1;
							curveSuffix = SBStrUtils.stringSubstring(AlgName, 12);
							j = 0;
							j--;
							// Checks indices 0 through 12 of the curve table; the index of the
							// first exact match becomes the curve ID.
							do
							{
								j++;
								CurveName = SBSSHConstants.SSH2CurveIdentifierStrings[j];
								if (SBUtils.compareStr(curveSuffix, CurveName) == 0)
								{
									CurveID = j;
									break;
								}
							} while (!(j >= 12));
							if (CurveID == -1)
							{
								throw new EElSSHError("Unsupported key type");
							}
							i = 0;
							i--;
							// Reads two length-prefixed fields: Vals[0] is the curve name repeated
							// inside the blob and Vals[1] is the encoded public point; HSz returns
							// each field's header size so Ptr moves past header and data.
							do
							{
								i++;
								{
									int[] hszRef = new int[1];
									hszRef[0] = HSz;
									byte[] mpInt = SBSSHUtils.readSSH2MPInt(Blob, Ptr, Len, hszRef);
									HSz = hszRef[0];
									Vals[i] = mpInt;
								}
								Delta = HSz + ((Vals[i] != null) ? Vals[i].length : 0);
								Ptr += Delta;
							} while (!(i >= 1));
							result = new TElSSHKey();
							result.setCurveID(CurveID);
							// Uncompressed EC point: 0x04 followed by X and Y of equal length
							if ((Vals[1][0] & 0xff) == 4)
							{
								// Subtracting the leading format byte and halving splits the point
								// into equal X and Y halves; a 65-byte point gives Len 32, with X
								// at bytes 1..32 and Y at bytes 33..64.
								Len = ((Vals[1] != null) ? Vals[1].length : 0) - 1 >>> 1;
								byte[][] qxRef = new byte[1][];
								org.freepascal.rtl.system.fpc_initialize_array_dynarr(qxRef, 0);
								qxRef[0] = Vals[2];
								ObnoRix.Base.SBUtils.setLength(qxRef, Len);
								Vals[2] = qxRef[0];
								byte[][] qyRef = new byte[1][];
								org.freepascal.rtl.system.fpc_initialize_array_dynarr(qyRef, 0);
								qyRef[0] = Vals[3];
								ObnoRix.Base.SBUtils.setLength(qyRef, Len);
								Vals[3] = qyRef[0];
								ObnoRix.Base.SBUtils.sbMove(Vals[1], 1, Vals[2], 0, Len);
								ObnoRix.Base.SBUtils.sbMove(Vals[1], 1 + Len, Vals[3], 0, Len);
								result.setECCQX(Vals[2]);
								result.setECCQY(Vals[3]);
								result.setAlgorithm(2);
							}
							else
							{
								throw new EElSSHError("Unsupported key type");
							}
						}
						else
						{
							throw new EElSSHError("Unsupported key type");
						}
					}
					else
					{
						// For certificate-based names the certificate is read from everything
						// after the algorithm name, and its public key is imported into the new
						// key.
						Cert = new TElX509Certificate(null);
						Cert.loadFromBuffer(Blob, Ptr, Len - Ptr);
						result = new TElSSHKey();
						try
						{
							result.import_(Cert);
						}
						finally
						{
							{
								Object[] certRef = new Object[1];
								certRef[0] = Cert;
								// The certificate is freed in the finally block, so it is released
								// even if import_ throws; the returned key does not hold on to it.
								ObnoRix.Base.SBUtils.freeAndNil(certRef);
								Cert = (TElX509Certificate) certRef[0];
							}
						}
					}
				}
				else
				{
					i = 0;
					i--;
					// The RSA layout is exponent then modulus, so two values are read into Vals[0]
					// and Vals[1].
					do
					{
						i++;
						{
							int[] hszRef = new int[1];
							hszRef[0] = HSz;
							byte[] mpInt = SBSSHUtils.readSSH2MPInt(Blob, Ptr, Len, hszRef);
							HSz = hszRef[0];
							Vals[i] = mpInt;
						}
						Delta = HSz + ((Vals[i] != null) ? Vals[i].length : 0);
						Ptr += Delta;
					} while (!(i >= 1));
					result = new TElSSHKey();
					result.setRSAPublicExponent(Vals[0]);
					result.setRSAPublicModulus(Vals[1]);
					result.setAlgorithm(0);
				}
			}
			else
			{
				i = 0;
				i--;
				// The DSS layout is p, q, g, y in that order, so four values are read into Vals[0]
				// through Vals[3].
				do
				{
					i++;
					{
						int[] hszRef = new int[1];
						hszRef[0] = HSz;
						byte[] mpInt = SBSSHUtils.readSSH2MPInt(Blob, Ptr, Len, hszRef);
						HSz = hszRef[0];
						Vals[i] = mpInt;
					}
					Delta = HSz + ((Vals[i] != null) ? Vals[i].length : 0);
					Ptr += Delta;
				} while (!(i >= 3));
				result = new TElSSHKey();
				result.setDSSP(Vals[0]);
				result.setDSSQ(Vals[1]);
				result.setDSSG(Vals[2]);
				result.setDSSY(Vals[3]);
				result.setAlgorithm(1);
			}
		}
		return result;
	}
	protected final void doAuthFailed(int AuthType)
	{
		// The event fires only when the failed method's bit is among the enabled authentication
		// types, so failures of disabled methods are not reported.
		if (((AuthType & super.FAuthenticationTypes) > 0) && (FOnAuthFailed.method.code != null))
		{
			FOnAuthFailed.invoke(this, AuthType);
		}
	}
	protected final boolean doFurtherAuthNeeded(String Username)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		TSBBoolean.assign(false).fpcDeepCopy(Res);
		// Without a handler no further authentication step is requested, since Res starts false.
		if (FOnFurtherAuthNeeded.method.code != null)
		{
			FOnFurtherAuthNeeded.invoke(this, Username, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doBeforeOpenSession()
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		// Sessions, shells, commands, subsystems and terminals are allowed by default: Res starts
		// true and only an assigned handler can refuse.
		TSBBoolean.assign(true).fpcDeepCopy(Res);
		if (FOnBeforeOpenSession.method.code != null)
		{
			FOnBeforeOpenSession.invoke(this, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doBeforeOpenShell(TElSSHTunnelConnection Conn)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		TSBBoolean.assign(true).fpcDeepCopy(Res);
		if (FOnBeforeOpenShell.method.code != null)
		{
			FOnBeforeOpenShell.invoke(this, Conn, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doBeforeOpenCommand(TElSSHTunnelConnection Conn, String Command)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		TSBBoolean.assign(true).fpcDeepCopy(Res);
		if (FOnBeforeOpenCommand.method.code != null)
		{
			FOnBeforeOpenCommand.invoke(this, Conn, Command, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doBeforeOpenSubsystem(TElSSHTunnelConnection Conn, String Subsystem)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		TSBBoolean.assign(true).fpcDeepCopy(Res);
		if (FOnBeforeOpenSubsystem.method.code != null)
		{
			// This handler takes the subsystem name before the connection, unlike the shell and
			// command handlers.
			FOnBeforeOpenSubsystem.invoke(this, Subsystem, Conn, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doBeforeOpenClientForwarding(String DestHost, int DestPort, String SrcHost, int SrcPort)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		// Client-side forwarding is refused unless a handler sets Res to true.
		TSBBoolean.assign(false).fpcDeepCopy(Res);
		if (FOnBeforeOpenClientForwarding.method.code != null)
		{
			FOnBeforeOpenClientForwarding.invoke(this, DestHost, DestPort, SrcHost, SrcPort, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doBeforeOpenX11Forwarding(String OrigIP, int OrigPort)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		TSBBoolean.assign(false).fpcDeepCopy(Res);
		if (FOnBeforeOpenX11Forwarding.method.code != null)
		{
			FOnBeforeOpenX11Forwarding.invoke(this, OrigIP, OrigPort, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doServerForwardingRequest(String Address, int Port, TSBInteger RealPort)
	{
		TSBBoolean Res;
		boolean result;
		TElSSHServerForwarding Fwd;
		int I;
		boolean Exists;
		Res = new TSBBoolean();
		result = false;
		Fwd = null;
		I = 0;
		Exists = false;
		// Remote forwarding is refused outright when no handler is assigned, and the list is not
		// consulted.
		TSBBoolean.assign(false).fpcDeepCopy(Res);
		if (FOnServerForwardingRequest.method.code != null)
		{
			Exists = false;
			int lastIndex = FAllowedServerForwardings.getCount() - 1;
			I = 0;
			if (lastIndex >= I)
			{
				I--;
				do
				{
					I++;
					// Entries match on host string and port; the stored port is the one the
					// handler reported, so a request for port 0 that the handler mapped to 5000 is
					// recorded as 5000 and a later request for port 0 does not match it.
					if ((org.freepascal.rtl.system.fpc_unicodestr_compare_equal(((TElSSHServerForwarding)FAllowedServerForwardings.getItem(I)).Host,Address) == 0) && (((TElSSHServerForwarding)FAllowedServerForwardings.getItem(I)).Port == Port))
					{
						Exists = true;
						break;
					}
				} while (!(lastIndex <= I));
			}
			if (!Exists)
			{
				// The handler may change RealPort to the port actually bound, and that value is
				// what gets recorded.
				FOnServerForwardingRequest.invoke(this, Address, Port, Res, RealPort);
				if (TSBBoolean.assign(Res))
				{
					Fwd = new TElSSHServerForwarding();
					Fwd.Host = Address;
					Fwd.Port = TSBInteger.assign(RealPort);
					FAllowedServerForwardings.add(Fwd);
				}
			}
			else
			{
				// A host and port already in the list is refused without consulting the handler,
				// so the same forwarding cannot be recorded twice.
				TSBBoolean.assign(false).fpcDeepCopy(Res);
			}
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final boolean doX11ForwardingRequest(boolean SingleConnection, String AuthProtocol, String AuthCookie, int ScreenNumber)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		// X11 forwarding requests are refused unless a handler accepts them.
		TSBBoolean.assign(false).fpcDeepCopy(Res);
		if (FOnX11ForwardingRequest.method.code != null)
		{
			FOnX11ForwardingRequest.invoke(this, SingleConnection, AuthProtocol, AuthCookie, ScreenNumber, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	protected final void doServerForwardingCancel(String Address, int Port)
	{
		int I;
		TElSSHServerForwarding Fwd;
		I = 0;
		Fwd = null;
		// The handler is told about the cancel even when no matching entry exists in the list.
		if (FOnServerForwardingCancel.method.code != null)
		{
			FOnServerForwardingCancel.invoke(this, Address, Port);
		}
		Fwd = null;
		int lastIndex = FAllowedServerForwardings.getCount() - 1;
		I = 0;
		if (lastIndex >= I)
		{
			I--;
			do
			{
				I++;
				// Only the first entry matching host and port is removed, after which the loop
				// stops.
				if ((org.freepascal.rtl.system.fpc_unicodestr_compare_equal(((TElSSHServerForwarding)FAllowedServerForwardings.getItem(I)).Host,Address) == 0) && (((TElSSHServerForwarding)FAllowedServerForwardings.getItem(I)).Port == Port))
				{
					Fwd = (TElSSHServerForwarding)FAllowedServerForwardings.getItem(I);
					FAllowedServerForwardings.removeAt(I);
					break;
				}
			} while (!(lastIndex <= I));
		}
		if (Fwd != null)
		{
			{
				Object[] fwdRef = new Object[1];
				fwdRef[0] = Fwd;
				// The removed entry belongs to the list, so it is freed here once it is taken out.
				ObnoRix.Base.SBUtils.freeAndNil(fwdRef);
				Fwd = (TElSSHServerForwarding) fwdRef[0];
			}
		}
	}
	protected final void doSpecialMessageReceived(int Code, byte[] Buffer, int Size)
	{
		if (FOnSpecialMessageReceived.method.code != null)
		{
			FOnSpecialMessageReceived.invoke(this, Code, Buffer, Size);
		}
	}
	protected final boolean doTerminalRequest(TElSSHTunnelConnection Conn, TElTerminalInfo TermInfo)
	{
		TSBBoolean Res;
		boolean result;
		Res = new TSBBoolean();
		result = false;
		TSBBoolean.assign(true).fpcDeepCopy(Res);
		if (FOnTerminalRequest.method.code != null)
		{
			FOnTerminalRequest.invoke(this, Conn, TermInfo, Res);
		}
		result = TSBBoolean.assign(Res);
		return result;
	}
	/**
	 * Does nothing here; tunnel setup and cancel are left to subclasses that override these
	 * methods.
	 */
	protected void connectTunnel(TElCustomSSHTunnel Tunnel, TObject Data, TElCustomSSHTunnelParams Params)
	{
	}
	protected void cancelTunnel(TElCustomSSHTunnel Tunnel)
	{
	}
	protected final boolean isTectiaClient()
	{
		boolean result;
		result = false;
		// sbPos returns a negative value when the marker is absent, so the result is true whenever
		// the marker occurs anywhere in the client's software name.
		if (SBStrUtils.sbPos(ObnoRix.Base.TByteArrayConst.assign(ObnoRix.SSHServer.SBSSHServer.SSH_BUFFER_SECURE_SHELL), FClientSoftwareName, 0) < 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	protected final boolean isWinFIOLClient()
	{
		boolean result;
		result = false;
		// Same test as isTectiaClient, but with a different marker constant.
		if (SBStrUtils.sbPos(ObnoRix.Base.TByteArrayConst.assign(ObnoRix.SSHServer.SBSSHServer.SSH_BUFFER_FSECURE_CLIENT), FClientSoftwareName, 0) < 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	protected final void finalizeZlib()
	{
		byte[] OutBuf;
		int OutLen;
		OutBuf = new byte[0];
		OutLen = 0;
		if (FZlibInitialized)
		{
			try
			{
				// A 64 KiB buffer receives whatever the compressor flushes on finalization; that
				// output is not sent anywhere and is released below.
				OutLen = 65536;
				byte[][] OutBufRef = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(OutBufRef, 0);
				OutBufRef[0] = OutBuf;
				ObnoRix.Base.SBUtils.setLength(OutBufRef, OutLen);
				OutBuf = OutBufRef[0];
				{
					byte[][] ref0 = new byte[1][];
					org.freepascal.rtl.system.fpc_initialize_array_dynarr(ref0, 0);
					ref0[0] = OutBuf;
					int[] ref1 = new int[1];
					ref1[0] = OutLen;
					SBZlib.finalizeCompressionEx(super.FSSH2CompressionCtx, ref0, ref1);
					OutBuf = ref0[0];
					OutLen = ref1[0];
				}
				// The decompression context is finalized after the compression context, and is
				// skipped if compression finalization throws.
				SBZlib.finalizeDecompressionEx(super.FSSH2DecompressionCtx);
			}
			finally
			{
				// The flag is cleared and the buffer released even when finalization throws, so a
				// later call does not try to finalize the same contexts again.
				FZlibInitialized = false;
				byte[][] ref0 = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(ref0, 0);
				ref0[0] = OutBuf;
				ObnoRix.Base.SBUtils.releaseArray(ref0);
				OutBuf = ref0[0];
			}
		}
	}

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
						result = SBUtils.sbConcatArrays(SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_RSA]), false), Tmp1, Tmp2);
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
						result = SBUtils.sbConcatMultipleArrays(new byte[][] { SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_DSS]), false), Tmp1, Tmp2, Tmp3, Tmp4 });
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
							result = SBUtils.sbConcatMultipleArrays(new byte[][] { SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2PublicStrings[SBSSHConstants.SSH_PK_ECDSA_FIRST + key.getCurveID()]), false), SBSSHUtils.writeString(SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[key.getCurveID()]), false), SBSSHUtils.writeString(SBUtils.sbConcatMultipleArrays(new byte[][] { SBUtils.getByteArrayFromByte((byte) 4), key.getECCQX(), key.getECCQY() }), false) });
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

/*
 * Implements the server side of an SSH connection on top of TElSSHClass. open resets
 * per-connection state and starts the handshake. dataAvailable pulls bytes through doReceive into
 * the input buffer and hands them to analyseBuffer once enough have arrived. The two close methods
 * shut the channels and return the state to ssBefore. Every public operation that changes
 * connection state holds the shared resource as a writer for its whole body, so these operations
 * run one at a time, and open must run before dataAvailable because open sets how many bytes are
 * awaited.
 */


/**
 * Server connection object; the inherited input buffer, channel list, sequence numbers and lock
 * are reset or used here, while the fields below add server-only handshake, authentication and
 * channel-policy state.
 */

    /**
     * Public entry point: validates the license, then resets every per-connection value under the
     * write lock before the first byte is read or sent.
     */
    public final void open() {
        // The license check runs before the lock is taken, so a rejected call throws
        // EElLicenseError without touching any state.
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSHS))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        if ((SBUtils.getVersion() != 0) || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
            SBSSHServer.tickCounter();
        FSharedResource.waitToWrite();
        try {
            // Compression state from a previous connection is finalized first, so reopening starts
            // without a live compressor.
            if (FZlibInitialized)
                finalizeZlib();

            FInBufferIndex = 0;
            // The first read asks for up to 255 bytes; dataAvailable requests exactly this many
            // from doReceive.
            FInBufferNeeded = 255;
            FServerState = TSSHServerState.ssBefore;
            // setLength takes a one-element holder so it can swap in a new array; the result is
            // read back into the field afterwards.
            byte[][] clientSoftwareName = new byte[][] { FClientSoftwareName };
            SBUtils.setLength(clientSoftwareName, 0);
            FClientSoftwareName = clientSoftwareName[0];
            FClientCloseReason = "";
            FLastError = 0;
            // Traffic restarts unencrypted, and both sequence numbers and block sizes are zeroed,
            // so packet framing begins from scratch.
            FSSH2State = TSSH1State.stNotEncrypted;
            FLastChannelIndex = 0;
            clearChannels();
            FSSH2ServerSequenceNumber = 0;
            FSSH2ClientSequenceNumber = 0;
            FSSH2Params.EncCSBlockSize = 0;
            FSSH2Params.EncSCBlockSize = 0;
            FSSH2AuthenticationPassed = false;
            FActiveService = TSSHServerProtService.spsNone;
            FRenegotiating = false;
            FKexInitSent = false;
            FAfterSendKexInit = false;
            // Cleared here and not in close, so the accepted-key list survives a close until the
            // next open.
            FPassedKeys.clear();
            FKexKeyIndex = -1;
            byte[][] inSpool = new byte[][] { FInSpool };
            SBUtils.setLength(inSpool, 0);
            FInSpool = inSpool[0];
            FTotalBytesSent = 0;
            FTotalBytesReceived = 0;

            // In the default handshake mode the identification string is sent at once, before any
            // client data is read.
            if (FObfuscateHandshake == false)
                sendIdentificationString();
            else {
                // In the other handshake mode nothing is sent yet; the three seed flags are reset,
                // and the first read is cut to 24 bytes.
                FObfuscationSeedReceived = false;
                FObfuscationInitialized = false;
                FObfuscationFailed = false;
                // the obfuscation seed is read before the identification string
                FInBufferNeeded = 24;
            }
        } finally {
            // Released in finally, so an exception from finalizeZlib or the send does not leave
            // the lock held.
            FSharedResource.done();
        }
    }

    /**
     * Opens a server-initiated forwarded TCP channel. Data is attached to the new connection
     * object, and the channel-open request is sent while the lock is held.
     */
    public final void openServerForwarding(String Address, int Port, String SrcHost, int SrcPort, TObject Data) {
        TElSSHServerTunnelConnection Conn;

        FSharedResource.waitToWrite();
        try {
            Conn = null;
            TElSSHServerTunnelConnection[] connections = new TElSSHServerTunnelConnection[1];
            connections[0] = Conn;
            // ssh2CreateChannel returns the new channel through the one-element array; the code
            // after it relies on that slot being filled.
            ssh2CreateChannel(null, connections);
            Conn = connections[0];

            Conn.setData(Data);
            // Local window is 128 * 1024 = 131072 bytes and the maximum packet is 32 * 1024 =
            // 32768 bytes; these fixed values ignore FDefaultWindowSize.
            Conn.setWindowSize(128 * 1024);
            Conn.setMaxPacketSize(32 * 1024);

            // Marks the channel as opened by the server, so it can be told apart from
            // client-requested forwardings.
            Conn.FServerPF = true;
            ssh2SendChannelOpenForwardedTcpIp(Conn, Address, Port, SrcHost, SrcPort);
        } finally {
            FSharedResource.done();

        }
    }

    /**
     * Opens a server-initiated X11 channel with the same window and packet limits as
     * openServerForwarding. The originator host and port are stored on the connection before the
     * request goes out.
     */
    public final void openX11Forwarding(String OrigHost, int OrigPort, TObject Data) {
        TElSSHServerTunnelConnection Conn;

        FSharedResource.waitToWrite();
        try {
            Conn = null;
            TElSSHServerTunnelConnection[] connections = new TElSSHServerTunnelConnection[1];
            connections[0] = Conn;
            ssh2CreateChannel(null, connections);
            Conn = connections[0];

            Conn.setData(Data);
            Conn.setWindowSize(128 * 1024);
            Conn.setMaxPacketSize(32 * 1024);

            Conn.FX11F = true;
            // The origin is stored on the channel as well as sent, so it stays available after the
            // open request.
            Conn.FX11Host = OrigHost;
            Conn.FX11Port = OrigPort;
            ssh2SendChannelOpenX11(Conn, OrigHost, OrigPort);
        } finally {
            FSharedResource.done();

        }
    }

    /**
     * Reads at most FInBufferNeeded bytes per call and appends them to FInBuffer at
     * FInBufferIndex. For example, after open the index is 0 and 255 bytes are needed; receiving
     * 40 leaves the index at 40 with 215 still needed. When FInBufferNeeded is 0 the call does
     * nothing.
     */
    public final void dataAvailable() {
        TSBInteger Written = new TSBInteger();
        byte[][] Buffer = new byte[1][];
        byte[] LTmpBuf;

        FSharedResource.waitToWrite();
        try {
            if (FInBufferNeeded != 0) {
                // Grows FInBuffer to hold index plus needed bytes. For example, an index of 100,
                // 155 bytes needed and a 200-byte buffer give a resize to 255.
                if ((FInBufferIndex + FInBufferNeeded) > (FInBuffer != null ? FInBuffer.length : 0)) {
                    Buffer[0] = FInBuffer;
                    SBSSHCommon.sshMemoryManager().resizeArray(Buffer, FInBufferIndex + FInBufferNeeded);
                    FInBuffer = Buffer[0];
                }

                // The receive scratch buffer only needs room for one request, so it grows to
                // FInBufferNeeded and never shrinks.
                if ((FRecvBuffer != null ? FRecvBuffer.length : 0) < FInBufferNeeded) {
                    Buffer[0] = FRecvBuffer;
                    SBSSHCommon.sshMemoryManager().resizeArray(Buffer, FInBufferNeeded);
                    FRecvBuffer = Buffer[0];
                }
                // The original scratch buffer is kept so that, if doReceive hands back a different
                // array, the data can be copied into the owned buffer.
                LTmpBuf = FRecvBuffer;
                try {
                    Buffer[0] = FRecvBuffer;
                    doReceive(Buffer, FInBufferNeeded, Written);
                    FRecvBuffer = Buffer[0];
                } finally {
                    // the receive handler may have replaced the buffer; copy the data back
                    if (FRecvBuffer != LTmpBuf) {
                        // If the handler reports more bytes than were requested, Written is capped
                        // at FInBufferNeeded before copying. For example, with 24 needed and 30
                        // reported, only 24 bytes are moved.
                        if (TSBInteger.greater(Written, FInBufferNeeded))
                            TSBInteger.assign(FInBufferNeeded).fpcDeepCopy(Written);

                        SBUtils.sbMove(FRecvBuffer, 0, LTmpBuf, 0, TSBInteger.assign(Written));
                        FRecvBuffer = LTmpBuf;
                    }
                }

                // Appends the received bytes at the current index; this runs even when Written is
                // 0, in which case nothing is copied.
                SBUtils.sbMove(FRecvBuffer, 0, FInBuffer, FInBufferIndex, TSBInteger.assign(Written));

                // A zero-byte read leaves the index and count untouched and does not call
                // analyseBuffer.
                if (TSBInteger.greater(Written, 0)) {
                    FInBufferIndex = TSBInteger.assign(TSBInteger.plus(FInBufferIndex, Written));
                    FInBufferNeeded = TSBInteger.assign(TSBInteger.minus(FInBufferNeeded, Written));

                    // The buffer is parsed once the requested count is complete, or after every
                    // read while the state ordinal is 1, even if bytes are still outstanding.
                    if ((FInBufferNeeded <= 0) || (FServerState.fpcOrdinal() == 1))
                        analyseBuffer();

                }
            }
        } finally {
            FSharedResource.done();
        }
    }

    /**
     * The flag is set before ssh2SendKexInit so the key-exchange handling sees a renegotiation
     * rather than the first exchange.
     */
    public void renegotiateCiphers() {
        getSharedResource().waitToWrite();
        try {

            FRenegotiating = true;
            ssh2SendKexInit();
        } finally {
            getSharedResource().done();
        }
    }

    /**
     * Closes every channel without forcing, then closes the transport with the given mode and
     * resets the state to ssBefore, all under one write lock.
     */
    @Override
    public void close(boolean Forced) {
        TElSSHServerTunnelConnection Conn = null;
        int I = 0;

        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSHS))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        FSharedResource.waitToWrite();
        try {
            I = 0;
            // The channel count is re-read on each pass because closing a channel may remove it
            // from FChannels.
            while (FChannels.getCount() > I) {
                Conn = (TElSSHServerTunnelConnection)FChannels.getItem(I);
                if (Conn != null)
                    Conn.close(false);

                // advance only if the channel was not removed from the list
                if (((FChannels.getCount() > I) == false) || (((FChannels.getItem(I)) != Conn) != false)) {

                } else
                    ++I;

            }
            // The transport is closed only after the channel loop, so channels are shut before the
            // connection.
            super.close(Forced);
            FServerState = TSSHServerState.ssBefore;
        } finally {
            FSharedResource.done();

        }
    }

    /**
     * Closes by sending the error code and reason through closeByError, then resets the state.
     * Channels are not walked one by one as they are in close(boolean).
     */
    public final void close(int ErrorCode, String Reason) {
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSHS))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        FSharedResource.waitToWrite();
        try {
            closeByError(ErrorCode, Reason);
            FServerState = TSSHServerState.ssBefore;
        } finally {
            FSharedResource.done();
        }
    }

    public String getClientCloseReason() {
        String result = "";
        result = FClientCloseReason;
        return result;
    }

    @Override
    public String getUserName() {
        String result = "";
        result = super.getUserName();
        return result;
    }

    public byte[] getChangePwdPrompt() {
        byte[] result = new byte[0];
        result = FChangePwdPrompt;
        return result;
    }

    public void setChangePwdPrompt(byte[] Value) {
        FChangePwdPrompt = Value;
    }

    /**
     * Plural-named alias that delegates to the inherited getAuthTypePriority with the same index.
     */
    public final int getAuthTypePriorities(int Index) {
        int result = 0;
        result = getAuthTypePriority(Index);
        return result;
    }

    /**
     * Delegates to the inherited setAuthTypePriority; index and value checks, if any, happen
     * there.
     */
    public final void setAuthTypePriorities(int Index, int Value) {
        setAuthTypePriority(Index, Value);
    }

    public int getDefaultWindowSize() {
        int result = 0;
        result = FDefaultWindowSize;

        return result;
    }

    public void setDefaultWindowSize(int Value) {
        FDefaultWindowSize = Value;

    }

    public int getMinWindowSize() {
        int result = 0;
        result = FMinWindowSize;

        return result;
    }

    public void setMinWindowSize(int Value) {
        FMinWindowSize = Value;

    }

    public TElSSHServerAdditionalSettings getAdditionalSettings() {
        TElSSHServerAdditionalSettings result = null;
        result = FAdditionalSettings;

        return result;
    }

    public TElStringList getAllowedSubsystems() {
        TElStringList result = null;
        result = FAllowedSubsystems;

        return result;
    }

    public TElSSHCustomKeyStorage getKexKeyStorage() {
        TElSSHCustomKeyStorage result = null;
        result = FKexKeyStorage;

        return result;
    }

    public TSBSSHBannerSendStage getBannerSendStage() {
        TSBSSHBannerSendStage result = TSBSSHBannerSendStage.bssBeforeAuth;
        result = FBannerSendStage;
        return result;
    }

    public void setBannerSendStage(TSBSSHBannerSendStage Value) {
        FBannerSendStage = Value;
    }

    public TSBSSHAuthOrder getSSHAuthOrder() {
        TSBSSHAuthOrder result = TSBSSHAuthOrder.aoDefault;
        result = FAuthOrder;
        return result;
    }

    public void setSSHAuthOrder(TSBSSHAuthOrder Value) {
        FAuthOrder = Value;
    }

    /**
     * Returns a new event object with the stored handler copied into it, so changing the result
     * does not change the server's handler.
     */
    public TSSHAuthAttemptEvent getOnAuthAttempt() {
        TSSHAuthAttemptEvent result = new TSSHAuthAttemptEvent();
        ((FpcBaseProcVarType) FOnAuthAttempt).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given handler into the existing field object rather than replacing the reference,
     * so FOnAuthAttempt must already be non-null. The same copy-in and copy-out pattern holds for
     * every event accessor below.
     */
    public void setOnAuthAttempt(TSSHAuthAttemptEvent Value) {
        Value.fpcDeepCopy(FOnAuthAttempt);
    }

    public TSSHAuthenticationFailedEvent getOnAuthFailed() {
        TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
        ((FpcBaseProcVarType) FOnAuthFailed).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthFailed(TSSHAuthenticationFailedEvent Value) {
        Value.fpcDeepCopy(FOnAuthFailed);
    }

    public TSSHAuthBannerEvent getOnAuthBanner() {
        TSSHAuthBannerEvent result = new TSSHAuthBannerEvent();
        ((FpcBaseProcVarType) FOnAuthBanner).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthBanner(TSSHAuthBannerEvent Value) {
        Value.fpcDeepCopy(FOnAuthBanner);
    }

    public TSSHAuthPasswordEvent getOnAuthPassword() {
        TSSHAuthPasswordEvent result = new TSSHAuthPasswordEvent();
        ((FpcBaseProcVarType) FOnAuthPassword).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthPassword(TSSHAuthPasswordEvent Value) {
        Value.fpcDeepCopy(FOnAuthPassword);
    }

    public TSSHAuthPasswordChangeEvent getOnAuthPasswordChange() {
        TSSHAuthPasswordChangeEvent result = new TSSHAuthPasswordChangeEvent();
        ((FpcBaseProcVarType) FOnAuthPasswordChange).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthPasswordChange(TSSHAuthPasswordChangeEvent Value) {
        Value.fpcDeepCopy(FOnAuthPasswordChange);
    }

    public TSSHAuthPublicKeyEvent getOnAuthPublicKey() {
        TSSHAuthPublicKeyEvent result = new TSSHAuthPublicKeyEvent();
        ((FpcBaseProcVarType) FOnAuthPublicKey).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthPublicKey(TSSHAuthPublicKeyEvent Value) {
        Value.fpcDeepCopy(FOnAuthPublicKey);
    }

    public TSSHAuthHostbasedEvent getOnAuthHostbased() {
        TSSHAuthHostbasedEvent result = new TSSHAuthHostbasedEvent();
        ((FpcBaseProcVarType) FOnAuthHostbased).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthHostbased(TSSHAuthHostbasedEvent Value) {
        Value.fpcDeepCopy(FOnAuthHostbased);
    }

    public TSSHAuthKeyboardEvent getOnAuthKeyboard() {
        TSSHAuthKeyboardEvent result = new TSSHAuthKeyboardEvent();
        ((FpcBaseProcVarType) FOnAuthKeyboard).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthKeyboard(TSSHAuthKeyboardEvent Value) {
        Value.fpcDeepCopy(FOnAuthKeyboard);
    }

    public TSSHAuthKeyboardResponseEvent getOnAuthKeyboardResponse() {
        TSSHAuthKeyboardResponseEvent result = new TSSHAuthKeyboardResponseEvent();
        ((FpcBaseProcVarType) FOnAuthKeyboardResponse).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthKeyboardResponse(TSSHAuthKeyboardResponseEvent Value) {
        Value.fpcDeepCopy(FOnAuthKeyboardResponse);
    }

    public TSSHFurtherAuthNeededEvent getOnFurtherAuthNeeded() {
        TSSHFurtherAuthNeededEvent result = new TSSHFurtherAuthNeededEvent();
        ((FpcBaseProcVarType) FOnFurtherAuthNeeded).fpcDeepCopy(result);
        return result;
    }

    public void setOnFurtherAuthNeeded(TSSHFurtherAuthNeededEvent Value) {
        Value.fpcDeepCopy(FOnFurtherAuthNeeded);
    }

    public TSSHBeforeOpenSessionEvent getOnBeforeOpenSession() {
        TSSHBeforeOpenSessionEvent result = new TSSHBeforeOpenSessionEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenSession).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenSession(TSSHBeforeOpenSessionEvent Value) {
        Value.fpcDeepCopy(FOnBeforeOpenSession);
    }

    public TSSHBeforeOpenShellEvent getOnBeforeOpenShell() {
        TSSHBeforeOpenShellEvent result = new TSSHBeforeOpenShellEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenShell).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenShell(TSSHBeforeOpenShellEvent Value) {
        Value.fpcDeepCopy(FOnBeforeOpenShell);
    }

    public TSSHBeforeOpenCommandEvent getOnBeforeOpenCommand() {
        TSSHBeforeOpenCommandEvent result = new TSSHBeforeOpenCommandEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenCommand).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenCommand(TSSHBeforeOpenCommandEvent Value) {
        Value.fpcDeepCopy(FOnBeforeOpenCommand);
    }

    public TSSHBeforeOpenSubsystemEvent getOnBeforeOpenSubsystem() {
        TSSHBeforeOpenSubsystemEvent result = new TSSHBeforeOpenSubsystemEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenSubsystem).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeOpenSubsystem(TSSHBeforeOpenSubsystemEvent Value) {
        Value.fpcDeepCopy(FOnBeforeOpenSubsystem);
    }

    /**
     * Last of the event accessors; like the others, it hands out a copy rather than the stored
     * object.
     */
    public TSSHBeforeOpenClientForwardingEvent getOnBeforeOpenClientForwarding() {
        TSSHBeforeOpenClientForwardingEvent result = new TSSHBeforeOpenClientForwardingEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenClientForwarding).fpcDeepCopy(result);
        return result;
    }

    /**
     * The value is copied into FOnBeforeOpenClientForwarding, so later changes to the caller's
     * object do not affect the server.
     */
    public void setOnBeforeOpenClientForwarding(TSSHBeforeOpenClientForwardingEvent Value) {
        Value.fpcDeepCopy(FOnBeforeOpenClientForwarding);
    }

/*
 * Holds the server's SSH event handlers, one field per event such as opening a session, shell,
 * command, subsystem, client or server forwarding, or X11 forwarding, and exposes each through a
 * get/set pair built on FpcBaseProcVarType.fpcDeepCopy. Getters never hand out the stored field:
 * they allocate a new handler object and copy the stored one into it. Setters never replace the
 * field reference: they copy the argument's contents into the object the field already holds.
 * Neither path assigns a field, so every pair depends on its field already holding an object
 * before the first get or set.
 */


// Event handler properties: each getter returns a copy of the stored handler, each setter copies the new handler into the stored field.

    public TSSHBeforeOpenX11ForwardingEvent getOnBeforeOpenX11Forwarding() {
        // A new instance is created on every call, so two calls return two distinct objects even
        // when the handler has not changed in between.
        TSSHBeforeOpenX11ForwardingEvent result = new TSSHBeforeOpenX11ForwardingEvent();
        ((FpcBaseProcVarType) FOnBeforeOpenX11Forwarding).fpcDeepCopy(result);
        // The caller owns this copy, and the stored handler is not reachable through it; changing
        // the returned object leaves the server's handler as it was.
        return result;
    }

    /**
     * Here the argument is the copy source and the field is the destination, the reverse of the
     * getter, so newValue must not be null. After the call the server keeps no reference to
     * newValue, and later changes to that object do not reach the stored handler.
     */
    public void setOnBeforeOpenX11Forwarding(TSSHBeforeOpenX11ForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnBeforeOpenX11Forwarding);
    }

    public TSSHOpenSessionEvent getOnOpenSession() {
        TSSHOpenSessionEvent result = new TSSHOpenSessionEvent();
        ((FpcBaseProcVarType) FOnOpenSession).fpcDeepCopy(result);
        return result;
    }

    /**
     * Passing in the object just returned by getOnOpenSession copies the same contents back, so
     * the stored handler ends up equal to what it was before.
     */
    public void setOnOpenSession(TSSHOpenSessionEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenSession);
    }

    public TSSHOpenShellEvent getOnOpenShell() {
        TSSHOpenShellEvent result = new TSSHOpenShellEvent();
        ((FpcBaseProcVarType) FOnOpenShell).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenShell(TSSHOpenShellEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenShell);
    }

    public TSSHOpenCommandEvent getOnOpenCommand() {
        TSSHOpenCommandEvent result = new TSSHOpenCommandEvent();
        ((FpcBaseProcVarType) FOnOpenCommand).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenCommand(TSSHOpenCommandEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenCommand);
    }

    public TSSHOpenSubsystemEvent getOnOpenSubsystem() {
        TSSHOpenSubsystemEvent result = new TSSHOpenSubsystemEvent();
        ((FpcBaseProcVarType) FOnOpenSubsystem).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenSubsystem(TSSHOpenSubsystemEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenSubsystem);
    }

    public TSSHOpenClientForwardingEvent getOnOpenClientForwarding() {
        TSSHOpenClientForwardingEvent result = new TSSHOpenClientForwardingEvent();
        ((FpcBaseProcVarType) FOnOpenClientForwarding).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenClientForwarding(TSSHOpenClientForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenClientForwarding);
    }

    public TSSHOpenServerForwardingEvent getOnOpenServerForwarding() {
        TSSHOpenServerForwardingEvent result = new TSSHOpenServerForwardingEvent();
        ((FpcBaseProcVarType) FOnOpenServerForwarding).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenServerForwarding(TSSHOpenServerForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenServerForwarding);
    }

    public TSSHOpenX11ForwardingEvent getOnOpenX11Forwarding() {
        TSSHOpenX11ForwardingEvent result = new TSSHOpenX11ForwardingEvent();
        ((FpcBaseProcVarType) FOnOpenX11Forwarding).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenX11Forwarding(TSSHOpenX11ForwardingEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnOpenX11Forwarding);
    }

    /**
     * Failed, request and cancel forwarding handlers are kept in three separate fields, so setting
     * one of them never alters the other two.
     */
    public TSSHServerForwardingFailedEvent getOnServerForwardingFailed() {
        TSSHServerForwardingFailedEvent result = new TSSHServerForwardingFailedEvent();
        ((FpcBaseProcVarType) FOnServerForwardingFailed).fpcDeepCopy(result);
        return result;
    }

    public void setOnServerForwardingFailed(TSSHServerForwardingFailedEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnServerForwardingFailed);
    }

    public TSSHServerForwardingRequestEvent getOnServerForwardingRequest() {
        TSSHServerForwardingRequestEvent result = new TSSHServerForwardingRequestEvent();
        ((FpcBaseProcVarType) FOnServerForwardingRequest).fpcDeepCopy(result);
        return result;
    }

    public void setOnServerForwardingRequest(TSSHServerForwardingRequestEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnServerForwardingRequest);
    }

    public TSSHServerForwardingCancelEvent getOnServerForwardingCancel() {
        TSSHServerForwardingCancelEvent result = new TSSHServerForwardingCancelEvent();
        ((FpcBaseProcVarType) FOnServerForwardingCancel).fpcDeepCopy(result);
        return result;
    }

    public void setOnServerForwardingCancel(TSSHServerForwardingCancelEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnServerForwardingCancel);
    }

    public TSSHX11ForwardingRequestEvent getOnX11ForwardingRequest() {
        TSSHX11ForwardingRequestEvent result = new TSSHX11ForwardingRequestEvent();
        ((FpcBaseProcVarType) FOnX11ForwardingRequest).fpcDeepCopy(result);
        return result;
    }

    public void setOnX11ForwardingRequest(TSSHX11ForwardingRequestEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnX11ForwardingRequest);
    }

    public TSSHTerminalRequestEvent getOnTerminalRequest() {
        TSSHTerminalRequestEvent result = new TSSHTerminalRequestEvent();
        ((FpcBaseProcVarType) FOnTerminalRequest).fpcDeepCopy(result);
        return result;
    }

    public void setOnTerminalRequest(TSSHTerminalRequestEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnTerminalRequest);
    }

    public TSSHSpecialMessageEvent getOnSpecialMessageReceived() {
        TSSHSpecialMessageEvent result = new TSSHSpecialMessageEvent();
        ((FpcBaseProcVarType) FOnSpecialMessageReceived).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copying a handler from one server to another through these accessors moves only contents;
     * the two servers still hold separate handler objects afterwards.
     */
    public void setOnSpecialMessageReceived(TSSHSpecialMessageEvent newValue) {
        ((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnSpecialMessageReceived);
    }

    /**
     * Lets any Throwable, including a checked exception, leave a method without a throws clause
     * for it. The declared RuntimeException return type never yields a value. It only allows a
     * caller to write throw rethrow(e), so that Java's flow analysis treats the statement as
     * ending that path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast performs no runtime check and the original object is thrown
        // unchanged, without a ClassCastException for checked types.
        throw (T) thrown;
    }
}
