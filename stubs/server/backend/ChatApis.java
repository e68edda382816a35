// Backend replacement, chat: the rooms (group chats) and the chat's pictures and voices. The rooms live on the chat
// server, Debian's prosody (stubs/prosody/prosody.cfg.lua): this part makes them, keeps their affiliations in step
// with the roles kept here and sends their invitations from the room, over a Smack connection of its own. It also
// makes each user's chat account (<phone>@localhost, password "123456", as the app logs in) when the user's password
// is set, and the seeded users' accounts at the start.
package backend;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer.Api;
import backend.BackendServer.Fail;

class ChatApis {
	/** The chat server's host and domain; the app takes them from its server setting's host. */
	static final String DOMAIN = "localhost";
	static final String ROOMS = "@conference." + DOMAIN;
	/** The password every app logs in to the chat server with (XmppService). */
	static final String PASSWORD = "123456";
	/** The backend's own chat account: it makes, and so owns, every room. */
	private static final String BOT = "ifeilu-backend";
	/** A shown picture's width: saveIMImage keeps the picture and a copy this wide. */
	private static final int SMALL = 300;

	/** A room: its subject and each member's role, "1" creator, "2" admin, "3" member. */
	private static class Room {
		String subject;
		final Map<String, String> roles = new LinkedHashMap<String, String>();
	}

	/** Work on a room over the backend's chat connection. */
	private interface RoomWork {
		void run(XMPPConnection c, MultiUserChat muc) throws XMPPException;
	}

	private final BackendServer s;
	private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
	private boolean botMade;

	static void register(BackendServer s) {
		new ChatApis(s);
	}

	private ChatApis(BackendServer s) {
		this.s = s;
		for (JSONObject user : s.users.values())
			if (user.has("password") && !account(user.optString("phone")))
				break;
		Api setPassword = s.apis.get("setPassword");
		s.apis.put("setPassword", q -> {
			Object done = setPassword.call(q);
			account(s.user(q));
			return done;
		});
		s.apis.put("createRoom", q -> {
			String phone = s.user(q);
			String name = name(q);
			if (q.get("roomName") == null || name.isEmpty() || q.get("subject") == null)
				throw new Fail(1, "参数列表不正确");
			if (rooms.containsKey(name))
				throw new Fail(2322, "房间已存在");
			Room room = new Room();
			room.subject = q.get("subject");
			room.roles.put(phone, "1");
			// The creator learns of the room from its invitation too.
			List<String> invited = newMembers(room, q.get("members"));
			invited.add(0, phone);
			xmpp(name, (c, muc) -> {
				muc.join(BOT);
				muc.changeSubject(room.subject);
				muc.leave();
				affiliate(c, muc, phone, "owner");
				invite(c, muc, room, invited);
			});
			for (String member : invited)
				room.roles.putIfAbsent(member, "3");
			rooms.put(name, room);
			return info(name, room);
		});
		s.apis.put("getRoomInfo", q -> {
			Room room = member(q, s.user(q));
			return info(name(q), room);
		});
		s.apis.put("getRoomMembers", q -> {
			Room room = member(q, s.user(q));
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> m : room.roles.entrySet()) {
				JSONObject user = s.users.get(m.getKey());
				list.put(new JSONObject().put("jid", m.getKey() + "@" + DOMAIN)
						.put("name", user == null ? m.getKey() : user.optString("name", m.getKey())).put("role", m.getValue()));
			}
			return list;
		});
		s.apis.put("getUserJoinRoom", q -> {
			String phone = s.user(q);
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Room> r : rooms.entrySet())
				if (r.getValue().roles.containsKey(phone))
					list.put(info(r.getKey(), r.getValue()));
			return list;
		});
		s.apis.put("grantMember", q -> {
			Room room = admin(q);
			List<String> members = newMembers(room, q.get("members"));
			if (members.isEmpty())
				throw new Fail(1, "参数列表不正确");
			xmpp(name(q), (c, muc) -> invite(c, muc, room, members));
			for (String member : members)
				room.roles.put(member, "3");
			return null;
		});
		s.apis.put("grantAdmin", q -> {
			Room room = admin(q);
			String target = target(room, q.get("admins"));
			xmpp(name(q), (c, muc) -> affiliate(c, muc, target, "admin"));
			room.roles.put(target, "2");
			return null;
		});
		s.apis.put("revokesAdmin", q -> {
			Room room = admin(q);
			String target = target(room, q.get("admins"));
			xmpp(name(q), (c, muc) -> affiliate(c, muc, target, "member"));
			room.roles.put(target, "3");
			return null;
		});
		s.apis.put("revokeMember", q -> {
			Room room = admin(q);
			String target = target(room, q.get("members"));
			xmpp(name(q), (c, muc) -> affiliate(c, muc, target, "none"));
			room.roles.remove(target);
			return null;
		});
		s.apis.put("changesubject", q -> {
			Room room = admin(q);
			if (q.get("subject") == null)
				throw new Fail(1, "参数列表不正确");
			xmpp(name(q), (c, muc) -> {
				muc.join(BOT);
				muc.changeSubject(q.get("subject"));
				muc.leave();
			});
			room.subject = q.get("subject");
			return null;
		});
		s.apis.put("autoExitRoom", q -> {
			String phone = s.user(q);
			Room room = member(q, phone);
			xmpp(name(q), (c, muc) -> affiliate(c, muc, phone, "none"));
			room.roles.remove(phone);
			return null;
		});
		s.apis.put("deleteRoom", q -> {
			String phone = s.user(q);
			if (!"1".equals(member(q, phone).roles.get(phone)))
				throw new Fail(2, "权限不足");
			String name = name(q);
			xmpp(name, (c, muc) -> muc.destroy("房间已删除", null));
			rooms.remove(name);
			return null;
		});
		s.apis.put("saveIMImage", q -> {
			s.user(q);
			String path = q.get("file");
			if (path == null)
				throw new Fail(1, "参数列表不正确");
			if (!path.endsWith(".png"))
				return path;
			// The chat shows the small copy; the full picture keeps the same name without "_small".
			String small = path.substring(0, path.length() - 4) + "_small.png";
			s.files.put("/" + small, small(s.files.get("/" + path)));
			return small;
		});
	}

	/** The query's room name as the chat server keeps it (lower case). */
	private static String name(Map<String, String> q) {
		return String.valueOf(q.get("roomName")).toLowerCase();
	}

	private static JSONObject info(String name, Room room) throws JSONException {
		return new JSONObject().put("room", name + ROOMS).put("subject", room.subject);
	}

	/** The query's room, when the phone is in it. */
	private Room member(Map<String, String> q, String phone) throws Fail {
		Room room = rooms.get(name(q));
		if (room == null)
			throw new Fail(2323, "房间不存在");
		if (!room.roles.containsKey(phone))
			throw new Fail(2, "权限不足");
		return room;
	}

	/** The query's room, when the session's user is its creator or an admin. */
	private Room admin(Map<String, String> q) throws Fail {
		String phone = s.user(q);
		Room room = member(q, phone);
		if ("3".equals(room.roles.get(phone)))
			throw new Fail(2, "权限不足");
		return room;
	}

	/** A member whose role may be changed: anyone in the room but its creator. */
	private static String target(Room room, String phone) throws Fail {
		if (phone == null || !room.roles.containsKey(phone))
			throw new Fail(1, "参数列表不正确");
		if ("1".equals(room.roles.get(phone)))
			throw new Fail(2, "权限不足");
		return phone;
	}

	/** The listed phones ("p1,p2") that are not in the room yet. */
	private static List<String> newMembers(Room room, String list) {
		List<String> added = new ArrayList<String>();
		for (String phone : list == null ? new String[0] : list.split(","))
			if (!phone.isEmpty() && !room.roles.containsKey(phone) && !added.contains(phone))
				added.add(phone);
		return added;
	}

	/** Lets the phones (but the creator) into the members-only room and invites them; the room sends each invitation. */
	private static void invite(XMPPConnection c, MultiUserChat muc, Room room, List<String> phones)
			throws XMPPException {
		for (String phone : phones) {
			if (!"1".equals(room.roles.get(phone)))
				affiliate(c, muc, phone, "member");
			muc.invite(phone + "@" + DOMAIN, room.subject);
		}
	}

	/** Sets the phone's affiliation with the room through muc#admin, which the chat server takes for every one. */
	private static void affiliate(XMPPConnection c, MultiUserChat muc, String phone, String affiliation)
			throws XMPPException {
		MUCAdmin iq = new MUCAdmin();
		iq.setTo(muc.getRoom());
		iq.setType(IQ.Type.SET);
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		item.setJid(phone + "@" + DOMAIN);
		iq.addItem(item);
		PacketCollector replies = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		c.sendPacket(iq);
		IQ reply = (IQ) replies.nextResult(SmackConfiguration.getPacketReplyTimeout());
		replies.cancel();
		if (reply == null)
			throw new XMPPException("No reply from the chat server");
		if (reply.getError() != null)
			throw new XMPPException(reply.getError());
	}

	/** Does the work over a new connection of the backend's account; a chat server failure is fail code 2322. */
	private void xmpp(String room, RoomWork work) throws Fail {
		if (!botMade)
			botMade = account(BOT);
		XMPPConnection c = new XMPPConnection(config());
		try {
			c.connect();
			c.login(BOT, PASSWORD, "backend");
			work.run(c, new MultiUserChat(c, room + ROOMS));
		} catch (XMPPException e) {
			BackendServer.log("chat server: " + e);
			throw new Fail(2322, "异常错误");
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Makes the chat account by in-band registration unless it is there, and marks the user's cards as having one
	 * (card field "f"). False when the chat server can't be reached.
	 */
	private boolean account(String user) {
		XMPPConnection c = new XMPPConnection(config());
		try {
			c.connect();
			new AccountManager(c).createAccount(user, PASSWORD);
		} catch (XMPPException e) {
			if (!c.isConnected()) {
				BackendServer.log("no chat server on " + DOMAIN + ":5222: " + e.getMessage());
				return false;
			}
			if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition()))
				BackendServer.log("chat account " + user + ": " + e);
		} finally {
			c.disconnect();
		}
		try {
			for (JSONObject card : s.cards)
				if (user.equals(card.optString("p")))
					card.put("f", "1");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private static ConnectionConfiguration config() {
		ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		config.setReconnectionAllowed(false);
		config.setRosterLoadedAtLogin(false);
		config.setSendPresence(false);
		return config;
	}

	/** The picture scaled down to SMALL pixels wide; the picture itself when it is narrower or can't be read. */
	private static byte[] small(byte[] picture) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
		if (image == null || image.getWidth() <= SMALL)
			return picture;
		int height = Math.max(1, image.getHeight() * SMALL / image.getWidth());
		BufferedImage small = new BufferedImage(SMALL, height, BufferedImage.TYPE_INT_ARGB);
		small.createGraphics().drawImage(image.getScaledInstance(SMALL, height, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return out.toByteArray();
	}
}
