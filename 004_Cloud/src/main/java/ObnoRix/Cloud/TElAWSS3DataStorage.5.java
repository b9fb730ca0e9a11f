package ObnoRix.Cloud;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElAWSS3DataStorage extends TElCustomDataStorage
{

	/**
	 * Rejects a bucket name with EElAWSS3Error 129040 unless it has 3 to 63 characters, starts
	 * with a base-alphabet character, does not end with a separator and never has two separators
	 * in a row.
	 */
	protected final void validateBucketName(String Name)
	{
		$SBAWSDataStorage$$_fpc_nestedvars$380 nestedVars = new $SBAWSDataStorage$$_fpc_nestedvars$380();
		char[] activeAlphabet = new char[0];
		char[] activeAlphabetEx = new char[0];
		int Len = 0;
		int i = 0;
		// A null name counts as length 0 and so fails the range check.
		Len = Name == null ? 0 : Name.length();
		if (Len < 3 || Len > 63)
			throw new EElAWSS3Error(129040, "Invalid bucket name");

		// The liberal-naming option swaps the 36-entry base alphabet for the 62-entry one.
		if ((getOptions() & SBAWSDataStorage.awsoptLiberalBucketNaming) != 0)
			activeAlphabet = $validateBucketName$1414$copyCharArray(nestedVars, validateBucketName$$380$AlphabetBaseExt);
		else
			activeAlphabet = $validateBucketName$1414$copyCharArray(nestedVars, validateBucketName$$380$AlphabetBase);

		activeAlphabetEx = $validateBucketName$1414$copyCharArray(nestedVars, validateBucketName$$380$AlphabetEx);

		// the first character must come from the base alphabet
		if (!$validateBucketName$1414$charPresentInArray(nestedVars, Name.charAt(1 - 1), activeAlphabet))
			throw new EElAWSS3Error(129040, "Invalid bucket name");

		// the last character must not be a separator
		if ($validateBucketName$1414$charPresentInArray(nestedVars, Name.charAt(Len - 1), activeAlphabetEx))
			throw new EElAWSS3Error(129040, "Invalid bucket name");

        // Positions run 1-based from 2 to Len; Len is at least 3 here, so the loop body always
        // runs.
        i = 2;
        if (Len >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                if (!$validateBucketName$1414$charPresentInArray(nestedVars, Name.charAt(i - 1), activeAlphabet) && !$validateBucketName$1414$charPresentInArray(nestedVars, Name.charAt(i - 1), activeAlphabetEx))
                    throw new EElAWSS3Error(129040, "Invalid bucket name");
                prev = i;
            } while (!(Len <= prev));
        }
        // no two separators in a row
        i = 2;
        if (Len >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                // At i = Len the right operand would read charAt(Len), past the end, but the last
                // character is already known not to be a separator, so && never evaluates it.
                if ($validateBucketName$1414$charPresentInArray(nestedVars, Name.charAt(i - 1), activeAlphabetEx) && $validateBucketName$1414$charPresentInArray(nestedVars, Name.charAt(i + 1 - 1), activeAlphabetEx))
                    throw new EElAWSS3Error(129040, "Invalid bucket name");
                prev = i;
            } while (!(Len <= prev));
        }
	}

	/**
	 * Linear scan that stops at the first match; a null or empty array yields false.
	 */
	public static final boolean $validateBucketName$1414$charPresentInArray($SBAWSDataStorage$$_fpc_nestedvars$380 parentFrame, char ch, char[] arr)
	{
		boolean result = false;
		int i = 0;
		result = false;
        int last = (arr != null ? arr.length : 0) - 1;
        i = 0;
        if (last >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                if (arr[i] == ch) {
                    result = true;
                break;
                }
                prev = i;
            } while (!(last <= prev));
        }
		return result;
	}

	/**
	 * A null source yields an empty array.
	 */
	public static final char[] $validateBucketName$1414$copyCharArray($SBAWSDataStorage$$_fpc_nestedvars$380 parentFrame, char[] src)
	{
		char[] result = new char[0];
		int i = 0;
		result = (char[]) system.fpc_setlength_dynarr_generic(result, new char[src != null ? src.length : 0], false, true);
        int last = (src != null ? src.length : 0) - 1;
        i = 0;
        if (last >= i) {
            int prev = i - 1;
            do {
                i = prev + 1;
                result[i] = src[i];
                prev = i;
            } while (!(last <= prev));
        }
		return result;
	}

	/**
	 * Length is counted in UTF-16 chars; a null key counts as 0 and is rejected.
	 */
	protected final void validateKeyName(String Name)
	{
		if ((Name == null ? 0 : Name.length()) < 1 || (Name == null ? 0 : Name.length()) > 1024)
			throw new EElAWSS3Error(129040, "Invalid key name");

	}

	protected final String getHTTPPrefix()
	{
		String result = "";
		if (!FUseSSL)
			result = "http://";
		else
			result = "https://";

		return result;
	}

	protected boolean FUseSSL;
	static char[] validateBucketName$$380$AlphabetBase = new char[36];
	static char[] validateBucketName$$380$AlphabetBaseExt = new char[62];
	static char[] validateBucketName$$380$AlphabetEx = new char[2];
	@Override
	protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feat)
	{
		boolean result = false;
		int ordinal = Feat.fpcOrdinal();
		// supported features are those with ordinals 0..2, 4, 6 and 7
		if ((ordinal >= 0 && ordinal <= 2) || ordinal == 4 || ordinal == 6 || ordinal == 7)
			result = true;
		else
			result = false;
		return result;
	}

	@Override
	protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] SecMetadata, boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
	{
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		((FpcBaseProcVarType) func).fpcDeepCopy(ProgressFunc);
		// Every raw block write fails with 129026.
		throw new EElAWSS3DataStorageError(129026, "Unsupported operation");
	}

}
