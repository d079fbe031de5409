/*
 * Tests drive the Ant tasks through targets in build.xml and check what those targets produce and
 * log. Before each test, a fresh temporary folder and a jar path beside it are passed to Ant as
 * the user properties "out" and "jar". A logger writes verbose messages into an in-memory buffer.
 * run clears that buffer before each target, so each returned string holds only that target's
 * messages.
 */
package net.talvevia.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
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
 * The preverify tool is the stand-in in stubs/, which must be on the PATH.
 */
public class TasksTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private Project project = new Project();
  private ByteArrayOutputStream log = new ByteArrayOutputStream();
  private File out;
  private File jar;

  @Before public void configure () throws Exception {
    out = temp.newFolder();
    project.setUserProperty("out", out.getPath());
    // The jar takes the output folder's name and sits beside it in the temporary root, so it never
    // lands inside out.
    jar = new File(temp.getRoot(), out.getName() + ".jar");
    project.setUserProperty("jar", jar.getPath());
    DefaultLogger logger = new DefaultLogger();
    logger.setMessageOutputLevel(Project.MSG_VERBOSE);
    // Emacs mode leaves off the task-name prefix, so logged arguments appear as bare lines and can
    // be matched exactly.
    logger.setEmacsMode(true);
    logger.setOutputPrintStream(new PrintStream(log, true));
    logger.setErrorPrintStream(new PrintStream(log, true));
    project.addBuildListener(logger);
    project.init();
    ProjectHelper.configureProject(project, new File("src/test/resources/build.xml"));
  }

  /** Runs a target and returns what Ant logged while it ran, verbose messages included. */
  private String run (String target) {
    // Without this reset, the second of two identical runs would still contain the first run's
    // "Preverifying" line.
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
        // 0120755 is the Unix symlink file type (0120000) combined with 0755 permissions.
        assertEquals(0120755, entry.getUnixMode());
        // A symlink entry's data is its target path, such as "../pom.xml" for "sub/pom".
        assertEquals(link[1], FileUtils.readFully(new InputStreamReader(zip.getInputStream(entry))));
      }
    }
  }

  @Test public void preverifyPassesOptionsAndClassNames () throws Exception {
    String log = run("classnames");
    String classes = new File("target/classes").getAbsolutePath();
    assertTrue(log, log.contains("'-classpath'\n'" + classes + "'\n'-d'\n'" + out
        + "'\n'-cldc1.0'\n'-target'\n'CLDC1.1'\n'-nofp'\n'net.talvevia.anttasks.UnixZip'\n"
        + "'net.talvevia.anttasks.Preverify'\n"));
    byte[] bytes = Files.readAllBytes(new File(out, "net/talvevia/anttasks/Preverify.class").toPath());
    // ISO-8859-1 maps each byte to one char; the attribute name's constant is stored as a two-byte
    // length 8 followed by "StackMap".
    assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("\0\bStackMap"));
  }

  @Test public void preverifySkipsUpToDateJars () {
    run("jar");
    // The finally block deletes this copy even if an assertion fails.
    File defaultCopy = new File(System.getProperty("java.io.tmpdir"), "output/" + jar.getName());
    try {
      assertTrue(run("dirnames-default").contains("Preverifying " + jar));
      assertFalse(run("dirnames-default").contains("Preverifying"));
    } finally {
      defaultCopy.delete();
    }
    assertTrue(run("dirnames").contains("Preverifying " + jar));
    assertFalse(run("dirnames").contains("Preverifying"));
    // Touching the jar makes it newer than its preverified copy, so the next run works again.
    jar.setLastModified(System.currentTimeMillis());
    assertTrue(run("dirnames").contains("Preverifying"));
  }

  @Test public void preverifyNeedsClassnamesOrDirnames () {
    try {
      run("none");
      fail();
    } catch (BuildException e) {
      assertEquals("no classnames or dirnames", e.getMessage());
    }
  }
}
