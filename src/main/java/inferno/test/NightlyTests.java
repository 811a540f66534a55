/*
 * Builds one fixed list of test problems for the nightly test runs and serves it through the suite
 * interface. The static block runs once, when the class is first initialised, and appends the
 * result of each imported class's getTestProbs() to a single list in the order the lines are
 * written. getTests hands out that same list object. If any getTestProbs call throws, class
 * initialisation fails, and no part of the list is available.
 */
package inferno.test;

import inferno.test.probs.AssistedEvacuation;
import inferno.test.probs.Attractors;
import inferno.test.probs.Blockages;
import inferno.test.probs.BlockedDoor;
import inferno.test.probs.CanUseStairs;
import inferno.test.probs.Case49213;
import inferno.test.probs.ChangeBehaviorTests;
import inferno.test.probs.ChangeProfileProps;
import inferno.test.probs.ChangeProfileTests;
import inferno.test.probs.ChangeTagsTests;
import inferno.test.probs.ChecksOtherRoom;
import inferno.test.probs.ComponentCapacity;
import inferno.test.probs.ComponentRestrictions;
import inferno.test.probs.Cornering;
import inferno.test.probs.Counterflow;
import inferno.test.probs.CrowdedSmallDoor;
import inferno.test.probs.DividedDoorRevised;
import inferno.test.probs.DoorActivation;
import inferno.test.probs.DoorFlowRate;
import inferno.test.probs.DoorWaitTime;
import inferno.test.probs.DynamicAttractors;
import inferno.test.probs.DynamicQueuing;
import inferno.test.probs.ElevatorCornerTouch;
import inferno.test.probs.ElevatorTowerStagger;
import inferno.test.probs.Elevators;
import inferno.test.probs.Encounter;
import inferno.test.probs.Escalators;
import inferno.test.probs.Examples;
import inferno.test.probs.Flowrate;
import inferno.test.probs.Frustration;
import inferno.test.probs.Geometry;
import inferno.test.probs.IMO_01;
import inferno.test.probs.IMO_02;
import inferno.test.probs.IMO_03;
import inferno.test.probs.IMO_04;
import inferno.test.probs.IMO_05;
import inferno.test.probs.IMO_06;
import inferno.test.probs.IMO_07;
import inferno.test.probs.IMO_08;
import inferno.test.probs.IMO_09;
import inferno.test.probs.IMO_10;
import inferno.test.probs.IMO_11;
import inferno.test.probs.Joel;
import inferno.test.probs.LectureHall;
import inferno.test.probs.LocallyQuickest;
import inferno.test.probs.LongDoorPath;
import inferno.test.probs.LongDoorTailEst;
import inferno.test.probs.MixedSizes;
import inferno.test.probs.MovementGroups;
import inferno.test.probs.MultiFloorStairwell;
import inferno.test.probs.NarrowDoor;
import inferno.test.probs.NarrowDoor2;
import inferno.test.probs.OnewayDoors;
import inferno.test.probs.Paths;
import inferno.test.probs.Queues;
import inferno.test.probs.SFPE1;
import inferno.test.probs.SFPE2;
import inferno.test.probs.Scripting;
import inferno.test.probs.SideRoom;
import inferno.test.probs.Sources;
import inferno.test.probs.SpeedModifier;
import inferno.test.probs.Stadiums;
import inferno.test.probs.Steering;
import inferno.test.probs.Stuck;
import inferno.test.probs.Stuck2;
import inferno.test.probs.StuckDoorQueues;
import inferno.test.probs.StuckOvercrowded;
import inferno.test.probs.TwoOptions;
import inferno.test.probs.Vehicles;
import inferno.test.probs.WaypointVis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The test harness will run all the probs included in this class as part of the
 * nightly test runs.
 */
public class NightlyTests implements ITestSuite {
    /**
     * Shared list of every problem in the suite. The reference is final, but the ArrayList itself
     * can still be changed by any code that reaches it through this field or through getTests.
     */
    public static final List<Prob> TESTS;
    static {
        // A growable list is needed because the number of problems each class contributes is known
        // only when its getTestProbs runs.
        TESTS = new ArrayList<>();
        // addAll appends in place and keeps any duplicates, so the list keeps the line order of
        // these calls, and a prob class listed twice would have its problems included twice.
        TESTS.addAll(Stadiums.getTestProbs());
        TESTS.addAll(Elevators.getTestProbs());
        TESTS.addAll(DoorActivation.getTestProbs());
        TESTS.addAll(OnewayDoors.getTestProbs());
        TESTS.addAll(Scripting.getTestProbs());
        TESTS.addAll(LocallyQuickest.getTestProbs());
        TESTS.addAll(DynamicQueuing.getTestProbs());
        TESTS.addAll(DoorWaitTime.getTestProbs());

        // The blank line above has no effect; these calls keep appending to the same list after
        // the earlier ones.
        TESTS.addAll(Attractors.getTestProbs());
        TESTS.addAll(DynamicAttractors.getTestProbs());
        TESTS.addAll(Blockages.getTestProbs());
        TESTS.addAll(CanUseStairs.getTestProbs());
        TESTS.addAll(Examples.getTestProbs());
        TESTS.addAll(Flowrate.getTestProbs());
        TESTS.addAll(Geometry.getTestProbs());
        TESTS.addAll(Paths.getTestProbs());
        TESTS.addAll(SpeedModifier.getTestProbs());
        TESTS.addAll(Steering.getTestProbs());
        TESTS.addAll(Stuck.getTestProbs());
        TESTS.addAll(Sources.getTestProbs());
        TESTS.addAll(BlockedDoor.getTestProbs());
        TESTS.addAll(ChecksOtherRoom.getTestProbs());
        TESTS.addAll(Cornering.getTestProbs());
        TESTS.addAll(Counterflow.getTestProbs());
        TESTS.addAll(CrowdedSmallDoor.getTestProbs());
        TESTS.addAll(DividedDoorRevised.getTestProbs());
        TESTS.addAll(Encounter.getTestProbs());
        TESTS.addAll(Frustration.getTestProbs());
        // The numbered classes are added one by one, so a class left out here contributes nothing,
        // even if it is imported.
        TESTS.addAll(IMO_01.getTestProbs());
        TESTS.addAll(IMO_02.getTestProbs());
        TESTS.addAll(IMO_03.getTestProbs());
        TESTS.addAll(IMO_04.getTestProbs());
        TESTS.addAll(IMO_05.getTestProbs());
        TESTS.addAll(IMO_06.getTestProbs());
        TESTS.addAll(IMO_07.getTestProbs());
        TESTS.addAll(IMO_08.getTestProbs());
        TESTS.addAll(IMO_09.getTestProbs());
        TESTS.addAll(IMO_10.getTestProbs());
        TESTS.addAll(IMO_11.getTestProbs());
        TESTS.addAll(Joel.getTestProbs());
        TESTS.addAll(LectureHall.getTestProbs());
        TESTS.addAll(MixedSizes.getTestProbs());
        TESTS.addAll(MultiFloorStairwell.getTestProbs());
        TESTS.addAll(NarrowDoor.getTestProbs());
        TESTS.addAll(NarrowDoor2.getTestProbs());
        TESTS.addAll(SFPE1.getTestProbs());
        TESTS.addAll(SFPE2.getTestProbs());
        TESTS.addAll(SideRoom.getTestProbs());
        TESTS.addAll(Stuck2.getTestProbs());
        TESTS.addAll(StuckDoorQueues.getTestProbs());
        TESTS.addAll(StuckOvercrowded.getTestProbs());
        TESTS.addAll(TwoOptions.getTestProbs());
        TESTS.addAll(WaypointVis.getTestProbs());
        // Classes added from here on land at the end of the list, after every earlier entry.
        TESTS.addAll(LongDoorPath.getTestProbs());
        TESTS.addAll(ElevatorCornerTouch.getTestProbs());
        TESTS.addAll(ElevatorTowerStagger.getTestProbs());
        TESTS.addAll(LongDoorTailEst.getTestProbs());
        TESTS.addAll(Vehicles.getTestProbs());
        TESTS.addAll(AssistedEvacuation.getTestProbs());
        TESTS.addAll(ComponentRestrictions.getTestProbs());
        TESTS.addAll(ComponentCapacity.getTestProbs());
        TESTS.addAll(MovementGroups.getTestProbs());
        TESTS.addAll(ChangeBehaviorTests.getTestProbs());
        TESTS.addAll(ChangeProfileTests.getTestProbs());
        TESTS.addAll(ChangeProfileProps.getTestProbs());
        TESTS.addAll(ChangeTagsTests.getTestProbs());
        TESTS.addAll(Case49213.getTestProbs());
        TESTS.addAll(DoorFlowRate.getTestProbs());
        TESTS.addAll(Escalators.getTestProbs());
        // To add a problem class, import it and add one more addAll line here; removing a line
        // drops all of that class's problems from the run.
        TESTS.addAll(Queues.getTestProbs());
    }

    /**
     * Satisfies ITestSuite by handing back the static list built above.
     */
    @Override
    public Collection<Prob> getTests() {
        // Returns the live list rather than a copy, so a caller that changes the collection
        // changes TESTS for every later caller.
        return TESTS;
    }
}
