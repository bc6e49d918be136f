package com.prinodex.jview;

import com.itextpdf.text.BaseColor;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.text.html.HTML;

/**
 * Support modifications to the font, which include color and size (scaling)
 */
public class FontElement extends InlineElement {

	/**
	 * One stack is shared by every font element and holds BLACK at the bottom. Each render pushes
	 * at most one color and pops it again, so nested elements restore the enclosing color.
	 */
	static Stack<BaseColor> colorStack = new Stack<BaseColor>();

	static Map<String, BaseColor> colorMap;
	static {
		colorStack.push(BaseColor.BLACK);
		colorMap = new HashMap<String, BaseColor>();
		colorMap.put("black", BaseColor.BLACK);
		colorMap.put("red", BaseColor.RED);
		colorMap.put("green", new BaseColor(0x33CC33));
		colorMap.put("blue", BaseColor.BLUE);
		colorMap.put("orange", new BaseColor(0xFF9933));
	}

	@Override
	public void render(RenderContext rc, float x, float y) {
		// parse out the color attribute, and push on the stack
		boolean hasColor = false;
		String color = (String) attributes.getAttribute(HTML.Attribute.COLOR);
		BaseColor parseColor = parseColor(color);
		if (parseColor != null) {
			// BaseColor(int) takes the top byte as alpha, 0 for "#112233": push the colour opaque
			colorStack.push(new BaseColor(parseColor.getRGB() | 0xFF000000));
			JViewMain._contentByte.setColorFill(colorStack.peek());
			hasColor = true;
		}

		try {
			super.render(rc, x, y);
		} catch (NumberFormatException e) {
			// a malformed numeric attribute in the content
			e.printStackTrace();
		} finally {
			// Pops only what this call pushed, so the bottom BLACK always stays and peek() below
			// always has a value.
			if (hasColor) {
				colorStack.pop();
			}

			JViewMain._contentByte.setColorFill(colorStack.peek());
		}
	}

	/**
	 * Parse a color attribute result into a BaseColor object
	 */
	public static BaseColor parseColor(String color) {
		if (null == color) {
			return null;
		}

		// "#112233" is parsed as hex into 0x112233. "0x" below takes the same path.
		if (color.startsWith("#")) {
			String hex = color.substring(1);
			int i = Integer.parseInt(hex, 16);
			return new BaseColor(i);
		}

		if (color.startsWith("0x")) {
			String hex = color.substring(2);
			int i = Integer.parseInt(hex, 16);
			return new BaseColor(i);
		}

		// Lowercased, so "Red" and "RED" both match "red".
		BaseColor result = colorMap.get(color.toLowerCase());
		if (null != result) {
			return result;
		}

		// Unknown names give null, the same as a null input.
		return null;

	}

}
