package ObnoRix.PKI;

import ObnoRix.Base.TElASN1CustomTag;

import org.freepascal.rtl.TObject;

/**
 * A CMC BodyPartReference (RFC 5272): a body part ID (TElBodyPartID) or a body part path
 * (TElBodyPartPath), read from and written into an ASN.1 tag.
 */
public abstract class TElBodyPartReference extends TObject
{
	protected abstract void saveToTag(TElASN1CustomTag Tag);

	protected abstract void loadFromTag(TElASN1CustomTag Tag);
}
