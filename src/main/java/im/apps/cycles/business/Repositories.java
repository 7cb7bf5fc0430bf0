/*
 * Keeps one local git clone per project under a root directory, cloning it on the first request
 * and reopening it afterwards. getOrCreate works out the fetch URL, push URL and folder from the
 * project. It then either clones and writes the push URL into the clone's config, or opens the
 * existing folder and checks its origin settings, throwing ProgramError on a push URL mismatch.
 * The nested test builds an origin repository in a temporary directory and exercises both the
 * clone path and the reopen path.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.testing.CyclesTestBase;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.StringEx;
import im.common.collections.ListEx;
import im.common.git.Git;
import im.common.io.Filename;

import org.junit.Test;

public class Repositories {

	public static class Tests extends CyclesTestBase {
		@Test
		public void testCloneWhenMissing() {
			Filename root = tempDir().path();
			Filename origin = root.slash("origin");
			Git gitOrigin = Git.init(origin);
			origin.slash("readme.txt").write("Hello there\n");
			gitOrigin.submitEverything("Added readme file");
			// The project gives a push URL different from the fetch URL, so the clone's
			// remote.origin.pushurl shows that createNew recorded it.
			Project project = new Project("cloned", 1, "Cloned",
				new Project.Trunk(new Project.Trunk.RemoteRepository(origin.value(), "/elsewhere/push.git"), "master", "build.sh", null),
				ListEx.<Project.Shadow>empty(), null, "testing@mail.example");
			Repositories repositories = Repositories.create(root.slash("local"));

			Git cloned = repositories.getOrCreate(project);
			assertEquals("Hello there\n", cloned.root().slash("readme.txt").read());
			assertEquals("/elsewhere/push.git", cloned.getConfigNullable("remote.origin.pushurl"));

			// The second call finds the folder present and goes through getExisting, returning a
			// repository rooted at local/cloned.
			Git opened = repositories.getOrCreate(project);
			assertEquals(root.slash("local").slash("cloned").value(), opened.root().value());
		}
	}

	public static Repositories create(Filename localRepositoryRoot) {
		return new Repositories(localRepositoryRoot);
	}

	private final Filename _localRepositoryRoot;

	private Repositories(Filename localRepositoryRoot) {
		_localRepositoryRoot = localRepositoryRoot.ensureDirectory();
	}

	/**
	 * Clones from the fetch URL, then writes the push URL into the clone's config so that fetch
	 * and push can use different remotes.
	 */
	private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
		Git git = Git.clone(fetchUrl, localRepositoryDir);
		git.setConfig("remote.origin.pushurl", pushUrl);
		return git;
	}

	private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
		Git git = Git.open(localRepositoryDir.ensureDirectory());
		
		// ensure that the repository is properly configured
		git.assertConfig("branch.master.remote", "origin");
		git.assertConfig("branch.master.merge", "refs/heads/master");
		git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
		git.assertConfig("remote.origin.url", fetchUrl); 
		// An unset pushurl is replaced by the expected value through denull, so only an explicitly
		// different push URL fails.
		String configuredPushUrl = StringEx.denull(git.getConfigNullable("remote.origin.pushurl"), pushUrl); 
		if (!pushUrl.equals(configuredPushUrl)) {
			throw ProgramError.withMessage("pushurl is " + configuredPushUrl + " not " + pushUrl);
		}
		return git;
	}

	public Git getOrCreate(Project project) {
		Ensure.notNull("project.id", project.id);
		Ensure.notNull("project.trunk", project.trunk);
		Ensure.notNull("project.trunk.remoteRepository", project.trunk.remoteRepository);
		String fetchUrl = Ensure.notNull("project.trunk.remoteRepository.fetchUrl", project.trunk.remoteRepository.fetchUrl);
		// deNullOrEmpty picks the project's push URL, with fetchUrl as the fallback.
		String pushUrl = StringEx.deNullOrEmpty(project.trunk.remoteRepository.pushUrl, fetchUrl);
		// A project-specific localRepositoryLocation overrides the default folder, which is the
		// root joined with the project id; for example, root local plus id "cloned" gives
		// local/cloned.
		Filename location = project.localRepositoryLocation != null ?
			Filename.from(project.localRepositoryLocation) :
			_localRepositoryRoot.slash(project.id);
		return getOrCreate(project.id, fetchUrl, pushUrl, location);
	}

	/**
	 * Uses one URL for both fetch and push and places the clone in the named subfolder of the
	 * root.
	 */
	public Git getOrCreate(String subdirName, String remoteUrl) {
		return getOrCreate(subdirName, remoteUrl, remoteUrl, _localRepositoryRoot.slash(subdirName));
	}

	public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl, Filename localRepositoryDir) {
		// Only the folder's existence decides between reopening and cloning, so any existing
		// folder is handed to Git.open.
		if (localRepositoryDir.exists()) {
			return getExisting(localRepositoryDir, fetchUrl, pushUrl);
		}
		return createNew(localRepositoryDir, fetchUrl, pushUrl);
	}

}
