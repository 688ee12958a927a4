package org.almetor.android.chattalk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The room that the service's /join answers with: {"id": room id, "users": [member ids]}.
 */
public class ChatRoom {
	private String id;
	private ArrayList<String> users = new ArrayList<String>();

	public ChatRoom(JSONObject json) {
		id = json.optString("id");
		JSONArray ja = json.optJSONArray("users");
		// A reply without "users" leaves the list empty rather than failing; a missing id becomes
		// the empty string.
		for (int i = 0; ja != null && i < ja.length(); i++) {
			users.add(ja.optString(i));
		}
	}

	public String getId() {
		return id;
	}

	public ArrayList<String> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<String> users) {
		this.users = users;
	}
}
