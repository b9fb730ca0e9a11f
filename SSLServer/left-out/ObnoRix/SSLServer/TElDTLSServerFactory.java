/*
 * Acts as a stateless DTLS front end that checks cookies before any server is built.
 * processRequest takes each incoming datagram with a caller-supplied client ID and checks that it
 * is a single-fragment ClientHello. It then compares the hello's cookie with an HMAC over the
 * client ID, random and session ID, keyed with a random 64-byte salt. A missing or wrong cookie
 * gets a HelloVerifyRequest through OnSend; a match creates a TElDTLSServer, announces it through
 * OnServerCreated, and feeds it the stored hello through onServerReceive. The salt is renewed
 * after five minutes and the previous one is kept, while FLock guards the list of pending hellos.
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
	 * Salt that was in use before the last renewal; cookies made with it still verify, so a client
	 * answered just before generateNewSalt is not sent another HelloVerifyRequest.
	 */
	protected byte[] FPrevSalt;
	protected byte[] FSalt;
	/**
	 * Tick count taken at the last renewal, cut to int; processRequest measures the salt's age
	 * from it.
	 */
	protected int FSaltGenerationTime;
	protected TSBDTLSSendEvent FOnSend;
	protected TSBDTLSServerCreatedEvent FOnServerCreated;
	/**
	 * Holds TElDTLSServerObjBufferPair entries that pair a newly created server with the
	 * ClientHello bytes it has not yet read; it is only touched under FLock.
	 */
	protected ArrayList FClientHelloList;
	protected TElSharedResource FLock;
	
	
	/**
	 * Fills a fresh 64-byte random buffer, moves the current salt into FPrevSalt and installs a
	 * copy of the new bytes as FSalt; the local buffer is released in finally.
	 */
	protected final void generateNewSalt() 
	{
		byte[] NewSalt = new byte[0];
		try
		{
			byte[][] NewSaltRef = { NewSalt };
			SBUtils.setLength(NewSaltRef, 64);
			NewSalt = NewSaltRef[0];
			SBRandom.sbRndGenerate(NewSalt, 0, (NewSalt != null)?NewSalt.length:0);
			FSaltGenerationTime = (int) SBUtils.getTickCount();
			FPrevSalt = SBUtils.cloneArray(FSalt);
			FSalt = SBUtils.cloneArray(NewSalt);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { NewSalt });
		}
	}
	
	/**
	 * Frees every pending pair under the write lock; Destroy calls this before freeing FLock, so
	 * the lock must still exist here.
	 */
	protected final void clearClientHelloList() 
	{
		int I;
		FLock.waitToWrite();
		try
		{
			for (I = 0; I <= FClientHelloList.getCount() - 1; I++)
				((TElDTLSServerObjBufferPair)FClientHelloList.getItem(I)).Free();
			FClientHelloList.clear();
		}
		finally 
		{
			FLock.done();
		}
	}
	
	/**
	 * Parses the datagram in place. It reads a 13-byte DTLS record header with its length at
	 * 11–12, then a 12-byte handshake header with type at 13, length at 14–16, fragment offset at
	 * 19–21 and fragment length at 22–24, then the hello body from 25. Any failed check returns
	 * silently, so unexpected datagrams are dropped without a reply.
	 */
	protected final void processClientHello(byte[] Buffer, int StartIndex, int Size, byte[] ClientID) 
	{
		byte[] Rand = new byte[0];
		byte[] SID = new byte[0];
		byte[] Cookie = new byte[0];
		byte[] LocalCookie = new byte[0];
		byte[] LocalPrevCookie = new byte[0];
		int Offset;
		int PacketLen;
		int HandshakeLen;
		int FragOffset;
		int FragLen;
		int SIDLen;
		int CookieLen;
		boolean OpenSSLClient = false;
		try
		{
			//CommonStuff - in-place parsing	
			if (Size < 25)
				return;
			Offset = StartIndex;
			// 22 is the handshake content type; version 254,255 is DTLS 1.0, while 1,0 marks an
			// OpenSSL-style client and sets OpenSSLClient.
			if ((Buffer[Offset] & 0xFF) == 22)
			{
				if (((Buffer[Offset + 1] & 0xFF) == 254 && (Buffer[Offset + 2] & 0xFF) == 255))
					OpenSSLClient = false;
				else
				{
					if (((Buffer[Offset + 1] & 0xFF) == 1 && (Buffer[Offset + 2] & 0xFF) == 0))
						OpenSSLClient = true;
					else
						return;
				}
				// Only epoch 0 passes, since a ClientHello arrives before any keys exist.
				if ((Buffer[Offset + 3] & 0xFF) == 0 && (Buffer[Offset + 4] & 0xFF) == 0)
				{
					PacketLen = ((Buffer[Offset + 11] & 0xFF)<<8) | (Buffer[Offset + 12] & 0xFF);
					// The record body must fit in the datagram: for Size 100 the body may be at
					// most 100 − 13 = 87 bytes.
					if ((Size - 5 - 8 >= PacketLen))
					{
						// Handshake type 1 is ClientHello, and its length must fit in the record
						// after the 12-byte handshake header.
						if ((Buffer[Offset + 13] & 0xFF) == 1)
						{
							HandshakeLen = ((Buffer[Offset + 14] & 0xFF)<<16) | ((Buffer[Offset + 15] & 0xFF)<<8) | 
								((Buffer[Offset + 16]) & 0xFF);
							if ((PacketLen - 12 >= HandshakeLen))
							{
								FragOffset = ((Buffer[Offset + 19] & 0xFF)<<16) | ((Buffer[Offset + 20] & 0xFF)<<8) | 
									((Buffer[Offset + 21]) & 0xFF);
								FragLen = ((Buffer[Offset + 22] & 0xFF)<<16) | ((Buffer[Offset + 23] & 0xFF)<<8) | 
									((Buffer[Offset + 24]) & 0xFF);
								// Fragmented hellos are refused: the whole message must sit in one
								// fragment at offset 0 and hold at least the two version bytes.
								if (FragOffset != 0 || (HandshakeLen != FragLen) || FragLen < 2)
									return;
								else
								{
									// the client version in the hello must match the record version
									if ((OpenSSLClient && (Buffer[Offset + 25] & 0xFF) == 1 && (Buffer[Offset + 26] & 0xFF) == 0))
									{
									}
									else
									{
										if ((!OpenSSLClient && ((Buffer[Offset + 25] & 0xFF) == 254 && (Buffer[Offset + 26] & 0xFF) == 255)))
										{
										}
										else
											return;
									}
									// From here on FragLen counts the hello body bytes still
									// unread, and each field is checked against it before it is
									// copied.
									FragLen -= 2;
									//Client Random
									if (FragLen >= 32)
									{
										byte[][] RandRef = { Rand };
										SBUtils.setLength(RandRef, 32);
										Rand = RandRef[0];
										SBUtils.sbMove(Buffer, Offset + 27, Rand, 0, Rand.length);
										FragLen -= 32;
										if (FragLen >= 1)
										{
											// The session ID length byte sits at 59, right after
											// the 32-byte random at 27–58; the pre-decrement
											// accounts for that length byte.
											SIDLen = Buffer[Offset + 60-1] & 0xFF;
											if ((SIDLen <= 32) && SIDLen<= --FragLen)
											{
												//Session ID
												byte[][] SIDRef = { SID };
												SBUtils.setLength(SIDRef, SIDLen);
												SID = SIDRef[0];
												SBUtils.sbMove(Buffer, Offset + 60, SID, 0, SIDLen);
												FragLen -= SIDLen;
												if (FragLen >= 1)
												{
													// so we get a cookie.
													CookieLen = Buffer[Offset + 60 + SIDLen] & 0xFF;
													// With SIDLen 0 the cookie length byte is at 60 and
													// the cookie starts at 61.
													if ((CookieLen <= 32) && CookieLen<= --FragLen)
													{
														// let's see what is the cookie the client used.
														byte[][] CookieRef = { Cookie };
														SBUtils.setLength(CookieRef, CookieLen);
														Cookie = CookieRef[0];
														SBUtils.sbMove(Buffer, Offset + 60 + SIDLen + 1, Cookie, 
															0, CookieLen);
														//generate the current cookie
														LocalCookie = generateCookie(ClientID, Rand, SID, FSalt);
														// generate the one we would have had in case the server 
														// is still using the previous one
														LocalPrevCookie = generateCookie(ClientID, Rand, SID, FPrevSalt);
														// A cookie that matches neither salt triggers a
														// HelloVerifyRequest carrying the current-salt
														// cookie; a match against either salt creates the
														// server with the whole original datagram.
														if (!(((LocalCookie != null?LocalCookie.length:0) == CookieLen && SBUtils.compareMem(Cookie, LocalCookie)) 
															|| ((LocalPrevCookie != null?LocalPrevCookie.length:0) == CookieLen && SBUtils.compareMem(Cookie, LocalPrevCookie))))
															sendVerificationRequest(ClientID, LocalCookie, OpenSSLClient);
														else
															createServerInstance(Buffer, StartIndex, Size, ClientID, Cookie, 
																OpenSSLClient);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { SID });
			SBUtils.releaseArray(new byte[][] { Cookie });
			SBUtils.releaseArray(new byte[][] { Rand });
			SBUtils.releaseArray(new byte[][] { LocalCookie });
			SBUtils.releaseArray(new byte[][] { LocalPrevCookie });
		}
		
	}
	
	
	/**
	 * Keys an HMAC with the salt, hashes the client ID, random and session ID in that order, and
	 * copies the first 32 digest bytes into the result, so equal inputs and salt always give the
	 * same cookie.
	 */
	protected final byte[] generateCookie(byte[] ClientID, byte[] Random, byte[] SessionID, byte[] Salt) 
	{
		byte[] result = new byte[0];
		byte[] HashResult = new byte[0];

		TElHMACKeyMaterial KeyMaterial;
		TElHashFunction HashFunc;
		
		KeyMaterial = null;
		HashFunc = null;
		
		//generate the hash function
		KeyMaterial = new TElHMACKeyMaterial(null);
		try
		{
			KeyMaterial.setKey(Salt);
			HashFunc = new TElHashFunction(29445, KeyMaterial);
			try
			{
				//Hash the client ID, the client random and the session ID
				HashFunc.update(ClientID, (int)0, (int)((ClientID != null)?ClientID.length:0));
				HashFunc.update(Random, (int)0, (int)((Random != null)?Random.length:0));
				HashFunc.update(SessionID, (int)0, (int)((SessionID != null)?SessionID.length:0));
				HashResult = HashFunc.finish();
				byte[][] ResultRef = { result };
				SBUtils.setLength(ResultRef, 32);
				result = ResultRef[0];
				SBUtils.sbMove(HashResult, 0, result, 0, (result != null)?result.length:0);
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] { HashFunc });
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { KeyMaterial });
            SBUtils.releaseArray(new byte[][] { HashResult });
		}
		return result;
	}
	
	protected final void createServerInstance(byte[] Buffer, int StartIndex, int Size, byte[] ClientID, byte[] Cookie, boolean OpenSSLClient) 
	{
		TSBReceiveEvent OldRecvHandler = new TSBReceiveEvent();
		TElDTLSServerObjBufferPair Pair;
		TElDTLSServer Server;
		
		Pair = null;
		Server = new TElDTLSServer();
		Server.setUseClientVerification(false);

		// Options bit 2 is cleared for DTLS 1.0 clients and set for OpenSSL-style ones, matching
		// the version found in the hello.
		if (!OpenSSLClient)
			Server.setOptions((short)(Server.getOptions() & (~2)));
		else
			Server.setOptions((short)(Server.getOptions() | 2));

		// The handler runs before open, so it can still configure the server.
		if (FOnServerCreated.method.code != null)
			FOnServerCreated.invoke(this, Server, ClientID);
		Server.open();

		// Both counters move one step past the values the HelloVerifyRequest used, whose record
		// and message sequence fields are 0, and the accepted cookie is kept on the server.
		Server.FServerSeqNum = Server.FServerSeqNum+ 1;
		Server.FDTLSHandshakeMessageSeq++;
		Server.FDTLSCookie = SBUtils.cloneArray(Cookie);
		OldRecvHandler = Server.getOnReceive();
		try
		{
			// The temporary handler feeds the stored hello during dataAvailable; finally restores
			// the original handler so that later reads take the server's usual path.
			Server.setOnReceive(new TSBReceiveEvent(this, "onServerReceive", new Class[] { TObject.class, byte[].class, int.class, TSBInteger.class }));
			FLock.waitToWrite();
			try
			{
				Pair = new TElDTLSServerObjBufferPair(Server, 
					Buffer, StartIndex, Size);
				FClientHelloList.add(Pair);
				// Nulled after adding because the list now owns the pair.
				Pair = null;
			}
			finally
			{
				FLock.done();
			}
			Server.dataAvailable();
		}
		finally
		{
			Server.setOnReceive(OldRecvHandler);
		}
	}
	
	/**
	 * Builds a datagram of 28 + cookie-length bytes: a record header with sequence 0, a
	 * single-fragment handshake header of type 3 (HelloVerifyRequest) with message sequence 0,
	 * then the version and the length-prefixed cookie. For a 32-byte cookie BodyLen is 35 and the
	 * buffer is 60 bytes.
	 */
	protected final void sendVerificationRequest(byte[] ClientID, byte[] Cookie, boolean OpenSSLClient) 
	{
		byte[] Buf = new byte[0];
		int BodyLen;
		short VerHi; // major version
		short VerLo; // minor version
		try
		{
			if (!OpenSSLClient)
			{
				VerHi = 0xFE;
				VerLo = 0xFF;
			}
			else
			{
				VerHi = 1;
				VerLo = 0;
			}
			BodyLen = (Cookie != null?Cookie.length:0) + 3;
			byte[][] BufRef = { Buf };
			SBUtils.setLength(BufRef, 28 + (Cookie != null?Cookie.length:0));
			Buf = BufRef[0];
			
			Buf[0] = 22;
			Buf[1] = (byte)VerHi;
			Buf[2] = (byte)VerLo;
			Buf[3] = 0;
			Buf[4] = 0;
			Buf[5] = 0;
			Buf[6] = 0;
			Buf[7] = 0;
			Buf[8] = 0;
			Buf[9] = 0;
			Buf[10] = 0;
			Buf[11] = 0;
			// This is the low byte of the record length, with the high byte at 11 left as 0; 47 is
			// the 12-byte handshake header plus the 35-byte body that a 32-byte generateCookie
			// result gives.
			Buf[12] = 47;
			Buf[13] = 3;
			Buf[14] = (byte)((BodyLen >>> 16) & 0xFF);
			Buf[15] = (byte)((BodyLen >>> 8) & 0xFF);
			Buf[16] = (byte)(BodyLen & 0xFF);
			Buf[17] = 0;
			Buf[18] = 0;
			Buf[19] = 0;
			Buf[20] = 0;
			Buf[21] = 0;
			Buf[22] = (byte)((BodyLen >>> 16) & 0xFF);
			Buf[23] = (byte)((BodyLen >>> 8) & 0xFF);
			Buf[24] = (byte)(BodyLen & 0xFF);
			Buf[25] = (byte)VerHi;
			Buf[26] = (byte)VerLo;
			Buf[27] = (byte)(((Cookie != null?Cookie.length:0) & 0xFF));
			SBUtils.sbMove(Cookie, 0, Buf, 28, (Cookie != null?Cookie.length:0));
			// Sending is left to the OnSend handler together with the client ID; with no handler
			// assigned, nothing is sent.
			if (FOnSend.method.code != null)
				FOnSend.invoke(this, Buf, ClientID);
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Buf });
		}
	}
	
	/**
	 * Acts as the temporary OnReceive handler: it finds the pair whose server is Sender, copies
	 * that pair's stored hello into Buffer and reports the byte count in Written. No match gives
	 * 0. A hello larger than MaxSize also gives 0, but the pair is still removed, so each hello is
	 * offered only once.
	 */
	protected final void onServerReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written) 
	{
		byte[] Buf = new byte[0];
		int Index;
		TElDTLSServerObjBufferPair Pair;


		Pair = null;
		byte[][] BufRef = { Buf };
		SBUtils.setLength(BufRef, 0);
		Buf = BufRef[0];
		FLock.waitToWrite();
		try
		{
			// Linear search that stops at the first pair whose object is Sender, or at the end of
			// the list.
			for (Index = 0; !(FClientHelloList.getCount() <= Index || (((TElDTLSServerObjBufferPair)FClientHelloList.getItem(Index)).getObj() == Sender)); Index++)
			{
			}
			if (FClientHelloList.getCount() <= Index)
			{
				TSBInteger.assign(0).fpcDeepCopy(Written);
			}
			else
			{
				Pair = (TElDTLSServerObjBufferPair)FClientHelloList.getItem(Index);
				Buf = Pair.getBuffer();
				if (((Buf != null?Buf.length:0) > MaxSize))
					TSBInteger.assign(0).fpcDeepCopy(Written);
				else
				{
					TSBInteger.assign(Buf != null?Buf.length:0).fpcDeepCopy(Written);
					SBUtils.sbMove(Buf, 0, Buffer, 0, TSBInteger.assign(Written));
				}
				FClientHelloList.removeAt(Index);
				SBUtils.freeAndNil(new Object[] { Pair });
			}
		}
		finally
		{
			FLock.done();
			Buf = new byte[0];
		}
	}
	
	
	/**
	 * Calling generateNewSalt twice leaves both FSalt and FPrevSalt holding random salts instead
	 * of the empty start value.
	 */
	public TElDTLSServerFactory()
	{
		super();
		FOnSend = new TSBDTLSSendEvent();
		FOnServerCreated = new TSBDTLSServerCreatedEvent();
		byte[][] PrevSaltRef = { FPrevSalt };
		SBUtils.setLength(PrevSaltRef, 0);
		FPrevSalt = PrevSaltRef[0];
		byte[][] SaltRef = { FSalt };
		SBUtils.setLength(SaltRef, 0);
		FSalt = SaltRef[0];
		generateNewSalt();
		generateNewSalt();
		FLock = new TElSharedResource();
		FClientHelloList = new ArrayList();
	}
	
	/**
	 * Pending pairs are freed while FLock still exists, then the list and the lock, then both
	 * salts.
	 */
	@Override
	public void Destroy()
	{
		clearClientHelloList();
		Object[] ListRef = { FClientHelloList };
		SBUtils.freeAndNil(ListRef);
		FClientHelloList = (ArrayList) ListRef[0];
		Object[] LockRef = { FLock };
		SBUtils.freeAndNil(LockRef);
		FLock = (TElSharedResource) LockRef[0];
		byte[][] PrevSaltRef = { FPrevSalt };
		SBUtils.releaseArray(PrevSaltRef);
		FPrevSalt = PrevSaltRef[0];
		byte[][] SaltRef = { FSalt };
		SBUtils.releaseArray(SaltRef);
		FSalt = SaltRef[0];
		super.Destroy();
	}

	public final void processRequest(byte[] Buffer, int StartIndex, int Size, byte[] ClientID) 
	{
		// the salt is renewed once more than 300000 ms have passed since it was generated
		if (Integer.compareUnsigned(SBUtils.tickDiff(FSaltGenerationTime, (int) SBUtils.getTickCount()), 300000) > 0)
			generateNewSalt();
		// ClientID is passed on unchanged to the cookie HMAC and to the OnSend and OnServerCreated
		// handlers.
		processClientHello(Buffer, StartIndex, Size, ClientID);
	}
	
	/**
	 * Returns a copy, so changing the result leaves the factory's handler as it is; the setters
	 * copy into the event already held.
	 */
	public TSBDTLSSendEvent getOnSend()
	{
		TSBDTLSSendEvent result = new TSBDTLSSendEvent();
		FOnSend.fpcDeepCopy(result);
		return result;
	}

	public void setOnSend(TSBDTLSSendEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnSend);
	}

	public TSBDTLSServerCreatedEvent getOnServerCreated()
	{
		TSBDTLSServerCreatedEvent result = new TSBDTLSServerCreatedEvent();
		FOnServerCreated.fpcDeepCopy(result);
		return result;
	}

	public void setOnServerCreated(TSBDTLSServerCreatedEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnServerCreated);
	}

}
