package ObnoRix.Base;

/** The line ending the base64 encoder writes between lines. */
public enum TSBEOLMarker {
	emCRLF,
	emNone
}
