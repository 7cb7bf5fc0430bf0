package im.apps.cycles.data;

import im.common.NonNullByDefault;
import im.common.StringEx;
import im.common.Unique;
import im.common.collections.ListEx;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Project {

	@NonNullByDefault
	public static class Branch {
		/**
		 * Used as the key into the remote references and branch statuses.
		 */
		public String branch;

		public Branch(String branch) { this.branch = branch; }
	}

	public static class Shadow extends Branch {
		public String displayName;

		public Shadow(String displayName, String branch) {
			super(branch);
			this.displayName = displayName;
			this.branch = branch;
		}
		
		@Override
		public String toString() {
			return StringEx.defaultToString(this); // TODO - when we know what a better normal toString looks like, then move this up
		}
	}
	
	@NonNullByDefault
	public static class Testing {

		public static Project create() {
			return new Project(Unique.id(), 20, "Blah",
				new Trunk(new Trunk.RemoteRepository("git://fetch", "git://push"), "master", "build.sh", "test.sh"),
				ListEx.from(new Shadow("Jane's branch", "jane")),
				null,
				"testing@mail.example");
		}

		public static Project cyclestest() {
			return new Project(Unique.id(), 12, "Cycles test",
					new Trunk(new Trunk.RemoteRepository("git://github.com/sample-user/cyclestest.git", "https://github.com/sample-user/cyclestest.git"), "master", "build.bat", null),
					new ArrayList<Shadow>(),
					null,
					"testing@mail.example");
		}

	}
	
	public static class Trunk extends Branch {
		
		public static class RemoteRepository {
			public String fetchUrl;
			/**
			 * Null or empty falls back to fetchUrl when cloning.
			 */
			public String pushUrl;
			
			public RemoteRepository(String fetchUrl, String pushUrl) {
				this.fetchUrl = fetchUrl;
				this.pushUrl = pushUrl;
			}
		}

		public RemoteRepository remoteRepository;
		public String buildScript;
		@Nullable public String testScript;

		public Trunk(RemoteRepository remoteRepository, String branch, String buildScript, @Nullable String testScript) {
			super(branch);
			this.remoteRepository = remoteRepository;
			this.branch = branch;
			this.buildScript = buildScript;
			this.testScript = testScript;
		}
		
		@Override
		public String toString() {
			return StringEx.defaultToString(this); // TODO - when we know what a better normal toString looks like, then move this up
		}
	}
	
	/**
	 * Also the local clone directory name when localRepositoryLocation is null.
	 */
	public String id;
	public int time;
	public String displayName;
	public Trunk trunk;
	// NOTE - I don't see the rules working if we do List<@NonNull Shadow> for now, so just manually ensuring that it won't be null
	public List<Shadow> shadows;
	/**
	 * When null, the clone lives under the repositories root in a directory named by id.
	 */
	@Nullable public String localRepositoryLocation;
	public String notify; // email address to notify
	
	public Project(String id, int time, String displayName, Trunk trunk, List<Shadow> shadows, @Nullable String localRepository, String notify) {
		this.id = id;
		this.time = time;
		this.displayName = displayName;
		this.trunk = trunk;
		this.shadows = shadows;
		this.localRepositoryLocation = localRepository;
		this.notify = notify;
	}
	
	/**
	 * Used in log messages, e.g. "Blah (abc)".
	 */
	public String toString() {
		return displayName + " (" + id + ")";
	}
}
