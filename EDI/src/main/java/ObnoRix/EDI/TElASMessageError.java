/*
 * Holds one error record: an integer code, a summary, a description and a disposition modifier.
 * Code and description have setters; summary and modifier change only through the four-argument
 * constructor or assign, which copies every field from another record.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElASMessageError extends TSBBaseObject {

	protected int FCode;
	protected String FDescription;
	protected TSBASDispositionModifier FModifier;
	protected String FSummary;

	/**
	 * Defaults are code 0, empty summary and description, and dmWarning.
	 */
	public TElASMessageError() {
		TElASMessageError self = this;
		FCode = 0;
		FDescription = SBStrUtils.EmptyString;
		FModifier = TSBASDispositionModifier.dmWarning;
		FSummary = SBStrUtils.EmptyString;
	}
	/**
	 * Arguments are stored as given, with no null checks, so a null modifier or string is kept.
	 */
	public TElASMessageError(int ACode, String ASummary, String ADescription, TSBASDispositionModifier AModifier)
	 {
		FCode = ACode;
		FDescription = ADescription;
		FModifier = AModifier;
		FSummary = ASummary;
	}

	/**
	 * Source is dereferenced directly, so a null Source throws NullPointerException.
	 */
	public void assign(TElASMessageError Source) {
		FCode = Source.FCode;
		FDescription = Source.FDescription;
		FModifier = Source.FModifier;
		FSummary = Source.FSummary;
	}
	public int getCode() {
		int result = 0;
		result = FCode;
		return result;
	}

	public void setCode(int value) {
		FCode = value;
	}

	public String getDescription() {
		String result = "";result = FDescription;
		return result;
	}

	public void setDescription(String value) {
		FDescription = value;
	}

	public TSBASDispositionModifier getModifier() {
		TSBASDispositionModifier result = TSBASDispositionModifier.dmWarning;
		result = FModifier;
		return result;
	}

	
	public String getSummary() {
		String result = "";result = FSummary;
		return result;
	}
}
