/*
 * Holds image bytes either on their own or backed by a user-attribute image subpacket, and moves
 * them through caller-supplied read and write event handlers. When a subpacket is attached,
 * getJpegData and setJpegData go to that subpacket; otherwise they use FJpegData. load pulls data
 * through OnRead in 64 KB chunks, and save pushes all of it through OnWrite in one call. The
 * stream and file methods install temporary handlers bound to a stream wrapper, run load or save,
 * then put back the previous handler. The handler getters and setters copy events with fpcDeepCopy
 * rather than storing the caller's event object.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPJpegImage extends TObject
{
	/**
	 * Set only by the subpacket constructor or by assign from a subpacket-backed image; the object
	 * is shared, not copied, so writes through either image reach the same subpacket.
	 */
	TElPGPUserAttrImageSubpacket FUserAttrSubpacket;
	byte[] FJpegData;
	TSBPGPWriteEvent FOnWrite;
	TSBPGPReadEvent FOnRead;

	/**
	 * Reads from the subpacket on each call, so on a subpacket-backed image FJpegData is not what
	 * this returns after a later setJpegData.
	 */
	public final byte[] getJpegData()
	{
		byte[] result = new byte[0];
		if (this.FUserAttrSubpacket == null)
			result = this.FJpegData;
		else
			result = this.FUserAttrSubpacket.getImageData();
		return result;
	}

	public final void setJpegData(byte[] Value)
	{
		if (this.FUserAttrSubpacket == null)
			this.FJpegData = SBStrUtils.copy(Value);
		else
			this.FUserAttrSubpacket.setImageData(SBStrUtils.copy(Value));
	}

	/**
	 * Both handlers end up as fresh events, and load and save act only when their handler's
	 * method.code is non-null.
	 */
	public TElPGPJpegImage()
	{
		this.FOnWrite = new TSBPGPWriteEvent();
		this.FOnRead = new TSBPGPReadEvent();
		this.FUserAttrSubpacket = null;
		((TSBPGPWriteEvent)(new TSBPGPWriteEvent())).fpcDeepCopy(this.FOnWrite);
		((TSBPGPReadEvent)(new TSBPGPReadEvent())).fpcDeepCopy(this.FOnRead);
	}

	public TElPGPJpegImage(TElPGPUserAttrImageSubpacket Source)
	{
		super();
		this.FOnWrite = new TSBPGPWriteEvent();
		this.FOnRead = new TSBPGPReadEvent();
		// Only an image format value of 1 is accepted; any other value throws before a subpacket
		// is attached.
		if ((Source.getImageFormat() & 0xff) == 1)
		{
			this.FUserAttrSubpacket = Source;
			this.FJpegData = Source.getImageData();
		}
		else
			throw new EElPGPInvalidDataException("Invalid parameter");
	}

	/**
	 * Hands FJpegData to SBUtils.releaseArray through a one-element holder and keeps whatever the
	 * holder contains afterwards; the attached subpacket is left alone.
	 */
	public void Destroy()
	{
		byte[][] holder = new byte[1][];
		system.fpc_initialize_array_dynarr(holder, 0);
		byte[][] jpegDataRef = holder;
		jpegDataRef[0] = this.FJpegData;
		SBUtils.releaseArray(jpegDataRef);
		this.FJpegData = jpegDataRef[0];
		super.Destroy();
	}

	/**
	 * Source must not be null; with a backing subpacket, the reference is shared and FJpegData is
	 * refreshed from it, and without one, the bytes go through SBStrUtils.copy.
	 */
	public final void assign(TElPGPJpegImage Source)
	{
		if (Source.FUserAttrSubpacket == null)
		{
			this.FUserAttrSubpacket = null;
			this.FJpegData = SBStrUtils.copy(Source.FJpegData);
		}
		else
		{
			this.FUserAttrSubpacket = Source.FUserAttrSubpacket;
			this.FJpegData = this.FUserAttrSubpacket.getImageData();
		}
		
		((FpcBaseProcVarType)(Source.FOnRead)).fpcDeepCopy(this.FOnRead);
		((FpcBaseProcVarType)(Source.FOnWrite)).fpcDeepCopy(this.FOnWrite);
	}

	public final void assignTo(TElPGPJpegImage Dest)
	{
		Dest.assign(this);
	}

	public final void save()
	{
		// Does nothing when no write handler is set or the data is empty; otherwise the handler
		// gets the whole array from offset 0 in a single call.
		if (((TSBPGPWriteEvent)this.FOnWrite).method.code != null)
		{
			if (((getJpegData() != null ? getJpegData().length : 0)) > 0)
				((TSBPGPWriteEvent)this.FOnWrite).invoke(this, null, getJpegData(), 0, ((getJpegData() != null ? getJpegData().length : 0)));
		}
	}

	public final void load()
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		byte[] TmpBuf = new byte[0];
		int Size = 0;
		int ReadSize = 0;
		Size = 0;
		ReadSize = 0;
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		if (((TSBPGPReadEvent)this.FOnRead).method.code != null)
		{
			try
			{
				// Read in 64 KB chunks until the handler reports the end or returns nothing
				do
				{
					byte[][] growHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(growHolder, 0);
					byte[][] bufferRef = growHolder;
					bufferRef[0] = Buffer;
					// Buffer grows by 64 KB on each pass, so there is room for one more chunk; the
					// handler must report at most 65536 bytes, the limit passed to it.
					SBUtils.setLength(bufferRef, Size + 65536);
					Buffer = bufferRef[0];
					byte[][] chunkHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(chunkHolder, 0);
					byte[][] tmpBufRef = chunkHolder;
					tmpBufRef[0] = TmpBuf;
					SBUtils.setLength(tmpBufRef, 65536);
					TmpBuf = tmpBufRef[0];
					// The chunk array and ReadSize travel through one-element holders so the
					// handler can replace the array and report how many bytes it filled.
					int[] readSizeRef = new int[] {ReadSize};
					((TSBPGPReadEvent)this.FOnRead).invoke(this, null, tmpBufRef, 65536, readSizeRef,
						Last);
					TmpBuf = tmpBufRef[0];
					ReadSize = readSizeRef[0];
					SBUtils.sbMove(TmpBuf, 0, Buffer, Size, ReadSize);
					Size += ReadSize;
				} while (TSBBoolean.or(Last, (ReadSize == 0)) == false);
				byte[][] trimHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(trimHolder, 0);
				byte[][] trimRef = trimHolder;
				trimRef[0] = Buffer;
				// Cuts off the spare space: reads of 65536 and then 1000 bytes grow Buffer to
				// 131072, which is trimmed here to 66536.
				SBUtils.setLength(trimRef, Size);
				Buffer = trimRef[0];
				// Reached only when the loop finishes; if the handler throws, nothing is stored,
				// and the finally block still releases both buffers.
				setJpegData(Buffer);
			}
			finally
			{
				byte[][] releaseHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(releaseHolder, 0);
				byte[][] releaseBufferRef = releaseHolder;
				releaseBufferRef[0] = Buffer;
				SBUtils.releaseArray(releaseBufferRef);
				Buffer = releaseBufferRef[0];
				byte[][] releaseTmpHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(releaseTmpHolder, 0);
				byte[][] releaseTmpBufRef = releaseTmpHolder;
				releaseTmpBufRef[0] = TmpBuf;
				SBUtils.releaseArray(releaseTmpBufRef);
				TmpBuf = releaseTmpBufRef[0];
			}
			
		}
		
	}

	public final void saveToStream(TElStream Stream)
	{
		try
		{
			Object[] streamHolder = new Object[1];
			TSBPGPWriteEvent OldOnWrite = new TSBPGPWriteEvent();
			TElPGPStreamIO StreamIO = null;
			StreamIO = new TElPGPStreamIO(Stream);
			((FpcBaseProcVarType)(getOnWrite())).fpcDeepCopy(OldOnWrite);
			try
			{
				// Class.forName("[B") names byte[], so the handler binds reflectively to the
				// wrapper's write method with this five-argument signature; a checked exception
				// from that lookup reaches the outer catch and is rethrown unchanged.
				setOnWrite(new TSBPGPWriteEvent(StreamIO, "write", new Class[] {TObject.class, TObject.class,
					Class.forName("[B"), int.class, int.class}));
				save();
			}
			finally
			{
				((FpcBaseProcVarType)(OldOnWrite)).fpcDeepCopy(this.FOnWrite);
				// The caller's previous handler is restored before the wrapper is freed, even when
				// save throws.
				streamHolder[0] = StreamIO;
				SBUtils.freeAndNil(streamHolder);
				StreamIO = (TElPGPStreamIO)streamHolder[0];
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public final void loadFromStream(TElStream Stream)
	{
		try
		{
			Object[] streamHolder = new Object[1];
			TSBPGPReadEvent OldOnRead = new TSBPGPReadEvent();
			TElPGPStreamIO StreamIO = null;
			StreamIO = new TElPGPStreamIO(Stream);
			((FpcBaseProcVarType)(getOnRead())).fpcDeepCopy(OldOnRead);
			try
			{
				// The types "[[B", int, "[I" and TSBBoolean match what load passes: a replaceable
				// byte array, the 65536 limit, a returned count and the end flag.
				setOnRead(new TSBPGPReadEvent(StreamIO, "read", new Class[] {TObject.class, TObject.class,
					Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
				load();
			}
			finally
			{
				((FpcBaseProcVarType)(OldOnRead)).fpcDeepCopy(this.FOnRead);
				// As in saveToStream, OnRead is restored and the wrapper freed whether load
				// succeeds or throws.
				streamHolder[0] = StreamIO;
				SBUtils.freeAndNil(streamHolder);
				StreamIO = (TElPGPStreamIO)streamHolder[0];
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public final void saveToFile(String FileName)
	{
		Object[] fileHolder = new Object[1];
		TElFileStream f = null;
		// An image with no data creates no file at all, so nothing is opened under FileName.
		if (((getJpegData() != null ? getJpegData().length : 0)) != 0)
		{
			f = new TElFileStream(FileName, "rw", false);
			try
			{
				saveToStream(f);
			}
			finally
			{
				fileHolder[0] = f;
				SBUtils.freeAndNil(fileHolder);
				f = (TElFileStream)fileHolder[0];
			}
			
		}
		
	}

	public final void loadFromFile(String FileName)
	{
		Object[] fileHolder = new Object[1];
		TElFileStream f = null;
		// The file is opened before the try block, so if opening fails there is nothing to free.
		f = new TElFileStream(FileName, "r", false);
		try
		{
			loadFromStream(f);
		}
		finally
		{
			fileHolder[0] = f;
			SBUtils.freeAndNil(fileHolder);
			f = (TElFileStream)fileHolder[0];
		}
		
	}

	/**
	 * Returns a new event filled from the field by fpcDeepCopy rather than the field itself.
	 */
	public TSBPGPReadEvent getOnRead()
	{
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		((FpcBaseProcVarType)(this.FOnRead)).fpcDeepCopy(result);
		return result;
	}

	public void setOnRead(TSBPGPReadEvent value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(this.FOnRead);
	}

	public TSBPGPWriteEvent getOnWrite()
	{
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		((FpcBaseProcVarType)(this.FOnWrite)).fpcDeepCopy(result);
		return result;
	}

	public void setOnWrite(TSBPGPWriteEvent value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(this.FOnWrite);
	}

	/**
	 * Ignores c and builds a TElPGPJpegImage with the no-argument constructor.
	 */
	public static TElPGPJpegImage create__fpcvirtualclassmethod__(Class<? extends TElPGPJpegImage> c)
	{
		TElPGPJpegImage result = null;
		result = new TElPGPJpegImage();
		return result;
	}

	/**
	 * Binds create__fpcvirtualclassmethod__ on class c into a proc-var, then invokes it and
	 * returns what that method builds.
	 */
	public static TElPGPJpegImage create(Class<? extends TElPGPJpegImage> c)
	{
		ClassMethodPv361 pv = new ClassMethodPv361();
		TElPGPJpegImage result = null;
		((ClassMethodPv361)(new ClassMethodPv361(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}))).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	public static TElPGPJpegImage create__fpcvirtualclassmethod__(Class<? extends TElPGPJpegImage> c, TElPGPUserAttrImageSubpacket Source)
	{
		TElPGPJpegImage result = null;
		result = new TElPGPJpegImage(Source);
		return result;
	}

	/**
	 * Same pattern as the no-argument create, but Source is passed through, so the format check in
	 * the subpacket constructor still applies.
	 */
	public static TElPGPJpegImage create(Class<? extends TElPGPJpegImage> c, TElPGPUserAttrImageSubpacket Source)
	{
		ClassMethodPv371 pv = new ClassMethodPv371();
		TElPGPJpegImage result = null;
		((ClassMethodPv371)(new ClassMethodPv371(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class,
			TElPGPUserAttrImageSubpacket.class}))).fpcDeepCopy(pv);
		result = pv.invoke(Source);
		return result;
	}

	// Rethrows any throwable, including checked ones, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	private static final class ClassMethodPv361 extends FpcBaseProcVarType
	{
		public ClassMethodPv361(Object inst, String methodName, Class[] argTypes)	{ super(inst, methodName, argTypes); }
		public ClassMethodPv361(TMethod meth)	{ super(meth); }
		public ClassMethodPv361()	{}

		public final TElPGPJpegImage invoke()
		{
			TElPGPJpegImage result = null;
			Object[] args = new Object[] {};
			result = (TElPGPJpegImage)super.invokeObjectFunc(args);
			return result;
		}
	}

	private static final class ClassMethodPv371 extends FpcBaseProcVarType
	{
		public ClassMethodPv371(Object inst, String methodName, Class[] argTypes)	{ super(inst, methodName, argTypes); }
		public ClassMethodPv371(TMethod meth)	{ super(meth); }
		public ClassMethodPv371()	{}

		public final TElPGPJpegImage invoke(TElPGPUserAttrImageSubpacket Source)
		{
			TElPGPJpegImage result = null;
			Object[] args = new Object[] {Source};
			result = (TElPGPJpegImage)super.invokeObjectFunc(args);
			return result;
		}
	}
}
