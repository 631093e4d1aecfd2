/*
 * Stand-in for the app's web service (Service1.asmx): a small SOAP 1.1 server
 * on https://127.0.0.1:443 with the self-signed certificate in stubs/wsstub.p12. It answers every
 * method the app calls from stubs/wsstub-data.txt, keeps what the app sends for the run, and serves
 * the news icons from stubs/img/. Plain JDK only, so that it also runs inside a Robolectric sandbox.
 */
package wsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final String NS = "https://service.example/webservices";
	/** Methods called with AuthPublicHeader (User and Password only). */
	private static final Set<String> PUBLIC = new HashSet<String>(Arrays.asList("getFAQ", "getListFiliali",
			"getImmaginiTitoloNews", "getSingolaNews2", "generaCodice", "insertRegistrazione"));
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
	private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dm])( .+)?");
	private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z_][\\w.:-]*)[^>]*?(/?)>|<[!?][^>]*>");
	private static final Pattern ENTITY = Pattern.compile("&(#x?)?(\\w+);");

	/** Tables of the data file (and those the app fills), each a list of rows by column name. */
	private static final Map<String, List<Map<String, String>>> db = new HashMap<String, List<Map<String, String>>>();
	/** Verification codes made by generaCodice, by CodContratto. */
	private static final Map<String, Set<String>> codes = new HashMap<String, Set<String>>();
	private static final SecureRandom random = new SecureRandom();
	private static File dir;
	private static boolean started;

	/** Thrown for a request that fails; answered with a SOAP fault. */
	private static class Fault extends RuntimeException {
		Fault(String message) { super(message); }
	}

	/** One element of a request: its local name, its text and its child elements. */
	private static class El {
		String name = "";
		StringBuilder text = new StringBuilder();
		List<El> kids = new ArrayList<El>();

		El kid(String n) {
			for (El k : kids) if (k.name.equals(n)) return k;
			throw new Fault("Elemento mancante: " + n);
		}

		Map<String, String> leaves() {
			Map<String, String> m = new HashMap<String, String>();
			for (El k : kids) m.put(k.name, k.text.toString().trim());
			return m;
		}
	}

	public static void main(String[] a) throws InterruptedException {
		start();
		if (started) {
			System.out.println("wsstub: listening on https://127.0.0.1:443/Service1.asmx");
			Thread.currentThread().join();
		}
	}

	/** Binds 127.0.0.1:443 once per JVM; does nothing when a stand-in already listens there. */
	public static synchronized void start() {
		if (started || System.getProperty("wsstub.started") != null) return;
		try {
			dir = new File(System.getProperty("wsstub.dir", "stubs"));
			load(new File(dir, "wsstub-data.txt"));
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(dir, "wsstub.p12"))) { ks.load(in, pw); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			final HttpsServer server;
			try {
				server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			} catch (BindException e) {
				System.out.println("wsstub: port 443 already in use, not started");
				return;
			}
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "wsstub"); t.setDaemon(true); return t; }));
			// Started from a daemon thread, so that the server's own thread is a daemon too and never
			// keeps a test JVM alive.
			Thread t = new Thread(server::start);
			t.setDaemon(true);
			t.start();
			t.join();
		} catch (Exception e) {
			throw new RuntimeException("wsstub: cannot start", e);
		}
		started = true;
		System.setProperty("wsstub.started", "true");
	}

	// ---------------------------------------------------------------- data

	private static void load(File f) throws IOException {
		List<Map<String, String>> table = null;
		String[] cols = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				table = rows(line.substring(1, line.indexOf(']')));
				cols = null;
			} else if (cols == null) {
				cols = line.split("\\|");
				for (int i = 0; i < cols.length; i++) cols[i] = cols[i].trim();
			} else {
				String[] cells = line.split("\\|", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < cols.length; i++) row.put(cols[i], date(i < cells.length ? cells[i].trim() : ""));
				table.add(row);
			}
		}
		for (Map<String, String> r : rows("carta")) {
			double litri = num(r.get("litri")), prezzo = num(r.get("importolitro"));
			r.put("litri", money(litri));
			r.put("importolitro", String.format(Locale.ITALY, "%.3f", prezzo));
			r.put("importo", money(litri * prezzo));
		}
		for (Map<String, String> r : rows("fatture")) {
			double imponibile = num(r.get("imponibile"));
			r.put("imponibile", money(imponibile));
			r.put("importo", money(imponibile * (100 + num(r.get("iva"))) / 100));
		}
		for (Map<String, String> r : rows("multe")) r.put("importo", money(num(r.get("importo"))));
	}

	/** Turns "-30d", "+2m" or "-3d 10:15" into a date from today; other text is kept. */
	private static String date(String cell) {
		Matcher m = OFFSET.matcher(cell);
		if (!m.matches()) return cell;
		long n = Long.parseLong(m.group(1));
		LocalDate d = m.group(2).equals("d") ? LocalDate.now().plusDays(n) : LocalDate.now().plusMonths(n);
		return d.format(DAY) + (m.group(3) == null ? "" : m.group(3));
	}

	private static LocalDate day(String s) {
		return LocalDate.parse(s.substring(0, 10), DAY);
	}

	/** A date, or a date with a time after it, as a point in time. */
	private static LocalDateTime at(String s) {
		return s.length() > 10 ? LocalDateTime.parse(s, MINUTE) : day(s).atStartOfDay();
	}

	private static double num(String s) {
		return Double.parseDouble(s.replace(',', '.'));
	}

	private static String money(double d) {
		return String.format(Locale.ITALY, "%.2f", d);
	}

	private static List<Map<String, String>> rows(String table) {
		return db.computeIfAbsent(table, k -> new ArrayList<Map<String, String>>());
	}

	/** Rows of a table that belong to the contract c. */
	private static List<Map<String, String>> mine(String table, Map<String, String> c) {
		return where(rows(table), "CodContratto", c.get("CodContratto"));
	}

	private static List<Map<String, String>> where(List<Map<String, String>> rows, String col, String value) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : rows) if (r.get(col).equalsIgnoreCase(nz(value).trim())) out.add(r);
		return out;
	}

	private static Map<String, String> first(List<Map<String, String>> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Newest first by the date in column col; for one day, the higher km first. */
	private static List<Map<String, String>> newest(List<Map<String, String>> rows, String col) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>(rows);
		out.sort(Comparator.comparing((Map<String, String> r) -> at(r.get(col)))
				.thenComparing(r -> nz(r.get("km")).matches("\\d+") ? Integer.parseInt(r.get("km")) : 0).reversed());
		return out;
	}

	/** Rows whose text contains the search term (all rows for an empty term). */
	private static List<Map<String, String>> search(List<Map<String, String>> rows, String term) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : rows)
			if (r.values().toString().toLowerCase().contains(nz(term).trim().toLowerCase())) out.add(r);
		return out;
	}

	private static Map<String, String> with(Map<String, String> r, String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>(r);
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, String> row(String... kv) {
		return with(new LinkedHashMap<String, String>(), kv);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** "" and "0" and "null" all mean "any" in a filter. */
	private static boolean any(String s) {
		return nz(s).trim().isEmpty() || s.trim().equals("0") || s.trim().equals("null");
	}

	private static int nextId(String table, String col) {
		int max = 0;
		for (Map<String, String> r : rows(table)) max = Math.max(max, Integer.parseInt(r.get(col)));
		return max + 1;
	}

	private static Map<String, String> contract(String cf, String cc, String cq) {
		for (Map<String, String> r : rows("contratti"))
			if (r.get("CodFis").equalsIgnoreCase(nz(cf).trim()) && r.get("CodContratto").equalsIgnoreCase(nz(cc).trim())
					&& r.get("CodcontrattoCQ").equalsIgnoreCase(nz(cq).trim())) return r;
		return null;
	}

	/** Appends a line to the server log (system property wsstub.log) and prints it. */
	private static void log(String line) {
		System.out.println(line);
		File f = new File(System.getProperty("wsstub.log", "target/wsstub.log"));
		if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8, true)) {
			w.write(line + "\n");
		} catch (IOException e) {
			System.out.println("wsstub: cannot write " + f + ": " + e);
		}
	}

	// ---------------------------------------------------------------- HTTP and XML

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "text/xml; charset=utf-8";
		byte[] out;
		try {
			if (path.startsWith("/img/") && ex.getRequestMethod().equals("GET")) {
				File f = new File(new File(dir, "img"), new File(path.substring(5)).getName());
				if (!f.isFile()) throw new IOException("not found");
				out = Files.readAllBytes(f.toPath());
				type = "image/jpeg";
			} else if (path.equalsIgnoreCase("/Service1.asmx") && ex.getRequestMethod().equals("POST")) {
				String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				out = soap(request, nz(ex.getRequestHeaders().getFirst("Host"))).getBytes(StandardCharsets.UTF_8);
			} else {
				throw new IOException("not found");
			}
		} catch (IOException e) {
			status = 404;
			type = "text/plain";
			out = "Not found".getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			out = envelope("<soap:Fault><faultcode>" + (e instanceof Fault ? "soap:Client" : "soap:Server")
					+ "</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>")
					.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}

	/** A small reader for the requests: elements by local name, with their text. */
	private static El parse(String xml) {
		El root = new El();
		Deque<El> open = new ArrayDeque<El>();
		open.push(root);
		Matcher m = TAG.matcher(xml);
		int last = 0;
		while (m.find()) {
			open.peek().text.append(unesc(xml.substring(last, m.start())));
			last = m.end();
			if (m.group(2) == null) continue;
			if (m.group(1).equals("/")) {
				open.pop();
				continue;
			}
			El e = new El();
			// Keeps the local name only, so parameters are matched in any namespace, while a .asmx
			// service reads them only in the method's namespace.
			e.name = m.group(2).substring(m.group(2).indexOf(':') + 1);
			open.peek().kids.add(e);
			if (m.group(3).isEmpty()) open.push(e);
		}
		return root;
	}

	private static String unesc(String s) {
		if (s.indexOf('&') < 0) return s;
		Matcher m = ENTITY.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String r;
			if (m.group(1) != null) r = new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).length() == 2 ? 16 : 10)));
			else r = Map.of("lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'").getOrDefault(m.group(2), m.group());
			m.appendReplacement(b, Matcher.quoteReplacement(r));
		}
		m.appendTail(b);
		return b.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String obj(Map<String, String> r, String... fields) {
		if (r == null) return "";
		StringBuilder b = new StringBuilder();
		for (String f : fields) b.append('<').append(f).append('>').append(esc(nz(r.get(f)))).append("</").append(f).append('>');
		return b.toString();
	}

	private static String list(String item, List<Map<String, String>> rows, String... fields) {
		StringBuilder b = new StringBuilder();
		for (Map<String, String> r : rows) b.append('<').append(item).append('>').append(obj(r, fields)).append("</").append(item).append('>');
		return b.toString();
	}

	// ---------------------------------------------------------------- SOAP

	private static synchronized String soap(String request, String host) {
		El env = parse(request).kid("Envelope");
		// Takes the method from the first element in soap:Body and never looks at the SOAPAction
		// header, which a .asmx service routes on by default.
		El call = env.kid("Body").kids.get(0);
		String method = call.name;
		Map<String, String> p = call.leaves();
		Map<String, String> h = env.kid("Header").kids.get(0).leaves();
		Map<String, String> service = rows("servizio").get(0);
		if (!service.get("User").equals(h.get("User")) || !service.get("Password").equals(h.get("Password")))
			throw new Fault("Utente o password del servizio non validi");
		Map<String, String> c = null;
		if (!PUBLIC.contains(method)) {
			c = contract(h.get("CodFis"), h.get("CodContratto"), h.get("CodcontrattoCQ"));
			boolean ok = c != null && codes.getOrDefault(c.get("CodContratto"), Set.of()).contains(nz(h.get("CodVerifica")).trim());
			if (method.equals("loginControl"))
				return answer(method, esc(ok ? c.get("livello") : "0"));
			if (!ok) throw new Fault("Autenticazione non riuscita: codici o codice di verifica non validi");
			if (p.containsKey("CodContratto") && !p.get("CodContratto").equalsIgnoreCase(c.get("CodContratto")))
				throw new Fault("Contratto non autorizzato: " + p.get("CodContratto"));
		}
		return answer(method, call(method, p, c, host));
	}

	private static String answer(String method, String result) {
		return envelope("<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + result + "</" + method
				+ "Result></" + method + "Response>");
	}

	/** The XResult content of each method, from the data, the request and the caller's contract c. */
	private static String call(String method, Map<String, String> p, Map<String, String> c, String host) {
		String id;
		Map<String, String> r;
		switch (method) {
		case "getFAQ":
			return list("Faq", search(rows("faq"), p.get("RicercaFaq")), "de_domanda", "de_risposta");
		case "getManuale":
			return list("Manuale", search(rows("manuale"), p.get("RicercaManuale")), "de_titolo", "de_manuale");
		case "getListFiliali":
			return list("Filiale", rows("filiali"), "de_filiale", "de_indirizzo", "de_cap", "de_citta", "de_telefono", "de_coordinate");
		case "getImmaginiTitoloNews": {
			List<Map<String, String>> news = new ArrayList<Map<String, String>>();
			for (Map<String, String> n : newest(rows("news"), "data"))
				if (news.size() < 3) news.add(row("idNews", n.get("id"), "iconaNews", "https://" + host + "/img/" + n.get("icona"), "titoloNews", n.get("titolo")));
			return list("News", news, "idNews", "iconaNews", "titoloNews");
		}
		case "getSingolaNews2":
			r = first(where(rows("news"), "id", p.get("id")));
			return r == null ? "" : obj(with(r, "icona", "https://" + host + "/img/" + r.get("icona")), "icona", "titolo", "data", "corpo");
		case "generaCodice": {
			Map<String, String> k = contract(p.get("CodFis"), p.get("CodContratto"), p.get("CodcontrattoCQ"));
			if (k == null)
				return esc("I dati inseriti non corrispondono a nessun contratto.\nControllare codice fiscale, codice contratto e codice contratto quadro.");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.computeIfAbsent(k.get("CodContratto"), x -> new HashSet<String>()).add(code);
			log("CODICE " + k.get("CodFis") + " " + k.get("CodContratto") + " " + code);
			String cell = k.get("cellulare");
			return esc("Il codice di verifica è stato inviato con un SMS al numero ******" + cell.substring(cell.length() - 4) + ".");
		}
		case "insertRegistrazione": {
			boolean ok = !nz(p.get("nominativo")).trim().isEmpty() && nz(p.get("email")).contains("@")
					&& where(rows("registrazioni"), "email", p.get("email")).isEmpty();
			if (ok) {
				rows("registrazioni").add(row("nominativo", p.get("nominativo"), "azienda", nz(p.get("azienda")), "email", p.get("email").trim(),
						"provincia", nz(p.get("provincia")), "telefono", nz(p.get("telefono")), "note", nz(p.get("note"))));
				log("REGISTRAZIONE " + p.get("nominativo") + " <" + p.get("email").trim() + ">");
			}
			return String.valueOf(ok);
		}
		case "getComunicazioniCSNonLetteNumero":
			return obj(row("numero", String.valueOf(where(mine("comunicazioni", c), "letto", "0").size())), "numero");
		case "getNumeroEmergenze":
			return esc(c.get("emergenze"));
		case "registerUserDevice": {
			String token = nz(p.get("new_device_token")).trim();
			if (token.isEmpty()) return "False";
			rows("dispositivi").removeAll(where(mine("dispositivi", c), "token", p.get("old_device_token")));
			rows("dispositivi").removeAll(where(mine("dispositivi", c), "token", token));
			rows("dispositivi").add(row("CodContratto", c.get("CodContratto"), "token", token, "system", nz(p.get("system"))));
			log("DEVICE " + c.get("CodContratto") + " " + nz(p.get("system")) + " " + token);
			return "True";
		}
		case "getComunicazioniCS":
			return list("Comunicazione", newest(mine("comunicazioni", c), "dt_inserimento"), "id_comunicazione", "titolo", "dt_inserimento", "letto");
		case "getComunicazioneCSSingola":
			r = first(where(mine("comunicazioni", c), "id_comunicazione", p.get("id")));
			if (r == null) return "";
			r.put("letto", "1");
			return obj(r, "dt_inserimento", "titolo", "contenuto", "message_type", "cd_fornitore", "cd_intervento", "cd_verbale", "dt_intervento", "cd_sinistro");
		case "getCartaCarburante":
			return list("Rifornimento", newest(mine("carta", c), "data"), "id", "data", "litri", "importo");
		case "getCartaCarburanteDettaglio":
			return obj(first(where(mine("carta", c), "id", p.get("idCartaC"))), "data", "litri", "importolitro", "importo", "km");
		case "getFattureElenco":
			return list("Fattura", newest(mine("fatture", c), "data"), "id", "data", "importo");
		case "getFatturaDettagli":
			return obj(first(where(mine("fatture", c), "id", p.get("idFattura"))), "numero", "data", "imponibile", "importo", "tipologia");
		case "getMulteElenco": {
			List<Map<String, String>> multe = newest(where(mine("multe", c), "stato", p.get("flagMulta")), "dataInfrazione");
			if (nz(p.get("flagMulta")).equals("incorso")) return list("Multa", multe, "id", "dataNotifica", "dataScadenza", "importo");
			return list("Multa", multe, "id", "dataInfrazione", "importo");
		}
		case "getMulteDettaglio":
			return obj(first(where(mine("multe", c), "id", p.get("idMulta"))), "numeroVerbale", "dataInfrazione", "dataNotifica", "importo", "articoloViolazione", "enteEmittente");
		case "getSinistriInCorsoElenco":
			return list("Sinistro", newest(where(mine("sinistri", c), "stato", "incorso"), "data"), "id", "data", "luogo");
		case "getSinistriArchiviatiElenco":
			return list("Sinistro", newest(where(mine("sinistri", c), "stato", "archiviato"), "data"), "id", "data", "luogo");
		case "getSinistriArchiviatiDettaglio":
			return obj(first(where(mine("sinistri", c), "id", p.get("idSinistro"))), "data", "luogo", "targaControparte", "controparte", "dinamica", "km");
		case "getSinistriFoto": {
			if (where(mine("sinistri", c), "id", p.get("idSinistro")).isEmpty()) return "";
			List<Map<String, String>> foto = new ArrayList<Map<String, String>>();
			for (Map<String, String> f : where(rows("foto"), "idSinistro", p.get("idSinistro")))
				foto.add(with(f, "content", f.containsKey("content") ? f.get("content") : base64(f.get("file"))));
			return list("Foto", foto, "nomeFoto", "content");
		}
		case "insertNuovoSinistro": {
			String data = nz(p.get("dataSinistro")).trim();
			try {
				day(data);
			} catch (RuntimeException e) {
				throw new Fault("Data del sinistro non valida: " + data);
			}
			id = nz(p.get("idSinistro")).trim();
			if (id.isEmpty()) {
				r = row("id", String.valueOf(nextId("sinistri", "id")), "CodContratto", c.get("CodContratto"), "stato", "incorso");
				rows("sinistri").add(r);
			} else {
				r = first(where(mine("sinistri", c), "id", id));
				if (r == null) throw new Fault("Sinistro non trovato: " + id);
			}
			r.putAll(row("data", data.substring(0, 10), "luogo", nz(p.get("luogo")), "targaControparte", nz(p.get("targaControparte")),
					"controparte", nz(p.get("controparte")), "dinamica", nz(p.get("dinamica")), "km", nz(p.get("kmSinistro"))));
			return r.get("id");
		}
		case "insertSinistroFoto": {
			String name = nz(p.get("nomeFoto")).trim();
			if (where(mine("sinistri", c), "id", p.get("idSinistro")).isEmpty() || name.isEmpty()) return "false";
			String content = nz(p.get("content")).replaceAll("\\s", "");
			try {
				if (Base64.getDecoder().decode(content).length == 0) return "false";
			} catch (IllegalArgumentException e) {
				return "false";
			}
			rows("foto").removeAll(where(rows("foto"), "nomeFoto", name));
			rows("foto").add(row("idSinistro", p.get("idSinistro").trim(), "nomeFoto", name, "content", content));
			return "true";
		}
		case "getChilometraggio":
			return obj(first(newest(mine("km", c), "data")), "km", "data");
		case "insertChilometraggio": {
			Map<String, String> last = first(newest(mine("km", c), "data"));
			int km;
			try {
				km = Integer.parseInt(nz(p.get("nu_km")).trim());
			} catch (NumberFormatException e) {
				return "false";
			}
			if (last != null && km <= Integer.parseInt(last.get("km"))) return "false";
			rows("km").add(row("CodContratto", c.get("CodContratto"), "data", LocalDate.now().format(DAY), "km", String.valueOf(km),
					"tipo", "Rilevazione", "motivazione", "Comunicazione del cliente"));
			return "true";
		}
		case "getChilometraggioElenco":
			return list("Chilometraggio", newest(mine("km", c), "data"), "km", "data", "tipo", "motivazione");
		case "getChilometraggioUltimoTagliando": {
			Map<String, String> last = first(newest(mine("km", c), "data"));
			if (last == null) return "";
			Map<String, String> t = first(newest(where(mine("km", c), "tipo", "Tagliando"), "data"));
			return obj(row("kmTagliando", t == null ? "0" : t.get("km"), "dataTagliando", t == null ? "null" : t.get("data"),
					"kmUltimi", last.get("km"), "dataUltima", last.get("data")), "kmTagliando", "dataTagliando", "kmUltimi", "dataUltima");
		}
		case "getDatiAuto":
			return obj(first(mine("auto", c)), "targa", "marca", "modello", "allestimento", "alimentazione", "inquinamento", "emissioni",
					"cilindrata", "serbatotio", "kw", "hp");
		case "getDurataContratto":
			return obj(with(c, "durata", String.valueOf(ChronoUnit.MONTHS.between(day(c.get("da")), day(c.get("a"))))),
					"durata", "da", "a", "daeffettivo", "aeffettivo");
		case "getServiziContratto":
			return list("Servizio", mine("servizi", c), "titolo", "dettagli");
		case "getPrevisioneConsegna": {
			r = first(mine("consegna", c));
			if (r == null) return "";
			Map<String, String> w = row("errorPrevCons", r.get("errorPrevCons"));
			String[][] steps = { { "firmaOrd", "firmaOrdSett", "frimaOrdAnno" }, { "produzione", "produzioneSett", "produzioneAnno" },
					{ "pAppr", "pApprSett", "pApprAnno" }, { "eAppr", "eApprSett", "eApprAnno" }, { "pCons", "pConsSett", "pConsAnno" },
					{ "eCons", "eConsSett", "eConsAnno" } };
			List<String> fields = new ArrayList<String>(List.of("errorPrevCons"));
			// Weeks start on Monday, and the week that holds 1 January is week 1 of the new year.
			WeekFields weeks = WeekFields.of(DayOfWeek.MONDAY, 1);
			for (String[] s : steps) {
				boolean none = r.get(s[0]).equals("null");
				w.put(s[1], none ? "null" : String.valueOf(day(r.get(s[0])).get(weeks.weekOfWeekBasedYear())));
				w.put(s[2], none ? "null" : String.valueOf(day(r.get(s[0])).get(weeks.weekBasedYear())));
				fields.add(s[1]);
				fields.add(s[2]);
			}
			return obj(w, fields.toArray(new String[0]));
		}
		case "getAnagrafica":
			return obj(first(mine("anagrafica", c)), "nome", "cognome", "fax", "telefono", "codfis", "email", "indlegale", "citta", "cap",
					"nazione", "datanascita", "cittanascita", "provincianascita", "statonascita", "sesso", "patente", "dataemissione",
					"datascadenza", "mororizzazzione");
		case "getNazioni":
			return list("Nazione", rows("nazioni"), "id", "nazione");
		case "setAnagrafica": {
			r = first(mine("anagrafica", c));
			Map<String, String> nazione = first(where(rows("nazioni"), "id", p.get("Nazione")));
			Map<String, String> stato = first(where(rows("nazioni"), "id", p.get("StatoNascita")));
			if (r == null || nazione == null || stato == null || !nz(p.get("Sesso")).matches("[01]")) return "0";
			String[][] map = { { "Nome", "nome" }, { "Cognome", "cognome" }, { "Fax", "fax" }, { "Tel", "telefono" }, { "CodFisAna", "codfis" },
					{ "Mail", "email" }, { "Indirizzo", "indlegale" }, { "Citta", "citta" }, { "Cap", "cap" }, { "DataNascita", "datanascita" },
					{ "CittaNascita", "cittanascita" }, { "ProvinciaNascita", "provincianascita" }, { "Sesso", "sesso" },
					{ "Patente", "patente" }, { "DataEmiss", "dataemissione" }, { "DataScad", "datascadenza" },
					{ "Motorizzazzione", "mororizzazzione" } };
			for (String[] m : map) {
				String v = nz(p.get(m[0])).trim();
				// Dates come as yyyy-MM-dd and are kept as dd/MM/yyyy.
				if (v.matches("\\d{4}-\\d{2}-\\d{2}")) v = LocalDate.parse(v).format(DAY);
				r.put(m[1], v.isEmpty() ? "null" : v);
			}
			r.put("nazione", nazione.get("nazione"));
			r.put("statonascita", stato.get("nazione"));
			// From now on the contract answers to the fiscal code sent, as the app logs in with it.
			c.put("CodFis", nz(p.get("CodFisAna")).trim());
			return "1";
		}
		case "getMarcaModelloContratto": {
			Map<String, String> auto = first(mine("auto", c));
			Map<String, String> marca = auto == null ? null : first(where(rows("marche"), "marca", auto.get("marca")));
			return obj(row("marca", marca == null ? "0" : marca.get("id")), "marca");
		}
		case "getServManutenzioneCategoria":
			return list("Categoria", rows("categorie"), "id", "nome");
		case "getMarche":
			return list("Marca", rows("marche"), "id", "marca");
		case "getRegioni":
			return list("Regione", rows("regioni"), "id", "regione");
		case "getProvince":
			return list("Provincia", where(rows("province"), "cdRegione", p.get("cdRegione")), "id", "provincia");
		case "getServManutenzione": {
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> k : rows("centri")) {
				Map<String, String> prov = first(where(rows("province"), "id", k.get("id_provincia")));
				if ((any(p.get("id_regione")) || prov.get("cdRegione").equals(p.get("id_regione").trim()))
						&& (any(p.get("id_provincia")) || k.get("id_provincia").equals(p.get("id_provincia").trim()))
						&& (any(p.get("id_categoria")) || Arrays.asList(k.get("categorie").split(",")).contains(p.get("id_categoria").trim()))
						&& (any(p.get("id_marca")) || Arrays.asList(k.get("marche").split(",")).contains(p.get("id_marca").trim()))
						&& k.get("nome").toLowerCase().contains(nz(p.get("ricercacentriass")).trim().toLowerCase()))
					found.add(with(k, "prov", prov.get("sigla")));
			}
			return list("Centro", found, "id", "nome", "indirizzo", "citta", "cap", "prov");
		}
		case "getServManutenzioneSingolo": {
			r = first(where(rows("centri"), "id", p.get("id")));
			if (r == null) return "";
			Map<String, String> prov = first(where(rows("province"), "id", r.get("id_provincia")));
			Map<String, String> reg = first(where(rows("regioni"), "id", prov.get("cdRegione")));
			return obj(with(r, "prov", prov.get("sigla"), "regione", reg.get("regione")), "id", "nome", "tel", "email", "url", "indirizzo",
					"cap", "citta", "prov", "regione");
		}
		case "insertFeedBack": {
			String tipo = nz(p.get("cd_tipo_feedback")).trim(), interv = nz(p.get("cd_intervento")).trim();
			if (!nz(p.get("nu_punteggio")).trim().matches("[1-5]")) return esc("Indicare un punteggio da 1 a 5 stelle.");
			Map<String, String> centro = first(where(rows("centri"), "id", p.get("cd_fornitore")));
			if (tipo.equals("1") && centro == null) return esc("Centro di assistenza non trovato.");
			for (Map<String, String> f : where(mine("feedback", c), "tipo", tipo))
				if (!interv.isEmpty() && f.get("cd_intervento").equals(interv) && f.get("cd_verbale").equals(nz(p.get("cd_verbale")).trim()))
					return esc("Il feedback per questo intervento è già stato inviato.");
			rows("feedback").add(row("CodContratto", c.get("CodContratto"), "tipo", tipo, "cd_fornitore", nz(p.get("cd_fornitore")).trim(),
					"punteggio", p.get("nu_punteggio").trim(), "note", nz(p.get("de_note")), "cd_intervento", interv, "cd_verbale", nz(p.get("cd_verbale")).trim()));
			log("FEEDBACK " + c.get("CodContratto") + " tipo " + tipo + " fornitore " + nz(p.get("cd_fornitore")) + " punteggio " + p.get("nu_punteggio").trim());
			return esc(tipo.equals("1") ? "Grazie! Il suo feedback su " + centro.get("nome") + " è stato registrato." : "Grazie! Il suo feedback è stato registrato.");
		}
		case "getInterventiTipologie":
			return list("Tipologia", rows("tipi_intervento"), "id", "intervento");
		case "insertInterventoRichiesta": {
			Map<String, String> t = first(where(rows("tipi_intervento"), "id", p.get("tp_intervento")));
			if (t == null) return "false";
			rows("richieste").add(row("CodContratto", c.get("CodContratto"), "tp_intervento", t.get("id"), "note", nz(p.get("note"))));
			// The request is acknowledged with a new message in the user's communications.
			rows("comunicazioni").add(row("id_comunicazione", String.valueOf(nextId("comunicazioni", "id_comunicazione")),
					"CodContratto", c.get("CodContratto"), "dt_inserimento", LocalDateTime.now().format(MINUTE),
					"titolo", "Richiesta di intervento ricevuta: " + t.get("intervento"),
					"contenuto", "Abbiamo ricevuto la sua richiesta di " + t.get("intervento").toLowerCase() + ". Note: " + nz(p.get("note")),
					"message_type", "info", "letto", "0", "cd_fornitore", "null", "cd_intervento", "null", "cd_verbale", "null",
					"dt_intervento", "null", "cd_sinistro", "null"));
			log("RICHIESTA " + c.get("CodContratto") + " " + t.get("intervento"));
			return "true";
		}
		case "getInterventiProgrammati": {
			List<Map<String, String>> next = new ArrayList<Map<String, String>>();
			for (Map<String, String> i : mine("interventi", c)) if (!day(i.get("dataprog")).isBefore(LocalDate.now())) next.add(i);
			next.sort(Comparator.comparing((Map<String, String> i) -> at(i.get("dataprog"))));
			return list("Intervento", next, "dataprog", "intervento");
		}
		default:
			throw new Fault("Metodo sconosciuto: " + method);
		}
	}

	private static String base64(String file) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(new File(dir, "img"), file).toPath()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
