/*
 * Drives TElSftpTransferManager against a simulated server. download() records each read request
 * and uses its list index as the id. reply() answers a request from FILE, either in full (count
 * -1) or with fewer bytes. The tests cover batching, resending short blocks, delivery in file
 * order, error status and upload chunking.
 */
package ObnoRix.SFTPCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBProgressEvent;

class TElSftpTransferManagerTest {
	static final byte[] FILE = new byte[10000];
	static {
		for (int i = 0; i < FILE.length; i++)
			FILE[i] = (byte) (i * 7);
	}

	/** Read requests as the server sees them: {offset, size}; the request id is the list index. */
	final List<long[]> requests = new ArrayList<>();
	final int[] finished = new int[1];
	long progress;

	TElSftpTransferManager download(byte[] target) {
		// The handle is {9}, with one target buffer, the whole 10000-byte file, 4096-byte blocks
		// and two requests per batch.
		TElSftpTransferManager m = new TElSftpTransferManager(new byte[] { 9 }, 0, new byte[][] { target }, 0, FILE.length, 4096, 2,
				TSBSftpTransferDirection.tdDownload, false);
		m.setOnReadRequest(new TSBSftpReadRequestEvent((s, h, off, size) -> {
			requests.add(new long[] { off, size });
			return requests.size() - 1;
		}));
		m.setOnFinish(new TNotifyEvent(s -> finished[0]++));
		m.setOnProgress(new TSBProgressEvent((s, total, current, cancel) -> progress = current));
		return m;
	}

	void reply(TElSftpTransferManager m, int id, int count) {
		long[] r = requests.get(id);
		// The reply's bytes are taken from FILE at the requested offset, so the target ends up
		// right only if the manager places data by request.
		m.processData(id, FILE, (int) r[0], count < 0 ? (int) r[1] : count);
	}

	@Test
	void downloadsIntoABufferFromOutOfOrderAndShortReplies() {
		byte[] target = new byte[FILE.length];
		TElSftpTransferManager m = download(target);
		m.run();
		// 10000 bytes in 4096-byte blocks, two at a time, gives a first batch of {0,4096} and
		// {4096,4096}.
		assertEquals(2, requests.size());
		reply(m, 1, -1);
		assertEquals(2, requests.size(), "the next batch waits for the whole batch");
		reply(m, 0, 1000);
		// the short block is asked again from offset 1000, with the last block
		assertArrayEquals(new long[] { 1000, 3096 }, requests.get(2));
		// 8192 + 1808 ends at 10000, the file length.
		assertArrayEquals(new long[] { 8192, 1808 }, requests.get(3));
		reply(m, 3, -1);
		reply(m, 2, -1);
		assertTrue(m.operationFinished());
		assertEquals(1, finished[0]);
		assertEquals(FILE.length, progress);
		assertArrayEquals(FILE, target);
	}

	@Test
	void withoutABufferDataIsHandedOnInFileOrder() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TElSftpTransferManager m = download(null);
		m.setOnData(new TSBSftpDataEvent((s, data) -> out.write(data, 0, data.length)));
		m.run();
		// Block 1 arrives first, but nothing is handed on until block 0 fills the gap before it.
		reply(m, 1, -1);
		assertEquals(0, out.size());
		reply(m, 0, -1);
		// After the first batch, one request, id 2, covers 8192 up to 10000.
		reply(m, 2, -1);
		assertArrayEquals(FILE, out.toByteArray());
		assertEquals(1, finished[0]);
	}

	@Test
	void anErrorStatusDropsTheBlocksNotYetRequested() {
		TElSftpTransferManager m = download(new byte[FILE.length]);
		m.run();
		// A failure on request 0 stops further requests; the other reply in flight still finishes
		// the operation.
		m.processStatus(0, 4, "Failure");
		assertEquals(4, m.getLastError());
		m.processStatus(1, 0, "");
		assertEquals(2, requests.size());
		assertTrue(m.operationFinished());
		assertEquals(1, finished[0]);
	}

	@Test
	void uploadsInChunksAndMarksTheLastBlock() {
		List<String> writes = new ArrayList<>();
		TElSftpTransferManager m = new TElSftpTransferManager(new byte[] { 9 }, 100, new byte[][] { FILE }, 0, FILE.length, 4096, 8,
				TSBSftpTransferDirection.tdUpload, false);
		m.setOnWriteRequest(new TSBSftpWriteRequestEvent((s, h, buf, start, off, size, last) -> {
			writes.add(start + "@" + off + "+" + size + (last ? " last" : ""));
			return writes.size() - 1;
		}));
		m.run();
		// Remote offsets are the source start plus the base offset 100. With eight requests
		// allowed at once, all three blocks go out in run, and only the last carries the flag.
		assertEquals(List.of("0@100+4096", "4096@4196+4096", "8192@8292+1808 last"), writes);
		m.processStatus(0, 0, "");
		m.processStatus(1, 0, "");
		m.processStatus(2, 0, "");
		assertTrue(m.operationFinished());
	}
}
