package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;

/**
 * A StoredConfig that loads and saves through `git config --local` instead of parsing the config
 * file itself.
 */
class GxCmdlineStoredConfig extends StoredConfig {

    private final GxCmdlineRepository repository;

    public GxCmdlineStoredConfig(GxCmdlineRepository repository) {
        this.repository = repository;
    }

    @Override
    public void load() throws IOException {
        load(this, repository);
    }

    @Override
    public void save() throws IOException {
        // Saving compares memory against a fresh read from disk. It runs only the git config calls
        // needed to make the disk match.
        try {
            Config diskConfig = new Config();
            load(diskConfig, repository);

            // try setting all values using '--add'
            // in case the previous value is a prefix of the current value
            // then the rest of current values will be appended using '--add'
            // in case the previous value is not a prefix of the current value
            // then all current values will be set using '--replace-all'

            Set<String> sections = getSections();
            for (String section : sections) {
                Set<String> subsections = new HashSet<>(getSubsections(section));
                // null stands for the section's keys that have no subsection, so those names are
                // visited too.
                subsections.add(null);

                for (String subsection : subsections) {
                    // Names only on disk are visited too, so an option unset in memory is unset
                    // there.
                    Set<String> names = new HashSet<>(getNames(section, subsection));
                    names.addAll(diskConfig.getNames(section, subsection));
                    for (String name : names) {
                        String[] ourValue = getStringList(section, subsection, name);
                        String[] diskValue = diskConfig.getStringList(section, subsection, name);

                        // For disk [a] and ours [a, b], only b is appended. For disk [a, b] and
                        // ours [b] the result is null, so replace-all takes the other branch.
                        String[] appendedValues = getAppendedValues(diskValue, ourValue);
                        if (appendedValues != null) {
                            for (String appendedValue : appendedValues) {
                                appendConfigOption(section, subsection, name, appendedValue);
                            }
                        } else if (ourValue.length == 0) {
                            // An empty list removes every occurrence of the option on disk.
                            unsetConfigOption(section, subsection, name);
                        } else {
                            // --replace-all collapses all occurrences to the first value. The
                            // remaining values are then added in order, so the order is kept.
                            replaceConfigOption(section, subsection, name, ourValue[0]);
                            for (int i = 1; i < ourValue.length; i++) {
                                appendConfigOption(section, subsection, name, ourValue[i]);
                            }
                        }

                    }
                }

                // Subsections present on disk but absent in memory are removed as a whole.
                Set<String> deletedSubsections = new HashSet<>(diskConfig.getSubsections(section));
                deletedSubsections.removeAll(subsections);
                for (String deletedSubsection : deletedSubsections) {
                    unsetConfigSubsection(section, deletedSubsection);
                }
            }

            // Whole sections present on disk but absent in memory are removed with all their
            // subsections.
            Set<String> deletedSections = new HashSet<>(diskConfig.getSections());
            deletedSections.removeAll(sections);
            for (String deletedSection : deletedSections) {
                unsetConfigSection(diskConfig, deletedSection);
            }

        } catch (GxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Parses `git config --list` output of name=value lines. It then clears the config and sets
     * every collected value.
     */
    private static void load(Config config, GxCmdlineRepository repository) throws IOException {
        Map<String, List<String>> optionToValues = new HashMap<>();
        try {
            String configValuesString = getConfigValues(repository);

            // to handle escaped values processing is a bit complicated
            // having config records separated by newline is not good enough
            // as it is possible to escape newline and include it as part of some value
            // so again a single configRecord can be present across several lines
            // and to know if new line is start of a new records or part of previous record
            // we'll check if it can be parsed as a single record (name=value) or not

            List<String> lastValues = null;

            String[] lines = configValuesString.split("\n");
            for (String line : lines) {
                // The limit of 2 keeps any '=' inside the value.
                String[] fields = line.split("=", 2);
                // A name alone, with no '=', is an option set without a value, which git reads as
                // true.
                if (fields.length == 1 && parseFullOptionName(line) != null) {
                    fields = new String[]{line, "true"};
                }

                // A line that is not name=value with a dotted name continues
                // the previous value, which held a newline. Such lines before the first record are
                // dropped.
                if (fields.length < 2 || parseFullOptionName(fields[0]) == null) {
                    /* multiline value */
                    if (lastValues != null) {
                        /* append it to last multiline value */
                        String lastValue = lastValues.get(lastValues.size() - 1);
                        // Restores the newline that split removed.
                        lastValues.set(lastValues.size() - 1, lastValue + "\n" + line);
                    }
                    continue;
                }

                String fullOptionName = fields[0];
                String value = fields[1];
                List<String> values = optionToValues
                        .computeIfAbsent(fullOptionName,
                                k -> new ArrayList<>());
                values.add(value);
                lastValues = values;
            }

        } catch (GxException e) {
            throw new IOException(e);
        }
        try {
            // Clears the current contents, so options deleted on disk do not survive a reload.
            config.fromText("");
        } catch (ConfigInvalidException e) {
            throw new IOException(e);
        }
        for (Map.Entry<String, List<String>> entry : optionToValues.entrySet()) {
            String fullOptionName = entry.getKey();
            List<String> values = entry.getValue();
            // Keys were stored only after parseFullOptionName succeeded, so this cannot be null.
            String[] optionName = GxAssert.assertNotNull(parseFullOptionName(fullOptionName));
            config.setStringList(optionName[0], optionName[1], optionName[2], values);
        }
    }

    /**
     * Returns the tail of larger when smaller is its prefix, otherwise null. Equal arrays give an
     * empty array, so nothing is appended.
     */
    private String[] getAppendedValues(String[] smaller, String[] larger) {
        if (smaller.length > larger.length) {
            return null;
        }

        for (int i = 0; i < smaller.length; i++) {
            if (!smaller[i].equals(larger[i])) {
                return null;
            }
        }

        String[] appended = new String[larger.length - smaller.length];
        System.arraycopy(larger, smaller.length, appended, 0, appended.length);
        return appended;
    }


    @NotNull
    private static String getConfigValues(GxCmdlineRepository repository) throws GxException {
        byte[] output = repository.createCommand()
                .command("config", "--local", "--list")
                .call();
        return new String(output, GxUtil.DEFAULT_ENCODING);
    }

    private void appendConfigOption(String section, String subsection, String name, String value) throws GxException {
        repository.createCommand()
                .command("config", "--local", "--add", getFullOptionName(section, subsection, name), value)
                .call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
    }

    private void unsetConfigOption(String section, String subsection, String name) throws GxException {
        repository.createCommand()
                .command("config", "--local", "--unset-all", getFullOptionName(section, subsection, name))
                .call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
    }

    private void unsetConfigSubsection(String section, String subsection) throws GxException {
        // A null subsection removes the section header that has no subsection.
        repository.createCommand()
                .command("config", "--local", "--remove-section", subsection == null ? section : section + "." + subsection)
                .call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
    }

    /**
     * Removes every subsection and then the bare section. If git exits non-zero, that is tolerated
     * only for the bare section, which may be absent when only subsections exist.
     */
    private void unsetConfigSection(Config config, String section) throws GxException {
        Set<String> subsections = new HashSet<>(config.getSubsections(section));
        subsections.add(null);

        for (String subsection : subsections) {
            try {
                unsetConfigSubsection(section, subsection);
            } catch (GxExitCodeException e) {
                if (subsection != null) {
                    throw e;
                }
            }
        }
    }

    private void replaceConfigOption(String section, String subsection, String name, String value) throws GxException {
        repository.createCommand()
                .command("config", "--local", "--replace-all", getFullOptionName(section, subsection, name), value)
                .call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT);
    }

    private static String getFullOptionName(String section, String subsection, String name) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(section);
        if (subsection != null) {
            stringBuilder.append(".");
            stringBuilder.append(subsection);
        }
        stringBuilder.append(".");
        stringBuilder.append(name);
        return stringBuilder.toString();
    }

    /**
     * "core.bare" gives {core, null, bare} and "remote.origin.url" gives {remote, origin, url}.
     * A subsection may hold dots: "branch.v1.0.merge" gives {branch, v1.0, merge}. A name with
     * no dot returns null.
     */
    private static String[] parseFullOptionName(String fullOptionName) {
        String[] optionName = new String[3];
        String[] fields = fullOptionName.split("\\.");
        if (fields.length >= 3) {
            optionName[0] = fields[0];
            optionName[1] = fullOptionName.substring(fields[0].length() + 1, fullOptionName.lastIndexOf('.'));
            optionName[2] = fields[fields.length - 1];
        } else if (fields.length == 2) {
            optionName[0] = fields[0];
            optionName[1] = null;
            optionName[2] = fields[1];
        } else {
            return null;
        }
        return optionName;
    }
}
