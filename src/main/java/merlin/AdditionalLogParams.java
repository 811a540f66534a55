package merlin;

import java.util.List;

import thunderheadeng.gui.IAdditionalLogParams;

/**
 * Code for specifying to the Log Handler various parameter details that should
 * be added and included in the log file.
 */
public class AdditionalLogParams implements IAdditionalLogParams
{
    /**
     * Class is stateless, so only one instance is needed; thus we can implement
     * the "Singleton" pattern: provide a single public "INSTANCE" variable,
     * which should be the only variable used to access this class.
     */
    public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();
    
    @Override
    public void getAdditionalParams(List<String> params)
    {
        // Reads the current model's settings on each call, so the log shows the mode at the time
        // of logging.
        final String behaviorType = MerlinApp.getApp().getData().simParams.reactiveSteering ?
                                    Intl.intl("Steering") : Intl.intl("SFPE");
        
        params.add(Intl.intl("Behavior Mode") + ": " + behaviorType);
    }
    
}
