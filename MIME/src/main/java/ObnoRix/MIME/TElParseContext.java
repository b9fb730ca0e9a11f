/*
 * Holds one parse position: a state, the source text, three offsets or sizes and a scratch string,
 * with a field-by-field copy into another instance.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TElParseContext extends FpcBaseRecordType {
	public TElParseState State = TElParseState.psMain;

	public String Source;

	public int SouceOffset;

	public int Offset;

	public int Length;

	public String tmpStr;

	public int FirstBodyIndex;

	/**
	 * Copying String references is enough because Java strings are immutable; a result that is not
	 * a TElParseContext makes the cast throw ClassCastException.
	 */
	@Override
	public final void fpcDeepCopy(FpcBaseRecordType result) {
		TElParseContext res = null;
		res = (TElParseContext) result;
		res.State = State;
		res.Source = Source;
		res.SouceOffset = SouceOffset;
		res.Offset = Offset;
		res.Length = Length;
		res.tmpStr = tmpStr;
		res.FirstBodyIndex = FirstBodyIndex;
	}

	@Override
	public final void fpcInitializeRec() {
		// Only the two strings are reset here; State and the int fields keep their current values.
		Source = "";
		tmpStr = "";
	}

	
}
