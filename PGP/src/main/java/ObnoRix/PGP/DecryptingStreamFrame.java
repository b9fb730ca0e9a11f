package ObnoRix.PGP;

/**
 * The frame TElPGPDecryptingStream.processBlock shares with its nested routines (key search and
 * session key decryption): the stream itself.
 */
final class DecryptingStreamFrame
{
	TElPGPDecryptingStream self;
}
