/*
 * Screens incoming DTLS datagrams for a ClientHello and uses a stateless cookie exchange so that a
 * TElDTLSServer is created only for a client that echoes back a valid cookie. processRequest
 * renews the salt on a timer, then processClientHello parses the record and handshake headers and
 * computes the expected cookie from the client id, random and session id, keyed with the current
 * and previous salt. A mismatch sends a HelloVerifyRequest through OnSend. A match calls
 * createServerInstance, which opens a server, reports it through OnServerCreated and parks the
 * datagram in a locked list that onServerReceive hands to that server.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLCommon.TSBReceiveEvent;

import org.freepascal.rtl.TObject;

public class TElDTLSServerFactory extends TSBBaseObject
{
    /**
     * Salt in use before the latest renewal, kept so cookies issued just before a renewal still
     * verify; it is empty until the first renewal after construction.
     */
    protected byte[] FPrevSalt;
    protected byte[] FSalt;
    /**
     * Tick count when FSalt was made; processRequest measures salt age from it.
     */
    protected int FSaltGenerationTime;
    protected TSBDTLSSendEvent FOnSend;
    protected TSBDTLSServerCreatedEvent FOnServerCreated;
    /**
     * Holds TElDTLSServerObjBufferPair items, each a new server and its pending ClientHello
     * datagram; every access is guarded by FLock.
     */
    protected ArrayList FClientHelloList;
    protected TElSharedResource FLock;
	
    /**
     * Moves the current salt to FPrevSalt and replaces it with 64 fresh random bytes.
     */
    protected final void generateNewSalt()
    {
        byte[] NewSalt = new byte[0];
		try
        {
        	NewSalt = new byte[64];
        	SBRandom.sbRndGenerate(NewSalt, 0, NewSalt.length);
            this.FSaltGenerationTime = (int)(SBUtils.getTickCount());
            this.FPrevSalt = SBUtils.cloneArray(this.FSalt);
            this.FSalt = SBUtils.cloneArray(NewSalt);
        }
		finally
		{
			// The fields hold clones, so releasing the local buffer leaves them intact.
			byte[][] holder = new byte[][] { NewSalt };
			SBUtils.releaseArray(holder);
			NewSalt = holder[0];
		}
    }

    protected final void clearClientHelloList()
    {
    	int i;
        int last = 0;
        // Write lock, because onServerReceive and createServerInstance change the same list from
        // other paths.
        this.FLock.waitToWrite();
		try
        {
            last = this.FClientHelloList.getCount();
            // An empty list skips the loop, which would otherwise run once with index 0.
            if (last - 1 >= 0)
            {
	            last -= 1;
	            i = -1;
	            do
	            {
	                i += 1;
	                ((TElDTLSServerObjBufferPair)(this.FClientHelloList.getItem(i))).Free();
	            }
	            while (!((last) == i));
            }
            // Each pair is freed first and then the list is emptied, so the list never keeps freed
            // items.
            this.FClientHelloList.clear();
        }
		finally
		{
			this.FLock.done();
		}
    }

    protected final void processClientHello(byte[] Buffer, int StartIndex, int Size, byte[] ClientID)
    {
    	int Offset;
    	int PacketLen;
    	int HandshakeLen;
    	int FragOffset;
    	int FragLen;
    	int SIDLen;
    	int CookieLen;
    	byte[] Rand = new byte[0];
    	byte[] SID = new byte[0];
    	byte[] Cookie = new byte[0];
    	byte[] LocalCookie = new byte[0];
    	byte[] LocalPrevCookie = new byte[0];
    	boolean OpenSSLClient;
    	Offset = 0;
    	PacketLen = 0;
    	HandshakeLen = 0;
    	FragOffset = 0;
    	FragLen = 0;
    	SIDLen = 0;
    	CookieLen = 0;
    	OpenSSLClient = false;
    	// 25 bytes cover the 13-byte record header and the 12-byte handshake header that are read
    	// before any length is checked; shorter datagrams are ignored.
    	if (Size >= 25)
    	{
    		try
    		{
    			Offset = StartIndex;
    			// Content type 22 (handshake) is required in the first record byte.
    			if (Buffer[Offset] != 0x16)
    				return;
    			// The record version must be a DTLS version the server handles (0xFEFF, or 0xFEFD and
    			// later), or the 0x0100 form, which sets OpenSSLClient; anything else is dropped.
    			if (!isDTLSVersion(Buffer[Offset + 1], Buffer[Offset + 2]))
    			{
    				if (Buffer[Offset + 1] == 0x01 && Buffer[Offset + 2] == 0x00)
    					OpenSSLClient = true;
    				else
    					return;
    			}
    			else
    				OpenSSLClient = false;
    			// The epoch, bytes 3 and 4, must be zero, as it is for an initial ClientHello.
    			if (Buffer[Offset + 3] != 0 || Buffer[Offset + 4] != 0)
    				return;
    			// The record length sits in bytes 11 and 12 and must fit in Size; handshake type 1
    			// (ClientHello) is required at byte 13.
    			PacketLen = ((Buffer[Offset + 11] & 0xFF) << 8) | (Buffer[Offset + 12] & 0xFF);
    			if (Size - 13 < PacketLen
						|| Buffer[Offset + 13] != 0x01)
					return;
    			// The 24-bit handshake length has its high byte at offset 14.
    			HandshakeLen = ((Buffer[Offset + 15] & 0xFF) << 8) | ((Buffer[Offset + 14] & 0xFF) << 16) | (Buffer[Offset + 16] & 0xFF);
    			if (PacketLen - 12 < HandshakeLen)
    				return;
    			FragOffset = ((Buffer[Offset + 20] & 0xFF) << 8) | ((Buffer[Offset + 19] & 0xFF) << 16) | (Buffer[Offset + 21] & 0xFF);
    			FragLen = ((Buffer[Offset + 23] & 0xFF) << 8) | ((Buffer[Offset + 22] & 0xFF) << 16) | (Buffer[Offset + 24] & 0xFF);
    			// Only an unfragmented hello is accepted: fragment offset 0 and fragment length
    			// equal to the whole message, with at least 2 bytes for the client version.
    			if (FragOffset != 0 || HandshakeLen != FragLen || FragLen < 2)
    				return;
				// The body's client version must be of the same form as the record version: 0x0100
				// for the OpenSSL form, a DTLS version otherwise.
				if (OpenSSLClient && (Buffer[Offset + 25] == 0x01 && Buffer[Offset + 26] == 0x00) ||
						!OpenSSLClient && isDTLSVersion(Buffer[Offset + 25], Buffer[Offset + 26]))
				{
				    FragLen -= 2;
				}
				else
				    return;
    			// The 32-byte random starts at offset 27, right after the client version.
    			if (FragLen >= 32)
    			{
    				Rand = new byte[32];
    				SBUtils.sbMove(Buffer, Offset + 27, Rand, 0, 32);
    			}
    			else
    				return;
    			FragLen -= 32;
    			// The session id length byte is at 59 (27 + 32).
    			if (FragLen >= 1)
    				SIDLen = Buffer[Offset + 59] & 0xFF;
    			else
    				return;
    			// FragLen tracks the unread body, so each length is checked against it before
    			// bytes are copied; for example SIDLen 0 puts the cookie length at 60 and the
    			// cookie at 61.
    			if (SIDLen > 32 || SIDLen > FragLen - 1)
    				return;
    			FragLen -= 1;
    			SID = new byte[SIDLen];
    			SBUtils.sbMove(Buffer, Offset + 60, SID, 0, SIDLen);
    			FragLen -= SIDLen;
    			if (FragLen >= 1)
    				CookieLen = Buffer[Offset + 60 + SIDLen] & 0xFF;
    			else
    				return;
    			if (CookieLen > 32 || CookieLen > FragLen - 1)
    				return;
    			FragLen -= 1;
    			Cookie = new byte[CookieLen];
    			SBUtils.sbMove(Buffer, Offset + 60 + SIDLen + 1, Cookie, 0, CookieLen);
    			// the cookie is accepted if it matches either the current or the previous salt, once a previous salt exists
    			LocalCookie = this.generateCookie(ClientID, Rand, SID, this.FSalt);
    			LocalPrevCookie = this.generateCookie(ClientID, Rand, SID, this.FPrevSalt);
    			// A mismatch, including the empty cookie of a first hello, answers with a cookie
    			// made from the current salt and keeps no state for the client.
    			if (!((((LocalCookie != null) ? LocalCookie.length : 0) == CookieLen) && SBUtils.compareMem(Cookie, LocalCookie)
    					|| this.FPrevSalt != null && this.FPrevSalt.length > 0 && ((LocalPrevCookie != null)? LocalPrevCookie.length : 0) == CookieLen && SBUtils.compareMem(Cookie, LocalPrevCookie)))
    			{
    				this.sendVerificationRequest(ClientID, LocalCookie, OpenSSLClient);
    				return;
    			}
    			// The whole datagram is passed on, so the new server parses the ClientHello again
    			// from its record header.
    			this.createServerInstance(Buffer, StartIndex, Size, ClientID, Cookie, OpenSSLClient);
    		}
    		finally
    		{
    			// This block also runs on every early return above.
    			byte[][] holder0 = new byte[][] { SID };
    			SBUtils.releaseArray(holder0);
    			SID = holder0[0];
    			byte[][] holder1 = new byte[][] { Cookie };
    			SBUtils.releaseArray(holder1);
    			Cookie = holder1[0];
    			byte[][] holder2 = new byte[][] { Rand };
    			SBUtils.releaseArray(holder2);
    			Rand = holder2[0];
    			byte[][] holder3 = new byte[][] { LocalCookie };
    			SBUtils.releaseArray(holder3);
    			LocalCookie = holder3[0];
    			byte[][] holder4 = new byte[][] { LocalPrevCookie };
    			SBUtils.releaseArray(holder4);
    			LocalPrevCookie = holder4[0];
    		}
    	}
    }

    /**
     * Whether Major.Minor is a DTLS version that TElSSLServer handles: 1.0 (0xFEFF) or 1.2 (0xFEFD,
     * which it also takes for a later version).
     */
    static boolean isDTLSVersion(byte Major, byte Minor)
    {
        return (Major & 0xFF) == 0xFE && ((Minor & 0xFF) == 0xFF || (Minor & 0xFF) <= 0xFD);
    }

    /**
     * Null inputs are fed as zero length, and the result is always the first 32 bytes of the MAC
     * output.
     */
    protected final byte[] generateCookie(byte[] ClientID, byte[] Random, byte[] SessionID, byte[] Salt)
    {
        byte[] result = new byte[0];
        byte[] HashResult = new byte[0];
        TElHashFunction HashFunc = null;
        TElHMACKeyMaterial KeyMaterial = new TElHMACKeyMaterial(null);
		try
        {
            KeyMaterial.setKey(Salt);
            // keyed MAC over client id, random and session id; the cookie is its first 32 bytes
            HashFunc = new TElHashFunction(29445, KeyMaterial);
            try
            {
                HashFunc.update(ClientID, 0, (ClientID != null)? ClientID.length : 0);
                HashFunc.update(Random, 0, (Random != null)? Random.length : 0);
                HashFunc.update(SessionID, 0, (SessionID != null)? SessionID.length : 0);
                HashResult = HashFunc.finish();
                result = new byte[32];
                SBUtils.sbMove(HashResult, 0, result, 0, (result != null)? result.length : 0);
            }
			finally
            {
                Object[] holder5 = new Object[]{HashFunc};
				SBUtils.freeAndNil(holder5);
				HashFunc = (TElHashFunction)(holder5[0]);
            }
        }
		finally
        {
            Object[] holder6 = new Object[]{KeyMaterial};
			SBUtils.freeAndNil(holder6);
			KeyMaterial = (TElHMACKeyMaterial)(holder6[0]);
			byte[][] holder7 = new byte[][] { HashResult };
			SBUtils.releaseArray(holder7);
			HashResult = holder7[0];
        }
        return result;
    }

    protected final void createServerInstance(byte[] Buffer, int StartIndex, int Size, byte[] ClientID, byte[] Cookie, boolean OpenSSLClient)
    {
        try
        {
            TElDTLSServer Server = null;
            TSBReceiveEvent OldRecvHandler = new TSBReceiveEvent();
            Server = new TElDTLSServer();
            // The factory has already checked the cookie, so the server's own client verification
            // is turned off.
            Server.setUseClientVerification(false);
    		if (OpenSSLClient)
    			Server.setOptions((short)(Server.getOptions() | 2));
    		else
    			Server.setOptions((short)(Server.getOptions() & ~2));
            // The handler only runs when one is assigned, and it sees the server before open.
            if (this.FOnServerCreated.method.code != null)
                this.FOnServerCreated.invoke(this, Server, ClientID);
            Server.open();
            // Both counters are advanced after open and before the stored ClientHello is fed in.
            Server.FServerSeqNum++;
            Server.FDTLSHandshakeMessageSeq++;
            Server.FDTLSCookie = SBUtils.cloneArray(Cookie);
            // The current receive handler is saved so it can be restored once the stored hello has
            // been read.
            Server.getOnReceive().fpcDeepCopy(OldRecvHandler);
    		try
            {
                // the server reads the stored ClientHello through onServerReceive
                Server.setOnReceive(new TSBReceiveEvent(this, "onServerReceive", new Class[]{TObject.class, Class.forName("[B"), Integer.TYPE, TSBInteger.class}));
                this.FLock.waitToWrite();
    			try
                {
                    // The pair must be in the list before dataAvailable, because onServerReceive
                    // finds it there by its server.
                    this.FClientHelloList.add(new TElDTLSServerObjBufferPair(Server, Buffer, StartIndex, Size));
                }
    			finally
                {
                    this.FLock.done();
                }
                // The server pulls the stored ClientHello through onServerReceive.
                Server.dataAvailable();
            }
    		finally
            {
                // Restores the saved handler even if dataAvailable throws.
                Server.setOnReceive(OldRecvHandler);
            }
        }
        catch (Throwable e)
        {
            // Rethrows checked exceptions, such as the one Class.forName declares, without
            // declaring them.
            throw sneakyThrow(e);
        }
    }

    protected final void sendVerificationRequest(byte[] ClientID, byte[] Cookie, boolean OpenSSLClient)
    {
    	int BodyLen;
    	short VerHi;
    	short VerLo;
    	byte[] Buf = new byte[0];
		BodyLen = 0;
        VerHi = 0;
        VerLo = 0;
		try
        {
            // The reply uses the same version form as the client: DTLS 1.0 (0xFEFF) or the 0x0100
            // form.
            if (!OpenSSLClient)
            {
                VerHi = 0xFE;
                VerLo = (byte)(0xFF);
            }
            else
            {
                VerHi = 0x01;
                VerLo = 0x00;
            }
            // The body is 2 version bytes, 1 length byte and the cookie; a 32-byte cookie gives
            // BodyLen 35 and a 60-byte buffer.
            BodyLen = ((Cookie != null)? Cookie.length : 0) + 3;
            Buf = new byte[((Cookie != null)? Cookie.length : 0) + 28];
            Buf[0] = 0x16;
            Buf[1] = (byte)VerHi;
            Buf[2] = (byte)VerLo;
            // Epoch and record sequence number are all zero.
            Buf[3] = 0x00;
            Buf[4] = 0x00;
            Buf[5] = 0x00;
            Buf[6] = 0x00;
            Buf[7] = 0x00;
            Buf[8] = 0x00;
            Buf[9] = 0x00;
            Buf[10] = 0x00;
            Buf[11] = 0x00;
        	// The record length is fixed at 47, which is 12 handshake header bytes plus 35 body
        	// bytes for a 32-byte cookie.
        	Buf[12] = 0x2F;
    		// Handshake type 3, HelloVerifyRequest.
    		Buf[13] = 0x03;
    		Buf[14] = (byte)(BodyLen >>> 16);
    		Buf[15] = (byte)(BodyLen >>> 8);
    		Buf[16] = ((byte)(BodyLen));
    		// Message sequence and fragment offset are zero, and the fragment length equals
    		// BodyLen, so the message is sent whole.
    		Buf[17] = 0x00;
    		Buf[18] = 0x00;
    		Buf[19] = 0x00;
    		Buf[20] = 0x00;
    		Buf[21] = 0x00;
    		Buf[22] = (byte)(BodyLen >>> 16);
    		Buf[23] = (byte)(BodyLen >>> 8);
    		Buf[24] = ((byte)(BodyLen));
        	Buf[25] = (byte)VerHi;
    		Buf[26] = (byte)VerLo;
    		Buf[27] = (byte)(((Cookie != null)? Cookie.length : 0));
    		SBUtils.sbMove(Cookie, 0, Buf, 28, (Cookie != null)? Cookie.length : 0);
            // Buf is released once the handler returns, so the handler has to send it during the
            // call.
            if (this.FOnSend.method.code != null)
                this.FOnSend.invoke(this, Buf, ClientID);
        }
		finally
        {
			byte[][] holder8 = new byte[][] { Buf };
			SBUtils.releaseArray(holder8);
			Buf = holder8[0];
        }
    }

    /**
     * Gives the server matched by Sender its stored ClientHello and removes the pair, so each
     * datagram is delivered at most once.
     */
    protected final void onServerReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
    {
    	int Index;
        TElDTLSServerObjBufferPair Pair = null;
        byte[] Buf = new byte[0];
        Index = 0;
        Buf = new byte[0];
        this.FLock.waitToWrite();
        try
        {
            Index = 0;
            // The pair is found by server identity, not by position.
            while (this.FClientHelloList.getCount() > Index && ((TElDTLSServerObjBufferPair)(this.FClientHelloList.getItem(Index))).getObj() != Sender)
                Index += 1;
            if (this.FClientHelloList.getCount() > Index)
            {
                Pair = (TElDTLSServerObjBufferPair)(this.FClientHelloList.getItem(Index));
                Buf = Pair.getBuffer();
                // A datagram larger than MaxSize reports 0 bytes but is still removed and freed.
                if (((Buf != null)? Buf.length : 0) > MaxSize)
                    TSBInteger.assign(0).fpcDeepCopy(Written);
                else
                {
                    TSBInteger.assign((Buf != null)? Buf.length : 0).fpcDeepCopy(Written);
                    SBUtils.sbMove(Buf, 0, Buffer, 0, TSBInteger.assign(Written));
                }
                this.FClientHelloList.removeAt(Index);
                Object[] holder9 = new Object[]{Pair};
				SBUtils.freeAndNil(holder9);
				Pair = (TElDTLSServerObjBufferPair)(holder9[0]);
            }
            else
                TSBInteger.assign(0).fpcDeepCopy(Written);
        }
		finally
		{
			this.FLock.done();
			Buf = new byte[0];
		}
    }

    public TElDTLSServerFactory()
    {
        super();
		this.FOnSend = new TSBDTLSSendEvent();
		this.FOnServerCreated = new TSBDTLSServerCreatedEvent();
        // Empty salts first, so generateNewSalt sets FPrevSalt to an empty copy and only the
        // current salt verifies until the first renewal.
        this.FPrevSalt = new byte[0];
        this.FSalt = new byte[0];
        this.generateNewSalt();
        this.FLock = new TElSharedResource();
        this.FClientHelloList = new ArrayList();
    }

    @Override
    public void Destroy()
    {
        // Runs before FLock is freed, because clearing takes that lock.
        this.clearClientHelloList();
        Object[] holder = new Object[]{this.FClientHelloList};
		SBUtils.freeAndNil(holder);
		this.FClientHelloList = (ArrayList)(holder[0]);
        Object[] holder1 = new Object[]{this.FLock};
		SBUtils.freeAndNil(holder1);
		this.FLock = (TElSharedResource)(holder1[0]);
		byte[][] holder2 = new byte[][] { this.FPrevSalt };
		SBUtils.releaseArray(holder2);
		this.FPrevSalt = holder2[0];
        byte[][] holder3 = new byte[][] { this.FSalt };
		SBUtils.releaseArray(holder3);
		this.FSalt = holder3[0];
        super.Destroy();
    }

    /**
     * Entry point for each received datagram; ClientID identifies the peer and is used for the
     * cookie and passed to the OnSend and OnServerCreated handlers.
     */
    public final void processRequest(byte[] Buffer, int StartIndex, int Size, byte[] ClientID)
    {
        // the salt is renewed when more than 300000 ticks have passed
        if (Integer.compareUnsigned(SBUtils.tickDiff(this.FSaltGenerationTime, (int)(SBUtils.getTickCount())), 300000) > 0)
            generateNewSalt();
        this.processClientHello(Buffer, StartIndex, Size, ClientID);
    }

    /**
     * Returns a separate event object filled from the stored one.
     */
    public TSBDTLSSendEvent getOnSend()
    {
        TSBDTLSSendEvent result = new TSBDTLSSendEvent();
        this.FOnSend.fpcDeepCopy(result);
        return result;
    }

    public void setOnSend(TSBDTLSSendEvent value)
    {
        // The stored event object is kept and filled from value, not replaced by it.
        value.fpcDeepCopy(this.FOnSend);
    }

    public TSBDTLSServerCreatedEvent getOnServerCreated()
    {
        TSBDTLSServerCreatedEvent result = new TSBDTLSServerCreatedEvent();
        this.FOnServerCreated.fpcDeepCopy(result);
        return result;
    }

    public void setOnServerCreated(TSBDTLSServerCreatedEvent value)
    {
        value.fpcDeepCopy(this.FOnServerCreated);
    }

    /**
     * Type erasure makes the cast unchecked, so any Throwable leaves unchanged; the return type
     * only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
