-- STAND-IN for the product's server (alvevik), not the product itself.
-- The assistants' control operations: groupAssistant.* (a room's assistant:
-- name, picture, AI connection, model, notebook, scheduled messages, limits)
-- and privateAssistant.get/send (one private chat per account, answered over
-- the connection of a group the account owns). No AI runs here: answers are a
-- plain text computed from the question, the model catalogue is a fixed list,
-- and the ChatGPT device-code sign-in stays pending until the stand-in is told
-- (stubs/server/assistant <state-dir> approve <room>; expire lets the code lapse).
-- Loaded by mod_alvevik_control: require("alvevik_assistant")(ops, helpers).
-- State: alvevik_group_assistant (room jid -> state), alvevik_private_assistant
-- (username -> chat).

local base64 = require "util.encodings".base64;
local A = module:require("alvevik");

local DEVICE_PAGE = "https://auth.openai.com/codex/device";
local PAGE = 10; -- models per page

local function group_store() return A.store("alvevik_group_assistant"); end
local function private_store() return A.store("alvevik_private_assistant"); end

local function load_state(room_jid)
	local state = group_store():get(room_jid) or {};
	state.name = state.name or "Assistant";
	state.instructions = state.instructions or "";
	state.photo = state.photo or "";
	state.connectionStatus = state.connectionStatus or "disconnected";
	state.limits = state.limits or { dailyTurns = 100 };
	state.notes = state.notes or {};
	state.schedules = state.schedules or {};
	state.usage = state.usage or {};
	return state;
end

local function today() return os.date("!%Y-%m-%d"); end
local function turns(state) return state.usage.day == today() and state.usage.turns or 0; end

-- Room owners connect, configure and edit notes; other members only read.
local function permissions(room, actor)
	local owner = room.members[actor] == "Owner";
	return { connect = owner, configure = owner, editNotes = owner };
end

-- The catalogue: chat models for every provider, image models beside them.
local CHAT = {
	{ "openai/gpt-4o-mini", "GPT-4o mini" }, { "openai/gpt-4o", "GPT-4o" }, { "openai/gpt-4.1", "GPT-4.1" },
	{ "openai/gpt-4.1-mini", "GPT-4.1 mini" }, { "openai/o3-mini", "o3-mini", true }, { "openai/o4-mini", "o4-mini", true },
	{ "anthropic/claude-3.5-haiku", "Claude 3.5 Haiku" }, { "anthropic/claude-sonnet-4", "Claude Sonnet 4", true },
	{ "anthropic/claude-opus-4", "Claude Opus 4", true }, { "google/gemini-2.0-flash", "Gemini 2.0 Flash" },
	{ "google/gemini-2.5-pro", "Gemini 2.5 Pro", true }, { "meta-llama/llama-3.3-70b-instruct", "Llama 3.3 70B Instruct" },
	{ "mistralai/mistral-small", "Mistral Small" }, { "mistralai/mistral-large", "Mistral Large" },
	{ "qwen/qwen-2.5-72b-instruct", "Qwen 2.5 72B Instruct" }, { "deepseek/deepseek-chat", "DeepSeek Chat" },
};
local CODEX = { { "gpt-5", "GPT-5", true }, { "gpt-5-codex", "GPT-5 Codex", true }, { "gpt-5-mini", "GPT-5 mini" } };
local IMAGE = { { "openai/gpt-image-1", "GPT Image 1" }, { "google/gemini-2.5-flash-image", "Gemini 2.5 Flash Image" } };
local OPTIONS = { properties = {
	reasoning = { title = "Reasoning effort", enum = A.array({ "low", "medium", "high" }), default = "medium" },
	temperature = { title = "Temperature", type = "number" },
} };

local function catalogue(state, purpose)
	if purpose == "image" then return state.provider == "codex" and {} or IMAGE; end
	return state.provider == "codex" and CODEX or CHAT;
end

local function model_entry(entry, purpose, details)
	local model = { id = entry[1], name = entry[2],
		outputModalities = A.array(purpose == "image" and { "image", "text" } or { "text" }) };
	if entry[3] then
		model.hasOptions = true;
		if details then model.options = OPTIONS; end
	end
	return model;
end

local function find_model(state, purpose, id)
	for _, entry in ipairs(catalogue(state, purpose)) do
		if entry[1] == id then return entry; end
	end
end

-- Expired device codes read as "expired" without any action.
local function status_of(state)
	local login = state.login;
	if login and login.state == "awaiting_authorization" and login.expiresAt <= A.now_ms() then return "expired"; end
	return state.connectionStatus;
end

local function view(state, may_connect)
	local status = status_of(state);
	local connected = state.provider ~= nil;
	local assistant = {
		name = state.name, instructions = state.instructions, photo = state.photo,
		connectionPresent = connected, provider = state.provider, connectionStatus = status,
		enabled = state.enabled == true, authenticated = state.authenticated == true,
		accountLabel = state.accountLabel, catalogStatus = connected and "ready" or nil,
		model = state.model, modelName = state.modelName,
		imageModel = state.imageModel, imageModelName = state.imageModelName,
		limits = state.limits,
	};
	if may_connect and state.login then
		assistant.login = {};
		for key, value in pairs(state.login) do assistant.login[key] = value; end
		if status == "expired" then assistant.login.state = "expired"; end
	end
	return assistant;
end

local function note_index(state)
	local list = A.array();
	for _, note in pairs(state.notes) do
		list:push({ id = note.id, title = note.title, revision = note.revision, updated = note.updated });
	end
	table.sort(list, function(a, b) return a.updated > b.updated; end);
	return list;
end

-- The plain stand-in answer: computed from the question, nothing more.
local function answer(question, name)
	local words, longest = 0, "";
	for word in question:gmatch("[%w']+") do
		words = words + 1;
		if #word > #longest then longest = word; end
	end
	return ("%s (stand-in) heard: “%s”. That is %d word%s; the longest is “%s”.")
		:format(name, question, words, words == 1 and "" or "s", longest);
end

return function(ops, H)
	local err, member_room = H.err, H.member_room;

	-- Runs [action] with the room, its assistant state and the actor's permissions;
	-- [need] names the permission the operation requires. A changed state is saved.
	local function with_room(need, action)
		return function(ctx)
			local room, problem = member_room(ctx);
			if not room then return problem; end
			local state = load_state(room.jid);
			local allowed = permissions(room, ctx.actor);
			if need and not allowed[need] then return err(403, "forbidden"); end
			local reply = action(ctx, state, allowed, room);
			if reply.status < 300 then group_store():set(room.jid, state); end
			return reply;
		end
	end

	local function full(state, allowed)
		return { status = 200, assistant = view(state, allowed.connect), permissions = allowed,
			notes = note_index(state), usage = { dailyTurns = turns(state) } };
	end

	ops["groupAssistant.get"] = with_room(nil, function(_, state, allowed) return full(state, allowed); end);

	ops["groupAssistant.update"] = with_room(nil, function(ctx, state, allowed)
		local p = ctx.payload;
		if (p.name ~= nil or p.instructions ~= nil or p.photo ~= nil) and not allowed.configure then return err(403, "forbidden"); end
		if p.limits ~= nil and not allowed.connect then return err(403, "forbidden"); end
		if p.name ~= nil then
			local name = type(p.name) == "string" and p.name:match("^%s*(.-)%s*$") or "";
			if name == "" or #name > 320 then return err(400, "invalid name"); end
			state.name = name;
		end
		if p.instructions ~= nil then
			if type(p.instructions) ~= "string" or #p.instructions > 64000 then return err(400, "invalid instructions"); end
			state.instructions = p.instructions;
		end
		if p.photo ~= nil then
			if type(p.photo) ~= "string" then return err(400, "invalid photo"); end
			if p.photo ~= "" then
				local bytes = base64.decode(p.photo);
				if not bytes or #bytes > 32768 or bytes:sub(1, 2) ~= "\255\216" then return err(400, "JPEG up to 32 KiB required"); end
			end
			state.photo = p.photo;
		end
		if p.limits ~= nil then
			local limit = type(p.limits) == "table" and tonumber(p.limits.dailyTurns);
			if not limit or limit < 1 or limit > 10000 then return err(400, "invalid limits"); end
			state.limits = { dailyTurns = math.floor(limit) };
		end
		return full(state, allowed);
	end);

	local function clear_connection(state)
		state.provider, state.login, state.authenticated, state.accountLabel = nil, nil, nil, nil;
		state.model, state.modelName, state.imageModel, state.imageModelName, state.options = nil, nil, nil, nil, nil;
		state.apiKey, state.endpoint, state.enabled = nil, nil, false;
		state.connectionStatus = "disconnected";
	end

	ops["groupAssistant.connect"] = with_room("connect", function(ctx, state, allowed)
		local p = ctx.payload;
		if p.provider == "codex" then
			clear_connection(state);
			local code = A.token():upper():gsub("[^A-Z0-9]", "");
			state.provider, state.connectionStatus = "codex", "authorization_pending";
			state.login = { state = "awaiting_authorization", attemptId = A.token(), verificationUrl = DEVICE_PAGE,
				userCode = code:sub(1, 4) .. "-" .. code:sub(5, 8), expiresAt = A.now_ms() + 15 * 60 * 1000 };
		elseif p.provider == "openrouter" or p.provider == "generic" then
			local key = type(p.apiKey) == "string" and p.apiKey or "";
			if p.provider == "openrouter" and key == "" then return err(400, "API key required"); end
			local endpoint = p.endpoint;
			if p.provider == "generic" and (type(endpoint) ~= "string" or not endpoint:match("^https://[^/@]+")) then
				return err(400, "HTTPS endpoint required");
			end
			clear_connection(state);
			state.provider, state.connectionStatus, state.authenticated = p.provider, "model_selection_pending", true;
			state.apiKey, state.endpoint = key, endpoint;
			state.accountLabel = p.provider == "openrouter" and ("API key ending " .. key:sub(-4))
				or endpoint:match("^https://([^/]+)");
		else
			return err(400, "unknown provider");
		end
		return full(state, allowed);
	end);

	ops["groupAssistant.disconnect"] = with_room("connect", function(_, state, allowed)
		clear_connection(state);
		return full(state, allowed);
	end);

	ops["groupAssistant.pause"] = with_room(nil, function(ctx, state, allowed)
		local paused = ctx.payload.paused == true;
		if not (allowed.configure or allowed.connect) then return err(403, "forbidden"); end
		if status_of(state) ~= "connected" then return err(409, "not connected"); end
		state.enabled = not paused;
		return full(state, allowed);
	end);

	ops["groupAssistant.models.list"] = with_room("connect", function(ctx, state)
		local p = ctx.payload;
		if not state.authenticated then return err(409, "not connected"); end
		local purpose = p.purpose == "image" and "image" or "chat";
		-- A compatible endpoint offers no discovery here: its model ID is entered by hand.
		if state.provider == "generic" then
			return { status = 200, models = A.array(), catalogStatus = "unsupported" };
		end
		local models = A.array();
		if p.details and type(p.modelId) == "string" then
			local entry = find_model(state, purpose, p.modelId);
			if entry then models:push(model_entry(entry, purpose, true)); end
			return { status = 200, models = models, catalogStatus = "ready" };
		end
		local query = type(p.query) == "string" and p.query:lower() or "";
		local matching = {};
		for _, entry in ipairs(catalogue(state, purpose)) do
			if query == "" or entry[1]:lower():find(query, 1, true) or entry[2]:lower():find(query, 1, true) then
				matching[#matching + 1] = entry;
			end
		end
		local start = tonumber(p.cursor) or 0;
		for index = start + 1, math.min(start + PAGE, #matching) do models:push(model_entry(matching[index], purpose, false)); end
		local reply = { status = 200, models = models, catalogStatus = "ready" };
		if start + PAGE < #matching then reply.nextCursor = tostring(start + PAGE); end
		return reply;
	end);

	ops["groupAssistant.model.select"] = with_room("connect", function(ctx, state, allowed)
		local p = ctx.payload;
		if not state.authenticated then return err(409, "not connected"); end
		local purpose = p.purpose == "image" and "image" or "chat";
		local id = type(p.model) == "string" and p.model or "";
		local entry = find_model(state, purpose, id);
		local name = entry and entry[2] or id;
		if not entry and not (purpose == "image" and id == "") and not (p.manual and state.provider == "generic" and id ~= "") then
			return err(400, "model unavailable");
		end
		if purpose == "image" then
			state.imageModel, state.imageModelName = id, name;
		else
			state.model, state.modelName, state.options = id, name, p.options;
			if state.connectionStatus == "model_selection_pending" then
				state.connectionStatus, state.enabled = "connected", true;
			end
		end
		return full(state, allowed);
	end);

	ops["groupAssistant.notes.list"] = with_room(nil, function(_, state)
		return { status = 200, notes = note_index(state) };
	end);

	ops["groupAssistant.notes.read"] = with_room(nil, function(ctx, state)
		local note = state.notes[ctx.payload.id or ""];
		if not note then return err(404, "not found"); end
		return { status = 200, note = note };
	end);

	-- A write or delete names the revision it started from; a newer one gets 409.
	local function stale(state, p)
		local note = state.notes[p.id];
		return (note and note.revision or 0) ~= (tonumber(p.expectedRevision) or 0);
	end

	ops["groupAssistant.notes.write"] = with_room("editNotes", function(ctx, state)
		local p = ctx.payload;
		if type(p.id) ~= "string" or not p.id:match("^[%w-]+$") or #p.id > 64 then return err(400, "invalid id"); end
		if type(p.title) ~= "string" or not p.title:match("%S") or #p.title > 480 or type(p.body) ~= "string" or #p.body > 48000 then
			return err(400, "invalid note");
		end
		if stale(state, p) then return err(409, "note changed"); end
		local old = state.notes[p.id];
		local note = { id = p.id, title = p.title, body = p.body, revision = (old and old.revision or 0) + 1, updated = A.now_ms() };
		state.notes[p.id] = note;
		return { status = 200, note = note };
	end);

	ops["groupAssistant.notes.delete"] = with_room("editNotes", function(ctx, state)
		local p = ctx.payload;
		if not state.notes[p.id or ""] then return err(404, "not found"); end
		if stale(state, p) then return err(409, "note changed"); end
		state.notes[p.id] = nil;
		return { status = 200 };
	end);

	ops["groupAssistant.schedules.list"] = with_room(nil, function(_, state)
		return { status = 200, scheduled = A.array(state.schedules) };
	end);

	ops["groupAssistant.schedules.cancel"] = with_room("configure", function(ctx, state)
		for _, item in ipairs(state.schedules) do
			if item.id == ctx.payload.id and item.status == "pending" then
				item.status = "cancelled";
				return { status = 200, scheduled = A.array(state.schedules) };
			end
		end
		return err(404, "not found");
	end);

	-- A connected assistant is one of the room's participants.
	local room_get = ops["room.get"];
	ops["room.get"] = function(ctx)
		local reply = room_get(ctx);
		if reply.status ~= 200 then return reply; end
		local state = load_state(reply.jid);
		if status_of(state) == "connected" then
			local transport = reply.jid .. "/assistant";
			reply.assistantTransport = transport;
			reply.groupAssistant = { transportJid = transport, name = state.name, paused = not state.enabled };
			reply.members:push({ jid = transport, username = "assistant", displayName = state.name, role = "Assistant" });
		end
		return reply;
	end

	----------------------------------------------------------------------------
	-- The private assistant answers over a connected group assistant the account owns.

	local function own_connection(actor)
		for key in H.rooms():users() do
			local room = H.rooms():get(key);
			if room and room.members[actor] == "Owner" then
				local state = load_state(key);
				if status_of(state) == "connected" and state.enabled then return key, state; end
			end
		end
	end

	local function private_chat(user)
		local chat = private_store():get(user) or {};
		chat.messages = chat.messages or {};
		return chat;
	end

	-- A pending question is answered a moment after it was sent, so the app sees it waiting.
	local function settle(ctx, chat)
		if not chat.pending or A.now_ms() < chat.pendingAt + 1000 then return; end
		local id = chat.pending;
		chat.pending = nil;
		local room, state = own_connection(ctx.actor);
		if not room or chat.failNext or turns(state) >= state.limits.dailyTurns then
			chat.failed, chat.failNext = id, nil;
			return;
		end
		local question;
		for _, message in ipairs(chat.messages) do if message.id == id then question = message.text; end end
		chat.messages[#chat.messages + 1] = { id = id .. "-answer", text = answer(question or "", state.name),
			assistant = true, sender = "assistant", assistantName = state.name, timestamp = A.now_ms() };
		state.usage = { day = today(), turns = turns(state) + 1 };
		group_store():set(room, state);
	end

	local function snapshot(ctx, chat)
		return { status = 200, messages = A.array(chat.messages), pending = chat.pending or "", failed = chat.failed or "",
			connectionStatus = own_connection(ctx.actor) and "connected" or "disconnected" };
	end

	ops["privateAssistant.get"] = function(ctx)
		local chat = private_chat(ctx.user);
		settle(ctx, chat);
		private_store():set(ctx.user, chat);
		return snapshot(ctx, chat);
	end

	ops["privateAssistant.send"] = function(ctx)
		local p = ctx.payload;
		if type(p.id) ~= "string" or p.id == "" or #p.id > 128 then return err(400, "invalid id"); end
		if type(p.question) ~= "string" or not p.question:match("%S") or #p.question > 16000 then return err(400, "empty question"); end
		if not own_connection(ctx.actor) then return err(409, "connect AI first"); end
		local chat = private_chat(ctx.user);
		settle(ctx, chat);
		if chat.pending and chat.pending ~= p.id then return err(409, "reply pending"); end
		local known = false;
		for _, message in ipairs(chat.messages) do if message.id == p.id then known = true; end end
		if not known then
			chat.messages[#chat.messages + 1] = { id = p.id, text = p.question, sender = ctx.actor, timestamp = A.now_ms() };
		end
		-- A repeated send of the failed question asks again.
		if not known or chat.failed == p.id then
			if chat.failed == p.id then chat.failed = nil; end
			chat.pending, chat.pendingAt = p.id, A.now_ms();
		end
		private_store():set(ctx.user, chat);
		return snapshot(ctx, chat);
	end

	----------------------------------------------------------------------------
	-- Used by stubs/server/assistant through the admin shell.

	if module.host == A.HOME then
		prosody.alvevik_assistant = function(command, target, text, minutes)
			if command == "fail" then
				local user = target:match("^([^@]+)") or target;
				local chat = private_chat(user);
				chat.failNext = true;
				private_store():set(user, chat);
				return user;
			end
			local room_jid = target:find("@", 1, true) and target or (target .. "@" .. A.GROUPS);
			if not H.rooms():get(room_jid) then return nil, "no such room: " .. room_jid; end
			local state = load_state(room_jid);
			local pending = state.login and state.login.state == "awaiting_authorization";
			if (command == "approve" or command == "expire") and not pending then return nil, "no sign-in pending"; end
			if command == "approve" then
				state.login, state.authenticated = nil, true;
				state.connectionStatus, state.accountLabel = "model_selection_pending", "ChatGPT account";
			elseif command == "expire" then
				state.login.expiresAt = A.now_ms();
			elseif command == "schedule" then
				state.schedules[#state.schedules + 1] = { id = A.token(), text = text or "",
					sendAt = A.now_ms() + (tonumber(minutes) or 60) * 60000, status = "pending" };
			else
				return nil, "unknown command: " .. tostring(command);
			end
			group_store():set(room_jid, state);
			return room_jid;
		end
	end
end
