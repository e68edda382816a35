// Backend replacement, "我的" area: user feedback, the colleague circle (company feed, my posts, replies, deletes,
// block and hide per colleague) and the contacts backup (.vcf upload and its download). State in memory; the
// colleague circle is seeded from seed.json "colleagueTalks".
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CenterApis {
	private final BackendServer s;
	final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	/** Posts (parentId "0") and replies (parentId = the post's id), oldest first; createDate in ms. */
	final List<JSONObject> talks = new ArrayList<JSONObject>();
	/** "cid/phone" → the colleagues that phone keeps from its posts (black) or does not want to see (hide). */
	final Map<String, Set<String>> blacks = new ConcurrentHashMap<String, Set<String>>();
	final Map<String, Set<String>> hides = new ConcurrentHashMap<String, Set<String>>();
	/** phone → path of its last uploaded contacts backup. */
	final Map<String, String> backups = new ConcurrentHashMap<String, String>();
	private int lastId;

	private CenterApis(BackendServer s) {
		this.s = s;
	}

	static void register(BackendServer s) throws JSONException {
		CenterApis c = new CenterApis(s);
		JSONArray seed = s.seed.optJSONArray("colleagueTalks");
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject t = seed.getJSONObject(i);
			c.add(t.getString("cid"), t.getString("phone"), t.getString("content"), t.optString("parentId", "0"),
					t.getLong("createDate"));
		}
		s.apis.put("addUserFeedback", q -> {
			String phone = s.user(q);
			if (q.get("problem") == null || q.get("problem").isEmpty())
				throw new BackendServer.Fail(1, "参数列表不正确");
			synchronized (c.feedbacks) {
				c.feedbacks.add(new JSONObject().put("phone", phone).put("problem", q.get("problem"))
						.put("createDate", System.currentTimeMillis()));
			}
			BackendServer.log("feedback from " + phone + ": " + q.get("problem"));
			return null;
		});
		s.apis.put("getTenColleagues", q -> {
			String phone = s.user(q);
			String cid = c.member(q, phone);
			long date = Long.parseLong(q.get("date"));
			List<JSONObject> posts = new ArrayList<JSONObject>();
			synchronized (c.talks) {
				for (int i = c.talks.size() - 1; i >= 0 && posts.size() < 10; i--) {
					JSONObject t = c.talks.get(i);
					if (t.getString("cid").equals(cid) && "0".equals(t.getString("parentId"))
							&& t.getLong("createDate") <= date && c.visible(cid, phone, t.getString("phone")))
						posts.add(t);
				}
			}
			return c.withReplies(posts);
		});
		s.apis.put("getColleaguesTalkPage", q -> {
			c.member(q, s.user(q));
			StringBuilder url = new StringBuilder("redirect:http://127.0.0.1:" + s.port() + BackendServer.API
					+ "colleaguesTalkPageList?");
			for (String name : new String[] { "sessionId", "cid", "routeKey", "start", "limit" })
				url.append(name).append('=').append(URLEncoder.encode(String.valueOf(q.get(name)),
						StandardCharsets.UTF_8)).append('&');
			return url.toString();
		});
		// The page getColleaguesTalkPage redirects to: the user's own posts, newest first, from start.
		s.apis.put("colleaguesTalkPageList", q -> {
			String phone = s.user(q);
			String cid = c.member(q, phone);
			int start = Integer.parseInt(q.get("start")), limit = Integer.parseInt(q.get("limit"));
			List<JSONObject> posts = new ArrayList<JSONObject>();
			synchronized (c.talks) {
				int skipped = 0;
				for (int i = c.talks.size() - 1; i >= 0 && posts.size() < limit; i--) {
					JSONObject t = c.talks.get(i);
					if (t.getString("cid").equals(cid) && "0".equals(t.getString("parentId"))
							&& t.getString("phone").equals(phone) && skipped++ >= start)
						posts.add(t);
				}
			}
			return new JSONObject().put("list", c.withReplies(posts));
		});
		s.apis.put("addColleagues", q -> {
			String phone = s.user(q);
			return c.add(c.member(q, phone), phone, c.content(q), "0", System.currentTimeMillis()).getString("id");
		});
		s.apis.put("addCReply", q -> {
			String phone = s.user(q);
			String cid = c.member(q, phone);
			JSONObject post = c.talk(q.get("parentId"));
			if (post == null || !post.getString("cid").equals(cid) || !"0".equals(post.getString("parentId")))
				throw new BackendServer.Fail(1, "参数列表不正确");
			return c.add(cid, phone, c.content(q), post.getString("id"), System.currentTimeMillis()).getString("id");
		});
		s.apis.put("deleteColleaguesTalk", q -> {
			String phone = s.user(q);
			JSONObject t = c.talk(q.get("id"));
			if (t == null)
				throw new BackendServer.Fail(1, "参数列表不正确");
			JSONObject company = s.company(t.getString("cid"));
			if (!company.getString("routeKey").equals(q.get("routeKey")))
				throw new BackendServer.Fail(0x0310, "企业未找到");
			JSONObject post = "0".equals(t.getString("parentId")) ? t : c.talk(t.getString("parentId"));
			// A post is deleted by its author; a reply by its author or the post's author.
			if (!t.getString("phone").equals(phone) && !post.getString("phone").equals(phone))
				throw new BackendServer.Fail(2, "权限不足");
			synchronized (c.talks) {
				c.talks.removeIf(x -> x.optString("id").equals(t.optString("id"))
						|| x.optString("parentId").equals(t.optString("id")));
			}
			return null;
		});
		s.apis.put("getColleagueAccessByUser", q -> {
			String phone = s.user(q);
			String key = c.member(q, phone) + "/" + phone;
			return new JSONObject().put("isBlack", c.set(c.blacks, key).contains(q.get("phone")))
					.put("isHide", c.set(c.hides, key).contains(q.get("phone")));
		});
		s.apis.put("addBlack", q -> c.access(q, c.blacks, q.get("blackRoll"), true));
		s.apis.put("cancelBlack", q -> c.access(q, c.blacks, q.get("blackPhone"), false));
		s.apis.put("addHide", q -> c.access(q, c.hides, q.get("hideRoll"), true));
		s.apis.put("cancelHide", q -> c.access(q, c.hides, q.get("hidePhone"), false));
		s.apis.put("backups", q -> {
			String phone = s.user(q);
			if (q.get("file") == null || !q.get("file").endsWith(".vcf"))
				throw new BackendServer.Fail(1, "参数列表不正确");
			c.backups.put(phone, q.get("file"));
			return null;
		});
		// Answers the stored .vcf itself, not JSON.
		s.apis.put("recover", q -> {
			String phone = s.user(q);
			String path = c.backups.get(phone);
			if (path == null || !(phone + ".vcf").equals(q.get("fileName")))
				throw new BackendServer.Fail(1, "参数列表不正确");
			return s.files.get("/" + path);
		});
	}

	/** The company of the query (cid and its routeKey), in which the phone must have a card; its cid. */
	String member(Map<String, String> q, String phone) throws BackendServer.Fail {
		JSONObject company = s.company(q.get("cid"));
		if (company == null || !company.optString("routeKey").equals(q.get("routeKey")))
			throw new BackendServer.Fail(0x0310, "企业未找到");
		if (s.card(q.get("cid"), phone) == null)
			throw new BackendServer.Fail(2, "权限不足");
		return q.get("cid");
	}

	String content(Map<String, String> q) throws BackendServer.Fail {
		if (q.get("content") == null || q.get("content").trim().isEmpty())
			throw new BackendServer.Fail(1, "参数列表不正确");
		return q.get("content");
	}

	/** Whether the viewer sees the author's posts: not hidden by the viewer, not blocked by the author. */
	boolean visible(String cid, String viewer, String author) {
		return !set(hides, cid + "/" + viewer).contains(author) && !set(blacks, cid + "/" + author).contains(viewer);
	}

	Set<String> set(Map<String, Set<String>> sets, String key) {
		return sets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
	}

	Object access(Map<String, String> q, Map<String, Set<String>> sets, String colleague, boolean add) throws Exception {
		String phone = s.user(q);
		String cid = member(q, phone);
		if (colleague == null || colleague.equals(phone) || s.card(cid, colleague) == null)
			throw new BackendServer.Fail(1, "参数列表不正确");
		if (add)
			set(sets, cid + "/" + phone).add(colleague);
		else
			set(sets, cid + "/" + phone).remove(colleague);
		return null;
	}

	JSONObject add(String cid, String phone, String content, String parentId, long createDate) throws JSONException {
		JSONObject card = s.card(cid, phone);
		synchronized (talks) {
			JSONObject t = new JSONObject().put("cid", cid).put("phone", phone)
					.put("name", card != null ? card.optString("k") : phone).put("id", String.valueOf(++lastId))
					.put("content", content).put("parentId", parentId).put("createDate", String.valueOf(createDate));
			talks.add(t);
			return t;
		}
	}

	JSONObject talk(String id) {
		synchronized (talks) {
			for (JSONObject t : talks)
				if (t.optString("id").equals(id))
					return t;
		}
		return null;
	}

	/** The posts followed by all their replies. */
	JSONArray withReplies(List<JSONObject> posts) {
		JSONArray out = new JSONArray();
		Set<String> ids = new HashSet<String>();
		for (JSONObject p : posts) {
			out.put(p);
			ids.add(p.optString("id"));
		}
		synchronized (talks) {
			for (JSONObject t : talks)
				if (ids.contains(t.optString("parentId")))
					out.put(t);
		}
		return out;
	}
}
