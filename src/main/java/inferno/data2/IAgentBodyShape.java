package inferno.data2;

import java.io.Serializable;

public interface IAgentBodyShape extends Serializable {
}
