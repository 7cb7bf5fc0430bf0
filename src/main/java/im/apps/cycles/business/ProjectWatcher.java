/*
 * Polls each project's remote git references on a repeating schedule and marks a branch dirty in
 * the ProjectList when its remote commit differs from the last recorded build, or when no build is
 * recorded. A single Poller task is scheduled through a ThreadPool token. After every run, whether
 * it succeeded or not, the poller schedules itself again after the polling delay, and pollNow
 * reschedules the same token to fire immediately. For each project the shadows are checked before
 * the trunk, and all checks use one fetched map of remote references. Token replacement is guarded
 * by _scheduleLock, which the constructor, pollNow and the poller's own rescheduling share.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import java.util.Map;

/*
 * The project watcher will poll the projects on a fixed schedule to see if they have
 * changed.
 * 
 * If they have then it will mark the changed branch as dirty in the project list.
 * 
 */
public class ProjectWatcher {

	// ========================================================================================================

	public class Poller implements Runnable {
		
		/**
		 * Returns success carrying the remote ref when the branch should be built, and failure
		 * when there is nothing to do, either because the branch has no remote reference or
		 * because the recorded status already matches. For example, recorded commitRef "a1" with
		 * remote ref "b2" gives success("b2"), while "a1" on both sides gives failure.
		 */
		private ValueResult<String> checkBranch(Project project, Project.Branch branch, Map<String, String> branchReferences) {
			String ref = branchReferences.get(branch.branch);
			if (ref == null) {
				return Result.failureWithLog("Project " + project + " branch " + branch.branch + " has no remote gif reference");
			}
			
			Log.info("Project " + project + " branch " + branch.branch + " is at ref " + ref);
			
			ProjectBranchStatus status = _projectList.getBranchStatus(project, branch.branch);
			// With no recorded status the branch has never been built, so the current ref is
			// returned as dirty.
			if (status == null) {
				Log.info("Project " + project + " branch " + branch.branch + " has no recorded status, so building it");
				return Result.success(ref);
			}
			
			Log.info("Project " + project + " branch " + branch.branch + " was last built at ref " + status.commitRef);

			if (status.commitRef.equals(ref)) {
				return Result.failureWithLog("Project " + project + " branch " + branch.branch + " is up to date (" + ref + ")");
			}

			Log.info("Project " + project + " branch " + branch.branch + " is out of date (" + status.commitRef + "; " + ref + ")");
			return Result.success(ref);
		}
		
		/**
		 * Catching Throwable keeps the loop alive: scheduleAfter still runs after any failure, so
		 * one bad poll does not stop later polls.
		 */
		public void run() {
			try {
				runUnsafe();
			} catch (Throwable t) {
				Errors.handleSilently(t, "Exception in polling loop");
			}
			scheduleAfter(_pollingDelay);
		}
		
		@SuppressWarnings("boxing")
		public void runUnsafe() {
			Log.info("ProjectWatcher - polling project repositories");
			
			_projectList.getAllProjects().each(
				new Actions.Action1<Project>() {
					@SuppressWarnings("nullness")
					public void run(final Project project) {
						Log.info("Polling for changes to project " + project);
						// Gets or clones the local repository so that remote references can be
						// read; the map is looked up by branch name.
						Git git = _controller.repositories().getOrCreate(project);
						
						Map<String, String> branchReferences = git.remoteReferences();

						// NOTE - NonNullByDefault doesn't seem to work on shadows
						for (Project.Shadow nullableShadow : project.shadows) {
							final Project.Shadow shadow = Ensure.notNull(nullableShadow);
							ValueResult<String> shadowCheck = checkBranch(project, shadow, branchReferences);
							if (shadowCheck.wasSuccessful()) {
								// Only a successful check marks the shadow dirty, and the new ref
								// is passed along.
								_projectList.markDirtyShadow(project, shadow.branch, shadowCheck.value());
							}
						}
						
						// The trunk is checked after all shadows, against the same reference map.
						ValueResult<String> trunkCheck = checkBranch(project, project.trunk, branchReferences);
						if (trunkCheck.wasSuccessful()) {
							_projectList.markDirtyTrunk(project, trunkCheck.value());
						}
					}
				});
		}
	}	
	
	// ========================================================================================================
	
	public static ProjectWatcher watch(CyclesController controller, ProjectList projectList, TimeSpan pollingDelay) {
		return new ProjectWatcher(controller, projectList, pollingDelay);
	}

	// ========================================================================================================

    private ThreadPool.Token _currentToken;
	private final TimeSpan _pollingDelay;
	private final ProjectList _projectList;
	private final CyclesController _controller;
	/**
	 * Guards every read and replacement of _currentToken.
	 */
	private final Object _scheduleLock;
	
	/**
	 * Constructing a watcher starts polling straight away; callers outside this class obtain one
	 * through watch.
	 */
	private ProjectWatcher(CyclesController controller, ProjectList projectList, TimeSpan pollingDelay) {
		_currentToken = ThreadPool.Token.empty;
		_controller = controller;
		_scheduleLock = new Object();
		_projectList = projectList;
		_pollingDelay = pollingDelay;
		scheduleAfter(TimeSpan.fromSeconds(1.0)); // just wait a little while before firing up
	}

	//
	// public interface
	//

	public void pollNow() {
		// A zero delay makes the already scheduled poll run as soon as possible rather than adding
		// a second poller, as long as the token can be rescheduled.
		scheduleAfter(TimeSpan.zero);
	}

	private void scheduleAfter(TimeSpan delay) {
		Log.info("ProjectWatcher - scheduling poll after delay of " + delay);
		synchronized (_scheduleLock) {
			// Keeps the rescheduled token when that works; otherwise a new Poller is queued and
			// its token replaces the old one.
			ValueResult<ThreadPool.Token> result = _currentToken.reschedule(delay);
			if (result.wasSuccessful()) {
				_currentToken = result.value();
			} else {
				_currentToken = ThreadPool.run(new Poller(), delay);
			}
		}
	}

}
