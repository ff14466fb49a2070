-- STAND-IN for the product's server (alvevik), not the product itself.
-- Shared helpers for the stand-in's Prosody modules: one place for the
-- stand-in's names, its stores (all kept on the messenger.example host) and
-- small utilities. Loaded with module:require("alvevik").

local storagemanager = require "core.storagemanager";
local usermanager = require "core.usermanager";
local array = require "util.array";
local random = require "util.random";
local base64 = require "util.encodings".base64;
local time_now = require "util.time".now;

local M = {};

M.HOME = "messenger.example";
M.GROUPS = "groups.messenger.example";
M.GENERATION = "public-interop-v2-20261108";
M.UPLOAD_ORIGIN = "https://upload.messenger.example:19445";

-- Stores are opened on first use: at module load another host's storage may
-- not be ready yet.
local stores = {};
function M.store(name)
	local store = stores[name];
	if not store then
		store = assert(storagemanager.open(M.HOME, name));
		stores[name] = store;
	end
	return store;
end

-- 43 characters of A-Z a-z 0-9 _ - (32 random bytes, base64url, no padding).
function M.token()
	return (base64.encode(random.bytes(32)):gsub("%+", "-"):gsub("/", "_"):gsub("=", ""));
end

function M.now_ms()
	return math.floor(time_now() * 1000);
end

function M.array(t)
	return array(t or {});
end

function M.jid_of(username)
	return username .. "@" .. M.HOME;
end

-- Username of a local bare JID, or nil.
function M.username_of(jid)
	if type(jid) ~= "string" then return nil; end
	local node, host = jid:match("^([^@/]+)@([^@/]+)$");
	if host == M.HOME then return node; end
	return nil;
end

function M.user_exists(username)
	return username ~= nil and usermanager.user_exists(username, M.HOME);
end

function M.profile(username)
	return M.store("alvevik_profile"):get(username) or {};
end

function M.save_profile(username, profile)
	return M.store("alvevik_profile"):set(username, profile);
end

function M.display_name(username)
	local name = M.profile(username).displayName;
	if name == nil or name == "" then return username; end
	return name;
end

-- Same rule as AccountApi.validUsername.
local reserved = {
	admin = true, administrator = true, system = true, accounts = true, support = true,
	assistant = true, primaryassistant = true, alvevik = true, help = true, security = true,
	www = true, connect = true, groups = true, conference = true, upload = true, updates = true,
};
function M.valid_username(value)
	return type(value) == "string" and #value >= 3 and #value <= 32
		and value:match("^[a-z0-9][a-z0-9._%-]*$") ~= nil and not reserved[value];
end

function M.person(username)
	return { jid = M.jid_of(username), username = username, displayName = M.display_name(username) };
end

return M;
