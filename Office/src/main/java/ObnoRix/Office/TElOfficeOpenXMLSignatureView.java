/*
 * Base view that links a signature display object to its package and keeps its signature handler
 * reference; attaching a handler goes through the package, which receives this view.
 */
package ObnoRix.Office;

import org.freepascal.rtl.TObject;

public class TElOfficeOpenXMLSignatureView extends TObject {
   protected TElOfficeOpenXMLPackage FPackage;
   protected TElOfficeOpenXMLCustomSignatureHandler FSignatureHandler;

   /**
    * Without a package there is nothing to attach to, so the not-attached error is thrown; this
    * method does not assign FSignatureHandler itself.
    */
   public final void setSignatureHandler(TElOfficeOpenXMLCustomSignatureHandler Value) {
      if (this.FPackage != null) {
         this.FPackage.attachSignatureHandlerToSignatureView(Value, this);
      } else {
         throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
      }
   }

   public TElOfficeOpenXMLSignatureView(TElOfficeOpenXMLPackage APackage) {
      this.FPackage = APackage;
      this.FSignatureHandler = null;
   }

   @Override
   public void Destroy() {
      this.FPackage = null;
      this.FSignatureHandler = null;
      super.Destroy();
   }

   public TElOfficeOpenXMLCustomSignatureHandler getSignatureHandler() {
      TElOfficeOpenXMLCustomSignatureHandler result = null;
      result = this.FSignatureHandler;
      return result;
   }

   public TElOfficeOpenXMLPackage getPackage() {
      TElOfficeOpenXMLPackage result = null;
      result = this.FPackage;
      return result;
   }

   public TElOfficeOpenXMLSignatureView() {
   }
}
