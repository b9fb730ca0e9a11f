/*
 * Declares the ManageNameIDResponse element, reusing all status-response handling from
 * TElSAMLStatusResponseType unchanged.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLManageNameIDResponseElement extends TElSAMLStatusResponseType
{
    public TElSAMLManageNameIDResponseElement()
    {
        super();
        super.FElementName = "ManageNameIDResponse";
    }

    public void Destroy()
    {
        super.Destroy();
    }
}
