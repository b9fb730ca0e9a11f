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
package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElCustomSSHTunnelParams;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import org.freepascal.rtl.TObject;

public class TElSSHServer extends ObnoRix.SSHCommon.TElSSHClass
{
	/**
	 * Raw software-name bytes from the client, searched by the client-detection methods below.
	 */
	protected byte[] FClientSoftwareName;
	protected TSSHAuthenticationFailedEvent FOnAuthFailed;
	protected TSSHFurtherAuthNeededEvent FOnFurtherAuthNeeded;
	protected TSSHBeforeOpenSessionEvent FOnBeforeOpenSession;
	protected TSSHBeforeOpenShellEvent FOnBeforeOpenShell;
	protected TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand;
	protected TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem;
	protected TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding;
	protected TSSHBeforeOpenX11ForwardingEvent FOnBeforeOpenX11Forwarding;
	protected TSSHServerForwardingRequestEvent FOnServerForwardingRequest;
	protected TSSHServerForwardingCancelEvent FOnServerForwardingCancel;
	protected TSSHX11ForwardingRequestEvent FOnX11ForwardingRequest;
	protected TSSHTerminalRequestEvent FOnTerminalRequest;
	protected TSSHSpecialMessageEvent FOnSpecialMessageReceived;
	/**
	 * Holds TElSSHServerForwarding entries keyed by host and the port the handler reported, used
	 * to refuse duplicates and found again on cancel.
	 */
	protected ArrayList FAllowedServerForwardings;
	/**
	 * Set elsewhere once compression contexts exist; finalizeZlib clears it so the contexts are
	 * finalized at most once.
	 */
	protected boolean FZlibInitialized;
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
							if ((Vals[1][0] & 0xff & 0xff) == 4)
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
}
