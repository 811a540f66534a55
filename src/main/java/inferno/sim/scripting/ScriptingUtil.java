package inferno.sim.scripting;

public class ScriptingUtil {
}
