/*
 * Models a WebDAV text-match filter condition: a collation, a match type, a negate flag and the
 * text to match. It reads these from a text-match XML element and writes them back. The
 * constructor taking a parent sets the defaults, loadFromXML overwrites only the attributes the
 * element carries, and saveToXML writes the current state back. create builds an instance through
 * a procedure variable bound to a class, so construction is dispatched on the class passed in.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElWebDAVTextMatchFilter extends TElWebDAVFilter
{
  protected TSBWebDAVFilterTextMatchCollation FCollation;
  protected TSBWebDAVFilterTextMatchType FMatchType;
  protected boolean FNegateCondition;
  protected String FValue;
  /**
   * Set to empty by the parent constructor and released in Destroy, but neither loadFromXML nor
   * saveToXML reads or writes it.
   */
  protected String FNS;
  
  /**
   * Defaults are i;ascii-casemap, contains and not negated.
   */
  public TElWebDAVTextMatchFilter( TElWebDAVFilter Parent )
  {
    super( Parent );
    this.FCollation = TSBWebDAVFilterTextMatchCollation.wdfcAscii;
    this.FMatchType = TSBWebDAVFilterTextMatchType.wdfmContains;
    this.FNegateCondition = false;
    this.FValue = SBStrUtils.EmptyString;
    this.FNS = SBStrUtils.EmptyString;
  }
  
  /**
   * Leaves every field at its Java default, so collation and match type are null. They must be set
   * before saveToXML, because a switch on a null enum throws NullPointerException.
   */
  public TElWebDAVTextMatchFilter()
  {
    super();
  }
  
  public void Destroy()
  {
    String[] S = new String[1];
    system.fpc_initialize_array_unicodestring( S, 0 );
    S[0] = FValue;
    SBUtils.releaseString( S );
    FValue = S[0];
    S = new String[1];
    system.fpc_initialize_array_unicodestring( S, 0 );
    S[0] = FNS;
    SBUtils.releaseString( S );
    FNS = S[0];
    super.Destroy();
  }
  
  /**
   * Returns false without touching any field when the element's local name is not text-match. The
   * attributes are checked in the order collation, negate-condition, match-type, and each is
   * stored as soon as it parses, so an early return leaves the earlier ones changed. For example,
   * collation="i;octet" with negate-condition="maybe" sets octet, returns false and keeps the old
   * text value.
   */
  public boolean loadFromXML( TElXMLDOMElement Element )
  {
    boolean result = false;
    TElXMLDOMAttr Attr;
    Attr = null;
    result = false;
    if( !ObnoRix.Base.SBStrUtils.stringEquals( Element.getLocalName(), "text-match" ) )
    {
      return result;
    }
    Attr = Element.getAttributeNode( "collation" );
    if( Attr != null )
    {
      if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "i;unicode-casemap" ) )
      {
        FCollation = TSBWebDAVFilterTextMatchCollation.wdfcUnicode;
      }
      else if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "i;ascii-casemap" ) )
      {
        FCollation = TSBWebDAVFilterTextMatchCollation.wdfcAscii;
      }
      else if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "i;octet" ) )
      {
        FCollation = TSBWebDAVFilterTextMatchCollation.wdfcOctet;
      }
      else
      {
        // An unknown collation is the only case that throws instead of returning false. The
        // exception carries the supported-collation precondition code.
        throw new EElWebDAVError( "Precondition error", SBWebDAVCommon.SB_WEBDAV_PRECOND_ERROR_SUPPORTED_COLLATION);
      }
    }
    Attr = Element.getAttributeNode( "negate-condition" );
    if( Attr != null )
    {
      if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "yes" ) )
      {
        FNegateCondition = true;
      }
      else if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "no" ) )
      {
        FNegateCondition = false;
      }
      else
      {
        return result;
      }
    }
    Attr = Element.getAttributeNode( "match-type" );
    if( Attr != null )
    {
      if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "contains" ) )
      {
        FMatchType = TSBWebDAVFilterTextMatchType.wdfmContains;
      }
      else if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "equals" ) )
      {
        FMatchType = TSBWebDAVFilterTextMatchType.wdfmEquals;
      }
      else if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "starts-with" ) )
      {
        FMatchType = TSBWebDAVFilterTextMatchType.wdfmStartsWith;
      }
      else if( ObnoRix.Base.SBStrUtils.stringEquals( Attr.getValue(), "ends-with" ) )
      {
        FMatchType = TSBWebDAVFilterTextMatchType.wdfmEndsWith;
      }
      else
      {
        return result;
      }
    }
    // The text content is read only after all three attributes are accepted. Attributes the
    // element omits keep whatever values the object already had, not the constructor defaults, so
    // loading into a used filter keeps its earlier settings.
    FValue = Element.getTextContent();
    result = true;
    return result;
  }
  
  /**
   * Collation and match-type are always written.
   */
  public void saveToXML( TElXMLDOMElement Element )
  {
    // S1 is a one-element holder for SBUtils.releaseString, which takes the string by reference.
    // It is reused for the match-type value after the collation attribute is written.
    String[] S1 = new String[1];
    org.freepascal.rtl.system.fpc_initialize_array_unicodestring( S1, 0 );
    S1[0] = "";
    switch( FCollation )
    {
      case wdfcAscii:
        S1[0] = "i;ascii-casemap";
        break;
      case wdfcUnicode:
        S1[0] = "i;unicode-casemap";
        break;
      case wdfcOctet:
        S1[0] = "i;octet";
        break;
    }
    Element.setAttribute( "collation", S1[0] );
    ObnoRix.Base.SBUtils.releaseString(S1);
    // negate-condition is written only when true; false is expressed by leaving the attribute out.
    // loadFromXML on a freshly constructed filter reads that absence back as not negated.
    if( FNegateCondition )
    {
      Element.setAttribute( "negate-condition", "yes" );
    }
    switch( FMatchType )
    {
      case wdfmContains:
        S1[0] = "contains";
        break;
      case wdfmEquals:
        S1[0] = "equals";
        break;
      case wdfmStartsWith:
        S1[0] = "starts-with";
        break;
      case wdfmEndsWith:
        S1[0] = "ends-with";
        break;
    }
    Element.setAttribute( "match-type", S1[0] );
    ObnoRix.Base.SBUtils.releaseString(S1);
    Element.setTextContent( FValue );
  }
  
  public TSBWebDAVFilterTextMatchCollation getCollation()
  {
    TSBWebDAVFilterTextMatchCollation result = TSBWebDAVFilterTextMatchCollation.wdfcAscii;
    result = FCollation;
    return result;
  }
  
  public void setCollation( TSBWebDAVFilterTextMatchCollation newValue )
  {
    FCollation = newValue;
  }
  
  public TSBWebDAVFilterTextMatchType getMatchType()
  {
    TSBWebDAVFilterTextMatchType result = TSBWebDAVFilterTextMatchType.wdfmEquals;
    result = FMatchType;
    return result;
  }
  
  public void setMatchType( TSBWebDAVFilterTextMatchType newValue )
  {
    FMatchType = newValue;
  }
  
  public boolean getNegateCondition()
  {
    boolean result = false;
    result = FNegateCondition;
    return result;
  }
  
  public void setNegateCondition( boolean newValue )
  {
    FNegateCondition = newValue;
  }
  
  public String getValue()
  {
    String result = "";
    result = FValue;
    return result;
  }
  
  public void setValue( String newValue )
  {
    FValue = newValue;
  }
  
  /**
   * Ignores cls and always constructs this class with the given parent. create looks this method
   * up by name and calls it.
   */
  static public TElWebDAVTextMatchFilter create__fpcvirtualclassmethod__( Class cls, TElWebDAVFilter Parent )
  {
    TElWebDAVTextMatchFilter result = null;
    Object Result;
    Result = null;
    Result = new TElWebDAVTextMatchFilter( Parent );
    return (TElWebDAVTextMatchFilter) Result;
  }
  
  /**
   * pv starts empty and receives a deep copy of the wrapper bound to cls and the method name.
   * invoke then passes Parent through and casts the returned object.
   */
  static public TElWebDAVTextMatchFilter create( Class cls, TElWebDAVFilter Parent )
  {
    TElWebDAVTextMatchFilter result = null;
    CreateProcType pv;
    pv = new CreateProcType();
    // bound to the given class so the virtual class constructor is dispatched on it
    new CreateProcType( cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElWebDAVFilter.class }).fpcDeepCopy( pv );
    result = (( CreateProcType) pv).invoke( Parent );
    return result;
  }
  
  /**
   * Procedure-variable wrapper from org.freepascal.rtl, typed for a one-argument call that returns
   * a text-match filter. invoke packs Parent into the argument array for invokeObjectFunc.
   */
  private static final class CreateProcType extends org.freepascal.rtl.FpcBaseProcVarType
  {
    public CreateProcType(Object inst, String methodName, Class[] argTypes)
    {
     super(inst, methodName, argTypes);
    }
    public CreateProcType(org.freepascal.rtl.TMethod meth)
    {
     super(meth);
    }
    public CreateProcType()
    {
     super();
    }
    public final TElWebDAVTextMatchFilter invoke( TElWebDAVFilter Parent )
    {
      TElWebDAVTextMatchFilter result = null;
      result = (TElWebDAVTextMatchFilter) (TElWebDAVTextMatchFilter) this.invokeObjectFunc(new Object[] { Parent });
      return result;
    }
  }
}
