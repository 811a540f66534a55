package inferno.data2.ai;

import java.io.Serializable;

public class DetachGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;
}
