package net.talvevia.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tasks the way users do: Ant loads src/test/resources/build.xml, whose targets use them.
 */
public class TasksTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private Project project = new Project();
  private ByteArrayOutputStream log = new ByteArrayOutputStream();
  private File out;

  @Before public void configure () throws Exception {
    out = temp.newFolder();
    project.setUserProperty("out", out.getPath());
    DefaultLogger logger = new DefaultLogger();
    logger.setMessageOutputLevel(Project.MSG_VERBOSE);
    logger.setEmacsMode(true);
    logger.setOutputPrintStream(new PrintStream(log, true));
    logger.setErrorPrintStream(new PrintStream(log, true));
    project.addBuildListener(logger);
    project.init();
    ProjectHelper.configureProject(project, new File("src/test/resources/build.xml"));
  }

  /** Runs a target and returns what Ant logged while it ran, verbose messages included. */
  private String run (String target) {
    log.reset();
    project.executeTarget(target);
    return log.toString();
  }

  @Test public void unixZipAddsFilesAndSymlinks () throws Exception {
    run("zip");
    try (ZipFile zip = new ZipFile(new File(out, "test.zip"))) {
      assertNotNull(zip.getEntry("pom.xml"));
      String[][] links = { { "latest", "pom.xml" }, { "sub/pom", "../pom.xml" } };
      for (String[] link : links) {
        ZipEntry entry = zip.getEntry(link[0]);
        assertEquals(0120755, entry.getUnixMode());
        assertEquals(link[1], FileUtils.readFully(new InputStreamReader(zip.getInputStream(entry))));
      }
    }
  }
}
