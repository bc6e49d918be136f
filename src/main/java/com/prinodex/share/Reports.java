package com.prinodex.share;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import com.prinodex.share.ReportRule.Column;

/**
 * Reports represents the master list of reports from which individual reports
 * for a patient are derived.
 * 
 * @see Report
 */
public class Reports implements Iterable<Report> 
{
	static private Logger logger = Logger.getLogger(Reports.class.getName());

	public enum Format
	{
		EXCEL,
		DEFAULT_MOD
	}

	/**
	 * All defined reports, keyed by lower-case name.
	 */
	private Map<String, Report> reports = new LinkedHashMap<String, Report>();
	
	/**
	 * Front page reports, normally a separate worksheet from the rest of the reports
	 */
	private Map<String, Report> frontPageReports = new LinkedHashMap<String, Report>();
	
	/**
	 * File we read the reports from, if any.
	 */
	private File file;
	
	/**
	 * Last modified time of the file when it was last read.
	 */
	private long lastModTime = 0;
	
	/**
	 * Descriptive text for the reports.
	 */
	private String description = "Default";

	/**
	 * Local copy of format we used to read, if any, to reread it.
	 */
	private Format format;


	public Reports()
	{
		
	}
	
	/**
	 * Create a reports structure from the file in the given format.
	 * 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws RuleFileError 
	 */
	public Reports(File f, Format format) throws FileNotFoundException, IOException, RuleFileError
	{
		this.file = f;
		this.format = format;
		
		rereadFile(f, format);
	}

	/** Check to see if the file has been updated recently and reread it if so. 
	 * Any failure while rereading is rethrown as a RuntimeException.
	 */
	private void ensureUpToDate()
	{
		// Reports built from lines have no file and are never reread; otherwise any change in
		// modification time, newer or older, triggers a reread.
		if (this.file == null) return;
		if (this.lastModTime == this.file.lastModified()) return;
		try {
			rereadFile(file, format);
		} catch (Exception e) {
			// Wrapped so the accessors that call this can keep signatures without checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}

	private void rereadFile(File f, Format format) throws FileNotFoundException, IOException,
			RuleFileError {
		// Both maps are emptied first so reports removed from the file disappear on reread.
		reports.clear();
		frontPageReports.clear();
		
		switch (format)
		{
		case EXCEL:
			readExcelFile(f);
			break;
		case DEFAULT_MOD:
			readDefaultModFile(f);
			break;
		default:
			throw new  RuntimeException("Unknown format");
		}
		// Recorded only after a successful read, so a read that throws leaves the old time and the
		// next accessor tries again.
		lastModTime = f.lastModified();
	}

	/**
	 * List of lines from an .nrp or .mod file.
	 * 
	 * @param lines report definition lines
	 */
	public Reports(List<String> lines)
	{
		// Only the default map is filled here; front page reports come only from the Excel format.
		for (String line : lines) {
			parseLine(reports, line);
		}
	}

	private void readDefaultModFile(File f) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(f));
		String line = null;

		while (null != (line = reader.readLine()))
		{
			parseLine(reports, line);
		}
		reader.close();
	}
	
	/**
	 * Group 1 captures the optional leading ';' and group 2 the bracketed report name; the line
	 * must start with this form, and anything after the final character is ignored.
	 */
	Pattern linePattern = Pattern.compile("^(;)?.MOD\\s+\\[([\\w-_]+)\\]\\s*.");
	Pattern descriptionPattern = Pattern.compile("Description\\s*=\\s*(.*)");
	
	private void parseLine(Map<String, Report> reports, String line) {
		Matcher m = linePattern.matcher(line);
		// Any line that is neither a report line nor a Description line throws, including a blank
		// line.
		if (! m.find()) {
			Matcher dm = descriptionPattern.matcher(line);
			if (dm.matches()) {
				setDescription(dm.group(1));
				return;
			}
			throw new RuntimeException("Can't recognize line " + line);
		}
		String on = m.group(1);
		String name = m.group(2);
		
		Report rep = new Report(name);
		// A leading ';' marks the report as off by default
		if (on == null || on.isEmpty())
			rep.setDefaultOn(true);

		// Keyed in lower case, so a later line differing only in case replaces the earlier report
		// while keeping its original position in iteration order.
		reports.put(name.toLowerCase(), rep);
	}

	/**
	 * Create a reports structure from the Excel file.
	 * 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws RuleFileError 
	 */
	public Reports(File f) throws FileNotFoundException, IOException, RuleFileError
	{
		this(f, Format.EXCEL);
	}

	private void readExcelFile(File f) throws FileNotFoundException, IOException,
			RuleFileError {
		VerificationStream fileInputStream = null;
		try {
	        fileInputStream = new VerificationStream(f);
		} catch (GeneralSecurityException e1) {
			S.fatal("Error verifying reports file");
		}

		HSSFWorkbook workbook  = new HSSFWorkbook(fileInputStream);

		
		// Each sheet is loaded separately so a failure in one does not stop the other from
		// loading.
		RuleFileError rfe = null;
		try
		{
			loadReports(reports, workbook, "Report Rules");
		}
		catch (Exception e)
		{
			if (null == rfe)
				rfe = new RuleFileError(e);
			rfe.add(e);
			logger.warning("Exception " + e.getClass() + ": " + e.getMessage());
		}
		
		try
		{
			loadReports(frontPageReports, workbook, "Front Page");
		}
		catch (Exception e)
		{
			if (null == rfe)
				rfe = new RuleFileError(e);
			rfe.add(e);
			logger.warning("Exception " + e.getClass() + ": " + e.getMessage());
		}
		
		fileInputStream.close();
        // Validity is checked only after the stream is closed, once both sheets have been read
        // through it, so the whole file has passed through verification before its signature is
        // judged.
        if (! fileInputStream.isValid()) {
        	S.fatal("Incorrect signature for file " + file);
        }
        if (null != rfe) throw rfe;
	}

	private void loadReports(Map<String, Report> reports, HSSFWorkbook workbook, String sheetName) throws FileNotFoundException, IOException, RuleFileError
	{
		HSSFSheet worksheet = workbook.getSheet(sheetName);
		if (null == worksheet)
		{
			throw new RuleFileError(String.format("No work sheet named '%1$s'", sheetName)); 
		}
		
		List<String> columnList = readColumns(worksheet);
		Column[] cols = setupColumnIndexes(columnList);
		short nameColumn = findColumn(cols, Column.ModName);
		short symbolColumn = findColumn(cols, Column.SymbolName);
		

		int start = worksheet.getFirstRowNum();
		int end = worksheet.getLastRowNum();
		// Row 0 is the header and data starts below it; the first missing row ends the sheet, so
		// rows after a gap are never read.
		for (int iRow = start + 1; iRow <= end; ++iRow)
		{
			HSSFRow row = worksheet.getRow(iRow);
			if (row == null) break;

			// Rows whose names differ only in case merge into one report: rules accumulate across
			// rows, but the symbol name comes only from the first row.
			Report report = ensureReport(reports, sheetName, nameColumn, symbolColumn,
					iRow, row);
			for (short iCol = 0; iCol < cols.length ; ++iCol)
			{
				Column c = cols[iCol];
				// Headings that Column.fromString does not map are left null and their cells
				// ignored.
				if (null == c) continue;

				switch (c)
				{
				case Index:
					// Expects a numeric cell; the value is truncated to an int.
					report.setIndex((int) row.getCell(iCol).getNumericCellValue());
					break;
				case AlsoRequired:
					String stringCellValue = cellStringValue(row, iCol);
					if (this.hasContent(stringCellValue))
					{
						report.addRule(ReportRule.parse(stringCellValue));
					}
					break;
					
				case DefaultWhen:
					
					stringCellValue = cellStringValue(row, iCol);
					if (this.hasContent(stringCellValue))
					{
						report.addDefaultWhen(ReportRule.parse(stringCellValue));
					}					
					break;
					
				case DefaultOn:
					report.setDefaultOn(this.cellBooleanValue(row, iCol));
					break;
					
				case LowestLevel:
					stringCellValue = cellStringValue(row, iCol);
					if (this.hasContent(stringCellValue ))
					{
						report.addRule(new LevelReportRule(Variation.fromString(cellStringValue(row, iCol))));
					}
					break;
					
				case OnlyIn:
					stringCellValue = cellStringValue(row, iCol);
					if (this.hasContent(stringCellValue ))
					{
						report.addRule(new ExactLevelReportRule(Variation.fromString(stringCellValue)));
					}
					break;
				case Height:
					handleHeight(row, report, iCol);
					break;
				case Width:
					handleWidth(row, report, iCol);
					break;
					

				default:
					break;
				}
			}
		}
	}

	private void handleHeight(HSSFRow row, Report report, short iCol)
	{
		HSSFCell cell = row.getCell(iCol);
		int type = cell.getCellType();
		switch (type)
		{
		// Text is parsed by LayoutUtils.parseLength with 0 as the fallback; numbers are taken as
		// pixels, truncated. Any other cell type, including blank, throws.
		case HSSFCell.CELL_TYPE_STRING:
			String sValue = cell.getStringCellValue();
			report.setHeightString(sValue);
			
			long l = LayoutUtils.parseLength(sValue, 0);
			report.setHeightInPixels((int) l);					
			break;
		case HSSFCell.CELL_TYPE_NUMERIC:
			// assume pixels
			int numericCellValue = (int) cell.getNumericCellValue();
			report.setHeightInPixels(numericCellValue);					
			break;
		default:
			throw new RuntimeException("Couldn't parse width value reading report row " + report.getName() );
		}
	}
	
	static Pattern dimension = Pattern.compile("([\\d\\.]+)\\s*in\\.?");
	private void handleWidth(HSSFRow row, Report report, short iCol)
	{
		HSSFCell cell = row.getCell(iCol);
		int type = cell.getCellType();
		switch (type)
		{
		case HSSFCell.CELL_TYPE_STRING:
			String sValue = cell.getStringCellValue();
			report.setWidthString(sValue);

			long l = LayoutUtils.parseLength(sValue, 0);
			report.setWidthInPixels((int) l);					
			break;
		case HSSFCell.CELL_TYPE_NUMERIC:
			// assume pixels
			int numericCellValue = (int) cell.getNumericCellValue();
			report.setWidthInPixels(numericCellValue);					
			break;
		default:
			throw new RuntimeException("Couldn't parse width value reading report row " + report.getName() );
		}
	}
	/**
	 * Returns the position of the first matching column, or -1 when the header lacks it.
	 */
	private short findColumn(Column[] cols, Column modName)
	{
		short i = 0;
		for (Column c : cols)
		{
			if (c == modName)
				return i;
			++i;
		}
		return -1;
	}

	/**
	 * Null and whitespace-only values both count as empty.
	 */
	private boolean hasContent(String stringCellValue) {
		return (stringCellValue != null) && ! "".equals(stringCellValue.trim());
	}

	private Report ensureReport(Map<String, Report> reports,
			String sheetName, short nameColumn, short symbolColumn, int iRow, HSSFRow row) {
		String reportName = cellStringValue(row, nameColumn);
		String symbolName = cellStringValue(row, symbolColumn);
		// Throwing here aborts the rest of the sheet; readExcelFile catches it and goes on to the
		// next sheet.
		if ((null == reportName) || reportName.trim().isEmpty())
		{
			throw new IllegalArgumentException("Error on sheet " + sheetName + "row " + iRow + ": report must have a name");
		}
		
		Report r = reports.get(reportName.toLowerCase());
		if (null == r)
		{
			r = new Report(reportName);
			r.setSymbolName(symbolName);
			reports.put(reportName.toLowerCase(), r);
		}
		return r;
	}

	private Column[] setupColumnIndexes(List<String> columnList)
	{
		int i = 0;
		Column[] columns = new Column[columnList.size()];
		for (String s : columnList)
		{
			columns[i] = Column.fromString(s);
			++i;
		}

		return columns;
	}

	/**
	 * A missing cell or any type other than boolean or formula reads as false, so text such as
	 * "TRUE" gives false.
	 */
	private boolean cellBooleanValue(HSSFRow row, short col)
	{
		HSSFCell cell = row.getCell(col);
		if (null == cell) return false;
		
		int cellType = cell.getCellType();
		if (cellType == HSSFCell.CELL_TYPE_BOOLEAN)
		{
			boolean b = cell.getBooleanCellValue();
			return b;
		}
		
		if (cellType == HSSFCell.CELL_TYPE_FORMULA)
		{
			boolean b = cell.getBooleanCellValue();
			return b;
		}
		
		return false;
	}

	private String cellStringValue(HSSFRow row, short i)
	{
		HSSFCell cell = row.getCell(i);
		if (null == cell)
			return null;
		return cell.getStringCellValue().trim();
	}

	/**
	 * Empty header cells are dropped rather than kept as gaps, so header names must be contiguous
	 * from the first column or later column kinds shift onto the wrong cells.
	 */
	private void readRow(List<String> columns, HSSFRow row) {
		int len = row.getLastCellNum() + 1;
		for (short i = 0; i < len; ++i)
		{
			String text = cellStringValue(row, i);
			if (null != text)
				columns.add(text);
		}

	}

	private List<String> readColumns(HSSFSheet sheet) throws IOException {
		List<String> columns = new ArrayList<String>();
		HSSFRow row = sheet.getRow(0);
		readRow(columns, row);
		return columns;
	}
	
	/**
	 * Get the number of defined reports. 
	 * @return count of reports in collection
	 */
	public int getReportCount()
	{
		ensureUpToDate();
		return reports.size();
	}
	
	/**
	 * Retrieve a report by name.
	 * 
	 * @param name case insensitive report name
	 * @return report, null if not found
	 */
	public Report getReport(String name)
	{
		ensureUpToDate();
		return reports.get(name.toLowerCase());
	}

	public Report getFrontPage(String name)
	{
		ensureUpToDate();
		return frontPageReports.get(name.toLowerCase());
	}

	public int getFrontPageCount() {
		ensureUpToDate();
		return frontPageReports.values().size();
	}
	
	public List<Report> getFrontPageReports()
	{
		ensureUpToDate();
		List<Report> reps = new ArrayList<Report>();
		reps.addAll(frontPageReports.values());
		return reps;
	}
	
	/**
	 * Return the iterator over the front page reports.
	 */
	public Iterator<Report> getFrontPageReportsIterator()
	{
		ensureUpToDate();
		return frontPageReports.values().iterator();
	}
	
	/**
	 * The first line is the description, then one line per report in insertion order; the list
	 * constructor reads this layout back.
	 */
	public StrList getDefaultModLines() {
		ensureUpToDate();
		Collection<Report> listReports = reports.values();
		StrList strList = new StrList(listReports.size());
		strList.add("Description = " + getDescription());
		for (Report r : listReports) {
			String string = r.getDefaultModLine();
			strList.add(string);
		}
		return strList;
	}
	
	public StrList getModLines(Set<String> enabledReports) {
		ensureUpToDate();
		Collection<Report> listReports = reports.values();
		StrList strList = new StrList(listReports.size());
		strList.add("Description = " + getDescription());
		for (Report r : listReports) {
			// Matched against the report name exactly as stored, so unlike the lookups above this
			// test is case-sensitive.
			String string = r.getModLine(enabledReports.contains(r.getName()));
			strList.add(string);
		}
		return strList;
	}
	
	@Override
	public Iterator<Report> iterator()
	{
		ensureUpToDate();
		return reports.values().iterator();		
	}

	/**
	 * Determine if the current set of reports contains the given report with the
	 * same name.
	 *  
	 * @param r
	 * @return true if the list contains this report
	 */
	public boolean contains(Report r)
	{
		ensureUpToDate();
		return contains(r.getName());
	}
	
	/**
	 * Determine if the current report list contains a report with the given name.
	 * @param s
	 * @return true if report exists
	 */
	public boolean contains(String s) {
		ensureUpToDate();
		return reports.containsKey(s.toLowerCase());
	}
	
	public File getFile() {
		return file;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Delete collection file. Note: this does NOT affect the actual condition of 
	 * the collection or its reports.  It only removes the file containing the definitions.
	 * 
	 * @return true if delete completed.
	 */
	public boolean deleteFile() {
		// Throws NullPointerException when no file is set.
		return getFile().delete();
	}
	
	/**
	 * Only clones report definitions and description, and not file info.
	 */
	@Override
	public Reports clone() {
		ensureUpToDate();
		// Round-trips through mod lines, so front page reports and anything getDefaultModLine does
		// not write are lost.
		Reports clone = new Reports(getDefaultModLines());
		return clone;
	}

	/**
	 * Internal use only. The format is left unchanged, so the file will be
	 * reread in the format used originally.
	 * @param file
	 */
	@Deprecated
	public void setFile(File file) {
		this.file = file;
	}	
	
	/**
	 * Nothing is read now; the next accessor rereads only if the new file's modification time
	 * differs from the one stored.
	 */
	public void setFile(File file, Format format) {
		this.file = file;
		this.format = format;
	}

	public void saveModFile() throws IOException {
		// Writing changes the file's modification time, so the next accessor rereads it in the
		// stored format.
		StrList lines = getDefaultModLines();
		PrintWriter writer = new PrintWriter(getFile());
		for (String s : lines) 
			writer.println(s);
		writer.close();
	}
}
