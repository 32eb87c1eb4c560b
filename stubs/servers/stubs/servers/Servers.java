// Stand-in for the servers the app calls, which can't be had here: the licence server (the
// licence check, which always refuses; the backup store; the device state log), the device
// registration of backends one (biz keys) and two (itax keys), and each site at its own url with
// its backend API and its WordPress plugin API. One HTTPS server on 127.0.0.1:443 answers them
// all; the build's hosts file points their names at this machine. Keys, device tokens, forms and
// leads are held in memory, and every answer is computed from the request and that state.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {

	public static final String INVALID_KEY = "The key is not valid.";
	public static final String LICENCE_REFUSED = "No licence was found for this key.";
	public static final String ALREADY_GRABBED = "This lead was already grabbed.";

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Map<String, Site> SITES = new LinkedHashMap<String, Site>();
	private static final Map<String, String> BACKUPS = new LinkedHashMap<String, String>();
	private static final List<Map<String, String>> DEVICE_STATES = new ArrayList<Map<String, String>>();
	private static HttpsServer server;
	/** While set, backends one and two answer every request with this page, as under maintenance. */
	public static volatile String maintenance;

	/** One lead of a form: its fields, when it came in, and whether somebody grabbed it. */
	public static class Lead {
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final long created;
		boolean grabbed;

		Lead(long created) {
			this.created = created;
		}
	}

	/** A site at its url: the keys it accepts, the device tokens it holds, its forms of leads. */
	public static class Site {
		public final String url;
		final Set<String> keys = new LinkedHashSet<String>();
		public final Set<String> tokens = Collections.synchronizedSet(new LinkedHashSet<String>());
		final Map<String, Map<String, Lead>> forms = new LinkedHashMap<String, Map<String, Lead>>();

		Site(String url) {
			this.url = url;
		}

		public Site key(String key) {
			keys.add(key);
			return this;
		}

		/** Adds a lead that came in ageSeconds ago, with its fields given as name, value pairs. */
		public synchronized Site lead(String form, String id, long ageSeconds, String... fields) {
			Lead lead = new Lead(System.currentTimeMillis() / 1000 - ageSeconds);
			for (int i = 0; i + 1 < fields.length; i += 2) {
				lead.fields.put(fields[i], fields[i + 1]);
			}
			Map<String, Lead> leads = forms.get(form);
			if (leads == null) {
				leads = new LinkedHashMap<String, Lead>();
				forms.put(form, leads);
			}
			leads.put(id, lead);
			return this;
		}

		synchronized Lead find(String id) {
			for (Map<String, Lead> leads : forms.values()) {
				if (leads.containsKey(id)) {
					return leads.get(id);
				}
			}
			return null;
		}

		/** Grabs the lead for whoever asks first; false when it is missing or already grabbed. */
		public synchronized boolean grab(String id) {
			Lead lead = find(id);
			if (lead == null || lead.grabbed) {
				return false;
			}
			lead.grabbed = true;
			return true;
		}

		synchronized int unanswered() {
			int count = 0;
			for (Map<String, Lead> leads : forms.values()) {
				for (Lead lead : leads.values()) {
					count += lead.grabbed ? 0 : 1;
				}
			}
			return count;
		}

		synchronized String leadsJson() throws Exception {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Map<String, Lead>> form : forms.entrySet()) {
				Map<String, Object> leads = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, Lead> entry : form.getValue().entrySet()) {
					Lead lead = entry.getValue();
					Map<String, String> fields = new LinkedHashMap<String, String>(lead.fields);
					fields.put("TIME PASSED", String.valueOf(lead.created));
					fields.put("grab_it_button", lead.grabbed ? "False" : "True");
					leads.put(entry.getKey(), fields);
				}
				out.put(form.getKey(), leads);
			}
			return out.isEmpty() ? "[]" : MAPPER.writeValueAsString(out);
		}

		/** The CRM page: the home links of both APIs and a tel: link to the lead's phone. */
		synchronized String crmPage(String id) {
			Lead lead = find(id);
			String phone = lead == null ? null : lead.fields.get("Phone");
			return "<html><body><h1>CRM</h1>"
					+ "<a href=\"" + url + "/lead\">Leads</a> <a href=\"" + url + "/lead/index\">All</a> "
					+ "<a href=\"" + url + "/wp-admin/admin.php?page=59sec_leads\">Leads</a> "
					+ "<a href=\"" + url + "/wp-admin/admin.php?page=59sec_leads_boss\">All</a>"
					+ (phone == null ? "" : " <a href=\"tel:" + phone.replace(" ", "") + "\">Call</a>")
					+ "</body></html>";
		}
	}

	/** Starts the server once; later calls leave it running. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", Servers::handle);
		server.start();
	}

	/** Forgets every site, backup and device state. */
	public static synchronized void reset() {
		SITES.clear();
		BACKUPS.clear();
		maintenance = null;
		DEVICE_STATES.clear();
	}

	public static synchronized Site site(String url) {
		Site site = SITES.get(url);
		if (site == null) {
			site = new Site(url);
			SITES.put(url, site);
		}
		return site;
	}

	public static synchronized String backup(String token) {
		return BACKUPS.get(token);
	}

	public static synchronized void backup(String token, String json) {
		BACKUPS.put(token, json);
	}

	public static synchronized List<Map<String, String>> deviceStates() {
		return new ArrayList<Map<String, String>>(DEVICE_STATES);
	}

	/** Reads sites, keys and leads from a data file on the class path (see sites.json). */
	public static void load(String resource) throws Exception {
		JsonNode root = MAPPER.readTree(Servers.class.getResourceAsStream(resource));
		for (JsonNode entry : root) {
			Site site = site(entry.get("url").asText());
			for (JsonNode key : entry.get("keys")) {
				site.key(key.asText());
			}
			for (JsonNode lead : entry.get("leads")) {
				List<String> fields = new ArrayList<String>();
				Iterator<Map.Entry<String, JsonNode>> it = lead.get("fields").fields();
				while (it.hasNext()) {
					Map.Entry<String, JsonNode> field = it.next();
					fields.add(field.getKey());
					fields.add(field.getValue().asText());
				}
				site.lead(lead.get("form").asText(), lead.get("id").asText(),
						lead.get("age").asLong(), fields.toArray(new String[0]));
			}
		}
	}

	private static synchronized Site siteOfKey(String key) {
		for (Site site : SITES.values()) {
			if (key != null && site.keys.contains(key)) {
				return site;
			}
		}
		return null;
	}

	/** The site whose url is the longest prefix of this request's host and path. */
	private static synchronized Site siteAt(String hostAndPath) {
		Site best = null;
		for (Site site : SITES.values()) {
			String base = site.url.replaceFirst("^https?://", "");
			if ((hostAndPath.equals(base) || hostAndPath.startsWith(base + "/"))
					&& (best == null || site.url.length() > best.url.length())) {
				best = site;
			}
		}
		return best;
	}

	private static Map<String, String> params(HttpExchange exchange) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
						URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String json(Object... pairs) throws Exception {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			out.put((String) pairs[i], pairs[i + 1]);
		}
		return MAPPER.writeValueAsString(out);
	}

	private static void handle(HttpExchange exchange) {
		int code = 200;
		String answer;
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> p = params(exchange);
			if (host.endsWith("licence-server.example")) {
				answer = licence(path, p);
			} else if (host.matches("www\\.backend-(one|two)\\.example")
					&& path.equals("/backend/api/device")) {
				answer = maintenance != null ? maintenance : device(p);
			} else {
				Site site = siteAt(host + path);
				answer = site == null ? null
						: siteApi(site, path.substring(site.url.replaceFirst("^https?://[^/]*", "").length()), p);
			}
			if (answer == null) {
				code = 404;
				answer = "Not found";
			}
		} catch (Exception e) {
			code = 500;
			answer = String.valueOf(e);
		}
		try {
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type",
					answer.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static String licence(String path, Map<String, String> p) throws Exception {
		if (path.equals("/licence/device.php")) {
			return json("error", true, "domain", "", "reason", LICENCE_REFUSED);
		} else if (path.equals("/licence/store.php")) {
			String token = p.get("device_token");
			if (p.containsKey("json")) {
				backup(token, p.get("json"));
				return "success";
			}
			String stored = backup(token);
			return stored == null ? "" : stored;
		} else if (path.equals("/licence/device_state.php")) {
			synchronized (Servers.class) {
				DEVICE_STATES.add(p);
			}
			return "success";
		}
		return null;
	}

	/** Backends one and two: a known key joins the device to its site, once. */
	private static String device(Map<String, String> p) throws Exception {
		Site site = siteOfKey(p.get("key"));
		if (site == null) {
			return json("status", "0", "errors", INVALID_KEY);
		}
		return json("status", "1", "data", site.tokens.add(p.get("token")) ? site.url : "");
	}

	/** A site's backend API and WordPress plugin API; rest is the path below the site's url. */
	private static String siteApi(Site site, String rest, Map<String, String> p) throws Exception {
		String key = p.get("key");
		boolean keyValid = key != null && site.keys.contains(key);
		String action = rest.equals("/wp-admin/admin-ajax.php") ? p.get("action") : null;
		if (rest.equals("/backend/api/leads") || "59sec_leads".equals(action)) {
			if (!keyValid) {
				return action == null ? json("status", "0", "errors", INVALID_KEY) : "[]";
			}
			return site.leadsJson();
		} else if (rest.equals("/backend/api/grab-lead") || "59sec_grab".equals(action)) {
			boolean grabbed = keyValid && site.grab(p.get("id"));
			String refusal = keyValid ? ALREADY_GRABBED : INVALID_KEY;
			if (action == null) {
				return grabbed ? json("status", "1", "title", "Lead grabbed", "data", "The lead is yours.")
						: json("status", "0", "errors", refusal);
			}
			return grabbed ? json("status", "success", "title", "Lead grabbed", "message", "The lead is yours.")
					: json("status", "error", "title", "Error", "message", refusal);
		} else if (rest.equals("/backend/api/unanswered") || "59sec_unaswered".equals(action)) {
			return String.valueOf(site.unanswered());
		} else if (rest.equals("/backend/api/delete-token")) {
			if (!keyValid) {
				return json("status", "0", "errors", INVALID_KEY);
			}
			site.tokens.remove(p.get("device_token"));
			return json("status", "1", "errors", "");
		} else if ("59sec_delete_tokens".equals(action)) {
			site.tokens.remove(p.get("device_token"));
			return "success";
		} else if ("59sec_save_tokens".equals(action)) {
			if (!keyValid) {
				return INVALID_KEY;
			}
			site.tokens.add(p.get("device_token"));
			return "success";
		} else if (rest.equals("/backend/api/autologin") || "59sec_autologin".equals(action)) {
			return keyValid ? site.crmPage(p.get("id")) : "<html><body>" + INVALID_KEY + "</body></html>";
		} else if (rest.startsWith("/lead") || rest.equals("/wp-admin/admin.php")) {
			return site.crmPage(null);
		}
		// An admin-ajax.php request with no action or an unknown one ends here as a 404 "Not
		// found", while WordPress itself answers such a request with a 400 and the body 0.
		return null;
	}
}
