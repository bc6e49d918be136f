package com.prinodex.share;

import com.prinodex.ui.NMField;

import java.util.Iterator;
import java.util.List;

/**
 * Extended information regarding a given field.
 * A type starting with 'x' means this is an x type field: a label followed by a field.
 */
public class FieldInfo implements Cloneable{

   /**
    * parseTo lowercases the type token before valueOf, so only lowercase constants are reachable
    * from text; BY_CLASS comes from the Class constructor.
    */
   public static enum FieldType {
      ZERO, border, button, check, color, combo, comboe, combot, label,
      list, listv, listeditor, pad, pass, prog, radio, rest,
      scroll, spin, tabbed, text, texta, time, richtext, newlist, newcombo, BY_CLASS
   }

   /**
    * Location-cell representation.
    */
   public String X= "", Y= "", Xw= "", Yw= "";
   private FieldType Type;
   public String Var = "", Txt = "";
   public String Option = "", Size = "";
   public Class<? extends NMField> fieldClass;

   @Override
   public FieldInfo clone() {
      try {
         return (FieldInfo) super.clone();
      } catch (CloneNotSupportedException e) {
         // FieldInfo implements Cloneable, so super.clone() does not throw; the null return only
         // completes the method.
         S.fatal("Internal programming error", true);
         return null;
      }
   }

   public boolean isXType() {  return (getTypeString().charAt(0) == 'x'); }

   /**
    * Parses a field specification from a string and adds the resulting field(s) to a list.
    * Line format is: X Y Xw Yw Type Var Txt Option
    *
    * @param fld the string to be parsed.
    * @param list the list to have the results added.
    */
   public static void parseTo(final String fld, final List<FieldInfo> list) {
      final QuotedStringTokenizer st= new QuotedStringTokenizer(fld, " \t");
      // A "-" token stands for an empty value and becomes "".
      Iterator<String> filter = new Iterator<String>() {
         @Override
         public String next() {
            String s = st.next();
            if (s.equals("-")) {
               return ("");
            } else {
               return s;
            }
         }

         @Override
         public boolean hasNext() {
            return st.hasNext();
         }

         @Override
         public void remove() {
            st.remove();
         }
      };
      // The first five tokens are required; any failure, including a short line or an unknown
      // class, is rethrown wrapped in a RuntimeException.
      try {
         // get main parms

         String X = filter.next();
         String Y = filter.next();
         String Xw = filter.next();
         String s = filter.next();
         String Yw;
         if (s.equals("-")) Yw = "+0";
         else Yw = s;
         String TypeStr = filter.next();
         String Var = "", Txt = "", Option = "";

         if (st.hasNext()) Var = filter.next();
         if (st.hasNext()) Txt = filter.next();
         if (st.hasNext()) Option = filter.next();
         // build the field
         if (TypeStr.charAt(0) == 'x') { // if x there is an implied label field
            list.add(new FieldInfo(X, Y, Xw, Yw, FieldType.label, "", Txt, ""));
            TypeStr = TypeStr.substring(1);
            Var = "$"; Txt = ""; X = "+1"; Y = "+0"; Yw = "1";
            // Used when Option is blank; otherwise the part before the first comma is the width.
            Xw = "99"; // default if need be
            if (S.isBlank(Option)) Option = "";
            else {
               int ind;
               if ((ind = Option.indexOf(',')) < 0) { Xw = Option; Option = ""; }
               else { Xw = Option.substring(0, ind); Option = Option.substring(ind + 1); }
            }
         }
         try {
            // valueOf throws for an unknown name, which routes the original-case token to a class
            // lookup in com.prinodex.ui.
            list.add(new FieldInfo(X, Y, Xw, Yw, FieldType.valueOf(TypeStr.toLowerCase()),
                  Var, Txt, Option));
         } catch(Exception e) {
            // unknown type name: treat it as a field class in com.prinodex.ui
            Class<? extends NMField> clazz = (Class<? extends NMField>) Class.forName("com.prinodex.ui." + TypeStr);
            list.add(new FieldInfo(X, Y, Xw, Yw, clazz,
                  Var, Txt, Option));

         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Keeps position, size, Txt and fieldClass, and drops Var and Option.
    */
   public FieldInfo getXVariant() {
      FieldInfo variant = clone();
      variant.Type = FieldType.label;
      variant.Option = "";
      variant.Var = "";
      return variant;
   }

   public FieldInfo(String x, String y, String xw, String yw,
                    FieldType type, String var, String txt,
                    String option) {
      this.X = x;
      this.Y = y;
      this.Xw = xw;
      this.Yw = yw;
      Type = type;
      this.Var = var;
      this.Txt = txt;
      this.Option = option;
   }

   public FieldInfo(String x, String y, String xw, String yw,
                    Class<? extends NMField> type, String var, String txt,
                    String option) {
      this.X = x;
      this.Y = y;
      this.Xw = xw;
      this.Yw = yw;
      this.Type = FieldType.BY_CLASS;
      this.fieldClass = type;
      this.Var = var;
      this.Txt = txt;
      this.Option = option;
   }

   public String getOption() {
      return Option;
   }

   public String getTxt() {
      return Txt;
   }

   public FieldType getType() {
      return Type;
   }

   public String getTypeString() {     return Type.toString();    }

   public String getVar() {
      return Var;
   }

   public String getX() {
      return X;
   }

   public String getXw() {
      return Xw;
   }

   public String getY() {
      return Y;
   }

   public String getYw() {
      return Yw;
   }

   public Class<? extends NMField> getFieldClass() {
      return fieldClass;
   }
}
