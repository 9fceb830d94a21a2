// Build step run by Maven (antrun, the JDK's source launcher): java build/AarPrep.java --key value ...
// Maven resolves AARs but puts none on a class path, and Debian's aapt (version 1) is the only resource
// compiler here. This step:
//  1. writes the manifest aapt and Robolectric read (--manifest-out), with package="--package" added,
//  2. unpacks each AAR listed by dependency:build-classpath (--aars; --test-aars for test-only ones),
//     and puts the classes of classes.jar and libs/*.jar into --classes-out (--test-classes-out),
//  3. rewrites the aapt2-only <id name="x"/> of AAR values files as <item type="id" name="x"/>,
//  4. runs aapt once over the app's res and every AAR's res: R.java for the app package, the
//     --extra-packages and each AAR package with resources, and the resource APK (--apk-out).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarPrep {
    static final Pattern PACKAGE = Pattern.compile("\\spackage\\s*=\\s*\"([^\"]+)\"");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);

        String manifest = Files.readString(Path.of(opt.get("--manifest")));
        int start = manifest.indexOf("<manifest"), end = manifest.indexOf('>', start);
        if (!PACKAGE.matcher(manifest.substring(start, end)).find())
            manifest = manifest.substring(0, start + 9) + " package=\"" + opt.get("--package") + "\""
                    + manifest.substring(start + 9);
        Path manifestOut = Path.of(opt.get("--manifest-out"));
        Files.createDirectories(manifestOut.getParent());
        Files.writeString(manifestOut, manifest);

        Path unpack = fresh(Path.of(opt.get("--unpack-dir")));
        List<String> mainAars = readList(opt.get("--aars"));
        Path testOut = fresh(Path.of(opt.get("--test-classes-out")));
        for (String aar : readList(opt.get("--test-aars")))
            if (!mainAars.contains(aar)) extractClasses(Path.of(aar), testOut);

        Path classesOut = fresh(Path.of(opt.get("--classes-out")));
        List<String> resDirs = new ArrayList<>(List.of(opt.get("--res")));
        List<String> packages = new ArrayList<>(List.of(opt.get("--extra-packages").split(":")));
        for (String aar : mainAars) {
            Path dir = unpack.resolve(Path.of(aar).getFileName().toString().replaceFirst("\\.aar$", ""));
            unzip(Path.of(aar), dir);
            extractClasses(Path.of(aar), classesOut);
            Path res = dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            try (var files = Files.walk(res)) {
                if (files.noneMatch(Files::isRegularFile)) continue;
            }
            fixIdTags(res);
            resDirs.add(res.toString());
            Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
        }

        Path rOut = fresh(Path.of(opt.get("--r-out")));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifestOut.toString(), "-I", opt.get("--android-jar"),
                "-J", rOut.toString(), "-F", opt.get("--apk-out"), "-A", opt.get("--assets"),
                "--extra-packages", String.join(":", packages)));
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: exit " + rc);
    }

    static void fixIdTags(Path res) throws IOException {
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml")
                    && p.getParent().getFileName().toString().startsWith("values"))::iterator) {
                String text = Files.readString(f);
                String fixed = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    static List<String> readList(String file) throws IOException {
        List<String> list = new ArrayList<>();
        for (String s : Files.readString(Path.of(file)).trim().split(File.pathSeparator))
            if (!s.isBlank()) list.add(s.trim());
        return list;
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = dest.resolve(e.getName()).normalize();
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractClasses(Path aar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                ZipInputStream jar = new ZipInputStream(in);
                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                    if (c.isDirectory() || !c.getName().endsWith(".class") || c.getName().startsWith("META-INF/")) continue;
                    Path target = out.resolve(c.getName()).normalize();
                    Files.createDirectories(target.getParent());
                    Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // Both class folders are emptied on every build, so nothing of an earlier dependency set stays.
    static Path fresh(Path dir) throws IOException {
        if (Files.exists(dir))
            try (var files = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        return Files.createDirectories(dir);
    }
}
