/*
 * Checks that Pair keeps its two values, compares equal by content, and works as a HashMap key
 * with matching hashCode and compareTo.
 */
package com.weltarix.guilib.util;

import java.util.HashMap;

import junit.framework.TestCase;

/**
 * Unit test for Pair.
 *
 */
public class PairTest extends TestCase
{
    /**
     * basic test for pair
     */
    public void testPair() {
        // Built with new String so they are distinct objects rather than the interned literals.
        String s1 = new String("ddd");
        String s2 = new String("asdf");
        Pair<String, String> pair = new Pair<String, String>(s1, s2);
        assertTrue(pair.getFirst().equals(s1));
        assertTrue(pair.getSecond().equals(s2));
        assertTrue(pair.equals(new Pair<String, String>(s1, s2)));
    }

    /**
     * test Pair as a key of HashMap
     */
    public void testPairCollection(){
        HashMap<Pair<String,String>, String> map = new HashMap<Pair<String,String>, String>();
        Pair<String,String> p = new Pair<String,String>("Test1", "Value1");
        map.put(p, "ONE");
        // Each key differs from the others in its first or second value, so the seven puts must
        // give seven distinct entries; a Pair that ignored either field would collide and shrink
        // the map.
        p = new Pair<String,String>("Test1", "Value2");
        map.put(p, "TWO");
        p = new Pair<String,String>("Test2", "Value1");
        map.put(p, "THREE");
        p = new Pair<String,String>("Test2", "Value2");
        map.put(p, "FOUR");
        p = new Pair<String,String>("Test3", "Value1");
        map.put(p, "FIVE");
        p = new Pair<String,String>("Test3", "Value2");
        map.put(p, "SIX");

        p = new Pair<String,String>("Test3", "Value3");
        map.put(p, "SEVEN");

        //added 7 values;
        assertTrue(map.size()==7);
        // A separate object with the same contents as the last key stored, so finding it in the
        // map shows lookup works by content rather than identity.
        Pair<String,String> p2 = new Pair<String,String>("Test3", "Value3");
        assertTrue(p.equals(p2));

        assertTrue(p2.equals(p));
        // hashCodes should be same
        assertTrue(p.hashCode() == p2.hashCode());
        // compareTo should also be 0
        assertTrue(0 == p.compareTo(p2));
        assertTrue(0 == p2.compareTo(p));

        System.out.println("starting containsKey search");
        assertTrue(map.containsKey(p));

        System.out.println("starting containsKey search2");
        assertTrue(map.containsKey(p2));

        System.out.println("finishing containsKey search");

        // Looked up with p2 but must return the value stored under the equal key p, which is
        // SEVEN.
        String v = map.get(p2);
        assertTrue(null != v);

        assertTrue(0 == v.compareTo("SEVEN"));
    }
}
