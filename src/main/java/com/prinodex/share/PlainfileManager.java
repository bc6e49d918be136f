/*
 * Makes EncryptionManager hand out plain zip writers without encryption when recipient addresses
 * are given, ignoring the addresses; the single-argument form is left to the superclass.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;

public class PlainfileManager extends EncryptionManager {

    @Override
    public ZipFileWriter getZipFileWriter(File zipFile,Collection<String> addresses) throws IOException, GeneralSecurityException {
        return new PlainZipFileWriter(zipFile);
    }

    @Override
    public ZipFileWriter getZipFileWriter(File zipFile) throws IOException, GeneralSecurityException {
        return super.getZipFileWriter(zipFile);
    }

}
