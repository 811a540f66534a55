package inferno.data2;

/**
 * Marks simulation objects whose state is written to the animated geometry output (doors, moving
 * nodes, blockages, obscurations, cameras, appearance changes, attractors).
 */
public interface IAnimSrc {
}
