package ObnoRix.SSHClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBECMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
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
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.SBSSHCommon;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnelParams;
import ObnoRix.SSHCommon.TElLocalPortForwardSSHTunnel;
import ObnoRix.SSHCommon.TElLocalPortForwardSSHTunnelParams;
import ObnoRix.SSHCommon.TElRemotePortForwardSSHTunnel;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElShellSSHTunnel;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TElX11ForwardSSHTunnel;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSBSSHKeyFormat;
import ObnoRix.SSHCommon.TSSH1State;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHCommandExecutionEvent;
import ObnoRix.SSHCommon.TSSHPasswordChangeRequestEvent;
import ObnoRix.SSHCommon.TSSHPrivateKeyNeededEvent;
import ObnoRix.SSHCommon.TSSHReceiveState;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.freepascal.rtl.TObject;

/**
 * The client side of SSH 2: the transport (RFC 4253: version exchange, algorithm negotiation,
 * Diffie-Hellman, group exchange (RFC 4419), ECDH (RFC 5656) and Curve25519 (RFC 8731) key
 * exchange, packet encryption, MAC and compression), user authentication (RFC 4252: password,
 * public key, keyboard-interactive (RFC 4256) and host-based) and the connection protocol (RFC
 * 4254: session channels running a shell, commands or a subsystem, direct and remote TCP/IP
 * forwarding, X11 forwarding). The transport is driven from outside like the server's: the
 * client writes through OnSend, and dataAvailable reads through OnReceive whenever data can be
 * read. The connection counts as active (OnOpenConnection) once the user is authenticated;
 * the tunnels of the tunnel list that are set to open automatically are opened then.
 * <p>
 * Packets follow the server's layout: a packet is length, padding length, payload and padding,
 * encrypted as a whole and followed by the MAC, except for the AEAD ciphers (codes 31 to 36),
 * which leave the length out of the block alignment. The keys of each direction change when the
 * NEWKEYS message of that direction is sent or received; while a key exchange runs, only
 * transport and key exchange messages go out and the others wait until it ends.
 */
public class TElSSHClient extends TElSSHClass
{
	/** Where the client stands in the version exchange. */
	protected static final int csBefore = 0;
	protected static final int csIdentificationLineSent = 1;
	protected static final int csIdentificationLineReceived = 2;

	/** Greatest amount of channel data put into one packet. */
	protected static final int MAX_CHANNEL_DATA = 32768;

	/** The prime of the Oakley group 2 (RFC 2409), for diffie-hellman-group1-sha1. */
	protected static final String DH_GROUP1_PRIME = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
	/** The prime of the 2048-bit MODP group 14 (RFC 3526), for diffie-hellman-group14-sha1. */
	protected static final String DH_GROUP14_PRIME = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";

	/** Group sizes asked for in a group exchange (RFC 4419): minimum, preferred, maximum. */
	protected static final int GEX_MIN = 1024;
	protected static final int GEX_PREFERRED = 2048;
	protected static final int GEX_MAX = 8192;

	// services (RFC 4253 section 10) and authentication methods (RFC 4252, RFC 4256)
	protected static final String SERVICE_USERAUTH = "ssh-userauth";
	protected static final String SERVICE_CONNECTION = "ssh-connection";
	protected static final String AUTH_NONE = "none";
	protected static final String AUTH_PUBLICKEY = "publickey";
	protected static final String AUTH_PASSWORD = "password";
	protected static final String AUTH_HOSTBASED = "hostbased";
	protected static final String AUTH_KEYBOARD_INTERACTIVE = "keyboard-interactive";

	// names of the connection protocol (RFC 4254) the client sends
	protected static final String CHANNEL_SESSION = "session";
	protected static final String CHANNEL_DIRECT_TCPIP = "direct-tcpip";
	protected static final String CHANNEL_FORWARDED_TCPIP = "forwarded-tcpip";
	protected static final String CHANNEL_X11 = "x11";
	protected static final String REQUEST_PTY = "pty-req";
	protected static final String REQUEST_X11 = "x11-req";
	protected static final String REQUEST_ENV = "env";
	protected static final String REQUEST_SHELL = "shell";
	protected static final String REQUEST_EXEC = "exec";
	protected static final String REQUEST_SUBSYSTEM = "subsystem";
	protected static final String REQUEST_WINDOW_CHANGE = "window-change";
	protected static final String REQUEST_SIGNAL = "signal";
	protected static final String REQUEST_EXIT_STATUS = "exit-status";
	protected static final String REQUEST_EXIT_SIGNAL = "exit-signal";
	protected static final String REQUEST_KEEPALIVE = "keepalive@openssh.com";
	protected static final String REQUEST_TCPIP_FORWARD = "tcpip-forward";
	protected static final String REQUEST_CANCEL_TCPIP_FORWARD = "cancel-tcpip-forward";

	/** Placeholder queued for a global request whose reply needs no handling. */
	protected static final Object NO_REPLY_HANDLER = new Object();

	protected int FClientState;
	protected String FServerSoftwareName;
	protected String FServerCloseReason;
	protected String FKbdIntName;
	protected String FKbdIntInstruction;
	protected TSBSSHAuthOrder FAuthOrder;
	protected int[] FAuthPriorities;
	protected int FAuthAttempts;
	protected TSBSSHCertAuthMode FCertAuthMode;
	protected boolean FAutoAdjustCiphers;
	protected boolean FRequestPasswordChange;
	protected int FDefaultWindowSize;
	protected int FMinWindowSize;
	protected int FMaxSSHPacketSize;
	protected TSSHPrivateKeyNeededEvent FOnPrivateKeyNeeded;
	protected TSSHPasswordChangeRequestEvent FOnPasswordChangeRequest;
	protected TSSHCommandExecutionEvent FOnSendCommandRequest;

	// key exchange
	/** The name-lists of the own KEXINIT, by list index 0 to 7. */
	protected String[][] FKexLists;
	protected boolean FKexInitSent;
	protected boolean FIgnoreNextKexPacket;
	protected boolean FFirstKexDone;
	protected BigInteger FDHP;
	protected BigInteger FDHG;
	protected BigInteger FDHX;
	protected BigInteger FDHE;
	protected KeyPair FECDHKeys;
	protected byte[] FECDHPoint;
	/** The pending keys: IV, encryption key and MAC key, client to server then server to client. */
	protected byte[][] FPendingKeys;
	protected java.util.ArrayList<byte[]> FDeferredPackets;

	// the algorithms each direction uses now (the negotiated ones take over with NEWKEYS)
	protected boolean FOutEncrypted;
	protected boolean FInEncrypted;
	protected int FOutEncAlg;
	protected int FOutMacAlg;
	protected int FOutCompAlg;
	protected int FInEncAlg;
	protected int FInMacAlg;
	protected int FInCompAlg;
	protected int FInBlockSize;
	protected int FOutBlockSize;
	protected boolean FOutCompressing;
	protected boolean FInDecompressing;
	protected boolean FZlibInitialized;
	protected byte[] FDecompressionBuffer;
	protected byte[] FClientIV;
	protected byte[] FServerIV;
	protected int FClientCounterLow;
	protected int FClientCounterHigh;
	protected boolean FClientCounterSet;
	protected int FServerCounterLow;
	protected int FServerCounterHigh;
	protected boolean FServerCounterSet;

	// user authentication
	protected int FServerAuthTypes;
	protected int FCurrentAuthType;
	protected int[] FAuthTries;
	protected int FKeyIndex;
	protected TElSSHKey FAuthKey;
	protected byte[] FAuthKeyBlob;
	protected String FAuthKeyAlgorithm;
	protected TElSSHAuthHandler FAuthKeyHandler;

	// connection protocol
	protected ArrayDeque<Object> FGlobalRequests;
	protected boolean FClosing;

	/**
	 * Checks the licence, then resets every per-connection value and sends the identification
	 * line (after the obfuscation seed when the handshake is obfuscated).
	 */
	public void open()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSHC))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		FSharedResource.waitToWrite();
		try
		{
			if (FZlibInitialized)
				finalizeZlib();
			resetConnectionState();
			if ((FVersions & SBSSHCommon.sbSSH2) == 0)
			{
				doError(SBSSHConstants.ERROR_SSH_PROTOCOL_VERSION_NOT_SUPPORTED);
				doCloseConnection();
				return;
			}
			FClientState = csIdentificationLineSent;
			if (FObfuscateHandshake)
				sendObfuscationSeed();
			sendIdentificationString();
		}
		finally
		{
			FSharedResource.done();
		}
	}

	protected final void resetConnectionState()
	{
		FInBufferIndex = 0;
		FInBufferNeeded = 255;
		FInBufferOffset = 0;
		FInBufferDeobfuscatedBytes = 0;
		FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
		FClientState = csBefore;
		FLastError = 0;
		FVersion = 0;
		FSSH2State = TSSH1State.stNotEncrypted;
		FLastChannelIndex = 0;
		clearChannels();
		FSSH2ClientSequenceNumber = 0;
		FSSH2ServerSequenceNumber = 0;
		FSSH2Params.EncCSBlockSize = 0;
		FSSH2Params.EncSCBlockSize = 0;
		FSSH2Params.SessionID = new byte[0];
		FSSH2AuthenticationPassed = false;
		FSSH2LastUserauthMethod = 0;
		FKexActive = false;
		FKexInitSent = false;
		FIgnoreNextKexPacket = false;
		FFirstKexDone = false;
		FOutEncrypted = false;
		FInEncrypted = false;
		FOutEncAlg = SBSSHConstants.SSH_EA_NONE;
		FInEncAlg = SBSSHConstants.SSH_EA_NONE;
		FOutMacAlg = SBSSHConstants.SSH_MA_NONE;
		FInMacAlg = SBSSHConstants.SSH_MA_NONE;
		FOutCompAlg = SBSSHConstants.SSH_CA_NONE;
		FInCompAlg = SBSSHConstants.SSH_CA_NONE;
		FOutBlockSize = 8;
		FInBlockSize = 8;
		FOutCompressing = false;
		FInDecompressing = false;
		FInSpool = new byte[0];
		FTotalBytesSent = 0;
		FTotalBytesReceived = 0;
		FServerSoftwareName = "";
		FServerCloseReason = "";
		FKbdIntName = "";
		FKbdIntInstruction = "";
		FServerAuthTypes = 0;
		FCurrentAuthType = 0;
		FAuthTries = new int[5];
		FKeyIndex = 0;
		FAuthKey = null;
		FDeferredPackets.clear();
		FGlobalRequests.clear();
		FPendingKeys = null;
	}

	/**
	 * The identification line (RFC 4253 section 4.2): the software name cut at its first space
	 * and its first dash, as the server does, after "SSH-2.0-".
	 */
	protected final void sendIdentificationString()
	{
		String Name = FSoftwareName == null ? "" : FSoftwareName;
		int Index = Name.indexOf(' ');
		if (Index >= 0)
			Name = Name.substring(0, Index);
		Index = Name.indexOf('-');
		if (Index >= 0)
			Name = Name.substring(0, Index);
		byte[] IdString = SBUtils.bytesOfString("SSH-2.0-" + Name);
		if (IdString.length > 253)
			IdString = Arrays.copyOf(IdString, 253);
		FHandshakeParams.ClientVersionString = IdString;
		byte[] Line = SBUtils.sbConcatArrays(IdString, new byte[] { 13, 10 });
		if (FObfuscatePackets)
			obfuscateOutput(Line, 0, Line.length);
		doSend(Line, Line.length);
	}

	/**
	 * Sends the seed of an obfuscated handshake: 16 plain bytes, then the magic value, the
	 * padding length and random padding, obfuscated under the keys made from the seed.
	 */
	protected final void sendObfuscationSeed()
	{
		initializeObfuscation(false);
		byte[] Rnd = new byte[2];
		SBRandom.sbRndGenerate(Rnd, 2);
		int PadLen = ((Rnd[0] & 0xff) << 8 | (Rnd[1] & 0xff)) % SBSSHCommon.OBFUSCATE_MAX_PADDING;
		byte[] Head = new byte[8 + PadLen];
		SBUtils.getByteArrayFromDWordBE(SBSSHCommon.OBFUSCATE_MAGIC_VALUE, Head, 0);
		SBUtils.getByteArrayFromDWordBE(PadLen, Head, 4);
		if (PadLen > 0)
			SBRandom.sbRndGenerate(Head, 8, PadLen);
		obfuscateOutput(Head, 0, Head.length);
		byte[] Data = SBUtils.sbConcatArrays(FObfuscationSeed, Head);
		doSend(Data, Data.length);
	}

	/**
	 * Reads at most FInBufferNeeded bytes and hands the buffer on once they are all there (while
	 * the identification line is awaited, after every read).
	 */
	public final void dataAvailable()
	{
		TSBInteger Written = new TSBInteger();
		byte[][] Buffer = new byte[1][];
		FSharedResource.waitToWrite();
		try
		{
			if (FInBufferNeeded <= 0 || FClientState == csBefore)
				return;
			if (FInBufferIndex + FInBufferNeeded > FInBuffer.length)
			{
				Buffer[0] = FInBuffer;
				SBSSHCommon.sshMemoryManager().resizeArray(Buffer, FInBufferIndex + FInBufferNeeded);
				FInBuffer = Buffer[0];
			}
			if (FRecvBuffer.length < FInBufferNeeded)
			{
				Buffer[0] = FRecvBuffer;
				SBSSHCommon.sshMemoryManager().resizeArray(Buffer, FInBufferNeeded);
				FRecvBuffer = Buffer[0];
			}
			byte[] Own = FRecvBuffer;
			Buffer[0] = FRecvBuffer;
			doReceive(Buffer, FInBufferNeeded, Written);
			int Count = Math.min(Written.value, FInBufferNeeded);
			if (Count <= 0)
				return;
			SBUtils.sbMove(Buffer[0], 0, FInBuffer, FInBufferIndex, Count);
			FRecvBuffer = Own;
			FInBufferIndex += Count;
			FInBufferNeeded -= Count;
			if (FInBufferNeeded <= 0 || FClientState == csIdentificationLineSent)
				analyseBuffer();
		}
		finally
		{
			FSharedResource.done();
		}
	}

	/**
	 * Handles the bytes now in FInBuffer: the identification line first, then packet headers and
	 * bodies in turn.
	 */
	protected final void analyseBuffer()
	{
		if (FClientState == csIdentificationLineSent)
		{
			analyseIdentification();
			return;
		}
		if (FObfuscatePackets)
		{
			deobfuscateInput(FInBuffer, FInBufferDeobfuscatedBytes, FInBufferIndex - FInBufferDeobfuscatedBytes);
			FInBufferDeobfuscatedBytes = FInBufferIndex;
		}
		if (FReceiveState == TSSHReceiveState.rsRecordHeaderWanted)
		{
			FReceiveState = TSSHReceiveState.rsRecordWanted;
			ssh2ParseTransportLayerHeader(FInBuffer, FInBufferIndex);
			return;
		}
		int Size = FInBufferIndex;
		int Digest = isAEAD(FInEncAlg) ? 0 : SBSSHConstants.SSH2MacDigestSizes[FInMacAlg];
		if (FInEncrypted)
		{
			byte[][] Ref = new byte[][] { FInBuffer };
			if (!ssh2DecryptPacket(FInBuffer, FInBufferOffset, Ref, FInBufferOffset, Size - FInBufferOffset - Digest))
			{
				closeByError(SBSSHConstants.ERROR_SSH_INVALID_MAC, SBSSHConstants.SSH_DISCONNECT_MAC_ERROR, SBSSHConstants.SDisconnectInvalidMAC);
				return;
			}
			if (!isAEAD(FInEncAlg) && FInMacAlg != SBSSHConstants.SSH_MA_NONE)
			{
				byte[] Mac = Arrays.copyOfRange(FInBuffer, Size - Digest, Size);
				byte[] Expected = ssh2ComputeMAC(FInBufferHeader, FInBufferHeader.length, FInBuffer, Size - Digest,
					FSSH2ServerSequenceNumber, FInMacAlg, FSSH2Params.MacKeySC);
				if (!SBUtils.compareMem(Mac, Expected))
				{
					closeByError(SBSSHConstants.ERROR_SSH_INVALID_MAC, SBSSHConstants.SSH_DISCONNECT_MAC_ERROR, SBSSHConstants.SDisconnectInvalidMAC);
					return;
				}
			}
			// the AEAD paths drop the padding length byte and leave the tag behind the data
			if (isAEAD(FInEncAlg))
				Size = Size - 16 - 1;
			else
				Size = Size - Digest;
		}
		int PayloadSize = Size - FPaddingSize;
		FInBufferIndex = 0;
		FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
		FInBufferNeeded = headerSize();
		FInBufferDeobfuscatedBytes = 0;
		if (PayloadSize < 1)
		{
			closeByError(SBSSHConstants.ERROR_SSH_INVALID_PACKET, SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, SBSSHConstants.SDisconnectInvalidPacket);
			return;
		}
		byte[] Payload = Arrays.copyOf(FInBuffer, PayloadSize);
		ssh2ParseOnTransportLayer(Payload, PayloadSize);
	}

	/** Bytes read for a packet header: the length alone for the AEAD ciphers, else one block. */
	protected final int headerSize()
	{
		if (FInEncrypted && isAEAD(FInEncAlg))
			return 4;
		return Math.max(8, FInBlockSize);
	}

	protected static boolean isAEAD(int Alg)
	{
		return Alg >= SBSSHConstants.SSH_EA_AES128_GCM && Alg <= SBSSHConstants.SSH_EA_CHACHA20_OPENSSH;
	}

	protected static boolean isChaCha(int Alg)
	{
		return Alg == SBSSHConstants.SSH_EA_CHACHA20 || Alg == SBSSHConstants.SSH_EA_CHACHA20_OPENSSH;
	}

	/**
	 * Looks for the server's identification line. Lines before it that don't start with "SSH-"
	 * are skipped (RFC 4253 section 4.2); the bytes after it are spooled and read again as packets.
	 */
	protected final void analyseIdentification()
	{
		int Start = 0;
		int i = 0;
		while (i < FInBufferIndex)
		{
			if (FObfuscatePackets && FInBufferDeobfuscatedBytes <= i)
			{
				deobfuscateInput(FInBuffer, i, 1);
				FInBufferDeobfuscatedBytes = i + 1;
			}
			if (FInBuffer[i] == 10)
			{
				int End = (i > Start && FInBuffer[i - 1] == 13) ? i - 1 : i;
				byte[] Line = Arrays.copyOfRange(FInBuffer, Start, End);
				if (Line.length >= 4 && SBUtils.stringOfBytes(Arrays.copyOf(Line, 4)).equals("SSH-"))
				{
					int Rest = FInBufferIndex - (i + 1);
					if (Rest > 0)
						FInSpool = SBUtils.sbConcatArrays(Arrays.copyOfRange(FInBuffer, i + 1, FInBufferIndex), FInSpool);
					FInBufferIndex = 0;
					FInBufferDeobfuscatedBytes = 0;
					parseServerIdentificationString(Line);
					if (FLastError != 0)
						return;
					FClientState = csIdentificationLineReceived;
					FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
					FInBufferNeeded = headerSize();
					ssh2SendKexInit();
					while (FInSpool.length > 0 && FLastError == 0 && FClientState == csIdentificationLineReceived)
						dataAvailable();
					return;
				}
				Start = i + 1;
			}
			i++;
		}
		if (Start > 0)
		{
			// drop the lines read so far, they came before the identification
			SBUtils.sbMove(FInBuffer, Start, FInBuffer, 0, FInBufferIndex - Start);
			FInBufferIndex -= Start;
			FInBufferDeobfuscatedBytes = Math.max(0, FInBufferDeobfuscatedBytes - Start);
		}
		if (FInBufferIndex >= 255)
		{
			doError(SBSSHConstants.ERROR_SSH_INVALID_IDENTIFICATION_STRING);
			doCloseConnection();
			return;
		}
		FInBufferNeeded = 255 - FInBufferIndex;
	}

	/**
	 * Takes the protocol version and the software name from "SSH-protoversion-softwareversion";
	 * versions 2.0 and 1.99 are accepted.
	 */
	protected final void parseServerIdentificationString(byte[] Line)
	{
		String S = SBUtils.stringOfBytes(Line);
		FHandshakeParams.ServerVersionString = Line;
		int Dash = S.indexOf('-', 4);
		String Proto = Dash < 0 ? S.substring(4) : S.substring(4, Dash);
		FServerSoftwareName = Dash < 0 ? "" : S.substring(Dash + 1);
		if (!Proto.equals("2.0") && !Proto.equals("1.99"))
		{
			doError(SBSSHConstants.ERROR_SSH_INVALID_VERSION);
			doCloseConnection();
			return;
		}
		FVersion = SBSSHCommon.sbSSH2;
	}

	/**
	 * Reads the length from the first block (decrypting it first when the keys are in use) and
	 * sets how many bytes of the packet are still to come, MAC or tag included.
	 */
	protected final void ssh2ParseTransportLayerHeader(byte[] Buffer, int Size)
	{
		if (FInEncrypted && isAEAD(FInEncAlg))
		{
			if (Size < 4)
				return;
			FInBufferHeader = Arrays.copyOf(Buffer, 4);
			int Len;
			if (isChaCha(FInEncAlg))
				Len = SBUtils.getUInt32(ssh2DecryptChaChaLength(Buffer), 0);
			else
				Len = SBUtils.getUInt32(Buffer, 0);
			FInBufferIndex = 0;
			FInBufferOffset = 0;
			FInBufferNeeded = Len + 16;
			checkPacketLength(Len);
			return;
		}
		if (Size < 5)
			return;
		if (FInEncrypted)
		{
			byte[][] Ref = new byte[][] { Buffer };
			ssh2DecryptPacket(Buffer, 0, Ref, 0, Size);
		}
		int Len = SBUtils.getUInt32(Buffer, 0);
		FPaddingSize = Buffer[4] & 0xff;
		FInBufferHeader = Arrays.copyOf(Buffer, 5);
		SBUtils.sbMove(Buffer, 5, FInBuffer, 0, Size - 5);
		FInBufferIndex = Size - 5;
		FInBufferOffset = FInBufferIndex;
		FInBufferDeobfuscatedBytes = FInBufferIndex;
		FInBufferNeeded = Len - 1 - FInBufferIndex;
		if (FInEncrypted)
			FInBufferNeeded += SBSSHConstants.SSH2MacDigestSizes[FInMacAlg];
		checkPacketLength(Len);
		if (FLastError == 0 && FInBufferNeeded == 0)
			analyseBuffer();
	}

	protected final void checkPacketLength(int Len)
	{
		if (Len < 1 || Len >= SBSSHConstants.IN_BUFFER_SIZE || FInBufferNeeded < 0)
		{
			FInBufferNeeded = 0;
			closeByError(SBSSHConstants.ERROR_SSH_INVALID_PACKET_SIZE, SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, SBSSHConstants.SDisconnectInvalidPacketSize);
		}
	}

	/**
	 * Decompresses the payload when compression is on and routes it by its message code: 50 to
	 * 79 to user authentication, 80 to 127 to the connection protocol (after authentication), the
	 * rest to the transport and key exchange.
	 */
	protected final void ssh2ParseOnTransportLayer(byte[] Buffer, int Size)
	{
		if (FInDecompressing)
		{
			try
			{
				ssh2DecompressPacket(Buffer, Size);
			}
			catch (RuntimeException E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				closeByError(SBSSHConstants.ERROR_SSH_COMPRESSION_ERROR, SBSSHConstants.SSH_DISCONNECT_COMPRESSION_ERROR, E.getMessage());
				return;
			}
			Buffer = FDecompressionBuffer;
			Size = Buffer.length;
		}
		FSSH2ServerSequenceNumber++;
		if (Size < 1)
			return;
		int Code = Buffer[0] & 0xff;
		FSSH2ServerLastMessage = Code;
		try
		{
			if (Code >= 50 && Code <= 79)
				ssh2ParseOnUserauthLayer(Buffer, Size);
			else if (Code >= 80 && Code <= 127)
			{
				if (FSSH2AuthenticationPassed)
					ssh2ParseOnConnectionLayer(Buffer, Size);
				else
				{
					closeByError(SBSSHConstants.ERROR_SSH_PROTOCOL_ERROR, SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, "Premature use of 'ssh-connection'");
				}
			}
			else
				ssh2ParseOnKexLayer(Buffer, Size);
		}
		catch (EElSSHPacketError E)
		{
			closeByError(SBSSHConstants.ERROR_SSH_INVALID_PACKET, SBSSHConstants.SSH_DISCONNECT_PROTOCOL_ERROR, SBSSHConstants.SDisconnectInvalidPacket);
		}
	}

	protected final void ssh2ParseOnKexLayer(byte[] Buffer, int Size)
	{
		switch (Buffer[0] & 0xff)
		{
			case SBSSHConstants.SSH2_MSG_DISCONNECT:
				ssh2ParseServerDisconnect(Buffer, Size);
				break;
			case SBSSHConstants.SSH2_MSG_IGNORE:
			case SBSSHConstants.SSH2_MSG_UNIMPLEMENTED:
				break;
			case SBSSHConstants.SSH2_MSG_DEBUG:
			{
				// always_display, then the message, which goes to OnDebugData
				TElSSHReader R = new TElSSHReader(Buffer, 2, Size);
				doDataDebug(R.readString());
				break;
			}
			case SBSSHConstants.SSH2_MSG_SERVICE_ACCEPT:
				ssh2ParseServiceAccept(Buffer, Size);
				break;
			case SBSSHConstants.SSH2_MSG_KEXINIT:
				ssh2ParseKexInit(Buffer, Size);
				break;
			case SBSSHConstants.SSH2_MSG_NEWKEYS:
				ssh2ParseServerNewKeys();
				break;
			case 7: // SSH_MSG_EXT_INFO (RFC 8308), nothing in it is used
				break;
			case 31:
			case 33:
				if (FIgnoreNextKexPacket)
				{
					FIgnoreNextKexPacket = false;
					break;
				}
				ssh2ParseKexReply(Buffer, Size);
				break;
			default:
				ssh2SendUnimplemented();
				break;
		}
	}

	// ---- packets out

	/**
	 * Compresses, pads, encrypts and sends a packet with Payload. While a key exchange runs,
	 * messages other than transport and key exchange ones (codes 1 to 49) wait until it ends.
	 */
	protected final void ssh2SendPacket(byte[] Payload)
	{
		int Code = Payload[0] & 0xff;
		if (FClientState != csIdentificationLineReceived)
			return;
		if (FKexActive && Code >= 50)
		{
			FDeferredPackets.add(Payload);
			return;
		}
		FSSH2ClientLastMessage = Code;
		int Size = Payload.length;
		if (FOutCompressing)
		{
			try
			{
				byte[][] Out = new byte[][] { new byte[Size + 255] };
				int[] OutSize = new int[1];
				SBZlib.compress(FSSH2CompressionCtx, Payload, Size, Out, OutSize);
				Payload = Arrays.copyOf(Out[0], OutSize[0]);
				Size = OutSize[0];
			}
			catch (RuntimeException E)
			{
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
				doError(SBSSHConstants.ERROR_SSH_COMPRESSION_ERROR);
				doCloseConnection();
				return;
			}
		}
		int BlockSize = Math.max(8, FOutBlockSize);
		boolean AEAD = FOutEncrypted && isAEAD(FOutEncAlg);
		int Padding = AEAD ? BlockSize - (Size + 1) % BlockSize : BlockSize - (Size + 5) % BlockSize;
		if (Padding < 4)
			Padding += BlockSize;
		int Total = Size + 5 + Padding;
		byte[] Packet = new byte[Total];
		SBUtils.getByteArrayFromDWordBE(Size + Padding + 1, Packet, 0);
		Packet[4] = (byte) Padding;
		SBUtils.sbMove(Payload, 0, Packet, 5, Size);
		byte[] Mac = new byte[0];
		if (FOutEncrypted)
		{
			SBRandom.sbRndGenerate(Packet, Size + 5, Padding);
			byte[][] Ref = new byte[][] { Packet };
			Mac = ssh2EncryptPacket(Packet, Ref, Total);
			Packet = Ref[0];
		}
		FSSH2ClientSequenceNumber++;
		byte[] Data = Mac.length > 0 ? SBUtils.sbConcatArrays(Packet, Mac) : Packet;
		if (FObfuscatePackets)
			obfuscateOutput(Data, 0, Data.length);
		doSend(Data, Data.length);
	}

	/**
	 * Encrypts Size bytes of InBuffer into OutBuffer[0] and returns the MAC or AEAD tag that goes
	 * after the packet, for the outgoing (client to server) direction.
	 */
	protected final byte[] ssh2EncryptPacket(byte[] InBuffer, byte[][] OutBuffer, int Size)
	{
		if (FOutEncAlg == SBSSHConstants.SSH_EA_NONE || FOutputCrypto == null)
			return ssh2ComputeMAC(InBuffer, Size, null, 0, FSSH2ClientSequenceNumber, FOutMacAlg, FSSH2Params.MacKeyCS);
		if (isChaCha(FOutEncAlg))
		{
			byte[] Nonce = chaChaNonce(FSSH2ClientSequenceNumber);
			byte[][] Len = new byte[][] { new byte[4] };
			FOutputCrypto1.setNonce(Nonce);
			FOutputCrypto1.encryptUpdate(InBuffer, 0, 4, Len, 0, 4);
			TElAEADChaCha20Poly1305SymmetricCrypto Main = (TElAEADChaCha20Poly1305SymmetricCrypto) FOutputCrypto;
			Main.setNonce(Nonce);
			Main.setPoly1305Mode(FOutEncAlg == SBSSHConstants.SSH_EA_CHACHA20_OPENSSH ? TSBPoly1305Mode.pmOpenSSH : TSBPoly1305Mode.pmDefault);
			Main.setAAD(Len[0]);
			byte[][] Body = new byte[][] { new byte[Size - 4] };
			Main.encryptUpdate(InBuffer, 4, Size - 4, Body, 0, Size - 4);
			SBUtils.sbMove(Len[0], 0, OutBuffer[0], 0, 4);
			SBUtils.sbMove(Body[0], 0, OutBuffer[0], 4, Size - 4);
			return Arrays.copyOf(Main.getTag(), Main.getTagSize());
		}
		if (isAEAD(FOutEncAlg))
		{
			byte[] Nonce = FOutEncAlg >= SBSSHConstants.SSH_EA_AES128_GCM_OPENSSH ? nextOpenSSHNonce(true) : nextAEADNonce(true);
			byte[] AAD = Arrays.copyOf(InBuffer, 4);
			FOutputCrypto.setNonce(Nonce);
			byte[][] Out = new byte[][] { new byte[Size - 4 + FOutputCrypto.getTagSize()] };
			int Sz = FOutputCrypto.encryptAEAD(AAD, 0, 4, InBuffer, 4, Size - 4, Out, 0, Out[0].length);
			int Tag = FOutputCrypto.getTagSize();
			SBUtils.sbMove(Out[0], 0, OutBuffer[0], 4, Sz - Tag);
			return Arrays.copyOfRange(Out[0], Sz - Tag, Sz);
		}
		byte[] Mac = ssh2ComputeMAC(InBuffer, Size, null, 0, FSSH2ClientSequenceNumber, FOutMacAlg, FSSH2Params.MacKeyCS);
		byte[][] Out = new byte[][] { new byte[Size] };
		int Sz = FOutputCrypto.encryptUpdate(InBuffer, 0, Size, Out, 0, Size);
		SBUtils.sbMove(Out[0], 0, OutBuffer[0], 0, Sz);
		return Mac;
	}

	/**
	 * Decrypts Size bytes of InBuffer at InIndex into OutBuffer[0] at OutIndex for the incoming
	 * (server to client) direction. The AEAD ciphers check the tag that follows the data, store
	 * the padding length and write the data without it; a mismatch gives false.
	 */
	protected final boolean ssh2DecryptPacket(byte[] InBuffer, int InIndex, byte[][] OutBuffer, int OutIndex, int Size)
	{
		if (Size < 0 || FInEncAlg == SBSSHConstants.SSH_EA_NONE || FInputCrypto == null)
			return true;
		if (isChaCha(FInEncAlg))
		{
			byte[] Nonce = chaChaNonce(FSSH2ServerSequenceNumber);
			TElAEADChaCha20Poly1305SymmetricCrypto Main = (TElAEADChaCha20Poly1305SymmetricCrypto) FInputCrypto;
			int Len = Size - 16;
			if (Len < 1)
				return false;
			Main.setNonce(Nonce);
			Main.setPoly1305Mode(FInEncAlg == SBSSHConstants.SSH_EA_CHACHA20_OPENSSH ? TSBPoly1305Mode.pmOpenSSH : TSBPoly1305Mode.pmDefault);
			Main.setTag(Arrays.copyOfRange(InBuffer, InIndex + Len, InIndex + Len + 16));
			byte[][] Out = new byte[][] { new byte[Len] };
			try
			{
				Main.decryptUpdate(InBuffer, InIndex, Len, Out, 0, Len);
			}
			catch (RuntimeException E)
			{
				return false;
			}
			FPaddingSize = Out[0][0] & 0xff;
			SBUtils.sbMove(Out[0], 1, OutBuffer[0], OutIndex, Len - 1);
			return true;
		}
		if (isAEAD(FInEncAlg))
		{
			int Len = Size;
			if (Len < 17)
				return false;
			byte[] Nonce = FInEncAlg >= SBSSHConstants.SSH_EA_AES128_GCM_OPENSSH ? nextOpenSSHNonce(false) : nextAEADNonce(false);
			FInputCrypto.setNonce(Nonce);
			byte[][] Out = new byte[][] { new byte[Len - FInputCrypto.getTagSize()] };
			int Sz = FInputCrypto.decryptAEAD(FInBufferHeader, 0, 4, InBuffer, InIndex, Len, Out, 0, Out[0].length);
			if (Sz < 1)
				return false;
			FPaddingSize = Out[0][0] & 0xff;
			SBUtils.sbMove(Out[0], 1, OutBuffer[0], OutIndex, Sz - 1);
			return true;
		}
		byte[][] Out = new byte[][] { new byte[Size] };
		int Sz = FInputCrypto.decryptUpdate(InBuffer, InIndex, Size, Out, 0, Size);
		SBUtils.sbMove(Out[0], 0, OutBuffer[0], OutIndex, Sz);
		return true;
	}

	/**
	 * The length field of a chacha20-poly1305 packet, decrypted with the second key; the
	 * encrypted field is kept as the data the tag of the packet also covers.
	 */
	protected final byte[] ssh2DecryptChaChaLength(byte[] Buffer)
	{
		FInputCrypto1.setNonce(chaChaNonce(FSSH2ServerSequenceNumber));
		((TElAEADChaCha20Poly1305SymmetricCrypto) FInputCrypto).setAAD(Arrays.copyOf(Buffer, 4));
		byte[][] Out = new byte[][] { new byte[4] };
		FInputCrypto1.decryptUpdate(Buffer, 0, 4, Out, 0, 4);
		return Out[0];
	}

	/** The nonce of chacha20-poly1305: eight zero bytes and the sequence number. */
	protected static byte[] chaChaNonce(int SeqNo)
	{
		byte[] Result = new byte[12];
		SBUtils.getByteArrayFromDWordBE(SeqNo, Result, 8);
		return Result;
	}

	/**
	 * The OpenSSH AES-GCM nonce: the fixed first four IV bytes and a 64-bit counter that starts
	 * from the IV and goes up by one for each packet.
	 */
	protected final byte[] nextOpenSSHNonce(boolean Out)
	{
		byte[] IV = Out ? FClientIV : FServerIV;
		byte[] Result = new byte[12];
		SBUtils.sbMove(IV, 0, Result, 0, 4);
		long Counter;
		if (Out)
		{
			if (!FClientCounterSet)
			{
				FClientCounterHigh = SBUtils.getUInt32(IV, 4);
				FClientCounterLow = SBUtils.getUInt32(IV, 8);
				FClientCounterSet = true;
			}
			else
			{
				Counter = ((((long) FClientCounterHigh) << 32) | (FClientCounterLow & 0xffffffffL)) + 1;
				FClientCounterHigh = (int) (Counter >>> 32);
				FClientCounterLow = (int) Counter;
			}
			SBUtils.getByteArrayFromDWordBE(FClientCounterHigh, Result, 4);
			SBUtils.getByteArrayFromDWordBE(FClientCounterLow, Result, 8);
		}
		else
		{
			if (!FServerCounterSet)
			{
				FServerCounterHigh = SBUtils.getUInt32(IV, 4);
				FServerCounterLow = SBUtils.getUInt32(IV, 8);
				FServerCounterSet = true;
			}
			else
			{
				Counter = ((((long) FServerCounterHigh) << 32) | (FServerCounterLow & 0xffffffffL)) + 1;
				FServerCounterHigh = (int) (Counter >>> 32);
				FServerCounterLow = (int) Counter;
			}
			SBUtils.getByteArrayFromDWordBE(FServerCounterHigh, Result, 4);
			SBUtils.getByteArrayFromDWordBE(FServerCounterLow, Result, 8);
		}
		return Result;
	}

	/**
	 * The AEAD_AES_*_GCM nonce as the server builds it: the first four IV bytes and a counter
	 * from zero, used and then counted up.
	 */
	protected final byte[] nextAEADNonce(boolean Out)
	{
		byte[] IV = Out ? FClientIV : FServerIV;
		byte[] Result = new byte[12];
		SBUtils.sbMove(IV, 0, Result, 0, 4);
		long Counter;
		if (Out)
		{
			SBUtils.getByteArrayFromDWordBE(FClientCounterHigh, Result, 4);
			SBUtils.getByteArrayFromDWordBE(FClientCounterLow, Result, 8);
			Counter = ((((long) FClientCounterHigh) << 32) | (FClientCounterLow & 0xffffffffL)) + 1;
			FClientCounterHigh = (int) (Counter >>> 32);
			FClientCounterLow = (int) Counter;
		}
		else
		{
			SBUtils.getByteArrayFromDWordBE(FServerCounterHigh, Result, 4);
			SBUtils.getByteArrayFromDWordBE(FServerCounterLow, Result, 8);
			Counter = ((((long) FServerCounterHigh) << 32) | (FServerCounterLow & 0xffffffffL)) + 1;
			FServerCounterHigh = (int) (Counter >>> 32);
			FServerCounterLow = (int) Counter;
		}
		return Result;
	}

	/**
	 * The MAC of the sequence number, then Size1 bytes of Chunk1 and Size2 bytes of Chunk2, cut to
	 * the digest size of MacAlg. The UMAC algorithms (10 to 13) take the sequence number as their
	 * nonce instead.
	 */
	protected final byte[] ssh2ComputeMAC(byte[] Chunk1, int Size1, byte[] Chunk2, int Size2, int SeqNo, int MacAlg, byte[] MacKey)
	{
		if (MacAlg == SBSSHConstants.SSH_MA_NONE || Size1 < 0)
			return new byte[0];
		TElHMACKeyMaterial Key = new TElHMACKeyMaterial(null);
		TElHashFunction Hash = null;
		try
		{
			Key.setKey(MacKey);
			byte[] Seq;
			if (MacAlg >= SBSSHConstants.SSH_MA_UMAC32 && MacAlg <= SBSSHConstants.SSH_MA_UMAC128)
			{
				Seq = new byte[8];
				SBUtils.getByteArrayFromDWordBE(SeqNo, Seq, 4);
				Key.setNonce(Seq);
				Hash = new TElHashFunction(ssh2GetHMACAlgorithmConstant(MacAlg), Key);
			}
			else
			{
				Hash = new TElHashFunction(ssh2GetHMACAlgorithmConstant(MacAlg), Key);
				Seq = new byte[4];
				SBUtils.getByteArrayFromDWordBE(SeqNo, Seq, 0);
				Hash.update(Seq, 0, 4);
			}
			Hash.update(Chunk1, 0, Size1);
			if (Size2 > 0)
				Hash.update(Chunk2, 0, Size2);
			return Arrays.copyOf(Hash.finish(), SBSSHConstants.SSH2MacDigestSizes[MacAlg]);
		}
		finally
		{
			if (Hash != null)
				Hash.Free();
			Key.Free();
		}
	}

	protected final void ssh2DecompressPacket(byte[] InBuffer, int InSize)
	{
		FDecompressionBuffer = new byte[0];
		SBZlib.decompressEx(FSSH2DecompressionCtx, InBuffer, InSize,
			new TSBZLibOutputFunc(this, "decomprFunc", new Class[] { byte[].class, int.class, TObject.class }), null);
	}

	protected final boolean decomprFunc(byte[] Buffer, int Size, TObject Param)
	{
		int Old = FDecompressionBuffer.length;
		FDecompressionBuffer = Arrays.copyOf(FDecompressionBuffer, Old + Size);
		SBUtils.sbMove(Buffer, 0, FDecompressionBuffer, Old, Size);
		return true;
	}

	protected final void finalizeZlib()
	{
		if (!FZlibInitialized)
			return;
		try
		{
			byte[][] Out = new byte[][] { new byte[65536] };
			int[] OutSize = new int[] { 65536 };
			SBZlib.finalizeCompressionEx(FSSH2CompressionCtx, Out, OutSize);
			SBZlib.finalizeDecompressionEx(FSSH2DecompressionCtx);
		}
		finally
		{
			FZlibInitialized = false;
			FOutCompressing = false;
			FInDecompressing = false;
		}
	}

	/** Starts the compression contexts when a direction compresses (delayed zlib: after authentication). */
	protected final void startCompression()
	{
		boolean Out = FOutCompAlg == SBSSHConstants.SSH_CA_ZLIB || (FOutCompAlg == SBSSHConstants.SSH_CA_ZLIB_DELAYED && FSSH2AuthenticationPassed);
		boolean In = FInCompAlg == SBSSHConstants.SSH_CA_ZLIB || (FInCompAlg == SBSSHConstants.SSH_CA_ZLIB_DELAYED && FSSH2AuthenticationPassed);
		if (Out && !FOutCompressing)
		{
			SBZlib.initializeCompression(FSSH2CompressionCtx, FCompressionLevel);
			FOutCompressing = true;
			FZlibInitialized = true;
		}
		if (In && !FInDecompressing)
		{
			SBZlib.initializeDecompression(FSSH2DecompressionCtx);
			FInDecompressing = true;
			FZlibInitialized = true;
		}
	}

	// ---- transport messages

	protected final void ssh2ParseServerDisconnect(byte[] Buffer, int Size)
	{
		TElSSHReader R = new TElSSHReader(Buffer, 1, Size);
		int Reason = R.readUInt32();
		FServerCloseReason = decodeString(R.readString());
		doError(translateDisconnectReasonCodeToErrorCode(Reason));
		closeChannelsByError();
		doCloseConnection();
	}

	protected final void ssh2SendUnimplemented()
	{
		byte[] Payload = new byte[5];
		Payload[0] = SBSSHConstants.SSH2_MSG_UNIMPLEMENTED;
		SBUtils.getByteArrayFromDWordBE(FSSH2ServerSequenceNumber - 1, Payload, 1);
		ssh2SendPacket(Payload);
	}

	protected final void ssh2SendDisconnect(int ReasonCode, String Description)
	{
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_DISCONNECT);
		W.writeUInt32(ReasonCode);
		W.writeString(encodeString(Description));
		W.writeString("");
		ssh2SendPacket(W.toByteArray());
	}

	/**
	 * Sends a disconnect with ReasonCode, reports ErrorCode, then closes every channel with an
	 * error close and the connection.
	 */
	protected final void closeByError(int ErrorCode, int ReasonCode, String Description)
	{
		if (FClientState == csIdentificationLineReceived)
		{
			FKexActive = false;
			try
			{
				ssh2SendDisconnect(ReasonCode, Description == null ? "" : Description);
			}
			catch (RuntimeException E)
			{
				// the transport may be gone already; the connection closes all the same
				if (SBUtils.defaultExceptionHandler(E))
					throw E;
			}
		}
		doError(ErrorCode);
		closeChannelsByError();
		doCloseConnection();
	}

	protected final void closeChannelsByError()
	{
		int i = 0;
		while (FChannels.getCount() > i)
		{
			TElSSHTunnelConnection Conn = (TElSSHTunnelConnection) FChannels.getItem(i);
			if (Conn != null)
				((TElSSHClientTunnelConnection) Conn).doClose(TSSHCloseType.ctError);
			if (FChannels.getCount() > i && FChannels.getItem(i) == Conn)
				i++;
		}
	}

	@Override
	protected void doCloseConnection()
	{
		if (FZlibInitialized)
			finalizeZlib();
		FClientState = csBefore;
		FKexActive = false;
		FOutEncrypted = false;
		FInEncrypted = false;
		FInBufferNeeded = 0;
		if (FObfuscatePackets)
			finalizeObfuscation();
		super.doCloseConnection();
	}

	protected final void ssh2SendServiceRequest(String Service)
	{
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_SERVICE_REQUEST);
		W.writeString(Service);
		ssh2SendPacket(W.toByteArray());
	}

	protected final void ssh2ParseServiceAccept(byte[] Buffer, int Size)
	{
		String Service = SBUtils.stringOfBytes(new TElSSHReader(Buffer, 1, Size).readString());
		if (!Service.equals(SERVICE_USERAUTH))
		{
			closeByError(SBSSHConstants.ERROR_SSH_SERVICE_NOT_AVAILABLE, SBSSHConstants.SSH_DISCONNECT_SERVICE_NOT_AVAILABLE, SBSSHConstants.SDisconnectBadService);
			return;
		}
		doAuthenticationStart(FAuthenticationTypes);
		ssh2SendUserauthRequest(0);
	}

	// ---- key exchange

	/**
	 * Sends the own KEXINIT (RFC 4253 section 7.1): a random cookie and the name-lists of the
	 * enabled algorithms this client implements, in the order of their priorities. Until the
	 * exchange ends only transport and key exchange messages go out.
	 */
	protected final void ssh2SendKexInit()
	{
		sortAlgorithmsByPriority();
		FKexLists = new String[8][];
		FKexLists[0] = names(FSortedKexAlgorithms, SBSSHConstants.SSH2KexStrings, 0);
		FKexLists[1] = names(FSortedPublicKeyAlgorithms, SBSSHConstants.SSH2PublicStrings, 1);
		FKexLists[2] = names(FSortedEncryptionAlgorithms, SBSSHConstants.SSH2CipherStrings, 2);
		FKexLists[3] = FKexLists[2];
		FKexLists[4] = names(FSortedMacAlgorithms, SBSSHConstants.SSH2MacStrings, 4);
		FKexLists[5] = FKexLists[4];
		FKexLists[6] = names(FSortedCompressionAlgorithms, SBSSHConstants.SSH2CompStrings, 6);
		FKexLists[7] = FKexLists[6];
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_KEXINIT);
		SBRandom.sbRndGenerate(FClientCookie, 16);
		W.write(FClientCookie);
		for (int i = 0; i < 8; i++)
			W.writeString(String.join(",", FKexLists[i]));
		W.writeString("");
		W.writeString("");
		W.writeBoolean(false);
		W.writeUInt32(0);
		byte[] Payload = W.toByteArray();
		FHandshakeParams.ClientKexInit = Payload;
		FKexInitSent = true;
		FKexActive = true;
		ssh2SendPacket(Payload);
	}

	/**
	 * The names of the algorithms in Sorted (already filtered by what is enabled and what the
	 * crypto provider has) that have a name and that the client implements.
	 */
	protected final String[] names(int[] Sorted, String[] Names, int List)
	{
		java.util.ArrayList<String> Result = new java.util.ArrayList<String>();
		if (Sorted != null)
			for (int Alg : Sorted)
				if (Alg < Names.length && Names[Alg] != null && Names[Alg].length() > 0 && implemented(List, Alg))
				{
					if (List == 6 && FRequestCompression && Alg == SBSSHConstants.SSH_CA_NONE)
						continue;
					Result.add(Names[Alg]);
				}
		return Result.toArray(new String[0]);
	}

	/** Whether the client implements algorithm Alg of KEXINIT list List. */
	protected final boolean implemented(int List, int Alg)
	{
		switch (List)
		{
			case 0:
				return Alg <= SBSSHConstants.SSH_KEX_DH_GROUP_EXCHANGE256 || (Alg >= SBSSHConstants.SSH_KEX_ECDH_NIST_P256 && Alg <= SBSSHConstants.SSH_KEX_ECDH_NIST_P521)
					|| Alg == SBSSHConstants.SSH_KEX_ECDH_CURVE25519 || Alg == SBSSHConstants.SSH_KEX_CURVE25519;
			case 1:
				if (Alg >= SBSSHConstants.SSH_PK_SPKI_SIGN_RSA && Alg <= SBSSHConstants.SSH_PK_PGP_SIGN_DSS)
					return FAuthHandlers.getCount() > 0;
				return Alg <= SBSSHConstants.SSH_PK_X509_SIGN_DSS || (Alg >= SBSSHConstants.SSH_PK_ECDSA_NIST_P256 && Alg <= SBSSHConstants.SSH_PK_ECDSA_NIST_P521);
			default:
				return true;
		}
	}

	/**
	 * Reads the server's KEXINIT, chooses the algorithms, sends the own KEXINIT when the server
	 * started the exchange, and sends the first message of the chosen key exchange.
	 */
	protected final void ssh2ParseKexInit(byte[] Buffer, int Size)
	{
		FHandshakeParams.ServerKexInit = Arrays.copyOf(Buffer, Size);
		TElSSHReader R = new TElSSHReader(Buffer, 1, Size);
		SBUtils.sbMove(R.read(16), 0, FServerCookie, 0, 16);
		TElStringList KexLines = new TElStringList();
		for (int i = 0; i < 10; i++)
			KexLines.add(SBUtils.stringOfBytes(R.readString()));
		boolean FirstKexPacketFollows = R.readBoolean();
		if (FOnKexInitReceived.method.code != null)
			FOnKexInitReceived.invoke(this, KexLines);
		if (!FKexInitSent)
			ssh2SendKexInit();
		if (!ssh2ChooseAlgorithms(KexLines))
		{
			closeByError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED, SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, SBSSHConstants.SDisconnectKeyExchangeFailed);
			return;
		}
		// a guessed packet follows; it is ignored unless the guess (the server's first kex and
		// host key algorithms) is what was chosen
		FIgnoreNextKexPacket = FirstKexPacketFollows
			&& (!firstName(KexLines.getString(0)).equals(SBSSHConstants.SSH2KexStrings[FKexAlgorithm])
				|| !firstName(KexLines.getString(1)).equals(SBSSHConstants.SSH2PublicStrings[FPublicKeyAlgorithm]));
		ssh2InitiateKeyExchange();
	}

	protected static String firstName(String List)
	{
		int i = List.indexOf(',');
		return i < 0 ? List : List.substring(0, i);
	}

	/**
	 * Chooses each algorithm as the first of the client's own list that the server's list also
	 * has (RFC 4253 section 7.1). The AEAD ciphers bring their own integrity, so no MAC is chosen
	 * for them; an AEAD_AES_*_GCM MAC brings its cipher. With AutoAdjustCiphers, a list without a
	 * common algorithm among the enabled ones is tried again with every algorithm the client
	 * implements.
	 */
	protected final boolean ssh2ChooseAlgorithms(TElStringList KexLines)
	{
		int Kex = choose(FKexLists[0], KexLines.getString(0), SBSSHConstants.SSH2KexStrings);
		int HostKey = choose(FKexLists[1], KexLines.getString(1), SBSSHConstants.SSH2PublicStrings);
		if (Kex < 0 || HostKey < 0)
			return false;
		int[] Enc = new int[2];
		int[] Mac = new int[2];
		int[] Comp = new int[2];
		for (int Dir = 0; Dir < 2; Dir++)
		{
			Enc[Dir] = chooseAdjusted(2, KexLines.getString(2 + Dir), SBSSHConstants.SSH2CipherStrings, 36);
			if (Enc[Dir] < 0)
				return false;
			if (Enc[Dir] == SBSSHConstants.SSH_EA_AES128_GCM || Enc[Dir] == SBSSHConstants.SSH_EA_AES128_GCM_OPENSSH)
				Mac[Dir] = SBSSHConstants.SSH_MA_AES128_GCM;
			else if (Enc[Dir] == SBSSHConstants.SSH_EA_AES256_GCM || Enc[Dir] == SBSSHConstants.SSH_EA_AES256_GCM_OPENSSH)
				Mac[Dir] = SBSSHConstants.SSH_MA_AES256_GCM;
			else if (isChaCha(Enc[Dir]))
				Mac[Dir] = SBSSHConstants.SSH_MA_POLY1305;
			else
			{
				Mac[Dir] = chooseAdjusted(4, KexLines.getString(4 + Dir), SBSSHConstants.SSH2MacStrings, 18);
				if (Mac[Dir] < 0)
					return false;
				if (Mac[Dir] == SBSSHConstants.SSH_MA_AES128_GCM)
					Enc[Dir] = SBSSHConstants.SSH_EA_AES128_GCM;
				else if (Mac[Dir] == SBSSHConstants.SSH_MA_AES256_GCM)
					Enc[Dir] = SBSSHConstants.SSH_EA_AES256_GCM;
			}
			Comp[Dir] = chooseAdjusted(6, KexLines.getString(6 + Dir), SBSSHConstants.SSH2CompStrings, 2);
			if (Comp[Dir] < 0)
				return false;
		}
		FSSH2Params.KexAlgorithm = Kex;
		FKexAlgorithm = (short) Kex;
		FSSH2Params.ServerHostKeyAlgorithm = HostKey;
		FPublicKeyAlgorithm = (short) HostKey;
		FSSH2Params.EncryptionAlgorithmCS = Enc[0];
		FEncryptionAlgorithmCS = (short) Enc[0];
		FSSH2Params.EncryptionAlgorithmSC = Enc[1];
		FEncryptionAlgorithmSC = (short) Enc[1];
		FSSH2Params.MacAlgorithmCS = Mac[0];
		FMacAlgorithmCS = (short) Mac[0];
		FSSH2Params.MacAlgorithmSC = Mac[1];
		FMacAlgorithmSC = (short) Mac[1];
		FSSH2Params.CompAlgorithmCS = Comp[0];
		FCompressionAlgorithmCS = (short) Comp[0];
		FSSH2Params.CompAlgorithmSC = Comp[1];
		FCompressionAlgorithmSC = (short) Comp[1];
		// the hash of the key exchange follows from its name
		if (Kex == SBSSHConstants.SSH_KEX_DH_GROUP_EXCHANGE256 || Kex == SBSSHConstants.SSH_KEX_ECDH_NIST_P256
			|| Kex == SBSSHConstants.SSH_KEX_ECDH_CURVE25519 || Kex == SBSSHConstants.SSH_KEX_CURVE25519)
			FSSH2Params.HashAlgorithm = 28932;
		else if (Kex == SBSSHConstants.SSH_KEX_ECDH_NIST_P384)
			FSSH2Params.HashAlgorithm = 28933;
		else if (Kex == SBSSHConstants.SSH_KEX_ECDH_NIST_P521)
			FSSH2Params.HashAlgorithm = 28934;
		else
			FSSH2Params.HashAlgorithm = 28929;
		return true;
	}

	/** The first algorithm of Own whose name is in the server's List, by its code in Names, or -1. */
	protected static int choose(String[] Own, String List, String[] Names)
	{
		java.util.List<String> Server = Arrays.asList(List.split(","));
		for (String Name : Own)
			if (Server.contains(Name))
				for (int i = 0; i < Names.length; i++)
					if (Name.equals(Names[i]))
						return i;
		return -1;
	}

	protected final int chooseAdjusted(int Index, String List, String[] Names, int Last)
	{
		int Result = choose(FKexLists[Index], List, Names);
		if (Result < 0 && FAutoAdjustCiphers)
		{
			java.util.ArrayList<String> All = new java.util.ArrayList<String>();
			for (int i = 0; i <= Last; i++)
				if (Names[i] != null && Names[i].length() > 0 && implemented(Index, i))
					All.add(Names[i]);
			Result = choose(All.toArray(new String[0]), List, Names);
		}
		return Result;
	}

	/** Sends the first message of the chosen key exchange. */
	protected final void ssh2InitiateKeyExchange()
	{
		int Kex = FSSH2Params.KexAlgorithm;
		if (Kex == SBSSHConstants.SSH_KEX_DH_GROUP || Kex == SBSSHConstants.SSH_KEX_DH_GROUP_14)
		{
			FDHP = new BigInteger(Kex == SBSSHConstants.SSH_KEX_DH_GROUP ? DH_GROUP1_PRIME : DH_GROUP14_PRIME, 16);
			FDHG = BigInteger.valueOf(2);
			ssh2SendKexDHInit(SBSSHConstants.SSH2_MSG_KEXDH_INIT);
		}
		else if (Kex == SBSSHConstants.SSH_KEX_DH_GROUP_EXCHANGE || Kex == SBSSHConstants.SSH_KEX_DH_GROUP_EXCHANGE256)
		{
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_KEX_DH_GEX_REQUEST);
			W.writeUInt32(GEX_MIN);
			W.writeUInt32(GEX_PREFERRED);
			W.writeUInt32(GEX_MAX);
			FHandshakeParams.Min = SBUtils.getBytes32(GEX_MIN);
			FHandshakeParams.N = SBUtils.getBytes32(GEX_PREFERRED);
			FHandshakeParams.Max = SBUtils.getBytes32(GEX_MAX);
			FDHP = null;
			ssh2SendPacket(W.toByteArray());
		}
		else if (Kex >= SBSSHConstants.SSH_KEX_ECDH_NIST_P256 && Kex <= SBSSHConstants.SSH_KEX_ECDH_NIST_P521)
		{
			try
			{
				KeyPairGenerator Gen = KeyPairGenerator.getInstance("EC");
				Gen.initialize(new ECGenParameterSpec(curveName(Kex - SBSSHConstants.SSH_KEX_ECDH_FIRST)));
				FECDHKeys = Gen.generateKeyPair();
			}
			catch (java.security.GeneralSecurityException E)
			{
				throw new EElSSHError(E.getMessage());
			}
			ECPublicKey Pub = (ECPublicKey) FECDHKeys.getPublic();
			FECDHPoint = encodePoint(Pub.getW(), Pub.getParams());
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_KEX_ECDH_INIT);
			W.writeString(FECDHPoint);
			ssh2SendPacket(W.toByteArray());
		}
		else
		{
			FC25519Params.PrivateKey = new byte[32];
			SBRandom.sbRndGenerate(FC25519Params.PrivateKey, 32);
			byte[] Base = new byte[32];
			Base[0] = 9;
			FC25519Params.PublicKey = new byte[32];
			SBECMath.cryptoScalarMult(FC25519Params.PrivateKey, Base, FC25519Params.PublicKey);
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_KEX_ECDH_INIT);
			W.writeString(FC25519Params.PublicKey);
			ssh2SendPacket(W.toByteArray());
		}
	}

	/** Picks a secret x and sends e = g^x mod p with message Code (KEXDH_INIT or GEX_INIT). */
	protected final void ssh2SendKexDHInit(int Code)
	{
		byte[] Rnd = new byte[Math.min(64, (FDHP.bitLength() - 1) / 8)];
		SBRandom.sbRndGenerate(Rnd, Rnd.length);
		FDHX = new BigInteger(1, Rnd).setBit(0);
		FDHE = FDHG.modPow(FDHX, FDHP);
		TElSSHWriter W = new TElSSHWriter(Code);
		W.writeMPInt(FDHE);
		ssh2SendPacket(W.toByteArray());
	}

	/**
	 * Handles message 31 (the group of a group exchange, or the reply of the other exchanges)
	 * and 33 (the reply of a group exchange): computes the shared secret and the exchange hash,
	 * checks the host key and its signature, derives the keys and sends NEWKEYS.
	 */
	protected final void ssh2ParseKexReply(byte[] Buffer, int Size)
	{
		int Kex = FSSH2Params.KexAlgorithm;
		boolean Gex = Kex == SBSSHConstants.SSH_KEX_DH_GROUP_EXCHANGE || Kex == SBSSHConstants.SSH_KEX_DH_GROUP_EXCHANGE256;
		TElSSHReader R = new TElSSHReader(Buffer, 1, Size);
		if (Gex && (Buffer[0] & 0xff) == SBSSHConstants.SSH2_MSG_KEX_DH_GEX_GROUP && FDHP == null)
		{
			FDHP = R.readMPInt();
			FDHG = R.readMPInt();
			if (FDHP.bitLength() < GEX_MIN || FDHP.bitLength() > GEX_MAX)
			{
				closeByError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED, SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, SBSSHConstants.SDisconnectKeyExchangeFailed);
				return;
			}
			FHandshakeParams.P = mpint(FDHP);
			FHandshakeParams.G = mpint(FDHG);
			ssh2SendKexDHInit(SBSSHConstants.SSH2_MSG_KEX_DH_GEX_INIT);
			return;
		}
		if (Gex != ((Buffer[0] & 0xff) == SBSSHConstants.SSH2_MSG_KEX_DH_GEX_REPLY) || !FKexActive)
			throw new EElSSHPacketError();
		byte[] HostKey = R.readString();
		TElSSHWriter H = new TElSSHWriter();
		H.writeString(FHandshakeParams.ClientVersionString);
		H.writeString(FHandshakeParams.ServerVersionString);
		H.writeString(FHandshakeParams.ClientKexInit);
		H.writeString(FHandshakeParams.ServerKexInit);
		H.writeString(HostKey);
		byte[] K;
		try
		{
			if (Kex <= SBSSHConstants.SSH_KEX_DH_GROUP_EXCHANGE256)
			{
				BigInteger F = R.readMPInt();
				if (F.compareTo(BigInteger.ONE) <= 0 || F.compareTo(FDHP.subtract(BigInteger.ONE)) >= 0)
					throw new EElSSHError(SBSSHConstants.SDisconnectKeyExchangeFailed);
				if (Gex)
				{
					H.write(FHandshakeParams.Min);
					H.write(FHandshakeParams.N);
					H.write(FHandshakeParams.Max);
					H.writeMPInt(FDHP);
					H.writeMPInt(FDHG);
				}
				H.writeMPInt(FDHE);
				H.writeMPInt(F);
				K = mpint(F.modPow(FDHX, FDHP));
			}
			else if (Kex <= SBSSHConstants.SSH_KEX_ECDH_NIST_P521)
			{
				byte[] QS = R.readString();
				ECParameterSpec Spec = ((ECPublicKey) FECDHKeys.getPublic()).getParams();
				ECPoint Point = decodePoint(QS, Spec);
				PublicKey Server = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(Point, Spec));
				KeyAgreement Agreement = KeyAgreement.getInstance("ECDH");
				Agreement.init(FECDHKeys.getPrivate());
				Agreement.doPhase(Server, true);
				H.writeString(FECDHPoint);
				H.writeString(QS);
				K = mpint(new BigInteger(1, Agreement.generateSecret()));
			}
			else
			{
				byte[] QS = R.readString();
				if (QS.length != SBSSHCommon.CURVE25519_SIZE)
					throw new EElSSHError(SBSSHConstants.SDisconnectKeyExchangeFailed);
				FC25519Params.K = new byte[32];
				SBECMath.cryptoScalarMult(FC25519Params.PrivateKey, QS, FC25519Params.K);
				if (new BigInteger(1, FC25519Params.K).signum() == 0)
					throw new EElSSHError(SBSSHConstants.SDisconnectKeyExchangeFailed);
				H.writeString(FC25519Params.PublicKey);
				H.writeString(QS);
				K = mpint(new BigInteger(1, FC25519Params.K));
			}
		}
		catch (java.security.GeneralSecurityException | EElSSHError | IllegalArgumentException E)
		{
			closeByError(SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED, SBSSHConstants.SSH_DISCONNECT_KEY_EXCHANGE_FAILED, SBSSHConstants.SDisconnectKeyExchangeFailed);
			return;
		}
		byte[] Signature = R.readString();
		H.write(K);
		byte[] Hash = hash(FSSH2Params.HashAlgorithm, H.toByteArray());
		if (!ssh2ValidateServerKey(HostKey, Signature, Hash))
			return;
		if (FSSH2Params.SessionID == null || FSSH2Params.SessionID.length == 0)
			FSSH2Params.SessionID = Hash;
		ssh2GenerateKeys(K, Hash);
		ssh2SendNewKeys();
	}

	/**
	 * Checks the host key and the signature over the exchange hash, then asks OnKeyValidate (or
	 * the trusted keys) whether the key is accepted. Auth handlers are asked first for the key
	 * algorithms they know: their servers sign the SHA-1 digest of the exchange hash, whatever
	 * the key exchange's hash. A failure closes the connection.
	 */
	protected final boolean ssh2ValidateServerKey(byte[] HostKey, byte[] Signature, byte[] Hash)
	{
		TElSSHReader R = new TElSSHReader(HostKey, 0, HostKey.length);
		byte[] AlgName = R.readString();
		TElSSHKey Key = null;
		boolean Valid = false;
		boolean Handled = false;
		for (int i = 0; !Handled; i++)
		{
			TElSSHAuthHandler Handler = getAuthHandler(i);
			if (Handler == null)
				break;
			int Alg = Handler.getAlgorithmFromClientKexDHReply(AlgName);
			if (Alg == -1)
				continue;
			Handled = true;
			int[] Err = new int[1];
			String[] Msg = new String[] { "" };
			Valid = Handler.validateServerSignature(Alg, HostKey, Signature, Hash, 28929, Err, Msg) && Err[0] == 0;
			if (Valid)
				Key = Handler.keyBlobToKey(SBUtils.stringOfBytes(AlgName), HostKey);
		}
		if (!Handled)
		{
			Key = new TElSSHKey();
			String Name = SBUtils.stringOfBytes(AlgName);
			Valid = Name.equals(SBSSHConstants.SSH2PublicStrings[FSSH2Params.ServerHostKeyAlgorithm])
				&& Key.loadPublicKeyFromBlob(Name, HostKey, 0, HostKey.length) == 0
				&& verifySignature(Key, Name, Signature, Hash);
		}
		if (!Valid || Key == null)
		{
			closeByError(SBSSHConstants.ERROR_SSH_HOST_KEY_NOT_VERIFIABLE, SBSSHConstants.SSH_DISCONNECT_HOST_KEY_NOT_VERIFIABLE, SBSSHConstants.SDisconnectHostKeyNotVerifiable);
			return false;
		}
		// a handler has asked OnKeyValidate itself and reported a refusal as an error
		TSBBoolean Validate = TSBBoolean.assign(Handled);
		if (!Handled)
			doKeyValidate(Key, Validate);
		if (!Validate.value)
		{
			closeByError(SBSSHConstants.ERROR_SSH_HOST_KEY_NOT_VERIFIABLE, SBSSHConstants.SSH_DISCONNECT_HOST_KEY_NOT_VERIFIABLE, SBSSHConstants.SDisconnectHostKeyNotVerifiable);
			return false;
		}
		return true;
	}

	/**
	 * Verifies the signature blob (string algorithm, string signature) over Data with the public
	 * key: PKCS#1 SHA-1 for ssh-rsa and x509v3-sign-rsa, DSA with SHA-1 and a 40-byte r||s for the
	 * DSS keys, ECDSA with the hash of the curve and mpint r, s for ecdsa-sha2-*.
	 */
	protected static boolean verifySignature(TElSSHKey Key, String AlgName, byte[] SignatureBlob, byte[] Data)
	{
		try
		{
			TElSSHReader R = new TElSSHReader(SignatureBlob, 0, SignatureBlob.length);
			String SigAlg = SBUtils.stringOfBytes(R.readString());
			byte[] Sig = R.readString();
			if (!SigAlg.equals(AlgName))
				return false;
			Signature Verifier;
			switch (Key.getAlgorithm())
			{
				case 0: // RSA
				{
					RSAPublicKeySpec Spec = new RSAPublicKeySpec(new BigInteger(1, Key.getRSAPublicModulus()), new BigInteger(1, Key.getRSAPublicExponent()));
					Verifier = Signature.getInstance("SHA1withRSA");
					Verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(Spec));
					break;
				}
				case 1: // DSS
				{
					if (Sig.length != 40)
						return false;
					DSAPublicKeySpec Spec = new DSAPublicKeySpec(new BigInteger(1, Key.getDSSY()), new BigInteger(1, Key.getDSSP()),
						new BigInteger(1, Key.getDSSQ()), new BigInteger(1, Key.getDSSG()));
					Verifier = Signature.getInstance("SHA1withDSA");
					Verifier.initVerify(KeyFactory.getInstance("DSA").generatePublic(Spec));
					Sig = derSignature(new BigInteger(1, Arrays.copyOf(Sig, 20)), new BigInteger(1, Arrays.copyOfRange(Sig, 20, 40)));
					break;
				}
				default: // ECDSA
				{
					int Curve = Key.getCurveID();
					ECParameterSpec Params = curveSpec(curveName(Curve));
					ECPoint Point = new ECPoint(new BigInteger(1, Key.getECCQX()), new BigInteger(1, Key.getECCQY()));
					Verifier = Signature.getInstance(Curve == SBSSHConstants.SSH_EC_NIST_P384 ? "SHA384withECDSA"
						: Curve == SBSSHConstants.SSH_EC_NIST_P521 ? "SHA512withECDSA" : "SHA256withECDSA");
					Verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(Point, Params)));
					TElSSHReader RS = new TElSSHReader(Sig, 0, Sig.length);
					Sig = derSignature(RS.readMPInt(), RS.readMPInt());
					break;
				}
			}
			Verifier.update(Data);
			return Verifier.verify(Sig);
		}
		catch (java.security.GeneralSecurityException | RuntimeException E)
		{
			return false;
		}
	}

	/** The DER SEQUENCE of the INTEGERs R and S, as the JCA DSA and ECDSA verifiers take it. */
	protected static byte[] derSignature(BigInteger R, BigInteger S)
	{
		try
		{
			return new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new org.bouncycastle.asn1.ASN1Integer(R), new org.bouncycastle.asn1.ASN1Integer(S) }).getEncoded();
		}
		catch (java.io.IOException E)
		{
			throw new EElSSHError(E.getMessage());
		}
	}

	/** The JCA name of the curve with the SSH_EC_* code Curve (the NIST prime curves). */
	protected static String curveName(int Curve)
	{
		switch (Curve)
		{
			case SBSSHConstants.SSH_EC_NIST_P256:
				return "secp256r1";
			case SBSSHConstants.SSH_EC_NIST_P384:
				return "secp384r1";
			case SBSSHConstants.SSH_EC_NIST_P521:
				return "secp521r1";
			default:
				throw new EElSSHError("Unsupported curve");
		}
	}

	protected static ECParameterSpec curveSpec(String Name) throws java.security.GeneralSecurityException
	{
		AlgorithmParameters Params = AlgorithmParameters.getInstance("EC");
		Params.init(new ECGenParameterSpec(Name));
		return Params.getParameterSpec(ECParameterSpec.class);
	}

	/** The uncompressed point 04 | X | Y (RFC 5656 section 3.1, SEC 1 2.3.3). */
	protected static byte[] encodePoint(ECPoint Point, ECParameterSpec Spec)
	{
		int Len = (Spec.getCurve().getField().getFieldSize() + 7) / 8;
		byte[] Result = new byte[1 + 2 * Len];
		Result[0] = 4;
		byte[] X = unsigned(Point.getAffineX());
		byte[] Y = unsigned(Point.getAffineY());
		System.arraycopy(X, 0, Result, 1 + Len - X.length, X.length);
		System.arraycopy(Y, 0, Result, 1 + 2 * Len - Y.length, Y.length);
		return Result;
	}

	protected static ECPoint decodePoint(byte[] Data, ECParameterSpec Spec)
	{
		int Len = (Spec.getCurve().getField().getFieldSize() + 7) / 8;
		if (Data.length != 1 + 2 * Len || Data[0] != 4)
			throw new IllegalArgumentException("Invalid point");
		return new ECPoint(new BigInteger(1, Arrays.copyOfRange(Data, 1, 1 + Len)), new BigInteger(1, Arrays.copyOfRange(Data, 1 + Len, Data.length)));
	}

	protected static byte[] unsigned(BigInteger V)
	{
		byte[] B = V.toByteArray();
		return (B.length > 1 && B[0] == 0) ? Arrays.copyOfRange(B, 1, B.length) : B;
	}

	/** The mpint encoding of V (RFC 4251 section 5), length included. */
	protected static byte[] mpint(BigInteger V)
	{
		TElSSHWriter W = new TElSSHWriter();
		W.writeMPInt(V);
		return W.toByteArray();
	}

	/** The digest of Data with the hash algorithm Alg (28929 SHA-1, 28932/28933/28934 SHA-256/384/512). */
	protected static byte[] hash(int Alg, byte[] Data)
	{
		return TElHashFunction.hash(TElHashFunction.class, Alg, Data, 0, Data.length);
	}

	/**
	 * Key derivation (RFC 4253 section 7.2): HASH(K || H || X || session_id), extended with
	 * HASH(K || H || the key so far) until Needed bytes are there.
	 */
	protected final byte[] ssh2ProduceKeyData(byte[] K, byte[] H, byte Salt, int Needed)
	{
		byte[] Result = hash(FSSH2Params.HashAlgorithm, SBUtils.sbConcatMultipleArrays(new byte[][] { K, H, new byte[] { Salt }, FSSH2Params.SessionID }));
		while (Result.length < Needed)
			Result = SBUtils.sbConcatArrays(Result, hash(FSSH2Params.HashAlgorithm, SBUtils.sbConcatMultipleArrays(new byte[][] { K, H, Result })));
		return Arrays.copyOf(Result, Needed);
	}

	/** Derives the IVs, encryption keys and MAC keys of both directions (salts 'A' to 'F'). */
	protected final void ssh2GenerateKeys(byte[] K, byte[] H)
	{
		FPendingKeys = new byte[6][];
		FPendingKeys[0] = ssh2ProduceKeyData(K, H, (byte) 'A', SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmCS]);
		FPendingKeys[1] = ssh2ProduceKeyData(K, H, (byte) 'C', SBSSHConstants.SSH2CipherKeyLengths[FSSH2Params.EncryptionAlgorithmCS]);
		FPendingKeys[2] = ssh2ProduceKeyData(K, H, (byte) 'E', SBSSHConstants.SSH2MacKeySizes[FSSH2Params.MacAlgorithmCS]);
		FPendingKeys[3] = ssh2ProduceKeyData(K, H, (byte) 'B', SBSSHConstants.SSH2CipherBlockSizes[FSSH2Params.EncryptionAlgorithmSC]);
		FPendingKeys[4] = ssh2ProduceKeyData(K, H, (byte) 'D', SBSSHConstants.SSH2CipherKeyLengths[FSSH2Params.EncryptionAlgorithmSC]);
		FPendingKeys[5] = ssh2ProduceKeyData(K, H, (byte) 'F', SBSSHConstants.SSH2MacKeySizes[FSSH2Params.MacAlgorithmSC]);
	}

	/**
	 * Sends NEWKEYS and puts the new client to server keys in use. The key exchange is over for
	 * this direction: the messages held back go out, then the channel data queued meanwhile.
	 */
	protected final void ssh2SendNewKeys()
	{
		ssh2SendPacket(new byte[] { SBSSHConstants.SSH2_MSG_NEWKEYS });
		FOutEncAlg = FSSH2Params.EncryptionAlgorithmCS;
		FOutMacAlg = FSSH2Params.MacAlgorithmCS;
		FOutCompAlg = FSSH2Params.CompAlgorithmCS;
		FOutBlockSize = SBSSHConstants.SSH2CipherBlockSizes[FOutEncAlg];
		FSSH2Params.EncCSBlockSize = FOutBlockSize;
		FSSH2Params.MacKeyCS = FPendingKeys[2];
		ssh2SetEncryptionKeys(FPendingKeys[1], FPendingKeys[0]);
		FOutEncrypted = true;
		if (FOutCompressing && FOutCompAlg == SBSSHConstants.SSH_CA_NONE)
			FOutCompressing = false;
		startCompression();
		FKexActive = false;
		FKexInitSent = false;
		java.util.ArrayList<byte[]> Deferred = new java.util.ArrayList<byte[]>(FDeferredPackets);
		FDeferredPackets.clear();
		for (byte[] Payload : Deferred)
			ssh2SendPacket(Payload);
		for (int i = 0; i < FChannels.getCount(); i++)
		{
			TElSSHTunnelConnection Conn = (TElSSHTunnelConnection) FChannels.getItem(i);
			if (Conn.getWindowBufferLength() > 0)
				Conn.sendData(new byte[0]);
		}
	}

	/**
	 * The server's NEWKEYS: its new keys are in use from the next packet. After the first key
	 * exchange the client asks for the user authentication service.
	 */
	protected final void ssh2ParseServerNewKeys()
	{
		if (FPendingKeys == null)
			throw new EElSSHPacketError();
		FInEncAlg = FSSH2Params.EncryptionAlgorithmSC;
		FInMacAlg = FSSH2Params.MacAlgorithmSC;
		FInCompAlg = FSSH2Params.CompAlgorithmSC;
		FInBlockSize = SBSSHConstants.SSH2CipherBlockSizes[FInEncAlg];
		FSSH2Params.EncSCBlockSize = FInBlockSize;
		FSSH2Params.MacKeySC = FPendingKeys[5];
		ssh2SetDecryptionKeys(FPendingKeys[4], FPendingKeys[3]);
		FInEncrypted = true;
		FInBufferNeeded = headerSize();
		if (FInDecompressing && FInCompAlg == SBSSHConstants.SSH_CA_NONE)
			FInDecompressing = false;
		startCompression();
		FPendingKeys = null;
		FSSH2State = TSSH1State.stEncrypted;
		if (FObfuscatePackets)
			finalizeObfuscation();
		doCiphersNegotiated();
		if (!FFirstKexDone)
		{
			FFirstKexDone = true;
			ssh2SendServiceRequest(SERVICE_USERAUTH);
		}
	}

	protected final void ssh2SetEncryptionKeys(byte[] Key, byte[] IV)
	{
		if (FOutputCrypto != null)
			FOutputCrypto.Free();
		if (FOutputCrypto1 != null)
			FOutputCrypto1.Free();
		FOutputCrypto = null;
		FOutputCrypto1 = null;
		FOutputKeyMaterial = new TElSymmetricKeyMaterial(null);
		if (isChaCha(FOutEncAlg))
		{
			int Half = Key.length / 2;
			FOutputKeyMaterial.setKey(Arrays.copyOf(Key, Half));
			FOutputKeyMaterial1 = new TElSymmetricKeyMaterial(null);
			FOutputKeyMaterial1.setKey(Arrays.copyOfRange(Key, Half, 2 * Half));
		}
		else
			FOutputKeyMaterial.setKey(Key);
		if (isAEAD(FOutEncAlg))
		{
			FClientIV = IV.clone();
			FClientCounterLow = 0;
			FClientCounterHigh = 0;
			FClientCounterSet = false;
		}
		else
			FOutputKeyMaterial.setIV(IV);
		FOutputCrypto = ssh2GetSymmetricCrypto(FOutEncAlg);
		if (FOutputCrypto != null)
		{
			FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
			FOutputCrypto.initializeEncryption();
		}
		if (isChaCha(FOutEncAlg))
		{
			FOutputCrypto1 = ssh2GetChaCha20SymmetricCrypto();
			FOutputCrypto1.setKeyMaterial(FOutputKeyMaterial1);
			FOutputCrypto1.initializeEncryption();
		}
	}

	protected final void ssh2SetDecryptionKeys(byte[] Key, byte[] IV)
	{
		if (FInputCrypto != null)
			FInputCrypto.Free();
		if (FInputCrypto1 != null)
			FInputCrypto1.Free();
		FInputCrypto = null;
		FInputCrypto1 = null;
		FInputKeyMaterial = new TElSymmetricKeyMaterial(null);
		if (isChaCha(FInEncAlg))
		{
			int Half = Key.length / 2;
			FInputKeyMaterial.setKey(Arrays.copyOf(Key, Half));
			FInputKeyMaterial1 = new TElSymmetricKeyMaterial(null);
			FInputKeyMaterial1.setKey(Arrays.copyOfRange(Key, Half, 2 * Half));
		}
		else
			FInputKeyMaterial.setKey(Key);
		if (isAEAD(FInEncAlg))
		{
			FServerIV = IV.clone();
			FServerCounterLow = 0;
			FServerCounterHigh = 0;
			FServerCounterSet = false;
		}
		else
			FInputKeyMaterial.setIV(IV);
		FInputCrypto = ssh2GetSymmetricCrypto(FInEncAlg);
		if (FInputCrypto != null)
		{
			FInputCrypto.setKeyMaterial(FInputKeyMaterial);
			FInputCrypto.initializeDecryption();
		}
		if (isChaCha(FInEncAlg))
		{
			FInputCrypto1 = ssh2GetChaCha20SymmetricCrypto();
			FInputCrypto1.setKeyMaterial(FInputKeyMaterial1);
			FInputCrypto1.initializeDecryption();
		}
	}

	/** Starts a new key exchange on an established connection. */
	public void renegotiateCiphers()
	{
		FSharedResource.waitToWrite();
		try
		{
			if (FClientState == csIdentificationLineReceived && FFirstKexDone && !FKexActive)
				ssh2SendKexInit();
		}
		finally
		{
			FSharedResource.done();
		}
	}

	// ---- user authentication

	/**
	 * Sends a USERAUTH_REQUEST for AuthType: 0 for "none" (which asks the server for the methods
	 * it accepts), else one of the SSH_AUTH_TYPE_* bits.
	 */
	protected final void ssh2SendUserauthRequest(int AuthType)
	{
		FSSH2LastUserauthMethod = AuthType;
		TElSSHWriter W = userauthHeader(AuthType == 0 ? AUTH_NONE : authName(AuthType));
		switch (AuthType)
		{
			case SBSSHConstants.SSH_AUTH_TYPE_PASSWORD:
			{
				doAuthenticationAttempt(AuthType, null);
				if (FRequestPasswordChange)
				{
					String NewPassword = askNewPassword(SBSSHCommon.SNewPasswordRequest);
					if (NewPassword != null)
					{
						W.writeBoolean(true);
						W.writeString(encodeString(FPassword));
						W.writeString(encodeString(NewPassword));
						FPassword = NewPassword;
						break;
					}
				}
				W.writeBoolean(false);
				W.writeString(encodeString(FPassword));
				break;
			}
			case SBSSHConstants.SSH_AUTH_TYPE_KEYBOARD:
				doAuthenticationAttempt(AuthType, null);
				W.writeString("");
				W.writeString("");
				break;
			case SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY:
				doAuthenticationAttempt(AuthType, FAuthKey);
				W.writeBoolean(false);
				W.writeString(FAuthKeyAlgorithm);
				W.writeString(FAuthKeyBlob);
				break;
			case SBSSHConstants.SSH_AUTH_TYPE_HOSTBASED:
			{
				doAuthenticationAttempt(AuthType, FAuthKey);
				W.writeString(FAuthKeyAlgorithm);
				W.writeString(FAuthKeyBlob);
				W.writeString(encodeString(FClientHostName));
				W.writeString(encodeString(FClientUserName));
				byte[] Sig = signUserauthData(W.toByteArray());
				if (Sig == null)
				{
					ssh2TryNextAuthentication();
					return;
				}
				W.writeString(Sig);
				break;
			}
			default:
				break;
		}
		ssh2SendPacket(W.toByteArray());
	}

	protected final TElSSHWriter userauthHeader(String Method)
	{
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_USERAUTH_REQUEST);
		W.writeString(encodeString(FUserName));
		W.writeString(SERVICE_CONNECTION);
		W.writeString(Method);
		return W;
	}

	protected static String authName(int AuthType)
	{
		switch (AuthType)
		{
			case SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY:
				return AUTH_PUBLICKEY;
			case SBSSHConstants.SSH_AUTH_TYPE_PASSWORD:
				return AUTH_PASSWORD;
			case SBSSHConstants.SSH_AUTH_TYPE_HOSTBASED:
				return AUTH_HOSTBASED;
			case SBSSHConstants.SSH_AUTH_TYPE_KEYBOARD:
				return AUTH_KEYBOARD_INTERACTIVE;
			default:
				return AUTH_NONE;
		}
	}

	/** The authentication types in the order of AuthOrder. */
	protected final int[] authOrder()
	{
		switch (FAuthOrder)
		{
			case aoDefault:
				return new int[] { 4, 2, 16, 8 };
			case aoKbdIntLast:
				return new int[] { 2, 4, 8, 16 };
			default:
			{
				// by descending priority; equal priorities keep public key, password, host-based,
				// keyboard-interactive
				Integer[] Types = new Integer[] { 2, 4, 8, 16 };
				Arrays.sort(Types, (A, B) -> Integer.compare(getAuthTypePriority(B), getAuthTypePriority(A)));
				int[] Result = new int[4];
				for (int i = 0; i < 4; i++)
					Result[i] = Types[i];
				return Result;
			}
		}
	}

	protected static int bitIndex(int AuthType)
	{
		int Idx = 0;
		while (AuthType > 1)
		{
			AuthType >>>= 1;
			Idx++;
		}
		return Idx;
	}

	/**
	 * Picks the next attempt: the next method in AuthOrder that is enabled and that the server
	 * still accepts, with the next key of the key storage for public key and host-based
	 * authentication. Password and keyboard-interactive authentication are tried AuthAttempts
	 * times. With nothing left the connection closes (no more authentication methods).
	 */
	protected final void ssh2TryNextAuthentication()
	{
		for (int Type : authOrder())
		{
			if ((FAuthenticationTypes & Type) == 0 || (FServerAuthTypes & Type) == 0)
				continue;
			if (Type == SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY || Type == SBSSHConstants.SSH_AUTH_TYPE_HOSTBASED)
			{
				if (FCurrentAuthType != Type)
					FKeyIndex = FCurrentAuthType == 0 ? 0 : FAuthTries[bitIndex(Type)];
				FCurrentAuthType = Type;
				boolean Selected = selectNextKey();
				FAuthTries[bitIndex(Type)] = FKeyIndex;
				if (Selected)
				{
					ssh2SendUserauthRequest(Type);
					return;
				}
				continue;
			}
			if (FAuthTries[bitIndex(Type)] >= Math.max(1, FAuthAttempts))
				continue;
			FAuthTries[bitIndex(Type)]++;
			FCurrentAuthType = Type;
			ssh2SendUserauthRequest(Type);
			return;
		}
		closeByError(SBSSHConstants.ERROR_SSH_NO_MORE_AUTH_METHODS_AVAILABLE, SBSSHConstants.SSH_DISCONNECT_NO_MORE_AUTH_METHODS_AVAILABLE, SBSSHConstants.SDisconnectNoMoreAuthMethodsAvailable);
	}

	/**
	 * Takes the next key of the key storage from FKeyIndex on whose public blob can be made
	 * (by an auth handler, or as the SSH key blob) and whose algorithm the client signs with.
	 */
	protected final boolean selectNextKey()
	{
		if (FKeyStorage == null)
			return false;
		while (FKeyIndex < FKeyStorage.getCount())
		{
			TElSSHKey Key = FKeyStorage.getKey(FKeyIndex++);
			if (Key == null)
				continue;
			FAuthKeyHandler = null;
			byte[] Blob = null;
			for (int i = 0; Blob == null; i++)
			{
				TElSSHAuthHandler Handler = getAuthHandler(i);
				if (Handler == null)
					break;
				byte[] B = Handler.getKeyBlob(Key);
				if (B != null && B.length > 0)
				{
					Blob = B;
					FAuthKeyHandler = Handler;
				}
			}
			if (Blob == null)
			{
				TSBString Alg = new TSBString();
				TSBInteger Size = new TSBInteger();
				Key.savePublicKeyToBlob(Alg, null, 0, Size);
				byte[] B = new byte[Size.value];
				if (Size.value == 0 || Key.savePublicKeyToBlob(Alg, B, 0, Size) != 0)
					continue;
				Blob = Arrays.copyOf(B, Size.value);
			}
			FAuthKey = Key;
			FAuthKeyBlob = Blob;
			FAuthKeyAlgorithm = SBUtils.stringOfBytes(new TElSSHReader(Blob, 0, Blob.length).readString());
			return true;
		}
		return false;
	}

	/**
	 * The signature blob for the user authentication data Request (the request without its
	 * signature), signed over the session identifier followed by Request (an auth handler gets
	 * the SHA-1 digest of that, which the server's handler checks). A key without its
	 * private part is asked for through OnPrivateKeyNeeded; null means the key is skipped.
	 */
	protected final byte[] signUserauthData(byte[] Request)
	{
		if (FAuthKeyHandler == null && !FAuthKey.getIsPrivate())
		{
			TSBBoolean Skip = TSBBoolean.assign(true);
			if (FOnPrivateKeyNeeded.method.code != null)
				FOnPrivateKeyNeeded.invoke(this, FAuthKey, Skip);
			if (Skip.value || !FAuthKey.getIsPrivate())
				return null;
		}
		TElSSHWriter Data = new TElSSHWriter();
		Data.writeString(FSSH2Params.SessionID);
		Data.write(Request);
		byte[] Signed = Data.toByteArray();
		if (FAuthKeyHandler != null)
			return FAuthKeyHandler.calculateServerSignature(FAuthKey, hash(28929, Signed));
		return calculateSignature(FAuthKey, FAuthKeyAlgorithm, Signed);
	}

	/**
	 * Signs Data with the private key: PKCS#1 SHA-1 for RSA keys, SHA-1 DSA (r and s of 20
	 * bytes) for DSS keys, ECDSA with the hash of the curve (mpint r and s) for ECDSA keys. The
	 * result is the SSH signature blob: string algorithm, string signature.
	 */
	protected final byte[] calculateSignature(TElSSHKey Key, String AlgName, byte[] Data)
	{
		TSBSSHKeyFormat OldFormat = Key.getKeyFormat();
		byte[] Der;
		try
		{
			Key.setKeyFormat(TSBSSHKeyFormat.kfBinary);
			TSBInteger Size = new TSBInteger();
			Key.savePrivateKey(null, Size, "");
			Der = new byte[Size.value];
			if (Key.savePrivateKey(Der, Size, "") != 0)
				return null;
			Der = Arrays.copyOf(Der, Size.value);
		}
		finally
		{
			Key.setKeyFormat(OldFormat);
		}
		TElPublicKeyMaterial KM;
		TElPublicKeyCrypto Crypto;
		int HashAlg = 28929;
		switch (Key.getAlgorithm())
		{
			case 0:
				KM = new TElRSAKeyMaterial();
				Crypto = new TElRSAPublicKeyCrypto();
				break;
			case 1:
				KM = new TElDSAKeyMaterial();
				Crypto = new TElDSAPublicKeyCrypto();
				break;
			default:
				KM = new TElECKeyMaterial();
				((TElECKeyMaterial) KM).setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[Key.getCurveID()]);
				Crypto = new TElECDSAPublicKeyCrypto();
				HashAlg = Key.getCurveID() == SBSSHConstants.SSH_EC_NIST_P384 ? 28933 : Key.getCurveID() == SBSSHConstants.SSH_EC_NIST_P521 ? 28934 : 28932;
				break;
		}
		try
		{
			KM.loadSecret(Der, 0, Der.length);
			Crypto.setKeyMaterial(KM);
			Crypto.setInputIsHash(true);
			Crypto.setHashAlgorithm(HashAlg);
			byte[] Digest = hash(HashAlg, Data);
			int Sz = Crypto.signDetached(Digest, 0, Digest.length, new byte[0], 0, 0);
			byte[] Sig = new byte[Sz];
			Sz = Crypto.signDetached(Digest, 0, Digest.length, Sig, 0, Sz);
			Sig = Arrays.copyOf(Sig, Sz);
			if (Key.getAlgorithm() != 0)
			{
				org.bouncycastle.asn1.ASN1Sequence Seq = org.bouncycastle.asn1.ASN1Sequence.getInstance(Sig);
				BigInteger R = org.bouncycastle.asn1.ASN1Integer.getInstance(Seq.getObjectAt(0)).getValue();
				BigInteger S = org.bouncycastle.asn1.ASN1Integer.getInstance(Seq.getObjectAt(1)).getValue();
				if (Key.getAlgorithm() == 1)
				{
					Sig = new byte[40];
					byte[] RB = unsigned(R);
					byte[] SB = unsigned(S);
					System.arraycopy(RB, 0, Sig, 20 - RB.length, RB.length);
					System.arraycopy(SB, 0, Sig, 40 - SB.length, SB.length);
				}
				else
					Sig = SBUtils.sbConcatArrays(mpint(R), mpint(S));
			}
			TElSSHWriter W = new TElSSHWriter();
			W.writeString(AlgName);
			W.writeString(Sig);
			return W.toByteArray();
		}
		finally
		{
			Crypto.Free();
			KM.Free();
		}
	}

	protected final void ssh2ParseOnUserauthLayer(byte[] Buffer, int Size)
	{
		if (FSSH2AuthenticationPassed)
			return;
		TElSSHReader R = new TElSSHReader(Buffer, 1, Size);
		switch (Buffer[0] & 0xff)
		{
			case SBSSHConstants.SSH2_MSG_USERAUTH_FAILURE:
			{
				FServerAuthTypes = authTypes(SBUtils.stringOfBytes(R.readString()));
				boolean Partial = R.readBoolean();
				if (FSSH2LastUserauthMethod != 0 && !Partial)
					doAuthenticationFailed(FSSH2LastUserauthMethod);
				if (Partial)
					FCurrentAuthType = 0;
				ssh2TryNextAuthentication();
				break;
			}
			case SBSSHConstants.SSH2_MSG_USERAUTH_SUCCESS:
				ssh2ParseUserauthSuccess();
				break;
			case SBSSHConstants.SSH2_MSG_USERAUTH_BANNER:
			{
				byte[] Text = R.readString();
				byte[] Language = R.readString();
				if (FOnBanner.method.code != null)
					FOnBanner.invoke(this, Text, Language);
				break;
			}
			case 60:
				if (FSSH2LastUserauthMethod == SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY)
					ssh2ParsePkOk(R);
				else if (FSSH2LastUserauthMethod == SBSSHConstants.SSH_AUTH_TYPE_KEYBOARD)
					ssh2ParseInfoRequest(R);
				else if (FSSH2LastUserauthMethod == SBSSHConstants.SSH_AUTH_TYPE_PASSWORD)
					ssh2ParsePasswordChangeRequest(R);
				else
					throw new EElSSHPacketError();
				break;
			default:
				throw new EElSSHPacketError();
		}
	}

	/** The SSH_AUTH_TYPE_* bits of the method names in the comma-separated List. */
	protected static int authTypes(String List)
	{
		int Result = 0;
		for (String Name : List.split(","))
		{
			if (Name.equals(AUTH_PUBLICKEY))
				Result |= SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY;
			else if (Name.equals(AUTH_PASSWORD))
				Result |= SBSSHConstants.SSH_AUTH_TYPE_PASSWORD;
			else if (Name.equals(AUTH_HOSTBASED))
				Result |= SBSSHConstants.SSH_AUTH_TYPE_HOSTBASED;
			else if (Name.equals(AUTH_KEYBOARD_INTERACTIVE))
				Result |= SBSSHConstants.SSH_AUTH_TYPE_KEYBOARD;
		}
		return Result;
	}

	/** The server accepts the offered public key: the request goes again, signed. */
	protected final void ssh2ParsePkOk(TElSSHReader R)
	{
		TElSSHWriter W = userauthHeader(AUTH_PUBLICKEY);
		W.writeBoolean(true);
		W.writeString(FAuthKeyAlgorithm);
		W.writeString(FAuthKeyBlob);
		byte[] Sig = signUserauthData(W.toByteArray());
		if (Sig == null)
		{
			ssh2TryNextAuthentication();
			return;
		}
		W.writeString(Sig);
		ssh2SendPacket(W.toByteArray());
	}

	/**
	 * A keyboard-interactive request (RFC 4256 section 3.2): the prompts go to
	 * OnAuthenticationKeyboard, whose responses are sent back (empty ones for prompts it leaves
	 * unanswered).
	 */
	protected final void ssh2ParseInfoRequest(TElSSHReader R)
	{
		FKbdIntName = decodeString(R.readString());
		FKbdIntInstruction = decodeString(R.readString());
		R.readString();
		int Count = R.readUInt32();
		if (Count < 0 || Count > 1024)
			throw new EElSSHPacketError();
		TElStringList Prompts = new TElStringList();
		boolean[] Echo = new boolean[Count];
		for (int i = 0; i < Count; i++)
		{
			Prompts.add(decodeString(R.readString()));
			Echo[i] = R.readBoolean();
		}
		TElStringList Responses = new TElStringList();
		if (Count > 0 && FOnAuthenticationKeyboard.method.code != null)
			FOnAuthenticationKeyboard.invoke(this, Prompts, Echo, Responses);
		TElSSHWriter W = new TElSSHWriter(61);
		W.writeUInt32(Count);
		for (int i = 0; i < Count; i++)
			W.writeString(encodeString(i < Responses.getCount() ? Responses.getString(i) : ""));
		ssh2SendPacket(W.toByteArray());
	}

	/** The server asks for a new password (RFC 4252 section 8). */
	protected final void ssh2ParsePasswordChangeRequest(TElSSHReader R)
	{
		String Prompt = decodeString(R.readString());
		String NewPassword = askNewPassword(Prompt);
		if (NewPassword == null)
		{
			doAuthenticationFailed(SBSSHConstants.SSH_AUTH_TYPE_PASSWORD);
			ssh2TryNextAuthentication();
			return;
		}
		TElSSHWriter W = userauthHeader(AUTH_PASSWORD);
		W.writeBoolean(true);
		W.writeString(encodeString(FPassword));
		W.writeString(encodeString(NewPassword));
		FPassword = NewPassword;
		ssh2SendPacket(W.toByteArray());
	}

	/** The new password from OnPasswordChangeRequest, or null when there is no handler or it cancels. */
	protected final String askNewPassword(String Prompt)
	{
		if (FOnPasswordChangeRequest.method.code == null)
			return null;
		TSBString NewPassword = TSBString.assign("");
		TSBBoolean Cancel = TSBBoolean.assign(false);
		FOnPasswordChangeRequest.invoke(this, Prompt, NewPassword, Cancel);
		return Cancel.value ? null : NewPassword.value;
	}

	/**
	 * The user is authenticated: delayed compression starts, the connection becomes active and
	 * the tunnels set to open automatically are opened.
	 */
	protected final void ssh2ParseUserauthSuccess()
	{
		FSSH2AuthenticationPassed = true;
		startCompression();
		if (FOnAuthenticationSuccess.method.code != null)
			FOnAuthenticationSuccess.invoke(this);
		doOpenConnection();
		if (FTunnelList != null)
			for (int i = 0; i < FTunnelList.getCount(); i++)
			{
				TElCustomSSHTunnel Tunnel = FTunnelList.getTunnel(i);
				if (Tunnel != null && Tunnel.getAutoOpen() && FActive)
					connectTunnel(Tunnel, null, null);
			}
	}

	// ---- connection protocol

	/**
	 * Opens a channel for Tunnel: a session for shell, command, subsystem and X11 tunnels, a
	 * direct-tcpip channel for local port forwarding, and a tcpip-forward request for remote
	 * port forwarding. A command tunnel runs its command number ActiveCommand.
	 */
	protected void connectTunnel(TElCustomSSHTunnel Tunnel, TObject Data, TElCustomSSHTunnelParams Params)
	{
		if (!FActive)
		{
			doTunnelError(Tunnel, SBSSHConstants.SSH_TUNNEL_ERROR_SSH_NOT_CONNECTED, Data);
			return;
		}
		if (Tunnel instanceof TElRemotePortForwardSSHTunnel)
		{
			TElRemotePortForwardSSHTunnel Fwd = (TElRemotePortForwardSSHTunnel) Tunnel;
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_GLOBAL_REQUEST);
			W.writeString(REQUEST_TCPIP_FORWARD);
			W.writeBoolean(true);
			W.writeString(Fwd.getUseDefaultBindAddress() ? "" : Fwd.getHost());
			W.writeUInt32(Fwd.getPort());
			FGlobalRequests.add(Fwd);
			ssh2SendPacket(W.toByteArray());
			return;
		}
		if (Tunnel instanceof TElCommandSSHTunnel && ((TElCommandSSHTunnel) Tunnel).getActiveCommand() >= ((TElCommandSSHTunnel) Tunnel).getCommands().getCount())
		{
			doTunnelError(Tunnel, SBSSHConstants.SSH_TUNNEL_ERROR_UNSUPPORTED_ACTION, Data);
			return;
		}
		if (Tunnel instanceof TElX11ForwardSSHTunnel && ((TElX11ForwardSSHTunnel) Tunnel).getTarget() != null)
			return; // the X11 request goes with the session of its target tunnel
		TElSSHClientTunnelConnection Conn = ssh2CreateChannel(Tunnel, Data);
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_OPEN);
		if (Tunnel instanceof TElLocalPortForwardSSHTunnel)
		{
			TElLocalPortForwardSSHTunnel Fwd = (TElLocalPortForwardSSHTunnel) Tunnel;
			W.writeString(CHANNEL_DIRECT_TCPIP);
			writeChannelHeader(W, Conn);
			W.writeString(encodeString(Fwd.getToHost()));
			W.writeUInt32(Fwd.getToPort());
			if (Params instanceof TElLocalPortForwardSSHTunnelParams)
			{
				W.writeString(encodeString(((TElLocalPortForwardSSHTunnelParams) Params).getOrigHost()));
				W.writeUInt32(((TElLocalPortForwardSSHTunnelParams) Params).getOrigPort());
			}
			else
			{
				W.writeString(encodeString(Fwd.getHost()));
				W.writeUInt32(Fwd.getPort());
			}
		}
		else
		{
			if (Tunnel instanceof TElCommandSSHTunnel)
				Conn.setInternalType(SBSSHConstants.SSH_CONN_INTERNAL_TYPE_COMMAND);
			else if (Tunnel instanceof TElShellSSHTunnel)
				Conn.setInternalType(SBSSHConstants.SSH_CONN_INTERNAL_TYPE_SHELL);
			else
				Conn.setInternalType(SBSSHConstants.SSH2_CONN_INTERNAL_TYPE_SESSION);
			W.writeString(CHANNEL_SESSION);
			writeChannelHeader(W, Conn);
		}
		ssh2SendPacket(W.toByteArray());
	}

	protected final void writeChannelHeader(TElSSHWriter W, TElSSHClientTunnelConnection Conn)
	{
		W.writeUInt32(Conn.getLocalChannel());
		W.writeUInt32(Conn.getLocalWindowSize());
		W.writeUInt32(FMaxSSHPacketSize);
	}

	protected final TElSSHClientTunnelConnection ssh2CreateChannel(TElCustomSSHTunnel Tunnel, TObject Data)
	{
		TElSSHClientTunnelConnection Conn = new TElSSHClientTunnelConnection();
		Conn.setParent(this);
		Conn.setTunnel(Tunnel);
		Conn.setData(Data);
		Conn.setLocalChannel(FLastChannelIndex++);
		Conn.setRemoteChannel(-1);
		Conn.setLocalWindowSize(FDefaultWindowSize);
		Conn.setInternalType(SBSSHConstants.SSH2_CONN_INTERNAL_TYPE_NONE);
		Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_BEFORE);
		FChannels.add(Conn);
		if (Tunnel != null)
			Tunnel.addConnection(Conn);
		return Conn;
	}

	protected final TElSSHClientTunnelConnection ssh2GetTunnelConnectionByLocalChannel(int Channel)
	{
		for (int i = 0; i < FChannels.getCount(); i++)
			if (((TElSSHTunnelConnection) FChannels.getItem(i)).getLocalChannel() == Channel)
				return (TElSSHClientTunnelConnection) FChannels.getItem(i);
		return null;
	}

	protected final TElSSHClientTunnelConnection ssh2GetTunnelConnectionByRemoteChannel(int Channel)
	{
		for (int i = 0; i < FChannels.getCount(); i++)
			if (((TElSSHTunnelConnection) FChannels.getItem(i)).getRemoteChannel() == Channel)
				return (TElSSHClientTunnelConnection) FChannels.getItem(i);
		return null;
	}

	protected final void ssh2ParseOnConnectionLayer(byte[] Buffer, int Size)
	{
		TElSSHReader R = new TElSSHReader(Buffer, 1, Size);
		int Code = Buffer[0] & 0xff;
		switch (Code)
		{
			case SBSSHConstants.SSH2_MSG_GLOBAL_REQUEST:
			{
				R.readString();
				if (R.readBoolean())
					ssh2SendPacket(new byte[] { SBSSHConstants.SSH2_MSG_REQUEST_FAILURE });
				return;
			}
			case SBSSHConstants.SSH2_MSG_REQUEST_SUCCESS:
			case SBSSHConstants.SSH2_MSG_REQUEST_FAILURE:
				ssh2ParseGlobalReply(Code == SBSSHConstants.SSH2_MSG_REQUEST_SUCCESS, R);
				return;
			case SBSSHConstants.SSH2_MSG_CHANNEL_OPEN:
				ssh2ParseChannelOpen(R);
				return;
			default:
				break;
		}
		if (Code < SBSSHConstants.SSH2_MSG_CHANNEL_OPEN_CONFIRMATION || Code > SBSSHConstants.SSH2_MSG_CHANNEL_FAILURE)
		{
			ssh2SendUnimplemented();
			return;
		}
		TElSSHClientTunnelConnection Conn = ssh2GetTunnelConnectionByLocalChannel(R.readUInt32());
		if (Conn == null)
			throw new EElSSHPacketError();
		switch (Code)
		{
			case SBSSHConstants.SSH2_MSG_CHANNEL_OPEN_CONFIRMATION:
				ssh2ParseChannelOpenConfirmation(Conn, R);
				break;
			case SBSSHConstants.SSH2_MSG_CHANNEL_OPEN_FAILURE:
				ssh2ParseChannelOpenFailure(Conn, R);
				break;
			case SBSSHConstants.SSH2_MSG_CHANNEL_WINDOW_ADJUST:
				Conn.setWindowSize(Conn.getWindowSize() + R.readUInt32());
				Conn.sendData(new byte[0]);
				break;
			case SBSSHConstants.SSH2_MSG_CHANNEL_DATA:
			{
				byte[] Data = R.readString();
				consumeWindow(Conn, Data.length);
				Conn.doData(Data);
				break;
			}
			case SBSSHConstants.SSH2_MSG_CHANNEL_EXTENDED_DATA:
			{
				int Type = R.readUInt32();
				byte[] Data = R.readString();
				consumeWindow(Conn, Data.length);
				Conn.FExtDataType = Type;
				Conn.doExtendedData(Data);
				break;
			}
			case SBSSHConstants.SSH2_MSG_CHANNEL_EOF:
			{
				if (!Conn.getLocalChannelClosed())
				{
					TSBBoolean CloseChannel = TSBBoolean.assign(false);
					ObnoRix.SSHCommon.TSSHEOFEvent OnEOF = Conn.getOnEOF();
					if (OnEOF.method.code != null)
						OnEOF.invoke(Conn, CloseChannel);
					if (CloseChannel.value)
						Conn.close(false);
				}
				break;
			}
			case SBSSHConstants.SSH2_MSG_CHANNEL_CLOSE:
				ssh2ParseChannelClose(Conn);
				break;
			case SBSSHConstants.SSH2_MSG_CHANNEL_REQUEST:
				ssh2ParseChannelRequest(Conn, R);
				break;
			case SBSSHConstants.SSH2_MSG_CHANNEL_SUCCESS:
			case SBSSHConstants.SSH2_MSG_CHANNEL_FAILURE:
				ssh2ParseChannelReply(Conn, Code == SBSSHConstants.SSH2_MSG_CHANNEL_SUCCESS);
				break;
			default:
				break;
		}
	}

	/**
	 * Takes Len bytes from the local window; once it falls below MinWindowSize, DefaultWindowSize
	 * more bytes are granted to the server.
	 */
	protected final void consumeWindow(TElSSHClientTunnelConnection Conn, int Len)
	{
		Conn.setLocalWindowSize(Conn.getLocalWindowSize() - Len);
		if (Conn.getLocalWindowSize() < FMinWindowSize && !Conn.getLocalChannelClosed())
		{
			Conn.setLocalWindowSize(Conn.getLocalWindowSize() + FDefaultWindowSize);
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_WINDOW_ADJUST);
			W.writeUInt32(Conn.getRemoteChannel());
			W.writeUInt32(FDefaultWindowSize);
			ssh2SendPacket(W.toByteArray());
		}
	}

	/**
	 * The server opened the channel. A channel closed meanwhile is closed at once; a forwarding
	 * channel is open now; a session gets its terminal, environment and X11 requests, then the
	 * shell, command or subsystem request, whose reply completes the opening.
	 */
	protected final void ssh2ParseChannelOpenConfirmation(TElSSHClientTunnelConnection Conn, TElSSHReader R)
	{
		if (Conn.getRemoteChannel() != -1)
			throw new EElSSHPacketError();
		Conn.setRemoteChannel(R.readUInt32());
		Conn.setWindowSize(R.readUInt32());
		Conn.setMaxPacketSize(R.readUInt32());
		if (Conn.getLocalChannelClosed())
		{
			ssh2SendChannelMessage(SBSSHConstants.SSH2_MSG_CHANNEL_CLOSE, Conn.getRemoteChannel());
			return;
		}
		TElCustomSSHTunnel Tunnel = Conn.getTunnel();
		if (Conn.getInternalType() == SBSSHConstants.SSH2_CONN_INTERNAL_TYPE_NONE)
		{
			if (Tunnel != null)
				Tunnel.doOpen(Conn);
			return;
		}
		Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_SESSION_OPENED);
		TElStringList Environment = null;
		boolean RequestTerminal = false;
		TElTerminalInfo Terminal = null;
		if (Tunnel instanceof TElShellSSHTunnel)
		{
			Environment = ((TElShellSSHTunnel) Tunnel).getEnvironment();
			RequestTerminal = ((TElShellSSHTunnel) Tunnel).getRequestTerminal();
			Terminal = ((TElShellSSHTunnel) Tunnel).getTerminalInfo();
		}
		else if (Tunnel instanceof TElCommandSSHTunnel)
		{
			Environment = ((TElCommandSSHTunnel) Tunnel).getEnvironment();
			RequestTerminal = ((TElCommandSSHTunnel) Tunnel).getRequestTerminal();
			Terminal = ((TElCommandSSHTunnel) Tunnel).getTerminalInfo();
		}
		else if (Tunnel instanceof TElSubsystemSSHTunnel)
			Environment = ((TElSubsystemSSHTunnel) Tunnel).getEnvironment();
		else if (Tunnel instanceof TElX11ForwardSSHTunnel)
		{
			Environment = ((TElX11ForwardSSHTunnel) Tunnel).getEnvironment();
			RequestTerminal = ((TElX11ForwardSSHTunnel) Tunnel).getRequestTerminal();
			Terminal = ((TElX11ForwardSSHTunnel) Tunnel).getTerminalInfo();
		}
		if (RequestTerminal)
			ssh2SendPtyRequest(Conn, Terminal);
		if (Environment != null)
			for (int i = 0; i < Environment.getCount(); i++)
			{
				TElSSHWriter W = channelRequest(Conn, REQUEST_ENV, false);
				W.writeString(encodeString(Environment.name(i)));
				W.writeString(encodeString(Environment.value(i)));
				ssh2SendPacket(W.toByteArray());
			}
		if (Tunnel instanceof TElX11ForwardSSHTunnel)
			ssh2SendX11Request(Conn, (TElX11ForwardSSHTunnel) Tunnel);
		else if (FTunnelList != null)
			for (int i = 0; i < FTunnelList.getCount(); i++)
				if (FTunnelList.getTunnel(i) instanceof TElX11ForwardSSHTunnel && ((TElX11ForwardSSHTunnel) FTunnelList.getTunnel(i)).getTarget() == Tunnel)
					ssh2SendX11Request(Conn, (TElX11ForwardSSHTunnel) FTunnelList.getTunnel(i));
		if (Tunnel instanceof TElCommandSSHTunnel)
		{
			TElCommandSSHTunnel Cmd = (TElCommandSSHTunnel) Tunnel;
			String Command = Cmd.getCommands().getString(Cmd.getActiveCommand());
			if (FOnSendCommandRequest.method.code != null)
				FOnSendCommandRequest.invoke(this, Command, Cmd.getActiveCommand());
			TElSSHWriter W = channelRequest(Conn, REQUEST_EXEC, true);
			W.writeString(encodeString(Command));
			Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_EXEC_REQUEST_SENT);
			ssh2SendPacket(W.toByteArray());
		}
		else if (Tunnel instanceof TElSubsystemSSHTunnel)
		{
			TElSSHWriter W = channelRequest(Conn, REQUEST_SUBSYSTEM, true);
			W.writeString(((TElSubsystemSSHTunnel) Tunnel).getSubsystemB());
			Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_SUBSYSTEM_REQUEST_SENT);
			ssh2SendPacket(W.toByteArray());
		}
		else
		{
			Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_SHELL_REQUEST_SENT);
			ssh2SendPacket(channelRequest(Conn, REQUEST_SHELL, true).toByteArray());
		}
	}

	protected final TElSSHWriter channelRequest(TElSSHTunnelConnection Conn, String Request, boolean WantReply)
	{
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_REQUEST);
		W.writeUInt32(Conn.getRemoteChannel());
		W.writeString(Request);
		W.writeBoolean(WantReply);
		return W;
	}

	/**
	 * The pseudo-terminal request (RFC 4254 section 6.2): terminal type, size in characters and
	 * pixels, and the terminal modes that are set (opcode, uint32 value, ended by TTY_OP_END).
	 */
	protected final void ssh2SendPtyRequest(TElSSHTunnelConnection Conn, TElTerminalInfo Terminal)
	{
		TElSSHWriter W = channelRequest(Conn, REQUEST_PTY, false);
		if (Terminal == null)
		{
			W.writeString("vt100");
			W.writeUInt32(80);
			W.writeUInt32(24);
			W.writeUInt32(0);
			W.writeUInt32(0);
			W.writeString(new byte[] { 0 });
		}
		else
		{
			W.writeString(Terminal.getTerminalType());
			W.writeUInt32(Terminal.getCols());
			W.writeUInt32(Terminal.getRows());
			W.writeUInt32(Terminal.getWidth());
			W.writeUInt32(Terminal.getHeight());
			TElSSHWriter Modes = new TElSSHWriter();
			for (int i = 1; i < 159; i++)
			{
				short Value = Terminal.getOpcode((byte) i);
				if (Value == -32768)
					continue;
				Modes.write(new byte[] { (byte) i });
				Modes.writeUInt32(Value & 0xffff);
			}
			Modes.write(new byte[] { 0 });
			W.writeString(Modes.toByteArray());
		}
		Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_PTY_REQUEST_SENT);
		ssh2SendPacket(W.toByteArray());
	}

	/** The X11 forwarding request (RFC 4254 section 6.3.1) of Tunnel on the session Conn. */
	protected final void ssh2SendX11Request(TElSSHTunnelConnection Conn, TElX11ForwardSSHTunnel Tunnel)
	{
		TElSSHWriter W = channelRequest(Conn, REQUEST_X11, false);
		W.writeBoolean(false);
		W.writeString(Tunnel.getAuthenticationProtocol() == null ? new byte[0] : Tunnel.getAuthenticationProtocol());
		W.writeString(Tunnel.getCookie() == null ? new byte[0] : Tunnel.getCookie());
		W.writeUInt32(Tunnel.getScreenNumber());
		Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_X_REQUEST_SENT);
		ssh2SendPacket(W.toByteArray());
	}

	/**
	 * The reply to the shell, exec or subsystem request opens the tunnel, or reports an error
	 * and closes the channel. Other replies (keep-alive requests) need nothing.
	 */
	protected final void ssh2ParseChannelReply(TElSSHClientTunnelConnection Conn, boolean Success)
	{
		int State = Conn.getInternalState();
		if (State != SBSSHConstants.SSH2_CONN_INTERNAL_STATE_SHELL_REQUEST_SENT && State != SBSSHConstants.SSH2_CONN_INTERNAL_STATE_EXEC_REQUEST_SENT
			&& State != SBSSHConstants.SSH2_CONN_INTERNAL_STATE_SUBSYSTEM_REQUEST_SENT)
			return;
		TElCustomSSHTunnel Tunnel = Conn.getTunnel();
		if (Success)
		{
			Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_SHELL_STARTED);
			if (Tunnel != null)
				Tunnel.doOpen(Conn);
		}
		else
		{
			Conn.setInternalState(SBSSHConstants.SSH2_CONN_INTERNAL_STATE_BEFORE);
			if (Tunnel != null)
				doTunnelError(Tunnel, SBSSHConstants.SSH_TUNNEL_ERROR_OPEN_FAILED, Conn.getData());
			Conn.setLocalChannelClosed(true);
			ssh2SendChannelMessage(SBSSHConstants.SSH2_MSG_CHANNEL_CLOSE, Conn.getRemoteChannel());
		}
	}

	protected final void ssh2ParseChannelOpenFailure(TElSSHClientTunnelConnection Conn, TElSSHReader R)
	{
		int Reason = R.readUInt32();
		TElCustomSSHTunnel Tunnel = Conn.getTunnel();
		TObject Data = Conn.getData();
		ssh2DestroyChannel(Conn, false);
		if (Tunnel != null)
			doTunnelError(Tunnel, Reason, Data);
		checkCloseIfNoTunnels();
	}

	/**
	 * The server closed the channel: the own close goes back unless it was sent already, and the
	 * channel is removed. A command tunnel goes on with its next command.
	 */
	protected final void ssh2ParseChannelClose(TElSSHClientTunnelConnection Conn)
	{
		boolean ClosedHere = Conn.getLocalChannelClosed();
		Conn.setRemoteChannelClosed(true);
		if (!ClosedHere)
		{
			Conn.setLocalChannelClosed(true);
			ssh2SendChannelMessage(SBSSHConstants.SSH2_MSG_CHANNEL_CLOSE, Conn.getRemoteChannel());
		}
		TElCustomSSHTunnel Tunnel = Conn.getTunnel();
		TObject Data = Conn.getData();
		boolean Command = Conn.getInternalType() == SBSSHConstants.SSH_CONN_INTERNAL_TYPE_COMMAND;
		ssh2DestroyChannel(Conn, !ClosedHere);
		if (Command && Tunnel instanceof TElCommandSSHTunnel && FActive)
		{
			TElCommandSSHTunnel Cmd = (TElCommandSSHTunnel) Tunnel;
			Cmd.setActiveCommand(Cmd.getActiveCommand() + 1);
			if (Cmd.getActiveCommand() < Cmd.getCommands().getCount())
				connectTunnel(Cmd, Data, null);
		}
		checkCloseIfNoTunnels();
	}

	/**
	 * Removes Conn from the channels and its tunnel, after its close event when DoClose is set.
	 * A connection that is in use is not freed, only marked.
	 */
	protected final void ssh2DestroyChannel(TElSSHClientTunnelConnection Conn, boolean DoClose)
	{
		if (DoClose)
			Conn.doClose(Conn.getCloseType());
		FChannels.remove(Conn);
		if (Conn.getTunnel() != null)
			Conn.getTunnel().removeConnection(Conn);
		if (!Conn.FLockFlag)
			Conn.Free();
		else
			Conn.FDirtyFlag = true;
	}

	/** With CloseIfNoActiveTunnels, the connection ends once its last channel has closed. */
	protected final void checkCloseIfNoTunnels()
	{
		if (FCloseIfNoActiveTunnels && FChannels.getCount() == 0 && FActive)
		{
			ssh2SendDisconnect(SBSSHConstants.SSH_DISCONNECT_BY_APPLICATION, SBSSHConstants.SDisconnectConnectionClosed);
			doCloseConnection();
		}
	}

	/** Exit status and exit signal (RFC 4254 section 6.10); other requests are refused when asked. */
	protected final void ssh2ParseChannelRequest(TElSSHClientTunnelConnection Conn, TElSSHReader R)
	{
		String Request = SBUtils.stringOfBytes(R.readString());
		boolean WantReply = R.readBoolean();
		if (Request.equals(REQUEST_EXIT_STATUS))
		{
			Conn.setExitStatus(R.readUInt32());
			Conn.setCloseType(TSSHCloseType.ctReturn);
		}
		else if (Request.equals(REQUEST_EXIT_SIGNAL))
		{
			Conn.setExitSignal(SBUtils.stringOfBytes(R.readString()));
			R.readBoolean();
			Conn.setExitMessage(decodeString(R.readString()));
			Conn.setCloseType(TSSHCloseType.ctSignal);
		}
		else if (WantReply)
			ssh2SendChannelMessage(SBSSHConstants.SSH2_MSG_CHANNEL_FAILURE, Conn.getRemoteChannel());
	}

	/**
	 * The server opens a channel: forwarded-tcpip for a remote port forwarding tunnel that
	 * listens on that address and port, x11 for an X11 tunnel. Other channels are refused.
	 */
	protected final void ssh2ParseChannelOpen(TElSSHReader R)
	{
		String Type = SBUtils.stringOfBytes(R.readString());
		int Sender = R.readUInt32();
		int Window = R.readUInt32();
		int MaxPacket = R.readUInt32();
		TElCustomSSHTunnel Tunnel = null;
		if (Type.equals(CHANNEL_FORWARDED_TCPIP))
		{
			String Address = decodeString(R.readString());
			int Port = R.readUInt32();
			for (int i = 0; FTunnelList != null && i < FTunnelList.getCount() && Tunnel == null; i++)
				if (FTunnelList.getTunnel(i) instanceof TElRemotePortForwardSSHTunnel)
				{
					TElRemotePortForwardSSHTunnel Fwd = (TElRemotePortForwardSSHTunnel) FTunnelList.getTunnel(i);
					if ((Fwd.getPort() == Port || Fwd.getBoundPort() == Port) && (Fwd.getUseDefaultBindAddress() || Address.equalsIgnoreCase(Fwd.getHost())))
						Tunnel = Fwd;
				}
		}
		else if (Type.equals(CHANNEL_X11))
		{
			for (int i = 0; FTunnelList != null && i < FTunnelList.getCount() && Tunnel == null; i++)
				if (FTunnelList.getTunnel(i) instanceof TElX11ForwardSSHTunnel)
					Tunnel = FTunnelList.getTunnel(i);
		}
		if (Tunnel == null)
		{
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_OPEN_FAILURE);
			W.writeUInt32(Sender);
			boolean Known = Type.equals(CHANNEL_FORWARDED_TCPIP) || Type.equals(CHANNEL_X11);
			W.writeUInt32(Known ? SBSSHConstants.SSH_TUNNEL_ERROR_ADMINISTRATIVELY_PROHIBITED : SBSSHConstants.SSH_TUNNEL_ERROR_UNKNOWN_CHANNEL_TYPE);
			W.writeString(Known ? SBSSHConstants.SForbidden : SBSSHConstants.SInvalidTunnelType);
			W.writeString("");
			ssh2SendPacket(W.toByteArray());
			return;
		}
		TElSSHClientTunnelConnection Conn = ssh2CreateChannel(Tunnel, null);
		Conn.setRemoteChannel(Sender);
		Conn.setWindowSize(Window);
		Conn.setMaxPacketSize(MaxPacket);
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_OPEN_CONFIRMATION);
		W.writeUInt32(Sender);
		writeChannelHeader(W, Conn);
		ssh2SendPacket(W.toByteArray());
		Tunnel.doOpen(Conn);
	}

	/** The reply to the oldest global request still waiting for one. */
	protected final void ssh2ParseGlobalReply(boolean Success, TElSSHReader R)
	{
		Object Request = FGlobalRequests.poll();
		if (!(Request instanceof TElRemotePortForwardSSHTunnel))
			return;
		TElRemotePortForwardSSHTunnel Tunnel = (TElRemotePortForwardSSHTunnel) Request;
		if (Success)
		{
			// with port 0 the server tells the port it bound (RFC 4254 section 7.1)
			Tunnel.setBoundPort(R.remaining() >= 4 ? R.readUInt32() : Tunnel.getPort());
			Tunnel.doSetupSucceeded();
		}
		else
		{
			Tunnel.doSetupFailed();
			doTunnelError(Tunnel, SBSSHConstants.SSH_TUNNEL_ERROR_FORWARD_DISALLOWED, null);
		}
	}

	/** Stops a remote port forwarding (cancel-tcpip-forward). */
	protected void cancelTunnel(TElCustomSSHTunnel Tunnel)
	{
		if (!(Tunnel instanceof TElRemotePortForwardSSHTunnel) || !FActive)
			return;
		TElRemotePortForwardSSHTunnel Fwd = (TElRemotePortForwardSSHTunnel) Tunnel;
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_GLOBAL_REQUEST);
		W.writeString(REQUEST_CANCEL_TCPIP_FORWARD);
		W.writeBoolean(true);
		W.writeString(Fwd.getUseDefaultBindAddress() ? "" : Fwd.getHost());
		W.writeUInt32(Fwd.getBoundPort() != 0 ? Fwd.getBoundPort() : Fwd.getPort());
		FGlobalRequests.add(NO_REPLY_HANDLER);
		ssh2SendPacket(W.toByteArray());
	}

	/**
	 * Closes the channel: exit codes are not sent by a client, so this is EOF (unless sent) and
	 * CLOSE. With FlushCachedData and data still queued, the channel closes once it is sent. A
	 * channel the server hasn't confirmed yet is closed when its confirmation comes.
	 */
	protected void closeTunnel(TElSSHTunnelConnection Tunnel, boolean FlushCachedData)
	{
		if (FlushCachedData && Tunnel.getWindowBufferLength() > 0)
		{
			Tunnel.setCloseWhenDataIsSent(true);
			return;
		}
		if (Tunnel.getLocalChannelClosed())
			return;
		Tunnel.setLocalChannelClosed(true);
		if (Tunnel.getRemoteChannel() == -1 || FClientState != csIdentificationLineReceived)
			return;
		if (!Tunnel.getEOFSent() && !Tunnel.getRemoteChannelClosed())
			ssh2SendChannelMessage(SBSSHConstants.SSH2_MSG_CHANNEL_EOF, Tunnel.getRemoteChannel());
		ssh2SendChannelMessage(SBSSHConstants.SSH2_MSG_CHANNEL_CLOSE, Tunnel.getRemoteChannel());
	}

	protected final void ssh2SendChannelMessage(int Code, int RemoteChannel)
	{
		byte[] Payload = new byte[5];
		Payload[0] = (byte) Code;
		SBUtils.getByteArrayFromDWordBE(RemoteChannel, Payload, 1);
		ssh2SendPacket(Payload);
	}

	/** Sends Size bytes of Data as channel data, in pieces no larger than the server's packet limit. */
	protected void sendTunnelData(int RemoteChannel, byte[] Data, int Offset, int Size)
	{
		TElSSHClientTunnelConnection Conn = ssh2GetTunnelConnectionByRemoteChannel(RemoteChannel);
		int Max = MAX_CHANNEL_DATA;
		if (Conn != null && Conn.getMaxPacketSize() > 0)
			Max = Math.min(Max, Conn.getMaxPacketSize());
		while (Size > 0)
		{
			int Len = Math.min(Size, Max);
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_DATA);
			W.writeUInt32(RemoteChannel);
			W.writeString(Arrays.copyOfRange(Data, Offset, Offset + Len));
			ssh2SendPacket(W.toByteArray());
			Offset += Len;
			Size -= Len;
		}
	}

	protected void sendTunnelEOF(int RemoteChannel)
	{
		ssh2SendChannelMessage(SBSSHConstants.SSH2_MSG_CHANNEL_EOF, RemoteChannel);
	}

	/** Delivers a signal (RFC 4254 section 6.9), its name without the "SIG" prefix. */
	protected void sendTunnelSignal(int RemoteChannel, byte[] Signal)
	{
		TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_REQUEST);
		W.writeUInt32(RemoteChannel);
		W.writeString(REQUEST_SIGNAL);
		W.writeBoolean(false);
		W.writeString(Signal);
		ssh2SendPacket(W.toByteArray());
	}

	/** Tells the server the new terminal size (RFC 4254 section 6.7). */
	protected void sendTerminalResize(int RemoteChannel, int Cols, int Rows, int Width, int Height)
	{
		FSharedResource.waitToWrite();
		try
		{
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_CHANNEL_REQUEST);
			W.writeUInt32(RemoteChannel);
			W.writeString(REQUEST_WINDOW_CHANGE);
			W.writeBoolean(false);
			W.writeUInt32(Cols);
			W.writeUInt32(Rows);
			W.writeUInt32(Width);
			W.writeUInt32(Height);
			ssh2SendPacket(W.toByteArray());
		}
		finally
		{
			FSharedResource.done();
		}
	}

	/** Asks for a reply on the channel of Connection, so that an idle connection shows it is alive. */
	public final void sendKeepAlive(TElSSHTunnelConnection Connection)
	{
		FSharedResource.waitToWrite();
		try
		{
			if (FActive && Connection != null && Connection.getRemoteChannel() != -1 && !Connection.getLocalChannelClosed())
				ssh2SendPacket(channelRequest(Connection, REQUEST_KEEPALIVE, true).toByteArray());
		}
		finally
		{
			FSharedResource.done();
		}
	}

	/** Sends an IGNORE message with random data. */
	public final void sendIgnore()
	{
		byte[] Data = new byte[16];
		SBRandom.sbRndGenerate(Data, 16);
		sendIgnore(Data, 0, Data.length);
	}

	/** Sends an IGNORE message carrying Size bytes of Data. */
	public final void sendIgnore(byte[] Data, int Offset, int Size)
	{
		FSharedResource.waitToWrite();
		try
		{
			if (FClientState != csIdentificationLineReceived || !FFirstKexDone)
				return;
			TElSSHWriter W = new TElSSHWriter(SBSSHConstants.SSH2_MSG_IGNORE);
			W.writeString(Arrays.copyOfRange(Data, Offset, Offset + Size));
			ssh2SendPacket(W.toByteArray());
		}
		finally
		{
			FSharedResource.done();
		}
	}

	/**
	 * Closes the connection. Unless Forced, the channels are closed and the server is told with a
	 * disconnect message first (when the version exchange was done); a forced close sends nothing,
	 * as the transport may be gone.
	 */
	@Override
	public void close(boolean Forced)
	{
		FSharedResource.waitToWrite();
		try
		{
			if (FClosing)
				return;
			FClosing = true;
			try
			{
				if (!Forced && FClientState == csIdentificationLineReceived)
				{
					int i = 0;
					while (FChannels.getCount() > i)
					{
						TElSSHTunnelConnection Conn = (TElSSHTunnelConnection) FChannels.getItem(i);
						if (Conn != null && !Conn.getLocalChannelClosed())
							Conn.close(false);
						if (FChannels.getCount() > i && FChannels.getItem(i) == Conn)
							i++;
					}
					FKexActive = false;
					ssh2SendDisconnect(SBSSHConstants.SSH_DISCONNECT_BY_APPLICATION, SBSSHConstants.SDisconnectConnectionClosed);
				}
			}
			finally
			{
				try
				{
					super.close(Forced);
				}
				finally
				{
					FClientState = csBefore;
					FClosing = false;
				}
			}
		}
		finally
		{
			FSharedResource.done();
		}
	}

	// ---- properties

	public TElSSHClient()
	{
		super();
		FOnPrivateKeyNeeded = new TSSHPrivateKeyNeededEvent();
		FOnPasswordChangeRequest = new TSSHPasswordChangeRequestEvent();
		FOnSendCommandRequest = new TSSHCommandExecutionEvent();
		FAuthOrder = TSBSSHAuthOrder.aoDefault;
		FAuthPriorities = new int[5];
		FAuthAttempts = 1;
		FCertAuthMode = TSBSSHCertAuthMode.camAuto;
		FDefaultWindowSize = 2048000;
		FMinWindowSize = 2048;
		FMaxSSHPacketSize = 262144;
		FDeferredPackets = new java.util.ArrayList<byte[]>();
		FGlobalRequests = new ArrayDeque<Object>();
		FServerSoftwareName = "";
		FServerCloseReason = "";
		FKbdIntName = "";
		FKbdIntInstruction = "";
		FClientState = csBefore;
		FAuthTries = new int[5];
	}

	public final short getVersion()
	{
		return FVersion;
	}

	public final short getVersions()
	{
		return FVersions;
	}

	public final void setVersions(short Value)
	{
		FVersions = Value;
	}

	public final String getServerSoftwareName()
	{
		return FServerSoftwareName;
	}

	public final String getServerCloseReason()
	{
		return FServerCloseReason;
	}

	public final String getKbdIntName()
	{
		return FKbdIntName;
	}

	public final String getKbdIntInstruction()
	{
		return FKbdIntInstruction;
	}

	public final boolean getIsKexActive()
	{
		return FKexActive;
	}

	protected final TElSharedResource getSharedResource()
	{
		return FSharedResource;
	}

	public final void setThreadSafe(boolean Value)
	{
		FSharedResource.setEnabled(Value);
	}

	public final String getClientUserName()
	{
		return FClientUserName;
	}

	public final void setClientUserName(String Value)
	{
		FClientUserName = Value;
	}

	public final String getClientHostName()
	{
		return FClientHostName;
	}

	public final void setClientHostName(String Value)
	{
		FClientHostName = Value;
	}

	public final TSBSSHAuthOrder getSSHAuthOrder()
	{
		return FAuthOrder;
	}

	public final void setSSHAuthOrder(TSBSSHAuthOrder Value)
	{
		FAuthOrder = Value;
	}

	/** The priority of the authentication type Index (one of the SSH_AUTH_TYPE_* bits). */
	public final int getAuthTypePriority(int Index)
	{
		int Idx = bitIndex(Index);
		return Idx < FAuthPriorities.length ? FAuthPriorities[Idx] : 0;
	}

	public final void setAuthTypePriorities(int Index, int Value)
	{
		int Idx = bitIndex(Index);
		if (Idx < FAuthPriorities.length)
			FAuthPriorities[Idx] = Value;
	}

	public final int getAuthAttempts()
	{
		return FAuthAttempts;
	}

	public final void setAuthAttempts(int Value)
	{
		FAuthAttempts = Value;
	}

	public final TSBSSHCertAuthMode getCertAuthMode()
	{
		return FCertAuthMode;
	}

	public final void setCertAuthMode(TSBSSHCertAuthMode Value)
	{
		FCertAuthMode = Value;
	}

	public final boolean getAutoAdjustCiphers()
	{
		return FAutoAdjustCiphers;
	}

	public final void setAutoAdjustCiphers(boolean Value)
	{
		FAutoAdjustCiphers = Value;
	}

	public final boolean getRequestPasswordChange()
	{
		return FRequestPasswordChange;
	}

	public final void setRequestPasswordChange(boolean Value)
	{
		FRequestPasswordChange = Value;
	}

	public final int getDefaultWindowSize()
	{
		return FDefaultWindowSize;
	}

	public final void setDefaultWindowSize(int Value)
	{
		FDefaultWindowSize = Value;
	}

	public final int getMinWindowSize()
	{
		return FMinWindowSize;
	}

	public final void setMinWindowSize(int Value)
	{
		FMinWindowSize = Value;
	}

	public final int getMaxSSHPacketSize()
	{
		return FMaxSSHPacketSize;
	}

	public final void setMaxSSHPacketSize(int Value)
	{
		FMaxSSHPacketSize = Value;
	}

	public final void setOnPrivateKeyNeeded(TSSHPrivateKeyNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnPrivateKeyNeeded);
	}

	public final void setOnPasswordChangeRequest(TSSHPasswordChangeRequestEvent Value)
	{
		Value.fpcDeepCopy(FOnPasswordChangeRequest);
	}

	public final void setOnSendCommandRequest(TSSHCommandExecutionEvent Value)
	{
		Value.fpcDeepCopy(FOnSendCommandRequest);
	}

	/** A description of the last error code. */
	public final String getErrorString()
	{
		switch (FLastError)
		{
			case 0:
				return "";
			case SBSSHConstants.ERROR_SSH_INVALID_IDENTIFICATION_STRING:
				return "Invalid identification string";
			case SBSSHConstants.ERROR_SSH_INVALID_VERSION:
				return "Invalid version";
			case SBSSHConstants.ERROR_SSH_INVALID_MESSAGE_CODE:
				return "Invalid message code";
			case SBSSHConstants.ERROR_SSH_INVALID_CRC:
				return SBSSHConstants.SDisconnectInvalidCRC;
			case SBSSHConstants.ERROR_SSH_INVALID_PACKET_TYPE:
				return SBSSHConstants.SDisconnectInvalidPacketType;
			case SBSSHConstants.ERROR_SSH_INVALID_PACKET:
				return SBSSHConstants.SDisconnectInvalidPacket;
			case SBSSHConstants.ERROR_SSH_UNSUPPORTED_CIPHER:
				return SBSSHConstants.SDisconnectUnsupportedCipher;
			case SBSSHConstants.ERROR_SSH_UNSUPPORTED_AUTH_TYPE:
				return SBSSHConstants.SDisconnectUnsupportedAuthType;
			case SBSSHConstants.ERROR_SSH_INVALID_RSA_CHALLENGE:
				return SBSSHConstants.SDisconnectInvalidRSAChallenge;
			case SBSSHConstants.ERROR_SSH_AUTHENTICATION_FAILED:
				return SBSSHConstants.SDisconnectAuthenticationFailed;
			case SBSSHConstants.ERROR_SSH_INVALID_PACKET_SIZE:
				return SBSSHConstants.SDisconnectInvalidPacketSize;
			case SBSSHConstants.ERROR_SSH_HOST_NOT_ALLOWED_TO_CONNECT:
				return "Host not allowed to connect";
			case SBSSHConstants.ERROR_SSH_PROTOCOL_ERROR:
				return "Protocol error";
			case SBSSHConstants.ERROR_SSH_KEY_EXCHANGE_FAILED:
				return SBSSHConstants.SDisconnectKeyExchangeFailed;
			case SBSSHConstants.ERROR_SSH_INVALID_MAC:
				return SBSSHConstants.SDisconnectInvalidMAC;
			case SBSSHConstants.ERROR_SSH_COMPRESSION_ERROR:
				return "Compression error";
			case SBSSHConstants.ERROR_SSH_SERVICE_NOT_AVAILABLE:
				return "Service not available";
			case SBSSHConstants.ERROR_SSH_PROTOCOL_VERSION_NOT_SUPPORTED:
				return "Protocol version not supported";
			case SBSSHConstants.ERROR_SSH_HOST_KEY_NOT_VERIFIABLE:
				return SBSSHConstants.SDisconnectHostKeyNotVerifiable;
			case SBSSHConstants.ERROR_SSH_CONNECTION_LOST:
				return "Connection lost";
			case SBSSHConstants.ERROR_SSH_APPLICATION_CLOSED:
				return "Connection closed by application";
			case SBSSHConstants.ERROR_SSH_TOO_MANY_CONNECTIONS:
				return "Too many connections";
			case SBSSHConstants.ERROR_SSH_AUTH_CANCELLED_BY_USER:
				return "Authentication cancelled by user";
			case SBSSHConstants.ERROR_SSH_NO_MORE_AUTH_METHODS_AVAILABLE:
				return SBSSHConstants.SDisconnectNoMoreAuthMethodsAvailable;
			case SBSSHConstants.ERROR_SSH_ILLEGAL_USERNAME:
				return "Illegal user name";
			case SBSSHConstants.ERROR_SSH_INTERNAL_ERROR:
				return SBSSHConstants.SDisconnectInternalError;
			case SBSSHConstants.ERROR_SSH_NOT_CONNECTED:
				return "Not connected";
			default:
				return "SSH error " + FLastError;
		}
	}

	// ---- wire format helpers

	/** A malformed packet: its reader ran past the end, or it came when it wasn't expected. */
	protected static final class EElSSHPacketError extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}

	/** Reads the SSH data types (RFC 4251 section 5) from Size bytes of a buffer. */
	protected static final class TElSSHReader
	{
		final byte[] FBuffer;
		int FPos;
		final int FEnd;

		TElSSHReader(byte[] Buffer, int Offset, int Size)
		{
			FBuffer = Buffer;
			FPos = Offset;
			FEnd = Math.min(Size, Buffer.length);
		}

		int remaining()
		{
			return FEnd - FPos;
		}

		byte[] read(int Count)
		{
			if (Count < 0 || Count > FEnd - FPos)
				throw new EElSSHPacketError();
			byte[] Result = Arrays.copyOfRange(FBuffer, FPos, FPos + Count);
			FPos += Count;
			return Result;
		}

		int readUInt32()
		{
			return SBUtils.getUInt32(read(4), 0);
		}

		boolean readBoolean()
		{
			return read(1)[0] != 0;
		}

		byte[] readString()
		{
			return read(readUInt32());
		}

		BigInteger readMPInt()
		{
			byte[] B = readString();
			return B.length == 0 ? BigInteger.ZERO : new BigInteger(B);
		}
	}

	/** Builds a message payload out of the SSH data types. */
	protected static final class TElSSHWriter
	{
		final ByteArrayOutputStream FData = new ByteArrayOutputStream();

		TElSSHWriter()
		{
		}

		TElSSHWriter(int Code)
		{
			FData.write(Code);
		}

		void write(byte[] B)
		{
			FData.write(B, 0, B.length);
		}

		void writeUInt32(int Value)
		{
			write(SBUtils.getByteArrayFromDWordBE(Value));
		}

		void writeBoolean(boolean Value)
		{
			FData.write(Value ? 1 : 0);
		}

		void writeString(byte[] S)
		{
			if (S == null)
				S = new byte[0];
			writeUInt32(S.length);
			write(S);
		}

		void writeString(String S)
		{
			writeString(SBUtils.bytesOfString(S == null ? "" : S));
		}

		void writeMPInt(BigInteger V)
		{
			writeString(V.signum() == 0 ? new byte[0] : V.toByteArray());
		}

		byte[] toByteArray()
		{
			return FData.toByteArray();
		}
	}
}
