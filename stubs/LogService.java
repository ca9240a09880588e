/*
 * STAND-IN for the TCP log service, which can't be had here. It is not the service: it lets the
 * DocGen library's "Log Type = TCP" (SocketLogger) be tried on this machine. On each connection
 * it reads the logger's opening byte, answers with 4 bytes (no test mode), then prints each line
 * it receives (a 4-byte length and the bytes) until the logger's closing 0 byte.
 *
 *   java stubs/LogService.java <port>
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LogService
{
	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Log service stand-in listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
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
			OutputStream out = s.getOutputStream();
			if (in.read() != 0x14)
				throw new IOException("no opening byte");
			out.write(new byte[] {0, 0, 0, 1});
			out.flush();
			while (true)
			{
				int first = in.read();
				if (first < 0)
					break;
				byte[] rest = new byte[3];
				try
				{
					in.readFully(rest);
				}
				catch (EOFException e)
				{
					break; // the closing 0 byte
				}
				byte[] line = new byte[first << 24 | (rest[0] & 0xFF) << 16 | (rest[1] & 0xFF) << 8 | (rest[2] & 0xFF)];
				in.readFully(line);
				System.out.println(new String(line));
			}
			System.out.println("logger closed");
		}
		catch (IOException e)
		{
			System.out.println("connection ended: " + e);
		}
	}
}
