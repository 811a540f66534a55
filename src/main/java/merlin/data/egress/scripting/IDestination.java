package merlin.data.egress.scripting;

public interface IDestination {
}
