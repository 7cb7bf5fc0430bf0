/*
 * Describes one branch that needs a build: the project, the new git ref, and whether it is the
 * trunk or a named shadow. The two factories fix that combination, with the trunk form leaving
 * shadowName empty.
 */
package im.apps.cycles.data;

public class ProjectDirtyNotification {
	public final Project project;
	public final boolean isTrunk;
	public final String shadowName;
	public final String gitRef; // the new ref
	
	public static ProjectDirtyNotification shadow(Project project, String shadowName, String gitRef) {
		return new ProjectDirtyNotification(project, false, shadowName, gitRef);
	}

	public static ProjectDirtyNotification trunk(Project project, String gitRef) {
		return new ProjectDirtyNotification(project, true, "", gitRef);
	}

	private ProjectDirtyNotification(Project project, boolean isTrunk, String shadowName, String gitRef) {
		this.project = project;
		this.isTrunk = isTrunk;
		this.shadowName = shadowName;
		this.gitRef = gitRef;
	}
}
