package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Material;
import inferno.data2.MeasurementRegion;
import inferno.data2.MeshBuilder;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.elevator.ITimeEstimate;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.EngineOp;
import inferno.sim.KB;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import merlin.Intl;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * Turns single input lines into model objects and adds them to the KB. d_version selects between
 * line formats, so version checks must stay in step with the order of tokens that writers produce.
 */
public class SimpleParser {

	private final String d_absolutePath;
	private final KB d_kb;
	private final Param d_param;
	private int d_version=1;

	/**
	 * Reads the JSON object that starts at the first '{' on the line, builds its service points
	 * and paths, and registers the queue with the KB before returning it. Malformed JSON prints a
	 * trace and returns null instead of throwing.
	 */
	public static QBaseQueue parseBaseQueues(KB kb, String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> allProfiles) throws IOException {
		int colix = line.indexOf('{');

		JSONParser parser = new JSONParser();

		try {
			Object obj = parser.parse(line.substring(colix));
			JSONObject json = (JSONObject) obj;
			String name = json.getOrDefault("name",Intl.intl("Queue")).toString();
			Color color = parseJSONColor(json.get("color"));

			List<String> qProfs = new ArrayList<>();
			JSONArray qProfsJSON = (JSONArray) json.get("restrictedProfs");

			// With no "restrictedProfs" key, every known profile is allowed.
			if (qProfsJSON == null) {
				for(OccProfileSim p: allProfiles){
					qProfs.add(p.getName());
				}
			} else {
				for (Object s: qProfsJSON) {
					qProfs.add(s.toString());
				}
			}
			
			String sortType = json.get("sorting").toString();
			QMetaQueue.QBalancingType bType = QMetaQueue.QBalancingType.getTypeForString(sortType);
			IUrn<Integer> sUrn = null;
			String sIx = json.get("sortindex").toString();

			// The "sortindex" value is compared as text, so a distribution index is read only when
			// it is not "null". Even then, the urn is set only for "dist" sorting.
			if (sIx.equals("null")) {
				sUrn = null;
			}
			else {				
				if("dist".equals(sortType)) {
					sUrn = (IUrn<Integer>) distributions.get(Integer.parseInt(sIx));
				}
			}

			ArrayList<QServicePoint> services = new ArrayList<QServicePoint>();
			JSONArray serviceObjects = (JSONArray)json.get("services");

			for(Object service : serviceObjects) {
				JSONObject jService = (JSONObject)service;
				String servName = (String)jService.get("name");

				Point3d serviceP3d = parsePoint3d(jService.get("point").toString());
				TriPoint serviceTP = new TriPoint(kb.getMesh().getTri(serviceP3d), serviceP3d);

				int timeNum = Integer.parseInt(jService.get("distindex").toString());
				QServicePoint qServicePoint = new QServicePoint(servName, serviceTP, (IDistributedVal<UnitDouble>)  distributions.get(timeNum));
				services.add(qServicePoint);
			}

			ArrayList<QPath> queues = new ArrayList<QPath>();
			JSONArray queueObjects = (JSONArray)json.get("paths");

			for(Object queueObj : queueObjects) {
				JSONObject jQueue = (JSONObject)queueObj;
				String pathName = (String)jQueue.get("name");

				List<String> pointNames = new ArrayList<String>();
				for(Object nodeName : (JSONArray)jQueue.get("pointNames")) {
					pointNames.add((String)nodeName);
				}

				boolean followPath = (Boolean)jQueue.get("followpath");

				ArrayList<TriPoint> qPoints = new ArrayList<TriPoint>();
				for(Object point : (JSONArray)jQueue.get("points")) {
					Point3d p = parsePoint3d(point.toString());
					Tri t = kb.getMesh().getTri(p);
					// A single path point off the mesh rejects the whole queue, and the exception
					// names the queue rather than the path.
					if (t == null) {
						throw new IOException(String.format(Intl.intl("Queue %s does not lie completely on the navigation mesh."),name));
					}
					else {
						qPoints.add(new TriPoint(t, p));
					}
				}

				List<String> pathProfs = new ArrayList<>();
				JSONArray pathProfsJSON = (JSONArray) jQueue.get("restrictedProfs");

				// Same rule as at queue level: with no list, every profile may use this path.
				if (pathProfsJSON == null) {
					for(OccProfileSim p: allProfiles) {
						pathProfs.add(p.getName());
					}
				} else {
					for (Object s: pathProfsJSON) {
						pathProfs.add(s.toString());
					}

				}

				QPath occQ = new QPath(pathName, kb, qPoints, pointNames);
				occQ.setForceFollowPath(followPath);
				occQ.setRestrictedProfiles(pathProfs);
				queues.add(occQ);
			}

			QBaseQueue newUnit = new QBaseQueue(name, color, qProfs, services, queues, null, bType, sUrn);		
			// "resultsid" is optional, and the queue keeps its default id when it is absent.
			if (json.containsKey("resultsid")) {
				newUnit.setResultsID(Long.parseLong(json.get("resultsid").toString()));
			}
			
			kb.addBaseQueue(newUnit);

			return newUnit;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;

	}
	
	public void parseMetaQueues(String line, List<IDistributedVal<?>> distributions){ 
		parseMetaQueues(d_kb, line, distributions);
	}
	

	public static QMetaQueue parseMetaQueues(KB kb, String line, List<IDistributedVal<?>> distributions) {
		int colix = line.indexOf('{');

		JSONParser parser = new JSONParser();


		try {
			Object obj = parser.parse(line.substring(colix));
			JSONObject json = (JSONObject) obj;
			QMetaQueue.QBalancingType bType = QMetaQueue.QBalancingType.getTypeForString(json.get("sorting").toString());
			QMetaQueue newMeta = new QMetaQueue(bType, null);

			JSONArray childIndices = (JSONArray)json.get("children");
			int subNum = kb.getBaseQueues().size();

			// indexes past the base queues refer to meta queues
			for (Object child : childIndices) {
				// The child's parent is also set here, so a queue listed under two meta queues
				// keeps only the last one as its parent.
				int ix = Integer.parseInt(child.toString());
				// Child indexes form one index space: values below the base queue count pick a
				// base queue, and higher values pick a meta queue by offset. For example, with 3
				// base queues, child 5 means meta queue 2. That meta queue must already have been
				// added, so meta queues have to be parsed in dependency order.
				if (ix >= subNum) {
					newMeta.addChild(kb.getMetaQueues().get(ix - subNum));
					kb.getMetaQueues().get(ix - subNum).setParent(newMeta);
				}
				else {
					newMeta.addChild(kb.getBaseQueues().get(ix));
					kb.getBaseQueues().get(ix).setParent(newMeta);
				}
			}
			kb.addMetaQueue(newMeta);

			return newMeta;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}		

	private static int[] parseIndexes(TokenIterator tokens, int count) {
		// The count is clamped to the tokens left, so passing Integer.MAX_VALUE reads the rest of
		// the line.
		count = Math.min(tokens.getRemaining(),count);
		int ixes[] = new int[count];
		for (int m = 0; m < count; m++) {
			ixes[m] = tokens.nextInt();
		}
		return ixes;
	}

	private static final Color4f DEFAULT_BLKG_COLOR = new Color4f(1.0f, 1.0f, 1.0f, 0.3f);

	public void parseBlockage(String line, List<Material> mats) throws IOException {
		TokenIterator tokens = new TokenIterator(getTokens(line,true));
		String blkgName = tokens.next();

		long resultsId = -1;
		// The format depends on the version. Results ids start at version 14. Before version 13
		// the display type is always SIMPLE, and a material index is present only from version 4.
		// From version 13 on, a type name is followed by fields that belong to that type.
		if (d_version >= 14) {
			resultsId = tokens.nextLong();
		}

		int matIx = -1;
		long cadGeomId = -1;
		Color4f color = DEFAULT_BLKG_COLOR;
		Blockage.DisplayType type;
		if (d_version < 13) {
			type = Blockage.DisplayType.SIMPLE;
			if (d_version >= 4) {
				matIx = tokens.nextInt();
			}
		} else {
			String stype = tokens.next();
			// The name match ignores case. An unknown name becomes NONE and reads no extra tokens,
			// so any remaining tokens are taken as tri ids.
			type = Stream.of(Blockage.DisplayType.values()).filter(dt -> dt.name.equalsIgnoreCase(stype)).findFirst().orElse(Blockage.DisplayType.NONE);
			switch(type) {
			case SIMPLE:
				matIx = tokens.nextInt();
				color = new Color4f(tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat());
				break;
			case CAD_GEOM:
				cadGeomId = tokens.nextLong();
				break;
			default:
				break;
			}
		}
		// Every token after the header is a tri index.
		int[] triIds = parseIndexes(tokens, Integer.MAX_VALUE);
		// validates the tri indexes
		getTris(triIds);
		// -1 means no material was given, which includes SIMPLE blockages before version 4.
		Material mat = (matIx == -1) ? null : mats.get(matIx);		
		// Ids equal the count at insertion time, so they follow the order of the lines. Because
		// the tri check above throws first, a bad line never consumes an id.
		int blkgId = getKB().getBlockages().size();
		Blockage blkg = new Blockage(blkgId, blkgName, resultsId, triIds, type, mat, color, cadGeomId);
		getKB().addBlockage(blkg);
	}

	public void parseAnimatedGeom(String line) throws IOException {
		JSONObject jobj = getJsonLine(line,true);
		String name = (String) jobj.getOrDefault("name","");
		String annotatedName = (String) jobj.getOrDefault("annotatedName", name);
		long id = JsonUtil.getLong(jobj, "id");
		getKB().addAnimatedGeom(new AnimatedGeom(name, annotatedName, id));
	}

	public void parseCamera(String line) throws IOException {
		// Parentheses are delimiters too, so a point written as "(1,2,3)" splits into three
		// numbers.
		TokenIterator tokens = new TokenIterator(getTokens(line," ,()", true));
		Camera camera = new Camera(getKB().getCameras().size());
		camera.set(Camera.PROP_NAME, tokens.next());
		Camera.Type type = 
				tokens.next().equals("2D") ?
						Camera.Type.ORTHO
						: Camera.Type.PERSPECTIVE;
		camera.set(Camera.PROP_TYPE, type);
		camera.set(Camera.PROP_FOV, tokens.nextDouble());
		camera.set(Camera.PROP_LOC, parsePoint3d(tokens));
		camera.set(Camera.PROP_REF, parsePoint3d(tokens));
		camera.set(Camera.PROP_UP, parseVector3d(tokens));
		camera.set(Camera.PROP_ZOOM, tokens.nextDouble());
		camera.set(Camera.PROP_ZOOM_LOC, parsePoint2d(tokens));

		// Any nonzero flag counts as true. The orientation and the pan, tilt and zoom specs follow
		// only when it is set, and they must be read in this order.
		boolean controllable = tokens.nextInt() != 0;
		camera.set(Camera.PROP_SECURITY, controllable);
		if (controllable) {
			camera.set(Camera.PROP_PTZ_ORIENT, parseVector3d(tokens));
			camera.set(Camera.PROP_PAN_INFO, parsePTZSpec(tokens));
			camera.set(Camera.PROP_TILT_INFO, parsePTZSpec(tokens));
			camera.set(Camera.PROP_ZOOM_INFO, parsePTZSpec(tokens));
		}

		getKB().addCamera(camera);
	}

	private static Camera.PTZSpec parsePTZSpec(TokenIterator tokens) {
		// Reads three consecutive numbers in argument order.
		return new Camera.PTZSpec(tokens.nextDouble(),tokens.nextDouble(),tokens.nextDouble());
	}

	public void parseMeta(String line) {
		getKB().addMetaData(line);
	}

	public void parseEvent(String line) throws IOException {
		BitSet quotedVals = new BitSet();
		List<String> tokList = CSVLineParser.parse(line, " ,", "\"", quotedVals);
		TokenIterator tokens = new TokenIterator(tokList);

		double t = tokens.nextDouble();
		String cmd = tokens.next();
		if (cmd.equalsIgnoreCase("add_blockage")) {
			String blkgId = tokens.next();
			// Token 2 is the blockage id, after the time and the command. A quoted id is always
			// looked up by name, so a quoted "3" never means index 3.
			List<Blockage> blockages = findBlockages(blkgId,quotedVals.get(2));
			for (Blockage blockage : blockages) {
				d_kb.addEvent(t, new EngineOp.AddBlockage(blockage));
			}
		}
		else if (cmd.equalsIgnoreCase("remove_blockage")) {
			String blkgId = tokens.next();
			List<Blockage> blockages = findBlockages(blkgId,quotedVals.get(2));
			for (Blockage blockage : blockages) {
				d_kb.addEvent(t, new EngineOp.RemoveBlockage(blockage));
			}
		}
		else if (cmd.equalsIgnoreCase("set_blockage_speed_mod")) {
			String blkgId = tokens.next();
			List<Blockage> blockages = findBlockages(blkgId,quotedVals.get(2));
			SpeedModifier.Type type = SpeedModifier.Type.valueOf(tokens.next().toUpperCase());
			double value = tokens.nextDouble();
			for (Blockage blockage : blockages) {
				d_kb.addEvent(t, new EngineOp.SetBlockageSpeedModifier(blockage, new SpeedModifier(type,value)));
			}
		}
		else if (cmd.equalsIgnoreCase("open_door")) {
			int doorNodeIx = tokens.nextInt();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			d_kb.addEvent(t, EngineOp.SetDoorState.openDoor(node));
		}
		else if (cmd.equalsIgnoreCase("close_door")) {
			int doorNodeIx = tokens.nextInt();
			double reopenTime = tokens.nextDouble();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			ITimeEstimate tEst = 
					reopenTime != -1 
					? new ITimeEstimate.Specific(reopenTime)
							: ITimeEstimate.FOREVER;
					d_kb.addEvent(t,EngineOp.SetDoorState.closeDoor(node,tEst));
		}
		else if (cmd.equalsIgnoreCase("change_door_dir")) {
			// In this command the direction comes before the door node index.
			Vector2d dir = parseVector2d(tokens);
			int doorNodeIx = tokens.nextInt();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			d_kb.addEvent(t,EngineOp.SetDoorState.openAndSetDirection(node, dir));
		}
		else if (cmd.equalsIgnoreCase("set_speed_mod")) {
			String typeName = tokens.next();
			double value = tokens.nextDouble();
			SpeedModifier.Type type = SpeedModifier.Type.valueOf(typeName.toUpperCase());	
			SpeedModifier mod = new SpeedModifier(type,value);
			// Before version 12 the target was a list of tris. These are reduced to their distinct
			// nodes, in first-seen order, so that each node gets exactly one event even when it
			// owns many tris.
			if (d_version < 12) {
				int[] tixes = parseIndexes(tokens, Integer.MAX_VALUE);
				List<Tri> tris = getTris(tixes);

				Set<ANode> nodes = new LinkedIdentityHashSet();
				tris.stream().forEach(tri -> nodes.add(tri.node));

				for(ANode node : nodes) {
					d_kb.addEvent(t, new EngineOp.SetSpeedModifier(node, mod));						
				}
			} else {
				int nodeIx = tokens.nextInt();
				ANode node = d_kb.getNodes().get(nodeIx);
				d_kb.addEvent(t, new EngineOp.SetSpeedModifier(node, mod));
			}
		}
		else if (cmd.equalsIgnoreCase("set_attractor_influence")) {
			int attrIx = tokens.nextInt();
			double influence = tokens.nextDouble();
			AttractorSim attr = d_kb.getRootAttractors().get(attrIx);
			d_kb.addEvent(t, new EngineOp.SetAttractorInfluence(attr,influence));
		} else {
			// Command names ignore case, and anything unrecognised stops the parse.
			throw new IllegalArgumentException("Unknown Command: "+cmd);
		}
	}
	
	public void parseJSON(String line) throws IOException {
		parseJSON(d_kb,line);
	}

	public static void parseJSON(KB kb, String line) throws IOException {
		// Each top-level key is optional and handled on its own.
		JSONObject lineData = (JSONObject) JSONValue.parse(line);		

		Object densRegions = lineData.get("density-regions");
		if (densRegions != null) {
			JSONArray regions = (JSONArray) densRegions;
			for (Object regionObj: regions) {
				JSONObject region = (JSONObject) regionObj;
				String name = (String) region.get("name");
				String minStr = (String) region.get("min");
				String maxStr = (String) region.get("max");

				Point3d min = parsePoint3d(minStr);
				Point3d max = parsePoint3d(maxStr);
				kb.addDensityRegion(new MeasurementRegion(name, new AABox(min,max)));
			}
		}
		Object customScripts = lineData.get("custom-scripts");
		if (customScripts != null) {
			JSONArray scripts = (JSONArray) customScripts;
			for (Object scriptObj: scripts) {
				JSONObject scriptJson = (JSONObject)scriptObj;
				String srcEncoded = (String) scriptJson.get("src_base64");
				byte[] decodedString = Base64.getDecoder().decode(srcEncoded);
				// The decoded bytes are turned into text with the platform default charset.
				kb.addScript(new String(decodedString));
			}
		}
		Object smvLinkObj = lineData.get("smv_pl3d");
		if (smvLinkObj != null) {
			String smvFn = (String) smvLinkObj;
			File smvFile = new File(smvFn);
			DataFinder smvDataFinder = new DataFinderSmvPlot3d(smvFile);
			DataInquisitor inquisitor = new DataInquisitor(smvDataFinder);
			KbLink smvLink = new KbLink(inquisitor);

			DataFinder.Quantity knownQuantities[] = inquisitor.getQuantities();

			// When "smv_pl3d" is present, a "sensors" array is required with it.
			JSONArray sensors = (JSONArray) lineData.get("sensors");
			for (Object sensorObj: sensors) {
				JSONObject sensor = (JSONObject)sensorObj;
				String pl3dQuantity = (String)sensor.get("pl3d_quantity");
				String label = (String) sensor.get("label");

				DataFinder.Quantity q = null;
				for(DataFinder.Quantity knownQuantity: knownQuantities) {
					// A quantity matches by either its FDS name or its friendly name, and the
					// first match in the order of getQuantities wins.
					if (knownQuantity.fdsName.equals(pl3dQuantity) || knownQuantity.friendlyName.equals(pl3dQuantity)) {
						q = knownQuantity;
						break;
					}
				}
				// An unmatched quantity aborts the whole line, so earlier sensors on it are not
				// applied to the KB.
				if (q == null) {

					throw new IllegalArgumentException("Unknown Quantity: " + pl3dQuantity);
				}

				smvLink.addSensor(new KbLink.SensorInfo(q, label));
			}

			kb.setFdsOutputData(smvLink);
		}
	}

	/**
	 * An unquoted id that parses as an int below the blockage count is used as an index. Anything
	 * else falls back to a lookup by name; for example, "12" with only 5 blockages is treated as a
	 * name.
	 */
	private List<Blockage> findBlockages(String blkgId, boolean quoted) {
		if (quoted) {
			return d_kb.getBlockages(blkgId);
		} else {
			try {
				int id = Integer.parseInt(blkgId);
				if (id >= d_kb.getBlockages().size()) {
					throw new NumberFormatException();
				}
				return Arrays.asList(d_kb.getBlockages().get(id));
			} catch (NumberFormatException e) {
				return d_kb.getBlockages(blkgId);
			}
		}		
	}

	/**
	 * Looks up the mesh tris for the given tri indexes.
	 * @param triids indexes into the mesh tris
	 * @return the tris, in the order of the indexes
	 * @throws IOException if an index is out of range
	 */
	private List<Tri> getTris(int[] triids) throws IOException {
		Tri[] mtris = d_kb.getMesh().getTris();

		List<Tri> tris = new ArrayList<>(triids.length);
		for (int triid : triids) {
			// Both bounds are checked, so any negative index is also rejected as an IOException
			// instead of an array error.
			if (triid >= mtris.length || triid < 0) {
				String msg = String.format(Intl.intl("Invalid tri index: %d"), triid);
				throw new IOException(msg);
			}
			tris.add(mtris[triid]);
		}

		return tris;
	}

	public void parseEdge(MeshBuilder mb, String line) {
		String[] tokens = getTokens(line,true);

		// Door and exit_door lines carry a node index followed by two vertex indexes. Boundary
		// lines carry only the two vertex indexes.
		if (tokens[0].equalsIgnoreCase("door")) {
			ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
			int ixVert1 = Integer.parseInt(tokens[2]);
			int ixVert2 = Integer.parseInt(tokens[3]);
			mb.addDoorEdge(node,ixVert1,ixVert2);
		} else if (tokens[0].equalsIgnoreCase("exit_door")) {
			ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
			int ixVert1 = Integer.parseInt(tokens[2]);
			int ixVert2 = Integer.parseInt(tokens[3]);
			mb.addExitDoorEdge(node,ixVert1,ixVert2);
		} else if (tokens[0].equalsIgnoreCase("boundary")) {
			int ixVert1 = Integer.parseInt(tokens[1]);
			int ixVert2 = Integer.parseInt(tokens[2]);
			mb.addBoundaryEdge(ixVert1,ixVert2);
		} else {
			throw new RuntimeException("unknown edge type: "+tokens[0]);
		}		
	}

	public void parseParam(String line) {
		String[] tokens = getTokens(line,false);
		// The first two tokens are the name and the value, and any further tokens are ignored.
		d_param.set(tokens[0],tokens[1],d_absolutePath);
	}

	public static String[] getTokens(String str, String delims, boolean hasIndex) {
		return getTokens(str, delims, hasIndex, true, false);
	}

	public static String[] getTokens(String str, String delims, boolean hasIndex, boolean allowEscapeChar, boolean keepAll) {
		return getTokens(str, delims, hasIndex, allowEscapeChar, keepAll, false);
	}

	public static String[] getTokens(String str, String delims, boolean hasIndex, boolean allowEscapeChar, boolean keepAll, boolean grouping) {
		if (hasIndex) {
			// Everything up to and including the first ':' is dropped. With no colon, indexOf
			// gives -1 and the whole string is kept.
			int colix = str.indexOf(':');
			str = str.substring(colix+1);
		}
		Character escapeChar = allowEscapeChar 
				? Character.valueOf('\\') 
						: null;

				int options = 0;

				if (keepAll) {
					// keep empty tokens and quoted markers
					options |= 3;
				}

		String quote = grouping
				? "\"\"()"
						: "\"";

						List<String> tokList = CSVLineParser.parse(
								new ArrayList<>(), 
								str, 
								delims, 
								quote,							
								null,					
								escapeChar,
								options);

						String[] toks = new String[tokList.size()];
						return tokList.toArray(toks);
	}

	public static String[] getTokens(String str, boolean hasIndex) {
		// Splits on spaces and commas, with quoting and backslash escapes, and drops empty tokens.
		return getTokens(str, " ,", hasIndex);
	}

	private String[] removeEmpty(String[] strArr) {
		List<String> nonEmpty = new ArrayList<>();
		for (String s : strArr) {
			if (s.length() > 0) {
				nonEmpty.add(s);
			}
		}
		return nonEmpty.toArray(new String[nonEmpty.size()]);
	}

}
