// Stand-in for the SMS network behind JSR-120 (javax.wireless.messaging): replaces the
// org.microemu.cldc.sms.Connection of microemu-jsr-120 2.0.3, which does nothing, so this class
// must come before that jar on the classpath. MicroEmulator's Connector opens "sms://..." URLs
// through a class of this name.
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * An SMS connection over a folder that stands for the network: the system property
 * {@code sms.dir}, else "sms" in the temporary folder. "sms://+number[:port]" is a client that
 * sends each message as one file; "sms://:port" is a server that takes the files addressed to its
 * port and to this phone's number, the system property {@code sms.number} (a message to another
 * phone stays for it), tells its listener and hands them out through receive(). A message file
 * is a few header lines ("To: +number[:port]", "From: " the system property {@code sms.number},
 * "Type: text" or "binary", "Date: " milliseconds), an empty line and the payload (text in UTF-8).
 * Files are written under a temporary name and renamed, so a reader never sees half a message;
 * a server deletes each file it takes.
 */
public class Connection implements MessageConnection, ClosedConnection {

	/** How often a server looks into the folder, in milliseconds. */
	private static final long POLL_MILLIS = 500;

	private static int sequence = 0;

	private File folder;
	/** The URL given to open. */
	private String url;
	/** The server's port, or -1 for a client. */
	private int serverPort = -1;

	private MessageListener listener = null;
	private final LinkedList<Message> inbox = new LinkedList<Message>();
	private boolean closed = false;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!name.startsWith("sms://")) {
			throw new IllegalArgumentException("not an sms URL: " + name);
		}
		url = name;
		folder = new File(System.getProperty("sms.dir", new File(System.getProperty("java.io.tmpdir"), "sms").getPath()));
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot make the SMS folder " + folder);
		}
		String target = name.substring("sms://".length());
		if (target.startsWith(":")) {
			serverPort = Integer.parseInt(target.substring(1));
			Thread poller = new Thread(this::poll, "SMS port " + serverPort);
			poller.setDaemon(true);
			poller.start();
		}
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, serverPort < 0 ? url : null);
	}

	public Message newMessage(String type, String address) {
		if (TEXT_MESSAGE.equals(type)) {
			return new Text(address, null);
		} else if (BINARY_MESSAGE.equals(type)) {
			return new Binary(address, null);
		}
		throw new IllegalArgumentException("message type " + type);
	}

	/** Segments of 160 GSM characters (70 other), 153 (67) each when split; binary 140, 133. */
	public int numberOfSegments(Message message) {
		int length;
		int single;
		int part;
		if (message instanceof TextMessage) {
			String text = ((TextMessage) message).getPayloadText();
			length = text == null ? 0 : text.length();
			boolean plain = text == null || text.chars().allMatch(c -> c < 128);
			single = plain ? 160 : 70;
			part = plain ? 153 : 67;
		} else {
			byte[] data = ((BinaryMessage) message).getPayloadData();
			length = data == null ? 0 : data.length;
			single = 140;
			part = 133;
		}
		int segments = length <= single ? 1 : (length + part - 1) / part;
		return segments <= 3 ? segments : 0;
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		String address = message.getAddress();
		if (address == null || !address.startsWith("sms://") || address.startsWith("sms://:")) {
			throw new IllegalArgumentException("no receiver: " + address);
		}
		byte[] payload;
		String type;
		if (message instanceof TextMessage) {
			String text = ((TextMessage) message).getPayloadText();
			payload = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
			type = TEXT_MESSAGE;
		} else {
			payload = ((BinaryMessage) message).getPayloadData();
			type = BINARY_MESSAGE;
		}
		long now = System.currentTimeMillis();
		String header = "To: " + address.substring("sms://".length()) + "\nFrom: " + System.getProperty("sms.number", "")
				+ "\nType: " + type + "\nDate: " + now + "\n\n";
		String name;
		synchronized (Connection.class) {
			name = now + "-" + (++sequence) + ".sms";
		}
		File part = new File(folder, name + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			out.write(header.getBytes(StandardCharsets.UTF_8));
			if (payload != null) {
				out.write(payload);
			}
		} finally {
			out.close();
		}
		if (!part.renameTo(new File(folder, name))) {
			throw new IOException("cannot send " + part);
		}
	}

	public Message receive() throws IOException {
		if (serverPort < 0) {
			throw new IOException("receive needs a server connection sms://:port");
		}
		synchronized (inbox) {
			try {
				while (inbox.isEmpty() && !closed) {
					inbox.wait();
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException("receive interrupted");
			}
			if (inbox.isEmpty()) {
				throw new InterruptedIOException("connection closed");
			}
			return inbox.removeFirst();
		}
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		synchronized (inbox) {
			this.listener = listener;
		}
	}

	public void close() throws IOException {
		synchronized (inbox) {
			closed = true;
			listener = null;
			inbox.notifyAll();
		}
	}

	/** Server thread: takes the files addressed to the port, oldest first, until closed. */
	private void poll() {
		while (true) {
			synchronized (inbox) {
				if (closed) {
					return;
				}
			}
			File[] files = folder.listFiles((dir, n) -> n.endsWith(".sms"));
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					try {
						take(file);
					} catch (IOException e) {
						System.err.println("SMS " + file + ": " + e);
					}
				}
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void take(File file) throws IOException {
		byte[] bytes = readAll(file);
		int end = indexOf(bytes, "\n\n".getBytes(StandardCharsets.ISO_8859_1));
		if (end < 0) {
			throw new IOException("no empty line after the header");
		}
		String to = "", from = "", type = TEXT_MESSAGE;
		long date = file.lastModified();
		for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n")) {
			int colon = line.indexOf(':');
			String key = colon < 0 ? line.trim() : line.substring(0, colon).trim();
			String value = colon < 0 ? "" : line.substring(colon + 1).trim();
			if ("To".equalsIgnoreCase(key)) {
				to = value;
			} else if ("From".equalsIgnoreCase(key)) {
				from = value;
			} else if ("Type".equalsIgnoreCase(key)) {
				type = value;
			} else if ("Date".equalsIgnoreCase(key)) {
				date = Long.parseLong(value);
			}
		}
		int colon = to.lastIndexOf(':');
		if (colon < 0 || !String.valueOf(serverPort).equals(to.substring(colon + 1))
				|| !to.substring(0, colon).equals(System.getProperty("sms.number"))) {
			return;
		}
		// Only the connection that renames the file first gets it.
		File taken = new File(folder, file.getName() + ".taken");
		if (!file.renameTo(taken)) {
			return;
		}
		taken.delete();
		byte[] payload = Arrays.copyOfRange(bytes, end + 2, bytes.length);
		Message message = BINARY_MESSAGE.equals(type) ? new Binary("sms://" + from, payload)
				: new Text("sms://" + from, new String(payload, StandardCharsets.UTF_8));
		((Sms) message).timestamp = new Date(date);
		MessageListener target;
		synchronized (inbox) {
			inbox.addLast(message);
			inbox.notifyAll();
			target = listener;
		}
		if (target != null) {
			target.notifyIncomingMessage(this);
		}
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int indexOf(byte[] bytes, byte[] part) {
		outer: for (int i = 0; i + part.length <= bytes.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (bytes[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Address and time of a message; the time is set when it is received. */
	abstract static class Sms implements Message {
		private String address;
		Date timestamp = null;

		Sms(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}
	}

	static class Text extends Sms implements TextMessage {
		private String text;

		Text(String address, String text) {
			super(address);
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	static class Binary extends Sms implements BinaryMessage {
		private byte[] data;

		Binary(String address, byte[] data) {
			super(address);
			this.data = data;
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
