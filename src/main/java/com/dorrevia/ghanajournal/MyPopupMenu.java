/*
 * Declares MyPopupMenu, an empty class with no fields or methods.
 */
package com.dorrevia.ghanajournal;

public class MyPopupMenu {
}
