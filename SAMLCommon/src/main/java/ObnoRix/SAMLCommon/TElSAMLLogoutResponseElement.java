/*
 * Logout response: all status-response handling is inherited; only the element name LogoutResponse
 * is set.
 */
package ObnoRix.SAMLCommon;

//response to TElSAMLLogoutRequestElement


public class TElSAMLLogoutResponseElement extends TElSAMLStatusResponseType 
{
    
    public TElSAMLLogoutResponseElement()
    {
        FElementName = "LogoutResponse";
    }
    
    public void Destroy()
    {
        super.Destroy();
    }
}
