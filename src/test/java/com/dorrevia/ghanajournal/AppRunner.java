package com.dorrevia.ghanajournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app as Android would under Robolectric: runs the main looper while the app's
 * background tasks work, and answers the channel picker of the first run.
 */
final class AppRunner {

	private AppRunner() {
	}

	/**
	 * Runs the main looper, its clock going on with the real one (fades and delayed posts run),
	 * until the condition holds (or 20 s pass); returns the condition.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		return waitFor(condition, 20000);
	}

	static boolean waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
		for (int i = 0; i < millis / 50; ++i) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Waits for the first run's channel picker, opens it, closes it as a user would, and hands
	 * its result (request 2000) back to MainActivity.
	 */
	static FeedSelectionActivity passChannelPicker(MainActivity main) throws InterruptedException {
		ShadowActivity shadow = shadowOf(main);
		if (!waitFor(() -> shadow.peekNextStartedActivityForResult() != null))
			return null;
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		shadow.getNextStartedActivity();
		FeedSelectionActivity picker = Robolectric.buildActivity(FeedSelectionActivity.class, started.intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		picker.finish();
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
		return picker;
	}

	/** The texts a person sees: every shown TextView's text, in layout order. */
	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
