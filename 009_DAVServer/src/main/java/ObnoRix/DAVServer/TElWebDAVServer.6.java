package ObnoRix.DAVServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.TElCardDavParamFilter;
import ObnoRix.DAVCommon.TElCardDavPropFilter;
import ObnoRix.DAVCommon.TElDirInfo;
import ObnoRix.DAVCommon.TElDirInfoAttribute;
import ObnoRix.DAVCommon.TElDirInfoPropertiesList;
import ObnoRix.DAVCommon.TElDirInfoProperty;
import ObnoRix.DAVCommon.TElVCalendar;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVFilter;
import ObnoRix.DAVCommon.TElWebDAVTextMatchFilter;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject {
    protected TSBServerSrpDbNeededEvent FSRPDbNeeded;

    protected TSBSendEvent FOnSend;
    protected TSBReceiveEvent FOnReceive;
    protected TSBOpenConnectionEvent FOnOpenConnection;
    protected TNotifyEvent FOnCiphersNegotiated;
    protected TSBErrorEvent FOnSSLError;
    protected TSBCertificateValidateEvent FOnCertificateValidate;
    protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
    protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
    protected TSBServerKeyNeededEvent FOnKeyNeeded;
    protected TSBRenegotiationStartEvent FOnRenegotiationStart;
    protected TSBCertificateURLsEvent FOnCertificateURLs;
    protected TSBCloseConnectionEvent FOnCloseConnection;

    /**
     * Each do* method forwards an SSL-layer event to its assigned handler, passing this server as
     * the sender. It does nothing when no handler is set.
     */
    protected final void doReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written){
        // Written is zeroed before the handler check, so with no handler the caller sees 0 bytes
        // received.
        TSBInteger.assign(0).fpcDeepCopy(( Written));
        if (FOnReceive.method.code == null){
            return;
        }
        FOnReceive.invoke( this, Buffer, MaxSize, Written);

    }

    protected final void doSend(TObject Sender, byte[] Buffer){
        if (FOnSend.method.code == null){
            return;
        }
        FOnSend.invoke( this, Buffer);

    }

    protected void doSSLError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote){
        if (FOnSSLError.method.code == null){
            return;
        }
        FOnSSLError.invoke( this, ErrorCode, Fatal, Remote);

    }

    protected final void doOpenConnection(TObject Sender){
        if (FOnOpenConnection.method.code == null){
            return;
        }
        FOnOpenConnection.invoke( this);

    }

    protected final void doExtensionsReceived(TObject Sender){
        if (FOnExtensionsReceived.method.code == null){
            return;
        }
        FOnExtensionsReceived.invoke( this);

    }

    protected final void doExtensionsPrepared(TObject Sender){
        if (FOnExtensionsPrepared.method.code == null){
            return;
        }
        FOnExtensionsPrepared.invoke( this);

    }

    protected final byte[] doKeyNeeded(TObject Sender,  String Identity){
        byte[] result = new byte[0];
        // With no handler an empty key is returned rather than null.
        result = SBUtils.emptyArray();
        if (FOnKeyNeeded.method.code == null){
            return result;
        }
        result = FOnKeyNeeded.invoke(this,  Identity);
        return result;
    }

    protected final void doCloseConnection(TObject Sender, TSBCloseReason CloseReason){
        if (FOnCloseConnection.method.code == null){
            return;
        }
        FOnCloseConnection.invoke( this, CloseReason);

    }

    protected final void doRenegotiationStart(TObject Sender, boolean Safe, TSBBoolean Allow){
        if (FOnRenegotiationStart.method.code == null){
            return;
        }
        FOnRenegotiationStart.invoke( this, Safe, Allow);

    }

    protected final void doCertificateURLs(TObject Sender, TElClientCertURLsSSLExtension URLs, TElMemoryCertStorage Certificates){
        if (FOnCertificateURLs.method.code == null){
            return;
        }
        FOnCertificateURLs.invoke( this, URLs, Certificates);

    }

    protected final void doCiphersNegotiated(TObject Sender){
        if (FOnCiphersNegotiated.method.code == null){
            return;
        }
        FOnCiphersNegotiated.invoke( this);

    }

    protected final void doCertificateValidate(TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate){
        // Validate is reset to false first, so it stays false when no handler is assigned. A
        // handler must set it explicitly.
        TSBBoolean.assign(false).fpcDeepCopy(( Validate));
        if (FOnCertificateValidate.method.code == null){
            return;
        }
        FOnCertificateValidate.invoke( this, Certificate, Validate);

    }

    protected final boolean doGetSrpDb(TObject Sender,  String UserName, byte[] N, byte[] G, byte[] S, byte[] V){
        boolean result = false;
        // Without a handler no SRP data is supplied and the lookup reports false.
        if (FSRPDbNeeded.method.code == null){
            result = false;
        }
        else{
            result =  FSRPDbNeeded.invoke( this, UserName, N, G, S, V);
        }
        return result;
    }

    // Lists the component as "C:<path>", each of its properties as "P:<path>/<name>", then recurses into sub-components.
    protected final void buildCompPropList(TElWebDAVComp Comp,  TElStringList Names){
        String FP = "";
        int i = 0;
        FP = Comp.getFullPath();
        String entry = "";
        String[] holder = new String[1];
        system.fpc_initialize_array_unicodestring(holder, 0);
        holder[0] = entry;
        system.fpc_unicodestr_concat(holder,"C:", FP);
        Names.add(holder[0] );
        // The do-while loops run only when the count is at least 1. For a component "/a" with
        // properties x and y the list gains "C:/a", "P:/a/x" and "P:/a/y", before any
        // sub-component entries, depth first.
        final int _label1 = Comp.getProps().getCount()-1;
        i=-1;
        if (_label1>=0) do {
            i++;
            String entry1 = "";
            String[] holder1 = new String[1];
            system.fpc_initialize_array_unicodestring(holder1, 0);
            holder1[0] = entry1;
            String[] entry2 = new String[4];
            system.fpc_initialize_array_unicodestring(entry2, 0);
            entry2[0] = "P:";
            entry2[1] = FP;
            entry2[2] = "/";
            entry2[3] = Comp.getProps().getString(i);
            system.fpc_unicodestr_concat_multi(holder1,entry2);
            Names.add(holder1[0] );
        } while (!(_label1<=i));
        final int _label2 = Comp.getComps().getCount()-1;
        i=-1;
        if (_label2>=0) do {
            i++;
            buildCompPropList(((TElWebDAVComp) (Comp.getComps().getItem(i))), Names);
        } while (!(_label2<=i));
    }

    /**
     * Returns whether the vCard passes the request's property filters, combined by the request's
     * test ordinal.
     */
    protected final boolean evaluateFilter(TElVCard VCard, TElWebDAVAddressBookRequest Filter){
        boolean result = false;
        TElCardDavPropFilter F = null;
        int i = 0;
        // The ordinal is compared with 2 - 1 = 1. Test 1 requires all filters to match, so it
        // starts at true; any other test starts at false. With no filters, test 1 gives true and
        // test 0 gives false.
        if ((Filter.getTest().fpcOrdinal() != ((int) 2 - 1))){
            result = false;
        }
        else{
            result = true;
        }

        final int _label1 = Filter.getFilters().getCount()-1;
        i=-1;
        if (_label1>=0) do {
            i++;
            F = ((TElCardDavPropFilter) (Filter.getFilters().getItem(i)));
            // Test 0 stops at the first matching filter and test 1 stops at the first failing one.
            // Any other ordinal leaves the result false.
            if ((Filter.getTest().fpcOrdinal() != ((int) 1 - 1))){
                if ((Filter.getTest().fpcOrdinal() == ((int) 2 - 1))){
                    if(!(evaluateSubFilter(VCard, F))){
                        result = false;
                        break;
                    }

                }

            }
            else if (evaluateSubFilter(VCard, F)){
                result = true;
                break;
            }

        } while (!(_label1<=i));
        return result;
    }

    protected final boolean evaluateFilter(TElVCalendar VCal, TElWebDAVCalendarRequest Filter){
        boolean result = false;
        // A request without a component filter matches every calendar.
        if ((Filter.getCompFilter() == (null))){
            result = true;
        }
        else{
            result = evaluateCompFilter(VCal, Filter.getCompFilter());
        }

        return result;
    }

    /**
     * Returns whether the named sub-section satisfies the component filter. The sub-section is
     * looked up by the filter's name within the given section.
     */
    protected final boolean evaluateCompFilter(TElDirInfo Section, TElCalDAVCompFilter CompFilter){
        boolean result = false;
        TElDirInfo SubSection = null;
        int i = 0;
        result = false;
        SubSection = Section.sectionByName(((TElWebDAVFilter) (CompFilter)).getName());
        // A section that exists, checked against an empty filter, matches without further checks.
        // In every other case the sub-filters are run against the looked-up section.
        if (!((SubSection != null) && ((TElWebDAVFilter) (CompFilter)).getEmpty())){
            final int _label1 = CompFilter.getSubFilters().getCount()-1;
            i=-1;
            if (_label1>=0) do {
                i++;
                // Every prop and comp sub-filter must pass, and comp filters recurse. A sub-filter
                // of any other type is skipped. The first failure returns false at once.
                if (((CompFilter.getSubFilters().getItem(i)) instanceof TElCalDavPropFilter) ? !evaluatePropFilter(SubSection, ((TElCalDavPropFilter) (CompFilter.getSubFilters().getItem(i)))) : (((CompFilter.getSubFilters().getItem(i)) instanceof TElCalDAVCompFilter) && !evaluateCompFilter(SubSection, ((TElCalDAVCompFilter) (CompFilter.getSubFilters().getItem(i)))))){
                    result = false;
                    return result;
                }

            } while (!(_label1<=i));
            // The time range is checked only after all sub-filters have passed. With no time range
            // the component matches.
            if ((CompFilter.getTimeRange() == (null))){
                result = true;
            }
            else{
                result = evaluateTimeRange(SubSection, CompFilter.getTimeRange());
            }

        }
        else{
            result = true;
        }

        return result;
    }

    /**
     * Returns whether the named property list satisfies the property filter. Errors raised inside
     * are rethrown unchanged.
     */
    protected final boolean evaluatePropFilter(TElDirInfo Section, TElCalDavPropFilter PropFilter){
        try{
            boolean result = false;
            TElDirInfoPropertiesList PropList = null;
            TElDirInfoProperty Prop = null;
            TElCalDavParamFilter ParamFilter = null;
            int i = 0;
            int j = 0;
            result = false;
            PropList = Section.getProperty(((TElWebDAVFilter) (PropFilter)).getName());
            // A property that exists, checked against an empty filter, matches.
            if (!((PropList != null) && ((TElWebDAVFilter) (PropFilter)).getEmpty())){
                // A not-defined filter matches only when the property is absent.
                if(!( !PropFilter.getIsNotDefined())){
                    if (PropList != (null)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }
                else{
                    // Every sub-property must satisfy every parameter filter. The first failure
                    // returns false before the time range or text match is looked at.
                    final int _label1 = PropList.getSubPropertyCount()-1;
                    i=-1;
                    if (_label1>=0) do {
                        i++;
                        Prop = PropList.getSubProperty(i);
                        final int _label2 = PropFilter.getSubFilters().getCount()-1;
                        j=-1;
                        if (_label2>=0) do {
                            j++;
                            ParamFilter = ((TElCalDavParamFilter) (PropFilter.getSubFilters().getItem(j)));
                            if(!(evaluateParamFilter(Prop, ParamFilter))){
                                result = false;
                                return result;
                            }

                        } while (!(_label2<=j));
                    } while (!(_label1<=i));
                    // A time range takes precedence over a text match. A filter with neither
                    // raises an error, and the outer catch rethrows it.
                    if ((PropFilter.getTimeRange() == (null))){
                        if (PropFilter.getTextMatch() != (null)){
                            result = evaluateTextMatch(PropList, PropFilter.getTextMatch());
                        }
                        else{
                            throw new Exception("Internal error!");
                        }

                    }
                    else{
                        result = evaluateTimeRange(PropList, PropFilter.getTimeRange());
                    }

                }

            }
            else{
                result = true;
            }

            return result;
        }
        catch(final Throwable thrown){
            throw rethrow$(thrown);
        }
    }

    /**
     * Returns whether the property's named attribute satisfies the parameter filter.
     */
    protected final boolean evaluateParamFilter(TElDirInfoProperty Prop, TElCalDavParamFilter ParamFilter){
        boolean result = false;
        TElDirInfoAttribute Attr = null;
        result = false;
        Attr = Prop.attributeByName(((TElWebDAVFilter) (ParamFilter)).getName());
        if (!(((Attr != null)) && ((TElWebDAVFilter) (ParamFilter)).getEmpty())){
            // A not-defined parameter filter matches only when the attribute is absent. A defined
            // filter without a text match leaves the result false.
            if(!( !ParamFilter.getIsNotDefined())){
                if (Attr != (null)){
                    result = false;
                }
                else{
                    result = true;
                }

            }
            else{
                if (ParamFilter.getTextMatch() != (null)){
                    result = evaluateTextMatchSingle(Attr, ParamFilter.getTextMatch());
                }

            }

        }
        else{
            result = true;
        }

        return result;
    }

    /**
     * Returns whether the vCard property named by the sub-filter satisfies the sub-filter's
     * conditions.
     */
    protected final boolean evaluateSubFilter(TElVCard VCard, TElCardDavPropFilter SubFilter){
        boolean result = false;
        TElDirInfoPropertiesList PropList = null;
        TElWebDAVFilter Cond = null;
        TElWebDAVTextMatchFilter TextMatch = null;
        TElCardDavParamFilter ParamFilter = null;
        int i = 0;
        PropList = ((TElDirInfo) (VCard)).getProperty(((TElWebDAVFilter) (SubFilter)).getName());
        // An absent property matches exactly when the filter asks for it not to be defined. A
        // present property with no sub-filters always matches.
        if(!( PropList != (null))){
            result = SubFilter.getIsNotDefined();
        }
        else if (SubFilter.getSubFilterCount() != (0)){
            // The same all/any rule as the address-book filter applies: test 1 requires every
            // condition and test 0 requires any one.
            if ((SubFilter.getTest().fpcOrdinal() != ((int) 2 - 1))){
                result = false;
            }
            else{
                result = true;
            }

            final int _label1 = SubFilter.getSubFilterCount()-1;
            i=-1;
            if (_label1>=0) do {
                i++;
                Cond = SubFilter.tElCardDavPropFilter$SubFilters$public$getter$471(i);
                if (((Object) (Cond) instanceof TElWebDAVTextMatchFilter)){
                    TextMatch = ((TElWebDAVTextMatchFilter) (Object) (Cond));
                    if ((SubFilter.getTest().fpcOrdinal() != ((int) 1 - 1))){
                        if ((SubFilter.getTest().fpcOrdinal() == ((int) 2 - 1))){
                            if(!(evaluateTextMatch(PropList, TextMatch))){
                                result = false;
                                break;
                            }

                        }

                    }
                    else if (evaluateTextMatch(PropList, TextMatch)){
                        result = true;
                        break;
                    }

                }
                else if ((Cond instanceof TElCardDavParamFilter)){
                    ParamFilter = ((TElCardDavParamFilter) (Cond));
                    if ((SubFilter.getTest().fpcOrdinal() != ((int) 1 - 1))){
                        if ((SubFilter.getTest().fpcOrdinal() == ((int) 2 - 1))){
                            if(!(evaluateParamFilter(PropList, ParamFilter))){
                                result = false;
                                break;
                            }

                        }

                    }
                    else if (evaluateParamFilter(PropList, ParamFilter)){
                        result = true;
                        break;
                    }

                }
                else throw new EElWebDAVError("Filter type is not supported");
            } while (!(_label1<=i));
        }
        else{
            result = true;
        }

        return result;
    }

    // Match types by ordinal: 0 equals, 1 contains, 2 starts with, 3 ends with.
    protected final boolean evaluateTextMatch(TElDirInfoPropertiesList PropList, TElWebDAVTextMatchFilter TextMatch){
        boolean result = false;
        TElWebDAVCollation Col = null;
        int i = 0;
        result = false;
        try{
            Col = (TElWebDAVCollation) TElWebDAVCollation.createInstance(TElWebDAVCollation.class,  TextMatch.getCollation());
            try{
                final int _label1 = PropList.getSubPropertyCount()-1;
                i=-1;
                if (_label1>=0) do {
                    i++;
                    // An ordinal outside 0 to 3 matches nothing, so the result stays false unless
                    // negated.
                    switch (TextMatch.getMatchType().fpcOrdinal()) {
                        case 0:
                            // Once any sub-property has matched, the leading "not result" check
                            // keeps the result true. The loop condition then stops the scan.
                            if (!result && !(Col.equals(PropList.getSubProperty(i).getValue(), TextMatch.getValue()))){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                        case 1:
                            // A position below 1 counts as not found, so only results of 1 or more
                            // count as "contains".
                            if (!result && Col.indexOf(PropList.getSubProperty(i).getValue(), TextMatch.getValue()) < 1){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                        case 2:
                            if (!result && !(Col.startsWith(PropList.getSubProperty(i).getValue(), TextMatch.getValue()))){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                        case 3:
                            if (!result && !(Col.endsWith(PropList.getSubProperty(i).getValue(), TextMatch.getValue()))){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                    }
                } while (!(result || (_label1<=i)));
                // Negation is applied once, after all sub-properties are scanned. A negated match
                // is therefore true only when no sub-property matched, and true for an empty list.
                if (TextMatch.getNegateCondition()){
                    if(!( !result)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }

            } finally {
                Object[] tempVar = new Object[1];
                // The collation is released in the finally block whether or not matching throws,
                // and the local reference is cleared.
                tempVar[0] =  Col;
                SBUtils.freeAndNil(tempVar);
                Col = (TElWebDAVCollation) tempVar[0];
            }
        }
        catch(final Throwable e){
            result = false;
        }

        return result;
    }

    protected final boolean evaluateTextMatchSingle(TElDirInfoProperty Prop, TElWebDAVTextMatchFilter TextMatch){
        boolean result = false;
        TElWebDAVCollation Col = null;
        result = false;
        try{
            Col = (TElWebDAVCollation) TElWebDAVCollation.createInstance(TElWebDAVCollation.class,  TextMatch.getCollation());
            try{
                // This is the same match rule as the list form, applied to a single property
                // value. A result below 1 from indexOf is a miss, and negation is applied
                // afterwards.
                switch (TextMatch.getMatchType().fpcOrdinal()) {
                    case 0:
                        if (!result && !(Col.equals(Prop.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 1:
                        if (!result && Col.indexOf(Prop.getValue(), TextMatch.getValue()) < 1){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 2:
                        if (!result && !(Col.startsWith(Prop.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 3:
                        if (!result && !(Col.endsWith(Prop.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                }
                if (TextMatch.getNegateCondition()){
                    if(!( !result)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }

            } finally {
                Object[] tempVar = new Object[1];
                tempVar[0] =  Col;
                SBUtils.freeAndNil(tempVar);
                Col = (TElWebDAVCollation) tempVar[0];
            }
        }
        catch(final Throwable e){
            result = false;
        }

        return result;
    }

    protected final boolean evaluateTextMatchSingle(TElDirInfoAttribute Attr, TElWebDAVTextMatchFilter TextMatch){
        boolean result = false;
        TElWebDAVCollation Col = null;
        result = false;
        try{
            Col = (TElWebDAVCollation) TElWebDAVCollation.createInstance(TElWebDAVCollation.class,  TextMatch.getCollation());
            try{
                // This is the same match rule as the list form, applied to a single attribute
                // value. Failures give false.
                switch (TextMatch.getMatchType().fpcOrdinal()) {
                    case 0:
                        if (!result && !(Col.equals(Attr.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 1:
                        if (!result && Col.indexOf(Attr.getValue(), TextMatch.getValue()) < 1){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 2:
                        if (!result && !(Col.startsWith(Attr.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 3:
                        if (!result && !(Col.endsWith(Attr.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                }
                if (TextMatch.getNegateCondition()){
                    if(!( !result)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }

            } finally {
                Object[] tempVar = new Object[1];
                tempVar[0] =  Col;
                SBUtils.freeAndNil(tempVar);
                Col = (TElWebDAVCollation) tempVar[0];
            }
        }
        catch(final Throwable e){
            result = false;
        }

        return result;
    }

    /**
     * Returns true when any sub-property's time falls inside the range.
     */
    protected final boolean evaluateTimeRange(TElDirInfoPropertiesList PropList, TElWebDAVTimeRangeBase TimeRange){
        String Value = "";
        boolean result = false;
        Date DT;
        int i = 0;
        result = false;
        final int _label1 = PropList.getSubPropertyCount()-1;
        i=-1;
        if (_label1>=0) do {
            i++;
            Value = PropList.getSubProperty(i).getValue();
            DT =  SBUtils.utcTimeToDateTime(Value, false);
            // A value counts only when the start does not compare after it and the end compares
            // after it, so the range is start-inclusive and end-exclusive. Each value is parsed as
            // a UTC time. An empty property list gives false.
            if (!((SBUtils.dateTimeCompare(TimeRange.getStart(), DT) <= 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), DT) > 0))){
                result = false;
            }
            else{
                result = true;
            }

        } while (!(result || (_label1<=i)));
        return result;
    }
}
