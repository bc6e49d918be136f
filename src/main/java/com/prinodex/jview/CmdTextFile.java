/*
 * Resolves a named patient text file (verbal summary or comments) into a drawing command. create
 * picks the HTML rendering of the file when it exists, otherwise the plain file, and otherwise a
 * CmdNoOp. A CmdTextFile itself draws nothing, because its dump and writeToAcrobat only log.
 */
package com.prinodex.jview;

import com.prinodex.h4j.RichVerbalSummaryDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CmdTextFile extends CmdObjectBase {

    static Logger logger = Logger.getLogger(CmdTextFile.class.getName());

    /**
     * Each constant knows how to fetch its file from the current patient; verbal also answers to
     * "summary".
     */
    public enum FileType {
        verbal("summary") {@Override
                           public File getPatientFile(JViewContext context)
                           {
                               if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'getPatientFile'"); }
                               return context.getPatient().getVerbalFile();}},
        comments{@Override
                 public File getPatientFile(JViewContext context)
                 {
                     if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'getPatientFile'"); }
                     return context.getPatient().getCommentFile();}};

        List<String> alternates = null;

        /**
         * A constant declared without alternates gets the shared empty list, so findType can
         * always iterate over it.
         */
        private FileType(String ... alternates) {
            if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'FileType'"); }
            if (alternates.length>0)
                this.alternates = Arrays.asList(alternates);
            else
                this.alternates = Collections.EMPTY_LIST;
        }

        /**
         * Matches case-insensitively on the constant name first, then on its alternates, in
         * declaration order; an unknown name throws IllegalArgumentException.
         */
        static FileType findType(String s)
        {
            if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'findType'"); }
            for (FileType t : values()) {
                if (s.equalsIgnoreCase(t.name()))
                    return t;
                for (String alt : t.alternates) {
                    if (s.equalsIgnoreCase(alt))
                        return t;
                }
            }
            throw new IllegalArgumentException("Name '"+s+"' is not a known type");
        }

        public abstract File getPatientFile(JViewContext context);

    }

    @Override
    void dump(C0 c0) {
        if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'dump'"); }
    }

    @Override
    void writeToAcrobat(JViewContext context) throws Exception {
        if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'writeToAcrobat'"); }
    }


    /**
     * Only position and props reach the base class; the file argument is not stored.
     */
    public CmdTextFile(short x, short y, File value, Properties props)
    {
        super(x, y, props);
    }

    /**
     * Throws for an unknown type name, and relies on the context having a current patient.
     */
    public static CmdObjectBase create(JViewContext context, short x, short y, String value, Properties props) {
        if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'create'"); }

        FileType type = FileType.findType(value);

        File f = type.getPatientFile(context);

        // The HTML form of the file is preferred over the plain file when both exist.
        File htmlFile = RichVerbalSummaryDialog.makeHTMLFile(f);
        if (htmlFile.exists()) {
            return new CmdHTMLFile(x, y, htmlFile, props);
        }

        if (f.exists()) {
            return new CmdTextFile(x, y, f, props);
        }

        return new CmdNoOp();

    }
}
