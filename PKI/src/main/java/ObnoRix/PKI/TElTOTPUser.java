/*
 * Holds the settings of a time-based one-time-password user on top of the base OTP user: a time
 * interval, defaulting to 30, and a numeric hash algorithm code. loadFromXML and saveToXML move
 * these two fields, along with the inherited user ID, key secret and password length, to and from
 * child elements of an XML user node. Element names are matched case-insensitively on load. The
 * constructor, clear and assign each keep the two fields in step with the base state, and create
 * reaches the class-level constructor through a reflective method variable.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCertificateError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElTOTPUser extends TElOTPUser
{

  /**
   * Length of each time step: set to 30 by the constructor and by clear, and read from or written
   * to the TimeInterval element.
   */
  protected int FTimeInterval;
  
  /**
   * Numeric hash algorithm code; clear restores the same default, so the two places must change
   * together.
   */
  protected int FHashAlgorithm = 29441;

  /**
   * Does nothing unless the node is named USER in any letter case, its Type attribute equals
   * getName for the runtime class, and it has children. Elements that are absent leave their
   * fields unchanged, and unknown elements are skipped.
   */
  protected void loadFromXML(TElXMLDOMNode Node)
  {
      TElXMLDOMNode ChildNode= null;
      if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(Node.getNodeName()), "USER")
              && (system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)(Node)).getAttribute("Type"),getName(this.getClass())) == 0) && Node.hasChildNodes())
      {
          for (int i = 0, stop = Node.getChildNodes().getLength(); i < stop; i++)
          {
              ChildNode = Node.getChildNodes().getItem(i);
              // Each child is handled on its own. If parsing fails, for example strToInt on a
              // non-numeric PasswordLen, the exception is rethrown only when
              // defaultExceptionHandler returns true; otherwise the loop moves on to the next
              // child.
              try
              {
                  if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "USERID"))
                  {
                      FUserID = ((TElXMLDOMElement)(ChildNode)).getTextContent();
                  }
                  if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "KEYSECRET"))
                  {
                      // bytesOfString is the inverse of the stringOfBytes call in saveToXML, so a
                      // saved secret loads back as the same bytes.
                      FKeySecret = SBUtils.bytesOfString(((TElXMLDOMElement)(ChildNode)).getTextContent());
                  }
                  if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "PASSWORDLEN"))
                  {
                      FPasswordLen = SBStrUtils.strToInt(((TElXMLDOMElement)(ChildNode)).getTextContent());
                  }
                 if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "TIMEINTERVAL"))
                  {
                      FTimeInterval = SBStrUtils.strToInt(((TElXMLDOMElement)(ChildNode)).getTextContent());
                  }
                 if (SBStrUtils.stringEquals(SBStrUtils.stringToUpper(ChildNode.getNodeName()), "HASHALGORITHM"))
                  {
                      FHashAlgorithm = SBStrUtils.strToInt(((TElXMLDOMElement)(ChildNode)).getTextContent());
                  }
              }
              catch (Exception e)
              {
                  if (SBUtils.defaultExceptionHandler(e))
                  {
                      throw e;
                  }
              }
          }
      }
  }

  /**
   * Writes the Type attribute that loadFromXML checks before accepting the node, then appends five
   * children. Their mixed-case names still match on load because the loader uppercases them.
   * Existing children of the node are not removed.
   */
  protected void saveToXML(TElXMLDOMNode Node)
  {
      TElXMLDOMNode Child = null;
      ((TElXMLDOMElement)(Node)).setAttribute("Type", getName(this.getClass()));
      Child = Node.appendChild(Node.getOwnerDocument().createElement("UserID"));
      ((TElXMLDOMElement)(Child)).setTextContent(FUserID);
      Child = Node.appendChild(Node.getOwnerDocument().createElement("KeySecret"));
      ((TElXMLDOMElement)(Child)).setTextContent(SBUtils.stringOfBytes(FKeySecret));
      Child = Node.appendChild(Node.getOwnerDocument().createElement("PasswordLen"));
      ((TElXMLDOMElement)(Child)).setTextContent(SBStrUtils.intToStr(FPasswordLen));
      Child = Node.appendChild(Node.getOwnerDocument().createElement("TimeInterval"));
      ((TElXMLDOMElement)(Child)).setTextContent(SBStrUtils.intToStr(FTimeInterval));
      Child = Node.appendChild(Node.getOwnerDocument().createElement("HashAlgorithm"));
      ((TElXMLDOMElement)(Child)).setTextContent(SBStrUtils.intToStr(FHashAlgorithm));
  }

  /**
   * Always yields the constant TOTPUser, whichever class is passed.
   */
  protected static String getName__fpcvirtualclassmethod__(final Class<? extends TElTOTPUser> cls)  {
        String result = "";
        result = "TOTPUser";
        return result;
    }

    public TElTOTPUser()
  {
      super();
      FTimeInterval = 30;
  }

  public void Destroy()
  {
      super.Destroy();
  }

  /**
   * Any source that is not a TElTOTPUser raises EElCertificateError. Otherwise the base fields are
   * copied first, then the hash algorithm and the time interval.
   */
  public void assign(TElOTPUser Source)
  {
      if (Source instanceof TElTOTPUser)
      {
          super.assign(Source);
          FHashAlgorithm = ((TElTOTPUser)(Source)).FHashAlgorithm;
          FTimeInterval = ((TElTOTPUser)(Source)).FTimeInterval;
      }
      else
      {
          throw new EElCertificateError("Invalid type cast");
      }
  }

  public void clear()
  {
      // Resets the base state, then puts both TOTP fields back to their constructor defaults.
      super.clear();
      FHashAlgorithm = 29441;
      FTimeInterval = 30;
  }

    public TElOTPUser createInstance() 
    {
        TElOTPUser result = null;
        result = new TElTOTPUser();
        return result;
    }

    public int getHashAlgorithm() {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public void setHashAlgorithm(int value) {
        FHashAlgorithm = value;
    }

    public int getTimeInterval() {
        int result = 0;
        result = FTimeInterval;
        return result;
    }

    public void setTimeInterval(int value) {
        FTimeInterval = value;
    }

    protected static String getName(final Class cls) {
        String result = "";
      result = TElOTPUser.getName(cls);
      return result;
  }

 /**
  * Ignores cls and always builds a plain TElTOTPUser with default settings.
  */
 public static TElTOTPUser create__fpcvirtualclassmethod__(final Class<? extends TElTOTPUser> cls) {
        TElTOTPUser result = null;
      result = new TElTOTPUser();
      return result;
  }
 
 // Dispatches to the virtual class constructor of the given class, looked up by name
 public static TElTOTPUser create(final Class<? extends TElTOTPUser> cls)
  {
      // pv starts empty and receives a deep copy of a method variable bound to cls and the method
      // named below, whose single parameter type is Class. invoke then calls it with no arguments
      // and casts the result.
      CreateProcVar pv = new CreateProcVar();
      TElTOTPUser result = null;
      Class[] cs = new Class[1];
      cs[0] = Class.class;
      new CreateProcVar(cls, "create__fpcvirtualclassmethod__", cs).fpcDeepCopy(pv);
      result = pv.invoke();
      return result;
  }

 private static final class CreateProcVar extends FpcBaseProcVarType
  {
      public CreateProcVar(Object inst, String methodName, Class[] argTypes)
      {
          super(inst, methodName, argTypes);
      }

      public CreateProcVar(TMethod meth)
      {
          super(meth);
      }

      public CreateProcVar() {}

      public final TElTOTPUser invoke()
      {
          TElTOTPUser result = null;
          Object[] os = new Object[0];
          result = (TElTOTPUser) invokeObjectFunc(os);
          return result;
      }
  }

}
