package prilenor;

import inferno.data2.ANode;
import inferno.data2.IAnimSrc;
import inferno.data2.Occupant;
import inferno.data2.ai.ControlledOccGoal;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.ObjectTracker;
import inferno.sim.OccAgent;
import inferno.sim.OccTracker;
import inferno.sim.output.GeomVisWriter;
import inferno.sim.output.OccVisWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Sends updates to the "Async Update" clients.
 */
public class AsyncUpdates implements Runnable {

	/**
	 * Messages with the same tag replace eachother on the server's queue
	 */
	public static final Object UPDATE_ID = new Object();
	
	private Engine d_engine;
	private IServer d_asyncServer;

	private final OccTracker d_occs;
	private final OccVisWriter.RelationTracker d_occRelations;
	private final ObjectTracker<IAnimSrc,Void> d_geomTracker;
	
	/**
	 * The messages that can be sent to an async client
	 */
	public static enum Message {

		/**
		 * These ids go on the wire and Message.find looks them up, so existing numbers must not
		 * change.
		 */
		UPDATE_AGENTS			(1),
		ADD_AGENTS				(2),
		REMOVE_AGENTS			(3),
		UPDATE_GEOM				(4),
		UPDATE_STATS			(5),
		ADD_GEOMS				(6),
		REMOVE_GEOMS			(7),
		ADD_AGENT_RELATIONS		(8),
		REMOVE_AGENT_RELATIONS	(9),
		UPDATE_STATE			(10),
		AGENTS_CHANGED			(11);

		int id;

		Message(int id) {

			this.id = id;
		}

		public static Message find(int id) {

			for (Message msg : Message.values()) {
				if (msg.id == id) {
					return msg;
				}
			}
			// An unknown id returns null, so callers must check for it.
			return null;
		}
	}

	public AsyncUpdates(Engine engine, IServer asyncServer, OccTracker occTracker) {
		
		d_engine = engine;
		d_asyncServer = asyncServer;
		
		d_occs = occTracker;
		d_occRelations = new OccVisWriter.RelationTracker();
		d_geomTracker = new ObjectTracker<>();
	}
	
	/**
	 * Writes a full agent update as an output message
	 */
	private void sendAgentUpdate(MessageStream data, KB kb, Collection<OccAgent> activeAgents) {
		
		try {
			data.begin(Message.UPDATE_AGENTS, kb.getCurrentSimTime());
			
			OccVisWriter.writeAgentUpdate(data, d_occs, kb.getCurrentSimTime(), activeAgents);
			
			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a full geometry update to the stream
	 */
	private void sendGeomUpdate(MessageStream oos, KB kb) {
		
		Collection<? extends IAnimSrc> animNodes = GeomVisWriter.getAnimatedObjs(kb);
		if (animNodes.isEmpty()) {
			return;
		}
		
		try {
			oos.begin(Message.UPDATE_GEOM, kb.getCurrentSimTime());
			
			GeomVisWriter.writeGeomUpdate(oos, animNodes);
			
			oos.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendStatsUpdate(MessageStream data, Engine engine) {

		try {
			KB kb = engine.getKB();
			
			// count the number of exited agents
			int totalExited = 0;
			for (ANode node : kb.getNodes()) {

				if (node.isDoor() && node.doorQueue.isExitDoor()) {
					for (Occupant occ : node.getTotalUsageSet()) {
						if (!AsyncUpdates.isControlled(occ)) {
							totalExited++;
						}
					}
				}
			}
			
			// count the number of active agents
			int totalActive = 0;
			for (OccAgent agent : kb.getActiveAgents()) {
				if (!AsyncUpdates.isControlled(agent.getOcc())) {
					totalActive++;
				}
			}

			// Agents with no goals or a controlled first goal are left out of both counts, so the
			// total covers uncontrolled agents only.
			int totNumAgents = totalActive + totalExited;

			data.begin(Message.UPDATE_STATS, engine.getKB().getCurrentSimTime());

			data.writeInt(totNumAgents);
			
			data.writeInt(totalExited);
			data.writeDouble(engine.getCurrentDt());
			data.writeDouble(engine.getPreviousWallDt());

			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends an update on the server state
	 */
	private void sendStateUpdate(MessageStream data, Engine engine) {

		try {
			// get state enum
			ServerState state = ServerState.get(engine);

			data.begin(Message.UPDATE_STATE, engine.getKB().getCurrentSimTime());

			data.writeInt(state.ordinal());

			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a message regarding agents being added to the simulation
	 */
	private void sendAgentAdded(MessageStream data, KB kb, Collection<OccAgent> agents, OccTracker.Changes changes) {

		// No message is written when there is nothing new, so clients never get empty add
		// messages.
		if (agents.isEmpty() && changes.addedTrackedObjs.isEmpty() && changes.addedVehicleProxies.isEmpty()) {
			return;
		}

		try {
			data.begin(Message.ADD_AGENTS, kb.getCurrentSimTime());

				OccVisWriter.writeTrackedObjs(data, d_occs, changes.addedTrackedObjs);
				OccVisWriter.writeAgentsAdded(data, d_occs, agents, changes.addedVehicleProxies);
			
			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a message regarding agents being removed from the simulation
	 */
	private void sendAgentRemoved(MessageStream data, KB kb, Collection<OccAgent> agents, OccTracker.Changes changes) {

		if (agents.isEmpty() && changes.removedVehicleProxies.isEmpty()) {
			return;
		}

		try {
			data.begin(Message.REMOVE_AGENTS, kb.getCurrentSimTime());

				OccVisWriter.writeAgentsRemoved(data, d_occs, agents, changes.removedVehicleProxies);
			
			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a message regarding agents being changed in the simulation
	 */
	private void sendAgentChanged(MessageStream data, KB kb, OccTracker.Changes changes) {

		if (changes.isEmpty()) {
			return;
		}

		try {
			data.begin(Message.AGENTS_CHANGED, kb.getCurrentSimTime());

			OccVisWriter.writeAgentsChanged(data, d_occs);

			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An agent with no goals counts as controlled, so the empty check must stay first or get(0)
	 * would fail.
	 */
	private static boolean isControlled(Occupant occ) {
		
		return occ.behavior.goals.isEmpty()
			|| occ.behavior.get(0) instanceof ControlledOccGoal;
	}
	
	/** Sends an "add agent relations" message
	 * @param relations The agent relations that have been created
	 * @param data The target stream for the relation updates
	 */
	private void sendAgentRelationsAdded(MessageStream data, KB kb, Collection<OccVisWriter.Relation> relations) {
		
		if (relations.isEmpty()) {
			return;
		}
		
		try {
			data.begin(Message.ADD_AGENT_RELATIONS, kb.getCurrentSimTime());
			
			OccVisWriter.writeRelationsAdded(data, relations);
			
			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Sends a "remove agent relations" message
	 * @param relations The agent relations that have been removed
	 * @param data The target stream for the relation updates
	 */
	private void sendAgentRelationsRemoved(MessageStream data, KB kb, Collection<OccVisWriter.Relation> relations) {
		
		if (relations.isEmpty()) {
			return;
		}
		
		try {
			data.begin(Message.REMOVE_AGENT_RELATIONS, kb.getCurrentSimTime());
			
			OccVisWriter.writeRelationsRemoved(data, relations);
			
			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendGeomAdded(MessageStream data, KB kb, Collection<? extends IAnimSrc> objs) {
		
		if (objs.isEmpty()) {
			return;
		}

		try {
			data.begin(Message.ADD_GEOMS, kb.getCurrentSimTime());

				// write the added geometry
				GeomVisWriter.writeGeomsAdded(data, objs);
			
			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendGeomRemoved(MessageStream data, KB kb, Collection<? extends IAnimSrc> objs) {
		
		if (objs.isEmpty()) {
			return;
		}

		try {
			data.begin(Message.REMOVE_GEOMS, kb.getCurrentSimTime());

				// write the removed geometry
				GeomVisWriter.writeGeomsRemoved(data, objs);
			
			data.end();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		
		KB kb = d_engine.getKB();
		
		// build up the server messages in these streams
		MessageStream stream = new MessageStream();
		
		// get occs
		List<OccAgent> added = new ArrayList<>();
		List<OccAgent> removed = new ArrayList<>();
		// Each begin/endUpdate pair computes the difference from the previous call. endUpdate must
		// run after the messages are written so the next call compares against this state.
		OccTracker.Changes changes = d_occs.beginUpdate(kb.getActiveAgents(), added, removed);
		sendAgentAdded(stream, kb, added, changes);
		sendAgentRemoved(stream, kb, removed, changes);
		sendAgentChanged(stream, kb, changes);
		d_occs.endUpdate(removed);
		
		// get occ relations
		Set<OccVisWriter.Relation> occRelations = OccVisWriter.getRelations(kb.getActiveAgents());
		List<OccVisWriter.Relation> addedRelations = new ArrayList<>();
		List<OccVisWriter.Relation> removedRelations = new ArrayList<>();
		d_occRelations.beginUpdate(occRelations, addedRelations, removedRelations);
		sendAgentRelationsAdded(stream, kb, addedRelations);
		sendAgentRelationsRemoved(stream, kb, removedRelations);
		d_occRelations.endUpdate(removedRelations);
		
		// get dynamic geometry
		List<IAnimSrc> addedGeom = new ArrayList<IAnimSrc>();
		List<IAnimSrc> removedGeom = new ArrayList<IAnimSrc>();
		d_geomTracker.beginUpdate(GeomVisWriter.getDynamicGeom(kb), addedGeom, removedGeom);
		sendGeomAdded(stream, kb, addedGeom);
		sendGeomRemoved(stream, kb, removedGeom);
		d_geomTracker.endUpdate(removedGeom);
		
		// broadcast the stream we have so far, without a tag
		stream.broadcast(d_asyncServer, null);
		
		// now send the rest of the updates, which have a tag so they will
		// replace each other, discarding all but most recent update
		stream = new MessageStream();
		
		// send server state update
		sendStateUpdate(stream, d_engine);
		
		// send stats update
		sendStatsUpdate(stream, d_engine);
		
		// send agent update
		sendAgentUpdate(stream, kb, kb.getActiveAgents());
		
		// send geometry update
		sendGeomUpdate(stream, kb);
		
		// broadcast the tagged updates
		stream.broadcast(d_asyncServer, UPDATE_ID);
	}
	
	/**
	 * A wrapper around a data output stream which can enclose 1 or more messages
	 */
	private static class MessageStream extends DataOutputStream {
		
		private int d_messageBegin = 0;
		
		public MessageStream() {
			super(new SeekableByteOutputStream());
		}
		
		/**
		 * @return Size of the header for each message
		 */
		private static int getHeaderSize() {
			
			// Four bytes of size, four of id and eight of sim time, matching what begin writes;
			// both must change together.
			return 16;
		}
		
		/**
		 * Signals the beginning of a message
		 */
		public void begin(Message message, double time) throws IOException {
			
			// remember where the message begins
			d_messageBegin = ((SeekableByteOutputStream)out).size();
			
			// allocate space for the message size
			writeInt(0);

			// message id
			writeInt(message.id);

			// current sim time
			writeDouble(time);
		}

		/**
		 * Signals the end of a message
		 */
		public void end() throws IOException {
			
			SeekableByteOutputStream stream = (SeekableByteOutputStream)out;
			
			int end = stream.size();
			
			int headerSize = getHeaderSize();

			// write the message size
			stream.seek(d_messageBegin);
			// The size written excludes the 16-byte header; for example a body of 20 bytes stored
			// at offset 0 with end 36 records 20.
			writeInt(end - d_messageBegin - headerSize);
			// Seeking back to the end is required, otherwise the next write would overwrite the
			// body.
			stream.seek(end);
		}
		
		/**
		 * Sends the messages in the stream to the given server
		 */
		public void broadcast(IServer server, Object mergeId) {
			
			SeekableByteOutputStream stream = (SeekableByteOutputStream)out;
			
			int size = stream.size();
			if (size == 0) {
				// nothing to broadcast
				return;
			}
			
			// The internal buffer is passed without a copy and may be longer than size, so only
			// the first size bytes are valid.
			server.broadcast(stream.getBuffer(), 0, size, mergeId);
		}
	}
	
	/**
	 * A byte output stream that can be reset to an arbitrary offset in its buffer
	 */
	private static class SeekableByteOutputStream extends ByteArrayOutputStream {
		
		/**
		 * This tracks the furthest byte ever written, so seeking back to patch the header does not
		 * shrink size().
		 */
		private int m_size;
		
		public SeekableByteOutputStream() {
			
			m_size = 0;
		}
		
		public synchronized byte[] getBuffer() {
			
			return buf;
		}
		
		public synchronized void seek(int pos)
		{
			// Count is moved without a bounds check, so seek positions must lie within what was
			// already written.
			count = pos;
		}
		
		@Override
		public synchronized void write(int b) {
			
			super.write(b);
			
			if (count > m_size) {
				m_size = count;
			}
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			
			super.write(b, off, len);
			
			if (count > m_size) {
				m_size = count;
			}
		}
		
		@Override
		public synchronized int size() {
			
			return m_size;
		}

		@Override
		public synchronized void reset() {
			
			super.reset();
			
			m_size = 0;
		}
	}
}
