// Stands in for the publisher's web service: catalog, files, users, register, permissions, install ids, push tokens and post-its, on loopback.
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The publisher's web service, with its catalog built in code and its state (users, installs,
 * push tokens, post-its) in memory. `new WebService(port).start()`; port 0 takes a free port.
 */
public class WebService {
	public static final int PORT = 8642;
	public static final String EP = "EP1";

	// cd, title, category, tab id, periodicity, about
	static final String[][] PUBS = {
		{"REV", "Revista Exemplo", "1", "1", "Mensal", "Revista mensal de economia, cultura e esporte."},
		{"JOR", "Jornal Exemplo", "2", "2", "Semanal", "Jornal semanal de notícias, política e futebol."}};
	// id, pt, en, es
	static final String[][] CATS = {{"1", "Revistas", "Magazines", "Revistas"}, {"2", "Jornais", "Newspapers", "Periódicos"},
		{"3", "Esportes", "Sports", "Deportes"}};
	static final String[] ACCESS = {"free", "assinante", "pago"};
	static final String[] MONTHS = {"Março", "Fevereiro", "Janeiro"};
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private final HttpServer server;
	private final ExecutorService executor;
	private final String base;
	private final Files files = new Files();
	// tipo[:param] -> id|name|name_es|name_en;...
	static final Map<String, String> FIELDS = new LinkedHashMap<String, String>();
	static {
		FIELDS.put("PAISES", "1|Brasil|Brasil|Brazil;2|Espanha|España|Spain;3|United States|Estados Unidos|United States;4|Portugal|Portugal|Portugal");
		FIELDS.put("ESCOLARIDADES", "1|Ensino fundamental|Educación primaria|Primary school;2|Ensino médio|Educación secundaria|High school;"
				+ "3|Ensino superior|Educación superior|College");
		FIELDS.put("PROFISSOES", "1|Jornalista|Periodista|Journalist;2|Professor|Profesor|Teacher;3|Engenheiro|Ingeniero|Engineer;4|Outra|Otra|Other");
		FIELDS.put("ESTADOS:1", "35|São Paulo|São Paulo|São Paulo;33|Rio de Janeiro|Río de Janeiro|Rio de Janeiro;31|Minas Gerais|Minas Gerais|Minas Gerais");
		FIELDS.put("CIDADES:35", "3550308|São Paulo|São Paulo|São Paulo;3509502|Campinas|Campinas|Campinas");
		FIELDS.put("CIDADES:33", "3304557|Rio de Janeiro|Río de Janeiro|Rio de Janeiro;3303302|Niterói|Niterói|Niterói");
		FIELDS.put("CIDADES:31", "3106200|Belo Horizonte|Belo Horizonte|Belo Horizonte");
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> installs = new LinkedHashMap<String, String>();
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();
	private final Map<Integer, String> postits = new LinkedHashMap<Integer, String>();
	private int lastInstall;
	private int lastPostit;

	static class User {
		final String login, email, senha, nome;
		final List<String[]> permissions = new ArrayList<String[]>();
		Map<String, String> data;

		User(String login, String email, String senha, String nome) {
			this.login = login;
			this.email = email;
			this.senha = senha;
			this.nome = nome;
		}
	}

	public WebService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "publisher-ws");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		User leitor = new User("leitor", "leitor@publisher.example", "segredo", "Leitor Exemplo");
		leitor.permissions.add(new String[] {"REV", ""});
		users.put(leitor.login, leitor);
		User mar = new User("mar", "mar@publisher.example", "mar+sol", "Mar Exemplo");
		mar.permissions.add(new String[] {"REV", ""});
		users.put(mar.login, mar);
	}

	public static void main(String[] args) throws IOException {
		WebService ws = new WebService(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		ws.start();
		System.out.println("Publisher web service stand-in at " + ws.base);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			URI uri = x.getRequestURI();
			String path = String.valueOf(uri.getPath());
			if (path.startsWith("/files/")) {
				byte[] body = files.get(path.substring("/files/".length()));
				reply(x, body == null ? 404 : 200, body == null ? "text/plain" : Files.type(path), body == null ? new byte[0] : body);
				return;
			}
			String body = answer(path, params(uri.getRawQuery(), StandardCharsets.UTF_8), x);
			String type = path.endsWith(".html") || path.equals("/share") ? "text/html" : body != null && body.startsWith("<?xml") ? "text/xml" : "text/plain";
			reply(x, body == null ? 404 : 200, type + "; charset=UTF-8", (body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply(x, 500, "text/plain", new byte[0]);
		} finally {
			x.close();
		}
	}

	/** The body for a path, null when there is none (404). */
	private String answer(String path, Map<String, String> q, HttpExchange x) throws IOException {
		switch (path) {
			case "/ws/publish":
				return q.containsKey("cd") && q.containsKey("ed") ? pagesXml(q.get("cd"), q.get("ed")) : publishXml(q.get("cd"), q.get("ep"));
			case "/ws/category":
				return categoriesXml();
			case "/ws/login":
				q = form(x);
				return String.valueOf(login(q.get("username"), q.get("password")) != null);
			case "/ws/forget":
				return forget(q.get("username"), q.get("lang"));
			case "/ws/register":
				return x.getRequestMethod().equals("POST") ? register(form(x)) : "ERRO:POST";
			case "/ws/permission":
				q = form(x);
				return permissionsXml(q.get("username"), q.get("senha"));
			case "/ws/install":
				return install(q);
			case "/ws/push":
				return push(q.get("chave"), q.get("token"));
			case "/ws/postit":
				return postit(q.get("data"));
			case "/app/campos.jsp":
				return fieldsXml(q.get("tipo"), q.get("param"));
			case "/news.html":
				return page("Notícias", "<p>Nova edição da Revista Exemplo já disponível.</p><p>Jornal Exemplo: o campeonato de futebol.</p>");
			case "/banner.html":
				return page("Publicidade", "<p style='background:#ffcc00;padding:8px'>Assine a Revista Exemplo!</p>");
			case "/share":
				return page("Edição " + q.get("ed"), "<p>" + esc(q.get("cd")) + ", edição " + esc(q.get("ed")) + ".</p><a name='comments'></a><p>Comentários</p>");
			default:
				return null;
		}
	}

	// ---- catalog documents

	private String publishXml(String cd, String ep) {
		StringBuilder sb = new StringBuilder(XML + "<mavenflip>\n");
		els(sb, "installUrl", base + "ws/install", "postItUrl", base + "ws/postit", "pushUrl", base + "ws/push", "registerUrl", base + "ws/register",
				"permissionUrl", base + "ws/permission?x=1", "forgetUrl", base + "ws/forget", "allowRegister", true, "allowForget", true);
		tag(sb, "theme", "urlTheme", base + "files/theme.zip", "systemBarWhite", false, "fontColor", "#FFE082", "lineColor", "#90A4AE");
		banner(sb, "POSPORTRAIT", "Imagem", base + "files/app/pos-480x800.png", base + "news.html", "", 480, 800);
		banner(sb, "POSLANDSCAPE", "Html", "", "", "<html><body style='background:#004d40;color:#fff'><h1>Bem-vindo à banca</h1></body></html>", 800, 480);
		banner(sb, "POSLANDSCAPE", "Zip", base + "files/app/pos.zip", "", "", 800, 480);
		for (String[] pub : PUBS) {
			if ((cd != null && !cd.equals(pub[0])) || (cd == null && ep != null && !ep.equals(EP))) {
				continue;
			}
			String dir = base + "files/" + pub[0] + "/";
			sb.append("<publish>");
			els(sb, "cd", pub[0], "title", pub[1], "cover", dir + "cover.jpg", "customer", "Editora Exemplo", "category", pub[2], "about", pub[5],
					"type", pub[3], "periodicity", pub[4], "prefix", pub[0].toLowerCase(), "searchtxt", pub[1] + " " + pub[5],
					"backgroundportrait", dir + "fundo-600x800.jpg", "backgroundlandscape", dir + "fundo-800x600.jpg");
			if (pub[0].equals("REV")) {
				banner(sb, "TOPOAPP", "Imagem", dir + "topo-640x100.png", base + "news.html", "", 640, 100);
				banner(sb, "RODAPEAPP", "Html", "", "", "<html><body><i>Leia também o Jornal Exemplo</i></body></html>", 640, 100);
				banner(sb, "LATERALAPP", "Zip", dir + "lateral.zip", "", "", 200, 600);
			} else {
				banner(sb, "TOPOAPP", "Html", "", "", "<html><body><b>" + pub[1] + "</b>: assine já!</body></html>", 640, 100);
				banner(sb, "RODAPEAPP", "Zip", dir + "rodape.zip", "", "", 640, 100);
				banner(sb, "LATERALAPP", "Imagem", dir + "lateral-200x600.png", "", "", 200, 600);
			}
			sb.append("</publish>\n");
			for (int n = 1; cd != null && n <= 3; n++) {
				int ed = ed(pub[0], n);
				String edDir = dir + ed + "/";
				boolean pago = ACCESS[n - 1].equals("pago");
				tag(sb, "issue", "ed", ed, "number", n, "title", pub[1] + " nº " + n, "preview", edDir + "preview1.jpg, " + edDir + "preview2.jpg",
						"cover", edDir + "cover.jpg", "acesso", ACCESS[n - 1], "date", "2024-0" + (4 - n) + "-01", "datatxt", MONTHS[n - 1] + " de 2024",
						"datadesc", "01/0" + (4 - n) + "/2024", "linkshare", base + "share?x=1&cd=" + pub[0] + "&ed=" + ed,
						"description", "Edição " + n + " (" + ACCESS[n - 1] + "): economia, cultura e futebol.", "price", pago ? "R$ 9,90" : "",
						"sku", pago ? pub[0].toLowerCase() + "_pago_1" : "", "searchtxt", "economia futebol " + pub[1], "metatags", "economia, futebol",
						"periodicity", pub[4]);
			}
		}
		return sb.append("</mavenflip>\n").toString();
	}

	static int ed(String cd, int n) {
		return (cd.equals("REV") ? 1000 : 2000) + n;
	}

	static String[] pub(String cd) {
		for (String[] pub : PUBS) {
			if (pub[0].equals(cd)) {
				return pub;
			}
		}
		return null;
	}

	private String pagesXml(String cd, String edText) {
		int ed = edText.matches("\\d{1,6}") ? Integer.parseInt(edText) : -1;
		if (pub(cd) == null || ed < ed(cd, 1) || ed > ed(cd, 3)) {
			return null;
		}
		boolean rich = ed == ed("REV", 1);
		String dir = base + "files/" + cd + "/" + ed + "/", icons = base + "files/icons/";
		StringBuilder sb = new StringBuilder(XML + "<mavenflip>\n");
		for (int i = 1; i <= (rich ? 5 : 3); i++) {
			int id = ed * 10 + i;
			String type = rich && i == 4 ? "Html" : rich && i == 5 ? "Zip" : "Image";
			sb.append("<page>");
			els(sb, "pageid", id, "number", i, "type", type, "image", type.equals("Zip") ? dir + id + ".zip" : dir + "p" + i + ".jpg",
					"thumb", dir + "p" + i + "_THUMB.jpg", "width", Files.PAGE_W, "height", Files.PAGE_H, "texturl", dir + id + ".txt",
					"xmlurl", dir + id + ".xml", "html", type.equals("Html") ? "<html><body style='font-family:sans-serif'><h1>Página " + i
							+ " em HTML</h1><p>Economia e cultura nesta edição.</p></body></html>" : "");
			if (i == 1) {
				tag(sb, "link", "x", 40, "y", 600, "width", 240, "height", 120, "href", "anch" + (ed * 10 + 3), "type", "", "icon", "");
				tag(sb, "link", "x", 320, "y", 600, "width", 240, "height", 120, "href", base + "news.html", "type", "", "icon", "");
			}
			if (rich && i == 1) {
				tag(sb, "link", "x", 40, "y", 40, "width", 520, "height", 100, "href", base + "banner.html", "type", "V", "icon", icons + "link-64x64.png");
				banner(sb, "PAGE", "Imagem", dir + "anuncio-600x150.png", base + "news.html", "", 600, 150);
			} else if (rich && i == 2) {
				sb.append("<gallery>");
				els(sb, "title", "Galeria de fotos", "x", 40, "y", 100, "width", 250, "height", 250, "icon", "");
				for (int k = 1; k <= 3; k++) {
					tag(sb, "pic", "title", "Foto " + k, "href", dir + "pic" + k + "-400x300.jpg");
				}
				sb.append("</gallery>\n");
				tag(sb, "video", "x", 320, "y", 100, "width", 240, "height", 180, "href", dir + "video1.mp4", "online", 0,
						"icon", icons + "video-64x64.png", "label", "Vídeo baixado");
				tag(sb, "video", "x", 320, "y", 400, "width", 240, "height", 180, "href", dir + "video2.mp4", "online", 1, "icon", "", "label", "Vídeo online");
			} else if (rich && i == 3) {
				tag(sb, "link", "x", 40, "y", 40, "width", 200, "height", 80, "href", "anch" + (ed * 10 + 1), "type", "", "icon", "");
				tag(sb, "sound", "x", 40, "y", 600, "width", 120, "height", 120, "href", dir + "sound1.wav", "icon", icons + "sound-64x64.png");
				banner(sb, "PAGE", "Html", base + "banner.html", "", "<html><body>Anuncie aqui</body></html>", 600, 150);
			}
			sb.append("</page>\n");
		}
		String[] titles = rich ? new String[] {"Capa", "Galeria e vídeos", "Som", "Página em HTML", "Página interativa"}
				: new String[] {"Capa", "Economia", "Futebol"};
		for (int i = 1; i <= titles.length; i++) {
			tag(sb, "index", "title", titles[i - 1], "pageid", ed * 10 + i, "number_page", i);
		}
		return sb.append("</mavenflip>\n").toString();
	}

	private String categoriesXml() {
		StringBuilder sb = new StringBuilder(XML + "<categories>\n");
		for (String[] c : CATS) {
			tag(sb, "category", "id_cat", c[0], "title", c[1], "image", base + "files/cat/cat" + c[0] + "-600x200.jpg",
					"thumb", base + "files/cat/thumb" + c[0] + "-120x120.jpg", "title_en", c[2], "title_es", c[3]);
		}
		return sb.append("</categories>\n").toString();
	}

	/** Appends name/value pairs as elements. */
	static void els(StringBuilder sb, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append('<').append(pairs[i]).append('>').append(esc(String.valueOf(pairs[i + 1]))).append("</").append(pairs[i]).append('>');
		}
	}

	static void tag(StringBuilder sb, String name, Object... pairs) {
		sb.append('<').append(name).append('>');
		els(sb, pairs);
		sb.append("</").append(name).append(">\n");
	}

	static void banner(StringBuilder sb, String type, String media, String src, String link, String html, int w, int h) {
		tag(sb, "banner", "type", type, "media", media, "src", src, "link", link, "html", html, "width", w, "height", h);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='UTF-8'><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	// ---- interactive work

	private synchronized User login(String username, String password) {
		User user = find(username);
		return user != null && user.senha.equals(password) ? user : null;
	}

	/** The user whose login or e-mail is name. */
	private User find(String name) {
		return name == null ? null : users.values().stream()
				.filter(u -> u.login.equalsIgnoreCase(name.trim()) || u.email.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
	}

	private synchronized String forget(String username, String lang) {
		if (username == null || username.trim().isEmpty()) {
			return msg(lang, "Informe o usuário.", "Informe el usuario.", "Please enter the user name.");
		}
		User user = find(username);
		if (user == null) {
			return msg(lang, "Usuário não encontrado: ", "Usuario no encontrado: ", "User not found: ") + username;
		}
		return msg(lang, "Enviamos uma nova senha para o e-mail do usuário ", "Enviamos una nueva contraseña al e-mail del usuario ",
				"A new password was sent to the e-mail of user ") + user.login + ".";
	}

	private synchronized String register(Map<String, String> form) {
		String lang = form.get("idioma");
		List<String> missing = new ArrayList<String>(Arrays.asList("nome", "email", "senha"));
		missing.removeIf(field -> form.get(field) != null && !form.get(field).trim().isEmpty());
		if (!missing.isEmpty()) {
			return "ERRO:" + msg(lang, "Preencha os campos obrigatórios: ", "Complete los campos obligatorios: ", "Required fields missing: ")
					+ String.join(", ", missing);
		}
		String email = form.get("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "ERRO:" + msg(lang, "E-mail inválido.", "E-mail inválido.", "Invalid e-mail.");
		}
		if (find(email) != null) {
			return "ERRO:" + msg(lang, "E-mail já cadastrado.", "E-mail ya registrado.", "E-mail already registered.");
		}
		User user = new User(email, email, form.get("senha"), form.get("nome").trim());
		user.data = form;
		users.put(email, user);
		return "OK-" + msg(lang, "Cadastro realizado. Entre com o e-mail ", "Registro realizado. Entre con el e-mail ",
				"Registration done. Log in with the e-mail ") + email + ".";
	}

	static String msg(String lang, String pt, String es, String en) {
		return "es".equals(lang) ? es : "en".equals(lang) ? en : pt;
	}

	private synchronized String permissionsXml(String username, String senha) {
		StringBuilder sb = new StringBuilder(XML + "<permissions>\n");
		User user = login(username, senha);
		if (user != null) {
			for (String[] p : user.permissions) {
				tag(sb, "permission", "cd", p[0], "ed", p[1]);
			}
		}
		return sb.append("</permissions>\n").toString();
	}

	private synchronized String install(Map<String, String> q) {
		String id = EP + "-" + (++lastInstall);
		installs.put(id, q.get("device") + "|" + q.get("user") + "|" + q.get("tipo") + "|" + q.get("versao"));
		return id;
	}

	private synchronized String push(String chave, String token) {
		if (chave == null || !installs.containsKey(chave) || token == null || token.isEmpty()) {
			return "ERRO:chave desconhecida ou token vazio";
		}
		tokens.put(chave, token);
		return "OK";
	}

	private synchronized String postit(String data) {
		if (data == null || !data.trim().startsWith("[") || !data.contains("\"chave\"")) {
			return null;
		}
		postits.put(++lastPostit, data);
		return "[\"id:" + lastPostit + "\"]";
	}

	private String fieldsXml(String tipo, String param) {
		StringBuilder sb = new StringBuilder(XML + "<fields>\n");
		String rows = FIELDS.get(tipo + (tipo != null && (tipo.equals("ESTADOS") || tipo.equals("CIDADES")) ? ":" + param : ""));
		for (String row : rows == null ? new String[0] : rows.split(";")) {
			String[] r = row.split("\\|");
			tag(sb, "field", "id", r[0], "name", r[1], "name_es", r[2], "name_en", r[3]);
		}
		return sb.append("</fields>\n").toString();
	}

	// ---- HTTP plumbing

	static Map<String, String> params(String raw, Charset charset) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset.name());
			map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset.name()));
		}
		return map;
	}

	/** The fields of a form POST, none for another method: users and passwords are taken only from there. */
	static Map<String, String> form(HttpExchange x) throws IOException {
		return params(x.getRequestMethod().equals("POST") ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) : "", charset(x));
	}

	static Charset charset(HttpExchange x) {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(type == null ? "" : type);
		return m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
	}

	static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			x.getResponseBody().write(body);
		}
	}
}
