/*
 * Command-line entry point that builds a picocli spec for creating N variations of a .pth model
 * and hands the parse result to run. run returns early for help or version requests. Otherwise it
 * copies the positionals and options onto a CreateCases object: path filters, room rule, profile
 * probabilities, position distribution, install folder and random seed. It then calls generate,
 * and its return value becomes the process exit code.
 */
package montecarlo;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.Intl;

import montecarlo.CreateCases.PathFilterType;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.Model.PositionalParamSpec;

import thunderheadeng.util.Pair;

public class Run
{
    /**
     * Installed as the execution strategy, so picocli calls this only after a parse with no
     * errors.
     */
    public static int run(CommandLine.ParseResult pr)
    {
        // Non-null once the standard help or version option has been handled, and that code is
        // returned as is.
        Integer helpExitCode = CommandLine.executeHelpRequest(pr);
        if (null != helpExitCode)
        {
            return helpExitCode;
        }

        // Get data from command line -- must be valid by this point, we're not in help text mode
        File pthFile = (File)pr.matchedPositionalValue(0, null);
        assert null != pthFile;

        // The required Integer positional unboxes here. The assertion checks positivity only when
        // assertions are enabled.
        int n = (int)pr.matchedPositionalValue(1, 0);
        assert n > 0;

        // Build operation object
        CreateCases obj = new CreateCases(pthFile, n);

        // optionName => {pathFilterType, isInclude}
        Map<String, Pair<PathFilterType, Boolean>> filterOptions = new LinkedHashMap<>();
        // Insertion order fixes the order in which matched filters reach obj.filters. The Boolean,
        // read as v2, is the include flag passed to PathFilter.
        filterOptions.put("--include",        new Pair<>(PathFilterType.INCLUDE,       true));
        filterOptions.put("--exclude",        new Pair<>(PathFilterType.EXCLUDE,       false));
        filterOptions.put("--include_pos",    new Pair<>(PathFilterType.INCLUDE_POS,   true));
        filterOptions.put("--exclude_pos",    new Pair<>(PathFilterType.EXCLUDE_POS,   false));
        filterOptions.put("--include_props",  new Pair<>(PathFilterType.INCLUDE_PROPS, true));
        filterOptions.put("--exclude_props",  new Pair<>(PathFilterType.EXCLUDE_PROPS, false));
        filterOptions.put("--include_profs",  new Pair<>(PathFilterType.INCLUDE_PROFS, true));
        filterOptions.put("--exclude_profs",  new Pair<>(PathFilterType.EXCLUDE_PROFS, false));

        for (Map.Entry<String, Pair<PathFilterType, Boolean>> entry : filterOptions.entrySet())
        {
            String arg = entry.getKey();
            PathFilterType ft = entry.getValue().v1;
            boolean include = entry.getValue().v2;

            if (pr.hasMatchedOption(arg))
            {
                String userFilter = pr.matchedOptionValue(arg, "");
                // Each filter type holds one PATHSPEC, because repeating an option is a parse
                // error (see setOverwrittenOptionsAllowed below).
                obj.filters.put(ft, new CreateCases.PathFilter(include,userFilter));
            }
        }

        // Maps 0, 1 and 2 to SAME, UNION and ANY, matching the --room_rule help text. Any other
        // value leaves roomRule as the constructor set it.
        int roomRule = pr.matchedOptionValue("--room_rule",0);
        if (0 == roomRule)
        {
            obj.roomRule = CreateCases.RoomRule.SAME;
        }
        else if (1 == roomRule)
        {
            obj.roomRule = CreateCases.RoomRule.UNION;
        }
        else if (2 == roomRule)
        {
            obj.roomRule = CreateCases.RoomRule.ANY;
        }

        // When --profiles is absent, or equals ProfileRng.DEFAULT, profRng is left untouched and
        // nothing is parsed.
        String profRngStr = pr.matchedOptionValue("--profiles",CreateCases.ProfileRng.DEFAULT);
        if (!CreateCases.ProfileRng.DEFAULT.equals(profRngStr))
        {
            obj.profRng = CreateCases.ProfileRng.parse(profRngStr);
        }

        // A flag with no value, so presence alone selects UNIFORM.
        if(pr.hasMatchedOption("--uniform_dist"))
        {
            obj.distPosRule = CreateCases.DistPos.UNIFORM;
        }
        // Null when the option is absent.
        obj.installFolderOverride = (File) pr.matchedOptionValue("--install-folder", null);
        // Without --rseed the seed is the current time in milliseconds, so runs differ. Passing
        // the same S repeats the seed.
        obj.d_rseed = (long) pr.matchedOptionValue("--rseed", System.currentTimeMillis());

        // Generate the cases
        try
        {
            // Only IOException and ClassNotFoundException map to exit code 1 here. Other
            // exceptions leave run.
            obj.generate();
            return 0;
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
            return 1;
        }
    }

    public static void main(String[] args)
    {
        // On Windows this call is required for correct handling of ANSI color codes in picocli
        AnsiConsole.systemInstall();

        // The standard help mixin adds --help and --version, and --version prints the version
        // string set here.
        CommandSpec spec = CommandSpec.create()
                .name("montecarlo")
                .version("2024.1.0702")
                .mixinStandardHelpOptions(true);
        // In these texts %n is picocli's platform line break.
        spec.usageMessage()
                .descriptionHeading("%n")
                .description(Intl.intl("Create variations of a pathfinder model.%n"))
                .optionListHeading("%n"+Intl.intl("Options:")+"%n")
                .parameterListHeading(Intl.intl("Required Parameters:")+"%n")
                .footerHeading("%n"+Intl.intl("Notes:")+"%n")
                .footer(
                        "",
                        Intl.intl("* When combining includes and excludes in the same command, includes are always processed first, followed by excludes. In addition, exclusion filter categories are processed in order from less specific to more specific (e.g. --include is processed before --include_pos)."),
                        "",
                        Intl.intl("* PATHSPEC arguments will match an occupant if it matches ANY part of that occupant's path."),
                        ""
                                  );
        // Positionals
        spec.addPositional(PositionalParamSpec.builder()
                                   .required(true)
                                   .paramLabel(Intl.intl("PTHFILE"))
                                   .type(File.class)
                                   .description(Intl.intl("Input PTH file to process (will not be changed)"))
                                   .build());
        // Read in run as positional index 1, after PTHFILE at index 0.
        spec.addPositional(PositionalParamSpec.builder()
                                   .required(true)
                                   .paramLabel(Intl.intl("N"))
                                   .type(Integer.class)
                                   .description(Intl.intl("Number of cases to generate"))
                                   .build());
        // Options
        spec.addOption(OptionSpec.builder("--include")
                                .paramLabel(Intl.intl("PATHSPEC"))
                                .type(String.class)
                                .description(Intl.intl("Randomize position and properties of agents matched by PATHSPEC"))
                                .build());
        spec.addOption(OptionSpec.builder("--include_pos")
                               .paramLabel(Intl.intl("PATHSPEC"))
                               .type(String.class)
                               .description(Intl.intl("Randomize positions of agents matched by PATHSPEC"))
                               .build());
        spec.addOption(OptionSpec.builder("--include_props")
                               .paramLabel(Intl.intl("PATHSPEC"))
                               .type(String.class)
                               .description(Intl.intl("Randomize properties of agents matched by PATHSPEC"))
                               .build());
        spec.addOption(OptionSpec.builder("--include_profs")
                               .paramLabel(Intl.intl("PATHSPEC"))
                               .type(String.class)
                               .description(Intl.intl("Randomize profiles of agents matched by PATHSPEC"))
                               .build());
        spec.addOption(OptionSpec.builder("--exclude")
                               .paramLabel(Intl.intl("PATHSPEC"))
                               .type(String.class)
                               .description(Intl.intl("Do not randomize position and properties of agents matched by PATHSPEC"))
                               .build());
        spec.addOption(OptionSpec.builder("--exclude_pos")
                               .paramLabel(Intl.intl("PATHSPEC"))
                               .type(String.class)
                               .description(Intl.intl("Do not randomize position of agents matched by PATHSPEC"))
                               .build());
        spec.addOption(OptionSpec.builder("--exclude_props")
                               .paramLabel(Intl.intl("PATHSPEC"))
                               .type(String.class)
                               .description(Intl.intl("Do not randomize properties of agents matched by PATHSPEC"))
                               .build());
        spec.addOption(OptionSpec.builder("--exclude_profs")
                               .paramLabel(Intl.intl("PATHSPEC"))
                               .type(String.class)
                               .description(Intl.intl("Do not randomize profiles of agents matched by PATHSPEC"))
                               .build());
        spec.addOption(OptionSpec.builder("--room_rule")
                               .paramLabel(Intl.intl("n"))
                               .type(Integer.class)
                               .description(Intl.intl(
                                       "When randomizing position, this parameter controls which rooms an occupant is " +
                                               "eligible to occupy. Room selection rule options (n):%n" +
                                               "  0 - (default) Current room only%n" +
                                               "  1 - Any room containing a position randomized occupant%n" +
                                               "  2 - Any non-disabled, occupiable room%n"
                                                                )
                                       ).build());
        // %% escapes a literal percent sign in the help text.
        spec.addOption(OptionSpec.builder("--profiles")
                               .paramLabel(Intl.intl("PROFSPEC"))
                               .type(String.class)
                               .description(Intl.intl(
                                       "When randomizing profiles, this parameter controls the probability of each " +
                                               "profile being assigned to an occupant. Be default, no occupant profiles " +
                                               "will be changed.%n" +
                                               "Example PROFSPEC:%n" +
                                               "%n" +
                                               "  50/\"slow\":45/\"very fast\"%n" +
                                               "%n" +
                                               "Gives:%n" +
                                               "  50%% use profile named \"slow\"%n" +
                                               "  45%% use profile named \"very fast\"%n" +
                                               "   5%% (unassigned) no change to profile%n"
                                            )
                               ).build());
        // With no type given, this is a boolean flag that takes no parameter.
        spec.addOption(OptionSpec.builder("--uniform_dist")
                               .description(Intl.intl("Change the position distribution from random (default) to " + " uniform."))
                               .build());
        spec.addOption(OptionSpec.builder("--install-folder")
                               .paramLabel(Intl.intl("FOLDER"))
                               .type(File.class)
                               .description(Intl.intl("Override default install folder search when generating BAT files."))
                               .build());
        // Declared as long.class, so run unboxes the matched value with a long cast.
        spec.addOption(OptionSpec.builder("--rseed")
                               .paramLabel(Intl.intl("S"))
                               .type(long.class)
                               .description(Intl.intl("Specify a random seed."))
                               .build());


        // Setup command line interpreter
        CommandLine cli = new CommandLine(spec);
        // Option names match regardless of case.
        cli.setOptionsCaseInsensitive(true);
        // Unknown arguments are rejected as parse errors.
        cli.setUnmatchedArgumentsAllowed(false);
        // A repeated option is an error rather than last-one-wins.
        cli.setOverwrittenOptionsAllowed(false);
        // Makes run receive the ParseResult in place of picocli's default execution.
        cli.setExecutionStrategy(Run::run);

        // Parse and execute the command line; picocli handles parse exceptions
        // and returns the appropriate exit code.
        int exitCode = cli.execute(args);
        // Exits with run's return value or with the error code picocli gives for a failed parse.
        System.exit(exitCode);
    }
}
