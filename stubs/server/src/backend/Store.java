// Stand-in for the app's backend: the server's whole store, kept in memory and saved
// as one JSON file in the data folder after each change.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

	public static class User {
		public int id;
		public String email, password, name, displayName, bDate, desc = "", img, vidPath;
		public int regMode = 1;
		public boolean verified, pro, resetPending, resetOk; // reset: code asked, then code verified
		public String code; // the one-time code last made for this user
		public String leaveReason; // set when the account is deactivated; it then can't log in
		public long created;
		public int downloads;
		public Set<Integer> following = new LinkedHashSet<>();
		public Set<String> hashtags = new LinkedHashSet<>(); // lower case, with '#'
		public List<Map<String, Object>> social = new ArrayList<>(); // linked accounts (SocialInfo)
	}

	public static class Post {
		public int id, parId, uId;
		public String conType = "i", cV, title = "", extraInfo = "{}", uniqueId, eventId, eventDetailsId, esn, url;
		public List<String> tags = new ArrayList<>();
		public List<Integer> channels = new ArrayList<>(); // empty = public
		public Set<Integer> likes = new LinkedHashSet<>();
		public List<Integer> sharedTo = new ArrayList<>();
		public int shares, views;
		public boolean hls;
		public long created, updated;
	}

	public static class Comment {
		public int id, exId, parentExId, uId;
		public String text;
		public long date;
	}

	/** A 1-to-1 friend channel or a named group; each member row has its own id (pid). */
	public static class Channel {
		public int id, admin;
		public boolean group;
		public String name = "", img = "";
		public List<int[]> members = new ArrayList<>(); // {pid, userId}
	}

	/** Something a user did; both notification streams are built from these. */
	public static class Act {
		public int id, act, uId, exId, ref; // ref: the comment of a comment act
		public String extra = "{}";
		public List<Integer> to = new ArrayList<>(); // receivers named by the act (shares)
		public long time;
	}

	public static class Event {
		public long id;
		public String name, thumbnail = "", tags = "";
		public long ownerId;
		public boolean isPublic = true;
		public Double lat, lng;
	}

	public static class Report {
		public int uId;
		public String kind, target, type, message;
		public long time;
	}

	public int nextId = 1000;
	public long nextEventId = 5704393160700000L;
	public String androidVersion = "1";
	public List<User> users = new ArrayList<>();
	public List<Post> posts = new ArrayList<>();
	public List<Comment> comments = new ArrayList<>();
	public List<Channel> channels = new ArrayList<>();
	public List<Act> acts = new ArrayList<>();
	public List<Event> events = new ArrayList<>();
	public List<JsonObject> templates = new ArrayList<>(); // EventsDataDTO objects
	public Map<String, String> hashtags = new LinkedHashMap<>(); // lower case -> as first written
	public Map<String, String> pushTokens = new LinkedHashMap<>();
	public Set<String> seen = new LinkedHashSet<>(); // notification ids marked seen
	public Map<String, String> uploads = new LinkedHashMap<>(); // running upload keys -> media path
	public List<Report> reports = new ArrayList<>();
	public JsonObject batchConfig = new JsonObject();

	static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create(); // the saved file
	static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create(); // replies
	transient Path file;

	static Store load(Path file, Path seed) throws Exception {
		Path from = Files.exists(file) ? file : seed;
		Store s = GSON.fromJson(Files.readString(from, StandardCharsets.UTF_8), Store.class);
		if (from == file) // templates seeded after this store was made
			for (JsonObject t : GSON.fromJson(Files.readString(seed, StandardCharsets.UTF_8), Store.class).templates)
				if (s.template(t.get("eventDataId").getAsLong()) == null) s.templates.add(t);
		if (from == file) // accounts seeded after this store was made
			for (User u : GSON.fromJson(Files.readString(seed, StandardCharsets.UTF_8), Store.class).users)
				if (s.userByEmail(u.email) == null && s.user(u.id) == null) s.users.add(u);
		s.file = file;
		return s;
	}

	synchronized void save() {
		try {
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			Server.log("could not save the store: " + e);
		}
	}

	int newId() {
		while (user(nextId) != null) nextId++; // skips the team accounts' fixed ids
		return nextId++;
	}

	User user(int id) {
		for (User u : users) if (u.id == id) return u;
		return null;
	}

	User userByEmail(String email) {
		if (email == null) return null;
		for (User u : users) if (email.trim().equalsIgnoreCase(u.email)) return u;
		return null;
	}

	Post post(int id) {
		for (Post p : posts) if (p.id == id) return p;
		return null;
	}

	Channel channel(int id) {
		for (Channel c : channels) if (c.id == id) return c;
		return null;
	}

	Event event(long id) {
		for (Event e : events) if (e.id == id) return e;
		return null;
	}

	Event eventByName(String name) {
		for (Event e : events) if (e.name.equalsIgnoreCase(name)) return e;
		return null;
	}

	JsonObject template(long id) {
		for (JsonObject t : templates) if (t.get("eventDataId").getAsLong() == id) return t;
		return null;
	}
}
