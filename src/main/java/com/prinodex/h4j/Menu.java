/*
 * Builds the menu bar from a key resource at the application key, "en" and the given name; each
 * section of that resource becomes one top-level menu. jmAdd walks a section's field lines up to
 * an end index or the first blank line. Each line becomes an item, a separator or a nested submenu
 * framed by a repeated "Nest." marker. Every item gets a lowercased action command, a tooltip and
 * the shared listener. Check-box items and settings items are also kept in static lists, and
 * removeItem removes entries from those lists along with the items.
 */
package com.prinodex.h4j;

import com.prinodex.share.Key;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuListener;

public class Menu extends JMenuBar {

	public static Menu menuInstance;
	/**
	 * Both lists are static, so items from every Menu built are collected together.
	 */
	static List<JMenuItem> _settings = new ArrayList();
	static List<JMenuItem> _check = new ArrayList();
	
	Menu(ActionListener listener, String menu) {
		
		Key key = new Key(getClass().getResource("/"+S.getApplicationKey()+"/en/"+menu));
		String txt = null;
		Sect sect;
		for (int ia = 0; (sect = key.getSection(ia)) != null; ia++) {
			txt = sect.fAnd("Name");
		 	// A leading '$' marks the name as a key, which is resolved through S.ifAnd.
		 	if (txt.charAt(0) == '$') {
			  	txt = S.ifAnd(txt.substring(1));
			}
	      	JMenu jm = new JMenu(txt);
		  	jm.setMnemonic(Sect._and);

		  	jmAdd(listener, jm, sect, 0, sect.length());

		  	// A section that produced no items stays an empty menu; if the listener also handles
		  	// menu events, it is attached, and the lowercased name without '$' becomes the action
		  	// command.
		  	if (jm.getItemCount() == 0 && listener instanceof MenuListener) {
			  	txt = sect.fAnd("Name").toLowerCase();
			    if (txt.charAt(0) == '$') {
				    txt = txt.substring(1);
				}
				jm.addMenuListener((MenuListener) listener);
		  		jm.setActionCommand(txt); // to fill submenu
		  	}
 		  	add(jm);
		}
	}
		
	private void jmAdd(ActionListener listener, JMenu jm, Sect sect, int iBeg, int iEnd) {
	  	String txt = null, action, fld, arg0;
	
	  	boolean subst;

		for (int ia = iBeg; ia < iEnd && !S.isBlank(fld = sect.findFieldLine(ia)); ia++) {
			// For a '$' line the whole rest is the key and its text is looked up now; otherwise
			// the first token is the key and its text is fetched later with fAnd.
			if (subst = (fld.charAt(0) == '$')) {
				arg0 = fld.substring(1);
				txt = S.ifAnd(arg0);
	      	}
			else {
				StringTokenizer p = new StringTokenizer(fld);
				arg0 = p.nextToken();
			}

			// Lines starting with ';' and the Name line produce nothing.
			if (arg0.charAt(0) == ';') continue;
			if (arg0.equalsIgnoreCase("Name")) continue;

			if (arg0.startsWith("Nest.")) {
				int ib;
				for (ib = ia+1; ib < iEnd && !sect.findFieldLine(ib).equals(arg0); ib++) {
				}
				if (ib >= iEnd) S.fatal("Bad nesting: " + arg0);
					
				txt = sect.fAnd(arg0);
				if (txt.charAt(0) == '$') {
					txt = S.ifAnd(txt.substring(1));
				}
				JMenu jm1 = new JMenu(txt);
				jm1.setMnemonic(Sect._and);
					
				jmAdd(listener, jm1, sect, ia+1, ib);
				jm.add(jm1);
				ia = ib;
			}
			else {
				if (arg0.equalsIgnoreCase("separator")) {
					jm.addSeparator();
			  	}
				else {
					if (!subst) {
						txt = sect.fAnd(arg0);
					}
					// An entry whose text is blank adds no item.
					if (!S.isBlank(txt)) {
						JMenuItem item;
						
						action = arg0.toLowerCase(Locale.US);
						
						// ".check" anywhere in the action makes the item a check box.
						if (action.indexOf(".check") > -1) {
							item = new JCheckBoxMenuItem(txt);
							_check.add(item);
						}
						else {
							item = new JMenuItem(txt);
						}

						// The 16-character "menu.review.oxi." prefix is cut, so
						// "menu.review.oxi.trend" becomes "menu.review.trend".
						if (action.startsWith("menu.review.oxi.")) {
							action = "menu.review." + action.substring(16);
						}

						Sect.setAcceleratorMnemonic(item);

						item.setActionCommand(action);
						item.setToolTipText(S.help(action));
						item.addActionListener(listener);

						// The test uses the raw line, so only '$'-prefixed lines beginning exactly
						// "$Menu.Settings." are recorded as settings.
						if (fld.startsWith("$Menu.Settings.")) _settings.add(item);

						jm.add( item);
					}
				}
			}
		} // for-ia
	}

	

	/**
	 * Matches the displayed menu text and removes only the first match.
	 */
	protected boolean removeSubmenu(String menuName) {
		 JMenuBar menu = this;
		 int i;
		 int count;
		 JMenu subMenu;
		 String submenuName;

		 count = menu.getMenuCount();
		 for (i = 0; i < count; i++) {
		  subMenu = menu.getMenu(i);
		  submenuName = subMenu.getText();
		  if (menuName.equals(submenuName)) {
			   menu.remove( i);
			   return( true);
		  }
		 }
		 return( false);
	}

	boolean removeMenu(String action) {
		JMenu m = S.menuGetMenu(this, action);
		if (m != null) remove(m);
		return( m != null);
	}
	
	/**
	 * Also drops the first entry whose action matches, ignoring case, from each static list.
	 */
	boolean removeItem(String action) {
		boolean Result = S.menuRemoveItem(this, action);
		
		for (int ia = 0; ia < _settings.size(); ia++) {
			JMenuItem item = _settings.get(ia);
			if (item.getActionCommand().equalsIgnoreCase(action)) {
				_settings.remove(ia);
				break;
			}
		}

		for (int ia = 0; ia < _check.size(); ia++) {
			JMenuItem item = _check.get(ia);
			if (item.getActionCommand().equalsIgnoreCase(action)) {
				_check.remove(ia);
				break;
			}
		}

		return( Result);
	}
}
