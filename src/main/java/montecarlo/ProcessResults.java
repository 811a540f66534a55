/*
 * Gathers per-case statistics from the simulation summaries that sit beside a folder of .pth case
 * files, and writes aggregate CSV and HTML tables. main lists the .pth files and orders them by
 * their numeric suffix. It then passes that same ordered list to the non-itemized CSV and HTML
 * writers and to the itemized writer. For each case, a writer opens the matching _summary.txt,
 * seeks to a header line and reads min, max, average and standard deviation. It formats one row
 * per case plus an ALL row and substitutes them into the {DATA} slot of a bundled template, which
 * it writes into the first case's folder.
 */
package montecarlo;

import inferno.sim.output.SummaryWriter.Headers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.io.TextFileEncoding;
import thunderheadeng.util.theUtil;

import static inferno.sim.output.SummaryWriter.Headers.COMPLETION_TIMES_ALL_OCCS;
import static inferno.sim.output.SummaryWriter.Headers.COMPLETION_TIMES_BY_BEHAVIOR;
import static inferno.sim.output.SummaryWriter.Headers.COMPLETION_TIMES_BY_PROFILE;
import static inferno.sim.output.SummaryWriter.Headers.DISTANCE;
import static inferno.sim.output.SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR;
import static inferno.sim.output.SummaryWriter.Headers.MOVEMENT_DISTANCE_BY_PROFILE;
import static inferno.sim.output.SummaryWriter.Headers.TIME;
import static inferno.sim.output.SummaryWriter.Headers.TRAVEL_DISTANCE_ALL_OCCS;

public class ProcessResults
{
    /**
     * args[0] is the directory holding the case .pth files. Any exception, including a missing
     * argument, is printed, and main returns normally.
     */
    public static void main(String[] args) throws Exception
    {
        try
        {
            File root = new File(args[0]);
            // listFiles returns null when root is not a readable directory. An empty directory
            // gives an empty array instead, so nothing is thrown and every writer gets an empty
            // list.
            File[] files = root.listFiles((dir, name) -> name.endsWith(".pth"));
            List<Path> outputFiles = new ArrayList<>();
            if (files == null)
            {
                // Thrown only to reach the catch below, which prints it.
                throw new NullPointerException("No .pth files exist in root directory.");
            }
            for(File file : files)
            {
                outputFiles.add(Paths.get(file.getAbsolutePath()));
            }

            // sort outputFiles by the numeric suffix after the last '_'
            Comparator<Path> pathComparator = (first, second) -> {
                String[] path1 = first.toString().split("_");
                String[] path2 = second.toString().split("_");
                // Example: ".../case_12.pth" gives the last '_' piece "12.pth" and then "12", so
                // case_2 sorts before case_12, unlike plain string order. A non-numeric suffix
                // throws NumberFormatException out of sort, and main prints it.
                int id1 = Integer.parseInt(path1[path1.length - 1].split("\\.")[0]);
                int id2 = Integer.parseInt(path2[path2.length - 1].split("\\.")[0]);
                if(id1 > id2)
                {
                    return 1;
                }
                else if(id1 < id2)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            };

            // This order becomes the row order in every table and decides which path supplies the
            // output folder.
            outputFiles.sort(pathComparator);

            // non-itemized necessities
            processNonItemizedDataCSV(outputFiles, Arrays.asList(COMPLETION_TIMES_ALL_OCCS, TRAVEL_DISTANCE_ALL_OCCS));
            // The second list gives the vertical axis title for each header, matched by index, so
            // both lists must keep the same length and order.
            processNonItemizedDataHTML(outputFiles, Arrays.asList(COMPLETION_TIMES_ALL_OCCS, TRAVEL_DISTANCE_ALL_OCCS), Arrays.asList(TIME.toString(), DISTANCE.toString()));

            processItemizedData(outputFiles, Arrays.asList(COMPLETION_TIMES_BY_BEHAVIOR, COMPLETION_TIMES_BY_PROFILE, MOVEMENT_DISTANCE_BY_BEHAVIOR, MOVEMENT_DISTANCE_BY_PROFILE));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The six statistics headers have a file name; TIME and DISTANCE, the axis titles, throw here.
     */
    private static String getFilenameForHeader(Headers header)
    {
        if(header == COMPLETION_TIMES_ALL_OCCS)
        {
            // Uses the header's display text as the file name, falling back to the lower-cased
            // constant name if ten trims still leave an invalid path.
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        }
        else if(header == TRAVEL_DISTANCE_ALL_OCCS)
        {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        }
        else if(header == COMPLETION_TIMES_BY_BEHAVIOR || header == COMPLETION_TIMES_BY_PROFILE)
        {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        }
        else if(header == MOVEMENT_DISTANCE_BY_BEHAVIOR)
        {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        }
        else if(header == MOVEMENT_DISTANCE_BY_PROFILE)
        {
            return intlHeaderToFilename(header.toString(), header.name().toLowerCase(), 10);
        }
        else
        {
            throw new IllegalArgumentException(header.toString());
        }
    }

    /**
     * Returns header unchanged when header + ".tmp" is a valid path. Otherwise it drops one
     * trailing character per attempt, for at most min(tries, length-1) attempts, and returns
     * fallback if none passes. Example: a 5-character header with tries 10 allows 4 attempts, and
     * a 1-character header goes straight to fallback.
     */
    private static String intlHeaderToFilename(String header, String fallback, int tries)
    {
        int triesRemaining = Math.min(tries, header.length()-1);
        while(0 < triesRemaining--)
        {
            try
            {
                String fn = new File(header+".tmp").getPath();
                // Paths.get throws InvalidPathException for characters the platform rejects, and
                // that exception is the only test applied.
                Paths.get(fn);
                return header;
            }
            catch (InvalidPathException e)
            {
                header = header.substring(0,header.length()-1);
            }
        }
        return fallback;
    }

    /**
     * Plain mean of the per-case means. An empty list divides 0.0 by 0 and yields NaN.
     */
    private static double getAverageOfAverages(List<Double> averages)
    {
        int length = averages.size();
        return (averages.stream().mapToDouble(d -> d).sum()) / length;
    }

    private static double getAverageStdDev(List<Double> stddevs)
    {
        int length = stddevs.size();
        // Root mean square of the per-case deviations. Example: 3 and 4 give sqrt((9+16)/2) ≈
        // 3.54. An empty list yields NaN.
        return Math.sqrt((stddevs.stream().mapToDouble(d -> d*d).sum()) / length);
    }

    /**
     * Reads one header's four statistics from every case, in list order. The folder comes from the
     * first path even if that case later fails to parse. With no paths the folder stays null, and
     * new File(null, name) then resolves against the working directory.
     */
    public static OutputData processOutputData(OutputRowFormat format, Headers header, List<Path> outputFiles) throws Exception
    {
        File outputFolder = null;
        List<NonItemizedResult> results = new ArrayList<>();

        for (Path fp : outputFiles)
        {
            if (outputFolder == null) {
                outputFolder = fp.getParent().toFile();
            }

            try
            {
                results.add(parseNonItemizedData(fp, header.toString()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // An unreadable summary skips only that case. Later cases are still read, and the
                // ALL row covers every case that was read.
                continue;
            }
        }

        // The empty prefix makes each row id the bare .pth file name.
        return new OutputData(outputFolder, formatRows(format, "", results));
    }

    /** One row per case result, its id prefixed by idPrefix, plus a final "ALL" row. */
    private static StringBuilder formatRows(OutputRowFormat format, String idPrefix, List<NonItemizedResult> results)
    {
        StringBuilder data = new StringBuilder();

        // Starting min at Double.MAX_VALUE lets the first case set it. With no results, the ALL
        // row shows Double.MAX_VALUE, 0 and NaN.
        double all_min = Double.MAX_VALUE, all_max = 0;

        List<Double> averages = new ArrayList<>();
        List<Double> stddevs = new ArrayList<>();

        for (NonItemizedResult nir : results)
        {
            // The occurrence name (e.g. data13.pth)
            String id = idPrefix + nir.fn;

            // Compute all_max and all_min
            all_min = Math.min(all_min, nir.min);
            all_max = Math.max(all_max, nir.max);

            averages.add(nir.avg);
            stddevs.add(nir.stddev);

            String dataRow = format.format(id, nir.min, nir.max, nir.avg, nir.stddev);
            data.append(dataRow);
        }

        // The ALL row is appended even when results is empty.
        data.append(format.format(idPrefix + "ALL",
                all_min,
                all_max,
                getAverageOfAverages(averages),
                getAverageStdDev(stddevs)));
        return data;
    }


    public static void processNonItemizedDataCSV(List<Path> outputFiles, List<Headers> headers) throws Exception
    {
        // Build CSV
        for(Headers header : headers)
        {
            // Template loading and substitution repeat for each header, so every file starts from
            // an unfilled template.
            OutputData output = processOutputData(DATA_CSV, header, outputFiles);
            // Write contents to file
            String template = loadTemplate("non-itemized-result.csv.template");
            template = template.replace("{DATA}", output.data.toString());
            // getFilenameForHeader throws for TIME or DISTANCE, so only statistics headers belong
            // in this list.
            String fn = new File(output.folder, getFilenameForHeader(header) + ".csv").getPath();
            // Files.write creates or truncates the file. getBytes uses the platform default
            // charset.
            Files.write(Paths.get(fn), template.getBytes());
        }
    }

    /**
     * headers and v_axis_labels are parallel lists read by the same index, so a shorter label list
     * throws IndexOutOfBoundsException.
     */
    public static void processNonItemizedDataHTML(List<Path> outputFiles, List<Headers> headers, List<String> v_axis_labels) throws Exception
    {
        // Build HTML
        for(int i = 0; i < headers.size(); i++)
        {
            OutputData output = processOutputData(DATA_HTML, headers.get(i), outputFiles);
            // Write contents to file
            String template = loadTemplate("non-itemized-result.html.template");
            // Replace {DATA} with output data
            template = template.replace("{DATA}", output.data.toString());
            // Replace {TITLE} with the header name
            template = template.replace("{TITLE}", headers.get(i).toString());

            // Replace {H_AXIS_TITLE} and {V_AXIS_TITLE} with appropriate titles
            template = template.replace("{H_AXIS_TITLE}", "Case");
            template = template.replace("{V_AXIS_TITLE}", v_axis_labels.get(i));
            String fn = new File(output.folder, getFilenameForHeader(headers.get(i)) + ".html").getPath();
            Files.write(Paths.get(fn), template.getBytes());
        }
    }

    /**
     * The resource name resolves relative to the CreateCases class's package. Each line is
     * re-terminated with "\n", so CRLF input becomes LF and the result always ends with a newline.
     */
    private static String loadTemplate(String fn) throws Exception
    {
        StringBuilder data = new StringBuilder();
        InputStream instrm = CreateCases.class.getResourceAsStream(fn);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(instrm)))
        {
            String line = reader.readLine();
            while (line != null) {
                data.append(line).append("\n");
                line = reader.readLine();
            }
        }
        return data.toString();
    }

    /** The case's summary, read up to and including the header line. */
    private static BufferedReader openAtHeader(Path fn, String header) throws Exception
    {
        // Example: case_3.pth maps to case_3_summary.txt in the same folder.
        String summaryFn = fn.toString().replace(".pth", "_summary.txt");
        // The reader is returned still open, and the caller closes it through try-with-resources.
        BufferedReader reader = TextFileEncoding.buildEncodeSafeReader(new FileInputStream(summaryFn));
        // Find occurrence statistics section
        while (!reader.readLine().startsWith(header))
        {
        }
        // The reader now sits just past the first line starting with header. If no line matches,
        // readLine returns null at end of file, and startsWith throws NullPointerException, which
        // the callers catch so that case is skipped.
        return reader;
    }

    /**
     * The row id is the .pth file name, not the summary's. A line with a single token throws
     * ArrayIndexOutOfBoundsException, and end of file throws NullPointerException.
     */
    private static NonItemizedResult readStats(Path fn, BufferedReader reader) throws Exception
    {
        // The next four lines must be min, max, avg and stddev in that order. The value is the
        // second whitespace-separated token on each line.
        return new NonItemizedResult(
            fn.getFileName().toString(),
            theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]), // Min
            theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]), // Max
            theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1]), // Avg
            theUtil.parseDoubleRobust(reader.readLine().trim().split("[ \t]+")[1])  // StdDev
        );
    }

    private static NonItemizedResult parseNonItemizedData(Path fn, String header) throws Exception
    {
        // Closes the summary once its four statistic lines are read.
        try (BufferedReader reader = openAtHeader(fn, header))
        {
            return readStats(fn, reader);
        }
    }

    /**
     * The items under the header, in summary order: each line "name" (count), the name kept in its
     * quotes, is followed by the item's four statistics lines; a blank line ends the block.
     */
    private static Map<String, NonItemizedResult> parseItemizedData(Path fn, String header) throws Exception
    {
        Map<String, NonItemizedResult> items = new LinkedHashMap<>();
        try (BufferedReader reader = openAtHeader(fn, header))
        {
            // Stops at a blank line or at end of file, whichever comes first.
            for (String line = reader.readLine(); line != null && !line.isBlank(); line = reader.readLine())
            {
                // Example: "\"Slow\" (12)" gives the key "\"Slow\"". A line without " (" makes
                // substring throw. A name repeated in one summary keeps its last statistics.
                items.put(line.substring(0, line.lastIndexOf(" (")).trim(), readStats(fn, reader));
            }
        }
        return items;
    }

    /**
     * Writes one CSV per header: for each item (behavior or profile), in the order first met, a
     * row per case that has it and an "ALL" row.
     */
    public static void processItemizedData(List<Path> outputFiles, List<Headers> headers) throws Exception
    {
        for (Headers header : headers)
        {
            // As in processOutputData, output goes to the first path's folder.
            File outputFolder = null;
            Map<String, List<NonItemizedResult>> items = new LinkedHashMap<>();
            for (Path fp : outputFiles)
            {
                if (outputFolder == null) {
                    outputFolder = fp.getParent().toFile();
                }
                try
                {
                    for (Map.Entry<String, NonItemizedResult> item : parseItemizedData(fp, header.toString()).entrySet())
                    {
                        // Groups each item's results across cases in first-met order. A case
                        // lacking an item simply has no row under it.
                        items.computeIfAbsent(item.getKey(), k -> new ArrayList<>()).add(item.getValue());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // As for the all-occupants tables, an unreadable summary skips only that case.
                    continue;
                }
            }

            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, List<NonItemizedResult>> item : items.entrySet())
            {
                // The "name;" prefix adds an item column before the case id, e.g.
                // "\"Slow\";case_1.pth;..." followed by "\"Slow\";ALL;...".
                data.append(formatRows(DATA_CSV, item.getKey() + ";", item.getValue()));
            }
            String template = loadTemplate("itemized-result.csv.template");
            template = template.replace("{DATA}", data.toString());
            String fn = new File(outputFolder, getFilenameForHeader(header) + ".csv").getPath();
            Files.write(Paths.get(fn), template.getBytes());
        }
    }

    // Formats one data row for a case ID (or "ALL" for the aggregate row)
    // and returns it as a string.
    private interface OutputRowFormat
    {
        String format(String id, double min, double max, double avg, double stddev);
    }

    /**
     * Semicolon-separated columns, each number to two decimals: id, min, max, avg-stddev,
     * avg+stddev, avg, stddev. Example: avg 10 and stddev 2 give 8.00 and 12.00 for the band.
     */
    private static final OutputRowFormat DATA_CSV = (id, min, max, avg, stddev) ->
        String.format("%s;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f%n",
                id, min, max, avg-stddev, avg+stddev, avg, stddev);

    /**
     * Emits one bracketed array on a new line indented by five tabs, with a trailing comma,
     * ordered id, max, avg-stddev, avg+stddev, min.
     */
    private static final OutputRowFormat DATA_HTML = (id, min, max, avg, stddev) ->
        String.format("%n\t\t\t\t\t['%s', %.2f, %.2f, %.2f, %.2f],",
                id, max, avg-stddev, avg+stddev, min);

    /**
     * Pairs the folder where the table is written with its formatted rows.
     */
    public static class OutputData
    {
        public final File folder;
        public final StringBuilder data;

        public OutputData(File folder, StringBuilder data)
        {
            this.folder = folder;
            this.data = data;
        }
    }

    /**
     * Four statistics for one case or item, plus fn, the .pth file name used as the row id.
     */
    public static class NonItemizedResult
    {
        public final double min, max, avg, stddev;
        public final String fn;

        public NonItemizedResult(String fn, double min, double max, double avg, double stddev)
        {
            this.fn = fn;
            this.min = min;
            this.max = max;
            this.avg = avg;
            this.stddev = stddev;
        }
    }
}
