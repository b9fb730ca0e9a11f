/*
 * Drives TElSftpRemovalManager without a server. The removal request handler records each name and
 * returns its list index as the request id, and the test answers through processStatus in its own
 * order.
 */
package ObnoRix.SFTPCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;

class TElSftpRemovalManagerTest {
	@Test
	void removesFilesInBatchesAndCollectsTheFailures() {
		TElStringList names = new TElStringList();
		names.add("/a");
		names.add("/b");
		names.add("/c");
		List<String> sent = new ArrayList<>();
		int[] finished = new int[1];
		// Batches of two: run sends /a and /b, and /c is sent only once both have been answered.
		TElSftpRemovalManager m = new TElSftpRemovalManager(names, 2);
		m.setOnRemovalRequest(new TSBSftpRemovalRequestEvent((s, name) -> {
			sent.add(name);
			return sent.size() - 1;
		}));
		m.setOnFinish(new TNotifyEvent(s -> finished[0]++));
		m.run();
		assertEquals(List.of("/a", "/b"), sent);
		// The failing status for request 1 is kept with its code 2, its message and the file name
		// /b.
		assertTrue(m.processStatus(1, 2, "No such file"));
		assertEquals(2, sent.size());
		assertTrue(m.processStatus(0, 0, ""));
		assertEquals(List.of("/a", "/b", "/c"), sent);
		assertTrue(m.processStatus(2, 0, ""));
		assertTrue(m.operationFinished());
		assertEquals(1, finished[0]);
		assertEquals(1, m.getErrorList().getCount());
		assertEquals("No such file", m.getErrorList().getString(0));
		assertEquals(2, m.getErrorList().getObject(0));
		assertEquals("/b", m.getErrorFilenames().getString(0));
	}
}
