/*
 * Writes a plain-text report listing every occupant still active at the current simulation time as
 * potentially stuck, with its ID, name, room and display position; deleteStuck removes an earlier
 * report file.
 */
package inferno.sim.output;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.vecmath.Point3d;

import merlin.Intl;

public class StuckWriter {
	
	public static void deleteStuck(KB kb) {
		 // A missing file is not an error here, and any I/O failure is ignored, so a failed delete
		 // never interrupts the run.
		 try { Files.deleteIfExists(Paths.get(kb.getParams().out_stuck)); } catch (IOException _e) { } 
	}
	
	public static void printStuck(KB kb) {
        // Try-with-resources closes the stream; if the file cannot be opened, no report is written
        // and no error is raised.
        try (PrintStream stream = Output.openTxtStream(kb.getParams().out_stuck)) {
            printStuck(stream, kb);
        } catch (FileNotFoundException _e) {
        }
	}

    public static void printStuck(PrintStream strm, KB kb) {
        strm.println();
        strm.println(Intl.intl("***POTENTIALLY STUCK OCCUPANTS***"));
        strm.println();
        strm.printf(Intl.intl("Current Time (s):    %s%n"), kb.getCurrentSimTime());
        strm.printf(Intl.intl("Total Occupants:     %d%n"), kb.getOccs().size());
        strm.printf(Intl.intl("Remaining Occupants: %d%n"), kb.getActiveAgents().size());
        strm.println();
        strm.println(Intl.intl("Potentially Stuck Occupants:"));
        TsvOutput remainingOccupants = new TsvOutput();
        remainingOccupants.addRow(new String[] {Intl.intl("ID"), 
        		Intl.intl("Name"), 
        		Intl.intl("Room"), 
        		Intl.intl("X"), 
        		Intl.intl("Y"), 
        		Intl.intl("Z")});
        // One row per active agent follows the header row, with coordinates formatted to two
        // decimals in the default locale.
        for (OccAgent agent : kb.getActiveAgents()) {
        	Point3d displayPos = agent.getOcc().getDisplayLoc();
        	remainingOccupants.addRow(new String[] {
        			String.valueOf(agent.getId()),
        			agent.getName(),
        			agent.getOcc().curNode.name,
        			String.format("%.2f", displayPos.x),
        			String.format("%.2f", displayPos.y),
        			String.format("%.2f", displayPos.z),
        			});
        }
        strm.println(remainingOccupants.toString());
    }
}
