/*
 * Reads one model file, writes n randomized copies of it into a new folder beside it, and writes
 * two batch scripts, built from templates, that refer to those copies. generate() first reads the
 * model once to print a summary and to turn the SMV data reference into an absolute path. Then,
 * for each case, it reads the model again, picks occupants through the path filters, and
 * randomizes their profiles, positions and seeds. One Random seeded from d_rseed serves every
 * case. The public fields roomRule, distPosRule, profRng, filters, installFolderOverride and
 * d_rseed must be set before generate() is called.
 */
package montecarlo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.actions.OccGenerator;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.IUrnSampler;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Class that creates sets of model files from an
 * existing model file.
 *
 */
public class CreateCases {
    /**
     * Chooses the rooms in which occupants may be placed again. SAME keeps each occupant in the
     * room it started in. UNION lets the selected occupants spread over every room that any of
     * them started in. ANY uses every enabled room that allows occupants.
     */
    public enum RoomRule {
        SAME,
        UNION,
        ANY
    }
    public RoomRule roomRule = RoomRule.SAME;
    
    /**
     * The two rules differ only in the second argument passed to OccGenerator.generate: RANDOM
     * passes 1 and UNIFORM passes 0.
     */
    public enum DistPos {
        RANDOM, 
        UNIFORM
    }
    
    public DistPos distPosRule = DistPos.RANDOM;
    
    /**
     * Holds an urn of profile names for the occupants being randomized. A sampled empty name means
     * the occupant keeps its current profile parent. The default constructor's infinite urn yields
     * only "", so by default no profile changes.
     */
    public static class ProfileRng {
        public static String DEFAULT = "";
        
        public final IUrn<String> profilesUrn;
        
        public ProfileRng() {
            profilesUrn = new InfiniteUrn<>("");
        }
        
        private ProfileRng(IUrn<String> profilesUrn) {
            super();
            this.profilesUrn = profilesUrn;
        }
        
        /**
         * The spec is a list of "weight/name" parts separated by colons, with weights in percent.
         * For example, "30/Child:50/Adult" gives Child 0.3 and Adult 0.5, and the remaining 0.2
         * goes to "". A part with no slash makes substring(0, -1) throw
         * StringIndexOutOfBoundsException. A non-numeric weight throws NumberFormatException. A
         * repeated name keeps only its last weight, yet every copy is subtracted from the
         * remainder.
         */
        public static ProfileRng parse(String spec) {
            String[] parts = spec.split(":");
            
            double rem = 1;
            Map<String, Double> weights = new HashMap<>();
            for (String part : parts) {
                int slash = part.indexOf('/');
                
                String wtStr = part.substring(0, slash);
                String profStr = part.substring(slash + 1);
                
                double wt = Double.parseDouble(wtStr) / 100.0;
                String profName = profStr;
                
                rem -= wt;
                weights.put(profName, wt);
            }
            
            // if there is remainder, add it to the default profile
            if (rem > 0) {
                // If the weights reach or pass 100, rem is zero or negative, so no default entry
                // is added.
                weights.put("", rem);
            }
            
            return new ProfileRng(UrnUtil.<String>newUrn(weights));
        }

        @Override
        public String toString() {
            return "ProfileRng [profilesUrn=" + profilesUrn + "]";
        }
    }
    
    /**
     * The default draws only "", which leaves every profile as it is unless this field is
     * replaced, for example with ProfileRng.parse.
     */
    public ProfileRng profRng = new ProfileRng();

    /**
     * INCLUDE and EXCLUDE apply to all three kinds of randomization. Each other pair applies only
     * to properties, positions or profiles.
     */
    public static enum PathFilterType {
        INCLUDE, 
        EXCLUDE,
        INCLUDE_PROPS, 
        EXCLUDE_PROPS,
        INCLUDE_POS,
        EXCLUDE_POS,
        INCLUDE_PROFS,
        EXCLUDE_PROFS
    };

    /**
     * Each sequence tests the shared INCLUDE/EXCLUDE pair and then the pair for its own kind. An
     * agent is selected only if it passes every filter present in the map.
     */
    private static PathFilterType[] FILTER_PROPS_SEQ = { 
            PathFilterType.INCLUDE, 
            PathFilterType.EXCLUDE,
            PathFilterType.INCLUDE_PROPS, 
            PathFilterType.EXCLUDE_PROPS };
    private static PathFilterType[] FILTER_POS_SEQ = { 
            PathFilterType.INCLUDE, 
            PathFilterType.EXCLUDE,
            PathFilterType.INCLUDE_POS, 
            PathFilterType.EXCLUDE_POS };
    private static PathFilterType[] FILTER_PROFS_SEQ = { 
            PathFilterType.INCLUDE, 
            PathFilterType.EXCLUDE,
            PathFilterType.INCLUDE_PROFS, 
            PathFilterType.EXCLUDE_PROFS };
    
    /**
     * Keyed by type, so each type holds at most one pattern.
     */
    public Map<PathFilterType, PathFilter> filters = new HashMap<>();
    /**
     * When non-null, this folder goes into both scripts and replaces the search from this class's
     * code location.
     */
    public File installFolderOverride = null;

    private final File pthFile;
    private final int n;
    /**
     * Seeds the single Random that all cases share. Cases differ because each case keeps drawing
     * from where the previous one stopped.
     */
    public long d_rseed;

    public CreateCases(File pthFile, int n) {
        this.pthFile = pthFile;
        this.n = n;
    }

    /**
     * Creates the generated case files.
     * @throws IOException if unable to read input file or cannot create an output file.
     * @throws ClassNotFoundException if there is an file format issue in the input file
     */
    public void generate() throws IOException, ClassNotFoundException {
        // Removes the last dot and everything after it. "office.pth" becomes "office" and
        // "a.b.pth" becomes "a.b". A name with no dot stays unchanged.
        String pthFilenameNoExt = pthFile.getName().replaceFirst("[.][^.]+$", "");
                
        String baseName = pthFilenameNoExt + "_variations";
        File outputRootFile = new File(pthFile.getParentFile(), baseName);
        // Finds a folder name not yet in use: "office_variations", then "office_variations1",
        // "office_variations2" and so on. Existing output is never reused.
        int autonum = 1;
        while (outputRootFile.exists()) {
            outputRootFile = new File(pthFile.getParentFile(), baseName + autonum);
            autonum++;
        }
        
        // make the folder
        if (!outputRootFile.mkdir()) {
            // Nothing is written if the folder cannot be created, and the method returns without
            // an exception.
            System.err.println("Unable to create output folder: " + outputRootFile.getPath());
            return;
        }
        
        // This first copy is used only for the summary and for resolving the SMV path. The loop
        // reads its own copies.
        MerlinData md = readModel();
        
        // make a summary
        printSummary(md, filters);

        Random rng = new Random(d_rseed);
                
        if (md.simParams.smvDataEnable && md.simParams.smvDataFileName != null) {            
            // Reference SMV model using an absolute path, so that it will be
            // found in the new folders regardless.
        	File smvFile = new File(md.simParams.smvDataFileName);
        	
        	// if already absolute path, keep it
        	if (!smvFile.isAbsolute()) {
	            // A relative reference is resolved against the input model's folder. The case
	            // files sit one folder deeper, so a relative path kept as it is would point to the
	            // wrong place.
	            Path smvFilePath = pthFile.getParentFile().toPath().resolve(md.simParams.smvDataFileName);
	            smvFile = smvFilePath.toFile();
        	}
            
            if (!smvFile.exists()) {
            	throw new FileNotFoundException(String.format(
            			Intl.intl("The SMV file used in the original model cannot be found.\n"
                                + "Searched for \"%s\" based on original path \"%s\""),
                        smvFile.getAbsolutePath(), md.simParams.smvDataFileName));
            }
            // The resolved absolute path replaces the stored reference before it is captured for
            // the cases below.
            md.simParams.smvDataFileName = smvFile.toString();
            System.out.println(String.format(Intl.intl("Updated SMV file reference to Absolute Path: \"%s\""), smvFile));
        }
        
        List<String> cases = new ArrayList<>();
        // Kept so that each fresh copy read in the loop gets the absolute path instead of the
        // relative one stored in the file.
        String smvDataFileName = md.simParams.smvDataFileName;
        // Every case is a variation of the original model: it is read again for each case (keeping
        // the absolute SMV path), and the occupants to randomize are taken from that copy.
        for (int id = 1; id <= n; id++) {
            // Reading again gives an unmodified model, so randomization from earlier cases does
            // not build up.
            md = readModel();
            md.simParams.smvDataFileName = smvDataFileName;
            // The three selections must come from this copy, because each randomizer checks
            // membership against this copy's own agents.
            Collection<EgressAgent> profsAgents = getAgents(md, filters, FILTER_PROFS_SEQ);
            Collection<EgressAgent> posAgents = getAgents(md, filters, FILTER_POS_SEQ);
            Collection<EgressAgent> propsAgents = getAgents(md, filters, FILTER_PROPS_SEQ);
            // Groups the position-filtered occupants by their starting room, in model order.
            Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap = new LinkedHashMap<>();
            for (EgressAgent ea : posAgents) {
            	roomOccMap.putIfAbsent(ea.getRoom(), new LinkedHashSet<>());
            	roomOccMap.get(ea.getRoom()).add(ea);
            }
            
            // randomize occ profiles first, because thats used for determining radius
            randomizeAgentProfiles(md, profRng.profilesUrn, rng, profsAgents);

            // randomize pos second. running this again may shift the agents around.
            randomizeAgentPosition(md, rng, roomRule, distPosRule, roomOccMap, posAgents);
            
            // randomize profile data
            randomizeAgentProfileData(md, rng, propsAgents);
            
            // randomize source objs
            randomizeAgentSourceObjs(md, rng, md.occSources.flatten(OccSourceObj.class));
            
            // Case files are numbered from 1, for example "office_3.pth".
            File caseFile = new File(outputRootFile, pthFilenameNoExt + "_" + id + ".pth");
            cases.add(caseFile.getName());
            MerlinIO.writeModel(caseFile.getPath(), md);
        }
        
        // The scripts are written only after every case exists, and they list the bare case file
        // names, which are relative to the output folder.
        writeRunnerScript(outputRootFile + File.separator + "_run.bat", cases);
        writeResultsScript(outputRootFile + File.separator + "_make_plots.bat", cases);
    }
    
    /** Reads the input model, keeping the old defaults when loading older models. */
    private MerlinData readModel() throws IOException, ClassNotFoundException {
        MerlinData md = new MerlinData(false);
        // The progress callback passed to the stream does nothing.
        try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(pthFile)), false, (tp, task) -> {
        })) {
            MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
            decisions.pre104UseNewDefaults = () -> false;
            md.loadFrom(ois.readModel(decisions));
        }
        return md;
    }
    
    /**
     * Fills the "runner.bat.template" resource found next to this class. It substitutes the
     * install folder, the JRE folder and the quoted case list. A missing resource makes
     * getResourceAsStream return null, and the reader constructor then throws
     * NullPointerException.
     */
    private void writeRunnerScript(String fn, List<String> cases) throws IOException {
        // read template
        StringBuilder data = new StringBuilder();
        InputStream instrm = CreateCases.class.getResourceAsStream("runner.bat.template");
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))){
            for(String line = reader.readLine(); line != null; line = reader.readLine()){
                // Lines are joined again with "\n" whatever line endings the template used.
                data.append(line).append("\n");
            }
        }
        
        String installFolder;
        if (installFolderOverride != null) {
            installFolder = installFolderOverride.getPath(); 
        } else {
            installFolder = findInstallFolder();
        }
        String jreFolder = findJreFolder(installFolder);
        // Each name is quoted and the names are separated by spaces, for example "office_1.pth"
        // "office_2.pth", so names with spaces stay single arguments.
        String casesStr = cases.stream()
                .map(s -> "\"" + s + "\"")
                .collect(Collectors.joining(" "));
        
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{JAVA_FOLDER}", jreFolder);
        content = content.replace("{CASES}", casesStr);
        
        // getBytes() encodes with the platform's default charset.
        Files.write(Paths.get(fn), content.getBytes());
    }

    /**
     * Works the same way as writeRunnerScript but fills "results.bat.template" and has no {CASES}
     * placeholder.
     */
    private void writeResultsScript(String fn, List<String> cases) throws IOException {
        // read template
        StringBuilder data = new StringBuilder();
        InputStream instrm = CreateCases.class.getResourceAsStream("results.bat.template");
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm))){
            for(String line = reader.readLine(); line != null; line = reader.readLine()){
                data.append(line).append("\n");
            }
        }
        
        String installFolder;
        if (installFolderOverride != null) {
            installFolder = installFolderOverride.getPath(); 
        } else {
            installFolder = findInstallFolder();
        }
        String jreFolder = findJreFolder(installFolder);
        
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{JAVA_FOLDER}", jreFolder);
        
        Files.write(Paths.get(fn), content.getBytes());
    }
    
    /**
     * Prefers a child folder named exactly "jre". Failing that, it takes the first directory whose
     * name starts with "jre" in listFiles order, which the platform does not specify. Failing
     * both, it returns the path of "jre" even though that folder does not exist.
     */
    private static String findJreFolder(String installFolder) {
        File root = new File(installFolder);
        File jreFolder = new File(root, "jre");
        if (jreFolder.exists()) {
            return jreFolder.getPath();
        }
        
        // listFiles returns null when the install folder is not a directory, and the search is
        // then skipped.
        File[] children = root.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory() && f.getName().startsWith("jre")) {
                    return f.getPath();
                }
            }
        }
        
        // no idea
        return jreFolder.getPath();
    }

    /**
     * Walks up from this class's code location until a folder containing testsim.bat is found;
     * returns the folder the search started from if none exists.
     */
    private static String findInstallFolder() {
        // search for testsim.bat to know were are at the domain folder
        String applicationDir = CreateCases.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            // Turns percent escapes such as %20 back into characters. URLDecoder also turns '+'
            // into a space.
            applicationDir = URLDecoder.decode(applicationDir, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // if running from a jar, then this will be the path to the jar, 
        // otherwise this will be the classes folder
        if (applicationDir.endsWith(".jar")) {
            // Searching starts from the folder that holds the jar.
            applicationDir = new File(applicationDir).getParent();    
        } else {
            // A classes-folder location ends with a slash, so appending the class path and taking
            // the parent gives the package folder. For example, ".../classes/" plus
            // "montecarlo/CreateCases" gives ".../classes/montecarlo".
            applicationDir += CreateCases.class.getName().replace('.', '/');
            applicationDir = new File(applicationDir).getParent();
        }
        File currentDir = new File(applicationDir);
        // Climbs one parent at a time until it reaches the filesystem root, where getParentFile
        // returns null.
        while(currentDir != null) {
            File test = new File(currentDir, "testsim.bat");
            if (test.exists()) {
                return currentDir.getPath();
            }
            
            currentDir = currentDir.getParentFile();
        }
        return applicationDir;
    }

    /**
     * Randomizes assigned profile.
     */
    private static void randomizeAgentProfiles(MerlinData md, IUrn<String> profNameUrnRaw, Random rng, Collection<EgressAgent> occsToRandomize) {
        // All agents are visited in model order and draws are taken only for selected ones, so the
        // order of draws follows the model's order.
        Collection<EgressAgent> allAgents = md.agents.getDeepMembers(EgressAgent.class);
        
        // Profile names are matched without regard to case. Two profiles whose names differ only
        // in case make toMap throw IllegalStateException for a duplicate key.
        Map<String, OccProfile> allProfiles = md.profiles.flatten(OccProfile.class)
        		.stream()
        		.collect(Collectors.toMap(p -> p.getName().toLowerCase(), Function.identity()));
        
        // need an finite urn. this will ensure that we sample the right amount.
        Urn<String> profNameUrn = UrnUtil.makeFinite(profNameUrnRaw, occsToRandomize.size());
        
    	// The finite urn was sized to the number of selected agents, so the sampler gives one name
    	// per selected agent.
    	IUrnSampler<String> profNameSampler = profNameUrn.getSampler(rng);
    	
        for (EgressAgent ea : allAgents) {
            if (occsToRandomize.contains(ea)) {
                String profName = profNameSampler.sampleNext();
                if (!profName.isEmpty()) {
                	OccProfile parentProf = allProfiles.get(profName.toLowerCase());
                	if (parentProf == null) {
                		// An unknown name stops generate() with an exception, but case files
                		// already written stay on disk.
                		throw new IllegalArgumentException("Unknown profile: " + profName);
                	} else {
                		ea.setProfileParent(parentProf);
                	}
                }
            }
        }
    }

    /**
     * Randomizes profile data.
     */
    private static void randomizeAgentProfileData(MerlinData md, Random rng, Collection<EgressAgent> occsToRandomize) {
        // When no agent is selected, no numbers are drawn from rng, so later draws are not shifted
        // by this step.
        if (occsToRandomize.isEmpty()) {
            return;
        }
        
        Collection<EgressAgent> allAgents = md.agents.getDeepMembers(EgressAgent.class);
        
        for (EgressAgent ea : allAgents) {
            if (occsToRandomize.contains(ea)) {
                // Two draws for each selected agent, taken in model order.
                ea.setProfileSeed(rng.nextLong());
                ea.setOrientSeed(rng.nextLong());
            }
        }
    }
    
    /**
     * Randomizes agent positions.
     */
    private static void randomizeAgentPosition(MerlinData md, Random rng, RoomRule roomRule, DistPos distPosRule, Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap, Collection<EgressAgent> occsToRandomize) {
        if (occsToRandomize.isEmpty()) {
            return;
        }
        
        // The profile parents of selected agents are gathered so that OccGenerator can size
        // placement by their largest diameter. This is why profiles are randomized before
        // positions.
        Set<OccProfile> profiles = new LinkedHashSet<>();
        // Original locations and orientation seeds are saved so that a failed placement can be
        // undone.
        Map<EgressAgent, OccLocation> locMap = new LinkedHashMap<>();
        Map<EgressAgent, Long> orientSeedMap = new LinkedHashMap<>();
        for (EgressAgent occ : occsToRandomize) {
            profiles.add(occ.getProfile().getProfParent());
            locMap.put(occ, occ.getLocInfo());
            orientSeedMap.put(occ, occ.getOrientSeed());
        }
        
        // Candidate rooms for ANY: every enabled room that allows occupants.
        Set<IEgressOccupiable> allUseableRooms = new HashSet<>(md.floors.flatten(IEgressOccupiable.class,
                room -> room.isEnabled() && room.getOccupantsAllowed()));

        // pick random starting location for each occupant within the given rooms
        // the BiFunction parameters are (roomComponents, occupantsToAssign)
        BiFunction<Set<IEgressOccupiable>, Collection<EgressAgent>, Boolean> randomize = (comps, occs) -> {
        	OccGenerator occGenerator = new OccGenerator(md, rng, OccGenerator.getModels(comps), OccGenerator.getMaxDiam(profiles), new UnitDouble(0.125, SI.SECOND), 400, null, null);
        	switch (distPosRule) {
        	case RANDOM:
        		return occGenerator.generate(occs.size(), 1, 2, occs);
        	case UNIFORM:
        		return occGenerator.generate(occs.size(), 0, 2, occs);
        	default:
        		assert false;
        		throw new RuntimeException("Unrecognized distPosRule: " + distPosRule);
        	}
        };
        
        boolean successful = true;
        
    	// The results are joined with &=, so one failing placement marks the whole step as failed.
    	if (RoomRule.ANY == roomRule) {
            successful &= randomize.apply(allUseableRooms, occsToRandomize);
    	} else if (RoomRule.UNION == roomRule) {
            successful &= randomize.apply(roomOccMap.keySet(), occsToRandomize);
    	} else if (RoomRule.SAME == roomRule) {
    		// SAME places each room's occupants only within that room and stops at the first
    		// failure.
    		for (Map.Entry<IEgressOccupiable, Set<EgressAgent>> entry : roomOccMap.entrySet()) {
    			successful &= randomize.apply(Collections.singleton(entry.getKey()), entry.getValue());
    			if (!successful) break;
    		}
    	} else {
    		assert false;
    		throw new RuntimeException("Unrecognized roomRule: " + roomRule);
    	}
    		
        // A failure restores every selected occupant, including those in rooms placed before the
        // failing room. Only location and orientation seed are restored; profiles chosen earlier
        // stay.
        if (!successful) {
            System.out.println("Pathfinder was unable to randomize occupants' positions without overlap.");
            System.out.println("Occupant positions reverted.");
            
            for (EgressAgent occ : occsToRandomize) {
                occ.setLocation(locMap.get(occ));
                occ.setOrientSeed(orientSeedMap.get(occ));
            }
        }
    }
    
    /**
     * Every occupant source object gets a new seed in each case. The path filters do not apply
     * here.
     */
    private static void randomizeAgentSourceObjs(MerlinData md, Random rng, Collection<OccSourceObj> sources) {
        for (OccSourceObj src : sources) {
            src.set(OccSourceObj.PROP_SEED, theUtil.randomSeed(rng));
        }
    }

    /**
     * With include true, an agent's path must contain the pattern. With include false, the path
     * must not contain it. The test is a case-sensitive substring match.
     */
    public static class PathFilter {
        public final boolean include;
        public final String pattern;
        
        public PathFilter(boolean include, String pattern) {
            this.include = include;
            this.pattern = pattern;
        }
    }

    /**
     * With no filter types, every agent passes. For example, with INCLUDE "Floor 1" and
     * EXCLUDE_POS "Group", an agent at path "Floor 1/Group A/Occ 3" passes the profile and
     * property sequences but fails the position sequence.
     */
    private static Collection<EgressAgent> getAgents(MerlinData md, Map<PathFilterType, PathFilter> allFiltersMap, PathFilterType...filterTypes) {
        return md.agents.flatten(EgressAgent.class, (EgressAgent agent) -> {
            String path = getPath(md, agent);
            for (PathFilterType filterType : filterTypes) {
                if (allFiltersMap.containsKey(filterType)) {
                    PathFilter filter = allFiltersMap.get(filterType);
                    if (filter.include && !path.contains(filter.pattern)) {
                        return false;
                    }
                    if (!filter.include && path.contains(filter.pattern)) {
                        return false;
                    }
                } 
            }
            return true;
        });
    }
    
    private static String getPath(MerlinData md, EgressAgent agent) {
        // Every object on the hierarchy path is cast to INamed, so any other type throws
        // ClassCastException. The names are joined with "/".
        Object[] pathObj = md.hierarchy.getPath(agent, md, false);
        return Arrays
                .stream(pathObj)
                .map((Object obj) -> {
                    return ((INamed) obj).getName();})
                .collect(Collectors.joining("/"));
    }

    /**
     * Prints the ANY and UNIFORM notices, then prints one row per agent showing whether it passes
     * the shared filters and each kind's filters. SAME and RANDOM print nothing, since they are
     * the defaults.
     */
    private void printSummary(MerlinData md, Map<PathFilterType, PathFilter> filters) {
    	if (RoomRule.ANY == roomRule) {
    		System.out.print("\n\nOccupant positions will be distributed between all rooms.\n");
    	}
    	
        if (DistPos.UNIFORM == distPosRule) {
    		System.out.print("\n\nOccupant position distribution will be uniform.\n");
        }
    	
        // Passing no filter types lists every agent, including those the filters exclude.
        Collection<EgressAgent> allAgents = getAgents(md, filters);
        Collection<EgressAgent> topFilter = getAgents(md, filters, PathFilterType.INCLUDE, PathFilterType.EXCLUDE);
        Collection<EgressAgent> profsAgents = getAgents(md, filters, FILTER_PROFS_SEQ);
        Collection<EgressAgent> posAgents = getAgents(md, filters, FILTER_POS_SEQ);
        Collection<EgressAgent> propsAgents = getAgents(md, filters, FILTER_PROPS_SEQ);
        
        // The columns are 50 and 10 characters wide. Longer paths are not cut, so they push the
        // rest of the row to the right.
        System.out.printf("%n%-50s %-10s %-10s %-10s %-10s %n", "Id", "Include", "Profile", "Position", "Properties");
        for (EgressAgent agent : allAgents) {
            System.out.printf("%-50s %-10s %-10s %-10s %-10s %n", 
                    getPath(md, agent),
                    topFilter.contains(agent) ? "yes" : "no",
                    profsAgents.contains(agent) ? "yes" : "no",
                    posAgents.contains(agent) ? "yes" : "no",
                    propsAgents.contains(agent) ? "yes" : "no");
        }
    }
}
