/*
 * Drives the ParseMibs Ant task, either through targets of example/build.xml or built by hand, and
 * reads back with JDOM the XML left under target/example. load() gives each test a fresh Project
 * set up from that build file. merge and add build a task with a destination file, an error file
 * and filesets, so one run can mix good and bad MIB directories. Checks are on root names,
 * attributes and child counts, and on whether a failure leaves a document or fails the build.
 */
package pt.ipb.marser.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.FileSet;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

public class ParseMibsTest {
    /**
     * Relative to the working directory, where the build file's targets and merge both write.
     */
    static final File OUT = new File("target/example");

    Project project;

    @Before
    public void load() {
        project = new Project();
        project.init();
        // surefire sets a basedir property, which Ant would take over the build file's
        project.setBasedir("example");
        // Configured after setBasedir so the build file's relative paths resolve under example.
        ProjectHelper.configureProject(project, new File("example/build.xml"));
    }

    static Element read(String file) throws Exception {
        return new SAXBuilder().build(new File(OUT, file)).getRootElement();
    }

    @Test
    public void srcfileToDestfile() throws Exception {
        project.executeTarget("single");
        assertEquals("TEST-MIB", read("TEST-MIB.xml").getAttributeValue("name"));
    }

    @Test
    public void filesetsToDestdir() throws Exception {
        project.executeTarget("perfile");
        assertEquals("TEST-MIB", read("perfile/mib_TEST-MIB.xml").getAttributeValue("name"));
        assertEquals("BASE-MIB", read("perfile/mib_BASE-MIB.xml").getAttributeValue("name"));
    }

    @Test
    public void filesetsToOneDestfile() throws Exception {
        project.executeTarget("merged");
        Element mib = read("all.xml");
        assertEquals("mib", mib.getName());
        // TEST-MIB, BASE-MIB and, from another directory, OTHER-MIB
        assertEquals(2, mib.getChildren("importedmib").size());
    }

    // a merging task that writes OUT/name.xml and OUT/name-errors.xml
    ParseMibs merge(String name) {
        ParseMibs task = new ParseMibs();
        task.setProject(project);
        task.init();
        task.setDestFile(new File(OUT, name + ".xml"));
        task.setErrorfile(new File(OUT, name + "-errors.xml"));
        // Deleting first means an existence check or a read sees this run's output and not a
        // leftover.
        new File(OUT, name + ".xml").delete();
        return task;
    }

    static void add(ParseMibs task, File dir, String includes) {
        FileSet fset = task.createFileset();
        fset.setDir(dir);
        fset.setIncludes(includes);
    }

    @Test
    public void failedFileStaysOutOfTheMerge() throws Exception {
        ParseMibs task = merge("left");
        add(task, new File("src/test/mibs"), "*.mib");
        // One file that cannot be resolved, next to good ones.
        add(task, new File("src/test/bad"), "UNDEF.mib");
        task.execute();
        Element mib = read("left.xml");
        // The root is whichever good module comes first, so only the suffix is checked.
        assertTrue(mib.getAttributeValue("name"), mib.getAttributeValue("name").endsWith("-MIB"));
        // The bad file adds nothing, while the error file names it.
        assertEquals(1, mib.getChildren("importedmib").size());
        assertEquals("UNDEF.mib", read("left-errors.xml").getChild("mib").getAttributeValue("name"));
    }

    @Test
    public void failedMergeWritesNoDocument() throws Exception {
        // each file parses alone, but the merge splits the name at its space
        File dir = new File(OUT, "space");
        dir.mkdirs();
        // REPLACE_EXISTING lets reruns overwrite the earlier copy.
        Files.copy(new File("src/test/mibs/BASE-MIB.mib").toPath(), new File(dir, "BASE MIB.mib").toPath(), StandardCopyOption.REPLACE_EXISTING);
        ParseMibs task = merge("space");
        add(task, dir, "*.mib");
        task.execute();
        // The merge failing leaves no document, and its error starts with the first half of the
        // split name.
        assertFalse(new File(OUT, "space.xml").exists());
        String error = read("space-errors.xml").getChild("mib").getChildText("error");
        assertTrue(error, error.startsWith("MIB file BASE is in none of"));
    }

    @Test
    public void failuresGoToTheErrorfile() throws Exception {
        project.executeTarget("errors");
        assertTrue(new File(OUT, "errors/mib_TEST-MIB.xml").isFile());
        Element errors = read("errors.xml");
        assertEquals("miberrors", errors.getName());
        assertEquals("BROKEN.mib", errors.getChild("mib").getAttributeValue("name"));
        // The error element records the class name of the exception.
        assertEquals("pt.ipb.marser.MibException", errors.getChild("mib").getChild("error").getAttributeValue("type"));
        assertEquals(3, read("check.xml").getChildren("mib").size());
    }

    @Test
    public void failonerrorFailsTheBuild() {
        // A user property takes precedence over a property the build file sets.
        project.setUserProperty("failonerror", "true");
        try {
            project.executeTarget("errors");
            fail("no BuildException");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid MIB file contents. Could not parse MIB file"));
        }
    }
}
