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

	/** Passes false to the base constructor and then sets up its field, as the create class methods' classes do. */
	static class Named extends TElThread
	{
		final String Name;
		volatile String Seen;

		Named(String Name)
		{
			super(false);
			SBThreading.sleep(50); // the rest of a constructor's setup
			this.Name = Name;
		}

		@Override
		protected void execute()
		{
			Seen = Name;
		}
	}

	@Test
	void aThreadCreatedNotSuspendedRunsExecuteOnlyOnceConstructed()
	{
		Named T = new Named("set up");
		assertFalse(T.getExecuted());
		T.resume();
		T.waitFor();
		assertEquals("set up", T.Seen);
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
