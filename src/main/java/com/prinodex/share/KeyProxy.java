/*
 * Declares typed getters for one record: String, Date, int and boolean values such as patient,
 * recorder, scan, physician, timestamps and status flags. Getters annotated with @DictionaryField
 * name the DataDict entry behind them explicitly, even where the method name differs from the
 * entry, as with getIsLocked and IsLock.
 */
package com.prinodex.share;

import java.util.Date;

public interface KeyProxy {

    @DictionaryField(DataDict.PatientName)
    public String getPatientName();

    public Date getBackupDate();

    public int getStatus();

    @DictionaryField(DataDict.SendTimestamp)
    public Date getSendTimestamp();

    public Date getUploadedTimestamp();

    public int getPatientType();

    public Date getStatusDate();

    public String getBackupType();

    @DictionaryField(DataDict.RecorderNo)
    public String getRecorderNumber();

    @DictionaryField(DataDict.DateRecorded)
    public Date getDateRecorded();

    public String getAnalyst();

    public String getHookupTech();

    @DictionaryField(DataDict.ScanNo)
    public String getScanNumber();

    public Date getFtpDate();

    @DictionaryField(DataDict.ConfigurationDescription)
    public String getConfigurationName();

    @DictionaryField(DataDict.IsLock)
    public boolean getIsLocked();

    @DictionaryField(DataDict.IsPrint)
    public boolean getIsPrint();

    @DictionaryField(DataDict.IdNo)
    public String getIdNo();

    @DictionaryField(DataDict.TapeTimeTotal)
    public Date getTapeTimeTotal();

    @DictionaryField(DataDict.IsEdit)
    public boolean getIsEdit();

    @DictionaryField(DataDict.IsFinished)
    public boolean getIsFinished();

    @DictionaryField(DataDict.HISExportDate)
    public Date getHISExportDate();

    @DictionaryField(DataDict.InterpretingPhysician)
    public String getInterpretingPhysician();

    @DictionaryField(DataDict.Physician)
    public String getPhysician();

    @DictionaryField(DataDict.DateOfBirth)
    public Date getDateOfBirth();

    @DictionaryField(DataDict.RemoteUser)
    public String getRemoteUsername();

}
