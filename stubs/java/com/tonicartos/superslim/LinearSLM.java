/*
 * Stand-in for the SuperSLiM library (not served by any registry): the id of the single-column
 * section layout, set on a row with LayoutManager.LayoutParams.setSlm.
 */
package com.tonicartos.superslim;

public class LinearSLM {

    public static final int ID = 1;
}
