/*
 * Declares an empty class that adds nothing to TSBBaseObject.
 */
package ObnoRix.MIME;

import ObnoRix.Base.TSBBaseObject;

public class TElDomainKeysClass extends TSBBaseObject
{
}
