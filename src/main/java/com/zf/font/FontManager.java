/*
 * Holds a process-wide map from FontSize to FontStyleSet that setFonts fills and getFonts reads,
 * so styles must be registered before anything looks them up. A size never set yields null, and a
 * second setFonts for the same size replaces the first. Each FontStyle is a plain mutable bag of
 * rendering values, and a FontStyleSet fixes three of them at indexes 0, 1 and 2 in small, medium,
 * large order.
 */
package com.zf.font;

import java.util.EnumMap;
import java.util.Map;

/**
 * Font styles the engine's font generator renders with, one set of three styles per size.
 */
public class FontManager {
	public enum FontSize {
		BIG, SMALL
	}

	private static final Map<FontSize, FontStyleSet> fonts = new EnumMap<>(FontSize.class);

	public static class FontStyle {
		public float size;
		public float topOffset;
		public float bottomOffset;
		public float sidePadding;
		public boolean antialias;
		public float charSpacing;
		public float lineSpacing;
		public float spaceWidth;
		public int color;
		public boolean shadow;
		public int shadowColor;
		public float shadowRadius;
		public float shadowDx;
		public float shadowDy;
		public float shadowPadding;

		/**
		 * Turns the shadow flag off but leaves shadowColor, radius, offsets and padding as they
		 * were, so a later setShadow must supply all five again.
		 */
		public void setDefaults() {
			size = 16;
			topOffset = 0;
			bottomOffset = 0;
			sidePadding = 0;
			antialias = true;
			charSpacing = 0;
			lineSpacing = 0;
			spaceWidth = 0;
			color = 0xffffffff;
			shadow = false;
		}

		public void setShadow(int color, float radius, float dx, float dy, float padding) {
			shadow = true;
			shadowColor = color;
			shadowRadius = radius;
			shadowDx = dx;
			shadowDy = dy;
			shadowPadding = padding;
		}

		public void setColor(int color) {
			this.color = color;
		}
	}

	public static class FontStyleSet {
		public final FontStyle[] styles;

		public FontStyleSet(FontStyle small, FontStyle medium, FontStyle large) {
			styles = new FontStyle[] { small, medium, large };
		}
	}

	public static void setFonts(FontSize size, FontStyleSet set) {
		fonts.put(size, set);
	}

	public static FontStyleSet getFonts(FontSize size) {
		return fonts.get(size);
	}
}
