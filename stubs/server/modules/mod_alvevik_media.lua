-- STAND-IN for the product's server (alvevik), not the product itself.
-- The gateway's media parts on https://connect.relay.example:19445:
--   GET /models/ggml-tiny-q5_1.bin   the speech model WhisperModelWorker downloads; a stand-in
--                                    file (the stand-in speech library only checks it is there)
--   PUT /media?peer=<jid>|?room=<jid> the gateway's upload fallback (Basic jid:password): keeps
--                                    the body, replies {media = its https address}
--   GET /media/<id>                  serves what was put
-- Media is kept in memory while the server runs.

local usermanager = require "core.usermanager";
local base64 = require "util.encodings".base64;
local json = require "util.json";
local A = module:require("alvevik");

local ORIGIN = "https://connect.relay.example:19445";
local MODEL = "ggml-tiny-q5_1";
local model = ("STAND-IN whisper model " .. MODEL .. "\n"):rep(16 * 1024);
local media = {};

local function user(event)
	local basic = (event.request.headers.authorization or ""):match("^Basic%s+(%S+)$");
	local jid, password = (basic and base64.decode(basic) or ""):match("^([^:]+):(.*)$");
	local username = A.username_of(jid);
	return username and usermanager.test_password(username, A.HOME, password) and username;
end

module:provides("http", {
	default_path = "/";
	route = {
		["GET /models/*"] = function(event, path)
			if path ~= MODEL .. ".bin" then return 404; end
			event.response.headers.content_type = "application/octet-stream";
			return model;
		end;
		["PUT /media"] = function(event)
			if not user(event) then return 401; end
			local body = event.request.body or "";
			if #body == 0 or #body > 16 * 1024 * 1024 then return 413; end
			local id = A.token();
			media[id] = { body = body, type = event.request.headers.content_type or "application/octet-stream" };
			event.response.headers.content_type = "application/json";
			return json.encode({ media = ORIGIN .. "/media/" .. id });
		end;
		["GET /media/*"] = function(event, id)
			local item = media[id];
			if not item then return 404; end
			event.response.headers.content_type = item.type;
			return item.body;
		end;
	};
});
