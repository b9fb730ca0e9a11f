/*
 * Holds a multistatus response reference next to a public integer field P.
 */
package ObnoRix.DAVClient;

import org.freepascal.rtl.TObject;

public class TElCardDavReportContext extends TObject
{
  public TElWebDAVMultistatusResponse Resp = null;
  public int P = 0;
}
