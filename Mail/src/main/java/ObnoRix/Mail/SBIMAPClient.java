/*
 * Gathers the IMAP client's numeric codes and error message templates with a few static helpers.
 * The codes cover errors, login methods, mailbox attributes, message flags and status items.
 * crlfPos locates the first CR LF pair in a byte range, stringIsASCII checks a string for
 * characters of code 127 or above, and raiseInvalidStateError always throws. The exception's
 * message names the state using the invalidStateNames table, which the static initializer fills
 * with one name per state ordinal.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.system;

public final class SBIMAPClient {
   /**
    * Each SB_IMAP_ERROR_ code below is this value plus ERROR_IMAP_PROTOCOL_ERROR_FLAG plus 1 to
    * 14, e.g. 90112 + 2048 + 1 = 92161 for SB_IMAP_ERROR_NOT_CONNECTED.
    */
   public static final int ERROR_FACILITY_IMAP = 90112;

   public static final short ERROR_IMAP_PROTOCOL_ERROR_FLAG = 2048;

//The client is not connected to the server, so the operation cannot be performed.
   public static final int SB_IMAP_ERROR_NOT_CONNECTED = 92161;
   public static final int SB_IMAP_ERROR_ALREADY_CONNECTED = 92162;
//No IMAP server address has been specified.
   public static final int SB_IMAP_ERROR_NO_ADDRESS = 92163;
   public static final int SB_IMAP_ERROR_FAILURE = 92164;
   public static final int SB_IMAP_ERROR_PROTOCOL = 92165;
   public static final int SB_IMAP_ERROR_NO_REPLY = 92166;
   public static final int SB_IMAP_ERROR_BAD_REPLY = 92167;
   public static final int SB_IMAP_ERROR_INVALID_LENGTH = 92168;
   public static final int SB_IMAP_ERROR_SMALL_LENGTH = 92169;
   public static final int SB_IMAP_ERROR_TOO_LONG_LINE = 92170;
//The TLS connection to server cannot be established, because the server does not support TLS.
   public static final int SB_IMAP_ERROR_TLSNOTSUPPORTED = 92171;
   public static final int SB_IMAP_ERROR_INVALID_STATE = 92172;
//No SASL mechanism is supported by both the client and the server.
   public static final int SB_IMAP_ERROR_NO_SALS_MECHANISM = 92173;
   public static final int SB_IMAP_ERROR_AUTHORIZATION_FAILED = 92174;

   /**
    * imapLOGIN, imapSASL and the mailbox attributes below are distinct powers of two, so several
    * can be combined with | and tested with &.
    */
   public static final short imapLOGIN = (short) 1;

   public static final short imapSASL = (short) 2;

   public static final short imapNoSelect = (short) 1;

   public static final short imapNoInferiors = (short) 2;

   public static final short imapMarked = (short) 4;

   public static final short imapUnmarked = (short) 8;

   public static final short imapHasChildren = (short) 16;

   public static final short imapHasNoChildren = (short) 32;

   /**
    * Zero has no bit set, while every other message flag below is a distinct power of two.
    */
   public static final short imapUnknownFlag = (short) 0;

//The message has been answered.
   public static final short imapAnsweredFlag = (short) 1;

   public static final short imapFlaggedFlag = (short) 2;

//The message is marked as deleted in the mailbox.
   public static final short imapDeletedFlag = (short) 4;

//The message has been seen.
   public static final short imapSeenFlag = (short) 8;

//The message is a draft.
   public static final short imapDraftFlag = (short) 16;

   public static final short imapSpecialFlag = (short) 32;

   /**
    * Status items are again distinct bits from 1 to 16, so one value can hold several of them.
    */
   public static final short imapStatusMessages = (short) 1;

   public static final short imapStatusUnseen = (short) 2;

   public static final short imapStatusRecent = (short) 4;

   public static final short imapStatusUidNext = (short) 8;

   public static final short imapStatusUidValidity = (short) 16;

   public static final int imapLastMessage = Integer.MAX_VALUE;

   static final String SIMAPErrorNotConnected = "Cannot perform this operation on closed connection";

   static final String SIMAPErrorAlreadyConnected = "Cannot perform this operation on open connection";

   static final String SIMAPErrorInvalidLength = "Line length cannot be lesst then 1000 octets";

   static final String SIMAPErrorSmallLength = "Buffer of the specified size cannot hold the already received data";

   static final String SIMAPErrorNoServerAddress = "No IMAP server address specified";

   static final String SIMAPErrorEmptyReply = "Server reply cannot be empty";

   static final String SIMAPErrorInsufficientBuffer = "Insufficient buffer space";

   static final String SIMAPErrorTooLongLine = "Server response contains too long line";

   static final String SIMAPErrorNoApplicableSaslMechanisms = "No SASL mechanisms supported by both the client and the server";

   /**
    * The %s receives an invalidStateNames entry, filled in by raiseInvalidStateError through
    * SBStrUtils.format.
    */
   static final String SIMAPErrorInvalidState = "This operation is not allowed in the current state: %s";

   static final String SIMAPErrorInvalidReply = "Invalid format of server reply: %s";

   static final String SIMAPErrorAuthorizationFailed = "Authorization failed. Server says: %s";

   static final String SIMAPErrorMessageFailed = "Failed to retrive the message #%d. Server says: %s";

   static final String SIMAPErrorDeleteFailed = "Failed to delete the message #%d. Server says: %s";

   static final String SIMAPErrorMailboxInfoFailed = "Failed to get mailbox information. Server says: %s";

   static final String SIMAPErrorCapabilitiesFailed = "Failed to get capabilities. Server says: %s";

   static final String SIMAPErrorSSLSessionFailure = "Failed to establish SSL session. Server says: %s";

   static final String SIMAPServerError = "Server has reported the error: %s";

   static final String SIMAPServerOperationalError = "Server has reported operational error: %s";

   static final byte EXPIRE_NEVER = (byte) -1;

   static long G_TickCounter = 0L;

   static int tickCounterMaxCount = 24;

   /**
    * Indexed by TSBIMAPState.fpcOrdinal(): 0 Not Authenticated, 1 Authenticated, 2 Selected; an
    * ordinal outside 0 to 2 raises ArrayIndexOutOfBoundsException instead of the IMAP error.
    */
   static String[] invalidStateNames;

   static final void tickCounter() {
      G_TickCounter ++;
   }

   /**
    * Returns the index of the CR in the first CR LF pair whose two bytes both lie in
    * Buffer[StartIndex .. StartIndex+Count-1], or -1 for a null buffer, a StartIndex outside it, a
    * Count under 2 or no pair; for "AB\r\n", StartIndex 0 and Count 4 give 2, while Count 3 gives
    * -1 because the LF lies outside.
    */
   static final int crlfPos(byte[] Buffer, int StartIndex, int Count) {
      int result = 0;
      int Len = 0;
      int LastIndex = 0;
      result = -1;
      Len = (Buffer != null) ? Buffer.length : 0;
      if ((StartIndex >= 0 && StartIndex < Len && Count >= 2)) {
         LastIndex = StartIndex + Count;
         // An end past the buffer, or one that overflowed to a negative int, is clamped to the
         // buffer length; subtracting 2 then gives the last index where a CR can start with its LF
         // still in range.
         if (LastIndex > Len || LastIndex < 0) {
            LastIndex = Len;
         }
         LastIndex -= 2;
         result = StartIndex;
         if (LastIndex >= result) {
            // Decrementing first and post-incrementing in the condition makes the first pass run
            // at StartIndex; later passes step by one, and the break below stops once LastIndex
            // has been checked.
            for (result--; result++ < 0 || result <= LastIndex; ) {
               if ((Buffer[result] & 255) == 13 && (Buffer[result + 1] & 255) == 10) {
                  return result;
               }

               if (result >= LastIndex) {
                  break;
               }

            }

         }

         // Reached only without a match, so the scan position left in result is replaced.
         result = -1;
      }

      return result;
   }

   /**
    * Searches from StartIndex to the end of the buffer; a null buffer gives -1.
    */
   static final int crlfPos(byte[] Buffer, int StartIndex) {
      int result = 0;
      result = crlfPos(Buffer, StartIndex, ((Buffer != null) ? Buffer.length : 0) - StartIndex);
      return result;
   }

   static final int crlfPos(byte[] Buffer) {
      int result = 0;
      result = crlfPos(Buffer, 0,(Buffer != null) ? Buffer.length : 0);
      return result;
   }

   /**
    * Never returns; ordinal 2, for example, throws EElIMAPError with "This operation is not
    * allowed in the current state: Selected" and code 92172.
    */
   static final void raiseInvalidStateError(TSBIMAPState State) {
      Object[] args = new Object[1];
      args[0] = invalidStateNames[State.fpcOrdinal()];
      throw new EElIMAPError(SBStrUtils.format(SIMAPErrorInvalidState, args), SB_IMAP_ERROR_INVALID_STATE);
   }

   /**
    * Returns true for a null or empty value and false at the first character of code 127 or above,
    * so DEL also counts as non-ASCII; only the deep copy Str is read.
    */
   static final boolean stringIsASCII(TSBString string) {
      TSBString Str = new TSBString();
      string.fpcDeepCopy(Str);
      boolean result = false;
      int Pos = 0;
      int Len = 0;
      result = true;
      Len = (Str.value == null) ? 0 : Str.value.length();
      for (Pos = 1; Len >= Pos; Pos++) {
         if (Str.value.charAt(Pos - 1) >= 127) {
            result = false;
            break;
         }

      }

      return result;
   }

   public SBIMAPClient() {
   }

   static {
      // Exactly three slots, one per name assigned below, matching the ordinals
      // raiseInvalidStateError looks up.
      String[] states = new String[3];
      system.fpc_initialize_array_unicodestring(states, 0);
      invalidStateNames = states;
      G_TickCounter = 0L;
      tickCounterMaxCount = 24;
      invalidStateNames[0] = "Not Authenticated";
      invalidStateNames[1] = "Authenticated";
      invalidStateNames[2] = "Selected";
   }
}
