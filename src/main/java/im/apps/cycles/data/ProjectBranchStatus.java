/*
 * Records the last build of one project branch: which commit ref was built, its outcome, and when.
 * ProjectWatcher compares commitRef with the remote ref to decide whether the branch needs
 * rebuilding.
 */
package im.apps.cycles.data;

import im.common.time.DateTime;

public class ProjectBranchStatus {

	public enum Status {
		Failed,
		Succeeded,
		Unknown,
	}

	public String projectId;
	public String branch;
	public String commitRef;
	public Status success;
	public DateTime time;

	public ProjectBranchStatus(String projectId, String branch, String commitRef, Status success, DateTime time) {
		this.projectId = projectId;
		this.branch = branch;
		this.commitRef = commitRef;
		this.success = success;
		this.time = time;
	}

	
}
