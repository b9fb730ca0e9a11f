package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElTimerTest
{
	final CountDownLatch ticks = new CountDownLatch(3);
	final AtomicInteger count = new AtomicInteger();

	void onTimer(TObject Sender)
	{
		count.incrementAndGet();
		ticks.countDown();
	}

	@Test
	void firesWhileEnabledOnly() throws InterruptedException
	{
		TElTimer t = new TElTimer();
		t.setRecreateThreads(true);
		t.setOnTimer(new TNotifyEvent(this, "onTimer", new Class[] {TObject.class}));
		t.setInterval(5);
		t.setEnabled(true);
		assertTrue(ticks.await(5, TimeUnit.SECONDS));
		t.setEnabled(false);
		SBThreading.sleep(20);
		int n = count.get();
		SBThreading.sleep(50);
		assertEquals(n, count.get());
		t.Free();
	}
}
