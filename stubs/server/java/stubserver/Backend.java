package stubserver;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the stand-in backend (accounts, tokens, devices, inboxes, conversations, messages,
 * forms) and one method per JSON endpoint the app calls. All access goes through the synchronized
 * {@link #handle} and the read-only accessors, so one lock guards everything.
 */
final class Backend {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

	/** The paths that need a valid authenticationToken (the calls that send it). */
	private static final Set<String> TOKEN_PATHS = Set.of("/app/users/details", "/app/users/change-information",
			"/app/users/request-change-phone-number-code", "/app/users/request-change-email-code",
			"/app/users/change-password", "/app/users/update-device", "/app/users/register-device",
			"/app/users/unregister-device", "/app/is-token-valid", "/app/inboxes/list", "/app/inboxes/list-content",
			"/app/inboxes/details", "/app/inboxes/search", "/app/inboxes/get-users", "/app/inboxes/item-details",
			"/app/conversations/list-messages", "/app/conversations/create-message",
			"/app/conversations/conversation-read", "/app/conversations/hide-message",
			"/app/conversations/what-is-new");

	static final class User {
		String userId, username, password, firstName, lastName, displayName, phoneNumber, emailAddress, avatar;
		final Map<String, JSONObject> devices = new LinkedHashMap<>();
		String phoneCode, pendingEmail, emailCode;
	}

	static final class Inbox {
		String inboxId, displayName, name, description, icon;
		final List<String> members = new ArrayList<>();
		boolean openToNewUsers;
	}

	static final class Conversation {
		String conversationId, inboxId;
		final List<String> participants = new ArrayList<>();
		long createdAt;
		final List<Message> messages = new ArrayList<>();
	}

	static final class Message {
		String messageId, authorId, content;
		long createdAt;
		JSONArray metaData;
		final Set<String> readBy = new HashSet<>();
		final Set<String> hiddenFor = new HashSet<>();
		boolean hidden;
	}

	private static final class Session {
		final String userId;
		long expiresAt;

		Session(String userId, long expiresAt) {
			this.userId = userId;
			this.expiresAt = expiresAt;
		}
	}

	/** A request the stub refuses; becomes {"status":"Error","errors":[{code, message}]}. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		ApiError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final long tokenLifetimeMs;
	private String smsNumber;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Inbox> inboxes = new LinkedHashMap<>();
	private final Map<String, Conversation> conversations = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, JSONObject> forms = new HashMap<>();
	private final Map<String, JSONArray> formAnswers = new HashMap<>();
	private JSONObject lastForgottenPasswordRequest;
	private int nextMessage = 1;
	private int nextConversation = 1;

	Backend(JSONObject seed, long tokenLifetimeMs) throws JSONException {
		this.tokenLifetimeMs = tokenLifetimeMs;
		smsNumber = seed.optString("smsNumber", "+46700009999");
		long start = System.currentTimeMillis();
		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			User u = new User();
			u.userId = o.getString("userId");
			u.username = o.getString("username");
			u.password = o.getString("password");
			u.firstName = o.optString("firstName", "");
			u.lastName = o.optString("lastName", "");
			u.displayName = o.optString("displayName", (u.firstName + " " + u.lastName).trim());
			u.phoneNumber = o.optString("phoneNumber", "");
			u.emailAddress = o.optString("emailAddress", "");
			u.avatar = o.optString("avatar", "");
			users.put(u.userId, u);
		}
		list = seed.getJSONArray("inboxes");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Inbox inbox = new Inbox();
			inbox.inboxId = o.getString("inboxId");
			inbox.displayName = o.optString("inboxDisplayName", inbox.inboxId);
			inbox.name = o.optString("inboxName", inbox.inboxId);
			inbox.description = o.optString("inboxDescription", "");
			inbox.icon = o.optString("icon", "");
			inbox.openToNewUsers = o.optBoolean("openToNewUsers", false);
			inbox.members.addAll(strings(o.getJSONArray("members")));
			inboxes.put(inbox.inboxId, inbox);
		}
		list = seed.optJSONArray("conversations");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Conversation c = new Conversation();
			c.conversationId = o.getString("conversationId");
			c.inboxId = o.getString("inboxId");
			c.participants.addAll(strings(o.getJSONArray("participants")));
			c.createdAt = start;
			JSONArray messages = o.getJSONArray("messages");
			for (int j = 0; j < messages.length(); j++) {
				JSONObject mo = messages.getJSONObject(j);
				Message m = newMessage(c, mo.getString("authorId"), mo.getString("content"),
						start - mo.optLong("minutesAgo", 0) * 60000L, mo.optJSONArray("metaData"));
				m.readBy.addAll(c.participants);
				JSONArray unreadBy = mo.optJSONArray("unreadBy");
				if (unreadBy != null)
					m.readBy.removeAll(strings(unreadBy));
				m.readBy.add(m.authorId);
				c.createdAt = Math.min(c.createdAt, m.createdAt);
			}
			conversations.put(c.conversationId, c);
		}
	}

	/** Answers one JSON call. Never throws: every failure becomes an error envelope. */
	synchronized JSONObject handle(String path, JSONObject body) {
		try {
			switch (path) {
				case "/app/authenticate":
					return authenticate(data(body));
				case "/app/users/create":
					return createUser(data(body));
				case "/app/users/request-change-forgotten-password-code":
					return forgottenPassword(data(body));
				case "/published-forms/answer":
					return formAnswer(data(body));
				default:
					break;
			}
			if (!TOKEN_PATHS.contains(path))
				throw new ApiError("404000", "Unknown API path " + path);
			User u = userForToken(str(body, "authenticationToken"));
			if (u == null)
				return new JSONObject().put("status", "Unauthorized").put("errors", errors("401001", "The authentication token is unknown or has expired"));
			switch (path) {
				case "/app/users/details":
					return ok(userDetails(u));
				case "/app/users/change-information":
					return changeInformation(u, data(body));
				case "/app/users/request-change-phone-number-code":
					u.phoneCode = code(4);
					return ok(new JSONObject().put("destinationPhone", smsNumber).put("code", u.phoneCode));
				case "/app/users/request-change-email-code":
					return requestEmailCode(u, data(body));
				case "/app/users/change-password":
					return changePassword(u, data(body));
				case "/app/users/update-device":
				case "/app/users/register-device":
				case "/app/users/unregister-device":
					return device(u, path.substring("/app/users/".length()), data(body));
				case "/app/is-token-valid":
					return ok(null);
				case "/app/inboxes/list":
					return listInboxes(u, data(body));
				case "/app/inboxes/details":
					return inboxDetails(u, data(body));
				case "/app/inboxes/list-content":
					return listContent(u, data(body));
				case "/app/inboxes/item-details":
					return ok(conversationJson(conversationOf(u, required(data(body), "itemId")), u));
				case "/app/inboxes/get-users":
					return getUsers(data(body));
				case "/app/inboxes/search":
					return search(u, data(body));
				case "/app/conversations/list-messages":
					return listMessages(u, data(body));
				case "/app/conversations/create-message":
					return createMessage(u, data(body));
				case "/app/conversations/conversation-read":
					return conversationRead(u, data(body));
				case "/app/conversations/hide-message":
					return hideMessage(u, data(body));
				default:
					return whatIsNew(u, data(body));
			}
		}
		catch (ApiError e) {
			return error(e.code, e.getMessage());
		}
		catch (Exception e) {
			return error("400001", "Invalid request: " + e);
		}
	}

	// ---- accounts -------------------------------------------------------------------------

	private JSONObject authenticate(JSONObject d) throws JSONException {
		checkInstance(d);
		String username = str(d, "username");
		User u = userByUsername(username);
		if (u == null) // no text: the app words "no such user" itself from the code
			throw new ApiError("420001", "");
		if (!u.password.equals(str(d, "password")))
			throw new ApiError("420002", "Wrong password");
		long now = System.currentTimeMillis();
		String token = token();
		sessions.put(token, new Session(u.userId, now + tokenLifetimeMs));
		JSONObject data = new JSONObject().put("id", token).put("expiresOn", format(now + tokenLifetimeMs)).put("appUserId", u.userId);
		return ok(data).put("debug", new JSONObject().put("requestTime", format(now)));
	}

	private JSONObject createUser(JSONObject d) throws JSONException {
		checkInstance(d);
		String username = str(d, "username") == null ? "" : str(d, "username").trim();
		String password = str(d, "password") == null ? "" : str(d, "password");
		if (username.isEmpty())
			throw new ApiError("400002", "Enter a username");
		if (password.isEmpty())
			throw new ApiError("400003", "Enter a password");
		if (userByUsername(username) != null)
			throw new ApiError("409001", "The username " + username + " is already taken");
		User u = new User();
		int n = users.size() + 1;
		while (users.containsKey("u" + n))
			n++;
		u.userId = "u" + n;
		u.username = username;
		u.password = password;
		u.firstName = "";
		u.lastName = "";
		u.displayName = username;
		u.phoneNumber = username.matches("\\+[0-9]{7,15}") ? username : "";
		u.emailAddress = username.contains("@") ? username : "";
		u.avatar = "";
		users.put(u.userId, u);
		for (Inbox inbox : inboxes.values())
			if (inbox.openToNewUsers)
				inbox.members.add(u.userId);
		return ok(new JSONObject().put("userId", u.userId));
	}

	private JSONObject userDetails(User u) throws JSONException {
		return new JSONObject().put("displayName", u.displayName).put("firstName", u.firstName).put("lastName", u.lastName)
				.put("phoneNumber", u.phoneNumber).put("emailAddress", u.emailAddress).put("avatar", u.avatar);
	}

	private JSONObject changeInformation(User u, JSONObject d) throws JSONException {
		String first = str(d, "firstname") != null ? str(d, "firstname") : str(d, "firstName");
		String last = str(d, "lastname") != null ? str(d, "lastname") : str(d, "lastName");
		if (first == null && last == null)
			throw new ApiError("400001", "Send firstname and/or lastname");
		if (first != null)
			u.firstName = first.trim();
		if (last != null)
			u.lastName = last.trim();
		String name = (u.firstName + " " + u.lastName).trim();
		u.displayName = name.isEmpty() ? u.username : name;
		return ok(new JSONObject().put("displayName", u.displayName).put("firstName", u.firstName).put("lastName", u.lastName));
	}

	private JSONObject requestEmailCode(User u, JSONObject d) throws JSONException {
		String email = required(d, "emailAddress").trim();
		if (email.indexOf('@') < 1 || email.indexOf('@') != email.lastIndexOf('@') || email.endsWith("@"))
			throw new ApiError("400004", "Not a valid e-mail address: " + email);
		u.pendingEmail = email;
		u.emailCode = code(6);
		return ok(new JSONObject().put("code", u.emailCode));
	}

	private JSONObject changePassword(User u, JSONObject d) throws JSONException {
		if (!u.password.equals(str(d, "oldPassword")))
			throw new ApiError("420002", "The old password is wrong");
		String newPassword = str(d, "newPassword");
		if (newPassword == null || newPassword.isEmpty())
			throw new ApiError("400003", "Enter a new password");
		u.password = newPassword;
		return ok(null);
	}

	private JSONObject forgottenPassword(JSONObject d) throws JSONException {
		checkInstance(d);
		String[] keys = { "EmailAdress", "PhoneNumber", "Username" };
		String key = null;
		for (String k : keys)
			if (str(d, k) != null)
				key = k;
		String value = key == null ? "" : str(d, key).trim();
		if (value.isEmpty())
			throw new ApiError("400001", "Enter your e-mail address, phone number or username");
		User found = null;
		for (User u : users.values()) {
			boolean match = key.equals("EmailAdress") ? u.emailAddress.equalsIgnoreCase(value)
					: key.equals("PhoneNumber") ? phone(value).equals(phone(u.phoneNumber)) || phone(value).equals(phone(u.username))
					: u.username.equalsIgnoreCase(value);
			if (match)
				found = u;
		}
		if (found == null)
			throw new ApiError("420001", "No account matches " + value);
		lastForgottenPasswordRequest = new JSONObject().put("key", key).put("value", value).put("userId", found.userId)
				.put("requestedOn", format(System.currentTimeMillis()));
		return ok(null);
	}

	private JSONObject device(User u, String action, JSONObject d) throws JSONException {
		String hardwareId = required(d, "hardwareId");
		if (action.equals("unregister-device")) {
			u.devices.remove(hardwareId);
			return ok(null);
		}
		if (action.equals("update-device") && !u.devices.containsKey(hardwareId))
			throw new ApiError("404002", "The device " + hardwareId + " is not registered");
		for (User other : users.values())
			other.devices.remove(hardwareId);
		JSONObject device = new JSONObject(d.toString());
		device.put("lastChangedOn", format(System.currentTimeMillis()));
		u.devices.put(hardwareId, device);
		return ok(null);
	}

	// ---- inboxes --------------------------------------------------------------------------

	private JSONObject listInboxes(User u, JSONObject d) throws JSONException {
		List<Inbox> mine = new ArrayList<>();
		for (Inbox inbox : inboxes.values())
			if (inbox.members.contains(u.userId))
				mine.add(inbox);
		JSONArray items = new JSONArray();
		for (Inbox inbox : page(mine, d, 20))
			items.put(new JSONObject().put("inboxId", inbox.inboxId).put("inboxDisplayName", inbox.displayName)
					.put("inboxName", inbox.name).put("inboxDescription", inbox.description).put("icon", inbox.icon)
					.put("unreadItems", unreadItems(inbox, u)));
		return ok(new JSONObject().put("totalCount", mine.size()).put("items", items));
	}

	private JSONObject inboxDetails(User u, JSONObject d) throws JSONException {
		Inbox inbox = inbox(required(d, "inboxId"));
		return ok(new JSONObject().put("InboxId", inbox.inboxId).put("InboxDisplayName", inbox.displayName)
				.put("InboxName", inbox.name).put("InboxDescription", inbox.description).put("Icon", inbox.icon)
				.put("UnreadItems", unreadItems(inbox, u)));
	}

	private JSONObject listContent(User u, JSONObject d) throws JSONException {
		Inbox inbox = inbox(required(d, "inboxId"));
		List<Conversation> mine = new ArrayList<>();
		for (Conversation c : conversations.values())
			if (c.inboxId.equals(inbox.inboxId) && c.participants.contains(u.userId))
				mine.add(c);
		mine.sort(Comparator.comparingLong((Conversation c) -> lastChanged(c, u)).reversed());
		JSONArray items = new JSONArray();
		for (Conversation c : page(mine, d, 500))
			items.put(conversationJson(c, u));
		return ok(new JSONObject().put("totalCount", mine.size()).put("items", items));
	}

	private JSONObject getUsers(JSONObject d) throws JSONException {
		JSONArray result = new JSONArray();
		for (String id : idList(d.opt("userIds"))) {
			User u = users.get(id);
			if (u != null)
				result.put(userJson(u));
		}
		return ok(result);
	}

	/** query = e-mail, +phone or username; matches among the inbox's members (all the caller's inboxes when inboxId is empty). */
	private JSONObject search(User me, JSONObject d) throws JSONException {
		String query = str(d, "query") == null ? "" : str(d, "query").trim();
		String inboxId = str(d, "inboxId");
		Set<String> candidates = new LinkedHashSet<>();
		if (inboxId != null && !inboxId.isEmpty())
			candidates.addAll(inbox(inboxId).members);
		else
			for (Inbox inbox : inboxes.values())
				if (inbox.members.contains(me.userId))
					candidates.addAll(inbox.members);
		JSONArray result = new JSONArray();
		for (String id : candidates) {
			User u = users.get(id);
			if (u != null && !query.isEmpty() && (query.equalsIgnoreCase(u.username) || query.equalsIgnoreCase(u.emailAddress)
					|| (query.matches("[+0-9][0-9 -]*") && phone(query).equals(phone(u.phoneNumber)))))
				result.put(userJson(u));
		}
		return ok(result);
	}

	// ---- conversations --------------------------------------------------------------------

	/** Page 1 holds the newest messages; the page itself is returned oldest first (the app's createdOn ASC). */
	private JSONObject listMessages(User u, JSONObject d) throws JSONException {
		Conversation c = conversationOf(u, required(d, "conversationId"));
		List<Message> visible = visible(c, u);
		Collections.reverse(visible);
		List<Message> page = new ArrayList<>(page(visible, d, 20));
		Collections.reverse(page);
		JSONArray items = new JSONArray();
		for (Message m : page)
			items.put(messageJson(m, c, u));
		return ok(new JSONObject().put("totalCount", visible.size()).put("items", items));
	}

	private JSONObject createMessage(User u, JSONObject d) throws JSONException {
		Inbox inbox = inbox(required(d, "inboxId"));
		if (!inbox.members.contains(u.userId))
			throw new ApiError("403001", "You are not a member of the inbox " + inbox.inboxId);
		Set<String> participants = new LinkedHashSet<>();
		participants.add(u.userId);
		participants.addAll(idList(d.opt("participants")));
		for (String id : participants) {
			if (!users.containsKey(id))
				throw new ApiError("404003", "Unknown participant " + id);
			if (!inbox.members.contains(id))
				throw new ApiError("403002", "The participant " + id + " is not a member of the inbox " + inbox.inboxId);
		}
		if (participants.size() < 2)
			throw new ApiError("400005", "A message needs at least one recipient");
		String content = str(d, "message") == null ? "" : str(d, "message");
		JSONArray metaData = readFormat(d.optJSONArray("metaData"));
		if (content.trim().isEmpty() && metaData.length() == 0)
			throw new ApiError("400006", "The message is empty");
		Conversation c = null;
		for (Conversation candidate : conversations.values())
			if (candidate.inboxId.equals(inbox.inboxId) && new HashSet<>(candidate.participants).equals(participants))
				c = candidate;
		long now = System.currentTimeMillis();
		if (c == null) {
			c = new Conversation();
			while (conversations.containsKey("c" + nextConversation))
				nextConversation++;
			c.conversationId = "c" + nextConversation++;
			c.inboxId = inbox.inboxId;
			c.participants.addAll(participants);
			c.createdAt = now;
			conversations.put(c.conversationId, c);
		}
		Message m = newMessage(c, u.userId, content, now, metaData);
		m.readBy.add(u.userId);
		return ok(messageJson(m, c, u));
	}

	/** Marks every message of the conversation read for the caller; the local "time" is not used. */
	private JSONObject conversationRead(User u, JSONObject d) throws JSONException {
		Conversation c = conversationOf(u, required(d, "conversationId"));
		for (Message m : c.messages)
			m.readBy.add(u.userId);
		return ok(null);
	}

	/** The author hides a message for everyone; another participant hides it only for himself. */
	private JSONObject hideMessage(User u, JSONObject d) throws JSONException {
		Conversation c = conversationOf(u, required(d, "conversationId"));
		String messageId = required(d, "messageId");
		for (Message m : visible(c, u)) {
			if (m.messageId.equals(messageId)) {
				if (m.authorId.equals(u.userId))
					m.hidden = true;
				else
					m.hiddenFor.add(u.userId);
				return ok(null);
			}
		}
		throw new ApiError("404001", "No message " + messageId + " in conversation " + c.conversationId);
	}

	/**
	 * Messages of the caller's conversations created in or after the second of lastUpdate. An empty
	 * (or unreadable) lastUpdate, the first call after an install, gives the caller's unread messages.
	 */
	private JSONObject whatIsNew(User u, JSONObject d) throws JSONException {
		long now = System.currentTimeMillis();
		Long since = parse(str(d, "lastUpdate"));
		List<Object[]> found = new ArrayList<>();
		for (Conversation c : conversations.values()) {
			if (!c.participants.contains(u.userId))
				continue;
			for (Message m : visible(c, u))
				if (since == null ? !m.readBy.contains(u.userId) : m.createdAt / 1000 * 1000 >= since)
					found.add(new Object[] { m, c });
		}
		found.sort(Comparator.comparingLong(o -> ((Message) o[0]).createdAt));
		JSONArray messages = new JSONArray();
		for (Object[] o : found)
			messages.put(messageJson((Message) o[0], (Conversation) o[1], u));
		return ok(new JSONObject().put("lastUpdate", format(now)).put("messages", messages));
	}

	// ---- forms ----------------------------------------------------------------------------

	private JSONObject formAnswer(JSONObject d) throws JSONException {
		String formId = required(d, "formId");
		JSONObject form = forms.get(formId);
		if (form == null)
			throw new ApiError("404004", "Unknown form " + formId);
		JSONObject answerer = d.optJSONObject("answerer");
		String answererId = answerer == null ? null : str(answerer, "id");
		if (answererId == null || !users.containsKey(answererId))
			throw new ApiError("400007", "Unknown answerer " + answererId);
		JSONArray answers = d.optJSONArray("answers");
		if (answers == null)
			throw new ApiError("400001", "Missing answers");
		Set<String> pathIds = new HashSet<>();
		JSONArray paths = form.optJSONArray("paths");
		for (int i = 0; paths != null && i < paths.length(); i++)
			pathIds.add(paths.getJSONObject(i).optString("id"));
		for (int i = 0; i < answers.length(); i++) {
			JSONObject answer = answers.optJSONObject(i);
			if (answer == null || !pathIds.contains(str(answer, "pathId")))
				throw new ApiError("400008", "Answer " + i + " has no pathId of form " + formId);
		}
		JSONObject record = new JSONObject().put("answererId", answererId).put("answers", new JSONArray(answers.toString()))
				.put("receivedOn", format(System.currentTimeMillis()));
		formAnswers.computeIfAbsent(formId, k -> new JSONArray()).put(record);
		return ok(null);
	}

	// ---- read-only accessors for tests ----------------------------------------------------

	synchronized JSONArray formAnswers(String formId) {
		JSONArray a = formAnswers.get(formId);
		return (JSONArray) copy(a == null ? new JSONArray() : a);
	}

	synchronized JSONArray devices(String userId) {
		User u = users.get(userId);
		return (JSONArray) copy(u == null ? new JSONArray() : new JSONArray(u.devices.values()));
	}

	synchronized JSONObject lastForgottenPasswordRequest() {
		return lastForgottenPasswordRequest == null ? null : (JSONObject) copy(lastForgottenPasswordRequest);
	}

	synchronized JSONObject user(String userIdOrUsername) {
		User u = users.containsKey(userIdOrUsername) ? users.get(userIdOrUsername) : userByUsername(userIdOrUsername);
		if (u == null)
			return null;
		try {
			return userDetails(u).put("userId", u.userId).put("username", u.username).put("password", u.password)
					.put("phoneCode", u.phoneCode).put("pendingEmail", u.pendingEmail).put("emailCode", u.emailCode);
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A deep copy, so a test cannot change the server's state through what it was given. */
	private static Object copy(Object json) {
		try {
			return json instanceof JSONArray ? new JSONArray(json.toString()) : new JSONObject(json.toString());
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- helpers --------------------------------------------------------------------------

	private Message newMessage(Conversation c, String authorId, String content, long createdAt, JSONArray metaData) throws JSONException {
		Message m = new Message();
		m.messageId = "m" + nextMessage++;
		m.authorId = authorId;
		m.content = content;
		m.createdAt = createdAt;
		m.metaData = metaData == null ? new JSONArray() : metaData;
		for (int i = 0; i < m.metaData.length(); i++) {
			JSONObject entry = m.metaData.getJSONObject(i);
			if ("form".equalsIgnoreCase(entry.optString("type")) && entry.optJSONObject("value") != null)
				forms.put(entry.getJSONObject("value").getString("id"), entry.getJSONObject("value"));
		}
		c.messages.add(m);
		return m;
	}

	/**
	 * Translates the metaData the client writes (_type plus one value, "url, orientation, thumb" for
	 * an image) into the form it reads (type, url, thumbnail, urlRotation, value).
	 */
	static JSONArray readFormat(JSONArray written) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; written != null && i < written.length(); i++) {
			JSONObject w = written.optJSONObject(i);
			if (w == null)
				throw new ApiError("400009", "metaData entry " + i + " is not an object");
			String type = str(w, "type") != null ? str(w, "type") : str(w, "_type");
			String value = str(w, "value");
			if (type == null)
				throw new ApiError("400009", "metaData entry " + i + " has no _type");
			JSONObject r = new JSONObject().put("type", type);
			for (String key : new String[] { "contentType", "name", "groupOrder" })
				if (str(w, key) != null)
					r.put(key, str(w, key));
			String kind = type.toLowerCase();
			if (kind.equals("image") && str(w, "url") == null) {
				String v = value == null ? "" : value;
				int a = v.indexOf(','), b = v.lastIndexOf(',');
				String url = (a < 0 ? v : v.substring(0, a)).trim();
				String rotation = a < 0 || a == b ? (a < 0 ? "" : v.substring(a + 1)).trim() : v.substring(a + 1, b).trim();
				String thumb = a < 0 || a == b ? "" : v.substring(b + 1).trim();
				if (url.isEmpty() || url.equals("null"))
					throw new ApiError("400009", "The image metaData has no URL");
				r.put("url", url).put("thumbnail", thumb.isEmpty() || thumb.equals("null") ? url : thumb)
						.put("urlRotation", rotation.isEmpty() || rotation.equals("null") ? "1" : rotation);
			}
			else if ((kind.equals("video") || kind.equals("file")) && str(w, "url") == null) {
				if (value == null || value.trim().isEmpty() || value.equals("null"))
					throw new ApiError("400009", "The " + kind + " metaData has no URL");
				r.put("url", value.trim());
			}
			else {
				for (String key : new String[] { "url", "thumbnail", "urlRotation" })
					if (str(w, key) != null)
						r.put(key, str(w, key));
				if (w.has("value"))
					r.put("value", w.get("value"));
			}
			result.put(r);
		}
		return result;
	}

	private JSONObject messageJson(Message m, Conversation c, User u) throws JSONException {
		JSONArray metaData = new JSONArray(m.metaData.toString());
		for (int i = 0; i < metaData.length(); i++) {
			JSONObject value = metaData.getJSONObject(i).optJSONObject("value");
			if (value != null && "form".equalsIgnoreCase(metaData.getJSONObject(i).optString("type")))
				value.put("receiver", new JSONObject().put("id", u.userId));
		}
		return new JSONObject().put("messageId", m.messageId).put("conversationId", c.conversationId)
				.put("authorId", m.authorId).put("participantId", String.join(",", c.participants))
				.put("content", m.content).put("isRead", m.readBy.contains(u.userId))
				.put("createdOn", format(m.createdAt)).put("metaData", metaData);
	}

	private JSONObject conversationJson(Conversation c, User u) throws JSONException {
		List<Message> visible = visible(c, u);
		boolean isRead = true;
		for (Message m : visible)
			isRead &= m.readBy.contains(u.userId);
		return new JSONObject().put("inboxId", c.inboxId).put("itemId", c.conversationId)
				.put("displayName", String.join(",", c.participants))
				.put("content", visible.isEmpty() ? "" : visible.get(visible.size() - 1).content)
				.put("lastChangedOn", format(lastChanged(c, u))).put("isRead", isRead).put("totalCount", visible.size());
	}

	private static JSONObject userJson(User u) throws JSONException {
		return new JSONObject().put("userId", u.userId).put("username", u.username).put("userDisplayName", u.displayName)
				.put("phoneNumber", u.phoneNumber).put("emailAddress", u.emailAddress).put("avatar", u.avatar);
	}

	/** The messages the user sees, oldest first. */
	private static List<Message> visible(Conversation c, User u) {
		List<Message> result = new ArrayList<>();
		for (Message m : c.messages)
			if (!m.hidden && !m.hiddenFor.contains(u.userId))
				result.add(m);
		result.sort(Comparator.comparingLong(m -> m.createdAt));
		return result;
	}

	private static long lastChanged(Conversation c, User u) {
		List<Message> visible = visible(c, u);
		return visible.isEmpty() ? c.createdAt : visible.get(visible.size() - 1).createdAt;
	}

	private int unreadItems(Inbox inbox, User u) {
		int unread = 0;
		for (Conversation c : conversations.values()) {
			if (!c.inboxId.equals(inbox.inboxId) || !c.participants.contains(u.userId))
				continue;
			for (Message m : visible(c, u)) {
				if (!m.readBy.contains(u.userId)) {
					unread++;
					break;
				}
			}
		}
		return unread;
	}

	private Conversation conversationOf(User u, String conversationId) {
		Conversation c = conversations.get(conversationId);
		if (c == null || !c.participants.contains(u.userId))
			throw new ApiError("404001", "No conversation " + conversationId + " for this user");
		return c;
	}

	private Inbox inbox(String inboxId) {
		Inbox inbox = inboxes.get(inboxId);
		if (inbox == null)
			throw new ApiError("404001", "No inbox " + inboxId);
		return inbox;
	}

	private User userByUsername(String username) {
		for (User u : users.values())
			if (u.username.equalsIgnoreCase(username == null ? "" : username.trim()))
				return u;
		return null;
	}

	/** The user of a known, unexpired token; every use slides the expiry, as the app does. */
	private User userForToken(String token) {
		Session s = token == null ? null : sessions.get(token);
		long now = System.currentTimeMillis();
		if (s == null || s.expiresAt <= now) {
			sessions.remove(token);
			return null;
		}
		s.expiresAt = now + tokenLifetimeMs;
		return users.get(s.userId);
	}

	private void checkInstance(JSONObject d) {
		String instance = str(d, "instanceName");
		if (instance == null || instance.isEmpty())
			throw new ApiError("420003", "No instanceName");
	}

	private static <T> List<T> page(List<T> all, JSONObject d, int defaultSize) {
		int index = number(d, "pageindex", 1), size = number(d, "pagesize", defaultSize);
		if (index < 1 || size < 1)
			throw new ApiError("400001", "pageindex and pagesize must be at least 1");
		long from = (long) (index - 1) * size;
		return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
	}

	private static int number(JSONObject d, String key, int defaultValue) {
		String v = str(d, key);
		try {
			return v == null ? defaultValue : Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e) {
			throw new ApiError("400001", key + " is not a number: " + v);
		}
	}

	/** A JSON array of ids, or a comma-separated string of them; trimmed, without empty entries. */
	private static List<String> idList(Object value) throws JSONException {
		List<String> ids = new ArrayList<>();
		if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++)
				for (String id : ((JSONArray) value).getString(i).split(","))
					if (!id.trim().isEmpty())
						ids.add(id.trim());
		}
		else if (value instanceof String) {
			for (String id : ((String) value).split(","))
				if (!id.trim().isEmpty())
					ids.add(id.trim());
		}
		return ids;
	}

	private static List<String> strings(JSONArray a) throws JSONException {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			list.add(a.getString(i));
		return list;
	}

	private static JSONObject data(JSONObject body) {
		JSONObject d = body.optJSONObject("data");
		if (d == null)
			throw new ApiError("400001", "The request has no data object");
		return d;
	}

	private static String required(JSONObject d, String key) {
		String v = str(d, key);
		if (v == null || v.trim().isEmpty())
			throw new ApiError("400001", "Missing " + key);
		return v.trim();
	}

	/** Like the app's getJSONValue: numbers and booleans as text, null for a missing key or JSON null. */
	static String str(JSONObject o, String key) {
		if (o == null || !o.has(key) || o.isNull(key))
			return null;
		return String.valueOf(o.opt(key));
	}

	/** "+digits" for a phone number written with spaces, dashes or a 00 prefix. */
	private static String phone(String s) {
		String p = s == null ? "" : s.replaceAll("[\\s()-]", "");
		if (p.startsWith("00"))
			p = "+" + p.substring(2);
		return p;
	}

	/** Epoch ms of a client lastUpdate (yyyy-MM-ddTHH:mm:ss, maybe with fraction or Z), null if empty or unreadable. */
	private static Long parse(String s) {
		if (s == null || s.trim().length() < 19)
			return null;
		try {
			return LocalDateTime.parse(s.trim().substring(0, 19)).toInstant(ZoneOffset.UTC).toEpochMilli();
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	static String format(long millis) {
		return DATE.format(Instant.ofEpochMilli(millis));
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private String code(int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++)
			sb.append(random.nextInt(10));
		return sb.toString();
	}

	private static JSONObject ok(Object data) throws JSONException {
		JSONObject o = new JSONObject().put("status", "Success");
		if (data != null)
			o.put("data", data);
		return o;
	}

	private static JSONArray errors(String code, String message) throws JSONException {
		return new JSONArray().put(new JSONObject().put("errorCode", code).put("errorMessage", message));
	}

	static JSONObject error(String code, String message) {
		try {
			return new JSONObject().put("status", "Error").put("errors", errors(code, message));
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
