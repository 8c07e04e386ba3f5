/*
 * Lets a web page's JavaScript have the device speak countdown numbers in Chinese through Android
 * TextToSpeech; the engine starts asynchronously, calls made before it is ready do nothing, and
 * shutdown() releases it for good.
 */
package com.fenlalia.go;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import java.util.Locale;

public class VoiceBridge {
	private TextToSpeech tts;
	private boolean ready;

	public VoiceBridge(Context context) {
		tts = new TextToSpeech(context.getApplicationContext(), status -> {
			if (status == TextToSpeech.SUCCESS) {
				try {
					tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
					tts.setPitch(1.15f);
					tts.setSpeechRate(1.0f);
					ready = true;
				} catch (Exception ignored) {}
			}
		});
	}

	@JavascriptInterface public void speakCountdown(int number) {
		if (!ready || tts == null) return;
		try {
			// QUEUE_FLUSH cuts off the previous number, so the speech keeps pace with the count.
			tts.speak(String.valueOf(number), TextToSpeech.QUEUE_FLUSH, null, "countdown");
		} catch (Exception ignored) {}
	}

	@JavascriptInterface public void stopCountdown() {
		if (tts == null) return;
		try { tts.stop(); } catch (Exception ignored) {}
	}

	public void shutdown() {
		if (tts == null) return;
		try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
		tts = null;
		ready = false;
	}
}
