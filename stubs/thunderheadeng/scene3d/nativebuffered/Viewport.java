// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.Viewport, written from its callers.
package thunderheadeng.scene3d.nativebuffered;

public record Viewport(int x, int y, int w, int h) {
}
