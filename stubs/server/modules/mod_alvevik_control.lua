-- STAND-IN for the product's server (alvevik), not the product itself.
-- The control protocol: IQ <control xmlns="urn:alvevik:control:1">JSON</control>
-- (ControlIq.kt, XmppControlApi.kt). Request {requestId, operation, payload,
-- room?, historyGeneration}; the reply is the same element with JSON that
-- carries "status" (2xx = success, otherwise "error" holds the detail).
-- State lives in Prosody's storage on messenger.example (see alvevik.lib.lua);
-- messages are also delivered live to the other side's sessions.
-- Shapes of every operation are listed in stubs/server/README.md.

local st = require "util.stanza";
local json = require "util.json";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;
local storagemanager = require "core.storagemanager";
local rostermanager = require "core.rostermanager";
local modulemanager = require "core.modulemanager";
local A = module:require("alvevik");
local hex = require "util.hex";
local random = require "util.random";
-- Firebase's send API is not rebuilt: wake messages are appended here, one JSON line
-- {to = token, data = {...}} each, for the device stand-in (stubs/robolectric) to deliver.
local push_outbox = module:get_option_string("alvevik_push_outbox");

local NS = "urn:alvevik:control:1";
local MESSAGE_NS = "urn:alvevik:message:2";
local KEEP = 1000; -- messages kept per conversation (the retained window)
local CONTENT = { text = true, audio = true, video = true, image = true, file = true };
local MEDIA = { audio = true, video = true, image = true, file = true };
local KINDS = { text = true, audio = true, video = true, image = true, file = true,
	edit = true, delete = true, reaction = true, transcript = true };

module:add_feature(NS);

local function err(status, detail) return { status = status, error = detail }; end

------------------------------------------------------------------------------
-- Conversations: { messages = { {sender, id, ts, event = json text, reactions = {actor = {emoji...}}} },
--                  deleted = { {sender, id} } }

local function find(conv, sender, id)
	for index, item in ipairs(conv.messages) do
		if item.id == id and (sender == nil or item.sender == sender) then return item, index; end
	end
end

local function emoji_set(event)
	local source = type(event.emojis) == "table" and event.emojis
		or ((type(event.text) == "string" and event.text ~= "") and { event.text } or {});
	local seen, list = {}, {};
	for _, emoji in ipairs(source) do
		if type(emoji) == "string" and emoji:match("%S") and not seen[emoji] then
			seen[emoji] = true; list[#list + 1] = emoji;
		end
	end
	table.sort(list);
	return list;
end

-- Checks an event from a client; returns the cleaned table or nil, error.
local function clean_event(event)
	if type(event) ~= "table" then return nil, "event required"; end
	if type(event.id) ~= "string" or not event.id:match("^[A-Za-z0-9_-]+$") or #event.id > 128 then
		return nil, "invalid event id";
	end
	if not KINDS[event.kind] then return nil, "invalid event kind"; end
	for _, field in ipairs({ "sender", "timestamp", "reactions", "ownReaction", "ownReactions" }) do
		event[field] = nil;
	end
	if MEDIA[event.kind] and (type(event.media) ~= "string" or not event.media:match("^https://")) then
		return nil, "HTTPS media link required";
	end
	if not CONTENT[event.kind] and event.kind ~= "reaction" and (type(event.target) ~= "string" or event.target == "") then
		return nil, "target required";
	end
	if event.kind == "text" and (type(event.text) ~= "string" or not event.text:match("%S")) then
		return nil, "empty message";
	end
	return event;
end

-- Applies one event; returns true when it changed the conversation.
local function apply(conv, sender, event, ts)
	local kind = event.kind;
	if CONTENT[kind] then
		if find(conv, sender, event.id) then return false; end -- a retried send
		for _, gone in ipairs(conv.deleted) do
			if gone.sender == sender and gone.id == event.id then return false; end
		end
		table.insert(conv.messages, { sender = sender, id = event.id, ts = ts, event = json.encode(event), reactions = {} });
		while #conv.messages > KEEP do table.remove(conv.messages, 1); end
		return true;
	end
	if kind == "reaction" then
		local target = find(conv, nil, event.target);
		if not target then return false; end
		local emojis = emoji_set(event);
		target.reactions[sender] = #emojis > 0 and emojis or nil;
		return true;
	end
	local target, index = find(conv, sender, event.target); -- edits, transcripts, deletes: own messages only
	if not target then return false; end
	if kind == "delete" then
		table.remove(conv.messages, index);
		table.insert(conv.deleted, { sender = sender, id = target.id });
		while #conv.deleted > KEEP do table.remove(conv.deleted, 1); end
		return true;
	end
	local stored = json.decode(target.event);
	if kind == "edit" then
		stored.text = event.text or "";
		stored.captions = event.captions;
		stored.transcriptGenerated, stored.transcriptionOutcome = nil, nil;
		if MEDIA[stored.kind] then stored.transcriptManual = true; end
		target.manual = true;
	elseif kind == "transcript" then
		if target.manual or not MEDIA[stored.kind] then return false; end
		stored.text = event.text or "";
		stored.transcriptGenerated = true;
		stored.transcriptionOutcome = event.transcriptionOutcome == "no_speech" and "no_speech" or nil;
		stored.captions = event.captions;
	end
	target.event = json.encode(stored);
	return true;
end

-- The history projection MessageRepository.applyProjection reads.
local function projection(conv, viewer, coverage)
	local messages = A.array();
	for _, item in ipairs(conv.messages) do
		local row = json.decode(item.event);
		row.sender, row.timestamp = item.sender, item.ts;
		local counts, own = {}, A.array();
		for actor, emojis in pairs(item.reactions or {}) do
			for _, emoji in ipairs(emojis) do
				counts[emoji] = (counts[emoji] or 0) + 1;
				if actor == viewer then own:push(emoji); end
			end
		end
		row.reactions = counts;
		row.ownReaction = own[1] or "";
		-- Only a message with reactions lists ownReactions (as MamHistoryTrial's archive rows do).
		if next(item.reactions or {}) then row.ownReactions = own; end
		messages:push(row);
	end
	local deleted = A.array();
	for _, gone in ipairs(conv.deleted) do deleted:push({ sender = gone.sender, id = gone.id }); end
	return { status = 200, messages = messages, deleted = deleted, generation = 0, clearAt = 0, coverage = coverage };
end

local function last_visible(conv)
	local item = conv.messages[#conv.messages];
	if not item then return nil; end
	local event = json.decode(item.event);
	local preview = event.text or "";
	if preview == "" then
		preview = ({ audio = "Audio message", video = "Video message", image = "Photo" })[event.kind]
			or (event.kind == "file" and (event.fileName or "File")) or "";
	end
	return { preview = preview, sender = item.sender, timestamp = item.ts };
end

------------------------------------------------------------------------------
-- Live delivery: the same stanza StanzaCodec.encode builds, sent to every
-- session of a user (no offline storage, no delay stamp).

local function live_message(event, from, typ, real_sender)
	local message = st.message({ type = typ, from = from, id = event.id });
	local body;
	if MEDIA[event.kind] then
		body = (event.text and event.text ~= "") and (event.text .. "\n" .. event.media) or event.media;
		message:tag("x", { xmlns = "jabber:x:oob" }):text_tag("url", event.media):up();
	elseif event.kind == "text" or event.kind == "edit" then
		body = event.text;
	end
	if body then message:text_tag("body", body); end
	message:text_tag("event", json.encode(event), { xmlns = MESSAGE_NS });
	message:tag("origin-id", { xmlns = "urn:xmpp:sid:0", id = event.id }):up();
	if event.kind == "edit" then
		message:tag("replace", { xmlns = "urn:xmpp:message-correct:0", id = event.target }):up();
	elseif event.kind == "delete" then
		message:tag("retract", { xmlns = "urn:xmpp:message-retract:1", id = event.target }):up();
	elseif event.kind == "reaction" then
		message:tag("reactions", { xmlns = "urn:xmpp:reactions:0", id = event.target });
		for _, emoji in ipairs(emoji_set(event)) do message:text_tag("reaction", emoji); end
		message:up();
	end
	if type(event.replyTo) == "string" and event.replyTo ~= "" then
		message:tag("reply", { xmlns = "urn:xmpp:reply:0", id = event.replyTo }):up();
	end
	if body then message:tag("active", { xmlns = "http://jabber.org/protocol/chatstates" }):up(); end
	if real_sender then
		message:tag("addresses", { xmlns = "http://jabber.org/protocol/address" })
			:tag("address", { type = "ofrom", jid = real_sender }):up():up();
	end
	return message;
end

local function deliver(bare, stanza, except)
	local user = prosody.bare_sessions[bare];
	if not user then return; end
	for _, session in pairs(user.sessions) do
		if session ~= except and session.full_jid then
			local copy = st.clone(stanza);
			copy.attr.to = session.full_jid;
			session.send(copy);
		end
	end
end

------------------------------------------------------------------------------
-- Push registrations and pending deliveries (alvevik_push: username ->
-- { installations = { [id] = {token, preferences} }, pending = { directive... } })

local function push_state(username)
	local state = A.store("alvevik_push"):get(username) or {};
	state.installations = state.installations or {};
	state.pending = state.pending or {};
	return state;
end

local function queue_push(recipient, chat, direct, sender, event, ts)
	local username = A.username_of(recipient);
	if not username or not CONTENT[event.kind] then return; end
	local state = push_state(username);
	if next(state.installations) == nil then return; end
	local delivery = hex.encode(random.bytes(32));
	table.insert(state.pending, { delivery = delivery, chat = chat, direct = direct, sender = sender, id = event.id, at = ts });
	while #state.pending > 500 do table.remove(state.pending, 1); end
	A.store("alvevik_push"):set(username, state);
	if not push_outbox then return; end
	local file = assert(io.open(push_outbox, "a"));
	for _, entry in pairs(state.installations) do
		file:write(json.encode({ to = entry.token, data = { type = "alvevik-wake", delivery = delivery } }), "\n");
	end
	file:close();
end

------------------------------------------------------------------------------
-- Rooms (alvevik_rooms: room jid -> { jid, name, owner, members = {[jid] = role}, created, messages, deleted })

local rooms = function() return A.store("alvevik_rooms"); end

local function room_entry(room, viewer)
	local entry = { jid = room.jid, authority = A.HOME, service = A.GROUPS, name = room.name,
		owner = room.owner, role = room.members[viewer] };
	local last = last_visible(room);
	if last then
		entry.preview, entry.previewSender, entry.timestamp = last.preview, last.sender, last.timestamp;
	else
		entry.preview, entry.timestamp = "", room.created;
	end
	return entry;
end

-- The real MUC room behind a managed room (made on first use).
local function muc_room(room_jid)
	local muc = modulemanager.get_module(A.GROUPS, "muc");
	if not muc then return nil; end
	return muc.get_room_from_jid(room_jid) or muc.create_room(room_jid);
end

local function member_room(ctx)
	if type(ctx.room) ~= "string" then return nil, err(400, "room required"); end
	local room = rooms():get(ctx.room);
	if not room then return nil, err(404, "not found"); end
	if not room.members[ctx.actor] then return nil, err(403, "access denied"); end
	return room;
end

------------------------------------------------------------------------------
-- Direct chats (alvevik_direct: "a|b" -> conversation; alvevik_direct_index: username -> {[peer] = true})

local function direct_key(a, b)
	if a < b then return a .. "|" .. b; end
	return b .. "|" .. a;
end

local function direct_peer(ctx)
	local peer = ctx.payload.jid;
	if type(peer) ~= "string" or peer == "" then return nil, err(400, "jid required"); end
	peer = jid_bare(peer);
	if not A.user_exists(A.username_of(peer)) then return nil, err(404, "not found"); end
	return peer;
end

------------------------------------------------------------------------------
-- Contacts (alvevik_contacts: username -> {[jid] = "contact"|"incoming"|"outgoing"|"blocked"})

local function contacts_of(jid) return A.store("alvevik_contacts"):get(A.username_of(jid)) or {}; end
local function save_contacts(jid, map) A.store("alvevik_contacts"):set(A.username_of(jid), map); end

local function blocked_by(owner, other) return contacts_of(owner)[other] == "blocked"; end

-- Mutual presence subscription, so chat states and presence flow between contacts.
local function set_roster(a, b, subscribed)
	local username = A.username_of(a);
	local roster = rostermanager.load_roster(username, A.HOME);
	if subscribed then
		roster[b] = { subscription = "both", groups = {}, name = A.display_name(A.username_of(b)) };
	else
		roster[b] = nil;
	end
	rostermanager.save_roster(username, A.HOME, roster, b);
	rostermanager.roster_push(username, A.HOME, b);
	if subscribed then
		local from = prosody.bare_sessions[b];
		for _, session in pairs(from and from.sessions or {}) do
			if session.presence then
				local presence = st.clone(session.presence);
				presence.attr.from = session.full_jid;
				deliver(a, presence);
			end
		end
	end
end

local function contacts_list(actor)
	local list = A.array();
	for jid, state in pairs(contacts_of(actor)) do
		local person = A.person(A.username_of(jid));
		person.state = state;
		list:push(person);
	end
	table.sort(list, function(x, y) return x.username < y.username; end);
	return { status = 200, contacts = list };
end

local function contact_change(ctx, change)
	local other, problem = direct_peer(ctx);
	if not other then return problem; end
	local actor = ctx.actor;
	if other == actor then return err(400, "cannot add yourself"); end
	local mine, theirs = contacts_of(actor), contacts_of(other);
	local result = change(mine, theirs, other, actor);
	if result then return result; end
	save_contacts(actor, mine); save_contacts(other, theirs);
	local both = mine[other] == "contact" and theirs[actor] == "contact";
	set_roster(actor, other, both); set_roster(other, actor, both);
	local reply = contacts_list(actor);
	reply.contact = { jid = other, state = mine[other] or "none" };
	return reply;
end

------------------------------------------------------------------------------
-- Operations

local ops = {};

ops["rooms.list"] = function(ctx)
	local list = A.array();
	for key in rooms():users() do
		local room = rooms():get(key);
		if room and room.members[ctx.actor] then list:push(room_entry(room, ctx.actor)); end
	end
	table.sort(list, function(a, b) return (a.timestamp or 0) > (b.timestamp or 0); end);
	local direct = A.array();
	local index = A.store("alvevik_direct_index"):get(ctx.user) or {};
	for peer in pairs(index) do
		local conv = A.store("alvevik_direct"):get(direct_key(ctx.actor, peer));
		local last = conv and last_visible(conv);
		local person = A.person(A.username_of(peer));
		person.preview = last and last.preview or "";
		person.previewSender = last and last.sender or nil;
		person.timestamp = last and last.timestamp or 0;
		direct:push(person);
	end
	table.sort(direct, function(a, b) return a.timestamp > b.timestamp; end);
	return { status = 200, rooms = list, direct = direct };
end

ops["room.get"] = function(ctx)
	local room, problem = member_room(ctx);
	if not room then return problem; end
	local reply = room_entry(room, ctx.actor);
	reply.status, reply.created = 200, room.created;
	reply.members = A.array();
	for member, role in pairs(room.members) do
		local person = A.person(A.username_of(member) or member);
		person.jid, person.role = member, role;
		reply.members:push(person);
	end
	table.sort(reply.members, function(a, b) return a.jid < b.jid; end);
	return reply;
end

ops["history.get"] = function(ctx)
	local room, problem = member_room(ctx);
	if not room then return problem; end
	local reply = projection(room, ctx.actor, "retained-room-window");
	reply.room = room.jid;
	return reply;
end

ops["messages.send"] = function(ctx)
	local room, problem = member_room(ctx);
	if not room then return problem; end
	local event, invalid = clean_event(ctx.payload.event);
	if not event then return err(400, invalid); end
	local ts = A.now_ms();
	if apply(room, ctx.actor, event, ts) then
		rooms():set(room.jid, room);
		local nick = A.username_of(ctx.actor) or ctx.actor;
		local stanza = live_message(event, room.jid .. "/" .. nick, "groupchat", ctx.actor);
		-- Kept in the room's MUC archive too, as a member's message would be (MamHistoryTrial reads it).
		storagemanager.open(A.GROUPS, "muc_log", "archive"):append(jid_split(room.jid), nil, st.clone(stanza), math.floor(ts / 1000), "message<groupchat");
		for member in pairs(room.members) do
			deliver(member, stanza, ctx.origin);
			if member ~= ctx.actor then queue_push(member, room.jid, false, ctx.actor, event, ts); end
		end
	end
	local stored = find(room, ctx.actor, event.id);
	return { status = 200, id = event.id, room = room.jid, sender = ctx.actor, timestamp = stored and stored.ts or ts };
end

-- Invites (alvevik_invites: token -> {room, creator, expires}); links last 7 days.
local INVITE_LIFETIME = 7 * 24 * 3600 * 1000;

-- The room entry an invite names; redeeming first makes the caller a member (also of the MUC room).
local function invite_reply(ctx, redeem)
	local token = ctx.payload.token;
	local invite = type(token) == "string" and token:match("^[A-Za-z0-9_-]+$") and A.store("alvevik_invites"):get(token);
	if not invite then return err(404, "not found"); end
	if invite.expires <= A.now_ms() then return err(410, "expired"); end
	local room = rooms():get(invite.room);
	if not room then return err(404, "not found"); end
	if redeem and not room.members[ctx.actor] then
		room.members[ctx.actor] = "Member";
		rooms():set(room.jid, room);
		local muc = muc_room(room.jid);
		if muc then muc:set_affiliation(true, ctx.actor, "member"); muc:save(true); end
	end
	local reply = room_entry(room, ctx.actor);
	reply.status = 200;
	return reply;
end

ops["invites.create"] = function(ctx)
	local room, problem = member_room(ctx);
	if not room then return problem; end
	local token, expires = A.token(), A.now_ms() + INVITE_LIFETIME;
	A.store("alvevik_invites"):set(token, { room = room.jid, creator = ctx.actor, expires = expires });
	return { status = 200, token = token, home = A.HOME, room = room.jid, expiresAt = expires,
		url = "https://links.example/join#token=" .. token .. "&home=" .. A.HOME };
end

ops["invites.resolve"] = function(ctx) return invite_reply(ctx, false); end
ops["invites.redeem"] = function(ctx) return invite_reply(ctx, true); end

ops["direct.get"] = function(ctx)
	local peer, problem = direct_peer(ctx);
	if not peer then return problem; end
	local conv = A.store("alvevik_direct"):get(direct_key(ctx.actor, peer)) or { messages = {}, deleted = {} };
	local reply = projection(conv, ctx.actor, "canonical-direct");
	reply.jid = peer;
	return reply;
end

ops["direct.send"] = function(ctx)
	local peer, problem = direct_peer(ctx);
	if not peer then return problem; end
	if blocked_by(peer, ctx.actor) or blocked_by(ctx.actor, peer) then return err(403, "blocked"); end
	local event, invalid = clean_event(ctx.payload.event);
	if not event then return err(400, invalid); end
	local key = direct_key(ctx.actor, peer);
	local conv = A.store("alvevik_direct"):get(key) or { messages = {}, deleted = {} };
	local ts = A.now_ms();
	if apply(conv, ctx.actor, event, ts) then
		A.store("alvevik_direct"):set(key, conv);
		for _, pair in ipairs({ { ctx.actor, peer }, { peer, ctx.actor } }) do
			local index_store = A.store("alvevik_direct_index");
			local username = A.username_of(pair[1]);
			local index = index_store:get(username) or {};
			if not index[pair[2]] then index[pair[2]] = true; index_store:set(username, index); end
		end
		local from = ctx.origin and ctx.origin.full_jid or ctx.actor;
		if peer ~= ctx.actor then
			deliver(peer, live_message(event, from, "chat"));
			queue_push(peer, ctx.actor, true, ctx.actor, event, ts);
		end
	end
	local stored = find(conv, ctx.actor, event.id);
	return { status = 200, id = event.id, jid = peer, sender = ctx.actor, timestamp = stored and stored.ts or ts };
end

ops["contacts.list"] = function(ctx) return contacts_list(ctx.actor); end

ops["contacts.request"] = function(ctx)
	return contact_change(ctx, function(mine, theirs, other, actor)
		if mine[other] == "blocked" then return err(409, "unblock first"); end
		if mine[other] == "contact" then return; end
		if mine[other] == "incoming" then
			mine[other], theirs[actor] = "contact", "contact";
		elseif theirs[actor] == "blocked" then
			mine[other] = "outgoing"; -- the blocker never hears of it
		else
			mine[other], theirs[actor] = "outgoing", "incoming";
		end
	end);
end

ops["contacts.accept"] = function(ctx)
	return contact_change(ctx, function(mine, theirs, other, actor)
		if mine[other] ~= "incoming" then return err(404, "no request"); end
		mine[other], theirs[actor] = "contact", "contact";
	end);
end

ops["contacts.decline"] = function(ctx)
	return contact_change(ctx, function(mine, theirs, other, actor)
		if mine[other] ~= "incoming" then return err(404, "no request"); end
		mine[other] = nil;
		if theirs[actor] == "outgoing" then theirs[actor] = nil; end
	end);
end

ops["contacts.block"] = function(ctx)
	return contact_change(ctx, function(mine, theirs, other, actor)
		mine[other] = "blocked";
		if theirs[actor] ~= "blocked" then theirs[actor] = nil; end
	end);
end

ops["contacts.unblock"] = function(ctx)
	return contact_change(ctx, function(mine, _, other)
		if mine[other] ~= "blocked" then return err(404, "not blocked"); end
		mine[other] = nil;
	end);
end

local function installation(ctx)
	local id = ctx.payload.installation;
	if type(id) ~= "string" or id == "" then return nil; end
	return id;
end

ops["push.register"] = function(ctx)
	local id = installation(ctx);
	if not id or type(ctx.payload.token) ~= "string" then return err(400, "installation and token required"); end
	local state = push_state(ctx.user);
	state.installations[id] = { token = ctx.payload.token, preferences = ctx.payload.preferences };
	A.store("alvevik_push"):set(ctx.user, state);
	return { status = 200 };
end

ops["push.unregister"] = function(ctx)
	local id = installation(ctx);
	if not id then return err(400, "installation required"); end
	local state = push_state(ctx.user);
	state.installations[id] = nil;
	if next(state.installations) == nil then state.pending = {}; end
	A.store("alvevik_push"):set(ctx.user, state);
	return { status = 200 };
end

ops["push.preferences"] = function(ctx)
	local state = push_state(ctx.user);
	local entry = state.installations[installation(ctx) or ""];
	if not entry then return err(404, "not found"); end
	entry.preferences = ctx.payload.preferences;
	A.store("alvevik_push"):set(ctx.user, state);
	return { status = 200 };
end

ops["push.pending"] = function(ctx)
	local state = push_state(ctx.user);
	local pending = A.array();
	for _, directive in ipairs(state.pending) do
		if #pending >= 100 then break; end
		pending:push(directive);
	end
	return { status = 200, pending = pending };
end

ops["push.ack"] = function(ctx)
	local done = {};
	for _, delivery in ipairs(type(ctx.payload.deliveries) == "table" and ctx.payload.deliveries or {}) do
		done[delivery] = true;
	end
	local state = push_state(ctx.user);
	local kept = {};
	for _, directive in ipairs(state.pending) do
		if not done[directive.delivery] then kept[#kept + 1] = directive; end
	end
	state.pending = kept;
	A.store("alvevik_push"):set(ctx.user, state);
	return { status = 200 };
end

-- The assistants' operations (alvevik_assistant.lib.lua).
module:require("alvevik_assistant")(ops, { err = err, member_room = member_room, rooms = rooms });

local operation_names = {};
for name in pairs(ops) do operation_names[#operation_names + 1] = name; end
table.insert(operation_names, "capabilities");
table.sort(operation_names);

ops["capabilities"] = function()
	local reply = { status = 200, wireVersion = 2, historyGeneration = A.GENERATION,
		authority = module.host, operations = A.array(operation_names),
		mediaUploadOrigins = A.array({ A.UPLOAD_ORIGIN }) };
	if module.host == A.HOME then reply.groupServices = { [A.GROUPS] = A.HOME }; end
	return reply;
end

------------------------------------------------------------------------------

local function handle(event)
	local origin, stanza = event.origin, event.stanza;
	local request = json.decode(stanza.tags[1]:get_text() or "");
	local actor = jid_bare(stanza.attr.from or "");
	local reply;
	if type(request) ~= "table" or type(request.operation) ~= "string" then
		reply = err(400, "bad request");
	elseif not A.username_of(actor) then
		reply = err(403, "access denied");
	elseif request.historyGeneration ~= nil and request.historyGeneration ~= A.GENERATION then
		reply = err(409, "history generation mismatch");
	elseif not ops[request.operation] then
		reply = err(501, "operation not implemented");
	else
		local payload = type(request.payload) == "table" and request.payload or {};
		local ok, result = pcall(ops[request.operation], {
			actor = actor, user = A.username_of(actor), payload = payload,
			room = type(request.room) == "string" and jid_bare(request.room) or nil,
			origin = origin.type == "c2s" and origin or nil,
		});
		if ok then reply = result; else
			module:log("error", "control %s failed: %s", request.operation, result);
			reply = err(500, "internal error");
		end
	end
	if type(request) == "table" then reply.requestId = request.requestId; end
	origin.send(st.reply(stanza):text_tag("control", json.encode(reply), { xmlns = NS }));
	return true;
end

module:hook("iq-get/host/" .. NS .. ":control", handle);
module:hook("iq-set/host/" .. NS .. ":control", handle);

------------------------------------------------------------------------------
-- Used by stubs/server/make-room through the admin shell.

if module.host == A.HOME then
	prosody.alvevik_make_room = function(name, owner, members)
		local node = name:lower():gsub("[^a-z0-9._-]+", "-"):gsub("^-+", ""):gsub("-+$", "");
		if node == "" then return nil, "invalid room name"; end
		local room_jid = node .. "@" .. A.GROUPS;
		local function local_jid(user)
			local jid = user:find("@", 1, true) and user or A.jid_of(user);
			assert(A.user_exists(A.username_of(jid)), "no such user: " .. user);
			return jid;
		end
		owner = local_jid(owner);
		local room = rooms():get(room_jid) or { jid = room_jid, created = A.now_ms(), messages = {}, deleted = {}, members = {} };
		local before = room.members;
		room.name, room.owner, room.members = name, owner, { [owner] = "Owner" }; -- exactly the given people
		for _, member in ipairs(members) do
			local jid = local_jid(member);
			if jid ~= owner then room.members[jid] = "Member"; end
		end
		rooms():set(room_jid, room);
		local muc = muc_room(room_jid);
		if muc then
			muc:set_name(name); muc:set_persistent(true); muc:set_members_only(true); muc:set_hidden(true);
			for jid in pairs(before) do
				if not room.members[jid] then muc:set_affiliation(true, jid, "none"); end
			end
			for jid, role in pairs(room.members) do
				muc:set_affiliation(true, jid, role == "Owner" and "owner" or "member");
			end
			muc:save(true);
		end
		return room_jid;
	end

	prosody.alvevik_delete_room = function(name)
		local room_jid = name:find("@", 1, true) and name or (name:lower() .. "@" .. A.GROUPS);
		if not rooms():get(room_jid) then return nil, "no such room: " .. room_jid; end
		rooms():set(room_jid, nil);
		local muc = modulemanager.get_module(A.GROUPS, "muc");
		local live = muc and muc.get_room_from_jid(room_jid);
		if live then live:destroy(nil, "Removed"); end
		return room_jid;
	end
end
