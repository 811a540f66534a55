package inferno.data2.seekarea;

public abstract class ASeekArea implements ISeekArea {
    private static final long serialVersionUID = 1L;
}
