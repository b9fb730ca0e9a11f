/*
 * Keeps users in memory, mapping each ID to a TElSAMLIDRecord that holds an auth token and a
 * dictionary of identifiers keyed by format. Reads take FLock for reading and writes take it for
 * writing, and each lock is released in a finally block. Identifier formats are limited to
 * FSupportedIdentTypes, filled in the constructor. Attribute lookups and updates are not stored
 * here but are delegated to the OnGetAttribute and OnSetAttribute event handlers. Destroy frees
 * the dictionary and then the lock.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPClient.TElStringValue;
import ObnoRix.SAMLCommon.EElSAMLError;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLIDPPasswordMemoryAuthSource extends ObnoRix.SAMLIDP.TElSAMLIDPCustomAuthSource
   {
@Override
public void add(String ID, String AuthToken)
  {
  ObnoRix.SAMLIDP.TElSAMLIDRecord Rec = null;
  // The writer lock covers record creation and insertion, and the finally block releases it even
  // if FDict.add throws.
  FLock.waitToWrite();
  try
    {
    Rec = new ObnoRix.SAMLIDP.TElSAMLIDRecord();
    Rec.setAuthToken(AuthToken);
    FDict.add(ID, Rec);
    }
  finally
    {
    FLock.done();
    Rec = null;
    }
  }

@Override
public void remove(String ID)
  {
  FLock.waitToWrite();
  try
    {
    FDict.remove(ID);
    }
  finally
    {
    FLock.done();
    }
  }

@Override
public boolean check(String ID, String AuthToken)
  {
  boolean result = false;
  ObnoRix.SAMLIDP.TElSAMLIDRecord Rec = null;
  FLock.waitToRead();
  try
    {
    // An unknown ID gives false rather than an error. A known ID passes only if the supplied token
    // equals the stored one.
    Rec = (ObnoRix.SAMLIDP.TElSAMLIDRecord)(FDict.getItem(ID));
    if (Rec == null)
      result = false;
    else
      result = SBStrUtils.stringEquals(AuthToken, Rec.getAuthToken());
    }
  finally
    {
    FLock.done();
    Rec = null;
    }
  return result;
  }

@Override
public String[] getSupportedIdentifierTypes()
  {
	String[] types = new String[0];
	system.fpc_initialize_array_unicodestring(types, 0);
	String[] result = types;
  // The field array itself is returned, so writes by a caller into it change which formats
  // setIdentifier accepts.
  result = FSupportedIdentTypes;
  return result;
  }

@Override
public String getIdentifier(String ID, String Format)
  {
  String result = "";
  ObnoRix.SAMLIDP.TElSAMLIDRecord Rec = null;
  TElDictionary Idents = null;
  TObject O = null;
  // Stays empty when the ID is unknown or no identifier was stored for that format.
  result = SBStrUtils.EmptyString;
  FLock.waitToRead();
  try
    {
    Rec = (ObnoRix.SAMLIDP.TElSAMLIDRecord)(FDict.getItem(ID));
    if (Rec != null)
      {
      Idents = Rec.getIdentifiers();
      O = Idents.getItem(Format);
      if (O != null)
        result = ((TElStringValue)O).getValue();
      }
    }
  finally
    {
    FLock.done();
    Rec = null;
    Idents = null;
    }
  return result;
  }

@Override
public void setIdentifier(String ID, String Format, String Value)
  {
  ObnoRix.SAMLIDP.TElSAMLIDRecord Rec = null;
  TElDictionary Idents = null;
  int index = 0;
  boolean Supported = false;
  Supported = false;
  // only identifier formats listed in FSupportedIdentTypes are accepted
  int last = ((FSupportedIdentTypes == null)?0:FSupportedIdentTypes.length) - 1;
  index = 0;
  // index starts at -1 and is incremented before each test, so slots 0..last are scanned. With the
  // four default types, last is 3 and slots 0, 1, 2 and 3 are checked. An empty or null list gives
  // last -1, skips the loop and leaves Supported false.
  if (last >= index)
    {
    index--;
    do
      {
      index++;
      if (SBStrUtils.stringEquals(FSupportedIdentTypes[index], Format))
        {
        Supported = true;
		break;
        }
      }while (!(last == index));
    }
  // The format is validated before the lock is taken, so an unsupported format throws without
  // touching the dictionary.
  if (!Supported)
    throw new EElSAMLError(SBSAMLIdentityProvider.SIdentTypeNotSupported);
  FLock.waitToWrite();
  try
    {
    Rec = (ObnoRix.SAMLIDP.TElSAMLIDRecord)(FDict.getItem(ID));
    // An unknown ID is ignored silently and nothing is stored for it.
    if (Rec != null)
      {
      Idents = Rec.getIdentifiers();
      Idents.add(Format, new TElStringValue(Value));
      }
    }
  finally
    {
    FLock.done();
    Rec = null;
    Idents = null;
    }
  }

@Override
public ObnoRix.SAMLCommon.TElSAMLAttributeElement getAttribute(String ID, String Format, ObnoRix.SAMLCommon.TElSAMLAttributeElement Attribute)
  {
  ObnoRix.SAMLCommon.TElSAMLAttributeElement result = null;
  // With no handler assigned the result is null. Otherwise a fresh attribute element is created
  // and the handler fills it from ID, Format and the passed Attribute.
  if (FOnGetAttribute.method.code == null)
    result = null;
  else
    {
    result = new ObnoRix.SAMLCommon.TElSAMLAttributeElement();
    FOnGetAttribute.invoke(this, ID, Format, Attribute, result);
    }
  return result;
  }

@Override
public boolean setAttribute(String ID, String Format, ObnoRix.SAMLCommon.TElSAMLAttributeElement Attribute)
  {
  boolean result = false;
  TSBBoolean Res = new TSBBoolean();
  // Without a handler the result is false. The handler reports success through the TSBBoolean it
  // receives.
  if (FOnSetAttribute.method.code == null)
    result = false;
  else
    {
    FOnSetAttribute.invoke(this, ID, Format, Attribute, Res);
    result = TSBBoolean.assign(Res);
    }
  return result;
  }

public TElSAMLIDPPasswordMemoryAuthSource()
  {
  FOnGetAttribute = new TSBSAMLIDPGetAttributeEvent();
  FOnSetAttribute = new TSBSAMLIDPSetAttributeEvent();
  {
	  // The list is sized to exactly four entries before the slots below are filled.
	  int newSize = 4;
	  String[] copy = new String[newSize];
	  system.fpc_initialize_array_unicodestring(copy, 0);
	  this.FSupportedIdentTypes = (String[])system.fpc_setlength_dynarr_generic(this.FSupportedIdentTypes, copy, false, true);
	  }
  // Default accepted identifier formats are the SAML 2.0 NameID persistent, transient and email
  // formats, and the SAML 1.1 email address format.
  FSupportedIdentTypes[0] = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
  FSupportedIdentTypes[1] = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
  FSupportedIdentTypes[2] = "urn:oasis:names:tc:SAML:2.0:nameid-format:email";
  FSupportedIdentTypes[3] = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
  // The lock and dictionary are created last, so they must exist before any add, check or
  // identifier call.
  FLock = new TElSharedResource();
  FDict = new TElDictionary();
  }

@Override
public void Destroy()
  {
  // freeAndNil works through a one-element box, and its result is copied back so the field holds
  // whatever freeAndNil leaves there. The dictionary is released before the lock.
  Object[] FDictbox = new Object[1];
  FDictbox[0] = FDict;
  SBUtils.freeAndNil(FDictbox);
  FDict = (TElDictionary)FDictbox[0];
  Object[] FLockbox = new Object[1];
  FLockbox[0] = FLock;
  SBUtils.freeAndNil(FLockbox);
  FLock = (TElSharedResource)FLockbox[0];
  }

protected final void doDeleteValue(TObject Sender, TObject Value)
  {
  Object[] Valuebox = new Object[1];
  Valuebox[0] = Value;
  SBUtils.freeAndNil(Valuebox);
  Value = (TObject)Valuebox[0];
  }

protected TElSharedResource FLock;
protected TElDictionary FDict;
protected String[] FSupportedIdentTypes;
protected TSBSAMLIDPGetAttributeEvent FOnGetAttribute;
protected TSBSAMLIDPSetAttributeEvent FOnSetAttribute;
/**
 * The getters return deep copies, so changing a returned event does not alter the stored handler.
 * The setters copy the given value into the existing field objects, so the fields are never null
 * after construction.
 */
public TSBSAMLIDPGetAttributeEvent getOnGetAttribute() { TSBSAMLIDPGetAttributeEvent result = new TSBSAMLIDPGetAttributeEvent(); FOnGetAttribute.fpcDeepCopy(result); return result; }
public void setOnGetAttribute(TSBSAMLIDPGetAttributeEvent value) { value.fpcDeepCopy(FOnGetAttribute); }
public TSBSAMLIDPSetAttributeEvent getOnSetAttribute() { TSBSAMLIDPSetAttributeEvent result = new TSBSAMLIDPSetAttributeEvent(); FOnSetAttribute.fpcDeepCopy(result); return result; }
public void setOnSetAttribute(TSBSAMLIDPSetAttributeEvent value) { value.fpcDeepCopy(FOnSetAttribute); }


}
