package merlin.data.egress.scripting;

public interface IDestinationAction extends merlin.data.ICompElement {
}
