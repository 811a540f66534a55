package merlin.data.egress.scripting.queues;

public interface IGotoQueueDestination extends merlin.data.ICompElement {
}
