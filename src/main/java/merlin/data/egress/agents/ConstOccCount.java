package merlin.data.egress.agents;

public class ConstOccCount implements IOccCount, java.io.Serializable {
}
