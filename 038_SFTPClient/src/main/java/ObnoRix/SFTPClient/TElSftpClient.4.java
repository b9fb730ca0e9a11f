package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpFilenameCharsetExtension;
import ObnoRix.SFTPCommon.TElSftpFilenameTranslationExtension;
import ObnoRix.SFTPCommon.TElSftpNewlineExtension;
import ObnoRix.SFTPCommon.TElSftpSupportedExtension;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TElSftpVersionsExtension;
import ObnoRix.SFTPCommon.TSBSftpVersionSelectEvent;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import org.freepascal.rtl.system;

/**
 * The simple SSH File Transfer Protocol client
 */
public class TElSftpClient extends TSBBaseObject
{
    protected TElSSHTunnelConnection FTunnelConnection;
    
    /**
     * Version chosen through the version-select callback. It is reset to 1 when the choice falls
     * outside FVersions.
     */
    protected short FSelectedVersion;
    
    protected TSBSftpVersionSelectEvent FOnVersionSelect;
    
    /**
     * Version number announced by the server in its version packet. It is compared as an unsigned
     * value.
     */
    protected int FSFTPVersion;
    protected ArrayList /* of TSBSftpExtendedAttribute */ FSFTPExt;
    protected byte []FNewLineConvention;
    /**
     * Bit mask of versions the client permits, with bit (1 shl n) for version n.
     */
    protected short FVersions;
    /**
     * Bit of the version accepted from the server's packet.
     */
    protected short FVersion;
    protected boolean FUseUTF8;
    protected boolean FUseUTF8OnV3;
    protected String FRemoteCharset;
	protected TElSftpExtendedProperties FExtendedProperties;
    
    protected boolean FOpenSSHServer;
	protected boolean FFSecureServer;
	protected boolean FWSFTPServer5OrHigher;
	protected boolean FSSHDServer;
	protected boolean FWinSSHDServer;
	protected boolean FTitanMFTServer;
	protected boolean FModSftpServer;
	protected boolean FChaseHPServer;
    
    /**
     * Handles the server's version packet: selects the protocol version,
     * reads the announced extensions and detects the server software
     */
    protected final void parseVersion(byte[] P, int Size)
    {
        int CurrP;
        byte []LExtName = new byte[0], LExtData = new byte[0];
        TElSftpNewlineExtension NewlineExt;
        TElSftpSupportedExtension SupportedExt;
        TElSftpVersionsExtension VersionsExt;
        TElSftpFilenameCharsetExtension FCharsetExt;
        TElSftpFilenameTranslationExtension FNTranslationExt;
        TElSftpVendorIDExtension VendorIDExt;
        String SoftwareName;
        // Carries this into sshVerError.
        $SBSftp$$_fpc_nestedvars$56 $v = new $SBSftp$$_fpc_nestedvars$56();
        $v.$self = this;
        NewlineExt = null;
        SupportedExt = null;
        VendorIDExt = null;
        VersionsExt = null;
        FCharsetExt = null;
        FNTranslationExt = null;
        CurrP = 0;
        SoftwareName = "";
        try
        {
            try
            {
                FSFTPVersion = SBSSHUtils.readLength(P, 0, Size);

                switch ((int)(FSFTPVersion))
                {
                    // FVersions is a bit mask of permitted versions, with bit (1 shl n) for
                    // version n. For example, version 5 needs 0x20 and version 3 needs 0x08.
                    // FVersion keeps the single bit of the accepted version.
                    case 6:
                    {
                        if ((FVersions & 0x40) == 0x40)
                        {
                            FVersion = 0x40;
                        }
                        else
                        {
                            sshVerError($v);
                            return;
                        }
                        break;
                    }
                    case 5:
                    {
                        if ((FVersions & 0x20) == 0x20)
                        {
                            FVersion = 0x20;
                        }
                        else
                        {
                            sshVerError($v);
                            return;
                        }
                        break;
                    }
                    case 4:
                    {
                        if ((FVersions & 0x10) == 0x10)
                        {
                            FVersion = 0x10;
                        }
                        else
                        {
                            sshVerError($v);
                            return;
                        }
                        break;
                    }
                    case 3:
                    {
                        if ((FVersions & 0x08) == 0x08)
                        {
                            FVersion = 0x08;
                        }
                        else
                        {
                            sshVerError($v);
                            return;
                        }
                        break;
                    }
                    case 2:
                    {
                        if ((FVersions & 0x04) == 0x04)
                        {
                            FVersion = 0x04;
                        }
                        else
                        {
                            sshVerError($v);
                            return;
                        }
                        break;
                    }
                    // Versions 0 and 1 are accepted only when bit 0x02 is permitted, and FVersion
                    // is then set to the version 2 bit, 0x04.
                    case 1:
                    case 0:
                    {
                        if ((FVersions & 0x02) == 0x02)
                        {
                            FVersion = 0x04;
                        }
                        else
                        {
                            sshVerError($v);
                            return;
                        }
                        break;
                    }
                    default:
                    {
                        doError(100, "Unsupported Protocol Version");
                        doCloseConnection();
                        FTunnelConnection.close(false);
                        return;
                    }
                }
                // The comparison is unsigned, so a version value read with the high bit set counts
                // as large, not negative. At version 3 and below UTF-8 is kept only when
                // FUseUTF8OnV3 is set.
                if ((Integer.compareUnsigned(FSFTPVersion, 3) <= 0) && !FUseUTF8OnV3)
                {
                    FUseUTF8 = false;
                }
                if (Integer.compareUnsigned(FSFTPVersion, 3) > 0)
                {
                    // Above version 3 the filename charset starts as utf8. A filename-charset
                    // extension may still replace it later.
                    FExtendedProperties.setFilenameCharset("utf8");
                }
                // Extension records start right after the 4-byte version field.
                CurrP = 4;
                // Each extension record is a 4-byte length plus name, then a 4-byte length plus
                // data. A 7-byte name with 2 bytes of data moves CurrP by 4+7+4+2 = 17. The loop
                // stops once 4 or fewer bytes remain, so such a trailing fragment is ignored.
                while (!((Size - CurrP <= 4)))
                {
                    LExtName = SBSSHUtils.readBuffer(P, CurrP, Size);
                    CurrP = CurrP + ((LExtName == null) ? 0 : LExtName.length) + 4;
                    LExtData = SBSSHUtils.readBuffer(P, CurrP, Size);
                    CurrP = CurrP + ((LExtData == null) ? 0 : LExtData.length) + 4;
                    if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_NEWLINE)) || SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_NEWLINE_VANDYKE)))
                    {
                        NewlineExt = new TElSftpNewlineExtension();
                        NewlineExt.setExtType(LExtName);
                        NewlineExt.setExtData(LExtData);
                        try
                        {
                            // A record that does not load is freed and left unregistered. Only
                            // records that load become visible through FExtendedProperties and
                            // FSFTPExt.
                            if (!NewlineExt.loadFromBuffer())
                            {
                            	Object[] parameters = new Object[1];
                                parameters[0] = NewlineExt;
                                SBUtils.freeAndNil(parameters);
                                NewlineExt = (TElSftpNewlineExtension)parameters[0];
                            }
                            else
                            {
                                FExtendedProperties.setNewlineExtension(NewlineExt);
                                FExtendedProperties.setNewlineAvailable(true);
                                FNewLineConvention = NewlineExt.getNewline();
                                FSFTPExt.add(NewlineExt);
                            }
                        }
                        catch (Exception E)
                        {
                            // Exceptions the default handler chooses to rethrow propagate. All
                            // others are swallowed so a bad extension is only dropped, and parsing
                            // continues with the next record.
                            if (SBUtils.defaultExceptionHandler(E))
                                throw E;
                        	Object[] parameters = new Object[1];
                            parameters[0] = NewlineExt;
                            SBUtils.freeAndNil(parameters);
                            NewlineExt = (TElSftpNewlineExtension)parameters[0];
                        }
                    }
                    else
                    {
                        if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED2)) || SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED)))
                        {
                            SupportedExt = new TElSftpSupportedExtension();
                            SupportedExt.setExtType(LExtName);
                            SupportedExt.setExtData(LExtData);
                            try
                            {
                                if (!SupportedExt.loadFromBuffer())
                                {
                                	Object[] parameters = new Object[1];
                                    parameters[0] = SupportedExt;
                                    SBUtils.freeAndNil(parameters);
                                    SupportedExt = (TElSftpSupportedExtension)parameters[0];
                                }
                                else
                                {
                                    FExtendedProperties.setSupportedExtension(SupportedExt);
                                    FExtendedProperties.setSupportedAvailable(true);
                                    FSFTPExt.add(SupportedExt);
                                }
                            }
                            catch (Exception E)
                            {
                                if (SBUtils.defaultExceptionHandler(E))
                                    throw E;
                            	Object[] parameters = new Object[1];
                                parameters[0] = SupportedExt;
                                SBUtils.freeAndNil(parameters);
                                SupportedExt = (TElSftpSupportedExtension)parameters[0];
                            }
                        }
                        else
                        {
                            if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VERSIONS)))
                            {
                                VersionsExt = new TElSftpVersionsExtension();
                                VersionsExt.setExtType(LExtName);
                                VersionsExt.setExtData(LExtData);
                                try
                                {
                                    if (!VersionsExt.loadFromBuffer())
                                    {
                                    	Object[] parameters = new Object[1];
                                        parameters[0] = VersionsExt;
                                        SBUtils.freeAndNil(parameters);
                                        VersionsExt = (TElSftpVersionsExtension)parameters[0];
                                    }
                                    else
                                    {
                                        FExtendedProperties.setVersionsExtension(VersionsExt);
                                        FExtendedProperties.setVersionsAvailable(true);
                                        FSFTPExt.add(VersionsExt);
                                    }
                                }
                                catch (Exception E)
                                {
                                    if (SBUtils.defaultExceptionHandler(E))
                                        throw E;
                                	Object[] parameters = new Object[1];
                                    parameters[0] = VersionsExt;
                                    SBUtils.freeAndNil(parameters);
                                    VersionsExt = (TElSftpVersionsExtension)parameters[0];
                                }
                                if (FExtendedProperties.getVersionsAvailable())
                                {
                                    // The callback runs only if one is assigned. It starts from 1,
                                    // and its answer is replaced by 1 whenever the answer shares
                                    // no bit with the permitted versions in FVersions.
                                    if ((FOnVersionSelect.method.code) != null)
                                    {
                                        FSelectedVersion = 1;
                                        FSelectedVersion = FOnVersionSelect.invoke(this, VersionsExt.getVersions(), FSelectedVersion);
                                        if ((FVersions & FSelectedVersion) == 0)
                                        {
                                            FSelectedVersion = 1;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_FILENAME_CHARSET)))
                                {
                                    // The charset extension is never stored. It is always freed in
                                    // the finally block, whether or not it loaded.
                                    FCharsetExt = new TElSftpFilenameCharsetExtension();
                                    try
                                    {
                                        FCharsetExt.setExtType(LExtName);
                                        FCharsetExt.setExtData(LExtData);
                                        if (FCharsetExt.loadFromBuffer())
                                        {
                                            // The server's charset is honoured only above version
                                            // 5. It replaces the filename charset only when UTF-8
                                            // is off. The reply tells the server whether to
                                            // translate filenames, according to FUseUTF8.
                                            if (Integer.compareUnsigned(FSFTPVersion, 5) > 0)
                                            {
                                                if (!FUseUTF8)
                                                    FExtendedProperties.setFilenameCharset(FCharsetExt.getCharset());
                                                FNTranslationExt = new TElSftpFilenameTranslationExtension();
                                                FNTranslationExt.setDoTranslate(FUseUTF8);
                                                FNTranslationExt.saveToBuffer();
                                                // The translation extension object is only needed to
                                                // build the request, so it is freed even if sending
                                                // fails.
                                                try
                                                {
                                                    extensionCmd(SBUtils.stringOfBytes(FNTranslationExt.getExtType()), FNTranslationExt.getExtData());
                                                }
                                                finally
                                                {
                                                	Object[] parameters = new Object[1];
                                                    parameters[0] = FNTranslationExt;
                                                    SBUtils.freeAndNil(parameters);
                                                    FNTranslationExt = (TElSftpFilenameTranslationExtension)parameters[0];
                                                }
                                            }
                                        }
                                    }
                                    finally
                                    {
                                    	Object[] parameters = new Object[1];
                                        parameters[0] = FCharsetExt;
                                        SBUtils.freeAndNil(parameters);
                                        FCharsetExt = (TElSftpFilenameCharsetExtension)parameters[0];
                                    }
                                }
                                else
                                {
                                    if (SBUtils.compareContent(LExtName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_VENDOR_ID)))
                                    {
                                        VendorIDExt = new TElSftpVendorIDExtension();
                                        // UTF-8 mode and the remote charset must be set before
                                        // loadFromBuffer, because they apply while the vendor
                                        // strings are read.
                                        VendorIDExt.setUseUTF8(FUseUTF8);
                                        VendorIDExt.setRemoteCharset(FRemoteCharset);
                                        VendorIDExt.setExtType(LExtName);
                                        VendorIDExt.setExtData(LExtData);
                                        try
                                        {
                                            if (!VendorIDExt.loadFromBuffer())
                                            {
                                            	Object[] parameters = new Object[1];
                                                parameters[0] = VendorIDExt;
                                                SBUtils.freeAndNil(parameters);
                                                VendorIDExt = (TElSftpVendorIDExtension)parameters[0];
                                            }
                                            else
                                            {
                                                FExtendedProperties.setVendorIDExtension(VendorIDExt);
                                                FExtendedProperties.setVendorIDAvailable(true);
                                                FSFTPExt.add(VendorIDExt);
                                            }
                                        }
                                        catch (Exception E)
                                        {
                                            if (SBUtils.defaultExceptionHandler(E))
                                                throw E;
                                        	Object[] parameters = new Object[1];
                                            parameters[0] = VendorIDExt;
                                            SBUtils.freeAndNil(parameters);
                                            VendorIDExt = (TElSftpVendorIDExtension)parameters[0];
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This check sits inside the loop, so it runs only when the packet carries at
                    // least one extension record. The UTF-8 default then applies only if no
                    // charset has been set yet.
                    String filenameCharset = FExtendedProperties.getFilenameCharset();
                    if (filenameCharset == null || filenameCharset.length() == 0)
                    {
                        if (FUseUTF8)
                        {
                            FExtendedProperties.setFilenameCharset("utf8");
                        }
                    }
                }
            }
            catch (Exception E)
            {
                if (SBUtils.defaultExceptionHandler(E))
                    throw E;
                doError(101, "Invalid Packet");
                doCloseConnection();
                FTunnelConnection.close(false);
                return;
            }
            // This runs after all extensions are read, so a newline convention announced by the
            // server is taken into account.
            adjustServerNewLineConvention();
            // Server detection runs only when the tunnel belongs to a TElSSHClient. Otherwise the
            // server flags keep their previous values.
            if (FTunnelConnection.getTunnel().getTunnelList().getSSHClass() instanceof TElSSHClient)
            {
                SoftwareName = ((TElSSHClient)FTunnelConnection.getTunnel().getTunnelList().getSSHClass()).getServerSoftwareName();
                // stringIndexOf gives a value below 1 when the text is absent, so any match,
                // wherever it occurs, sets the flag.
                if (SBStrUtils.stringIndexOf(SoftwareName, "OpenSSH") < 1)
                    FOpenSSHServer = false;
                else
                    FOpenSSHServer = true;
                if (SBStrUtils.stringIndexOf(SoftwareName, "F-Secure") < 1)
                    FFSecureServer = false;
                else
                    FFSecureServer = true;
                // Any one of the three version tags sets this flag.
                if ((SBStrUtils.stringIndexOf(SoftwareName, "WS_FTP-SSH_1.0") < 1) && (SBStrUtils.stringIndexOf(SoftwareName, "WS_FTP-SSH_6") < 1) && (SBStrUtils.stringIndexOf(SoftwareName, "WS_FTP-SSH_7") < 1))
                    FWSFTPServer5OrHigher = false;
                else
                    FWSFTPServer5OrHigher = true;
                // Unlike the substring checks, SSHD and WinSSHD are detected only on an exact
                // match of the whole software name.
                if (SBUtils.compareStr("SSHD", SoftwareName) != 0)
                    FSSHDServer = false;
                else
                    FSSHDServer = true;
                if (SBUtils.compareStr("WinSSHD", SoftwareName) != 0)
                    FWinSSHDServer = false;
                else
                    FWinSSHDServer = true;

                if (SBStrUtils.stringIndexOf(SoftwareName, "sshlibSrSshServer") < 1)
                    FTitanMFTServer = false;
                else
                    FTitanMFTServer = true;

                if (SBStrUtils.stringIndexOf(SoftwareName, "mod_sftp/0.9") < 1)
                    FModSftpServer = false;
                else
                    FModSftpServer = true;
                
                if (SBStrUtils.stringIndexOf(SoftwareName, "OpenSSH_6.2p2+sftpfilecontrol-v1.3") < 1)
                    FChaseHPServer = false;
                else
                    FChaseHPServer = true;
            }
            // Values of 7 and above already return through the default branch of the switch, so in
            // practice this rejects only version 0. Version 0 passes the switch and its extensions
            // are parsed, but the connection is never opened for it.
            if ((FSFTPVersion == 0) || (Integer.compareUnsigned(FSFTPVersion, 7) >= 0))
            {
                doError(100, "Unsupported Protocol Version");
                doCloseConnection();
            }
            else
            {
                doOpenConnection();
            }
        }
        finally 
        {
        	// The extension buffers are released on every exit path, including the early returns.
        	byte[][] LExtNameRef = new byte[1][];
        	system.fpc_initialize_array_dynarr(LExtNameRef, 0);
        	LExtNameRef[0] = LExtName;
        	SBUtils.releaseArray(LExtNameRef);
        	LExtName = LExtNameRef[0];
        	
        	byte[][] LExtDataRef = new byte[1][];
        	system.fpc_initialize_array_dynarr(LExtDataRef, 0);
        	LExtDataRef[0] = LExtData;
        	SBUtils.releaseArray(LExtDataRef);
        	LExtData = LExtDataRef[0];
        }
    }

	/**
	 * Reports an unsupported version, closes the SFTP connection and then closes the underlying
	 * tunnel.
	 */
	public static final void sshVerError($SBSftp$$_fpc_nestedvars$56 $v)
    {
        $v.$self.doError(100, "Unsupported Protocol Version");
        $v.$self.doCloseConnection();
        $v.$self.FTunnelConnection.close(false);

    }
}
