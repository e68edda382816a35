// Backend replacement, tags: the memos a user writes about phone numbers (text, pictures or a voice file uploaded
// with addTagFile), each seen by its author alone, newest first. State in memory, seeded from seed.json's "tags".
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer.Fail;

class TagsApis {
	private final BackendServer s;
	private final List<JSONObject> tags = new ArrayList<JSONObject>();
	private int nextId = 1;
	private long lastDate;

	static void register(BackendServer s) throws JSONException {
		new TagsApis(s);
	}

	private TagsApis(BackendServer s) throws JSONException {
		this.s = s;
		JSONArray seeded = s.seed.getJSONArray("tags");
		for (; nextId <= seeded.length(); nextId++)
			tags.add(seeded.getJSONObject(nextId - 1));
		s.apis.put("addTagFile", q -> {
			s.user(q);
			if (q.get("file") == null)
				throw new Fail(1, "参数列表不正确");
			return q.get("file");
		});
		s.apis.put("addOtherTag", q -> {
			String phone = s.user(q);
			if (empty(q.get("marked")) || empty(q.get("content")))
				throw new Fail(1, "参数列表不正确");
			// A later tag is always dated later, so paging by date skips none.
			lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
			tags.add(new JSONObject().put("id", String.valueOf(nextId++)).put("content", q.get("content"))
					.put("phone", phone).put("marked", q.get("marked"))
					.put("markedName", String.valueOf(q.get("markedName"))).put("markDate", String.valueOf(lastDate))
					.put("updateDate", String.valueOf(lastDate)));
			return null;
		});
		s.apis.put("getOtherTagsByMarked", q -> {
			long before = Long.parseLong(q.get("date"));
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject t : mine(q))
				if (t.getString("marked").equals(q.get("marked")) && t.getLong("markDate") < before)
					found.add(t);
			return new JSONArray(found.subList(0, Math.min(found.size(), Integer.parseInt(q.get("limit")))));
		});
		s.apis.put("getOtherTagsPage", q -> {
			List<JSONObject> mine = mine(q);
			int start = Math.min(mine.size(), Integer.parseInt(q.get("start")));
			int end = Math.min(mine.size(), start + Integer.parseInt(q.get("limit")));
			return new JSONObject().put("list", new JSONArray(mine.subList(start, end)));
		});
		s.apis.put("updateOtherTag", q -> {
			if (empty(q.get("content")))
				throw new Fail(1, "参数列表不正确");
			mine(q, q.get("id")).put("content", q.get("content")).put("updateDate",
					String.valueOf(System.currentTimeMillis()));
			return null;
		});
		s.apis.put("deleteOtherTag", q -> {
			tags.remove(mine(q, q.get("id")));
			return null;
		});
	}

	/** The session user's tags, newest first. */
	private List<JSONObject> mine(Map<String, String> q) throws Fail {
		String phone = s.user(q);
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject t : tags)
			if (t.optString("phone").equals(phone))
				mine.add(0, t);
		return mine;
	}

	/** The session user's tag with this id. */
	private JSONObject mine(Map<String, String> q, String id) throws Fail {
		for (JSONObject t : mine(q))
			if (t.optString("id").equals(id))
				return t;
		throw new Fail(0, "备忘不存在");
	}

	private static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
