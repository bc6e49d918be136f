/*
 * Loads, repairs and exposes the application's h4w.ini settings file, and prepares what depends on
 * it at startup. getIniFile restores the file from its backup when it is missing or empty, or else
 * refreshes the backup, and then builds an Ini. The constructor reads the Settings section,
 * resolves the configuration directory and report rules, brings the choice-list sections in line
 * with the symbol tables, writes the file, applies fonts and loads plugin classes from jars. Most
 * accessors read the cached Settings section held in _set, so init must run before any of them.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.plugins.HolterPlugin;
import com.prinodex.h4j.plugins.HolterPlugins;
import com.prinodex.share.BaseIni;
import com.prinodex.share.ConfigFile;
import com.prinodex.share.Coord;
import com.prinodex.share.DataDict;
import com.prinodex.share.Feature;
import com.prinodex.share.Files;
import com.prinodex.share.InfoFile;
import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.NEMMainFrame;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.Reports;
import com.prinodex.share.Res;
import com.prinodex.share.RuleFileError;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.SectionDict;
import com.prinodex.share.StrList;
import com.prinodex.share.Unzip;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.awt.Font;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Ini extends BaseIni {
    private static NMLogger logger = NMLogger.getLogger( Ini.class );

    /**
     * Name of the default configuration file in the config directory; setConfigDir compares its
     * modification time with the application jar, and it is the last fallback configuration.
     */
    private static final String DefIni = "default.ini";

    public static final String NewInstall = ".newInstall";

    public static final String RepMod = "report.mod";

    /**
     * Preferred fallback configuration, chosen over default.ini when it exists in the config
     * directory.
     */
    private static final String S000 = "s000.ini";

    public static final String F_Set = "Settings";

    public static final String F_EraseLast = "EraseLast";

    public static final String F_FtpGetDir = "FtpGetDir";

    /**
     * Key path "Settings/FtpGetDir", written by setDefaultFTPDir through rep.
     */
    private static final String CurrentFTPDir = F_Set + "/" + F_FtpGetDir;

    public static final String F_StFlash = "PcmciaFlashPath";

    private static final String F_Network = "Network";

    private static final String F_DMY = "DateFormat";

    public static final String F_FakeTime = "FakeTime";

    static final String F_EraseFile = "EraseFile";

    /**
     * Key path "Settings/ConfigDir", read by setConfigDir and filled with "set" when blank.
     */
    private static final String ConfigDir = F_Set + "/ConfigDir";

    /**
     * Set by setConfigDir; a relative setting is resolved against S.dirWork().
     */
    private String _configDir;

    /**
     * Null when the ini has no debug section; isDebug, debugB and debugS all test for that null.
     */
    private Sect _debug;

    /**
     * The Settings section, created by init if missing; it is replaced when init runs again after
     * a reread.
     */
    private Sect _set;

    /**
     * Original UI fonts, captured by the first setFonts call that gets past its early return, so
     * that later calls scale or restore from the originals.
     */
    private Font[] _font1;

    private int _maxDirnameWidth;

    Coord _coord;

    /**
     * Directory that holds the ini file; WorkingAnalysis and ReportList.xls are looked up under
     * it.
     */
    private File workDir;

    /**
     * Filled by loadPlugins with only the instances that HolterPlugins.isAllowed accepts.
     */
    private List<HolterPlugin> plugins = new ArrayList<HolterPlugin>();

    boolean autoReprocess() {

        // True when the AutoReprocess setting is on, or when the options object reports basic
        // mode.
        return _set.booleanValue( "AutoReprocess" ) || Opt.optInstance.isBasic();

    }

    int getAnnotate() {

        return _set.intValue( DataDict.Annotate );

    }

    String configDir() {

        return _configDir;

    }

    boolean debugB( String v ) {

        // Returns false when there is no debug section at all; a missing field is left to the Fake
        // return behavior of Sect.
        return _debug == null ? false : _debug.booleanValue( v,
                Sect.EFieldReturnBehavior.Fake );

    }

    String debugS( String v ) {

        // Returns null when there is no debug section; a missing field uses the Null return
        // behavior.
        return _debug == null ? null : _debug.fieldValue( v, Sect.EFieldReturnBehavior.Null );

    }

    int dirRefr() {

        return _set.intValue( "RefreshDir", Sect.EFieldReturnBehavior.Fake );

    }

    String fakeTimeBeg() {

        return _set.fieldValue( F_FakeTime, Sect.EFieldReturnBehavior.Null );

    }

    public File flashFile() {

        return new File( flashFn() );

    }

    public String flashFn() {

        // flash.dat lives in the current patient directory returned by curDir().
        return S.buildFileName( curDir(), "flash.dat" );

    }

    public String currentPatientFilePath( String fname ) {

        return S.buildFileName( curDir(), fname );

    }

    boolean grid() {

        return _set.booleanValue( "Grid" );

    }

    boolean isAutoSeq() {

        return _set.booleanValue( "AutoSequence", Sect.EFieldReturnBehavior.Fake );

    }

    boolean isDebug() {

        return _debug != null;

    }

    boolean isPatEnhanced() {

        return _set.booleanValue( "EnhancedPatient", Sect.EFieldReturnBehavior.Fake );

    }

    /** Activate research features */
    boolean isResearch() {

        // Any research level above zero turns research features on.
        return research() > 0;

    }

    public boolean isTF() {

        return _set.booleanValue( "tf", Sect.EFieldReturnBehavior.Fake );

    }

    int maxDirnameWidth() {

        return _maxDirnameWidth;

    }

    // returns number of strip copies to print for auto-print
    public int printCount() {

        // Basic mode forces zero copies, whatever AutoPrint holds.
        return Opt.optInstance.isBasic() ? 0 : _set.intValue( "AutoPrint" );

    }

    int research() {

        return _set.intValue( "research", Sect.EFieldReturnBehavior.Fake );

    }

    public boolean reviewBar() {

        return _set.booleanValue( "ReviewBar" );

    }

    boolean writeNewDr() {

        return _set.booleanValue( "SaveNewDr", Sect.EFieldReturnBehavior.Fake );

    }

    public Sect set() {
        return _set;
    }

    boolean setB( String fld ) {

        return _set.booleanValue( fld );

    }

    // sets date format
    void setDateFormat() {

        // A DateFormat of 0 passes true to MDate.setDMY; any other value passes false.
        MDate.setDMY( _set.intValue( "DateFormat" ) == 0 );

    }

    // generic setting
    String setF( String fld ) {

        return _set.fieldValue( fld );

    }

    boolean stripSeconds() {

        return _set.booleanValue( "StripSeconds" );

    }

    boolean isEditAuto() {

        return ( _set.booleanValue( "IsEditAuto", Sect.EFieldReturnBehavior.Fake ) );

    }

    /**
     * Example: when h4w.ini is zero bytes and h4w.ini.backup exists, the user is told and the
     * backup is copied over it. When h4w.ini has content, it is copied over the backup, so the
     * backup holds the last non-empty file seen at startup.
     */
    public static Ini getIniFile( File workDir ) {
        
        try {
            
            File f = new File( workDir, "h4w.ini" );
    
            // Back up h4w.ini, or restore it from the backup if it is
            // missing or empty.
            File backupFile = new File( f + ".backup" );
                    
            if ( ! f.exists() || f.length() == 0 ) {
                
                logger.debug( "h4w.ini was missing or zero length" );
                
                if ( backupFile.exists() ) {
                    logger.debug( "Using backup file instead" );    
                    // Shows the restore message on the application's top frame before copying, so
                    // ApplicationView must already be available.
                    JOptionPane.showMessageDialog( ApplicationView.getInstance().getTopFrame(), Symbol.H4WINI_Restore );
                    Files.copyFile( backupFile, f );
                } else {
                    logger.debug( "No backup file found.  Continuing blindly" );
                }
                
            } else {
                
                logger.debug( "Creating backup file " + backupFile );
                Files.copyFile( f, backupFile );
                
            }
        
            return new Ini( f );
        
        } catch ( IOException e ) {
            
            // A failed copy is rethrown unchecked, so construction does not go on with a
            // half-restored file.
            throw new RuntimeException( e );
            
        }
        
    }

    public Ini( File f ) {

        // Accepts either the working directory, in which case h4w.ini inside it is used, or the
        // ini file itself; workDir becomes that directory or the file's parent.
        super( ( f.isDirectory() ) ? new File( f, "h4w.ini" ) : f );

        workDir = ( f.isDirectory() ) ? f : f.getParentFile();

        // Order matters: init creates _set and _debug, setConfigDir may reread the file and call
        // init again, and combo2ini and the defaults below need the final sections before write
        // persists them.
        init();
        setConfigDir();

        combo2ini(); // set ini fields according to combo boxes
        // These defaults are added only when the section is absent, so an existing section keeps
        // its lines.
        addSectionWithValues( "PatientType", Symbol.Patient_Type_Choices
                .getTextList().toArrayS() );
        addSectionWithValues( "SavedStripSort", "Label", "Time" );
        addSectionWithValues( "QTcCalculation", Symbol.QTC_Options.getTextList()
                .toArrayS() );

        super.write();
        setFonts( 0 );
        loadPlugins();
        
        
        getParentDirs();

    }

    private void loadPlugins() {

        // Plugin class names come from the raw lines of an optional plugins section and from jar
        // manifests; the HashSet drops duplicates. Classes are resolved through a loader over the
        // plugin jars whose parent is this class's loader.
        URL[] pluginJarUrls = getPluginJarUrls();
        
        URLClassLoader pluginLoader = new URLClassLoader( pluginJarUrls, this.getClass().getClassLoader() );
        
        Set<String> pluginNames = new HashSet<String>();
        
        Sect sPlugins = getSection( "plugins", Key.SST.AllowNullResult );
        if ( sPlugins != null ) {
            pluginNames.addAll( sPlugins.getRawLines() );
        }

        pluginNames.addAll( getNamesFromJars(pluginJarUrls) );
        
        for ( String s : pluginNames ) {

            try {

                // Each name is instantiated through its no-argument constructor. Any failure, such
                // as an unknown class or one that is not a HolterPlugin, is logged, and the
                // remaining names are still tried.
                HolterPlugin plugin = (HolterPlugin) Class.forName(s, true, pluginLoader).newInstance();

                if ( HolterPlugins.isAllowed( plugin ) ) {
                    plugins.add( plugin );
                }

            } catch ( Exception e ) {
                logger.error( "Failed to load plugin " + s, e );
            }

        }

    }

    /**
     * Collects plugin class names from every jar, in jar order; a jar that cannot be read adds
     * nothing.
     */
    private Collection<? extends String> getNamesFromJars( URL[] pluginJarUrls ) {
    
        List<String> names = new ArrayList<String>();
        
        for ( URL url : pluginJarUrls ) {
            
            addPluginNames( names, url );
        }
        
        return names;
        
    }

    private void addPluginNames( List<String> names,  URL url ) {

        
        try {

            // Reads only the manifest; a jar without one, or without the x-holter-plugin main
            // attribute, contributes no names.
            JarInputStream jis = new JarInputStream(url.openStream());   
            Manifest manifest = jis.getManifest();
            if ( manifest == null ) {
                return;
            }
            Attributes attrs = manifest.getMainAttributes();
            
            String value = attrs.getValue("x-holter-plugin");
            
            if ( value == null ) {
                return;
            }
            
            // Names may be separated by commas, whitespace or both; "a.One, b.Two c.Three" gives
            // three names.
            String[] values = value.split("[,\\s]+");
            
            if ( null != values ) {
            
            for ( String v : values ) {
                names.add(v );
            }
            }


        } catch ( IOException e ) {

            logger.error( "Unable to open jar file", e );

        }

        
        
    }

    /**
     * Jars are looked for in a plugins directory beside the ini file. With no such directory an
     * empty array is returned, and the loader then has no extra jars.
     */
    private URL[] getPluginJarUrls() {

        File iniFile = getFile();
        
        File pluginsDir = new File( iniFile.getParentFile(), "plugins" );
        
        if ( ! pluginsDir.isDirectory() ) {
            return new URL[0];
        }
        
        File[] plugins = pluginsDir.listFiles( new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                
                // Only names ending in ".jar" are accepted; other files in the directory are
                // ignored.
                if ( name.endsWith(".jar") ) {
                    return true;
                }
                
                return false;
            } } );
        
        List<URL> urls = new ArrayList<URL>();
        
        for ( File f : plugins ) {
            try {
                // A file whose URL cannot be formed is logged and left out, and the other jars are
                // still used.
                urls.add( f.toURL() );
            } catch ( MalformedURLException e ) {
                logger.error( "Invalid Plugin URL", e );
            }
        }
        
        return urls.toArray( new URL[urls.size()] );
        
    }

    /**
     * Returns the loaded plugins that are instances of type, in load order; passing
     * HolterPlugin.class returns them all.
     */
    public <T extends HolterPlugin> List<T> getPlugins( Class<T> type ) {

        List<T> list = new ArrayList<T>();
        
        for ( HolterPlugin p : plugins ) {
            
            if ( type.isInstance(p) ) {
                list.add( type.cast(p) );
            }
            
        }
        
        return list;
        
    }

    /**
     * Creates WorkingAnalysis under workDir on first use; if that name exists but is not a
     * directory, startup cannot continue, so it throws.
     */
    public File getLocalAnalysisDirectory() {
    
        File f = new File( workDir, "WorkingAnalysis" );

        if ( ! f.exists() ) {
            f.mkdirs();
        } else if ( ! f.isDirectory() ) {
            throw new RuntimeException( f + " is not a directory.  Cannot continue" );
        }

        return f;
        
    }

    /**
     * A file argument is reduced to its parent directory. The absolute path is stored in
     * CurrentPatientForIPC and written at once, so other processes reading the ini see it.
     */
    public void setLocalAnalysisDirectory( File f ) {

        logger.debug( "Setting local analysis directory to " + f );
        
        if ( f.isFile() ) {
            f = f.getParentFile();
        }
        
        setField( DataDict.CurrentPatientForIPC, f.getAbsolutePath() );
        write();
        
    }

    public String getCurrentLocalAnalysisDirectorySetting() {

        return getFieldText( DataDict.CurrentPatientForIPC );
        
    }

    /**
     * Fills the section with values only when it does not exist yet; an existing section, even an
     * empty one, is left unchanged.
     */
    private void addSectionWithValues( String sectName, String... values ) {

        Sect s = getSection( sectName, Key.SST.AllowNullResult );
        
        if ( null == s ) {

            s = getSection( sectName, Key.SST.AddIfMissing );

            for ( String str : values ) {
                s.appendLine( str );
            }

        }

    }

    /**
     * Rebuilds the cached sections and the Coord from the current file contents. The Opt object is
     * built from the Registration and Network settings, and its reference is not kept here.
     */
    private void init() {

        _set = getSection( F_Set, Key.SST.AddIfMissing );
        _debug = getSection( "debug", Key.SST.AllowNullResult );
        // Coord state is stored under the "Coord" name in Settings and persisted by exit.
        _coord = new Coord( set(), "Coord" );
        new Opt( _set.fieldValue( "Registration" ), _set.intValue( F_Network ) );
    }

    boolean askTwave() {

        // When ConfirmTwave is off, the answer is yes without asking; otherwise the user is asked.
        boolean /* yes */Result = !_set.booleanValue( "ConfirmTwave" );
        if ( !Result ) {
            Result = YesOrNoUtil.ask( Rel.RelabelTwave );
        }
        return Result;

    }

    void exit() {

        _coord.save();

    }

    private void setConfigDir() {

        // Example: a blank ConfigDir becomes "set" and is written back; being relative, it is then
        // resolved under S.dirWork(), and the directory is created if it is missing.
        _configDir = f( ConfigDir );
        if ( S.isBlank( _configDir ) ) {
            _configDir = "set";
            rep( ConfigDir, _configDir );
        }
        if ( !S.isDirAbs( _configDir ) ) {
            _configDir = S.buildFileName( S.dirWork(), _configDir );
        }
        if ( !S.isDir( configDir() ) ) {
            S.mkdir( configDir(), true );
        }
        // if jar more recent than default.ini, run set command.
        long lastApp = new File( S.dirWork() + S.getApplicationKey()
                + ".jar" ).lastModified();
        long lastConf = new File( S.buildFileName( configDir(), DefIni ) )
                .lastModified();
        if ( lastApp > lastConf ) {
            S.jexec( "set", true, "-q" );
            super.reread( Key.KST.Kfatal );
            init();
        }
        Unzip.close( null );
        // If the configured H4W configuration file is absent from the config directory, the name
        // falls back to s000.ini when that exists, else to default.ini.
        File f = new File(configDir(), getFieldText(DataDict.H4WConfigurationFile));
        if ( !f.isFile() ) {
            setFieldText(DataDict.H4WConfigurationFile, S.fileExists( configDir(), S000 )
                    ? S000
                    : DefIni );
        }

        // Report rules come from ReportList.xls in workDir; initReportRules never returns null, so
        // ruleFile is always usable.
        ruleFile = initReportRules(workDir);

        new Rules( configDir(), ruleFile );

    }

    /**
     * Each of the three read errors is reported and yields an empty Reports, so startup continues
     * with no reports instead of failing.
     */
    private Reports initReportRules(File workDir) {

        File rulesFile = new File( workDir + "/ReportList.xls" );

        try {

            return new Reports( rulesFile );

        } catch ( IOException e ) {

            S.err( "Cannot open " + rulesFile + ".  Reports will be empty", e );

        } catch ( IllegalArgumentException e ) {

            S.err( "Invalid format for " + rulesFile
                    + ".  Reports will be empty", e );

        } catch ( RuleFileError e ) {

            S.err( "Error reading " + rulesFile + ".", e );

        }

        return new Reports();

    }

    private Reports ruleFile;

    StrList defaultModArgvHack() {

        return ruleFile.getDefaultModLines();
        
    }

    public StrList defaultModArgvHack(Set<String> selectedReports) {
        
        return ruleFile.getModLines(selectedReports);
        
    }

    public InfoFile info() {

        return NEMMainFrame.instance().getInfo();

    }

    /**
     * Resolves the current configuration file through configFileName, which may reset the setting
     * to default.ini.
     */
    public ConfigFile getDefaultConfigFile() {

        File configFileName = configFileName();
        
        return new ConfigFile( configFileName );

    }

    public ConfigFile getHolterConfigFile() {

        // Always default.ini in the config directory, whatever configuration is currently
        // selected.
        return new ConfigFile( new File( S.buildFileName( _configDir, DefIni ) ) );

    }

    private File configFileName() {

        // When the selected file is missing, the setting is switched to default.ini. If that is
        // also missing, an error is reported, but the File is still returned for the caller to
        // handle.
        File f = new File( _configDir, getFieldText(DataDict.H4WConfigurationFile) );
        if ( !f.isFile() ) {
            setDefaultConfiguration( DefIni );
            f = new File( _configDir, DefIni );
            if ( !f.isFile() ) {
                S.err( "Default config file missing" );
            }
        }
        return f;

    }

    /** set default configuration to a file */
    @Deprecated //use setDefaultConfiguration(ConfigFile) which correctly maintains description as well as filename
    private String setDefaultConfiguration( String fname ) {

        // Updates only the file name, leaving the configuration description as it was.
        setFieldText(DataDict.H4WConfigurationFile, fname);
        return fname;

    }

    public void setDefaultFTPDir( File dir ) {

        // Separators are normalized before the path is stored, and the change is written
        // immediately.
        rep( CurrentFTPDir, S.normalizePathSeparators( dir.toString() ) );
        write();

    }

    /**
     * Makes each direct child of the directory writable through NmsProxy; subdirectories are not
     * recursed into.
     */
    void chmod( File file ) {

        File files[] = file.listFiles();
        for ( int ia = 0; ia < files.length; ia++ ) {
            NmsProxy.chmod( files[ia].getAbsolutePath(), "+w" );
        }

    }

    /**
     * Each entry is "Section.Symbol", and the part after the dot names the ini section. The
     * section is rewritten from the symbol's text list when it is missing, has a different length,
     * or differs on any line. RecorderType is synced only on H4 installs.
     */
    private void combo2ini() {

        String age = "Ages.Age";
        String types = "RecTypes.RecorderType";
        // IMPORTANT: in the next 2, if you rename a field then you need to
        // remove the old field in all development ini files
        String combos[] = {
                "Ages.Age",
                "Months.Month",
                "Sexs.Sex",
                "RecTypes.RecorderType" };
        // An h4w.exe in the working directory marks an H4 analysis install.
        boolean isH4 = S.fileExists( S.dirWork(), "h4w.exe" ); // if running H4 analysis software
        l1: for ( int ia = 0; ia < combos.length; ia++ ) {
            String combo = combos[ia];
            // Example: "RecTypes.RecorderType" gives the section name "RecorderType".
            String combo1 = combo.substring( combo.indexOf( '.' ) + 1 );
            StrList list = Symbol.ensureSymbol(combo).getTextList();
            Sect sect = getSection( combo1, Key.SST.AllowNullResult );
            if ( ( isH4 ) || !combo.equals( types ) ) {
                // H4 or not RecTypes (non-logger windows machine) then just
                // do default
                if ( combo.equals( age ) ) {
                    // The Age list gets an extra "-" entry, so an Age section matches only when it
                    // has one more line than the symbol list alone.
                    list.add( "-" );
                }
                if ( sect == null || sect.length() != list.size() ) {
                    // missing or resized section: write the list into it
                    if ( sect == null ) {
                        addSect( combo1 );
                        sect = getSection( combo1 );
                    }
                    sect.rep( list );
                } else {
                    // inspect section
                    for ( int ib = 0; ib < list.size(); ib++ ) {
                        if ( !sect.findFieldLine( ib ).equals( list.getS( ib ) ) ) {
                            sect.rep( list );
                            // After a rewrite, the rest of the comparison for this section is
                            // pointless, so the loop moves to the next combo.
                            continue l1;
                        }
                    }
                }
            }
        }

        // defaults only for H4 analysis.
        if ( !isH4 ) {
            return;
        }
        // RecorderOrder and Batch defaults are added only on H4 installs; non-H4 installs returned
        // above.
        String rorder[] = { "Order = 13 12 8 2 1 3 4 5 6 7 9 10 11" }, batch[] = {
                "Countdown = 0", "NumDrives = 0", "Map       = 0",
                "Start     = 1" };
        addSect( "RecorderOrder", rorder );
        addSect( "Batch", batch );

    }

    /**
     * Returns 0 when the toolbar font is off; a size below 1, or a missing size, becomes 10.
     */
    int toolbarFontSz() {

        int Result = 0;
        if ( _set.booleanValue( "toolbarfont", Sect.EFieldReturnBehavior.Fake ) ) {
            Result = _set.intValue( "toolbarfontsz", Sect.EFieldReturnBehavior.Fake );
            if ( Result < 1 ) {
                Result = 10;
            }
        }
        return Result;

    }

    // returns Ini defined big-font size, or 0 if no big font
    int bigFontSz() {

        // A bigFontSz below 1 becomes 12. Example: bigFont on with no size gives 12.
        int Result = 0;
        if ( _set.booleanValue( "bigFont", Sect.EFieldReturnBehavior.Fake ) ) {
            Result = _set.intValue( "bigFontSz", Sect.EFieldReturnBehavior.Fake );
            if ( Result < 1 ) {
                Result = 12;
            }
        }
        return Result;

    }

    // applies the big-font size (or the saved original fonts) to the UI defaults
    void setFonts( int state ) {

        int sz = bigFontSz();
        // States seen here: 0 at construction, 1 shows a confirmation, and 2 restores the original
        // fonts. States 0 and 2 do nothing when no big font is configured.
        boolean newFont = ( sz > 0 ) && ( state != 2 );
        if ( ( ( state == 0 )
                || ( state == 2 ) )
                && ( sz == 0 ) ) {
            return;
        }
        String type1[] = { "Menu", "MenuItem", "CheckBoxMenuItem", "Label",
                "ComboBox", "CheckBox", "Button", "RadioButton", "TextField",
                "RadioButtonMenuItem" };
        // Originals are captured once, so repeated calls resize from them and not from already
        // enlarged fonts.
        if ( _font1 == null ) { // save original font
            _font1 = new Font[type1.length];
            for ( int ia = 0; ia < type1.length; ia++ ) {
                _font1[ia] = UIManager.getFont( type1[ia] + ".font" );
            }
        }
        for ( int ia = 0; ia < type1.length; ia++ ) {
            Font font = _font1[ia];
            if ( font != null ) {
                if ( newFont ) {
                    // Keeps each original font's name and style and changes only the point size;
                    // for example, a plain Label font becomes 12 pt when sz is 12.
                    font = new Font( font.getFontName(), font.getStyle(), sz );
                }
                UIManager.put( type1[ia] + ".font", font );
            }
        }
        // Res.setup runs after the UIManager defaults change, so resources built from them pick up
        // the new fonts.
        Res.setup();
        if ( state == 1 ) {
            S.ok( "$OK.BigFont.Menu" );
        }

    }

    /**
     * Looks in AutoSequence for a "Sequence" line of at least three tokens whose third token
     * matches the prefix case-insensitively; a blank prefix matches a blank third token. With no
     * match, the sequence starts at 1.
     */
    String autoSeq( String prefix ) {

        String Seq = "Sequence";
        Sect sect = getSection( "AutoSequence", Key.SST.AddIfMissing );
        StrList argv = sect.getRawLines();
        int seq = 1, ia, cnt;
        for ( ia = 0; ia < argv.size(); ia++ ) {
            Parse p = new Parse( argv.getS( ia ) );
            cnt = p.cnt();
            if ( cnt >= 3 && p.get( 0 ).equalsIgnoreCase( Seq )
                    && ( ( S.isBlank( prefix ) && S.isBlank( p.get( 2 ) ) ) || p
                    .get( 2 ).equalsIgnoreCase( prefix ) ) ) {
                if ( cnt > 3 ) {
                    // A stored counter is passed through S.range with the bounds 1 and 99999
                    // before use.
                    seq = S.range( 1, 99999, S.atoi( p.get( 3 ) ) );
                }
                break;
            }
        }
        final String Result = S.ltoa( seq, 5, true );
        // The next value wraps: 99999 gives 100000 % 100000 = 0, which Math.max lifts to 1.
        seq = Math.max( 1, ( seq + 1 ) % 100000 );
        String fld = Seq + " " + delimCh() + " \"" + prefix + "\" "
                + seq;
        // A missing line is appended; a matched line is replaced in place. The section is only
        // marked dirty, so the new counter persists on a later write.
        if ( ia >= argv.size() ) {
            argv.add( fld );
        } else {
            argv.set( ia, fld );
        }
        setDirty( true );
        return Result;

    }

    // open a file or comparison view of a set of files
    void openFile() {
        // cmd starts null, so the branch depends only on FakeDlg: without it the normal patient
        // selection runs; with it, the current patient is opened and the command is dispatched.
        String cmd = null;

        ApplicationModelWithPatient model = ApplicationModelWithPatient.model();

        // Add FakeDlg in ini to make argv like FakeDlg:[regen]
        if ( ( cmd != null )
                || ( ( cmd = _set.fieldValue( "FakeDlg", Sect.EFieldReturnBehavior.Null ) ) == null ) ) {

            if ( !Opt.optInstance.isFlash() ) {
                Ini ini = model.ini();
                String curDir = curDir();
                // Precedence: the current directory, then the stored CurrentPatientForIPC path,
                // unless it is null or equals WorkingAnalysis, in which case the first listed
                // patient is used. With an empty list, no patient can be loaded, so it throws.
                if ( curDir != null ) {
                    model.makeCurrentPatient( curDir );
                } else {
                    String oldCurDir = ini
                            .getCurrentLocalAnalysisDirectorySetting();
                    if ( oldCurDir == null
                            || oldCurDir.equals( ini
                            .getLocalAnalysisDirectory().getAbsolutePath() ) ) {
                        Iterator<PatientListEntry> it = model
                                .getPatientList().iterator();

                        if ( it.hasNext() ) {
                            model.makeCurrentPatient( it.next() );
                        } else {
                            throw new RuntimeException(
                                    "Cannot load a patient" );
                        }
                    } else {
                        model.makeCurrentPatient( oldCurDir );
                    }
                }
            }

        } else { // FakeDlg set: open the current patient and run the command
            model.getCurrentPatient().open();
            String beg;
            if ( ( beg = fakeTimeBeg() ) != null ) {
                // When FakeTime is set, its value is applied to the current offset before the
                // command is dispatched.
                Off._cur.set( beg );
            }
        }
        if ( !S.isBlank( cmd ) ) {
            // A command the dispatcher does not recognize is only logged at debug level.
            if ( !H4JFrame.instance.getUICommandDispatcher().cmd( cmd, false ) ) {
                S.debug( "Not found: " + cmd );
            }
        }
    }

    /**
     * Returns null when description is null, when nothing matches, or when two or more files share
     * the description, so only an unambiguous match is returned.
     */
    public ConfigFile getConfigFileByDescription( String description ) {

        List<ConfigFile> files = ConfigFile.load( new File( configDir() ) );
        ConfigFile result = null;
        for ( ConfigFile f : files ) {

            if ( description != null && description.equals( f.getDescription() ) ) {
                if ( result != null ) {
                    return null;
                }
                result = f;
            }

        }

        
        return result;
        
    }

    public void setDefaultConfiguration( ConfigFile cfg ) {

        // Stores both description and file name so they stay consistent; nothing is written to
        // disk here.
        setFieldText(DataDict.H4WConfigDescription, cfg.getDescription());
        setFieldText(DataDict.H4WConfigurationFile, cfg.getFile().getName());        
        
    }

    public float getGridPointScale() {

        // A missing or empty value means a scale of 1; other text goes to Float.parseFloat, which
        // throws NumberFormatException if it is not a number.
        String sScale = getFieldText(DataDict.ScaleFactorCmdGrid);
        if ( sScale == null || "".equals( sScale ) ) {
            return 1;
        }
        return Float.parseFloat( sScale );
        
    }

    public float getDataLineScale() {
        
        String sScale = getFieldText(DataDict.ScaleFactorCmdPoly);
        if ( sScale == null || "".equals( sScale ) ) {
            return 1;
        }
        return Float.parseFloat( sScale );
        
    }

    public int getSTMeasurment() {
        
        return _set.intValue( DataDict.StMeasurement );
        
    }

    public void initializePatient( Patient currentPatient ) {

        // Copies the report header lines and the logo file name from Settings into the patient's
        // Report section. Missing settings become empty strings, so earlier values in the patient
        // are overwritten too.
        String[] fields = new String[] { "line1", "line2", "line3", "line4", "line5",
                "logofilename" };
        
        Sect sFrom = getSection( "Settings" );
        Sect sTo = currentPatient.key().getSection( "Report" );
        
        for ( String fieldName : fields ) {
            String value = sFrom.fieldValue( fieldName, Sect.EFieldReturnBehavior.Null );
            if ( value == null ) {
                value = "";
            }
            sTo.setField( fieldName, value );
            
        }
        
    }

    public int getDefaultStripSort() {

        // An unset StripSortDefault means sort 0; otherwise the stored field is expected to be an
        // Integer.
        Object field = getField(DataDict.StripSortDefault);
        
        if ( field == null ) {
            return 0;
        } else {
            return (Integer) field;
        }
        
    }

    public boolean isAdminMode() {

        // Edit mode alone grants admin mode; otherwise the AdminMode field must be present and
        // true.
        if ( Feature.EDIT_MODE.isActive() ) {
            return true;
        }

        Object field = getField(DataDict.AdminMode);
        
        Boolean b = (Boolean) field;
        
        if ( b != null && b ) {

            return true;
        }
        
        return false;
        
    }

    private Sect getSettings() {
        return getSection( SectionDict.Settings );
    }

}
