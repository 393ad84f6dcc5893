/*
 * ArrayList whose contains treats elements as string maps and matches them by their "title" value,
 * not by equals.
 */
package com.dorrevia.ghanajournal;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedArrayList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

    /**
     * Throws ClassCastException for a non-map argument and NullPointerException for a null
     * argument or a stored map without a title; indexOf and remove still use equals.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public boolean contains(Object object) {
         
           HashMap<String, String> value1 = (HashMap<String, String>) object;
            
            int n = this.size();
            // match entries by their title
            for(int i=0; i< n; i++){
            	HashMap<String, String> value2 = (HashMap<String, String>) this.get(i);
            	String equalsChannelTitle = value1.get("title");
            	String compareValue2 = value2.get("title");
            	if(compareValue2.equals(equalsChannelTitle)){
            		return true;
            	}
            }
            return false;
    }

}
