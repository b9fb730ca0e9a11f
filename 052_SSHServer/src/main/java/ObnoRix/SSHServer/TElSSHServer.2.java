/*
 * Implements two steps of the SSH-2 server's outgoing side: closing a channel tunnel and building
 * an outgoing transport packet. ssh2CloseTunnel either closes a channel now or sets a flag to
 * close it later, and sends its messages in a fixed order. ssh2SendOnTransportLayer expects the
 * payload to be already written at FOutBuffer[5]. It fills in the header and padding, encrypts in
 * place and appends the MAC, then hands the buffer to doSend.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.TElSSHClass;

public class TElSSHServer extends TElSSHClass
{
	protected boolean FZlibInitialized;
	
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
		FSSH2ServerLastMessage = (int)((int)0xff & (int)FOutBuffer[5]);
		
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
						doError(106);
						closeByError(6, E.getMessage());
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
				PaddingLength = (int)(EncBlockSize - (Size + 1) % EncBlockSize & 0xff);
			}
			else
			{
				PaddingLength = (int)(EncBlockSize - (Size + 5) % EncBlockSize & 0xff);
			}
			// Padding is at least 4 bytes: with block 16 and Size 26, (26+5)%16=15 gives 1, raised
			// to 17.
			if (PaddingLength < 4)
			{
				PaddingLength = (int)(PaddingLength + (int)(EncBlockSize & 0xff) & 0xff);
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
			SBUtils.fillChar(FOutBuffer, (int)(PaddingLength), (byte)0, (int)(Size + 5));
			if (FSSH2State.fpcOrdinal() == 1)
			{
				int cnt = 0;
				for (int stop = PaddingLength - 1, _step = 1; (_step > 0) ? (cnt <= stop): (cnt >= stop); cnt += _step)
				{
					Integer rnd    = null/* was initialized */;
					rnd = (int)(SBRandom.sbRndGenerate(255) & 0xff);
					FOutBuffer[cnt + Size + 5] = (byte)(rnd.intValue());
				}
				byte[][] outRef = new byte[][] { FOutBuffer };
				Encrypted = ssh2EncryptPacket(FOutBuffer, outRef, Size + 5 + PaddingLength);
				FOutBuffer = outRef[0];
			}
			// The sequence number advances for every packet, including unencrypted ones.
			FSSH2ServerSequenceNumber = (int)(FSSH2ServerSequenceNumber + 1);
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
	
	
}
