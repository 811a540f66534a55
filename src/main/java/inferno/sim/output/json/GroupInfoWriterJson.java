/*
 * Records the ready occupant groups at each frame and merges them by group id at the end.
 * writeFrame stores one entry per ready group, holding its id, member occupant ids, name and
 * template type when set, under the frame time. consolidate reads the frames back and joins
 * entries with the same id. Name and template are taken from the first frame the group appears in,
 * and the members become a map from time to member list.
 */
package inferno.sim.output.json;

import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class GroupInfoWriterJson extends AJsonInfoWriter {
    private enum Keys implements Supplier<String> {
        GROUP_ID("id"),
        GROUPS("groups"),
        GROUP_NAME("name"),
        GROUP_TYPE("template"),
        MEMBER_IDS("members"),
        TIME("time");

        private final String d_val;

        Keys(String val) {
            d_val = val;
        }

        @Override
        public String toString() {
            return d_val.toString();
        }

        @Override
        public String get() {
            return d_val;
        }
    }

	/**
	 * Always true, so with no groups each frame simply holds an empty "groups" list.
	 */
	public static boolean isWriterEnabled(KB kb) {
		return true;
	}

	public GroupInfoWriterJson(KB kb) {
		super(kb, true);
	}

	@Override
	public void open(double t, Param params) throws IOException {
		getWriter().open(t, new File(params.out_groups_json));
	}

    @Override
    public void writeFrame(double t) {
        LinkedHashMap<String, Object> groupFrame = new LinkedHashMap<>();
        
        List<LinkedHashMap<String, Object>> currentGroups = new ArrayList<>();
        for (OccGroup group : getKb().getOccupantGroups()) {
            // Groups that are not ready are left out of that frame entirely.
            if (!group.isReady()) {
                continue;
            }
            LinkedHashMap<String, Object> groupInfo = new LinkedHashMap<>();
            // Member ids are the occupant ids as strings, in the order getMembers returns them.
            List<String> groupMemberIDs = group.getMembers().stream().map(agent -> Integer.toString(agent.getOcc().getId())).collect(Collectors.toList());
            groupInfo.put(Keys.GROUP_ID.get(), String.valueOf(group.getID()));
            groupInfo.put(Keys.MEMBER_IDS.get(), groupMemberIDs);
            groupInfo.put(Keys.GROUP_NAME.get(), group.groupName);
            if (group.type != null) {
                groupInfo.put(Keys.GROUP_TYPE.get(), group.type.groupTypeName);
            }
            currentGroups.add(groupInfo);
        }
        groupFrame.put(Keys.TIME.get(), t);
        groupFrame.put(Keys.GROUPS.get(), currentGroups);
        this.getWriter().add(groupFrame);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void consolidate() {
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();

        ArrayList<Map<String, Object>> groupData = (ArrayList<Map<String, Object>>) this.getWriter().readTempJsonData();
        for (Map<String, Object> frame : groupData) {
            double time = (double) frame.get(Keys.TIME.get());
            ArrayList<Map<String, Object>> groups = (ArrayList<Map<String, Object>>) frame.get(Keys.GROUPS.get());
            for (Map<String, Object> group : groups) {
                String id = (String) group.get(Keys.GROUP_ID.get());
                ArrayList<String> members = (ArrayList<String>) group.get(Keys.MEMBER_IDS.get());
                String name = (String) group.get(Keys.GROUP_NAME.get());
                String template = (String) group.get(Keys.GROUP_TYPE.get());
                LinkedHashMap<String, Object> data = new LinkedHashMap<>();
                // For an id already seen, only the members map changes; name and template stay as
                // first recorded. Example: group "3" seen at 0.0 and 1.0 gets members {0.0: [...],
                // 1.0: [...]}.
                if (finalData.containsKey(id)) {
                    data = (LinkedHashMap<String, Object>) finalData.get(id);
                    LinkedHashMap<Double, Object> memberData = (LinkedHashMap<Double, Object>) data.get(Keys.MEMBER_IDS.get());
                    memberData.put(time, members);
                    data.put(Keys.MEMBER_IDS.get(), memberData);
                } else {
                    data.put(Keys.GROUP_ID.get(), id);
                    data.put(Keys.GROUP_NAME.get(), name);
                    if (template != null) {
                        data.put(Keys.GROUP_TYPE.get(), template);
                    }
                    LinkedHashMap<Double, Object> memberData = new LinkedHashMap<>();
                    memberData.put(time, members);
                    data.put(Keys.MEMBER_IDS.get(), memberData);
                }
                finalData.put(id, data);
            }
        }
        this.getWriter().add(finalData);
    }
}
