/*
 * Contract for building a zip file: open it, add files by path or File, close it, reach the target
 * file, delete it on exit and track progress through listeners.
 */
package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public interface ZipFileWriter{
  void open() throws IOException, GeneralSecurityException;
  void close() throws IOException;
  void addFile(String input) throws IOException, GeneralSecurityException;
  void addFile(File file) throws IOException, GeneralSecurityException;
  
  File getFile();
  void deleteOnExit();
void addFileProgressListener(FileProgressListener listener);
void removeFileProgressListener(FileProgressListener listener);
}
