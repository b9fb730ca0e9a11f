package ObnoRix.LDAP;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: a plain connection to a test server that carries the messages of the LDAP part
 * the way TElLDAPSClient does (whose requests end in EElLicenseError first).
 */
public final class LDAPExchange implements AutoCloseable {
	final Socket Sock;
	final DataInputStream In;
	final OutputStream Out;
	int NextID = 1;

	public LDAPExchange(int Port) throws IOException {
		Sock = new Socket("localhost", Port);
		Sock.setSoTimeout(10000);
		In = new DataInputStream(Sock.getInputStream());
		Out = Sock.getOutputStream();
	}

	public int nextID() {
		return NextID++;
	}

	/** The encoded Req, saved in two passes as TElLDAPSClient does. */
	public static byte[] encode(TElLDAPMessage Req) {
		byte[][] Buf = { null };
		int[] Size = { 0 };
		Req.saveToBuffer(Buf, 0, Size);
		Buf[0] = new byte[Size[0]];
		Req.saveToBuffer(Buf, 0, Size);
		return Buf[0];
	}

	/** Sends Req; reads the messages of the answer up to the one that ends it (none for unbind). */
	public List<TElLDAPMessage> send(TElLDAPMessage Req) throws IOException {
		Out.write(encode(Req));
		List<TElLDAPMessage> Result = new ArrayList<>();
		while (Req.getCode() != 66) {
			byte[][] M = { new byte[6] };
			In.readFully(M[0], 0, 2);
			int Off = 2 + SBLDAPSCore.getMessageLenSize(M, 2) - 1;
			In.readFully(M[0], 2, Off - 2);
			int Len = SBLDAPSCore.getMessageLen(M, Off);
			M[0] = Arrays.copyOf(M[0], Len);
			In.readFully(M[0], Off, Len - Off);
			int Type = SBLDAPSCore.getMessageType(M, Len);
			Result.add(Type == 97 ? new TElLDAPBindResponseMessage(M, 0, Len)
				: Type == 100 ? new TElLDAPSearchEntryMessage(M, 0, Len)
				: Type == 115 ? new TElLDAPSearchReferenceMessage(M, 0, Len)
				: new TElLDAPResultMessage(M, 0, Len));
			if (Type != 100 && Type != 115)
				break;
		}
		return Result;
	}

	/** The result code of the last message of the answer to Req. */
	public int resultOf(TElLDAPMessage Req) throws IOException {
		List<TElLDAPMessage> Answer = send(Req);
		TElLDAPMessage Last = Answer.get(Answer.size() - 1);
		return Last instanceof TElLDAPBindResponseMessage ? ((TElLDAPBindResponseMessage) Last).getResultCode()
			: ((TElLDAPResultMessage) Last).getResultCode();
	}

	/** The entries a search request finds. */
	public List<TElLDAPSearchEntryMessage> entries(TElLDAPMessage Req) throws IOException {
		List<TElLDAPSearchEntryMessage> Result = new ArrayList<>();
		List<TElLDAPMessage> Answer = send(Req);
		TElLDAPResultMessage Done = (TElLDAPResultMessage) Answer.get(Answer.size() - 1);
		if (!Done.getSuccess())
			throw new IllegalStateException("search failed: " + Done.getResultCode());
		for (TElLDAPMessage M : Answer)
			if (M instanceof TElLDAPSearchEntryMessage)
				Result.add((TElLDAPSearchEntryMessage) M);
		return Result;
	}

	public void close() throws IOException {
		Sock.close();
	}
}
