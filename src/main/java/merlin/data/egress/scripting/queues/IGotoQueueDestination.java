package merlin.data.egress.scripting.queues;

import merlin.data.ICompElement;

import thunderheadeng.util.ISurrogate;

/** What a "go to queue" action can send occupants to: a queue or a group of queues. */
public interface IGotoQueueDestination extends ICompElement, ISurrogate {
}
