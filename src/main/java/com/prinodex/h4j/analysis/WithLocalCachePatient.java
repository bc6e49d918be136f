/*
 * Binds the cached operation to a Patient, with the patient's directory as the source. Running on
 * that directory hands over the existing Patient; running on the cache opens a new Patient from
 * the cache's "pat.001" and closes it afterwards. While the cache run lasts, the ini's local
 * analysis directory points at the cache, and it is reset to the patient directory afterwards even
 * if the run throws.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Ini;
import com.prinodex.h4j.Patient;

import java.io.File;

public abstract class WithLocalCachePatient extends WithLocalCache
{
    private Patient patient;
    

    public WithLocalCachePatient(Patient p, String... desiredFiles)
    {
        super(p.getPatientDir(),desiredFiles);
        this.patient = p;
    }

    @Override
    protected void run(File dir)
    {
        if (dir.equals(patient.getPatientDir()))
        {
        	run(patient);
        }
        else
        {
        	Patient p = new Patient(new File(dir, "pat.001"));
        	run(p);
        	p.close();
        }
    }

    @Override
    protected void onCache(File cacheDir)
    {
    	Ini ini = ApplicationModelWithPatient.model().ini();
    	ini.setLocalAnalysisDirectory(cacheDir);
    	try 
		{
    		super.onCache(cacheDir);
		}
    	finally 
		{
    		// Resets to the patient directory, not to whatever value the ini held before.
    		ini.setLocalAnalysisDirectory(patient.getPatientDir());
		}
    }

	protected abstract void run(Patient p);
    

}
