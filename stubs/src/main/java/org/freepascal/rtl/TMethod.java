/*
 * Stand-in for TMethod of the Free Pascal JVM runtime (org.freepascal.rtl): a method pointer, the method
 * (code) and the object or class it is called on (data).
 */
package org.freepascal.rtl;

import java.lang.reflect.Method;

public class TMethod extends FpcBaseRecordType {
	public Method code;
	public Object data;

	public TMethod() {
	}

	public TMethod(Object data, Method code) {
		this.data = data;
		this.code = code;
	}

	@Override
	public void fpcDeepCopy(FpcBaseRecordType dest) {
		((TMethod) dest).code = code;
		((TMethod) dest).data = data;
	}
}
