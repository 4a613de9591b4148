/*
 * Plain data holder for one chat message, filled and read through public fields.
 */
package com.tools.whatsbox.groupchat;

public class Message {
	public String idReceiver;
	public String idSender;
	public String text;
	public long timestamp;
	public boolean isImage;
	public String username;
	public String groupName;
	public long gender;
}
