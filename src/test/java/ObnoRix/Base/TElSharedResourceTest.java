/*
 * Checks the reader-writer lock in TElSharedResource using threads and latches. Several readers
 * hold it at once, and a writer waits until the last reader calls done. A thread holding write
 * access may take read and write again, provided each take is matched by one done.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TElSharedResourceTest
{
	@Test
	void readersShareAndAWriterWaitsForThem() throws InterruptedException
	{
		TElSharedResource res = new TElSharedResource();
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			res.waitToRead();
			reading.countDown();
			try
			{
				release.await();
			}
			catch (InterruptedException e)
			{
			}
			res.done();
		});
		reader.start();
		// The latch confirms the first reader holds read access before the main thread takes read
		// access too.
		assertTrue(reading.await(5, TimeUnit.SECONDS));
		// a second reader gets in at once
		res.waitToRead();
		res.done();
		CountDownLatch written = new CountDownLatch(1);
		Thread writer = new Thread(() -> {
			res.waitToWrite();
			written.countDown();
			res.done();
		});
		writer.start();
		// No write within 100 ms shows the writer is blocked while the first reader still holds
		// read access.
		assertFalse(written.await(100, TimeUnit.MILLISECONDS));
		// Releasing the first reader lets it call done, which must then let the writer in.
		release.countDown();
		assertTrue(written.await(5, TimeUnit.SECONDS));
	}

	@Test
	void aWriterMayTakeItAgainAndGivesItAllBack() throws InterruptedException
	{
		TElSharedResource res = new TElSharedResource();
		res.waitToWrite();
		res.waitToRead();
		res.waitToWrite();
		// Three takes need three done calls. The other thread finishing within 5 s shows nothing
		// is left held.
		res.done();
		res.done();
		res.done();
		Thread other = new Thread(() -> {
			res.waitToWrite();
			res.done();
		});
		other.start();
		other.join(5000);
		assertFalse(other.isAlive());
	}
}
