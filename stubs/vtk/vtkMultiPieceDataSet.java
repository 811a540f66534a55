// Small replacement of the VTK Java class vtk.vtkMultiPieceDataSet (pure Java), written from its
// callers: a composite of data sets (pieces), some of which may be empty.
package vtk;

import java.util.ArrayList;
import java.util.List;

public class vtkMultiPieceDataSet extends vtkDataObject {
    private final List<vtkDataObject> d_pieces = new ArrayList<>();

    public void SetNumberOfPieces(int n) {
        while (d_pieces.size() < n)
            d_pieces.add(null);
        while (d_pieces.size() > n)
            d_pieces.remove(d_pieces.size() - 1);
    }

    public int GetNumberOfPieces() {
        return d_pieces.size();
    }

    public void SetPiece(int ix, vtkDataObject piece) {
        if (ix >= d_pieces.size())
            SetNumberOfPieces(ix + 1);
        d_pieces.set(ix, piece);
    }

    public vtkDataObject GetPiece(int ix) {
        // Out of range throws here; VTK returns null.
        return d_pieces.get(ix);
    }
}
