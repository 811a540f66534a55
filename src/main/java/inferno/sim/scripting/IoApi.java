package inferno.sim.scripting;

public class IoApi {
}
