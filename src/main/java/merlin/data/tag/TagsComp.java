/*
 * A group of tags whose sub-groups are also TagsComp instances, so nested groups keep holding
 * tags. The default name and the new-group name come from Intl lookups.
 */
package merlin.data.tag;

import merlin.Intl;
import merlin.data.Composite;

/** 
 * A Composite of Tags.
 */
public class TagsComp extends Composite<Tag> 
   {
   private static final long serialVersionUID = 1;

   public TagsComp()
      {
      this(Intl.intl("Tags"));
      }

   public TagsComp(String name)
      {
      super(name);
      }

   @Override
   public Composite<?> newGroup(String name)
      {
      return new TagsComp(name);
      }

   @Override
   public String getNewGroupName()
      {
      return Intl.intl("Tag Group");
      }
   }
