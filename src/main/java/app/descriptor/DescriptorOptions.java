/*
 * Builds three boolean extension descriptors, two on message options and one on enum options, and
 * registers each with Extension once, when the class is first initialized.
 */
package app.descriptor;

import app.data.Extension;
import app.data.FieldFormat;

public final class DescriptorOptions {
    public static final Extension enumExtension;
    public static final Extension messageExtensionLegacy;
    public static final Extension messageExtensionPrimary;

    static {
        // All three share the BOOL type but each gets its own field number, with default values
        // false, true and false in that order.
        FieldFormat.FieldType fieldType = FieldFormat.FieldType.BOOL;
        messageExtensionLegacy = Extension.create("com.mato.ndk.google.protobuf.DescriptorProtos.MessageOptions", fieldType, 50001, false, new Boolean(false));
        messageExtensionPrimary = new Extension("com.mato.ndk.google.protobuf.DescriptorProtos.MessageOptions", fieldType, 50002, (byte) 0, new Boolean(true));
        enumExtension = new Extension("com.mato.ndk.google.protobuf.DescriptorProtos.EnumOptions", fieldType, 50003, (byte) 0, new Boolean(false));
        Extension.register(messageExtensionLegacy);
        Extension.register(messageExtensionPrimary);
        Extension.register(enumExtension);
    }

    /**
     * The body is empty; calling it only forces the class to load, which runs the static block a
     * single time.
     */
    public static void initialize() {
    }
}
