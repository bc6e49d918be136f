/*
 * Parses an argument array against options registered by name, sending each dash token to its
 * option and collecting every other token as a program argument. Options read any values they need
 * from the same iterator the loop walks, so consumed tokens are never seen by the loop. Errors are
 * gathered over the whole array, printed with a sorted option list on System.err, and raised
 * together as a CommandLineError.
 */
package com.prinodex.share;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class CommandLineProcessor implements Iterable<CommandLineOption<?>> {
   String[] programArguments;            
   /**
    * Keyed by option name; adding an option whose name is already present replaces the earlier
    * one.
    */
   protected Map<String, CommandLineOption<?>> options = new HashMap<String, CommandLineOption<?>>(); 
   /**
    * parse never clears this list, so messages from an earlier call stay and are reported again.
    */
   List<String> errors = new ArrayList<String>(0);
   
   public CommandLineProcessor(Collection<? extends CommandLineOption<?>> options) {
      for (CommandLineOption<?> opt: options)
         this.options.put(opt.getName(), opt);
   }

   public CommandLineProcessor() { };
   
   public void parse(String[] argv) throws CommandLineError {
      Iterator<String> it = Arrays.asList(argv).iterator();
      List<String> args = new ArrayList<String>(argv.length);

      while(it.hasNext()) {
         String s = it.next();
         if (s.startsWith("-")) {
            // Only the first character is stripped: "-file" looks up "file", "--file" looks up
            // "-file", and a lone "-" looks up the empty name.
            String n = s.substring(1);
            CommandLineOption<?> opt = options.get(n);
            if (opt != null) {
               try {
                  // The option takes its value tokens from it; running out raises
                  // NoSuchElementException, recorded as an error, e.g. a trailing "-string" with
                  // nothing after it.
                  opt.setValueFrom(it);
               } catch (NoSuchElementException e) {
                  errors.add("Not enough arguments for option '" + s + "'");
               }
            } else {
               errors.add("Unknown option '" + s + "'");
            }
         } else {
            args.add(s);
         }
      }
     
      // Stored before the error check, so program arguments are set even when parse throws: "one
      // -bad two" yields ["one", "two"] and the error "Unknown option '-bad'".
      programArguments = args.toArray(new String[args.size()]);
      if (errors.size() > 0) {
         usageAndErrors(errors);
         throw new CommandLineError(errors);
      }
   }
      
   public <T extends CommandLineOption<?>> T addOption(T opt) {
      options.put(opt.getName(), opt);
      return opt;
   }
   
   public StringCommandLineOption addString(String name, String help, String defaultValue) { 
      return addOption(new StringCommandLineOption(name, help, defaultValue)); 
   }

   public BooleanCommandLineOption addBoolean(String name, String help, boolean defaultValue) { 
      return addOption(new BooleanCommandLineOption(name, help, defaultValue)); 
   }
   
   public BooleanCommandLineOption addBoolean(String name, String help) { return addBoolean(name, help, false); }
   public CommandLineOption<?> getOption(String name) { return options.get(name); }
   /**
    * Follows HashMap order, which is unspecified; sortedOptions gives a stable order.
    */
   @Override public Iterator<CommandLineOption<?>> iterator() { return options.values().iterator(); }

   /**
    * Returns a new list ordered by String.compareTo on names, so uppercase names sort before
    * lowercase ones.
    */
   public List<CommandLineOption<?>>sortedOptions() { 
      List<CommandLineOption<?>> l = new ArrayList<CommandLineOption<?>>();
      l.addAll(options.values());
      Collections.sort(l, new Comparator<CommandLineOption<?>>() {
         @Override public int compare(CommandLineOption<?> o1, CommandLineOption<?> o2) {
            return o1.getName().compareTo(o2.getName());
         }      
      });
      return l;
   }
   
   public void showHelp() {
   }
   
   public void usage() { usageAndErrors(new ArrayList<String>(0)); }
   public void usageAndErrors(PrintStream stream) { usage(stream, errors); }
   public void usageAndErrors(List<String> errorList) { usage(System.err, errorList); }
   
   /**
    * Lists each option as "  -name: help", then a single error as "Error:  msg" or several
    * indented under "Errors:"; an empty list prints only the options.
    */
   public void usage(PrintStream stream, List<String> errorList) {
      stream.println("Options:");
      for (CommandLineOption<?> opt: sortedOptions()) {
         stream.print("  -"); 
         stream.print(opt.getName());
         stream.print(": ");
         stream.println(opt.getHelpText());         
      }
      if (errorList.size() == 1) {
         stream.print("Error:  ");
         stream.println(errorList.get(0));
      } else if (errorList.size() > 0) {
         stream.println("Errors:");
         for(String s: errorList) {
            stream.print("  ");
            stream.println(s);
         }         
      }
   }
   
   /**
    * null until parse has been called.
    */
   public String[] getProgramArguments() {
      return programArguments;
   }
   
   /**
    * The cast is unchecked: asking for the wrong type succeeds here and fails with
    * ClassCastException only where the value is used as that type; an unknown name returns null.
    */
   @SuppressWarnings("unchecked")
   public CommandLineOption<String> getStringOption(String string) {
      return (CommandLineOption<String>) getOption(string);
   }
   
   @SuppressWarnings("unchecked")
   public CommandLineOption<Boolean> getBooleanOption(String string) {
      return (CommandLineOption<Boolean>) getOption(string);
   }
   
   @SuppressWarnings("unchecked")
   public CommandLineOption<File> getFileOption(String string) {
      return (CommandLineOption<File>) getOption(string);
   }
   
}
