package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPStreamProcessor extends TObject {
	TSBPGPPacketEvent FOnPacket = new TSBPGPPacketEvent();
	TElPGPEntity FCurrentEntity;
	/**
	 * In synchronous mode, holds the current packet's header byte until onEntityRead hands it out.
	 */
	byte[] FBuffer;
	TSBPGPReadEvent FOnRead = new TSBPGPReadEvent();
	TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
	TNotifyEvent FOnFinish = new TNotifyEvent();
	TSBPGPPacketProcessedEvent FOnPacketProcessed = new TSBPGPPacketProcessedEvent();
	TObject FReadUserData;
	TObject FWriteUserData;
	boolean FLast, FAsyncMode = false;
	TSBPGPLoadState FLoadState;
	/**
	 * The async-mode counterpart of FBuffer.
	 */
	byte[] FHeaderBytes;
	/**
	 * True only while FCurrentEntity is a stub created by dataAvailable.
	 */
	boolean FDestroyCurrentEntity = false;
	
	/**
	 * UserData must be a TElStream. Last is only ever set here, never cleared; doRead clears it
	 * before each call.
	 */
	final void onStreamRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
		Written[0] = ((TElStream) UserData).read(Buffer[0], 0, MaxSize);
		if (((TElStream) UserData).getLength() == ((TElStream) UserData).getPosition()) {
			TSBBoolean.assign(true).fpcDeepCopy(Last);
		}
	}
	
	final protected void doRead(byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
		byte[] tmpBuf = new byte[0];
		int Ptr = 0;
		int Read = 0;
		try {
			if (!FAsyncMode) {
				Written[0] = 0;
				if (((TSBPGPReadEvent) FOnRead).method.code != null) {
					Ptr = 0;
					{
						byte[][] tmpBufBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpBufBox, 0);
						byte[][] tmpBufRef = tmpBufBox;
						tmpBufRef[0] = tmpBuf;
						SBUtils.setLength(tmpBufRef, MaxSize);
						tmpBuf = tmpBufRef[0];
					}
					{
						// The handler may return fewer bytes than asked. The loop keeps calling
						// until MaxSize bytes are gathered or Last is raised, so callers see a
						// short count only at end of input. The handler must either deliver bytes
						// or set Last, because nothing else ends the loop.
						do {
							Read = 0;
							// Last is cleared before each call so only the final call's report
							// counts.
							TSBBoolean.assign(false).fpcDeepCopy(Last);
							{
								TSBPGPReadEvent event = (TSBPGPReadEvent) FOnRead;
								TObject userData = FReadUserData;
								byte[][] tmpBufReadBox = new byte[1][];
								system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
								byte[][] tmpBufReadRef = tmpBufReadBox;
								tmpBufReadRef[0] = tmpBuf;
								int[] writtenRef = new int[1];
								writtenRef[0] = Read;
								event.invoke(this, userData, tmpBufReadRef, MaxSize,
												writtenRef, Last);
								tmpBuf = tmpBufReadRef[0];
								Read = writtenRef[0];
							}
							SBUtils.sbMove(tmpBuf, 0, Buffer[0], Ptr, Read);
							MaxSize -= Read;
							Ptr += Read;
							Written[0] += Read;
						} while (!TSBBoolean.or(Last, MaxSize <= 0));
					}
				}
				else {
					// With no read handler the input counts as exhausted: zero bytes and Last set.
					TSBBoolean.assign(true).fpcDeepCopy(Last);
				}
			}
			else {
				// In async mode one call is made straight into the caller's buffer, and a short
				// count is passed back as is.
				if (((TSBPGPReadEvent) FOnRead).method.code == null) {
					TSBBoolean.assign(true).fpcDeepCopy(Last);
				}
				else {
					TSBPGPReadEvent event = (TSBPGPReadEvent) FOnRead;
					TObject userData = FReadUserData;
					byte[][] bufferRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufferRef, 0);
					bufferRef[0] = Buffer[0];
					int[] writtenRef = new int[1];
					writtenRef[0] = Written[0];
					event.invoke(this, userData, bufferRef, MaxSize, writtenRef,
									Last);
					Buffer[0] = bufferRef[0];
					Written[0] = writtenRef[0];
				}
			}
			// FLast mirrors the most recent Last. This is how process learns that an entity's own
			// reads reached the end of input.
			FLast = TSBBoolean.assign(Last);
		}
		finally {
			{
				byte[][] tmpBufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpBufBox, 0);
				byte[][] tmpBufRef = tmpBufBox;
				tmpBufRef[0] = tmpBuf;
				SBUtils.releaseArray(tmpBufRef);
				tmpBuf = tmpBufRef[0];
			}
		}
	}
	
	/**
	 * Returns null when no OnPacket handler is set or it supplies no entity. The tag is truncated
	 * to a byte, and the handler can set Stop to end processing.
	 */
	protected TElPGPEntity createEntity(int PacketType, TSBBoolean Stop) {
		TElPGPEntity result = null;
		result = null;
		if (((TSBPGPPacketEvent) FOnPacket).method.code != null) {
			TSBPGPPacketEvent event = (TSBPGPPacketEvent) FOnPacket;
			TElPGPEntity[] entityRef = new TElPGPEntity[1];
			entityRef[0] = result;
			event.invoke(this, (byte) (PacketType & 0xff), entityRef, Stop);
			result = entityRef[0];
		}
		return result;
	}
	
	/**
	 * Discards the body of a packet whose header byte was already read, reading the length fields
	 * through doRead. A length field or body cut short throws EElPGPInvalidPacketException. Last
	 * reports whether the input ended.
	 */
	protected void skipPacket(byte headerByte, TSBBoolean Last) {
		TSBBoolean IntLast = new TSBBoolean();
		short FirstByte;
		short LengthType;
		byte[] Buf = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] tmpBuf = new byte[0];
		int ChunkSize;
		int Written;
		boolean LastChunk = false;
		FirstByte = (short) (headerByte & 0xff);
		Written = 0;
		TSBBoolean.assign(false).fpcDeepCopy(IntLast);
		try {
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				byte[][] bufRef = bufBox;
				bufRef[0] = Buf;
				SBUtils.setLength(bufRef, 7);
				Buf = bufRef[0];
			}
			TSBBoolean.assign(false).fpcDeepCopy(IntLast);
			if ((FirstByte & 0xc0 & 0xff) != 192) {
				// old packet format: the low two bits give the size of the length field
				ChunkSize = 0;
				// The low two bits select the length field: 0, 1 and 2 mean one, two and four
				// big-endian bytes, and 3 means no length is given. Example: header 0x99 has
				// length type 1.
				LengthType = (short) ((short) FirstByte & 3);
				if (LengthType >= 0) {
					if (LengthType == 0) {
						{
							byte[][] tmpBufBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufBox, 0);
							byte[][] tmpBufRef = tmpBufBox;
							tmpBufRef[0] = tmpBuf;
							SBUtils.setLength(tmpBufRef, 1);
							tmpBuf = tmpBufRef[0];
						}
						{
							byte[][] tmpBufReadBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
							byte[][] tmpBufReadRef = tmpBufReadBox;
							tmpBufReadRef[0] = tmpBuf;
							int[] writtenRef = new int[1];
							writtenRef[0] = Written;
							doRead(tmpBufReadRef, 1, writtenRef, IntLast);
							tmpBuf = tmpBufReadRef[0];
							Written = writtenRef[0];
						}
						Buf[0] = (byte) (tmpBuf[0] & 0xff);
						if (TSBBoolean.or(IntLast, Written < 1)) {
							throw new EElPGPInvalidPacketException(
									"Invalid PGP packet");
						}
						ChunkSize = Buf[0] & 0xff;
					}
					else if (LengthType == 1) {
						{
							byte[][] tmpBufBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufBox, 0);
							byte[][] tmpBufRef = tmpBufBox;
							tmpBufRef[0] = tmpBuf;
							SBUtils.setLength(tmpBufRef, 2);
							tmpBuf = tmpBufRef[0];
						}
						{
							byte[][] tmpBufReadBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
							byte[][] tmpBufReadRef = tmpBufReadBox;
							tmpBufReadRef[0] = tmpBuf;
							int[] writtenRef = new int[1];
							writtenRef[0] = Written;
							doRead(tmpBufReadRef, 2,
									writtenRef, IntLast);
							tmpBuf = tmpBufReadRef[0];
							Written = writtenRef[0];
						}
						Buf[0] = (byte) (tmpBuf[0] & 0xff);
						Buf[1] = (byte) (tmpBuf[1] & 0xff);
						if (TSBBoolean.or(IntLast,
								Written < 2)) {
							throw new EElPGPInvalidPacketException(
									"Invalid PGP packet");
						}
						// Example: length bytes 0x01 0x2C give 300.
						ChunkSize = (Buf[1] & 0xff)
								| (Buf[0] & 0xff) << 8;
					}
					else if (LengthType == 2) {
						{
							byte[][] tmpBufBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufBox, 0);
							byte[][] tmpBufRef = tmpBufBox;
							tmpBufRef[0] = tmpBuf;
							SBUtils.setLength(tmpBufRef, 4);
							tmpBuf = tmpBufRef[0];
						}
						{
							byte[][] tmpBufReadBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
							byte[][] tmpBufReadRef = tmpBufReadBox;
							tmpBufReadRef[0] = tmpBuf;
							int[] writtenRef = new int[1];
							writtenRef[0] = Written;
							doRead(tmpBufReadRef, 4,
									writtenRef, IntLast);
							tmpBuf = tmpBufReadRef[0];
							Written = writtenRef[0];
						}
						Buf[0] = (byte) (tmpBuf[0] & 0xff);
						Buf[1] = (byte) (tmpBuf[1] & 0xff);
						Buf[2] = (byte) (tmpBuf[2] & 0xff);
						Buf[3] = (byte) (tmpBuf[3] & 0xff);
						if (TSBBoolean.or(
								IntLast,
								Written < 4)) {
							throw new EElPGPInvalidPacketException(
									"Invalid PGP packet");
						}
						ChunkSize = (Buf[3] & 0xff)
								| (Buf[2] & 0xff) << 8
								| (Buf[1] & 0xff) << 16
								| (Buf[0] & 0xff) << 24;
					}
					else {
						// packets of indeterminate length are not skipped
						return;
					}
				}
				// The body is discarded in reads of at most 65536 bytes. Input ending early leaves
				// ChunkSize positive and throws below.
				while (ChunkSize > 0 && TSBBoolean.not(IntLast)) {
					{
						byte[][] tmpBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpBox, 0);
						byte[][] tmpRef = tmpBox;
						tmpRef[0] = Tmp;
						SBUtils.setLength(tmpRef, (int) SBUtils.min(
								ChunkSize, 65536L));
						Tmp = tmpRef[0];
					}
					{
						byte[][] tmpReadBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpReadBox, 0);
						byte[][] tmpReadRef = tmpReadBox;
						tmpReadRef[0] = Tmp;
						int[] writtenRef = new int[1];
						writtenRef[0] = Written;
						doRead(tmpReadRef, (Tmp != null ? Tmp.length : 0), writtenRef, IntLast);
						Tmp = tmpReadRef[0];
						Written = writtenRef[0];
					}
					ChunkSize -= Written;
				}
				if (ChunkSize > 0) {
					throw new EElPGPInvalidPacketException(
							"Unexpected end of packet");
				}
			}
			else {
				// new packet format, possibly split into partial-length chunks
				while (true) {
					{
						byte[][] tmpBufBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpBufBox, 0);
						byte[][] tmpBufRef = tmpBufBox;
						tmpBufRef[0] = tmpBuf;
						SBUtils.setLength(tmpBufRef, 1);
						tmpBuf = tmpBufRef[0];
					}
					{
						byte[][] tmpBufReadBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
						byte[][] tmpBufReadRef = tmpBufReadBox;
						tmpBufReadRef[0] = tmpBuf;
						int[] writtenRef = new int[1];
						writtenRef[0] = Written;
						doRead(tmpBufReadRef, 1, writtenRef, IntLast);
						tmpBuf = tmpBufReadRef[0];
						Written = writtenRef[0];
					}
					Buf[0] = (byte) (tmpBuf[0] & 0xff);
					// A length octet that arrives together with Last is rejected, as is a short
					// read.
					if (TSBBoolean.or(IntLast, Written < 1)) {
						throw new EElPGPInvalidPacketException(
								"Invalid PGP packet");
					}
					// A single byte below 192 is the whole length, e.g. 0x64 means 100 bytes, and
					// it ends the packet.
					if ((Buf[0] & 0xff) < 192) {
						ChunkSize = Buf[0] & 0xff;
						LastChunk = true;
					}
					else if ((Buf[0] & 0xff) < 224) {
						{
							byte[][] tmpBufBox2 = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufBox2, 0);
							byte[][] tmpBufRef2 = tmpBufBox2;
							tmpBufRef2[0] = tmpBuf;
							int[] writtenRef = new int[1];
							writtenRef[0] = Written;
							doRead(tmpBufRef2, 1, writtenRef, IntLast);
							tmpBuf = tmpBufRef2[0];
							Written = writtenRef[0];
						}
						Buf[1] = (byte) (tmpBuf[0] & 0xff);
						if (TSBBoolean.or(IntLast, Written < 1)) {
							throw new EElPGPInvalidPacketException(
									"Invalid PGP packet");
						}
						// A two-octet length covers 192 to 8383. Example: 0xC5 0x10 gives ((197 -
						// 192) << 8) + 16 + 192 = 1488.
						ChunkSize = (((Buf[0] & 0xff) - 192) << 8)
								+ (Buf[1] & 0xff) + 192;
						LastChunk = true;
					}
					else if ((Buf[0] & 0xff) != 255) {
						// partial body length
						ChunkSize = 1 << (short) ((short) (Buf[0] & 0xff) & 0x1f);
						LastChunk = false;
					}
					else {
						{
							byte[][] tmpBufBox2 = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufBox2, 0);
							byte[][] tmpBufRef2 = tmpBufBox2;
							tmpBufRef2[0] = tmpBuf;
							SBUtils.setLength(tmpBufRef2, 4);
							tmpBuf = tmpBufRef2[0];
						}
						{
							byte[][] tmpBufReadBox2 = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufReadBox2, 0);
							byte[][] tmpBufReadRef2 = tmpBufReadBox2;
							tmpBufReadRef2[0] = tmpBuf;
							int[] writtenRef = new int[1];
							writtenRef[0] = Written;
							doRead(tmpBufReadRef2, 4, writtenRef,
									IntLast);
							tmpBuf = tmpBufReadRef2[0];
							Written = writtenRef[0];
						}
						Buf[1] = (byte) (tmpBuf[0] & 0xff);
						Buf[2] = (byte) (tmpBuf[1] & 0xff);
						Buf[3] = (byte) (tmpBuf[2] & 0xff);
						Buf[4] = (byte) (tmpBuf[3] & 0xff);
						if (TSBBoolean.or(IntLast, Written < 4)) {
							throw new EElPGPInvalidPacketException(
									"Invalid PGP packet");
						}
						// Four-octet big-endian length, e.g. 00 00 01 00 gives 256.
						ChunkSize = ((Buf[4] & 0xff)
								| (Buf[3] & 0xff) << 8
								| (Buf[2] & 0xff) << 16
								| (Buf[1] & 0xff) << 24);
						LastChunk = true;
					}
					// The body is discarded in reads of at most 65536 bytes. If the source signals
					// Last before ChunkSize reaches zero, the check below throws.
					while (ChunkSize > 0 && TSBBoolean.not(IntLast)) {
						{
							byte[][] tmpBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBox, 0);
							byte[][] tmpRef = tmpBox;
							tmpRef[0] = Tmp;
							SBUtils.setLength(tmpRef, (int) SBUtils
									.min(ChunkSize, 65536L));
							Tmp = tmpRef[0];
						}
						{
							byte[][] tmpReadBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpReadBox, 0);
							byte[][] tmpReadRef = tmpReadBox;
							tmpReadRef[0] = Tmp;
							int[] writtenRef = new int[1];
							writtenRef[0] = Written;
							doRead(tmpReadRef, (Tmp != null ? Tmp.length : 0), writtenRef,
									IntLast);
							Tmp = tmpReadRef[0];
							Written = writtenRef[0];
						}
						ChunkSize -= Written;
					}
					if (ChunkSize > 0) {
						throw new EElPGPInvalidPacketException(
								"Unexpected end of packet");
					}
					if (LastChunk) {
						break;
					}
				}
			}
			// Reached only when the packet was fully consumed. The indeterminate-length return
			// above leaves Last as the caller passed it.
			IntLast.fpcDeepCopy(Last);
		}
		finally {
			{
				byte[][] bufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(bufBox, 0);
				byte[][] bufRef = bufBox;
				bufRef[0] = Buf;
				byte[][] tmpBox2 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpBox2, 0);
				byte[][] tmpRef2 = tmpBox2;
				tmpRef2[0] = Tmp;
				SBUtils.releaseArrays(bufRef, tmpRef2);
				Buf = bufRef[0];
				Tmp = tmpRef2[0];
			}
			{
				byte[][] tmpBufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpBufBox, 0);
				byte[][] tmpBufRef = tmpBufBox;
				tmpBufRef[0] = tmpBuf;
				SBUtils.releaseArray(tmpBufRef);
				tmpBuf = tmpBufRef[0];
			}
		}
	}
	
	final protected void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
		byte[] tmpBuf = new byte[0];
		int Read = 0;
		try {
			if (!FAsyncMode) {
				Written[0] = 0;
				// In synchronous mode FBuffer holds the header byte that process already read, so
				// the entity gets that byte first and the rest comes from the source. Example:
				// FBuffer of one byte and MaxSize 10 give Written 1, an empty FBuffer and a
				// request for 9 more bytes.
				if ((FBuffer != null ? FBuffer.length : 0) > 0) {
					Written[0] = SBUtils.min(MaxSize,
							(FBuffer != null ? FBuffer.length : 0));
					SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
					SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer != null ? FBuffer.length : 0)
							- Written[0]);
					{
						byte[][] bufferBox = new byte[1][];
						system.fpc_initialize_array_dynarr(bufferBox, 0);
						byte[][] bufferRef = bufferBox;
						bufferRef[0] = FBuffer;
						SBUtils.setLength(bufferRef, (FBuffer != null ? FBuffer.length : 0)
								- Written[0]);
						FBuffer = bufferRef[0];
					}
					MaxSize -= Written[0];
				}
				// When FBuffer alone fills the request, doRead is not called and Last is left as
				// the caller passed it.
				if (MaxSize > 0) {
					Read = 0;
					{
						byte[][] tmpBufBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpBufBox, 0);
						byte[][] tmpBufRef = tmpBufBox;
						tmpBufRef[0] = tmpBuf;
						SBUtils.setLength(tmpBufRef, MaxSize);
						tmpBuf = tmpBufRef[0];
					}
					{
						byte[][] tmpBufReadBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
						byte[][] tmpBufReadRef = tmpBufReadBox;
						tmpBufReadRef[0] = tmpBuf;
						int[] writtenRef = new int[1];
						writtenRef[0] = Read;
						doRead(tmpBufReadRef, MaxSize, writtenRef, Last);
						tmpBuf = tmpBufReadRef[0];
						Read = writtenRef[0];
					}
					SBUtils.sbMove(tmpBuf, 0, Buffer[0], Written[0], Read);
					Written[0] += Read;
				}
			}
			else {
				TSBBoolean.assign(false).fpcDeepCopy(Last);
				// In async mode the header byte kept in FHeaderBytes is served on its own. Only
				// after it is used up does a call reach the source, and there is no topping up
				// within one call.
				if ((FHeaderBytes != null ? FHeaderBytes.length : 0) <= 0) {
					{
						byte[][] bufferBox = new byte[1][];
						system.fpc_initialize_array_dynarr(bufferBox, 0);
						byte[][] bufferRef = bufferBox;
						bufferRef[0] = Buffer[0];
						int[] writtenRef = new int[1];
						writtenRef[0] = Written[0];
						doRead(bufferRef, MaxSize, writtenRef, Last);
						Buffer[0] = bufferRef[0];
						Written[0] = writtenRef[0];
					}
				}
				else {
					Written[0] = SBUtils.min(
							(FHeaderBytes != null ? FHeaderBytes.length : 0), MaxSize);
					SBUtils.sbMove(FHeaderBytes, 0, Buffer[0], 0, Written[0]);
					SBUtils.sbMove(FHeaderBytes, Written[0], FHeaderBytes, 0,
									(FHeaderBytes != null ? FHeaderBytes.length : 0) - Written[0]);
					{
						byte[][] headerBox = new byte[1][];
						system.fpc_initialize_array_dynarr(headerBox, 0);
						byte[][] headerRef = headerBox;
						headerRef[0] = FHeaderBytes;
						SBUtils.setLength(headerRef, (FHeaderBytes != null ? FHeaderBytes.length : 0)
								- Written[0]);
						FHeaderBytes = headerRef[0];
					}
				}
			}
		}
		finally {
			{
				byte[][] tmpBufBox = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpBufBox, 0);
				byte[][] tmpBufRef = tmpBufBox;
				tmpBufRef[0] = tmpBuf;
				SBUtils.releaseArray(tmpBufRef);
				tmpBuf = tmpBufRef[0];
			}
		}
	}
	
	/**
	 * Replaces the entity's sender and user data with this processor and FWriteUserData.
	 */
	final protected void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
		if (((TSBPGPWriteEvent) FOnWrite).method.code != null) {
			((TSBPGPWriteEvent) FOnWrite).invoke(this, FWriteUserData, Buffer, Index,
					Size);
		}
	}
	
	/**
	 * Completion of one packet in async mode. A cleared Cont sets FLast. The state returns to
	 * lsHeader so the next dataAvailable reads a new header. OnFinish fires only once FLast is
	 * set.
	 */
	final protected void onEntityFinish(TObject Sender) {
		TSBBoolean Cont = new TSBBoolean();
		TSBBoolean.assign(true).fpcDeepCopy(Cont);
		if (((TSBPGPPacketProcessedEvent) FOnPacketProcessed).method.code != null) {
			((TSBPGPPacketProcessedEvent) FOnPacketProcessed).invoke(this,
					FCurrentEntity, Cont);
		}
		if (TSBBoolean.not(Cont)) {
			FLast = true;
		}
		FLoadState = TSBPGPLoadState.lsHeader;
		if (FDestroyCurrentEntity) {
			{
				Object[] currentRef = new Object[1];
				currentRef[0] = FCurrentEntity;
				// Only the stub is freed, which also clears FCurrentEntity. An entity kept by its
				// supplier stays referenced here.
				SBUtils.freeAndNil(currentRef);
				FCurrentEntity = (TElPGPEntity) currentRef[0];
			}
		}
		if (FLast && ((TNotifyEvent) FOnFinish).method.code != null) {
			((TNotifyEvent) FOnFinish).invoke(this);
		}
	}
	
	public TElPGPStreamProcessor() {
		super();
	}
	
	/**
	 * FCurrentEntity is not freed here.
	 */
	@Override
	public void Destroy() {
		{
			byte[][] headerBox = new byte[1][];
			system.fpc_initialize_array_dynarr(headerBox, 0);
			byte[][] headerRef = headerBox;
			headerRef[0] = FHeaderBytes;
			SBUtils.releaseArray(headerRef);
			FHeaderBytes = headerRef[0];
		}
		{
			byte[][] bufferBox = new byte[1][];
			system.fpc_initialize_array_dynarr(bufferBox, 0);
			byte[][] bufferRef = bufferBox;
			bufferRef[0] = FBuffer;
			SBUtils.releaseArray(bufferRef);
			FBuffer = bufferRef[0];
		}
		super.Destroy();
	}
	
	/**
	 * Copies OnPacket, OnRead, OnWrite, both user data, FLast and the contents of FBuffer.
	 * FCurrentEntity is shared, not copied. OnFinish, OnPacketProcessed, async mode, load state
	 * and FHeaderBytes are not taken from Source.
	 */
	public void assign(TObject Source) {
		if (!(Source instanceof TElPGPStreamProcessor)) {
			throw new EElPGPInvalidTypeCastException(
					"Invalid type cast");
		}
		((FpcBaseProcVarType) ((TElPGPStreamProcessor) Source).FOnPacket)
				.fpcDeepCopy(FOnPacket);
		FCurrentEntity = ((TElPGPStreamProcessor) Source).FCurrentEntity;
		{
			byte[][] bufferBox = new byte[1][];
			system.fpc_initialize_array_dynarr(bufferBox, 0);
			byte[][] bufferRef = bufferBox;
			bufferRef[0] = FBuffer;
			SBUtils.setLength(bufferRef, (int) (((TElPGPStreamProcessor) Source).FBuffer != null ? ((TElPGPStreamProcessor) Source).FBuffer.length
					: 0));
			FBuffer = bufferRef[0];
		}
		if (((FBuffer != null ? FBuffer.length : 0) > 0)) {
			SBUtils.sbMove(((TElPGPStreamProcessor) Source).FBuffer, 0, FBuffer, 0,
					(FBuffer != null ? FBuffer.length : 0));
		}
		((FpcBaseProcVarType) ((TElPGPStreamProcessor) Source).FOnRead)
				.fpcDeepCopy(FOnRead);
		((FpcBaseProcVarType) ((TElPGPStreamProcessor) Source).FOnWrite)
				.fpcDeepCopy(FOnWrite);
		FReadUserData = ((TElPGPStreamProcessor) Source).FReadUserData;
		FWriteUserData = ((TElPGPStreamProcessor) Source).FWriteUserData;
		FLast = ((TElPGPStreamProcessor) Source).FLast;
	}
	
	public void assignTo(TObject Dest) {
		if (!(Dest instanceof TElPGPStreamProcessor)) {
			throw new EElPGPInvalidTypeCastException(
					"Invalid type cast");
		}
		((TElPGPStreamProcessor) Dest).assign(this);
	}
	
	final public void process(TObject AReadUserData, TObject AWriteUserData) {
		try {
			TSBBoolean Last = new TSBBoolean();
			TSBBoolean Stop = new TSBBoolean();
			TSBBoolean Cont = new TSBBoolean();
			byte[] tmpBuf = new byte[0];
			short PktType;
			int Written;
			TElPGPEntity Entity = null;
			Written = 0;
			PktType = 0;
			try {
				// Kept for the handler calls made during this run and for later dataAvailable
				// calls.
				FReadUserData = AReadUserData;
				FWriteUserData = AWriteUserData;
				if (!FAsyncMode) {
					// FLast is cleared at the start of each synchronous run, so an earlier end of
					// input does not stop this one.
					FLast = false;
					do {
						Written = 0;
						TSBBoolean.assign(false).fpcDeepCopy(Last);
						{
							byte[][] bufferBox = new byte[1][];
							system.fpc_initialize_array_dynarr(bufferBox, 0);
							byte[][] bufferRef = bufferBox;
							bufferRef[0] = FBuffer;
							SBUtils.setLength(bufferRef, 1);
							FBuffer = bufferRef[0];
						}
						{
							byte[][] tmpBufBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufBox, 0);
							byte[][] tmpBufRef = tmpBufBox;
							tmpBufRef[0] = tmpBuf;
							SBUtils.setLength(tmpBufRef, 1);
							tmpBuf = tmpBufRef[0];
						}
						{
							byte[][] tmpBufReadBox = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
							byte[][] tmpBufReadRef = tmpBufReadBox;
							tmpBufReadRef[0] = tmpBuf;
							int[] writtenRef = new int[1];
							writtenRef[0] = Written;
							doRead(tmpBufReadRef, 1, writtenRef, Last);
							tmpBuf = tmpBufReadRef[0];
							Written = writtenRef[0];
						}
						// The header byte is kept in FBuffer so onEntityRead hands it to the
						// entity as the first byte of the packet.
						FBuffer[0] = (byte) (tmpBuf[0] & 0xff);
						// A header byte that is also the last input byte is rejected, along with a
						// failed read.
						if (TSBBoolean.or(Written < 1, Last)) {
							throw new EElPGPInvalidPacketException(
									"Invalid PGP packet");
						}
						// Every packet header has bit 7 set, and any other byte is rejected.
						if (!((FBuffer[0] & 0xff & 0x80 & 0xff) == 128)) {
							throw new EElPGPInvalidPacketException(
									"Invalid PGP packet");
						}
						// Bit 6 clear means old format, whose tag sits in bits 5 to 2. Example:
						// 0x99 gives 0x19 >>> 2 = 6.
						if (((FBuffer[0] & 0xff & 0xc0 & 0xff) != 192)) {
							PktType = (short) ((short) ((short) (FBuffer[0] & 0xff) & 0x3f) >>> 2 & 0xff);
							TSBBoolean.assign(false).fpcDeepCopy(Stop);
							Entity = createEntity(PktType, Stop);
							// Stop ends the loop at once, before OnPacketProcessed fires for this
							// packet.
							if (TSBBoolean.assign(Stop)) {
								break;
							}
							if (Entity != null) {
								Entity.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(
										this,
										"onEntityRead",
										new Class[] { TObject.class,
												TObject.class,
												Class.forName("[[B"),
												int.class,
												Class.forName("[I"),
												TSBBoolean.class }));
								Entity.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(
										this,
										"onEntityWrite",
										new Class[] { TObject.class,
												TObject.class,
												Class.forName("[B"),
												int.class,
												int.class }));
								// The entity pulls its bytes through onEntityRead and pushes
								// output through onEntityWrite.
								Entity.load(null, null);
							}
							else {
								skipPacket((byte) (FBuffer[0] & 0xff),
										Last);
							}
						}
						else {
							// New format keeps the tag in the low six bits, e.g. 0xC2 gives 2.
							PktType = (short) ((short) ((short) (FBuffer[0] & 0xff) & 0x3f) & 0xff);
							TSBBoolean.assign(false).fpcDeepCopy(Stop);
							Entity = createEntity(PktType, Stop);
							if (TSBBoolean.assign(Stop)) {
								break;
							}
							if (Entity != null) {
								Entity.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(
										this,
										"onEntityRead",
										new Class[] { TObject.class,
												TObject.class,
												Class.forName("[[B"),
												int.class,
												Class.forName("[I"),
												TSBBoolean.class }));
								Entity.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(
										this,
										"onEntityWrite",
										new Class[] { TObject.class,
												TObject.class,
												Class.forName("[B"),
												int.class,
												int.class }));
								Entity.load(null, null);
							}
							else {
								skipPacket((byte) (FBuffer[0] & 0xff),
										Last);
							}
						}
						TSBBoolean.assign(true).fpcDeepCopy(Cont);
						if (((TSBPGPPacketProcessedEvent) FOnPacketProcessed).method.code != null) {
							((TSBPGPPacketProcessedEvent) FOnPacketProcessed)
									.invoke(this, Entity, Cont);
						}
						// The loop exits on end of input, on FLast set by an entity's reads, or
						// when the handler clears Cont.
						if (TSBBoolean.assign(Last)) {
							FLast = true;
						}
					} while (!TSBBoolean.or(Last, FLast) && !TSBBoolean.not(Cont));
				}
				else {
					// In async mode nothing is read here. This only resets to expect a header, and
					// dataAvailable drives the work.
					FLoadState = TSBPGPLoadState.lsHeader;
					{
						byte[][] headerBox = new byte[1][];
						system.fpc_initialize_array_dynarr(headerBox, 0);
						byte[][] headerRef = headerBox;
						headerRef[0] = FHeaderBytes;
						SBUtils.setLength(headerRef, 0);
						FHeaderBytes = headerRef[0];
					}
				}
			}
			finally {
				{
					byte[][] tmpBufBox = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpBufBox, 0);
					byte[][] tmpBufRef = tmpBufBox;
					tmpBufRef[0] = tmpBuf;
					SBUtils.releaseArray(tmpBufRef);
					tmpBuf = tmpBufRef[0];
				}
			}
		}
		catch (Throwable thrown) {
			// Checked exceptions, such as ClassNotFoundException from Class.forName, pass through
			// unwrapped.
			throw rethrow(thrown);
		}
	}
	
	final public void processStream(TElStream Stream) {
		try {
			TSBPGPReadEvent FOldReadEvent = new TSBPGPReadEvent();
			((FpcBaseProcVarType) FOnRead).fpcDeepCopy(FOldReadEvent);
			((TSBPGPReadEvent) new TSBPGPReadEvent(this, "onStreamRead",
					new Class[] { TObject.class,
							TObject.class,
							Class.forName("[[B"),
							int.class,
							Class.forName("[I"),
							TSBBoolean.class })).fpcDeepCopy(FOnRead);
			// OnRead is temporarily replaced by onStreamRead, with Stream as the read user data.
			// The finally puts the previous handler back even if processing throws. Write user
			// data is null.
			try {
				process(Stream, null);
			}
			finally {
				((FpcBaseProcVarType) FOldReadEvent).fpcDeepCopy(FOnRead);
			}
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Does nothing unless async mode is on. Each call either reads one header byte and starts an
	 * entity, or passes the call on to the current entity.
	 */
	final public void dataAvailable() {
		try {
			TSBBoolean Last = new TSBBoolean();
			TSBBoolean Stop = new TSBBoolean();
			byte[] tmpBuf = new byte[0];
			short PktType;
			int Written;
			TElPGPEntity Entity = null;
			Written = 0;
			PktType = 0;
			if (FAsyncMode) {
				try {
					Written = 0;
					TSBBoolean.assign(false).fpcDeepCopy(Last);
					TSBBoolean.assign(false).fpcDeepCopy(Stop);
					LabelA: {
						if (FLoadState.fpcOrdinal() == 0) {
							{
								byte[][] headerBox = new byte[1][];
								system.fpc_initialize_array_dynarr(headerBox, 0);
								byte[][] headerRef = headerBox;
								headerRef[0] = FHeaderBytes;
								SBUtils.setLength(headerRef, 1);
								FHeaderBytes = headerRef[0];
							}
							TSBBoolean.assign(false).fpcDeepCopy(Last);
							{
								byte[][] tmpBufBox = new byte[1][];
								system.fpc_initialize_array_dynarr(tmpBufBox, 0);
								byte[][] tmpBufRef = tmpBufBox;
								tmpBufRef[0] = tmpBuf;
								SBUtils.setLength(tmpBufRef, 1);
								tmpBuf = tmpBufRef[0];
							}
							{
								byte[][] tmpBufReadBox = new byte[1][];
								system.fpc_initialize_array_dynarr(tmpBufReadBox, 0);
								byte[][] tmpBufReadRef = tmpBufReadBox;
								tmpBufReadRef[0] = tmpBuf;
								int[] writtenRef = new int[1];
								writtenRef[0] = Written;
								doRead(tmpBufReadRef, 1, writtenRef, Last);
								tmpBuf = tmpBufReadRef[0];
								Written = writtenRef[0];
							}
							// Kept in FHeaderBytes so onEntityRead replays it to the entity.
							FHeaderBytes[0] = (byte) (tmpBuf[0] & 0xff);
							FLast = TSBBoolean.assign(Last);
							// With no byte available, OnFinish fires only if the source also
							// reported the end. Otherwise the state stays lsHeader and the next
							// call tries again.
							if ((Written == 0) && FLast && ((TNotifyEvent) FOnFinish).method.code != null) {
								((TNotifyEvent) FOnFinish).invoke(this);
							}
							if (Written == 0) {
								break LabelA;
							}
							if (!((FHeaderBytes[0] & 0xff & 0x80 & 0xff) == 128)) {
								throw new EElPGPInvalidPacketException(
										"Invalid PGP packet");
							}
							LabelD: {
								if (((FHeaderBytes[0] & 0xff & 0xc0 & 0xff) != 192)) {
									PktType = (short) ((short) ((short) (FHeaderBytes[0] & 0xff) & 0x3f) >>> 2 & 0xff);
									TSBBoolean.assign(false).fpcDeepCopy(Stop);
									Entity = createEntity(PktType, Stop);
									// A stop leaves the state at lsHeader with the header byte
									// already consumed.
									if (TSBBoolean.assign(Stop)) {
										break LabelA;
									}
									if (Entity != null) {
										FDestroyCurrentEntity = false;
									}
									else {
										// Unclaimed packets go to a TElPGPStubEntity owned by this
										// processor. FDestroyCurrentEntity tells onEntityFinish to
										// free it, while entities from OnPacket are left to their
										// supplier.
										Entity = new TElPGPStubEntity();
										FDestroyCurrentEntity = true;
									}
									Entity.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(
											this,
											"onEntityRead",
											new Class[] { TObject.class,
													TObject.class,
													Class.forName("[[B"),
													int.class,
													Class.forName("[I"),
													TSBBoolean.class }));
									Entity.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(
											this,
											"onEntityWrite",
											new Class[] { TObject.class,
													TObject.class,
													Class.forName("[B"),
													int.class,
													int.class }));
									Entity.setOnFinish((TNotifyEvent) new TNotifyEvent(
											this,
											"onEntityFinish",
											new Class[] { TObject.class }));
									Entity.setAsyncMode(true);
									FCurrentEntity = Entity;
									// FCurrentEntity and FLoadState are set before load because
									// the entity may finish inside load and call onEntityFinish,
									// which resets the state to lsHeader and may free the entity.
									// Assigning them after load would undo that reset.
									FLoadState = TSBPGPLoadState.lsChunk;
									Entity.load(null, null);
									break LabelD;
								}
								PktType = (short) ((short) ((short) (FHeaderBytes[0] & 0xff) & 0x3f) & 0xff);
								TSBBoolean.assign(false).fpcDeepCopy(Stop);
								Entity = createEntity(PktType, Stop);
								if (TSBBoolean.assign(Stop)) {
									break LabelA;
								}
								if (Entity != null) {
									FDestroyCurrentEntity = false;
								}
								else {
									Entity = new TElPGPStubEntity();
									FDestroyCurrentEntity = true;
								}
								Entity.setOnRead((TSBPGPReadEvent) new TSBPGPReadEvent(
										this,
										"onEntityRead",
										new Class[] { TObject.class,
												TObject.class,
												Class.forName("[[B"),
												int.class,
												Class.forName("[I"),
												TSBBoolean.class }));
								Entity.setOnWrite((TSBPGPWriteEvent) new TSBPGPWriteEvent(
										this,
										"onEntityWrite",
										new Class[] { TObject.class,
												TObject.class,
												Class.forName("[B"),
												int.class,
												int.class }));
								Entity.setOnFinish((TNotifyEvent) new TNotifyEvent(
										this,
										"onEntityFinish",
										new Class[] { TObject.class }));
								Entity.setAsyncMode(true);
								FCurrentEntity = Entity;
								// Same ordering as the old-format branch: the state must be in
								// place before load, since onEntityFinish can run from inside it.
								FLoadState = TSBPGPLoadState.lsChunk;
								Entity.load(null, null);
							}
						}
						else {
							// In the chunk state the call goes to the current entity, and a null
							// entity makes it a no-op.
							if (FCurrentEntity != null) {
								FCurrentEntity.dataAvailable();
							}
						}
					}
				}
				finally {
					{
						byte[][] tmpBufBox = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpBufBox, 0);
						byte[][] tmpBufRef = tmpBufBox;
						tmpBufRef[0] = tmpBuf;
						SBUtils.releaseArray(tmpBufRef);
						tmpBuf = tmpBufRef[0];
					}
				}
			}
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	public TElPGPEntity getCurrentEntity() {
		TElPGPEntity result = null;
		result = FCurrentEntity;
		return result;
	}
	
	/**
	 * Reports FLast: true once the input ended or processing was told to stop.
	 */
	public boolean getEmpty() {
		boolean result = false;
		result = FLast;
		return result;
	}
	
	public void setEmpty(boolean value) {
		FLast = value;
		return;
	}
	
	public boolean getAsyncMode() {
		boolean result = false;
		result = FAsyncMode;
		return result;
	}
	
	public void setAsyncMode(boolean value) {
		FAsyncMode = value;
		return;
	}
	
	public TObject getReadUserData() {
		TObject result = null;
		result = FReadUserData;
		return result;
	}
	
	public TObject getWriteUserData() {
		TObject result = null;
		result = FWriteUserData;
		return result;
	}
	
	public TSBPGPReadEvent getOnRead() {
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		((FpcBaseProcVarType) FOnRead).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRead(TSBPGPReadEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnRead);
		return;
	}
	
	public TSBPGPWriteEvent getOnWrite() {
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		((FpcBaseProcVarType) FOnWrite).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnWrite(TSBPGPWriteEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnWrite);
		return;
	}
	
	public TSBPGPPacketEvent getOnPacket() {
		TSBPGPPacketEvent result = new TSBPGPPacketEvent();
		((FpcBaseProcVarType) FOnPacket).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnPacket(TSBPGPPacketEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnPacket);
		return;
	}
	
	public TSBPGPPacketProcessedEvent getOnPacketProcessed() {
		TSBPGPPacketProcessedEvent result = new TSBPGPPacketProcessedEvent();
		((FpcBaseProcVarType) FOnPacketProcessed).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnPacketProcessed(TSBPGPPacketProcessedEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnPacketProcessed);
		return;
	}
	
	public TNotifyEvent getOnFinish() {
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType) FOnFinish).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnFinish(TNotifyEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnFinish);
		return;
	}
	
	/**
	 * Ignores cls and always builds a TElPGPStreamProcessor.
	 */
	public static TElPGPStreamProcessor create__fpcvirtualclassmethod__(Class<? extends TElPGPStreamProcessor> cls) {
		TElPGPStreamProcessor result = null;
		result = new TElPGPStreamProcessor();
		return result;
	}
	
	/**
	 * Resolves create__fpcvirtualclassmethod__ by name against cls through ClassMethodInvoker.
	 */
	public static TElPGPStreamProcessor create(Class<? extends TElPGPStreamProcessor> cls) {
		ClassMethodInvoker invoker = new ClassMethodInvoker();
		TElPGPStreamProcessor result = null;
		(new ClassMethodInvoker(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class }))
				.fpcDeepCopy(invoker);
		result = invoker.invoke();
		return result;
	}
	
	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private final static class ClassMethodInvoker extends FpcBaseProcVarType {
		public ClassMethodInvoker(Object inst, String methodName, Class[] params) {
			super(inst, methodName, params);
		}
		
		public ClassMethodInvoker(TMethod meth) {
			super(meth);
		}
		
		public ClassMethodInvoker() {
			super();
		}
		
		public final TElPGPStreamProcessor invoke() {
			TElPGPStreamProcessor result = null;
			Object[] args = new Object[0];
			result = (TElPGPStreamProcessor) invokeObjectFunc(args);
			return result;
		}
		
	}
}
