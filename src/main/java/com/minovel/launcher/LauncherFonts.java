/*
 * Supplies the launcher's display and UI fonts. Four TrueType files load once, when the class
 * initializes; any file that fails is replaced by a logical serif or sans-serif font. Each
 * LoadedFont records whether its face came from a bundled file. display and ui pick the bold or
 * regular face from the style's BOLD bit, then derive the requested size and optional italic.
 */
package com.minovel.launcher;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

final class LauncherFonts {
    /**
     * The path is relative to the working directory, so a launcher started from another folder
     * gets the fallbacks.
     */
    private static final LoadedFont DISPLAY_REGULAR = load(
        "Cinzel-Regular.ttf",
        new Font(Font.SERIF, Font.PLAIN, 12));
    private static final LoadedFont DISPLAY_BOLD = load(
        "Cinzel-Bold.ttf",
        new Font(Font.SERIF, Font.BOLD, 12));
    private static final LoadedFont UI_REGULAR = load(
        "Inter-Regular.ttf",
        new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    private static final LoadedFont UI_SEMIBOLD = load(
        "Inter-SemiBold.ttf",
        new Font(Font.SANS_SERIF, Font.BOLD, 12));

    private LauncherFonts() {
    }

    static Font display(int style, float size) {
        boolean bold = (style & Font.BOLD) != 0;
        Font source = bold ? DISPLAY_BOLD.font : DISPLAY_REGULAR.font;
        return derive(source, style, size);
    }

    static Font ui(int style, float size) {
        boolean bold = (style & Font.BOLD) != 0;
        Font source = bold ? UI_SEMIBOLD.font : UI_REGULAR.font;
        return derive(source, style, size);
    }

    /**
     * The regular UI face's family, which is the logical sans-serif family when the bundled file
     * failed.
     */
    static String uiFamily() {
        return UI_REGULAR.font.getFamily();
    }

    static boolean bundledFontsLoaded() {
        return DISPLAY_REGULAR.bundled
            && DISPLAY_BOLD.bundled
            && UI_REGULAR.bundled
            && UI_SEMIBOLD.bundled;
    }

    /**
     * deriveFont(size) keeps the source's style, so bold comes from the chosen face, and ITALIC is
     * OR-ed onto that style rather than replacing it.
     */
    private static Font derive(Font source, int style, float size) {
        Font base = source.deriveFont(size);
        return (style & Font.ITALIC) != 0 ? base.deriveFont(base.getStyle() | Font.ITALIC) : base;
    }

    private static LoadedFont load(String fileName, Font fallback) {
        Path path = Path.of("assets", "fonts", fileName);
        try (InputStream in = Files.newInputStream(path)) {
            Font font = createAndRegister(in);
            return new LoadedFont(font, true);
        } catch (Exception ex) {
            return new LoadedFont(fallback, false);
        }
    }

    private static Font createAndRegister(InputStream in) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, in);
        try {
            // Registering only makes the family known by name to the graphics environment; the
            // returned Font works without it, so a failure is ignored.
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
        } catch (Exception ignored) {
        }
        return font;
    }

    private static final class LoadedFont {
        private final Font font;
        private final boolean bundled;

        private LoadedFont(Font font, boolean bundled) {
            this.font = font;
            this.bundled = bundled;
        }
    }
}
