/*
 * Stand-in for FpcBaseProcVarType of the Free Pascal JVM runtime (org.freepascal.rtl): a procedure variable
 * (event handler). It holds a TMethod, looked up by name and parameter types on an object, or on a class for
 * class methods, whose static method then takes the class as its first argument. The event types extend it
 * and call invokeObjectFunc with their arguments; var parameters are passed as one-element arrays.
 */
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FpcBaseProcVarType implements Cloneable {
	public TMethod method = new TMethod();

	public FpcBaseProcVarType() {
	}

	public FpcBaseProcVarType(TMethod meth) {
		meth.fpcDeepCopy(method);
	}

	public FpcBaseProcVarType(Object inst, String methodName, Class[] paramTypes) {
		method.data = inst;
		method.code = findMethod(inst instanceof Class ? (Class<?>) inst : inst.getClass(), methodName, paramTypes);
	}

	static Method findMethod(Class<?> cls, String name, Class<?>[] types) {
		// a public interface method first, so that handlers in classes that aren't public can be called
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			for (Class<?> i : c.getInterfaces())
				try {
					return i.getMethod(name, types);
				} catch (NoSuchMethodException e) {
				}
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
			}
		throw new IllegalArgumentException("No method " + name + " in " + cls.getName());
	}

	public Object invokeObjectFunc(Object[] args) {
		Method m = method.code;
		if (m == null)
			throw new NullPointerException("Procedure variable is not assigned");
		Object target = method.data;
		if (Modifier.isStatic(m.getModifiers())) {
			if (target instanceof Class && m.getParameterCount() == args.length + 1) {
				Object[] withClass = new Object[args.length + 1];
				withClass[0] = target;
				System.arraycopy(args, 0, withClass, 1, args.length);
				args = withClass;
			}
			target = null;
		}
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public void fpcDeepCopy(FpcBaseProcVarType dest) {
		method.fpcDeepCopy(dest.method);
	}

	@Override
	public Object clone() {
		try {
			FpcBaseProcVarType r = (FpcBaseProcVarType) super.clone();
			r.method = new TMethod(method.data, method.code);
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
