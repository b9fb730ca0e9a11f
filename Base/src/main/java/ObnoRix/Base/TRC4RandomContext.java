package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The state of an RC4-based random generator that a TLS server environment keeps. Nothing reads
 * or keys it, so it carries no fields.
 */
public class TRC4RandomContext extends FpcBaseRecordType {
}
