package inferno.util;

public enum ComparePredicate {
}
