/*
 * Shows a modal table for viewing and editing a patient's diary entries, then writes the edited
 * diary back to the patient. The table starts with the patient's existing diary. When the patient
 * is not locked, a blank timestamped row follows, and another blank row is appended each time the
 * last row receives text. The text column edits through an editable combo box filled with sorted
 * lines from the current patient's "h.Diary" key section; newly typed text is merged into that
 * list in order. On apply, row timestamps are checked against the patient's start and end times,
 * and the resulting messages can hold back the save once. After that, non-empty entries that pass
 * isAfter(startTime) are saved.
 */
package com.prinodex.h4j;

import com.prinodex.share.ConstantCookie;
import com.prinodex.share.NEMDialogBase;
import com.prinodex.share.NMAction;
import com.prinodex.share.NMButton;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.StrList;
import com.prinodex.share.Strings;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.DiaryEntry;
import com.prinodex.ui.DiaryList;
import com.prinodex.ui.NMTable;
import com.prinodex.ui.UIPersister;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class DiaryEntryDialog extends NEMDialogBase
{
    
    /**
     * Milliseconds in one day (24 × 3600 × 1000).
     */
    private static final long DAYS = 86400000l;
    private DiaryList diaryList;
    private JPanel content;
    NMTable<DiaryEntry> table;
    private Patient patient;
    private JComboBox editCombo;
    /**
     * Set from the patient's lock flag. When false, the OK button is disabled, the table is
     * read-only, the delete column is removed and no blank row is added.
     */
    private boolean writable = true;
    /**
     * Holds what patient.setDiary returned in the last successful apply; callers read it through
     * isDiaryChanged.
     */
    private boolean diaryChanged;
    private NMAction okAction;
    /**
     * The message list last shown by apply. If the same messages come back on the next apply
     * (List.equals compares them in order), the save goes ahead instead of stopping again.
     */
    private List<String> lastErrorMessages;

    public DiaryEntryDialog( Patient pat )
    {
        super();
        this.patient = pat;
        diaryList = pat.getDiary();
        writable = !patient.isLock();
        // The UI is built before pack so that pack honours the 500×300 preferred size set in
        // buildUI.
        buildUI();
        pack();
        setModal( true );
    }

    private void buildUI()
    {
        // Kept as a field so that apply can relabel the OK button after showing date errors.
        okAction = new NMAction( Symbol.Text_Ok )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                ok();
            }
        };
        
        NMAction cancelAction = new NMAction( Symbol.Text_Cancel )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                cancel();
            }
        };

        setPreferredSize( new Dimension( 500, 300 ) );

        content = new JPanel();
        content.setLayout( new BorderLayout() );
        
        table = buildTable();
        content.add( table );

        
        JPanel buttons = new JPanel();
        NMButton ok = new NMButton( okAction );
        NMButton cancel = new NMButton( cancelAction );
        buttons.add( cancel );
        buttons.add( ok );
        if ( !writable )
        {
            ok.setEnabled( false );
        }
        
        setLayout( new BorderLayout() );
        add( buttons, BorderLayout.SOUTH );
        add( content, BorderLayout.CENTER );
    }
    
    private NMTable<DiaryEntry> buildTable()
    {
        NMTable<DiaryEntry> table = new NMTable<DiaryEntry>( DiaryEntry.class, "diary.column.", "date", "time", "text" );
        table.setColumnsReorderable( false );
        PersistanceCookie cookie = ApplicationModelWithPatient.model().getPersistanceCookie( "dialog.diary" );
        UIPersister.persist( this, cookie );
        // Fixed column widths: 24 for the delete column, 80 for date, 75 for time and 310 for
        // text, which add up to 489 and fit the 500-pixel preferred width.
        ConstantCookie tablecookie = new ConstantCookie( " __delete__:24;date:80;time:75;text:310;" );
        table.setPersistenceCookie( tablecookie );
        
        table.add( diaryList );
        
        // Picks the timestamp for the first blank row. It is the patient start time, or now if
        // there is none; if the diary already has entries, it is the value getNextTimestamp gives
        // for the last one.
        Date defaultDate = patient.getStartTime();
        if ( defaultDate == null )
        {
            defaultDate = new Date();
        }
        if ( diaryList.size() > 0 )
        {
            defaultDate = getNextTimestamp( diaryList.last() );
        }

        if ( writable )
        {
            // The trailing blank row is where the user types a new entry.
            table.add( new DiaryEntry( defaultDate ) );
            
            table.addTableModelListener( new TableModelListener()
            {
                @Override
                public void tableChanged( TableModelEvent e )
                {
                    int lastRow = e.getLastRow();
                    int rowCount = table.getTableModel().getRowCount();
                    // Only a change that reaches the final row counts. Once that row has non-empty
                    // text, a fresh blank row stamped one minute later (capped by
                    // getNextTimestamp) is appended, so typing into the last row always leaves a
                    // new empty row below it.
                    if ( lastRow == rowCount-1 ) // last row added
                    {
                        DiaryEntry lastEntry = table.getTableModel().getRowData( lastRow );
                        String entry = lastEntry.getText();
                        if ( entry == null || "".equals( entry ) )
                        {
                            return;
                        }
                        table.add( new DiaryEntry( getNextTimestamp( lastEntry ) ) );
                    }
                }
            } );
        }
        else
        {
            table.setEditable( false );
            //need to remove delete column
            NMTable.Column<DiaryEntry> deleteColumn = table.getColumnFor( "__delete__" );
            table.remove( deleteColumn );
            
        }
        

        
        NMTable.Column<DiaryEntry> textColumn = table.getColumnFor( "text" );
        // Combo choices come from the current patient held by the application model, not from the
        // patient field, and are sorted before the combo is built.
        StrList dlist = ApplicationModelWithPatient.model().getCurrentPatient().key().getSection( "h.Diary" ).getRawLinesList( false );
        Collections.sort( dlist );
        textColumn.setCellEditor( new DefaultCellEditor( editCombo = new JComboBox( dlist.toArray() ) ) );
        
        // Being editable lets the user type free text as well as pick a listed line.
        editCombo.setEditable( true );
        editCombo.addActionListener( new ActionListener()
         {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                String itemSelected = (String )editCombo.getSelectedItem();
                if ( itemSelected == null )
                {
                    return;
                }
                // Text that is already one of the patient's diary lines is not added to the combo
                // list.
                List<String> l = patient.getDiaryLines();
                if ( l.contains( itemSelected ) )
                {
                    return;// no change if already a diary line
                }
                // insert the new text into the sorted combo list
                MutableComboBoxModel model = (MutableComboBoxModel )editCombo.getModel();
                int size = model.getSize(); 
                boolean added = false;
                // Linear insertion that keeps the model in String.compareTo order, which the
                // initial sort also gives. An exact match stops the insert, and otherwise the text
                // goes before the first larger element. For example, with [Cough, Walk] and "Meal"
                // typed, it is inserted at index 1.
                for ( int i = 0; i < size; i++ )
                {
                    String m = (String )model.getElementAt( i );
                    if ( m.equals( itemSelected ) )
                    {
                        return;
                    }
                    if ( m.compareTo( itemSelected ) > 0 )
                    {
                        added = true;
                        model.insertElementAt( itemSelected, i );
                        break;
                    }
                }
                // Text greater than every element, or an empty model, ends up at the end.
                if ( !added )
                {
                    model.addElement( itemSelected );
                }

                return; 
                
            }
        } );

        table.setAllowColumnHiding( false );
        table.setAllowSorting( false );

        return table;
    }
    
    /**
     * Checks rows from firstRow inclusive to lastRow exclusive and returns one message per
     * out-of-range row. It returns null when there is no patient or no start time. Each checked
     * row's validity and ignore-exception flags are set as a side effect.
     */
    private List<String> validateDates( int firstRow, int lastRow )
    {
        if ( patient == null )
        {
            return null;
        }
        boolean allValid = true;
        Date startTime = patient.getStartTime();
        Date endTime = patient.getEndTime();
        boolean analyzed = patient.isAnalyzed();
        if ( startTime == null )
        {
            return null;
        }
        
        long startTimeMillis = startTime.getTime();
        // With no end time, the cap is Long.MAX_VALUE, so no row can count as after the end.
        long endTimeMillis = endTime == null ? Long.MAX_VALUE : endTime.getTime();
        long diaryErrorCutoff = startTimeMillis + 14*DAYS ;  
        new Date( diaryErrorCutoff );
        NMTable<DiaryEntry>.Model m = table.getTableModel();
        List<String> messages = new ArrayList<String>();
        for ( int i = firstRow; i < lastRow; i++ )
        {
            DiaryEntry row = m.getRowData( i );
            // Empty rows, such as the trailing blank row, are skipped and keep their flags.
            if ( row.isEmpty() )
            {
                continue;
            }
            Date timestamp = row.getTimestamp();
            long diaryTime = timestamp.getTime();
            boolean previousValidity = row.isValid();
            if ( diaryTime < startTimeMillis )
            {
                diaryMessage( messages, Symbol.DIARY_DATE_BEFORE_START, timestamp );
                row.setIgnoreException( true );
                row.setInvalid( Symbol.DIARY_DATE_BEFORE_START );
            }
            else if ( analyzed && diaryTime > endTimeMillis )
            {
                diaryMessage( messages, Symbol.DIARY_DATE_AFTER_END, timestamp );
                row.setInvalid( Symbol.DIARY_DATE_AFTER_END );
                row.setIgnoreException( true );
            }
            else
            {
                row.setValid();
                row.setIgnoreException( false );
            }
            if ( previousValidity && !row.isValid() )
            {
                allValid = false;
            }
        }
        
        return messages;
        
    }

    private void displayMessages( List<String> messages )
    {
        String text = Strings.join( messages, "\n" );
        
        JOptionPane.showMessageDialog( this, text );
        
    }

    /**
     * Builds one line in the form "<date> <time>: <symbol text>", using the table's own date and
     * time formats.
     */
    private void diaryMessage( List<String> messages, ISymbol sym, Date timestamp )
    {
        StringBuilder builder = new StringBuilder();
        messages.add( builder.append( NMTable.dateFormat.format( timestamp ) ).append( " " )
                .append( NMTable.timeFormat.format( timestamp ) ).append( ": " ).append( sym.getText() ).toString() );
    }

    @Override
    protected boolean apply()
    {
        // Every row is checked, since lastRow is exclusive.
        List<String> errorMessages = validateDates( 0, table.getTableModel().getRowCount() );
        // On the first apply with errors, the messages are shown, the OK button is relabelled and
        // false is returned without saving. Pressing OK again with the same errors skips this
        // block and saves.
        if ( errorMessages != null && errorMessages.size() > 0 && !errorMessages.equals( lastErrorMessages ) )
        {
            displayMessages( errorMessages );
            lastErrorMessages = errorMessages;
            okAction.setSymbol( Symbol.DIARY_DATE_OK_INVALID );
            return false;
        }
        Date epoch = diaryList.getEpoch();
        Date startTime = patient.getStartTime();
        // A new list is built on the old list's epoch rather than being edited in place.
        DiaryList list = new DiaryList( epoch );
        Collection<DiaryEntry> rows = table.getRows();
        for ( DiaryEntry de : rows )
        {
            String text = de.getText();
            if ( de.isEmpty() )
            {
                continue;
            }
            // Rows that do not pass isAfter(startTime), such as those flagged before start, are
            // left out; rows after the end are kept.
            if ( !de.isAfter( startTime ) )
            {
                continue;
            }
            list.add( de );
        }
        // Records whether setDiary reported a change before the patient is written.
        diaryChanged = patient.setDiary( list );
        patient.write();

        return true;
    }

    public boolean isDiaryChanged()
    {
        return diaryChanged;
    }

    /**
     * Returns one minute after the last entry. It is raised to start + 1 minute if the entry is
     * before the patient start, and capped at the patient end time when an end exists and differs
     * from start. Example: last 10:00 with end 10:00:30 gives 10:00:30. With no usable end, the
     * cap stays at the original time + 1 minute, so last 08:00 with start 09:00 gives 08:01.
     */
    private Date getNextTimestamp( DiaryEntry lastEntry )
    {
        long lastEntryTime = lastEntry.getTimestamp().getTime();
        long endTime = lastEntryTime + 60000l;
        if ( patient != null ) 
        {
            Date patEndTime = patient.getEndTime();
            Date startTime = patient.getStartTime();
            if ( patEndTime != null && !patEndTime.equals( startTime ) )
            {
                endTime = patEndTime.getTime();
            }
            if ( startTime != null )
            {
                if ( lastEntryTime < startTime.getTime() )
                {
                    lastEntryTime = startTime.getTime();
                }
            }
        }
        Date d = new Date( Math.min( endTime, lastEntryTime + 60000l ) );
        return d;
    }
}
