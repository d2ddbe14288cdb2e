import java.io.BufferedReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A plain SMTP client that sends one message over one connection:
 * from(), to(), getOutputStream() for the message text, sendMessage(), close().
 * A reply with another code than the one expected throws an IOException
 * that carries the server's reply.
 */
public class Smtp
	{
	Socket socket;
	BufferedReader reader;
	PrintWriter writer;
	PrintWriter message;
	int lastChar;

	/**
	 * Connects to the server, given as "host" or "host:port" (port 25 when
	 * none is given), reads its greeting and says HELO.
	 */
	public Smtp(String server) throws IOException
		{
		String host = server;
		int port = 25;
		int colon = server.lastIndexOf(':');
		if (colon != -1)
			{
			host = server.substring(0, colon);
			port = Integer.parseInt(server.substring(colon+1).trim());
			}
		socket = new Socket(host, port);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		reply(220);
		command("HELO " + InetAddress.getLocalHost().getHostName(), 250);
		}

	/**
	 * Reads one reply, all its lines, and throws when its code is not the
	 * expected one.
	 */
	void reply(int code) throws IOException
		{
		String line = reader.readLine();
		String all = line;
		// "250-..." lines go on to the next one; "250 ..." ends the reply.
		while (line != null && line.length() > 3 && line.charAt(3) == '-')
			{
			line = reader.readLine();
			all = all + "\n" + line;
			}
		if (line == null || !line.startsWith(String.valueOf(code)))
			{
			socket.close();
			throw new IOException("SMTP server replied: " + all);
			}
		}

	void command(String line, int code) throws IOException
		{
		writer.print(line + "\r\n");
		writer.flush();
		reply(code);
		}

	public void from(String address) throws IOException
		{
		command("MAIL FROM:<" + address + ">", 250);
		}

	public void to(String address) throws IOException
		{
		command("RCPT TO:<" + address + ">", 250);
		}

	/**
	 * Starts the message and returns a writer for its headers and body.
	 * Its lines go out with CRLF, and a line that starts with "." gets a
	 * second one so that the server does not take it for the end.
	 */
	public PrintWriter getOutputStream() throws IOException
		{
		command("DATA", 354);
		lastChar = '\n';
		message = new PrintWriter(new FilterWriter(writer)
			{
			public void write(int c) throws IOException
				{
				if (c == '\n' && lastChar != '\r') {out.write('\r');}
				if (c == '.' && lastChar == '\n') {out.write('.');}
				out.write(c);
				lastChar = c;
				}
			public void write(char[] buf, int off, int len) throws IOException
				{
				for (int i=off; i<off+len; i++) {write(buf[i]);}
				}
			public void write(String str, int off, int len) throws IOException
				{
				for (int i=off; i<off+len; i++) {write(str.charAt(i));}
				}
			});
		return message;
		}

	/** Ends the message with the lone "." line and reads the server's answer. */
	public void sendMessage() throws IOException
		{
		message.flush();
		if (lastChar != '\n') {writer.print("\r\n");}
		command(".", 250);
		}

	/** Says QUIT and closes the connection. */
	public void close() throws IOException
		{
		command("QUIT", 221);
		socket.close();
		}
	}
