package merlin.data.egress.scripting.queues;

import merlin.data.ICompElement;

import thunderheadeng.util.ISurrogate;

/** A part of a queue: a path, a path node or a service. */
public interface IQueueElement extends ICompElement, ISurrogate {
}
