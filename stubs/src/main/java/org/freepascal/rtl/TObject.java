/*
 * Stand-in for TObject of the Free Pascal JVM runtime (org.freepascal.rtl), which can't be had from a
 * registry: the root of the translated classes. Destroy is the destructor that subclasses override and
 * chain with super.Destroy(); Free runs it.
 */
package org.freepascal.rtl;

public class TObject {
	public TObject() {
	}

	public void Destroy() {
	}

	public void Free() {
		Destroy();
	}
}
