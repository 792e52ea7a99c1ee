// Build helper, run by exec-maven-plugin as a Java single-file program (java build-tools/AndroidPrep.java k=v ...).
// Does what AGP would do, in plain Java (no unzip/python needed, arch independent):
//  1. unpacks every AAR listed in the class-path files written by dependency:build-classpath,
//     putting classes.jar (+ libs/*.jar) contents into target/classes (main AARs) or
//     target/test-classes (test-only AARs such as androidx.test:monitor),
//  2. rewrites aapt2-only syntax in library/app resources so Debian's aapt (v1) accepts it, stages
//     app res (res/navigation -> res/xml) and the manifest,
//  3. runs aapt once over app res + all library res (-> target/android/resources.ap_ + app R.java),
//     retrying with framework references newer than API 29 stripped from the staged copies,
//  4. writes one R.java per library package (symbols of the AAR's R.txt, ids of the app table),
//     R.navigation (the view-binding classes are the project's own),
//  5. writes com/android/tools/test_config.properties for Robolectric (binary resources).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * All state is static and lasts for one run: opt holds the parsed k=v arguments, and
 * fixNewerFrameworkRefs fills styleableAliases and compatLog, which main reads only after the aapt
 * retry loop has succeeded; nothing clears them, so a second call to main in the same JVM would
 * still see the first run's entries.
 */
public class AndroidPrep {
  static Map<String, String> opt = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      // Each argument is split at its first '=', so "a=b=c" gives key "a" and value "b=c"; an
      // argument with no '=' gives indexOf -1, and substring then throws.
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    // req exits with status 1 when an option is missing, so none of these paths can be null.
    Path work = Paths.get(req("work"));
    Path classes = Paths.get(req("classes"));
    Path testClasses = Paths.get(req("testClasses"));
    Path gen = Paths.get(req("gen"));
    Path manifest = Paths.get(req("manifest"));
    Path appRes = Paths.get(req("res"));
    // assets, aapt and framework have defaults; the framework apk is checked first because every
    // aapt attempt links against it through -I.
    Path assets = Paths.get(opt.getOrDefault("assets", "src/main/assets"));
    String aapt = opt.getOrDefault("aapt", "aapt");
    String framework = opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");

    if (!Files.exists(Paths.get(framework))) {
      die("missing " + framework + " (apt-get install aapt android-framework-res)");
    }
    // Both files come from dependency:build-classpath; readCp keeps only the .aar entries.
    List<Path> mainAars = readCp(Paths.get(req("mainCp")));
    List<Path> allAars = readCp(Paths.get(req("testCp")));
    Set<Path> mainSet = new HashSet<>(mainAars);
    // The test class path also holds the main AARs, so test-only AARs are the difference; order
    // follows the test class path.
    List<Path> testOnly = allAars.stream().filter(p -> !mainSet.contains(p)).collect(Collectors.toList());

    // Unpacked AARs and generated sources are removed first, so files from AARs or packages
    // dropped since the last run cannot stay in the aapt inputs or in gen.
    deleteTree(work.resolve("aars"));
    deleteTree(gen);
    Files.createDirectories(work.resolve("aars"));
    Files.createDirectories(gen);
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    List<String> resArgs = new ArrayList<>();
    LinkedHashMap<String, Path> extraPackages = new LinkedHashMap<>();   // library package -> its R.txt
    String appPackage = manifestPackage(Files.readString(manifest));
    for (Path aar : mainAars) {
      Path dir = work.resolve("aars").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      unzip(aar, dir);
      extractJars(dir, classes);
      Path res = dir.resolve("res");
      // Only a res directory holding at least one regular file is sanitized and passed to aapt
      // with -S; an empty or absent one is skipped.
      if (Files.isDirectory(res) && hasFiles(res)) {
        sanitizeRes(res);
        resArgs.add("-S");
        resArgs.add(res.toString());
      }
      Path m = dir.resolve("AndroidManifest.xml");
      if (Files.exists(m)) {
        String p = manifestPackage(Files.readString(m));
        // R classes are needed for every library (classes reference their own R, which AARs lack)
        if (p != null && !p.equals(appPackage) && hasFiles(res) && !extraPackages.containsKey(p)) {
          extraPackages.put(p, dir.resolve("R.txt"));
        }
      }
    }
    // Test-only AARs give classes only: their res is neither sanitized nor passed to aapt, and
    // they get no R class.
    for (Path aar : testOnly) {
      Path dir = work.resolve("aars").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      unzip(aar, dir);
      extractJars(dir, testClasses);
    }

    // App resources are staged: aapt v1 does not know the "navigation" resource type, so
    // res/navigation*/x.xml becomes res/xml*/x.xml and @navigation/ references become @xml/;
    // R.navigation is added back to the generated R classes afterwards.
    Path stagedRes = work.resolve("app-res");
    deleteTree(stagedRes);
    // navNames collects the base names of navigation graphs; the TreeSet keeps them sorted, so
    // R.navigation fields come out in name order.
    Set<String> navNames = new TreeSet<>();
    if (Files.isDirectory(appRes)) {
      stageAppRes(appRes, stagedRes, navNames);
      // sanitizeRes works on the staged copy, never on appRes, so the project's source files are
      // left unchanged.
      sanitizeRes(stagedRes);
    }

    // aapt gets a staged copy of the manifest (unknown-to-API-29 attributes may be stripped from it);
    // Robolectric reads the original one.
    Path stagedManifest = work.resolve("AndroidManifest.xml");
    // REPLACE_EXISTING overwrites any copy that a previous run's retry loop edited.
    Files.copy(manifest, stagedManifest, StandardCopyOption.REPLACE_EXISTING);

    // -m with -J writes the app R.java under gen in its package directories, and -F writes the
    // compiled table. --output-text-symbols writes work/R.txt, which is later read to fill the
    // library R classes.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", stagedManifest.toString(), "-I", framework, "-J", gen.toString(),
        "-F", work.resolve("resources.ap_").toString(),
        "--output-text-symbols", work.toString()));
    // The staged app res comes before every library res directory, and the library directories
    // keep their class-path order.
    if (Files.isDirectory(stagedRes)) { cmd.add("-S"); cmd.add(stagedRes.toString()); }
    cmd.addAll(resArgs);
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // The full command is saved so a failing run can be repeated by hand; die's message points to
    // this file.
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    // Each pass runs aapt on the current staged files. When a pass fails, fixNewerFrameworkRefs
    // edits those files using the error text. The build stops at once if a pass changes nothing,
    // and otherwise after the 61st failing run.
    for (int attempt = 1; ; attempt++) {
      // stderr is merged into stdout, and the whole stream is read before waitFor. All error lines
      // therefore reach the parsers, and the child cannot block on a full pipe.
      Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int rc = pr.waitFor();
      // Success needs both exit code 0 and no "error:" text, since the output is checked as well
      // as the code.
      if (rc == 0 && !out.contains("error:")) break;
      // Framework attributes/resources newer than API 29 (framework-res.apk) are unknown to aapt:
      // strip them from the staged copies (work/) and retry.
      if (attempt > 60 || !fixNewerFrameworkRefs(out, work)) {
        System.err.println(out);
        die("aapt failed (rc=" + rc + "); command in " + work.resolve("aapt-command.txt"));
      }
    }

    // The log is written only when some staged file was edited; each entry names the symbol and
    // the file relative to work.
    if (!compatLog.isEmpty()) {
      Files.write(work.resolve("aapt1-compat.log"), compatLog);
      System.out.println("[AndroidPrep] aapt1 compat: " + compatLog.size() + " edits of staged resources (API>29 framework refs), see "
          + work.resolve("aapt1-compat.log"));
    }
    // Both patches run before any library R is written, so they touch only the R.java files aapt
    // generated. Library R classes get the renamed styleable entries through writeLibraryR's
    // _aapt1compat lookup instead.
    if (!navNames.isEmpty()) addNavigationClass(gen, navNames);
    if (!styleableAliases.isEmpty()) addStyleableAliases(gen);
    // Library R classes (like AGP): the symbols listed in each AAR's R.txt, with the app's final ids.
    Map<String, String[]> appSymbols = readSymbols(work.resolve("R.txt"));
    for (Map.Entry<String, Path> e : extraPackages.entrySet()) writeLibraryR(e.getKey(), e.getValue(), appSymbols, gen);

    Properties p = new Properties();
    // Robolectric gets the original manifest rather than the staged copy the retry loop may have
    // edited, plus the compiled resource table and the app package.
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", work.resolve("resources.ap_").toAbsolutePath().toString());
    p.setProperty("android_custom_package", appPackage);
    // Writing under testClasses puts the file on the test class path at
    // com/android/tools/test_config.properties.
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "generated by AndroidPrep"); }
    // The package count adds one for the app's own R.
    System.out.println("[AndroidPrep] " + mainAars.size() + " AARs (+" + testOnly.size()
        + " test-only), R for " + (extraPackages.size() + 1) + " packages, " + work.resolve("resources.ap_"));
  }

  static final Pattern E_ITEM = Pattern.compile(
      "^(.+?):(\\d+): error: Error: No resource found that matches the given name: attr 'android:([A-Za-z0-9_]+)'", Pattern.MULTILINE);
  static final Pattern E_ATTR = Pattern.compile(
      "^(.+?):(\\d+): error: No resource identifier found for attribute '([A-Za-z0-9_]+)' in package 'android'", Pattern.MULTILINE);
  static final Pattern E_VALUE = Pattern.compile(
      "^(.+?):(\\d+): error: Error: No resource found that matches the given name \\(at '[^']*' with value '(@android:(color|dimen)/[A-Za-z0-9_]+)'\\)", Pattern.MULTILINE);

  /**
   * This message carries no file or line, so the styleable is searched for in every staged values
   * file.
   */
  static final Pattern E_STYLEABLE = Pattern.compile(
      "In <declare-styleable> ([A-Za-z0-9_.]+), unable to find attribute android:([A-Za-z0-9_]+)");
  /**
   * Group 3 is the dimen name and group 4 its text, for example "30%".
   */
  static final Pattern E_FRACTION = Pattern.compile(
      "^(.+?):(\\d+): error: Error: Fraction types not allowed \\(at '([A-Za-z0-9_.]+)' with value '([^']+)'\\)", Pattern.MULTILINE);
  /** styleable + "_android_" + attr, for which R gets an alias field (e.g. ColorStateListItem_android_lStar). */
  static final Set<String> styleableAliases = new TreeSet<>();
  /**
   * Holds one line per edit of a staged file and is written to aapt1-compat.log once aapt
   * succeeds.
   */
  static final List<String> compatLog = new ArrayList<>();

  /** Returns true if at least one staged file was changed. */
  static boolean fixNewerFrameworkRefs(String aaptOut, Path work) throws IOException {
    // changed is the loop's stop signal: main gives up when a pass reports errors but nothing here
    // edits a file.
    boolean changed = false;
    // root is work made absolute and normalized, so edit can compare the absolute paths aapt
    // reports against it.
    Path root = work.toAbsolutePath().normalize();
    Matcher sm = E_STYLEABLE.matcher(aaptOut);
    while (sm.find()) {
      // e.g. core >= 1.7: <declare-styleable name="ColorStateListItem"><attr name="android:lStar"/> (API 31).
      // Replace by a local attr; R.styleable.X_android_lStar is re-added as an alias afterwards.
      String styleable = sm.group(1), attr = sm.group(2);
      List<Path> values;
      try (Stream<Path> st = Files.walk(root)) {
        values = st.filter(f -> f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values"))
            .collect(Collectors.toList());
      }
      // The block is matched lazily from the named opening tag to the first closing tag, so only
      // that declare-styleable is rewritten, however many a file holds.
      Pattern block = Pattern.compile("<declare-styleable\\s+name=\"" + Pattern.quote(styleable) + "\"\\s*>.*?</declare-styleable>", Pattern.DOTALL);
      for (Path f : values) {
        String src = Files.readString(f);
        Matcher b = block.matcher(src);
        StringBuffer out = new StringBuffer();
        boolean hit = false;
        while (b.find()) {
          // For example, <attr name="android:lStar"/> inside ColorStateListItem becomes a local
          // <attr name="android_lStar_aapt1compat"> with the wide format list, whether the old
          // element was self-closing or had a body.
          String blk = b.group().replaceAll("<attr\\s+name=\"android:" + attr + "\"[^>]*?(/>|>.*?</attr>)",
              "<attr name=\"android_" + attr + "_aapt1compat\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>");
          // hit records whether any block in this file actually changed, so untouched files are
          // not rewritten or logged.
          hit |= !blk.equals(b.group());
          // quoteReplacement keeps any '$' or '\' in the block literal.
          b.appendReplacement(out, Matcher.quoteReplacement(blk));
        }
        b.appendTail(out);
        if (hit) {
          Files.writeString(f, out.toString());
          // Dots in the styleable name become underscores; for example "Foo.Bar" with lStar gives
          // the alias Foo_Bar_android_lStar.
          styleableAliases.add(styleable.replace('.', '_') + "_android_" + attr);
          compatLog.add("styleable " + styleable + " android:" + attr + " -> local attr in " + root.relativize(f));
          changed = true;
        }
      }
    }
    Matcher fm = E_FRACTION.matcher(aaptOut);
    while (fm.find()) {   // <dimen name="x">30%</dimen> (aapt2 only) -> <item type="dimen" format="fraction">
      // The dimen is found by name in the reported file and replaced by an item whose text is the
      // value quoted in aapt's message; the element's own captured text is not reused.
      changed |= edit(root, fm.group(1), "<dimen\\s+name=\"" + Pattern.quote(fm.group(3)) + "\"\\s*>([^<]*)</dimen>",
          "<item name=\"" + fm.group(3) + "\" type=\"dimen\" format=\"fraction\">" + fm.group(4) + "</item>", "fraction dimen " + fm.group(3));
    }
    Matcher m = E_ITEM.matcher(aaptOut);
    while (m.find()) {
      // A style <item name="android:x"> that aapt cannot resolve is deleted, whether it is
      // self-closing or has a body.
      changed |= edit(root, m.group(1), "<item\\s+name=\"android:" + m.group(3) + "\"[^>]*?(/>|>.*?</item>)", "", "android:" + m.group(3));
    }
    m = E_ATTR.matcher(aaptOut);
    while (m.find()) {
      // The XML attribute is removed together with its leading whitespace; for example '
      // android:x="1"' disappears from its tag.
      changed |= edit(root, m.group(1), "\\s+android:" + m.group(3) + "\\s*=\\s*\"[^\"]*\"", "", "android:" + m.group(3));
    }
    m = E_VALUE.matcher(aaptOut);
    while (m.find()) {
      // An unresolved framework color becomes #FF808080, and an unresolved dimen becomes 0dp.
      String fallback = m.group(4).equals("color") ? "#FF808080" : "0dp";
      String re = m.group(3).startsWith("@android:color/system_")
          ? "@android:color/system_[A-Za-z0-9_]+"      // API 31+ dynamic palette: replace all in the file at once
          : Pattern.quote(m.group(3)) + "(?![A-Za-z0-9_])";
      changed |= edit(root, m.group(1), re, fallback, m.group(3));
    }
    return changed;
  }

  /**
   * Returns false when the reported file lies outside root, is missing, or the regex changed
   * nothing; the retry loop depends on that false to end.
   */
  static boolean edit(Path root, String file, String regex, String repl, String what) throws IOException {
    Path f = Paths.get(file).toAbsolutePath().normalize();
    if (!f.startsWith(root) || !Files.exists(f)) return false;   // only staged copies are edited
    String src = Files.readString(f);
    // DOTALL lets the pattern span lines, and repl is quoted so it is inserted literally.
    String dst = Pattern.compile(regex, Pattern.DOTALL).matcher(src).replaceAll(Matcher.quoteReplacement(repl));
    if (dst.equals(src)) return false;
    Files.writeString(f, dst);
    compatLog.add("removed/replaced " + what + " in " + root.relativize(f));
    return true;
  }

  static void stageAppRes(Path src, Path dst, Set<String> navNames) throws IOException {
    List<Path> files;
    // Every regular file is copied to the same relative path in dst, except files under navigation
    // directories; text substitution applies only to .xml files, and other files are copied byte
    // for byte.
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    for (Path f : files) {
      Path rel = src.relativize(f);
      // The first path element is the resource directory; for example it is navigation-land for
      // navigation-land/main.xml.
      String dir = rel.getName(0).toString();
      if (dir.equals("navigation") || dir.startsWith("navigation-")) {
        String name = rel.getFileName().toString().replaceAll("\\.xml$", "");
        navNames.add(name);
        // The qualifier suffix is kept, so navigation-land/main.xml maps to xml-land/main.xml; an
        // existing source file at that spot stops the build instead of being overwritten.
        Path xmlTwin = src.resolve("xml" + dir.substring("navigation".length())).resolve(rel.getFileName());
        if (Files.exists(xmlTwin)) die("res/" + rel + " clashes with " + xmlTwin + " (navigation is staged as xml)");
        rel = Paths.get("xml" + dir.substring("navigation".length())).resolve(rel.subpath(1, rel.getNameCount()));
      }
      Path out = dst.resolve(rel);
      Files.createDirectories(out.getParent());
      if (f.toString().endsWith(".xml")) {
        // The plain text replace changes "@navigation/" in every XML file, layouts and menus
        // included.
        Files.writeString(out, Files.readString(f).replace("@navigation/", "@xml/"));
      } else {
        Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Adds R.navigation (aliases of the staged R.xml ids) to every generated R.java. */
  static void addNavigationClass(Path gen, Set<String> navNames) throws IOException {
    // For each R.java under gen, each navigation name is looked up in that file's xml class and
    // copied with the same id; for example, field main=0x7f110000 gives
    // navigation.main=0x7f110000.
    List<Path> rs;
    try (Stream<Path> s = Files.walk(gen)) { rs = s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList()); }
    for (Path r : rs) {
      String src = Files.readString(r);
      StringBuilder cls = new StringBuilder("    public static final class navigation {\n");
      for (String n : navNames) {
        // The lazy [^}]* keeps the search inside class xml, and fields must read name=0x... with
        // no spaces around '='.
        Matcher m = Pattern.compile("public static final class xml \\{[^}]*?public static final int " + Pattern.quote(n) + "=(0x[0-9a-fA-F]+);", Pattern.DOTALL).matcher(src);
        // A graph missing from R.xml in any generated R.java ends the build.
        if (!m.find()) die("no R.xml." + n + " in " + r);
        cls.append("        public static final int ").append(n).append("=").append(m.group(1)).append(";\n");
      }
      cls.append("    }\n");
      // Inserting before the file's last '}' makes navigation a nested class of R.
      int end = src.lastIndexOf('}');
      Files.writeString(r, src.substring(0, end) + cls + src.substring(end));
    }
  }

  static Map<String, String[]> readSymbols(Path rtxt) throws IOException {
    // Parses lines "<javaType> <type> <name> <value>" into "type name" → {javaType, value},
    // keeping file order. Split limit 4 keeps the spaces in an int[] value, lines with fewer than
    // three fields are skipped, and a missing file gives an empty map.
    Map<String, String[]> m = new LinkedHashMap<>();
    if (!Files.exists(rtxt)) return m;
    for (String line : Files.readAllLines(rtxt)) {
      String[] p = line.trim().split(" ", 4);
      if (p.length < 3) continue;
      m.put(p[1] + " " + p[2], new String[] {p[0], p.length > 3 ? p[3] : ""});
    }
    return m;
  }

  static void writeLibraryR(String pkg, Path libRtxt, Map<String, String[]> app, Path gen) throws IOException {
    // The fields use the app table's ids, since aapt assigns ids only there. The TreeMap sorts the
    // inner classes by type, while fields keep the library R.txt order.
    Map<String, String[]> lib = readSymbols(libRtxt);
    // With no library R.txt, or an empty one, the library R mirrors every app symbol.
    Set<String> keys = lib.isEmpty() ? app.keySet() : lib.keySet();   // no R.txt: everything
    TreeMap<String, StringBuilder> classes = new TreeMap<>();
    for (String k : keys) {
      // For example, key "styleable Foo_android_lStar" gives type styleable and name
      // Foo_android_lStar.
      String type = k.substring(0, k.indexOf(' ')), name = k.substring(k.indexOf(' ') + 1);
      String[] v = app.get(k);
      if (v == null) v = app.get(k + "_aapt1compat");             // styleable attr replaced for aapt v1
      if (v == null) continue;                                     // not in the app table (unused/dropped)
      // For int[] the value is the braces text from R.txt, for example "{ 0x01010000 }", so it
      // compiles as an array initializer.
      String decl = v[0].equals("int[]")
          ? "public static final int[] " + name + " = " + v[1] + ";"
          : "public static final int " + name + " = " + v[1] + ";";
      classes.computeIfAbsent(type, t -> new StringBuilder()).append("    ").append(decl).append("\n");
    }
    StringBuilder sb = new StringBuilder("/* generated by AndroidPrep from the library R.txt + app symbols */\npackage ")
        .append(pkg).append(";\n\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
      sb.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
    }
    // The file goes to gen/<pkg as directories>/R.java, beside aapt's app R.
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb.append("}\n").toString());
  }

  static void addStyleableAliases(Path gen) throws IOException {
    // Each R.java that holds a renamed index field gains a field with the original name and the
    // same index. For example, "Foo_android_lStar_aapt1compat = 2;" gets "Foo_android_lStar = 2;"
    // on the next line. The pattern needs spaces around '=', and files without the field are
    // written back unchanged.
    List<Path> rs;
    try (Stream<Path> s = Files.walk(gen)) { rs = s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList()); }
    for (Path r : rs) {
      String src = Files.readString(r);
      for (String alias : styleableAliases) {
        src = Pattern.compile("(public static final int " + Pattern.quote(alias) + "_aapt1compat = (\\d+);)")
            .matcher(src).replaceAll("$1\n        public static final int " + alias + " = $2;");
      }
      Files.writeString(r, src);
    }
  }

  static String req(String k) {
    // die calls System.exit, so the return is reached only with a non-null value.
    String v = opt.get(k);
    if (v == null) die("missing option " + k + "=...");
    return v;
  }

  static void die(String msg) {
    // Prints the message to stderr and exits with status 1, so no caller code runs after it.
    System.err.println("[AndroidPrep] ERROR: " + msg);
    System.exit(1);
  }

  static List<Path> readCp(Path f) throws IOException {
    // The file holds paths joined by the platform path separator. An empty file gives an empty
    // list, and entries not ending in .aar, such as plain jars, are dropped.
    String s = Files.readString(f).trim();
    if (s.isEmpty()) return new ArrayList<>();
    return Arrays.stream(s.split(File.pathSeparator)).filter(x -> x.endsWith(".aar"))
        .map(Paths::get).collect(Collectors.toList());
  }

  static String manifestPackage(String xml) {
    // Takes the package attribute of the first <manifest ...> start tag, which may span lines, and
    // returns null when there is none.
    Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  static boolean hasFiles(Path dir) throws IOException {
    // Returns false for a missing directory or one holding only subdirectories.
    if (!Files.isDirectory(dir)) return false;
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts every child before its parent, so each directory is already empty when
      // deleted.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }

  static void unzip(Path zip, Path dest) throws IOException {
    // Extracts every entry and overwrites existing files; each name is resolved and normalized
    // against dest, and entries that would land outside it are skipped.
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      ZipEntry e;
      while ((e = z.getNextEntry()) != null) {
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) continue;
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** classes.jar and libs/*.jar of an unpacked AAR -> class output dir. */
  static void extractJars(Path aarDir, Path outDir) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    Path libs = aarDir.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    for (Path jar : jars) {
      try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
        ZipEntry e;
        while ((e = z.getNextEntry()) != null) {
          String n = e.getName();
          // Directories, jar manifests, module-info.class files and signature files are skipped;
          // everything else, classes and resources, is copied.
          if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
              || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
          Path out = outDir.resolve(n).normalize();
          // Entries that would resolve outside outDir are skipped, as in unzip.
          if (!out.startsWith(outDir)) continue;
          Files.createDirectories(out.getParent());
          Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Rewrites aapt2-only constructs in values XML that aapt v1 rejects. */
  static void sanitizeRes(Path res) throws Exception {
    // The values files are listed once, up front, for both the macro pass and the DOM pass; the id
    // file written later is not in this list.
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
          && f.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    // <macro name="x">value</macro> + @macro/x references (aapt2 only): inline them.
    Map<String, String> macros = new HashMap<>();
    // Definitions from all values files of this tree go into one map, so a later file with the
    // same macro name overrides an earlier one; each definition is removed together with its
    // trailing whitespace.
    Pattern macroDef = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    for (Path f : files) {
      String x = Files.readString(f);
      Matcher m = macroDef.matcher(x);
      boolean any = false;
      while (m.find()) { macros.put(m.group(1), m.group(2).trim()); any = true; }
      if (any) Files.writeString(f, macroDef.matcher(x).replaceAll(""));
    }
    if (!macros.isEmpty()) {
      List<Path> all;
      // References are resolved in every XML file of the tree, layouts included, since a macro can
      // be used outside values.
      try (Stream<Path> s = Files.walk(res)) { all = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
      Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
      for (Path f : all) {
        String x = Files.readString(f), y = x;
        // Up to ten passes resolve macros defined through other macros, for example @macro/a →
        // @macro/b → value. An unknown macro is left as written, and a pass that changes nothing
        // ends early.
        for (int i = 0; i < 10 && ref.matcher(y).find(); i++) {
          Matcher m = ref.matcher(y);
          StringBuffer sb = new StringBuffer();
          while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
          m.appendTail(sb);
          if (sb.toString().equals(y)) break;
          y = sb.toString();
        }
        if (!y.equals(x)) Files.writeString(f, y);
      }
    }
    // aapt v1 does not resolve forward references (@id/x used before/without @+id/x in another
    // file); declare every @+id of the library as a values id resource.
    TreeSet<String> ids = new TreeSet<>();
    // For example, a layout with @+id/title and no values <id name="title"> or <item type="id"
    // name="title"> gets title added to values/zz_aapt1_ids.xml, with names sorted by the TreeSet.
    Set<String> declared = new HashSet<>();
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String x = Files.readString(f);
        Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(x);
        while (m.find()) ids.add(m.group(1));
        // Only values files count as declarations; an @+id in another layout counts as a use.
        if (f.getParent().getFileName().toString().startsWith("values")) {
          Matcher d = Pattern.compile("<(?:item|id)\\b[^>]*>").matcher(x);
          while (d.find()) {
            String tag = d.group();
            Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(tag);
            // A tag declares an id if it is <id ...> or an <item> with type="id"; its first name
            // attribute is the id.
            if ((tag.startsWith("<id") || tag.contains("type=\"id\"")) && n.find()) declared.add(n.group(1));
          }
        }
      }
    }
    ids.removeAll(declared);
    if (!ids.isEmpty()) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
      Files.createDirectories(res.resolve("values"));
      // The file is written only when at least one id is left undeclared.
      Files.writeString(res.resolve("values/zz_aapt1_ids.xml"), sb.append("</resources>\n").toString());
    }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    for (Path f : files) {
      Document d = dbf.newDocumentBuilder().parse(f.toFile());
      boolean changed = false;
      Element root = d.getDocumentElement();
      // children returns a fresh list, so replacing or removing nodes inside the loop does not
      // disturb the iteration.
      for (Element e : children(root)) {
        if (e.getTagName().equals("id")) {            // <id name="x"/>  ->  <item type="id" name="x"/>
          Element item = d.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", e.getAttribute("name"));
          root.replaceChild(item, e);
          changed = true;
        } else if (e.getTagName().equals("declare-styleable")) {   // duplicate <attr> in one styleable
          Set<String> seen = new HashSet<>();
          for (Element a : children(e)) {
            if (!a.getTagName().equals("attr")) continue;
            String name = a.getAttribute("name");
            // seen.add returns false for a repeated name, so the first <attr> with a name stays
            // and later ones are removed.
            if (!seen.add(name)) {
              e.removeChild(a);
              changed = true;
            } else if (name.startsWith("android:") && (a.hasAttribute("format") || a.hasChildNodes())) {
              // aapt v1: "Attribute android:x has already been defined" -> plain reference
              a.removeAttribute("format");
              while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
              changed = true;
            }
          }
        }
      }
      if (changed) {
        // A default Transformer copies the DOM unchanged, replacing the file's text; files with no
        // change are never rewritten.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
      }
    }
  }

  static List<Element> children(Element e) {
    // Collects only element children, in document order, skipping text and comment nodes.
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) l.add((Element) n);
    }
    return l;
  }
}
