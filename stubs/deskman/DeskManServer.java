/*
 * Stands in for the customer's DeskMan server (the ".../unicorn/service" address the app posts to): a small
 * working replacement on the JDK only, answering each method of pt.pritedor.unicorn.connect.DeskManConnector
 * from the data set in stubs/deskman/data (read relative to the working directory, the project root) and
 * keeping what the app sends (users' profiles and interests, requests with files and comments, answers) for the run.
 *
 * Transport: POST of the <Data> document of XmlUtils.toXml (UTF-8), one child per parameter, "method" names
 * the call. Reply text/plain UTF-8: "OK " + payload, or an error text starting with "ERRO".
 * Reply shapes (elements copied from data/mm.xml are in the shape shown there):
 *  customerinfo          <data> customerinfo section, p tags useractive/uservalid/usercanceled of the user
 *  configinfo, getconsent <data> of the section; loadquizes, loadareas <data><areas><area>id,title,file
 *  customersplash        <data><file><id/><data>base64</data></file></data>, or <data/> when oldid is current
 *  validateentity        customer name; resendconfirmationmail, saveprefs, saveanswer*, giveup*, commentrequest: text
 *  loaddescripts id      <data><descripts><descript>id,title,int1,charfield1,image1/file,
 *                          details/detail(title,image1..3/file,image1description..3)
 *  getnews               <data><news><new>id,title,subtitle,sinopse,description,area,author,date,execution,
 *                          gps,latitude,longitude,icon,file*  (getnew: <data><new>..</new></data>)
 *  loadquizinfo          <data><urgent>n</urgent><longrun>n</longrun></data>
 *  loadquizopenedinfo    <data><question>areaid,areaname,questionid,questionname,urgent,longrun,timelimit,difficulty
 *  loadquizlist          <data><questions><question>id,title,description,area,sondagem,sondagemid,answered
 *  loadquestion          <data><question>..,type,icon/file,options/option(id,title,description,accepted)
 *  loadcontestlist       <data><questions><question>id,title,description,areaid,area,contest,contestid,
 *                          repeatable,answered,timelimit,difficulty,type;  loadcontestquestion adds options
 *  createrequest         new rid
 *  listrequests          <data><requests><request>rid,title,type,creation,state,color,latitude,longitude
 *  detailrequest         <data>rid,title,type,creation,state,color,latitude,longitude,
 *                          fields/field(id,title,tag,values/value),files/file,entries/entry(type,title,creation,description,user)
 *  loadclasselocal       <data><classes><classe>id,title,description;  loadlocais: with details/detail/locais/local
 *  loadfile              <data>base64</data>
 */
package deskman;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class DeskManServer implements HttpHandler {

	static final String DATA = "stubs/deskman/data/";
	static final String[] PROFILE = { "username", "useraddress", "usertelefone", "codpostal", "locpostal", "datan",
			"socio", "militante", "estrutura", "field1", "field2", "field3", "field4" };

	private final HttpServer http;
	private final Document db;
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** user + " " + quid → chosen option ids (surveys) */
	private final Map<String, Set<String>> answers = new HashMap<String, Set<String>>();
	/** user + " " + quid → option id chosen, or "" when given up (contests) */
	private final Map<String, String> contestAnswers = new HashMap<String, String>();
	private int nextRid = 1001;

	public static DeskManServer start(int port) {
		try {
			return new DeskManServer(port);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getUrl());
	}

	private DeskManServer(int port) throws Exception {
		try (InputStream in = Files.newInputStream(new File(DATA + "mm.xml").toPath())) {
			db = parse(in);
		}
		nextRid += kids(section("requests"), "request").size();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/unicorn/service", this);
		http.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/unicorn/service";
	}

	public void stop() {
		http.stop(0);
	}

	/** what the user sent for a question: the survey options kept ("[1, 3]"), or the contest option ("" after giving up) */
	public synchronized String answerOf(String user, String quid) {
		Set<String> chosen = answers.get(user + " " + quid);
		return chosen != null ? new java.util.TreeSet<String>(chosen).toString() : contestAnswers.get(user + " " + quid);
	}

	@Override
	public void handle(HttpExchange exchange) {
		String reply;
		try {
			Element request = parse(exchange.getRequestBody()).getDocumentElement();
			synchronized (this) {
				reply = answer(request);
			}
		} catch (Exception e) {
			reply = "ERRO Pedido inválido: " + e;
		}
		try {
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.close();
	}

	private String answer(Element rq) throws Exception {
		String method = p(rq, "method");
		if (!"MM".equals(p(rq, "customer")))
			return "ERRO Entidade desconhecida";
		String user = p(rq, "useremail").toLowerCase();
		if (user.isEmpty())
			user = "imei:" + p(rq, "imei");
		Element data = data();
		switch (method) {
		case "customerinfo":
			Element u = user(user, "s".equals(p(rq, "config")));
			if ("s".equals(p(rq, "config")))
				for (String key : PROFILE)
					set(u, key, p(rq, key));
			Element info = copy(data.getOwnerDocument(), kid(section("customerinfo"), "data"));
			String[][] flags = { { "useractive", "active", "s" }, { "uservalid", "valid", "s" }, { "usercanceled", "canceled", "n" } };
			for (Element tag : kids(kid(info, "customer"), "p"))
				for (String[] f : flags)
					if (f[0].equals(tag.getAttribute("tag")))
						tag.setTextContent(u == null ? f[2] : p(u, f[1]));
			return ok(info);
		case "configinfo":
			return ok(copy(data.getOwnerDocument(), kid(section("configinfo"), "data")));
		case "getconsent":
			return ok(copy(data.getOwnerDocument(), kid(section("consent"), "data")));
		case "loadquizes":
		case "loadareas":
			copy(data, section("areas"));
			return ok(data);
		case "validateentity":
			return "OK " + p(kid(kid(section("customerinfo"), "data"), "customer"), "name");
		case "resendconfirmationmail":
			return user.startsWith("imei:") ? "ERRO Sem e-mail definido" : "OK E-mail de confirmação enviado para " + user;
		case "customersplash":
			Element splash = null;
			for (Element f : kids(kid(kid(section("customerinfo"), "data"), "customer"), "file"))
				if ("splash".equals(f.getAttribute("tag")))
					splash = f;
			if (splash != null && !p(splash, "id").equals(p(rq, "oldid"))) {
				Element file = add(data, "file", null);
				add(file, "id", p(splash, "id"));
				add(file, "data", Base64.getEncoder().encodeToString(file(p(splash, "id"))));
			}
			return ok(data);
		case "saveprefs":
			for (String id : split(p(rq, "data")))
				if (find(section("areas"), "area", "id", id) == null)
					return "ERRO Área desconhecida: " + id;
			set(user(user, true), "areas", p(rq, "data"));
			return "OK Preferências gravadas";
		case "loaddescripts":
			for (Element d : kids(db.getDocumentElement(), "descripts"))
				if (d.getAttribute("id").equals(p(rq, "id"))) {
					copy(data, d).removeAttribute("id");
					return ok(data);
				}
			return "ERRO Descritivo desconhecido: " + p(rq, "id");
		case "getnews":
			String type = p(rq, "type").isEmpty() ? "N" : p(rq, "type");
			Set<String> areas = areas(rq, "data", user);
			int length = num(p(rq, "length"), 10), first = num(p(rq, "page"), 0) * length, n = 0;
			Element news = add(data, "news", null);
			for (Element e : kids(section("news"), "new"))
				if (type.equals(p(e, "type")) && (areas == null || areas.contains(p(e, "areaid"))) && n++ >= first
						&& n <= first + length)
					copy(news, e);
			return ok(data);
		case "getnew":
			Element item = find(section("news"), "new", "id", p(rq, "id"));
			if (item == null)
				return "ERRO Notícia inexistente: " + p(rq, "id");
			copy(data, item);
			return ok(data);
		case "loadquizinfo":
		case "loadquizopenedinfo":
			int urgent = 0, longrun = 0;
			areas = areas(rq, "areas", user);
			for (Element q : kids(section("surveys"), "question")) {
				if (areas != null && !areas.contains(p(q, "areaid")) || answers.containsKey(user + " " + p(q, "id")))
					continue;
				boolean isUrgent = "true".equals(p(q, "urgent"));
				if (isUrgent)
					urgent++;
				else
					longrun++;
				if (method.equals("loadquizopenedinfo")) {
					Element h = add(data, "question", null);
					String[][] header = { { "areaid", p(q, "areaid") }, { "areaname", p(q, "area") }, { "questionid", p(q, "id") },
							{ "questionname", p(q, "title") }, { "urgent", "" + isUrgent }, { "longrun", "" + !isUrgent },
							{ "timelimit", p(q, "timelimit") }, { "difficulty", p(q, "difficulty") } };
					for (String[] c : header)
						add(h, c[0], c[1]);
				}
			}
			if (method.equals("loadquizinfo")) {
				add(data, "urgent", "" + urgent);
				add(data, "longrun", "" + longrun);
			}
			return ok(data);
		case "loadquizlist":
			String mode = p(rq, "mode");
			areas = areas(rq, "areas", user);
			Element questions = add(data, "questions", null);
			for (Element q : kids(section("surveys"), "question"))
				if ((areas == null || areas.contains(p(q, "areaid")))
						&& (mode.equals("TP") || mode.equals("MR") == "true".equals(p(q, "urgent"))))
					add(copy(questions, q, "options", "icon"), "answered", answers.containsKey(user + " " + p(q, "id")) ? "s" : "n");
			return ok(data);
		case "loadquestion":
		case "loadcontestquestion":
			Element question = find(section(method.equals("loadquestion") ? "surveys" : "contests"), "question", "id", p(rq, "id"));
			if (question == null)
				return "ERRO Pergunta inexistente: " + p(rq, "id");
			copy(data, question);
			return ok(data);
		case "saveanswer":
			question = find(section("surveys"), "question", "id", p(rq, "quid"));
			if (question == null || find(question, "option", "id", p(rq, "optid")) == null)
				return "ERRO Pergunta ou opção inexistente";
			String key = user + " " + p(rq, "quid");
			if (!answers.containsKey(key) || "S".equals(p(question, "type")))
				answers.put(key, new HashSet<String>());
			if ("on".equals(p(rq, "value")))
				answers.get(key).add(p(rq, "optid"));
			else
				answers.get(key).remove(p(rq, "optid"));
			return "OK Resposta gravada";
		case "loadcontestlist":
			areas = areas(rq, "areas", user);
			questions = add(data, "questions", null);
			for (Element q : kids(section("contests"), "question"))
				if (areas == null || areas.contains(p(q, "areaid")))
					add(copy(questions, q, "options"), "answered", contestAnswers.containsKey(user + " " + p(q, "id")) ? "s" : "n");
			return ok(data);
		case "saveanswercontest":
		case "giveupanswercontest":
			question = find(section("contests"), "question", "id", p(rq, "quid"));
			boolean giveUp = method.equals("giveupanswercontest");
			if (question == null || !giveUp && find(question, "option", "id", p(rq, "optid")) == null)
				return "ERRO Pergunta ou opção inexistente";
			contestAnswers.put(user + " " + p(rq, "quid"), giveUp ? "" : p(rq, "optid"));
			return giveUp ? "OK Desistência registada" : "OK Resposta gravada";
		case "createrequest":
			return createRequest(rq, user);
		case "listrequests":
			Element list = add(data, "requests", null);
			for (Element r : kids(section("requests"), "request"))
				if (user.equals(p(r, "user"))) {
					Element s = add(list, "request", null);
					for (String c : Arrays.asList("rid", "title", "type", "creation", "state", "color", "latitude", "longitude"))
						add(s, c, p(r, c));
				}
			return ok(data);
		case "detailrequest":
		case "commentrequest":
			Element req = find(section("requests"), "request", "rid", p(rq, "rid"));
			if (req == null || !user.equals(p(req, "user")))
				return "ERRO Pedido inexistente: " + p(rq, "rid");
			if (method.equals("commentrequest")) {
				history(req, "Comentário", "Comentário do munícipe", p(rq, "comment"),
						p(rq, "username").isEmpty() ? user : p(rq, "username"));
				return "OK Comentário registado";
			}
			Element detail = copy(data.getOwnerDocument(), req, "user", "typeid");
			return ok((Element) detail.getOwnerDocument().renameNode(detail, null, "data"));
		case "loadclasselocal":
		case "loadlocais":
			Set<String> classes = split(p(rq, "classe").replace('-', ','));
			Element cl = add(data, "classes", null);
			for (Element c : kids(section("classes"), "classe"))
				if (method.equals("loadclasselocal"))
					copy(cl, c, "details");
				else if (classes.isEmpty() || classes.contains(p(c, "id")))
					copy(cl, c);
			return ok(data);
		case "loadfile":
			byte[] bytes = file(p(rq, "id"));
			if (bytes == null)
				return "ERRO Ficheiro inexistente: " + p(rq, "id");
			data.setTextContent(Base64.getEncoder().encodeToString(bytes));
			return ok(data);
		default:
			return "ERRO Método desconhecido: " + method;
		}
	}

	/** createrequest: title, type (request kind id), lat, lon, CDATA description and data (fields), filecount, fname/fmime/file i */
	private String createRequest(Element rq, String user) {
		Element kind = find(section("customerinfo"), "request", "id", p(rq, "type"));
		if (kind == null)
			return "ERRO Tipo de pedido desconhecido: " + p(rq, "type");
		Document fields;
		try {
			fields = parse(new java.io.ByteArrayInputStream(p(rq, "data").getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "ERRO Dados do pedido inválidos";
		}
		String rid = "" + nextRid++;
		String lat = p(rq, "lat"), lon = p(rq, "lon");
		boolean located = num(lat) != 0 || num(lon) != 0;
		Element r = add(section("requests"), "request", null);
		String[][] head = { { "user", user }, { "rid", rid }, { "title", p(rq, "title").isEmpty() ? p(kind, "title") : p(rq, "title") },
				{ "type", p(kind, "title") }, { "typeid", p(kind, "id") }, { "creation", now() }, { "state", "Recebido" },
				{ "color", "#1E88E5" }, { "latitude", located ? lat : "" }, { "longitude", located ? lon : "" },
				{ "description", p(rq, "description") } };
		for (String[] c : head)
			add(r, c[0], c[1]);
		Element list = add(r, "fields", null);
		for (Element f : kids(fields.getDocumentElement(), "field"))
			copy(list, f);
		list = add(r, "files", null);
		for (int i = 0; i < num(p(rq, "filecount"), 0); i++) {
			String id = "u" + rid + "-" + i, name = p(rq, "fname" + i);
			uploads.put(id, Base64.getMimeDecoder().decode(p(rq, "file" + i)));
			Element f = add(list, "file", null);
			add(f, "id", id);
			add(f, "mime", p(rq, "fmime" + i));
			add(f, "extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
			add(f, "name", name);
		}
		add(r, "entries", null);
		history(r, "Estado", "Recebido", "Pedido registado", "Serviços Municipais");
		return "OK " + rid;
	}

	private void history(Element request, String type, String title, String description, String by) {
		Element entry = add(kid(request, "entries"), "entry", null);
		String[][] c = { { "type", type }, { "title", title }, { "creation", now() }, { "description", description }, { "user", by } };
		for (String[] v : c)
			add(entry, v[0], v[1]);
	}

	/** The areas a list is filtered by: the ids sent, else the user's saved interests, else null (all). */
	private Set<String> areas(Element rq, String param, String user) {
		Set<String> ids = split(p(rq, param));
		Element u = user(user, false);
		if (ids.isEmpty() && u != null)
			ids = split(p(u, "areas"));
		return ids.isEmpty() ? null : ids;
	}

	private Element user(String key, boolean create) {
		Element u = find(section("users"), "user", "email", key);
		if (u == null && create) {
			u = add(section("users"), "user", null);
			String[][] c = { { "email", key }, { "active", "s" }, { "valid", "s" }, { "canceled", "n" }, { "areas", "" } };
			for (String[] v : c)
				add(u, v[0], v[1]);
		}
		return u;
	}

	private byte[] file(String id) throws Exception {
		if (uploads.containsKey(id))
			return uploads.get(id);
		File[] files = new File(DATA + "files").listFiles();
		for (File f : files == null ? new File[0] : files)
			if (f.getName().startsWith(id + "."))
				return Files.readAllBytes(f.toPath());
		return null;
	}

	// --- small DOM helpers ---

	private Element section(String name) {
		return kid(db.getDocumentElement(), name);
	}

	private static Element kid(Element parent, String name) {
		List<Element> k = kids(parent, name);
		return k.isEmpty() ? null : k.get(0);
	}

	private static List<Element> kids(Element parent, String name) {
		List<Element> out = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				out.add((Element) n);
		return out;
	}

	/** text of the child element, "" when absent */
	private static String p(Element parent, String name) {
		Element k = kid(parent, name);
		return k == null ? "" : k.getTextContent().trim();
	}

	private static Element find(Element scope, String tag, String child, String value) {
		NodeList all = scope.getElementsByTagName(tag);
		for (int i = 0; i < all.getLength(); i++)
			if (p((Element) all.item(i), child).equals(value))
				return (Element) all.item(i);
		return null;
	}

	private static Element add(Node parent, String name, String text) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = d.createElement(name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static void set(Element parent, String name, String text) {
		if (kid(parent, name) == null)
			add(parent, name, text);
		else
			kid(parent, name).setTextContent(text);
	}

	/** appends a deep copy of src to parent (a Document when the copy is the root), without the children named in skip */
	private static Element copy(Node parent, Element src, String... skip) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = (Element) d.importNode(src, true);
		for (String s : skip)
			for (Element k : kids(e, s))
				e.removeChild(k);
		if (parent instanceof Document && d.getDocumentElement() != null)
			d.removeChild(d.getDocumentElement());
		parent.appendChild(e);
		return e;
	}

	private static Element data() throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		return add(d, "data", null);
	}

	private static String ok(Element root) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(root), new StreamResult(w));
		return "OK " + w;
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // fails without printing
		return builder.parse(in);
	}

	private static Set<String> split(String csv) {
		Set<String> out = new HashSet<String>();
		for (String s : csv.split(","))
			if (!s.trim().isEmpty())
				out.add(s.trim());
		return out;
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
