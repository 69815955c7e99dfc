import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no AAR on a class path, so this unzips the classes.jar (and libs/*.jar)
 * of each AAR in args[0] (a path list) into the classes directory args[1], skipping unchanged files.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        // An empty segment, from a leading or doubled separator or an empty args[0], is skipped
        // rather than opened.
        for (String aar : args[0].split(File.pathSeparator)) {
            if (aar.isEmpty()) {
                continue;
            }
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unpack(new ZipInputStream(zip.getInputStream(entry)), out);
                    }
                }
            }
        }
    }

    private static void unpack(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            // Manifests and signature files of every jar would all land at the same paths in the
            // shared output, so META-INF is left out.
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            Path target = out.resolve(entry.getName());
            // On a ZipInputStream, readAllBytes stops at the end of the current entry, so bytes
            // holds just this one file.
            byte[] bytes = jar.readAllBytes();
            // An existing file of equal byte length is left untouched; contents are not compared.
            if (Files.exists(target) && Files.size(target) == bytes.length) {
                continue;
            }
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
        }
    }
}
