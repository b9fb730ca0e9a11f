package ObnoRix.SAMLCommon;

/**
 * Localized name that only sets the element name. Text and language handling come from
 * TElSAMLLocalizedNameType.
 */
public class TElSAMLOrganizationDisplayNameElement extends TElSAMLLocalizedNameType {

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    public TElSAMLOrganizationDisplayNameElement() 
    {
        super.FElementName = "OrganizationDisplayName";
    }

    public void Destroy() 
    {
        super.Destroy();
    }



    public static void fpc_init_typed_consts_helper() {}
}
