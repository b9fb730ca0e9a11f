package ObnoRix.SSLServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars245 extends FpcBaseRecordType {
   /**
    * Both arrays stay null until a caller assigns them.
    */
   public byte[] Extensions;
   
   public byte[] hiddenExtensions;
   public NestedVars245()
   {
   }
}
