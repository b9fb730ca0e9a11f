package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLUTF8Codec;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject {
  protected TElWebDAVCustomLockList FGlobalLockList;
  protected TElHTTPServerRequestParams FCurrentRequest;
  protected TElMemoryStream FData;
  protected TElMemoryStream FResponse;
  protected String FRespXML;

  /**
   * Builds a 507 response entry for URL telling the client that only part of the matches were
   * returned.
   */
  public static final TElXMLDOMElement $processPropfindReq$3380$buildInsufficientStorageElement($SBWebDAVServer$$_fpc_nestedvars$1164 parentVars, TElXMLDOMDocument Doc, String URL) {
    TElXMLDOMElement result = null;
    TElXMLDOMElement Base1 = null;
    TElXMLDOMElement Child1 = null;
    result = Doc.createElementNS("DAV:", parentVars.$self.appendPrefix("DAV:", "response"));
    Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "href"));
    Base1.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
    Base1.setTextContent("HTTP/1.1 507 Insufficient Storage");
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "error"));
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "number-of-matches-within-limits"));
    ((TElXMLDOMNode) (Base1)).appendChild(Child1);
    //-- responsedescription
    Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "responsedescription"));
    Base1.setTextContent("Only limited number of matching records were returned");
    // Sets xml:lang in the reserved XML namespace, which needs no prefix declaration.
    Base1.setAttributeNS("http://www.w3.org/XML/1998/namespace", "lang", "en");
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    return result;
  }

  public static final TElXMLDOMElement $processPropfindReq$3380$buildResponseElement($SBWebDAVServer$$_fpc_nestedvars$1164 parentVars, TElXMLDOMDocument Doc, String URL, int Privileges, ArrayList List, ArrayList NotFound, boolean WithValues, boolean CheckExistence, TObject Param) {
    TSBString Value = new TSBString();
    TSBBoolean IsPrincipal = new TSBBoolean();
    TElXMLDOMElement result = null;
    ArrayList ErrorList = null;
    TElWebDAVProperty Prop = null;
    TElWebDAVPropertyInfo PropInfo = null;
    TElXMLDOMElement Base1 = null;
    TElXMLDOMElement Child1 = null;
    TElXMLDOMElement Child2 = null;
    boolean Skip = false;
    int index = 0;
    int Idx = 0;
    ErrorList = new ArrayList();
    build: try {
      result = Doc.createElementNS("DAV:", parentVars.$self.appendPrefix("DAV:", "response"));
      Skip = false;
      Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "href"));
      Base1.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
      ((TElXMLDOMNode) (result)).appendChild(Base1);
      // With CheckExistence set, a missing resource or a principal gets a bare 404 status and no
      // propstat. resourceExists fills IsPrincipal, and Java evaluates arguments left to right, so
      // the flag is set before it is read.
      if ((CheckExistence) && (TSBBoolean.or(!parentVars.$self.resourceExists(URL, IsPrincipal), IsPrincipal))) {
        Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
        Base1.setTextContent("HTTP/1.1 404 Resource Not Found");
        ((TElXMLDOMNode) (result)).appendChild(Base1);
      }
      else {
        Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "propstat"));
        ((TElXMLDOMNode) (result)).appendChild(Base1);
        Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "prop"));
        ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        // Stays -1 when List has no address-data property, so the second loop then emits every
        // entry.
        Idx = -1;
        //-- first process props with a ns of "urn:ietf:params:xml:ns:carddav" and name of "address-data",
        //-- and then everything else;
        for (index = 0; index <= List.getCount() - 1; index++) {
          Prop = (TElWebDAVProperty) List.getItem(index);
          if ((SBStrUtils.stringEquals(Prop.getNS(), "urn:ietf:params:xml:ns:carddav")) && (SBStrUtils.stringEquals(Prop.getName(), "address-data"))) {
            Idx = index;
            Child2 = Doc.createElementNS(Prop.getNS(), parentVars.$self.appendPrefix(Prop.getNS(), Prop.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
            if (WithValues) {
              // The address-data property is read first because its read sets the evaluation
              // result that decides whether the whole response is dropped. Its read result is not
              // checked here.
              Prop.read(URL, Value, Child2, Param);
              if (Param != null) {
                // Param must be null or a TElWebDAVExtendedRequest; any other non-null object
                // fails this cast.
                if (!((TElWebDAVExtendedRequest) Param).getEvaluationResult()) {
                  Skip = true;
                  // Leaving the labelled block runs the finally, which frees result when Skip is
                  // set, so the caller gets null for a resource the extended request filtered out.
                  break build;
                }
              }
            }
          }
        }
        for (index = 0; index <= List.getCount() - 1; index++) {
          // Skips only the address-data entry already written by the first loop.
          if ((Idx < 0) || (Idx != index)) {
            //-- see above;
            Prop = (TElWebDAVProperty) List.getItem(index);
            Child2 = Doc.createElementNS(Prop.getNS(), parentVars.$self.appendPrefix(Prop.getNS(), Prop.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
            if (WithValues) {
              // A negative Privileges value turns off the privilege filtering below.
              if (Privileges >= 0) {
                // Every bit of the flag must be present; a partial mask counts as denied.
                if ((SBStrUtils.stringEquals(Prop.getNS(), "DAV:")) && (SBStrUtils.stringEquals(Prop.getName(), "current-user-privilege-set")) && ((Privileges & SBWebDAVServer.wdpReadCurrUserPrivilegeSet) != SBWebDAVServer.wdpReadCurrUserPrivilegeSet)) {
                  ErrorList.add(Prop);
                  ((TElXMLDOMNode) (Child1)).removeChild(Child2);
                  // A denied property is never read, so its value cannot leak into the response.
                  continue;
                }
                if ((SBStrUtils.stringEquals(Prop.getNS(), "DAV:")) && (SBStrUtils.stringEquals(Prop.getName(), "acl")) && ((Privileges & SBWebDAVServer.wdpReadACL) != SBWebDAVServer.wdpReadACL)) {
                  ErrorList.add(Prop);
                  ((TElXMLDOMNode) (Child1)).removeChild(Child2);
                  continue;
                }
              }
              // A failed read is reported under the same 403 propstat as a denied property.
              if (!Prop.read(URL, Value, Child2, Param)) {
                ErrorList.add(Prop);
                ((TElXMLDOMNode) (Child1)).removeChild(Child2);
              }
              else {
                // Value is copied in only when getAsXML is false; otherwise the element passed to
                // read carries the value.
                if (!Prop.getAsXML()) {
                  //-- displayname is added as plain text, other values as inner XML;
                  if ((SBStrUtils.stringEquals(Prop.getNS(), "DAV:")) && (SBStrUtils.stringEquals(Prop.getName(), "displayname"))) {
                    SBXMLUtils.addTextToXMLElement(TSBString.assign(Value), Child2);
                  }
                  else {
                    Child2.setInnerXML(TSBString.assign(Value));
                  }
                }
              }
            }
          }
        }
        //-- All successful props;
        Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
        // The 200 propstat is always added, even when every property ended up denied and its prop
        // element is empty.
        Child1.setInnerXML("HTTP/1.1 200 OK");
        ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        //-- All denied props;
        if (ErrorList.getCount() > 0) {
          Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "propstat"));
          ((TElXMLDOMNode) (result)).appendChild(Base1);
          Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "prop"));
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
          for (index = 0; index <= ErrorList.getCount() - 1; index++) {
            Prop = (TElWebDAVProperty) ErrorList.getItem(index);
            Child2 = Doc.createElementNS(Prop.getNS(), parentVars.$self.appendPrefix(Prop.getNS(), Prop.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
          }
          Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
          Child1.setInnerXML("HTTP/1.1 403 Forbidden");
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        }
        //-- All not found props;
        if ((NotFound != null) && (NotFound.getCount() > 0)) {
          Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "propstat"));
          ((TElXMLDOMNode) (result)).appendChild(Base1);
          Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "prop"));
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
          for (index = 0; index <= NotFound.getCount() - 1; index++) {
            PropInfo = (TElWebDAVPropertyInfo) NotFound.getItem(index);
            Child2 = Doc.createElementNS(PropInfo.getNS(), parentVars.$self.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
          }
          Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
          Child1.setInnerXML("HTTP/1.1 404 Not Found");
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        }
      }
    }
    finally {
      // ErrorList is freed on every path, but result only when the resource was skipped.
      Object[] holder = new Object[]{ErrorList};
      SBUtils.freeAndNil(holder);
      ErrorList = (ArrayList) holder[0];
      if (Skip) {
        Object[] holder1 = new Object[]{result};
        SBUtils.freeAndNil(holder1);
        result = (TElXMLDOMElement) holder1[0];
      }
    }
    return result;
  }

  protected final void processProppatchReq() {
    $SBWebDAVServer$$_fpc_nestedvars$1165 vars = new $SBWebDAVServer$$_fpc_nestedvars$1165();
    TSBBoolean IsPrincipal = new TSBBoolean();
    TSBInteger Priv = new TSBInteger();
    String Token = "";
    TElXMLDOMDocument InDoc = null;
    TElXMLDOMDocument OutDoc = null;
    TElXMLCodec Codec = null;
    TElXMLDOMNode Base = null;
    TElXMLDOMNode Child1 = null;
    TElXMLDOMNode Child2 = null;
    TElXMLDOMNode RespBase = null;
    TElXMLDOMNode RespChild = null;
    TElWebDAVLock Lock = null;
    ArrayList LockList = null;
    ArrayList PropList = null;
    TElStringList NewValues = null;
    TElWebDAVProperty Prop = null;
    int StatusCode = 0;
    vars.$self = this;
    LockList = null;
    LockList = null;
    Lock = null;
    StatusCode = 0;
    if (!vars.$self.resourceExists(vars.$self.FCurrentRequest.getURL(), IsPrincipal)) {
      vars.$self.doStatusCode(404);
    }
    else {
      // The privilege check applies only when doGetUserPrivileges reports privileges; if it
      // returns false the update proceeds.
      if ((vars.$self.doGetUserPrivileges(vars.$self.FCurrentRequest.getURL(), Priv)) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteProps), SBWebDAVServer.wdpWriteProps))) {
        vars.$self.reportNeedPrivileges(vars.$self.FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteProps);
        return;
      }
      InDoc = new TElXMLDOMDocument();
      OutDoc = new TElXMLDOMDocument();
      Codec = new TElXMLUTF8Codec();
      Codec.setWriteBOM(false); //-- no BOM in the output
      PropList = new ArrayList();
      NewValues = new TElStringList();
      try {
        if (vars.$self.FGlobalLockList != null) {
          // The If header carries the lock tokens the client submits for the target.
          Token = TElHTTPUtils.getHeaderByName((((TElHTTPParams) vars.$self.FCurrentRequest)).getCustomHeaders(), "If");
          // The global lock list stays entered until the lock found for the URL has been taken
          // into use, and is released in the finally on every path.
          vars.$self.FGlobalLockList.enter(false);
          try {
            // One-element arrays act as out parameters; the results are copied back on both
            // branches before anything else uses them.
            ArrayList[] tmpVar17 = new ArrayList[]{LockList};
            TElWebDAVLock[] tmpvar18 = new TElWebDAVLock[]{Lock};
            int[] tmpvar19 = new int[]{StatusCode};
            String[] tmpvar20 = new String[]{vars.$self.FRespXML};
            if (!vars.$self.unlockURL(vars.$self.FCurrentRequest.getURL(), Token, tmpVar17, tmpvar18, tmpvar19, tmpvar20)) {
              vars.$self.FRespXML = tmpvar20[0];
              StatusCode = tmpvar19[0];
              Lock = tmpvar18[0];
              LockList = tmpVar17[0];
              vars.$self.doStatusCode(StatusCode);
              return;
            }
            else {
              vars.$self.FRespXML = tmpvar20[0];
              StatusCode = tmpvar19[0];
              Lock = tmpvar18[0];
              LockList = tmpVar17[0];
              if (Lock != null) {
                // A lock that cannot be taken into use is answered with 423 Locked.
                if (!Lock.beginUse()) {
                  vars.$self.doStatusCode(423);
                  return;
                }
              }
            }
          }
          finally {
            vars.$self.FGlobalLockList.done();
            // Only Lock is needed after this point, so the list returned by unlockURL is freed on
            // every path.
            Object[] holder1 = new Object[]{LockList};
            SBUtils.freeAndNil(holder1);
            LockList = (ArrayList) holder1[0];
          }
        }
        try {
          InDoc.loadFromStream(vars.$self.FData);
        }
        catch (Exception ee) {
          // Exceptions that defaultExceptionHandler marks for rethrow propagate; any other parse
          // failure becomes 400.
          if (SBUtils.defaultExceptionHandler(ee)) throw ee;
          vars.$self.doStatusCode(400);
          return;
        }
        //-- find all props to set and to remove;
        Base = InDoc.getDocumentElement();
        // The root must be propertyupdate in the DAV: namespace; an empty body or any other root
        // is rejected with 400.
        if ((Base == null) || (system.fpc_unicodestr_compare_equal(Base.getLocalName(), "propertyupdate") != 0) || (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "DAV:") != 0)) {
          vars.$self.doStatusCode(400);
          return;
        } //if
        RespBase = OutDoc.createElementNS("DAV:", vars.$self.appendPrefix("DAV:", "multistatus"));
        ((TElXMLDOMNode) (OutDoc)).appendChild(RespBase);
        // set and remove are matched by local name only, and only the first of each is used.
        Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "set");
        Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "remove");
        if ((Child1 != null) || (Child2 != null)) {
          if (Child1 != null) {
            Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child1, "prop");
            Child1 = Child1.getFirstChild();
            while (Child1 != null) {
              Prop = vars.$self.getProperty(Child1.getNamespaceURI(), Child1.getLocalName());
              if (Prop != null) {
                // Properties unknown to getProperty are dropped without any status entry.
                // NewValues only holds values for set entries. Because set entries are added
                // before remove entries, the i-th value belongs to the i-th entry of PropList.
                PropList.add(Prop);
                NewValues.add(((TElXMLDOMElement) Child1).getInnerXML());
              }
              Child1 = Child1.getNextSibling();
            } //while
          }
          if (Child2 != null) {
            Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child2, "prop");
            Child2 = Child2.getFirstChild();
            while (Child2 != null) {
              Prop = vars.$self.getProperty(Child2.getNamespaceURI(), Child2.getLocalName());
              if (Prop != null) {
                PropList.add(Prop);
              }
              Child2 = Child2.getNextSibling();
            } //while
          }
          //-- Set props;
          RespChild = $processProppatchReq$3382$buildResponseElement(vars, OutDoc, vars.$self.FCurrentRequest.getURL(), PropList, NewValues);
          RespBase.appendChild(RespChild);
          // The multistatus body is written to FResponse before the 207 status is reported.
          OutDoc.saveToStream(vars.$self.FResponse, (short) 0, Codec);
          vars.$self.doStatusCode(207);
        }
        else {
          //-- No props!!;
          vars.$self.doStatusCode(400);
        }
      }
      finally {
        // endUse runs under the global lock list, as beginUse did, and after the request body has
        // been handled.
        if ((vars.$self.FGlobalLockList != null) && (Lock != null)) {
          vars.$self.FGlobalLockList.enter(false);
          try {
            Lock.endUse();
          }
          finally {
            vars.$self.FGlobalLockList.done();
          }
        }
        Object[] holder1 = new Object[]{InDoc};
        SBUtils.freeAndNil(holder1);
        InDoc = (TElXMLDOMDocument) holder1[0];
        Object[] holder2 = new Object[]{OutDoc};
        SBUtils.freeAndNil(holder2);
        OutDoc = (TElXMLDOMDocument) holder2[0];
        Object[] holder3 = new Object[]{Codec};
        SBUtils.freeAndNil(holder3);
        Codec = (TElXMLCodec) holder3[0];
        Object[] holder4 = new Object[]{PropList};
        SBUtils.freeAndNil(holder4);
        PropList = (ArrayList) holder4[0];
        Object[] holder5 = new Object[]{NewValues};
        SBUtils.freeAndNil(holder5);
        NewValues = (TElStringList) holder5[0];
        Token = "";
      }
    }
  }
}
