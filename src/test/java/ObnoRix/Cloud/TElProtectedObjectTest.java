/*
 * Wraps a document with TElProtectedObjectUploadStream, with metadata placed at the beginning, and
 * unwraps it with TElProtectedObjectDownloadStream into a memory stream. The tests feed the upload
 * from a source that returns short reads and add trailing bytes after a wrapped object. A third
 * test gives TElProtectedObjectReader a block callback over bytes that carry no header at all.
 */
package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/**
 * The protected object format: the upload stream wraps a document, the download stream and the
 * reader take it apart again.
 */
class TElProtectedObjectTest
{
	/**
	 * Longer than 7 bytes, so TrickleStream needs several calls to hand it over.
	 */
	static final byte[] DOC = "a document of some length, to be wrapped and unwrapped again".getBytes();

	/** A source that hands out at most 7 bytes a call, as network streams do. */
	static class TrickleStream extends TElMemoryStream
	{
		TrickleStream(byte[] Data)
		{
			super(Data, 0, Data.length);
		}

		@Override
		public int read(byte[] Buffer, int Offset, int Count)
		{
			// With each call capped at 7 bytes, the round trip only succeeds if the upload stream
			// keeps reading after a short result.
			return super.read(Buffer, Offset, Math.min(Count, 7));
		}
	}

	static byte[] wrap(TElMemoryStream Source)
	{
		// Metadata goes at the beginning; the other arguments stay the same for every test that
		// wraps.
		TElProtectedObjectUploadStream Upl = new TElProtectedObjectUploadStream(Source, TSBProtectedObjectMetadataLocation.omlBeginning,
			16, 0, 16, "metadata".getBytes(), "", 0, false);
		TElMemoryStream Out = new TElMemoryStream();
		byte[] Buf = new byte[1024];
		int N;
		// Drains the upload stream until read returns 0 or less, appending each chunk to Out.
		while ((N = Upl.read(Buf, 0, Buf.length)) > 0)
			Out.write(Buf, 0, N);
		// Only getLength bytes were written, so the buffer is cut to that length.
		return java.util.Arrays.copyOf(Out.getBuffer(), (int)Out.getLength());
	}

	static String unwrap(byte[] Wrapped)
	{
		TElMemoryStream Dest = new TElMemoryStream();
		TElProtectedObjectDownloadStream Dl = new TElProtectedObjectDownloadStream(Dest, false);
		Dl.write(Wrapped, 0, Wrapped.length);
		// Pushes out whatever the download stream still holds before Dest is read.
		Dl.flushCachedData();
		return new String(Dest.getBuffer(), 0, (int)Dest.getLength());
	}

	@Test
	void wrapsADocumentFromASourceThatReadsShort()
	{
		byte[] Wrapped = wrap(new TrickleStream(DOC));
		assertEquals(new String(DOC), unwrap(Wrapped));
	}

	@Test
	void ignoresBytesAfterTheEndOfTheObject()
	{
		byte[] Wrapped = wrap(new TElMemoryStream(DOC, 0, DOC.length));
		// Ten zero bytes follow the object; the timeout turns a hang on them into a failure
		// instead of a blocked run.
		byte[] Longer = java.util.Arrays.copyOf(Wrapped, Wrapped.length + 10);
		String Text = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> unwrap(Longer));
		assertEquals(new String(DOC), Text);
	}

	byte[] Stored = "plain bytes, no header".getBytes();

	/** Reads from Stored and, like a plain file read, says nothing of the end. */
	public void readBlock(TObject Sender, long Offset, byte[] Buffer, int StartIndex, int MaxSize, TSBInteger Read, TSBBoolean Last)
	{
		// Clamps to what is left of Stored and to zero past its end: for the 22-byte text, Offset
		// 20 with MaxSize 100 gives 2, and Offset 30 gives 0.
		int N = (int)Math.max(0, Math.min(MaxSize, Stored.length - Offset));
		System.arraycopy(Stored, (int)Offset, Buffer, StartIndex, N);
		// Only the count goes back through Read; Last is never set, so the reader must find the
		// end by itself.
		TSBInteger.assign(N).fpcDeepCopy(Read);
	}

	@Test
	void readsTheInfoOfAShortUnprotectedObject()
	{
		TElProtectedObjectReader Reader = new TElProtectedObjectReader();
		// The event is bound to readBlock on this object by name and parameter types, so this list
		// must match that method's signature exactly.
		Reader.setOnReadBlock(new TSBProtectedObjectBlockReadEvent(this, "readBlock",
			new Class[] { TObject.class, long.class, byte[].class, int.class, int.class, TSBInteger.class, TSBBoolean.class }));
		// Reading the info of a short object with no header must finish within the timeout and
		// report it as unprotected.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Reader.readObjectInfo(TSBProtectedObjectReadStrategy.orsMinimizeBlockReads));
		assertEquals(TSBProtectedObjectMetadataLocation.omlUnprotectedObject, Reader.getMetadataLocation());
	}
}
