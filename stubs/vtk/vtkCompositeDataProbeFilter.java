// Small replacement of the VTK Java class vtk.vtkCompositeDataProbeFilter (pure Java), written
// from its callers: samples the point values of a source (a data set, or the pieces of a composite
// one) at the points of an input data set.
package vtk;

import java.util.ArrayList;
import java.util.List;

/**
 * The output has the input's points and, as point data, every array of the source interpolated at
 * them, followed by the char array "vtkValidPointMask" (1 where a source cell held the point, 0
 * elsewhere). Of several pieces holding a point, the first one wins. A point that no piece holds
 * (or whose piece lacks an array) gets 0, or NaN in float arrays when partial arrays are passed.
 */
public class vtkCompositeDataProbeFilter extends vtkObject {
    public static final String MASK_NAME = "vtkValidPointMask";

    private vtkDataObject d_source;
    private vtkDataSet d_input;
    private boolean d_passPartialArrays;
    private vtkDataSet d_output;

    public void SetSourceData(vtkDataObject source) {
        d_source = source;
    }

    public void SetInputData(vtkDataObject input) {
        d_input = (vtkDataSet) input;
    }

    /** Keeps arrays that only some pieces of the source have. */
    public void SetPassPartialArrays(boolean pass) {
        d_passPartialArrays = pass;
    }

    public vtkDataSet GetOutput() {
        return d_output;
    }

    private static List<vtkDataSet> getPieces(vtkDataObject obj) {
        List<vtkDataSet> pieces = new ArrayList<>();
        if (obj instanceof vtkDataSet) {
            pieces.add((vtkDataSet) obj);
        } else if (obj instanceof vtkMultiPieceDataSet) {
            vtkMultiPieceDataSet mp = (vtkMultiPieceDataSet) obj;
            for (int i = 0; i < mp.GetNumberOfPieces(); i++)
                pieces.addAll(getPieces(mp.GetPiece(i)));
        }
        return pieces;
    }

    /** One array per output array, from the first piece having it, in the order they are found. */
    private List<vtkDataArray> getOutputArrays(List<vtkDataSet> pieces) {
        List<vtkDataArray> protos = new ArrayList<>();
        for (vtkDataSet piece : pieces) {
            vtkPointData pd = piece.GetPointData();
            for (int a = 0; a < pd.GetNumberOfArrays(); a++) {
                vtkDataArray arr = pd.GetArray(a);
                boolean known = protos.stream().anyMatch(p -> p.GetName() != null && p.GetName().equals(arr.GetName()));
                if (!known)
                    protos.add(arr);
            }
        }
        if (!d_passPartialArrays) {
            // Only arrays that every piece has.
            protos.removeIf(p -> pieces.stream().anyMatch(piece -> findArray(piece, p) == null));
        }
        return protos;
    }

    /** The array of piece matching proto: by name, or proto itself when it has no name. */
    private static vtkDataArray findArray(vtkDataSet piece, vtkDataArray proto) {
        vtkPointData pd = piece.GetPointData();
        if (proto.GetName() != null)
            return pd.GetArray(proto.GetName());
        for (int a = 0; a < pd.GetNumberOfArrays(); a++) {
            if (pd.GetArray(a) == proto)
                return proto;
        }
        return null;
    }

    public void Update() {
        if (d_input == null || d_source == null)
            throw new IllegalStateException("Probe filter needs an input and a source");
        List<vtkDataSet> pieces = getPieces(d_source);
        List<vtkDataArray> protos = getOutputArrays(pieces);
        int n = d_input.GetNumberOfPoints();

        List<vtkDataArray> outArrays = new ArrayList<>();
        for (vtkDataArray proto : protos) {
            double fill = (d_passPartialArrays && proto instanceof vtkFloatArray) ? Double.NaN : 0;
            outArrays.add(proto.newLike(n, fill));
        }
        vtkCharArray mask = new vtkCharArray();
        mask.SetName(MASK_NAME);
        mask.allocate(n, 0);

        for (int p = 0; p < n; p++) {
            double[] xyz = d_input.GetPoint(p);
            for (vtkDataSet piece : pieces) {
                vtkDataSet.Interp interp = piece.findInterp(xyz[0], xyz[1], xyz[2]);
                if (interp == null)
                    continue;
                mask.SetValueFromDouble(p, 1);
                for (int a = 0; a < protos.size(); a++) {
                    vtkDataArray src = findArray(piece, protos.get(a));
                    if (src == null)
                        continue;
                    vtkDataArray out = outArrays.get(a);
                    int nc = out.GetNumberOfComponents();
                    for (int c = 0; c < nc; c++) {
                        double v = 0;
                        for (int w = 0; w < interp.ids.length; w++)
                            v += interp.weights[w] * src.GetComponent(interp.ids[w], c);
                        out.SetValueFromDouble(p * nc + c, v);
                    }
                }
                break;
            }
        }

        vtkPointData outPd = new vtkPointData();
        outArrays.forEach(outPd::AddArray);
        outPd.AddArray(mask);
        // Unlike VTK, whose output keeps the input's type and structure, the output here is always
        // a grid of points with no cells, and its coordinates are cut to float.
        vtkUnstructuredGrid out = new vtkUnstructuredGrid();
        vtkFloatArray coords = new vtkFloatArray();
        coords.SetNumberOfComponents(3);
        float[] xyzs = new float[3 * n];
        for (int p = 0; p < n; p++) {
            double[] xyz = d_input.GetPoint(p);
            for (int c = 0; c < 3; c++)
                xyzs[3 * p + c] = (float) xyz[c];
        }
        coords.SetJavaArray(xyzs);
        vtkPoints pts = new vtkPoints();
        pts.SetData(coords);
        out.SetPoints(pts);
        out.setPointData(outPd);
        d_output = out;
    }
}
