/*
 * Runs the server side of a length-prefixed public-key management protocol over a byte transport
 * that the host supplies through the receive and send event handlers. The host calls dataAvailable
 * whenever input may be waiting. That method frames packets into FInBuffer by a 4-byte big-endian
 * length (1 to 16384), and dispatchDataPacket routes each packet by its leading type string to
 * doVersion, doStatus, doAdd, doRemove, doList or doListAttributes. Those methods decode the
 * fields, call the matching user handler, and answer through sendStatus and sendReply, which stage
 * the length header and payload in FOutBuffer. The version exchange sets FActualVersion to the
 * lower of the local and remote versions, and that value changes the field layout of add requests
 * and list replies.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.EElSSHPublicKeyError;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHPublicKeyAttributes;
import ObnoRix.SSHCommon.TSBSSHPublicKeyAddEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyAttrubuteSupportedEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyErrorEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListAttributesEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyReceiveEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyRemoveEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeySendEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyStatusEvent;

/**
 * Each protocol action is delegated to an assignable event handler. When a request handler is
 * unassigned, the add, remove, list and listattributes paths answer with status 8. checkAttrs then
 * counts every mandatory attribute as unsupported, and the other do* wrappers do nothing.
 */
public class TElSSHPublicKeyServer extends TSBBaseObject
{
	/**
	 * Precondition: the payload already sits in FOutBuffer starting at index 4. This overload
	 * writes the 4-byte length header into bytes 0..3 and sends Size + 4 bytes in one doSend call,
	 * so header and payload leave together.
	 */
	protected void sendReply(int Size)
	{
		byte[] Tmp = new byte[0];
		try
		{
			Tmp = SBUtils.getBytes32(Size);
			SBUtils.sbMove(Tmp /* PByteArray */, 0, FOutBuffer /* PByteArray */, 0, Tmp != null ? Tmp.length : 0);
			doSend(FOutBuffer /* PByteArray */, 0, Size + (Tmp != null ? Tmp.length : 0));
		}
		finally
		{
			byte[][] tmpRef = new byte[][] {Tmp};
			SBUtils.releaseArray(tmpRef);
			Tmp = tmpRef[0];
		}	
	}
	
	protected final boolean checkAttrs(TElSSHPublicKeyAttributes attrs)
	{
		boolean result = false;
		TSBBoolean F = new TSBBoolean();
		int I, last;
		result = true;
		last = attrs.getCount() - 1;
		I = 0;
		if (last >= I)
		{
			--I;
			do
			{
				++I;
				if (attrs.getAttrMandatory(I))
				{
					// F is reset to false before every call, so a handler that does not set it to
					// true, or no handler at all, rejects the attribute.
					F.value = false;
					if (FOnAttributeSupported.method.code != null)
						FOnAttributeSupported.invoke(this, attrs.getAttrName(I), F);
					if (TSBBoolean.not(F))
					{
						result = false;
						return result;
					}
				}
			}
			while (!(last <= I));
		}
		
		return result;
	}
		
	/**
	 * Blocking-style alternative to dataAvailable: it pulls a 4-byte length and then exactly that
	 * many bytes into FInBuffer in two doReceive calls. It returns false after sending status 7 if
	 * either read comes up short or the length is outside 1..16384. On success Size[0] holds the
	 * payload length.
	 */
	protected boolean getDataPacket (/*var*/ byte[][] Buffer, /*var*/ int[] Size)
	{
		boolean result = false;
		byte[] Tmp = new byte[0];
		int pktsize = 0;
		int written = 0;
		try
		{
			written = 0;
			result = true;
			
			byte[][] tmpRef = new byte[][] {Tmp};
			SBUtils.setLength(tmpRef, 4);
			Tmp = tmpRef[0];
			tmpRef = new byte[][] {Tmp};
			int[] writtenRef = new int[] {written};
			doReceive(tmpRef, 4, writtenRef);
			Tmp = tmpRef[0];
			written = writtenRef[0];
			// The length is decoded before the byte count is checked, but it is only used when all
			// 4 header bytes arrived.
			pktsize = SBSSHUtils.readLength(Tmp, 0, 4);
			if (written == 4)
			{
				// The 16384 cap matches the FInBuffer size, so an accepted length always fits the
				// buffer.
				if (! (pktsize < 1) && pktsize <= 16384)
				{
					byte[][] inBufferRef = new byte[][] {FInBuffer};
					writtenRef = new int[] {written};
					doReceive(inBufferRef, pktsize, writtenRef);
					FInBuffer = inBufferRef[0];
					written = writtenRef[0];
					if (pktsize == written)
					{
						Size[0] = pktsize;
					}
					else
					{
						sendStatus(7, "", "");
						result = false;
					}
				}
				else
				{
					sendStatus(7, "", "");
					result = false;
				}
			}
			else
			{
				sendStatus(7, "", "");
				result = false;
			}
		}
		finally
		{
			byte[][] tmpRef = new byte[][] {Tmp};
			SBUtils.releaseArray(tmpRef);
			Tmp = tmpRef[0];
		}	
		return result;
	}
		
	/**
	 * Written is left untouched when no receive handler is set. Callers start it at 0, which then
	 * reads as "nothing arrived".
	 */
	protected void doReceive(/*var*/ byte[][] Buffer, int MaxSize, /*var*/ int[] Written)
	{
		if (FOnReceive.method.code != null)
			Written[0] = FOnReceive.invoke(this, Buffer[0], MaxSize);
	}
	
	protected void doSend (byte[] Buffer, int Offset, int Size)
	{
		if (FOnSend.method.code != null)
			FOnSend.invoke(this, Buffer, Offset, Size);
	}
	
	/**
	 * Grows FOutBuffer when needed to hold the 4-byte header plus the payload, then copies the
	 * payload in at offset 4. For example, a 20000-byte reply enlarges the 16384-byte buffer to
	 * 20004.
	 */
	protected final void sendReply(byte[] Buffer)
	{
		int Len = Buffer != null ? Buffer.length : 0;
		if (FOutBuffer == null || FOutBuffer.length < 4 + Len)
		{
			byte[][] outBufferRef = new byte[][] {FOutBuffer};
			SBUtils.setLength(outBufferRef, 4 + Len);
			FOutBuffer = outBufferRef[0];
		}
		SBUtils.sbMove(Buffer /* PByteArray */, 0, FOutBuffer /* PByteArray */, 4, Buffer != null ? Buffer.length : 0);
		sendReply(Buffer != null ? Buffer.length : 0);
	}
	
	/**
	 * Decodes an incoming status as a uint32 code, a message string and a language string, then
	 * reports them to the status handler. A malformed packet is answered with status 7 instead.
	 */
	protected final void doStatus(byte[] P, int Size)
	{
		String ErrorMessage = "";
		String Lang = "";
		int StatusCode;
		StatusCode = 0;
		try
		{
			StatusCode = SBSSHUtils.readLength(P, 0, Size);
			ErrorMessage = SBSSHUtils.readString(P, 4, Size);
			// The language string starts after the 4-byte code and the message's 4-byte length
			// plus its characters. For example, message "ok" puts it at offset 8 + 2 = 10.
			Lang = SBSSHUtils.readString(P, 8 + (ErrorMessage == null ? 0 : ErrorMessage.length()), Size);
		}
		catch (Exception e)
		{
			// When defaultExceptionHandler returns false, the error is turned into a status 7
			// reply and the packet is dropped. Otherwise the exception propagates to the caller of
			// dataAvailable.
			if (!SBUtils.defaultExceptionHandler(e))
			{
				sendStatus(7, "", "");
				return;
			}
			else
				throw e;
		}
		
		if (FOnStatus.method.code != null)
			FOnStatus.invoke(this, StatusCode, ErrorMessage, Lang);
	}
	
	/**
	 * Records the peer's version and negotiates the working one. The reply version packet is sent
	 * only when the negotiated value is 1 or 2.
	 */
	protected final void doVersion(byte[] P, int Size)
	{
		int Vers = 0;
		try
		{
			Vers = SBSSHUtils.readLength(P, 0, Size);
		}
		catch (Exception e)
		{
			if (!SBUtils.defaultExceptionHandler(e))
			{
				sendStatus(7, "", "");
				return;
			}
			else
				throw e;
		}
		
		FRemoteVersion = Vers;
		// For example, local 2 and remote 3 give 2, while a remote 0 gives 0, which triggers
		// status 3 and an error event instead of a version reply.
		FActualVersion = SBUtils.min(FLocalVersion, FRemoteVersion);
		if (FActualVersion < 1 || FActualVersion > 2)
		{
			sendStatus(3, "Only 1 and 2 versions are supported", "");
			doError(SBSSHConstants.ERROR_SSH_PROTOCOL_VERSION_NOT_SUPPORTED, "Unsupported version");
		}
		else
		{
			// The open event fires before the version reply goes out, so the handler sees the
			// session as open before the peer can send requests.
			doOpen();
			sendVersion();
		}
	}
	
	/**
	 * Handles an add request. The packet is parsed by the negotiated version, the key is built
	 * from the algorithm name and blob, and mandatory attributes must pass checkAttrs. The add
	 * handler then decides the result code and comment returned in the final status.
	 */
	protected final void doAdd(byte[] P, int Size)
	{
		TSBInteger Res = new TSBInteger();
		TSBString Comment = new TSBString();
		String Alg = "";
		String Attr = "";
		String Value = "";
		byte[] Blob = new byte[0];
		boolean Overwrite, Mandatory;
		int I, Cnt, offset;
		TElSSHKey Key = null;
		TElSSHPublicKeyAttributes Attrs = null;
		try
		{
			Overwrite = false;
			if (FOnAdd.method.code == null)
				sendStatus(8, "Unsupported feature", "");
			else
			{
				try
				{
					Key = new TElSSHKey();
					Attrs = new TElSSHPublicKeyAttributes();
					try
					{
						offset = 0;
						// Only version 1 carries a leading comment string. Every string field is
						// taken as a 4-byte length followed by its bytes, so each read advances
						// the offset by length + 4.
						if (FActualVersion == 1)
						{
							Comment.value = SBSSHUtils.readString(P, offset, Size);
							offset = offset + (Comment.value == null ? 0 : Comment.value.length()) + 4;
						}
						
						Alg = SBSSHUtils.readString(P, offset, Size);
						offset = offset + (Alg == null ? 0 : Alg.length()) + 4;
						
						// The offset advances by the byte length of the blob, the form in which
						// the key loader consumes it.
						Blob = SBUtils.bytesOfString(SBSSHUtils.readString(P, offset, Size));
						offset = offset + (Blob != null ? Blob.length : 0) + 4;
						
						// Version 2 adds a one-byte overwrite flag, then a uint32 attribute count,
						// then count triples of name, value and one-byte mandatory flag.
						if (FActualVersion >= 2)
						{
							Overwrite = SBSSHUtils.readBoolean(P, offset, Size);
							++offset;
							
							Cnt = SBSSHUtils.readLength(P, offset, Size);
							offset = offset + 4;
							
							I = 0;
							int last = Cnt - 1;
							if (last >= I)
							{
								--I;
								do
								{
									++I;
									Attr = SBSSHUtils.readString(P, offset, Size);
									offset = offset + (Attr == null ? 0 : Attr.length()) + 4;
									
									Value = SBSSHUtils.readString(P, offset, Size);
									offset = offset + (Value == null ? 0 : Value.length()) + 4;
									
									Mandatory = SBSSHUtils.readBoolean(P, offset, Size);
									++offset;
									
									Attrs.add(Attr, Value, Mandatory);
								}
								while (!(last <= I));
							}
						}
						
						// A non-zero result from loadPublicKeyFromBlob means the blob could not be
						// parsed. The request is then answered with status 5 and the handler is
						// not called.
						Res.value = Key.loadPublicKeyFromBlob(Alg, Blob, 0, Blob != null ? Blob.length : 0);
						if (!TSBInteger.not_equal(Res , 0))
						{
							if (!checkAttrs(Attrs))
							{
								sendStatus(9, "", "");
								
								return;
							}
													
							// The comment read from a version 1 packet is discarded here. The
							// handler starts with an empty comment and whatever it sets is
							// returned in the status reply.
							Comment.value = "";
							FOnAdd.invoke(this, Key, Attrs, Overwrite, Res, Comment);
							
							sendStatus(TSBInteger.assign(Res), TSBString.assign(Comment), "");
						}
						else
						{
							sendStatus(5, "", "");
							
							return;
						}					
					
					}
					finally
					{
						// Key and Attrs exist only for this request: they are passed to freeAndNil
						// right after the status reply, on every path including early returns and
						// exceptions.
						Object keyRef [] = new Object[] {Key};
						SBUtils.freeAndNil(keyRef);
						Key = (TElSSHKey)keyRef[0];
						
						Object attrsRef [] = new Object[] {Attrs};
						SBUtils.freeAndNil(attrsRef);
						Attrs = (TElSSHPublicKeyAttributes)attrsRef[0];				
					}
				
				}
				catch (Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						sendStatus(7, "", "");
						return;
					}
					else
						throw e;
				}
			}
		}		
		finally
		{
			String[] algRef = new String[] {Alg};
			SBUtils.releaseString(algRef);
			Alg = algRef[0];
			String[] attrRef = new String[] {Attr};
			SBUtils.releaseString(attrRef);
			Attr = attrRef[0];
			String[] valueRef = new String[] {Value};
			SBUtils.releaseString(valueRef);
			Value = valueRef[0];
			byte[][] blobRef = new byte[][] {Blob};
			SBUtils.releaseArray(blobRef);
			Blob = blobRef[0];
		}	
	}
	
	/**
	 * Handles a remove request made of an algorithm string and a key blob. A blob that does not
	 * parse raises an error event and status 5. Otherwise the remove handler's result code and
	 * comment are returned in one status reply after the key is released.
	 */
	protected final void doRemove(byte[] P, int Size)
	{
		TSBInteger Res = new TSBInteger();
		TSBString Comment = new TSBString();
		String Alg = "";
		byte[] Blob = new byte[0];
		TElSSHKey Key = null;
		Res.value = 0;
		if (FOnRemove.method.code != null)
		{
			try
			{
				try
				{
					Alg = SBSSHUtils.readString(P, 0, Size);
					// The blob string starts after the algorithm's 4-byte length and its
					// characters.
					Blob = SBUtils.bytesOfString(SBSSHUtils.readString(P, 4 + (Alg == null ? 0 : Alg.length()), Size));
				}
				catch (Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						sendStatus(7, "", "");
						return;
					}
					else
						throw e;
				}
				
				Key = new TElSSHKey();
				try
				{
					Res.value = Key.loadPublicKeyFromBlob(Alg, Blob, 0, Blob != null ? Blob.length : 0);
					if (!TSBInteger.not_equal(Res , 0))
					{
						Comment.value = "";
						FOnRemove.invoke(this, Key, Res, Comment);
					}
					else
					{
						doError(TSBInteger.assign(Res), "Key parse error");
						sendStatus(5, "Key parse error", "");
						
						return;
					}				
				
				}
				finally
				{		
					Object keyRef [] = new Object[] {Key};
					SBUtils.freeAndNil(keyRef);
					Key = (TElSSHKey)keyRef[0];				
				}
			
				sendStatus(TSBInteger.assign(Res), TSBString.assign(Comment), "");
			}		
			finally
			{			
				byte[][] blobRef = new byte[][] {Blob};
				SBUtils.releaseArray(blobRef);
				Blob = blobRef[0];
			}	
		}
		else
			sendStatus(8, "Unsupported feature", "");
	}
	
	/**
	 * Handles a list request. The list handler fills KeyList and AttrList, and for each key one
	 * "publickey" reply is sent, followed by a single closing status. When the handler reports a
	 * non-zero result, no key replies are sent, only the status.
	 */
	protected final void doList(byte[] P, int Size)
	{
		TSBInteger Res = new TSBInteger();
		TSBString Comment = new TSBString();
		TSBString AlgName = new TSBString();
		TSBInteger BlobSize = new TSBInteger();
		byte[] attrs = new byte[0];
		byte[] Blob = new byte[0];
		byte[] Material = new byte[0];
		byte[] KeyComment = new byte[0];
		TElSSHKey Key = null;
		TElSSHPublicKeyAttributes Attr = null;
		ArrayList KeyList = null;
		ArrayList AttrList = null;
		int idx, I;
		boolean FreeObjects;				
			
		if (FOnList.method.code != null)
		{
			try
			{
				KeyList = new ArrayList();
				AttrList = new ArrayList();
				try
				{
					FreeObjects = false;
					Res.value = 0;
					Comment.value = "";
					
					// KeyList and AttrList are paired by index. AttrList may be shorter than
					// KeyList, and any missing entry is treated as a key without attributes.
					FOnList.invoke(this, KeyList, AttrList, Res, Comment);
					if (TSBInteger.equal(Res, 0))
					{
						idx = 0;
						int last = KeyList.getCount() - 1;
						if (last >= idx)
						{
							--idx;
							do
							{
								++idx;
								// A wrong object type raises EElSSHPublicKeyError. doList does not
								// catch it, so it reaches the caller of dataAvailable and no
								// closing status is sent.
								if (!(KeyList.getItem(idx) instanceof TElSSHKey))
									throw new EElSSHPublicKeyError("Invalid object type");
								Key = (TElSSHKey)KeyList.getItem(idx);
								if (AttrList.getCount() <= idx)
									Attr = null;
								else
								{
									if (!(AttrList.getItem(idx) instanceof TElSSHPublicKeyAttributes))
										throw new EElSSHPublicKeyError("Invalid object type");
									Attr = (TElSSHPublicKeyAttributes)AttrList.getItem(idx);
								}
								
								// Two-phase save: the call with an empty blob only fills BlobSize,
								// the buffer is sized to it, and the second call writes the key.
								// The blob is trimmed to the size reported afterwards.
								BlobSize.value = 0;
								// first call only reports the blob size needed
								Key.savePublicKeyToBlob(AlgName, Blob, 0, BlobSize);
								byte[][] blobRef = new byte[][] {Blob};
								SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
								Blob = blobRef[0];
								Res.value = Key.savePublicKeyToBlob(AlgName, Blob, 0, BlobSize);
								blobRef = new byte[][] {Blob};
								SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
								Blob = blobRef[0];
								
								// A key whose blob cannot be produced is skipped without a reply
								// of its own.
								if (!TSBInteger.not_equal(Res, 0))
								{
									byte[][] attrsRef = new byte[][] {attrs};
									SBUtils.setLength(attrsRef, 0);
									attrs = attrsRef[0];
									KeyComment = SBUtils.emptyArray();
									// In version 1, the only attribute used is one named "comment"
									// (exact, case-sensitive compareStr match). Its value becomes
									// a length-prefixed comment field, which is empty when the
									// attribute is absent.
									if (FActualVersion < 2)
									{
										if (Attr != null)
										{
											I = 0;
											int d1last = Attr.getCount() - 1;
											if (d1last >= I)
											{
												--I;
												do
												{
													++I;
													if (SBUtils.compareStr(Attr.getAttrName(I), "comment") == 0)
													{
														KeyComment = SBUtils.bytesOfString(Attr.getAttrValue(I));
														break;
													}
												}
												while (!(d1last <= I));
											}
										}
										KeyComment = SBSSHUtils.writeString(KeyComment, false);
									}
									else
									{
										// In version 2 the comment field is dropped and the
										// attributes follow instead, as a uint32 count then name
										// and value strings. Mandatory flags are not sent.
										if (Attr == null)
											attrs = SBUtils.getBytes32(0);
										else
										{
											attrs = SBUtils.getBytes32(Attr.getCount());
											I = 0;
											int d1last = Attr.getCount() - 1;
											if (d1last >= I)
											{
												--I;
												do
												{
													++I;
													attrs = SBUtils.sbConcatMultipleArrays(new byte[][] {attrs, SBSSHUtils.writeString(SBUtils.bytesOfString(Attr.getAttrName(I)), false), SBSSHUtils.writeString(SBUtils.bytesOfString(Attr.getAttrValue(I)), false)});
												}
												while (!(d1last <= I));
											}
										}
									}
														
									// Reply layout: "publickey", the version 1 comment field (zero
									// bytes in version 2), the algorithm name, the blob, and in
									// version 2 the attribute block.
									Material = SBUtils.sbConcatMultipleArrays(new byte[][] {SBSSHUtils.writeString(SBUtils.bytesOfString("publickey"), false), KeyComment, SBSSHUtils.writeString(SBUtils.bytesOfString(AlgName.value), false), SBSSHUtils.writeString(Blob, false)});
									if (FActualVersion >= 2)
										Material = SBUtils.sbConcatArrays(Material, attrs);
										
									sendReply(Material);
								}					
							}
							while (!(last <= idx));
						}
					}
									
					// The handler-supplied keys and attribute objects are only freed when
					// FreeObjects is set. The two lists themselves are released in the finally
					// block below.
					if (FreeObjects)
					{
						idx = 0;
						int d2last = KeyList.getCount() - 1;
						if (d2last >= idx)
						{
							--idx;
							do
							{
								++idx;
								((TElSSHKey)KeyList.getItem(idx)).Free();				
							}
							while (!(d2last <= idx));
						}
							
						idx = 0;
						int d3last = AttrList.getCount() - 1;
						if (d3last >= idx)
						{
							--idx;
							do
							{
								++idx;
								((TElSSHPublicKeyAttributes)AttrList.getItem(idx)).Free();				
							}
							while (!(d3last <= idx));
						}
					}
						
					sendStatus(TSBInteger.assign(Res), TSBString.assign(Comment), "");
				}		
				finally
				{			
					Object keyListRef [] = new Object[] {KeyList};
					SBUtils.freeAndNil(keyListRef);
					KeyList = (ArrayList)keyListRef[0];
				
					Object attrListRef [] = new Object[] {AttrList};
					SBUtils.freeAndNil(attrListRef);
					AttrList = (ArrayList)attrListRef[0];				
				}			
			}		
			finally
			{		
				byte[][] attrsRef = new byte[][] {attrs};
				SBUtils.releaseArray(attrsRef);
				attrs = attrsRef[0];
				byte[][] blobRef = new byte[][] {Blob};
				SBUtils.releaseArray(blobRef);
				Blob = blobRef[0];
				byte[][] materialRef = new byte[][] {Material};
				SBUtils.releaseArray(materialRef);
				Material = materialRef[0];
				byte[][] keyCommentRef = new byte[][] {KeyComment};
				SBUtils.releaseArray(keyCommentRef);
				KeyComment = keyCommentRef[0];
			}	
		}
		else
			sendStatus(8, "Unsupported feature", "");
	}
	
	/**
	 * Handles a listattributes request. The handler fills Names and a parallel bit set Comps, and
	 * each name is sent as an "attribute" reply carrying the name and one boolean, followed by the
	 * closing status.
	 */
	protected final void doListAttributes(byte[] P, int Size)
	{
		TSBInteger ErrorCode = new TSBInteger();
		TSBString Comment = new TSBString();
		int idx;
		TElStringList Names = null;
		TElBits Comps = null;
		boolean B;
		if (FOnListAttributes.method.code != null)
		{
			ErrorCode.value = 0;
			Comment.value = "";
			Names = new TElStringList();
			Comps = new TElBits();
			try
			{
				FOnListAttributes.invoke(this, Names, Comps, ErrorCode, Comment);
				if (TSBInteger.equal(ErrorCode, 0))
				{
					idx = 0;
					int last = Names.getCount() - 1;
					if (last >= idx)
					{
						--idx;
						do
						{
							++idx;
							// A name with no matching bit in Comps is reported with false.
							if (Comps.getSize() <= idx)
								B = false;
							else
								B = Comps.getBits(idx);
								
							sendReply(SBUtils.sbConcatMultipleArrays(new byte[][] {SBSSHUtils.writeString(SBUtils.bytesOfString("attribute"), false), SBSSHUtils.writeString(SBUtils.bytesOfString(Names.getString(idx)), false), SBSSHUtils.writeBoolean(B)}));
						}
						while (!(last <= idx));
					}
				}
								
				sendStatus(TSBInteger.assign(ErrorCode), TSBString.assign(Comment), "");				
			}
			finally
			{			
				Object namesRef [] = new Object[] {Names};
				SBUtils.freeAndNil(namesRef);
				Names = (TElStringList)namesRef[0];
			
				Object compsRef [] = new Object[] {Comps};
				SBUtils.freeAndNil(compsRef);
				Comps = (TElBits)compsRef[0];				
			}		
		}
		else
			sendStatus(8, "Unsupported feature", "");
	}
	
	/**
	 * Expects the packet payload at FInBuffer[0..Size), without its length header. It reads the
	 * type string, copies the remaining Size - ofs bytes into LTemp, and hands that copy to the
	 * matching handler.
	 */
	protected void dispatchDataPacket(int Size)
	{
		String PacketType = "";
		byte[] LTemp = new byte[0];
		int ofs;	
			
		try
		{
			PacketType = SBSSHUtils.readString(FInBuffer, 0, Size);
			// For example, a "list" packet of Size 8 gives ofs = 4 + 4 = 8, so the handler
			// receives an empty body.
			ofs = 4 + (PacketType == null ? 0 : PacketType.length());
			byte[][] tempRef = new byte[][] {LTemp};
			SBUtils.setLength(tempRef, Size - ofs);
			LTemp = tempRef[0];
			SBUtils.sbMove(FInBuffer, ofs, LTemp, 0, Size - ofs);
			// Type names are compared exactly and case-sensitively. Any unknown type is answered
			// with status 8 and no description.
			if ("version".equals(PacketType))
				doVersion(LTemp, Size - ofs);
			else
				if ("status".equals(PacketType))
					doStatus(LTemp, Size - ofs);
				else
					if ("add".equals(PacketType))
						doAdd(LTemp, Size - ofs);
					else
						if ("remove".equals(PacketType))
							doRemove(LTemp, Size - ofs);
						else
							if ("list".equals(PacketType))
								doList(LTemp, Size - ofs);
							else
								if ("listattributes".equals(PacketType))
									doListAttributes(LTemp, Size - ofs);
								else
									sendStatus(8, "", "");		
		}		
		finally
		{			
			byte[][] tempRef = new byte[][] {LTemp};
			SBUtils.releaseArray(tempRef);
			LTemp = tempRef[0];
		}	
	}
	
	protected void doClose()
	{
		if (FOnClose.method.code != null)
			FOnClose.invoke(this);
	}
	
	protected void doOpen()
	{
		if (FOnOpen.method.code != null)
			FOnOpen.invoke(this);
	}
	
	/**
	 * Reports protocol or key errors to the error handler. Peer-facing replies are sent separately
	 * through sendStatus.
	 */
	protected void doError (int ErrorCode, String Comment)
	{
		if (FOnError.method.code != null)
			FOnError.invoke(this, ErrorCode, Comment);
	}
	
	/**
	 * Status layout: "status", a uint32 code, a description string and a tag string. Empty strings
	 * are still written as zero-length fields.
	 */
	protected final void sendStatus (int Status, String Descr, String Tag)
	{
		sendReply(SBUtils.sbConcatMultipleArrays(new byte[][] {SBSSHUtils.writeString(SBUtils.bytesOfString("status"), false), SBUtils.getBytes32(Status), SBSSHUtils.writeString(SBUtils.bytesOfString(Descr), false), SBSSHUtils.writeString(SBUtils.bytesOfString(Tag), false)}));
	}
	
	/**
	 * Always announces FLocalVersion, not the negotiated version.
	 */
	protected final void sendVersion()
	{
		sendReply(SBUtils.sbConcatArrays(SBSSHUtils.writeString(SBUtils.bytesOfString("version"), false), SBUtils.getBytes32(FLocalVersion)));
	}
	
	TNotifyEvent FOnOpen;
	
	TNotifyEvent FOnClose;
	
	TSBSSHPublicKeyErrorEvent FOnError;
	
	TSBSSHPublicKeyReceiveEvent FOnReceive;
	
	TSBSSHPublicKeySendEvent FOnSend;
	
	TSBSSHPublicKeyStatusEvent FOnStatus;
	
	TSBSSHPublicKeyAddEvent FOnAdd;
	
	TSBSSHPublicKeyRemoveEvent FOnRemove;
	
	TSBSSHPublicKeyListEvent FOnList;
	
	TSBSSHPublicKeyListAttributesEvent FOnListAttributes;
	
	TSBSSHPublicKeyAttrubuteSupportedEvent FOnAttributeSupported;
	
	/**
	 * Highest version this side offers. The negotiated version can never exceed it.
	 */
	int FLocalVersion;
	protected final static int FLocalVersion_default = 2;
	
	/**
	 * Set to -1 by open until a version packet arrives.
	 */
	int FRemoteVersion;
	
	/**
	 * Negotiated version, 1 or 2 once accepted. It selects the add and list layouts.
	 */
	int FActualVersion;
	
	/**
	 * Holds at most one framed packet: the 4-byte header plus up to 16384 payload bytes.
	 */
	protected byte[] FInBuffer;
	
	protected byte[] FOutBuffer;
	
	/**
	 * Number of valid bytes at the start of FInBuffer. It persists across dataAvailable calls
	 * while a packet is incomplete.
	 */
	protected int FInBufferIndex;
	
	protected boolean FActive;
	
	/**
	 * FInBuffer gets 16388 bytes so the largest allowed packet fits with its header. FOutBuffer
	 * starts at 16384 bytes and is enlarged by sendReply when a reply needs more.
	 */
	public TElSSHPublicKeyServer()
	{
		super();
		FOnOpen = new TNotifyEvent();
		FOnClose = new TNotifyEvent();
		FOnError = new TSBSSHPublicKeyErrorEvent();
		FOnReceive = new TSBSSHPublicKeyReceiveEvent();
		FOnSend = new TSBSSHPublicKeySendEvent();
		FOnStatus = new TSBSSHPublicKeyStatusEvent();
		FOnAdd = new TSBSSHPublicKeyAddEvent();
		FOnRemove = new TSBSSHPublicKeyRemoveEvent();
		FOnList = new TSBSSHPublicKeyListEvent();
		FOnListAttributes = new TSBSSHPublicKeyListAttributesEvent();
		FOnAttributeSupported = new TSBSSHPublicKeyAttrubuteSupportedEvent();
		byte[][] inBufferRef = new byte[][] {FInBuffer};
		SBUtils.setLength(inBufferRef, 16384 + 4);
		FInBuffer = inBufferRef[0];
		byte[][] outBufferRef = new byte[][] {FOutBuffer};
		SBUtils.setLength(outBufferRef, 16384);
		FOutBuffer = outBufferRef[0];
		FInBufferIndex = 0;
		FLocalVersion = FLocalVersion_default;
	}
		
	/**
	 * Releases both buffers before the base class teardown. The server should not receive or send
	 * afterwards.
	 */
	public void Destroy()
	{
		byte[][] inBufferRef = new byte[][] {FInBuffer};
		SBUtils.releaseArray(inBufferRef);
		FInBuffer = inBufferRef[0];
		byte[][] outBufferRef = new byte[][] {FOutBuffer};
		SBUtils.releaseArray(outBufferRef);
		FOutBuffer = outBufferRef[0];
		super.Destroy();
	}
	
	/**
	 * Fires the close event before clearing FActive, so the handler still sees the server as
	 * active.
	 */
	public final void close()
	{
		doClose();
		FActive = false;
	}
	
	/**
	 * Incremental reader that requests only as many bytes as the current packet still needs, so
	 * FInBuffer never holds more than one packet. The header and the body come from separate
	 * calls, so each packet needs at least two calls, and a short read just keeps its bytes and
	 * waits for the next call.
	 */
	public final void dataAvailable()
	{
		byte[] TmpBuf = new byte[0];
		int Needed, PktSize, Written;
		Needed = 0;
		PktSize = 0;
		Written = 0;		
			
		// With the header complete, the length is validated and only the rest of the body is
		// requested. For example, index 4 and PktSize 100 give Needed = 100 - 4 + 4 = 100.
		if (FInBufferIndex >= 4)
		{
			// big-endian packet length prefix
			PktSize = ((FInBuffer[0] & 0xFF) << 24) | ((FInBuffer[1] & 0xFF) << 16) | ((FInBuffer[2] & 0xFF) << 8) | (FInBuffer[3] & 0xFF);
			if ((PktSize < 1) || (PktSize > 16384))
			{
				sendStatus(7, "", "");
				return;
			}
			else
				Needed = PktSize - FInBufferIndex + 4;
		}
		else	
			Needed = 4 - FInBufferIndex;
	
		// Received bytes are appended at FInBufferIndex. Written may be smaller than Needed when
		// the transport has less data ready.
		byte[][] tmpBufRef = new byte[][] {TmpBuf};
		SBUtils.setLength(tmpBufRef, Needed);
		TmpBuf = tmpBufRef[0];
		tmpBufRef = new byte[][] {TmpBuf};
		int[] writtenRef = new int[] {Written};
		doReceive(tmpBufRef, Needed, writtenRef);
		TmpBuf = tmpBufRef[0];
		Written = writtenRef[0];
		SBUtils.sbMove(TmpBuf, 0, FInBuffer, FInBufferIndex, Written);
		tmpBufRef = new byte[][] {TmpBuf};
		SBUtils.releaseArray(tmpBufRef);
		TmpBuf = tmpBufRef[0];
		FInBufferIndex += Written;
		if (Needed > Written)
			return;
		else
		{	
			
			// Dispatches only once the whole packet (PktSize + 4 bytes) is buffered. After reading
			// just a header, this loop returns until the body arrives.
			while (FInBufferIndex >= 4)
			{
				PktSize = ((FInBuffer[0] & 0xFF) << 24) | ((FInBuffer[1] & 0xFF) << 16) | ((FInBuffer[2] & 0xFF) << 8) | (FInBuffer[3] & 0xFF);
				if ((PktSize < 1) || (PktSize > 16384))
				{
					sendStatus(7, "", "");
					return;
				}
				if (PktSize + 4 > FInBufferIndex)
					return;
				// Shifts out the 4-byte header so dispatchDataPacket finds the type string at
				// offset 0, as it expects.
				SBUtils.sbMove(FInBuffer, 4, FInBuffer, 0, FInBufferIndex - 4);
				FInBufferIndex -= 4;
				dispatchDataPacket(PktSize);
				// Moves any bytes after the dispatched packet to the front, keeping FInBufferIndex
				// equal to the count of unprocessed bytes.
				SBUtils.sbMove(FInBuffer, PktSize, FInBuffer, 0, FInBufferIndex - PktSize);
				FInBufferIndex -= PktSize;
			}
		}
		
	}
	
	/**
	 * Marks the server active and clears the remote version until the peer's version packet is
	 * processed.
	 */
	public final void open()
	{
		FActive = true;
		FRemoteVersion = -1;
	}
	
	public boolean getActive()
	{
		boolean result = false;
		result = FActive;
		return result;
	}
	
	public int getRemoteVersion()
	{
		int result = 0;
		result = FRemoteVersion;
		return result;
	}
	
	/**
	 * Returns the negotiated version, which stays 0 until a version packet is accepted.
	 */
	public int getVersion()
	{
		int result = 0;
		result = FActualVersion;
		return result;
	}
	
	/**
	 * Each handler getter returns a new event object filled by fpcDeepCopy from the stored one.
	 * Each setter copies into the stored object, so the event fields themselves are never
	 * replaced.
	 */
	public TSBSSHPublicKeyReceiveEvent getOnReceive()
	{
		TSBSSHPublicKeyReceiveEvent result = new TSBSSHPublicKeyReceiveEvent();
		FOnReceive.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnReceive(TSBSSHPublicKeyReceiveEvent newValue)
	{
		newValue.fpcDeepCopy(FOnReceive);
	}
	
	public TSBSSHPublicKeySendEvent getOnSend()
	{
		TSBSSHPublicKeySendEvent result = new TSBSSHPublicKeySendEvent();
		FOnSend.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnSend(TSBSSHPublicKeySendEvent newValue)
	{
		newValue.fpcDeepCopy(FOnSend);
	}
	
	public TNotifyEvent getOnClose()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnClose.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnClose(TNotifyEvent newValue)
	{
		newValue.fpcDeepCopy(FOnClose);
	}
	
	public TSBSSHPublicKeyErrorEvent getOnError()
	{
		TSBSSHPublicKeyErrorEvent result = new TSBSSHPublicKeyErrorEvent();
		FOnError.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnError(TSBSSHPublicKeyErrorEvent newValue)
	{
		newValue.fpcDeepCopy(FOnError);
	}
	
	public TNotifyEvent getOnOpen()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnOpen.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnOpen(TNotifyEvent newValue)
	{
		newValue.fpcDeepCopy(FOnOpen);
	}
	
	public TSBSSHPublicKeyStatusEvent getOnStatus()
	{
		TSBSSHPublicKeyStatusEvent result = new TSBSSHPublicKeyStatusEvent();
		FOnStatus.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnStatus(TSBSSHPublicKeyStatusEvent newValue)
	{
		newValue.fpcDeepCopy(FOnStatus);
	}
	
	public TSBSSHPublicKeyAddEvent getOnAdd()
	{
		TSBSSHPublicKeyAddEvent result = new TSBSSHPublicKeyAddEvent();
		FOnAdd.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnAdd(TSBSSHPublicKeyAddEvent newValue)
	{
		newValue.fpcDeepCopy(FOnAdd);
	}
	
	public TSBSSHPublicKeyRemoveEvent getOnRemove()
	{
		TSBSSHPublicKeyRemoveEvent result = new TSBSSHPublicKeyRemoveEvent();
		FOnRemove.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRemove(TSBSSHPublicKeyRemoveEvent newValue)
	{
		newValue.fpcDeepCopy(FOnRemove);
	}
	
	public TSBSSHPublicKeyListEvent getOnList()
	{
		TSBSSHPublicKeyListEvent result = new TSBSSHPublicKeyListEvent();
		FOnList.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnList(TSBSSHPublicKeyListEvent newValue)
	{
		newValue.fpcDeepCopy(FOnList);
	}
	
	public TSBSSHPublicKeyListAttributesEvent getOnListAttributes()
	{
		TSBSSHPublicKeyListAttributesEvent result = new TSBSSHPublicKeyListAttributesEvent();
		FOnListAttributes.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnListAttributes(TSBSSHPublicKeyListAttributesEvent newValue)
	{
		newValue.fpcDeepCopy(FOnListAttributes);
	}
	
	public TSBSSHPublicKeyAttrubuteSupportedEvent getOnAttributeSupported()
	{
		TSBSSHPublicKeyAttrubuteSupportedEvent result = new TSBSSHPublicKeyAttrubuteSupportedEvent();
		FOnAttributeSupported.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnAttributeSupported(TSBSSHPublicKeyAttrubuteSupportedEvent newValue)
	{
		newValue.fpcDeepCopy(FOnAttributeSupported);
	}
		
	
}
