package net.brivomex.symmetry.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import net.brivomex.mobile.util.StringUtil;

/**
 * Time the runtime of parts of code.
 */
public class Profiler {

    /**
     * Until stopTiming runs, a value is a start timestamp. Afterwards it is the elapsed
     * milliseconds. The TreeMap keeps names sorted, so results are listed alphabetically.
     */
    private TreeMap<String, Long> timestamps = new TreeMap<String, Long>();
    private HashSet<String> stillTiming = new HashSet<String>();
    private final long startTime;

    public Profiler() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Start timing a profile with a specified name.
     */
    public void startTiming(String name) {
        // Starting an existing name again discards its earlier result.
        timestamps.put(name, System.currentTimeMillis());
        stillTiming.add(name);
    }

    /**
     * Stop timing a profile with a specified name.
     */
    public void stopTiming(String name) {
        if(timestamps.containsKey(name)) {
            timestamps.put(name,
                System.currentTimeMillis() - timestamps.get(name));
            stillTiming.remove(name);
        } else {
            System.err.println("No profile for '" + name + "' exists.");
        }
    }

    /**
     * Return a profile's result.
     *
     * @return The elapsed time in milliseconds, -1 if the profile is still
     *         timing, or null if no such profile exists.
     */
    public Long getTime(String name) {
        // This check must come first, because a running entry holds a timestamp, not a duration.
        if(stillTiming.contains(name)) {
            System.err.println("'" + name +
                "' is still timing. Please stop timing first.");
            return -1L;
        }
        return timestamps.get(name);
    }

    /**
     * Get a list of profiles and their results.
     */
    public String getResults() {
        // Returns null if any profile is running, and printResults then prints "null".
        if(stillTiming.size() > 0) {
            System.err.println("The following profiles are still timing:\n");
            for(String profile : stillTiming)
                System.err.print("'" + profile + "'   ");
            System.err.println("\nPlease stop them before retrieving results.");
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        long time;
        for(Map.Entry<String, Long> entry : timestamps.entrySet()) {
            time = entry.getValue();
            buffer.append(StringUtil.getInstance().format(
                "%s took %.5f seconds%n",
                entry.getKey(), (double)time / 1000));
        }
        // Total time counts from construction, so it includes untimed code. Overlapping profiles
        // can add up to more than it.
        time = System.currentTimeMillis() - startTime;
        buffer.append(StringUtil.getInstance().format(
            "%nTotal run time was %.5f seconds.%n", (double)time / 1000));

        return buffer.toString();
    }

    /**
     * Print the n profiles which took up the largest percentage
     * of the total time.
     *
     * @param n Number of profiles.
     */
    public void getLongestProfiles(int n) {
        long total = System.currentTimeMillis() - startTime;
        System.out.println("Longest Running Profiles:\n");
        int i = 0;

        // Insert the times into the list in descending order
        ArrayList<Map.Entry<String, Long>> sortedList =
            new ArrayList<Map.Entry<String, Long>>();
        // Insertion sort in descending order. Because the comparison is strict, ties keep the
        // alphabetical order of the TreeMap.
        for(Map.Entry<String, Long> entry : timestamps.entrySet()) {
            if(sortedList.size() == 0) {
                sortedList.add(entry);
            } else {
                for(i = 0; i < sortedList.size(); i++) {
                    Map.Entry l = sortedList.get(i);
                    if(entry.getValue() > (Long)l.getValue()) {
                        sortedList.add(sortedList.indexOf(l), entry);
                        i = sortedList.size();
                    }
                    // Reaching the last element without finding a smaller one appends the entry at
                    // the end.
                    if(i == sortedList.size()-1) {
                        sortedList.add(entry);
                        i = sortedList.size();
                    }
                }
            }
        }

        // n is capped at the number of profiles. Zero or a negative n prints only the heading.
        n = sortedList.size() < n ? sortedList.size() : n;

        // Print out the results
        for(i = 0; i < n; i++) {
            Map.Entry p = sortedList.get(i);
            double percentage = ((Long)p.getValue()) / (double)total;
            System.out.format("%s took %.5f seconds (%.1f%%)%n",
                p.getKey(), ((Long)p.getValue()) / (double)1000, percentage*100);
        }
    }

    /**
     * Print results to the console.
     */
    public void printResults() {
        System.out.println(getResults());
    }
}
