/*
 * A fixed set of named egress kinds, held as shared static instances. The private constructor
 * means no other kinds can be made outside the class, and equality compares names, so two
 * instances with the same name count as equal.
 */
package merlin.actions.importinferno;

public class EgressType
{
    public static EgressType STAIR = new EgressType("Stair");

    public static EgressType OPEN = new EgressType("Open");

    public static EgressType DOORWAY = new EgressType("Doorway");

    public static EgressType GOAL = new EgressType("Goal");

    private final String d_name;

    private EgressType(String name)
    {
        d_name = name;
    }

    public String getName()
    {
        return d_name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof EgressType))
            return false;
        EgressType other = (EgressType)o;
        return this == other ? true : d_name.equals(other.d_name);
    }
}
