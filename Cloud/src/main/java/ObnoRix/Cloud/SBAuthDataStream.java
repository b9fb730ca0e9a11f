/*
 * Message texts shared within the package for cancellation, unreadable streams, bad digests and
 * truncated data.
 */
package ObnoRix.Cloud;

/**
 * Message strings for auth data streams.
 */
public final class SBAuthDataStream {

  static final String SCancelledByUser = "Cancelled by user";

  static final String SStreamNotReadable = "Stream is not readable";

  static final String SInvalidDigest = "Invalid digest";

  static final String SUnexpectedEndOfData = "Unexpected end of data";
}
