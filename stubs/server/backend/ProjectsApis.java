// Backend replacement, projects part: a company's projects, their members and boss, and their dynamics (posts and
// replies), kept in memory and seeded from seed.json's "projects". Part of the stand-in for the app's server.
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer.Fail;

class ProjectsApis {
	static final int PROJECT_NOT_FOUND = 0x0801, DATE_FORMAT = 0x0802, PROJECT_EXISTS = 0x0903, NO_RIGHT = 2;

	private final BackendServer s;
	private final List<JSONObject> projects = new ArrayList<JSONObject>();
	private final List<JSONObject> dynamics = new ArrayList<JSONObject>();
	private int nextId = 1;

	private ProjectsApis(BackendServer s) {
		this.s = s;
	}

	static void register(BackendServer s) throws JSONException {
		ProjectsApis p = new ProjectsApis(s);
		JSONArray seed = s.seed.optJSONArray("projects");
		for (int i = 0; seed != null && i < seed.length(); i++) {
			JSONObject project = seed.getJSONObject(i);
			project.put("projectId", p.nextId++).put("members", p.members(project.getString("cid"),
					project.getString("members")));
			p.projects.add(project);
		}
		s.apis.put("getAllProject", q -> {
			String phone = p.member(q.get("cid"), q);
			JSONArray list = new JSONArray();
			for (JSONObject project : p.projects)
				if (project.getString("cid").equals(q.get("cid")) && visible(project, phone))
					list.put(project);
			return list;
		});
		s.apis.put("addProject", q -> {
			String phone = p.member(q.get("cid"), q);
			if (p.named(q.get("cid"), q.get("name"), null) != null)
				throw new Fail(PROJECT_EXISTS, "项目已存在");
			String now = String.valueOf(System.currentTimeMillis());
			JSONObject project = new JSONObject().put("projectId", p.nextId++).put("cid", q.get("cid"))
					.put("creator", phone).put("boss", phone).put("type", "0").put("progress", "0")
					.put("createDate", now);
			p.projects.add(p.fill(project, q));
			return null;
		});
		s.apis.put("updateProject", q -> {
			JSONObject project = p.project(q);
			if (!project.getString("creator").equals(s.user(q)))
				throw new Fail(NO_RIGHT, "权限不足");
			if (p.named(project.getString("cid"), q.get("name"), project) != null)
				throw new Fail(PROJECT_EXISTS, "项目已存在");
			p.fill(project, q).put("boss", q.getOrDefault("boss", project.getString("boss")));
			return null;
		});
		s.apis.put("getProject", q -> p.seen(q));
		s.apis.put("deleteProject", q -> {
			JSONObject project = p.project(q);
			if (!project.getString("creator").equals(s.user(q)))
				throw new Fail(NO_RIGHT, "权限不足");
			p.projects.remove(project);
			for (Iterator<JSONObject> i = p.dynamics.iterator(); i.hasNext();)
				if (i.next().get("projectId").equals(project.get("projectId")))
					i.remove();
			return null;
		});
		s.apis.put("deleteParticipators", q -> {
			JSONObject project = p.managed(q);
			JSONArray members = project.getJSONArray("members");
			for (int i = 0; i < members.length(); i++)
				if (members.getJSONObject(i).getString("phone").equals(q.get("member"))) {
					members.remove(i);
					return null;
				}
			throw new Fail(1, "参数列表不正确");
		});
		s.apis.put("updateProjectBoss", q -> {
			JSONObject project = p.managed(q);
			if (!joined(project, q.get("boss")))
				throw new Fail(1, "参数列表不正确");
			project.put("boss", q.get("boss"));
			return null;
		});
		s.apis.put("getAllDynamic", q -> {
			JSONObject project = p.seen(q);
			JSONArray list = new JSONArray();
			for (JSONObject d : p.dynamics)
				if (d.get("projectId").equals(project.get("projectId")))
					list.put(d);
			return list;
		});
		s.apis.put("publishDynamic", q -> {
			JSONObject project = p.seen(q);
			String phone = s.user(q);
			String parent = q.get("parentId");
			if (q.getOrDefault("content", "").trim().isEmpty()
					|| !"0".equals(parent) && p.dynamic(project, parent, "0") == null)
				throw new Fail(1, "参数列表不正确");
			String now = String.valueOf(System.currentTimeMillis());
			p.dynamics.add(new JSONObject().put("id", String.valueOf(p.nextId++)).put("cid", project.getString("cid"))
					.put("projectId", project.get("projectId")).put("name", phone)
					.put("nickname", p.nickname(project.getString("cid"), phone)).put("content", q.get("content"))
					.put("parentId", parent).put("createDate", now).put("modificationDate", now));
			return null;
		});
		s.apis.put("deleteDynamic", q -> {
			JSONObject project = p.seen(q);
			JSONObject d = p.dynamic(project, q.get("id"), null);
			if (d == null)
				throw new Fail(1, "参数列表不正确");
			String phone = s.user(q);
			if (!d.getString("name").equals(phone) && !project.getString("creator").equals(phone))
				throw new Fail(NO_RIGHT, "权限不足");
			for (Iterator<JSONObject> i = p.dynamics.iterator(); i.hasNext();) {
				JSONObject other = i.next();
				if (other == d || other.getString("parentId").equals(d.getString("id")))
					i.remove();
			}
			return null;
		});
	}

	/** The session's phone, when it has a card in company cid. */
	private String member(String cid, Map<String, String> q) throws Fail {
		String phone = s.user(q);
		if (s.company(cid) == null)
			throw new Fail(0x0310, "企业未找到");
		if (s.card(cid, phone) == null)
			throw new Fail(NO_RIGHT, "权限不足");
		return phone;
	}

	/** The query's project, by projectId. */
	private JSONObject project(Map<String, String> q) throws Fail {
		for (JSONObject project : projects)
			if (String.valueOf(project.opt("projectId")).equals(q.get("projectId")))
				return project;
		throw new Fail(PROJECT_NOT_FOUND, "项目未找到");
	}

	/** The query's project, when the session's user may see it. */
	private JSONObject seen(Map<String, String> q) throws Exception {
		JSONObject project = project(q);
		if (!visible(project, member(project.getString("cid"), q)))
			throw new Fail(NO_RIGHT, "权限不足");
		return project;
	}

	/** The query's project, when the session's user is its creator or boss. */
	private JSONObject managed(Map<String, String> q) throws Exception {
		JSONObject project = project(q);
		String phone = s.user(q);
		if (!project.getString("creator").equals(phone) && !project.getString("boss").equals(phone))
			throw new Fail(NO_RIGHT, "权限不足");
		return project;
	}

	/** Visibility "1" is everyone in the company; else the members, creator and boss. */
	private static boolean visible(JSONObject project, String phone) throws JSONException {
		return "1".equals(project.getString("visibility")) || joined(project, phone)
				|| project.getString("creator").equals(phone) || project.getString("boss").equals(phone);
	}

	private static boolean joined(JSONObject project, String phone) throws JSONException {
		JSONArray members = project.getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			if (members.getJSONObject(i).getString("phone").equals(phone))
				return true;
		return false;
	}

	/** Another project of the company with this name, if any. */
	private JSONObject named(String cid, String name, JSONObject except) throws JSONException {
		for (JSONObject project : projects)
			if (project != except && project.getString("cid").equals(cid) && project.getString("name").equals(name))
				return project;
		return null;
	}

	/** Sets the fields a create or an edit sends; dates are epoch milliseconds. */
	private JSONObject fill(JSONObject project, Map<String, String> q) throws Exception {
		String name = q.get("name");
		if (name == null || name.trim().isEmpty() || !"1".equals(q.get("visibility")) && !"2".equals(q.get("visibility")))
			throw new Fail(1, "参数列表不正确");
		String start = q.get("startDate"), end = q.get("endDate");
		if (start == null || end == null || !start.matches("\\d{1,13}") || !end.matches("\\d{1,13}"))
			throw new Fail(DATE_FORMAT, "时间格式化错误");
		return project.put("name", name).put("target", q.getOrDefault("target", "")).put("startDate", start)
				.put("endDate", end).put("visibility", q.get("visibility"))
				.put("members", members(project.getString("cid"), q.getOrDefault("members", "")));
	}

	/** Comma-separated phones (the app's form, may start with a comma) as [{name, phone}], each once. */
	private JSONArray members(String cid, String phones) throws JSONException {
		JSONArray members = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (String phone : phones.split(","))
			if (phone.trim().length() > 0 && !seen.contains(phone.trim())) {
				seen.add(phone.trim());
				members.put(new JSONObject().put("name", nickname(cid, phone.trim())).put("phone", phone.trim()));
			}
		return members;
	}

	/** The person's name on their company card, else their account name, else the phone. */
	private String nickname(String cid, String phone) {
		JSONObject card = s.card(cid, phone);
		if (card != null)
			return card.optString("k");
		JSONObject user = s.users.get(phone);
		return user == null ? phone : user.optString("name", phone);
	}

	/** The project's dynamic with this id (and this parentId, when given). */
	private JSONObject dynamic(JSONObject project, String id, String parentId) throws JSONException {
		for (JSONObject d : dynamics)
			if (d.get("projectId").equals(project.get("projectId")) && d.getString("id").equals(id)
					&& (parentId == null || d.getString("parentId").equals(parentId)))
				return d;
		return null;
	}
}
