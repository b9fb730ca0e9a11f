/*
 * Carries a raw public key check to the owner's handler: invoke packs the sender, the key material
 * and the Validate object into a three-element array for invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Lets the owner validate the raw public key (RFC 7250) the peer authenticates with: Validate is set
 * to false to refuse it.
 */
public final class TSBRawPublicKeyValidateEvent extends FpcBaseProcVarType
{
	/**
	 * The handler's verdict comes back through the Validate object, which a plain boolean argument
	 * could not return.
	 */
	public final void invoke(TObject Sender, TElPublicKeyMaterial PublicKey, TSBBoolean Validate)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = PublicKey;
		args[2] = Validate;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBRawPublicKeyValidateEventCallback(TObject Sender, TElPublicKeyMaterial PublicKey, TSBBoolean Validate);
	}

	public TSBRawPublicKeyValidateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBRawPublicKeyValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBRawPublicKeyValidateEvent()
	{
		super();
	}

	/**
	 * Binding goes by name and these parameter classes, which must match the Callback signature.
	 */
	public TSBRawPublicKeyValidateEvent(Callback intf)
	{
		super(intf, "tSBRawPublicKeyValidateEventCallback", new Class[] { TObject.class, TElPublicKeyMaterial.class, TSBBoolean.class });
	}
}
