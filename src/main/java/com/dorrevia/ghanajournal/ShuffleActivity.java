/*
 * Shows a DSLVFragment configured from the launching intent's feed category and code, plus fixed
 * list settings held in this activity's fields. The fragment goes into the sub_fragment container
 * under mTag.
 */
package com.dorrevia.ghanajournal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ShuffleActivity extends FragmentActivity{
	    private Fragment fragment;
	    private String mTag = "shuffleTag";

	    private int mNumHeaders = 0;
	    private int mNumFooters = 0;
	    private int mDragStartMode = 1;
	    private boolean mRemoveEnabled = false;
	    private int mRemoveMode = 1;
	    private boolean mSortEnabled = true;
	    private boolean mDragEnabled = true;
	    
	    private String mCategory = null;
	    private String mCode = null;
	 
	    
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        // Extras are optional. Without them, category and code stay null and the fragment is
	        // given nulls.
	        Bundle bundle = getIntent().getExtras();
	        if (bundle != null) {
	            mCategory = bundle.getString("feed_category");
	            mCode = bundle.getString("feed_code");
	        }
			setContentView(R.layout.sub_fragment_main);
			
			// setContentView has to run first so that R.id.sub_fragment exists for replace.
			// replace removes any fragment already in that container.
			fragment = getNewDslvFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.sub_fragment, fragment, mTag)
				.commit();

		}
		 
		 private Fragment getNewDslvFragment() {
		        // These fields are assigned after newInstance returns but before the transaction
		        // commits, so they are in place before the fragment is attached.
		        DSLVFragment f = DSLVFragment.newInstance(this, mNumHeaders, mNumFooters);
		        f.removeMode = mRemoveMode;
		        f.removeEnabled = mRemoveEnabled;
		        f.dragStartMode = mDragStartMode;
		        f.sortEnabled = mSortEnabled;
		        f.dragEnabled = mDragEnabled;
		        f.mCategory = mCategory;
		        f.mCode = mCode;
		        return f;
		    }
}
