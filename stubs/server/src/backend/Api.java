// Stand-in for the app's backend: the handler table. Every reply is computed from the
// request and the store (Store); shapes follow what the app parses (../shared/survey/endpoints.md).
package backend;

import backend.Server.Raw;
import backend.Server.Req;
import backend.Store.Act;
import backend.Store.Channel;
import backend.Store.Comment;
import backend.Store.Event;
import backend.Store.Post;
import backend.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Api {

	interface H {
		Object run(Req r) throws Exception;
	}

	final Store store;
	final Path media, seedMedia;
	final Map<String, H> routes = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	static final String APP = "https://app.example/", CDN = "https://cdn.app.example/";
	static final int HIDDEN_POST = 5674; // the app always drops this id from the home feed

	Api(Store store, Path media, Path seedMedia) {
		this.store = store;
		this.media = media;
		this.seedMedia = seedMedia;
		// The team accounts the app names by profile id: the batch screen offers them as posting
		// accounts (BatchContentUploaderActivity.userIds) and 182 may schedule auto posts.
		for (int id : new int[] {182, 172, 235, 369, 401, 451, 896, 899, 900, 901, 902, 903, 982, 1123})
			if (store.user(id) == null) {
				User u = new User();
				u.id = id;
				u.name = "team" + id;
				u.displayName = "Team " + id;
				u.verified = true;
				u.created = System.currentTimeMillis();
				store.users.add(u);
			}
		String pa = "api/profileapi/", ix = "api/ixnorix/", ch = "api/channelapi/", ev = "api/eventapi/", wm = "webmaths/";
		// accounts
		on(pa + "registerusernew", this::register);
		on(pa + "resendcode", r -> sendCode(r, "Verification code sent"));
		on(pa + "forgotpasswordnew", r -> {
			Object out = sendCode(r, "Verification code sent");
			if (findUser(r) != null) findUser(r).resetPending = true;
			return out;
		});
		on(pa + "verifynew", this::verify);
		on(pa + "loginnew", this::login);
		on(pa + "checkuserexists", r -> findUser(r) == null ? ok("Available") : fail("User already exists"));
		on(pa + "updatepassword", this::updatePassword);
		on(pa + "changepassword", this::changePassword);
		on(pa + "deactivateaccount", this::deactivate);
		on(pa + "androidversion", r -> ok(store.androidVersion));
		// profiles
		on(pa + "getuserinfo", r -> userDto(need(r.num("uId", 0)), r.num("pId", r.num("uId", 0))));
		on(pa + "getrelativeuser", r -> userDto(need(r.num("pId", 0)), r.num("uId", 0)));
		on(pa + "getuserbasicinfo", r -> userDto(need(r.num("infoUserId", 0)), r.num("uId", 0)));
		on(pa + "getuserdescription", r -> ok(need(r.num("uId", 0)).desc));
		on(pa + "setuserdescription", r -> {
			// the query's value first, as a servlet's getParameter gives it (the form repeats it encoded once more)
			need(me(r)).desc = r.query.getOrDefault("userDesc", r.get("userDesc"));
			return ok("Description updated");
		});
		on(pa + "username", this::setUsername);
		on(pa + "displayname", r -> {
			String n = r.get("displayname").trim();
			if (n.isEmpty()) return fail("Profile name not available");
			need(me(r)).displayName = n;
			return ok(n);
		});
		on(pa + "deleteprofileimage", r -> {
			need(me(r)).img = null;
			return ok("Profile image deleted");
		});
		on(pa + "updatevideopath", r -> {
			need(me(r)).vidPath = r.get("videoPath");
			return ok("Video updated");
		});
		on(pa + "deletevideopath", r -> {
			need(me(r)).vidPath = null;
			return ok("Video deleted");
		});
		on(pa + "report", r -> report(r, "user", r.get("concernUser")));
		on(pa + "getinfo", r -> report(r, "clientinfo", r.get("info")));
		on(pa + "content/downloaded", r -> ok(String.valueOf(++need(me(r)).downloads)));
		on(pa + "followunfollowuser", r -> toggleFollow(need(me(r)), need(r.num("anotherUid", 0))));
		on(pa + "getuserfollowership", r -> {
			User u = need(me(r));
			return u.following.contains(r.num("anotherUid", 0)) ? ok("Following") : fail("Not following");
		});
		on(pa + "getfollowersfollowinguserlist", this::followList);
		// notifications
		on(pa + "notifications", r -> Map.of("data", page(notifications(me(r), false), r)));
		on(pa + "followernotifications", r -> Map.of("data", page(notifications(me(r), true), r)));
		on(pa + "notification/seen", this::markSeen);
		on(pa + "notification/pending", r -> ok(String.valueOf(unseen(me(r)) > 0)));
		on(pa + "notification/status", r -> ok(String.valueOf(unseen(me(r)))));
		// push tokens and social accounts
		on(wm + "gcmservice", r -> {
			need(me(r));
			store.pushTokens.put(String.valueOf(me(r)), r.get("token"));
			return ok("Token saved");
		});
		on(wm + "fblogin", r -> social(r, "facebook"));
		on(wm + "twitterserve", r -> social(r, "twitter"));
		on(wm + "updateprofile", this::socialSetting);
		on("api/facebookapi/getpages", r -> userDto(need(me(r)), me(r)));
		// uploads
		on(wm + "uploadblob", this::upload);
		on(wm + "uploadchunkedblob", this::uploadChunk);
		on(wm + "uploadhls", this::uploadHls);
		// posts
		on("postrender", this::postRender);
		on(ix + "poststatus", this::postStatus);
		on(ix + "singlepost", r -> {
			Post p = store.post(r.num("exId", 0));
			return p == null || !visible(p, me(r)) ? new Raw(404, "text/plain", "no such post".getBytes()) : item(p, me(r));
		});
		on(ix + "userthreads", r -> feed(r, p -> p.id == p.parId && p.id != HIDDEN_POST && inHome(p, me(r)), false));
		on(ix + "hashtagthreads", this::hashtagFeed);
		on(ix + "usercontent", r -> feed(r, p -> p.uId == r.num("pId", me(r)), false));
		on(ix + "likedcontent", r -> feed(r, p -> p.likes.contains(r.num("pId", me(r))), false));
		on(ix + "threadcontent", r -> feed(r, p -> p.parId == r.num("parentId", -1) && p.id != p.parId, true)); // the reactions: the app adds the thread
		on(ix + "eventthreads", r -> feed(r, p -> r.get("eventDataId").equals(p.eventDetailsId), false));
		on(ix + "search", this::search);
		on(ix + "like", this::like);
		on(ix + "sharecount", r -> ok(String.valueOf(++needPost(r).shares)));
		on(ix + "sharecontent", this::shareContent);
		on(ix + "updatehashtags", this::updateHashtags);
		on(ix + "report", r -> report(r, "post", r.get("exId")));
		on("posting/repost.jsp", this::deletePost);
		on("remoteclick", r -> {
			Post p = store.post(r.num("ceid", 0));
			boolean fresh = p != null && !p.likes.contains(r.num("uid", 0));
			return Map.of("status", fresh ? "success" : "already", "count", p == null ? 0 : p.likes.size());
		});
		on(ix + "urldata", this::urlData);
		// hashtags
		on(ix + "togglehashtagfollow", this::toggleHashtag);
		on(ix + "searchhashtags", this::searchHashtags);
		on(ix + "followinghashtags", r -> tagHolder(need(r.num("pId", me(r))).hashtags.stream().collect(Collectors.toList()), me(r), r));
		on(ix + "hashtaginfo", r -> tagHolder(List.of(tagKey(r.get("hashtag"))), me(r), r));
		// users, friends, groups
		on(ix + "searchusers", this::searchUsers);
		on(ix + "followingusers", r -> users(r, need(me(r)).following.stream().map(store::user).collect(Collectors.toList())));
		on(ix + "userlist", r -> channelItems(r, c -> !c.group));
		on(ch + "getchannel", r -> channelItems(r, c -> true));
		on(ch + "createchannel", this::createChannel);
		on(ch + "deletechannel", this::deleteChannel);
		on(ch + "getfriendship", r -> {
			Channel c = friendChannel(me(r), r.num("friendId", 0));
			List<Object> items = new ArrayList<>();
			if (c != null) items.add(channelItem(c, me(r)));
			return thumbs(items, items.size(), r, "success");
		});
		on(ch + "getgroups", this::groups);
		on(ch + "getgroupusers", this::groupUsers);
		on(ch + "creategroup", this::createGroup);
		on(ch + "addgroupuser", this::addGroupUsers);
		on(ch + "deletegroupuser", this::deleteGroupUser);
		on(ch + "deletegroup", this::deleteGroup);
		on(ch + "getthreadusers", this::threadUsers);
		// comments
		on(ix + "comments", this::comments);
		on(ix + "addcomment", this::addComment);
		on(ix + "deletecomment", this::deleteComment);
		// templates ("events")
		on(ev + "geteventsdata", r -> eventsDto(store.eventByName(tagKeyKeep(r.get("sKey"))), tagKeyKeep(r.get("sKey"))));
		on(ev + "template", r -> eventsDto(store.eventByName(tagKeyKeep(r.get("key"))), tagKeyKeep(r.get("key"))));
		on(ev + "geteventdata", r -> {
			JsonObject t = store.template(parseLong(r.get("eventDataId")));
			return t == null ? new Raw(404, "text/plain", "no such template".getBytes()) : t;
		});
		on(ev + "sharetemplate", r -> store.template(5704393160655997L));
		on(ev + "publicevents", this::publicEvents);
		on(ev + "eventsnearme", this::eventsNearMe);
		on(ev + "getdetailedeventwithname", r -> eventRows(e -> e.name.equalsIgnoreCase(tagKeyKeep(r.get("eventName")))));
		on(ev + "userevent", r -> ok(Store.JSON.toJson(store.events.stream().filter(e -> e.ownerId == me(r))
				.map(e -> Map.of("eventId", e.id, "eventName", e.name)).collect(Collectors.toList()))));
		on(ev + "deleteevent", this::deleteEvent);
		on(ev + "createevent", this::createEvent);
		on(ev + "createdynamicevent", this::createDynamicEvent);
		on(ev + "newcreatetemplate", this::newCreateTemplate);
		// batch posting configuration and the news feed calls
		on(ix + "feedbatch", r -> ok(store.batchConfig.toString()));
		on(ix + "feedlytoken", r -> ok(feedToken(need(me(r)), r.flag("refresh"))));
		on(ix + "feedlylabels", r -> store.hashtags.values());
		on(ix + "feedlycollections", r -> List.of("topic/" + tagKey(r.get("topic")).substring(1)));
		on(ix + "feedlystream", this::feedStream);
	}

	void on(String path, H h) {
		routes.put(path, h);
	}

	Object handle(Req r) throws Exception {
		H h = routes.get(r.path.toLowerCase(Locale.ROOT));
		if (h == null) return serveMedia(r);
		Object out;
		try {
			out = h.run(r);
		} catch (IllegalArgumentException e) {
			out = fail(e.getMessage());
		}
		store.save();
		return out;
	}

	// ---- small helpers

	static Map<String, Object> ok(String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", true);
		m.put("msg", msg);
		return m;
	}

	static Map<String, Object> fail(String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", false);
		m.put("msg", msg);
		return m;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static int me(Req r) {
		return r.num("uId", 0);
	}

	User need(int id) {
		User u = store.user(id);
		if (u == null) throw new IllegalArgumentException("User not found");
		return u;
	}

	Post needPost(Req r) {
		Post p = store.post(r.num("exId", 0));
		if (p == null) throw new IllegalArgumentException("Content not found");
		return p;
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static <T> List<T> page(List<T> all, Req r) {
		int s = Math.max(0, r.num("sId", 0)), n = r.num("inc", 20);
		if (n <= 0) n = 20;
		return s >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(s, Math.min(all.size(), s + n)));
	}

	/** "#Tag", "tag", "%23tag" -> "#tag" (the store's key of a hashtag). */
	static String tagKey(String t) {
		t = t == null ? "" : t.trim();
		while (t.startsWith("#")) t = t.substring(1);
		return "#" + t.toLowerCase(Locale.ROOT);
	}

	/** Same, keeping the case (event names such as "#WelderexTrending"). */
	static String tagKeyKeep(String t) {
		t = t == null ? "" : t.trim();
		while (t.startsWith("#")) t = t.substring(1);
		return "#" + t;
	}

	String tagName(String key) {
		return store.hashtags.getOrDefault(key, key);
	}

	String pic(User u) {
		if (u == null || u.img == null || u.img.isEmpty()) return "https://social-app.example/posting/user.png";
		return u.img.startsWith("http") ? u.img : APP + u.img;
	}

	String name(User u) {
		return u == null ? "" : (u.displayName != null && !u.displayName.isEmpty() ? u.displayName : u.name);
	}

	String code() {
		return String.format("%06d", random.nextInt(1000000));
	}

	// ---- accounts

	User findUser(Req r) {
		return store.userByEmail(r.get("email"));
	}

	Object register(Req r) {
		String email = r.get("email").trim(), name = r.get("name").trim();
		if (email.isEmpty() || r.get("password").isEmpty()) return fail("Email and password are required");
		User u = findUser(r);
		if (u != null && u.verified) return fail("User already exists");
		for (User o : store.users)
			if (o != u && o.name != null && o.name.equalsIgnoreCase(name)) name = name + "_" + store.nextId;
		if (u == null) {
			u = new User();
			u.id = store.newId();
			u.created = System.currentTimeMillis();
			store.users.add(u);
		}
		u.email = email;
		u.name = name.isEmpty() ? email.replaceAll("@.*", "") + "_" + u.id : name;
		u.displayName = u.name;
		u.password = r.get("password");
		u.bDate = r.get("bDate");
		u.regMode = r.num("regMode", 1);
		u.code = code();
		Server.log("ONE-TIME CODE for " + email + ": " + u.code);
		return ok("Verification code sent");
	}

	Object sendCode(Req r, String msg) {
		User u = findUser(r);
		if (u == null) return fail("Email not found");
		u.code = code();
		Server.log("ONE-TIME CODE for " + u.email + ": " + u.code);
		return ok(msg);
	}

	Object verify(Req r) {
		User u = findUser(r);
		if (u == null) return fail("User not found");
		// regMode 2: the number was already verified by the phone sign-in, which the app trusts
		boolean good = r.num("regMode", u.regMode) == 2 || (u.code != null && u.code.equals(r.get("vKey").trim()));
		if (!good) return fail("Invalid verification code");
		u.verified = true;
		u.resetOk = u.resetPending || r.num("regMode", u.regMode) == 2; // may now set a new password
		u.resetPending = false;
		u.code = null;
		return ok(Store.JSON.toJson(userDto(u, u.id)));
	}

	Object login(Req r) {
		User u = findUser(r);
		if (u == null) return fail("User not found");
		if (!u.password.equals(r.get("password"))) return fail("Invalid password");
		if (u.leaveReason != null) return fail("Account deactivated");
		if (!u.verified) {
			u.code = code();
			Server.log("ONE-TIME CODE for " + u.email + ": " + u.code);
			return fail("UNVERIFIED");
		}
		u.resetOk = false;
		return ok(Store.JSON.toJson(userDto(u, u.id)));
	}

	Object updatePassword(Req r) {
		User u = findUser(r);
		if (u == null) return fail("User not found");
		if (!u.resetOk) return fail("Verify the code first");
		if (r.get("password").isEmpty()) return fail("Password is empty");
		u.password = r.get("password");
		u.resetOk = false;
		return ok("Password changed");
	}

	Object changePassword(Req r) {
		User u = need(me(r));
		if (!u.password.equals(r.get("currentPassword"))) return fail("Invalid password");
		u.password = r.get("newPassword");
		return ok("Password changed");
	}

	Object deactivate(Req r) {
		User u = need(me(r));
		if (!u.password.equals(r.get("password"))) return fail("Invalid password");
		u.leaveReason = r.get("reason");
		return ok("Account deactivated");
	}

	Object setUsername(Req r) {
		User u = need(me(r));
		String n = r.get("username").trim();
		boolean free = !n.isEmpty() && n.matches("[A-Za-z0-9._]+");
		for (User o : store.users) if (o != u && n.equalsIgnoreCase(o.name)) free = false;
		if (free) u.name = n;
		return free ? ok(n) : fail("Username not available");
	}

	/** The UsersDTO the app parses, seen by viewer (follow and friend state). */
	Map<String, Object> userDto(User u, int viewer) {
		User v = store.user(viewer);
		Channel c = friendChannel(viewer, u.id);
		long followers = store.users.stream().filter(o -> o.following.contains(u.id)).count();
		List<Map<String, Object>> pages = new ArrayList<>();
		for (Map<String, Object> s : u.social)
			if (Boolean.TRUE.equals(s.get("isPage"))) pages.add(map("id", s.get("profileId"), "token", s.get("accessToken"), "name", s.get("displayName"), "isToPost", s.get("isToPost")));
		return map("Name", name(u), "displayName", name(u), "shortDisplayName", name(u), "uniqueName", u.name, "userName", u.name,
				"profileId", u.id, "stringProfileId", String.valueOf(u.id), "regMode", u.regMode, "email", viewer == u.id ? u.email : null,
				"imgUrl", pic(u), "vidPath", u.vidPath, "isProUser", u.pro, "proUser", u.pro, "deviceId", "device-" + u.id,
				"isActivated", u.verified, "isValid", u.verified, "userTag", u.desc,
				"followers", (int) followers, "following", u.following.size(),
				"friends", (int) store.channels.stream().filter(ch -> !ch.group && member(ch, u.id)).count(),
				"apl", v != null && v.following.contains(u.id), "channelId", c == null ? "" : String.valueOf(c.id),
				"sih", map("accountType", u.social.isEmpty() ? "app" : "social", "socialInfo", u.social),
				"tokenTableDTO", map("profileId", u.id, "pageInfo", Store.JSON.toJson(Map.of("data", pages))));
	}

	Object report(Req r, String kind, String target) {
		Store.Report rep = new Store.Report();
		rep.uId = me(r);
		rep.kind = kind;
		rep.target = target;
		rep.type = r.get("reportType");
		rep.message = r.get("message");
		rep.time = System.currentTimeMillis();
		store.reports.add(rep);
		if (kind.equals("clientinfo")) Server.log("client info from " + rep.uId + ": " + target);
		return ok("Reported");
	}

	// ---- follows

	Object toggleFollow(User me, User other) {
		if (me.id == other.id) return fail("You cannot follow yourself");
		if (me.following.remove(other.id)) return ok("You unfollowed " + name(other));
		me.following.add(other.id);
		return ok("You are following " + name(other));
	}

	Object followList(Req r) {
		if (r.flag("forHashtag")) {
			String tag = tagKey(r.get("tag"));
			Map<?, ?> out = (Map<?, ?>) users(r, store.users.stream().filter(u -> u.hashtags.contains(tag)).collect(Collectors.toList()));
			if (((List<?>) out.get("thumbnailContainer")).isEmpty()) out.remove("thumbnailContainer"); // no list: the app says no followers / no more
			return out;
		}
		User u = need(parseInt(r.get("tag"), me(r)));
		List<User> list = r.flag("isToGetFollowing")
				? u.following.stream().map(store::user).collect(Collectors.toList())
				: store.users.stream().filter(o -> o.following.contains(u.id)).collect(Collectors.toList());
		return users(r, list);
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	Object users(Req r, List<User> list) {
		list.removeIf(u -> u == null);
		List<Object> items = page(list, r).stream().map(u -> userItem(u, me(r))).collect(Collectors.toList());
		return thumbs(items, list.size(), r, "success");
	}

	Map<String, Object> userItem(User u, int viewer) {
		User v = store.user(viewer);
		Channel c = friendChannel(viewer, u.id);
		boolean follows = v != null && v.following.contains(u.id);
		return map("eid", u.id, "pId", u.id, "aN", name(u), "aL", u.name, "pI", pic(u), "desc", u.desc,
				"isLiked", follows, "liked", follows, "isT", c != null, "channelId", c == null ? "" : String.valueOf(c.id));
	}

	Object searchUsers(Req r) {
		String q = r.get("q").trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
		List<User> hits = store.users.stream().filter(u -> u.id != me(r) && u.verified && (q.isEmpty()
				|| String.valueOf(u.id).equals(q) || (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(q))
				|| name(u).toLowerCase(Locale.ROOT).contains(q))).collect(Collectors.toList());
		return users(r, hits);
	}

	// ---- posts

	boolean member(Channel c, int uId) {
		for (int[] m : c.members) if (m[1] == uId) return true;
		return false;
	}

	boolean visible(Post p, int viewer) {
		if (p.channels.isEmpty() || p.uId == viewer) return true;
		for (Channel c : store.channels)
			if ((p.channels.contains(c.id) || p.sharedTo.contains(c.id)) && member(c, viewer)) return true;
		return false;
	}

	boolean inHome(Post p, int viewer) {
		User v = store.user(viewer);
		if (v == null || !visible(p, viewer)) return false;
		if (p.uId == viewer || v.following.contains(p.uId) || !p.channels.isEmpty()) return true;
		for (String t : p.tags) if (v.hashtags.contains(tagKey(t))) return true;
		return false;
	}

	Map<String, Object> item(Post p, int viewer) {
		User a = store.user(p.uId);
		long comments = store.comments.stream().filter(c -> c.exId == p.id).count();
		boolean liked = p.likes.contains(viewer);
		JsonObject clips = new JsonObject(); // tInfo: the thread's clips keyed by id, as the app keeps them; tCnt: their number
		for (Post o : store.posts) if (o.parId == p.parId) clips.addProperty(String.valueOf(o.id), CDN.substring(0, CDN.length() - 1) + "/" + o.id);
		return map("eid", p.id, "tInfo", clips.toString(), "parId", p.parId, "cV", p.cV, "th", p.cV, "conType", p.conType, "cTyp", p.conType.startsWith("video") ? "video" : p.conType,
				"pt", String.join(",", p.tags), "eT", p.title, "desc", p.title, "pId", p.uId, "aN", name(a), "aL", a == null ? "" : a.name,
				"uL", APP + "user/" + (a == null ? "" : a.name), "pI", pic(a), "cD", p.created, "tUt", p.updated,
				"ogDt", new Date(p.created).toString(), "tCnt", clips.size(), "comCnt", String.valueOf(comments),
				"noLk", String.valueOf(p.likes.size()), "noVw", String.valueOf(p.views), "tcCount", (long) p.shares, "count", (long) p.shares,
				"rt", p.likes.size(), "rating", p.likes.size(), "isLiked", liked, "liked", liked, "isSeen", false,
				"isPublic", p.channels.isEmpty(), "isHls", p.hls, "isT", false, "channelId", p.channels.stream().map(String::valueOf).collect(Collectors.joining(",")),
				"eventId", p.eventId, "eventDetailId", p.eventDetailsId, "extraInfo", p.extraInfo, "esn", p.esn, "link", p.url,
				"selfContent", p.uId == viewer, "thTyp", p.id == p.parId ? "thread" : "reaction", "status", "posted", "grp", false,
				"atp", 0, "dpEId", 0, "isDw", false, "promo", false, "showNothig", false, "shareLinkEnabled", p.channels.isEmpty());
	}

	Map<String, Object> thumbs(List<Object> items, long c, Req r, String key) {
		return map("thTyp", "thread", "webSafeKey", key, "c", c, "startIndex", r.num("sId", 0),
				"endIndex", r.num("sId", 0) + items.size(), "inc", r.num("inc", 20), "thumbnailContainer", items);
	}

	Object feed(Req r, Predicate<Post> which, boolean oldestFirst) {
		int viewer = me(r);
		Comparator<Post> order = Comparator.comparingLong(p -> p.created);
		List<Post> all = store.posts.stream().filter(p -> visible(p, viewer)).filter(which)
				.sorted(oldestFirst ? order : order.reversed()).collect(Collectors.toList());
		return thumbs(page(all, r).stream().map(p -> (Object) item(p, viewer)).collect(Collectors.toList()), all.size(), r, "success");
	}

	Object hashtagFeed(Req r) {
		String tag = tagKey(r.get("hashtag"));
		User v = store.user(me(r));
		String key = v != null && v.hashtags.contains(tag) ? "Following" : "Notfollowing";
		if (tag.equals("#trending")) { // the public feed: most liked and newest first
			List<Post> all = store.posts.stream().filter(p -> p.id == p.parId && p.channels.isEmpty())
					.sorted(Comparator.comparingInt((Post p) -> p.likes.size()).thenComparingLong(p -> p.created).reversed())
					.collect(Collectors.toList());
			return thumbs(page(all, r).stream().map(p -> (Object) item(p, me(r))).collect(Collectors.toList()), all.size(), r, key);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> out = (Map<String, Object>) feed(r, p -> p.id == p.parId && p.tags.stream().anyMatch(t -> tagKey(t).equals(tag)), false);
		out.put("webSafeKey", key);
		return out;
	}

	Object search(Req r) {
		String q = r.get("q").trim().toLowerCase(Locale.ROOT);
		@SuppressWarnings("unchecked")
		Map<String, Object> out = (Map<String, Object>) feed(r, p -> !q.isEmpty() && (p.title.toLowerCase(Locale.ROOT).contains(q)
				|| p.tags.stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).contains(q))
				|| name(store.user(p.uId)).toLowerCase(Locale.ROOT).contains(q)), false);
		out.put("c", (long) (r.num("sId", 0) + ((List<?>) out.get("thumbnailContainer")).size())); // the next cursor
		return out;
	}

	void act(int code, int uId, int exId, Object extra, List<Integer> to) {
		Act a = new Act();
		a.id = store.newId();
		a.act = code;
		a.uId = uId;
		a.exId = exId;
		a.extra = extra == null ? "{}" : Store.JSON.toJson(extra);
		if (to != null) a.to.addAll(to);
		a.time = System.currentTimeMillis();
		store.acts.add(a);
	}

	/** POST /postrender: a JSON body {uId, cType, data{...}, CHANNELS, parentId, UNIQUEID, thumb, ...}. */
	Object postRender(Req r) {
		JsonObject j = r.json != null ? r.json : new JsonObject();
		if (r.json == null) r.p.forEach(j::addProperty);
		JsonObject d = new JsonObject();
		JsonElement de = j.get("data");
		if (de != null && de.isJsonObject()) d = de.getAsJsonObject();
		else if (de != null && de.isJsonPrimitive()) try {
			d = JsonParser.parseString(de.getAsString()).getAsJsonObject();
		} catch (RuntimeException ignored) {
		}
		int uId = parseInt(str(j, "uId"), 0);
		need(uId);
		String unique = str(j, "UNIQUEID").isEmpty() ? str(j, "uniqueContentId") : str(j, "UNIQUEID");
		for (Post old : store.posts) // the same upload sent again: answer with the post it made
			if (!unique.isEmpty() && unique.equals(old.uniqueId) && old.uId == uId) return renderReply(old);
		Post p = new Post();
		p.id = store.newId();
		int parent = parseInt(str(j, "parentId"), 0);
		Post par = store.post(parent);
		p.parId = par != null ? par.parId : p.id;
		p.uId = uId;
		String ct = str(d, "cType").isEmpty() ? str(j, "cType") : str(d, "cType");
		p.conType = ct.isEmpty() ? "i" : ct;
		p.title = str(d, "title").trim();
		for (String t : str(d, "tags").split("[,\\s]+")) if (!t.isBlank()) p.tags.add(tagKeyKeep(t));
		for (String t : p.title.split("\\s+")) if (t.startsWith("#") && t.length() > 1 && !p.tags.contains(t)) p.tags.add(t);
		for (String t : p.tags) store.hashtags.putIfAbsent(tagKey(t), t);
		p.eventId = str(d, "eventId");
		p.eventDetailsId = str(d, "eventDetailsId");
		p.esn = str(d, "shortname");
		p.url = str(d, "url");
		p.extraInfo = str(j, "extraInfo").isEmpty() ? "{}" : str(j, "extraInfo");
		p.hls = "true".equals(str(j, "isHls"));
		p.uniqueId = unique;
		for (String c : str(j, "CHANNELS").split(",")) {
			Channel ch = store.channel(parseInt(c, 0));
			if (ch != null && member(ch, uId)) p.channels.add(ch.id);
		}
		p.created = p.updated = System.currentTimeMillis();
		p.cV = "c" + p.id + "_" + Long.toString(p.created, 36);
		String thumb = str(j, "thumb");
		if (!thumb.isEmpty()) write(p.cV + ".png", Base64.getMimeDecoder().decode(thumb));
		store.posts.add(p);
		if (par != null) {
			par.updated = p.created;
			act(106, uId, p.id, map("parentId", String.valueOf(par.id)), null);
		} else {
			act(101, uId, p.id, map("title", p.title), null);
		}
		return renderReply(p);
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	Map<String, Object> renderReply(Post p) {
		@SuppressWarnings("unchecked")
		Map<String, Object> act = new LinkedHashMap<>(item(p, p.uId));
		SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aa", Locale.US); // actJSON has text dates
		act.put("cD", f.format(new Date(p.created)));
		act.put("tUt", f.format(new Date(p.updated)));
		act.put("isSelfContent", true);
		act.put("isGrp", false);
		act.remove("count");
		act.remove("rt");
		act.remove("rating");
		return map("exmpId", String.valueOf(p.id), "actJSON", Store.JSON.toJson(act), "UNIQUEID", p.uniqueId);
	}

	Object postStatus(Req r) {
		String key = r.get("uniqueId");
		for (Post p : store.posts)
			if (key.equals(p.uniqueId) && p.uId == me(r)) {
				Map<String, Object> out = ok(Store.JSON.toJson(renderReply(p)));
				out.put("data", out.get("msg"));
				return out;
			}
		return fail("Not posted");
	}

	Object like(Req r) {
		Post p = needPost(r);
		int uId = need(me(r)).id;
		boolean like = !"false".equalsIgnoreCase(r.get("like"));
		if (like && p.likes.add(uId)) act(102, uId, p.id, map("emoName", "like"), null);
		if (!like && p.likes.remove(uId)) store.acts.removeIf(a -> a.act == 102 && a.uId == uId && a.exId == p.id);
		return ok(String.valueOf(p.likes.size()));
	}

	Object shareContent(Req r) {
		Post p = needPost(r);
		List<Integer> to = new ArrayList<>();
		for (String c : r.get("channelIds").split(",")) {
			Channel ch = store.channel(parseInt(c, 0));
			if (ch == null || !member(ch, me(r))) continue;
			if (!p.sharedTo.contains(ch.id)) p.sharedTo.add(ch.id);
			for (int[] m : ch.members) if (m[1] != me(r) && !to.contains(m[1])) to.add(m[1]);
		}
		if (to.isEmpty()) return fail("No friends to share with");
		act(107, me(r), p.id, null, to);
		return ok("Shared with " + to.size());
	}

	Object updateHashtags(Req r) {
		Post p = needPost(r);
		if (p.uId != me(r)) return fail("Only the author can edit hashtags");
		p.tags.clear();
		for (String t : r.get("hashtags").split("[,\\s]+")) if (!t.isBlank()) p.tags.add(tagKeyKeep(t));
		for (String t : p.tags) store.hashtags.putIfAbsent(tagKey(t), t);
		p.updated = System.currentTimeMillis();
		return ok(String.join(",", p.tags));
	}

	Object deletePost(Req r) {
		if (!"delete".equalsIgnoreCase(r.get("action"))) return fail("Unknown action");
		Post p = needPost(r);
		if (p.uId != me(r)) return fail("Only the author can delete");
		Set<Integer> gone = new LinkedHashSet<>();
		for (Post o : store.posts) if (o.id == p.id || (p.id == p.parId && o.parId == p.id)) gone.add(o.id);
		store.posts.removeIf(o -> gone.contains(o.id));
		store.comments.removeIf(c -> gone.contains(c.exId));
		store.acts.removeIf(a -> gone.contains(a.exId));
		return ok("Deleted");
	}

	Object urlData(Req r) {
		// No page is fetched: the data comes from the address itself.
		String url = r.get("url").trim();
		URI u;
		try {
			u = URI.create(url);
		} catch (IllegalArgumentException e) {
			return fail("Invalid url");
		}
		if (u.getHost() == null) return fail("Invalid url");
		String path = u.getPath() == null ? "" : u.getPath();
		List<String> words = new ArrayList<>();
		for (String w : path.split("[/\\-_.]+")) if (w.matches("[A-Za-z]{3,}") && !w.matches("html?|php|jsp|aspx?")) words.add(w.toLowerCase(Locale.ROOT));
		String title = words.isEmpty() ? u.getHost() : String.join(" ", words);
		return ok(Store.JSON.toJson(map("title", title.substring(0, 1).toUpperCase(Locale.ROOT) + title.substring(1),
				"description", url, "keywords", String.join(",", words), "imageUrl", CDN + "events-trending/camera_icon_image.png")));
	}

	// ---- hashtags

	Object toggleHashtag(Req r) {
		User u = need(me(r));
		String given = r.get("hashtag").trim(), key = tagKey(given);
		if (key.length() < 2) return fail("Hashtag is empty");
		store.hashtags.putIfAbsent(key, tagKeyKeep(given));
		if (u.hashtags.remove(key)) return ok("Hashtag " + given + " unfollowed");
		u.hashtags.add(key);
		return ok("Hashtag " + given + " followed");
	}

	Object searchHashtags(Req r) {
		String q = tagKey(r.get("q")).substring(1);
		List<String> keys = store.hashtags.keySet().stream().filter(k -> k.contains(q)).collect(Collectors.toList());
		return tagHolder(keys, me(r), r);
	}

	Object tagHolder(List<String> keys, int viewer, Req r) {
		User v = store.user(viewer);
		List<Object> rows = new ArrayList<>();
		for (String k : page(keys, r)) {
			long users = store.users.stream().filter(u -> u.hashtags.contains(k)).count();
			long posts = store.posts.stream().filter(p -> p.tags.stream().anyMatch(t -> tagKey(t).equals(k))).count();
			rows.add(map("id", (long) Math.abs(k.hashCode()), "hashtag", tagName(k), "userId", (long) viewer,
					"following", v != null && v.hashtags.contains(k), "totalUsers", (int) users, "totalContents", (int) posts));
		}
		int s = r.num("sId", 0);
		return map("sI", s, "eI", s + rows.size(), "inc", r.num("inc", 20), "thC", rows);
	}

	// ---- friends and groups

	Channel friendChannel(int a, int b) {
		for (Channel c : store.channels) if (!c.group && member(c, a) && member(c, b) && a != b) return c;
		return null;
	}

	Channel newChannel(boolean group, String name, int admin) {
		Channel c = new Channel();
		c.id = store.newId();
		c.group = group;
		c.name = name;
		c.admin = admin;
		store.channels.add(c);
		return c;
	}

	void addMember(Channel c, int uId) {
		if (!member(c, uId)) c.members.add(new int[] {store.newId(), uId});
	}

	Object createChannel(Req r) {
		User me = need(me(r)), f = need(r.num("friendId", 0));
		if (me.id == f.id) return fail("You cannot add yourself");
		Channel c = friendChannel(me.id, f.id);
		if (c == null) {
			c = newChannel(false, "", me.id);
			addMember(c, me.id);
			addMember(c, f.id);
		}
		return ok(String.valueOf(c.id));
	}

	Object deleteChannel(Req r) {
		Channel c = store.channel(r.num("channelId", 0));
		if (c == null) c = friendChannel(me(r), r.num("friendId", 0));
		if (c == null || !member(c, me(r))) return fail("Not friends");
		store.channels.remove(c);
		return ok("Deleted");
	}

	Map<String, Object> channelItem(Channel c, int viewer) {
		if (c.group)
			return map("eid", c.id, "channelId", String.valueOf(c.id), "aN", c.name, "pI", c.img.isEmpty() ? "" : "https://media-host.example/" + c.img,
					"pId", c.admin, "grp", true, "isT", true, "tInfo", String.valueOf(c.members.size()));
		User f = null;
		for (int[] m : c.members) if (m[1] != viewer) f = store.user(m[1]);
		Map<String, Object> m = f == null ? map() : userItem(f, viewer);
		m.put("eid", c.id);
		m.put("channelId", String.valueOf(c.id));
		m.put("grp", false);
		m.put("isT", true);
		return m;
	}

	Object channelItems(Req r, Predicate<Channel> which) {
		List<Channel> mine = store.channels.stream().filter(c -> member(c, me(r))).filter(which).collect(Collectors.toList());
		return thumbs(page(mine, r).stream().map(c -> (Object) channelItem(c, me(r))).collect(Collectors.toList()), mine.size(), r, "success");
	}

	Object groups(Req r) {
		List<Object> out = new ArrayList<>();
		for (Channel c : store.channels)
			if (c.group && member(c, me(r))) out.add(map("name", c.name, "img", c.img, "adm", c.admin == me(r), "id", String.valueOf(c.id)));
		return ok(Store.JSON.toJson(out));
	}

	Channel needGroup(String id, int viewer) {
		Channel c = store.channel(parseInt(id, 0));
		if (c == null || !c.group || !member(c, viewer)) throw new IllegalArgumentException("Group not found");
		return c;
	}

	Object groupUsers(Req r) {
		Channel c = needGroup(r.get("groupId"), me(r));
		List<Object> rows = new ArrayList<>();
		for (int[] m : c.members) {
			User u = store.user(m[1]);
			rows.add(map("dispName", name(u), "img", pic(u), "guid", m[1], "pid", m[0]));
		}
		return ok(Store.JSON.toJson(Map.of("dataList", Store.JSON.toJson(rows))));
	}

	/** The friends behind a comma list of friend channel ids of the user. */
	List<Integer> friendsOf(String channelIds, int uId) {
		List<Integer> out = new ArrayList<>();
		for (String s : channelIds.split(",")) {
			Channel c = store.channel(parseInt(s, 0));
			if (c == null || !member(c, uId)) continue;
			for (int[] m : c.members) if (m[1] != uId && !out.contains(m[1])) out.add(m[1]);
		}
		return out;
	}

	Object createGroup(Req r) {
		User me = need(me(r));
		String name = r.get("groupName").trim();
		if (name.isEmpty()) return fail("Group name is empty");
		Channel g = newChannel(true, name, me.id);
		addMember(g, me.id);
		for (int f : friendsOf(r.get("channelIds"), me.id)) addMember(g, f);
		return ok(String.valueOf(g.id));
	}

	Object addGroupUsers(Req r) {
		Channel g = needGroup(r.get("groupId"), me(r));
		List<Integer> fs = friendsOf(r.get("channelIds"), me(r));
		for (int f : fs) addMember(g, f);
		return ok(String.valueOf(g.members.size()));
	}

	Object deleteGroupUser(Req r) {
		int pid = r.num("pId", 0);
		for (Channel c : store.channels)
			for (int[] m : c.members)
				if (c.group && m[0] == pid && (c.admin == me(r) || m[1] == me(r))) {
					c.members.remove(m);
					return ok("Removed");
				}
		return fail("Member not found");
	}

	Object deleteGroup(Req r) {
		Channel g = needGroup(r.get("groupId"), me(r));
		if (g.admin != me(r)) return fail("Only the admin can delete the group");
		store.channels.remove(g);
		return ok("Deleted");
	}

	Object threadUsers(Req r) {
		int parent = r.num("parentId", -1);
		Map<Integer, Integer> counts = new LinkedHashMap<>();
		for (Post p : store.posts) if (p.parId == parent && visible(p, me(r))) counts.merge(p.uId, 1, Integer::sum);
		List<Object> items = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			User u = store.user(e.getKey());
			if (u == null) continue;
			Map<String, Object> m = userItem(u, me(r));
			m.put("tInfo", String.valueOf(e.getValue()));
			items.add(m);
		}
		return thumbs(page(items, r), items.size(), r, "success");
	}

	// ---- comments

	Object comments(Req r) {
		int ex = r.num("exId", 0);
		List<Comment> all = store.comments.stream().filter(c -> c.exId == ex).sorted(Comparator.comparingLong((Comment c) -> c.date).reversed())
				.collect(Collectors.toList());
		List<Object> rows = page(all, r).stream().map(c -> (Object) map("id", (long) c.id, "comment", c.text, "commentDate", c.date,
				"userId", (long) c.uId, "exampleId", (long) c.exId, "parentExampleId", (long) c.parentExId, "parentCommentId", 0L,
				"isForComment", false)).collect(Collectors.toList());
		int s = r.num("sId", 0);
		return map("c", (long) all.size(), "comments", rows, "sI", s, "eI", s + rows.size(), "inc", r.num("inc", 20), "wSK", "success");
	}

	Object addComment(Req r) {
		User u = need(me(r));
		Post p = needPost(r);
		if (r.get("comment").isBlank()) return fail("Comment is empty");
		Comment c = new Comment();
		c.id = store.newId();
		c.exId = p.id;
		c.parentExId = parseInt(r.get("parentId"), p.parId);
		c.uId = u.id;
		c.text = r.get("comment");
		c.date = System.currentTimeMillis();
		store.comments.add(c);
		act(103, u.id, p.id, map("comment", c.text), null);
		store.acts.get(store.acts.size() - 1).ref = c.id;
		return ok(String.valueOf(c.id));
	}

	Object deleteComment(Req r) {
		Comment c = store.comments.stream().filter(x -> x.id == r.num("commentId", 0)).findFirst().orElse(null);
		if (c == null) return fail("Comment not found");
		if (c.uId != me(r)) return fail("Only your own comments can be deleted");
		store.comments.remove(c);
		store.acts.removeIf(a -> a.act == 103 && a.ref == c.id);
		return ok("Deleted");
	}

	// ---- notifications, built from the acts

	/**
	 * Own stream: likes (102), comments (103), reactions (106) on the user's posts, grouped per post
	 * and kind, and shares (107) to the user. Follow stream: posts (101), likes, comments and
	 * reactions by users the user follows (followIdentifier = that user) or in hashtags the user
	 * follows (hashTag). Ids: an act id, times 1000000 plus the receiver in the follow stream.
	 */
	List<Map<String, Object>> notifications(int uId, boolean followStream) {
		User me = store.user(uId);
		if (me == null) return new ArrayList<>();
		Map<String, List<Act>> groups = new LinkedHashMap<>();
		Map<String, Object[]> why = new HashMap<>();
		for (Act a : store.acts) {
			Post p = store.post(a.exId);
			if (a.uId == uId || p == null) continue;
			if (!followStream) {
				boolean mine = a.act == 107 ? a.to.contains(uId) : a.act != 101 && ownerOf(a, p) == uId;
				if (mine) groups.computeIfAbsent(a.act + ":" + (a.act == 106 ? p.parId : p.id), k -> new ArrayList<>()).add(a);
			} else if (a.act != 107 && visible(p, uId)) {
				String tag = p.tags.stream().filter(t -> me.hashtags.contains(tagKey(t))).findFirst().orElse(null);
				boolean byFollowed = me.following.contains(a.uId);
				if (byFollowed || (tag != null && (a.act == 101 || a.act == 106))) {
					String k = String.valueOf(a.id);
					groups.put(k, new ArrayList<>(List.of(a)));
					why.put(k, new Object[] {byFollowed ? a.uId : 0, tag == null ? "" : tag});
				}
			}
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map.Entry<String, List<Act>> g : groups.entrySet()) {
			List<Act> acts = g.getValue();
			Act last = acts.get(acts.size() - 1);
			User actor = store.user(last.uId);
			Post p = store.post(last.exId);
			long id = followStream ? last.id * 1000000L + uId : last.id;
			boolean seen = acts.stream().allMatch(a -> store.seen.contains((followStream ? "f" : "o") + (followStream ? a.id * 1000000L + uId : a.id)));
			Map<String, Object> n = map("id", id, "act", last.act, "actUid", last.uId, "actUserName", name(actor), "actUserImg", pic(actor),
					"contentImg", p.cV, "exId", p.id, "ruid", uId, "suid", last.uId, "exUid", p.uId, "count", (long) acts.stream().map(a -> a.uId).distinct().count(),
					"extraInfo", last.extra, "seen", seen, "uqName", actor == null ? "" : actor.name, "time", last.time);
			if (followStream) {
				n.put("followIdentifier", why.get(g.getKey())[0]);
				n.put("hashTag", why.get(g.getKey())[1]);
			}
			out.add(n);
		}
		out.sort(Comparator.comparingLong((Map<String, Object> n) -> (Long) n.get("time")).reversed());
		return out;
	}

	int ownerOf(Act a, Post p) {
		if (a.act == 106) {
			Post par = store.post(p.parId);
			return par == null ? -1 : par.uId;
		}
		return p.uId;
	}

	Object markSeen(Req r) {
		boolean follow = r.flag("isFollowNotification");
		int n = 0;
		for (String s : r.get("ids").split(",")) {
			long id = parseLong(s);
			if (id <= 0) continue;
			if (!follow) { // a grouped row stands for all the acts of its group
				for (Act a : store.acts) {
					if (a.id != id) continue;
					for (Act b : store.acts)
						if (b.act == a.act && (b.exId == a.exId || (a.act == 106 && sameThread(a, b))) && b.id <= a.id) store.seen.add("o" + b.id);
				}
			}
			store.seen.add((follow ? "f" : "o") + id);
			n++;
		}
		store.save();
		return map("id", 0L, "seen", true, "count", (long) n);
	}

	boolean sameThread(Act a, Act b) {
		Post pa = store.post(a.exId), pb = store.post(b.exId);
		return pa != null && pb != null && pa.parId == pb.parId;
	}

	int unseen(int uId) {
		int n = 0;
		for (Map<String, Object> x : notifications(uId, false)) if (!(Boolean) x.get("seen")) n++;
		for (Map<String, Object> x : notifications(uId, true)) if (!(Boolean) x.get("seen")) n++;
		return n;
	}

	// ---- social accounts (legacy Facebook / Twitter login and linking)

	Object social(Req r, String network) {
		String token = r.get("access_token").trim();
		if (token.isEmpty()) return map("message", Store.JSON.toJson(Map.of("msg", "No access token")));
		String acc = network + token.replaceAll("[^A-Za-z0-9]", "");
		Map<String, Object> info = map("displayName", network + " user", "socialAccount", network, "socialAccName", acc, "accessToken", token,
				"profileId", acc, "isToPost", false, "isPage", false, "isProUser", false);
		boolean setup = r.get("clientaction").equalsIgnoreCase("setup") || r.get("pTyp").equalsIgnoreCase("multipleSetup");
		User u = setup ? store.user(me(r)) : null;
		if (u == null) // login: the user that linked this account, or a new one
			for (User o : store.users) for (Map<String, Object> s : o.social) if (acc.equals(s.get("socialAccName"))) u = o;
		if (u == null) {
			if (setup) return map("message", Store.JSON.toJson(Map.of("msg", "User not found")));
			u = new User();
			u.id = store.newId();
			u.email = acc + "@" + network;
			u.name = acc;
			u.displayName = network + " user " + u.id;
			u.password = code();
			u.verified = true;
			u.created = System.currentTimeMillis();
			store.users.add(u);
		}
		final User user = u;
		if (user.social.stream().noneMatch(s -> acc.equals(s.get("socialAccName")))) {
			info.put("uId", String.valueOf(user.id));
			user.social.add(info);
		}
		return userDto(user, user.id);
	}

	Object socialSetting(Req r) {
		String acc = r.get("acid");
		boolean on = r.flag("postTwitterSetting") || r.flag("postFBSetting");
		for (User u : store.users)
			for (Map<String, Object> s : u.social)
				if (acc.equals(s.get("socialAccName")) || acc.equals(s.get("socialAccount") + "" + s.get("profileId"))) { // acid=twitter<profile id>
					s.put("isToPost", on);
					return ok("Saved");
				}
		return fail("Account not found");
	}

	// ---- uploads and media

	void write(String rel, byte[] bytes) {
		try {
			Path f = media.resolve(rel).normalize();
			if (!f.startsWith(media)) throw new IllegalArgumentException("Bad file name");
			Files.createDirectories(f.getParent());
			Files.write(f, bytes);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String ext(byte[] b, String fallback) {
		if (b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return ".mp4";
		if (b.length > 12 && b[0] == 'R' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B') return ".webp";
		if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') return ".pdf";
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return ".png";
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return ".jpg";
		return fallback;
	}

	String newName() {
		return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(store.newId(), 36);
	}

	/** Single upload: the reply is the stored file's id, served back at https://cdn.app.example/<id>. */
	Object upload(Req r) {
		byte[] f = r.files.containsKey("filecontent") ? r.files.get("filecontent") : r.files.get("video");
		if (f == null || f.length == 0) return "null";
		String fileType = r.get("fileType");
		if (fileType.equals("profileImage") || fileType.equals("groupImage")) {
			String id = newName();
			write("userprofileimg/" + id, f);
			if (fileType.equals("profileImage")) need(me(r)).img = "userprofileimg/" + id;
			else needGroup(r.get("otherId"), me(r)).img = "userprofileimg/" + id;
			return id; // a bare id: the app builds https://app.example/userprofileimg/<id>
		}
		String folder = r.get("folderName").replaceAll("[^A-Za-z0-9_-]", "-").toLowerCase(Locale.ROOT);
		if (folder.isEmpty()) folder = r.files.containsKey("video") || r.get("EXPFileType").equals("VIDEO") ? "vid" : "files";
		String old = r.get("fileId");
		String id = "2".equals(r.get("action")) && !old.isEmpty() && !old.contains("..") ? old : folder + "/" + newName() + ext(f, "");
		write(id, f);
		return id;
	}

	/** Chunked upload: INIT makes the file, PROGRESS and FINAL append to the videoId they carry. */
	Object uploadChunk(Req r) {
		byte[] f = r.files.get("filecontent");
		if (f == null) return "null";
		String action = r.get("action").toUpperCase(Locale.ROOT), id = r.get("videoId");
		if (action.equals("INIT") || id.isEmpty()) id = "vid/" + newName() + ".mp4";
		else if (!store.uploads.containsKey(id)) return "null";
		try {
			Path file = media.resolve(id);
			Files.createDirectories(file.getParent());
			Files.write(file, f, action.equals("INIT") ? new java.nio.file.OpenOption[0]
					: new java.nio.file.OpenOption[] {java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND});
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		if (action.equals("FINAL")) store.uploads.remove(id);
		else store.uploads.put(id, id);
		return id;
	}

	/** HLS upload: chunk 0 is the playlist; every reply names the playlist, as vid/<folder>/<playlist>. */
	Object uploadHls(Req r) {
		byte[] f = r.files.get("filecontent");
		String name = r.get("videoId").replaceAll("[^A-Za-z0-9._-]", "_");
		if (f == null || name.isEmpty()) return "null";
		String key = "hls:" + me(r);
		if (r.num("chunkCount", 0) == 0 || !store.uploads.containsKey(key)) store.uploads.put(key, "hls/" + newName() + "/" + name);
		String playlist = store.uploads.get(key);
		write(playlist.substring(0, playlist.lastIndexOf('/') + 1) + name, f);
		return "vid/" + playlist;
	}

	/** GET of anything else: a stored or seeded file, found by its path on any CDN host. */
	Object serveMedia(Req r) throws Exception {
		String path = r.path;
		if (path.endsWith("imageview") && !r.get("title").isEmpty()) path = r.get("title").replaceFirst("^/", "");
		if (path.isEmpty()) path = "index.html";
		Path f = find(path);
		if (f == null && path.matches("vid/\\d+")) { // https://cdn.app.example/vid/<post id>
			Post p = store.post(parseInt(path.substring(4), 0));
			if (p != null && p.conType.startsWith("video=")) f = find(p.conType.substring(6));
		}
		if (f == null && path.matches("\\d+")) { // <cdn_url>/<post id>: the full image of an image post
			Post p = store.post(parseInt(path, 0));
			if (p != null && !p.conType.startsWith("video")) f = find(p.cV + ".png");
		}
		if (f == null && path.contains(".")) f = find(path.substring(0, path.lastIndexOf('.'))); // <image id>.png / .webp
		if (f == null) return new Raw(404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		String type = Files.probeContentType(f);
		String n = f.getFileName().toString();
		if (n.endsWith(".m3u8")) type = "application/x-mpegURL";
		else if (n.endsWith(".ts")) type = "video/mp2t";
		else if (n.endsWith(".jsp") || n.endsWith(".html") || n.equals("about") || n.equals("license")) type = "text/html; charset=utf-8";
		return new Raw(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
	}

	Path find(String rel) {
		for (Path root : List.of(media, seedMedia)) {
			Path f = root.resolve(rel).normalize();
			if (f.startsWith(root) && Files.isRegularFile(f)) return f;
		}
		return null;
	}

	// ---- templates ("events")

	Map<String, Object> eventsDto(Event e, String key) {
		List<JsonObject> list = new ArrayList<>();
		if (e != null) for (JsonObject t : store.templates) if (t.get("eventId").getAsLong() == e.id) list.add(t);
		return map("eventId", e == null ? 0L : e.id, "eventName", e == null ? key : e.name, "eventsList", list);
	}

	Object publicEvents(Req r) {
		String tags = r.get("tags").trim().toLowerCase(Locale.ROOT);
		long owner = parseLong(r.get("pId"));
		List<JsonObject> list = new ArrayList<>();
		for (Event e : store.events) {
			if (!e.isPublic && e.ownerId != me(r)) continue;
			if (owner > 0 && e.ownerId != owner) continue;
			String hay = (e.name + " " + e.tags).toLowerCase(Locale.ROOT);
			boolean match = tags.isEmpty() || tags.equals("null");
			for (String t : tags.split("[,\\s]+")) if (!t.isEmpty() && hay.contains(t.replace("#", ""))) match = true;
			if (!match) continue;
			for (JsonObject t : store.templates) if (t.get("eventId").getAsLong() == e.id) list.add(t);
		}
		return map("eventId", 0L, "eventName", tags.isEmpty() ? "public" : tags, "eventsList", list);
	}

	Object eventRows(Predicate<Event> which) {
		List<Object> rows = new ArrayList<>();
		for (Event e : store.events)
			if (which.test(e)) rows.add(map("eventId", e.id, "eventName", e.name, "thumbnail", e.thumbnail, "tags", e.tags,
					"loc", e.lat == null ? null : map("latitude", e.lat, "longitude", e.lng)));
		return rows;
	}

	@SuppressWarnings("unchecked")
	Object eventsNearMe(Req r) {
		double lat = parseDouble(r.get("latitude")), lng = parseDouble(r.get("longitude"));
		List<Object> rows = (List<Object>) eventRows(e -> e.isPublic);
		rows.sort(Comparator.comparingDouble(o -> { // events with a place first, nearest first
			Map<String, Object> loc = (Map<String, Object>) ((Map<String, Object>) o).get("loc");
			if (loc == null) return Double.MAX_VALUE;
			double dy = (Double) loc.get("latitude") - lat, dx = (Double) loc.get("longitude") - lng;
			return dx * dx + dy * dy;
		}));
		return rows;
	}

	static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	Event newEvent(String name, long owner, String thumb, String tags) {
		Event e = new Event();
		e.id = store.nextEventId++;
		e.name = tagKeyKeep(name);
		e.ownerId = owner;
		e.thumbnail = thumb == null ? "" : thumb;
		e.tags = tags == null ? "" : tags;
		store.events.add(e);
		store.hashtags.putIfAbsent(tagKey(e.name), e.name);
		return e;
	}

	JsonObject newTemplate(Event e, JsonObject from) {
		JsonObject t = from == null ? new JsonObject() : from.deepCopy();
		t.addProperty("eventDataId", store.nextEventId++);
		t.addProperty("eventId", e.id);
		t.addProperty("eventName", e.name);
		t.addProperty("ownerId", e.ownerId);
		if (!t.has("orientation")) t.addProperty("orientation", 1);
		if (!t.has("path")) t.addProperty("path", e.thumbnail);
		if (!t.has("extraInfo") || !t.get("extraInfo").isJsonObject()) t.add("extraInfo", new JsonObject());
		store.templates.add(t);
		return t;
	}

	Object createEvent(Req r) {
		User u = need(me(r));
		String name = r.get("eventName").trim();
		if (tagKeyKeep(name).length() < 2) return fail("Event name is empty");
		if (store.eventByName(tagKeyKeep(name)) != null) return fail("Event already exists");
		Event e = newEvent(name, u.id, r.get("thumbnail"), "");
		JsonObject t = new JsonObject();
		t.addProperty("type", 0);
		t.addProperty("templateType", 1);
		t.addProperty("majorTemplateType", 2);
		t.addProperty("eventDesc", e.name);
		newTemplate(e, t);
		return ok(String.valueOf(e.id));
	}

	Object createDynamicEvent(Req r) {
		User u = need(me(r));
		JsonObject j = JsonParser.parseString(r.get("eventJSON")).getAsJsonObject();
		String name = str(j, "eventName");
		if (tagKeyKeep(name).length() < 2) return fail("Event name is empty");
		JsonObject parent = store.template(parseLong(r.get("parentEventId")));
		if (parent == null) return fail("Parent template not found");
		Event e = store.eventByName(tagKeyKeep(name));
		if (e == null) e = newEvent(name, u.id, str(parent, "path"), "question");
		JsonObject t = parent.deepCopy();
		JsonObject extra = t.has("extraInfo") && t.get("extraInfo").isJsonObject() ? t.getAsJsonObject("extraInfo") : new JsonObject();
		extra.add("templateJSON", j.has("templateJSON") ? j.get("templateJSON") : new JsonArray());
		extra.addProperty("parentEventDataId", parent.get("eventDataId").getAsLong());
		t.add("extraInfo", extra);
		t.addProperty("templateType", 2);
		return ok(String.valueOf(newTemplate(e, t).get("eventDataId").getAsLong()));
	}

	Object newCreateTemplate(Req r) {
		User u = need(me(r));
		JsonObject t = new JsonObject();
		r.p.forEach((k, v) -> {
			if (!k.equals("client") && !k.equals("uId")) t.addProperty(k, v);
		});
		if (t.has("extraInfo")) try { // sent as a JSON text, kept as the object it names
			t.add("extraInfo", JsonParser.parseString(t.get("extraInfo").getAsString()).getAsJsonObject());
		} catch (RuntimeException ignored) {
		}
		Event e = store.event(parseLong(r.get("eventId")));
		if (e == null && !r.get("eventName").isBlank()) e = store.eventByName(tagKeyKeep(r.get("eventName")));
		if (e == null) e = newEvent(r.get("eventName").isBlank() ? "#template" + store.nextId : r.get("eventName"), u.id, r.get("path"), r.get("eventTags"));
		return ok(String.valueOf(newTemplate(e, t).get("eventDataId").getAsLong()));
	}

	Object deleteEvent(Req r) {
		long id = parseLong(r.get("eventDataId"));
		JsonObject t = store.template(id);
		if (t != null) {
			if (t.get("ownerId").getAsLong() != me(r)) return fail("Only the owner can delete this template");
			store.templates.remove(t);
			return ok("Template deleted");
		}
		Event e = store.event(id);
		if (e == null) return fail("Template not found");
		if (e.ownerId != me(r)) return fail("Only the owner can delete this event");
		store.events.remove(e);
		store.templates.removeIf(x -> x.get("eventId").getAsLong() == e.id);
		return ok("Event deleted");
	}

	// ---- news feed calls (batch posting), answered from the store's posts and hashtags

	String feedToken(User u, boolean refresh) {
		String key = "feed:" + u.id;
		if (refresh || !store.uploads.containsKey(key)) store.uploads.put(key, "ft-" + u.id + "-" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
		return store.uploads.get(key);
	}

	Object feedStream(Req r) {
		String tag = tagKey(r.get("streamId").replaceFirst("^topic/", ""));
		long since = System.currentTimeMillis() - Math.max(0, parseLong(r.get("lookbackMs")));
		List<Object> out = new ArrayList<>();
		for (Post p : store.posts)
			if (p.channels.isEmpty() && p.updated >= since && p.tags.stream().anyMatch(t -> tagKey(t).equals(tag)))
				out.add(map("name", name(store.user(p.uId)), "email", p.title.isEmpty() ? String.join(" ", p.tags) : p.title, "lastUpdated", p.updated));
		return out;
	}
}
