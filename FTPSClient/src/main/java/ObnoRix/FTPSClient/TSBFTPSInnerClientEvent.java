/*
 * Wraps a handler that receives the sender and a TElSimpleFTPSClient instance; invoke packs both
 * into an array and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSInnerClientEvent extends FpcBaseProcVarType
{
public TSBFTPSInnerClientEvent(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSInnerClientEvent(TMethod method){
	super(method);
}

public TSBFTPSInnerClientEvent(){
}
public final void invoke(TObject Sender, TElSimpleFTPSClient Client){
	Object[] params;
	params = new Object[]{ Sender, Client };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsInnerClientEventCallback(TObject Sender, TElSimpleFTPSClient Client);
}

public TSBFTPSInnerClientEvent(Callback callback) {
	// The name and parameter types given here are those of the Callback method, which selects it
	// as the target.
	super(callback, "tsbftpsInnerClientEventCallback", new Class[]{
	TObject.class	,
	TElSimpleFTPSClient.class	});
}

}
