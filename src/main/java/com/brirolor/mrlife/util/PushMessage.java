/*
 * Holds one push frame's command, version and content bytes. GetBytes writes the frame as two
 * shorts and an int, all big-endian, followed by the content. The constructor and SetMsgContent
 * both keep content non-null, so GetBytes and GetMsgContent never meet a null array.
 */
package com.brirolor.mrlife.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * One push frame: an 8-byte big-endian header (cmd, version, content length) and UTF-8 content.
 */
public class PushMessage {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private short cmd;
	private short version;
	private int length;
	private byte[] content = new byte[0];

	public PushMessage() {
	}

	public PushMessage(short cmd, short version, int length, String content) {
		this.cmd = cmd;
		this.version = version;
		this.length = length;
		if (content != null) {
			this.content = content.getBytes(UTF8);
		}
	}

	/**
	 * The header carries the length of the UTF-8 content actually written.
	 */
	public byte[] GetBytes() {
		// Layout is 2 bytes cmd, 2 bytes version, 4 bytes length, then the content. For example,
		// content "hi" gives 10 bytes with a length field of 2.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8 + content.length);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeShort(cmd);
			dos.writeShort(version);
			dos.writeInt(content.length);
			dos.write(content);
			dos.flush();
		} catch (IOException e) {
			// The catch is required by DataOutputStream's signature; writing into an in-memory
			// stream does not fail on I/O.
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	public short GetMsgCmd() {
		return cmd;
	}

	public String GetMsgContent() {
		return new String(content, UTF8);
	}

	public void SetMsgCmd(short cmd) {
		this.cmd = cmd;
	}

	public void SetMsgContentLength(int length) {
		this.length = length;
	}

	public void SetMsgContent(byte[] content) {
		// A null array is replaced by an empty one.
		this.content = content != null ? content : new byte[0];
	}
}
