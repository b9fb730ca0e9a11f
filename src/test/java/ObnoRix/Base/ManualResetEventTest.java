package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ManualResetEventTest
{
	@Test
	void staysSignaledUntilReset()
	{
		ManualResetEvent e = new ManualResetEvent(false);
		assertFalse(e.waitOne(10));
		new Thread(() -> {
			SBThreading.sleep(20);
			e.set();
		}).start();
		assertTrue(e.waitOne(5000));
		assertTrue(e.waitOne(0));
		e.reset();
		assertFalse(e.waitOne(0));
	}
}
