/*
 * Represents one WebDAV property, named by namespace and name, whose value lives outside this
 * class and is read, written and removed through handler objects. The full constructor binds the
 * read, write and remove handlers to server methods by name; the before-write, after-read and
 * extended-read hooks start empty and are set through setters. Each operation presets a TSBBoolean
 * to true, lets the handler change it, and returns it; a required handler that is empty raises
 * EElWebDAVServerError. The other flags are only stored and exposed through getters.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVProperty extends TObject {
  protected String FNamespace;
  protected String FName;
  protected boolean FLive;
  protected boolean FProtect;
  protected boolean FAsXML;
  protected boolean FPrincipalMatch;
  protected boolean FPrincipal;
  protected boolean FAddressBook;
  protected boolean FCalendar;
  protected boolean FCopy;
  protected boolean FSearch;
	
  protected String FDescription;
  protected String FDescLang;

  /**
   * Each handler field starts as an empty wrapper whose method.code is null; the operations test
   * that to tell whether a handler is set.
   */
  protected TSBWebDAVPropertyReadValueEvent FOnReadValue = new TSBWebDAVPropertyReadValueEvent();
  protected TSBWebDAVPropertyReadExValueEvent FOnReadExValue = new TSBWebDAVPropertyReadExValueEvent();
  protected TSBWebDAVPropertyAfterReadValueEvent FOnAfterReadValue = new TSBWebDAVPropertyAfterReadValueEvent();
  protected TSBWebDAVPropertyBeforeWriteValueEvent FOnBeforeWriteValue = new TSBWebDAVPropertyBeforeWriteValueEvent();
  protected TSBWebDAVPropertyWriteValueEvent FOnWriteValue = new TSBWebDAVPropertyWriteValueEvent();
  protected TSBWebDAVPropertyRemoveEvent FOnRemove = new TSBWebDAVPropertyRemoveEvent();

  static {
    fpc_init_typed_consts_helper();
  }

  /**
   * Search is not a constructor argument and stays false until setSearch; the description starts
   * empty with language "en". With a null Server no handler is bound, so read, write and remove
   * throw until handlers are set.
   */
  public TElWebDAVProperty(TElWebDAVServer Server, String NS, String Name, boolean Live, boolean Protect, boolean AsXML,
      boolean PrincipalMatch, boolean Principal, boolean AddressBook, boolean Calendar, boolean Copy) {
    FNamespace = NS;
    FName = Name;
    FLive = Live;
    FProtect = Protect;
    FPrincipalMatch = PrincipalMatch;
    FPrincipal = Principal;
    FAddressBook = AddressBook;
    FCalendar = Calendar;
    FAsXML = AsXML;
    FCopy = Copy;
    FDescription = SBStrUtils.EmptyString;
    FDescLang = "en";
    if (Server != null) {
      // Binding is by method name plus these parameter types in order: seven for read, six for
      // write and five for remove.
      setOnReadValue(new TSBWebDAVPropertyReadValueEvent(Server, "doReadProperty", 
          new Class[] { TObject.class, String.class, String.class, String.class, TSBString.class, 
          TElXMLDOMElement.class, TSBBoolean.class }));
      setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(Server, "doWriteProperty",
          new Class[] { TObject.class, String.class, String.class, String.class, String.class, TSBBoolean.class }));
      setOnRemove(new TSBWebDAVPropertyRemoveEvent(Server, "doRemoveProperty",
          new Class[] { TObject.class, String.class, String.class, String.class, TSBBoolean.class }));
    }
  }

  // release the string fields before destruction
  @Override
  public void Destroy() {
    // releaseString takes a one-element array so it can hand back a replacement, which is stored
    // back into the field.
    String[] tmp = new String[] { FNamespace };
    SBUtils.releaseString(tmp);
    FNamespace = tmp[0];
    tmp = new String[] { FName };
    SBUtils.releaseString(tmp);
    FName = tmp[0];
    tmp = new String[] { FDescription };
    SBUtils.releaseString(tmp);
    FDescription = tmp[0];
    tmp = new String[] { FDescLang };
    SBUtils.releaseString(tmp);
    FDescLang = tmp[0];
    super.Destroy();
  }

  /**
   * Returns false when the before-write hook vetoes or the write handler reports failure; a veto
   * skips the write handler, so its absence throws only when no veto happened.
   */
  public final boolean write(String URL, String Value) {
    boolean result;
    TSBBoolean Res = new TSBBoolean();
    TSBString Tmp = new TSBString();
    result = true;
    // Holding the value in a TSBString lets the before-write hook replace it; the write handler
    // receives whatever Tmp holds afterwards.
    TSBString.assign(Value).fpcDeepCopy(Tmp);
    
    // The hook runs only for live properties that have one set; otherwise result stays true and
    // writing proceeds.
    if ((FLive) && (FOnBeforeWriteValue.method.code != null)) {
      TSBBoolean.assign(true).fpcDeepCopy(Res);
      FOnBeforeWriteValue.invoke(this, URL, FNamespace, FName, Tmp, Res);
      result = TSBBoolean.assign(Res);
    }

    if (result) {
	
      if (FOnWriteValue.method.code == null)
        throw new EElWebDAVServerError("Not all WebDAV property handlers set");
	    
      TSBBoolean.assign(true).fpcDeepCopy(Res);
      FOnWriteValue.invoke(this, URL, FNamespace, FName, TSBString.assign(Tmp), Res);
      result = TSBBoolean.assign(Res);
    }

    return result;
  }

  /**
   * Prefers the plain read handler and falls back to the extended one, which alone receives Param.
   * With neither set it throws naming the property: namespace "DAV:" and name "displayname" give
   * "[DAV::displayname]" at the end of the message.
   */
  public final boolean read(String URL, TSBString Value, TElXMLDOMElement Element, 
      TObject Param) {
    
    boolean result;
    TSBBoolean Res = new TSBBoolean();

    if (FOnReadValue.method.code == null) {
		
      if (FOnReadExValue.method.code == null) {
        String[] msg = new String[] { "" };
        system.fpc_unicodestr_concat_multi(msg, new String[] { "Not all WebDAV property handlers set [", FNamespace,
          ":", FName, "]" });
        throw new EElWebDAVServerError(msg[0]);
      }
				
      TSBBoolean.assign(true).fpcDeepCopy(Res);
      FOnReadExValue.invoke(this, URL, FNamespace, FName, Value, Element, Param, Res);
      result = TSBBoolean.assign(Res);
		
    } else {
		
      TSBBoolean.assign(true).fpcDeepCopy(Res);
      FOnReadValue.invoke(this, URL, FNamespace, FName, Value, Element, Res);
      result = TSBBoolean.assign(Res);
		
    }

    // Runs for live properties whether or not the read succeeded, and does not change the returned
    // result.
    if ((FLive) && (FOnAfterReadValue.method.code != null)) {
      FOnAfterReadValue.invoke(this, URL, FNamespace, FName, Value, Element);
    }

    return result;
    
  }

  /**
   * Element and Param reach the handler as null, so only the text value is requested.
   */
  public final boolean read(String URL, TSBString Value) {
    return read(URL, Value, null, null);
  }

  /**
   * Remove has no before-hook; a missing handler throws, otherwise the handler's Res, preset to
   * true, is returned.
   */
  public final boolean remove(String URL) {
    boolean result;
    TSBBoolean Res = new TSBBoolean();

    if (FOnRemove.method.code == null)
      throw new EElWebDAVServerError("Not all WebDAV property handlers set");

    TSBBoolean.assign(true).fpcDeepCopy(Res);
    FOnRemove.invoke(this, URL, FNamespace, FName, Res);
    result = TSBBoolean.assign(Res);

    return result;
  }

  public String getNS() {
    String result = "";
    result = FNamespace;
    return result;
  }

  public String getName() {
    String result = "";
    result = FName;
    return result;
  }

  public boolean getLive() {
    boolean result = false;
    result = FLive;
    return result;
  }

  public boolean getProtect() {
    boolean result = false;
    result = FProtect;
    return result;
  }

  public boolean getAsXML() {
    boolean result = false;
    result = FAsXML;
    return result;
  }

  public boolean getPrincipalMatch() {
    boolean result = false;
    result = FPrincipalMatch;
    return result;
  }

  public boolean getPrincipal() {
    boolean result = false;
    result = FPrincipal;
    return result;
  }

  public boolean getAddressBook() {
    boolean result = false;
    result = FAddressBook;
    return result;
  }

  public boolean getCalendar() {
    boolean result = false;
    result = FCalendar;
    return result;
  }

  public boolean getCopy() {
    boolean result = false;
    result = FCopy;
    return result;
  }

  public boolean getSearch() {
    boolean result = false;
    result = FSearch;
    return result;
  }

  public void setSearch(boolean value) {
    FSearch = value;
  }
	
  public String getDescription() {
    String result = "";
    result = FDescription;
    return result;
  }

  public void setDescription(String value) {
    FDescription = value;
  }
	
  public String getDescLang() {
    String result = "";
    result = FDescLang;
    return result;
  }

  public void setDescLang(String value) {
    FDescLang = value;
  }

  /**
   * Returns a new wrapper filled from the field rather than the field object itself.
   */
  public TSBWebDAVPropertyReadValueEvent getOnReadValue() {
    TSBWebDAVPropertyReadValueEvent result = new TSBWebDAVPropertyReadValueEvent();
    FOnReadValue.fpcDeepCopy(result);
    return result;
  }

  /**
   * Fills the existing field object from value, so the field reference never changes.
   */
  public void setOnReadValue(TSBWebDAVPropertyReadValueEvent value) {
    value.fpcDeepCopy(this.FOnReadValue);
  }

  public TSBWebDAVPropertyReadExValueEvent getOnReadExValue() {
    TSBWebDAVPropertyReadExValueEvent result = new TSBWebDAVPropertyReadExValueEvent();
    FOnReadExValue.fpcDeepCopy(result);
    return result;
  }

  public void setOnReadExValue(TSBWebDAVPropertyReadExValueEvent value) {
    value.fpcDeepCopy(this.FOnReadExValue);
  }

  public TSBWebDAVPropertyWriteValueEvent getOnWriteValue() {
    TSBWebDAVPropertyWriteValueEvent result = new TSBWebDAVPropertyWriteValueEvent();
    FOnWriteValue.fpcDeepCopy(result);
    return result;
  }

  public void setOnWriteValue(TSBWebDAVPropertyWriteValueEvent value) {
    value.fpcDeepCopy(this.FOnWriteValue);
  }

  public TSBWebDAVPropertyAfterReadValueEvent getOnAfterReadValue() {
    TSBWebDAVPropertyAfterReadValueEvent result = new TSBWebDAVPropertyAfterReadValueEvent();
    FOnAfterReadValue.fpcDeepCopy(result);
    return result;
  }

  public void setOnAfterReadValue(TSBWebDAVPropertyAfterReadValueEvent value) {
    value.fpcDeepCopy(this.FOnAfterReadValue);
  }

  public TSBWebDAVPropertyBeforeWriteValueEvent getOnBeforeWriteValue() {
    TSBWebDAVPropertyBeforeWriteValueEvent result = new TSBWebDAVPropertyBeforeWriteValueEvent();
    FOnBeforeWriteValue.fpcDeepCopy(result);
    return result;
  }

  public void setOnBeforeWriteValue(TSBWebDAVPropertyBeforeWriteValueEvent value) {
    value.fpcDeepCopy(this.FOnBeforeWriteValue);
  }

  public TSBWebDAVPropertyRemoveEvent getOnRemove() {
    TSBWebDAVPropertyRemoveEvent result = new TSBWebDAVPropertyRemoveEvent();
    FOnRemove.fpcDeepCopy(result);
    return result;
  }

  public void setOnRemove(TSBWebDAVPropertyRemoveEvent value) {
    value.fpcDeepCopy(this.FOnRemove);
  }

  /**
   * Leaves the strings null, every flag false and every handler empty, so read, write and remove
   * throw until handlers are set.
   */
  public TElWebDAVProperty() {
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
