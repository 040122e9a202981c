/*
 * Checks the Extension registry that DescriptorOptions.initialize fills, keyed by an options
 * type's full name and a field number, together with ByteString's equality, hashing and text
 * encodings.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.descriptor.DescriptorOptions;

import org.junit.Test;

public class DataTypesTest {
    static final String MESSAGE_OPTIONS = "com.mato.ndk.google.protobuf.DescriptorProtos.MessageOptions";
    static final String ENUM_OPTIONS = "com.mato.ndk.google.protobuf.DescriptorProtos.EnumOptions";

    @Test
    public void descriptorOptionsRegisterTheirExtensions() {
        // initialize must run before the lookups; the same number under another options type
        // (50001 under enum options) finds nothing and gives null.
        DescriptorOptions.initialize();
        assertSame(DescriptorOptions.messageExtensionLegacy, Extension.getExtension(MESSAGE_OPTIONS, 50001));
        assertSame(DescriptorOptions.messageExtensionPrimary, Extension.getExtension(MESSAGE_OPTIONS, 50002));
        assertSame(DescriptorOptions.enumExtension, Extension.getExtension(ENUM_OPTIONS, 50003));
        assertEquals(Boolean.TRUE, DescriptorOptions.messageExtensionPrimary.getData());
        assertEquals(FieldFormat.FieldType.BOOL, DescriptorOptions.enumExtension.getType());
        assertNull(Extension.getExtension(ENUM_OPTIONS, 50001));
        try {
            // requireSupported throws when the extension belongs to a different options type, and
            // getExtensions throws for a type name that was never registered.
            Extension.requireSupported(ENUM_OPTIONS, DescriptorOptions.messageExtensionLegacy);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            Extension.getExtensions("no.such.Options");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void byteStringEqualityAndHash() {
        ByteString a = ByteString.of(new byte[] {1, 2});
        ByteString b = new ByteString(new byte[] {1, 2});
        assertEquals(a, b);
        // 1955 equals seeding with the length and folding each byte as h*31+b: 2, then 63, then
        // 1955; the empty ByteString is expected to hash to 1, not 0.
        assertEquals(1955, a.hashCode());
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a.getHash(), b.getHash());
        assertEquals(a.getHash().hashCode(), b.getHash().hashCode());
        ByteString c = ByteString.of(new byte[] {2, 1});
        assertNotEquals(a, c);
        assertNotEquals(a.getHash(), c.getHash());
        // A trailing zero byte makes the contents differ, so length takes part in equality.
        assertNotEquals(a, ByteString.of(new byte[] {1, 2, 0}));
        assertEquals(1, ByteString.EMPTY.hashCode());
        // é encodes in UTF-8 as C3 A9, the same two bytes Latin-1 gives for "Ã©", so both
        // ByteStrings are equal.
        assertEquals(ByteString.encodeUtf8("\u00e9"), ByteString.encodeLatin1("\u00c3\u00a9"));
    }
}
