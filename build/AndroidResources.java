// Build step run by Maven (exec-maven-plugin) before compiling: puts the classes of the AAR
// dependencies on the class path, runs aapt on the app's and the AARs' resources and writes R classes.
// Usage: java build/AndroidResources.java <project dir> <aapt> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Everything runs from main in one pass. The helpers are static and share the two paths below, so
 * main must set them before it calls unpack.
 */
public class AndroidResources {
    /**
     * base is the absolute project directory taken from the first argument. target is its target
     * folder, which holds every output and the unpack cache.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        // Each list file holds AAR paths joined by the platform path separator; a missing file
        // gives an empty list.
        List<String> mainAars = readList(target.resolve("aars-main.txt"));
        List<String> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR that appears in both lists is unpacked only once, into the main classes.
        testAars.removeAll(mainAars);
        Path assets = target.resolve("assets-merged");
        // The merged assets are rebuilt from scratch on each run: app assets first, then each
        // AAR's. Copies replace existing files, so an AAR asset overrides an app asset at the same
        // path.
        deleteTree(assets);
        copyTree(base.resolve("src/main/assets"), assets);
        List<String> resDirs = new ArrayList<>();
        Map<String, Path> libraries = new LinkedHashMap<>();
        for (String aar : mainAars) {
            Path dir = unpack(Paths.get(aar), target.resolve("classes"));
            // Only a res folder that holds at least one entry becomes an extra -S source for aapt.
            if (Files.isDirectory(dir.resolve("res")) && Files.list(dir.resolve("res")).findAny().isPresent()) {
                resDirs.add(dir.resolve("res").toString());
            }
            copyTree(dir.resolve("assets"), assets);
            // A library gets its own R class only if it has both a manifest package and an R.txt.
            // The map keeps first-seen order, and a later AAR with the same package replaces the
            // earlier R.txt.
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && Files.exists(dir.resolve("R.txt"))) {
                libraries.put(pkg, dir.resolve("R.txt"));
            }
        }
        for (String aar : testAars) {
            unpack(Paths.get(aar), target.resolve("test-classes"));
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m puts R.java under package folders in gen, --auto-add-overlay lets the AAR folders add
        // resources the app lacks, and --output-text-symbols writes R.txt into target. aapt gives
        // the leftmost -S precedence, so the app's own res wins over every AAR.
        List<String> cmd = new ArrayList<>(Arrays.asList(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-A", assets.toString(), "-J", gen.toString(), "-F", target.resolve("app.ap_").toString(),
                "--output-text-symbols", target.toString(), "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // aapt's output goes straight to the build log. A non-zero exit throws, which fails the
        // Maven build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        Map<String, String> values = new HashMap<>();
        // Builds a table of final ids from the app's R.txt. The split limit of four keeps an array
        // value whole: "int[] styleable Foo { 0x7f010000, 0x7f010001 }" gives the key "styleable
        // Foo" and the value "{ 0x7f010000, 0x7f010001 }".
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], parts[3]);
        }
        for (Map.Entry<String, Path> lib : libraries.entrySet()) {
            // The package named here gets no library R class from this step.
            if (!lib.getKey().equals("com.zalvovo.alertable")) {
                writeLibraryR(gen, lib.getKey(), lib.getValue(), values);
            }
        }
    }

    /**
     * Pieces left empty by the split, as from an empty or blank file, are dropped.
     */
    static List<String> readList(Path file) throws IOException {
        String text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim() : "";
        List<String> list = new ArrayList<>();
        for (String s : text.split(File.pathSeparator)) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    static Path unpack(Path aar, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        Path stamp = target.resolve("aar").resolve(name + ".done");
        if (Files.exists(stamp)) {
            return dir;
        }
        deleteTree(dir);
        unzip(aar, dir);
        Files.createDirectories(classes);
        if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classes);
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                for (Path jar : jars) unzip(jar, classes);
            }
        }
        // Resources are patched before the stamp is written, so cached folders are not rewritten
        // again.
        if (Files.isDirectory(dir.resolve("res"))) fixResources(dir.resolve("res"));
        Files.write(stamp, new byte[0]);
        return dir;
    }

    // aapt 1 rejects three constructs of newer resource files; these rewrites keep their meaning.
    static void fixResources(Path res) throws IOException {
        Pattern id = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
        Pattern androidAttr = Pattern.compile("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
        Pattern formatFirst = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")");
        try (java.util.stream.Stream<Path> files = Files.walk(res)) {
            // The folder test uses the file's parent folder name, so res/values-fr/strings.xml
            // counts as a values file.
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                String dir = f.getParent().getFileName().toString();
                String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                String fixed = text;
                if (dir.startsWith("values")) {
                    fixed = id.matcher(fixed).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    // For example, <attr name="android:textColor" format="color"/> becomes <attr
                    // name="android:textColor"/>. The next pattern handles format written before
                    // name.
                    fixed = androidAttr.matcher(fixed).replaceAll("$1");
                    fixed = formatFirst.matcher(fixed).replaceAll("<attr $1");
                } else {
                    // Outside values folders, each "@id/x reference becomes "@+id/x, which
                    // declares the id where it is used.
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // A file is written back only when a rewrite changed it.
                if (!fixed.equals(text)) Files.write(f, fixed.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." found anywhere in the raw text. Returns null when the file
        // or the attribute is absent.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Writes pkg's R class from the library's own R.txt, using the values aapt assigned for the
     * whole app, looked up by type and name. Entries missing from the app table are left out. The
     * TreeMap sorts the nested classes by type name, and int[] values get a new int[] prefix so
     * the braces form an array initializer. For example, pkg a.b goes to gen/a/b/R.java.
     */
    static void writeLibraryR(Path gen, String pkg, Path rTxt, Map<String, String> values) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3) continue;
            String value = values.get(parts[1] + " " + parts[2]);
            if (value == null) continue;
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("        public static ").append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(parts[0].equals("int[]") ? "new int[] " + value : value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
        }
        src.append("}\n");
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.write(out, src.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dest are skipped. Later archives overwrite
                // files with the same name.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Files.walk yields a folder before its contents, so each target folder exists
                // before its files are copied.
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(out);
                else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
            // Sorting in reverse places each child before its parent folder, so every folder is
            // already empty when it is deleted.
            for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
