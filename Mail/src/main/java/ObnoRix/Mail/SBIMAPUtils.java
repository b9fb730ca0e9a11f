/*
 * Quotes and unquotes strings and reads literal-size tokens, with 1-based positions through
 * SBStrUtils. quoteStringIfNeed calls quoteString only when the value holds a character from
 * quoteSpecials, which the static initializer sets. unQuoteString reverses the escaping.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBIMAPUtils {
   /**
    * A backslash is inserted before each backslash or Quote, and the second Pos increment skips
    * the original character so it is not escaped twice; with Quote '"', a"b becomes "a\"b".
    */
   public static final String quoteString(String Value, char Quote) {
      String result = "";
      int Pos = 0;
      result = Value;
      Pos = 1;
      while (((result == null) ? 0 : result.length()) >= Pos) {
         if (result.charAt(Pos - 1) == '\\' || result.charAt(Pos - 1) == Quote) {
            result = SBStrUtils.stringInsert(result, Pos, '\\');
            Pos++;
         }

         Pos++;
      }

      result = SBStrUtils.stringInsert(result, 1, Quote);
      result = SBStrUtils.stringInsert(result, ((result == null) ? 0 : result.length()) + 1, Quote);
      return result;
   }

   static String quoteSpecials;

   /**
    * An empty value becomes "" (two quote marks); otherwise the first character found in
    * quoteSpecials sends the whole value to quoteString, so My Box becomes "My Box" while INBOX is
    * returned unchanged.
    */
   public static final String quoteStringIfNeed(String Value) {
      String result = "";
      int Pos = 0;
      int SPos = 0;
      if (!SBStrUtils.stringIsEmpty(Value)) {
         Pos = 1;
         result = Value;
         while (((Value == null) ? 0 : Value.length()) + 1 > Pos) {
            SPos = SBStrUtils.stringIndexOf(quoteSpecials, Value.charAt(Pos - 1));
            if (SPos >= 1) {
               String[] holder = new String[1];
               system.fpc_initialize_array_unicodestring(holder, 0);
               String[] released = holder;
               released[0] = result;
               SBUtils.releaseString(released);
               result = released[0];
               result = quoteString(Value, '"');
               return result;
            }

            Pos++;
         }
      } else {
         result = "\"\"";
      }

      return result;
   }

   /**
    * With QuotesRemoved false the first and last characters are cut off; each backslash is then
    * removed and the loop steps past the character it escaped, so "a\\b" yields a\b. The last
    * character is never tested.
    */
   public static final String unQuoteString(String Value, boolean QuotesRemoved) {
      String result = "";
      int Pos = 0;
      result = Value;
      if (!QuotesRemoved) {
         result = SBStrUtils.stringSubstring(result, 2, ((result == null) ? 0 : result.length()) - 2);
      }

      for (Pos = 1; ((result == null) ? 0 : result.length()) > Pos; Pos++) {
         if (result.charAt(Pos - 1) == '\\') {
            result = SBStrUtils.stringRemove(result, Pos, 1);
         }

      }

      return result;
   }

   /**
    * Returns n for {n} or {n} followed by CR LF, else -1: from position 2 only digits may appear
    * until '}', which must end the token or precede exactly CR LF. For {12}, Len is 5 and '}' sits
    * at Pos 4 = Len-1, so "12" is parsed; {12}x gives -1.
    */
   public static final int isLiteralToken(String Token) {
      String Num = "";
      int result = 0;
      char CurChar = 0;
      int Beg = 0;
      int Pos = 0;
      int Len = 0;
      boolean IsLiteral = false;
      Beg = 2;
      Pos = Beg;
      Len = ((Token == null) ? 0 : Token.length()) + 1;
      IsLiteral = Len > 2;
      if (IsLiteral) {
         IsLiteral = Token.charAt(0) == '{';
      }

      while (IsLiteral && Len > Pos) {
         CurChar = Token.charAt(Pos - 1);
         if (CurChar < '0' || CurChar > '9') {
            if (CurChar == '}') {
               IsLiteral = Len - 1 == Pos || (Len - 3 == Pos && Token.charAt(Pos) == 13 && Token.charAt(Pos + 1) == 10);
               break;
            }

            IsLiteral = false;
         }

         Pos++;
      }

      if (!IsLiteral || Pos >= Len) {
         result = -1;
      } else {
         Num = SBStrUtils.stringSubstring(Token, Beg, Pos - Beg);
         result = SBStrUtils.strToIntDef(Num, -1);
      }

      return result;
   }

   public SBIMAPUtils() {
   }

   static {
      quoteSpecials = "(){%*\"\\] ";
   }
}
