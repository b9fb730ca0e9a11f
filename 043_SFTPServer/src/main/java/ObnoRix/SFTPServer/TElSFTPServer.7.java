package ObnoRix.SFTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpFilenameTranslationExtension;
import ObnoRix.SFTPCommon.TElSftpVersionSelectExtension;
import ObnoRix.SSHCommon.SBSSHUtils;
import org.freepascal.rtl.TObject;

public class TElSFTPServer extends TSBBaseObject
{
  protected byte[] FInBuffer;
  
  
  protected byte[] FOutBuffer;
  
  
  protected boolean FVersionSelect;
  
  
  protected boolean FFTranslationControl;
  
  
  protected String FFilenameCharset;
  
  
  protected String FNegotiatedCharset;
  
  
  protected short FVersion;
  
  
  protected short FVersions;
  
  
  protected int FClientVersion;
  
  
  protected int FServerVersion;
  
  
  protected String FLangTag;
  
  
  protected int FErrorCode;
  
  
  protected String FComment;
  
  
  protected boolean FUseUTF8;
  
  
  
  /**
   * Builds a name reply from the first Count items of names, so names must hold at least Count
   * items. The header carries Count, not the list size. A Count of 0 sends only the type, id and a
   * zero count.
   */
  protected void sftpSendFxpNames(int id, ArrayList names, int Count, boolean LastNames)
  {
    byte[] Tmp = new byte[0];
    byte[] Name1 = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    byte[] Tmp3 = new byte[0];
    int i = 0;
    TElSftpFileInfo info = null;
    int ToSend = 0;
    
    Tmp2 = SBUtils.getBytes32(id);
    Tmp3 = SBUtils.getBytes32(Count);
    Tmp = SBUtils.sbConcatArrays((byte) 104, Tmp2, Tmp3);
    {
      // releaseArray receives the reference wrapped in a one-element array so it can replace it,
      // and the result is written back to the local.
      byte[][] __t0 = {Tmp2};
      SBUtils.releaseArray(__t0);
      Tmp2 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp3};
      SBUtils.releaseArray(__t0);
      Tmp3 = __t0[0];
    }
    
    
    // Visits i = 0 .. Count-1; the loop is skipped when Count is zero or negative.
    i = 0;
    if (Count - 1 >= i)
    {
      i--;
      do 
      {
        i++;
        info = (TElSftpFileInfo) names.getItem(i);
        Name1 = encodeString(info.getName());
        Tmp1 = Tmp;
        Tmp2 = SBSSHUtils.writeString(Name1, false);
        {
          byte[][] __t1 = {Name1};
          SBUtils.releaseArray(__t1);
          Name1 = __t1[0];
        }
        
        
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        {
          byte[][] __t1 = {Tmp1};
          SBUtils.releaseArray(__t1);
          Tmp1 = __t1[0];
        }
        
        
        {
          byte[][] __t1 = {Tmp2};
          SBUtils.releaseArray(__t1);
          Tmp2 = __t1[0];
        }
        
        
        // The long name is written only when the server version is below 4.
        if (FServerVersion < 4)
        {
          Name1 = encodeString(info.getLongName());
          Tmp1 = Tmp;
          Tmp2 = SBSSHUtils.writeString(Name1, false);
          {
            byte[][] __t1 = {Name1};
            SBUtils.releaseArray(__t1);
            Name1 = __t1[0];
          }
          
          
          Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
          {
            byte[][] __t1 = {Tmp1};
            SBUtils.releaseArray(__t1);
            Tmp1 = __t1[0];
          }
          
          
          {
            byte[][] __t1 = {Tmp2};
            SBUtils.releaseArray(__t1);
            Tmp2 = __t1[0];
          }
          
          
        }
        
        
        Tmp1 = Tmp;
        Tmp2 = makeAttrs(info);
        Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        {
          byte[][] __t1 = {Tmp1};
          SBUtils.releaseArray(__t1);
          Tmp1 = __t1[0];
        }
        
        
        {
          byte[][] __t1 = {Tmp2};
          SBUtils.releaseArray(__t1);
          Tmp2 = __t1[0];
        }
        
        
      }
      while (!(i == Count - 1));
    }
    
    // The payload is capped at 132068 bytes and copied in after the first four bytes of
    // FOutBuffer, and list entries past the cap are dropped. With the flag byte below, FOutBuffer
    // must hold at least 132073 bytes.
    ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0, 132068L);
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    // The flag byte is added only when the client version is exactly 6, and it counts toward
    // ToSend.
    if (FClientVersion == 6)
    {
      // end-of-list flag
      if (!LastNames)
      {
        FOutBuffer[4 + ToSend] = 0;
      }
      else
      {
        FOutBuffer[4 + ToSend] = 1;
      }
      
      ToSend++;
    }
    
    sendReply(ToSend);
  }
  
  
  
  protected void sftpSendFxpAttrs(int id, TElSftpFileInfo inf)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    int ToSend = 0;
    
    Tmp1 = SBUtils.getBytes32(id);
    Tmp2 = makeAttrs(inf);
    Tmp = SBUtils.sbConcatArrays((byte) 105, Tmp1, Tmp2);
    {
      byte[][] __t0 = {Tmp1};
      SBUtils.releaseArray(__t0);
      Tmp1 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp2};
      SBUtils.releaseArray(__t0);
      Tmp2 = __t0[0];
    }
    
    
    ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0, 132068L);
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    {
      byte[][] __t0 = {Tmp};
      SBUtils.releaseArray(__t0);
      Tmp = __t0[0];
    }
    
    
    sendReply(ToSend);
  }
  
  
  
  /**
   * Layout: type byte, id, status code, message string, language string. A null or empty msg gives
   * an empty message string.
   */
  protected void sftpSendFxpStatus(int id, int code, String msg, String lng)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    byte[] Tmp3 = new byte[0];
    byte[] Tmp4 = new byte[0];
    byte[] Tmp5 = new byte[0];
    byte[] Tmp6 = new byte[0];
    byte[] Tmp7 = new byte[0];
    int ToSend = 0;
    
    Tmp1 = SBUtils.getByteArrayFromByte((byte) 101);
    Tmp2 = SBUtils.getBytes32(id);
    Tmp3 = SBUtils.getBytes32(code);
    
    if ((msg == null ? 0 : msg.length()) <= 0)
    {
      Tmp4 = SBUtils.emptyArray();
    }
    else
    {
      Tmp4 = encodeString(msg);
    }

    Tmp5 = SBSSHUtils.writeString(Tmp4, false);
    
    // language tag: the given one, or the server default
    if (((lng == null ? 0 : lng.length()) != 0))
    {
      if ((lng == null ? 0 : lng.length()) <= 0)
      {
        Tmp6 = SBUtils.emptyArray();
      }
      else
      {
        Tmp6 = encodeString(lng);
      }
    }
    else
    {
      
      if ((FLangTag == null ? 0 : FLangTag.length()) <= 0)
      {
        Tmp6 = SBUtils.emptyArray();
      }
      else
      {
        Tmp6 = encodeString(FLangTag);
      }
    }
    
    Tmp7 = SBSSHUtils.writeString(Tmp6, false);
    Tmp = SBUtils.sbConcatMultipleArrays(new byte[][] {Tmp1, Tmp2, Tmp3, Tmp5, Tmp7});
    {
      byte[][] __t0 = {Tmp1};
      SBUtils.releaseArray(__t0);
      Tmp1 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp2};
      SBUtils.releaseArray(__t0);
      Tmp2 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp3};
      SBUtils.releaseArray(__t0);
      Tmp3 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp4};
      SBUtils.releaseArray(__t0);
      Tmp4 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp5};
      SBUtils.releaseArray(__t0);
      Tmp5 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp6};
      SBUtils.releaseArray(__t0);
      Tmp6 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp7};
      SBUtils.releaseArray(__t0);
      Tmp7 = __t0[0];
    }
    
    
    ToSend = (int) SBUtils.min(Tmp != null ? Tmp.length : 0, 132068L);
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    {
      byte[][] __t0 = {Tmp};
      SBUtils.releaseArray(__t0);
      Tmp = __t0[0];
    }
    
    
    sendReply(ToSend);
  }
  
  
  
  protected void sftpSendFxpHandle(int id, byte[] handle)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    int ToSend = 0;
    
    Tmp1 = SBUtils.getBytes32(id);
    Tmp2 = SBSSHUtils.writeString(handle, false);
    Tmp = SBUtils.sbConcatArrays((byte) 102, Tmp1, Tmp2);
    {
      byte[][] __t0 = {Tmp1};
      SBUtils.releaseArray(__t0);
      Tmp1 = __t0[0];
    }
    
    
    {
      byte[][] __t0 = {Tmp2};
      SBUtils.releaseArray(__t0);
      Tmp2 = __t0[0];
    }
    
    
    // Unlike the other replies, this size has no cap, so FOutBuffer must fit four bytes plus the
    // whole handle packet.
    ToSend = Tmp != null ? Tmp.length : 0;
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, ToSend);
    {
      byte[][] __t0 = {Tmp};
      SBUtils.releaseArray(__t0);
      Tmp = __t0[0];
    }
    
    
    sendReply(ToSend);
  }
  
  
  
  protected void sftpSendFxpExtendedReply(int id, byte[] Buffer, int Offset, int Size)
  {
    byte[] Tmp = new byte[0];
    byte[] Tmp1 = new byte[0];
    int Len = 0;
    int ToSend = 0;
    
    Tmp1 = SBUtils.getBytes32(id);
    // The type byte -55 is 201 when read as unsigned.
    Tmp = SBUtils.sbConcatArrays((byte) -55, Tmp1);
    {
      byte[][] __t0 = {Tmp1};
      SBUtils.releaseArray(__t0);
      Tmp1 = __t0[0];
    }
    
    
    Len = Tmp != null ? Tmp.length : 0;
    SBUtils.sbMove(Tmp, 0, FOutBuffer, 4, Len);
    {
      byte[][] __t0 = {Tmp};
      SBUtils.releaseArray(__t0);
      Tmp = __t0[0];
    }
    
    
    // Len is always 5 (type byte plus 4-byte id), so at most 132063 bytes of Buffer follow and the
    // whole reply stays within 132068.
    ToSend = (int) SBUtils.min(Size, 132068 - Len);
    SBUtils.sbMove(Buffer, Offset, FOutBuffer, 4 + Len, ToSend);
    sendReply(Len + ToSend);
  }
  
  
  
  /**
   * Handles a text-seek extended request. A request with any other name returns without sending
   * any reply.
   */
  protected void sftpParseFxpTextSeek(int id, int Size)
  {
    byte[] ReqName = new byte[0];
    byte[] H = new byte[0];
    int Index = 0;
    int HandleIndex = 0;
    long LineNum = 0;
    TSBSftpHandle Handle = null;
    
        try
        {
          // FInBuffer starts with the type byte and the 4-byte id, so the name's length prefix
          // sits at 5 and its bytes start at 9.
          ReqName = SBSSHUtils.readBuffer(FInBuffer, 5, Size);
          if (!SBUtils.compareContent(ReqName, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_TEXTSEEK)))
          {
            
            return;
            
            
          }
          
          // handle string follows the request name and its 4-byte length prefix
          Index = 9 + (ReqName != null ? ReqName.length : 0);
          H = SBSSHUtils.readBuffer(FInBuffer, Index, Size);
          // Skips the handle bytes and their 4-byte prefix to reach the 64-bit line number. For
          // example, a 10-byte name puts the handle prefix at 19, and a 6-byte handle then puts
          // the line number at 29.
          Index = Index + (H != null ? H.length : 0) + 4;
          LineNum = SBSSHUtils.readUINT64(FInBuffer, Index, Size);
          HandleIndex = stringToHandle(H);
          if (!isValidHandle(HandleIndex))
          {
            sftpSendFxpStatus(id, 9, "Invalid handle", "");
          }
          else
          {
            Handle = getHandles(HandleIndex);
            if (!Handle.getDirectory())
            {
              {
                // doTextSeek receives the current FErrorCode and FComment, and its outputs are
                // stored back. A nonzero code afterwards becomes the status reply; otherwise
                // status 0 is sent.
                TObject data = Handle.FData;
                int[] codes = new int[1];
                codes[0] = FErrorCode;
                
                String[] comments = new String[1];
                
                {
                  comments[0] = FComment;
                  doTextSeek(data, LineNum, codes, comments);
                  FErrorCode = codes[0];
                  FComment = comments[0];
                }
              }
              
            }
            else
            {
              
              
              // Directory handles never reach doTextSeek.
              FErrorCode = 3;
              FComment = "Cannot seek directory";
              
            }
            
            if (FErrorCode != 0)
            {
              sftpSendFxpStatus(id, FErrorCode, FComment, "");
            }
            else
            {
              
              sftpSendFxpStatus(id, 0, "", "");
              
            }
            
          }
          
          
        }
        finally
        {
          {
            byte[][] __t0 = {ReqName};
            SBUtils.releaseArray(__t0);
            ReqName = __t0[0];
          }
          
          
          {
            byte[][] __t0 = {H};
            SBUtils.releaseArray(__t0);
            H = __t0[0];
          }
          
          
        }

  }
  
  
  
  protected void sftpParseVersionSelect(int id, byte[] ExtName, byte[] ExtData, TSBBoolean Cont)
  {
    TElSftpVersionSelectExtension VerSelectExt = null;
    
    // Cont is cleared on every path before anything else.
    TSBBoolean.assign(false).fpcDeepCopy(Cont);
    
    // When version selection is disabled, the session is closed after the error status.
    if (!FVersionSelect)
    {
      
      FErrorCode = 101;
      FComment = "Invalid packet";
      sftpSendFxpStatus(id, FErrorCode, FComment, "");
      close();
      
    }
    else
    {
      
      
      VerSelectExt = new TElSftpVersionSelectExtension();
      VerSelectExt.setExtType(ExtName);
      VerSelectExt.setExtData(ExtData);
        try
        {
          if (!VerSelectExt.loadFromBuffer())
          {
            
            FErrorCode = 101;
            FComment = "Invalid packet";
            sftpSendFxpStatus(id, FErrorCode, FComment, "");
            close();
            
            return;
            
          }
          
          short version = VerSelectExt.getVersion();
          
          // FVersions is a bit set; the requested version is accepted only if its bit is present.
          if ((short)(FVersions & version) == 0)
          {
            
            FErrorCode = 100;
            FComment = "Unsupported version";
            sftpSendFxpStatus(id, FErrorCode, FComment, "");
            close();
            
          }
          else
          {
            
            // FServerVersion changes before the OK status and before doVersionChange runs, so
            // every later reply, such as whether long names are written, follows the new version.
            FVersion = VerSelectExt.getVersion();
            FServerVersion = VerSelectExt.getVersionInt();
            sftpSendFxpStatus(id, 0, "", "");
            
            doVersionChange(FVersion);
            
          }
          
        }
        finally
        {
          {
            Object[] __r0 = {VerSelectExt};
            SBUtils.freeAndNil(__r0);
            VerSelectExt = (TElSftpVersionSelectExtension) __r0[0];
          }
          
        }

      
    }
    
  }
  
  
  
  protected void sftpParseFilenameTranslationControl(int id, byte[] ExtName, byte[] ExtData, TSBBoolean Cont)
  {
    TElSftpFilenameTranslationExtension FNameTranslationExt = null;
    
    TSBBoolean.assign(false).fpcDeepCopy(Cont);
    
    // Unlike version selection, a disabled translation extension gets an error status but the
    // session stays open.
    if (!FFTranslationControl)
    {
      
      FErrorCode = 8;
      FComment = "Unsupported extension";
      sftpSendFxpStatus(id, FErrorCode, FComment, "");
      
    }
    else
    {
      
      
      FNameTranslationExt = new TElSftpFilenameTranslationExtension();
      FNameTranslationExt.setExtType(ExtName);
      FNameTranslationExt.setExtData(ExtData);
        try
        {
          if (!FNameTranslationExt.loadFromBuffer())
          {
            
            FErrorCode = 101;
            FComment = "Invalid packet";
            sftpSendFxpStatus(id, FErrorCode, FComment, "");
            close();
            
            return;
            
          }
          
          // The reply is sent before FUseUTF8 changes, so its strings use the previous encoding.
          sftpSendFxpStatus(id, 0, "", "");
          
          if (!FNameTranslationExt.getDoTranslate())
          {
            // Without translation, the configured FFilenameCharset becomes the negotiated one.
            FNegotiatedCharset = FFilenameCharset;
            FUseUTF8 = false;
          }
          else
          {
            
            
            FNegotiatedCharset = "utf8";
            FUseUTF8 = true;
            
          }
          
        }
        finally
        {
          {
            Object[] __r0 = {FNameTranslationExt};
            SBUtils.freeAndNil(__r0);
            FNameTranslationExt = (TElSftpFilenameTranslationExtension) __r0[0];
          }
          
        }

      
    }
    
  }
  

}
