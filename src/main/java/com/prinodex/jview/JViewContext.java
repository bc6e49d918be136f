package com.prinodex.jview;

import com.prinodex.h4j.Patient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the rendering commands page by page, sorted by kind
 */
public class JViewContext {

	/**
	 * Commands for one page, sorted by kind. Within each list the order of add() calls is kept.
	 */
	public class Page {
		List<Cmd> grids = new ArrayList<Cmd>(1);
		List<Cmd> rects = new ArrayList<Cmd>(1);
		List<Cmd> images = new ArrayList<Cmd>(1);
		List<Cmd> remainder = new ArrayList<Cmd>(1);

		public int countCommands() {
			return grids.size() + rects.size() + images.size()
					+ remainder.size();
		}

		public boolean isEmpty() {
			return (grids.isEmpty() && rects.isEmpty() && images.isEmpty() && remainder
					.isEmpty());
		}
	}

	/**
	 * Starts at 0, but the constructor increments it, so the first page is 1.
	 */
	int page = 0;
	Map<Integer, CmdAnchor> anchorMap = new HashMap<Integer, CmdAnchor>();
	Page currentPage;
	List<Page> pages = new ArrayList<Page>();
	private Patient patient;

	public JViewContext(Patient patient) {
		this.patient = patient;
		incrementPage();
	}

	public void incrementPage() {
		page++;
		currentPage = new Page();
		pages.add(currentPage);
	}

	public int getPage() {
		return page;
	}

	/**
	 * Get the anchor based on its id
	 * 
	 * @param anchorId
	 * @return the anchor, or null if none has that id
	 */
	public CmdAnchor getAnchor(int anchorId) {
		return anchorMap.get(anchorId);
	}

	/**
	 * Place an anchor at this position, so it can be referenced later
	 * 
	 * @param anchor
	 */
	public void setAnchor(CmdAnchor anchor) {
		// An anchor records the page current when it is added. A later anchor with the same id
		// replaces the earlier one.
		anchor.setPage(page);
		anchorMap.put(new Integer(anchor.getId()), anchor);
	}

	public void add(Cmd cmd) {
		if (cmd instanceof CmdGrid) {
			currentPage.grids.add(cmd);
		} else if (cmd instanceof CmdRect) {
			currentPage.rects.add(cmd);
		} else if (cmd instanceof CmdImage) {
			currentPage.images.add(cmd);
		} else if (cmd instanceof CmdAnchor) {
			// Anchors go only to the map, never into a page list, so they do not count in
			// countCommands().
			this.setAnchor((CmdAnchor) cmd);
		}

		// a form feed ends the current page
		else if (cmd instanceof CmdFormFeed) {
			// The form feed stays on the page it ends. A trailing form feed therefore leaves an
			// empty last page in pages.
			currentPage.remainder.add(cmd);
			incrementPage();
		}

		// every other command
		else {
			currentPage.remainder.add(cmd);
		}
	}

	public void addAll(List<Cmd> newList) {
		for (Cmd c : newList)
			add(c);
	}

	public Patient getPatient() {
		return patient;
	}
}
