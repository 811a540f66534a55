package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The serialization file format is ratcheting rather than back compatible.  There is no direct way to
 * open up old files in new versions.
 * Thus, a model version key is written at the beginning of the file as a simple integer.  Also written
 * is a version revision, which mainly contains the software revision in which the file was written.
 */
public class MerlinOOS extends ObjectOutputStream implements IPropertySet {
	
	//most basic PropertySet functionality
	private final PropertySet d_props;
	
	/**
	 * The header is written before any model: the current version number, then TECI_VERSION, then
	 * the revision string. A reader must take them in this same order.
	 */
	public MerlinOOS(OutputStream out) throws IOException{
		super(out);
		d_props = new PropertySet();
		this.writeInt(MerlinIO.Version.curr().num);
		this.writeInt(MerlinIO.TECI_VERSION);
		this.writeObject("2024.1.0702");
	}

	/*
	 * API
	 */
	
	public boolean writeModel(MerlinData md) throws IOException {
		// Always returns true. Failures surface only as IOException.
		writeObject(md);
		return true;
	}

	/**
	 * Properties live only on this stream instance, and nothing here writes them to the output.
	 */
	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_props.set(prop,val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}
}
