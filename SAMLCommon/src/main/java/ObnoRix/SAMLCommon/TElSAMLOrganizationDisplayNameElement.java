/*
 * Gives the element the name OrganizationDisplayName; all other behaviour is inherited from
 * TElSAMLLocalizedNameType.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLOrganizationDisplayNameElement extends TElSAMLLocalizedNameType {
    
    public TElSAMLOrganizationDisplayNameElement() 
    {
        super.FElementName = "OrganizationDisplayName";
    }

    public void Destroy() 
    {
        super.Destroy();
    }


}
