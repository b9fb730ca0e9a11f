package ObnoRix.Base;

import java.security.SecureRandom;

/**
 * A cryptographic random generator (the JDK's SecureRandom). Seeding mixes more entropy in; it
 * never makes the output predictable.
 */
public class TElRandom extends TSBBaseObject {
	protected SecureRandom FRandom = new SecureRandom();

	public TElRandom() {
		super();
	}

	/** Mixes Buffer into the generator state. */
	public void seed(byte[] Buffer) {
		if (Buffer != null && Buffer.length > 0)
			FRandom.setSeed(Buffer);
	}

	/** Starts a fresh generator and mixes Seed into it. */
	public void randomize(byte[] Seed) {
		FRandom = new SecureRandom();
		seed(Seed);
	}

	/** Fills the first Count bytes of Buffer. */
	public void generate(byte[] Buffer, int Count) {
		generate(Buffer, 0, Count);
	}

	/** Fills Count bytes of Buffer from Offset. */
	public void generate(byte[] Buffer, int Offset, int Count) {
		byte[] Tmp = new byte[Count];
		FRandom.nextBytes(Tmp);
		System.arraycopy(Tmp, 0, Buffer, Offset, Count);
	}
}
