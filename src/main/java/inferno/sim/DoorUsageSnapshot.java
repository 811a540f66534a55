/*
 * Tracks how many agents passed one door since the last poll, reading the door queue's usage
 * counter for one direction or, when dir is null, both directions summed.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

public class DoorUsageSnapshot implements Serializable {

    static final long serialVersionUID=1L;

    public final ANode node;
    public final DoorDir dir;
    public final String name;
    public final String dirLabel;
    
    private int d_count = 0;
    
    public DoorUsageSnapshot(ANode node, String name, DoorDir dir, String dirLabel) {
        this.node = node;
        this.name = name;
        this.dir  = dir;
        this.dirLabel = dirLabel;
    }

    /**
     * Returns the increase since the previous call and stores the new total, so totals of 5 then 8
     * give 3.
     */
    public int updateUsage() {
        int newCount;
        if (dir==null) newCount = node.doorQueue.getUsage(DoorDir.POSITIVE).get()+
                                  node.doorQueue.getUsage(DoorDir.NEGATIVE).get();
        else           newCount = node.doorQueue.getUsage(dir).get();
        int diff  = newCount - d_count;
        d_count = newCount;           
        return diff;
    }
    
    public int get() {return d_count;}
}
