// Stand-in for SuperSLiM (not served here): the id of the linear section layout, one item a row.
package com.tonicartos.superslim;

public final class LinearSLM {
    public static final int ID = 0x01;

    private LinearSLM() {
    }
}
