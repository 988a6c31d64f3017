/*
 * Loopback stand-in for the BrivoMex job server that the app's server mode reaches at the `url`
 * setting (.../login.cgi; see the mobile and android WebViewController). The real server runs
 * chemistry engines on other machines; this one only keeps jobs as folders <jobsdir>/<jobNumber>/
 * and answers the pages the app loads, under any path prefix:
 *   login.cgi          username and password (POST form or GET query): a session cookie and on to
 *                      jobmgr.cgi; otherwise the 'BrivoMex Login' page
 *   jobmgr.cgi         'BrivoMex Job Manager', listing the job numbers
 *   choose_engine.cgi  shows the molecule fields the app posted
 *   view_job.cgi       shows the posted job number and that job's geometry.xyz
 *   get_orbital.cgi?jobNumber=N&type=T&index=I   the job's MO file orbitals.mo; when it is missing,
 *                      it is made from geometry.xyz (Angstrom) by the app's XYZFormat, extended
 *                      Hueckel and MOFileWriter. The file is of type UNIVERSAL, so it serves
 *                      T = mo (I from 1 to the number of MOs, else 400), density, esp, nucleophilic,
 *                      electrophilic and radical; other types (natural orbitals, NTOs) give 404.
 * The three pages ask for the session cookie; get_orbital.cgi does not, as the app fetches it
 * without one. Run from the project root after mvn compile (Hueckel reads src/main/assets):
 *   java -cp target/classes:$HOME/.m2/repository/com/googlecode/efficient-java-matrix-library/ejml/0.23/ejml-0.23.jar \
 *       stubs/jobserver/JobServer.java PORT [JOBSDIR] [USER] [PASSWORD]
 * defaults: JOBSDIR jobs, USER demouser, PASSWORD demopass.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.translator.XYZFormat;
import net.brivomex.cubegen.Molecule;
import net.brivomex.cubegen.Wavefunction;
import net.brivomex.huckel.Huckel;
import net.brivomex.huckel.io.MOFileWriter;
import net.brivomex.mobile.util.MobileUtil;
import net.brivomex.mobile.util.PlatformImplementation;

public class JobServer {
  private static final String COOKIE = "session";
  private static final double ANGSTROM_PER_BOHR = 0.529177;
  private static final Set<String> ORBITAL_TYPES =
      Set.of("mo", "density", "esp", "nucleophilic", "electrophilic", "radical");
  private final Path jobs;
  private final String username;
  private final String password;
  private final Set<String> sessions = new HashSet<>();

  JobServer(Path jobs, String username, String password) {
    this.jobs = jobs;
    this.username = username;
    this.password = password;
  }

  /** Hands the Hueckel code its parameter files from the app's assets. */
  public static class AssetFiles extends MobileUtil {
    @Override
    public Reader getResource(String name) {
      try {
        return Files.newBufferedReader(Paths.get("src/main/assets", name));
      } catch (IOException e) {
        return null;
      }
    }
  }

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    JobServer server = new JobServer(Paths.get(args.length > 1 ? args[1] : "jobs"),
        args.length > 2 ? args[2] : "demouser", args.length > 3 ? args[3] : "demopass");
    PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
    PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider() {
      @Override
      public Object newInstance(String className)
          throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return className.endsWith(".util.MobileUtil") ? new AssetFiles() : super.newInstance(className);
      }
    });
    HttpServer http =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", server::handle);
    http.start();
    System.out.println("listening on 127.0.0.1:" + port + ", jobs in " + server.jobs.toAbsolutePath());
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String page = path.substring(path.lastIndexOf('/') + 1);
    try {
      Map<String, String> form = parameters(exchange);
      if (page.equals("login.cgi"))
        login(exchange, form);
      else if (page.equals("get_orbital.cgi"))
        orbitals(exchange, form);
      else if (!page.equals("jobmgr.cgi") && !page.equals("choose_engine.cgi") && !page.equals("view_job.cgi"))
        send(exchange, 404, "text/plain", "No page " + page + "\n");
      else if (!sessions.contains(cookie(exchange)))
        send(exchange, 200, "text/html", loginPage(""));
      else if (page.equals("jobmgr.cgi"))
        send(exchange, 200, "text/html", jobManager());
      else if (page.equals("choose_engine.cgi"))
        send(exchange, 200, "text/html", page("BrivoMex Choose Engine", "", fields(form)));
      else
        viewJob(exchange, form.get("jobNumber"));
    } catch (Exception e) {
      send(exchange, 500, "text/plain", e + "\n");
    }
  }

  private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
    if (!username.equals(form.get("username")) || !password.equals(form.get("password"))) {
      send(exchange, 200, "text/html",
          loginPage(form.containsKey("username") ? "Invalid username or password." : ""));
      return;
    }
    String session = UUID.randomUUID().toString();
    sessions.add(session);
    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
    exchange.getResponseHeaders().add("Location", "jobmgr.cgi");
    send(exchange, 303, "text/plain", "");
  }

  private String jobManager() throws IOException {
    StringBuilder list = new StringBuilder();
    for (String job : jobNumbers())
      list.append("<form method=\"post\" action=\"view_job.cgi\"><input type=\"hidden\" name=\"jobNumber\" value=\"")
          .append(job).append("\"><input type=\"submit\" value=\"Job ").append(job).append("\"></form>\n");
    return page("BrivoMex Job Manager", "", list.length() > 0 ? list.toString() : "<p>No jobs.</p>\n");
  }

  private void viewJob(HttpExchange exchange, String jobNumber) throws IOException {
    Path job = job(jobNumber);
    if (job == null) {
      send(exchange, 404, "text/html", page("BrivoMex Job", "", "<p>No job " + escape(jobNumber) + ".</p>\n"));
      return;
    }
    Path geometry = job.resolve("geometry.xyz");
    String body = "<p>Job " + jobNumber + "</p>\n<pre>"
        + (Files.exists(geometry) ? escape(Files.readString(geometry)) : "") + "</pre>\n";
    send(exchange, 200, "text/html", page("BrivoMex Job " + jobNumber, "var isViewingJob = true;\n", body));
  }

  private void orbitals(HttpExchange exchange, Map<String, String> form) throws IOException {
    String type = form.getOrDefault("type", "").toLowerCase();
    Path job = job(form.get("jobNumber"));
    if (job == null || !ORBITAL_TYPES.contains(type)) {
      send(exchange, 404, "text/plain", "No " + type + " orbitals for job " + form.get("jobNumber") + "\n");
      return;
    }
    Path file = job.resolve("orbitals.mo");
    if (!Files.exists(file))
      writeOrbitals(job.resolve("geometry.xyz"), file);
    String text = Files.readString(file);
    if (type.equals("mo")) {
      long count = text.lines().filter(line -> line.startsWith("[MO")).count();
      String index = form.getOrDefault("index", "");
      if (!index.matches("[0-9]+") || Long.parseLong(index) < 1 || Long.parseLong(index) > count) {
        send(exchange, 400, "text/plain", "MO index " + index + " is not between 1 and " + count + "\n");
        return;
      }
    }
    send(exchange, 200, "text/plain", text);
  }

  private static void writeOrbitals(Path geometry, Path file) throws IOException {
    Model model = new Model();
    try (Reader reader = Files.newBufferedReader(geometry)) {
      new XYZFormat().load(reader, model);
    }
    Molecule molecule = new Molecule();
    for (Atom atom : model.getMolecule().getAtoms())
      molecule.addAtom(new net.brivomex.cubegen.Atom(atom.atomProperties.atomicNumber,
          atom.vert_world.x / ANGSTROM_PER_BOHR, atom.vert_world.y / ANGSTROM_PER_BOHR,
          atom.vert_world.z / ANGSTROM_PER_BOHR));
    Wavefunction wavefunction = Huckel.huckel(molecule);
    try (Writer writer = Files.newBufferedWriter(file)) {
      MOFileWriter.save(writer, molecule, wavefunction);
    }
  }

  /** The job's folder, or null when the number names none. */
  private Path job(String jobNumber) {
    if (jobNumber == null || !jobNumber.matches("[0-9]+"))
      return null;
    Path job = jobs.resolve(jobNumber);
    return Files.isDirectory(job) ? job : null;
  }

  private List<String> jobNumbers() throws IOException {
    if (!Files.isDirectory(jobs))
      return List.of();
    try (Stream<Path> folders = Files.list(jobs)) {
      return folders.map(folder -> folder.getFileName().toString()).filter(name -> job(name) != null)
          .sorted((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b))).collect(Collectors.toList());
    }
  }

  private static String loginPage(String message) {
    return page("BrivoMex Login", "", (message.isEmpty() ? "" : "<p>" + message + "</p>\n")
        + "<form method=\"post\" action=\"login.cgi\">\n"
        + "Username <input name=\"username\"> Password <input type=\"password\" name=\"password\">\n"
        + "<input type=\"submit\" value=\"Login\"></form>\n");
  }

  // Pages after login define `android`, which the app checks for (servers v16+), as its bridge.
  private static String page(String title, String script, String body) {
    if (!title.equals("BrivoMex Login"))
      script += "var android = window.moledit;\n";
    return "<!DOCTYPE html>\n<html><head><title>" + title + "</title>\n<script>\n" + script
        + "</script></head>\n<body><h1>" + title + "</h1>\n" + body + "</body></html>\n";
  }

  private static String fields(Map<String, String> form) {
    StringBuilder table = new StringBuilder("<table>\n");
    form.forEach((name, value) ->
        table.append("<tr><td>").append(escape(name)).append("</td><td>").append(escape(value)).append("</td></tr>\n"));
    return table.append("</table>\n").toString();
  }

  private static String escape(String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  private static String cookie(HttpExchange exchange) {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String pair : header.split(";")) {
        String[] nameValue = pair.trim().split("=", 2);
        if (nameValue.length == 2 && nameValue[0].equals(COOKIE))
          return nameValue[1];
      }
    return null;
  }

  /** The query's parameters and, for a POST, the form body's. */
  private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
    Map<String, String> form = new LinkedHashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String text : new String[] {query, body}) {
      if (text == null || text.isEmpty())
        continue;
      for (String pair : text.split("&")) {
        String[] nameValue = pair.split("=", 2);
        form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return form;
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
