/*
 * Builds send targets from the immediate subdirectories of one directory. A null or non-directory
 * argument gives an empty list, plain files are skipped, and getPresentation returns a name-sorted
 * array copy for the combo box.
 */
package com.prinodex.h4j.plugin.reportsend;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class TargetList extends ArrayList<SendTarget> {

    public TargetList(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        
        for (File d : dir.listFiles(new FileFilter() {            
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        })) {        
            add(new SendTarget(d));
        }        
    }

    public SendTarget findTarget(String sDefault) {
        for (SendTarget t : this) {
            // Matching is exact and case-sensitive; when no name matches, the method returns null.
            if (sDefault.equals(t.name)) {
                return t;
            }
        }
        return null;
    }

    public SendTarget[] getPresentation() {
        SendTarget[] targets = this.toArray(new SendTarget[this.size()]);
        // Sorting the copy leaves the list itself in listFiles order.
        Arrays.sort(targets);
        return targets;
    }

}
