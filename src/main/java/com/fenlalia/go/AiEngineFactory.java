/*
 * Reads the saved backend once when the engine is created. The value "remote" builds an HTTP
 * engine from the saved URL, token, model and review visits. Any other value, including null,
 * gives a local KataGo engine.
 */
package com.fenlalia.go;

import android.content.Context;

/** 按设置选择 AI 后端：本地 KataGo 或远端 HTTP 服务。 */
final class AiEngineFactory {
    private AiEngineFactory() {}

    static AiEngine create(Context context, KataGoManager.Sink sink) {
        SettingsStore store = new SettingsStore(context);
        if ("remote".equals(store.aiBackend())) {
            return new RemoteHttpEngine(store.remoteUrl(), store.remoteToken(),
                    store.remoteModel(), store.reviewVisits(), sink);
        }
        return new LocalKataGoEngine(new KataGoManager(context, sink));
    }
}
