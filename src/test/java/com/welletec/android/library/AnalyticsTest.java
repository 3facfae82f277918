/*
 * Checks the analytics calls FatApp makes against what each library writes to Android's log under
 * its tag. Countly logs nothing until its server is set and then follows the activity's start and
 * stop. Flurry's session spans the activity. Omniture sends page and link hits until shutdown.
 * Each test launches through Host.launch and clears the log around it, so entries are compared by
 * position.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unnamed.OmnitureTracker;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private static List<String> log(String tag) {
		List<String> lines = new ArrayList<String>();
		// Collects the messages for one tag, in logging order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	// The only method that sets the Countly server: the wrapper lives for the whole process.
	@Test
	public void countlyRecordsAndRunsSessionsOnceServerIsSet() {
		ActivityController<FatAppActivity> c = Host.launch();
		ShadowLog.clear();
		FatApp.CountlyLogEvent("early", new String[] {"a", "1"}, 1, 0);
		// Before the server is known, events are dropped, not held.
		assertEquals(List.of(), log("Countly"));

		String s = " https://count.example stand-in-countly-key";
		FatApp.CountlySetServer("https://count.example");
		// The activity is already started, so setting the server both initialises Countly and
		// begins a session.
		assertEquals(List.of("init" + s, "session begin" + s), log("Countly"));
		// Pairs are read two at a time up to the first empty key: a=1 is kept, while the empty key
		// and b=3 after it are not. The count 2 and sum 1.5 follow in the line.
		FatApp.CountlyLogEvent("level", new String[] {"a", "1", "", "2", "b", "3"}, 2, 1.5);
		assertEquals("event level {a=1} 2 1.5", log("Countly").get(2));

		// Stopping ends the session; starting again after restart begins a new one.
		c.pause().stop();
		assertEquals("session end" + s, log("Countly").get(3));
		c.restart().start().resume();
		assertEquals("session begin" + s, log("Countly").get(4));
		c.pause().stop().destroy();
	}

	@Test
	public void flurrySessionFollowsTheActivityAndEventsCarryPairs() {
		ShadowLog.clear();
		ActivityController<FatAppActivity> c = Host.launch();
		// The same pair rule as Countly's: item=sword is kept, and k=v after the empty key is not.
		FatApp.FlurryLogEvent("buy", new String[] {"item", "sword", "", "x", "k", "v"}, true);
		c.pause().stop().destroy();
		assertEquals(List.of("session start stand-in-flurry-id", "a", "event buy {item=sword} timed=true",
				"session end"), log("Flurry"));
	}

	@Test
	public void omnitureSendsThreePartPagesAndLinksUntilShutdown() {
		ActivityController<FatAppActivity> c = Host.launch();
		ShadowLog.clear();
		FatApp.OmnitureInit("acct", "vis", false);
		FatApp.OmnitureTrack("menu", "play:start");
		OmnitureTracker t = ReflectionHelpers.getStaticField(FatApp.class, "gAppMes");
		// The page "play:start" under category "menu" gives section "play", content path
		// "play:start" and event string "menu|play|start".
		assertEquals("play play:start menu menu|play|start",
				t.section + " " + t.contentPath + " " + t.category + " " + t.eventString);
		List<String> lines = log("Omniture");
		assertEquals(1, lines.size());
		// One hit is sent, carrying the account in its path and the visitor id in its query.
		assertTrue(lines.get(0), lines.get(0).startsWith("send http://metrics.stats.example/b/ss/acct/0?vid=vis&"));

		FatApp.OmnitureTrack("menu", "play");
		// A page without the colon part is refused and logged, and nothing is sent.
		assertEquals("failed to track", log("Omniture").get(1));
		FatApp.OmnitureTrackLink("http://x", "o", "share");
		lines = log("Omniture");
		assertEquals(3, lines.size());
		// The link hit's query ends with the URL-encoded address, the link name and the link type.
		assertTrue(lines.get(2), lines.get(2).endsWith("&pev1=http%3A%2F%2Fx&pev2=share&pe=o&"));

		FatApp.OmnitureShutdown();
		FatApp.OmnitureTrack("menu", "play:start");
		FatApp.OmnitureTrackLink("http://x", "o", "share");
		// After shutdown neither call logs anything more, so the count stays 3.
		assertEquals(3, log("Omniture").size());
		c.pause().stop().destroy();
	}
}
