/*
 * Models one email message as a tree of parts whose root, fMainPart, carries the message-level
 * header fields. parseMessage reads the header block from a stream into a TElMessageHeader, lets
 * TElMessagePart.createPartForHeader build the root from it, and hands the rest of the stream to
 * that root's parse. assembleMessage picks a charset and delegates writing to the root's assemble.
 * The getters and setters read and write fields on the root's header, and most of them return an
 * empty string or null when there is no root. The attachData overloads turn a single-part root
 * into a multipart list before adding each new part.
 */
package ObnoRix.MIME;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

/**
 * The message owns fMainPart. Destroy, clear(true), init(true, ...) and setMainPart each pass the
 * current root to freeAndNil and store back what it returns before anything replaces it.
 */
public class TElMessage extends TSBBaseObject
{
  /**
   * The root part. Its header holds Subject, From, Date and the other top-level fields. It is null
   * after the no-argument constructor or clear(true) until a parse, setMainPart or attachData
   * creates one.
   */
  protected TElMessagePart fMainPart;
  /**
   * Option bits that parseMessage stores from AOptions. clear resets them to 0.
   */
  protected short fOptions;
  /**
   * Header encoding used by the short assembleMessage. initDefaultFields resets it to
   * heAutoDetect.
   */
  protected TElHeaderEncoding FHeaderEncoding;
  /**
   * Charset used when assembling. It is reset to iso-8859-1 by every init and clear, and replaced
   * by a non-empty charset that parsing the header reports.
   */
  protected String FCharset;
  /**
   * Body transfer encoding for the short assembleMessage. Empty after initDefaultFields.
   */
  protected String FBodyEncoding;
  /**
   * Attachment transfer encoding for the short assembleMessage. initDefaultFields resets it to
   * base64.
   */
  protected String FAttachEncoding;
  /**
   * Bit 2 turns on setAllowLongLines and bit 4 turns on setCombineParameters for the header that
   * parseMessage creates. Only the boolean constructor sets the value, to 7, so the other
   * constructors leave both bits off.
   */
  protected short FExtendedOptions;
  protected String FDefaultContentType;
  /**
   * Only the TElMessagePart constructor and setMIMEPrefix assign this, so the other constructors
   * leave it null.
   */
  protected String FMIMEPrefix;
  /**
   * With bCreateMainPart set, the old root is freed first and a fresh text/plain root owned by
   * this message takes its place. In every case the default fields and encodings are then
   * rewritten for whatever root is present.
   */
  protected final void init(boolean bCreateMainPart, String XMailer)
  {
    if (bCreateMainPart )
    {
      Object[] os = new Object[] {fMainPart};
      SBUtils.freeAndNil(os);
      fMainPart = (TElMessagePart) os[0];
      fMainPart = new TElMessagePart(this,null);
      fMainPart.setContentType(SBMIME.cwsText,true);
      fMainPart.setContentSubtype(SBMIME.cwsPlain,true);
    }
    initDefaultFields(XMailer);
  }

  /**
   * Header fields are written only when a root exists, but the charset and encodings are reset in
   * every case. So a call through clear, setMainPart or attachData discards any charset the caller
   * had set.
   */
  protected void initDefaultFields(String XMailer)
  {
    if (fMainPart != null )
    {
      fMainPart.getHeader().setField(SBMIME.cwsMimeVersion,SBMIME.cwsMimeVersionValue10,0,false);
      setMailer(XMailer);
      // Each call stamps the current time and a freshly generated ID. This includes the call from
      // setMainPart, so a supplied part's own Date and Message-ID are overwritten.
      setDate(SBUtils.dateTimeNow());
      setMessageID(generateMessageID());
    }
    FHeaderEncoding = TElHeaderEncoding.heAutoDetect;
    FCharset = "iso-8859-1";
    FBodyEncoding = "";
    FAttachEncoding = "base64";
  }

  /**
   * Returns the first field with this name (index 0), or null when there is no root, header or
   * field.
   */
  protected final TElMessageHeaderField getHeaderField(String AName)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().getField(AName,0);
    }
    else
    {
      result = null;
    }
    return result;
  }

  /**
   * Returns an empty string instead of null for a missing root, header or field. Wrappers such as
   * getSubject pass that empty string straight on.
   */
  protected final String getHeaderFieldValue(String Name)
  {
    String result = "";
    TElMessageHeader h = null;
    TElMessageHeaderField f = null;
    result = "";
    if (fMainPart != null )
    {
      h=fMainPart.getHeader();
    }
    if (h != null )
    {
      f=h.getField(Name,0);
      if (f != null )
      {
        result=f.getValue();
      }
    }
    return result;
  }

  /**
   * Same lookup as getHeaderFieldValue, but it returns the field's getBody text rather than
   * getValue.
   */
  protected final String getHeaderFieldBody(String Name)
  {
    String result = "";
    TElMessageHeader h = null;
    TElMessageHeaderField f = null;
    if (fMainPart != null )
    {
      h=fMainPart.getHeader();
    }
    result = "";
    if (h != null )
    {
      f=h.getField(Name,0);
      if (f != null )
      {
        result=f.getBody();
      }
    }
    return result;
  }

  /**
   * Lazily creates an empty address list under Name and registers it with the header, so callers
   * can add addresses to what they get back. Even a plain getFrom therefore adds a From list to
   * the header. On a failure while registering, the new list is freed and the error rethrown. The
   * result is null only when there is no root or header.
   */
  protected final TElMailAddressList getMailAddressList(String Name)
  {
    TElMailAddressList result = null;
    TElMessageHeader h = null;
    result = null;
    if (fMainPart != null )
    {
      h=fMainPart.getHeader();
      if (h != null )
      {
        result=h.getMailAddressList(Name,0);
        if (result == null )
        {
          result = new TElMailAddressList();
          try
          {
            result.setFieldName(Name);
            h.addMailAddressList(result);
          }
          catch(Throwable e)
          {
            SBUtils.freeAndNil(new Object[] {result});
            throw e;
          }
        }
      }
    }
    return result;
  }

  /**
   * Deletes the first raw field and the first address list with this name before adding List, so
   * the new list replaces the old one. With no root or header nothing happens. A null List throws
   * NullPointerException at setFieldName.
   */
  protected final void setMailAddressList(String AName, TElMailAddressList List)
  {
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      fMainPart.getHeader().deleteField(AName,0);
      List.setFieldName(AName);
      fMainPart.getHeader().deleteMailAddressList(AName,0);
      fMainPart.getHeader().addMailAddressList(List);
    }
  }

  /**
   * A ContentType such as "image/png" is split into type "image" and trimmed subtype "png". An
   * empty one becomes application/octet-stream. The part is then marked as an attachment and
   * FileName is recorded twice: as the name parameter of Content-Type and as the filename
   * parameter of Content-Disposition.
   */
  protected final void setFieldForAttachedData(TElMessagePart MessagePart, String ContentType, String FileName)
  {
    String wStr = "";
    TElMessageHeaderField f = null;
    if (!SBStrUtils.stringIsEmpty(ContentType) )
    {
      wStr=SBMIME.getContentTypePart(ContentType);
      MessagePart.setContentType(wStr,true);
      wStr=SBStrUtils.stringTrim(SBMIME.getContentSubTypePart(ContentType));
      MessagePart.setContentSubtype(wStr,true);
      SBUtils.releaseString(new String[] {wStr});
    }
    else
    {
      MessagePart.setContentType("application",true);
      MessagePart.setContentSubtype("octet-stream",true);
    }
    MessagePart.setContentDisposition(SBMIME.cwsAttachment,true);
    // The field is dereferenced without a null check, so the setContentType calls above must leave
    // a Content-Type field in the header.
    f=MessagePart.getHeader().getField(SBMIME.cwsContentType,0);
    f.addParam(SBMIME.cwsName,FileName);
    MessagePart.setContentDisposition(SBMIME.cwsAttachment,true);
    f=MessagePart.getHeader().getField(SBMIME.cwsContentDisposition,0);
    f.addParam(SBMIME.cwsFileName,FileName);
  }

  /**
   * An empty XMailer makes the root carry the built-in default mailer text. Without a root,
   * nothing is written.
   */
  protected final void setMailer(String XMailer)
  {
    if (fMainPart != null )
    {
      if (SBStrUtils.stringIsEmpty(XMailer) )
      {
        fMainPart.getHeader().setField(SBMIME.cwsXMailer,"EldoS MIMEBlackbox, version: 15.1.301.0",0,false);
      }
      else
      {
        fMainPart.getHeader().setField(SBMIME.cwsXMailer,XMailer,0,false);
      }
    }
  }

  /**
   * Builds the local part from the current time as year(4) month(2) day(2) hour(2) minute(2)
   * second(2) millisecond(4) and the right side from two random values, each padded to 4 digits.
   * When every value fits its width this gives 18 digits, '@' and 8 digits, 27 characters in all.
   * Angle brackets are added later by setMessageID.
   */
  public static String generateMessageID()
  {
    String result = "";
    int wYear = 0;
    int wMonth = 0;
    int wDay = 0;
    int wHour = 0;
    int wMinute = 0;
    int wSecond = 0;
    int wMilliSecond = 0;
    Date date = SBUtils.now();
    short[] year = new short[1];
    short[] month = new short[1];
    short[] day = new short[1];
    short[] hour = new short[1];
    short[] minute = new short[1];
    short[] second = new short[1];
    short[] milliSecond = new short[1];
    SBStrUtils.decodeDateTime(date,year,month,day,hour,minute,second,milliSecond);
    // The decoded components arrive in signed shorts. Masking with 0xffff reads them as unsigned
    // 16-bit values before padding.
    wYear = year[0] & 0xffff;
    wMonth = month[0] & 0xffff;
    wDay = day[0] & 0xffff;
    wHour = hour[0] & 0xffff;
    wMinute = minute[0] & 0xffff;
    wSecond = second[0] & 0xffff;
    wMilliSecond = milliSecond[0] & 0xffff;
    // system.Random(10000) yields 0..9999, so each random block is exactly four digits after left
    // padding with '0'.
    result = SBStrUtils.intToStrPadLeft(wYear,4,'0')+SBStrUtils.intToStrPadLeft(wMonth,2,'0')+SBStrUtils.intToStrPadLeft(wDay,2,'0')+SBStrUtils.intToStrPadLeft(wHour,2,'0')+SBStrUtils.intToStrPadLeft(wMinute,2,'0')+SBStrUtils.intToStrPadLeft(wSecond,2,'0')+SBStrUtils.intToStrPadLeft(wMilliSecond,4,'0')+"@"+SBStrUtils.intToStrPadLeft(system.Random(10000),4,'0')+SBStrUtils.intToStrPadLeft(system.Random(10000),4,'0');
    return result;
  }

  /**
   * The only constructor that sets FExtendedOptions, to 7, which enables both header parsing bits.
   */
  public TElMessage(boolean bCreateMainPart, String XMailer)
  {
    super();
    init(bCreateMainPart,XMailer);
    FDefaultContentType = SBMIME.cwsDefaultContentType;
    FExtendedOptions = 7;
  }

  /**
   * setMainPart runs first, while fMainPart is still null. init then creates a text/plain root
   * only when AMainPart is null. For a supplied part, setMainPart has already run init(false,
   * ...), so the defaults are written twice.
   */
  public TElMessage(TElMessagePart AMainPart, String XMailer)
  {
    super();
    setMainPart(AMainPart,false);
    init( (AMainPart != null) == false,XMailer);
    FDefaultContentType = SBMIME.cwsDefaultContentType;
    FMIMEPrefix = SBStrUtils.EmptyString;
  }

  /**
   * Delegates to the boolean constructor with a new text/plain root.
   */
  public TElMessage(String XMailer)
  {
    this(true,XMailer);
  }

  /**
   * Frees the root before releasing the string fields, then lets the base class finish.
   */
  @Override
  public void Destroy()
  {
    Object[] os = new Object[] {fMainPart};
    SBUtils.freeAndNil(os);
    fMainPart = (TElMessagePart) os[0];
    String[] charsetRef = new String[] {FCharset};
    SBUtils.releaseString(charsetRef);
    FCharset = charsetRef[0];
    String[] bodyEncodingRef = new String[] {FBodyEncoding};
    SBUtils.releaseString(bodyEncodingRef);
    FBodyEncoding = bodyEncodingRef[0];
    String[] attachEncodingRef = new String[] {FAttachEncoding};
    SBUtils.releaseString(attachEncodingRef);
    FAttachEncoding = attachEncodingRef[0];
    String[] defaultContentTypeRef = new String[] {FDefaultContentType};
    SBUtils.releaseString(defaultContentTypeRef);
    FDefaultContentType = defaultContentTypeRef[0];
    String[] mimePrefixRef = new String[] {FMIMEPrefix};
    SBUtils.releaseString(mimePrefixRef);
    FMIMEPrefix = mimePrefixRef[0];
    super.Destroy();
  }

  /**
   * Keeps the root unless bClearMainPart is set. In both cases fOptions is reset and init(false,
   * "") restores the default charset and encodings. If the root is kept, it also gets a fresh
   * MIME-Version, the default X-Mailer, Date and Message-ID. FExtendedOptions, FDefaultContentType
   * and FMIMEPrefix are left unchanged.
   */
  public void clear(boolean bClearMainPart)
  {
    if (bClearMainPart )
    {
      Object[] os = new Object[] {fMainPart};
      SBUtils.freeAndNil(os);
      fMainPart = (TElMessagePart) os[0];
    }
    fOptions = 0;
    init(false,SBStrUtils.EmptyString);
  }

  /**
   * Copies only the root part's content. Both messages need a root, and charset and encoding
   * settings are not copied.
   */
  public final void assign(TElMessage Source)
  {
    fMainPart.assign(Source.fMainPart);
  }

  /**
   * The license must include ltMIME, or EElLicenseError is thrown before anything else happens.
   * The message is then emptied, the header block is read and parsed, and the root is built from
   * it and given the rest of the stream. The result is whatever the root's parse returns, or 8
   * when a failure is absorbed.
   */
  public final int parseMessage(TElStream Source, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers)
  {
    AnsistringClass str = null;
    String ACharset = "";
    int result = 0;
    TElMessageHeader h = null;
    SBUtils.checkLicenseKey();
    if (SBUtils.getLicense().contains(TSBLicenseType.ltMIME) )
    {
    }
    else
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0 )
    {
      SBMIME.tickCounter();
    }
    // Dropping the old root first means a failed parse leaves a message with no root rather than a
    // mix of old and new content.
    clear(true);
    fOptions = AOptions;
    h = new TElMessageHeader();
    try
    {
      // The ExtendedOptions bits are applied before parsing because they change how h.parse reads
      // the header text.
      h.setAllowLongLines( (short) (FExtendedOptions & 2) == 2 );
      h.setCombineParameters( (short) (FExtendedOptions & 4) == 4 );
      // Records where the header begins so the line below can measure how many bytes
      // getHeaderFromStream consumed. fBodyLen receives that count.
      h.fStreamPosBegin = (int) Source.getPosition();
      str = SBMIME.getHeaderFromStream(Source);
      try
      {
        h.fBodyLen = (int) (Source.getPosition() - h.fStreamPosBegin);
        ACharset = HeaderCharset;
        String[] charsetRef = new String[] {ACharset};
        // The one-element array lets h.parse hand back a charset. A non-empty one replaces
        // FCharset below.
        h.parse(str,charsetRef,IgnoreHeaderNativeCharset);
        ACharset = charsetRef[0];
      }
      finally
      {
        AnsistringClass[] strRef = new AnsistringClass[] {str};
        SBUtils.releaseString(strRef);
        str = strRef[0];
      }
      if (!SBStrUtils.stringIsEmpty(ACharset) )
      {
        FCharset = ACharset;
      }
      // createPartForHeader picks the concrete part class from the parsed header. The same header
      // h is then passed to that part's parse with the stream positioned just after the header
      // block.
      fMainPart = TElMessagePart.createPartForHeader(h,this,null);
      result = fMainPart.parse(h,Source,"",HeaderCharset,BodyCharset,AOptions,IgnoreHeaderNativeCharset,IgnoreBodyNativeCharset,bActivatePartHandlers);
    }
    catch(Exception ex)
    {
      // defaultExceptionHandler decides whether the error propagates unchanged. Otherwise cleanup
      // follows, and the result depends on AOptions.
      if (SBUtils.defaultExceptionHandler(ex))
      {
        throw ex;
      }
      else
      {
        // h is freed only when the root did not take it over, so a header already owned by
        // fMainPart is not freed here as well as by the clear(true) that follows.
        if (fMainPart == null || fMainPart.getHeader() != h )
        {
          SBUtils.freeAndNil(new Object[] {h});
        }
        clear(true);
        // Bit 8 of AOptions asks for errors to be rethrown. For example, AOptions = 8 rethrows,
        // while AOptions = 0 returns 8 with an empty message.
        if ( (short) (AOptions & 8) != 0 )
        {
          throw ex;
        }
        result = 8;
      }
    }
    return result;
  }

  /**
   * Uses the stored charset and encodings, so a default built message assembles with iso-8859-1,
   * auto-detected header encoding, an empty body encoding and base64 attachments.
   */
  public int assembleMessage(TElStream Destination, boolean bAssembleSource)
  {
    int result = 0;
    result = assembleMessage(Destination,FCharset,FHeaderEncoding,FBodyEncoding,FAttachEncoding,bAssembleSource);
    return result;
  }

  /**
   * Returns 3 when there is no root. Otherwise it returns the root's assemble result. Any
   * exception during assembly empties the message with clear(true) before it is rethrown.
   */
  public int assembleMessage(TElStream Destination, String ACharset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, boolean bAssembleSource)
  {
    String achs = "";
    int result = 0;
    SBUtils.checkLicenseKey();
    if (SBUtils.getLicense().contains(TSBLicenseType.ltMIME) )
    {
    }
    else
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0 )
    {
      SBMIME.tickCounter();
    }
    if (fMainPart != null )
    {
      try
      {
        // Setting a present receipt request again refreshes its address from the current first
        // From address. A request with no From address is deleted.
        if (getRequestReadReceipt() )
        {
          setRequestReadReceipt(true);
        }
        if (getRequestDeliveryReceipt() )
        {
          setRequestDeliveryReceipt(true);
        }
        // Charset precedence: the ACharset argument, then FCharset, then us-ascii.
        if (!SBStrUtils.stringIsEmpty(ACharset) )
        {
          achs = ACharset;
        }
        else if (!SBStrUtils.stringIsEmpty(FCharset) )
        {
          achs = FCharset;
        }
        else
        {
          achs = "us-ascii";
        }
        if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0 )
        {
          // When the condition holds, the X-Mailer field is replaced by evalContentTemplate filled
          // with the remaining day count.
          setMailer(String.format(evalContentTemplate,SBUtils.getRemainingDays()));
        }
        result = fMainPart.assemble(Destination,achs,HeaderEncoding,BodyEncoding,AttachEncoding,bAssembleSource);
      }
      catch(Exception ee)
      {
        clear(true);
        throw ee;
      }
    }
    else
    {
      result = 3;
    }
    return result;
  }

  /**
   * Looks for the Received field nearest the end of the header and parses the date after its last
   * ';'. If that succeeds, the date is returned. Otherwise, or when no Received field exists, the
   * Date header is used. The result is emptyDateTime when there is no root.
   */
  public final Date getMessageSentTime()
  {
    String S = "";
    Date result = null;
    int I = 0;
    int P = 0;
    TElMessageHeaderField Field = null;
    result= SBUtils.emptyDateTime();
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      I=fMainPart.getHeader().getFieldsCount()-1;
      // Only the first Received field met from the end is examined. The break after it ends the
      // scan whether or not its date parsed.
      while (true) 
      {
        // The scan reads every field down to index 0.
        if (!(I>= 0)) break;
        Field=fMainPart.getHeader().getField(I);
        if (!SBMIME.wideSameText(Field.getName(),SBMIME.cwsReceived) )
        {
          I--;
          continue;
        }
        P=SBStrUtils.widePosLast(";",Field.getBody());
        if (P >= 0 )
        {
          // S takes the text from just past the last ';', which is where the timestamp sits in a
          // Received value.
          S=SBStrUtils.stringSubstring(Field.getBody(),P+1,Field.getBody().length()-P);
          if (!SBStrUtils.stringIsEmpty(S) )
          {
            Date[] dates = new Date[] {result};
            boolean parsed = SBUtils.parseRFC822TimeString(S,dates);
            result = dates[0];
            if (parsed )
            {
              SBUtils.releaseString(new String[] {S});
              return result;
            }
          }
          SBUtils.releaseString(new String[] {S});
        }
        break;
      }
      // The Date fallback's success flag is ignored, so an unparsable or missing Date leaves
      // whatever getDate stored.
      Date[] dates = new Date[] {result};
      getDate(dates);
      result = dates[0];
    }
    return result;
  }

  /**
   * Unlike getMessageSentTime, this uses the first Received field from the top and does not fall
   * back to Date. A failed parse is ignored, and with no Received field the result stays
   * emptyDateTime.
   */
  public final Date getMessageReceivedTime()
  {
    String S = "";
    Date result = null;
    int I = 0;
    int P = 0;
    TElMessageHeaderField Field = null;
    result=SBUtils.emptyDateTime();
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      I=0;
      while (true) 
      {
        if (!(fMainPart.getHeader().getFieldsCount()> I)) break;
        Field=fMainPart.getHeader().getField(I);
        if (SBMIME.wideSameText(Field.getName(),SBMIME.cwsReceived) )
        {
          P=SBStrUtils.widePosLast(";",Field.getBody());
          if (P >= 0 )
          {
            S=SBStrUtils.stringSubstring(Field.getBody(),P+1,Field.getBody().length()-P);
            if (!SBStrUtils.stringIsEmpty(S) )
            {
              Date[] dates = new Date[] {result};
              SBUtils.parseRFC822TimeString(S,dates);
              result = dates[0];
            }
            SBUtils.releaseString(new String[] {S});
          }
          break;
        }
        else
        {
          I++;
        }
      }
    }
    return result;
  }

  /**
   * Chooses the reply address in order. It takes the first Reply-To address, then the From address
   * if From holds exactly one address, then the first Sender address, and finally the first From
   * address even when there are several. For example, with no Reply-To or Sender and From holding
   * two addresses, the first From address comes back from the last step. Raw fields are converted
   * into registered address lists as a side effect.
   */
  public final TElMailAddress getReplyToMailAddress()
  {
    TElMailAddress result = null;
    TElMessageHeader h = null;
    TElMessageHeaderField f = null;
    TElMailAddressList al = null;
    TElMailAddress ma = null;
    TElMailAddress maFrom = null;
    result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      h=fMainPart.getHeader();
      f=h.getField(SBMIME.cwsReplyTo,0);
      if (f != null )
      {
        al=h.getMailAddressList(SBMIME.cwsReplyTo,0);
        if (al != null )
        {
          ma=al.getAddressFromAll(0);
        }
        else
        {
          al = new TElMailAddressList();
          try
          {
            // The raw field is parsed into a list that replaces it in the header, so later lookups
            // find the parsed list. A parse error leaves the raw field in place and ma as null.
            al.parse(f.getBody());
            h.deleteField(SBMIME.cwsReplyTo,0);
            al.setFieldName(SBMIME.cwsReplyTo);
            ma=al.getAddressFromAll(0);
            h.addMailAddressList(al);
          }
          catch(Exception ae)
          {
            if (SBUtils.defaultExceptionHandler(ae))
            {
              throw ae;
            }
            else
            {
              Object[] os = new Object[] {al};
              SBUtils.freeAndNil(os);
              al = (TElMailAddressList) os[0];
              ma = null;
            }
          }
        }
        if (ma != null )
        {
          result = ma;
          return result;
        }
      }
      maFrom = null;
      f=h.getField(SBMIME.cwsFrom,0);
      if (f != null )
      {
        al=h.getMailAddressList(SBMIME.cwsFrom,0);
        if (al != null )
        {
          maFrom=al.getAddressFromAll(0);
        }
        else
        {
          al = new TElMailAddressList();
          try
          {
            al.parse(f.getBody());
            h.deleteField(SBMIME.cwsFrom,0);
            al.setFieldName(SBMIME.cwsFrom);
            maFrom=al.getAddressFromAll(0);
            h.addMailAddressList(al);
          }
          catch(Exception ae)
          {
            if (SBUtils.defaultExceptionHandler(ae))
            {
              throw ae;
            }
            else
            {
              Object[] os = new Object[] {al};
              SBUtils.freeAndNil(os);
              al = (TElMailAddressList) os[0];
              maFrom = null;
            }
          }
        }
        // From wins at this step only for a single address. al is null here if its parse failed
        // above.
        if (al != null && al.getTotalCount() == 1 && maFrom != null )
        {
          result = maFrom;
          return result;
        }
      }
      f=h.getField(SBMIME.cwsSender,0);
      if (f != null )
      {
        al=h.getMailAddressList(SBMIME.cwsSender,0);
        if (al != null )
        {
          ma=al.getAddressFromAll(0);
        }
        else
        {
          al = new TElMailAddressList();
          try
          {
            al.parse(f.getBody());
            h.deleteField(SBMIME.cwsSender,0);
            al.setFieldName(SBMIME.cwsSender);
            ma=al.getAddressFromAll(0);
            h.addMailAddressList(al);
          }
          catch(Exception ae)
          {
            if (SBUtils.defaultExceptionHandler(ae))
            {
              throw ae;
            }
            else
            {
              Object[] os = new Object[] {al};
              SBUtils.freeAndNil(os);
              al = (TElMailAddressList) os[0];
              ma = null;
            }
          }
        }
        if (ma != null )
        {
          result = ma;
          return result;
        }
      }
      result = maFrom;
    }
    return result;
  }

  /**
   * Writes the first field of that name through setField with index 0. Without a root or header,
   * nothing happens.
   */
  final void _SetCustomHeader(String HeaderName, String HeaderValue)
  {
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      fMainPart.getHeader().setField(HeaderName,HeaderValue,0,false);
    }
  }

  final String getCustomHeader(String HeaderName)
  {
    String result = "";
    result=getHeaderFieldValue(HeaderName);
    return result;
  }

  public final String getCustomHeaders(String HeaderName)
  {
    String result = "";
    result=getCustomHeader(HeaderName);
    return result;
  }

  public final void setCustomHeaders(String HeaderName, String HeaderValue)
  {
    _SetCustomHeader(HeaderName,HeaderValue);
  }

  /**
   * Same write as _SetCustomHeader, but returns the field that setField reports, or null without a
   * root.
   */
  public final TElMessageHeaderField setCustomHeader(String HeaderName, String HeaderValue)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(HeaderName,HeaderValue,0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  /**
   * The stored value is passed through deleteParentheses, the counterpart of the wrapping
   * setMessageID applies.
   */
  public final String getMessageID()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsMessageID);
    String[] resultRef = new String[] {result};
    SBMIME.deleteParentheses(resultRef);
    result = resultRef[0];
    return result;
  }

  /**
   * An ID that isInParentheses rejects gets wrapped, so "abc@host" is stored as "<abc@host>". A
   * value already accepted by isInParentheses is stored as given.
   */
  public final TElMessageHeaderField setMessageID(String AMessageID)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      if (!SBMIME.isInParentheses(AMessageID) )
      {
        result=fMainPart.getHeader().setField(SBMIME.cwsMessageID,"<"+AMessageID+">",0,false);
      }
      else
      {
        result=fMainPart.getHeader().setField(SBMIME.cwsMessageID,AMessageID,0,false);
      }
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final String getResentMessageID()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsResentMessageID);
    String[] resultRef = new String[] {result};
    SBMIME.deleteParentheses(resultRef);
    result = resultRef[0];
    return result;
  }

  /**
   * Same wrapping rule as setMessageID, applied to Resent-Message-ID.
   */
  public final TElMessageHeaderField setResentMessageID(String AMessageID)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      if (!SBMIME.isInParentheses(AMessageID) )
      {
        result=fMainPart.getHeader().setField(SBMIME.cwsResentMessageID,"<"+AMessageID+">",0,false);
      }
      else
      {
        result=fMainPart.getHeader().setField(SBMIME.cwsResentMessageID,AMessageID,0,false);
      }
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final String getInReplyTo()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsInReplyTo);
    return result;
  }

  public final TElMessageHeaderField setInReplyTo(String AInReplyTo)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(SBMIME.cwsInReplyTo,AInReplyTo,0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final String getReferences()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsReferences);
    return result;
  }

  public final TElMessageHeaderField setReferences(String AReferences)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(SBMIME.cwsReferences,AReferences,0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final String getKeywords()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsKeywords);
    return result;
  }

  public final TElMessageHeaderField setKeywords(String AKeywords)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(SBMIME.cwsKeywords,AKeywords,0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final String getSubject()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsSubject);
    return result;
  }

  public final TElMessageHeaderField setSubject(String ASubject)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(SBMIME.cwsSubject,ASubject,0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final String getComments()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsComments);
    return result;
  }

  public final TElMessageHeaderField setComments(String AComments)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(SBMIME.cwsComments,AComments,0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  /**
   * DateTime is an in/out slot: its current value is passed to the parser, and the parsed time is
   * written back. The return value tells whether parsing succeeded.
   */
  public final boolean getDate(Date[] DateTime)
  {
    boolean result = false;
    String headerFieldValue = getHeaderFieldValue(SBMIME.cwsDate);
    Date[] dates = new Date[] {DateTime[0]};
    result = SBUtils.parseRFC822TimeString(headerFieldValue,dates);
    DateTime[0] = dates[0];
    return result;
  }

  /**
   * ADateTime is treated as local time and converted to RFC 822 text before being stored.
   */
  public final TElMessageHeaderField setDate(Date ADateTime)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(SBMIME.cwsDate,SBUtils.localDateTimeToRFC822DateTimeString(ADateTime),0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final boolean getResentDate(Date[] DateTime)
  {
    boolean result = false;
    String headerFieldValue = getHeaderFieldValue(SBMIME.cwsResentDate);
    Date[] dates = new Date[] {DateTime[0]};
    result = SBUtils.parseRFC822TimeString(headerFieldValue,dates);
    DateTime[0] = dates[0];
    return result;
  }

  public final TElMessageHeaderField setResentDate(Date DateTime)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result=fMainPart.getHeader().setField(SBMIME.cwsResentDate,SBUtils.localDateTimeToRFC822DateTimeString(DateTime),0,false);
    }
    else
    {
      result = null;
    }
    return result;
  }

  public final String getReturnPath()
  {
    String result = "";
    result=getHeaderFieldValue(SBMIME.cwsReturnPath);
    String[] resultRef = new String[] {result};
    SBMIME.deleteParentheses(resultRef);
    result = resultRef[0];
    return result;
  }

  /**
   * Same wrapping rule as setMessageID, applied to Return-Path.
   */
  public final TElMessageHeaderField setReturnPath(String AReturnPath)
  {
    TElMessageHeaderField result = null;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      if (!SBMIME.isInParentheses(AReturnPath) )
      {
        result=fMainPart.getHeader().setField(SBMIME.cwsReturnPath,"<"+AReturnPath+">",0,false);
      }
      else
      {
        result=fMainPart.getHeader().setField(SBMIME.cwsReturnPath,AReturnPath,0,false);
      }
    }
    else
    {
      result = null;
    }
    return result;
  }

  /**
   * Through getMailAddressList, so reading Reply-To creates and registers an empty list when none
   * exists.
   */
  public final TElMailAddressList getReplyTo()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsReplyTo);
    return result;
  }

  public final void setReplyTo(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsReplyTo,Addresses);
  }

  public final TElMailAddressList getResentReplyTo()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsResentReplyTo);
    return result;
  }

  public final void setResentReplyTo(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsResentReplyTo,Addresses);
  }

  public final TElMailAddressList getFrom()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsFrom);
    return result;
  }

  public final void setFrom(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsFrom,Addresses);
  }

  public final TElMailAddressList getResentFrom()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsResentFrom);
    return result;
  }

  public final void setResentFrom(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsResentFrom,Addresses);
  }

  public final TElMailAddressList getSender()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsSender);
    return result;
  }

  public final void setSender(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsSender,Addresses);
  }

  public final TElMailAddressList getResentSender()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsResentSender);
    return result;
  }

  public final void setResentSender(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsResentSender,Addresses);
  }

  /**
   * Package-private access to To. getTo_ and setTo_ expose it publicly.
   */
  final TElMailAddressList getTo()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsTo);
    return result;
  }

  final void setTo(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsTo,Addresses);
  }

  public final TElMailAddressList getTo_()
  {
    TElMailAddressList result = null;
    result=getTo();
    return result;
  }

  public final void setTo_(TElMailAddressList Addresses)
  {
    setTo(Addresses);
  }

  public final TElMailAddressList getResentTo()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsResentTo);
    return result;
  }

  public final void setResentTo(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsResentTo,Addresses);
  }

  public final TElMailAddressList getCC()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsCC);
    return result;
  }

  public final void setCC(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsCC,Addresses);
  }

  public final TElMailAddressList getResentCC()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsResentCC);
    return result;
  }

  public final void setResentCC(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsResentCC,Addresses);
  }

  public final TElMailAddressList getBCC()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsBCC);
    return result;
  }

  public final void setBCC(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsBCC,Addresses);
  }

  public final TElMailAddressList getResentBCC()
  {
    TElMailAddressList result = null;
    result=getMailAddressList(SBMIME.cwsResentBCC);
    return result;
  }

  public final void setResentBCC(TElMailAddressList Addresses)
  {
    setMailAddressList(SBMIME.cwsResentBCC,Addresses);
  }

  public TElMessagePart getMainPart()
  {
    TElMessagePart result = null;
    result=fMainPart;
    return result;
  }

  /**
   * The old X-Mailer value is saved before the current root is freed. AMainPart is then adopted as
   * is, or cloned when bMakeCopy is set. Its fMessage back-links are pointed at this message
   * through every level and its fParent is cleared. init(false, OldXMailer) then rewrites
   * MIME-Version, X-Mailer, Date, Message-ID and the encodings. A null AMainPart leaves the
   * message without a root and returns null.
   */
  public final TElMessagePart setMainPart(TElMessagePart AMainPart, boolean bMakeCopy)
  {
    // The holder carries this message into the static recursive helper setMessageOfParts.
    TSBMIMESetMainPartVars nestedVars = new TSBMIMESetMainPartVars();
    String OldXMailer = "";
    TElMessagePart result = null;
    nestedVars.self = this;
    OldXMailer=SBStrUtils.EmptyString;
    if (fMainPart != null )
    {
      OldXMailer=getHeaderFieldValues(SBMIME.cwsXMailer);
    }
    Object[] os = new Object[] {fMainPart};
    SBUtils.freeAndNil(os);
    fMainPart = (TElMessagePart) os[0];
    result = null;
    if (AMainPart != null )
    {
      if (!bMakeCopy )
      {
        // Without a copy, the message takes ownership of the caller's part, and a later clear or
        // Destroy frees it.
        fMainPart = AMainPart;
      }
      else
      {
        fMainPart = AMainPart.clone_2();
      }
      fMainPart.fMessage = this;
      if (fMainPart.getPartsCount() > 0 )
      {
        setMessageOfParts(nestedVars,fMainPart);
      }
      fMainPart.fParent = null;
      nestedVars.self.init(false,OldXMailer);
      result = nestedVars.self.fMainPart;
      SBUtils.releaseString(new String[] {OldXMailer});
    }
    return result;
  }

  /**
   * Depth-first walk that sets fMessage on every descendant part, recursing only into parts that
   * have children.
   */
  public static final void setMessageOfParts(TSBMIMESetMainPartVars parentFp, TElMessagePart mp)
  {
    TElMessagePart p = null;
    int i = 0;
    for (i = 0;i <= mp.getPartsCount()-1;i++)
    {
      p = mp.getPart(i);
      p.fMessage = parentFp.self;
      if (p.getPartsCount() > 0 )
      {
        setMessageOfParts(parentFp,p);
      }
    }
  }

  /**
   * A non-multipart root counts as one attachment if it is an attachment itself, and zero
   * otherwise. A multipart root delegates the count.
   */
  public final int getAttachmentsCount()
  {
    int result = 0;
    TElMessagePart Part = null;
    result = 0;
    Part = getMainPart();
    if (Part != null )
    {
      if (!Part.isMultipart() )
      {
        if (Part.isAttachment() )
        result = 1;
      }
      else
      {
        result = Part.getAttachmentsCount();
      }
    }
    return result;
  }

  /**
   * For a non-multipart root, Index is ignored. getAttachment(5) returns the root if it is an
   * attachment and null otherwise.
   */
  public final TElMessagePart getAttachment(int Index)
  {
    TElMessagePart result = null;
    result = getMainPart();
    if (result != null )
    {
      if (!result.isMultipart() )
      {
        if (!result.isAttachment() )
        result = null;
      }
      else
      {
        result = result.getAttachment(Index);
      }
    }
    return result;
  }

  /**
   * Reports only whether a Disposition-Notification-To field is present, not its address.
   */
  public final boolean getRequestReadReceipt()
  {
    boolean result = false;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result = fMainPart.getHeader().getField(SBMIME.cwsDispositionNotificationTo,0) != null;
    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * The address is the first From address. Passing true while From is empty deletes the field
   * instead. Calling getFrom here creates an empty From list if none existed.
   */
  public final void setRequestReadReceipt(boolean Value)
  {
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      if (Value && getFrom() != null  && getFrom().getCount() > 0 )
      {
        fMainPart.getHeader().setField(SBMIME.cwsDispositionNotificationTo,getFrom().getAddress(0).getAddress(),0,false);
      }
      else
      {
        fMainPart.getHeader().deleteField(SBMIME.cwsDispositionNotificationTo,0);
      }
    }
  }

  public final boolean getRequestDeliveryReceipt()
  {
    boolean result = false;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      result = fMainPart.getHeader().getField(SBMIME.cwsReturnReceiptTo,0) != null;
    }
    else
    {
      result = false;
    }
    return result;
  }

  /**
   * Same rules as setRequestReadReceipt, applied to Return-Receipt-To.
   */
  public final void setRequestDeliveryReceipt(boolean Value)
  {
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      if (Value && getFrom() != null  && getFrom().getCount() > 0 )
      {
        fMainPart.getHeader().setField(SBMIME.cwsReturnReceiptTo,getFrom().getAddress(0).getAddress(),0,false);
      }
      else
      {
        fMainPart.getHeader().deleteField(SBMIME.cwsReturnReceiptTo,0);
      }
    }
  }

  /**
   * Maps the leading token of X-Priority: 1 to mpHighest, 2 to mpHigh, 4 to mpLow and 5 to
   * mpLowest. A missing field, 3 or any other text gives mpNormal.
   */
  public final TElMIMEMessagePriority getPriority()
  {
    String S = "";
    TElMIMEMessagePriority result = TElMIMEMessagePriority.mpLowest;
    int P = 0;
    TElMessageHeaderField Field = null;
    result=TElMIMEMessagePriority.mpNormal;
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      Field=fMainPart.getHeader().getField(SBMIME.cwsXPriority,0);
      if (Field != null )
      {
        S=Field.getBody();
        // When the body contains a space at position 1 or later, S is cut to a prefix before
        // comparison, so trailing text after the number does not block the match.
        P=SBStrUtils.stringIndexOf(S,(char) ' ');
        if (P >= 1 )
        {
          S=SBStrUtils.stringSubstring(S,1,P-1);
        }
        if (SBStrUtils.stringEquals(S,"1") )
        {
          result = TElMIMEMessagePriority.mpHighest;
        }
        else if (SBStrUtils.stringEquals(S,"2") )
        {
          result = TElMIMEMessagePriority.mpHigh;
        }
        else if (SBStrUtils.stringEquals(S,"4") )
        {
          result = TElMIMEMessagePriority.mpLow;
        }
        else if (SBStrUtils.stringEquals(S,"5") )
        {
          result = TElMIMEMessagePriority.mpLowest;
        }
      }
    }
    return result;
  }

  /**
   * Every enum value writes the field, so mpNormal stores the normal-priority constant rather than
   * removing X-Priority.
   */
  public final void setPriority(TElMIMEMessagePriority Value)
  {
    if (fMainPart != null && fMainPart.getHeader() != null )
    {
      switch (Value)
      {
        case mpHigh:
          fMainPart.getHeader().setField(SBMIME.cwsXPriority,SBMIME.cwsPriorityHigh,0,false);
          break;
        case mpHighest:
          fMainPart.getHeader().setField(SBMIME.cwsXPriority,SBMIME.cwsPriorityHighest,0,false);
          break;
        case mpNormal:
          fMainPart.getHeader().setField(SBMIME.cwsXPriority,SBMIME.cwsPriorityNormal,0,false);
          break;
        case mpLow:
          fMainPart.getHeader().setField(SBMIME.cwsXPriority,SBMIME.cwsPriorityLow,0,false);
          break;
        case mpLowest:
          fMainPart.getHeader().setField(SBMIME.cwsXPriority,SBMIME.cwsPriorityLowest,0,false);
          break;
      }
    }
  }

  /**
   * Needs an existing root: unlike the other overloads, this one has no null branch, and a null
   * root throws at isMultipart. A single-part root is wrapped in a new multipart list before the
   * call recurses once to attach into it.
   */
  public final TElMessagePart attachData(String ContentType, String FileName, TElStream Stream, int DataSize, boolean bMakeCopy)
  {
    TElMessagePart result = null;
    TElMessagePart p = null;
    TElMultiPartList pp = null;
    TElMultiPartList pn = null;
    int tmp = 0;
    TElMessageHeader h = null;
    TElMessageHeaderField f1 = null;
    TElMessageHeaderField f2 = null;
    result = null;
    p = getMainPart();
    if (!p.isMultipart() )
    {
      pn = new TElMultiPartList(this,null);
      pn.addPart(p,false,-1);
      fMainPart = pn;
      // The headers are swapped so the new multipart root keeps all message-level fields. The two
      // Content-Type fields are then exchanged, so the root carries the multipart type and the
      // wrapped part keeps its original type.
      h = p.fHeader;
      p.fHeader = pn.fHeader;
      pn.fHeader = h;
      f1 = pn.fHeader.getField(SBMIME.cwsContentType,0);
      f2 = p.fHeader.getField(SBMIME.cwsContentType,0);
      pn.fHeader.setField(f2);
      p.fHeader.setField(f1);
      result = attachData(ContentType,FileName,Stream,DataSize,bMakeCopy);
    }
    else
    {
      pp = (TElMultiPartList) p;
      tmp = pp.getPartsCount();
      // setData on the multipart list appends a part. The new part is found at the old count, so
      // with 2 parts before, it is part 2. If the count did not change, null is returned.
      p.setData(Stream,DataSize,bMakeCopy);
      if (pp.getPartsCount() != tmp )
      {
        result = pp.getPart(tmp);
        setFieldForAttachedData(result,ContentType,FileName);
      }
    }
    return result;
  }

  /**
   * Same conversion as the stream overload, but an empty message also gets a multipart root with
   * default fields. Those defaults reset the charset and encodings.
   */
  public final TElMessagePart attachData(String ContentType, String FileName, String wsData)
  {
    TElMessagePart result = null;
    TElMessagePart p = null;
    TElMessagePart pc = null;
    TElMultiPartList pp = null;
    TElMultiPartList pn = null;
    int tmp = 0;
    TElMessageHeader h = null;
    TElMessageHeaderField f1 = null;
    TElMessageHeaderField f2 = null;
    result = null;
    p = getMainPart();
    if (p == null || !p.isMultipart() )
    {
      pn = new TElMultiPartList(this,null);
      fMainPart = pn;
      if (p == null )
      {
        initDefaultFields(SBStrUtils.EmptyString);
      }
      else
      {
        pc = p;
        try
        {
          fMainPart.addPart(p,false,-1);
          // Clearing p after a successful addPart makes the finally block free nothing. If addPart
          // throws, the original part is freed there instead of being leaked.
          p = null;
        }
        finally
        {
          SBUtils.freeAndNil(new Object[] {p});
        }
        h = pc.fHeader;
        pc.fHeader = fMainPart.fHeader;
        pn.fHeader = h;
        f1 = fMainPart.fHeader.getField(SBMIME.cwsContentType,0);
        f2 = pc.fHeader.getField(SBMIME.cwsContentType,0);
        fMainPart.fHeader.setField(f2);
        pc.fHeader.setField(f1);
      }
      result = attachData(ContentType,FileName,wsData);
    }
    else
    {
      pp = (TElMultiPartList) p;
      tmp = pp.getPartsCount();
      p.setData(wsData);
      if (pp.getPartsCount() != tmp )
      {
        result = pp.getPart(tmp);
        setFieldForAttachedData(result,ContentType,FileName);
      }
    }
    return result;
  }

  /**
   * Same flow as the string overload, except the Content-Type values are swapped as strings
   * instead of moving field objects between the headers.
   */
  public final TElMessagePart attachData(String ContentType, String FileName, byte[] Buffer, int Offset, int Count)
  {
    String Content1 = "";
    String Content2 = "";
    TElMessagePart result = null;
    TElMessagePart p = null;
    TElMessagePart pc = null;
    TElMultiPartList pp = null;
    int tmp = 0;
    TElMessageHeader h = null;
    result = null;
    p = getMainPart();
    if (p == null || !p.isMultipart() )
    {
      fMainPart = new TElMultiPartList(this,null);
      if (p == null )
      {
        initDefaultFields(SBStrUtils.EmptyString);
      }
      else
      {
        pc = p;
        try
        {
          fMainPart.addPart(p,false,-1);
          p = null;
        }
        finally
        {
          SBUtils.freeAndNil(new Object[] {p});
        }
        h = pc.fHeader;
        pc.fHeader = fMainPart.fHeader;
        fMainPart.fHeader = h;
        Content1 = fMainPart.fHeader.getField(SBMIME.cwsContentType,0).getValue();
        Content2 = pc.fHeader.getField(SBMIME.cwsContentType,0).getValue();
        fMainPart.fHeader.setField(SBMIME.cwsContentType,Content2,0,false);
        pc.fHeader.setField(SBMIME.cwsContentType,Content1,0,false);
      }
      result = attachData(ContentType,FileName,Buffer,Offset,Count);
    }
    else
    {
      pp = (TElMultiPartList) p;
      tmp = pp.getPartsCount();
      p.setData(Buffer,Offset,Count);
      if (pp.getPartsCount() != tmp )
      {
        result = pp.getPart(tmp);
        setFieldForAttachedData(result,ContentType,FileName);
      }
    }
    return result;
  }

  /**
   * Reads the whole file into one buffer and attaches it under its base file name. An empty
   * FileName or a zero-length file returns null without attaching anything. The file stream is
   * always freed.
   */
  public final TElMessagePart attachFile(String ContentType, String FileName)
  {
    byte[] Buffer = new byte[0];
    TElMessagePart result = null;
    TElFileStream fs = null;
    int BufferSize = 0;
    result = null;
    if (!SBStrUtils.stringIsEmpty(FileName) )
    {
      fs = new TElFileStream(FileName,"r",false);
      try
      {
        BufferSize = (int) fs.getLength();
        if (BufferSize != 0 )
        {
          byte[][] bufferRef = new byte[][] {Buffer};
          SBUtils.setLength(bufferRef,BufferSize);
          Buffer = bufferRef[0];
          try
          {
            fs.read(Buffer,0,BufferSize);
            result = attachData(ContentType,SBStrUtils.sbExtractFileName(FileName),Buffer,0,BufferSize);
          }
          finally
          {
            byte[][] releaseRef = new byte[][] {Buffer};
            SBUtils.releaseArray(releaseRef);
            Buffer = releaseRef[0];
          }
        }
      }
      finally
      {
        SBUtils.freeAndNil(new Object[] {fs});
      }
    }
    return result;
  }

  /**
   * Wrapper over getHeaderFieldValue; setMainPart uses it to keep the old X-Mailer.
   */
  public final String getHeaderFieldValues(String Name)
  {
    String result = "";
    result=getHeaderFieldValue(Name);
    return result;
  }

  public final TElMessageHeaderField getHeaderFields(String AName)
  {
    TElMessageHeaderField result = null;
    result=getHeaderField(AName);
    return result;
  }

  public String getAttachEncoding()
  {
    String result = "";
    result=FAttachEncoding;
    return result;
  }

  public void setAttachEncoding(String Value)
  {
    FAttachEncoding=Value;
  }

  public String getBodyEncoding()
  {
    String result = "";
    result=FBodyEncoding;
    return result;
  }

  public void setBodyEncoding(String Value)
  {
    FBodyEncoding=Value;
  }

  public String getCharset()
  {
    String result = "";
    result=FCharset;
    return result;
  }

  /**
   * The stored value is replaced again by clear, any init, and parseMessage when the header
   * reports a charset.
   */
  public void setCharset(String Value)
  {
    FCharset=Value;
  }

  public TElHeaderEncoding getHeaderEncoding()
  {
    TElHeaderEncoding result = TElHeaderEncoding.heAutoDetect;
    result=FHeaderEncoding;
    return result;
  }

  public void setHeaderEncoding(TElHeaderEncoding Value)
  {
    FHeaderEncoding=Value;
  }

  public short getExtendedOptions()
  {
    short result = 0;
    result=FExtendedOptions;
    return result;
  }

  /**
   * Read only by parseMessage, so a change affects only later parses.
   */
  public void setExtendedOptions(short Value)
  {
    FExtendedOptions=Value;
  }

  public String getMIMEPrefix()
  {
    String result = "";
    result=FMIMEPrefix;
    return result;
  }

  public void setMIMEPrefix(String Value)
  {
    FMIMEPrefix=Value;
  }

  public String getDefaultContentType()
  {
    String result = "";
    result=FDefaultContentType;
    return result;
  }

  public void setDefaultContentType(String Value)
  {
    FDefaultContentType=Value;
  }

  /**
   * Leaves fMainPart and FDefaultContentType null and FExtendedOptions 0. Header getters return
   * empty values until a root is supplied.
   */
  public TElMessage()
  {
    super();
  }

  /**
   * Format string with one %d, filled with the remaining day count when assembleMessage rewrites
   * X-Mailer.
   */
  static String evalContentTemplate = "ObnoRix (EVALUATION version, expires in %d days)";

}
