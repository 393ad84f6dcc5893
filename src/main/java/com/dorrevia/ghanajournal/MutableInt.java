/*
 * Holds one int in a public field that callers change in place.
 */
package com.dorrevia.ghanajournal;

public class MutableInt {
	  public int value;
	  public MutableInt(int value) {
	    this.value=value;
	  }
}
