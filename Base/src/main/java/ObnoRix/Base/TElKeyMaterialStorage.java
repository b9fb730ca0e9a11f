package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * A list of public key materials (for instance the raw public keys a TLS client may present).
 */
public class TElKeyMaterialStorage extends TSBBaseObject
{
	protected TObject FOwner;
	protected final ArrayList<TElPublicKeyMaterial> FKeys = new ArrayList<TElPublicKeyMaterial>();

	public TElKeyMaterialStorage(TObject Owner)
	{
		super();
		FOwner = Owner;
	}

	/** Adds Key to the list; returns its index. */
	public int add(TElPublicKeyMaterial Key)
	{
		FKeys.add(Key);
		return FKeys.size() - 1;
	}

	public void clear()
	{
		FKeys.clear();
	}

	public int getCount()
	{
		return FKeys.size();
	}

	public TElPublicKeyMaterial getKeys(int Index)
	{
		return FKeys.get(Index);
	}

	/** Replaces the list by the keys of Source. */
	public void importFrom(TElKeyMaterialStorage Source)
	{
		FKeys.clear();
		FKeys.addAll(Source.FKeys);
	}
}
