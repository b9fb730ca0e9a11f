/*
 * Record type with two public byte arrays, Extensions and hiddenExtensions, both null until
 * assigned.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSSLServerTls1WriteExtensionsVars extends FpcBaseRecordType {
   public byte[] Extensions;
   
   public byte[] hiddenExtensions;
   public TSBSSLServerTls1WriteExtensionsVars()
   {
   }
}
