package ObnoRix.Cloud;

import org.freepascal.rtl.TObject;

/**
 * Name/value pair of a request parameter, ordered by TElOauthReqParamsComparer.
 */
class TElOauthReqParam extends TObject 
{
   protected String FParName;

   protected String FParValue;

   static {
      fpc_init_typed_consts_helper();
   }

   public TElOauthReqParam(String ParName, String ParValue)
   {
      super();
      FParName = ParName;
      FParValue = ParValue;
   }

   public TElOauthReqParam()
   {
      super();
   }

   public static void fpc_init_typed_consts_helper() {
   }

}
