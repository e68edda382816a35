// Backend replacement, company notices: the bulletins of the seed's "bulletins" list, each with its company's "cid",
// served a page at a time to the company's staff. A bulletin's "image" is a path on this server, answered as a URL.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Fail;

class NoticesApis {
	/** Bulletins a page holds. */
	static final int PAGE = 10;

	static void register(BackendServer s) {
		s.apis.put("getBulletinsByDate", q -> {
			String phone = s.user(q);
			String cid = q.get("cid");
			JSONObject company = s.company(cid);
			if (company == null || !company.getString("routeKey").equals(q.get("routeKey")))
				throw new Fail(0x0310, "企业未找到");
			if (s.card(cid, phone) == null)
				throw new Fail(0x0202, "用户未找到");
			long before = Long.parseLong(q.get("date"));
			List<JSONObject> older = new ArrayList<JSONObject>();
			for (JSONObject b : s.bulletins)
				if (b.getString("cid").equals(cid) && b.getLong("updatetime") < before)
					older.add(b);
			older.sort((a, b) -> Long.compare(b.optLong("updatetime"), a.optLong("updatetime")));
			JSONArray page = new JSONArray();
			for (JSONObject b : older.subList(0, Math.min(PAGE, older.size()))) {
				JSONObject notice = new JSONObject(b.toString());
				notice.remove("cid");
				if (b.has("image"))
					notice.put("image", "http://localhost:" + s.port() + "/" + b.getString("image"));
				page.put(notice);
			}
			return page;
		});
	}
}
