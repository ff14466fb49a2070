-- STAND-IN for the product's server (alvevik), not the product itself.
-- Auth provider: Prosody's internal_hashed accounts (SCRAM-SHA-1, PLAIN) plus
-- the ALVEVIK-TOKEN SASL mechanism for accounts created with Google.
-- Wire form (AlvevikTokenSasl.kt): authzid NUL username NUL credential, where
-- the credential is the 43-character app token the account API issued for
-- exactly that username (store alvevik_app_tokens: token -> { username }).

local sasl = require "util.sasl";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local hashed = module:depends("auth_internal_hashed");
local base = assert(hashed.module.items["auth-provider"][1], "internal_hashed provider missing");
local app_tokens = module:open_store("alvevik_app_tokens");

local function token_mechanism(self, message)
	if not message then return "failure", "malformed-request"; end
	local _, username, credential = message:match("^([^%z]*)%z([^%z]+)%z([^%z]+)$");
	username = username and nodeprep(username);
	if not username or username == "" or not credential:match("^[A-Za-z0-9_-]+$") or #credential ~= 43 then
		return "failure", "malformed-request";
	end
	local entry = self.profile.alvevik_token(self, username, credential);
	if not entry then
		return "failure", "not-authorized", "Unable to authorize you with the credential you've sent.";
	end
	self.username = username;
	return "success";
end

-- util.sasl keeps registrations process-wide: register once.
if not sasl.alvevik_token_registered then
	sasl.registerMechanism("ALVEVIK-TOKEN", { "alvevik_token" }, token_mechanism);
	sasl.alvevik_token_registered = true;
end

local provider = { name = "alvevik" };
for key, value in pairs(base) do
	if provider[key] == nil and key ~= "_provided_by" then provider[key] = value; end
end

function provider.get_sasl_handler(session)
	local handler = base.get_sasl_handler(session);
	local profile = handler.profile;
	profile.alvevik_token = function(_, username, credential)
		local entry = app_tokens:get(credential);
		return entry and entry.username == username;
	end;
	profile.mechanisms = nil; -- recomputed so that ALVEVIK-TOKEN is offered
	return sasl.new(handler.realm, profile);
end

module:provides("auth", provider);
