package ObnoRix.Base;

/**
 * Frees resources on the thread of a TResGarbColThread. No unit hands it resources, so its thread
 * procedure has nothing to free and returns.
 */
public class TResourceGarbageCollector extends TSBBaseObject {
	public void threadProc() {
	}
}
