/*
 * Pairs a Hashtable with a Vector of keys: lookups stay hashed, while getKeys() lists keys in
 * first-insertion order. Putting an existing key replaces its value without moving the key.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class OrderedMap {
   private Vector keys = new Vector();
   private Hashtable values = new Hashtable();

   public final void put(Object key, Object value) {
      int index;
      if ((index = this.keys.indexOf(key)) >= 0) {
         this.keys.setElementAt(key, index);
      } else {
         this.keys.addElement(key);
      }

      this.values.put(key, value);
   }

   public final Object get(Object key) {
      return this.values.get(key);
   }

   public final void clear() {
      this.values.clear();
      this.keys.removeAllElements();
   }

   /**
    * Returns the live vector, so changing it puts it out of step with the values.
    */
   public final Vector getKeys() {
      return this.keys;
   }
}
