/*
 * Defines occupant predicates that can be written to and read back from JSON. Each InputFileInfo
 * constant pairs the "type" key with a writer and a reader function. findType picks the constant
 * from a JSON object's "type", and the reader resolves tag names through the getTag function it is
 * given. get maps any predicate back to its constant, and ByTag tests an occupant's tags with ANY,
 * ALL or NONE logic.
 */
package inferno.data2;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/***
 * A {@link Predicate} which tests against {@link Occupant}s, and defines
 * its {@link #getInputFileInfo()}.<br><br>
 * 
 * This allows the filter to be written to and loaded from JSON by its type key.
 *
 */
public interface IOccFilter extends Predicate<Occupant> {
	enum InputFileInfo {
		BY_TAG("by_tag",
				(ToJson<ByTag>)obj -> {
					// Writes the logic name in lower case and the tags by name, not as objects.
					JSONObject jobj = obj.getInputFileInfo().newJsonObj();
					jobj.put("logic", obj.logic.name().toLowerCase());
					JSONArray jtags = new JSONArray();
					for (Tag tag:obj.tags)
						jtags.add(tag.name);
					jobj.put("tags", jtags);
					return jobj;	
				},
				(FromJson<ByTag>)(jobj, getTag) -> {
					// Upper-casing makes the logic name case-insensitive. An unknown name makes
					// valueOf throw IllegalArgumentException.
					ByTag.Logic logic = ByTag.Logic.valueOf(jobj.get("logic").toString().toUpperCase());
					JSONArray jtags = (JSONArray)jobj.get("tags");
					// An empty array gives an immutable empty set. Otherwise the set holds each
					// Tag that getTag returns, in order.
					Set<Tag> tags = jtags.isEmpty()
							? Collections.emptySet() 
							: new LinkedIdentityHashSet(jtags.size());
					for (Object jtag:jtags) {
						tags.add(getTag.apply(jtag.toString()));
					}
					return new ByTag(logic, tags);
				}),
		/**
		 * These carry only their type key. Loading them returns the shared always-true or
		 * always-false predicates.
		 */
		ACCEPT_ALL(ACCEPT_ALL_KEY, obj -> newJsonObj(ACCEPT_ALL_KEY), (jobj, getTag) -> Predicates.alwaysTrue()),
		REJECT_ALL(REJECT_ALL_KEY, obj -> newJsonObj(REJECT_ALL_KEY), (jobj, getTag) -> Predicates.alwaysFalse());
		
		public final String key;
	    public final FromJson fromJson;
	    public final ToJson toJson;

	    <T extends Predicate<Occupant>> InputFileInfo(String key, ToJson<T> toJson, FromJson<T> fromJson) {
			this.key = key;
			this.toJson = toJson;
			this.fromJson = fromJson;
		}
	    
	    private static JSONObject newJsonObj(String key) {
	    	JSONObject jobj = new JSONObject();
			jobj.put("type", key);
			return jobj;
	    }
		private JSONObject newJsonObj() { return newJsonObj(key); }

		public static InputFileInfo findType(JSONObject jobj) throws IOException {
			String key = (String)jobj.get("type");
			// Matches keys case-insensitively. When "type" is absent the key is null, nothing
			// matches, and the IOException names null.
			Optional<InputFileInfo> info = Stream.of(InputFileInfo.values())
					.filter(i -> i.key.equalsIgnoreCase(key)).findFirst();
			if (info.isEmpty())
				throw new IOException(String.format("Unknown target type: %s", key));
			else
				return info.get();
		}
		public static Optional<InputFileInfo> get(Predicate<? super Occupant> test) {
			// Checked before the instanceof test, so always-true and always-false predicates map
			// to their constants even when they are not IOccFilters.
			if (Predicates.alwaysTrue(test)) return Optional.of(ACCEPT_ALL);
			if (Predicates.alwaysFalse(test)) return Optional.of(REJECT_ALL);
			return test instanceof IOccFilter
					? Optional.of(((IOccFilter)test).getInputFileInfo())
					: Optional.empty();
		}
	}
	String ACCEPT_ALL_KEY = "accept_all";
	String REJECT_ALL_KEY = "reject_all";
	
	InputFileInfo getInputFileInfo();
	
	/**
	 * Dispatches through this filter's own InputFileInfo writer.
	 */
	default JSONObject toJson() { return getInputFileInfo().toJson.get(this); }
	interface ToJson<T extends Predicate<Occupant>> { JSONObject get(T filter); }
	interface FromJson<T extends Predicate<Occupant>> { T get(JSONObject jobj, Function<String, Tag> getTag); }
	
	class ByTag implements IOccFilter, Serializable {

		private static final long serialVersionUID = 1L;
		
		public enum Logic {
				ANY(Stream::anyMatch), ALL(Stream::allMatch), NONE(Stream::noneMatch);

			public final BiPredicate<Occupant, Set<Tag>> test;
			Logic(BiPredicate<Stream<Tag>, Predicate<? super Tag>> test) {
				
				// Streams the tag set and asks each tag whether the occupant has it. With no tags,
				// ANY gives false, while ALL and NONE give true.
				this.test = (occ, tags) -> test.test(tags.stream(),
						t -> t.isTagged(occ));
			}
		}
		public final Logic logic;
		public final Set<Tag> tags;
		public ByTag(Logic op, Set<Tag> tags) {
			logic = op;
			this.tags = tags;
		}
		@Override
		public boolean test(Occupant t) { return logic.test.test(t, tags); }
		@Override
		public InputFileInfo getInputFileInfo() { return InputFileInfo.BY_TAG; }
		@Override
		public String toString() {
			return "ByTag [logic=" + logic + ", tags=["
					+ tags.stream().map(Tag::toString).collect(Collectors.joining(","))
					+ "]]";
		}
	}
}
