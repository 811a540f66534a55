/*
 * Defines the contract that Import drives for each file format. The filters decide which importer
 * handles an extension. Its options are seeded once and then cached. The importer says whether a
 * new-model choice is offered and supplies wizard cards. read then builds a Result without
 * changing the model, update passes model events to cached options, and cleanup runs after every
 * import attempt.
 */
package merlin.actions.importgeom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public interface IImporter {
	public FileChooser.ExtensionFilter[] getFileFilters();
	public void initDefaultOptions(MerlinData md, String ext, IPropertySet options);
	public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options);
	public AWizardCard<IPropertySet> getCard(IPropertySet options);
	public Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException;
	public void update(MerlinData md, Events events, IPropertySet options);
	public void cleanup(IPropertySet options);
	class Result {
		public static final Result EMPTY = new Result(new GeomComposite<>(""));
		public final GeomComposite<?> root;
		public final List<Pair<Composite<?>, ICompElement>> additionalObjs;

		/**
		 * The varargs array is copied into a mutable ArrayList. Each pair names the composite
		 * (first) that its element (second) is added to and then selected by Import.open.
		 */
		public Result(GeomComposite<?> importedGeomRoot, Pair<Composite<?>, ICompElement>... additionalNodes) {
			root = importedGeomRoot;
			additionalObjs = new ArrayList<Pair<Composite<?>, ICompElement>>(Arrays.asList(additionalNodes));
		}
	}
}
