-- STAND-IN for the product's server (alvevik), not the product itself.
-- App updates on https://connect.relay.example:19445/app: update.json and
-- releases/*.apk, both read from <state>/updates (written by make-release).

local dir = module:get_option_string("alvevik_updates");

local function serve(event, name, content_type)
	local file = io.open(dir .. "/" .. name, "rb");
	if not file then return 404; end
	local body = file:read("*a");
	file:close();
	event.response.headers.content_type = content_type;
	return body;
end

module:provides("http", {
	default_path = "/app";
	route = {
		["GET /update.json"] = function(event) return serve(event, "update.json", "application/json"); end;
		["GET /releases/*"] = function(event, name)
			if not name:match("^[%w_%-][%w_.%-]*%.apk$") then return 404; end
			return serve(event, "releases/" .. name, "application/vnd.android.package-archive");
		end;
	};
});
