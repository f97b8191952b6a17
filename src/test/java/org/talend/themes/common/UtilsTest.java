/*
 * Checks, case by case, how Utils turns text into a size: resolveSize finds a size after an '@' in
 * a name, and readSize parses the bare 'WxH' form, giving null for anything else.
 */
package org.talend.themes.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;

/**
 * Sizes from names.
 */
public class UtilsTest {

    @Test
    public void sizeFromName() {
        assertEquals(new Point(16, 24), Utils.resolveSize("icons/name@16x24.png"));
        // The '@' in the folder name is ignored; the size comes from the one in the last part of
        // the path.
        assertEquals(new Point(32, 32), Utils.resolveSize("a@b/name@32x32"));
        assertEquals(new Point(16, 16), Utils.readSize("16x16"));
    }

    @Test
    public void noSizeInText() {
        assertNull(Utils.resolveSize("icons/name.png"));
        // An '@' with nothing after it gives no size.
        assertNull(Utils.resolveSize("name@"));
        assertNull(Utils.readSize(" "));
    }

    @Test
    public void malformedSize() {
        assertNull(Utils.resolveSize("name@16.png"));
        assertNull(Utils.readSize("2x"));
        // Exactly two numbers are accepted; a third part makes the text invalid.
        assertNull(Utils.readSize("16x16x1"));
        assertNull(Utils.readSize("axb"));
    }
}
