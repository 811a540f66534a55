package inferno.data2.ai;

import java.io.Serializable;

public class ExitGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;
}
