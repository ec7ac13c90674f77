/*
 * Combines two comparable values into one immutable key, ordered first by the first part, then by
 * the second, for maps and sorted collections.
 */
package com.weltarix.guilib.util;

/**
 * Two values as one key: equal, hashed and ordered by the first part, then the second.
 */
public class Pair<A extends Comparable<? super A>, B extends Comparable<? super B>>
        implements Comparable<Pair<A, B>> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return first.equals(p.first) && second.equals(p.second);
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal pairs hash alike. Neither part may be null, since equals,
        // hashCode and compareTo call their methods.
        return 31 * first.hashCode() + second.hashCode();
    }

    public int compareTo(Pair<A, B> p) {
        int c = first.compareTo(p.first);
        return c != 0 ? c : second.compareTo(p.second);
    }
}
