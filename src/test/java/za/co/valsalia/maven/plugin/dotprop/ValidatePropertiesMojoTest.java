/*
 * Tests the duplicate-key check of ValidatePropertiesMojo against real files in a temporary
 * folder. Each test writes its files with write, builds a mojo with mojo(...), and calls execute.
 * The tests cover include/exclude selection, the logged errors for repeated keys, and what happens
 * when no file matches.
 */
package za.co.valsalia.maven.plugin.dotprop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.codehaus.plexus.util.ReflectionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ValidatePropertiesMojoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Creates nested folders such as conf/sub before writing, since the names passed in
        // include subdirectories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private ValidatePropertiesMojo mojo(String[] includes, String[] excludes, boolean failOnNotFound) throws Exception {
        ValidatePropertiesMojo mojo = new ValidatePropertiesMojo();
        // Sets the fields by their names, so renaming one of them in the mojo breaks these tests
        // at runtime, not at compile time.
        ReflectionUtils.setVariableValueInObject(mojo, "includes", includes);
        ReflectionUtils.setVariableValueInObject(mojo, "excludes", excludes);
        ReflectionUtils.setVariableValueInObject(mojo, "directory", folder.getRoot());
        ReflectionUtils.setVariableValueInObject(mojo, "failOnNotFound", failOnNotFound);
        return mojo;
    }

    @Test
    public void distinctKeysPassAndExcludedFilesAreNotRead() throws Exception {
        write("conf/a.properties", "one=1\ntwo=2\n");
        write("conf/sub/b.properties", "one=1\nthree=3\n");
        // This file repeats "one", so the test passes only if the exclude pattern keeps it from
        // being checked.
        write("conf/skip/c.properties", "one=1\none=2\n");

        mojo(new String[] {"conf/**/*.properties"}, new String[] {"conf/skip/**"}, true).execute();
    }

    @Test
    public void repeatedKeyFailsNamingKeyAndLine() throws Exception {
        write("a.properties", "one=1\ntwo=2\none=3\nempty=\nempty=\nx=a=b\nx = c\n");
        ValidatePropertiesMojo mojo = mojo(new String[] {"*.properties"}, null, true);
        final StringBuilder errors = new StringBuilder();
        // Captures each error message in order, with no separator, which is why the expected text
        // below is one joined string.
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void error(CharSequence content) {
                errors.append(content);
            }
        });

        try {
            mojo.execute();
            fail("expected MojoFailureException");
        } catch (MojoFailureException expected) {
            assertEquals("Duplicate property found: one on line 3"
                    + "Duplicate property found: empty on line 5"
                    + "Duplicate property found: x on line 7", errors.toString());
        }
    }

    @Test
    public void noMatchingFileFailsOrWarns() throws Exception {
        write("a.properties", "one=1\n");
        String[] includes = {"**/*.conf"};

        try {
            mojo(includes, null, true).execute();
            fail("expected MojoFailureException");
        } catch (MojoFailureException expected) {
            assertEquals("No files to be validated.", expected.getMessage());
        }
        // The same unmatched pattern with failOnNotFound false must return normally.
        mojo(includes, null, false).execute();
    }
}
