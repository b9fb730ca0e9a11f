/*
 * Base one-time-use cache: lock and unlock only toggle FLocked, clear does nothing, add returns 0
 * and find always returns false. On its own, it never reports an assertion as already seen.
 */
package ObnoRix.SAMLSP;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SAMLCommon.TElSAMLAssertionElement;

public class TElSAMLCustomOneTimeUseCache extends TSBBaseObject {
	protected boolean FLocked;

	public void Destroy() {
		super.Destroy();
	}

	public void lock() {
		FLocked = true;
	}

	public void unlock() {
		FLocked = false;
	}

	public void clear() {
	}

	public int add(TElSAMLAssertionElement Assertion) {
		int result = 0;
		result = 0;
		return result;
	}

	public boolean find(TElSAMLAssertionElement Assertion) {
		boolean result = false;
		result = false;
		return result;
	}

	public TElSAMLCustomOneTimeUseCache() {
	}
}
