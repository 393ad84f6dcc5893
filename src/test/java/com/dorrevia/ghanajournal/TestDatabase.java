package com.dorrevia.ghanajournal;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import com.turbomanage.storm.DatabaseHelper;

/**
 * Robolectric keeps static fields between tests while it gives each test a fresh application:
 * this drops the app's shared database helper and its file so that the next test starts on an empty database.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	public static void reset() throws Exception {
		Field field = GhanajournalDbFactory.class.getDeclaredField("mInstance");
		field.setAccessible(true);
		DatabaseHelper helper = (DatabaseHelper) field.get(null);
		if (helper != null)
			helper.close();
		field.set(null, null);
		RuntimeEnvironment.getApplication().deleteDatabase("ghanajournalDb");
	}
}
