/*
 * Models a stair as a corridor that stores its per-step rise and run with units and turns them
 * into stepped 3D geometry. Rise and run are converted to Geometry.LENGTH_UNIT doubles whenever
 * geometry is needed. getStairGeom wraps the corridor geometry in a StairGeom, BoundaryGen builds
 * the stair's four-point boundary, and StairGeom.constructGeom splits that boundary into risers
 * and treads. getDisplayGeom pairs the built sub-meshes with display properties in the order the
 * group children were added, while setGeom copies a StairGeom's rise and run back into the unit
 * values.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.builders.CorridorUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/**
 * {@link EgressCorridor} instance specialized for stairs.
 */
public class EgressStair extends EgressCorridor {
    static final long serialVersionUID = 1;

    /**
     * Property keys for rise and run; setProperty and getProperty compare them by identity, so
     * callers must pass these exact objects or the call falls through to the corridor's
     * properties.
     */
    public static final Object TREAD_RISE = "Stairway.RISE";
    public static final Object TREAD_RUN = "Stairway.RUN";

    /**
     * Corridor property types plus the two tread keys, returned by getPropTypes whatever options
     * are passed.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressCorridor.PROP_TYPES,
                    TREAD_RISE, TREAD_RUN);

    /**
     * Per-step rise and run in whatever unit they were given; getStairGeom and getBoundaryGen read
     * them in Geometry.LENGTH_UNIT.
     */
    private UnitDouble d_rise;
    private UnitDouble d_run;

    public EgressStair(String id, IEgressOccupiable conn1, IEgressOccupiable conn2,
                    LineSeg attachedEdge1, LineSeg attachedEdge2, UnitDouble rise, UnitDouble run,
                    Point3d[] boundary) {
        super(id, conn1, conn2, attachedEdge1, attachedEdge2, boundary);
        d_rise = rise;
        d_run = run;
    }

    public EgressStair(String id, IEgressOccupiable conn1, IEgressOccupiable conn2, CorridorGeom geom) {
        super(id, conn1, conn2, geom);
    }

    @Override
    public boolean surrogateEquals(Object obj) {
        return surrogateEqualsHelper(obj);
    }

    private int surrogateHashCode() {
        return hashCode();
    }

    /**
     * Equal only to another EgressStair whose corridor state matches and whose run and rise are
     * equal UnitDouble values, so a plain corridor never matches a stair.
     */
    @Override
    protected boolean surrogateEqualsHelper(Object obj) {
        if (obj == this) {
            return true;
        } else if (! (obj instanceof EgressStair)) {
        return false;
        } else /* (obj instanceof EgressStair) */ {
            final EgressStair stair=  (EgressStair)obj;
            return super.surrogateEqualsHelper(stair) &&
                            d_run.equals(stair.d_run) &&
                            d_rise.equals(stair.d_rise);
        }
    }


    //////////////
    // REGION: Properties' accessors

    @Override
    public Set<Object> getPropTypes(final int options) {
        return PROP_TYPES;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void setProperty(final Object property, final T value) {
        if (property == TREAD_RISE) {
            setTreadRise((UnitDouble)value);
        } else if (property == TREAD_RUN) {
            setTreadRun((UnitDouble)value);
        } else {
            super.setProperty(property, value);
        }
    }

    @Override
    public Object getProperty(final Object property) {
        if (property == TREAD_RISE) {
            return getTreadRise();
        } else if (property == TREAD_RUN) {
            return getTreadRun();
        } else {
            return super.getProperty(property);
        }
    }

    //////////////
    // REGION: Accessors

    public void setTreadRise(UnitDouble rise) {
        // Rise feeds the boundary built by BoundaryGen, so topology is marked dirty before
        // listeners hear of the change.
        d_rise = rise;
        markTopoDirty();
        changedEvt(TREAD_RISE);
    }

    public UnitDouble getTreadRise() {
        return d_rise;
    }

    public void setTreadRun(UnitDouble run) {
        // Only fires the change event; unlike setTreadRise it does not mark topology dirty.
        d_run = run;
        changedEvt(TREAD_RUN);
    }

    public UnitDouble getTreadRun() {
        return d_run;
    }

    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen() {
        // Takes a snapshot of rise and run in length units, so later setter calls do not affect a
        // generator already returned.
        return new BoundaryGen(
                        d_rise.getValue(Geometry.LENGTH_UNIT),
                        d_run.getValue(Geometry.LENGTH_UNIT));
    }

    //////////////
    // REGION: Geometry

    public boolean isEscalator() {
        return super.isMovingWalkway();
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
        // Only Merlin display props supply corridor draw options and egress-type styling, so any
        // other props yield an empty display.
        if (! (dprops instanceof IMerlinDispProps)) {
            return DisplayGeom.EMPTY;
        }
        IMerlinDispProps props = (IMerlinDispProps)dprops;
        // Bit 1 turns on inter-step edge lines and bit 2 the direction arrow; for example, options
        // 3 draws both.
        int drawOptions = props.getCorridorDrawOptions();
        DispStairGeom sgeom = new DispStairGeom(getStairGeom(), (drawOptions & 1) != 0,
                        (drawOptions & 2) != 0);
        IGeom geom = sgeom;
        // Children are faces, border, then edges and arrow when enabled, matching constructGeom's
        // add order when no selectable line segments are inserted; the assert expects faces and
        // border, and the props below must follow this same order.
        GeomGroup ggroup = (GeomGroup) sgeom.getGeom(false);
        assert ggroup.children.size() >= 2;
        PropsBuilder psrc = new PropsBuilder();
        IGeom faces = (IGeom) ggroup.children.get(0);
        IGeom border = (IGeom) ggroup.children.get(1);
        IPrimProps fprops = props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, getMaterial(), getColor(),
                        getOpacity());
        IPrimProps bprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
        // Each props run covers the primitive count of its child, so styles line up with
        // primitives in the combined geometry.
        psrc.add(fprops, faces.getNumPrims(1));
        psrc.add(bprops, border.getNumPrims(2));
        // Index of the next optional child; it advances only when a child is present, so the arrow
        // is child 2 with edges off and child 3 with edges on.
        int dispIx = 2;
        IPrimProps eprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getOpacity());
        if (sgeom.edges) {
            IGeom edges = (IGeom) ggroup.children.get(dispIx++);
            psrc.add(eprops, edges.getNumPrims(2));
        }
        if (sgeom.dirArrow) {
            IGeom arrow = (IGeom) ggroup.children.get(dispIx++);
            // The arrow reuses the corridor edge color with a line width of 2.0.
            IPrimProps aprops = new IPrimProps.GenericProps(eprops.getColor(), null,
                            2.0, IPrimProps.DEF_STIPPLE, 1.0, 0);
            psrc.add(aprops, arrow.getNumPrims(7));
        }
        // One-way geometry may be appended along with its props, so props are finalized only after
        // this step.
        geom = appendOnewayGeom(props, geom, psrc, sgeom);
        IPropsSrc propsSrc = psrc.finalizeProps();
        IGeomNode node = GeomNodeUtil.newNode(geom);
        node = GeomUtil.finalizeTexCoords(node, propsSrc);
        return new DisplayGeom(node, propsSrc);
    }

    @Override
    public StairGeom getCorrGeom() {
        return getStairGeom();
    }

    public StairGeom getStairGeom() {
        // Builds a new StairGeom on every call from the corridor geometry and the current rise and
        // run, so field changes show up at once.
        CorridorGeom cg = super.getCorrGeom();
        return new StairGeom(cg, d_rise.getValue(Geometry.LENGTH_UNIT),
                        d_run.getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * Set this egress comp. using the given geometry.
     *
     * @param geom geometry to use
     * @param markTopoDirty if true this object's current state will be marked dirty so possible
     *            topology changes will be detected
     */
    @Override
    public void setGeom(CorridorGeom geom, boolean markTopoDirty) {

        // Only a StairGeom carries rise and run; other corridor geometry leaves the tread values
        // untouched.
        if (geom instanceof StairGeom) {
            StairGeom sg = (StairGeom)geom;
            // The corridor update and both tread changes happen between pauseUpdates and
            // resumeUpdates, with one changedEvt at the end.
            pauseUpdates();
            super.setGeom(geom, markTopoDirty);
            d_rise = newLenVal(d_rise, sg.rise);
            d_run = newLenVal(d_run, sg.run);
            changedEvt();
            resumeUpdates();
        } else {
            super.setGeom(geom, markTopoDirty);
        }
    }

    /**
     * Converts a length-unit double back into the old value's unit, so a rise entered in inches
     * stays in inches; with no old value it uses Geometry.LENGTH_UNIT, and a null new value clears
     * the field.
     */
    private static UnitDouble newLenVal(UnitDouble oldVal, Double newVal) {
        if (newVal == null) {
            return null;
        }
        if (oldVal == null) {
            return new UnitDouble(newVal, Geometry.LENGTH_UNIT);
        } else {
            return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, oldVal.getUnit());
        }
    }

    /**
     * A StairGeom copy whose edge and arrow inclusion are fixed at construction by draw-option
     * flags.
     */
    public static class DispStairGeom extends StairGeom {
        private static final long serialVersionUID = -7528613232315665519L;

        public final boolean edges;
        public final boolean dirArrow;

        public DispStairGeom(StairGeom sg, boolean edges, boolean dirArrow) {
            super(sg.edge1, sg.edge2, sg.door1Width, sg.door2Width, sg.dirVec, sg.boundary, sg.rise, sg.run);
            this.edges = edges;
            this.dirArrow = dirArrow;
        }

        @Override
        protected boolean includeEdges() {
            return edges;
        }

        @Override
        protected boolean includeDirArrow() {
            return dirArrow;
        }
    }

    public static class StairGeom extends CorridorGeom {
        static final long serialVersionUID = 1;

        /**
         * Per-step rise and run in Geometry.LENGTH_UNIT.
         */
        public final double rise;
        public final double run;

        public StairGeom(LineSeg edge1, LineSeg edge2, Double door1Width, Double door2Width,
                        Vector2d onewayDir, Point3d[] boundary, double rise, double run) {
            super(edge1, edge2, door1Width, door2Width, onewayDir, boundary);
            this.rise = rise;
            this.run = run;
        }

        protected StairGeom(CorridorGeom cg, double rise, double run) {
            this(cg.edge1, cg.edge2, cg.door1Width, cg.door2Width, cg.dirVec, cg.boundary, rise, run);
        }

        @Override
        public CorridorGeom setDirection(Vector2d onewayVec) {
            // Rewraps the corridor result so rise and run survive; an unchanged result is returned
            // as is, and optimize and transform follow the same pattern.
            CorridorGeom result = super.setDirection(onewayVec);
            if (result == this) {
                return result;
            }
            return new StairGeom(result, rise, run);
        }

        @Override
        public StairGeom optimize(IPointOptimizer pointOptimizer) {
            CorridorGeom corr = super.optimize(pointOptimizer);
            if (corr == this) {
                return this;
            }
            return new StairGeom(corr, rise, run);
        }

        @Override
        public IGeom transform(TransformInfo ti, int options) {
            IGeom transformed = super.transform(ti, options);
            if (transformed == this) {
                return transformed;
            } else if (transformed instanceof CorridorGeom) {
                return new StairGeom((CorridorGeom) transformed, rise, run);
            } else {
                return this;
            }
        }

        /**
         * Plain stair geometry omits inter-step edge lines; DispStairGeom overrides this.
         */
        protected boolean includeEdges() {
            return false;
        }

        /** @see CorridorGeom#constructGeom(boolean) */
        @Override
        protected IGeom constructGeom(boolean selectable) {
            final boolean faces = includeFaces();
            final boolean border = includeBorder();
            final boolean dirArrow = includeDirArrow();
            final boolean edges = includeEdges();
            final Point3d[] stairPoints = getBoundary();
            if (stairPoints == null) {
                return EmptyGeom.INSTANCE;
            }
            // The boundary is a ring: side 1 runs from p1 (point 0) up to p1a (point 3) and side 2
            // from p2 (point 1) up to p2a (point 2), so each side's total rise is its top z minus
            // its bottom z.
            final Point3d p1 = stairPoints[0], p2 = stairPoints[1];
            final Point3d p1a = stairPoints[3], p2a = stairPoints[2];
            final double totRise1 = p1a.z - p1.z;
            final double totRise2 = p2a.z - p2.z;
            // Using the larger side rise gives both sides the same step count.
            final double riseTot = Math.max(totRise1, totRise2);
            double numSteps;
            // A zero rise with a nonzero run, or equal top and bottom heights, makes numSteps 0
            // and selects the flat branch; a zero rise and zero run draws one step.
            if (rise == 0.0 && run == 0.0) {
                numSteps = 1;
            } else if (rise == 0.0) {
                numSteps = 0;
            } else if (riseTot == 0.0) {
                numSteps = 0;
            } else {
                // Example: riseTot 3.0 and rise 0.18 give 16.67, rounded to 17 steps; abs makes a
                // descending stair count the same way, and max keeps a tiny total at one step.
                numSteps = Math.max(1, Math.round(Math.abs(riseTot / rise)));
            }
            // Each side is split into the same number of steps, so their step heights may differ.
            final double rise1 = numSteps == 0.0 ? 0.0 : (totRise1 / numSteps);
            final double rise2 = numSteps == 0.0 ? 0.0 : (totRise2 / numSteps);
            // p1h and p2h are the tops of the first riser; p1ah and p2ah are the bottoms of the
            // last riser, one step below the top edge.
            final Point3d p1h = new Point3d(p1.x, p1.y, p1.z + rise1);
            final Point3d p1ah = new Point3d(p1a.x, p1a.y, p1a.z - rise1);
            final Point3d p2h = new Point3d(p2.x, p2.y, p2.z + rise2);
            final Point3d p2ah = new Point3d(p2a.x, p2a.y, p2a.z - rise2);
            final Point3d[] points;
            final int[] faceIndices;
            final int[] borderIndices;
            final int[] edgeIndices;
            // One step is a riser quad from the bottom edge up to p1h/p2h, which then sit at the
            // top height, plus a tread quad to the top edge; border pairs trace each side and the
            // single edge line joins p2h and p1h.
            if (Math.abs(numSteps) == 1) {
                points = new Point3d[] {
                    p1, p2, p2h, p1h, p2a, p1a
                };
                faceIndices = new int[] {
                    0, 1, 2, 3,
                    3, 2, 4, 5
                };
                borderIndices = new int[] {
                    1, 2, 2, 4, 0, 3, 3, 5
                };
                edgeIndices = new int[] {
                    2, 3
                };
            } else if (numSteps == 0) {
                // Flat: divide the run into treads instead
                final double totRun1 = dist2d(p1, p1a);
                final double totRun2 = dist2d(p2, p2a);
                final double runTot = Math.max(totRun1, totRun2);
                // Here numSteps becomes the tread count along the horizontal run. A zero run
                // gives a single flat tread.
                numSteps = run == 0.0 ? 1 : Math.max(1, Math.round(Math.abs(runTot / run)));
                final int iNumSteps = (int) numSteps;
                final int numPoints = iNumSteps * 2 + 2;
                final int numFaceIndices = iNumSteps * 4;
                final int numBorderIndices = iNumSteps * 4;
                final int numEdgeIndices = (iNumSteps - 1) * 2;
                points = new Point3d[numPoints];
                faceIndices= new int[numFaceIndices];
                borderIndices = new int[numBorderIndices];
                edgeIndices = new int[numEdgeIndices];
                final double invt = 1.0 / numSteps;
                points[0] = p1;
                points[1] = p2;
                int pix = 2;
                int ixix = 0;
                int eix = 0;
                for (int m = 0; m < iNumSteps; m++) {
                    // t goes from 1/n to 1, so the final pair lies at the far end of each side.
                    final double t = (m + 1) * invt;
                    points[pix] = Util3D.linesegPoint(p1, p1a, t);
                    points[pix + 1] = Util3D.linesegPoint(p2, p2a, t);
                    // Each tread quad is previous side-2 point, previous side-1 point, new side-1
                    // point, new side-2 point; the border adds one segment along each side.
                    faceIndices[ixix] = pix - 1;
                    faceIndices[ixix + 1] = pix - 2;
                    faceIndices[ixix + 2] = pix;
                    faceIndices[ixix + 3] = pix + 1;
                    borderIndices[ixix] = pix - 1;
                    borderIndices[ixix + 1] = pix + 1;
                    borderIndices[ixix + 2] = pix - 2;
                    borderIndices[ixix + 3] = pix;
                    if (m != iNumSteps - 1) { // don't add edges on last loop around
                        edgeIndices[eix] = pix;
                        edgeIndices[eix + 1] = pix + 1;
                        eix += 2;
                    }
                    pix += 2;
                    ixix += 4;
                }
            } else {
                // For n steps there are 4n points, n risers and n-1 treads making 2n-1 quads of
                // four indices, border indices of the same count, and four edge indices per added
                // step; for n = 3 that is 12 points, 20 face indices and 8 edge indices.
                final int numPoints = (int) (numSteps * 4);
                final int numFaceIndices = 4 * (int) (numSteps * 2 - 1);
                final int numBorderIndices = numFaceIndices;
                final int numEdgeIndices = 2 * (int) ((numSteps - 1) * 2);
                points = new Point3d[numPoints];
                faceIndices= new int[numFaceIndices];
                borderIndices = new int[numBorderIndices];
                edgeIndices = new int[numEdgeIndices];
                points[0] = p1;
                points[1] = p2;
                points[2] = p2h;
                points[3] = p1h;
                faceIndices[0] = 0;
                faceIndices[1] = 1;
                faceIndices[2] = 2;
                faceIndices[3] = 3;
                borderIndices[0] = 0;
                borderIndices[1] = 3;
                borderIndices[2] = 1;
                borderIndices[3] = 2;

                // t runs from 1/(n-1) to 1; interpolating bottoms toward p1ah and tops from p1h to
                // p1a puts step m exactly m step heights up. Example: n = 3 and totRise1 0.6 give
                // rise1 0.2, bottoms 0.2 and 0.4 and tops 0.4 and 0.6 above p1.
                final double invt = 1.0 / (numSteps - 1);
                int pix = 4;
                int ixix = 4;
                int eix = 0;
                for (double m = 1.0; m < numSteps; m++) {
                    final double t = m * invt;
                    points[pix] = Util3D.linesegPoint(p1, p1ah, t);
                    points[pix + 1] = Util3D.linesegPoint(p2, p2ah, t);
                    points[pix + 2] = Util3D.linesegPoint(p2h, p2a, t);
                    points[pix + 3] = Util3D.linesegPoint(p1h, p1a, t);
                    // The first quad is the tread from the previous riser top (pix-2, pix-1) to
                    // this riser's bottom; the second is this riser, from its bottom pair up to
                    // its top pair.
                    faceIndices[ixix] = pix - 1;
                    faceIndices[ixix + 1] = pix - 2;
                    faceIndices[ixix + 2] = pix + 1;
                    faceIndices[ixix + 3] = pix;
                    faceIndices[ixix + 4] = pix;
                    faceIndices[ixix + 5] = pix + 1;
                    faceIndices[ixix + 6] = pix + 2;
                    faceIndices[ixix + 7] = pix + 3;
                    // Adds tread and riser segments along side 1 (pix-1, pix, pix+3) and side 2
                    // (pix-2, pix+1, pix+2).
                    borderIndices[ixix] = pix - 1;
                    borderIndices[ixix + 1] = pix;
                    borderIndices[ixix + 2] = pix;
                    borderIndices[ixix + 3] = pix + 3;
                    borderIndices[ixix + 4] = pix - 2;
                    borderIndices[ixix + 5] = pix + 1;
                    borderIndices[ixix + 6] = pix + 1;
                    borderIndices[ixix + 7] = pix + 2;
                    // Edge lines mark the previous riser top and this riser's bottom.
                    edgeIndices[eix] = pix - 2;
                    edgeIndices[eix + 1] = pix - 1;
                    edgeIndices[eix + 2] = pix + 1;
                    edgeIndices[eix + 3] = pix;
                    pix += 4;
                    ixix += 8;
                    eix += 4;
                }
            }
            ArrayList<IGeom> geoms = new ArrayList<IGeom>(4);
            if (faces) {
                geoms.add(new Mesh(points, faceIndices, (byte) 3));
            }
            if (border) {
                geoms.add(new Mesh(points, borderIndices, (byte) 1));
                // Selectable geometry adds the bottom and top boundary edges as separate line
                // segments after the border mesh, which shifts later child indices.
                if (selectable) {
                    geoms.add(new LineSeg(stairPoints[0], stairPoints[1]));
                    geoms.add(new LineSeg(stairPoints[2], stairPoints[3]));
                }
            }
            if (edges) {
                geoms.add(new Mesh(points, edgeIndices, (byte) 1));
            }
            // The arrow is laid over whichever outline starts higher; see generateArrow.
            if (dirArrow) {
                geoms.add(generateArrow(this.edge1, this.edge2,
                                new Point3d[] {p1h, p2h, p2a, p1a}, new Point3d[] {p1, p2, p2ah, p1ah}));
            }
            geoms.trimToSize();
            return thunderheadeng.geometry.objs.GeomUtil.group(geoms);
        }

        /**
         * Horizontal length only, so flat tread counts ignore any slope between the ends.
         */
        private static double dist2d(Point3d p1, Point3d p2) {
            final double dx = p2.x - p1.x;
            final double dy = p2.y - p1.y;
            return Math.sqrt(dx * dx + dy * dy);
        }

        private static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] border1, Point3d[] border2) {
            // Uses the riser-top outline when p1h is above p1, meaning the stair climbs from p1;
            // otherwise, including a flat stair where they tie, the outline through p1 is used.
            Point3d[] border = border1[0].z > border2[0].z ? border1 : border2;
            return CorridorGeom.generateArrow(edge1, edge2, border);
        }
    }

    /**
     * Builds the stair's four-point boundary from its first edge by stepping up and out along a
     * rise/run vector until it meets the termination plane.
     */
    public static class BoundaryGen implements CorridorUtil.IBoundaryGen {
        private final double d_rise;
        private final double d_run;

        public BoundaryGen(double rise, double run) {
            d_rise = rise;
            d_run = run;
        }

        @Override
        public Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2,
                        CorridorUtil.ITermCriteria termCriteria) {
            Vector3d stairDir = getStairDir(edge1);
            Plane3d termPlane = termCriteria.getTermPlane(e1p1, e1p2, stairDir);
            // A termination plane that is not parallel to edge1 within 1e-06 gives no boundary.
            if (! Util3D.areParallel(termPlane, Util3D.vector(edge1.p1, edge1.p2), 1e-06)) {
                return null;
            }
            // Points one rise above each end; if the plane already cuts that first vertical riser,
            // the cut point replaces the raised point.
            final Point3d p1rise1 = new Point3d(e1p1.x, e1p1.y, e1p1.z + d_rise);
            final Point3d p2rise1 = new Point3d(e1p2.x, e1p2.y, e1p2.z + d_rise);
            Point3d p1 = Inter3D.lineSegPlaneIntersection(e1p1, p1rise1, termPlane, 1e-06);
            if (p1 == null) {
                p1 = p1rise1;
            }
            Point3d p2 = Inter3D.lineSegPlaneIntersection(e1p2, p2rise1, termPlane, 1e-06);
            if (p2 == null) {
                p2 = p2rise1;
            }
            // From each start, a ray along the step vector finds the top corner on the plane; if
            // either ray misses, no boundary is returned.
            Point3d p1a = Inter3D.rayPlaneIntersection(p1, stairDir, termPlane, 1e-06);
            Point3d p2a = Inter3D.rayPlaneIntersection(p2, stairDir, termPlane, 1e-06);
            if (p1a == null || p2a == null) {
                return null;
            }
            // Order matches StairGeom.constructGeom: points 0 and 3 come from e1p2, and points 1
            // and 2 from e1p1.
            return new Point3d[] {e1p2, e1p1, p1a, p2a};
        }

        private Vector3d getStairDir(LineSeg edge1) {
            Vector3d edgeDir = Util3D.vector(edge1.p1, edge1.p2);
            // One step as a vector: edge1's plan direction turned a quarter turn clockwise and
            // scaled to run, with rise as its z; an edge along +x with run 0.3 and rise 0.18 gives
            // (0, -0.3, 0.18).
            Vector3d stairDir = new Vector3d(edgeDir.y, -edgeDir.x, 0.0);
            stairDir.normalize();
            stairDir.scale(d_run);
            stairDir.z = d_rise;
            return stairDir;
        }
    }
}
