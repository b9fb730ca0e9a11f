package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElCardDavParamFilter;
import ObnoRix.DAVCommon.TElDirInfoAttribute;
import ObnoRix.DAVCommon.TElDirInfoPropertiesList;
import ObnoRix.DAVCommon.TElDirInfoProperty;
import ObnoRix.DAVCommon.TElWebDAVACE;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLUTF8Codec;

import java.util.Date;

public class TElWebDAVServer extends TSBBaseObject {

  // Reads the single property's value either as a UTC date-time or, when VALUE=DATE, as YYYYMMDD
  final public static Date $evaluateTimeRange$3330$parseDateTime($SBWebDAVServer$$_fpc_nestedvars$1149 parentVars,
      TElDirInfoPropertiesList Pl, boolean[] IsDateTime) {
    String S = "";
    String SY = "";
    String SM = "";
    String SD = "";
    Date result = null;
    TElDirInfoAttribute Attr = null;
    result = new Date(0L);
    S = Pl.getSingleProperty().getValue();
    Attr = Pl.getSingleProperty().attributeByName("VALUE");
    // A missing VALUE attribute counts as date-time. Only an exact "DATE" selects the date-only
    // form.
    if ((Attr == null)
        || !SBStrUtils.stringEquals(Attr.getValue(), "DATE")) {
      IsDateTime[0] = true;
      result = SBUtils.utcTimeToDateTime(S, false);
    } else {
      IsDateTime[0] = false;
      // Positions are 1-based here: characters 1-4 are the year, 5-6 the month and 7-8 the day.
      // Anything after character 8 is ignored.
      SY = SBStrUtils.stringSubstring(S, 1, 4);
      SM = SBStrUtils.stringSubstring(S, 5, 2);
      SD = SBStrUtils.stringSubstring(S, 7, 2);
      if ((((SY == null ? 0 : SY.length()) == 4)
          && ((SM == null ? 0 : SM.length()) == 2))
          && ((SD == null ? 0 : SD.length()) == 2)) {
        int Y = SBStrUtils.strToInt(SY);
        int Mo = SBStrUtils.strToInt(SM);
        int D = SBStrUtils.strToInt(SD);
        result = SBUtils.sbEncodeDateTime(Y, Mo, D, 0, 0, 0, 0);
      }
    }
    return result;
  }

  // Parses a duration of the form [+|-]P<n>W<n>D<n>H<n>M<n>S
  final public static boolean $evaluateTimeRange$3330$parseDuration($SBWebDAVServer$$_fpc_nestedvars$1149 parentVars,
      String Duration, boolean[] Negative, int[] Weeks, int[] Days, int[] Hours, int[] Mins, int[] Secs) {
    String D = "";
    String T = "";
    boolean result = false;
    int Ch = 0;
    int index = 0;
    result = false;
    if ((Duration == null ? 0 : Duration.length()) != 0) {
      Weeks[0] = 0;
      Days[0] = 0;
      Hours[0] = 0;
      Mins[0] = 0;
      Secs[0] = 0;
      D = Duration;
      T = "";
      // The sign is recorded apart from the numbers, so every component is non-negative and
      // addDuration applies the sign to all of them.
      if (D.charAt(0) != '-') {
        Negative[0] = false;
      } else {
        Negative[0] = true;
      }
      if ((D.charAt(0) == '-')
          || (D.charAt(0) == '+')) {
        D = SBStrUtils.stringSubstring(D, 2);
      }

      if (D.charAt(0) == 'P') {

        // The loop starts at position 2 (1-based) to skip the leading 'P'.
        for (index = 2; index <= D.length(); index++) {
          Ch = D.charAt(index - 1);
          if ((Ch >= '0')
              && (Ch <= '9')) {
            T = T + D.charAt(index - 1);
          } else {
            try {
              switch (Ch) {
                case 'S':
                  Secs[0] = SBStrUtils.strToInt(T);
                  break;

                // M always means minutes here, never months. A repeated designator overwrites the
                // earlier value.
                case 'M':
                  Mins[0] = SBStrUtils.strToInt(T);
                  break;

                case 'H':
                  Hours[0] = SBStrUtils.strToInt(T);
                  break;

                case 'D':
                  Days[0] = SBStrUtils.strToInt(T);
                  break;

                case 'W':
                  Weeks[0] = SBStrUtils.strToInt(T);
                  break;

                default:
                  return result;

              }
            } catch (Throwable stackException) {
              // A designator with no usable digits ends the parse with false.
              return result;
            }
            T = "";
          }
        }
        // Trailing digits with no designator, as in "P5", leave T non-empty, so the parse fails.
        if ((T == null ? 0 : T.length()) <= 0) {
          result = true;
        }

      }
    }
    return result;
  }

  /**
   * Weeks count as 7 days each. For example Weeks 1, Days 2, Hours 3 moves DT by 9 days and 3
   * hours, forward or backward depending on Negative.
   */
  final public static Date $evaluateTimeRange$3330$addDuration($SBWebDAVServer$$_fpc_nestedvars$1149 parentVars,
      Date DT, boolean Negative, int Weeks, int Days, int Hours, int Mins, int Secs) {
    Date result = null;
    if (!Negative) {
      result = SBUtils.dateTimeAddDays(DT, Weeks * 7);
      result = SBUtils.dateTimeAddDays(result, Days);
      result = SBUtils.dateTimeAddHours(result, Hours);
      result = SBUtils.dateTimeAddMinutes(result, Mins);
      result = SBUtils.dateTimeAddSeconds(result, Secs);
    } else {
      result = SBUtils.dateTimeAddDays(DT, -(Weeks * 7));
      result = SBUtils.dateTimeAddDays(result, -(Days));
      result = SBUtils.dateTimeAddHours(result, -(Hours));
      result = SBUtils.dateTimeAddMinutes(result, -(Mins));
      result = SBUtils.dateTimeAddSeconds(result, -(Secs));
    }

    return result;
  }

  /**
   * Splits a "start/end" period at '/' and needs exactly two parts. Start and End_ are written
   * whenever there are two parts, even when the result is false because either side fails to
   * parse.
   */
  final public static boolean $evaluateTimeRange$3330$parseFreeBusy($SBWebDAVServer$$_fpc_nestedvars$1149 parentVars,
      String FB, Date[] Start, Date[] End_) {
    String[] Parts = new String[0];
    boolean result = false;
    result = false;
    Parts = SBStrUtils.stringSplit(FB, '/');
    if ((Parts != null ? Parts.length : 0) == 2) {
      Start[0] = SBUtils.utcTimeToDateTime(Parts[0], false);
      End_[0] = SBUtils.utcTimeToDateTime(Parts[1], false);
      if (!SBUtils.dateTimeEquals(Start[0], SBUtils.emptyDateTime())
          && !SBUtils.dateTimeEquals(End_[0], SBUtils.emptyDateTime())) {
        result = true;
      } else {
        result = false;
      }
    }
    return result;
  }

  /**
   * Checks each sub-property for the parameter named by the filter. A list with no sub-properties
   * gives false.
   */
  final protected boolean evaluateParamFilter(TElDirInfoPropertiesList PropList,
      TElCardDavParamFilter ParamFilter) {
    boolean result = false;
    TElDirInfoProperty Prop = null;
    TElDirInfoAttribute Attr = null;
    int index = 0;
    result = false;
    for (index = 0; index <= PropList.getSubPropertyCount() - 1; index++) {
      Prop = PropList.getSubProperty(index);
      Attr = Prop.attributeByName(ParamFilter.getName());
      // The Empty flag matches on the parameter's presence alone, before any text match is tried.
      if ((Attr != null)
          && ParamFilter.getEmpty()) {
        result = true;
        return result;
      }
      // Without a text match, a defined filter can only match through the Empty rule above. A
      // failed match moves on to the next sub-property.
      if (!ParamFilter.getIsNotDefined()) {
        if (ParamFilter.getTextMatch() != null) {
          result = evaluateTextMatchSingle(Attr, ParamFilter.getTextMatch());
        }
        if (!result) {
          continue ;
        }
        result = true;
        return result;
      } else {
        if (Attr != null) {
          result = false;
          return result;
        }
        result = true;
        return result;
      }
    }
    return result;
  }

  /**
   * Builds a 207 multistatus with one response for each distinct principal value found in the ACL
   * of the current URL. Each response lists the properties requested in the prop element.
   */
  final protected void processACLPrincipalPropSetReport(TSBWebDAVDepth Depth, TElXMLDOMElement Base) {
    final $SBWebDAVServer$$_fpc_nestedvars$1151 nestedVars = new $SBWebDAVServer$$_fpc_nestedvars$1151();
    TSBBoolean OwnList = new TSBBoolean();
    TSBString Value = new TSBString();
    TSBBoolean Success = new TSBBoolean();
    ArrayList List = null;
    TElStringList SL = null;
    TElXMLDOMDocument OutDoc = null;
    TElXMLCodec Codec = null;
    TElXMLDOMNode Child = null;
    TElXMLDOMNode RespBase = null;
    TElXMLDOMNode RespChild = null;
    ArrayList PropList = null;
    TSBObjectList NotFound = null;
    TElWebDAVProperty Prop = null;
    TElWebDAVPropertyInfo PropInfo = null;
    int index = 0;
    TElWebDAVACE Ace = null;
    nestedVars.$self = this;
    SL = new TElStringList();
    try {
      List = new ArrayList();
      try {
        // The handler sets OwnList when the server must free the ACE objects it added to List.
        TSBBoolean.assign(false).fpcDeepCopy(OwnList);
        ((TSBWebDAVGetACLEvent) nestedVars.$self.getACLOptions().getOnGetACL()).invoke(nestedVars.$self, nestedVars.$self.FCurrentRequest.getURL(), nestedVars.$self.FPrincipal, List, OwnList);
        for (index = 0; index <= List.getCount() - 1; index++) {
          Ace = ((TElWebDAVACE) List.getItem(index));
          // An ACE with principal type ordinal 5 adds its own value. Ordinals 7 and 8 add the
          // value read through the owner or group reader. SL keeps the first occurrence only.
          if (Ace.getPrincipalType().fpcOrdinal() == 5) {
            if (SL.indexOf(Ace.getValue()) < 0) {
              SL.add(Ace.getValue());
            }

          } else if (Ace.getPrincipalType().fpcOrdinal() == 7) {
            nestedVars.$self.doOwnerReadValue(nestedVars.$self, nestedVars.$self.FCurrentRequest.getURL(), "", "", Value, null, Success);
            if (TSBBoolean.not(Success)) {
              // A failed owner or group read ends the request with 500. The finally blocks still
              // free List and SL.
              nestedVars.$self.doStatusCode(500);
              return ;
            }
            if (SL.indexOf(TSBString.assign(Value)) < 0) {
              SL.add(TSBString.assign(Value));
            }

          } else if (Ace.getPrincipalType().fpcOrdinal() == 8) {
            nestedVars.$self.doGroupReadValue(nestedVars.$self, nestedVars.$self.FCurrentRequest.getURL(), "", "", Value, null, Success);
            if (TSBBoolean.not(Success)) {
              nestedVars.$self.doStatusCode(500);
              return ;
            }
            if (SL.indexOf(TSBString.assign(Value)) < 0) {
              SL.add(TSBString.assign(Value));
            }

          }
        }
      } finally {
        if (TSBBoolean.assign(OwnList)) {
          for (index = 0; index <= List.getCount() - 1; index++) {
            ((TElWebDAVACE) List.getItem(index)).Free();
          }
        }
        Object[] listRef = new Object[] {List};
        SBUtils.freeAndNil(listRef);
        List = (ArrayList) listRef[0];
      }

      // The ACL list has already been released by this point. A request without a prop element
      // gets 400 and no body.
      if (SBXMLUtils.findChildElementByLocalName(Base, "prop") == null) {
        nestedVars.$self.doStatusCode(400);
        return ;
      }
      OutDoc = new TElXMLDOMDocument();
      Codec = new TElXMLUTF8Codec();
      Codec.setWriteBOM(false);
      try {
        RespBase = OutDoc.createElementNS("DAV:", nestedVars.$self.appendPrefix("DAV:", "multistatus"));
        OutDoc.appendChild(RespBase);
        for (index = 0; index <= SL.getCount() - 1; index++) {
          PropList = new ArrayList();
          NotFound = new TSBObjectList();
          try {
            // The prop element is looked up again for every principal. Unknown property names go
            // to NotFound instead of PropList.
            Child = SBXMLUtils.findChildElementByLocalName(Base, "prop");
            Child = Child.getFirstChild();
            while (Child != null) {
              if (Child.getNodeType() == 1) {
                Prop = nestedVars.$self.getProperty(Child.getNamespaceURI(), Child.getLocalName());
                if (Prop == null) {
                  PropInfo = new TElWebDAVPropertyInfo(Child.getNamespaceURI(), Child.getLocalName(), "");
                  ((ArrayList) NotFound).add(PropInfo);
                } else {
                  PropList.add(Prop);
                }

              }
              Child = Child.getNextSibling();
            }
            RespChild = $processACLPrincipalPropSetReport$3340$buildResponseElement(nestedVars, OutDoc, SL.getString(index), PropList, NotFound);
            RespBase.appendChild(RespChild);
          } finally {
            Object[] propListRef = new Object[] {PropList};
            SBUtils.freeAndNil(propListRef);
            PropList = (ArrayList) propListRef[0];
            Object[] notFoundRef = new Object[] {NotFound};
            SBUtils.freeAndNil(notFoundRef);
            NotFound = (TSBObjectList) notFoundRef[0];
          }
        }
        OutDoc.saveToStream(nestedVars.$self.FResponse, (short)0,  Codec);
        // The status is set only after the whole body has been written to the response.
        nestedVars.$self.doStatusCode(207);
      } finally {
        Object[] codecRef = new Object[] {Codec};
        SBUtils.freeAndNil(codecRef);
        Codec = (TElXMLCodec) codecRef[0];
        Object[] docRef = new Object[] {OutDoc};
        SBUtils.freeAndNil(docRef);
        OutDoc = (TElXMLDOMDocument) docRef[0];
      }
    } finally {
      Object[] slRef = new Object[] {SL};
      SBUtils.freeAndNil(slRef);
      SL = (TElStringList) slRef[0];
    }
  }

  /**
   * The first propstat always carries 200 OK. Properties whose read fails are also listed under
   * 403, and unknown names under 404. The 403 and 404 blocks are added only when they have
   * entries.
   */
  public static final TElXMLDOMElement $processACLPrincipalPropSetReport$3340$buildResponseElement(final $SBWebDAVServer$$_fpc_nestedvars$1151 parentVars, TElXMLDOMDocument Doc, String URL,
      ArrayList List, ArrayList NotFound) {
    TSBString Value = new TSBString();
    TElXMLDOMElement result = null;
    ArrayList ErrorList = null;
    TElWebDAVProperty Prop = null;
    TElWebDAVPropertyInfo PropInfo = null;
    TElXMLDOMElement Base1 = null;
    TElXMLDOMElement Child1 = null;
    TElXMLDOMElement Child2 = null;
    int index = 0;
    ErrorList = new ArrayList();
    try {
      result = Doc.createElementNS("DAV:", parentVars.$self.appendPrefix("DAV:", "response"));
      Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "href"));
      // The href carries the principal value URL-encoded.
      Base1.setInnerXML(SBWebDAVCommon.urlEncodeEx(URL));
      result.appendChild(Base1);
      Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "propstat"));
      result.appendChild(Base1);
      Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "prop"));
      Base1.appendChild(Child1);
      for (index = 0; index <= List.getCount() - 1; index++) {
        Prop = ((TElWebDAVProperty) List.getItem(index));
        Child2 = Doc.createElementNS(Prop.getNS(), parentVars.$self.appendPrefix(Prop.getNS(), Prop.getName()));
        Child1.appendChild(Child2);
        // When a property is AsXML, read fills Child2 itself and Value is not used.
        if (!Prop.read(URL, Value, Child2,  null)) {
          ErrorList.add(Prop);
        } else if (!Prop.getAsXML()) {
          // displayname is added as text so its characters are escaped. Other properties take
          // Value as raw inner XML.
          if (!SBStrUtils.stringEquals(Prop.getNS(), "DAV:")
              || !SBStrUtils.stringEquals(Prop.getName(), "displayname")) {
            Child2.setInnerXML(TSBString.assign(Value));
          } else {
            SBXMLUtils.addTextToXMLElement(TSBString.assign(Value), Child2);
          }

        }
        // Clears Value so one property's text cannot carry over to the next.
        SBUtils.releaseString(Value);
      }
      Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
      Child1.setInnerXML("HTTP/1.1 200 OK");
      Base1.appendChild(Child1);
      if (ErrorList.getCount() > 0) {
        Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "propstat"));
        result.appendChild(Base1);
        Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "prop"));
        Base1.appendChild(Child1);
        for (index = 0; index <= ErrorList.getCount() - 1; index++) {
          Prop = ((TElWebDAVProperty) ErrorList.getItem(index));
          Child2 = Doc.createElementNS(Prop.getNS(), parentVars.$self.appendPrefix(Prop.getNS(), Prop.getName()));
          Child1.appendChild(Child2);
        }
        Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
        Child1.setInnerXML("HTTP/1.1 403 Forbidden");
        Base1.appendChild(Child1);
      }

      if ((NotFound != null)
          && (NotFound.getCount() > 0)) {
        Base1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "propstat"));
        result.appendChild(Base1);
        Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "prop"));
        Base1.appendChild(Child1);
        for (index = 0; index <= NotFound.getCount() - 1; index++) {
          PropInfo = ((TElWebDAVPropertyInfo) NotFound.getItem(index));
          Child2 = Doc.createElementNS(PropInfo.getNS(), parentVars.$self.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
          Child1.appendChild(Child2);
        }
        Child1 = Doc.createElement(parentVars.$self.appendPrefix("DAV:", "status"));
        Child1.setInnerXML("HTTP/1.1 404 Not Found");
        Base1.appendChild(Child1);
      }

    } finally {
      Object[] errorListRef = new Object[] {ErrorList};
      SBUtils.freeAndNil(errorListRef);
      ErrorList = (ArrayList) errorListRef[0];
    }
    return result;
  }
}
