/*
 * Wraps a handler that receives the sender and one line of text as a String; invoke packs both
 * into an array and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSTextDataAsStringEvent extends FpcBaseProcVarType
{
public TSBFTPSTextDataAsStringEvent(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSTextDataAsStringEvent(TMethod method){
	super(method);
}

public TSBFTPSTextDataAsStringEvent(){
}
public final void invoke(TObject Sender, String TextLine){
	Object[] params;
	params = new Object[]{ Sender, TextLine };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsTextDataAsStringEventCallback(TObject Sender, String TextLine);
}

public TSBFTPSTextDataAsStringEvent(Callback callback) {
	// The name and parameter types given here are those of the Callback method, which selects it
	// as the target.
	super(callback, "tsbftpsTextDataAsStringEventCallback", new Class[]{
	TObject.class	,
	String.class	});
}

}
