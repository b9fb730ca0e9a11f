/*
 * Wraps a handler that receives the encrypted element, the decryptor, the failure status and a
 * params object to fill. Invoke returns nothing, so the retry decision and the key come back only
 * through Params.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the key that decrypts EncryptedData after the decryptor failed with Status; the handler fills Params (Result true to try again with Params.KeyData).
 */
public final class TSBXMLDecryptKeyDataEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElXMLDOMElement EncryptedData, TElXMLDecryptor Decryptor, int Status, TELXMLDecryptKeyDataEventParams Params)
	{
		// Status is boxed to an Integer, and the slots keep the same order as paramTypes.
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = EncryptedData;
		args[2] = Decryptor;
		args[3] = Status;
		args[4] = Params;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbXMLDecryptKeyDataEventCallback(TObject Sender, TElXMLDOMElement EncryptedData, TElXMLDecryptor Decryptor, int Status, TELXMLDecryptKeyDataEventParams Params);
	}

	public TSBXMLDecryptKeyDataEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBXMLDecryptKeyDataEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBXMLDecryptKeyDataEvent()
	{
		super();
	}

	public TSBXMLDecryptKeyDataEvent(Callback intf)
	{
		Class[] paramTypes = new Class[5];
		paramTypes[0] = TObject.class;
		paramTypes[1] = TElXMLDOMElement.class;
		paramTypes[2] = TElXMLDecryptor.class;
		// Integer.TYPE, so the lookup matches an int Status parameter and not an Integer one.
		paramTypes[3] = Integer.TYPE;
		paramTypes[4] = TELXMLDecryptKeyDataEventParams.class;
		// Bound by this exact name and the five types, then deep-copied into this event's method.
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbXMLDecryptKeyDataEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
