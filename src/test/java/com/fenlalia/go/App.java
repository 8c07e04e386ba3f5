package com.fenlalia.go;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity doing the host's part and no more: the native library directory an
 * installer would set, and the speech service's init callback. Reads the events the page gets.
 */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowWebView web;
    private String lastScript;

    App() {
        this(true);
    }

    App(boolean speechReady) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/katago").getAbsolutePath();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        web = shadowOf((WebView) content.getChildAt(0));
        if (speechReady) {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                    .onInit(TextToSpeech.SUCCESS);
        }
    }

    AiBridge ai() { return (AiBridge) web.getJavascriptInterface("AiBridge"); }
    SgfBridge sgf() { return (SgfBridge) web.getJavascriptInterface("SgfBridge"); }
    VoiceBridge voice() { return (VoiceBridge) web.getJavascriptInterface("VoiceBridge"); }

    /** The next event of this type that reaches window.onNative, waiting up to two minutes. */
    JSONObject next(String type) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < until) {
            String script = web.getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                JSONObject event = new JSONObject(script.substring("window.onNative(".length(), script.length() - 1));
                if (type.equals(event.optString("type"))) return event;
            } else if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        throw new AssertionError("no " + type + " event");
    }
}
