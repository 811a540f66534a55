/*
 * Shows a value as one line of text and edits it in a modal dialog rather than in place. The
 * constructor builds either a clickable HTML button or a read-only text field with an Edit button,
 * depending on the mode. A click queues editValue on the Swing event thread. editValue gets an
 * editor from the supplier, seeds it with the current value, and on acceptance stores the result
 * with setValue. The displayed text comes from the formatter in updateText, which runs on load
 * and, when an update predicate is given, on matching application events.
 */
package merlin.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

public class PopupValEditor<T> extends AValEditor<T> implements IValEditor<T>, IEventObserver
{
   /**
    * HTML shows the formatted text on an HTMLBtn; BUTTON shows it in a read-only field beside an
    * Edit button.
    */
   public enum Mode {HTML, BUTTON};

   private static final long serialVersionUID = -5663638864598041174L;

   private final Mode d_mode;
   /**
    * Called once per editValue call to get the editor placed in the dialog.
    */
   private final Supplier<? extends IValEditor<T>> d_editor;
   private final String d_desc;
   private final Function<T,String> d_formatter;
   private final guiTextField d_fldText;
   private final JButton d_editButton;
   private final HTMLBtn d_htmlBtn;
   /**
    * Decides which application events call for re-rendering the shown text.
    */
   private final Predicate<Events> d_needsUpdate;
   
   public PopupValEditor(Mode mode, Class<? super T> type, String desc, Supplier<? extends IValEditor<T>> popupEditor, 
                         Function<T,String> formatter)
   {
      // Uses the always-false predicate, so the constructor does not register for application
      // events.
      this(mode, type, desc, popupEditor, formatter, Predicates.alwaysFalse());
   }

   public PopupValEditor(Mode mode, Class<? super T> type, String desc, Supplier<? extends IValEditor<T>> popupEditor, 
                         Function<T,String> formatter, Predicate<Events> needsUpdate)
   {
      super(type);
      d_mode = mode;
      d_formatter = formatter;
      d_editor = popupEditor;
      d_desc = desc;
      d_needsUpdate = needsUpdate;
      // The dialog is opened in a later event-thread task, not inside the listener itself.
      ActionListener editAction = e -> SwingUtilities.invokeLater(()->editValue());
      if (mode == Mode.HTML)
      {
         // Only the components of the chosen mode are created and the others stay null; add,
         // updateText and editValue branch so they never touch the null ones.
         d_fldText = null;
         d_editButton = null;
         d_htmlBtn = new HTMLBtn("");
         d_htmlBtn.addActionListener(editAction);
      }
      else  // BUTTON
      {
         d_htmlBtn = null;
         d_fldText = new guiTextField();
         d_fldText.setEditable(false);
         Dimension szFld = d_fldText.getPreferredSize();
         // Widens the field to 2.5 times its default preferred width with the height unchanged;
         // for example, 80 px wide becomes 200 px.
         d_fldText.setPreferredSize(new Dimension((int)(szFld.width*2.5), szFld.height));
         
         d_editButton = new JButton(Intl.intl("Edit..."));
         d_editButton.addActionListener(editAction);
      }
      GridBagHelper gb = new GridBagHelper(this);
      add(gb);
      gb.finalizeRows();
      
      // Shows the initial value; this must come after the components exist, because updateText
      // writes to them.
      loadValue(getValue());
      
      // Registers as an observer only for a real predicate, so editors built with the default
      // never receive update calls.
      if (!Predicates.alwaysFalse(needsUpdate))
      {
         MerlinApp.getAppData().getEvents().addObserver(this);
      }
   }
   
   @Override
   public void update(Events events)
   {
      if (d_needsUpdate.test(events))
      {
         updateText();
      }
   }

   @Override
   public void add(GridBagHelper gb)
   {
      if (d_mode == Mode.HTML)
      {
         gb.add(d_htmlBtn, 1.0);
      }
      else
      {
         gb.add(d_fldText, 1.0, d_editButton);
      }
      
   }

   /**
    * Returns the held value as is, because it changes only through setValue after a dialog, never
    * through the displayed text.
    */
   public T saveValue()
   {
      return getValue();
   }
   
   
   public void loadValue(T value)
   {
      updateText(value);
   }
   
   public void updateText()
   {
      updateText(getValue());
   }
   
   private void updateText(T value)
   {
      // A null value is shown as the mixed marker instead of being passed to the formatter.
      String text = value == null ? Intl.intl("&lt;mixed&gt;") : d_formatter.apply(value);
      switch(d_mode)
      {
      case HTML:
         d_htmlBtn.setText(text);
         // An empty text gets no tooltip; otherwise the tooltip wraps the text in html tags so
         // HTML formatting renders.
         String tt = text.isEmpty() ? null : "<html>" + text + "</html>";
         d_htmlBtn.setToolTipText(tt);
         break;
         
      case BUTTON:
         d_fldText.setText(text);
         // Moves the caret to the start so that a text longer than the field shows its beginning.
         d_fldText.setCaretPosition(0);
         tt = text.isEmpty() ? null : text;
         d_fldText.setToolTipText(tt);
         break;
      }
   }
   
   public boolean editValue()
   {
      // Uses whichever component exists in this mode to find the owning window for the dialog.
      Component comp = d_htmlBtn != null ? d_htmlBtn : d_fldText;
      Window parent = SwingUtilities.getWindowAncestor(comp);
      IValEditor<T> editor = d_editor.get();
      editor.setValue(getValue());
      EditValDlg<T> dlg = new EditValDlg<>(parent, d_desc, editor); 
      // A result of 1 means the dialog was accepted; any other result leaves the value unchanged
      // and returns false.
      if (dlg.doModal() == 1)   // dialog accepted
      {
         T newVal = editor.getValue();
         setValue(newVal);
         return true;
      }
      return false;
   }

}
