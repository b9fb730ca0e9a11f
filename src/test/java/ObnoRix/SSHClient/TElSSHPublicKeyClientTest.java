package ObnoRix.SSHClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.SSHCommon.TSBSSHPublicKeyPublicKeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The client of the "publickey" subsystem (RFC 4819), fed the server's packets on its channel. */
class TElSSHPublicKeyClientTest {
	static byte[] packet(Object... Fields) throws Exception {
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		DataOutputStream D = new DataOutputStream(B);
		for (Object F : Fields) {
			if (F instanceof Integer) {
				D.writeInt((Integer) F);
				continue;
			}
			byte[] S = F instanceof String ? ((String) F).getBytes(StandardCharsets.US_ASCII) : (byte[]) F;
			D.writeInt(S.length);
			D.write(S);
		}
		byte[] Body = B.toByteArray();
		return ByteBuffer.allocate(4 + Body.length).putInt(Body.length).put(Body).array();
	}

	@Test
	void readsEveryAttributeOfAListedKey() throws Exception {
		RSAPublicKey Pub = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		byte[] Blob = TElSSHClientTest.ssh("ssh-rsa".getBytes(StandardCharsets.US_ASCII), Pub.getPublicExponent().toByteArray(), Pub.getModulus().toByteArray());
		TElSSHPublicKeyClient Client = new TElSSHPublicKeyClient();
		TElSSHClientTunnelConnection Channel = new TElSSHClientTunnelConnection() {
			@Override
			public void sendData(byte[] Buffer, int Offset, int Size) {
			}
		};
		Client.handleTunnelOpen(null, Channel);
		List<String> Attributes = new ArrayList<>();
		Client.setOnPublicKey(new TSBSSHPublicKeyPublicKeyEvent((Sender, Key, Attrs) -> {
			for (int i = 0; i < Attrs.getCount(); i++)
				Attributes.add(Attrs.getAttrName(i) + "=" + Attrs.getAttrValue(i));
		}));

		Channel.getOnData().invoke(Channel, packet("version", 2));
		Channel.getOnData().invoke(Channel, packet("publickey", "ssh-rsa", Blob, 2, "comment", "laptop", "command-override", "ls"));
		assertEquals(List.of("comment=laptop", "command-override=ls"), Attributes);
	}
}
