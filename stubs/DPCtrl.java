/*
 * STAND-IN for the DPCtrl controller, which can't be had here. It is not the controller: it lets
 * the DocGen library's DPCTRL engine run, be tried and be tested on this machine. It listens on a
 * loopback port and speaks the controller's side of what DGECtrlSocket and SocketPool write and
 * read (opening command, IS_ALIVE, codepage header 23, metadata 30, key header 29, job 13, data
 * blocks 14 and 32, end 15, cancel 19, status 10, output 17, delete 18, output cancel 20). Each
 * document is composed from what its job sent: a header line naming the codepage, the action and
 * the metadata, then the job's data. A job without data gets state 10 (no output).
 *
 *   java stubs/DPCtrl.java <port> [<keystore.p12> <password>]
 *
 * The keystore's RSA private key unwraps the key and IV of encrypted jobs; their documents go
 * back encrypted with the same key and IV.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DPCtrl
{
	// Job states in the answers to commands 10 and 17.
	static final int DONE = 0, UNKNOWN = 2, NO_OUTPUT = 10, CANCELLED = 12;
	static final int BLOCK = 48 * 1024;

	static final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
	static final AtomicInteger jobCounter = new AtomicInteger();
	static PrivateKey privateKey;

	/** What one job has sent so far on its connection, and then its result. */
	static class Job
	{
		int id, codepage, type, state;
		String action = "", metadata = "";
		byte[] key, iv, document;
		Cipher cipher;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length > 2)
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(args[1]))
			{
				keyStore.load(in, args[2].toCharArray());
			}
			for (String alias : Collections.list(keyStore.aliases()))
				if (keyStore.isKeyEntry(alias))
					privateKey = (PrivateKey) keyStore.getKey(alias, args[2].toCharArray());
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("DPCtrl stand-in listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
		while (true)
		{
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			readOpening(in);
			Job job = new Job();
			int command;
			while ((command = in.read()) >= 0)
			{
				switch (command)
				{
					case 21: // IS_ALIVE
						in.readUnsignedByte();
						out.write(new byte[] {33, 0});
						break;
					case 23: // codepage header: a new job starts
						byte[] header = bytes(in, 9);
						job = new Job();
						job.codepage = (header[0] & 0xFF) << 8 | (header[1] & 0xFF);
						break;
					case 30: // metadata: total, action length + 2, action id, action length, action, metadata
						int total = in.readUnsignedShort();
						int actionLength = in.readUnsignedShort() - 2;
						in.readUnsignedByte();
						in.readUnsignedByte();
						job.action = text(in, actionLength);
						job.metadata = text(in, total - actionLength - 4);
						job.id = nextJobId();
						answerJobId(out, job.id);
						break;
					case 29: // key header, then the key and IV under the RSA public key
						in.readUnsignedShort();
						job.type = in.readUnsignedByte();
						in.readUnsignedByte();
						int wrappedLength = in.readUnsignedShort(), keyLength = in.readUnsignedShort(), ivLength = in.readUnsignedShort();
						Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						rsa.init(Cipher.DECRYPT_MODE, privateKey);
						byte[] keyAndIV = rsa.doFinal(bytes(in, wrappedLength));
						job.key = Arrays.copyOf(keyAndIV, keyLength);
						job.iv = Arrays.copyOfRange(keyAndIV, keyLength, keyLength + ivLength);
						job.cipher = cipher(job, Cipher.DECRYPT_MODE);
						break;
					case 13: // the job itself; a job with metadata already has its id
						if (job.id == 0)
							job.id = nextJobId();
						answerJobId(out, job.id);
						break;
					case 14: // data block, 2-byte length
					case 32: // data block, 4-byte length
						byte[] block = bytes(in, command == 14 ? in.readUnsignedShort() : in.readInt());
						job.data.write(job.cipher == null ? block : orEmpty(job.cipher.update(block)));
						break;
					case 15: // end of data: the document is composed
						if (job.cipher != null)
							job.data.write(job.cipher.doFinal());
						compose(job);
						jobs.put(job.id, job);
						job = new Job();
						break;
					case 19: // cancel while sending
						job.state = CANCELLED;
						jobs.put(job.id, job);
						System.out.println("job " + job.id + " cancelled");
						job = new Job();
						break;
					case 10: // status
					case 17: // status and output
						Job asked = jobs.get(in.readUnsignedShort());
						int state = asked == null ? UNKNOWN : asked.state;
						out.writeShort(0);
						out.writeShort(0);
						out.writeByte(state);
						if (command == 17 && state == DONE)
							sendDocument(out, asked);
						break;
					case 18: // delete the output
						out.writeByte(jobs.remove(in.readUnsignedShort()) != null ? 0 : 10);
						break;
					case 20: // output cancel: the whole document has already gone
						System.out.println("output cancel received");
						break;
					default:
						System.out.println("unknown command " + command + ", connection closed");
						return;
				}
				out.flush();
			}
		}
		catch (IOException | GeneralSecurityException e)
		{
			System.out.println("connection ended: " + e);
		}
	}

	/** Shift byte, 26, the header shorts, then the caller id and the caller's version entries. */
	static void readOpening(DataInputStream in) throws IOException
	{
		in.readUnsignedByte();
		if (in.readUnsignedByte() != 26)
			throw new IOException("no opening command");
		for (int i = 0; i < 8; i++)
			in.readShort();
		int nameLength = in.readUnsignedByte();
		int entries = in.readUnsignedByte();
		String caller = text(in, nameLength);
		in.readByte();
		StringBuilder versions = new StringBuilder();
		for (int i = 0; i < entries; i++)
		{
			versions.append(i == 0 ? "" : " ").append(text(in, in.readUnsignedByte()));
			in.readByte();
		}
		bytes(in, 13);
		System.out.println("connection from caller " + caller + " version " + versions);
	}

	static void compose(Job job) throws IOException
	{
		byte[] data = job.data.toByteArray();
		if (data.length == 0)
		{
			job.state = NO_OUTPUT;
			System.out.println("job " + job.id + ": no data, no output");
			return;
		}
		String header = "Codepage: " + job.codepage + "; Action: " + job.action + "; Metadata: " + job.metadata + "\n";
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		document.write(header.getBytes(StandardCharsets.ISO_8859_1));
		document.write(data);
		job.document = document.toByteArray();
		job.state = DONE;
		System.out.println("job " + job.id + ": " + data.length + " bytes of data" + (job.key == null ? "" : ", encryption type " + job.type));
	}

	/** Blocks of at most BLOCK bytes: 14 with a 2-byte length up to 32767 bytes, else 32; then 15. */
	static void sendDocument(DataOutputStream out, Job job) throws IOException, GeneralSecurityException
	{
		byte[] document = job.key == null ? job.document : cipher(job, Cipher.ENCRYPT_MODE).doFinal(job.document);
		for (int offset = 0; offset < document.length; offset += BLOCK)
		{
			int length = Math.min(BLOCK, document.length - offset);
			if (length <= Short.MAX_VALUE)
			{
				out.writeByte(14);
				out.writeShort(length);
			}
			else
			{
				out.writeByte(32);
				out.writeInt(length);
			}
			out.write(document, offset, length);
		}
		out.writeByte(15);
	}

	/** Types 1 and 2 are AES, 3 and 4 Triple-DES; a 16-byte Triple-DES key is K1 K2 K1. */
	static Cipher cipher(Job job, int mode) throws GeneralSecurityException
	{
		boolean aes = job.type == 1 || job.type == 2;
		byte[] key = job.key;
		if (!aes && key.length == 16)
		{
			key = Arrays.copyOf(key, 24);
			System.arraycopy(job.key, 0, key, 16, 8);
		}
		Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/PKCS5Padding" : "DESede/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, aes ? "AES" : "DESede"), new IvParameterSpec(job.iv));
		return cipher;
	}

	static int nextJobId()
	{
		return jobCounter.getAndIncrement() % 65535 + 1;
	}

	static void answerJobId(DataOutputStream out, int id) throws IOException
	{
		out.writeShort(id);
		out.writeByte(0);
	}

	static byte[] bytes(DataInputStream in, int length) throws IOException
	{
		byte[] result = new byte[length];
		in.readFully(result);
		return result;
	}

	static String text(DataInputStream in, int length) throws IOException
	{
		return new String(bytes(in, length), StandardCharsets.ISO_8859_1);
	}

	static byte[] orEmpty(byte[] bytes)
	{
		return bytes == null ? new byte[0] : bytes;
	}
}
