/*
 * Collation named i;unicode-casemap whose compare lowers both strings before ordering, while
 * prefix, suffix, equality and index tests delegate to SBStrUtils helpers.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;

public class TElWebDAVUnicodeCollation extends TElWebDAVCollation {

  static {
    fpc_init_typed_consts_helper();
  }
		
  public TElWebDAVUnicodeCollation() {
    super();
    this.FName = "i;unicode-casemap";
  }
	
  @Override public void Destroy() {
    super.Destroy();
  }

  /**
   * String.compareTo yields the first differing character difference or the length difference:
   * "Abc" vs "abd" gives 'c'-'d' = -1, and "AB" vs "abc" gives 2-3 = -1.
   */
  @Override public int compare(String S1, String S2) {
    int result = 0;
    // compare orders the strings in lower case as Unicode text, without conversion to ANSI. The
    // other operations pass the Unicode strings straight to SBStrUtils helpers.
    result = SBStrUtils.stringToLower(S1).compareTo(SBStrUtils.stringToLower(S2));
    return result;
  }
	
  @Override public boolean startsWith(String S, String SubS) {
    boolean result = false;
    result = SBStrUtils.stringStartsWith(S, SubS);
    return result;
  }
	
  @Override public boolean endsWith(String S, String SubS) {
    boolean result = false;
    result = SBStrUtils.stringEndsWith(S, SubS);
    return result;
  }
	
  @Override public boolean equals(String S1, String S2) {
    boolean result = false;
    result = SBStrUtils.stringEquals(S1, S2);
    return result;
  }
	
  @Override public int indexOf(String S, String SubS) {
    int result = 0;
    result = SBStrUtils.stringIndexOf(S, SubS);
    return result;
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
