// Stand-in for the content API server: client registration at https://clientreg.example and the content API at the base URL it hands out
package com.garrotor.capi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registration, locales and user preferences are answered on clientreg.example:443 (stubs/hosts points the host
 * at 127.0.0.2), the content API on http://127.0.0.1:{port}/capi/. Answers are computed from the request and the
 * data under stubs/data/capi/; clients, their tokens and the page view batches live in memory.
 */
public final class ContentApiServer {
	private static final String DATA = "stubs/data/capi/";
	private static final String REGISTRY_HOST = "127.0.0.2";
	private static final String NS = "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"";
	private static final int CLIP_MS = 10000;
	private static final Pattern ITEM = Pattern.compile("(?s)<item>.*?</item>");

	private static HttpsServer registry;
	private static HttpServer content;
	private static int port;
	private static String base;
	private static Element registryData;
	private static final List<String> items = new ArrayList<String>();
	private static final Map<String, Client> clients = new LinkedHashMap<String, Client>();
	private static final List<String> batches = new ArrayList<String>();
	private static String hierarchy = "hierarchy.xml";
	private static final Map<String, String> prefs = new LinkedHashMap<String, String>();
	private static final StringBuilder outlines = new StringBuilder();

	private static class Client {
		String appId;
		String version;
		String token;
		int pendingStatus;
		final Map<String, String> prefs = new LinkedHashMap<String, String>();
	}

	private ContentApiServer() {
	}

	/**
	 * Starts both servers unless running, and returns the content API base URL. A restart keeps the port, so base
	 * URLs handed out before stay valid.
	 */
	public static synchronized String start() throws IOException {
		if (content == null) {
			loadData();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(REGISTRY_HOST, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", ContentApiServer::handleRegistry);
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (IOException e) {
				https.stop(0);
				throw e;
			}
			http.createContext("/capi/", ContentApiServer::handleContent);
			port = http.getAddress().getPort();
			base = "http://127.0.0.1:" + port + "/capi/";
			https.start();
			http.start();
			registry = https;
			content = http;
		}
		return base;
	}

	public static synchronized void stop() {
		if (content != null) {
			content.stop(0);
			registry.stop(0);
			content = null;
			registry = null;
		}
	}

	/** Serves the section tree of another file of stubs/data/capi/ from now on. */
	public static synchronized void serveHierarchy(String file) {
		hierarchy = file;
	}

	/** The pageViewHistory documents received at batchviews, oldest first. */
	public static synchronized List<String> pageViewBatches() {
		return new ArrayList<String>(batches);
	}

	/** Expires every issued token: later signed requests are refused with 403 until the client registers again. */
	public static synchronized void expireTokens() {
		for (Client c : clients.values()) {
			c.token = null;
		}
	}

	/**
	 * Sets a user preference that later registrations start with, over the registry's; registered clients get it at
	 * their next registration or preference update. A null value drops it.
	 */
	public static synchronized void setUserPref(String name, String value) {
		if (value == null) {
			prefs.remove(name);
		} else {
			prefs.put(name, value);
		}
		for (Client c : clients.values()) {
			c.prefs.remove(name);
			if (value != null) {
				c.prefs.put(name, value);
			}
		}
	}

	/** Adds a section (an outline element) at the end of the hierarchy's top grouping, served from now on. */
	public static synchronized void addOutline(String outline) {
		outlines.append(outline).append('\n');
	}

	/** Raises api status bits for every registered client; each gets them once, in its next hierarchy or channel. */
	public static synchronized void notifyClients(int status) {
		for (Client c : clients.values()) {
			c.pendingStatus |= status;
		}
	}

	private static SSLContext sslContext() throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
			char[] password = "standin".toCharArray();
			try (InputStream in = new FileInputStream("stubs/tls/standin.p12")) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, password);
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void loadData() throws IOException {
		registryData = parse(Files.readAllBytes(Paths.get(DATA + "registry.xml")));
		items.clear();
		Matcher m = ITEM.matcher(read("items.xml"));
		while (m.find()) {
			items.add(m.group());
		}
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8);
	}

	private static Element parse(byte[] xml) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			return d.getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Bad XML: " + e.getMessage());
		}
	}

	private static List<Element> elements(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	private static Element first(Element parent, String localName) {
		List<Element> all = elements(parent, localName);
		return all.isEmpty() ? null : all.get(0);
	}

	private static Element app(String id) {
		for (Element app : elements(registryData, "app")) {
			if (app.getAttribute("id").equals(id)) {
				return app;
			}
		}
		return null;
	}

	// ---- clientreg.example ----

	private static void handleRegistry(HttpExchange ex) throws IOException {
		synchronized (ContentApiServer.class) {
			String path = ex.getRequestURI().getPath();
			Element req = "POST".equals(ex.getRequestMethod()) ? parse(body(ex)) : null;
			if (req == null) {
				send(ex, 405, "text/plain", "POST only".getBytes());
			} else if (path.equals("/register")) {
				send(ex, 200, register(req));
			} else if (path.equals("/locales")) {
				send(ex, 200, locales(req));
			} else if (path.equals("/userprefs")) {
				send(ex, 200, userPrefs(req));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes());
			}
		}
	}

	private static String register(Element req) {
		Element mobileApp = first(req, "mobileapp");
		Element mobileLocale = first(req, "mobilelocale");
		String appId = mobileApp == null ? "" : mobileApp.getAttribute("id");
		Element app = app(appId);
		if (app == null) {
			return "<registerresp>\n  <errors description=\"" + esc("Unknown application: " + appId) + "\"/>\n</registerresp>\n";
		}
		String locale = mobileLocale == null ? "" : mobileLocale.getAttribute("locale");
		if (!isLocale(locale)) {
			return "<registerresp>\n  <errors description=\"" + esc("Unsupported locale: " + locale) + "\"/>\n</registerresp>\n";
		}
		Element auth = first(req, "apiauth");
		String apiId = auth == null ? null : auth.getAttribute("id");
		Client client = apiId == null ? null : clients.get(apiId);
		if (client == null || client.token == null || !client.token.equals(auth.getAttribute("token"))) {
			apiId = "api-" + UUID.randomUUID().toString().substring(0, 8);
			client = new Client();
			for (Element pref : elements(app, "userpref")) {
				client.prefs.put(pref.getAttribute("name"), pref.getTextContent());
			}
			client.prefs.putAll(prefs);
			clients.put(apiId, client);
		}
		client.appId = appId;
		client.version = mobileApp.getAttribute("version");
		client.token = UUID.randomUUID().toString();
		return "<registerresp>\n  <apiauth id=\"" + apiId + "\" token=\"" + client.token + "\"/>\n"
				+ "  <contentapi baseurl=\"" + base + "\" hierpage=\"" + esc(app.getAttribute("hierpage")) + "\" icon_url=\"\"/>\n"
				+ "  <onlineads baseurl=\"" + esc(app.getAttribute("adbaseurl")) + "\"/>\n" + prefsXml(client) + "</registerresp>\n";
	}

	private static boolean isLocale(String key) {
		for (Element l : elements(registryData, "locale")) {
			if (l.getAttribute("locale_key").equals(key)) {
				return true;
			}
		}
		return false;
	}

	private static String locales(Element req) {
		Element mobileApp = first(req, "mobileapp");
		StringBuilder sb = new StringBuilder("<localeresp>\n");
		if (mobileApp != null && app(mobileApp.getAttribute("id")) != null) {
			for (Element l : elements(registryData, "locale")) {
				sb.append("  <locale name=\"").append(esc(l.getAttribute("name"))).append("\" locale_key=\"")
						.append(esc(l.getAttribute("locale_key"))).append("\" icon_url=\"").append(esc(l.getAttribute("icon_url")))
						.append("\" display_order=\"").append(l.getAttribute("display_order")).append("\"/>\n");
			}
		}
		return sb.append("</localeresp>\n").toString();
	}

	private static String userPrefs(Element req) {
		Element auth = first(req, "apiauth");
		Client client = auth == null ? null : clients.get(auth.getAttribute("id"));
		if (client == null || client.token == null || !client.token.equals(auth.getAttribute("token"))) {
			return "<userprefsresp>\n  <errors description=\"Not registered\"/>\n</userprefsresp>\n";
		}
		for (Element pref : elements(req, "userpref")) {
			client.prefs.put(pref.getAttribute("name"), pref.getTextContent());
		}
		return "<userprefsresp>\n" + prefsXml(client) + "</userprefsresp>\n";
	}

	private static String prefsXml(Client client) {
		StringBuilder sb = new StringBuilder("  <userprefs>\n");
		for (Map.Entry<String, String> e : client.prefs.entrySet()) {
			sb.append("    <userpref name=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</userpref>\n");
		}
		return sb.append("  </userprefs>\n").toString();
	}

	// ---- content API ----

	private static void handleContent(HttpExchange ex) throws IOException {
		synchronized (ContentApiServer.class) {
			String path = ex.getRequestURI().getRawPath().substring("/capi/".length());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith("media/")) {
				media(ex, path.substring("media/".length()), q);
				return;
			}
			if (path.startsWith("stories/")) {
				story(ex, path.substring("stories/".length()));
				return;
			}
			Client client = signedBy(ex, q);
			if (client == null) {
				send(ex, 403, "text/plain", "Invalid signature".getBytes());
				return;
			}
			String block = path.contains("/db_") ? path.substring(path.indexOf("/db_") + 4) : null;
			if (path.equals("hierarchy")) {
				if (!app(client.appId).getAttribute("hierpage").equals(q.get("pageName"))) {
					send(ex, 404, "text/plain", "No such page".getBytes());
					return;
				}
				String h = read(hierarchy);
				h = (h.substring(0, h.lastIndexOf("</outline>")) + outlines + h.substring(h.lastIndexOf("</outline>"))).replace("{base}", base);
				int at = h.indexOf('>', h.indexOf("<hierarchy")) + 1;
				send(ex, 200, h.substring(0, at) + "\n  <apistatus>" + status(client) + "</apistatus>" + h.substring(at));
			} else if (path.startsWith("contentlist/db_")) {
				if (!isBlock(block)) {
					send(ex, 404, "text/plain", "No such block".getBytes());
					return;
				}
				int count = q.containsKey("itemCount") ? Integer.parseInt(q.get("itemCount")) : Integer.MAX_VALUE;
				int page = q.containsKey("pageNum") ? Integer.parseInt(q.get("pageNum")) : 0;
				send(ex, 200, channel(client, page(blockItems(block), page, count), page * (long) count));
			} else if (path.equals("multilist") && "POST".equals(ex.getRequestMethod())) {
				List<String> answer = new ArrayList<String>();
				for (Element feed : elements(parse(body(ex)), "feedCategory")) {
					String count = feed.getAttribute("itemCount");
					answer.addAll(page(blockItems(feed.getAttribute("id")), 0, count.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(count)));
				}
				send(ex, 200, channel(client, answer, 0));
			} else if (path.startsWith("search/db_")) {
				send(ex, 200, channel(client, search(q.get("searchTerms")), 0));
			} else if (path.startsWith("contentlookup/db_")) {
				List<String> found = new ArrayList<String>();
				for (String item : items) {
					String target = q.get("target");
					if (target != null && (target.equals(field(item, "externalId")) || target.equals(field(item, "link").replace("{base}", base)))) {
						found.add(item);
					}
				}
				send(ex, 200, channel(client, found, 0));
			} else if (path.equals("batchviews") && "POST".equals(ex.getRequestMethod())) {
				String received = new String(body(ex), StandardCharsets.UTF_8);
				batches.add(received);
				send(ex, 200, "<batchviewsresp received=\"" + elements(parse(received.getBytes(StandardCharsets.UTF_8)), "pageview").size() + "\"/>\n");
			} else if (path.equals("querypostal") || path.equals("queryloc")) {
				send(ex, 200, place(q));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes());
			}
		}
	}

	/** The client whose token signed the request: vdigest = SHA1("{vid}:{method}:{url without query}:{token}:{vnonce}"). */
	private static Client signedBy(HttpExchange ex, Map<String, String> q) throws IOException {
		Client client = q.get("vid") == null ? null : clients.get(q.get("vid"));
		if (client == null || client.token == null || q.get("vnonce") == null || q.get("vdigest") == null) {
			return null;
		}
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
		String signed = q.get("vid") + ":" + ex.getRequestMethod() + ":" + url + ":" + client.token + ":" + q.get("vnonce");
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA1").digest(signed.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equalsIgnoreCase(q.get("vdigest")) ? client : null;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Bits raised for the client (delivered once) plus 0x4 while its app version is older than the newest. */
	private static int status(Client client) {
		int status = client.pendingStatus;
		client.pendingStatus = 0;
		if (compareVersions(client.version, app(client.appId).getAttribute("latest_version")) < 0) {
			status |= 4;
		}
		return status;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int num(String s) {
		return s.matches("\\d+") ? Integer.parseInt(s) : 0;
	}

	private static boolean isBlock(String id) throws IOException {
		return read(hierarchy).contains("<outline id=\"" + id + "\"");
	}

	private static List<String> blockItems(String block) {
		List<String> result = new ArrayList<String>();
		for (String item : items) {
			if (field(item, "displayBlockId").equals(block)) {
				result.add(item);
			}
		}
		return result;
	}

	private static List<String> page(List<String> all, int page, int count) {
		long from = Math.min(all.size(), page * (long) count);
		return all.subList((int) from, (int) Math.min(all.size(), from + count));
	}

	/** Items holding every term (any case) in the title, category or body text. */
	private static List<String> search(String terms) {
		List<String> found = new ArrayList<String>();
		for (String item : items) {
			String text = (field(item, "title") + " " + field(item, "category") + " " + field(item, "content:encoded"))
					.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ENGLISH);
			boolean all = terms != null && !terms.trim().isEmpty();
			for (String term : all ? terms.toLowerCase(Locale.ENGLISH).trim().split("\\s+") : new String[0]) {
				all &= text.contains(term);
			}
			if (all) {
				found.add(item);
			}
		}
		return found;
	}

	private static String field(String item, String tag) {
		Matcher m = Pattern.compile("(?s)<" + tag + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + tag + ">").matcher(item);
		return m.find() ? m.group(1) : "";
	}

	/** A channel of the items, numbered from firstOrder so that pages keep their order. */
	private static String channel(Client client, List<String> list, long firstOrder) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" " + NS + ">\n<channel>\n");
		sb.append("  <apistatus>").append(status(client)).append("</apistatus>\n");
		for (String item : list) {
			sb.append("  ").append(item.replace("{base}", base).replace("<item>", "<item>\n    <displayOrder>" + firstOrder++ + "</displayOrder>")).append('\n');
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	private static String place(Map<String, String> q) throws IOException {
		Element best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Element p : elements(parse(Files.readAllBytes(Paths.get(DATA + "places.xml"))), "postal_code")) {
			if (q.containsKey("postal_code")) {
				if (p.getAttribute("postal_code").equals(q.get("postal_code"))) {
					best = p;
				}
			} else if (q.containsKey("lat") && q.containsKey("long")) {
				double dLat = Double.parseDouble(p.getAttribute("lat")) - Double.parseDouble(q.get("lat"));
				double dLon = Double.parseDouble(p.getAttribute("long")) - Double.parseDouble(q.get("long"));
				if (dLat * dLat + dLon * dLon < bestDistance) {
					bestDistance = dLat * dLat + dLon * dLon;
					best = p;
				}
			}
		}
		StringBuilder sb = new StringBuilder("<querylocresp>\n");
		if (best != null) {
			sb.append("  <postal_code");
			for (String a : new String[] { "postal_code", "city", "state", "state_abbr", "locale_key" }) {
				sb.append(' ').append(a).append("=\"").append(esc(best.getAttribute(a))).append('"');
			}
			sb.append("/>\n");
		}
		return sb.append("</querylocresp>\n").toString();
	}

	/**
	 * Media the data names ({base}media/NAME), or parts of a stream it names; other names are not found. Images are
	 * drawn at the requested size (default 320x240) in a colour taken from the name. Videos are 10-second clips:
	 * NAME.mp4 a playable MP4 header, NAME.m3u8 a master playlist of one variant (NAME-video.m3u8, segment NAME.mp4,
	 * ended unless the hierarchy names it as a live stream) with English WebVTT captions (NAME-captions.m3u8, NAME.vtt:
	 * the item's title for the whole clip).
	 */
	private static void media(HttpExchange ex, String name, Map<String, String> q) throws IOException {
		String stream = name.replaceAll("(-video|-captions)?\\.(m3u8|vtt|mp4)$", "");
		String hierarchyXml = read(hierarchy);
		if (!Pattern.compile("media/(" + Pattern.quote(name) + "|" + Pattern.quote(stream + ".m3u8") + ")[\"<]")
				.matcher(String.join("", items) + hierarchyXml + outlines).find()) {
			send(ex, 404, "text/plain", "Not found".getBytes());
		} else if (name.endsWith(".jpg")) {
			int w = q.containsKey("width") ? Integer.parseInt(q.get("width")) : 0;
			int h = q.containsKey("height") ? Integer.parseInt(q.get("height")) : 0;
			w = w > 0 ? w : h > 0 ? h * 4 / 3 : 320;
			h = h > 0 ? h : w * 3 / 4;
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(new Color(name.hashCode() & 0xFFFFFF));
			g.fillRect(0, 0, w, h);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			send(ex, 200, "image/jpeg", out.toByteArray());
		} else if (name.endsWith(".mp4")) {
			send(ex, 200, "video/mp4", mp4(CLIP_MS, 640, 360));
		} else if (name.endsWith("-video.m3u8")) {
			send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + base + "media/"
					+ name.replace("-video.m3u8", ".mp4") + "\n" + (hierarchyXml.contains("media/" + stream + ".m3u8") ? "" : "#EXT-X-ENDLIST\n"))
					.getBytes(StandardCharsets.UTF_8));
		} else if (name.endsWith("-captions.m3u8")) {
			send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n"
					+ name.replace("-captions.m3u8", ".vtt") + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
		} else if (name.endsWith(".m3u8")) {
			send(ex, 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\""
					+ stream + "-captions.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.42e01e,mp4a.40.2\",SUBTITLES=\"subs\"\n"
					+ stream + "-video.m3u8\n").getBytes(StandardCharsets.UTF_8));
		} else if (name.endsWith(".vtt")) {
			String text = stream;
			for (String item : items) {
				if (item.contains("media/" + stream + ".")) {
					text = field(item, "title");
				}
			}
			send(ex, 200, "text/vtt", ("WEBVTT\n\n00:00.000 --> 00:" + CLIP_MS / 1000 + ".000\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes());
		}
	}

	/** An MP4 of one video track: ftyp, then moov with the movie's and the track's headers and the sample entry. */
	private static byte[] mp4(int durationMs, int width, int height) {
		ByteBuffer mvhd = ByteBuffer.allocate(100);
		mvhd.putInt(12, 1000).putInt(16, durationMs).putInt(20, 0x10000).putShort(24, (short) 0x100).putInt(96, 2);
		ByteBuffer tkhd = ByteBuffer.allocate(84);
		tkhd.putInt(0, 3).putInt(12, 1).putInt(20, durationMs).putInt(76, width << 16).putInt(80, height << 16);
		ByteBuffer mdhd = ByteBuffer.allocate(24);
		mdhd.putInt(12, 1000).putInt(16, durationMs).putShort(20, (short) (('u' - 0x60) << 10 | ('n' - 0x60) << 5 | ('d' - 0x60)));
		ByteBuffer avc1 = ByteBuffer.allocate(78);
		avc1.putShort(6, (short) 1).putShort(24, (short) width).putShort(26, (short) height).putShort(74, (short) 24).putShort(76, (short) -1);
		byte[] hdlr = new byte[25];
		System.arraycopy("vide".getBytes(StandardCharsets.US_ASCII), 0, hdlr, 8, 4);
		byte[] stsd = box("stsd", new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }, box("avc1", avc1.array()));
		byte[] trak = box("trak", box("tkhd", tkhd.array()), box("mdia", box("mdhd", mdhd.array()), box("hdlr", hdlr),
				box("minf", box("stbl", stsd))));
		return concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[] { 0, 0, 2, 0 }, "mp41".getBytes(StandardCharsets.US_ASCII)),
				box("moov", box("mvhd", mvhd.array()), trak));
	}

	private static byte[] box(String type, byte[]... payload) {
		byte[] body = concat(payload);
		return concat(ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).array(), body);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** An item's page by its guid, or a page kept under stubs/data/capi/stories/ (e.g. the Scores link's). */
	private static void story(HttpExchange ex, String name) throws IOException {
		for (String item : items) {
			if (name.equals(field(item, "guid") + ".html")) {
				String html = "<html><head><title>" + field(item, "title") + "</title></head><body><h1>" + field(item, "title")
						+ "</h1>" + field(item, "content:encoded") + "</body></html>";
				send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		if (Files.isRegularFile(Paths.get(DATA + "stories/" + name))) {
			send(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(Paths.get(DATA + "stories/" + name)));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes());
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		InputStream in = ex.getRequestBody();
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String xml) throws IOException {
		send(ex, status, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Bodies are gzipped for requests that accept it. */
	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(body);
			}
			body = out.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
