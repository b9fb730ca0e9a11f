package ObnoRix.SAMLCommon;

public class TElSAMLServiceDescriptionElement extends TElSAMLLocalizedNameType {
    static {
        fpc_init_typed_consts_helper();
    }

    public TElSAMLServiceDescriptionElement() {
        super();
        // Only this element name sets it apart from ServiceName on the shared base.
        super.FElementName = "ServiceDescription";
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }

    public static void fpc_init_typed_consts_helper() {}
}
