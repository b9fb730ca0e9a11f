/*
 * Stand-in for FpcBaseRecordType of the Free Pascal JVM runtime (org.freepascal.rtl): the base of Pascal
 * records, which have value semantics. fpcDeepCopy copies every field into another record of the same type,
 * nested records by value and the rest (objects, dynamic arrays) by reference, as Pascal does; records with
 * static arrays override it.
 */
package org.freepascal.rtl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class FpcBaseRecordType implements Cloneable {
	public void fpcDeepCopy(FpcBaseRecordType dest) {
		for (Class<?> c = getClass(); c != FpcBaseRecordType.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0)
					continue;
				try {
					f.setAccessible(true);
					f.set(dest, copyValue(f.get(this)));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	static Object copyValue(Object v) {
		if (v instanceof FpcBaseRecordType)
			return ((FpcBaseRecordType) v).clone();
		return v;
	}

	public void fpcInitializeRec() {
	}

	@Override
	public Object clone() {
		try {
			FpcBaseRecordType r = (FpcBaseRecordType) super.clone();
			fpcDeepCopy(r);
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
