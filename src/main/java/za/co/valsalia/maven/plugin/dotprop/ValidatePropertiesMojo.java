/*
 * Maven goal that scans a directory with include and exclude patterns and checks each matched
 * properties file for keys defined more than once. execute gathers the files through
 * findFilesToValidate, then calls validateFile on each in turn. The first file with a duplicate
 * key or a read error fails the build. When nothing matches, the build fails only if
 * failOnNotFound is set.
 */
package za.co.valsalia.maven.plugin.dotprop;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.DirectoryScanner;

@Mojo(name = "validate", defaultPhase = LifecyclePhase.COMPILE)
public class ValidatePropertiesMojo extends AbstractMojo {

    /**
     * Ant-style patterns, relative to directory, handed straight to DirectoryScanner.
     */
    @Parameter
    private String[] includes;
    @Parameter
    private String[] excludes;
    @Parameter(required = true, defaultValue = "${project.basedir}")
    private File directory;
    /**
     * Decides whether an empty match is a build failure or only a warning.
     */
    @Parameter(required = true, defaultValue = "true")
    private boolean failOnNotFound;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info("Validating Property Files");
        getLog().debug("Directory: " + directory.getPath());
        getLog().debug("Includes: " + Arrays.toString(includes));
        getLog().debug("Excludes: " + Arrays.toString(excludes));
        getLog().debug("FailOnNotFound: " + failOnNotFound);

        File[] files = findFilesToValidate(directory, includes, excludes);
        // findFilesToValidate always returns an array, so an empty match takes the else branch.
        if (files != null && files.length >= 1) {
            getLog().info("Files to Validate: " + Arrays.toString(files));
            for (File file : files) {
                if (file.exists() && file.isFile()) {
                    getLog().debug("Validating: " + file.getPath());
                    // Starting at false means an IOException also counts as invalid and fails the
                    // build below.
                    boolean valid = false;
                    try {
                        valid = validateFile(file, getLog());
                    } catch (IOException io) {
                        getLog().error("Failed to validate file: " + file.getPath(), io);
                    }

                    if (!valid) {
                        // Thrown on the first invalid file, so files after it are never checked.
                        throw new MojoFailureException("All files could not be validated.");
                    }
                } else {
                    getLog().warn("File with path: " + file.getPath() + " does not exist or is a directory");
                }
            }
        } else {
            getLog().warn("No files to be validated.");
            if (failOnNotFound) {
                throw new MojoFailureException("No files to be validated.");
            }
        }
    }

    private boolean validateFile(File file, Log log) throws IOException {
        // Maps the line number of each first occurrence to its key text; containsValue scans every
        // entry, so duplicates are found by key text rather than by map key.
        Map<Integer, String> keys = new HashMap<Integer, String>();
        boolean duplicate = false;
        try (LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trims the line and splits at the first '=', dropping whitespace before it, so "
                // a.b = 1" yields key "a.b"; lines without '=' give one element and are skipped.
                String[] split = line.trim().split("\\s*=", 2);
                if (split.length == 2) {
                    if (keys.containsValue(split[0])) {
                        duplicate = true;
                        // Scanning continues after a duplicate so every repeated key in the file
                        // is logged.
                        log.error("Duplicate property found: " + split[0] + " on line " + reader.getLineNumber());
                    } else {
                        keys.put(reader.getLineNumber(), split[0]);
                    }
                }
            }
        }

        return !duplicate;
    }

    private File[] findFilesToValidate(File directory, String[] includes, String[] excludes) {
        DirectoryScanner directoryScanner = new DirectoryScanner();
        directoryScanner.setBasedir(directory);
        directoryScanner.setIncludes(includes);
        directoryScanner.setExcludes(excludes);
        directoryScanner.scan();

        String[] includedFileNames = directoryScanner.getIncludedFiles();
        File[] includedFiles = new File[includedFileNames.length];
        for (int i = 0; i < includedFileNames.length; i++) {
            // getIncludedFiles returns paths relative to the base directory, so each is joined
            // back onto it.
            includedFiles[i] = new File(directory.getPath() + System.getProperty("file.separator") + includedFileNames[i]);
        }

        return includedFiles;
    }
}
