package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SBRabbitTest {
	@Test
	void rabbitGivesTheRfc4503KeyStreams() {
		// RFC 4503 A.1 and A.2 print each 16-byte block most significant byte first; the stream
		// bytes are those blocks reversed
		Rabbit_Context Ctx = new Rabbit_Context();
		SBRabbit.rabbit_Init(Ctx, new byte[16]);
		byte[][] Out = new byte[][] { new byte[16] };
		SBRabbit.rabbit_Cipher(Ctx, new byte[16], Out);
		assertEquals("02f74a1c26456bf5ecd6a536f05457b1", Hex.toHexString(Out[0]));
		SBRabbit.rabbit_IVInit(Ctx, new byte[16]);
		Out[0] = new byte[32];
		SBRabbit.rabbit_Cipher(Ctx, new byte[32], Out);
		assertEquals("edb70567375dcd7cd89554f85e27a7c68d4adc7032298f7bd4eff504aca6295f", Hex.toHexString(Out[0]));
		assertThrows(Exception.class, () -> SBRabbit.rabbit_Cipher(Ctx, new byte[15], new byte[][] { new byte[15] }));
	}
}
