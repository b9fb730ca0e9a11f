/*
 * Checks that the BZip2 writer compresses into valid bzip2 the stream its
 * compression-stream-needed event returns, and that Commons Compress reads the input back from it.
 * The test drives the writer's internal begin, update and finish steps in that order, on an
 * in-memory output with a 64 KiB buffer.
 */
package ObnoRix.ZIP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import java.io.ByteArrayInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.jupiter.api.Test;

class TElBZip2WriterTest {
	/** As compress does behind its licence check, with the data supplied by the stream-needed event. */
	@Test
	void writesTheDataTheEventSupplies() throws Exception {
		byte[] Data = ZipTestUnits.text();
		TElBZip2Writer Writer = new TElBZip2Writer();
		Writer.setOnCompressionStreamNeeded(new TSBBZip2CompressionStreamNeededEvent(
				(TSBBZip2CompressionStreamNeededEvent.Callback) Sender -> new TElMemoryStream(Data, 0, Data.length)));
		TElMemoryStream Out = new TElMemoryStream();
		Writer.FOutputStream = Out;
		Writer.FBuffer = new byte[65536];
		Writer.internalBeginCompression();
		// The loop relies on each update call advancing FProcessed toward FFileSize, so it ends
		// once the whole source has been read.
		while (Writer.FFileSize > Writer.FProcessed)
			Writer.internalUpdateCompression();
		Writer.internalFinishCompression();
		byte[] Packed = ZipTestUnits.bytes(Out);
		assertArrayEquals(Data, new BZip2CompressorInputStream(new ByteArrayInputStream(Packed)).readAllBytes());
	}
}
