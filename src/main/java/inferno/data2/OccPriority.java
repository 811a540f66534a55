package inferno.data2;

public final class OccPriority {
}
