package ObnoRix.SSHServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHPublicKeyAttributes;
import ObnoRix.SSHCommon.TSBSSHPublicKeyAddEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListAttributesEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyReceiveEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeySendEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/** The "publickey" subsystem (RFC 4819) that the SSH server runs for its clients. */
class TElSSHPublicKeyServerTest {
	ByteBuffer In;
	final ByteArrayOutputStream Out = new ByteArrayOutputStream();
	final ArrayList Stored = new ArrayList();

	int receive(TObject Sender, byte[] Buffer, int MaxSize) {
		int n = Math.min(MaxSize, In.remaining());
		In.get(Buffer, 0, n);
		return n;
	}

	void send(TObject Sender, byte[] Buffer, int Offset, int Size) {
		Out.write(Buffer, Offset, Size);
	}

	void add(TObject Sender, TElSSHKey Key, TElSSHPublicKeyAttributes Attrs, boolean Overwrite, TSBInteger Err, TSBString Comment) {
		Stored.add(Key.clone_2());
	}

	void list(TObject Sender, ArrayList Keys, ArrayList Attrs, TSBInteger Err, TSBString Comment) {
		for (int i = 0; i < Stored.getCount(); i++)
			Keys.add(Stored.getItem(i));
	}

	void listAttributes(TObject Sender, TElStringList Names, TElBits Compulsories, TSBInteger Err, TSBString Comment) {
		Err.value = 5;
		Comment.value = "no list";
	}

	static void string(DataOutputStream D, byte[] S) throws Exception {
		D.writeInt(S.length);
		D.write(S);
	}

	static void string(DataOutputStream D, String S) throws Exception {
		string(D, S.getBytes(StandardCharsets.US_ASCII));
	}

	static byte[] packet(Object... Fields) throws Exception {
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		DataOutputStream D = new DataOutputStream(B);
		for (Object F : Fields)
			if (F instanceof Integer)
				D.writeInt((Integer) F);
			else if (F instanceof Boolean)
				D.writeBoolean((Boolean) F);
			else if (F instanceof String)
				string(D, (String) F);
			else
				string(D, (byte[]) F);
		byte[] Body = B.toByteArray();
		return ByteBuffer.allocate(4 + Body.length).putInt(Body.length).put(Body).array();
	}

	static String string(ByteBuffer B) {
		byte[] S = new byte[B.getInt()];
		B.get(S);
		return new String(S, StandardCharsets.ISO_8859_1);
	}

	@Test
	void clientAddsAKeyAndListsItBack() throws Exception {
		RSAPublicKey Pub = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		DataOutputStream D = new DataOutputStream(B);
		string(D, "ssh-rsa");
		string(D, Pub.getPublicExponent().toByteArray());
		string(D, Pub.getModulus().toByteArray());
		byte[] Blob = B.toByteArray();
		ByteArrayOutputStream Request = new ByteArrayOutputStream();
		Request.write(packet("version", 2));
		Request.write(packet("add", "ssh-rsa", Blob, false, 0));
		Request.write(packet("list"));
		In = ByteBuffer.wrap(Request.toByteArray());

		TElSSHPublicKeyServer Server = new TElSSHPublicKeyServer();
		Server.setOnReceive(new TSBSSHPublicKeyReceiveEvent(this, "receive", new Class[] { TObject.class, byte[].class, int.class }));
		Server.setOnSend(new TSBSSHPublicKeySendEvent(this, "send", new Class[] { TObject.class, byte[].class, int.class, int.class }));
		Server.setOnAdd(new TSBSSHPublicKeyAddEvent(this, "add", new Class[] { TObject.class, TElSSHKey.class, TElSSHPublicKeyAttributes.class, boolean.class, TSBInteger.class, TSBString.class }));
		Server.setOnList(new TSBSSHPublicKeyListEvent(this, "list", new Class[] { TObject.class, ArrayList.class, ArrayList.class, TSBInteger.class, TSBString.class }));
		Server.open();
		while (In.hasRemaining())
			Server.dataAvailable();

		assertEquals(2, Server.getVersion());
		ByteBuffer R = ByteBuffer.wrap(Out.toByteArray());
		StringBuilder Replies = new StringBuilder();
		while (R.hasRemaining()) {
			ByteBuffer P = R.slice().limit(R.getInt(R.position()) + 4).position(4);
			R.position(R.position() + P.limit());
			String Type = string(P);
			Replies.append(Type).append(' ');
			if (Type.equals("version") || Type.equals("status"))
				assertEquals(Type.equals("version") ? 2 : 0, P.getInt());
			if (Type.equals("publickey")) {
				assertEquals("ssh-rsa", string(P));
				assertEquals(new String(Blob, StandardCharsets.ISO_8859_1), string(P));
				assertEquals(0, P.getInt(), "no attributes");
			}
		}
		assertEquals("version status publickey status ", Replies.toString());
	}

	@Test
	void repliesAreFramedByTheirLengthAndCarryTheHandlersError() throws Exception {
		ByteArrayOutputStream Request = new ByteArrayOutputStream();
		Request.write(packet("version", 2));
		Request.write(packet("listattributes"));
		In = ByteBuffer.wrap(Request.toByteArray());
		TElSSHPublicKeyServer Server = new TElSSHPublicKeyServer();
		Server.setOnReceive(new TSBSSHPublicKeyReceiveEvent(this, "receive", new Class[] { TObject.class, byte[].class, int.class }));
		Server.setOnSend(new TSBSSHPublicKeySendEvent(this, "send", new Class[] { TObject.class, byte[].class, int.class, int.class }));
		Server.setOnListAttributes(new TSBSSHPublicKeyListAttributesEvent(this, "listAttributes", new Class[] { TObject.class, TElStringList.class, TElBits.class, TSBInteger.class, TSBString.class }));
		Server.open();
		while (In.hasRemaining())
			Server.dataAvailable();

		ByteArrayOutputStream Expected = new ByteArrayOutputStream();
		Expected.write(packet("version", 2));
		Expected.write(packet("status", 5, "no list", ""));
		assertArrayEquals(Expected.toByteArray(), Out.toByteArray());
	}
}
