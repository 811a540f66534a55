package merlin.util;

public class MerlinProps {
}
