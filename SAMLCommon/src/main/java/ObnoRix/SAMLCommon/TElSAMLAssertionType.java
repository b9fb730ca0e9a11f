package ObnoRix.SAMLCommon;

// SAMLAssertionType
public class TElSAMLAssertionType extends TElSAMLElement
{
}
