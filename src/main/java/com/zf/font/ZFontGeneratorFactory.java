package com.zf.font;

/**
 * The "fontGeneratorFactory" service; the engine renders text with the styles in FontManager.
 */
public class ZFontGeneratorFactory {
}
