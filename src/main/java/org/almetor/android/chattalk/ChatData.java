package org.almetor.android.chattalk;

/**
 * One line of the chat list: who sent it, the name shown with it, the text and its mode (0 another
 * member's line, 1 the user's own, 2 a room notice, 3 a server notice).
 */
public class ChatData {
	private String id;
	private String name;
	private String message;
	/**
	 * Nothing checks the range here; the tests expect 1 for a line the user sent.
	 */
	private int mode;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
}
