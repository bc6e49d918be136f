/*
 * Wraps one configuration .ini file as a Key and caches a few values read from its "h.Settings"
 * section: the description and an AnalysisType picked by the patienttype index. The File
 * constructor reads those values in init and then registers a field listener that keeps the cached
 * description in step with later edits to the Description field. load builds one instance for each
 * default or settings file name in a directory. updateValuesFrom rewrites whole sections or single
 * fields from a Properties map, with values taken from a SymbolSet, and then writes the file.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;
import com.prinodex.share.symbol.SymbolSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ConfigFile extends Key {
    private static Logger logger = Logger.getLogger(ConfigFile.class.getName());
    /**
     * Case-insensitive: "Default.ini" and "defaults_B.INI" both match.
     */
    static Pattern defaultsFilePattern = Pattern.compile("(?i)default.*\\.ini");
    /**
     * Case-insensitive "s", three digits, ".ini": "S001.ini" matches, "s01.ini" does not.
     */
    static Pattern settingsFilePattern = Pattern.compile("(?i)s\\d\\d\\d\\.ini");
    final static String Settings = "h.Settings";
    final static String Desc = "Description";
    File file;
    private String description;

    public boolean isDefaultFile() {
        return isDefaultFile;
    }

    private boolean isDefaultFile = false;
    private AnalysisType analysisType;
    private boolean isMagicDefaultFile=false;

    public ConfigFile(File f) {
        super(f);
        this.file = f;
        if (defaultsFilePattern.matcher(f.getName()).matches()) isDefaultFile=true;
        // Case-sensitive suffix test, so "DEFAULT.INI" counts as a default file but not a magic
        // one.
        if (f.getName().endsWith("default.ini")) isMagicDefaultFile=true;
        try {
            // Must run before the listener is added; a FileNotFoundException is rethrown
            // unchecked, so no instance is returned for a missing file.
            init();
            addFieldChangeListener(new FieldChangeListener() {
                @Override
                public void fieldChanged(Key key, Sect section, String fieldName, String oldValue, String newValue) {
                    // Field names compare case-insensitively, so a change to "description" also
                    // updates the cache.
                    if (fieldName.equalsIgnoreCase(Desc)) {
                        ConfigFile.this.description=newValue;
                    }
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public ConfigFile(File to, Key.KST kfatal) {
        // Builds the Key from the path alone; this constructor sets no file field, runs no init
        // and registers no description listener.
        super(to.getPath(), kfatal);
    }

    private void init() throws FileNotFoundException {
        Sect sect = getSection(Settings, Key.SST.AllowNullResult);
        if (sect==null) {
            // With no settings section, the first AnalysisType constant is used and the
            // description stays null.
            analysisType=AnalysisType.values()[0];
            return;
        }
        description=sect.fieldValue(Desc, Sect.EFieldReturnBehavior.Null);
        int patientTypeIndex=sect.intValue("patienttype",Sect.EFieldReturnBehavior.Fake,0);
        // The index selects by declaration order: 0 (the default when the field is absent) gives
        // the first constant; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        analysisType=AnalysisType.values()[patientTypeIndex];
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return getDescription();
    }

    public static List<ConfigFile> load(File dir) {
        //  TODO:  verify the current directory is base dir of config file
        List<ConfigFile> files=new ArrayList<ConfigFile>();
        // Only the names directly inside dir are checked; subdirectories are not descended.
        for (String name: dir.list()) {
            if (defaultsFilePattern.matcher(name).matches() || settingsFilePattern.matcher(name).matches()) {
                files.add(new ConfigFile(new File(dir,name)));
            }
        }
        return files;
    }

    public boolean isPath(String cfgPath) {
        // Suffix match on the absolute path: "cfg\\s001.ini" matches a file at ...\cfg\s001.ini.
        return file.getAbsolutePath().endsWith(cfgPath);
    }

    public AnalysisType getPatientAnalysisType() {
        return analysisType;
    }

    /**
     * return a user visible string representing unique config file name
     */
    public String getConfigurationKey() {
        // Parent directory name, a backslash, then the file name: "site1\\s001.ini".
        return file.getParentFile().getName()+"\\"+file.getName();
    }

    public boolean isDescription(String cfgLabel) {
        if (description!=null) return description.equalsIgnoreCase(cfgLabel);
        return false;
    }

    public Key getKey() {
        return this;
    }

    public void delete() {
        Files.delete(file);
    }

    public void updateValuesFrom(Properties replacements, SymbolSet languageSpecificSymbols) {
        replaceSections(replacements, languageSpecificSymbols);
    }

    private void replaceSections(Properties replacements, SymbolSet languageSpecificSymbols) {
        Map<String,String> prefixMap=new HashMap<String, String>();
        prefixMap.put("FILE",getFile().getName());
        prefixMap.put("DEFAULT","default.ini");
        // Each key is either "Section", replacing the whole section, or "Section/Field", setting
        // one field; the value names a symbol with a prefix such as "<FILE>.title".
        for (Object section : replacements.keySet()) {
            String sSection = (String)section;
            String[] parts=sSection.split("/");
            String symbolNamePattern = replacements.getProperty(sSection);
            Symbol symbol = languageSpecificSymbols.findFirstDefined(expandPrefixes(symbolNamePattern, prefixMap));
            // A pattern with no defined symbol leaves that section or field untouched.
            if (symbol==null) {
                logger.fine("Symbol suffix "+symbolNamePattern+" not mapped.  Ignoring");
                continue;
            }
            // Only the first two slash-separated parts are used; "A/B/C" sets field B in section
            // A.
            if (parts.length>1) {
                Sect sect=getSection(parts[0], Key.SST.AddIfMissing);
                sect.setField(parts[1], symbol.getText());
                continue;
            }
            // Removing first means the section ends with exactly the symbol's lines, not old lines
            // plus new.
            removeSect(sSection);
            Sect newSection = getSection(sSection,Key.SST.AddIfMissing);
            newSection.appendLines(symbol.getTextList());
        }
        // Runs once after all keys; an unknown prefix in expandPrefixes throws before this point,
        // so nothing is written.
        write();
    }

    Pattern symbolPattern=Pattern.compile("<(\\w+)>");
    /**
     * For file s001.ini, "<FILE>.title" gives {"s001.ini.title"}, "<DEFAULT>.title" gives
     * {"default.ini.title"}, and "<EITHER>.title" gives both, default first, which is the order
     * findFirstDefined receives them in.
     */
    private String[] expandPrefixes(String symbolNameSuffix, Map<String,String> prefixMap) {
        if (symbolNameSuffix.startsWith("<DEFAULT>")) {
            return new String[] {
                    prefixMap.get("DEFAULT") + symbolNameSuffix.substring("<DEFAULT>".length())
            };
        } else if (symbolNameSuffix.startsWith("<FILE>")) {
            return new String[] {
                    prefixMap.get("FILE") + symbolNameSuffix.substring("<FILE>".length())
            };
        } else if (symbolNameSuffix.startsWith("<EITHER>")) {
            return new String[] {
                    prefixMap.get("DEFAULT")+symbolNameSuffix.substring("<EITHER>".length()),
                    prefixMap.get("FILE")+symbolNameSuffix.substring("<EITHER>".length()),
            };
        }
        throw new RuntimeException("Unknown key in symbol pattern "+symbolNameSuffix);
    }

    @Deprecated
    public boolean isMagicDefaultFile() {
        return isMagicDefaultFile;
    }

    public List<String> getSelectedReports() {
        String selection = (String) getField(DataDict.SelectedReports);
        if (selection==null) return null;
        // Splits on commas plus any following spaces: "A, B,C" gives [A, B, C]; the list is
        // fixed-size because Arrays.asList backs it with the array.
        String[] strings = selection.split(", *");
        return Arrays.asList(strings);
    }
}
