package im.apps.cycles.business;

import im.common.io.Filename;

public class JobArchiver
{
   /**
    * Called once at startup with the configured jobs and archive directories.
    */
   public static void runUsing(Filename jobsDir, Filename archiveDir) {
      // archiving is not implemented yet; this does nothing
   }
}
