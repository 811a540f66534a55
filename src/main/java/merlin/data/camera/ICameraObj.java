package merlin.data.camera;

public interface ICameraObj extends merlin.data.ICompElement {
}
