/*
 * Builds a ChangeTags action from the chosen operation and from tag names held as plain strings in
 * STR_TAGS, which start empty. Tag objects are only looked up or created in the model when create
 * runs. getName formats its text from the strings directly, so naming the action creates no tags.
 * The builder is always valid and never has to be last.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.tag.TagsUtil;

import thunderheadeng.util.IPropertySet;

public class ChangeTagsActionBuilder extends ABehaviorActionBuilder {

    public static final IPropertySet.Prop<Set<String>> STR_TAGS = new IPropertySet.Prop("ChangeTagsActionBuilder.STR_TAGS", Collections.emptySet());

    public ChangeTagsActionBuilder(MerlinData md) {
        super(md);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new ChangeTags(get(ChangeTags.OPERATION), TagsUtil.getOrCreateTags(get(STR_TAGS), md));
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected String getName(MerlinData md) {
        return ChangeTags.formatName(get(ChangeTags.OPERATION), get(STR_TAGS));
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return false;
    }

}
