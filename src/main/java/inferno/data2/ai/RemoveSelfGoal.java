package inferno.data2.ai;

import java.io.Serializable;

public class RemoveSelfGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;
}
