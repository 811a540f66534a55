/*
 * Edits a constant profile function by delegating to an inner function editor. Loading hands the
 * wrapped function to that editor, and saving wraps the editor's current function in a new
 * ConstProfileFunction.
 */
package merlin.gui.agents;

import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.value.IFunction1d;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

public class ProfileFunctionEditor
    extends AValEditor<ConstProfileFunction> {
    private static final long serialVersionUID = 1L;

    private final IValEditor<? extends IFunction1d> d_fed;

    public ProfileFunctionEditor(IValEditor<? extends IFunction1d> fed) {
        super(ConstProfileFunction.class);
        // The inner editor's rows are placed straight into this panel's layout through add.
        d_fed = registerEd(fed);

        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
    }
    
    @Override
    public void add(GridBagHelper gb) {
        d_fed.add(gb);
    }

    @Override
    protected void loadValue(ConstProfileFunction value) {
        ((IValEditor) d_fed).setValue(value.function);
    }
    
    @Override
    protected ConstProfileFunction saveValue() {
        return new ConstProfileFunction(
            d_fed.getValue());
    }
}
