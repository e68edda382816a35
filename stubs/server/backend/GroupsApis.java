// Backend replacement, groups: the private address groups a user makes, their members ("csoporttags") and each
// group's whitelist, the people a shared (visible "1") group is shown to besides its creator. Only the creator
// changes a group. State in memory.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer.Fail;

class GroupsApis {
	/** A member's fields besides its ids and times; those the app leaves out stay null. */
	private static final String[] MEMBER_FIELDS = { "company", "phone1", "phone2", "email", "fax", "cellphone1",
			"cellphone2", "cornet", "address", "name", "position" };

	private final BackendServer s;
	private final Map<Integer, JSONObject> groups = new HashMap<Integer, JSONObject>();
	private final Map<Integer, List<JSONObject>> members = new HashMap<Integer, List<JSONObject>>();
	private final Map<Integer, List<JSONObject>> whites = new HashMap<Integer, List<JSONObject>>();
	private int nextId = 1;

	static void register(BackendServer s) {
		new GroupsApis(s);
	}

	private GroupsApis(BackendServer s) {
		this.s = s;
		s.apis.put("createGroup", q -> {
			String phone = s.user(q);
			String name = named(q, phone, null);
			int id = nextId++;
			long now = System.currentTimeMillis();
			groups.put(id, new JSONObject().put("groupId", id).put("name", name).put("visible", "0")
					.put("creator", phone).put("createTime", now).put("modifyTime", now));
			members.put(id, new ArrayList<JSONObject>());
			whites.put(id, new ArrayList<JSONObject>());
			return new JSONObject().put("groupId", id);
		});
		s.apis.put("getAllGroup", q -> {
			String phone = s.user(q);
			JSONArray shown = new JSONArray();
			for (JSONObject g : groups.values())
				if (phone.equals(g.getString("creator")) || "1".equals(g.getString("visible"))
						&& find(whites.get(g.getInt("groupId")), "phone1", phone) != null)
					shown.put(g);
			return shown;
		});
		s.apis.put("deleteGroup", q -> {
			int id = own(q).getInt("groupId");
			groups.remove(id);
			members.remove(id);
			whites.remove(id);
			return null;
		});
		s.apis.put("updateGroup", q -> {
			JSONObject g = own(q);
			return changed(g.put("name", named(q, g.getString("creator"), g)));
		});
		s.apis.put("updateGroupVisible", q -> {
			JSONObject g = own(q);
			if (!"0".equals(q.get("visible")) && !"1".equals(q.get("visible")))
				throw new Fail(1, "参数列表不正确");
			return changed(g.put("visible", q.get("visible")));
		});
		s.apis.put("getCsoporttags", q -> {
			String phone = s.user(q);
			JSONObject g = group(q);
			if (!phone.equals(g.getString("creator")) && (!"1".equals(g.getString("visible"))
					|| find(whites.get(g.getInt("groupId")), "phone1", phone) == null))
				throw new Fail(2, "权限不足");
			return new JSONArray(members.get(g.getInt("groupId")));
		});
		s.apis.put("addCsoporttags", q -> {
			JSONObject g = own(q);
			List<JSONObject> list = members.get(g.getInt("groupId"));
			long now = System.currentTimeMillis();
			for (JSONObject given : entries(q.get("csoporttags"))) {
				JSONObject m = find(list, "phone1", given.getString("phone1"));
				if (m == null) {
					list.add(m = new JSONObject().put("csoporttagId", nextId++).put("groupId", g.getInt("groupId"))
							.put("createTime", now));
					for (String field : MEMBER_FIELDS)
						m.put(field, JSONObject.NULL);
				}
				for (String field : MEMBER_FIELDS)
					if (given.has(field))
						m.put(field, given.getString(field));
				m.put("modifyTime", now);
			}
			return changed(g);
		});
		s.apis.put("deleteCsoporttags", q -> {
			JSONObject g = own(q);
			remove(members.get(g.getInt("groupId")), "csoporttagId", q.get("csoporttags"));
			return changed(g);
		});
		s.apis.put("getTWhiteGroups", q -> new JSONArray(whites.get(own(q).getInt("groupId"))));
		s.apis.put("addWhiteGroups", q -> {
			JSONObject g = own(q);
			List<JSONObject> list = whites.get(g.getInt("groupId"));
			for (JSONObject given : entries(q.get("whiteGroups"))) {
				JSONObject w = find(list, "phone1", given.getString("phone1"));
				if (w == null)
					list.add(w = new JSONObject().put("id", nextId++).put("phone1", given.getString("phone1")));
				w.put("name", given.optString("name"));
			}
			return null;
		});
		s.apis.put("deleteWhiteGroups", q -> {
			JSONObject g = own(q);
			remove(whites.get(g.getInt("groupId")), "id", q.get("whiteGroups"));
			return null;
		});
	}

	private JSONObject group(Map<String, String> q) throws Fail {
		JSONObject g = null;
		try {
			g = groups.get(Integer.parseInt(q.get("groupId")));
		} catch (NumberFormatException e) {
			throw new Fail(1, "参数列表不正确");
		}
		if (g == null)
			throw new Fail(2325, "群组不存在");
		return g;
	}

	/** The query's group, when the session's user made it. */
	private JSONObject own(Map<String, String> q) throws Fail, JSONException {
		String phone = s.user(q);
		JSONObject g = group(q);
		if (!phone.equals(g.getString("creator")))
			throw new Fail(2, "权限不足");
		return g;
	}

	/** The query's group name, when it is given and none of the creator's other groups has it. */
	private String named(Map<String, String> q, String creator, JSONObject self) throws Fail, JSONException {
		String name = q.get("name");
		if (name == null || name.trim().isEmpty())
			throw new Fail(1, "参数列表不正确");
		for (JSONObject g : groups.values())
			if (g != self && creator.equals(g.getString("creator")) && name.equals(g.getString("name")))
				throw new Fail(2324, "群组已存在");
		return name;
	}

	private static Object changed(JSONObject g) throws JSONException {
		g.put("modifyTime", System.currentTimeMillis());
		return null;
	}

	/** The posted JSON array of people; each must have a phone1. */
	private static List<JSONObject> entries(String json) throws Fail {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getJSONObject(i));
				if (array.getJSONObject(i).optString("phone1").isEmpty())
					throw new Fail(1, "参数列表不正确");
			}
		} catch (JSONException | NullPointerException e) {
			throw new Fail(1, "参数列表不正确");
		}
		return list;
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (o.optString(key).equals(value))
				return o;
		return null;
	}

	private static void remove(List<JSONObject> list, String key, String value) throws Fail {
		if (!list.remove(find(list, key, value)))
			throw new Fail(1, "参数列表不正确");
	}
}
