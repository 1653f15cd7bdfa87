/*
 * Immutable pair whose two public fields are fixed at construction; serialising it needs
 * serializable items.
 */
package kd.fi.fa.common.util;

import java.io.Serializable;

/** 二元组 */
public class Tuple<A, B> implements Serializable {
    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
