/*
 * Keeps up to 15 string-keyed objects in two parallel Vectors, oldest first. put moves a
 * re-inserted key to the newest end and evicts from the front once capacity is passed. get only
 * looks a key up and does not change the order, so eviction follows insertion order. getInstance
 * returns one shared cache, created on first use.
 */
package unnamed;

import java.util.Vector;

public final class LruCache
{

    private static LruCache instance = null;
    private int capacity;
    private Vector keys;
    private Vector values;

    public LruCache()
    {
        capacity = 15;
        keys = null;
        values = null;
    }

    public static LruCache getInstance()
    {
        if(instance == null)
            instance = new LruCache();
        return instance;
    }

    /**
     * Rejects a null key or value with false; flag is not read.
     */
    public final boolean put(String key, Object value, boolean flag)
    {
        int i = 0;
        if(key == null || value == null)
            return false;
        if(keys == null)
        {
            keys = new Vector(12);
            values = new Vector(12);
        }
        if(keys.contains(key))
        {
            i = keys.indexOf(key);
            keys.removeElementAt(i);
            values.removeElementAt(i);
        }
        keys.addElement(key);
        values.addElement(value);
        for(i = keys.size(); i > capacity; i--)
        {
            keys.removeElementAt(0);
            values.removeElementAt(0);
        }

        return true;
    }

    public final Object get(String key)
    {
        if(key == null || keys == null)
            return null;
        int i = keys.indexOf(key);
        if(i >= 0)
        {
            return values.elementAt(i);
        } else
        {
            return null;
        }
    }
}
