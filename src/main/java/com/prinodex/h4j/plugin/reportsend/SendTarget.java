/*
 * One send destination: a directory whose last path segment serves as its name, display text, sort
 * key and combo box label.
 */
package com.prinodex.h4j.plugin.reportsend;

import java.io.File;

public class SendTarget implements Comparable<SendTarget> {

    /**
     * Package-private so TargetList.findTarget can match on it directly.
     */
    String name;
    private File dir;
    public File getDir() {
        return dir;
    }

    public SendTarget(File dir) {
        this.dir        = dir;
        this.name        = dir.getName();
    }


    public String getName() {
        return name;
    }
    
    public String getDisplayName() {
        return getName();
    }

    @Override
    public int compareTo(SendTarget other) {
        return getDisplayName().compareTo(other.getDisplayName());
    }
    
    @Override
    public String toString() {
        return getDisplayName();
    }

}
