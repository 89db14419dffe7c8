/*
 * Loads a UTF-8 string table from a bundled resource and looks texts up by key, with numbered
 * placeholders filled in by format().
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class StringResources {
   public Hashtable strings = null;

   public StringResources(String resourceName) {
      if (resourceName != null) {
         try {
            // The whole resource is read in one read() sized by available(). Any exception, such
            // as a missing resource, leaves strings null, so every lookup misses.
            InputStream stream = new Object().getClass().getResourceAsStream(resourceName);
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
            this.strings = StringUtils.parseTable(new String(bytes, "UTF-8"));
         } catch (Exception e) {
         }
      }

   }

   public final String get(String key) {
      String text;
      if (this.strings != null && (text = (String) this.strings.get(key)) != null) {
         return text;
      } else {
         // A missing text falls back to the key itself, so untranslated keys still show readable
         // text; getOrNull() and format() return null instead.
         return key;
      }
   }

   public final String getOrNull(String key) {
      String text;
      if (this.strings != null && (text = (String) this.strings.get(key)) != null) {
         return text;
      } else {
         return null;
      }
   }

   // Replaces %1, %2, ... in the looked-up text with the given arguments.
   public final String format(String key, String[] args) {
      String text;
      if (this.strings != null && (text = (String) this.strings.get(key)) != null) {
         for (int i = 1; i <= args.length; ++i) {
            // Placeholders are numbered from 1: the text "%1 of %2" with args {"3","5"} becomes "3
            // of 5".
            text = StringUtils.replace(text, new StringBuffer().append("%").append(i).toString(), args[i - 1]);
         }

         return text;
      } else {
         return null;
      }
   }

   public final void clear() {
      if (this.strings != null) {
         this.strings.clear();
      }

   }
}
