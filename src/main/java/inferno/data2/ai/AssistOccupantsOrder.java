package inferno.data2.ai;

public enum AssistOccupantsOrder {
}
