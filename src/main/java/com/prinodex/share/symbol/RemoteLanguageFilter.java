/*
 * Loosens the inherited check so that a language counts whenever its .label file exists.
 */
package com.prinodex.share.symbol;

import java.io.File;

public class RemoteLanguageFilter extends HolterLanguageFilter {
    
    public boolean accept(File dir, String abbrev) {
        
        File labelFile = new File(dir, abbrev + ".label");
        
        return labelFile.exists();
    }
}
