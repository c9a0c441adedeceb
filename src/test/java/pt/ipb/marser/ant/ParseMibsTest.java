package pt.ipb.marser.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

public class ParseMibsTest {
    static final File OUT = new File("target/example");

    Project project;

    @Before
    public void load() {
        project = new Project();
        project.init();
        // surefire sets a basedir property, which Ant would take over the build file's
        project.setBasedir("example");
        ProjectHelper.configureProject(project, new File("example/build.xml"));
    }

    static Element read(String file) throws Exception {
        return new SAXBuilder().build(new File(OUT, file)).getRootElement();
    }

    @Test
    public void job3SrcfileToDestfile() throws Exception {
        project.executeTarget("single");
        assertEquals("TEST-MIB", read("TEST-MIB.xml").getAttributeValue("name"));
    }

    @Test
    public void job4FilesetsToDestdir() throws Exception {
        project.executeTarget("perfile");
        assertEquals("TEST-MIB", read("perfile/mib_TEST-MIB.xml").getAttributeValue("name"));
        assertEquals("BASE-MIB", read("perfile/mib_BASE-MIB.xml").getAttributeValue("name"));
    }

    @Test
    public void job5FilesetsToOneDestfile() throws Exception {
        project.executeTarget("merged");
        Element mib = read("all.xml");
        assertEquals("mib", mib.getName());
        assertEquals(1, mib.getChildren("importedmib").size());
    }

    @Test
    public void job6FailuresGoToTheErrorfile() throws Exception {
        project.executeTarget("errors");
        assertTrue(new File(OUT, "errors/mib_TEST-MIB.xml").isFile());
        Element errors = read("errors.xml");
        assertEquals("miberrors", errors.getName());
        assertEquals("BROKEN.mib", errors.getChild("mib").getAttributeValue("name"));
        assertEquals("pt.ipb.marser.MibException", errors.getChild("mib").getChild("error").getAttributeValue("type"));
        assertEquals(3, read("check.xml").getChildren("mib").size());
    }

    @Test
    public void job7FailonerrorFailsTheBuild() {
        project.setUserProperty("failonerror", "true");
        try {
            project.executeTarget("errors");
            fail("no BuildException");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid MIB file contents. Could not parse MIB file"));
        }
    }
}
