/*
 * Numbers the model file formats and reads and writes whole models through the stream classes.
 * MerlinOOS stamps the current Version number at the head of each file, and openModel relies on
 * MerlinOIS to check that header before reading. openModel also keeps the reader's topology-reset
 * flag on this instance, so isTopologyResetNeeded reports on the last successful open.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

/**
 * This is a container for all Serialized IO requests and data for the library.
 * All encoded data begins with a somewhat-modified version header, which
 * has a different structure than a standard serialization header.
 */
public class MerlinIO {
	public static final int		FS_OPTIONS		= 3;
	/**
	 * Written by MerlinOOS as the second int of the header, right after Version.curr().num.
	 */
	public static final int TECI_VERSION = 19;
	
	/**
	 * Each constant's num comes from the digits ending its name unless given explicitly; every
	 * comparison uses num, not declaration order.
	 */
	public static enum Version {
		/**
		 * The explicit 0 is required: this name has no trailing digits, so parseNum would throw.
		 */
		VER_ALPHA	(0),
		VER_0001,VER_0002,VER_0003,VER_0004,VER_0005,VER_0006,VER_0007,VER_0008,VER_0009("2009.1.0408"),VER_0010,VER_0011,VER_0012("2009.2.1018"),
		VER_0013	("Internal"),VER_0014	("Internal"),VER_0015,VER_0016("up to 2011.0.0214 (Beta)"),VER_0017,VER_0018("up through 2011.0.0419 (Beta)"),VER_0019,VER_0020,
		VER_0021,VER_0022,VER_0023,VER_0024,VER_0025,VER_0026("2012.1.0802"),VER_0027,VER_0028,VER_0029,
		VER_0030("2013.1.0730"),VER_0031,VER_0032("2013.1.1011"),VER_0033,
		VER_0100,VER_0101,VER_0102,VER_0103,VER_0104,VER_0105,VER_0106,VER_0107,VER_0108,VER_0109,VER_0110,VER_0111,VER_0112,VER_0113,
		VER_0114,VER_0115,VER_0116,VER_0117,VER_0118,VER_0119,VER_0120,VER_0121,VER_0122,VER_0123,VER_0124,VER_0125,VER_0126,VER_0127,
		VER_0128,VER_0129,VER_0130,VER_0131,VER_0132,VER_0133,VER_0134,VER_0135,VER_0136,VER_0137,VER_0138,VER_0139,
		VER_0140,VER_0141,VER_0142,VER_0143,VER_0144,VER_0145,VER_0146,VER_0147,VER_0148,VER_0149,VER_0150,VER_0151,
		VER_0152,VER_0153,VER_0154,VER_0155,VER_0156,VER_0157,VER_0158,VER_0159,VER_0160,VER_0161,VER_0162,VER_0163,
		VER_0164,VER_0165,VER_0166,VER_0167,VER_0168;
		
		public final String version;
		public final int num;
		
		Version() throws InvalidParameterException {
			this(null,null);
		}
		
		Version(Integer num){
			this(null,num);
		}
		
		Version(String version) throws InvalidParameterException {
			this(version,null);
		}
		
		Version(String version, Integer num){
			this.version = version;
			this.num = (num != null ? num : parseNum(name()));
		}
		
		/**
		 * Returns the number embedded in the given enumerated name; e.g.,
		 * {@code parseNum("VER_0012")} returns {@code 12}.
		 * All non-numeric prefix characters are ignored.
		 * @param name The enumerated file version name to parse.
		 * @return The parsed version number.
		 */
		private static int parseNum(String name) throws InvalidParameterException {
			// Scans backward until the first non-digit, so idBegin marks where the trailing digits
			// start. For "VER_0012" the '_' at index 3 gives idBegin 4 and substring "0012",
			// parsed as 12.
			int idBegin = name.length();
			no_digit: for(int m=idBegin-1; m>=0; --m){
				if(!Character.isDigit(name.charAt(m)))
					{ idBegin = m+1; break no_digit; }
			}
			
			// A name ending in a non-digit leaves idBegin at the length, with nothing to parse.
			if(idBegin >= name.length())
				throw new InvalidParameterException();

			return Integer.parseInt(name.substring(idBegin));
		}
		
		
		/**
		 * The last declared constant is taken as current, so new formats must be appended at the
		 * end of the list.
		 */
		public static Version curr(){
			return values()[values().length-1];
		}
		
		public boolean isPrior(Version version){
			return (this.num < version.num);
		}
		
		public boolean isPrior(int version){
			return (this.num < version);
		}
		
		public boolean isVersion(Version version){
			return (this.num == version.num);
		}
		
		public boolean isVersion(int version){
			return (this.num == version);
		}
		
		public boolean isLater(Version version){
			return (this.num > version.num);
		}
		
		public boolean isLater(int version){
			return (this.num > version);
		}
		
		/**
		 * Returns null when no constant has this number.
		 */
		public static Version getVersion(int num){
			for(Version ver : values())
				if(ver.num == num) return ver;
			return null;
		}
		
	}
	
	/**
	 * Set only by a successful openModel; stays false on a fresh instance.
	 */
	private boolean d_topologyResetNeeded = false;
	
	/*
	 * API
	 */
	
	public boolean isTopologyResetNeeded() {
		return d_topologyResetNeeded;
	}
	
	/**
	 * try-with-resources closes the stream even when writing fails; the header is already written
	 * by the MerlinOOS constructor.
	 */
	public static void writeModel(String filename, MerlinData md) throws IOException{
		try(MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename)))){
			oos.writeModel(md);
		}
	}
	
	public static class OpenResult{
		public final MerlinData data;
		public final WarningReport<? extends IWarning> warnings;

		public OpenResult(MerlinData data, WarningReport<? extends IWarning> warnings){
			this.data = data;
			this.warnings = warnings;
		}
	}
	
	public static class BadVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		public final boolean tooNew;
		public BadVersionException(String msg, boolean tooNew) {
			super(msg);
			this.tooNew = tooNew;
		}
	}
	
	/**
	 * Rejects files too old for MerlinOIS, asks before reading a newer one, and reduces failures
	 * to CancelledException, BadVersionException or IOException.
	 */
	public OpenResult openModel(Component parent, String filename, final BiConsumer<TaskProgress, Runnable> runValidationTask, final MerlinOIS.DecisionMaker decisions) throws IOException, CancelledException, BadVersionException {
		MerlinOIS ois=null;
		try{
			final File file = new File(filename);
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ois = new MerlinOIS(bis, false, runValidationTask);
			if(!ois.canOpenVersion()){
				String msg = String.format(Intl.intl("The file was made with an old version of %s."),"Pathfinder");
				throw new BadVersionException(msg, false);
			}
			if(ois.isNewer()) {
				int option = JOptionPane.showConfirmDialog(
								parent,
								String.format(Intl.intl("This file was created with %s, which is newer\n"
								+"than this version.  Would you like to try to open it anyway?\n"
								+"NOTE: Some newer features may be lost if the file is resaved."),
							"Pathfinder"+" " + ois.getRevision()),
						String.format(Intl.intl("Newer %s File"),"Pathfinder"),
						JOptionPane.YES_NO_OPTION);
				// Declining raises CancellationException, which the first catch turns into
				// CancelledException.
				if(option != JOptionPane.YES_OPTION) throw new CancellationException();
			}
			MerlinData md = ois.readModel(decisions);
			d_topologyResetNeeded = ois.isTopologyResetNeeded();
			return new OpenResult(md,ois.getWarnings());
		} catch(CancellationException e) {
			throw new CancelledException();
		} catch(BadVersionException e) {
			throw e;
		} catch(Throwable t) {
			// Once the header marked the file as newer, any later failure is blamed on the unknown
			// format and reported with tooNew set.
			if(ois != null && ois.isNewer()) { //"test" for newer version errors
				String msg = String.format(Intl.intl("The file was made with a newer version of %s."),"Pathfinder");
				throw new BadVersionException(msg, true);
			}
			//transform exceptions into plain IOExceptions...
			if(t instanceof IOException) throw (IOException)t;
			throw new IOException(t);
		} finally {
			// Errors while closing are printed rather than thrown so they cannot replace the
			// result or the exception already in flight.
			if(ois != null)
				try{ ois.close(); } catch(Throwable t) { t.printStackTrace(); }
		}
	}
}
