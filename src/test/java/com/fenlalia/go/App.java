package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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

    /** Answers the document picker the activity opened with this file. */
    void pick(File file) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static File file(String name, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Imports a 1000-byte file as the custom weight, as a person would through the picker. */
    void importWeight() throws Exception {
        ai().importWeight();
        pick(file("net.bin.gz", new byte[1000]));
        assertTrue(next("import").getBoolean("ok"));
    }

    /** Whether a KataGo stand-in process that this JVM started is still running. */
    static boolean enginesAlive() {
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains("libkatago_eigen.so"));
    }

    static void awaitEnginesEnded() throws Exception {
        long until = System.currentTimeMillis() + 10_000;
        while (enginesAlive() && System.currentTimeMillis() < until) Thread.sleep(50);
        assertFalse(enginesAlive());
    }

    /** Polls status() until the condition holds, for up to two minutes. */
    JSONObject until(Predicate<JSONObject> condition) throws Exception {
        long until = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < until) {
            JSONObject status = new JSONObject(ai().status());
            if (condition.test(status)) return status;
            Thread.sleep(20);
        }
        throw new AssertionError("status never matched: " + ai().status());
    }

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
