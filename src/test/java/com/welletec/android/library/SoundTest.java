/*
 * Robolectric tests of the audio layer. They cover the music player's prepare, play and seek cycle
 * across an activity pause, and the effect pool's slot reservation, timing and unloading. They
 * also cover the legacy pool's AudioTrack path, taken when SDK_INT is forced to 8 during
 * construction, and audio readiness held back by nested beginBusy calls. Private state is read
 * with ReflectionHelpers, and engine calls are counted through Host.engine. Timing checks advance
 * the shadow system clock rather than waiting. Only await sleeps for real, polling for conditions
 * that one idle of the main looper does not yet meet.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.res.AssetFileDescriptor;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;

import com.welletec.android.library.audioresource.LegacySoundPool;
import com.welletec.android.library.audioresource.SoundDataProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/** Robolectric empties the main looper between methods; the flags of dropped messages would block later posts. */
	@Before
	public void resyncMainThreadHandler() {
		// The handler exists only after some test has launched an activity in this process; before
		// that there is nothing to reset.
		if (FatApp.gMainThreadHandler != null) {
			// These names must match the handler's private fields exactly;
			// ReflectionHelpers.setField throws on a name it cannot find.
			for (String f : new String[] {"mFrameUpdate", "mQueueUpdate", "mStateUpdate", "mAudioProcessUpdate", "mAudioReadinessUpdate"}) {
				ReflectionHelpers.setField(FatApp.gMainThreadHandler, f, false);
			}
			// The post comes after the flags are cleared, so it is not skipped as if a readiness
			// update were still pending.
			FatApp.gMainThreadHandler.postAudioReadinessUpdate();
		}
	}

	@Test
	public void musicPlaysSeeksAndSurvivesAudioPause() {
		ActivityController<FatAppActivity> c = resumed(Host.launch());
		MusicPlayer m = (MusicPlayer)NativeGateway.getMusicPlayer();
		m.newPlayer("music.ogg");
		PlaybackState s = getField(m, "mBaseState");
		AssetFileDescriptor d = s.descriptor;
		// The media info must be keyed on the same descriptor, offset and length the player will
		// open, and registered before idling builds the player. MediaInfo(5000, 0) means a 5000 ms
		// duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		assertNull("built on insertion", s.player);
		// Idling runs the posted insertion, which creates the player and leaves it PREPARED.
		idleMainLooper();
		MediaPlayer p = s.player;
		assertEquals(State.PREPARED, shadowOf(p).getState());

		m.play();
		// Only the shadow clock moves, so 1000 ms of play reads back as exactly 1.0 seconds.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		assertTrue(m.isPlaying());
		assertEquals(1.0, m.getTime(), 0.001);
		m.pause();
		assertFalse(m.isPlaying());
		// The seek happens while paused, and idling lets it finish before getTime is checked.
		m.setTime(2.5);
		idleMainLooper();
		assertEquals(2.5, m.getTime(), 0.001);
		m.setLoops(true);
		m.play();

		// Pausing the activity releases the MediaPlayer (state END) but keeps the 2.5 s position
		// and the playing flag, so resume can rebuild from them.
		c.pause();
		assertNull(s.player);
		assertEquals(State.END, shadowOf(p).getState());
		assertEquals(2.5, m.getTime(), 0.001);
		assertTrue(m.isPlaying());
		// resume builds a new player that starts at once, looping, from the saved 2.5 s.
		resumed(c.resume());
		assertNotSame(p, s.player);
		assertEquals(State.STARTED, shadowOf(s.player).getState());
		assertTrue(s.player.isLooping());
		assertEquals(2.5, m.getTime(), 0.001);

		// stop rewinds to 0 and leaves the player PREPARED instead of releasing it.
		m.stop();
		assertFalse(m.isPlaying());
		assertEquals(0.0, m.getTime(), 0.001);
		assertEquals(State.PREPARED, shadowOf(s.player).getState());

		// Release is deferred: m stays in the manager's active list until the looper runs, and
		// only then are the base state and player cleared.
		m.release();
		List<?> active = getField(getField(FatApp.gAudioManager, "queues"), "active");
		assertTrue(active.contains(m));
		idleMainLooper();
		assertNull(getField(m, "mBaseState"));
		assertFalse(active.contains(m));
		assertNull(s.player);
		c.pause().stop().destroy();
	}

	@Test
	public void effectsReservePlayTimeAndUnload() {
		ActivityController<FatAppActivity> c = resumed(Host.launch());
		ShadowLog.clear();
		// The limits go straight to the SoundInterfaceAT constructor; the expected
		// nativeInitialise line pins down how they are passed on.
		SoundInterfaceAT s = effects(2, 3, 100, 1, 1, 28);
		assertEquals(List.of("nativeInitialise 3 4 128"), Host.engine("nativeInitialise"));
		idleMainLooper();
		assertTrue("resumed on insertion", s.mActive);
		// Each call reserves a slot, so three calls give 0, 1 and 2, and a fourth finds none free
		// and returns -1.
		for (int i : new int[] {0, 1, 2, -1}) {
			assertEquals(i, s.obtainUnusedPlayer());
		}

		s.bufferData(1, proxy(1000, 1000));
		s.bufferData(2, proxy(1000, 1000));
		// The second load call is for sound 2; the text after "load " (five characters) is its
		// handle, which the unload below must report again.
		int h = Integer.parseInt(Host.engine("load").get(1).substring(5));
		s.setVolume(0, 0.5f);
		s.setRate(0, 2f);
		assertTrue(s.play(0, 2));
		// The play line carries the handle, volume and rate to two decimals, the looping flag and
		// the returned stream id.
		assertTrue(last("play"), last("play").matches("play " + h + " 0.50 2.00 false -> \\d+"));
		// 1000 frames at 1000 Hz last 1000 ms; at rate 2 that is 500 ms, so 499 ms is still
		// playing and the 500th ms ends it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(499));
		assertFalse(s.hasStopped(0));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertTrue("1000 frames at 1000 Hz, played at rate 2", s.hasStopped(0));
		assertEquals("finished slot is free", 0, s.obtainUnusedPlayer());

		s.setLooping(1, true);
		assertTrue(s.play(1, 1));
		// The stream id kept in the slot must be the one the engine returned, because the later
		// per-stream calls address that id.
		int stream = s.m_Players[1].streamId;
		assertTrue(last("play").endsWith(" true -> " + stream));
		ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
		assertFalse(s.hasStopped(1));
		s.setLooping(1, false);
		s.setVolume(1, 0.25f);
		s.setRate(1, 1.5f);
		// Each setter on a playing slot sends one engine call for its stream, in the order made,
		// so the log ends with these three.
		List<String> all = Host.engine();
		assertEquals(List.of("setLooping " + stream + " false", "setVolume " + stream + " 0.25", "setPlaybackRate " + stream + " 1.50"),
				all.subList(all.size() - 3, all.size()));

		// Slot 0 starts while audio is paused, and 5000 ms pass before the resume; the slot still
		// has not stopped, so its clock stood still during the pause.
		FatApp.gAudioManager.notifyAudioPaused();
		assertTrue(s.play(0, 1));
		ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
		FatApp.gAudioManager.notifyAudioResumed();
		assertFalse("paused time does not count", s.hasStopped(0));
		s.stop(0);
		assertEquals("stop " + s.m_Players[0].streamId, last("stop"));

		// Only sounds 1 and 2 are buffered, so ids 0, 3 and 5 cannot play, and the reserved slot
		// is left with status 0.
		for (int id : new int[] {0, 3, 5}) {
			int p = s.obtainUnusedPlayer();
			assertFalse(s.play(p, id));
			assertEquals(0, s.m_Players[p].status);
		}
		// Buffering null for an id unloads its handle, after which that id can no longer play.
		s.bufferData(2, null);
		assertEquals("unload " + h, last("unload"));
		assertFalse(s.play(s.obtainUnusedPlayer(), 2));

		// Release also finishes on the looper: mActive clears and onRemoval is called exactly
		// once.
		s.release();
		idleMainLooper();
		assertFalse(s.mActive);
		assertEquals(List.of("onRemoval"), Host.engine("onRemoval"));
		c.pause().stop().destroy();
	}

	@Test
	public void legacyPoolPlaysOnAResourceTrack() {
		ActivityController<FatAppActivity> c = resumed(Host.launch());
		int sdk = Build.VERSION.SDK_INT;
		// The pool kind is chosen when the object is built, so SDK_INT is forced to 8 only around
		// the constructor. The finally block restores it even if construction throws, so other
		// tests see the real value.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
		SoundInterfaceAT s;
		try {
			s = effects(1, 1, 0, 0, 0, 0);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertTrue(s.mPool instanceof LegacySoundPool);
		idleMainLooper();
		s.bufferData(1, proxy(100, 22050));
		assertTrue(s.play(s.obtainUnusedPlayer(), 1));
		Object slot = ((Object[])getField(s.mPool, "slots"))[0];
		Object player = getField(slot, "player");
		// The track starts playing outside the test thread's control, so await polls until it
		// exists and reports PLAYING.
		await(() -> getField(player, "track") != null && ((AudioTrack)getField(player, "track")).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		AudioTrack t = getField(player, "track");
		// The player's track must be the very one held in slot 0 of the pool's resource, showing
		// the track is borrowed rather than created per play.
		Object[] tracks = getField(getField(s.mPool, "resource"), "slots");
		assertEquals(t, getField(tracks[0], "track"));

		// stop clears the pool slot's state at once, while the resource slot's AtomicInteger
		// reaches 2 only later, once the track is back and stopped.
		s.stop(0);
		assertEquals(0, (int)getField(slot, "state"));
		await(() -> ((AtomicInteger)getField(tracks[0], "state")).get() == 2);
		assertEquals("stopped and back in the resource", AudioTrack.PLAYSTATE_STOPPED, t.getPlayState());

		s.bufferData(1, proxy(100, 22050));
		assertFalse("a reload finds the pool's one sound taken", s.play(s.obtainUnusedPlayer(), 1));
		// The failed play leaves both the pool slot and player slot 0 at state 0.
		assertEquals(0, (int)getField(slot, "state"));
		assertEquals(0, s.m_Players[0].status);
		c.pause().stop().destroy();
	}

	@Test
	public void audioResumesOnlyWhenReady() {
		ActivityController<FatAppActivity> c = resumed(Host.launch());
		c.pause();
		// Busy calls nest: two beginBusy calls need two endBusy calls before readiness can return.
		FatApp.gAudioManager.beginBusy();
		FatApp.gAudioManager.beginBusy();
		c.resume();
		// After resume plus a frame, audio stays unresumed because the busy count is still 2.
		Host.frame(c.get());
		assertFalse(FatApp.gAppState.mAudioReady);
		assertFalse(audioResumed());
		FatApp.gAudioManager.endBusy();
		idleMainLooper();
		assertFalse("still one busy", FatApp.gAppState.mAudioReady);
		FatApp.gAudioManager.endBusy();
		// The last endBusy brings the count to zero, and resumed waits until audio has resumed.
		resumed(c);
		assertTrue(FatApp.gAppState.mAudioReady);
		c.pause().stop().destroy();
	}

	/** Draws a frame and waits for audio: a legacy pool's tracks hold readiness back a while. */
	private static ActivityController<FatAppActivity> resumed(ActivityController<FatAppActivity> c) {
		Host.frame(c.get());
		await(SoundTest::audioResumed);
		return c;
	}

	private static boolean audioResumed() {
		// The private boolean is read reflectively and unboxed by the return type.
		return getField(FatApp.gAudioManager, "audioResumed");
	}

	private static void await(BooleanSupplier done) {
		// Up to 500 rounds of 10 ms, about five seconds, with the main looper idled each round so
		// posted results get handled; the final assert fails on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static SoundInterfaceAT effects(int... limits) {
		// The concrete class comes from NativeGateway, and its int[] constructor is called
		// reflectively.
		Class<SoundInterfaceAT> type = (Class<SoundInterfaceAT>)NativeGateway.getSoundInterfaceClass();
		// The varargs arrive as one int[], which is passed as the constructor's single argument.
		return ReflectionHelpers.callConstructor(type, from(int[].class, limits));
	}

	private static SoundDataProxy proxy(int frames, int rate) {
		// Only the frame count and rate vary between tests; the name and the other arguments are
		// fixed.
		return ReflectionHelpers.callConstructor(SoundDataProxy.class, from(String.class, "s"), from(int.class, 1),
				from(int.class, frames), from(int.class, rate), from(long.class, 0L), from(long.class, 0L));
	}

	private static String last(String call) {
		// Returns the latest logged line for that call; with no such line, get throws
		// IndexOutOfBoundsException.
		List<String> lines = Host.engine(call);
		return lines.get(lines.size() - 1);
	}
}
