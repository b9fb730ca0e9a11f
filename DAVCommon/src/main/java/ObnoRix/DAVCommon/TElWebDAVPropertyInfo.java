/*
 * Holds one WebDAV property: namespace, name and value strings, plus a status, a description and a
 * list of hrefs. The three-argument constructor makes a usable instance by setting status and
 * description to empty and creating the href list. The no-argument constructor leaves all of these
 * null. clone_2 builds a separate copy through the three-argument constructor, and Destroy
 * releases the strings and the href list.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.system;

public class TElWebDAVPropertyInfo extends org.freepascal.rtl.TObject
{
  /**
   * Reached only through getInited and setInited; neither constructor nor clone_2 sets it, so a
   * copy always starts with false.
   */
  protected boolean FInited = false;
  protected String FNS;
  protected String FName;
  protected String FValue;
  protected String FStatus;
  protected TElStringList FHrefs;
  protected String FDescription;
  
  public TElWebDAVPropertyInfo(String NS,
	  		String Name,
	  		String Value)
  {
    super();
    FNS = NS;
    FName = Name;
    FValue = Value;
    FStatus = SBStrUtils.EmptyString;
    // This object owns the href list and frees it in Destroy. getHrefs hands out this same list,
    // and there is no setter, so callers add hrefs to it in place.
    FHrefs = new TElStringList();
    FDescription = SBStrUtils.EmptyString;
  }
  
  public TElWebDAVPropertyInfo()
  {
    super();
  }
  
  public void Destroy()
  {
    // Each string field goes through a one-element array because SBUtils.releaseString takes it by
    // reference. The field is then set to whatever the helper leaves in the slot.
    String[] S = new String[1];
    system.fpc_initialize_array_unicodestring( S, 0 );
    S[0] = FNS;
    SBUtils.releaseString( S );
    FNS = S[0];
    S = new String[1];
    system.fpc_initialize_array_unicodestring( S, 0 );
    S[0] = FName;
    SBUtils.releaseString( S );
    FName = S[0];
    S = new String[1];
    system.fpc_initialize_array_unicodestring( S, 0 );
    S[0] = FValue;
    SBUtils.releaseString( S );
    FValue = S[0];
    S = new String[1];
    system.fpc_initialize_array_unicodestring( S, 0 );
    S[0] = FStatus;
    SBUtils.releaseString( S );
    FStatus = S[0];
    S = new String[1];
    system.fpc_initialize_array_unicodestring( S, 0 );
    S[0] = FDescription;
    SBUtils.releaseString( S );
    FDescription = S[0];
    Object[] Obj = new Object[1];
    Obj[0] = FHrefs;
    SBUtils.freeAndNil( Obj );
    FHrefs = (TElStringList) Obj[0];
    super.Destroy();
  }
  
  public final TElWebDAVPropertyInfo clone_2()
  {
    TElWebDAVPropertyInfo result = null;
    Object Result;
    Result = null;
    // The copy gets its own href list from the constructor, so assign copies the entries into it
    // instead of sharing this object's list.
    Result = new TElWebDAVPropertyInfo( getNS(), getName(), getValue() );
    (( TElWebDAVPropertyInfo) Result).FStatus = FStatus;
    (( TElWebDAVPropertyInfo) Result).FDescription = FDescription;
    (( TElWebDAVPropertyInfo) Result).FHrefs.assign( FHrefs );
    return (TElWebDAVPropertyInfo) Result;
  }
  
  public boolean getInited()
  {
    boolean result = false;
    result = FInited;
    return result;
  }
  
  public void setInited( boolean newValue )
  {
    FInited = newValue;
  }
  
  public String getNS()
  {
    String result = "";
    result = FNS;
    return result;
  }
  
  public void setNS( String newValue )
  {
    FNS = newValue;
  }
  
  public String getName()
  {
    String result = "";
    result = FName;
    return result;
  }
  
  public void setName( String newValue )
  {
    FName = newValue;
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
  
  public String getStatus()
  {
    String result = "";
    result = FStatus;
    return result;
  }
  
  public void setStatus( String newValue )
  {
    FStatus = newValue;
  }
  
  public TElStringList getHrefs()
  {
    TElStringList result = null;
    result = FHrefs;
    return result;
  }
  
  public String getDescription()
  {
    String result = "";
    result = FDescription;
    return result;
  }
  
  public void setDescription( String newValue )
  {
    FDescription = newValue;
  }
}
