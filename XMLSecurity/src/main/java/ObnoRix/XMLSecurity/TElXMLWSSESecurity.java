/*
 * Holds a Security header element and the typed token objects for its children. loadFromXML walks
 * the element's direct children and builds a Timestamp, UsernameToken or BinarySecurityToken
 * object for each one it recognises. Each token is loaded from its node and kept in FTokens, and
 * every other child is skipped. addToken goes the other way: it creates and appends a new child
 * element for a token that has no element yet. FTokens owns its tokens, which clear and Destroy
 * free. The static create overloads resolve create__fpcvirtualclassmethod__ on the passed class by
 * reflection and call it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLWSSESecurity extends TElXMLWSSEElement
{
  /**
   * Header block the element came from, set by loadFromHeaderBlock or setHeaderBlock; clear and
   * Destroy only drop the reference and do not free it.
   */
  protected TElXMLSOAPHeaderBlock FHeaderBlock;
  /**
   * Tokens in the order they were loaded or added; this object frees each one in clearTokens.
   */
  protected ArrayList FTokens;
  
  /**
   * Frees each token and nulls its slot before emptying the list, so the list never holds a freed
   * token.
   */
  protected final void clearTokens()
  {
    TElXMLWSSEBaseToken Token = null;
    int i;
    int last = FTokens.getCount() - 1;
    for (i = 0; i <= last; i++)
    {
      Token = (TElXMLWSSEBaseToken)FTokens.getItem(i);
      Token.Free();
      FTokens.setItem(i, null);
    }
    FTokens.clear();
  }
  
  public final TElXMLWSSEBaseToken getToken(int Index)
  {
    TElXMLWSSEBaseToken result = null;
    // Valid indexes run from 0 to count-1, so with 2 tokens an index of 2 or of -1 raises 724995.
    if ((Index < 0) || (FTokens.getCount() <= Index)) throw new EElXMLWSSError(724995, "Index out of bounds (%d).", Index);
    result = (TElXMLWSSEBaseToken)FTokens.getItem(Index);
    return result;
  }
  
  public final int getTokenCount()
  {
    int result = 0;
    result = FTokens.getCount();
    return result;
  }
  
  public TElXMLWSSESecurity()
  {
    super("Security");
    FTokens = new ArrayList();
  }
  
  public TElXMLWSSESecurity(String AName)
  {
    super(AName);
    FTokens = new ArrayList();
  }
  
  public TElXMLWSSESecurity(TElXMLDOMElement ParentElement)
  {
    super(ParentElement, "Security");
    // Only the constructors that take a parent element declare the wsse prefix on the new element;
    // the name-only ones do not.
    SBXMLUtils.addPrefixes(super.FXMLElement, "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
    FTokens = new ArrayList();
  }
  
  public TElXMLWSSESecurity(TElXMLDOMElement ParentElement, String AName)
  {
    super(ParentElement, AName);
    SBXMLUtils.addPrefixes(super.FXMLElement, "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
    FTokens = new ArrayList();
  }
  
  public void Destroy()
  {
    // Tokens are freed one by one before the list itself is freed and nilled.
    clearTokens();
    {
      Object[] holder = new Object[1];
      holder[0] = FTokens;
      SBUtils.freeAndNil(holder);
      FTokens = (ArrayList)holder[0];
    }
    
    FHeaderBlock = null;
    super.Destroy();
  }
  
  public void clear()
  {
    super.clear();
    clearTokens();
    FHeaderBlock = null;
  }
  
  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMNode Node = null;
    TElXMLWSSEBaseToken Token = null;
    super.loadFromXML(Element);
    Node = super.FXMLElement.getFirstChild();
    while (Node != null)
    {
      // Type 1 is the DOM element node type, so text, comments and other node kinds are passed
      // over.
      if (Node.getNodeType() == 1)
      {
        Token = null;
        // The compare is non-zero on mismatch, so this branch handles children outside the secext
        // namespace, where only a Timestamp in the utility namespace is recognised.
        if (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") != 0)
        {
          if ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd") == 0) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Timestamp") == 0))
            Token = new TElXMLWSUTimestamp();
          
        }
        else
        {
          if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "UsernameToken") == 0)
            Token = new TElXMLWSSEUsernameToken();
          else
            if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "BinarySecurityToken") == 0)
            Token = new TElXMLWSSEBinarySecurityToken();
          
        }
        // Unrecognised elements leave Token null and add nothing.
        if (Token != null)
        {
          try
          {
            // A token is added only after it loads; if loading throws, that token is freed and the
            // error rethrown, while tokens from earlier siblings stay in the list.
            Token.loadFromXML((TElXMLDOMElement)Node);
            FTokens.add(Token);
          }
          catch (java.lang.Throwable e)
          {
            Object[] holder = new Object[1];
            holder[0] = Token;
            SBUtils.freeAndNil(holder);
            Token = (TElXMLWSSEBaseToken)holder[0];
            throw e;
          }
        }
      }
      Node = Node.getNextSibling();
    }
  }
  
  public final void loadFromHeaderBlock(TElXMLSOAPHeaderBlock AHeaderBlock)
  {
    if (AHeaderBlock == null) throw new EElXMLWSSError(729345, "No header block available.");
    loadFromXML(AHeaderBlock.getXMLElement());
    // FHeaderBlock is assigned only after loadFromXML returns, so this method never records a
    // block whose element failed to load.
    FHeaderBlock = AHeaderBlock;
  }
  
  public final int addToken(TElXMLWSSEBaseToken AToken)
  {
    int result = 0;
    // Only a token with no element can be added; a token already bound, such as one built by
    // loadFromXML, raises 729351.
    if (AToken.getXMLElement() != null) throw new EElXMLWSSError(729351, "Cannot add/move token element");
    // The element is created in this element's owner document from the token's namespace and name,
    // then appended as the last child of the Security element.
    AToken.setXMLElement(super.FXMLElement.getOwnerDocument().createElementNS(AToken.FNamespaceURI, AToken.FName));
    super.FXMLElement.appendChild(AToken.getXMLElement());
    result = FTokens.add(AToken);
    return result;
  }
  
  public TElXMLSOAPHeaderBlock getHeaderBlock()
  {
    TElXMLSOAPHeaderBlock result = null;
    result = FHeaderBlock;
    return result;
  }
  
  public void setHeaderBlock(TElXMLSOAPHeaderBlock newValue)
  {
    FHeaderBlock = newValue;
  }
  
  // Dispatches to create__fpcvirtualclassmethod__ of the given class by reflection.
  public static TElXMLWSSESecurity create(Class<? extends TElXMLWSSESecurity> cls, String AName)
  {
    CreateByNameProc procVar = new CreateByNameProc();
    TElXMLWSSESecurity result = null;
    {
      Class[] argTypes = new Class[2];
      argTypes[0] = Class.class;
      argTypes[1] = String.class;
      // procVar receives a deep copy of a temporary bound to cls, the method name and its Class
      // and String parameter types, and is then called with AName.
      new CreateByNameProc(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
    }
    result = procVar.invoke(AName);
    return result;
  }
  
  private static final class CreateByNameProc extends org.freepascal.rtl.FpcBaseProcVarType
  {
    public CreateByNameProc(Object inst, String methodName, Class[] argTypes) {super(inst, methodName, argTypes);}
    public CreateByNameProc(org.freepascal.rtl.TMethod meth) {super(meth);}
    public CreateByNameProc() {super();}
    
    public final TElXMLWSSESecurity invoke(String AName)
    {
      TElXMLWSSESecurity result = null;
      result = (TElXMLWSSESecurity)(invokeObjectFunc(new Object[] {AName}));
      return result;
    }
  }
  
  public static TElXMLWSSESecurity create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSESecurity> cls, String AName)
  {
    TElXMLWSSESecurity result = null;
    // This implementation ignores cls and uses the name-only constructor, so the result has no
    // wsse prefix declared.
    result = new TElXMLWSSESecurity(AName);
    return result;
  }
  
  // Dispatches to create__fpcvirtualclassmethod__ of the given class by reflection.
  public static TElXMLWSSESecurity create(Class<? extends TElXMLWSSESecurity> cls, TElXMLDOMElement ParentElement, String AName)
  {
    CreateByParentProc procVar = new CreateByParentProc();
    TElXMLWSSESecurity result = null;
    {
      Class[] argTypes = new Class[3];
      argTypes[0] = Class.class;
      argTypes[1] = TElXMLDOMElement.class;
      argTypes[2] = String.class;
      new CreateByParentProc(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
    }
    result = procVar.invoke(ParentElement, AName);
    return result;
  }
  
  private static final class CreateByParentProc extends org.freepascal.rtl.FpcBaseProcVarType
  {
    public CreateByParentProc(Object inst, String methodName, Class[] argTypes) {super(inst, methodName, argTypes);}
    public CreateByParentProc(org.freepascal.rtl.TMethod meth) {super(meth);}
    public CreateByParentProc() {super();}
    
    public final TElXMLWSSESecurity invoke(TElXMLDOMElement ParentElement, String AName)
    {
      TElXMLWSSESecurity result = null;
      result = (TElXMLWSSESecurity)(invokeObjectFunc(new Object[] {ParentElement, AName}));
      return result;
    }
  }
  
  public static TElXMLWSSESecurity create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSESecurity> cls, TElXMLDOMElement ParentElement, String AName)
  {
    TElXMLWSSESecurity result = null;
    // Also ignores cls, but the parent-element constructor used here does declare the wsse prefix.
    result = new TElXMLWSSESecurity(ParentElement, AName);
    return result;
  }
}
