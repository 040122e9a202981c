/*
 * Supplies an internal and an external directory for a caller's files.
 */
package app.sdk;

import java.io.File;

public interface StorageLocation {
    File getInternalDir();

    File getExternalDir();
}
