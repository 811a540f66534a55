package merlin.data.egress.scripting.queues;

import merlin.data.ICompElement;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.util.ISurrogate;

/** A part of a queue: a path, a path node or a service; the model view shows them. */
public interface IQueueElement extends ICompElement, ISurrogate, IMerlinGeomSrc {
}
