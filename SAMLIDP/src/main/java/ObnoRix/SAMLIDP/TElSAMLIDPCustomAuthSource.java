/*
 * Base auth source that defines the operations the identity provider uses on a user store. These
 * cover adding, removing and checking credentials by ID, listing supported identifier formats,
 * getting and setting identifiers per format, and getting and setting attributes. Every method
 * here throws EElSAMLError("Not implemented"), so a working store must override each method it
 * needs, as the password memory auth source does.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SAMLCommon.EElSAMLError;
import ObnoRix.SAMLCommon.TElSAMLAttributeElement;

import org.freepascal.rtl.system;

public class TElSAMLIDPCustomAuthSource extends TSBBaseObject
   {
public void add(String ID, String AuthToken)
  {
  throw new EElSAMLError("Not implemented");
  }

public void remove(String ID)
  {
  throw new EElSAMLError("Not implemented");
  }

public boolean check(String ID, String AuthToken)
  {
  boolean result = false;
  throw new EElSAMLError("Not implemented");
  }

public String[] getSupportedIdentifierTypes()
  {
	String[] types = new String[0];
	system.fpc_initialize_array_unicodestring(types, 0);
	String[] result = types;
	throw new EElSAMLError("Not implemented");
  }

public String getIdentifier(String ID, String Format)
  {
  String result = "";
  throw new EElSAMLError("Not implemented");
  }

public void setIdentifier(String ID, String Format, String Value)
  {
  throw new EElSAMLError("Not implemented");
  }

public TElSAMLAttributeElement getAttribute(String ID, String Format, TElSAMLAttributeElement Attribute)
  {
  TElSAMLAttributeElement result = null;
  throw new EElSAMLError("Not implemented");
  }

public boolean setAttribute(String ID, String Format, TElSAMLAttributeElement Attribute)
  {
  boolean result = false;
  throw new EElSAMLError("Not implemented");
  }
}
