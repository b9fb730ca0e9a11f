/*
 * Decrypts, compresses and decompresses SSH-2 packets on the server side and handles a client's
 * disconnect message, keeping per-direction nonce counters in the shared instance state.
 * Decryption picks one of four paths from the negotiated client-to-server algorithm code:
 * counter-nonce AEAD, ChaCha20-Poly1305 with a sequence-number nonce, plain stream decryption, or
 * none. Nonce helpers are static and reach the instance through a nested-variables holder, so each
 * call advances FClientCounterLow/High and must happen exactly once per packet in packet order.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TSSHCloseType;
import org.freepascal.rtl.TObject;

/**
* <p>
* TElSSHServer implements the server side of the SSH-2 protocol.
* </p>
*/
public class TElSSHServer extends TElSSHClass {

	/**
	 * Description text from the client's disconnect message, decoded by ssh2ParseClientDisconnect.
	 */
	protected String FClientCloseReason;
	/**
	 * Accumulates decompressed output; ssh2DecompressPacket empties it before each decompression.
	 */
	protected byte[] FDecompressionBuffer;

	
	protected final boolean ssh2DecryptPacket(byte[] InBuffer, int InIndex, 
		byte[][] OutBuffer, int OutIndex, int Size) {
		
		// Holder carrying this instance into the static nonce helpers, which read and update its
		// counters and IV.
		$SBSSHServer$$_fpc_nestedvars$444 nested = new $SBSSHServer$$_fpc_nestedvars$444();

		boolean result = false;
		int Sz = 0;
		byte[] TagData = new byte[16];
		byte[] TmpBuf = new byte[0];
		int LenDecData = 0;
		byte[] GCMNonce = new byte[0];
		byte[] GCMADD = new byte[0];
		byte[] DecData = new byte[0];
		nested.$self = this;
		result = true;
		// Algorithm code 14, or a negative size, skips decryption and returns true without writing
		// OutBuffer; a null FInputCrypto also returns true.
		if ((Size >= 0) && (nested.$self.FEncryptionAlgorithmCS != 14)) {
			if (nested.$self.FInputCrypto != null) {
				try
				{		
					if (nested.$self.FEncryptionAlgorithmCS == 31 || nested.$self.FEncryptionAlgorithmCS == 32 || 
						nested.$self.FEncryptionAlgorithmCS == 33 || nested.$self.FEncryptionAlgorithmCS == 34) {
						// Codes 31 to 34 need at least a 16-byte tag in Size before anything is
						// decrypted.
						if (Size >= (int) 16) {
							if (nested.$self.FEncryptionAlgorithmCS == 31 || 
								nested.$self.FEncryptionAlgorithmCS == 32) {
								GCMNonce = $ssh2DecryptPacket$1598$generateRemoteAEADNonce(nested);
							}							
							else {
								GCMNonce = $ssh2DecryptPacket$1598$generateRemoteAEADNonce_OpenSSH(nested);
							}
							byte[][] addRef = new byte[][] { GCMADD };
							// The additional authenticated data is the ciphertext length without
							// the tag, written as four bytes, e.g. Size 48 with a 16-byte tag
							// gives 32.
							SBUtils.swapUInt32(Size - nested.$self.FInputCrypto.getTagSize(), addRef);
							GCMADD = addRef[0];
							nested.$self.FInputCrypto.setNonce(GCMNonce);
							byte[][] tmpRef = new byte[][] { TmpBuf };
							SBUtils.setLength(tmpRef, 0);
							Sz = 0;
							// the first pass yields the size of the output
							Sz = nested.$self.FInputCrypto.decryptAEAD(GCMADD, (int) 0, 
								GCMADD != null ? GCMADD.length : 0, InBuffer, InIndex, Size, tmpRef, 
								0, Sz);
							// Resizes the scratch buffer to the size the first pass reported, so
							// the second pass can write the plaintext.
							SBUtils.setLength(tmpRef, Sz);
							Sz = nested.$self.FInputCrypto.decryptAEAD(GCMADD, (int) 0, 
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
								nested.$self.FPaddingSize = (int)((TmpBuf[0] & 0xff) & 0xff);
								SBUtils.setLength(tmpRef, Sz);
								TmpBuf = tmpRef[0];
								SBUtils.sbMove(TmpBuf, (int) 1, OutBuffer[0], OutIndex, 
									Sz - 1);
							}
						}
						
					}
					else {
						if (nested.$self.FEncryptionAlgorithmCS == 35 || 
							nested.$self.FEncryptionAlgorithmCS == 36) {
							GCMNonce = $ssh2DecryptPacket$1598$generateRemoteChaChaAEADNonce(nested);
							// A 4-byte input is the encrypted length field, handled separately
							// below; anything else is the packet body plus tag.
							if (Size != 4) {
								nested.$self.FInputCrypto.setNonce(GCMNonce);
								// for OpenSSH compatibility
								if (nested.$self.FEncryptionAlgorithmCS != 36) {
									 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.$self.FInputCrypto)).setPoly1305Mode(TSBPoly1305Mode.pmDefault);
								}
								else {
									 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.$self.FInputCrypto)).setPoly1305Mode(TSBPoly1305Mode.pmOpenSSH);
								}
								// Body length is Size minus the MAC digest size, and the 16 bytes
								// right after it are the tag, e.g. Size 100 with a 16-byte digest
								// gives 84 body bytes and tag bytes 84 to 99.
								LenDecData = Size - SBSSHConstants.SSH2MacDigestSizes[nested.$self.FSSH2Params.MacAlgorithmCS];
								byte[][] decRef = new byte[][] { DecData };
								SBUtils.setLength(decRef, LenDecData);
								DecData = decRef[0];
								SBUtils.sbMove(InBuffer, InIndex, DecData, (int) 0, LenDecData);
								SBUtils.sbMove(InBuffer, InIndex + LenDecData, TagData, (int) 0, (int) 16);
								 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.$self.FInputCrypto)).setTag(TagData);
								Sz = LenDecData;
								byte[][] tmpRef = new byte[][] { TmpBuf };
								SBUtils.setLength(tmpRef, LenDecData);
								TmpBuf = tmpRef[0];
								try
								{		
									Sz = nested.$self.FInputCrypto.decryptUpdate(DecData, (int) 0, 
										LenDecData, tmpRef, 0, Sz);
									TmpBuf = tmpRef[0];
									nested.$self.FPaddingSize = (int)((TmpBuf[0] & 0xff) & 0xff);
									SBUtils.setLength(tmpRef, Sz);
									TmpBuf = tmpRef[0];
									SBUtils.sbMove(TmpBuf, (int) 1, OutBuffer[0], OutIndex, 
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
								if (nested.$self.FInputCrypto1 != null) {
									nested.$self.FInputCrypto1.setNonce(GCMNonce);
									byte[][] addRef = new byte[][] { GCMADD };
									SBUtils.setLength(addRef, 4);
									GCMADD = addRef[0];
									SBUtils.sbMove(InBuffer, InIndex, GCMADD, (int) 0, GCMADD != null ? GCMADD.length : 0);
									 ((TElAEADChaCha20Poly1305SymmetricCrypto) (nested.$self.FInputCrypto)).setAAD(GCMADD);
									Sz = Size;
									byte[][] tmpRef = new byte[][] { TmpBuf };
									SBUtils.setLength(tmpRef, Size);
									Sz = nested.$self.FInputCrypto1.decryptUpdate(InBuffer, InIndex, 
										Size, tmpRef, 0, Sz);
									TmpBuf = tmpRef[0];
									SBUtils.sbMove(TmpBuf, (int) 0, OutBuffer[0], OutIndex, 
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
							Sz = nested.$self.FInputCrypto.decryptUpdate(InBuffer, InIndex, 
								Size, tmpRef, 0, Sz);
							TmpBuf = tmpRef[0];
							SBUtils.sbMove(TmpBuf, (int) 0, OutBuffer[0], OutIndex, 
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
	public static final byte[] $ssh2DecryptPacket$1598$generateRemoteAEADNonce_OpenSSH($SBSSHServer$$_fpc_nestedvars$444 parent) {
		byte[] result = new byte[0];
		byte[][] resultRef = new byte[][] { result };
		SBUtils.setLength(resultRef, 12);
		result = resultRef[0];
		if ((parent.$self.FClientIV != null ? parent.$self.FClientIV.length : 0) >= 4) {
			SBUtils.sbMove(parent.$self.FClientIV, 0, result, 0, 4);
		}
		
		if (!parent.$self.FClientCounterSet) {
			parent.$self.FClientCounterHigh = SBUtils.swapUInt32(parent.$self.FClientIV, 4);
			parent.$self.FClientCounterLow = SBUtils.swapUInt32(parent.$self.FClientIV, 8);
			parent.$self.FClientCounterSet = true;
		}
		else {
				if (parent.$self.FClientCounterLow != 0xFFFFFFFF) {
					parent.$self.FClientCounterLow++;
				}
				else {
					parent.$self.FClientCounterLow = 0;
					if (parent.$self.FClientCounterHigh != 0xFFFFFFFF) {
						parent.$self.FClientCounterHigh++;
					}
					else {
						parent.$self.FClientCounterHigh = 0;
					}
				}
			
		}
		
		int[] indexRef = new int[] { 4 };
		SBUtils.swapUInt32(parent.$self.FClientCounterHigh, resultRef, indexRef);
		result = resultRef[0];
		indexRef[0] = 8;
		SBUtils.swapUInt32(parent.$self.FClientCounterLow, resultRef, indexRef);
		result = resultRef[0];
		return result;
	}

	/**
	 * Builds the same 12-byte layout but encodes the current counter before incrementing it, so
	 * the stored counter always names the next packet's nonce; the carry and wrap rules match the
	 * OpenSSH variant.
	 */
	public static final byte[] $ssh2DecryptPacket$1598$generateRemoteAEADNonce($SBSSHServer$$_fpc_nestedvars$444 parent) {
		byte[] result = new byte[0];
		byte[] CounterL = new byte[0];
		byte[] CounterH = new byte[0];
		byte[][] counterLRef = new byte[][] { CounterL };
		SBUtils.swapUInt32(parent.$self.FClientCounterLow, counterLRef);
		CounterL = counterLRef[0];
		byte[][] counterHRef = new byte[][] { CounterH };
		SBUtils.swapUInt32(parent.$self.FClientCounterHigh, counterHRef);
		CounterH = counterHRef[0];
		if (parent.$self.FClientCounterLow != 0xFFFFFFFF) {
			parent.$self.FClientCounterLow++;
		}
		else {
			parent.$self.FClientCounterLow = 0;
			if (parent.$self.FClientCounterHigh != 0xFFFFFFFF) {
				parent.$self.FClientCounterHigh++;
			}
			else {
				parent.$self.FClientCounterHigh = 0;
			}
		}
		
		byte[][] resultRef = new byte[][] { result };
		SBUtils.setLength(resultRef, 12);
		result = resultRef[0];
		if ((parent.$self.FClientIV != null ? parent.$self.FClientIV.length : 0) >= 4) {
			SBUtils.sbMove(parent.$self.FClientIV, 0, result, 0, 4);
		}
		
		SBUtils.sbMove(CounterH, 0, result, 4, 4);
		SBUtils.sbMove(CounterL, 0, result, 8, 4);
		return result;
	}

	/**
	 * Builds a 12-byte nonce with bytes 0 to 7 zeroed and the client sequence number written at
	 * offset 8.
	 */
	public static final byte[] $ssh2DecryptPacket$1598$generateRemoteChaChaAEADNonce($SBSSHServer$$_fpc_nestedvars$444 parent) {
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
		SBUtils.swapUInt32(parent.$self.FSSH2ClientSequenceNumber, resultRef, indexRef);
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
			throw rethrow$(e);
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
			try { ReasonCode = SBSSHUtils.readLength((Buffer), 1, ( (int) (Size) ) );
			Desc = SBSSHUtils.readBuffer((Buffer), 1 + 4, ( (int) (Size) ) );
			LangTag = SBSSHUtils.readBuffer((Buffer), 1 + 4 + 4 + (Desc != null ? Desc.length : 0), ( (int) (Size) ) ); } catch (Exception e) {if (!SBUtils.defaultExceptionHandler(e))
			{
				// When the default handler declines the parse error, an error is reported and the
				// connection is closed with an invalid-packet reason.
				doError(6);
				closeByError(2, "Invalid packet");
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
}
