package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

////////////////////////////////////////////////////////////////////////////////

/**
 * Representation of a native windows command or other process
 */
public class BackgroundProcessOperation extends BackgroundOperation implements ActionListener
{
    private static NMLogger logger = NMLogger.getLogger(BackgroundProcessOperation.class);

    /**
     * Component for the output of the operation
     */
    protected TextArea output;

    /**
     * Create a 'background operation' based on a native windows command
     * and display its progress in a modal dialog.
     * <p>
     * The command and parameters are parsed from the command line. One way
     * to parse is simply by white space, as expected for command-line
     * execution.
     *
     * @param parent parent container
     * @param lock lock object for the operation
     * @param title a user friendly title
     * @param operation the windows command
     */
    public BackgroundProcessOperation(
            Window parent,
            Object lock,
            final String title,
            final String operation)
    {
        super(parent);

        setLockObject(lock);

        setTitle(title);

        // Sets operation from the first whitespace-separated token and args from the rest. For
        // example, "cmd /c dir" gives operation "cmd" and args ["/c", "dir"].
        this.parseOperation(operation);

        setModal(true);
        final JPanel internalPanel = new JPanel();
        internalPanel.setLayout(new BoxLayout(internalPanel,BoxLayout.PAGE_AXIS));
        final JLabel comp = new JLabel("running command " + operation, SwingConstants.CENTER);
        comp.setAlignmentX(.5f);
        internalPanel.add(comp);
        output = new TextArea();
        output.setMaximumSize(new Dimension(400,200));
        output.setEditable(false);
        internalPanel.add(output);
        final JPanel buttonPanel = new JPanel();
        doneButton = new NMButton(Symbol.Text_Ok);
        internalPanel.add(buttonPanel);
        doneButton.addActionListener(this);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);
        buttonPanel.add(doneButton);
        doneButton.setEnabled(false);
        // Enter triggers OK, which starts out disabled.
        getRootPane().setDefaultButton(doneButton);
        setFinishBehavior(finishBehavior);
        assert (operation != null);
        this.getContentPane().add(internalPanel);
        invalidate();
        pack();
        setLocationRelativeTo(getParent());
    }

    /**
     * Parse the pasted together operation into separate operation and into parameters.
     * The simple parsing method here is to split by white space. If call by call
     * access is required then create alternate constructors for this.
     * @param operation combined string with operation and parameters
     */
    private void parseOperation(String operation)
    {
        // A leading blank yields an empty first token, so the string must start with the command
        // itself. Arguments containing spaces cannot be passed this way; use the constructors that
        // take arguments already split.
        String[] ops = operation.split("\\s+");
        this.operation = ops[0];

        // A single-token command leaves args as it was.
        if (ops.length > 1) {
            List<String> args = new ArrayList<String>();
            for (int i = 1; i < ops.length; i++) {
                args.add(ops[i]);
            }
            this.args = args.toArray(new String[args.size()]);
        }
    }

    /**
     * Create with arguments already parsed
     * @param parent parent container
     * @param lock lock object for the operation
     * @param title a user friendly title
     * @param operation the windows command
     * @param args the argument list
     */
    public BackgroundProcessOperation(
            Window parent,
            Object lock,
            String title,
            String operation,
            String... args)
    {
        // Only the first token of operation is kept; any further tokens parsed from it are
        // replaced by the explicit args.
        this(parent, lock, title, operation);
        this.args = args;
    }

    /**
     * Create with arguments already parsed
     * @param parent parent container
     * @param lock lock object for the operation
     * @param title a user friendly title
     * @param operation the windows command
     * @param arglist the argument list
     */
    public BackgroundProcessOperation(
            Window parent,
            Object lock,
            String title,
            String operation,
            List<String> arglist)
    {
        // Same rule as the varargs constructor: the list replaces any arguments parsed from
        // operation.
        this(parent, lock, title, operation);
        this.args = arglist.toArray(new String[arglist.size()]);
    }

    /**
     * Run the actual background operation. This can be slow
     *
     * @throws IOException on IO error
     * @throws InterruptedException when aborted from the thread context
     */
    @Override
    protected void performBackgroundOperation() throws IOException, InterruptedException
    {
        Process p = null;

        try {

            // The program comes first, then each argument as its own element, so ProcessBuilder
            // applies no shell splitting or quoting.
            List<String> pbSeed = new ArrayList<String>(args.length + 1);
            pbSeed.add(operation);

            logger.debug("Launching process '" + operation + " " + Strings.join(args, " ") + "'");

            for (String s : args) {
                pbSeed.add(s);
            }
            ProcessBuilder pb = new ProcessBuilder(pbSeed);

            p = pb.start();

            // Both readers are attached before waitFor, because a child whose output is not
            // consumed can block once its pipe fills. Stdout and stderr share one text area, so
            // their lines may interleave.
            TextAreaStreamAppender out = new TextAreaStreamAppender(p.getInputStream(), output);
            TextAreaStreamAppender err = new TextAreaStreamAppender(p.getErrorStream(), output);

            exitValue = p.waitFor();

            // Catches an interrupt that arrived without making waitFor throw. Thread.interrupted
            // also clears the flag. On cancel the readers are not joined.
            if (Thread.interrupted())
            {
                p.destroy();
                result = Result.CANCELED;
            }
            else
            {
                logger.debug("Process " + operation + " completed");
                // The readers are joined before any result text is appended, so the failure
                // message lands after all process output.
                out.join();
                err.join();
                if (exitValue == 0)
                {
                    result = Result.COMPLETED;
                }
                else
                {
                    result = Result.FAILED;
                    output.append("Program failed with return value: " + Integer.toString(exitValue, 10) + "\n");
                    doneButton.setVisible(true);
                    doneButton.setText(Symbol.Text_Ok);
                    setTitle("Error: " + getTitle());
                }
            }

        } catch (InterruptedException e) {
            // p is null if the interrupt came before the process started. The child is destroyed
            // so it does not outlive the cancel, and the exception is rethrown to the caller.
            if (p != null) { p.destroy(); }
            throw e;
        }
    }
}
