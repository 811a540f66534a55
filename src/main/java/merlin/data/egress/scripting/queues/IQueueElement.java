package merlin.data.egress.scripting.queues;

public interface IQueueElement extends merlin.data.ICompElement {
}
