/*
 * Models a step function of rectangular pulses, each holding height y from x through x + duration,
 * with defaultValue everywhere else. get and getAUC both locate x through indexOf, whose binary
 * search over pulse starts needs the entries sorted by x; getAUC also treats the pulses as not
 * overlapping. optimize returns a version with touching equal-height pulses merged, and parse
 * reads back the keys that toJson writes.
 */
package inferno.data2.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.theUtil;

public class ImpulseFunction1d implements IFunction1d, Serializable{
	private static final long serialVersionUID = 1L;
	public final double defaultValue;
	public static class Pulse implements Serializable{
		private static final long serialVersionUID = 1L;
		public final double x, duration, y;
		public Pulse(final double x, final double duration, final double y){
			this.x = x;
			this.duration = duration;
			this.y = y;
		}
		@Override
		public boolean equals(Object obj){
			if(obj == this){return true;}
			if(obj == null || !obj.getClass().equals(this.getClass())){return false;}
			Pulse f = (Pulse)obj;
			return this.x == f.x && this.duration == f.duration && this.y == f.y;
		}
		@Override
		public int hashCode(){
			return (0x000af793 ^ Objects.hash(this.x, this.duration, this.y));
		}
		public double getX2(){
			return this.x + this.duration;
		}
		public double getArea(){
			return this.duration * this.y;
		}
	}
	public final List<Pulse> entries;
	/**
	 * Keeps the given list itself rather than a copy, and rejects an empty list with
	 * IllegalArgumentException.
	 */
	public ImpulseFunction1d(final double defValue, final List<Pulse> entries){
		if(entries.isEmpty()){
			throw new IllegalArgumentException();
		}
		this.defaultValue = defValue;
		this.entries = entries;
	}
	@Override
	public boolean equals(Object obj){
		if(obj == this){return true;}
		if(obj == null || !obj.getClass().equals(this.getClass())){return false;}
		ImpulseFunction1d f = (ImpulseFunction1d)obj;
		return this.defaultValue == f.defaultValue && this.entries.equals(f.entries);
	}
	@Override
	public int hashCode(){
		return (Objects.hash(this.defaultValue, this.entries));
	}
	//merges adjacent pulses that touch and share the same y value
	public ImpulseFunction1d optimize(){
		ArrayList<Pulse> newEntries = new ArrayList<>(this.entries.size());
		// Each pass measures the run starting at m in which each pulse begins at the previous
		// one's end (within 1e-12) with the same y, then moves m past the run; for example (0,2,5)
		// followed by (2,3,5) is a run of two and becomes (0,5,5).
		for(int m = 0; m < this.entries.size(); /*nop end*/){
			double y;
			int toCombine = 1;
			{
				Pulse prev = this.entries.get(m), curr;
				y = prev.y;
				for(int n = m + 1; n < this.entries.size(); n++){
					curr = this.entries.get(n);
					if(!theUtil.eq(prev.getX2(), curr.x, 1e-12) || curr.y != y){
						break;
					}else{
						prev = curr;
						toCombine++;
					}
				}
			}
			if(toCombine == 1){
				newEntries.add(this.entries.get(m));
			}else{
				Pulse prev = this.entries.get(m), curr = this.entries.get(m + toCombine - 1);
				newEntries.add(new Pulse(prev.x, curr.getX2() - prev.x, y));
			}
			m += toCombine;
		}
		// Nothing was merged, so this instance is returned rather than an equal copy.
		if(newEntries.size() == this.entries.size()){
			return this;
		}
		newEntries.trimToSize();
		return new ImpulseFunction1d(this.defaultValue, newEntries);
	}
	@Override
	public double getEndX(){
		if(this.defaultValue != 0){
			return Double.POSITIVE_INFINITY;
		}
		// With a zero default, the function ends where the last non-zero pulse ends, or at 0 if
		// every pulse is zero.
		for(int m = this.entries.size() - 1; m >= 0; m--){
			Pulse entry = this.entries.get(m);
			if(entry.y != 0){
				return entry.getX2();
			}
		}
		return 0;
	}
	@Override
	public double get(double x){
		if(this.entries.isEmpty()){
			return this.defaultValue;
		}else{
			int ix = this.indexOf(x);
			return ix >= 0 ? this.entries.get(ix).y : this.defaultValue;
		}
	}
	//returns index of segment containing x if x inside segment, otherwise -(insert index) - 1.
	public int indexOf(double x){
		assert !this.entries.isEmpty();
		int ix = Collections.<Double>binarySearch(theUtil.map(this.entries, (e) -> e.x), x);
		if(ix >= 0){
			return ix;
		}else{
			ix = -ix - 2; //insert point index =  -ix - 1. then we do -1 again because we want the last trigger point less than x, i.e. the entry whose y value is currently in-force.
			//negative indices represent results somewhere before the first point
			if(ix < 0){
				return -1; //before the first entry
			}
			var entry = this.entries.get(ix);
			// An x exactly at the pulse's end still counts as inside. Past the end, the result
			// encodes insert index ix + 1: with pulses starting at 0 and 5, both lasting 1, x = 3
			// gives -2.
			if(x > entry.getX2()){
				return -(ix + 1) - 1; //can never be -1. gives -2 at the earliest.
			}else{
				return ix;
			}
		}
	}
	@Override
	public double getAUC(final double from, final double to){
		if(this.entries.isEmpty()){
			return (to - from) * this.defaultValue;
		}
		double tFrom = from, tTo = to;
		assert(tFrom <= tTo);
		if(tFrom == tTo){
			return 0;
		}
		int ix1 = this.indexOf(tFrom);
		int ix2 = this.indexOf(tTo);
		double uac = 0;
		// A negative code means from lies in a gap, so the default-valued stretch up to the next
		// pulse is added and counting resumes at that pulse's start.
		if(ix1 < 0){
			if(ix1 == ix2){return (tTo - tFrom) * this.defaultValue;} //both ends lie in the same gap
			ix1 = -ix1 - 1;
			assert(ix1 < this.entries.size());
			Pulse entry1 = this.entries.get(ix1);
			assert(entry1.x >= tFrom);
			uac += (entry1.x - tFrom) * this.defaultValue;
			tFrom = entry1.x;
		}
		// In the same way, a to that lies in a gap maps to the last pulse before it, and the
		// trailing gap is added at the default value.
		if(ix2 < 0){
			ix2 = -ix2 - 2;
			assert(ix2 >= 0);
			Pulse entry2 = this.entries.get(ix2);
			assert(tTo >= entry2.getX2());
			uac += (tTo - entry2.getX2()) * this.defaultValue;
			tTo = entry2.getX2();
		}
		// Adds each pulse from tFrom to its end and each following gap at the default; the last
		// pulse is cut at tTo below. Pulses (0,1,4) and (5,1,2) with default 1, from -1 to 5.5,
		// give 1 + 4 + 4 + 1 = 10.
		for(int m = ix1; m < ix2; m++){
			{
				Pulse entry1 = this.entries.get(m);
				uac += (entry1.getX2() - tFrom) * entry1.y;
				tFrom = entry1.getX2();
			}
			Pulse entry2 = this.entries.get(m + 1);
			uac += (entry2.x - tFrom) * this.defaultValue;
			tFrom = entry2.x;
		}
		{
			Pulse entry2 = this.entries.get(ix2);
			uac += (tTo - tFrom) * entry2.y;
		}
		return uac;
	}
	@Override
	public JSONObject toJson(){
		//[const] val: 1, [impulse] defaultVal: 1, pulses: [{x, duration, y}]
		JSONObject result = new JSONObject();
		result.put("type", "impulse");
		JSONArray jentries = new JSONArray();
		for(Pulse entry : this.entries){
			JSONObject jentry = new JSONObject();
			jentry.put("x", entry.x);
			jentry.put("duration", entry.duration);
			jentry.put("y", entry.y);
			jentries.add(jentry);
		}
		result.put("defaultVal", this.defaultValue);
		result.put("pulses", jentries);
		return result;
	}
	public static ImpulseFunction1d parse(final JSONObject object){
		double defVal = JsonUtil.getDouble(object, "defaultVal");
		JSONArray jentries = (JSONArray)object.get("pulses");
		List<Pulse> entries = new ArrayList<>(jentries.size());
		// Pulses keep their array order without sorting, and an array that yields no pulses makes
		// the constructor throw.
		for(JSONObject jentry : theUtil.filter(jentries, JSONObject.class)){
			double x = JsonUtil.getDouble(jentry, "x");
			double duration = JsonUtil.getDouble(jentry, "duration");
			double y = JsonUtil.getDouble(jentry, "y");
			entries.add(new Pulse(x, duration, y));
		}
		return new ImpulseFunction1d(defVal, entries);
	}
}
