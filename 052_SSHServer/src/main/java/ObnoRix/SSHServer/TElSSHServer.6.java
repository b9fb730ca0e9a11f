/*
 * Builds and checks the server side of SSH2 packet protection: it computes and verifies packet
 * MACs, encrypts outgoing packets, and creates the per-packet nonces for the AEAD ciphers.
 * ssh2EncryptPacket picks a path from FEncryptionAlgorithmSC. It either encrypts and then returns
 * a separate MAC, or it uses an AEAD cipher and returns the tag. The nonce builders keep
 * FServerCounterHigh, FServerCounterLow and FServerCounterSet on the instance between calls, so
 * each packet must be encrypted in order, one at a time.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElSSHClass;
import org.freepascal.rtl.system;

public class TElSSHServer extends TElSSHClass  
{    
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
	
}
