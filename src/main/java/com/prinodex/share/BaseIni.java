/*
 * Wraps an ini-style Key file that tracks the current and previous patient directory, a set of
 * patient parent directories with slot counts, and a persistence section. The directory getters
 * read fields and normalise path separators, while setCurDir moves the old current value into the
 * last-patient field and writes the file at once. The parent-directory map is built lazily from
 * two sections, cached in patParentDirs, changed by addPatientParentDir, and put back into its
 * section by write only once the map exists. getIniFile restores h4w.ini from its backup when it
 * is missing or empty, and otherwise refreshes the backup.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

public class BaseIni extends Key
{
    static NMLogger logger = new NMLogger(BaseIni.class);

    private static final String F_Dir="Dir";

    /**
     * Cache of parent directory to slot count; it stays null until getParentDirs first runs, and
     * write rebuilds the section only when it is non-null.
     */
    private Map<File,Integer> patParentDirs;

    protected BaseIni(String fname)
    {
        super(fname);
    }

	protected BaseIni(File file)
	{
		super(file);
	}

    protected BaseIni()
    {
    }

    /**
     * Current working directory
     * @return the current working directory
     */
    public String curDir()
	{
		String fieldText = getFieldText(DataDict.CurrentPatient);
		return S.normalizePathSeparators(fieldText);
	}

    /**
     * Last working directory
     * @return the last working directory
     */
    public String lastDir()
    {
        String fieldText = getFieldText(DataDict.LastPatient);
		// An absent or empty field gives null rather than an empty path, so callers can test for
		// no previous patient.
		if (null==fieldText || "".equals(fieldText))
		    return null;
        return S.normalizePathSeparators(fieldText);
    }

    /**
     * Current working directory
     * @return the current working directory
     */
    public File curDirFile()
	{
		return new File(curDir());
	}

    /**
     * Extended directory
     * @return the current working directory
     */
    public File curDirFile(String path)
    {
        // Resolves path against the current patient directory, e.g. current directory P and path
        // "x" give P/x.
        return new File(curDirFile(),path);
    }

    public String getCurrentPatientDir()
    {
        return getFieldText(DataDict.CurrentPatient);
    }

	/**
	 * Is dir the current directory
	 * @param dir location to compare
	 * @return true if dir is the current working directory
	 */
	public boolean isCurDir(String dir)
	{
		String curDir = curDir();
		if (curDir==null){ return false; }
		// Only dir is normalised here, because curDir has already normalised the stored value;
		// case is ignored.
		return  curDir.equalsIgnoreCase(S.normalizePathSeparators(dir));
	}

	/**
	 * Set the current patient directory
	 * @param dir The current patient
	 */
	public void setCurDir(String dir)
	{
        String curDir = curDir();
        // The outgoing directory is kept as the last patient unless it is empty; the new dir is
        // stored as given in both the current and IPC fields, then the file is written straight
        // away.
        if (curDir!=null && !curDir.equals(""))
            setField(DataDict.LastPatient,curDir);
		setField(DataDict.CurrentPatient,dir);
		setField(DataDict.CurrentPatientForIPC,dir);
		write();
	}

    /**
     * Set the patient slot count
     * @param dir the directory containing the patient log information
     * @param count the number of patients in it
     */
    public void setPatientSlotCount(File dir, int count, boolean addDemo)
    {
        // Registers the parent and creates its numbered slot folders; the demo folder is added
        // only when addDemo is true.
        addPatientParentDir(dir.getPath(), count);
        if (addDemo)
        {
            File demoPatient = new File(dir, "demo");
            if (!demoPatient.exists())
                demoPatient.mkdirs();
        }
    }

    protected Map<File,Integer> getParentDirs()
    {
        if (null != patParentDirs)
            return patParentDirs;
        patParentDirs = new HashMap<File, Integer>();
        Sect parentDirs = getSection(SectionDict.PatientParentDir, Key.SST.AllowNullResult);
        if (null != parentDirs) {
            for (String s : parentDirs.getRawLines()) {
                try {
                    // Blank lines are skipped; other lines read 'name, count', with a relative
                    // name placed under the work directory and the count defaulting to 50 when
                    // absent or non-numeric, e.g. 'pats, 20' gives workdir/pats with 20 slots.
                    if (s.trim().matches("")) continue;
                    String[] ss = s.split(", *");
                    String name = ss[0].trim();
                    File dir = new File(S.isDirAbs(name) ? name : S.buildFileName(S.dirWork(), name)).getAbsoluteFile();
                    int count = 50;
                    if (ss.length > 1 && ss[1].matches("[0-9]+")) {
                        count = Integer.parseInt(ss[1]);
                    }
                    patParentDirs.put(dir, count);
                    // Loading also creates slot folders 1..count, so the first read of the map can
                    // touch the disk.
                    ensureAvailableDirectories(dir, count);
                } catch (Exception e) {
                    // A bad line is reported and skipped so the remaining lines still load.
                    S.err("Error loading patient list line '" + s + "'", e);
                }
            }
        }

        // Each Dir entry is a slot path; its parent's count is raised to the largest numeric
        // folder name seen, e.g. .../pats/7 and .../pats/12 give pats -> 12 unless a larger count
        // is already held, and a non-numeric name counts as 0.
        Sect section = getSection(F_Dir, Key.SST.AllowNullResult);
        if (section != null) {
            StrList _dirList = section.getRawLinesList(false);
            for (String d : _dirList) {
                File patDir = new File(d);
                String name = patDir.getName();
                File parentDir = patDir.getParentFile();
                int count = 0;
                if (name.matches("[0-9]+"))
                    count = Integer.parseInt(name);
                Integer i = patParentDirs.get(parentDir);
                if (null==i) {
                    patParentDirs.put(parentDir,count);
                } else {
                    if (count > i) {
                        patParentDirs.put(parentDir,count);
                    }
                }
            }
        }
        return patParentDirs;
    }

    private void ensureAvailableDirectories(File dir, int count)
    {
        // Creates subfolders named 1 through count; a count of 0 or less creates none.
        for (int i = 1; i <= count; i++) {
            File f = new File(dir, ""+i);
            if (!f.exists())
                f.mkdirs();
        }
    }

    public Collection<File> getPatientParentDirectories()
    {
        return getParentDirs().keySet();
    }

    public PatientList createPatientList()
    {
        logger.trace("Calling createPatientList()");
        PatientList list = new PatientList();
        Collection<File> dirs = getPatientParentDirectories();
        for (File d : dirs) {
            list.addDir(d);
        }
        list.poll();
        return list;
    }

    public Map<File,Integer> getPatientParentInfo()
    {
        return getParentDirs();
    }

    public void addPatientParentDir(String dirName, int count)
    {
        File dir = new File(dirName);
        Integer oldCount = getParentDirs().get(dir);
        // Only a new directory or a changed count marks the file dirty, but the slot folders are
        // ensured either way.
        if (null == oldCount || oldCount != count) {
            getParentDirs().put(dir, count);
            setDirty(true);
        }
        ensureAvailableDirectories(dir, count);
    }

    @Override
    public void write(boolean dirty, File file)
    {
        // Each cached entry becomes a 'path, count' line, the form getParentDirs parses back; if
        // the map was never loaded, the section is written as it was read.
        if (patParentDirs != null) {
            Sect s = getSection(SectionDict.PatientParentDir, SST.AddIfMissing);
            s.clear();
            for (Map.Entry<File,Integer> e : patParentDirs.entrySet()) {
                s.appendLine(e.getKey() + ", " + e.getValue());
            }
        }
        super.write(dirty, file);
    }

	public static BaseIni getIniFile(String f)
	{
		return getIniFile(new File(f));
	}

	public static BaseIni getIniFile(File workDir) {
		try
		{
			File f = new File(workDir,"h4w.ini");
			File backupFile = new File(f+".backup");
			// A missing or empty file is restored from the .backup copy after a message dialog,
			// while a good file is first copied over the backup, so the backup holds the last
			// non-empty file seen at load.
			if (!f.exists() || f.length()==0)
			{
				logger.debug("h4w.ini was missing or zero length");
				if (backupFile.exists())
				{
					logger.debug("Using backup file instead");
					JOptionPane.showMessageDialog(null, Symbol.H4WINI_Restore);
					Files.copyFile(backupFile,f);
				}
				else
				{
					logger.debug("No backup file found.  Continuing blindly");
				}
			}
			else
			{
				logger.debug("Creating backup file "+backupFile);
				Files.copyFile(f,backupFile);
			}
			return new BaseIni(f);
		} catch (IOException e)
		{
			// Copy failures are rethrown unchecked, so callers get no BaseIni.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A cookie is bound to one field name in one section; a sub-cookie adds a dotted suffix in the
	 * same section, e.g. 'win' then 'size' gives the field 'win.size'.
	 */
	static class LocalPersistanceCookie extends PersistanceCookie
	{
		private String name;
		private Sect s;

		public LocalPersistanceCookie(Sect s, String name)
		{
			assert s!=null : "Section is null for cookie " + name;
			this.s=s;
			this.name=name;
		}

		@Override
		public PersistanceCookie getSubcookie(String name)
		{
			return new LocalPersistanceCookie(s,this.name+"."+name);
		}

		@Override
		protected String getValue()
		{
			// An absent field gives null rather than a default.
			return s.fieldValue(name, Sect.EFieldReturnBehavior.Null);
		}

		@Override
		protected void setValue(String value)
		{
			s.setField(name,value);
			// Every set writes the whole file at once.
			s.key().write();
		}
	}

	public PersistanceCookie getPersistanceCookie(String name)
	{
		try
		{
			Key ini = this;
			Sect s = ini.getSection(SectionDict.Persistance, SST.AddIfMissing);
			return new LocalPersistanceCookie(s,name);
		} catch (Exception e) {
			e.printStackTrace();
			assert (false) : "Exception while getting persistence cookie";
			return PersistanceCookie.noop;
		}
	}
}
