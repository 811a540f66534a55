/*
 * Runs user JavaScript against the simulation in a GraalVM polyglot context that exposes one Api
 * object as the global api. init evaluates a script, after which invokeCallbacks lets the engine
 * fire the onUpdate or onExit callbacks that script registered through api.simctl.
 */
package inferno.sim.scripting;

import inferno.sim.Engine;
import inferno.sim.KB;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.io.IOAccess;

import thunderheadeng.util.Predicates;

public class ScriptHandler {

    private static final String LANG_ID = "js";

    private Context d_jsContext;
    private Api d_api;
    private Engine d_pthEngine;

    public ScriptHandler(Engine e, KB kb) {
        d_pthEngine = e;

        System.setProperty("polyglotimpl.DisableClassPathIsolation", "true");
        // Scripts get full host object access, may look up any host class and have full IO access.
        d_jsContext = Context.newBuilder(LANG_ID).allowHostAccess(HostAccess.ALL).allowHostClassLookup(Predicates.alwaysTrue())
                .allowIO(IOAccess.ALL).build();
        d_api = new Api(kb);
        d_jsContext.getBindings(LANG_ID).putMember("api", d_api);
    }

    private ScriptHandler() {
    }

    public static ScriptHandler createNullHandler() {
        // Built through the private constructor, so its context and api stay null; both methods
        // are overridden as no-ops so they never touch them.
        return new ScriptHandler() {
            @Override
            public void init(String script) {
            }

            @Override
            public void invokeCallbacks(String method) {
            }
        };
    }

    public void init(String script) {
        d_jsContext.eval(LANG_ID, script);
    }

    public void invokeCallbacks(String method) {
        // Any method name other than onUpdate or onExit is ignored.
        if ("onUpdate".equals(method)) {
            d_api.simctl.invokeCallbacksOnUpdate();
        } else if ("onExit".equals(method)) {
            d_api.simctl.invokeCallbacksOnExit();
        }
    }

    public static class Api {
        public final GeomApi geometry;
        public final SimulationControlApi simctl;
        public final AgentsApi agents;
        public final IoApi io;

        public Api(KB kb) {
            geometry = new GeomApi(kb);
            simctl = new SimulationControlApi(kb);
            agents = new AgentsApi(kb);
            io = new IoApi(kb);
        }
    }
}
