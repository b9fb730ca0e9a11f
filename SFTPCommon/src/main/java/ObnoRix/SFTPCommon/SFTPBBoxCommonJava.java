/*
 * Declares an empty final class, with no fields or methods, that cannot be subclassed.
 */
package ObnoRix.SFTPCommon;

public final class SFTPBBoxCommonJava {

}
