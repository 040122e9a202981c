/*
 * Describes typed, numbered extensions and keeps a shared static registry that groups them by
 * name, then by integer code. register files an extension under its own name, creating the inner
 * table on first use. Later lookups through getExtensionTable throw a RuntimeException for any
 * name never registered. The flags byte is a bit set that the create factories build and the
 * is-methods test.
 */
package app.data;

import java.util.Enumeration;
import java.util.Hashtable;

public class Extension {
    /**
     * Bit values combined in flags; a flags value of 6 sets the write and optional bits, so
     * isWritable and isExecutable are true but isReadable is false.
     */
    public static final byte FLAG_READ = 1;
    public static final byte FLAG_WRITE = 2;
    public static final byte FLAG_OPTIONAL = 4;

    // registry name -> (code -> extension)
    public static Hashtable registry = new Hashtable();

    public final String name;
    public final ValueKind type;
    public final int code;
    public final byte flags;
    public final Object data;

    public Extension(String name, ValueKind type, int code,
            byte flags, Object data) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.flags = flags;
        this.data = data;
    }

    /**
     * The extension's own name serves as its registry name; registering another extension with the
     * same name and code replaces the earlier one.
     */
    public static void register(Extension extension) {
        String name = extension.getName();
        Hashtable table = (Hashtable) registry.get(name);
        if (table == null) {
            table = new Hashtable();
            registry.put(name, table);
        }
        table.put(new Integer(extension.getCode()), extension);
    }

    /**
     * Throws rather than returning an empty enumeration when the registry name is unknown.
     */
    public static Enumeration getExtensions(String registryName) {
        return getExtensionTable(registryName).elements();
    }

    public int getCode() {
        return this.code;
    }

    public ValueKind getType() {
        return this.type;
    }

    public boolean isWritable() {
        return ((this.flags & FLAG_WRITE) != 0);
    }

    public boolean isExecutable() {
        return ((this.flags & FLAG_OPTIONAL) != 0);
    }

    public boolean isReadable() {
        return ((this.flags & FLAG_READ) != 0);
    }

    /**
     * Equality uses only code and name, so type, flags and data may differ between equal
     * extensions; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Extension)) {
            return false;
        } else {
            Extension other = (Extension) obj;
            return (this.code == other.code) && this.name.equals(other.name);
        }
    }

    @Override
    public int hashCode() {
        return this.name.hashCode() ^ this.code;
    }

    @Override
    public String toString() {
        String dataClass;
        if (this.data != null) {
            dataClass = this.data.getClass().getName();
        } else {
            dataClass = "null";
        }
        return this.name + ":" + this.code + "[" + dataClass + "]";
    }

    /**
     * Sets only the read bit when explicit is true, otherwise flags are 0; the result is not
     * registered.
     */
    public static Extension create(String registryName, ValueKind type,
            int code, boolean explicit, Object extensionData) {
        return new Extension(registryName, type, code,
                explicit ? FLAG_READ
                        : 0,
                extensionData);
    }

    /**
     * Always sets the write bit, adding the optional bit when optional is true; the read bit is
     * never set.
     */
    public static Extension createWritable(String registryName,
            ValueKind type, int code, boolean optional, Object extensionData) {
        return new Extension(registryName, type, code,
                (byte) (FLAG_WRITE
                         | (optional ? FLAG_OPTIONAL
                                     : 0)),
                extensionData);
    }

    public String getName() {
        return this.name;
    }

    public static Hashtable getExtensionTable(String registryName) {
        Hashtable table = (Hashtable) registry.get(registryName);
        if (table == null) {
            throw new RuntimeException("Extensions not supported by "
                    + registryName + ".");
        } else {
            return table;
        }
    }

    /**
     * The registry name must be known even when declaredExtension is null, which then passes;
     * otherwise only its code is checked against the table.
     */
    public static void requireSupported(String registryName,
            Extension declaredExtension) {
        Hashtable table = getExtensionTable(registryName);
        if (declaredExtension != null) {
            Integer key = new Integer(declaredExtension.getCode());
            if (!table.containsKey(key)) {
                throw new RuntimeException("Extension " + declaredExtension
                        + " not supported by " + registryName + ".");
            }
        }
    }

    /**
     * Returns null for an unknown code in a known registry, but throws for an unknown registry.
     */
    public static Extension getExtension(String registryName, int code) {
        return (Extension) getExtensionTable(registryName)
                .get(new Integer(code));
    }

    public Object getData() {
        return this.data;
    }
}
