package inferno.data2;

public enum PredefTag {
}
