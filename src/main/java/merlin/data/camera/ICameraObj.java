package merlin.data.camera;

import merlin.data.ICompElement;

/** An object of the views list: a view (camera) or a tour. */
public interface ICameraObj extends ICompElement {
}
