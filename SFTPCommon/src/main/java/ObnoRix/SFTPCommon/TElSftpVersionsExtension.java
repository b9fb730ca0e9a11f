/*
 * Represents the versions extension, whose data is a comma-separated list of SFTP protocol version
 * numbers. It keeps the list both as that text and as a bit mask. loadFromBuffer turns the stored
 * type and data pair into the mask. saveToBuffer, which write calls, rebuilds the text and the
 * pair from the mask.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

public class TElSftpVersionsExtension
        extends
            TSBSftpExtendedAttribute {
    /**
     * Bit mask of versions 1 to 6; bit 0 and any bits above bit 6 are ignored when encoding.
     */
    short FVersions;
    String FVersionsStr;

    public TElSftpVersionsExtension() {
    }

    public void assign(TSBSftpExtendedAttribute Source) {
        super.assign(Source);
        // This check runs after super.assign, so a Source of another kind has its base fields
        // copied before this throws.
        if (!(Source instanceof TElSftpVersionsExtension)) {
            throw new EElSFTPError("Invalid parameter");
        }
        FVersions = ((TElSftpVersionsExtension) Source).FVersions;
        FVersionsStr = ((TElSftpVersionsExtension) Source).FVersionsStr;
    }

    public boolean loadFromBuffer() {
        boolean result = false;
        String[] VerStrArr = new String[0];
        int i;
        result = false;
        // Only an attribute whose type matches the versions extension name is decoded; any other
        // leaves both fields unchanged and returns false.
        if (SBUtils.compareContent(FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSIONS))) {
            FVersionsStr = SBUtils.stringOfBytes(FExtData);
            FVersions = 0;
            {
                VerStrArr = SBStrUtils.stringSplit(FVersionsStr, (char) (int) ','
                );
                {
                    // protocol version n is marked by bit (1 << n)
                    i = 0;
                    for (; i <= (VerStrArr != null ? VerStrArr.length : 0) - 1; i++) {
                        // Entries must match exactly, so text such as " 2" or "7" sets no bit. For
                        // "1,3" the mask becomes 2 | 8 = 10.
                        if ( VerStrArr [ i ] .equals( "1" )) {
                            FVersions |= 2;
                        } else if ( VerStrArr [ i ] .equals( "2" )) {
                            FVersions |= 4;
                        } else if ( VerStrArr [ i ] .equals( "3" )) {
                            FVersions |= 8;
                        } else if ( VerStrArr [ i ] .equals( "4" )) {
                            FVersions |= 16;
                        } else if ( VerStrArr [ i ] .equals( "5" )) {
                            FVersions |= 32;
                        } else if ( VerStrArr [ i ] .equals( "6" )) {
                            FVersions |= 64;
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    public void saveToBuffer() {
        FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSIONS);
        FVersionsStr = "";
        // For a mask of 10 this appends "1," and then "3,", giving "1,3," before trimming.
        if ((FVersions & 2) != 0) {
            FVersionsStr += "1,";
        }
        if ((FVersions & 4) != 0) {
            FVersionsStr += "2,";
        }
        if ((FVersions & 8) != 0) {
            FVersionsStr += "3,";
        }
        if ((FVersions & 16) != 0) {
            FVersionsStr += "4,";
        }
        if ((FVersions & 32) != 0) {
            FVersionsStr += "5,";
        }
        if ((FVersions & 64) != 0) {
            FVersionsStr += "6,";
        }
        {
            // drop the trailing comma
            int size = FVersionsStr == null ? 0 : FVersionsStr.length();
            // A mask with none of bits 1 to 6 set leaves the list empty, and there is nothing to
            // trim.
            if (size > 0) {
                {
                    FVersionsStr = SBStrUtils.stringSubstring(FVersionsStr, 1,
                            (FVersionsStr == null ? 0 : FVersionsStr.length())
                                    - 1);
                }
            }
        }
        FExtData = SBUtils.bytesOfString(FVersionsStr);
    }

    public short getVersions() {
        short result = 0;
        result = FVersions;
        return result;
    }

    public void setVersions(short newValue) {
        FVersions = newValue;
    }

    public String getVersionsStr() {
        String result = "";
        result = FVersionsStr;
        return result;
    }

}
