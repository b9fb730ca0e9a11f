package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

public class TElSSLClient extends TElSSLClass
{
	protected long FTLS1ClientSeqNum;
	protected long FTLS1ServerSeqNum;
	protected long FTLS1PrevClientSeqNum;

	protected int FTLS1ClientEpoch;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

	protected boolean FSecureHandshake;

	protected boolean FDTLSHelloVerifyRequestReceived;
	protected byte[] FClientHelloCache;

	/**
	 * Encodes an extension as a 2-byte type, 2-byte length, then the data. Four data bytes give an
	 * 8-byte result.
	 */
	public static final byte[] $tls1WriteExtensions$1638$saveExtension($SBSSLClient$$_fpc_nestedvars$397 nestedVars, TElCustomSSLExtension Extension)
	{
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		int Ext = 0, Len = 0;

		Extension.setServer(false);

		Buf = Extension.getExtensionData();
		Ext = Extension.getExtensionType();
		Len = Buf != null ? Buf.length : 0;
		byte[][] ResultRef = new byte[][] { result };
		SBUtils.setLength(ResultRef, Len + 4);
		result = ResultRef[0];
		result[0] = (byte)((byte)((Ext >>> 8) & 255) & 255);
		result[1] = (byte)((byte)(Ext & 255) & 255);
		result[2] = (byte)((byte)((Len >>> 8) & 255) & 255);
		result[3] = (byte)((byte)(Len & 255) & 255);
		SBUtils.sbMove(Buf, 0, result, 4, Len);
		Buf = new byte[0];
		return result;
	}

	public static final void $tls1WriteExtensions$1638$addExtension($SBSSLClient$$_fpc_nestedvars$397 nestedVars, byte[] ExtData)
	{
		int OldLen = 0;
		int ExtLen = ExtData != null ? ExtData.length : 0;

		OldLen = nestedVars.Extensions != null ? nestedVars.Extensions.length : 0;
		byte[][] ExtensionsRef = new byte[][] { nestedVars.Extensions };
		SBUtils.setLength(ExtensionsRef, OldLen + ExtLen);
		nestedVars.Extensions = ExtensionsRef[0];
		SBUtils.sbMove(ExtData, 0, nestedVars.Extensions, OldLen, ExtLen);
	}

	protected final void dtlsScheduleHandshakeMessage(TSSL3HandshakeType HandshakeType, final byte[] Buffer, int StartIndex, int Size)
	{
		byte[] Buf = new byte[0];
		int MaxItemLen = 0, Offset = 0, Len = 0, OrigSize = 0;

		TElDTLSFlightItem Item = null;

		try
		{
			// leave room for the record and handshake headers
			MaxItemLen = FDatagramSize - 25;

			if (FSecureHandshake || HandshakeType.fpcOrdinal() == 9)
			{
				// Encrypted records also carry twice the IV size plus the MAC, so fragments must
				// shrink by that much.
				MaxItemLen -= ((FTLS1CurrentCipherSuite.IVSize & 255) << 1) + (FTLS1CurrentCipherSuite.HashSize & 255);
			}

			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.setLength(BufRef, 12);
			Buf = BufRef[0];

			Buf[0] = (byte)((byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 255) & 255);
			Buf[1] = (byte)((byte)((Size >>> 16) & 255) & 255);
			Buf[2] = (byte)((byte)((Size >>> 8) & 255) & 255);
			Buf[3] = (byte)((byte)(Size & 255) & 255);

			if (((short)(getOptions() & 2) == 2) && ((SBSSLClient.SSL3HandshakeTypes[9] & 255) == (Buf[0] & 255)))
			{
				FDTLSHandshakeMessageSeq++;
			}

			Buf[4] = (byte)((byte)((FDTLSHandshakeMessageSeq >>> 8) & 255) & 255);
			Buf[5] = (byte)((byte)(FDTLSHandshakeMessageSeq & 255) & 255);

			Offset = 0;
			OrigSize = Size;

			// split the message into fragments that fit into a datagram
			while (Size >= 0)
			{
				// Fragments share one message sequence number and differ only in offset and
				// length. A zero Size still yields one empty fragment, since the loop breaks only
				// after adding an item. Size 2500 with MaxItemLen 1000 gives fragments at offsets
				// 0, 1000 and 2000 with lengths 1000, 1000 and 500.
				Len = (int)SBUtils.min(MaxItemLen, Size);
				Buf[6] = (byte)((byte)((Offset >>> 16) & 255) & 255);
				Buf[7] = (byte)((byte)((Offset >>> 8) & 255) & 255);
				Buf[8] = (byte)((byte)(Offset & 255) & 255);
				Buf[9] = (byte)((byte)((Len >>> 16) & 255) & 255);
				Buf[10] = (byte)((byte)((Len >>> 8) & 255) & 255);
				Buf[11] = (byte)((byte)(Len & 255) & 255);
				Item = new TElDTLSFlightItem(TSSL3ContentType.ctHandshake, Buf, 0, 12, Buffer, Offset, Len, FTLS1ClientEpoch);
				FDTLSFlight.add(Item);
				Size -= Len;
				Offset += Len;
				if (Size == 0)
				{
					break;
				}
			}
			// Rewrite the header as one unfragmented message (offset 0, full length) before it is
			// cached or hashed.
			Buf[6] = 0;
			Buf[7] = 0;
			Buf[8] = 0;
			Buf[9] = (byte)((byte)((OrigSize >>> 16) & 255) & 255);
			Buf[10] = (byte)((byte)((OrigSize >>> 8) & 255) & 255);
			Buf[11] = (byte)((byte)(OrigSize & 255) & 255);
			// For ordinal 1 before a hello-verify request, this message is cached with its header
			// instead of being hashed.
			if ((HandshakeType.fpcOrdinal() == 1) && (!FDTLSHelloVerifyRequestReceived) && ((short)(getOptions() & 2) != 2))
			{
				byte[][] CacheRef = new byte[][] { FClientHelloCache };
				SBUtils.setLength(CacheRef, OrigSize + 12);
				FClientHelloCache = CacheRef[0];
				SBUtils.sbMove(Buf, 0, FClientHelloCache, 0, 12);
				SBUtils.sbMove(Buffer, 0, FClientHelloCache, 12, OrigSize);
			}
			else
			{
				if ((short)(getOptions() & 2) == 0)
				{
					// The 12-byte header enters the hash only when option bit 2 is clear.
					tls1AddToHash(Buf);
				}
				tls1AddToHash(SBUtils.cloneArray(Buffer, StartIndex, OrigSize));
			}
			// Advance once per message, after all fragments.
			FDTLSHandshakeMessageSeq++;
		}
		finally
		{
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}

	protected final void dtlsScheduleChangeCipherSpecMessage(final byte[] Buffer, int StartIndex, int Size)
	{
		TElDTLSFlightItem Item = new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec, SBUtils.emptyArray(), 0, 0, Buffer, StartIndex, Size, FTLS1ClientEpoch);
		FDTLSFlight.add(Item);
		// The change-cipher-spec item keeps the old epoch; records queued after it use the new
		// one, starting again at sequence zero.
		FTLS1ClientEpoch++;
		dtlsResetSequenceNumber(true);
	}

	protected void dtlsResetSequenceNumber(boolean Own)
	{
		if (!Own)
		{
			FTLS1ServerSeqNum = 0;
		}
		else
		{
			// Keep the last sequence number of the old epoch.
			FTLS1PrevClientSeqNum = FTLS1ClientSeqNum;
			FTLS1ClientSeqNum = 0;
		}
	}
}
