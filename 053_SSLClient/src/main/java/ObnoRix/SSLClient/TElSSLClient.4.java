package ObnoRix.SSLClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass 
{
	
	protected TElSRPKeyMaterial FSRPParams;
	protected int FByteBufferIndex;
	protected int FByteBufferNeeded;
	protected byte[] FOutBuffer;
	protected byte[] FSSL2Challenge;
	protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
	protected TSSL2State FSSL2State;
	protected byte[] FSSL3ClientRandom;
	protected TSSL3CipherSuite[] FSSL3CipherSuites;
	protected TSSL3State FSSL3State;
	protected TSBReceiveState FSSL3ReceiveState;
	protected byte[] FTLS1ClientRandom;
	protected TSSL3CipherSuite[] FTLS1CipherSuites;
	protected TSSL3State FTLS1State;
	protected TSBReceiveState FTLS1ReceiveState;
	protected TElClientSSLExtensions FExtensions;
	
	protected final void sslParseSRPKeyExchange(byte[] Buffer)
	{
		byte[] N;
		byte[] g;
		byte[] s;
		byte[] B;
		int Ptr;
		int Read;
		int KMLen;
		int Len;
		
		N = new byte[0];
		g = new byte[0];
		s = new byte[0];
		B = new byte[0];
		Read = 0;
		KMLen = 0;
		Len = 0;
		KMLen = 0;
		Ptr = 0;
		Len = Buffer!= null?Buffer.length:0;
		try
		{
			int[] readLen = new int[1];
			readLen[0] = Read;
			N = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, readLen);
			Read = readLen[0];
			// N must be at least 128 bytes; anything shorter is rejected before the trusted-prime
			// check.
			if (( N!= null?N.length:0) < 128)
				throw new EObnoRixError("SRP prime is too short");
			
			if ((short)(getOptions() & 0x20) == 32)
			{
				if (!isTrustedSRPPrime(N))
					throw new EObnoRixError("SRP prime is not trusted");
			}
			
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
			
			int[] readLen1 = new int[1];
			readLen1[0] = Read;
			g = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, readLen1);
			Read = readLen1[0];
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
			
			int[] readLen2 = new int[1];
			readLen2[0] = Read;
			// The salt has a 1-byte length prefix, while N, g and B use 2 bytes.
			s = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 1, readLen2);
			Read = readLen2[0];
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
			
			int[] readLen3 = new int[1];
			readLen3[0] = Read;
			B = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, readLen3);
			Read = readLen3[0];
			Ptr = Ptr + Read;
			Len = Len - Read;
			KMLen = KMLen + Read;
		}
		catch (Exception e)
		{
			// Any parse error, or a prime that is too short or untrusted, ends the handshake with
			// an insufficient_security alert.
			if (SBUtils.defaultExceptionHandler(e)) throw e;
			// malformed or unacceptable SRP key parameters
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}
		
		// The signature covers exactly the KMLen parameter bytes at the start of Buffer, and the
		// remaining Len bytes after them hold the signature. Parameters are stored only after it
		// verifies.
		if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, KMLen, Buffer, 
			KMLen, Len))
		{
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}
		
		FSRPParams.loadPublicValues(N, g, s, B);
	}

	protected final boolean isTrustedSRPPrime(byte[] N)
	{
		boolean result;
		result = false;
		result = TElSRPPublicKeyCrypto.isTrustedPrime(ObnoRix.Base.TElSRPPublicKeyCrypto.class, N);
		return result;
	}

	protected final void ssl23SendClientHello()
	{
		byte[] BOB;
		byte[] TmpBuf;
		int Len;
		int tmpLen;
		int i, j, last;

		BOB = new byte[0];
		TmpBuf = new byte[0];
		Len = 0;
		tmpLen = 0;
		i = 0;
		j = 0;
		last = 0;
		
		try
		{
		BOB = FOutBuffer;
		// an SSL2-format hello that offers TLS if enabled, otherwise SSL3
		if ((short)(super.FVersions & 4) == 4)
		{
			tls1Init();
			BOB[2] = 1;
			BOB[3] = 3;
			if ((short)(super.FVersions & 0x10) == 16)
				BOB[4] = 3;
			else
			if ((short)(super.FVersions & 8) == 8)
				BOB[4] = 2;
			else
				BOB[4] = 1;
			tmpLen = (( FTLS1CipherSuites!= null?FTLS1CipherSuites.length:0));
		}
		else
		if ((short)(super.FVersions & 6) == 2)
		{
			ssl3Init();
			BOB[2] = 1;
			BOB[3] = 3;
			BOB[4] = 0;
			tmpLen = (( FSSL3CipherSuites!= null?FSSL3CipherSuites.length:0));
		}
		super.FClientMaxVersion.Major = (byte)((BOB[3]) & 0xFF);
		super.FClientMaxVersion.Minor = (byte)((BOB[4]) & 0xFF);
		// Every cipher spec takes 3 bytes. SSL3/TLS suites are written as 0 followed by their two
		// bytes.
		Len = (tmpLen + (( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0))) * 3;
		BOB[5] = (byte)((Len >>> 8) & 0xFF);
		BOB[6] = (byte)((Len & 0xFF) & 0xFF);
		BOB[7] = 0;
		BOB[8] = 0;
		BOB[9] = 0;
		// Session-id length is 0 and challenge length is 16.
		BOB[10] = 16;
		last = (( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) - 1;
		for (i = 0; i <= last; i++)
		{
			BOB[11 + (i * 3)] = (byte)((FSSL2ClientCipherSuites[i].First) & 0xFF);
			BOB[11 + (i * 3) + 1] = (byte)((FSSL2ClientCipherSuites[i].Second) & 0xFF);
			BOB[11 + (i * 3) + 2] = (byte)((FSSL2ClientCipherSuites[i].Third) & 0xFF);
		}
		if ((short)(super.FVersions & 4) == 4)
		{
			last = (( FTLS1CipherSuites!= null?FTLS1CipherSuites.length:0)) - 1;
			for (i = 0; i <= last; i++)
			{
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3] = 0;
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 1] = (byte)((FTLS1CipherSuites[i].First) & 0xFF);
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 2] = (byte)((FTLS1CipherSuites[i].Second) & 0xFF);
			}
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = FSSL2Challenge;
			SBUtils.setLength(wrapRef, 16);
			FSSL2Challenge = wrapRef[0];
			j = -1;
			do
			{
				j++;
				FSSL2Challenge[j] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
				BOB[11 + Len + j] = (byte)((FSSL2Challenge[j]) & 0xFF);
				FTLS1ClientRandom[j] = 0;
				// Client random is 16 zero bytes followed by the 16-byte challenge, giving 32
				// bytes in total.
				FTLS1ClientRandom[j + 16] = (byte)((FSSL2Challenge[j]) & 0xFF);
			}
			while (!(j >= 15));
		}
		else
		if ((short)(super.FVersions & 6) == 2)
		{
			last = (( FSSL3CipherSuites!= null?FSSL3CipherSuites.length:0)) - 1;
			for (i = 0; i <= last; i++)
			{
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3] = 0;
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 1] = (byte)((FSSL3CipherSuites[i].First) & 0xFF);
				BOB[11 + ((( FSSL2ClientCipherSuites!= null?FSSL2ClientCipherSuites.length:0)) * 3) + i * 3 + 2] = (byte)((FSSL3CipherSuites[i].Second) & 0xFF);
			}
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = FSSL2Challenge;
			SBUtils.setLength(wrapRef, 16);
			FSSL2Challenge = wrapRef[0];
			j = -1;
			do
			{
				j++;
				FSSL2Challenge[j] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
				BOB[11 + Len + j] = (byte)((FSSL2Challenge[j]) & 0xFF);
				FSSL3ClientRandom[j] = 0;
				FSSL3ClientRandom[j + 16] = (byte)((FSSL2Challenge[j]) & 0xFF);
			}
			while (!(j >= 15));
		}
		FSSL2State = TSSL2State.stClientHelloSent;
		ssl2SendOnRecordLayer(11 + Len + 16 - 2);
		if ((short)(super.FVersions & 4) == 4)
		{
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = TmpBuf;
			// The hash input is the message without the first two record-header bytes. For
			// example, 2 SSL2 and 5 TLS suites give Len = 21, so 11 + 21 + 16 - 2 = 46 bytes.
			SBUtils.setLength(wrapRef, 11 + Len + 16 - 2);
			TmpBuf = wrapRef[0];
			SBUtils.sbMove(BOB, 2, TmpBuf, 0, ( TmpBuf!= null?TmpBuf.length:0));
			tls1AddToHash(TmpBuf);
			super.FSSLVersion.Major = 2;
			super.FSSLVersion.Minor = 31;
			// The reply format is unknown until its first byte arrives, so exactly one byte is
			// requested.
			FTLS1ReceiveState = TSBReceiveState.rsOneByteWanted;
		}
		else
		if ((short)(super.FVersions & 6) == 2)
		{
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = TmpBuf;
			SBUtils.setLength(wrapRef, 11 + Len + 16 - 2);
			TmpBuf = wrapRef[0];
			SBUtils.sbMove(BOB, 2, TmpBuf, 0, ( TmpBuf!= null?TmpBuf.length:0));
			ssl3AddToHash(TmpBuf);
			super.FSSLVersion.Major = 2;
			super.FSSLVersion.Minor = 30;
			FSSL3ReceiveState = TSBReceiveState.rsOneByteWanted;
		}
		FByteBufferIndex = 0;
		FByteBufferNeeded = 1;
		}
		finally
		{
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = BOB;
			SBUtils.releaseArray(wrapRef);
			BOB = wrapRef[0];
			
			byte[][] wrap2 = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap2, 0);
			byte[][] wrapRef2 = wrap2;
			wrapRef2[0] = TmpBuf;
			SBUtils.releaseArray(wrapRef2);
			TmpBuf = wrapRef2[0];
			
		}
	}

	protected final void ssl3TLS1SendClientHello()
	{
		byte[] TmpBuf;
		int i, Len, P;

		TmpBuf = new byte[0];
		i = 0;
		Len = 0;
		P = 0;
		
		try
		{
		// The first 9 bytes of FOutBuffer are left for headers, and the hello body starts at
		// offset 9.
		P = 9;
		FOutBuffer[P] = 3;
		if ((short)(super.FVersions & 0x10) == 16)
			FOutBuffer[P + 1] = 3;
		else
		if ((short)(super.FVersions & 8) == 8)
			FOutBuffer[P + 1] = 2;
		else
			FOutBuffer[P + 1] = 1;
		super.FClientMaxVersion.Major = 3;
		super.FClientMaxVersion.Minor = (byte)((FOutBuffer[P + 1]) & 0xFF);
		i = -1;
		do
		{
			i++;
			FSSL3ClientRandom[i] = (byte)(SBRandom.sbRndGenerate(0) & 0xFF);
			FOutBuffer[P + i + 2] = (byte)((FSSL3ClientRandom[i]) & 0xFF);
			// The SSL3 and TLS client randoms hold the same 32 bytes.
			FTLS1ClientRandom[i] = (byte)((FSSL3ClientRandom[i]) & 0xFF);
		}
		while (!(i >= 31));
		
		// An empty session id is sent, so no resumption is offered.
		FOutBuffer[P + 34] = 0;
		Len = ((( FTLS1CipherSuites!= null?FTLS1CipherSuites.length:0)) << 1) & 0xFFFF;
		FOutBuffer[P + 35] = (byte)((Len >>> 8) & 0xFF);
		FOutBuffer[P + 36] = (byte)(((Len & 0xFF) & 0xFFFF) & 0xFF);
		for (i = 0; i <= ((Len >>> 1) - 1); i++)
		{
			FOutBuffer[P + 37 + (i << 1)] = (byte)((FTLS1CipherSuites[i].First) & 0xFF);
			FOutBuffer[P + 37 + (i << 1) + 1] = (byte)((FTLS1CipherSuites[i].Second) & 0xFF);
		}
		// One compression method, null.
		FOutBuffer[P + 37 + Len] = 1;
		FOutBuffer[P + 38 + Len] = 0;
		tls1Init();
		FSSL3State = TSSL3State.st3ClientHelloSent;
		FTLS1State = TSSL3State.st3ClientHelloSent;
		super.FSSLVersion.Major = 3;
		super.FSSLVersion.Minor = 11;
		
		byte[][] wrap = new byte[1][];
		system.fpc_initialize_array_dynarr(wrap, 0);
		byte[][] wrapRef = wrap;
		wrapRef[0] = TmpBuf;
		// The body is 39 + Len bytes: 2 version, 32 random, 1 session-id length, 2 suite-list
		// length, Len suites, 1 method count, 1 method. For example, 10 suites give Len = 20 and a
		// 59-byte body.
		SBUtils.setLength(wrapRef, 30 + Len + 9);
		TmpBuf = wrapRef[0];
		SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, ( TmpBuf!= null?TmpBuf.length:0));
		ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
		
		}
		finally
		{
			
			byte[][] wrap = new byte[1][];
			system.fpc_initialize_array_dynarr(wrap, 0);
			byte[][] wrapRef = wrap;
			wrapRef[0] = TmpBuf;
			SBUtils.releaseArray(wrapRef);
			TmpBuf = wrapRef[0];
			
		}
	}

	protected final void sslSendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription)
	{
		// pick the alert format that matches the current protocol version
		if (((( FSSLVersion.Major & 0xFF) & 0xFF) == 3) && 
			((( FSSLVersion.Minor & 0xFF) & 0xFF) >= 1) && 
			((( FSSLVersion.Minor & 0xFF) & 0xFF) <= 3))
		{
			tls1SendAlert(AlertLevel, AlertDescription);
		}
		else
		if (super.FUseDTLS && 
			((short)(getOptions() & 2) == 2) && 
			((( FSSLVersion.Major & 0xFF) & 0xFF) == 1) && 
			(( FSSLVersion.Minor & 0xFF) == 0))
		{
			tls1SendAlert(AlertLevel, AlertDescription);
		}
		else
		if (super.FUseDTLS && 
			(( FSSLVersion.Major & 0xFF) & 0xFF) == 0xFE && 
			(( FSSLVersion.Minor & 0xFF) == 0xFF))
		{
			tls1SendAlert(AlertLevel, AlertDescription);
		}
		else
		if (
			((( FSSLVersion.Major & 0xFF) & 0xFF) == 3) && 
			(( FSSLVersion.Minor & 0xFF) == 0))
		{
			ssl3SendAlert(AlertLevel, AlertDescription);
		}
		else
		if ((( FSSLVersion.Major & 0xFF) & 0xFF) == 2)
		{
			// SSL2 alerts carry no level, so AlertLevel is dropped.
			ssl2SendAlert(AlertDescription);
		}
	}

protected final boolean processAcceptableCAs(byte[] Buffer, int StartIndex,
			int Size) {
		boolean result;
		int Total;
		int Ptr;
		int Len;
		TElRelativeDistinguishedName RDN;
		TElASN1ConstrainedTag Tag;

		Total = 0;
		Ptr = 0;
		Len = 0;
		RDN = null;
		Tag = null;
		result = false;
		if (Size < 2) {
			return result;
		}
		// The list starts with a 2-byte total length, and each entry has its own 2-byte length
		// prefix.
		Total = (((Buffer[StartIndex] & 0xFF) & 0xFF) << 8)
				| ((Buffer[StartIndex + 1] & 0xFF) & 0xFF);
		if (Total + 2 > Size) {
			return result;
		}
		Ptr = StartIndex + 2;
		while (true) {
			
			// An empty list (Total = 0) is accepted and returns true.
			if (!(Total > 0))
				break;
				
			
			if (Total < 2) {
				return result;
			}
			Len = (((Buffer[Ptr] & 0xFF) & 0xFF) << 8)
					| ((Buffer[Ptr + 1] & 0xFF) & 0xFF);
			Ptr = Ptr + 2;
			Total = Total - 2;
			if (Total < Len) {
				return result;
			}
			RDN = new TElRelativeDistinguishedName();
			// The RDN is added before it is parsed, so a false return can leave a partly filled
			// entry in the list.
			FExtensions.addAcceptableCAs(RDN);
			Tag = TElASN1ConstrainedTag.createInstance();
			try {
				// Each entry must be DER whose first field is constructed, and it must load as a
				// distinguished name. Any failure rejects the whole list.
				if ((!(Tag.loadFromBuffer(Buffer, Ptr, Len))
						|| !(Tag.getField(0).getIsConstrained()) || !(RDN
						.loadFromTag(((TElASN1ConstrainedTag) Tag
								.getField(0)), false)))) {
					return result;
				}
			} finally {
				Object TempObj[];
				TempObj = new Object[1];
				TempObj[0] = Tag;
				// The tag is freed on every iteration, including early returns.
				SBUtils.freeAndNil(TempObj);
				Tag = ((TElASN1ConstrainedTag) TempObj[0]);
			}
			Ptr = Ptr + Len;
			Total = Total - Len;
		}
		result = true;
		return result;
	}
}
