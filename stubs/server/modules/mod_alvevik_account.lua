-- STAND-IN for the product's server (alvevik), not the product itself.
-- The account API at https://connect.service.example/account/v1 (AccountApi.kt):
-- JSON bodies; every reply has ok=true, or ok=false with error and message.
-- Accounts are Prosody's own (usermanager), so a password account signs in
-- over XMPP too; Google accounts have no password and use ALVEVIK-TOKEN.
-- Mail is appended to the file named by alvevik_mailbox.
-- Loaded on the http component connect.service.example.

local json = require "util.json";
local base64 = require "util.encodings".base64;
local usermanager = require "core.usermanager";
local A = module:require("alvevik");

local HOME = A.HOME;
local mailbox = module:get_option_string("alvevik_mailbox");
local LINK_BASE = "https://connect.service.example/account/";
local COOLDOWN = 60;
local LINK_LIFETIME = 24 * 3600;

local function store(name) return A.store(name); end

------------------------------------------------------------------------------
-- Replies

local function reply(event, code, body)
	event.response.status_code = code;
	event.response.headers.content_type = "application/json";
	event.response.headers.cache_control = "no-store";
	return json.encode(body);
end

local function ok(event, body)
	body = body or {};
	body.ok = true;
	return reply(event, 200, body);
end

local function fail(event, code, error_code, message)
	return reply(event, code, { ok = false, error = error_code, message = message });
end

local function body_of(event)
	local data = json.decode(event.request.body or "");
	if type(data) ~= "table" then return {}; end
	return data;
end

-- The signed-in user (Basic jid:password or Bearer app token), or nil.
local function authenticated(event)
	local header = event.request.headers.authorization or "";
	local basic = header:match("^Basic%s+(%S+)$");
	if basic then
		local decoded = base64.decode(basic) or "";
		local jid, password = decoded:match("^([^:]+):(.*)$");
		local username = A.username_of(jid);
		if username and usermanager.test_password(username, HOME, password) then return username, "password"; end
		return nil;
	end
	local bearer = header:match("^Bearer%s+([A-Za-z0-9_-]+)$");
	local entry = bearer and store("alvevik_app_tokens"):get(bearer);
	if entry and A.user_exists(entry.username) then return entry.username, "token", bearer; end
	return nil;
end

local function unauthorized(event)
	return fail(event, 401, "unauthorized", "Your sign-in expired. Sign in again.");
end

------------------------------------------------------------------------------
-- Checks and helpers

local function trim(value) return type(value) == "string" and value:match("^%s*(.-)%s*$") or ""; end

local function valid_email(value)
	return #value <= 254 and value:match("^[^%s@]+@[^%s@]+%.[^%s@]+$") ~= nil;
end

local function valid_display_name(value)
	local length = utf8.len(value);
	return length ~= nil and length >= 1 and length <= 64;
end

local function mask(email)
	if type(email) ~= "string" or email == "" then return ""; end
	local local_part, domain = email:match("^(.-)@(.*)$");
	if not local_part then return ""; end
	return local_part:sub(1, 1) .. "***@" .. domain;
end

local function user_by_email(email)
	email = email:lower();
	local entry = store("alvevik_email"):get(email);
	if entry and A.user_exists(entry.username) then return entry.username; end
	-- user@messenger.example also signs in as that user (accounts made with prosodyctl)
	local username = A.username_of(email);
	if username and A.user_exists(username) then return username; end
	return nil;
end

local function set_email(username, email)
	local profile = A.profile(username);
	if profile.email then store("alvevik_email"):set(profile.email, nil); end
	profile.email, profile.emailVerified = email, true;
	A.save_profile(username, profile);
	store("alvevik_email"):set(email, { username = username });
end

local function send_mail(to, subject, text, kind, token)
	local file = assert(io.open(mailbox, "a"));
	file:write(("From: alvevik <no-reply@connect.service.example>\nTo: %s\nDate: %s\nSubject: %s\n\n%s\n%s%s#token=%s\n\n")
		:format(to, os.date("!%a, %d %b %Y %H:%M:%S +0000"), subject, text, LINK_BASE, kind, token));
	file:close();
end

local function issue_link(kind, email, data)
	local token = A.token();
	data.kind, data.email, data.expires = kind, email, os.time() + LINK_LIFETIME;
	store("alvevik_mail_tokens"):set(token, data);
	return token;
end

local function take_link(kind, token)
	if type(token) ~= "string" or not token:match("^[A-Za-z0-9_-]+$") or #token ~= 43 then return nil; end
	local data = store("alvevik_mail_tokens"):get(token);
	if not data or data.kind ~= kind or data.expires < os.time() then return nil; end
	return data;
end

local recent = {}; -- cooldown per kind and address, in memory
local function cooling(event, key)
	local wait = (recent[key] or 0) + COOLDOWN - os.time();
	if wait > 0 then
		return fail(event, 429, "cooldown", ("Please wait %d seconds before requesting another email."):format(wait));
	end
	recent[key] = os.time();
end

local function check_password(event, data)
	if type(data.password) ~= "string" or #data.password < 12 or #data.password > 128 then
		return fail(event, 400, "invalid_password", "Use 12–128 characters.");
	end
	if data.password ~= data.passwordConfirmation then
		return fail(event, 400, "password_mismatch", "Passwords do not match.");
	end
end

local function invalid_link(event)
	return fail(event, 400, "invalid_token", "This link is invalid or has expired. Request a new one.");
end

local function profile_reply(event, username)
	local profile = A.profile(username);
	return ok(event, {
		jid = A.jid_of(username), username = username, displayName = A.display_name(username),
		discoverable = profile.discoverable ~= false,
		recoveryEmailMasked = mask(profile.email), recoveryEmailVerified = profile.emailVerified == true,
		pendingEmailMasked = mask(profile.pendingEmail),
		credentialType = profile.google and "alvevik_token" or "password",
	});
end

------------------------------------------------------------------------------
-- Password accounts

local function signin(event)
	local data = body_of(event);
	local email, password = trim(data.email), data.password;
	local username = valid_email(email) and type(password) == "string" and user_by_email(email);
	if not username or not usermanager.test_password(username, HOME, password) then
		return fail(event, 401, "invalid_credentials", "Email or password is incorrect.");
	end
	return ok(event, { jid = A.jid_of(username), username = username });
end

local function username_check(event)
	local username = trim(body_of(event).username):lower();
	if not A.valid_username(username) then
		return fail(event, 400, "invalid_username", "Use 3–32 lowercase letters, numbers, dots, underscores or hyphens.");
	end
	return ok(event, { username = username, available = not A.user_exists(username) });
end

local function signup_request(event)
	local data = body_of(event);
	local username, name, email = trim(data.username):lower(), trim(data.displayName), trim(data.email):lower();
	if not A.valid_username(username) then return fail(event, 400, "invalid_username", "Choose a valid permanent username."); end
	if not valid_display_name(name) then return fail(event, 400, "invalid_display_name", "Enter a display name of 1–64 characters."); end
	if not valid_email(email) then return fail(event, 400, "invalid_email", "Enter a valid email address."); end
	if A.user_exists(username) then return fail(event, 409, "username_unavailable", "That username is not available."); end
	local wait = cooling(event, "signup:" .. email);
	if wait then return wait; end
	if user_by_email(email) then
		local file = assert(io.open(mailbox, "a"));
		file:write(("From: alvevik <no-reply@connect.service.example>\nTo: %s\nSubject: Your alvevik account\n\nAn alvevik account already uses this email. Sign in, or use \"Forgot password?\".\n\n"):format(email));
		file:close();
	else
		local token = issue_link("signup", email, { username = username, displayName = name, discoverable = data.discoverable ~= false });
		send_mail(email, "Confirm your alvevik account", ("Hello %s, open this link to choose your password for @%s:"):format(name, username), "signup", token);
	end
	return ok(event, { message = ("We sent a verification email to %s."):format(mask(email)) });
end

local function signup_complete(event)
	local data = body_of(event);
	local link = take_link("signup", data.token);
	if not link then return invalid_link(event); end
	local bad = check_password(event, data);
	if bad then return bad; end
	if A.user_exists(link.username) then return fail(event, 409, "username_unavailable", "That username is no longer available. Start again."); end
	if user_by_email(link.email) then return fail(event, 409, "email_unavailable", "An account already uses this email. Sign in instead."); end
	assert(usermanager.create_user(link.username, data.password, HOME));
	A.save_profile(link.username, { displayName = link.displayName, discoverable = link.discoverable });
	set_email(link.username, link.email);
	store("alvevik_mail_tokens"):set(data.token, nil);
	return ok(event, { jid = A.jid_of(link.username), username = link.username });
end

local function reset_request(event)
	local email = trim(body_of(event).email):lower();
	if not valid_email(email) then return fail(event, 400, "invalid_email", "Enter your email."); end
	local wait = cooling(event, "reset:" .. email);
	if wait then return wait; end
	local username = user_by_email(email);
	if username and not A.profile(username).google then
		local token = issue_link("reset", email, { username = username });
		send_mail(email, "Reset your alvevik password", ("Open this link to choose a new password for @%s:"):format(username), "reset", token);
	end
	return ok(event, { message = ("If an account uses %s, we sent a link to choose a new password."):format(mask(email)) });
end

local function reset_complete(event)
	local data = body_of(event);
	local link = take_link("reset", data.token);
	if not link or not A.user_exists(link.username) then return invalid_link(event); end
	local bad = check_password(event, data);
	if bad then return bad; end
	assert(usermanager.set_password(link.username, data.password, HOME));
	store("alvevik_mail_tokens"):set(data.token, nil);
	return ok(event, { jid = A.jid_of(link.username), username = link.username });
end

local function recovery_complete(event)
	local data = body_of(event);
	local link = take_link("recovery-email", data.token);
	if not link or not A.user_exists(link.username) then return invalid_link(event); end
	local profile = A.profile(link.username);
	if profile.pendingEmail ~= link.email then return invalid_link(event); end
	if user_by_email(link.email) and user_by_email(link.email) ~= link.username then
		return fail(event, 409, "email_unavailable", "Another account already uses this email.");
	end
	profile.pendingEmail = nil;
	A.save_profile(link.username, profile);
	set_email(link.username, link.email);
	store("alvevik_mail_tokens"):set(data.token, nil);
	return ok(event, { jid = A.jid_of(link.username), recoveryEmailMasked = mask(link.email), recoveryEmailVerified = true });
end

------------------------------------------------------------------------------
-- Profile and people (signed in)

local function profile_get(event)
	local username = authenticated(event);
	if not username then return unauthorized(event); end
	return profile_reply(event, username);
end

local function profile_patch(event)
	local username = authenticated(event);
	if not username then return unauthorized(event); end
	local data = body_of(event);
	local profile = A.profile(username);
	if data.displayName ~= nil then
		local name = trim(data.displayName);
		if not valid_display_name(name) then return fail(event, 400, "invalid_display_name", "Enter a display name of 1–64 characters."); end
		profile.displayName = name;
	end
	if data.discoverable ~= nil then
		if type(data.discoverable) ~= "boolean" then return fail(event, 400, "invalid_discoverable", "Choose whether people can find you."); end
		profile.discoverable = data.discoverable;
	end
	A.save_profile(username, profile);
	return profile_reply(event, username);
end

local function recovery_request(event)
	local username, kind = authenticated(event);
	if not username then return unauthorized(event); end
	if kind ~= "password" then
		return fail(event, 403, "password_required", "This account signs in with Google; its email comes from Google.");
	end
	local data = body_of(event);
	local email = trim(data.email):lower();
	if type(data.currentPassword) ~= "string" or not usermanager.test_password(username, HOME, data.currentPassword) then
		return fail(event, 403, "invalid_password", "Your current password is incorrect.");
	end
	if not valid_email(email) then return fail(event, 400, "invalid_email", "Enter a valid email address."); end
	local owner = user_by_email(email);
	if owner and owner ~= username then return fail(event, 409, "email_unavailable", "Another account already uses this email."); end
	local wait = cooling(event, "recovery:" .. username);
	if wait then return wait; end
	local profile = A.profile(username);
	profile.pendingEmail = email;
	A.save_profile(username, profile);
	local token = issue_link("recovery-email", email, { username = username });
	send_mail(email, "Verify your alvevik recovery email", ("Open this link to use this email for @%s:"):format(username), "recovery-email", token);
	return ok(event, { message = ("We sent a verification link to %s."):format(mask(email)), pendingEmailMasked = mask(email) });
end

local PAGE = 20;
local function people(event)
	local self = authenticated(event);
	if not self then return unauthorized(event); end
	local query = event.request.url.query or "";
	local params = {};
	for key, value in query:gmatch("([^&=]+)=([^&]*)") do
		params[key] = value:gsub("%+", " "):gsub("%%(%x%x)", function(hex) return string.char(tonumber(hex, 16)); end);
	end
	local q, after = trim(params.q):lower():gsub("^@", ""), params.after or "";
	local found = {};
	if q ~= "" then
		for username in usermanager.users(HOME) do
			local profile = A.profile(username);
			if username ~= self and username > after and profile.discoverable ~= false
				and (username:find(q, 1, true) or A.display_name(username):lower():find(q, 1, true)) then
				found[#found + 1] = username;
			end
		end
	end
	table.sort(found);
	local list = A.array();
	for index = 1, math.min(#found, PAGE) do list:push(A.person(found[index])); end
	return ok(event, { people = list, nextCursor = #found > PAGE and found[PAGE] or json.null });
end

------------------------------------------------------------------------------
-- Google (issue 4): the ID token comes from the Google stand-in in the app's
-- tests, an unsigned JWT whose payload has sub, email, name and nonce.

local attempts, tickets = {}, {}; -- in memory, short-lived

local function google_claims(id_token)
	if type(id_token) ~= "string" then return nil; end
	local payload = id_token:match("^[^.]+%.([^.]+)%.[^.]*$");
	if not payload then return nil; end
	payload = payload:gsub("%-", "+"):gsub("_", "/");
	payload = payload .. ("="):rep((4 - #payload % 4) % 4);
	local claims = json.decode(base64.decode(payload) or "");
	if type(claims) ~= "table" or type(claims.sub) ~= "string" or claims.sub == ""
		or type(claims.email) ~= "string" or type(claims.nonce) ~= "string" then
		return nil;
	end
	return claims;
end

local function signed_in(event, username)
	local credential = A.token();
	store("alvevik_app_tokens"):set(credential, { username = username, created = os.time() });
	return ok(event, { status = "signed_in", credentialType = "alvevik_token",
		jid = A.jid_of(username), username = username, credential = credential });
end

local function google_challenge(event)
	local attempt, nonce = A.token(), A.token();
	attempts[attempt] = { nonce = nonce, expires = os.time() + 600 };
	return ok(event, { attempt = attempt, nonce = nonce });
end

local function google_signin(event)
	local data = body_of(event);
	local attempt = type(data.attempt) == "string" and attempts[data.attempt];
	local claims = google_claims(data.idToken);
	if attempt then attempts[data.attempt] = nil; end
	if not attempt or attempt.expires < os.time() or not claims or claims.nonce ~= attempt.nonce then
		return fail(event, 400, "invalid_token", "Google sign-in could not be verified. Try again.");
	end
	local linked = store("alvevik_google"):get(claims.sub);
	if linked and A.user_exists(linked.username) then return signed_in(event, linked.username); end
	local email = claims.email:lower();
	if user_by_email(email) then
		return fail(event, 409, "account_conflict", "This account cannot be linked. Sign in using your existing method.");
	end
	local ticket = A.token();
	tickets[ticket] = { sub = claims.sub, email = email, name = claims.name, expires = os.time() + 1800 };
	return ok(event, { status = "signup_required", signupTicket = ticket, displayName = claims.name or "" });
end

local function google_signup(event)
	local data = body_of(event);
	local ticket = type(data.signupTicket) == "string" and tickets[data.signupTicket];
	if not ticket or ticket.expires < os.time() or store("alvevik_google"):get(ticket.sub) then
		return fail(event, 400, "invalid_token", "This sign-up expired or was already completed.");
	end
	local username, name = trim(data.username):lower(), trim(data.displayName);
	if not A.valid_username(username) then return fail(event, 400, "invalid_username", "Choose a valid permanent username."); end
	if not valid_display_name(name) then return fail(event, 400, "invalid_display_name", "Enter a display name of 1–64 characters."); end
	if A.user_exists(username) then return fail(event, 409, "username_unavailable", "That username is unavailable. Choose another."); end
	-- No usable password: a random one nobody is told (an empty account record is not stored).
	assert(usermanager.create_user(username, A.token() .. A.token(), HOME));
	A.save_profile(username, { displayName = name, discoverable = true, google = ticket.sub });
	if not user_by_email(ticket.email) then set_email(username, ticket.email); end
	store("alvevik_google"):set(ticket.sub, { username = username });
	tickets[data.signupTicket] = nil;
	return signed_in(event, username);
end

local function google_signout(event)
	local username, kind, token = authenticated(event);
	if not username or kind ~= "token" then return unauthorized(event); end
	store("alvevik_app_tokens"):set(token, nil);
	return ok(event, {});
end

module:provides("http", {
	default_path = "/account/v1";
	route = {
		["POST /signin"] = signin;
		["POST /username/check"] = username_check;
		["POST /signup/request"] = signup_request;
		["POST /signup/complete"] = signup_complete;
		["POST /reset/request"] = reset_request;
		["POST /reset/complete"] = reset_complete;
		["POST /recovery-email/complete"] = recovery_complete;
		["GET /profile"] = profile_get;
		["PATCH /profile"] = profile_patch;
		-- The JDK's HttpURLConnection cannot send PATCH: POST + X-HTTP-Method-Override: PATCH does the same.
		["POST /profile"] = function(event)
			if (event.request.headers.x_http_method_override or ""):upper() ~= "PATCH" then return 405; end
			return profile_patch(event);
		end;
		["POST /profile/recovery-email/request"] = recovery_request;
		["GET /people"] = people;
		["POST /google/challenge"] = google_challenge;
		["POST /google/signin"] = google_signin;
		["POST /google/signup"] = google_signup;
		["POST /google/signout"] = google_signout;
	};
});
