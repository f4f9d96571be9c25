/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.common.ui.oss.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/** Cached SWT colours, fonts and images, freed by dispose. */
public class SWTResourceManager {

    private static final Map<String, Font> fonts = new HashMap<>();
    private static final Map<String, Image> images = new HashMap<>();

    /** System colours belong to the display, which caches and frees them. */
    public static Color getColor(int systemColorId) {
        return Display.getCurrent().getSystemColor(systemColorId);
    }

    public static Font getFont(String name, int height, int style) {
        return fonts.computeIfAbsent(name + '|' + height + '|' + style,
                key -> new Font(Display.getCurrent(), name, height, style));
    }

    /** A blank 16x16 placeholder icon: the host's icon files are not here. */
    public static Image getOssImage(String name) {
        return images.computeIfAbsent(name, key -> new Image(Display.getCurrent(), 16, 16));
    }

    public static void dispose(Bundle bundle) {
        fonts.values().forEach(Font::dispose);
        images.values().forEach(Image::dispose);
        fonts.clear();
        images.clear();
    }
}
