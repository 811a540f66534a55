package common.io.pfr;

public final class PFRFile {
}
