package ObnoRix.SAMLCommon;

public class TElSAMLServiceNameElement extends TElSAMLLocalizedNameType {
    static {
        fpc_init_typed_consts_helper();
    }

    public TElSAMLServiceNameElement() {
        super();
        // Only this element name sets it apart from ServiceDescription on the shared base.
        super.FElementName = "ServiceName";
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }

    public static void fpc_init_typed_consts_helper() {}
}
