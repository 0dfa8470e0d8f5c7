/*
 * Turns the AARs on a Maven class path into plain build inputs, in two separately launched steps.
 * The "classes" step unzips every AAR, copies its jars' classes into one directory and rewrites
 * the string constants of each class file so that android.support names point at AndroidX. The
 * "resources" step needs the AAR directories that the "classes" step left under the same libs
 * target. It rewrites each library's res so that aapt v1 can link it against the API-29 framework,
 * links everything once, and generates R, BuildConfig and the Robolectric config from aapt's
 * R.txt. Both steps hash their inputs into a .stamp file and return early when nothing changed.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android steps of the Maven build (JDK 17 source launcher, no dependencies).
 *
 * classes LIBS_CLASSPATH TARGET: unpacks every AAR on the class path file into TARGET/aars/NAME and its classes
 *   (classes.jar, libs/*.jar) into TARGET/classes; android.support references are relocated to AndroidX.
 * resources LIBS_TARGET MAIN TARGET FRAMEWORK_RES: rewrites the AARs' resources for aapt v1, runs aapt on the
 *   app's manifest and res (MAIN) over them, writes R for the app and each library package and BuildConfig
 *   (TARGET/generated-sources/r), the resource APK and Robolectric's test_config.properties, and un-shades the
 *   Kotlin compiler plugins copied to TARGET/android/plugins.
 */
public class AarTool {
    /**
     * Used as the package of the generated R and BuildConfig, as the value put in place of
     * ${applicationId} in the manifest, and as Robolectric's custom package.
     */
    static final String APP_PACKAGE = "com.mellabex.health";
    /**
     * Used only when the app manifest has no uses-sdk element, which is then inserted.
     */
    static final int MIN_SDK = 21, TARGET_SDK = 34;
    /** Framework attributes newer than the API-29 framework-res that aapt links against, with their ids. */
    static final Map<String, Integer> NEWER_FRAMEWORK_ATTRS = Map.of("lStar", 0x01010647);
    /** android.support classes that libraries built before AndroidX still name. */
    static final String[][] RELOCATIONS = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
            {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
            {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
    };
    /**
     * Applied only by unshadePlugins, to the compiler plugin jars.
     */
    static final String[][] UNSHADE = {{"org/jetbrains/kotlin/com/intellij/", "com/intellij/"}};

    /**
     * Any first argument other than "classes" runs the resources step, and the argument count is
     * never checked.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("classes")) classes(Path.of(args[1]), Path.of(args[2]));
        else resources(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), Path.of(args[4]));
    }

    // ---------------------------------------------------------------- classes

    static List<Path> aars(Path classpathFile) throws IOException {
        // An empty file splits into one empty string, which is not an .aar, so the result is an
        // empty list; entries keep their class path order.
        String cp = Files.readString(classpathFile).trim();
        List<Path> out = new ArrayList<>();
        for (String p : cp.split(File.pathSeparator)) if (p.endsWith(".aar")) out.add(Path.of(p));
        return out;
    }

    /**
     * Drops the last four characters, the ".aar", so "foo-1.0.aar" becomes "foo-1.0"; two AARs
     * with the same file name share one directory.
     */
    static String aarName(Path aar) {
        String f = aar.getFileName().toString();
        return f.substring(0, f.length() - 4);
    }

    static void classes(Path classpathFile, Path target) throws Exception {
        List<Path> aars = aars(classpathFile);
        Path aarDir = target.resolve("aars"), classes = target.resolve("classes");
        // The stamp covers only the AAR paths and the relocation table, so a change to either one
        // forces a full unpack.
        String stamp = hash(aars.toString() + Arrays.deepToString(RELOCATIONS));
        Path stampFile = aarDir.resolve(".stamp");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.isDirectory(classes)) {
            System.out.println("[AarTool] AAR classes up to date");
            return;
        }
        // Deleting the aars directory also removes the old stamp, so a run that stops part way is
        // redone in full the next time.
        deleteTree(aarDir);
        deleteTree(classes);
        Files.createDirectories(classes);
        for (Path aar : aars) {
            Path dir = aarDir.resolve(aarName(aar));
            unzip(aar, dir);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // All jars write into one shared classes tree, so a class that appears in two jars
            // keeps the copy written last.
            for (Path jar : jars) extractClasses(jar, classes);
        }
        Files.writeString(stampFile, stamp);
        System.out.println("[AarTool] unpacked " + aars.size() + " AARs");
    }

    static void extractClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Because && binds tighter than ||, directories are always skipped, and META-INF
                // entries are skipped unless they are .kotlin_module files or service
                // registrations.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.endsWith(".kotlin_module") && !n.startsWith("META-INF/services/")) continue;
                byte[] data = in.readAllBytes();
                // The .kotlin_module is dropped when its big-endian int at byte offset 4 is 2 or
                // more; the module's class files are still copied.
                if (n.endsWith(".kotlin_module") && data.length >= 8 && readInt(data, 4) >= 2) continue; // Kotlin 2 metadata
                if (n.endsWith(".class")) data = rewriteClass(data, RELOCATIONS);
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                Files.write(out, data);
            }
        }
    }

    /**
     * Reads four bytes in big-endian order, the same order as DataInputStream.readInt.
     */
    static int readInt(byte[] b, int o) {
        return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
    }

    /** Replaces prefixes in the UTF-8 constants of a class file, in slash and dot form. */
    static byte[] rewriteClass(byte[] b, String[][] map) throws IOException {
        // The class file starts with a magic int and the minor and major version shorts, followed
        // by the constant pool count; these are copied as they are.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length + 64);
        DataOutputStream out = new DataOutputStream(bos);
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        boolean changed = false;
        // Constant pool slots run from 1 to count - 1, and each tag below follows the JVM class
        // file layout, so the stream stays aligned on the next entry.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1 -> {
                    // readUTF and writeUTF use the modified UTF-8 and 2-byte length that class
                    // files use; a string that grows beyond 65535 bytes makes writeUTF throw.
                    String s = in.readUTF();
                    String r = s;
                    for (String[] m : map) {
                        r = r.replace(m[0], m[1]);
                        // The replacement is not tied to the start of the string, so it also
                        // rewrites names inside descriptors such as
                        // Landroid/support/annotation/NonNull; and dotted names such as
                        // android.support.annotation.X.
                        r = r.replace(m[0].replace('/', '.'), m[1].replace('/', '.'));
                    }
                    changed |= !r.equals(s);
                    out.writeUTF(r);
                }
                case 7, 8, 16, 19, 20 -> out.writeShort(in.readUnsignedShort());
                case 15 -> { out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> out.writeInt(in.readInt());
                // Long and double constants take two pool slots, so the index skips the unused
                // second slot.
                case 5, 6 -> { out.writeLong(in.readLong()); i++; }
                default -> throw new IOException("constant tag " + tag);
            }
        }
        // An unchanged class returns the original array, so that bytes the copy could alter are
        // never touched.
        if (!changed) return b;
        // Everything after the constant pool holds only indexes into it, never offsets, so it is
        // copied byte for byte.
        in.transferTo(out);
        out.flush();
        return bos.toByteArray();
    }

    static void rewriteJar(Path in, Path out, String[][] map) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] data = zin.readAllBytes();
                // Class files have their constants rewritten, and service files have their dotted
                // class names rewritten, because they list implementations by their binary names.
                if (e.getName().endsWith(".class")) data = rewriteClass(data, map);
                else if (e.getName().startsWith("META-INF/services/")) {
                    String s = new String(data, StandardCharsets.UTF_8);
                    for (String[] m : map) s = s.replace(m[0].replace('/', '.'), m[1].replace('/', '.'));
                    data = s.getBytes(StandardCharsets.UTF_8);
                }
                // A fresh entry carries only the name, so the time and other metadata of the
                // source entry are not kept.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
                zout.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------- resources

    static void resources(Path libsTarget, Path main, Path target, Path frameworkRes) throws Exception {
        Path android = target.resolve("android");
        Path gen = target.resolve("generated-sources/r");
        Path testConfig = target.resolve("test-classes/com/android/tools/test_config.properties");
        // This runs before the stamp check, so it happens on every call; unshadePlugins skips jars
        // itself when their output is up to date.
        unshadePlugins(android.resolve("plugins"));
        List<Path> aarDirs = new ArrayList<>();
        // The classes step must already have run with this target, because these directories are
        // where it unpacked the AARs.
        for (Path aar : aars(libsTarget.resolve("libs.classpath"))) aarDirs.add(libsTarget.resolve("aars").resolve(aarName(aar)));

        StringBuilder stampSrc = new StringBuilder(aarDirs.toString()).append(frameworkRes);
        // This assumes that main is two levels below the project root, for example src/main, so
        // that the tool's own source is part of the stamp.
        Path toolFile = main.resolve("../../tools/AarTool.java").normalize();
        for (Path p : List.of(main.resolve("AndroidManifest.xml"), main.resolve("res"), main.resolve("assets"), toolFile))
            if (Files.exists(p)) try (Stream<Path> s = Files.walk(p)) {
                // A sorted walk keeps the stamp stable, and each file adds its path, modification
                // time and size, so an edit, an addition or a deletion changes the hash.
                for (Path f : s.sorted().collect(Collectors.toList()))
                    stampSrc.append(f).append(Files.getLastModifiedTime(f)).append(Files.size(f));
            }
        String stamp = hash(stampSrc.toString());
        Path stampFile = android.resolve(".stamp");
        // The check also needs the generated sources and the test config to exist, so deleting
        // either one forces a rebuild even when the stamp matches.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(gen) && Files.exists(testConfig)) {
            System.out.println("[AarTool] resources up to date");
            return;
        }
        deleteTree(gen);
        deleteTree(android.resolve("res"));
        Files.createDirectories(gen);

        Set<String> frameworkAttrs = frameworkAttrs(frameworkRes);
        Map<String, Set<String>> removedStyleableAttrs = new TreeMap<>();
        List<String> resDirs = new ArrayList<>();
        // The app's res always comes first, and the library dirs follow in class path order.
        resDirs.add(main.resolve("res").toString());
        Map<String, Path> libRTxt = new LinkedHashMap<>();
        for (Path dir : aarDirs) {
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // A package keeps the first AAR with a non-empty R.txt, even when that AAR has no res
            // directory.
            if (pkg != null && Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) libRTxt.putIfAbsent(pkg, dir.resolve("R.txt"));
            if (!Files.isDirectory(dir.resolve("res"))) continue;
            Path out = android.resolve("res").resolve(dir.getFileName());
            rewriteLibraryRes(dir.resolve("res"), out, frameworkAttrs, removedStyleableAttrs);
            // The output directory is checked because rewriteLibraryRes may write nothing, for
            // example when every file is in a -v30 or later directory.
            if (Files.isDirectory(out)) resDirs.add(out.toString());
        }

        Path manifest = android.resolve("AndroidManifest.xml");
        String m = Files.readString(main.resolve("AndroidManifest.xml")).replace("${applicationId}", APP_PACKAGE);
        if (!m.contains("<uses-sdk"))
            m = m.replaceFirst("(<manifest[^>]*>)", "$1\n    <uses-sdk android:minSdkVersion=\"" + MIN_SDK + "\" android:targetSdkVersion=\"" + TARGET_SDK + "\"/>");
        Files.writeString(manifest, m);

        Path aaptGen = android.resolve("aapt-gen");
        Files.createDirectories(aaptGen);
        // With --output-text-symbols, aapt writes R.txt into the android directory, which is
        // parsed below for the final ids.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch", "--no-version-vectors",
                "-M", manifest.toString(), "-I", frameworkRes.toString(), "-F", android.resolve("resources.ap_").toString(),
                "-J", aaptGen.toString(), "--output-text-symbols", android.toString()));
        if (Files.isDirectory(main.resolve("assets"))) { cmd.add("-A"); cmd.add(main.resolve("assets").toString()); }
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        run(cmd);

        // R classes
        RTable table = RTable.parse(Files.readAllLines(android.resolve("R.txt")));
        // Puts back the framework attributes that were stripped from styleables, so their R
        // entries exist even though aapt never saw them.
        table.restore(removedStyleableAttrs);
        writeR(gen, APP_PACKAGE, table, null);
        for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
            // Skipped because the app's R was already written in full and a filtered copy would
            // overwrite it.
            if (e.getKey().equals(APP_PACKAGE)) continue;
            // A library's R gets only the names in its own R.txt, but takes its values from the
            // linked table, so they match the ids in the resource APK.
            writeR(gen, e.getKey(), table, RTable.parse(Files.readAllLines(e.getValue())));
        }
        // The first match anywhere in the manifest wins, or 1 and 1.0 when there is none;
        // versionCode is inserted as a bare Java int, so it must be numeric.
        String versionCode = attr(m, "android:versionCode", "1"), versionName = attr(m, "android:versionName", "1.0");
        Path bc = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("BuildConfig.java");
        Files.writeString(bc, "package " + APP_PACKAGE + ";\n\npublic final class BuildConfig {\n"
                + "  public static final boolean DEBUG = false;\n"
                + "  public static final String APPLICATION_ID = \"" + APP_PACKAGE + "\";\n"
                + "  public static final String BUILD_TYPE = \"release\";\n"
                + "  public static final String FLAVOR = \"\";\n"
                + "  public static final int VERSION_CODE = " + versionCode + ";\n"
                + "  public static final String VERSION_NAME = \"" + versionName + "\";\n}\n");

        Files.createDirectories(testConfig.getParent());
        // If the app has no assets, an empty android/assets directory is created so that the
        // config always names a directory that exists.
        Path assets = Files.isDirectory(main.resolve("assets")) ? main.resolve("assets") : android.resolve("assets");
        Files.createDirectories(assets);
        Files.writeString(testConfig, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_merged_assets=" + assets.toAbsolutePath() + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // Written last, so a failed run never leaves a stamp that matches.
        Files.writeString(stampFile, stamp);
        System.out.println("[AarTool] resources linked (" + resDirs.size() + " res dirs, " + libRTxt.size() + " library R classes)");
    }

    static void unshadePlugins(Path plugins) throws IOException {
        if (!Files.isDirectory(plugins)) return;
        try (Stream<Path> s = Files.list(plugins)) {
            // Jars that are already outputs are skipped, so a run never produces
            // name-unshaded-unshaded.jar.
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar") && !p.toString().endsWith("-unshaded.jar")).collect(Collectors.toList())) {
                Path out = Path.of(jar.toString().replace(".jar", "-unshaded.jar"));
                // A jar is rewritten only when its -unshaded copy is missing or older than the jar
                // itself.
                if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(jar)) >= 0) continue;
                rewriteJar(jar, out, UNSHADE);
            }
        }
    }

    static Set<String> frameworkAttrs(Path frameworkRes) throws Exception {
        // Standard error is merged into the output and read before waitFor, so the child cannot
        // block on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
        Set<String> out = new HashSet<>();
        Pattern attr = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher mt = attr.matcher(line);
                if (mt.find()) out.add(mt.group(1));
            }
        }
        p.waitFor();
        // The exit code is not checked; an empty set, from a failed dump or a file that is not
        // framework-res, is treated as the error.
        if (out.isEmpty()) throw new IllegalStateException("no framework attributes read from " + frameworkRes);
        return out;
    }

    /**
     * Matches a trailing version qualifier, for example "values-v31" gives 31 and
     * "drawable-anydpi-v26" gives 26.
     */
    static final Pattern QUALIFIED_VERSION = Pattern.compile("-v(\\d+)$");
    static final Pattern ANDROID_NAME = Pattern.compile("android:(\\w+)");

    /** Copies an AAR's res/ with the rewrites aapt v1 against the API-29 framework needs. */
    static void rewriteLibraryRes(Path res, Path out, Set<String> frameworkAttrs, Map<String, Set<String>> removed) throws IOException {
        // Macro definitions are collected from every values file before any file is rewritten, so
        // a reference can use a macro that is defined in another file.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) if (f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")) {
            Matcher mt = macro.matcher(Files.readString(f));
            while (mt.find()) macros.put(mt.group(1), mt.group(2).trim());
        }
        for (Path f : files) {
            String dirName = f.getParent().getFileName().toString();
            Matcher v = QUALIFIED_VERSION.matcher(dirName);
            // Whole directories for API 30 and later are left out, because aapt links against the
            // API-29 framework.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path dest = out.resolve(res.relativize(f));
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
            String x = Files.readString(f);
            boolean values = dirName.startsWith("values");
            x = macro.matcher(x).replaceAll("");
            // Up to three passes resolve macros that refer to other macros; anything still
            // unresolved after that stays as it is.
            for (int i = 0; i < 3 && x.contains("@macro/"); i++)
                for (Map.Entry<String, String> e : macros.entrySet()) x = x.replace("@macro/" + e.getKey(), e.getValue());
            if (values) {
                x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Only percentage values, such as "50%" or "50%p", become fraction items; a plain
                // "8dp" dimen does not match and stays as it is.
                x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([-\\d.]+%p?)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                x = rewriteStyleables(x, frameworkAttrs, removed);
                // style items of framework attributes the link target lacks
                Matcher items = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL).matcher(x);
                StringBuilder sb = new StringBuilder();
                while (items.find()) items.appendReplacement(sb, frameworkAttrs.contains(items.group(1)) ? Matcher.quoteReplacement(items.group()) : "");
                items.appendTail(sb);
                x = sb.toString();
            } else {
                // In layouts and other non-values XML, each @id reference becomes @+id, so an id
                // that is only referenced, never declared, is still created.
                x = x.replace("\"@id/", "\"@+id/");
            }
            // XML attributes of framework attributes the link target lacks
            Matcher attrs = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(x);
            StringBuilder sb = new StringBuilder();
            while (attrs.find()) attrs.appendReplacement(sb, frameworkAttrs.contains(attrs.group(1)) ? Matcher.quoteReplacement(attrs.group()) : "");
            attrs.appendTail(sb);
            Files.writeString(dest, sb.toString());
        }
    }

    /**
     * For each declare-styleable, a repeated attr name is dropped after its first occurrence. A
     * framework attr the link target lacks is removed and recorded in removed under the
     * styleable's name, and a framework attr that is kept loses its format.
     */
    static String rewriteStyleables(String x, Set<String> frameworkAttrs, Map<String, Set<String>> removed) {
        Matcher st = Pattern.compile("<declare-styleable\\s+name=\"([^\"]+)\"\\s*>(.*?)</declare-styleable>", Pattern.DOTALL).matcher(x);
        StringBuilder sb = new StringBuilder();
        while (st.find()) {
            String name = st.group(1), body = st.group(2);
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL).matcher(body);
            StringBuilder b = new StringBuilder();
            while (a.find()) {
                String an = a.group(1), text = a.group();
                if (!seen.add(an)) { a.appendReplacement(b, ""); continue; }
                if (an.startsWith("android:")) {
                    String fw = an.substring(8);
                    if (!frameworkAttrs.contains(fw)) {
                        // The removed map is shared by all libraries, so two libraries that
                        // declare the same styleable name add their entries to one set.
                        removed.computeIfAbsent(name, k -> new TreeSet<>()).add(fw);
                        a.appendReplacement(b, "");
                        continue;
                    }
                    // A kept framework attribute now only refers to the framework definition and
                    // no longer restates its format.
                    text = text.replaceAll("\\s+format=\"[^\"]*\"", "");
                }
                a.appendReplacement(b, Matcher.quoteReplacement(text));
            }
            a.appendTail(b);
            // The styleable tag is rebuilt with only its name attribute, which is the only
            // attribute the pattern accepts.
            st.appendReplacement(sb, Matcher.quoteReplacement("<declare-styleable name=\"" + name + "\">" + b + "</declare-styleable>"));
        }
        st.appendTail(sb);
        return sb.toString();
    }

    /** The symbols of an R.txt. */
    static class RTable {
        /**
         * The values are kept as the exact text from R.txt, hex included, and are copied into
         * R.java unchanged.
         */
        final Map<String, String> ints = new LinkedHashMap<>();      // "type name" -> value
        final Map<String, List<Integer>> arrays = new LinkedHashMap<>(); // styleable -> ids
        final Map<String, Integer> indexes = new LinkedHashMap<>();  // styleable entry -> index

        static RTable parse(List<String> lines) {
            RTable t = new RTable();
            for (String line : lines) {
                // Lines look like "int type name value" or "int[] styleable name { a, b }"; a
                // limit of 4 keeps the array body, spaces included, as one part.
                String[] p = line.trim().split("\\s+", 4);
                if (p.length < 4) continue;
                if (p[0].equals("int[]")) {
                    String body = p[3].replace("{", "").replace("}", "").trim();
                    List<Integer> ids = new ArrayList<>();
                    // Integer.decode accepts the 0x form, and an empty body "{ }" gives an empty
                    // array.
                    if (!body.isEmpty()) for (String s : body.split(",")) ids.add(Integer.decode(s.trim()));
                    t.arrays.put(p[2], ids);
                } else if (p[1].equals("styleable")) t.indexes.put(p[2], Integer.decode(p[3]));
                else t.ints.put(p[1] + " " + p[2], p[3]);
            }
            return t;
        }

        /** Puts the framework attributes that were dropped for aapt back into their styleables, re-sorted. */
        void restore(Map<String, Set<String>> removed) {
            for (Map.Entry<String, Set<String>> e : removed.entrySet()) {
                String s = e.getKey();
                List<Integer> ids = arrays.get(s);
                if (ids == null) continue;
                List<Map.Entry<String, Integer>> entries = new ArrayList<>();
                // An entry S_x is kept only if its index fits the current array, if it is not
                // itself a styleable name, and if belongs says it is not owned by a longer S_y.
                for (Map.Entry<String, Integer> idx : indexes.entrySet())
                    if (idx.getKey().startsWith(s + "_") && arrays.containsKey(s) && idx.getValue() < ids.size()
                            && !arrays.containsKey(idx.getKey()) && belongs(s, idx.getKey()))
                        entries.add(Map.entry(idx.getKey(), ids.get(idx.getValue())));
                for (String fw : e.getValue()) {
                    Integer id = NEWER_FRAMEWORK_ATTRS.get(fw);
                    if (id == null) { System.out.println("[AarTool] WARN: no id for android:" + fw + " in " + s); continue; }
                    entries.add(Map.entry(s + "_android_" + fw, id));
                }
                // Ids are compared as unsigned 32-bit values. For example, Foo with Foo_bar at
                // index 0 (0x7f040001) and a restored lStar (0x01010647) becomes Foo =
                // {0x01010647, 0x7f040001}, with Foo_android_lStar = 0 and Foo_bar = 1.
                entries.sort(Comparator.comparingLong(en -> en.getValue() & 0xffffffffL));
                List<Integer> newIds = new ArrayList<>();
                for (int i = 0; i < entries.size(); i++) { newIds.add(entries.get(i).getValue()); indexes.put(entries.get(i).getKey(), i); }
                arrays.put(s, newIds);
            }
        }

        /** Whether an index entry S_x belongs to styleable S and not to a longer styleable S_y. */
        boolean belongs(String s, String entry) {
            // With the styleables Foo and Foo_Layout, the entry Foo_Layout_gravity belongs to
            // Foo_Layout and not to Foo, so the longer styleable wins a name that both could own.
            for (String other : arrays.keySet())
                if (other.length() > s.length() && other.startsWith(s + "_") && entry.startsWith(other + "_")) return false;
            return true;
        }
    }

    static void writeR(Path gen, String pkg, RTable all, RTable only) throws IOException {
        // A TreeMap writes the nested type classes in alphabetical order; styleable entries never
        // reach this map from ints, because parse puts them in indexes and arrays.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (Map.Entry<String, String> e : all.ints.entrySet()) {
            // A non-null only filters by name, while the values always come from all.
            if (only != null && !only.ints.containsKey(e.getKey())) continue;
            String[] tn = e.getKey().split(" ");
            types.computeIfAbsent(tn[0], k -> new StringBuilder())
                    .append("    public static final int ").append(tn[1]).append(" = ").append(e.getValue()).append(";\n");
        }
        StringBuilder st = new StringBuilder();
        for (Map.Entry<String, List<Integer>> e : all.arrays.entrySet()) {
            if (only != null && !only.arrays.containsKey(e.getKey())) continue;
            st.append("    public static final int[] ").append(e.getKey()).append(" = {")
                    .append(e.getValue().stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(","))).append("};\n");
        }
        for (Map.Entry<String, Integer> e : all.indexes.entrySet()) {
            if (only != null && !only.indexes.containsKey(e.getKey())) continue;
            st.append("    public static final int ").append(e.getKey()).append(" = ").append(e.getValue()).append(";\n");
        }
        if (st.length() > 0) types.put("styleable", st);
        StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            r.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        r.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, r.toString());
    }

    // ---------------------------------------------------------------- helpers

    static String manifestPackage(Path manifest) throws IOException {
        // Gives null when the manifest is missing or has no package attribute, and such an AAR
        // gets no R class of its own.
        if (!Files.exists(manifest)) return null;
        Matcher mt = Pattern.compile("<manifest[^>]*?package=\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(manifest));
        return mt.find() ? mt.group(1) : null;
    }

    static String attr(String xml, String name, String def) {
        // The name is put into the regex unquoted, and only the first match in the text counts.
        Matcher mt = Pattern.compile(name + "=\"([^\"]+)\"").matcher(xml);
        return mt.find() ? mt.group(1) : def;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All of the output is read before waitFor, so a chatty aapt cannot fill the pipe and
        // hang; the output is printed only on failure.
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            System.out.println(output);
            throw new IllegalStateException("aapt failed");
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path falls outside dir, for example through "..", is
                // skipped.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order lists children before their parents, so every directory is empty by
            // the time it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static String hash(String s) throws Exception {
        // Hex-encoded SHA-256 of the UTF-8 bytes, used only to compare stamps.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
