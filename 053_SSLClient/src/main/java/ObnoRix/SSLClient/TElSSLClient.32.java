package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;

public class TElSSLClient extends TElSSLClass
{
	protected long FTLS1ClientSeqNum;
	protected long FTLS1ServerSeqNum;
	protected int FTLS1ClientEpoch;
	protected int FTLS1ServerEpoch;
	protected byte[] FTLS1ClientWriteMACSecret;
	protected byte[] FTLS1ServerWriteMACSecret;
	
	protected byte[] FTLS1PrevClientWriteMACSecret;
	protected byte[] FTLS1PrevServerWriteMACSecret;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected TSSL3CipherSuite FTLS1PrevCipherSuite;
	protected boolean FSecureHandshake;
		
	/**
	 Calculates TLS 1.0 record MAC for a given record.
	 @param Buffer Record contents to be MACed.
	 @param ContentType Record content type.
	 @param Side Party whose MAC secret and sequence number are used.
	 @param MacBuffer Buffer to put the MAC to.
	 @param MACSize Receives the size of the produced MAC.
	 @param DTLSEpoch DTLS record epoch.
	 @param DTLSSeqNum DTLS record sequence number.
	 */
	protected final void tls1CalculateMACData(byte[] Buffer, TSSL3ContentType ContentType, TSBRole Side, 
			byte[][] MacBuffer, int[] MACSize, int DTLSEpoch, long DTLSSeqNum)
	{
		byte[] pMAC = new byte[0], HashRes = new byte[0], Sec = new byte[0];
		int Len = 0, i = 0; long SeqNum = 0; TElHashFunction HF = null; 
		TElHMACKeyMaterial KM = null; TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
		int HashSize = 0, RealHashSize = 0;
		try 
		{
  		    Len = (Buffer!=null)?Buffer.length:0;
		  	// The Finished handshake message (handshake type 20 inside content type 22) from the
		  	// ordinal-0 side uses the current suite; other records use the previous suite during a
		  	// secure handshake. Buffer must be non-empty here.
		  	if ((!FSecureHandshake)
                || ((ContentType.fpcOrdinal() == 2) 
                	&& (((long) Buffer[0] & (long)0xff) == 20) 
                	&& (Side.fpcOrdinal() == 0)))
			{
				DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
				HashSize = FTLS1CurrentCipherSuite.HashSize & 0xff;
				RealHashSize = FTLS1CurrentCipherSuite.RealHashSize & 0xff;                
			}
            else
            {
				DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
				HashSize = FTLS1PrevCipherSuite.HashSize & 0xff;
				RealHashSize = FTLS1PrevCipherSuite.RealHashSize & 0xff;
            }
		  	byte[][] secRef = new byte[][]{Sec};
		  	// The MAC secrets must hold at least HashSize bytes, since exactly that many are
		  	// copied.
		  	SBUtils.setLength(secRef, HashSize);
		  	Sec = secRef[0];
			if (Side.fpcOrdinal() != 0)
			{
			    // A DTLS record whose epoch differs from the current one is checked with the
			    // previous epoch's secret.
			    if ((!FUseDTLS) || (FTLS1ServerEpoch == DTLSEpoch))
			    {
			        SBUtils.sbMove(FTLS1ServerWriteMACSecret, 0, Sec, 0, HashSize);
			    }
			    else
				{
			        SBUtils.sbMove(FTLS1PrevServerWriteMACSecret, 0, Sec, 0, HashSize);
				}
				SeqNum = FTLS1ServerSeqNum;
			}
			else
			{
			    if ((!FUseDTLS) || (FTLS1ClientEpoch == DTLSEpoch))
			    {
			        SBUtils.sbMove(FTLS1ClientWriteMACSecret, 0, Sec, 0, HashSize);
			    }
			    else
				{
			        SBUtils.sbMove(FTLS1PrevClientWriteMACSecret, 0, Sec, 0, HashSize);
				}
				SeqNum = FTLS1ClientSeqNum;
			}
			if (super.FUseDTLS)
			{
			  	SeqNum = DTLSSeqNum;
			  	if ((getOptions() & 2) == 0)
				{ 
			  		// Unless option bit 2 is set, the epoch fills the top 16 bits over a 48-bit
			  		// sequence number, e.g. epoch 1, seq 5 gives 0x0001000000000005.
			  		SeqNum = SeqNum | (long)DTLSEpoch << 48;  
				}
			}
		    byte[][] macRef = new byte[][]{pMAC};
		  	// MAC input is 8 bytes of sequence number, 1 type, 2 version, 2 length, then content,
		  	// so 100 content bytes give 113.
		  	SBUtils.setLength(macRef, Len + 13);
		  	pMAC = macRef[0];
			i = 1;
			do
			{
				// Big-endian: i=1 shifts by 56 and takes the top byte.
				int truncated0 = (int)(SeqNum >>> ((8 - i) << 3));
				pMAC[i-1] = (byte) (((long)truncated0 & (long)0xff) & (long)0xff);
				i++;
			} while (!(i > 8));
			// record content type byte
		  	switch (ContentType.fpcOrdinal()) 
		  	{
			  	case 0:       
			  		pMAC[8] = 20;
			  		break;
			  	case 1:                  
			  		pMAC[8] = 21;
			  		break;
			  	case 2:              
			  		pMAC[8] = 22;
			  		break;
			  	case 3:        
			  		pMAC[8] = 23;
			  		break;
				case 4:
			  		pMAC[8] = 24;
			  		break;
		  	}
		  	if ((!super.FUseDTLS) || ((getOptions() & 2) != 2))
		  	{
		  		pMAC[9] = (byte) (((long)FSSLVersion.Major & (long)0xff) & (long)0xff);
			  	pMAC[10] = (byte) (((long)FSSLVersion.Minor & (long)0xff) & (long)0xff);
		  	}
		  	else 
		  	{
		  		pMAC[9] = 3;
				pMAC[10] = 1;
		  	}
		  	// Only 16 bits of length are encoded, so Len above 65535 would wrap.
		  	pMAC[11] = (byte) ((Len >>> 8) & 0xff);
		  	pMAC[12] = (byte) (((long)Len & (long)0xff) & (long)0xff);
		  	SBUtils.sbMove(Buffer, 0, pMAC, 13, Len);
		  	KM = new TElHMACKeyMaterial(null);
	  		KM.setKey(SBUtils.cloneArray(Sec));
	  		switch (DigestAlgorithm.fpcOrdinal()) 
	  		{
			  	case 1:
				  	HF = new TElHashFunction(29446, KM);
				  	break;
			  	case 2:
				  	HF = new TElHashFunction(29441, KM);
				  	break;
			  	case 3:
				  	HF = new TElHashFunction(29443, KM);
				  	break;
			  	case 4:
				  	HF = new TElHashFunction(29444, KM);
				  	break;
			  	case 5:
				  	HF = new TElHashFunction(29445, KM);
				  	break;
			  	default:
			  		Object[] kmRef = new Object[]{KM};
			  		SBUtils.freeAndNil(kmRef);
			  		KM = (TElHMACKeyMaterial) kmRef[0];
			  		// An unknown digest gives a zero-size MAC and leaves MacBuffer untouched.
			  		MACSize[0] = 0; 
			  		return;
	  		}
		  	try 
		  	{
		  		HF.update(pMAC, 0, pMAC!=null?pMAC.length:0);
			  	HashRes = HF.finish();
			  	MACSize[0] = (HashRes!=null)?HashRes.length:0;
			  	// MacBuffer[0] must fit the full hash. Only the size is then cut to RealHashSize.
			  	SBUtils.sbMove(HashRes, 0, MacBuffer[0], 0, MACSize[0]);
	  			MACSize[0] = (int)SBUtils.min(MACSize[0], RealHashSize);
		  	} 
		  	finally 
		  	{
		  		Object[] hfRef = new Object[]{HF};
		  		SBUtils.freeAndNil(hfRef);
		  		HF = (TElHashFunction) hfRef[0];
		  		Object[] kmRef = new Object[]{KM};
		  		SBUtils.freeAndNil(kmRef);
		  		KM = (TElHMACKeyMaterial) kmRef[0];
		  	}
		} 
		finally 
		{
			byte[][] macRelRef = new byte[][]{pMAC};
			SBUtils.releaseArray(macRelRef);
			pMAC = macRelRef[0];
			byte[][] secRelRef = new byte[][]{Sec};
			SBUtils.releaseArray(secRelRef);
			Sec = secRelRef[0];
			byte[][] hashRelRef = new byte[][]{HashRes};
			SBUtils.releaseArray(hashRelRef);
			HashRes = hashRelRef[0];
		}
	}
}
