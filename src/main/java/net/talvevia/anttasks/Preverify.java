/*
 * An Ant task that runs the external preverify command on listed classes and on the files or
 * directories in a path, and skips the run when every listed file already has a newer copy in the
 * output directory. The setters gather options, and the classpath and dirnames setters merge
 * repeated paths into one. execute fails if there is nothing to verify, asks isUpToDate whether a
 * run is needed, then builds an exec task with the options first and the names last. The command
 * runs from the temporary directory and fails the build on a nonzero exit.
 */
package net.talvevia.anttasks;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.util.FileUtils;

public class Preverify extends Task {
  /**
   * Limits the target attribute to these two values; the chosen value is appended after -target in
   * execute.
   */
  static public class Target extends EnumeratedAttribute {
    public String[] getValues () {
      return new String[] { "CLDC1.1", "CLDC1.0" };
    }
  }

  private Path classpath;
  private File directory;
  private boolean cldc1_0;
  private Target target;
  private boolean nofinalize;
  private boolean nonative;
  private boolean nofp;
  private ArrayList<String> classnames = new ArrayList<String>();
  private Path dirnames;

  public void setClasspath (Path classpath) {
    // The first path is kept and later ones are appended to it, so attributes, references and
    // nested elements all add to one classpath.
    if (this.classpath == null) {
      this.classpath = classpath;
    } else {
      this.classpath.add(classpath);
    }
  }

  public void setClasspathRef (Reference reference) {
    setClasspath((Path) reference.getReferencedObject(getProject()));
  }

  public void setDirectory (File directory) {
    this.directory = directory;
  }

  public void setCldc1_0 (boolean cldc1_0) {
    this.cldc1_0 = cldc1_0;
  }

  /**
   * cldc is only an alias for cldc1_0.
   */
  public void setCldc (boolean cldc) {
    setCldc1_0(cldc);
  }

  public void setTarget (Target target) {
    this.target = target;
  }

  public void setNofinalize (boolean nofinalize) {
    this.nofinalize = nofinalize;
  }

  public void setNonative (boolean nonative) {
    this.nonative = nonative;
  }

  public void setNofp (boolean nofp) {
    this.nofp = nofp;
  }

  public void setClassnames (String names) {
    // Outer spaces are dropped and a run of spaces and commas separates names, so " a, b" gives "a"
    // and "b".
    for (String name : names.trim().split("[ ,]+")) {
      classnames.add(name);
    }
  }

  public void setDirnames (Path dirnames) {
    if (this.dirnames == null) {
      this.dirnames = dirnames;
    } else {
      this.dirnames.add(dirnames);
    }
  }

  public void setDirnamesRef (Reference reference) {
    setDirnames((Path) reference.getReferencedObject(getProject()));
  }

  public void addClasspath (Path path) {
    setClasspath(path);
  }

  public void addDirnames (Path path) {
    setDirnames(path);
  }

  public void execute () {
    // This check comes before the up-to-date check, so a task with nothing to verify is an error
    // rather than a silent no-op.
    if (classnames.isEmpty() && dirnames == null) {
      throw new BuildException("no classnames or dirnames");
    }

    if (!isUpToDate()) {
      ExecTask task = (ExecTask) getProject().createTask("exec");
      task.setTaskName(getTaskName());
      task.setExecutable("preverify");
      // From here the tool's default "output" folder lands under the temporary directory, where
      // isUpToDate looks when no directory is set.
      task.setDir(new File(System.getProperty("java.io.tmpdir")));
      task.setFailonerror(true);
      if (classpath != null) {
        task.createArg().setValue("-classpath");
        task.createArg().setPath(classpath);
      }
      if (directory != null) {
        task.createArg().setValue("-d");
        task.createArg().setFile(directory);
      }
      if (cldc1_0) {
        task.createArg().setValue("-cldc1.0");
      }
      if (target != null) {
        // setLine splits on whitespace, so this adds two arguments, for example "-target" and
        // "CLDC1.1".
        task.createArg().setLine("-target " + target);
      }
      if (nofinalize) {
        task.createArg().setValue("-nofinalize");
      }
      if (nonative) {
        task.createArg().setValue("-nonative");
      }
      if (nofp) {
        task.createArg().setValue("-nofp");
      }

      // Names follow all options, so the preverify tool reads them as its inputs.
      for (final String classname : classnames) {
        log("Preverifying " + classname);
        task.createArg().setValue(classname);
      }
      if (dirnames != null) {
        for (final String dirname : dirnames.list()) {
          log("Preverifying " + dirname);
          task.createArg().setValue(dirname);
        }
      }
      task.execute();
    }
  }

  private boolean isUpToDate () {
    // This starts true, and any input that cannot be shown to be current turns it false.
    boolean uptodate = true;

    FileUtils fileUtils = FileUtils.getFileUtils();

    // Class names have no output file to compare against, so listing any of them always forces a
    // run.
    if (!classnames.isEmpty()) {
      uptodate = false;
    }

    if (dirnames != null) {
      for (final String dirname : dirnames.list()) {
        File source = new File(dirname);
        // A directory is always re-verified; only plain files such as jars are compared by
        // timestamp.
        if (source.isDirectory()) {
          uptodate = false;
        } else {
          // Without a directory, the copy is looked for where the tool writes it, "output" in the
          // temporary directory it runs from, so lib/a.jar is compared with <tmpdir>/output/a.jar.
          File destination = new File(directory != null ? directory : new File(System.getProperty("java.io.tmpdir"), "output"), source.getName());
          // A missing destination, or one older than its source, counts as out of date.
          if (!fileUtils.isUpToDate(source, destination)) {
            uptodate = false;
          }
        }
      }
    }

    return uptodate;
  }
}
