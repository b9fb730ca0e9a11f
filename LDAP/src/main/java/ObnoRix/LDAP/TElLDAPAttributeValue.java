/*
 * Holds one LDAP attribute value as bytes. The input is copied on construction and in setValue,
 * and toString renders the value as UTF-8 text.
 */
package ObnoRix.LDAP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElLDAPAttributeValue extends TObject {
  byte[] FValue;

  public final void setValue(byte[] Val) {
    FValue = SBUtils.cloneArray(Val);
  }

  public TElLDAPAttributeValue(byte[] Value) {
    FValue = SBUtils.cloneArray(Value);
  }

  public void Destroy() {
    byte[][] valueHolder = new byte[1][];
    system.fpc_initialize_array_dynarr(valueHolder, 0);
    byte[][] valueCopy = valueHolder;
    valueCopy[0] = FValue;
    SBUtils.releaseArray(valueCopy);
    FValue = valueCopy[0];
    super.Destroy();
  }

  /**
   * Returns the stored array itself, not a copy, so writes by the caller change this value.
   */
  public byte[] getValue() {
    byte[] result = new byte[0];
    result = FValue;
    return result;
  }

  public String toString() {
    String result = "";
    result = SBUtils.getStringUTF8(FValue, 0, (FValue == null) ? 0 : FValue.length);
    return result;
  }
  
  public TElLDAPAttributeValue() {
  }
  
}
