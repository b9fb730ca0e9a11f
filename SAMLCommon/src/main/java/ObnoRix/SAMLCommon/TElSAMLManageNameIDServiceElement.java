/*
 * Declares the ManageNameIDService endpoint element, reusing TElSAMLEndpointType behaviour under
 * its own element name.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLManageNameIDServiceElement extends TElSAMLEndpointType
{
    public TElSAMLManageNameIDServiceElement()
    {
        super();
        super.FElementName = "ManageNameIDService";
    }

    public void Destroy()
    {
        super.Destroy();
    }
}
