package com.prinodex.share;

import com.prinodex.ui.NMObserver;

import java.io.File;
import java.io.FileFilter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.event.EventListenerList;

/**
 * Maintains a set of PatientListEntry objects representing patients in one or more directories.
 * Implements the NMObserver interface, firing a patientUpdated event to any
 *  PatientListListeners registered with this object.
 *
 */
public class PatientList extends TreeSet<PatientListEntry> implements NMObserver<PatientListEntry> {
    
    private static NMLogger logger = NMLogger.getLogger(PatientList.class);

    private EventListenerList listeners = new EventListenerList();

    private Map<File,Long> dirs = new HashMap<File,Long>();

    public PatientList() {
        // TreeSet treats entries that compare as 0 as duplicates. The ordering is by parent path,
        // then by name, numeric when both names are all digits. So "9" sorts before "10", and
        // "007" sorts next to "7" but both are kept. All-digit names sort before other names.
        super(new Comparator<PatientListEntry>() {
			public int compare(PatientListEntry o1, PatientListEntry o2) {
				File d1 = o1.getDir();
				File d2 = o2.getDir();
				String n1 = d1.getName();
				String n2 = d2.getName();
				String p1 = d1.getParent();
				String p2 = d2.getParent();
				int r = p1.compareTo(p2);
				if(r != 0) {
					return r;
				}
				else if(integer.matcher(n1).matches() && integer.matcher(n2).matches()) {
					// Names of any length are compared by value; equal values fall back to text.
					BigInteger i1 = new BigInteger(n1);
					BigInteger i2 = new BigInteger(n2);
					int c = i1.compareTo(i2);
					return c != 0 ? c : n1.compareTo(n2);
				}
				else if(integer.matcher(n1).matches() != integer.matcher(n2).matches()) {
					// When only one name is numeric, the numeric one sorts first.
					return integer.matcher(n1).matches() ? -1 : 1;
				}
				else {
					// When neither name is numeric, plain string order applies.
					return n1.compareTo(n2);
				}
			}        	
        });
    }
    public PatientList(File dir) {
        this();
        addDir(dir);
    }
    private void loadDir(File dir) {
        logger.debug("Loading dir "+dir);
        if(!dir.exists()) {
            logger.debug("dir does not exist: "+dir);
            return;
        }
        // The time is recorded before listing, so anything changed during the listing gives a
        // different time and is reloaded on the next poll.
        long lastModifiedTime=dir.lastModified();
        dirs.put(dir,lastModifiedTime);
        for(File f: dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            })) {
            PatientListEntry entry = new PatientListEntry(f);
            // Only new entries are added; entries whose directory has disappeared stay in the set.
            if(!contains(entry)) {
                logger.debug("found new entry "+entry);
                entry.addObserver(this);
                add(entry);
            }
        }
    }
    @Override
    public boolean add(PatientListEntry e) {
        return super.add(e);
    }
    public void poll() {
        // loadDir only replaces the value for an existing key, so the map is not structurally
        // changed during this loop.
        for(Map.Entry<File,Long> e: dirs.entrySet()) {
            File dir = e.getKey();
            long time = e.getValue();
            if(time!=dir.lastModified()) {
                // Reload directories that have changed
                logger.debug("Dir "+dir+" modified since last poll.  Re-loading");
                loadDir(dir);
            }
        }
        for(PatientListEntry e: this) {
            try {
                // A failure in one entry is logged and does not stop the rest from updating.
                e.updateCache();
            } catch(Exception e1) {
                logger.error("Error updating patient cache",e1);
            }
        }
    }
    public void addListListener(PatientListListener l) {
        listeners.add(PatientListListener.class, l);
    }
    public void removeListListener(PatientListListener l) {
        listeners.remove(PatientListListener.class, l);
    }

    /**
     * Every registered listener is told about the changed entry; arg is not used.
     */
    public void update(PatientListEntry o, Object arg) {
        for(PatientListListener l: listeners.getListeners(PatientListListener.class)) {
            l.patientUpdated(o);
        }
    }
    public void addDir(File d) {
        logger.debug("Adding "+d+" to patient list");
        // A missing directory keeps 0, which equals lastModified() of a non-existent file. The
        // first poll after the directory appears therefore sees a change and loads it.
        dirs.put(d,(long)0);
        loadDir(d);
    }
    /**
     * Return paths to the patient directories
     */
    public String[] getDirectories() {
        // Paths come out in the set's comparator order.
        ArrayList<String> list=new ArrayList<String>(size());
        for(PatientListEntry e: this) list.add(e.getDir().getPath());
        return list.toArray(new String[list.size()]);
    }
    static final Pattern integer = Pattern.compile("[0-9]+");
}
