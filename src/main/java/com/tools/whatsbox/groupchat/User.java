package com.tools.whatsbox.groupchat;

/**
 * User profile record whose constructor fills status and message with default values.
 */
public class User {
	public String name;
	public String email;
	public String avata;
	public Status status;
	public Message message;


	/**
	 * Name, email and avatar stay null; the status starts offline at time 0, and the message has
	 * ids "0" and empty text.
	 */
	public User() {
		status = new Status();
		message = new Message();
		status.isOnline = false;
		status.timestamp = 0;
		message.idReceiver = "0";
		message.idSender = "0";
		message.text = "";
		message.timestamp = 0;
	}
}
