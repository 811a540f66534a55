package inferno.sim.ai;

public class AiUtil {
}
