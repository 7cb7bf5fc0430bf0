/*
 * Turns each dirty-project notification from the project list into a build on a shared JobManager:
 * trunk notifications become TrunkWorkItems, all others ShadowWorkItems. Both paths mark the
 * branch status Unknown, add a job entry, open an HTML log named after the job id, and register
 * the item by that id so cancel can find it. Each job's updater carries the job entry through
 * start, step and finish. On finish it unregisters the item, records the result and branch status,
 * and mails the project's notify list a link to the log.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.CyclesJob;
import im.apps.cycles.jobs.ShadowWorkItem;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;

import java.util.HashMap;
import java.util.Map;

public class JobStarter implements Disposable
{
   public static JobStarter createWith(
      CyclesController controller,
      ProjectList projectList,
      JobsList jobs) {
      final CyclesConfiguration config = controller.configuration;
      return new JobStarter(config.jobLogsDir, config.localDir, controller, projectList, jobs);
   }

   private final CyclesController _controller;
   /**
    * keyed by the job id as text; every access synchronizes on the map itself.
    */
   private final Map<String, WorkItem> _itemsInProgress = new HashMap<>();
   private final JobsList _jobList;
   private final Filename _jobLogDir;
   private final JobManager<CyclesJob> _jobManager;
   private final Filename _localDir;
   private final ProjectList _projectList;

   /**
    * holds the dirty-projects subscription so close can dispose it.
    */
   private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

   private JobStarter(
      Filename jobLogDir,
      Filename localDir,
      CyclesController controller,
      ProjectList projectList,
      JobsList jobs) {
      _controller = controller;
      _jobLogDir = jobLogDir;
      _localDir = localDir.ensureDirectory();
      _projectList = projectList;
      _jobList = jobs;
      _jobManager = JobManager.start(5, new CyclesJob.Compatibility());

      // subscribing here means notifications can arrive as soon as the constructor has run;
      // isTrunk picks the build path.
      _projectSubscription.setTo(projectList.dirtyProjects().subscribe(new ObserverBase<ProjectDirtyNotification>() {
         @Override
         public void onNext(ProjectDirtyNotification projectDirty) {
            if (projectDirty.isTrunk) {
               buildProjectTrunk(projectDirty);
            }
            else {
               buildProjectShadow(projectDirty);
            }
         }
      }));
   }

   private void buildProjectShadow(final ProjectDirtyNotification projectDirty) {
      final String branchName = projectDirty.shadowName;
      final Project project = projectDirty.project;

      // the status stays Unknown while the build runs and is replaced by Succeeded or Failed in
      // finish.
      _projectList.setBranchStatus(project, branchName, projectDirty.gitRef, ProjectBranchStatus.Status.Unknown);

      // the entry id names the log file and keys _itemsInProgress, e.g. id 42 writes 42.html in
      // the job log directory.
      final JobsList.Entry jobListEntry = _jobList.add(project.displayName, project.id);

      final WorkItemLog log =
         WorkItemLog.create(_jobLogDir.slash(jobListEntry.id + ".html"));

      final Git git = _controller.repositories().getOrCreate(project);

      WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater() {
         // start, startStep and finish each return the entry that the next call must be given, so
         // the latest one is kept here.
         private JobsList.Entry _currentState = jobListEntry;

         @Override
         public void finish(boolean success) {
            // removed first, so a cancel arriving during the rest of finish finds nothing and
            // returns.
            synchronized (_itemsInProgress) {
               _itemsInProgress.remove(jobListEntry.id + "");
            }

            log.addResult(success);
            log.close();
            _currentState = _jobList.finish(_currentState, success);
            _projectList.setBranchStatus(project, branchName, projectDirty.gitRef,
               success
                  ? ProjectBranchStatus.Status.Succeeded
                  : ProjectBranchStatus.Status.Failed);

            Mail.from("cycles@builds.example")
               .to(project.notify)
               .subject(
                  "Build " + _currentState.id + " - " + project.displayName +
                     " (" + branchName + ")" +
                     (success ? " succeeded" : " failed"))
               .body("<html>click " +
                  "<a href='http://" + _controller.configuration.publicLogHost +
                  JobsList.logUrl(_currentState.id, _currentState.name) + "'>here</a> to view log" +
                  "</html>")
               .sendHtml();
         }

         @Override
         public void start() {
            _currentState = _jobList.start(_currentState);
         }

         @Override
         public void startStep(String stepName) {
            _currentState = _jobList.startStep(_currentState, stepName);
         }

      };

      ShadowWorkItem workItem =
         new ShadowWorkItem(log, git, project, branchName, jobUpdater);

      // registered before startOn, so even a build that finishes at once removes an entry that
      // already exists.
      synchronized (_itemsInProgress) {
         _itemsInProgress.put(jobListEntry.id + "", workItem);
      }
      workItem.startOn(_jobManager);

   }

   private void buildProjectTrunk(final ProjectDirtyNotification projectDirty) {
      final Project project = projectDirty.project;

      // trunk builds record status under the project's trunk branch, and their mail subject leaves
      // the branch out.
      _projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef, ProjectBranchStatus.Status.Unknown);

      final JobsList.Entry jobListEntry = _jobList.add(project.displayName, project.id);

      final WorkItemLog log =
         WorkItemLog.create(_jobLogDir.slash(jobListEntry.id + ".html"));

      final Git git = _controller.repositories().getOrCreate(project);

      WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater(){
         private JobsList.Entry _currentState = jobListEntry;

         @Override
         public void finish(boolean success) {
            synchronized (_itemsInProgress) {
               _itemsInProgress.remove(jobListEntry.id + "");
            }

            log.addResult(success);
            log.close();
            _currentState = _jobList.finish(_currentState, success);

            _projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef,
               success
                  ? ProjectBranchStatus.Status.Succeeded
                  : ProjectBranchStatus.Status.Failed);

            Mail.from("cycles@builds.example")
               .to(project.notify)
               .subject(
                  "Build " + _currentState.id + " - " + project.displayName +
                     (success ? " succeeded" : " failed"))
               .body("<html>click " +
                  "<a href='http://" + _controller.configuration.publicLogHost +
                  JobsList.logUrl(_currentState.id, _currentState.name) + "'>here</a> to view log" +
                  "</html>")
               .sendHtml();
         }

         @Override
         public void start() {
            _currentState = _jobList.start(_currentState);
         }

         @Override
         public void startStep(String stepName) {
            _currentState = _jobList.startStep(_currentState, stepName);
         }
      };

      TrunkWorkItem workItem =
         new TrunkWorkItem(log, git, project, project.trunk.branch, jobUpdater);

      synchronized (_itemsInProgress) {
         _itemsInProgress.put(jobListEntry.id + "", workItem);
      }
      workItem.startOn(_jobManager);

   }

   /**
    * an unknown or already finished id is ignored; the item is cancelled outside the lock, so the
    * map is not held while it cancels.
    */
   public void cancel(String jobIdToCancel) {
      WorkItem running;

      synchronized (_itemsInProgress) {
         running = _itemsInProgress.get(jobIdToCancel);
         if (running == null)
            return;
      }

      running.cancel();
   }

   /**
    * no build starts here directly; a build follows only if marking the project dirty leads to a
    * notification on dirtyProjects.
    */
   public void rebuild(String projectId) {
      _projectList.markDirty(projectId);
   }

   /**
    * the subscription is disposed before the manager shuts down, so no new build is queued onto a
    * stopped manager.
    */
   @Override
   public void close() {
      _projectSubscription.close();
      _jobManager.shutdown();
   }
}
