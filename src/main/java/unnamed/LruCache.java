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

    public final boolean put(String s, Object obj, boolean flag)
    {
        int i = 0;
        if(s == null || obj == null)
            return false;
        if(keys == null)
        {
            keys = new Vector(12);
            values = new Vector(12);
        }
        if(keys.contains(s))
        {
            i = keys.indexOf(s);
            keys.removeElementAt(i);
            values.removeElementAt(i);
        }
        keys.addElement(s);
        values.addElement(obj);
        for(i = keys.size(); i > capacity; i--)
        {
            keys.removeElementAt(0);
            values.removeElementAt(0);
        }

        return true;
    }

    public final Object get(String s)
    {
        if(s == null || keys == null)
            return null;
        int i = keys.indexOf(s);
        if(i >= 0)
        {
            return values.elementAt(i);
        } else
        {
            return null;
        }
    }
}
