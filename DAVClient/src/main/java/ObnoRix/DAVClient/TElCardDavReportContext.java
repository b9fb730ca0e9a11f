package ObnoRix.DAVClient;

import org.freepascal.rtl.TObject;

/**
 * Public fields only; there is no Destroy, so Resp is not freed by this class.
 */
public class TElCardDavReportContext extends TObject
{
  public TElWebDAVMultistatusResponse Resp = null;
  public int P = 0;
  
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper () { }
}
