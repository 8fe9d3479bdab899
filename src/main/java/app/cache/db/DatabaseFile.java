/*
 * Names the cache database files; getFileName appends ".db" to each constant's base name, so CORE
 * yields "core.db".
 */
package app.cache.db;

public enum DatabaseFile {
    CORE("core"),
    PP("pp"),
    REPORT("report"),
    IAC("iac"); // for IAC

    public String name;

    DatabaseFile(String value) {
        name = value;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return getName().concat(".db");
    }

}
