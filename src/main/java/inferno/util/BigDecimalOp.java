package inferno.util;

public enum BigDecimalOp {
}
