package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BuildInfo: read the build information from the release.properties file in
 * the jar and provide this some standard properties in the application
 * This is a mix of build information and other static application properties.
 */
public class BuildInfo
{
    /**
     * Get the copyright string.  This may include substitutions
     * @return the copyright string
     */
    public String getCopyright() {
		return copyright;
	}

	static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

	enum Status {
		/** Used during alpha testing */
        alpha,
		/** Used during beta, no shake-down or removal for release */
        beta,
		/** For public release software */
        release
        }

    /**
     * The build number
     */
    String buildNumber = "unreleased";

    /**
     * the build id
     */
    String buildID = "unknown";

    /**
     * The code revision
     */
    String codeRevision = "uncommitted";

    /**
     * The build time stamp (YYYY-MM-DD_hh-mm-ss)
     */
    String buildTimeStamp = "unknown";

    /**
     * The release status
     */
    String  statusString = null;

    /**
     * A full formatted version string
     */
    String versionString = "(development)";

    /**
     * The name of the software
     */
    private String softwareName = "Holter 5";

    /**
     * Manufacturer long form
     */
    String manufacturerLong = "Acme Cardio Ltd.";

    /**
     * Manufacturer short form
     */
    String manufacturerShort = "Acme";

    /**
     * Manufacturer tagline
     */
    String tagline = "The creators of \"Holter for Windows\"";

    /**
     * The current copyright
     */
    String copyright;

    /**
     * About graphic on the 'About' dialog
     */
    private String aboutGraphic = null;

    /**
     * Main application icon
     */
    private String icon = "/share/all/prinodex-icon.gif";

    /**
     * Map of replacements
     */
    private Map<String,String> substitutionMap = new HashMap<String, String>(0);

	/**
	 * Shared instance, currently unused
	 */
    private static BuildInfo info;

	/**
	 * Get a build information structure from a release properties file.  The default
	 * build information is stored inside the JAR
	 * @param releaseFile release properties file, can be signed
	 * @return a handle
	 */
	public static BuildInfo getInstance(File releaseFile) {
        return new BuildInfo(releaseFile);
    }

	/**
	 * Attempt to get the substitution variables and put them in place
	 * @param releaseFile relese file from which some parameters are picked up, can be signed
	 */
	private BuildInfo(File releaseFile)
	{
		// Jar values load first and act as defaults; the release file can only override them.
		this();
        if (releaseFile.exists()) {
			// Any exception, including an unparsable build time, abandons the remaining overrides,
			// while those already assigned stay.
			try {
				VerificationStream vs = new VerificationStream(releaseFile);
				NameValueMap p = new NameValueMap();
				p.load(vs);
				vs.close();
                // Values are applied only when the signature checks out. An unsigned or mismatched
                // file leaves every jar default in place, including the empty substitution map.
                // The whole file is read before validity is known.
                if (vs.isValid()) {
                    versionString  = useValue(p.getProperty("version"), versionString);
                    statusString = useValue(p.getProperty("status"), statusString);
                    softwareName = useValue(p.getProperty("software.name"), softwareName);
                    tagline = useValue(p.getProperty("tagline"), tagline);
                    manufacturerLong = useValue(p.getProperty("manufacturer.longName"), manufacturerLong);
                    manufacturerShort = useValue(p.getProperty("manufacturer.shortName"), manufacturerShort);
                    buildNumber = useValue(p.getProperty("buildNumber"), buildNumber);
                    buildID = useValue(p.getProperty("buildID"), buildID);
                    aboutGraphic = useValue(p.getProperty("aboutGraphic"), aboutGraphic);
                    icon = useValue(p.getProperty("icon"), icon);

                    String pCopyright = p.getProperty("copyright");
                    if (pCopyright != null){
                        copyright = String.format( pCopyright, yearFormat.format(getBuildTimeStamp()));
                    }
                    collectSubstitutions(p);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Collect the list of all the substitutions, if any
     * @param p
     */
    private void collectSubstitutions(NameValueMap p)
    {
        Map<String,String> sMap = new HashMap<String, String>();
        // Keys of the form "replace <text>" map <text> to the property value, so "replace Foo" =
        // "Bar" gives Foo → Bar. The key must be exactly "replace", then whitespace, then the
        // text.
        Pattern replacePat = Pattern.compile("replace\\s+(.*)");
        Set<String> propNames = p.stringPropertyNames();
        for (String key : propNames) {
            Matcher m = replacePat.matcher(key);
            if (m.matches()) {
                String from = m.group(1);
                sMap.put(from, p.getProperty(key));
            }
        }
        substitutionMap = sMap;
    }

    /**
     * Replacement keys and strings
     * @return list of parameters to replace in strings
     */
    public Map<String, String> getSubstitutionMap()
    {
        return substitutionMap;
    }

    /**
     * Use the property if it is set, otherwise the default value
     * @param property the property to use if there is one
     * @param defaultValue the default value to use if not
     */
    private String useValue(String property, String defaultValue)
    {
        // Only null counts as unset; an empty property value still overrides the default.
        if (null != property)
            return property;
        return defaultValue;
    }

    /**
     * Create a build information structure from the properties embedded in the jar.
     */
    private BuildInfo() {
        try
        {
			// If a resource or key is missing, fields assigned before the failure may be null.
			Properties buildProps = getResourceAsProperties("build-info.properties");
			Properties assemblyProps = getResourceAsProperties("assembly-info.properties");

			// getProperty returns null for a missing key, which replaces the field's initial
			// value. The checks below turn a null build number or ID into "development"; other
			// fields stay null.
			buildNumber = buildProps.getProperty("buildInfo.buildNumber");
			buildID = buildProps.getProperty("buildInfo.buildID");
			codeRevision = buildProps.getProperty("buildInfo.codeRevision");
			buildTimeStamp = buildProps.getProperty("buildInfo.buildTimeStamp");
			statusString = assemblyProps.getProperty("buildInfo.releaseStatus");
			versionString = assemblyProps.getProperty("buildInfo.version");

            Date d = getBuildTimeStamp();
            copyright = String.format( "Copyright %s Acme Cardio Ltd.  All rights reserved.",yearFormat.format(d));

        }
        catch  (Exception e)
        {
            e.printStackTrace();
        }

        if (buildNumber==null) { buildNumber = "development"; }
        if (buildID==null) { buildID = "development"; }

	}

    private void getSignedValuesFromWorkdir()
    {
    }

	/**
	 * Read the base values embedded in the jar
	 */
	private void getDefaultsFromJar() throws IOException {
		Properties buildProps = getResourceAsProperties("build-info.properties");
        Properties assemblyProps = getResourceAsProperties("assembly-info.properties");

		buildNumber = buildProps.getProperty("buildInfo.buildNumber");
		buildID = buildProps.getProperty("buildInfo.buildID");
		codeRevision = buildProps.getProperty("buildInfo.codeRevision");
		buildTimeStamp = buildProps.getProperty("buildInfo.buildTimeStamp");
		statusString = assemblyProps.getProperty("buildInfo.releaseStatus");
		versionString = assemblyProps.getProperty("buildInfo.version");
	}

	private Properties getResourceAsProperties(String name) throws IOException
	{
		// With no leading slash, the name resolves relative to this class's package.
		InputStream stream = getClass().getResourceAsStream(name);
		assert stream!=null;
		Properties props = new Properties();
		props.load(stream);
		return props;
	}

	/**
	 * Get BuildID.
	 *
	 * @return build            ID String
	 */
	public String getBuildID() {
		return buildID;
	}

	/**
	 * Get BuildNumber.
	 *
	 * @return buildNumber as a string
	 */
	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * Returns information about the build
	 * @return a nice string correctly formatted
	 */
	public String getInfoString()
	{
		return "build " + getBuildNumber() + ", build time " + getAsDate(getBuildTimeStampString());
	}

	/**
	 * @param id a date identifier
	 * @return some applicable string
	 */
	public String getAsDate(String id)
	{
		return id;
	}

	/**
	 * Get Code Revision.
	 * @return revision as a string
	 */
	public String getCodeRevision()
	{
		return codeRevision;
	}

    /**
     * Group 1 is the date and group 5 the time.
     */
    static Pattern timestampPattern = Pattern.compile("((\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d))_((\\d\\d)-(\\d\\d)-(\\d\\d))");

    /**
     * Convert the stored timestamp (YYYY-MM-DD_hh-mm-ss) into "YYYY/MM/DD hh:mm:ss".
     * 
     * @return timestamp as a string
     */
	public String getBuildTimeStampString()
	{
        // find allows the stamp to sit inside a longer string. YYYY-MM-DD_hh-mm-ss becomes
        // YYYY/MM/DD hh:mm:ss.
        Matcher m = timestampPattern.matcher(buildTimeStamp);
        if (!m.find()) return "(error finding build time)";
        String dateString = m.group(1);
        String timeString = m.group(5);
		return  dateString.replace('-','/') + " " + timeString.replace('-',':');
	}

	/**
	* @return timestamp as a date
	*/
	public Date getBuildTimeStamp() {
        String s = getBuildTimeStampString();
        // Date.parse reads the string in the local time zone. The error text returned above does
        // not parse and throws IllegalArgumentException.
        return new Date(Date.parse(s));
	}

	/**
	 * @return the release status
	 */
	public Status getReleaseStatus() {
		// Case-insensitive; null, empty or any unknown status counts as alpha.
		if (statusString==null || statusString.equals("") || statusString.equalsIgnoreCase("alpha")) {
			return Status.alpha;
		}
		if (statusString.equalsIgnoreCase("beta")) {
			return Status.beta;
		}
		if (statusString.equalsIgnoreCase("release")) {
			return Status.release;
		}
		return Status.alpha;
	}

	public boolean isAlpha()
	{
		return getReleaseStatus()==Status.alpha;
	}

	public boolean isBeta()
	{
		return getReleaseStatus()==Status.beta;
	}

	/**
	 * Get nice Version String
	 *
	 * @return Version String
	 */
	public String getVersionString() {
		return versionString;
	}

    /**
     * The manufacturer for the disk
     */
    public String getManufacturerLong()
    {
        return this.manufacturerLong;
    }

    /**
     * The short form of the manufacturer
     */
    public String getManufacturerShort()
    {
        return this.manufacturerShort;
    }

    /**
     * Tagline for manufacturer
     * @return the tagline
     */
    public String getTagline()
    {
        return this.tagline;
    }

    public String getAboutGraphic()
    {
        return aboutGraphic;
    }

    /**
     * Get the path of an applicable icon
     * @return icon string
     */
    public String getIcon()
    {
        return icon;
    }

    /**
     * Get software name
     * @return the software name
     */
    public String getSoftwareName()
    {
        return softwareName;
    }
}
