/*
 * Holds the parse state of one MIME message part and runs a pluggable handler over it. The first
 * decode clears the caller's out flags and runs the overridable onParse hook through onParseSafe,
 * which turns its integer result or any exception into fResultCode, fIsError and fErrorText. A
 * result of 0 or 1 then marks the part activated, so later decodes stop parsing, and decode can
 * continue into the handler of the decoded part. Per-class queries (description, support,
 * content-kind tests, creation) are static methods taking the class first; each wrapper binds a
 * FpcBaseProcVarType subclass to a class and that method's name, so subclasses supply their own
 * versions. The handler owns the decoded part and frees it in Destroy.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public  class TElMessagePartHandler extends TSBBaseObject
{
  /**
   * The part this handler parses; onParseSafe returns 9 when it is null, and its
   * fIsActivatedMessagePartHandler flag decides whether onParse runs again.
   */
  protected TElMessagePart fElMessagePart;
  /**
   * Part produced by decoding, owned by this handler: Destroy frees it, and decode with
   * bActivatePartHandlers continues into its own handler.
   */
  protected TElMessagePart fDecodedPart;
  /**
   * Set when the last parse result was 2 or more or onParse threw; while set, onParseSafe skips
   * onParse for every state except ordinal 15 and returns fResultCode.
   */
  protected boolean fIsError;
  /**
   * Starts as null, which onParseSafe treats as empty; clear sets it to "" and setError fills it
   * when a result of 1 or more leaves it empty.
   */
  protected String fErrorText;
  /**
   * Last code from onParse, or 9 after an exception; onParseSafe returns it as is once the part is
   * activated or the handler is in error.
   */
  protected int fResultCode;
  /**
   * True when a part is set and holds body content: a non-empty data array, or a stream with a
   * body length of 0 or more. For example, a null data array with a stream and a body length of 0
   * still counts, while a stream with length -1 and no data does not.
   */
  protected final boolean isBody() 
  {
    boolean result;
    result = false;
      if (fElMessagePart != null)
        result = 
          (fElMessagePart.getData() != null ? fElMessagePart.getData().length : 0) > 0 
          ||
          (fElMessagePart.getStream() != null && fElMessagePart.getBodyLen() >= 0);
    
    return result;
  }

  
  /**
   * Runs one decode pass for this handler and, if asked, for the chain of decoded parts below it.
   * onParse runs once with state pstDecode and item -1. A result of 0 or 1 marks the part
   * activated, so any later call returns 1 without parsing; a missing part also gives 1.
   */
  protected final int decode(TElStream Source, String Boundary, 
	  String HeaderCharset, String BodyCharset, short AOptions,
      boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset,
      boolean bActivatePartHandlers, TSBBoolean bIsHandled, TSBBoolean bStopParse)
  {
    int result = 0;
    if (fElMessagePart != null && !fElMessagePart.fIsActivatedMessagePartHandler)
    {
		// Out flags are written by copying a fresh value into the caller's TSBBoolean objects, so
		// the caller sees the change.
		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
		TSBBoolean.assign(false).fpcDeepCopy(bStopParse);
	  
      // bActivatePartHandlers is passed as false here; this method does the cascade into the
      // decoded part itself, below.
      result = onParseSafe(Source, Boundary, HeaderCharset, BodyCharset, AOptions,
      			    IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, false,
                    TElOnParseState.pstDecode, -1, bIsHandled, bStopParse);
      
	  // Unsigned comparison: flipping the sign bit maps unsigned order onto signed order, so this
	  // holds only for result 0 or 1. For 0, 0 ^ 0x80000000 is -2147483648, below -2147483646; for
	  // 2 it equals -2147483646 and fails; for -1 it becomes 2147483647 and fails, as does the
	  // error code 9.
	  if ((result ^ 0x80000000) < -2147483646)
	  {
	      // Set before the cascade, so a repeat decode of this part returns 1 instead of parsing
	      // again.
	      fElMessagePart.fIsActivatedMessagePartHandler = true;

	      // The nested call gets true, so each decoded part's handler continues the chain until a
	      // part has no decoded part or no handler; the nested result replaces this one.
	      if (bActivatePartHandlers)
	        if (fDecodedPart != null && fDecodedPart.fMessagePartHandler != null)
	          result = fDecodedPart.fMessagePartHandler.decode(Source, Boundary,
        	    		HeaderCharset, BodyCharset, AOptions,
      			    	IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset,
      			    	true, bIsHandled, bStopParse);
	    
	  }  
    }
    else
      result = 1;
    
    return result;
  }
  
    
  /**
   * Wraps onParse so its outcome is stored. It clears bIsHandled on every path, runs onParse only
   * for an unactivated part that has no earlier error (or in state ordinal 15), then records the
   * code and derives fIsError from it. Otherwise it returns the stored fResultCode.
   */
  protected final int onParseSafe(TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions,
								  boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset,
								  boolean bActivatePartHandlers, 
								  TElOnParseState State, int Item, 
	  							  TSBBoolean bIsHandled, TSBBoolean bStopParse)
  {
    int result = 0;
	TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
	
    if (fElMessagePart != null)
    {
      if (!fElMessagePart.fIsActivatedMessagePartHandler)
      {
        // After an error, only state ordinal 15 still reaches onParse; every other state gets the
        // stored code back.
        if (!fIsError || State.fpcOrdinal() == 15)
        {
          try
          {
            fResultCode = onParse(Source, Boundary, 
            						HeaderCharset, BodyCharset, AOptions,
									IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset,
									bActivatePartHandlers, State, 
									Item, bIsHandled, bStopParse);
						   
            result = fResultCode;
            // Codes of 1 and up are handled here: 1 clears fIsError, 2 and above set it, and in
            // both cases an empty fErrorText is filled by setError. A code of 0 or below leaves
            // the flag and the text as they were.
            if (result >= 1)
            {
              if (result <= 1)
                fIsError = false;
              else
                fIsError = true;
              
              if ((fErrorText == null ? 0 : fErrorText.length()) == 0)
                setError();
            }
          }
          catch (Exception e)
          {
                // When the shared handler returns true, the exception propagates unchanged and no
                // error state is recorded.
                if (SBUtils.defaultExceptionHandler(e))
                    throw e;

                  // fResultCode is set to 9 as well, so later calls that return the stored code
                  // see the failure, not the value from before the exception.
                  fIsError = true;
                  fErrorText = e.getMessage();
                  fResultCode = 9;
                  result = 9;
            
                  // Option bit 8 of the part makes the failure propagate after it is recorded, so
                  // the caller gets the exception and also finds fIsError, fErrorText and code 9
                  // set.
                  if ((short)(fElMessagePart.fOptions & 8) == 8)
                    throw e;
          }
        }
        else
          result = fResultCode;
      }
      else
        result = fResultCode;
    }
    else
    {
	  // Without a part, 9 is returned and the text is set, while fIsError and fResultCode keep
	  // their previous values.
	  result = 9;
      fErrorText = "Message part for message part handler was not specified";
    }

    return result;
  }
  
  
  /**
   * True only when a part is set and decode has marked it activated; false when no part is set.
   */
  public final boolean getIsDecoderActivated()
  {
	  boolean result;
  		if (fElMessagePart != null && fElMessagePart.fIsActivatedMessagePartHandler)
  			result = true;
  		else  
  			result = false;
  		
  	return result;
  }  
  
  /**
   * Base description; getPartHandlerDescription and setError treat this exact value, or an empty
   * one, as having no description and use the class name instead.
   */
  public static String getDescription__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls)
  {
    String result;
    result = "Unknown";
    
    return result;
  }


  /**
   * Dispatches getDescription on the runtime class, so a subclass's own static description is
   * used. For example, a result of "Unknown" or "" is replaced by the fully qualified class name,
   * while any other text is returned as is.
   */
  public final String getPartHandlerDescription()
  {
	String result;
 	try
  	{
  		result = getDescription(this.getClass());
  		if (SBStrUtils.stringIsEmpty(result) || system.fpc_unicodestr_compare_equal(result,
  				getDescription__fpcvirtualclassmethod__(TElMessagePartHandler.class)) == 0)
  		  result = this.getClass().getName();
  	}
  	catch (Exception e)
  	{
          // If the shared handler declines the exception, the class name is returned in place of a
          // description.
          if (SBUtils.defaultExceptionHandler(e))
              throw e;

            result = this.getClass().getName();
  	}

    return result;
  }
	
  /**
   * Base answer is false for any content type; isSupportedThisContentType reaches a subclass's own
   * static version through the class it is given.
   */
  protected static boolean isSupportedThisContentType__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }


  /**
   * Clears the out slot and reports no support; CreateParams must have at least one element or the
   * write fails.
   */
  protected static boolean isSupportedThisBody__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  TElMessagePart mp, TObject[] CreateParams)
  {
    boolean result;
    CreateParams[0] = null;
    result = false;
    
    return result;
  }


  /**
   * Like the other content-kind defaults that follow, returns false and ignores its arguments; the
   * wrapper whose name drops the suffix calls the version of a given class.
   */
  protected static boolean isText__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isTextPlain__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isMessage__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isImage__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isAudio__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isVideo__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isMultipart__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isAttachment__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }

  
  protected static boolean isInline__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls,
		  String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    result = false;
    
    return result;
  }


  /**
   * Returns the error state to that of a fresh handler (no error, code 0, empty text). The part's
   * activated flag is not touched, so an activated part still gets the stored code from
   * onParseSafe.
   */
  protected void clear()
  {
    fIsError = false;
    fResultCode = 0;
    fErrorText = "";
  }

  /**
   * Base copy is a new base handler built with null params; the part, the decoded part and the
   * error fields are not carried over.
   */
  protected TElMessagePartHandler clone_2()
  {
    TElMessagePartHandler result;
    result = new TElMessagePartHandler(null);
    
    return result;
  }

  
  /**
   * Base answer is false; unlike the static class queries, this is an instance method that
   * subclasses override.
   */
  protected boolean mustStoreMultiPartSourceData()
  {
    boolean result;
    result = false;

  return result;
  }

  /**
   * Base assemble hook writes nothing to Destination and returns 0. If bStopAssemble is not
   * already set, it resets both out flags to false; if it is set, both are left unchanged.
   */
  protected int onAssemble(TAnsiStringMIMEStream Destination, String Charset, TElHeaderEncoding HeaderEncoding,
						   String BodyEncoding, String AttachEncoding, TElOnAssembleState State, int Item, 
						   String sBoundary, TSBBoolean bIsHandled, TSBBoolean bStopAssemble)
  {
    int result;
    
    result = 0;

    // The assign overload that takes a TSBBoolean reads the flag's current value.
    if (!TSBBoolean.assign(bStopAssemble))
    {
		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
		TSBBoolean.assign(false).fpcDeepCopy(bStopAssemble);
	}
	
    return result;
  }


  /**
   * Base parse hook reads nothing from Source and returns 0, so onParseSafe records success
   * without changing fIsError. It clears bIsHandled unless bStopParse is already set.
   */
  protected int onParse(TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions,
						boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset,
						boolean bActivatePartHandlers, 
						TElOnParseState State, int Item, 
						TSBBoolean bIsHandled, TSBBoolean bStopParse)
  {
    int result = 0;

    if (!TSBBoolean.assign(bStopParse))
		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
      
    return result;
  }

  /**
   * Builds the text MessagePartHandler "name" internal error. The name is the class's description,
   * or the class name when the description is empty or "Unknown" or its lookup throws an exception
   * that the shared handler declines. For example, a description of "Unknown" puts the qualified
   * class name inside the quotes.
   */
  protected void setError()
  {
    String S;
	String[] strArray = new String[1];
    
    try
    {
      S = getDescription(this.getClass());
      if (SBStrUtils.stringIsEmpty(S) || system.fpc_unicodestr_compare_equal(S,
    		  getDescription__fpcvirtualclassmethod__(TElMessagePartHandler.class)) == 0)
        S = this.getClass().getName();
    }
    catch (Exception e)
    {
          if (SBUtils.defaultExceptionHandler(e))
              throw e;

      S = this.getClass().getName();
    }
    
    fErrorText = "MessagePartHandler \"" + S + "\" internal error";
    // S goes through a one-element array so releaseString can replace it by reference; fErrorText
    // holds its own reference to the already built string and is not affected.
    strArray[0] = S;

    SBUtils.releaseString(strArray);

    S = strArray[0];
  }

  
  /**
   * aParams is accepted so create can pass it, but it is not stored; every field starts at its
   * Java default, including a null error text.
   */
  public TElMessagePartHandler(TObject aParams)
  {
  }
  
  public TElMessagePartHandler()
  {
  }

  
  /**
   * Frees the owned decoded part before the base destroy runs. The part goes through a one-element
   * array so freeAndNil can change the reference, and the field takes back whatever freeAndNil
   * leaves in that slot.
   */
  public void Destroy()
  {
	TElMessagePart[] refArray = new TElMessagePart[1];
	  
    refArray[0] = fDecodedPart;
    SBUtils.freeAndNil(refArray);
	  
    fDecodedPart = refArray[0];
	
    super.Destroy();
  }
  
  
  /**
   * Parses the part with its own charsets, options and native-charset flags, with a null source
   * and an empty boundary. It calls onParseSafe directly, so it neither marks the part activated
   * nor cascades by itself; bActivatePartHandlers only reaches onParse. fElMessagePart must be
   * set, because its fields are read before onParseSafe's null check.
   */
  public final int decode(boolean bActivatePartHandlers)
  {
	TSBBoolean bIsHandled, bStopParse;
    int result;
    
	bIsHandled = new TSBBoolean();
    bStopParse = new TSBBoolean();
    result = 0;

	TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
	TSBBoolean.assign(false).fpcDeepCopy(bStopParse);
    
    result = onParseSafe(null, "", fElMessagePart.fHeaderCharset, fElMessagePart.fBodyCharset, fElMessagePart.fOptions, 
    					fElMessagePart.fIgnoreHeaderNativeCharset, fElMessagePart.fIgnoreBodyNativeCharset,
    					bActivatePartHandlers, TElOnParseState.pstDecode, -1, 
    					bIsHandled, bStopParse);
      
    return result;
  }

  public TElMessagePart getDecodedPart()
  {
    TElMessagePart result;
    result = fDecodedPart;
    return result;
  }
  /**
   * Stores the reference as given; the handler then frees that part in Destroy.
   */
  public void setDecodedPart(TElMessagePart Value)
  {
    fDecodedPart = Value;
  }

  public boolean getIsError()
  {
    boolean result;
    result = fIsError;
    return result;
  }

  public String getErrorText()
  {
    String result;
    result = fErrorText;
    return result;
  }

  /**
   * 0 before any parse or after clear, 9 after a caught exception, otherwise the last onParse
   * result.
   */
  public int getResultCode()
  {
    int result;
    result = fResultCode;
    return result;
  }

  // class methods on java side
  private static final class DescriptionCall extends FpcBaseProcVarType
  {
    public DescriptionCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public DescriptionCall(TMethod meth)
    {
      super(meth);
    }
    public DescriptionCall()
    {
      super();
    }
    /**
     * Invokes the bound method with an empty argument array and casts its return value to String;
     * the bound class is not part of args.
     */
    public String invoke()
    {
      String result;
      result = "";

      Object[] args = new Object[0];

      result = (String)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Calls getDescription__fpcvirtualclassmethod__ for cls through a DescriptionCall built from
   * cls, the method name and one Class parameter type, which matches that static method's
   * signature. The temporary wrapper is deep-copied into proc before the call.
   */
  public static String getDescription(Class<? extends TElMessagePartHandler> cls)
  {
    String result;
    DescriptionCall proc;
    
    proc = new DescriptionCall();
    result = "";

    Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    ((DescriptionCall)new DescriptionCall(cls,
                                          "getDescription__fpcvirtualclassmethod__",
                                          argTypes)).fpcDeepCopy(proc);
    result = proc.invoke();

    return result;
  }

  /**
   * Wrapper for the class queries that take a content type, a header field and a header; invoke
   * packs those three and unboxes the Boolean result.
   */
  private static final class ContentTypeCall extends FpcBaseProcVarType
  {
    public ContentTypeCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public ContentTypeCall(TMethod meth)
    {
      super(meth);
    }
    public ContentTypeCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isSupportedThisContentType__fpcvirtualclassmethod__; the four argTypes match
   * that method's parameters, with Class first.
   */
  protected static boolean isSupportedThisContentType(Class<? extends TElMessagePartHandler> cls,
                                                      String wsContentType,
                                                      TElMessageHeaderField ContentTypeField,
                                                      TElMessageHeader Header)
  {
    boolean result;
    ContentTypeCall proc;
    
    proc = new ContentTypeCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((ContentTypeCall)new ContentTypeCall(cls,
                                          "isSupportedThisContentType__fpcvirtualclassmethod__",
                                          argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  /**
   * Wrapper whose second argument is the TObject[] out slot, passed as an array so the callee can
   * write into it.
   */
  private static final class BodyCall extends FpcBaseProcVarType
  {
    public BodyCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public BodyCall(TMethod meth)
    {
      super(meth);
    }
    public BodyCall()
    {
      super();
    }
    public boolean invoke(TElMessagePart mp, TObject[] CreateParams)
    {
      boolean result;
      result = false;

      Object[] args = new Object[2];
      args[0] = mp;
      args[1] = CreateParams;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Asks cls whether it handles the body of mp. Whatever the callee writes to the slot is copied
   * back to CreateParams[0], which must exist.
   */
  protected static boolean isSupportedThisBody(Class<? extends TElMessagePartHandler> cls, TElMessagePart mp, 
		  									   TObject[] CreateParams)
  {
    boolean result;
    try
    {
      BodyCall proc;
      
      proc = new BodyCall();
      result = false;

      Class[] argTypes = new Class[3];
      argTypes[0] = Class.class;
      argTypes[1] = TElMessagePart.class;
      // The array type is looked up by its JVM name. Class.forName declares the checked
      // ClassNotFoundException, so the body sits in a try that rethrows through sneakyThrow.
      argTypes[2] = Class.forName("[Lorg.freepascal.rtl.TObject;");
      ((BodyCall)new BodyCall(cls,
                              "isSupportedThisBody__fpcvirtualclassmethod__",
                              argTypes)).fpcDeepCopy(proc);
      // A fresh one-element array carries the slot in and out; the callee's value is copied back
      // after the call.
      TObject[] paramsRef;
		paramsRef = new TObject[1];
		paramsRef[0] = CreateParams[0];
      result = proc.invoke(mp, paramsRef);
		CreateParams[0] = paramsRef[0];
    }
    catch (Throwable e)
    {
        // sneakyThrow always throws; this throw only lets the compiler see that the branch ends,
        // and the original throwable reaches the caller unwrapped.
        throw sneakyThrow(e);
    }

  return result;
  }

  // rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call site and the cast is unchecked, so a checked
    // throwable passes without being declared.
    throw (T) thrown;
  }

  private static final class TextCall extends FpcBaseProcVarType
  {
    public TextCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public TextCall(TMethod meth)
    {
      super(meth);
    }
    public TextCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isText__fpcvirtualclassmethod__ through TextCall; the base version answers
   * false.
   */
  protected static boolean isText(Class<? extends TElMessagePartHandler> cls, String wsContentType,
                                  TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
  {
    boolean result;
    TextCall proc;
    
    proc = new TextCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((TextCall)new TextCall(cls,
                            "isText__fpcvirtualclassmethod__",
                            argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  private static final class TextPlainCall extends FpcBaseProcVarType
  {
    public TextPlainCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public TextPlainCall(TMethod meth)
    {
      super(meth);
    }
    public TextPlainCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isTextPlain__fpcvirtualclassmethod__ through TextPlainCall; the base version
   * answers false.
   */
  protected static boolean isTextPlain(Class<? extends TElMessagePartHandler> cls,
                                       String wsContentType,
                                       TElMessageHeaderField ContentTypeField,
                                       TElMessageHeader Header)
  {
    boolean result;
    TextPlainCall proc;
    
    proc = new TextPlainCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((TextPlainCall)new TextPlainCall(cls,
                                      "isTextPlain__fpcvirtualclassmethod__",
                                      argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  private static final class MessageCall extends FpcBaseProcVarType
  {
    public MessageCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public MessageCall(TMethod meth)
    {
      super(meth);
    }
    public MessageCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isMessage__fpcvirtualclassmethod__ through MessageCall; the base version
   * answers false.
   */
  protected static boolean isMessage(Class<? extends TElMessagePartHandler> cls,
                                     String wsContentType,
                                     TElMessageHeaderField ContentTypeField, 
                                     TElMessageHeader Header)
  {
    boolean result;
    MessageCall proc;
    
    proc = new MessageCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((MessageCall)new MessageCall(cls,
                                  "isMessage__fpcvirtualclassmethod__",
                                  argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  private static final class ImageCall extends FpcBaseProcVarType
  {
    public ImageCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public ImageCall(TMethod meth)
    {
      super(meth);
    }
    public ImageCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isImage__fpcvirtualclassmethod__ through ImageCall; the base version answers
   * false.
   */
  protected static boolean isImage(Class<? extends TElMessagePartHandler> cls,
                                   String wsContentType,
                                   TElMessageHeaderField ContentTypeField,
                                   TElMessageHeader Header)
  {
    boolean result;
    ImageCall proc;
    
    proc = new ImageCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((ImageCall)new ImageCall(cls,
                              "isImage__fpcvirtualclassmethod__",
                              argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  private static final class AudioCall extends FpcBaseProcVarType
  {
    public AudioCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public AudioCall(TMethod meth)
    {
      super(meth);
    }
    public AudioCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isAudio__fpcvirtualclassmethod__ through AudioCall; the base version answers
   * false.
   */
  protected static boolean isAudio(Class<? extends TElMessagePartHandler> cls,
                                   String wsContentType,
                                   TElMessageHeaderField ContentTypeField,
                                   TElMessageHeader Header)
  {
    boolean result;
    AudioCall proc;
    
    proc = new AudioCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((AudioCall)new AudioCall(cls,
                              "isAudio__fpcvirtualclassmethod__",
                              argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  private static final class VideoCall extends FpcBaseProcVarType
  {
    public VideoCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public VideoCall(TMethod meth)
    {
      super(meth);
    }
    public VideoCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isVideo__fpcvirtualclassmethod__ through VideoCall; the base version answers
   * false.
   */
  protected static boolean isVideo(Class<? extends TElMessagePartHandler> cls,
                                   String wsContentType,
                                   TElMessageHeaderField ContentTypeField,
                                   TElMessageHeader Header)
  {
    boolean result;
    VideoCall proc;
    
    proc = new VideoCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((VideoCall)new VideoCall(cls,
                              "isVideo__fpcvirtualclassmethod__",
                              argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  private static final class MultipartCall extends FpcBaseProcVarType
  {
    public MultipartCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public MultipartCall(TMethod meth)
    {
      super(meth);
    }
    public MultipartCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isMultipart__fpcvirtualclassmethod__ through MultipartCall; the base version
   * answers false.
   */
  protected static boolean isMultipart(Class<? extends TElMessagePartHandler> cls,
                                       String wsContentType,
                                       TElMessageHeaderField ContentTypeField,
                                       TElMessageHeader Header)
  {
    boolean result;
    MultipartCall proc;
    
    proc = new MultipartCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((MultipartCall)new MultipartCall(cls,
                                      "isMultipart__fpcvirtualclassmethod__",
                                      argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

  private static final class AttachmentCall extends FpcBaseProcVarType
  {
    public AttachmentCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public AttachmentCall(TMethod meth)
    {
      super(meth);
    }
    public AttachmentCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isAttachment__fpcvirtualclassmethod__ through AttachmentCall; the base version
   * answers false.
   */
  protected static boolean isAttachment(Class<? extends TElMessagePartHandler> cls,
                                        String wsContentType,
                                        TElMessageHeaderField ContentTypeField, 
                                        TElMessageHeader Header)
  {
    boolean result;
    AttachmentCall proc;
    
    proc = new AttachmentCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((AttachmentCall)new AttachmentCall(cls,
                                        "isAttachment__fpcvirtualclassmethod__",
                                        argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }
  
  private static final class InlineCall extends FpcBaseProcVarType
  {
    public InlineCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public InlineCall(TMethod meth)
    {
      super(meth);
    }
    public InlineCall()
    {
      super();
    }
    public boolean invoke(String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
      boolean result;
      result = false;

      Object[] args = new Object[3];
      args[0] = wsContentType;
      args[1] = ContentTypeField;
      args[2] = Header;

      result = (Boolean)invokeObjectFunc(args);
      return result;
    }
  }
  
  
  /**
   * Routes to cls's isInline__fpcvirtualclassmethod__ through InlineCall; the base version answers
   * false.
   */
  protected static boolean isInline(Class<? extends TElMessagePartHandler> cls,
                                    String wsContentType,
                                    TElMessageHeaderField ContentTypeField,
                                    TElMessageHeader Header)
  {
    boolean result;
    InlineCall proc;
    
    proc = new InlineCall();
    result = false;

    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = String.class;
    argTypes[2] = TElMessageHeaderField.class;
    argTypes[3] = TElMessageHeader.class;
    ((InlineCall)new InlineCall(cls,
                                "isInline__fpcvirtualclassmethod__",
                                argTypes)).fpcDeepCopy(proc);
    result = proc.invoke(wsContentType, ContentTypeField, Header);

    return result;
  }

	/**
	 * Base version ignores cls and returns a plain TElMessagePartHandler built with aParams, so a
	 * subclass supplies its own version to get an instance of itself.
	 */
	public static TElMessagePartHandler create__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandler> cls, TObject aParams)
	{
		TElMessagePartHandler result;
		result = null;
		
		result = new TElMessagePartHandler(aParams);
		
		return result;			
	} 	

  private static final class CreateCall extends FpcBaseProcVarType
  {
    public CreateCall(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public CreateCall(TMethod meth)
    {
      super(meth);
    }
    public CreateCall()
    {
      super();
    }
    /**
     * Passes aParams as the only argument and casts the callee's return value to
     * TElMessagePartHandler.
     */
    public TElMessagePartHandler invoke(TObject aParams)
    {
      TElMessagePartHandler result;
      result = null;

      Object[] args = new Object[1];
      args[0] = aParams;

      result = (TElMessagePartHandler)invokeObjectFunc(args);
      return result;
    }
  }
  
	/**
	 * Creates a handler through cls's create__fpcvirtualclassmethod__, with argTypes Class and
	 * TObject. aParams is passed through unchanged, and the base constructor does not store it.
	 */
	public static TElMessagePartHandler create(Class<? extends TElMessagePartHandler> cls, TObject aParams)
	{
		CreateCall proc;
		TElMessagePartHandler result;
		
		proc = new CreateCall();
		result = null;

		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = TObject.class;
		((CreateCall)new CreateCall(cls,
                                    "create__fpcvirtualclassmethod__",
                                    argTypes)).fpcDeepCopy(proc);
	    result = proc.invoke(aParams);
			
		return result;
	} 	  

}
