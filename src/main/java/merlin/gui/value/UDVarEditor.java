/*
 * Supplies the text summary and the editing panel for variants of unit-bearing numbers, built
 * around a prototype value field. describe summarizes constant and discrete variants using that
 * field's units. getEditorPanel builds a default variant panel from the field and any extra
 * messages. load and save pass variants to and from such a panel.
 */
package merlin.gui.value;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class UDVarEditor implements IVariantEditor<UnitDouble>
{
   private final ValueField<UnitDouble> d_protoField;
   /**
    * The list itself is passed to each panel that getEditorPanel builds.
    */
   private final List<String> d_additionalMessages;
   
   public UDVarEditor(ValueField<UnitDouble> protoField)
   {
      d_additionalMessages = new ArrayList<>();
      // The field's formatter is then set to accept null, so it must be a
      // guiFormattedFld.Formatter or the cast fails.
      d_protoField = protoField;
      ((guiFormattedFld.Formatter)d_protoField.getFormatter()).setNullAllowed(true);
   }

   @Override
   public String describe(IVariant<UnitDouble> variant)
   {
      if (variant instanceof ConstVariant)
      {
         // A constant variant is shown as "Always" followed by its value.
         return String.format(Intl.intl("Always %s"), Global.format(((ConstVariant<UnitDouble>)variant).value));
      }
      if (variant instanceof DiscreteVariant)
      {
         DiscreteVariant<UnitDouble> dvar = (DiscreteVariant<UnitDouble>)variant;
         // A discrete variant is summarized only by its initial value, in the field's units,
         // followed by an ellipsis.
         return String.format(Intl.intl("t(0) = %s, ..."), 
                              MerlinUtil.format(dvar.initVal, getUnitType()));
      }
      // Any other kind of variant gets an empty description.
      return "";
   }
   
   private IUnitSrc getUnitType()
   {
      // Requires the field's format to be a UnitDoubleFormat, or the cast fails.
      UnitDoubleFormat udFormat = (UnitDoubleFormat)(Object)d_protoField.getFormat();
      return udFormat.getUnitType();
   }
   
   public void addAdditionalMessage(String message)
   {
      d_additionalMessages.add(message);
   }

   @Override
   public guiPanel getEditorPanel(IUnitSrc timeUnit)
   {
      return DefaultVarEditorPnl.newPnl(timeUnit, UnitDouble.class, d_protoField, d_additionalMessages);
   }

   @Override
   public void load(guiPanel editorPanel, IVariant<UnitDouble> variant)
   {
      // The panel must be one built by getEditorPanel, since it is cast to DefaultVarEditorPnl
      // here and in save.
      DefaultVarEditorPnl<UnitDouble> epnl = (DefaultVarEditorPnl<UnitDouble>)editorPanel;
      epnl.load(variant);
   }

   @Override
   public IVariant<UnitDouble> save(guiPanel editorPanel)
   {
      DefaultVarEditorPnl<UnitDouble> epnl = (DefaultVarEditorPnl<UnitDouble>)editorPanel;
      return (IVariant<UnitDouble>)epnl.save();
   }
}
