/*
 * Keeps an in-memory list of one-time-use records guarded by a TElSharedResource write lock. add
 * appends a record built from the assertion's ID and issue instant, and find scans for a record
 * matching both. clear frees every record and empties the list. Each of these takes lock() and
 * releases it in a finally block.
 */
package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.SAMLCommon.TElSAMLAssertionElement;

public class TElSAMLMemoryOneTimeUseCache extends TElSAMLCustomOneTimeUseCache {
	protected TElSharedResource FMtx = new TElSharedResource();
	protected ArrayList FList = new ArrayList();
	/**
	 * lock() reads this before taking the mutex, so a write made by another thread must be
	 * visible; hence volatile.
	 */
	private volatile Thread FLockOwner = null;

	public void Destroy() {
		TElSAMLOneTimeUseRecord Rec = null;
		int i = 0;
		FMtx.waitToWrite();
		try {
			// The bound is computed once. For an empty list it is -1 and the loop exits at once.
			// The end check before i++ stops on the last index without stepping past it.
			int ForEndVar1 = FList.getCount() - 1;
			i = 0;
			for (;;) {
				if (!(ForEndVar1 >= i)) {
					break;
				}
				Rec = ((TElSAMLOneTimeUseRecord) (FList.getItem(i)));
				{
					Object[] RecHolder = new Object[1];
					RecHolder[0] = Rec;
					SBUtils.freeAndNil(RecHolder);
					Rec = ((TElSAMLOneTimeUseRecord) (RecHolder[0]));
				}
				if (ForEndVar1 <= i) {
					break;
				}
				i++;
			}
			{
				Object[] ListHolder = new Object[1];
				ListHolder[0] = FList;
				SBUtils.freeAndNil(ListHolder);
				ArrayList freedList;
				freedList = ((ArrayList) (ListHolder[0]));
				FList = freedList;
			}
		} finally {
			{
				Object[] MtxHolder;
				MtxHolder = new Object[1];
				MtxHolder[0] = FMtx;
				SBUtils.freeAndNil(MtxHolder);
				TElSharedResource freedMtx;
				freedMtx = ((TElSharedResource) (MtxHolder[0]));
				FMtx = freedMtx;
			}
		}
		super.Destroy();
	}

	/**
	 * Not counted. A lock() by the thread that holds the lock returns at once, and its first
	 * unlock() releases the mutex. A caller holding lock() around clear, add or find loses the
	 * lock when those return.
	 */
	public void lock() {
		if (FLockOwner != Thread.currentThread()) {
			FMtx.waitToWrite();
			FLockOwner = Thread.currentThread();
			super.FLocked = true;
		}
	}

	public void unlock() {
		if (FLockOwner == Thread.currentThread()) {
			FLockOwner = null;
			super.FLocked = false;
			FMtx.done();
		}
	}

	public void clear() {
		TElSAMLOneTimeUseRecord Rec = null;
		int i = 0;
		lock();
		try {
			int ForEndVar2 = FList.getCount() - 1;
			i = 0;
			for (;;) {
				if (!(ForEndVar2 >= i)) {
					break;
				}
				Rec = ((TElSAMLOneTimeUseRecord) (FList.getItem(i)));
				{
					Object[] RecHolder = new Object[1];
					RecHolder[0] = Rec;
					SBUtils.freeAndNil(RecHolder);
					Rec = ((TElSAMLOneTimeUseRecord) (RecHolder[0]));
				}
				if (ForEndVar2 <= i) {
					break;
				}
				i++;
			}
			((java.util.ArrayList) FList).clear();
		} finally {
			unlock();
		}
	}

	public int add(TElSAMLAssertionElement Assertion) {
		int result = 0;
		Object o = null;
		// The record is built before lock(), so only the list insertion runs under the mutex. The
		// result is whatever FList.add returns.
		TElSAMLOneTimeUseRecord Rec = new TElSAMLOneTimeUseRecord();
		Rec.setID(SBStrUtils.stringSubstring(Assertion.getID(), 1));
		Rec.setIssueInstant(Assertion.getIssueInstant());
		lock();
		try {
			result = FList.add(Rec);
		} finally {
			unlock();
		}
		return result;
	}

	public boolean find(TElSAMLAssertionElement Assertion) {
		boolean result = false;
		int i = 0;
		result = false;
		lock();
		try {
			int ForEndVar3 = FList.getCount() - 1;
			i = 0;
			do {
				if (!(ForEndVar3 >= i)) {
					break;
				}
				// A match needs an equal ID string and an issue instant that dateTimeCompare
				// reports as 0, and the scan stops at the first match. Example: with 3 records the
				// bound is 2, so indexes 0, 1 and 2 are checked.
				if (SBStrUtils.stringEquals(Assertion.getID(), ((TElSAMLOneTimeUseRecord) (FList.getItem(i))).getID())
						&& (SBUtils.dateTimeCompare(Assertion.getIssueInstant(),
								((TElSAMLOneTimeUseRecord) (FList.getItem(i))).getIssueInstant()) == 0)) {
					result = true;
					break;
				}
				i++;
			} while (!(ForEndVar3 < i));
		} finally {
			unlock();
		}
		return result;
	}

	public TElSAMLMemoryOneTimeUseCache() {
	}
}
