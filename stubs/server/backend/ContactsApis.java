// Backend replacement, company directory: the companies a user may join, a company's cards in the raw text form the
// app slices (getAllCards2), corrections sent about a colleague's card, and changes to the user's own card.
// State in memory.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer.Fail;

class ContactsApis {
	/** updateTcard's field names and the card keys they change. */
	private static final String[][] FIELDS = { { "GENDER", "g" }, { "PHONE2", "h" }, { "SHORTNUM", "s" },
			{ "TELEPHONE1", "t" }, { "TELEPHONE2", "e" }, { "FAX", "x" }, { "EMAIL", "m" }, { "NOTE", "w" } };
	private final BackendServer s;
	/** Corrections received: the sender, the company and the text. */
	final List<JSONObject> corrections = new ArrayList<JSONObject>();

	static void register(BackendServer s) {
		new ContactsApis(s);
	}

	private ContactsApis(BackendServer s) {
		this.s = s;
		s.apis.put("getCompanyList", q -> {
			s.user(q);
			JSONArray list = new JSONArray();
			for (JSONObject c : s.companies)
				list.put(new JSONObject().put("cid", c.getString("cid")).put("name", c.getString("name"))
						.put("imagename", c.optString("imagename")).put("imageUpdatetime", c.optString("imageUpdatetime", "0"))
						.put("routeKey", c.getString("routeKey")).put("accountManagerName", c.optString("accountManagerName"))
						.put("accountManagerPhone", c.optString("accountManagerPhone")));
			return list;
		});
		s.apis.put("getAllCards2", q -> {
			String phone = s.user(q);
			JSONObject company = company(q);
			StringBuilder data = new StringBuilder("[");
			for (JSONObject card : s.cards)
				if (card.optString("j").equals(company.getString("cid")))
					data.append(data.length() > 1 ? ",{" : "{").append(record(card)).append('}');
			s.downloads.put(phone + "/" + company.getString("cid"), System.currentTimeMillis());
			// The app cuts the records out of the text (after "data":" up to the first }]"), so the body is
			// written by hand: "success" first, and "data" a string holding single-quoted records.
			return ("{\"success\":true,\"data\":\"" + data + "]\"}").getBytes(StandardCharsets.UTF_8);
		});
		s.apis.put("saveCorrect", q -> {
			String phone = s.user(q);
			JSONObject company = company(q);
			if (s.card(company.getString("cid"), phone) == null)
				throw new Fail(0x0202, "用户未找到");
			if (q.get("content") == null || q.get("content").isEmpty())
				throw new Fail(1, "参数列表不正确");
			corrections.add(new JSONObject().put("phone", phone).put("cid", company.getString("cid"))
					.put("content", q.get("content")));
			BackendServer.log("correction from " + phone + " for company " + company.getString("cid") + ": "
					+ q.get("content"));
			return null;
		});
		s.apis.put("updateTcard", q -> {
			String phone = s.user(q);
			JSONObject company = company(q);
			JSONObject card = s.card(company.getString("cid"), phone);
			if (card == null)
				throw new Fail(0x0202, "用户未找到");
			String content = String.valueOf(q.get("content"));
			int colon = content.indexOf(':');
			for (String[] field : FIELDS)
				if (colon > 0 && field[0].equals(content.substring(0, colon))) {
					card.put(field[1], content.substring(colon + 1));
					company.put("updated", System.currentTimeMillis());
					return null;
				}
			throw new Fail(1, "参数列表不正确");
		});
	}

	/** The company the query names by cid and routeKey, if it is in service. */
	private JSONObject company(Map<String, String> q) throws Fail, JSONException {
		JSONObject company = s.company(q.get("cid"));
		if (company == null || !company.getString("routeKey").equals(q.get("routeKey")))
			throw new Fail(0x0310, "企业未找到");
		if ("disabled".equals(company.optString("state")))
			throw new Fail(0x0311, "企业已停用");
		if ("expired".equals(company.optString("state")))
			throw new Fail(0x0312, "企业服务已过期");
		return company;
	}

	/**
	 * One card as 'key':'value' pairs. The app turns ' into " and then \\" into ', so a value's own ' is written
	 * as \\" and its " and \ are escaped as JSON wants them after that turn.
	 */
	private static String record(JSONObject card) {
		StringBuilder out = new StringBuilder();
		for (Iterator<String> keys = card.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.equals("state"))
				continue;
			out.append(out.length() > 0 ? "," : "").append('\'').append(key).append("':'");
			for (char c : card.optString(key).toCharArray())
				out.append(c == '\'' ? "\\\\\"" : c == '"' ? "\\'" : c == '\\' ? "\\\\" : String.valueOf(c));
			out.append('\'');
		}
		return out.toString();
	}
}
