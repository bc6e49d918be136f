/*
 * Reads symbol translations from the first sheet of an Excel workbook through Apache POI's HSSF
 * model. Each public parse entry builds a workbook and hands it to the private parse. That method
 * reads the header row into column names, maps those names onto column indexes, then walks the
 * data rows and passes each symbol with its value, help and references text to putEntry. The
 * column index fields are written by setupColumnIndexes and read by readValues, so they describe
 * the most recently parsed sheet. The language named in a "<language> help text" header becomes
 * the reader's language, looked up in LanguageList's default list.
 */
package com.prinodex.share.i18n;

import com.prinodex.share.NMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelSpreadsheetReader extends SpreadsheetReader {
    static NMLogger logger = NMLogger.getLogger(ExcelSpreadsheetReader.class);

    /**
     * Index of the "symbol" header; it stays 0 if no header matches, so column 0 is then read as
     * the symbol.
     */
    private short symbolColumn;
    /**
     * -1 marks a column whose header was not found; getCellValue returns null for a negative
     * index, so that field then reads as absent.
     */
    private short valueColumn=-1;
    private short helpColumn=-1;
    private short referencesColumn=-1;

    /**
     * Filled only when saveEnglishInfo is on and the exact header appears; without that header
     * they remain 0, so English entries then read column 0.
     */
    private short englishValueColumn;
    private short englishHelpColumn;

    /**
     * Largest of the symbol, value and help indexes; the references column is not counted.
     */
    private int maxColumn;

//**************************************************************
// Constructors

    /**
     * Creates a spreadsheet reader for the specified file
     */
    public ExcelSpreadsheetReader(File f) throws IOException {
        logger.finest("ENTERING 'ExcelSpreadsheetReader'");
        parse(f);
    }

    public ExcelSpreadsheetReader(InputStream f) throws IOException {
        logger.finest("ENTERING 'ExcelSpreadsheetReader'");
        parse(f);
    }

    public ExcelSpreadsheetReader() throws IOException {
        logger.finest("ENTERING 'ExcelSpreadsheetReader'");
    }

//**************************************************************
// Misc

    @Override
    public void parse(File f) throws FileNotFoundException, IOException {
        if(logger.isLoggable(Level.FINE))
        logger.fine("Parsing "+f);
        FileInputStream s=null;
        try {


            // The stream is closed in the finally block even when building the workbook fails.
            s = logger.getLoggedInputStream(f);
            HSSFWorkbook reader = new HSSFWorkbook(s);
            parse(reader);
        } finally {
            logger.finest("EXITING 'parse'");
            if(s!=null) {
                s.close();
            }
        }
    }
    /**
     * Unlike the File variant, this does not close the stream; the caller owns it.
     */
    public void parse(InputStream stream) throws FileNotFoundException, IOException {
        if(logger.isLoggable(Level.FINE))
        logger.fine("Parsing input stream");
        HSSFWorkbook reader;
        try {
            reader = new HSSFWorkbook(stream);
            parse(reader);
        } finally {
            logger.finest("EXITING 'parse'");
        }

    }

    private void parse(HSSFWorkbook reader) throws IOException {
        logger.finest("ENTERING 'parse'");
        // Only the first sheet is read, and its row 0 is taken as the header row.
        columnList=readColumns(reader.getSheetAt(0));
        setupColumnIndexes(columnList);
        readValues(reader.getSheetAt(0));
    }
    /**
     * Joins the lower-cased abbreviations into a regex alternation, e.g. EN and DE give "en|de",
     * and an empty list gives "". Abbreviations are inserted without escaping, so any regex
     * metacharacters in them act as regex syntax.
     */
    public static String getRegexp(LanguageList langs) {
        logger.finest("ENTERING 'getRegexp'");
        StringBuffer sb = new StringBuffer();
        boolean first=true;
        for(Language l:langs) {
            if(!first) sb.append("|");
            first=false;
            sb.append(l.getAbbreviation().toLowerCase());
        }
        return sb.toString();
    }

    private void setupColumnIndexes(List<String> columns) {
        logger.finest("ENTERING 'setupColumnIndexes'");
        LanguageList langs = LanguageList.getDefaultAvailable();
        // English is always one alternative, so "english help text" matches whatever the default
        // list holds.
        String languageRegexp = "english|"+getRegexp(langs);
        short i=0;
        // Branch order matters: exact names are tested before the substring checks, so with
        // saveEnglishInfo on "english value" goes to englishValueColumn, but with it off it falls
        // through to the "value" check and becomes valueColumn. Example with DE available: headers
        // Symbol, DE Value, DE Help Text give symbol 0 and value 1, and "de help text" matches
        // "(english|de) help text", setting the language to DE and help to 2.
        for(String s:columns) {
            s=s.toLowerCase();
            if(s.equals("symbol")) {
                symbolColumn=i;
            } else if (saveEnglishInfo && s.equals("english help text")) {
                logger.finest("ENTERING 'if'");
                this.englishHelpColumn=i;
            } else if (saveEnglishInfo && s.equals("english value") ) {
                logger.finest("ENTERING 'if'");
                this.englishValueColumn=i;
            } else if(s.contains("value")) {
                logger.finest("ENTERING 'if'");
                valueColumn=i;
            } else if(s.contains("references")) {
                logger.finest("ENTERING 'if'");
                this.referencesColumn =i;
            } else if(s.matches("("+languageRegexp+") help text")) {
                logger.finest("ENTERING 'if'");
                String []tokens = s.split(" ");
                if(null==tokens||tokens.length<=0||tokens[0]==null) {
                    setLanguage(Language.EN);
                    throw new RuntimeException("Could not recognize language in "+s);                    
                }
                // "english" is turned into the abbreviation EN before the lookup; other tokens are
                // passed upper-cased, and get matches them case-insensitively against abbreviation
                // or label.
                String languageToken=tokens[0].toUpperCase();
                if("ENGLISH".equals(languageToken)) {
                    languageToken="EN";
                }
                setLanguage(langs.get(languageToken));
                helpColumn=i;
            } else if(s.contains("help")) {
                logger.finest("ENTERING 'if'");
                helpColumn=i;
            }
            i++;
        }
        maxColumn=Math.max(symbolColumn,Math.max(valueColumn,helpColumn));
        
    }

    private void readValues(HSSFSheet sheet) throws IOException  {
        logger.finest("ENTERING 'readValues'");
        int start = sheet.getFirstRowNum();
        int end =sheet.getLastRowNum();
        // Starts one past the first row to skip the header; reading stops at the first missing
        // row, so rows after a gap are not read.
        for(int i = start+1;i<=end;++i) {
            HSSFRow row = sheet.getRow(i);
            if(row==null) break;
            // A row too short to hold a symbol cell is skipped; missing trailing cells read as null.
            if(row.getLastCellNum()<symbolColumn) continue;
            String symbol = getCellValue(row, symbolColumn);
            // Rows with a blank or absent symbol are skipped entirely.
            if(null!=symbol&&!"".equals(symbol)) {
                String value=null;
                String help=null;
                if(valueColumn>-1) value=getCellValue(row, valueColumn);
                if(helpColumn>-1) help=getCellValue(row, helpColumn);
                // No guard is needed here, because getCellValue returns null for the -1 "not
                // found" index.
                String references=getCellValue(row, referencesColumn);
                if(saveEnglishInfo) {
                    String englishValue=getCellValue(row, englishValueColumn);
                    String englishHelp=getCellValue(row, englishHelpColumn);
                    englishEntries.put(symbol,new Entry(englishValue,englishHelp));
                }
                putEntry(symbol,value,help,references);


            }
        }

    }

    /**
     * Converts a cell to text: string cells as they are, and blank or missing cells as null.
     * Numeric cells go through "%f", so 3 becomes "3.000000" with the default locale's decimal
     * separator. Any other cell type, such as formula or boolean, throws a RuntimeException.
     */
    private String getCellValue(HSSFRow row, short column) {
        if(column<0) return null;
        HSSFCell cell=row.getCell(column);
        if(null==cell) return null;
        String cellValue=null;
        int type=cell.getCellType();
        switch(type) {
            case HSSFCell.CELL_TYPE_STRING: {
                cellValue=cell.getStringCellValue();
            } break;
            case HSSFCell.CELL_TYPE_BLANK: {
                cellValue=null;
            } break;
            case HSSFCell.CELL_TYPE_NUMERIC: {
                    double numericCellValue = cell.getNumericCellValue();
                    cellValue = String.format("%f", numericCellValue);
                     } break;
            default: throw new RuntimeException("Unknown cell type "+type);
        }
        return cellValue;
    }

    /**
     * Reads header names from row 0 and interns them. Null cells are skipped rather than recorded,
     * so a list position equals the sheet column index only while no header cell before it is
     * missing; setupColumnIndexes counts on those positions.
     */
    private List<String> readColumns(HSSFSheet sheet) throws IOException {
        List<String> columns = new ArrayList<String>();
        HSSFRow row = sheet.getRow(0);
                int len = row.getLastCellNum()+1;
                for(short i=0;i<len;++i) {
                    HSSFCell cell = row.getCell(i);
                    if(null==cell) continue;
                    String text = cell.getStringCellValue();
                    columns.add(text.intern());
                }
        return columns;
    }
}
