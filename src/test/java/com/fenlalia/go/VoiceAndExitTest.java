/*
 * Covers the voice bridge, which speaks countdown numbers only after text-to-speech reports a
 * successful init. Also covers the exit path, where finishing the activity leaves the engine
 * running until the activity is destroyed.
 */
package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndExitTest {
    @Test
    public void speaksTheCountdownOnceTheServiceIsReady() {
        App early = new App(false);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        early.voice().speakCountdown(9);
        // The init listener has not fired yet, so nothing has been spoken.
        assertNull(speech.getLastSpokenText());
        speech.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        early.voice().speakCountdown(7);
        assertEquals("7", speech.getLastSpokenText());
        early.voice().stopCountdown();
        assertTrue(speech.isStopped());
    }

    @Test
    public void exitFinishesAndDestroyShutsTheEngineDown() throws Exception {
        App app = new App();
        app.importWeight();
        app.ai().prewarmPlay();
        app.until(s -> s.optBoolean("running"));
        app.ai().exitApp();
        assertTrue(app.activity.isFinishing());
        // Exit only finishes the activity; the engine stays alive until the lifecycle below
        // reaches destroy, which the await then confirms.
        assertTrue(App.enginesAlive());
        app.controller.pause().stop().destroy();
        App.awaitEnginesEnded();
    }
}
