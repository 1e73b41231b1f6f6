/*
 * Gives libcore.io.Linux working symlink, readlink and chmod by routing them to java.nio on the
 * host file system. Each IOException is rethrown as an ErrnoException with one fixed errno per
 * call, whatever its actual cause.
 */
package io.tempage.dorynode;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's part for android.system.Os: Robolectric's libcore.io.Linux leaves symlink, chmod and
 * readlink empty, which InstallNodejs needs; here they act on the real file system.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            // The argument order flips: symlink takes the target first, createSymbolicLink takes
            // the link first.
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException e) {
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        // Index i names mode bit i, so 0755 (binary 111 101 101) yields rwxr-xr-x; bits above 8,
        // such as setuid, are ignored.
        PosixFilePermission[] bits = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < bits.length; i++) {
            if ((mode & (1 << i)) != 0) permissions.add(bits[i]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            throw new ErrnoException("chmod", OsConstants.ENOENT);
        }
    }
}
