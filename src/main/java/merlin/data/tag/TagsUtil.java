package merlin.data.tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Helpers for converting between tag names and the Tag objects held in
 * the model's tag composite, and for rewiring tag sets held in properties.
 * Tag names are matched ignoring case.
 */
public class TagsUtil
   {
   /**
    * Extracts a Set of tag-names from a set of Tags.
    *
    * @param tags A set of tags
    * @return Their names
    */
   public static Set<String> tagsAsStrings(Set<Tag> tags)
      {
      return tags.stream().map(tag -> tag.getName())
         .collect(Collectors.toCollection(LinkedHashSet::new));
      }

   /**
    * Looks up the Tags with the given names.
    * If no existing Tag has a matching name, that name isn't converted and
    * will not exist in the resulting Set.
    *
    * @param tagIds A set of tag names, matched ignoring case
    * @param md The model holding all existing Tags
    * @param unconverted A Consumer of the (lowercased) names that matched no existing Tag
    * @return A Set of existing Tag entries.
    */
   public static Set<Tag> getExistingTags(Set<String> tagIds, MerlinData md, Consumer<String> unconverted)
      {
      return getTagsCustom(tagIds, md, (existingTags, lowTagStr) ->
      {
      Tag existing = existingTags.get(lowTagStr);
      if (existing == null)
         unconverted.accept(lowTagStr);
      return existing;
      });
      }

   /**
    * Looks up the Tags with the given names.
    * If no existing Tag has a matching name, a Tag with the lowercased name
    * is created and inserted into the model as an undoable operation.
    *
    * @param tagIds A set of tag names, matched ignoring case
    * @param md The model holding all existing Tags
    * @return A Set of Tag entries held by the model.
    */
   public static Set<Tag> getOrCreateTags(Set<String> tagIds, MerlinData md)
      {
      // Identity set, so each newly created Tag is inserted once even though Tags do not override
      // equals.
      Set<Tag> newTags = new LinkedIdentityHashSet();
      Set<Tag> result = getTagsCustom(tagIds, md, (existingTags, lowTagStr) ->
      {
      if (existingTags.containsKey(lowTagStr))
         return existingTags.get(lowTagStr);
      // A new tag takes the lowercased spelling, e.g. "Exit" becomes "exit". Within one call,
      // "Exit" and "EXIT" share one Tag, because each new Tag is added to existingTags.
      Tag newTag = new Tag(lowTagStr);
      newTags.add(newTag);
      existingTags.put(lowTagStr, newTag);
      return newTag;
      });
      if (!newTags.isEmpty())
         {
         // New tags are appended at the end of the root composite as one undo step; nothing is
         // inserted when every name already existed.
         Undo.InsertOp op = new Undo.InsertOp(md.tags, newTags, md.tags.getMembers().size());
         Undo.insertEntry(md, op.perform());
         }
      return result;
      }

   private static Set<Tag> getTagsCustom(Set<String> tagIds, MerlinData md,
      BiFunction<Map<String, Tag>, String, Tag> convertTag)
      {
      TagsComp root = md.tags;
      // Get lowercase ids and build a name->Tag map off of all existing entries
      Map<String, Tag> existingTags = root.flatten(Tag.class).stream().collect(Collectors.toMap(tag -> tag.getName().toLowerCase(), tag -> tag, (a, b) -> a, HashMap::new));
      // Input names are lowercased before lookup. A null returned by convertTag drops that name
      // from the result. The LinkedHashSet keeps input order and collapses duplicates.
      return tagIds.stream().map(String::toLowerCase).map(stag -> convertTag.apply(existingTags, stag)).filter(tag -> tag != null)
         .collect(Collectors.toCollection(LinkedHashSet::new));
      }

   /**
    * Updates the Set contained in obj's MerlinData#TAGS property, if it
    * contains oldTag.
    *
    * @param obj none, all, or some of the content of that Set is rewired
    * @param oldTag the Tag to be replaced
    * @param newTag the replacement Tag; if not a Tag (e.g. null), oldTag is only removed
    * @return true if oldTag was replaced, false otherwise
    */
   public static boolean replaceDependency(ICompElement obj, Object oldTag, Object newTag)
      {
      return replaceDependency(MerlinData.TAGS, obj, oldTag, newTag);
      }

   /**
    * Updates the Set contained in obj's tags property, if it contains oldTag.
    *
    * @param tagsProp Property accessed
    * @param obj none, all, or some of the content of that Set is rewired
    * @param oldTag the Tag to be replaced
    * @param newTag the replacement Tag; if not a Tag (e.g. null), oldTag is only removed
    * @return true if oldTag was replaced, false otherwise
    */
   @SuppressWarnings("unchecked")
   public static boolean replaceDependency(IPropertySet.Prop<Set<Tag>> tagsProp, ICompElement obj, Object oldTag, Object newTag)
      {
      // A missing property behaves as an empty set, so the method returns false and obj is left
      // untouched.
      Set<Tag> oldTags = (Set<Tag>)obj.getProp(tagsProp).orElse(Collections.emptySet());
      if (oldTags.contains(oldTag))
         {
         // Copied into a new set rather than edited in place, because the stored set may be an
         // immutable emptySet or singleton.
         Set<Tag> newTags = new LinkedIdentityHashSet(oldTags);
         newTags.remove(oldTag);
         if (newTag instanceof Tag)
            newTags.add((Tag)newTag);
         // Zero or one remaining tag is stored as the compact immutable form; only sets of two or
         // more stay mutable.
         if (newTags.isEmpty())
            newTags = Collections.emptySet();
         else if (newTags.size() == 1)
            newTags = Collections.singleton(newTags.iterator().next());
         // The property is replaced only when oldTag was present; otherwise obj is never written.
         obj.setProp(tagsProp, newTags);
         return true;
         }

      return false;
      }
   }
