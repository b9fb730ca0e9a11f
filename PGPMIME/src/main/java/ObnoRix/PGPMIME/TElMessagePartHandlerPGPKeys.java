/*
 * Parses and assembles MIME parts of type application/pgp-keys, keeping their keys in a PGP
 * keyring. When onParse is reached at state 15 it runs decodeKeys, which copies the part's body
 * bytes into a memory stream and loads them into FKeys. During assembly onAssemble makes sure a
 * Content-Type field exists (state 0), rewrites it to application/pgp-keys (state 8) and writes
 * the saved keyring plus CRLF as the body (state 1). Failures set bits in FErrors, which setError
 * turns into error text. Among the suffixed class methods, only isSupportedThisContentType claims
 * a type (application/pgp-keys), and the text and multipart checks return false.
 */
package ObnoRix.PGPMIME;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.SBMIMEStream;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;
import ObnoRix.MIME.TElOnAssembleState;
import ObnoRix.MIME.TElOnParseState;
import ObnoRix.PGP.TElPGPKeyring;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElMessagePartHandlerPGPKeys extends TElMessagePartHandler 
{
	/**
	 * Keyring owned by this handler: created by the one-argument constructor, emptied by clear and
	 * freed by Destroy; getKeys hands out this same object.
	 */
	protected TElPGPKeyring FKeys;
	/**
	 * Bit flags read by setError: 1 unknown error, 2 keys not found (set by onParse), 4 no public
	 * keys (set by onAssemble). Bits accumulate with |= until clear resets them.
	 */
	protected int FErrors;
/**
 * Returns false so a pgp-keys part is not classed as text; the isTextPlain and isMultipart
 * variants below do the same.
 */
protected static boolean isText__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = false;
	return result;
}
protected static boolean isTextPlain__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = false;
	return result;
}
protected static boolean isMultipart__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = false;
	return result;
}
protected static boolean isSupportedThisContentType__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = SBMIME.wideSameText(wsContentType,
		"application/pgp-keys");
	return result;
}
/**
 * Resets the base state, then drops the error flags and every key so the handler can take another
 * part.
 */
protected void clear()
{
	super.clear();
	FErrors = 0;
	FKeys.clear();
}
/**
 * Builds a fresh handler with null params, copies the error flags and exports the keys into the
 * clone's own keyring object, so the two handlers hold separate FKeys instances.
 */
protected TElMessagePartHandler clone_2()
{
	TElMessagePartHandler result = null;
	TElMessagePartHandlerPGPKeys ph;
	ph = new TElMessagePartHandlerPGPKeys(null);
	result = ph;
	ph.FErrors = FErrors;
	FKeys.exportTo(ph.FKeys);
	return result;
}
/**
 * Returns 0 on success, or 9 when the keyring has no public keys, in which case it sets error bit
 * 4 and writes nothing. bIsHandled is cleared on entry and set to true only when this method
 * writes the Content-Type line itself.
 */
protected int onAssemble(TAnsiStringMIMEStream Destination, String Charset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, TElOnAssembleState State, int Item, String sBoundary, TSBBoolean bIsHandled, TSBBoolean bStopAssemble)
{
	byte[] Tmp = new byte[0];
	int result = 0;
	TElMessageHeaderField h = null;
	if (FKeys.getPublicCount() != 0)
	{
		result = 0;
		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
		// State 1 with bStopAssemble set returns before any body is written.
		if (((TSBBoolean.assign(bStopAssemble)) && State.fpcOrdinal() == 1) || (State.fpcOrdinal() != 0 && FKeys.getPublicCount() == 0))
		{
			return result;
		}
		switch (State.fpcOrdinal())
		{
			// Body pass: the keyring is saved into Destination, and the CRLF is written even when
			// saving is skipped, so the body always ends with a line break.
			case 1: 
				{
					// Write the keyring followed by a line break
					if (!TSBBoolean.or(bIsHandled, bStopAssemble))
						FKeys.save(Destination, null, true);
					SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Destination, 0, - 1);
					break;
				}
			// Header pass, once per field index Item: only a field named Content-Type is replaced,
			// by a fixed line whatever its old value; other fields leave bIsHandled false.
			case 8: 
				{
					// Adjust content type
					h = super.fElMessagePart.getHeader().getField(Item);
					if ((h != null) && SBMIME.wideSameText(h.getName(), "Content-Type"))
					{
						// Assemble new content type
						TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
						Tmp = SBUtils.bytesOfString("Content-Type: application/pgp-keys\r\n");
						SBMIMEStream.writeStringToStream(Tmp, Destination, 0, - 1);
					}
					break;
				}
			// Start of assembly: inserts a placeholder Content-Type field when none exists, so the
			// state 8 pass has a field to replace with the pgp-keys line.
			case 0: 
				{
					// Make sure the header has a Content-Type field
					h = super.fElMessagePart.getHeader().getField("Content-Type", 0);
					if (h == null)
						super.fElMessagePart.getHeader().setField("Content-Type", "dummy", 0, false);
					break;
				}
		}
	}
	else
	{
		result = 9;
		FErrors |= 4;
	}
	return result;
}
/**
 * Acts only at state 15; every other state returns 0. Result 9 with error bit 2 means decodeKeys
 * rejected the part; result 1 means keys loaded but error bits were already set.
 */
protected int onParse(TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElOnParseState State, int Item, TSBBoolean bIsHandled, TSBBoolean bStopParse)
{
	int result = 0;
	result = 0;
	if (State.fpcOrdinal() == 15)
	{
        // Decoding is skipped only when both flags are true.
        if (TSBBoolean.and(bIsHandled, bStopParse))
		    ;
        else 
		{
		    if (!decodeKeys())
		    {
			    result = 9;
			    FErrors |= 2;
		    }
		    else if (FErrors != 0)
			    result = 1;
		    
		}
	}
	return result;
}
/**
 * Loads keys from the part's own body. Returns false without touching FKeys if the part is
 * multipart, has no Content-Type field, or that field's value does not match application/pgp-keys.
 */
protected final boolean decodeKeys()
{
	boolean result = false;
	TAnsiStringMIMEStream Strm = null;
	TElMessageHeaderField h;
	h = super.fElMessagePart.getHeader().getField("Content-Type", 0);
	if (!(super.fElMessagePart.isMultipart()) && h != null && (SBMIME.wideSameText(h.getValue(), "application/pgp-keys")))
	{
		Strm = new TAnsiStringMIMEStream();
		try {
			// Seeks the part stream to the body start and copies exactly getBodyLen bytes, e.g. a
			// body at offset 200 of length 1500 gives a 1500-byte buffer; the copy is rewound to 0
			// so load reads from its first byte.
			super.fElMessagePart.getStream().setPosition(super.fElMessagePart.getStreamPosBegin());
			SBMIMEStream.writeStreamToStream(super.fElMessagePart.getStream(), Strm, super.fElMessagePart.getBodyLen());
			((TElStream)Strm).setPosition(0);
			FKeys.load(Strm, null, true);
		}
		finally
		{
			// freeAndNil works on an array slot, so the local is read back from os[0] after the
			// free.
			Object[] os = new Object[]{Strm};
			SBUtils.freeAndNil(os);
			Strm = (TAnsiStringMIMEStream) os[0];
		}
		// The part is its own decoded result; no new part is built.
		super.fDecodedPart = super.fElMessagePart;
		result = true;
	}
	else
		result = false;
	return result;
}
/**
 * Example: FErrors = 6 (bits 4 and 2) gives " No public keys. Keys not found."; with FErrors = 0
 * the text stays empty.
 */
protected void setError()
{
	int i;
	// Make error text from fErrors codes
	super.fErrorText = "";
	// Walks from 4 down to 1 so messages appear highest bit first. i is tested as a mask, so i = 3
	// matches when bits 1 and 2 are both set, but has no case and adds nothing.
	for (i = 4; i >= 1; i--)
	{
		if (i == (i & FErrors))
		{
			switch (i)
			{
				case 1: 
					{
						super.fErrorText = super.fErrorText + " Unknown error.";
						break;
					}
				case 2: 
					{
						super.fErrorText = super.fErrorText + " Keys not found.";
						break;
					}
				case 4: 
					{
						super.fErrorText = super.fErrorText + " No public keys.";
						break;
					}
			}
		}
	}
}
/**
 * Name reported for this handler class.
 */
public static String getDescription__fpcvirtualclassmethod__(Class cls)
{
	String result = "";
	result = "PGP/Keys";
	return result;
}
/**
 * Each handler made through this constructor owns a new, empty keyring.
 */
public TElMessagePartHandlerPGPKeys(TObject aParams)
{
	super(aParams);
	FKeys = new TElPGPKeyring(null);
}
/**
 * Frees the keyring before the base destructor runs; freeAndNil takes an array slot, and FKeys is
 * read back from it.
 */
public void Destroy()
{
	Object[] os = new Object[]{FKeys};
	SBUtils.freeAndNil(os);
	FKeys = (TElPGPKeyring) os[0];
	super.Destroy();
}
/**
 * Returns the live keyring, not a copy: keys the caller adds or removes are what onAssemble will
 * save.
 */
public TElPGPKeyring getKeys()
{
	TElPGPKeyring result = null;
   result = FKeys;
	return result;
}
/**
 * The unsuffixed class methods in this class forward to the base class's static version with the
 * same cls argument and add no pgp-keys logic.
 */
protected static boolean isSupportedThisBody(Class cls, TElMessagePart mp, TObject[] CreateParams)
{
	boolean result = false;
	result = TElMessagePartHandler.isSupportedThisBody(cls, mp, CreateParams);
	return result;
}
protected static boolean isMessage(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isMessage(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isImage(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isImage(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isAudio(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isAudio(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isVideo(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isVideo(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isAttachment(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isAttachment(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isInline(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isInline(cls, wsContentType, ContentTypeField, Header);
	return result;
}
/**
 * Builds an instance without creating a keyring, so FKeys stays null.
 */
public TElMessagePartHandlerPGPKeys()
{
}
protected static boolean isText(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isText(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isTextPlain(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isTextPlain(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isMultipart(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isMultipart(cls, wsContentType, ContentTypeField, Header);
	return result;
}
protected static boolean isSupportedThisContentType(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
	boolean result = false;
	result = TElMessagePartHandler.isSupportedThisContentType(cls, wsContentType, ContentTypeField, Header);
	return result;
}
public static String getDescription(Class cls)
{
	String result = "";
	result = TElMessagePartHandler.getDescription(cls);
	return result;
}
/**
 * Procedure-variable wrapper that create uses to call a class method looked up by name and cast
 * its result to this handler type.
 */
private static final class CreateProcVar
  extends FpcBaseProcVarType
{
  public CreateProcVar(Object instance, String methodName, java.lang.Class[] args)
  {
    super(instance, methodName, args);
  }
  public CreateProcVar(TMethod m)
  {
    super(m);
  }
  public CreateProcVar()
  {
  }
  public final TElMessagePartHandlerPGPKeys invoke(TObject aParams)
  {
    TElMessagePartHandlerPGPKeys result = null;
    result = (TElMessagePartHandlerPGPKeys) invokeObjectFunc(new Object[]{aParams});
    return result;
  }
}
/**
 * Binds create__fpcvirtualclassmethod__ with a (Class, TObject) signature to cls and invokes it
 * with aParams.
 */
public static TElMessagePartHandlerPGPKeys create(Class cls, TObject aParams)
{
  TElMessagePartHandlerPGPKeys result = null;
  result = new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{java.lang.Class.class /*TClass*/ ,TObject.class}).invoke(aParams);
  return result;
}
/**
 * Forwards to the base class's suffixed version unchanged; the message, image, audio, video,
 * attachment and inline checks below do the same.
 */
protected static boolean isSupportedThisBody__fpcvirtualclassmethod__(Class cls, TElMessagePart mp, TObject[] CreateParams)
{
  boolean result = false;
	result = TElMessagePartHandler.isSupportedThisBody__fpcvirtualclassmethod__(cls, mp, CreateParams);
	return result;
}
/**
 * Factory reached by the by-name call in create; it just runs the one-argument constructor.
 */
public static TElMessagePartHandlerPGPKeys create__fpcvirtualclassmethod__(Class cls, TObject aParams)
{
  TElMessagePartHandlerPGPKeys result = null;
    result = new TElMessagePartHandlerPGPKeys(aParams);
  return result;
}
protected static boolean isMessage__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
  boolean result = false;
	result = TElMessagePartHandler.isMessage__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
  return result;
}
protected static boolean isImage__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
  boolean result = false;
	result = TElMessagePartHandler.isImage__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
  return result;
}
protected static boolean isAudio__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
  boolean result = false;
	result = TElMessagePartHandler.isAudio__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
  return result;
}
protected static boolean isVideo__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
  boolean result = false;
	result = TElMessagePartHandler.isVideo__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
  return result;
}
protected static boolean isAttachment__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
  boolean result = false;
	result = TElMessagePartHandler.isAttachment__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
  return result;
}
protected static boolean isInline__fpcvirtualclassmethod__(Class cls, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
{
  boolean result = false;
	result = TElMessagePartHandler.isInline__fpcvirtualclassmethod__(cls, wsContentType, ContentTypeField, Header);
  return result;
}
}
