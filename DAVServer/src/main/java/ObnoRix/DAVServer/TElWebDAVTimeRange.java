package ObnoRix.DAVServer;

/**
 * Adds no members; everything comes from TElWebDAVTimeRangeBase.
 */
public class TElWebDAVTimeRange extends TElWebDAVTimeRangeBase {
  static {
    fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
