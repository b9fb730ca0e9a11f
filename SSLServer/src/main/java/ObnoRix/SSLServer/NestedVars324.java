/*
 * Record type that holds one public TElSSLServer reference, null until assigned.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars324 extends FpcBaseRecordType {
   public TElSSLServer server;
   public NestedVars324()
   {
   }
}
