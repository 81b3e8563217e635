/*
 * Stand-in for the host program's data folder lookup: the host program is not in this repository.
 * The folder is the system property taxengine.data.dir, read on each call, else a folder under the
 * user's home.
 */
package com.pritelor.taxengine.core.data;

import java.nio.file.Path;

public final class DataPaths {
    private static final DataPaths INSTANCE = new DataPaths();

    public static DataPaths get() { return INSTANCE; }

    public Path dataDir() {
        String configured = System.getProperty("taxengine.data.dir");
        return configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".pritelor-taxengine")
                : Path.of(configured);
    }
}
