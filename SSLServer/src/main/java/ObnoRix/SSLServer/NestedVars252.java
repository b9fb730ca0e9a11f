/*
 * Empty record type extending FpcBaseRecordType with no fields of its own.
 */
package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars252 extends FpcBaseRecordType {
   public NestedVars252()
   {
   }
}
