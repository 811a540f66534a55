package common.io.pfr;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import thunderheadeng.util.TeciProps;

public class PFRReader {

	/**
	 * Read a pathfinder results file as individual properties.
	 * Older versions are read again from the raw byte stream.
	 */
	public static TeciProps read(File pfrFile) throws IOException {

		TeciProps props;
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
			new FileInputStream(pfrFile), Charset.forName("UTF-8")))) {
		
			// read using UTF-8
			props = new TeciProps();
			props.load(br);
			
			// older versions need to be read with standard charset
			PFRFile.Version version = getVersion(props);
			// Versions older than V01 were written in the platform charset, so the UTF-8 result is
			// thrown away and the file is read again from raw bytes below.
			if (version.compareTo(PFRFile.Version.V01) < 0) {
				
				props = null;
			}
		}
		
		if (props != null) {
			return props;
		}
		
		// read from the byte stream
		try (BufferedInputStream in = new BufferedInputStream(
			new FileInputStream(pfrFile))) {
			
			props = new TeciProps();
			props.load(in);
		}
		
		return props;
	}

	public static PFRFile.Version getVersion(TeciProps props) {

		int version = props.getInt(PFRFile.VERSION);
		// A missing or out-of-range version number, negative or past the last enum constant, is
		// treated as V00, so that file is read again from raw bytes.
		if (version >= 0 && version < PFRFile.Version.values().length) {
			return PFRFile.Version.values()[version];
		}

		return PFRFile.Version.V00;
	}
}
