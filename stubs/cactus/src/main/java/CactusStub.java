/*
 * Loopback stand-in for the NCI Cactus chemical structure resolver
 * (https://cactus.nci.nih.gov/chemical/structure/), serving the requests the app's
 * LookupViewController.CactusResolver makes under http://127.0.0.1:<port>/chemical/structure/ :
 * <name>/file?format=sdf&get3d=true, and <MOL text>/stdinchi, /stdinchikey, /names, /iupac_name.
 * OPSIN turns names into structures, CDK builds 3D coordinates, writes and reads MOL and computes
 * the standard InChI. Names are known for a structure only after it was resolved here by name.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import io.github.dan2097.jnainchi.InchiStatus;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.modeling.builder3d.TemplateHandler3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import uk.ac.cam.ch.wwmm.opsin.NameToStructure;

public class CactusStub {
  private static final String BASE = "/chemical/structure/";
  // Skeleton InChI (stereo and isotope layers cut off, as a flattened MOL carries no stereo) to
  // the names resolved for it, in the order they were first asked.
  private final Map<String, Set<String>> namesByInChI = new HashMap<>();
  private final NameToStructure opsin = NameToStructure.getInstance();
  private final SmilesParser smilesParser = new SmilesParser(SilentChemObjectBuilder.getInstance());
  private final Aromaticity aromaticity = new Aromaticity(ElectronDonation.daylight(), Cycles.all());
  private final ModelBuilder3D builder3D;

  CactusStub() throws Exception {
    builder3D = ModelBuilder3D.getInstance(ringTemplates(), "mm2", SilentChemObjectBuilder.getInstance());
  }

  public static void main(String[] args) throws Exception {
    // OPSIN logs through the Log4j API, which otherwise prints that it has no provider.
    System.setProperty("log4j2.loggerContextFactory",
        "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    int port = Integer.parseInt(args[0]);
    CactusStub stub = new CactusStub();
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(BASE, stub::handle);
    server.start();
    System.out.println("listening on 127.0.0.1:" + port);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String body;
    try {
      String rawPath = exchange.getRequestURI().getRawPath().substring(BASE.length());
      int slash = rawPath.lastIndexOf('/');
      String identifier = URLDecoder.decode(rawPath.substring(0, Math.max(slash, 0)), "UTF-8");
      body = slash < 0 ? null : answer(identifier, rawPath.substring(slash + 1));
    } catch (Exception e) {
      status = 500;
      body = e.toString();
    }
    if (body == null) {
      status = 404;
      body = "Page not found (404)";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Returns the answer text, or null for an unknown structure or representation. */
  private String answer(String identifier, String representation) throws Exception {
    boolean isMOL = identifier.contains("M  END");
    IAtomContainer molecule = isMOL ? readMOL(identifier.replace("\\n", "\n")) : byName(identifier);
    if (molecule == null)
      return null;
    InChIGenerator generator = InChIGeneratorFactory.getInstance().getInChIGenerator(molecule);
    String inchi = generator.getStatus() == InchiStatus.ERROR ? null : generator.getInchi();
    if (!isMOL && inchi != null)
      namesByInChI.computeIfAbsent(skeleton(inchi), k -> new LinkedHashSet<>()).add(identifier);
    Set<String> names = inchi == null ? null : namesByInChI.get(skeleton(inchi));
    switch (representation) {
      case "file":
        return sdf(molecule);
      case "stdinchi":
        return inchi;
      case "stdinchikey":
        return inchi == null ? null : "InChIKey=" + generator.getInchiKey();
      case "names":
        return names == null ? null : String.join("\n", names);
      case "iupac_name": // OPSIN names nothing, so the first name asked stands for it
        return names == null ? null : names.iterator().next();
      default:
        return null;
    }
  }

  private IAtomContainer byName(String name) throws Exception {
    String smiles = opsin.parseToSmiles(name);
    if (smiles == null)
      return null;
    IAtomContainer molecule = smilesParser.parseSmiles(smiles);
    molecule.setTitle(name);
    AtomContainerManipulator.convertImplicitToExplicitHydrogens(molecule);
    // Aromatic ring templates have bonds of no order, so a copy whose aromatic bonds have none is
    // laid out, and its coordinates are taken over.
    IAtomContainer layout = molecule.clone();
    AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(layout);
    // With one heavy atom its hydrogens are placed on a tetrahedron, which CDK does only for a
    // centre of no formal neighbour count (water and ammonia fail otherwise).
    if (AtomContainerManipulator.getHeavyAtoms(layout).size() == 1)
      for (IAtom atom : layout.atoms())
        atom.setFormalNeighbourCount(0);
    aromaticity.apply(layout);
    for (IBond bond : layout.bonds())
      if (bond.isAromatic())
        bond.setOrder(IBond.Order.UNSET);
    builder3D.generate3DCoordinates(layout, false);
    for (int i = 0; i < molecule.getAtomCount(); i++)
      molecule.getAtom(i).setPoint3d(layout.getAtom(i).getPoint3d());
    return molecule;
  }

  /**
   * CDK 2.9's ring templates are all carbon, and its exact-match test reads symbols and bond orders
   * from query atoms and bonds that carry none, so every ring took the last template of its size,
   * often one with bonds of 1.8 to 2.6 A. The queries get their template's symbols and orders here,
   * templates with bonds unlike carbon's are dropped, and aromatic ones go last, as a ring with
   * heteroatoms takes the last template it fits.
   */
  private static TemplateHandler3D ringTemplates() throws Exception {
    TemplateHandler3D handler = TemplateHandler3D.getInstance();
    Method load = TemplateHandler3D.class.getDeclaredMethod("loadTemplates");
    load.setAccessible(true);
    load.invoke(handler);
    List<IAtomContainer> templates = field(handler, "templates");
    List<IAtomContainer> queries = field(handler, "queries");
    List<Pattern> patterns = field(handler, "patterns");
    List<Integer> kept = new ArrayList<>();
    boolean[] aromatic = new boolean[templates.size()];
    for (int i = 0; i < templates.size(); i++) {
      boolean carbonLike = true;
      for (IBond bond : templates.get(i).bonds()) {
        double length = bond.getBegin().getPoint3d().distance(bond.getEnd().getPoint3d());
        carbonLike &= length > 1.3 && length < 1.6;
        aromatic[i] |= bond.isAromatic();
      }
      if (carbonLike)
        kept.add(i);
    }
    kept.sort(Comparator.comparing(i -> aromatic[i]));
    List<IAtomContainer> keptTemplates = new ArrayList<>(), keptQueries = new ArrayList<>();
    List<Pattern> keptPatterns = new ArrayList<>();
    for (int i : kept) {
      IAtomContainer template = templates.get(i), query = queries.get(i);
      for (int j = 0; j < template.getAtomCount(); j++)
        query.getAtom(j).setSymbol(template.getAtom(j).getSymbol());
      for (int j = 0; j < template.getBondCount(); j++)
        query.getBond(j).setOrder(template.getBond(j).getOrder());
      keptTemplates.add(template);
      keptQueries.add(query);
      keptPatterns.add(patterns.get(i));
    }
    templates.clear();
    templates.addAll(keptTemplates);
    queries.clear();
    queries.addAll(keptQueries);
    patterns.clear();
    patterns.addAll(keptPatterns);
    return handler;
  }

  @SuppressWarnings("unchecked")
  private static <T> List<T> field(TemplateHandler3D handler, String name) throws Exception {
    Field field = TemplateHandler3D.class.getDeclaredField(name);
    field.setAccessible(true);
    return (List<T>) field.get(handler);
  }

  private static IAtomContainer readMOL(String mol) throws Exception {
    try (MDLV2000Reader reader = new MDLV2000Reader(new StringReader(mol))) {
      return reader.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }
  }

  private static String skeleton(String inchi) {
    return inchi.replaceFirst("/[btmsi].*", "");
  }

  private static String sdf(IAtomContainer molecule) throws Exception {
    StringWriter text = new StringWriter();
    try (SDFWriter writer = new SDFWriter(text)) {
      writer.write(molecule);
    }
    return text.toString();
  }
}
