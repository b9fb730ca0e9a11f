package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TElThreadTest
{
	static class Worker extends TElThread
	{
		volatile int loops;
		final CountDownLatch destroyed = new CountDownLatch(1);

		Worker()
		{
			super(true);
		}

		@Override
		protected void execute()
		{
			while (!getTerminated())
			{
				loops++;
				SBThreading.sleep(1);
			}
		}

		@Override
		public void Destroy()
		{
			super.Destroy();
			destroyed.countDown();
		}
	}

	@Test
	void suspendedThreadRunsOnResumeAndEndsOnTerminate()
	{
		Worker w = new Worker();
		SBThreading.sleep(20);
		assertEquals(0, w.loops);
		w.resume();
		while (w.loops == 0)
			SBThreading.sleep(1);
		w.terminate();
		w.waitFor();
		int loops = w.loops;
		SBThreading.sleep(10);
		assertEquals(loops, w.loops);
	}

	@Test
	void freeOnTerminateFreesTheThreadWhenExecuteEnds() throws InterruptedException
	{
		Worker w = new Worker();
		w.setFreeOnTerminate(true);
		w.resume();
		w.terminate();
		assertTrue(w.destroyed.await(5, TimeUnit.SECONDS));
	}
}
