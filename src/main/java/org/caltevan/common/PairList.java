/*
 * Holds an ordered, mutable list of string key/value pairs; duplicate keys and null keys or values
 * are not checked.
 */
package org.caltevan.common;

import java.util.ArrayList;

public class PairList
{
    public ArrayList<Pair> pairs = new ArrayList<Pair>();

    public static class Pair
    {
        public String key;
        public String value;
        public Pair(String k, String  v)
        {
            key  = k;
            value  = v;
        }
    }
}
