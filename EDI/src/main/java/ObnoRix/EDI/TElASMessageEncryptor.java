/*
 * Declares an empty class with no fields or methods, so anything it does comes from TSBBaseObject.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;

public class TElASMessageEncryptor extends TSBBaseObject {
}
