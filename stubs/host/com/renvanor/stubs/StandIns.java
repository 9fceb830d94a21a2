/*
 * Stand-in installer for the app's native executables: copies the shell-script stand-ins for
 * libtun2socks.so and libpdnsd.so from stubs/bin into the app's nativeLibraryDir.
 */
package com.renvanor.stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class StandIns {
    private static final String[] EXECUTABLES = {"libtun2socks.so", "libpdnsd.so"};

    private StandIns() {
    }

    /**
     * Copies the executables from stubs/bin (relative to the working directory, the project folder)
     * into nativeLibraryDir, which is set to a new temp folder first when it is null.
     */
    public static void installExecutables(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            if (info.nativeLibraryDir == null) {
                info.nativeLibraryDir = Files.createTempDirectory("nativeLibs").toString();
            }
            Path dir = Files.createDirectories(Paths.get(info.nativeLibraryDir));
            for (String name : EXECUTABLES) {
                Path source = Paths.get("stubs", "bin", name);
                if (!Files.isRegularFile(source)) {
                    throw new IOException("stand-in not found: " + source.toAbsolutePath());
                }
                Path target = Files.copy(source, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                File file = target.toFile();
                if (!file.setExecutable(true, false)) {
                    throw new IOException("cannot make executable: " + target);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
