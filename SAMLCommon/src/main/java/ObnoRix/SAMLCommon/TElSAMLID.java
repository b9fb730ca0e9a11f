/*
 * Maps an identifier element name to a new element object: "BaseID" and "NameID" each give their
 * own element type, and any other name gives null.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.system;

public class TElSAMLID extends TElSAMLElement {
public boolean compareTo(TElSAMLID Other) {
    boolean result = false;
    throw new EElSAMLError("Not implemented");
}

/**
 * Names are compared in full, e.g. "NameID" yields a new TElSAMLNameIDElement while "EncryptedID"
 * yields null.
 */
public static TElSAMLID createByName(Class<? extends TElSAMLID> c, String Name) {
    TElSAMLID result = null;
    if (system.fpc_unicodestr_compare_equal(Name, "BaseID") != 0) {
        if (system.fpc_unicodestr_compare_equal(Name, "NameID") != 0) {
            result = null;
        } else {
            result = new TElSAMLNameIDElement();
        }
    } else {
        result = new TElSAMLBaseIDElement();
    }
    return result;
}
}
