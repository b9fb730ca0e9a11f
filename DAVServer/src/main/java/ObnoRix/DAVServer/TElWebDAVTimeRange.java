/*
 * Concrete time range type adding nothing to the base parsing and getters.
 */
package ObnoRix.DAVServer;

public class TElWebDAVTimeRange extends TElWebDAVTimeRangeBase {
}
