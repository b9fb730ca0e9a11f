/*
 * Holds one SFTP extended attribute as a raw type and data byte pair and serializes it as two SSH
 * strings. Subclasses decode their own fields from the pair in loadFromBuffer and encode them back
 * in saveToBuffer, which write calls before serializing. On a base instance, loadFromBuffer
 * decodes nothing and saveToBuffer only empties the pair. Setting a remote charset name creates a
 * pair of converters between that charset and unicode; setRemoteCharset and Destroy create and
 * free the two converters together. assign copies the pair, the UTF-8 flag and the charset from
 * another attribute.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TPlConverter;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TSBSftpExtendedAttribute
        extends
            TObject {
    /**
     * Type name of the attribute, serialized first by write.
     */
    byte[] FExtType;
    /**
     * Payload bytes, serialized second by write.
     */
    byte[] FExtData;
    boolean FUseUTF8;
    String FRemoteCharset;
    /**
     * Converts from the remote charset into unicode; null whenever no remote charset is set.
     */
    TPlConverter FRemoteEncodingToLocal /* defaultValue: null */;
    /**
     * Converts from unicode into the remote charset; created and freed together with the converter
     * above.
     */
    TPlConverter FRemoteEncodingFromLocal /* defaultValue: null */;

    {
        FUseUTF8 = false;
        FRemoteCharset = "";
        FRemoteEncodingToLocal = null;
        FRemoteEncodingFromLocal = null;
    }

    public void Destroy() {
        // The two converters are only ever created and freed as a pair, so checking one is enough.
        if (FRemoteEncodingToLocal != null) {
            {
                Object[] objRef0 = new Object[1];
                objRef0[0] = FRemoteEncodingToLocal;
                SBUtils.freeAndNil(objRef0);
                FRemoteEncodingToLocal = (TPlConverter) objRef0[0];
            }
            {
                Object[] objRef1 = new Object[1];
                objRef1[0] = FRemoteEncodingFromLocal;
                SBUtils.freeAndNil(objRef1);
                FRemoteEncodingFromLocal = (TPlConverter) objRef1[0];
            }
        }
        {
            final byte[][] ptrRef = new byte[1][];
            system.fpc_initialize_array_dynarr(ptrRef, 0);
            final byte[][] ref0 = ptrRef;
            ref0[0] = FExtData;
            SBUtils.releaseArray(ref0);
            FExtData = ref0[0];
        }
        {
            final String[] ptrRef = new String[1];
            system.fpc_initialize_array_unicodestring(ptrRef, 0);
            final String[] ref0 = ptrRef;
            ref0[0] = FRemoteCharset;
            SBUtils.releaseString(ref0);
            FRemoteCharset = ref0[0];
        }
        super.Destroy();
    }

    public TSBSftpExtendedAttribute() {
        super();
        FUseUTF8 = false;
        FRemoteCharset = "";
        FRemoteEncodingToLocal = null;
        FRemoteEncodingFromLocal = null;
    }

    /**
     * A null or empty name frees the converters and clears the charset. Any other name creates the
     * converter pair on first use, with unicode fixed as the local side of both. It then points
     * the remote side of both at the new name, so a later call only retargets the existing pair.
     */
    public final void setRemoteCharset(String Value) {
        if ((Value == null ? 0 : Value.length()) != 0) {
            if (FRemoteEncodingToLocal == null) {
                FRemoteEncodingToLocal = new TPlConverter();
                FRemoteEncodingFromLocal = new TPlConverter();
                FRemoteEncodingToLocal.setDstCharsetName("unicode");
                FRemoteEncodingFromLocal.setSrcCharsetName("unicode");
            }
            FRemoteCharset = Value;
            FRemoteEncodingToLocal.setSrcCharsetName(Value);
            FRemoteEncodingFromLocal.setDstCharsetName(Value);
        } else {
            if (FRemoteEncodingToLocal != null) {
                {
                    Object[] objRef0 = new Object[1];
                    objRef0[0] = FRemoteEncodingToLocal;
                    SBUtils.freeAndNil(objRef0);
                    FRemoteEncodingToLocal = (TPlConverter) objRef0[0];
                }
                {
                    Object[] objRef1 = new Object[1];
                    objRef1[0] = FRemoteEncodingFromLocal;
                    SBUtils.freeAndNil(objRef1);
                    FRemoteEncodingFromLocal = (TPlConverter) objRef1[0];
                }
            }
            FRemoteCharset = "";
        }
    }

    public void assign(TSBSftpExtendedAttribute Source) {
        // A null Source also fails this check, so assign throws rather than dereferencing it.
        if (!(Source instanceof TSBSftpExtendedAttribute)) {
            throw new EElSFTPError("Invalid parameter");
        }
        FExtType = SBUtils.cloneArray(Source.FExtType);
        FExtData = SBUtils.cloneArray(Source.FExtData);
        FUseUTF8 = Source.FUseUTF8;
        // Going through the setter builds this object's own converters for the copied charset
        // instead of sharing those of Source.
        setRemoteCharset(Source.getRemoteCharset());
    }

    public void assignTo(TSBSftpExtendedAttribute Dest) {
        if (!(Dest instanceof TSBSftpExtendedAttribute)) {
            throw new EElSFTPError("Invalid parameter");
        }
        Dest.assign(this);
    }

    /**
     * A base attribute has no fields to decode, so loading always reports failure; the versions
     * extension overrides this and returns true when FExtType matches its name.
     */
    public boolean loadFromBuffer() {
        boolean result = false;
        result = false;
        return result;
    }

    public void saveToBuffer() {
        // write never calls this on a base instance, so a base attribute keeps whatever arrays
        // were set through the setters.
        FExtType = new byte[0];
        FExtData = new byte[0];
    }

    /**
     * Writes two SSH strings, type then data. saveToBuffer runs first so a subclass's fields are
     * encoded into the arrays before they are written; a base attribute holds them directly.
     */
    public final byte[] write() {
        byte[] result = new byte[0];
        byte[] bt1 = new byte[0];
        byte[] bt2 = new byte[0];
        try {
            if (getClass() != TSBSftpExtendedAttribute.class) {
                saveToBuffer();
            }
            bt1 = SBSSHUtils.writeString(FExtType, false);
            bt2 = SBSSHUtils.writeString(FExtData, false);
            result = SBUtils.sbConcatArrays(bt1, bt2);
            {
                final byte[][] ptrRef = new byte[1][];
                system.fpc_initialize_array_dynarr(ptrRef, 0);
                final byte[][] ref0 = ptrRef;
                ref0[0] = bt1;
                SBUtils.releaseArray(ref0);
                bt1 = ref0[0];
            }
            {
                final byte[][] ptrRef = new byte[1][];
                system.fpc_initialize_array_dynarr(ptrRef, 0);
                final byte[][] ref0 = ptrRef;
                ref0[0] = bt2;
                SBUtils.releaseArray(ref0);
                bt2 = ref0[0];
            }
        } catch (final Exception e) {
            // The default handler decides the outcome: either the exception propagates, or write
            // returns an empty array.
            if (SBUtils.defaultExceptionHandler(e)) {
                throw e;
            } else {
                result = new byte[0];
            }
        }
        return result;
    }

    public byte[] getExtType() {
        byte[] result = new byte[0];
        // Returns the stored array itself, so changes the caller makes to it show up in later
        // writes.
        result = FExtType;
        return result;
    }

    public void setExtType(byte[] newValue) {
        FExtType = newValue;
    }

    public byte[] getExtData() {
        byte[] result = new byte[0];
        result = FExtData;
        return result;
    }

    public void setExtData(byte[] newValue) {
        FExtData = newValue;
    }

    public boolean getUseUTF8() {
        boolean result = false;
        result = FUseUTF8;
        return result;
    }

    public void setUseUTF8(boolean newValue) {
        FUseUTF8 = newValue;
    }

    public String getRemoteCharset() {
        String result = "";
        result = FRemoteCharset;
        return result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }

}
