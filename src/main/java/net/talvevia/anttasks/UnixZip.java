/*
 * An Ant Zip task that also accepts nested symlink elements and writes each one as a Unix
 * symbolic-link entry at the end of the archive.
 */
package net.talvevia.anttasks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.zip.UnixStat;
import org.apache.tools.zip.ZipOutputStream;

public class UnixZip extends Zip {
  /**
   * link is the entry name in the archive, and resource is the target path stored as that entry's
   * content.
   */
  static public class Symlink extends Task {
    private String link;
    private String resource;

    public void setLink (String link) {
      this.link = link;
    }

    public void setResource (String resource) {
      this.resource = resource;
    }
  }

  private ArrayList<Symlink> symlinks = new ArrayList<Symlink>();

  /**
   * Ant calls this for each nested symlink element and then sets attributes on the returned
   * object, so list order is archive order.
   */
  public Symlink createSymlink () {
    Symlink symlink = new Symlink();
    symlinks.add(symlink);
    return symlink;
  }

  /**
   * Zip calls this hook after the regular entries are written, so the symlink entries follow them.
   */
  protected void finalizeZipOutputStream (ZipOutputStream zOut) throws IOException {
    for (final Symlink symlink : symlinks) {
      // The Unix symbolic-link file type with 0755 permissions; the entry's content is the link
      // target path, stamped with the current time.
      zipFile(new ByteArrayInputStream(symlink.resource.getBytes()), zOut, symlink.link, System.currentTimeMillis(), null, UnixStat.LINK_FLAG | 0755);
    }
  }
}
