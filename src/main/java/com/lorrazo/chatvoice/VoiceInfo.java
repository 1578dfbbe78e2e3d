package com.lorrazo.chatvoice;

import java.util.Map;

/**
 * One voice message: its file name (newName, under bafiles/.record/), the name it was recorded
 * under, its length in seconds and whether it is playing now.
 */
public class VoiceInfo {
	private String newName;
	private String oldName;
	private int time;
	private boolean play;

	public VoiceInfo(Map<String, Object> map) {
		if (map != null) {
			Object n = map.get("newName");
			if (n != null) newName = n.toString();
		}
	}

	public String getNewName() { return newName; }
	public void setNewName(String newName) { this.newName = newName; }
	public String getOldName() { return oldName; }
	public void setOldName(String oldName) { this.oldName = oldName; }
	public int getTime() { return time; }
	public void setTime(int time) { this.time = time; }
	public boolean isPlay() { return play; }
	public void setPlay(boolean play) { this.play = play; }
}
