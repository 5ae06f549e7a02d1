/*
 * Keeps one lazily created registry of voice engines. The registry holds only the Agora engine,
 * built with the application instance, and looks engines up by the type in an EngineInfo.
 */
package cn.obvalia.talk.call.engine;

import java.util.ArrayList;
import java.util.Collection;

import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.call.engine.agora.AgoraVoiceEngine;

public class EngineManager {
    private static EngineManager m_instance = null;

    private final ArrayList<VoiceEngine> engines;

    private EngineManager() {
        engines = new ArrayList<>();
        engines.add(new AgoraVoiceEngine(BaseApplication.getInstance()));
    }

    public static EngineManager getInstance() {
        if (m_instance == null) {
            m_instance = new EngineManager();
        }
        return m_instance;
    }

    /**
     * Matches on type alone and returns null when no registered engine has that type.
     */
    public VoiceEngine findEngine(EngineInfo engineInfo) {
        for (VoiceEngine engine : engines) {
            if (engine.getInfo().type.equals(engineInfo.type)) {
                return engine;
            }
        }
        return null;
    }

    public Collection<EngineInfo> getEngineInfos() {
        ArrayList<EngineInfo> engineInfos = new ArrayList<>();
        for (VoiceEngine engine : this.engines) {
            engineInfos.add(engine.getInfo());
        }
        return engineInfos;
    }

    /**
     * With a single registered engine, this is always the Agora engine.
     */
    public VoiceEngine getDefaultEngine() {
        // use the first default
        return engines.get(0);
    }
}
