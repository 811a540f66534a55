package merlin.data.egress.scripting;

public interface IBehaviorAction extends merlin.data.ICompElement {
}
