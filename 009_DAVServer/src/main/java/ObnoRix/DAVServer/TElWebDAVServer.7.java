package ObnoRix.DAVServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.TElDirInfo;
import ObnoRix.DAVCommon.TElDirInfoAttribute;
import ObnoRix.DAVCommon.TElDirInfoPropertiesList;
import ObnoRix.DAVCommon.TElDirInfoProperty;

import java.util.Date;

public class TElWebDAVServer extends TSBBaseObject {

    /*
     * Checks whether a calendar or task component (VEVENT, VTODO, VJOURNAL, VFREEBUSY or VALARM)
     * falls inside the given time range.
     */
    protected final boolean evaluateTimeRange(TElDirInfo Section, TElWebDAVTimeRangeBase TimeRange) {
        // Shared state handed to every helper call in this method.
        $SBWebDAVServer$$_fpc_nestedvars$1149 scope = new $SBWebDAVServer$$_fpc_nestedvars$1149();
        String Related = "";
        boolean result = false;
        TElDirInfoPropertiesList PropList = null;
        TElDirInfoProperty Prop = null;
        TElDirInfo Parent = null;
        TElDirInfoAttribute Attr = null;
        Date triggerDt = null;
        Date prevTriggerDt = null;
        int stepCmp = 0;
        Date dtEnd = null;
        Date dtStart = null;
        Date due = null;
        Date completed = null;
        Date created = null;
        Date fbStart = null;
        Date fbEnd = null;
        boolean hasDtEnd = false;
        boolean hasDtStart = false;
        boolean hasDuration = false;
        boolean posDuration = false;
        boolean isDateTime = false;
        boolean hasDue = false;
        boolean hasCompleted = false;
        boolean hasCreated = false;
        boolean hasFreeBusy = false;
        boolean hasVaDuration = false;
        boolean hasRelated = false;
        boolean parsed = false;
        int va_repeat = 0;
        int Weeks = 0;
        int Days = 0;
        int Hours = 0;
        int Mins = 0;
        int Secs = 0;
        int i = 0;
        int VaWeeks = 0;
        int VaDays = 0;
        int VaHours = 0;
        int VaMins = 0;
        int VaSecs = 0;
        int TrWeeks = 0;
        int TrDays = 0;
        int TrHours = 0;
        int TrMins = 0;
        int TrSecs = 0;
        boolean Negative = false;
        boolean VaNegative = false;
        boolean TrNegative = false;
        // Component names other than the five handled below return false.
        result = false;
        if (SBStrUtils.stringEquals(Section.getName(), "VEVENT")) {
            PropList = Section.getProperty("DTEND");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDtEnd = false;
            } else {
                hasDtEnd = true;
            }
            if (hasDtEnd) {
                dtEnd = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            PropList = Section.getProperty("DURATION");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDuration = false;
            } else {
                hasDuration = true;
            }
            if (hasDuration) {
                try {
                    // The helper writes its results through these one-element arrays. They are
                    // copied back into the locals right after the call.
                    boolean[] negativeOut = { Negative };
                    int[] weeksOut = { Weeks };
                    int[] daysOut = { Days };
                    int[] hoursOut = { Hours };
                    int[] minsOut = { Mins };
                    int[] secsOut = { Secs };
                    parsed = $evaluateTimeRange$3330$parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    Negative = negativeOut[0];
                    Weeks = weeksOut[0];
                    Days = daysOut[0];
                    Hours = hoursOut[0];
                    Mins = minsOut[0];
                    Secs = secsOut[0];
                    if (!parsed) {
                        // An unparsable DURATION makes the event not match.
                        return result;
                    }
                    // only a duration with a positive part gives the event a length
                    posDuration = hasDuration && (Weeks > 0 || Days > 0 || Hours > 0 || Mins > 0 || Secs > 0);
                } catch (Throwable e) {
                    // A failure while parsing leaves hasDuration true and posDuration false, so
                    // the event is treated as zero-length at DTSTART.
                    posDuration = false;
                }
            }
            isDateTime = false;
            try {
                PropList = Section.getProperty("DTSTART");
                if ((PropList != null) && (PropList.getIsSingle())) {
                    hasDtStart = true;
                } else {
                    hasDtStart = false;
                }
                if (hasDtStart) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtStart = $evaluateTimeRange$3330$parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
            } catch (Exception e) {
                // When the handler returns true the exception propagates. Otherwise the component
                // is treated as not matching.
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // Without DTSTART a VEVENT never matches, whatever DTEND or DURATION hold.
            if (hasDtStart) {
                // DTEND alone gives a half-open overlap test. An event with both DTEND and
                // DURATION reaches none of the cases below and does not match.
                if ((hasDtEnd) && ((!hasDuration) && (!posDuration))) {
                    // Half-open overlap: an event 10:00-11:00 does not match a range 11:00-12:00,
                    // because 11:00 < 11:00 is false.
                    result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtEnd) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                } else {
                    if ((!hasDtEnd) && ((hasDuration) && (posDuration))) {
                        // The end is DTSTART plus DURATION. Example: 10:00 plus PT90M ends at
                        // 11:30, so a range starting 11:30 does not match.
                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), $evaluateTimeRange$3330$addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs)) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                    } else {
                        if ((!hasDtEnd) && ((hasDuration) && (!posDuration))) {
                            // A DURATION with no positive part makes the event an instant: range
                            // start <= DTSTART < range end.
                            result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                        } else {
                            if ((!hasDtEnd) && ((!hasDuration) && (!posDuration) && (isDateTime))) {
                                result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                            } else {
                                if ((!hasDtEnd) && ((!hasDuration) && (!posDuration) && (!isDateTime))) {
                                    // A date-only start with no end covers one whole day. A start
                                    // at day D 00:00 overlaps any range that begins before D+1
                                    // 00:00 and ends after D 00:00.
                                    result = SBUtils.dateTimeCompare(TimeRange.getStart(), SBUtils.dateTimeAddDays(dtStart, 1)) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                                } else {
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VTODO")) {
            PropList = Section.getProperty("DTSTART");
            if ((PropList != null) && (PropList.getIsSingle())) {
                hasDtStart = true;
            } else {
                hasDtStart = false;
            }
            if (hasDtStart) {
                dtStart = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            PropList = Section.getProperty("DURATION");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDuration = false;
            } else {
                hasDuration = true;
            }
            if (hasDuration) {
                boolean[] negativeOut = { Negative };
                int[] weeksOut = { Weeks };
                int[] daysOut = { Days };
                int[] hoursOut = { Hours };
                int[] minsOut = { Mins };
                int[] secsOut = { Secs };
                parsed = $evaluateTimeRange$3330$parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                Negative = negativeOut[0];
                Weeks = weeksOut[0];
                Days = daysOut[0];
                Hours = hoursOut[0];
                Mins = minsOut[0];
                Secs = secsOut[0];
                if (!parsed) {
                    result = false;
                    return result;
                }
            }
            PropList = Section.getProperty("DUE");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDue = false;
            } else {
                hasDue = true;
            }
            if (hasDue) {
                try {
                    boolean[] isDateTimeOut = { isDateTime };
                    due = $evaluateTimeRange$3330$parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                } catch (Exception e) {
                    if (SBUtils.defaultExceptionHandler(e)) {
                        throw e;
                    } else {
                        result = false;
                        return result;
                    }
                }
            }
            PropList = Section.getProperty("COMPLETED");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasCompleted = false;
            } else {
                hasCompleted = true;
            }
            if (hasCompleted) {
                completed = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            PropList = Section.getProperty("CREATED");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasCreated = false;
            } else {
                hasCreated = true;
            }
            if (hasCreated) {
                created = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            if ((hasDtStart) && ((hasDuration) && (!hasDue))) {
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), $evaluateTimeRange$3330$addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs)) <= 0 && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0 || SBUtils.dateTimeCompare(TimeRange.getEnd_(), $evaluateTimeRange$3330$addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs)) >= 0);
            } else {
                if ((hasDtStart) && ((!hasDuration) && (hasDue))) {
                    // Matches when the range touches the DTSTART..DUE span, counting both ends.
                    result = (SBUtils.dateTimeCompare(TimeRange.getStart(), due) < 0 || SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0 || SBUtils.dateTimeCompare(TimeRange.getEnd_(), due) >= 0);
                } else {
                    if ((hasDtStart) && ((!hasDuration) && (!hasDue))) {
                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                    } else {
                        // A DURATION without DTSTART matches none of these cases, so the result
                        // stays false.
                        if ((!hasDtStart) && ((!hasDuration) && (hasDue))) {
                            // Only DUE: the range must start before DUE and end at or after it.
                            result = SBUtils.dateTimeCompare(TimeRange.getStart(), due) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), due) >= 0;
                        } else {
                            if ((!hasDtStart) && ((!hasDuration) && (!hasDue))) {
                                if ((hasCompleted) && (hasCreated)) {
                                    // With CREATED and COMPLETED, a range matches when its start
                                    // is at or before either one and its end is at or after either
                                    // one.
                                    result = (SBUtils.dateTimeCompare(TimeRange.getStart(), created) <= 0 || SBUtils.dateTimeCompare(TimeRange.getStart(), completed) <= 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), created) >= 0 || SBUtils.dateTimeCompare(TimeRange.getEnd_(), completed) >= 0);
                                } else {
                                    if ((hasCompleted) && (!hasCreated)) {
                                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), completed) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), completed) >= 0;
                                    } else {
                                        if ((!hasCompleted) && (hasCreated)) {
                                            // Only CREATED: any range ending after creation
                                            // matches, however late.
                                            result = SBUtils.dateTimeCompare(TimeRange.getEnd_(), created) > 0;
                                        } else {
                                            if ((!hasCompleted) && (!hasCreated)) {
                                                result = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VJOURNAL")) {
            isDateTime = false;
            try {
                PropList = Section.getProperty("DTSTART");
                if ((PropList != null) && (PropList.getIsSingle())) {
                    hasDtStart = true;
                } else {
                    hasDtStart = false;
                }
                if (hasDtStart) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtStart = $evaluateTimeRange$3330$parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // A journal without DTSTART never matches. A date-only start covers one day. A
            // date-time start is an instant.
            if ((!hasDtStart) || (!isDateTime)) {
                if ((hasDtStart) && (!isDateTime)) {
                    result = SBUtils.dateTimeCompare(TimeRange.getStart(), SBUtils.dateTimeAddDays(dtStart, 1)) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                } else {
                    if (!hasDtStart) {
                        result = false;
                    }
                }
            } else {
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VFREEBUSY")) {
            isDateTime = false;
            try {
                PropList = Section.getProperty("DTSTART");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtStart = false;
                } else {
                    hasDtStart = true;
                }
                if (hasDtStart) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtStart = $evaluateTimeRange$3330$parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
                PropList = Section.getProperty("DTEND");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtEnd = false;
                } else {
                    hasDtEnd = true;
                }
                if (hasDtEnd) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtEnd = $evaluateTimeRange$3330$parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // Only presence is checked here. Each sub-property below is one free/busy period.
            PropList = Section.getProperty("FREEBUSY");
            if (PropList == null) {
                hasFreeBusy = false;
            } else {
                hasFreeBusy = true;
            }
            if ((!hasDtStart) || (!hasDtEnd)) {
                if (!hasFreeBusy) {
                    result = false;
                } else {
                    // No periods means no pass through the loop, and result stays false. When both
                    // DTSTART and DTEND exist, FREEBUSY is not consulted at all.
                    for (i = 0; i <= (PropList.getSubPropertyCount() - 1); i++) {
                        Prop = PropList.getSubProperty(i);
                        Date[] fbStartOut = { fbStart };
                        Date[] fbEndOut = { fbEnd };
                        parsed = $evaluateTimeRange$3330$parseFreeBusy(scope, Prop.getValue(), fbStartOut, fbEndOut);
                        fbStart = fbStartOut[0];
                        fbEnd = fbEndOut[0];
                        if (!parsed) {
                            // Returns the outcome so far. This is true when every earlier period
                            // overlapped, and false for the first period.
                            return result;
                        }
                        // Each period is tested with a half-open overlap against the range.
                        if ((SBUtils.dateTimeCompare(TimeRange.getStart(), fbEnd) < 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), fbStart) > 0)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        // stops at the first period that does not overlap the range
                        if (!result) {
                            break;
                        }
                    }
                }
            } else {
                // With both bounds present the end is inclusive: a range starting exactly at DTEND
                // still matches.
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtEnd) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VALARM")) {
            Parent = Section.getParent();
            // Only alarms nested directly in a VEVENT or VTODO can match. Any other parent, or
            // none, gives false.
            if (!((Parent != null) && ((SBStrUtils.stringEquals(Parent.getName(), "VEVENT")) || (SBStrUtils.stringEquals(Parent.getName(), "VTODO"))))) {
                return result;
            }
            PropList = Section.getProperty("TRIGGER");
            if (!((PropList != null) && (PropList.getIsSingle()))) {
                return result;
            }
            try {
                boolean[] isDateTimeOut = { isDateTime };
                triggerDt = $evaluateTimeRange$3330$parseDateTime(scope, PropList, isDateTimeOut);
                isDateTime = isDateTimeOut[0];
                // a trigger that is no absolute date is a duration
                if (SBUtils.dateTimeEquals(triggerDt, SBUtils.emptyDateTime())) {
                    boolean[] negativeOut = { TrNegative };
                    int[] weeksOut = { TrWeeks };
                    int[] daysOut = { TrDays };
                    int[] hoursOut = { TrHours };
                    int[] minsOut = { TrMins };
                    int[] secsOut = { TrSecs };
                    parsed = $evaluateTimeRange$3330$parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    TrNegative = negativeOut[0];
                    TrWeeks = weeksOut[0];
                    TrDays = daysOut[0];
                    TrHours = hoursOut[0];
                    TrMins = minsOut[0];
                    TrSecs = secsOut[0];
                    if (!parsed) {
                        return result;
                    }
                }
                Attr = PropList.getSingleProperty().attributeByName("RELATED");
                if (Attr == null) {
                    hasRelated = false;
                } else {
                    hasRelated = true;
                }
                if (!hasRelated) {
                    // RELATED defaults to START when the TRIGGER has no such attribute.
                    Related = "START";
                } else {
                    Related = Attr.getValue();
                }
                PropList = Section.getProperty("REPEAT");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    // -1 marks a missing or repeated REPEAT property. The repeat loop is then
                    // skipped.
                    va_repeat = -1;
                } else {
                    va_repeat = SBStrUtils.strToInt(PropList.getSingleProperty().getValue());
                }
                PropList = Section.getProperty("DURATION");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasVaDuration = false;
                } else {
                    hasVaDuration = true;
                }
                if (hasVaDuration) {
                    boolean[] negativeOut = { VaNegative };
                    int[] weeksOut = { VaWeeks };
                    int[] daysOut = { VaDays };
                    int[] hoursOut = { VaHours };
                    int[] minsOut = { VaMins };
                    int[] secsOut = { VaSecs };
                    parsed = $evaluateTimeRange$3330$parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    VaNegative = negativeOut[0];
                    VaWeeks = weeksOut[0];
                    VaDays = daysOut[0];
                    VaHours = hoursOut[0];
                    VaMins = minsOut[0];
                    VaSecs = secsOut[0];
                    if (!parsed) {
                        return result;
                    }
                }
                // Reset so that the parent's date properties are not marked date-time because of
                // what TRIGGER parsed to.
                isDateTime = false;
                PropList = Parent.getProperty("DTSTART");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtStart = false;
                } else {
                    hasDtStart = true;
                }
                if (hasDtStart) {
                    boolean[] startIsDateTimeOut = { isDateTime };
                    dtStart = $evaluateTimeRange$3330$parseDateTime(scope, PropList, startIsDateTimeOut);
                    isDateTime = startIsDateTimeOut[0];
                }
                PropList = Parent.getProperty("DTEND");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtEnd = false;
                } else {
                    hasDtEnd = true;
                }
                if (hasDtEnd) {
                    boolean[] endIsDateTimeOut = { isDateTime };
                    dtEnd = $evaluateTimeRange$3330$parseDateTime(scope, PropList, endIsDateTimeOut);
                    isDateTime = endIsDateTimeOut[0];
                }
                PropList = Parent.getProperty("DURATION");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDuration = false;
                } else {
                    hasDuration = true;
                }
                if (hasDuration) {
                    boolean[] negativeOut = { Negative };
                    int[] weeksOut = { Weeks };
                    int[] daysOut = { Days };
                    int[] hoursOut = { Hours };
                    int[] minsOut = { Mins };
                    int[] secsOut = { Secs };
                    parsed = $evaluateTimeRange$3330$parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    Negative = negativeOut[0];
                    Weeks = weeksOut[0];
                    Days = daysOut[0];
                    Hours = hoursOut[0];
                    Mins = minsOut[0];
                    Secs = secsOut[0];
                    if (!parsed) {
                        return result;
                    }
                }
                PropList = Parent.getProperty("DUE");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDue = false;
                } else {
                    hasDue = true;
                }
                if (hasDue) {
                    boolean[] dueIsDateTimeOut = { isDateTime };
                    due = $evaluateTimeRange$3330$parseDateTime(scope, PropList, dueIsDateTimeOut);
                    isDateTime = dueIsDateTimeOut[0];
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // An absolute trigger is matched as a single instant: range start <= trigger < range
            // end.
            if (!SBUtils.dateTimeEquals(triggerDt, SBUtils.emptyDateTime())) {
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), triggerDt) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), triggerDt) > 0;
            } else {
                // A START-relative trigger is used only when the parent has DTSTART and the alarm
                // has its own DURATION. Without that alarm DURATION, control reaches the final
                // else and returns false.
                if ((SBStrUtils.stringEquals(Related, "START")) && ((hasDtStart) && (hasVaDuration))) {
                    triggerDt = $evaluateTimeRange$3330$addDuration(scope, dtStart, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                } else {
                    if ((SBStrUtils.stringEquals(Parent.getName(), "VEVENT")) && (SBStrUtils.stringEquals(Related, "END"))) {
                        if (hasDtEnd) {
                            triggerDt = $evaluateTimeRange$3330$addDuration(scope, dtEnd, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                        } else {
                            if ((hasDtStart) && (hasDuration)) {
                                // A VEVENT with no DTEND gets its end from DTSTART plus its
                                // DURATION, and the trigger offset is applied to that end.
                                dtEnd = $evaluateTimeRange$3330$addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs);
                                triggerDt = $evaluateTimeRange$3330$addDuration(scope, dtEnd, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                            } else {
                                return result;
                            }
                        }
                    } else {
                        if ((SBStrUtils.stringEquals(Parent.getName(), "VTODO")) && (SBStrUtils.stringEquals(Related, "END"))) {
                            if (hasDue) {
                                // For a VTODO, DUE takes the place of DTEND as the END reference.
                                triggerDt = $evaluateTimeRange$3330$addDuration(scope, due, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                            } else {
                                if ((hasDtStart) && (hasDuration)) {
                                    dtEnd = $evaluateTimeRange$3330$addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs);
                                    triggerDt = $evaluateTimeRange$3330$addDuration(scope, dtEnd, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                                } else {
                                    return result;
                                }
                            }
                        } else {
                            // Any RELATED value other than START or END ends here with false, as
                            // does START when DTSTART or the alarm DURATION is missing.
                            return result;
                        }
                    }
                }
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), triggerDt) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), triggerDt) > 0;
                // repeated alarms fire again after each alarm duration
                if ((!result) && (hasVaDuration) && (va_repeat != -1)) {
                    // Runs at most va_repeat extra firings, each one alarm DURATION after the
                    // last. A REPEAT of 0 or below adds none. Example: trigger 09:00, DURATION
                    // PT15M, REPEAT 3 tests 09:15, 09:30 and 09:45 in turn.
                    for (i = 0; i <= (va_repeat - 1); i++) {
                        // The previous instant is kept only to tell which way the alarm duration
                        // moves the trigger.
                        prevTriggerDt = triggerDt;
                        triggerDt = $evaluateTimeRange$3330$addDuration(scope, triggerDt, VaNegative, VaWeeks, VaDays, VaHours, VaMins, VaSecs);
                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), triggerDt) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), triggerDt) > 0;
                        if (result) {
                            break;
                        }
                        // later repetitions only move further away from the range
                        stepCmp = SBUtils.dateTimeCompare(triggerDt, prevTriggerDt);
                        // A zero-length alarm duration would test the same instant on every pass,
                        // so the loop stops after one step.
                        if (stepCmp == 0) {
                            break;
                        }
                        // Moving forward and already at or past the range end, no later firing can
                        // land inside the half-open range.
                        if ((stepCmp > 0) && (SBUtils.dateTimeCompare(triggerDt, TimeRange.getEnd_()) >= 0)) {
                            break;
                        }
                        // Moving backward and already before the range start, further steps only
                        // go earlier.
                        if ((stepCmp < 0) && (SBUtils.dateTimeCompare(triggerDt, TimeRange.getStart()) < 0)) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
