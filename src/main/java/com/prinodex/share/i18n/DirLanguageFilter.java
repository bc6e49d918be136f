package com.prinodex.share.i18n;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Chooses a language set based on a regular expression applied to the file names in a directory
 */
public abstract class DirLanguageFilter {
  private FilenameFilter filter;
  private Pattern pattern;
    private int group;

    /**
     * Accepts every name, so with this default only the pattern decides which files count.
     */
    private static FilenameFilter defaultFilter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return true;
      }};

  public DirLanguageFilter(Pattern pattern) {
      this(pattern, 0);
  }
    /**
     * Group 0 is the whole match, so the entire matched text becomes the abbreviation.
     */
    public DirLanguageFilter(Pattern pattern, int group) {
        this(defaultFilter, pattern, group);
    }
  public DirLanguageFilter(FilenameFilter filter, Pattern pattern) {
    this(filter, pattern, 0);
  }
    /**
     * The filter narrows the directory listing, the pattern is searched anywhere in each remaining
     * name, and the group picks the abbreviation.
     */
    public DirLanguageFilter(FilenameFilter filter, Pattern pattern, int group) {
        this.filter = filter;
        this.pattern = pattern;
        this.group = group;
    }

  /**
   * Return true if the Language is to be included in the list
   */
  public abstract boolean accept(File dir, String abbrev);
  /**
   * Returns the label that is to be associated with the abbreviation
   */
  public abstract String getLabel(File dir, String abbrev);
  public FilenameFilter getFilter() {
    return filter;
  }
  public Pattern getPattern() {
    return pattern;
  }
    public int getGroup() {
        return group;
    }
}
