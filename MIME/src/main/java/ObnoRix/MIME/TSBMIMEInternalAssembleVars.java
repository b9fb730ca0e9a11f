/*
 * Holds, in one object, the local state that an outer routine working on a TElMessagePart shares
 * with its nested routines, so those routines can read and update it. The fields cover the message
 * part itself, source, output and destination streams, charset and encoding choices, and working
 * counters.
 */
package ObnoRix.MIME;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseRecordType;

/* shared locals of a nested routine */
final class TSBMIMEInternalAssembleVars
    extends FpcBaseRecordType {
    /**
     * Each record gets its own TSBBoolean object, so a nested routine can flip these flags and the
     * outer routine sees the change without any sharing between records.
     */
    public TSBBoolean bIsHandled = new TSBBoolean();
    public TElMessagePart self;
    public TAnsiStringMIMEStream smDestination;
    public String ActualCharset;
    /**
     * Starts at auto-detection until the routine assigns another header encoding.
     */
    public TElHeaderEncoding HeaderEncoding = TElHeaderEncoding.heAutoDetect;
    public String BodyEncoding;
    public String AttachEncoding;
    public TSBBoolean bStopAssemble = new TSBBoolean();
    public TSBBoolean bHeaderChanged = new TSBBoolean();
    public TSBBoolean bAssembleSource = new TSBBoolean();
    public String sEncoding;
    public AnsistringClass sTmp;
    /**
     * Like the other int fields, this starts at 0 whenever a record is created.
     */
    public int rTmp;
    public int iAssembleLevel;
    public String origEncoding;
    public TElMimeEncodingStream smMimeEnc;
    public TElConverter Conv;
    public TAnsiStringMIMEStream smOut;
    public int iDataLen;
    public TAnsiStringMIMEStream smInp;
    public TSBBoolean bDataIsText = new TSBBoolean();
    public String AText;
    public int iPos;
    public TAnsiStringMIMEStream refDataStream;
    /**
     * Defaults to 7-bit until the routine picks another data encoding.
     */
    public TElDataEnc DataEnc = TElDataEnc.de7Bit;
    public String wStr;

    public TSBMIMEInternalAssembleVars() {
    }
    }
