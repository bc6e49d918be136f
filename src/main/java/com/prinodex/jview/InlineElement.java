/*
 * Lays out inline content in a row and breaks it across lines. render finds the tallest child
 * first and then places the children left to right. split walks the children against the width
 * left on the line. It keeps a first part and pushes the remainder onto the drawing queue as a
 * copy of the same class, tag and attributes.
 */
package com.prinodex.jview;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An element inside a line (b, i, span, font...): its children are drawn side by side, and it
 * can be split between them, or inside a child, when the line is full.
 */
public class InlineElement extends Element {

	public InlineElement() {
	}

	/**
	 * Draws the children from x to the right, their bottoms lined up, and sets this element's
	 * width and height.
	 */
	@Override
	public void render(RenderContext rc, float x, float y) {
		// The row's height is that of its tallest child, found before any child is placed.
		float height = 0;
		for (Element child : children) {
			height = Math.max(height, child.getHeight(rc));
		}
		float cx = x;
		for (Element child : children) {
			// While only measuring, the loop still runs so that the total width is summed.
			if (rc.isDrawing()) {
				// For example, a row of height 12 and a child of height 9 draw that child at y -
				// 3.
				child.drawInternal(rc, cx, y - (height - child.getHeight(rc)));
			}
			cx += child.getWidth(rc);
		}
		setWidth(cx - x);
		setHeight(height);
	}

	@Override
	public boolean isBlock() {
		return false;
	}

	@Override
	protected boolean isSplittable() {
		return true;
	}

	/**
	 * Keeps the children that fit, and the first part of the child that does not when that one can
	 * be split; the rest goes to the head of the queue in a copy of this element.
	 */
	@Override
	protected Element split(RenderContext rc, float availableWidth, Deque<Element> drawingQueue) {
		float used = 0;
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			float w = child.getWidth(rc);
			// A child fits while the running width stays within availableWidth; an exact match
			// counts as fitting.
			if (used + w <= availableWidth) {
				used += w;
				continue;
			}
			Deque<Element> rest = new ArrayDeque<Element>();
			Element part = child.isSplittable() ? child.split(rc, availableWidth - used, rest) : null;
			// When the very first child neither fits nor splits, null is returned and this element
			// is left whole.
			if (part == null && i == 0) {
				return null;
			}
			InlineElement first = copy();
			first.children.addAll(children.subList(0, i));
			InlineElement second = copy();
			if (part != null) {
				first.children.add(part);
				second.children.addAll(rest);
			} else {
				// The child that neither fit nor split starts the second part unchanged.
				second.children.add(child);
			}
			second.children.addAll(children.subList(i + 1, children.size()));
			// push puts the remainder at the head of the deque, so it is taken next.
			drawingQueue.push(second);
			return first;
		}
		// All children fit, so no split is made.
		return null;
	}

	/**
	 * An empty element of the same class (a FontElement stays one, so both parts get its colour),
	 * tag, attributes and parent.
	 */
	private InlineElement copy() {
		InlineElement e;
		try {
			e = getClass().getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		e.attributes = attributes;
		e.setTag(getTag());
		e.parent = parent;
		return e;
	}
}
