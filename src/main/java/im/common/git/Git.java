/*
 * Wraps a JGit repository handle with blocking operations that log each git action and turn
 * unexpected git errors into ProgramError, while outcomes a caller may handle (rejected push,
 * failed merge or pull, reset conflicts) come back as Result values. Instances come only from
 * clone, init or open, and the constructor records each one in a static set so closeAll can close
 * every repository still open, while close removes one. Branch-sensitive operations (merge, push,
 * pull with a name) first compare the name with currentBranch and throw on a mismatch. Callers
 * therefore check out the branch first, as resetAndPull does: clean, hard reset, checkout, then
 * pull. Configuration is read and written through dotted keys split into section, optional
 * subsection and name.
 */
package im.common.git;

import static im.common.Ensure.notNull;

import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.collections.IterableEx;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.testing.TestBase;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.junit.Ignore;
import org.junit.Test;

public class Git implements AutoCloseable
{
	/**
	 * Integration tests that build throwaway repositories in a temporary directory, using init
	 * plus submitEverything as a local origin and clone for working copies.
	 */
	public static class Tests extends TestBase
	{
		@Override
		protected void onTearDown()
		{
			// Closes every repository opened during the test before the base teardown runs, so no
			// handle stays open past it.
			Git.closeAll();
			super.onTearDown();
		}

		/**
		 * Ignored test that lists the remote branch heads of an existing local checkout and checks
		 * its configuration keys.
		 */
		@Ignore("Just for local testing")
		@Test
		public void real()
		{
			Git git = Git.open(Filename.from("D:\\dev\\cyclestest"));
			Map<String, String> refs = git.remoteReferences();
			for (Map.Entry<String, String> item : refs.entrySet()) {
				System.out.println(item.getKey() + " -> " + item.getValue());
			}

			git.assertConfig("user.name", "Jordan");
			git.assertConfig("branch.master.remote", "origin");
			git.assertConfig("branch.master.merge", "refs/heads/master");
			git.assertConfig("remote.origin.url", "https://git.example/acme/cyclestest.git");
			git.assertConfig("remote.origin.pushurl", "git@git.example:acme/cyclestest.git");
			git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
		}

		@Test
		public void testCheckoutWithCreate()
		{
			Filename temp = tempDir().path();
			Filename origin = temp.slash("blah_origin");
			Git gitOrigin = Git.init(origin);
			origin.slash("readme.txt").write("Hello there\n");
			gitOrigin.submitEverything("Added readme file");
			gitOrigin.createBranch("shadow");

			Filename dir = temp.slash("blah");
			Git git = Git.clone(origin.value(), dir);

			assertEquals("master", git.currentBranch());
			assertEquals("Hello there\n", dir.slash("readme.txt").read());

			// Checking out shadow and then switching back exercises both the create path and the
			// path where the branch already exists locally.
			assertTrue(git.checkoutBranch("shadow").wasSuccessful());
			assertEquals("shadow", git.currentBranch());
			assertEquals("Hello there\n", dir.slash("readme.txt").read());

			assertTrue(git.checkoutBranch("master").wasSuccessful());
			assertEquals("master", git.currentBranch());
			assertEquals("Hello there\n", dir.slash("readme.txt").read());

			// By now shadow exists locally, so checkoutBranch does not ask JGit to create it
			// again.
			assertTrue(git.checkoutBranch("shadow").wasSuccessful());
			assertEquals("shadow", git.currentBranch());
			assertEquals("Hello there\n", dir.slash("readme.txt").read());
		}

		@Test
		public void testPushResult()
		{
			Filename temp = tempDir().path();
			Filename origin = temp.slash("blah_origin");
			Git gitOrigin = Git.init(origin);
			origin.slash("readme.txt").write("Hello there\n");
			String ref = gitOrigin.submitEverything("Added readme file"); // Origin needs at least one checkin to work

			Filename dir = temp.slash("blah");
			Git git = Git.clone(origin.value(), dir);

			// gitLogTop includes rev.name(), so its text must contain the commit id just made in
			// the origin.
			ValueResult<String> topLog = git.gitLogTop();
			assertSuccess(topLog);
			assertContains(ref, topLog.value());

			assertEquals("master", git.currentBranch());
			// currentBranchRef follows HEAD to its target, so ref is the commit id of the cloned
			// checkout.
			BranchRef branch = git.currentBranchRef();
			assertEquals(ref, branch.ref);

			Filename file = dir.slash("readme.txt");
			assertEquals("Hello there\n", file.read());

			file.write(file.read() + "\n");
			String add = git.submitEverything("added a line to readme");
			// push reports the commit the remote master now points at, which must be the commit
			// just made.
			ValueResult<BranchRef> push = git.push("master");
			assertTrue(push.wasSuccessful());
			assertEquals(add, push.value().ref);
		}

		@Test
		public void testPushRejected()
		{
			Filename temp = tempDir().path();
			Filename origin = temp.slash("blah_origin");
			Git gitOrigin = Git.init(origin);
			origin.slash("readme.txt").write("Hello there\n");
			gitOrigin.submitEverything("Added readme file");

			// Both clones are taken before either one pushes, so the later commit in second does
			// not build on the one from first.
			Git first = Git.clone(origin.value(), temp.slash("first"));
			Git second = Git.clone(origin.value(), temp.slash("second"));
			temp.slash("first").slash("a.txt").write("a\n");
			first.submitEverythingAndPush("added a", null);

			temp.slash("second").slash("b.txt").write("b\n");
			second.submitEverything("added b");
			// The remote master already has the commit from first, so this non-fast-forward push
			// is reported as a failure result rather than an exception.
			assertTrue(second.push("master").failed());
			try
			{
				// submitEverythingAndPush turns the same rejection into a ProgramError; its local
				// commit is still made before the push.
				second.submitEverythingAndPush("added b again", null);
				fail("the rejected push was reported as done");
			}
			catch (ProgramError expected)
			{
			}
		}

		@Test
		public void testSubmitEverythingCommitsDeletions()
		{
			Filename origin = tempDir().path().slash("blah_origin");
			Git git = Git.init(origin);
			origin.slash("readme.txt").write("Hello there\n");
			git.submitEverything("Added readme file");

			// The removal of a tracked file must end up in the commit; setAll(true) in
			// submitEverything stages the deletion, so status then reports clean.
			origin.slash("readme.txt").deleteIfExists();
			git.submitEverything("Removed readme file");
			assertEquals("clean", git.status());
		}
	}

	/**
	 * Pairs a branch or ref name with a commit id. When built from a JGit Ref, branch holds the
	 * full ref name such as refs/heads/master; the string constructor can hold a short name or the
	 * placeholder unknown.
	 */
	public static class BranchRef
	{
		public final String branch; /* todo: could be a result of git branch --list (to know what the current branch is) */
		public final String ref; /* a sha id from a log */

		private BranchRef(Ref ref)
		{
			branch = notNull(ref.getName());
			// getObjectId is the object the ref points at, and name() gives its hex id.
			this.ref = notNull(ref.getObjectId().name());
		}

		private BranchRef(String branch, String ref)
		{
			this.branch = branch;
			this.ref = ref;
		}

		@Override
		public String toString()
		{
			// Avoids printing the same value twice: BranchRef("unknown", "unknown") prints ref
			// unknown, while branch master at commit c prints master ref c.
			if (branch.equals(ref)) return "ref " + ref;
			return branch + " ref " + ref;
		}
	}

	/**
	 * Every Git built by the constructor is added here and removed by close; all access locks on
	 * the set itself.
	 */
	private static Set<Git> _allGits = new HashSet<>();
	private static final Logger _log = Log.loggerFor("git");

	/* if this is invalid we would have had an exception during clone/open/init */
	private final org.eclipse.jgit.api.Git _jgit;
	private final Filename _root;

	/**
	 * Clones all remote branches into directory, creating the directory first, and returns a
	 * registered handle; a git failure becomes a ProgramError.
	 */
	public static Git clone(String repositoryUri, Filename directory)
	{
		_log.info(String.format("git clone %s -> %s", repositoryUri, directory));

		directory.ensureDirectory();

		try {
			return new Git(directory, notNull(org.eclipse.jgit.api.Git.cloneRepository()
				.setURI(repositoryUri)
				.setCloneAllBranches(true)
				.setDirectory(directory.asFile())
				.call())
			);
		}
		catch (GitAPIException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	public static void closeAll()
	{
		synchronized (_allGits) {
			// Iterates over a copy because close removes each entry from _allGits; the monitor is
			// reentrant, so closeOne can take the same lock from inside this loop.
			Set<Git> allGits = new HashSet<>(_allGits);
			for (Git git : allGits) {
				git.close();
			}
		}
	}

	private static void closeOne(Git git)
	{
		synchronized (_allGits) {
			// Closes the JGit repository and drops the instance from the registry in one locked
			// step.
			git._jgit.getRepository().close();
			_allGits.remove(git);
		}
	}

	/**
	 * Creates a new repository in directory, creating the directory if needed, then goes through
	 * open so the handle is registered like any other.
	 */
	public static Git init(Filename directory)
	{
		_log.info(String.format("git init in %s", directory));
		try {
			org.eclipse.jgit.api.Git.init()
				.setDirectory(directory.ensureDirectory().asFile())
				.call();
		}
		catch (GitAPIException e) {
			throw ProgramError.insteadOf(e);
		}
		return open(directory);
	}

	/**
	 * Turns a pull result into a BranchRef. A failed pull becomes a failure listing fetch messages
	 * and merge status. Without a hint, the first non-symbolic advertised ref is taken, so a
	 * symbolic HEAD is skipped, with unknown/unknown if there is none. With hint master it looks
	 * up refs/heads/master and falls back to BranchRef(master, unknown) when the remote did not
	 * advertise it.
	 */
	private static ValueResult<BranchRef> makeResult(PullResult result, @Nullable String hint)
	{
		if (!result.isSuccessful()) {
			StringBuilder info = new StringBuilder("Fetch: ");
			info.append(result.getFetchResult().getMessages());
			info.append("\nMerge: ").append(result.getMergeResult().getMergeStatus());
			return Result.failure(notNull(info.toString()));
		}

		if (hint == null) {
			for (Ref ref : result.getFetchResult().getAdvertisedRefs()) {
				if (!ref.isSymbolic()) {
					return Result.success(new BranchRef(ref));
				}
			}
			return Result.success(new BranchRef("unknown", "unknown"));
		}

		Ref ref = result.getFetchResult().getAdvertisedRef("refs/heads/" + hint);
		if (ref != null) return Result.success(new BranchRef(ref));

		return Result.success(new BranchRef(hint, "unknown"));
	}

	/**
	 * Opens an existing repository after ensuring the directory exists; an IOException from JGit
	 * becomes a ProgramError.
	 */
	public static Git open(Filename directory)
	{
		_log.info(String.format("git open in %s", directory));
		directory.ensureDirectory();
		try {
			return new Git(directory, notNull(org.eclipse.jgit.api.Git.open(directory.asFile())));
		}
		catch (IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	private static void registerGit(Git git)
	{
		synchronized (_allGits) {
			_allGits.add(git);
		}
	}

	private Git(Filename root, org.eclipse.jgit.api.Git jgit)
	{
		// The instance is registered before its fields are set; Git does not override equals or
		// hashCode, so the set hashes by identity and the unset fields do not matter.
		registerGit(this);
		_root = root;
		_jgit = jgit;
		log("constructor");
	}

	/**
	 * Throws a ProgramError naming the key, the expected value and the actual value when getConfig
	 * returns anything else.
	 */
	public void assertConfig(String key, String value)
	{
		String actual = getConfig(key);
		if (!value.equals(actual)) throw ProgramError.withMessage("Git configuration not correct. Expected " + key + "=" + value + " but got " + actual);
	}

	public ValueResult<BranchRef> checkoutBranch(String branchName) { return checkoutBranch(branchName, true); }

	/**
	 * Switches to branchName and discards local changes because force is set. A new local branch
	 * with upstream tracking is created only when asked and no ref named branchName resolves
	 * locally, so checking out an existing branch again does not try to create it. Any exception
	 * becomes a ProgramError; success returns the ref JGit checked out.
	 */
	public ValueResult<BranchRef> checkoutBranch(String branchName, boolean createIfNotExists)
	{
		log("checkout " + branchName + " createIfNotExists=" + createIfNotExists);
		try {
			// getRef resolves a short name through the usual ref search paths and yields null when
			// nothing matches.
			boolean branchExistsLocally = _jgit.getRepository().getRef(branchName) != null;
			boolean createBranch = createIfNotExists && !branchExistsLocally;

			Ref ref = _jgit.checkout()
				.setName(branchName)
				.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
				.setCreateBranch(createBranch)
				.setForce(true) // overwrite local changes
				.call();

			return Result.success(new BranchRef(notNull(ref)));
		}
		catch (Exception e) {
			throw ProgramError.insteadOf(e);
		}
	}

	/**
	 * Removes untracked files and directories, then resets the index and working tree to HEAD.
	 * Conflicting paths during the reset come back as a failure result; other git errors throw.
	 */
	public Result cleanAndReset()
	{
		try {
			log("clean");
			_jgit.clean()
				.setCleanDirectories(true)
				.call();

			log("reset --hard HEAD");
			_jgit.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
			return Result.success();
		}
		catch (CheckoutConflictException e) {
			// we got some conflicting paths
			return Result.failure("Unresolved conflicts in branch: " + IterableEx.toString(e.getConflictingPaths()));
		}
		catch (GitAPIException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	@Override public void close() { closeOne(this); }

	/**
	 * Creates the branch at the current HEAD without switching to it.
	 */
	public Result createBranch(String branchName)
	{
		try {
			log("branch (create)");
			_jgit.branchCreate().setName(branchName).call();
			return Result.success();
		}
		catch (GitAPIException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	public String currentBranch()
	{
		try {
			String branch = _jgit.getRepository().getFullBranch(); // getBranch will return 'master'
			if (branch == null) throw ProgramError.withMessage("HEAD reference not set");

			// strip the refs/heads/ prefix so only the branch name is returned (ie master)
			final String prefix = "refs/heads/";
			// A detached HEAD holds a commit id rather than a refs/heads/ name, so it fails here;
			// refs/heads/master yields master.
			if (!branch.startsWith(prefix)) throw ProgramError.withMessage("HEAD reference not in form refs/heads/?");
			return notNull(branch.substring(prefix.length()));
		}
		catch (Exception ex) {
			throw ProgramError.insteadOf(ex);
		}
	}

	public BranchRef currentBranchRef()
	{
		try {
			// HEAD is normally symbolic, and getTarget follows it to the branch ref, so the result
			// has branch refs/heads/master and ref set to the checked-out commit id.
			Ref head = _jgit.getRepository().getRef("HEAD");
			notNull(head);
			return new BranchRef(notNull(head.getTarget()));
		}
		catch (Exception ex) {
			throw ProgramError.insteadOf(ex);
		}
	}

	public String dumpConfig()
	{
		// Captures the text that dumpConfig(PrintStream) prints into a String.
		return Streams.printToString(new Actions.Action1<PrintStream>()
		{
			@Override
			public void run(PrintStream ps)
			{
				dumpConfig(ps);
			}
		});
	}

	/* Dump entire config to the given stream */
	public void dumpConfig(PrintStream out)
	{
		StoredConfig cfg = _jgit.getRepository().getConfig();
		// Prints the section-level keys as section.key=value first, then each subsection's keys as
		// section.subsection.key=value; for a key with several values, getString gives only one.
		for (String section : cfg.getSections()) {
			for (String key : cfg.getNames(section)) {
				out.println(section + "." + key + "=" + cfg.getString(section, null, key));
			}
			for (String subsection : cfg.getSubsections(section)) {
				for (String subkey : cfg.getNames(section, subsection)) {
					String value = cfg.getString(section, subsection, subkey);
					out.println(section + "." + subsection + "." + subkey + "=" + value);
				}
			}
		}
	}

	/**
	 * Splits a dotted key: user.name reads section user and name name, while remote.origin.url
	 * reads section remote, subsection origin and name url. Any other number of parts throws.
	 */
	public String getConfig(String key)
	{
		StoredConfig cfg = _jgit.getRepository().getConfig();
		String[] parts = StringEx.split(key, ".");
		if (parts.length == 2) return notNull(cfg.getString(parts[0], null, parts[1]));
		if (parts.length == 3) return notNull(key, cfg.getString(parts[0], parts[1], parts[2]));
		throw ProgramError.withMessage("Don't know how to handle keys with " + parts.length + " parts");
	}

	/**
	 * Uses the same key splitting as getConfig, but an absent value is returned as null.
	 */
	@Nullable
	public String getConfigNullable(String key)
	{
		StoredConfig cfg = _jgit.getRepository().getConfig();
		String[] parts = StringEx.split(key, ".");
		if (parts.length == 2) return cfg.getString(parts[0], null, parts[1]);
		if (parts.length == 3) return cfg.getString(parts[0], parts[1], parts[2]);
		throw ProgramError.withMessage("Don't know how to handle keys with " + parts.length + " parts");
	}

	/**
	 * Describes the newest commit reachable from HEAD as its type and id, its author and its full
	 * message. The loop returns on the first commit, and an empty log falls through to the failure
	 * result.
	 */
	public ValueResult<String> gitLogTop()
	{
		try {
			Iterable<RevCommit> logs = _jgit.log().setMaxCount(1).call();
			for (RevCommit rev : logs) {
				PersonIdent author = rev.getAuthorIdent();
				return Result.success(notNull(Constants.typeString(rev.getType())
					+ ": " + rev.name()
					+ "\nauthor: " + author.getName() + " <" + author.getEmailAddress() + ">"
					+ "\ncomment: " + rev.getFullMessage()));
			}
		}
		catch (GitAPIException theException) {
			throw ProgramError.insteadOf(theException);
		}
		return Result.failure("No git log available");
	}

	private void log(String action)
	{
		_log.info("git " + action + " [" + _root + "]");
	}

	/* Similar to git merge fromBranch while already on toBranch */
	public ValueResult<String> merge(String fromBranch, String toBranch)
	{
		log("merge " + fromBranch + " -> " + toBranch);
		try {
			// Merge works into whatever HEAD is, so this check stops a merge into the wrong
			// branch.
			String currentBranch = currentBranch();
			if (!toBranch.equals(currentBranch)) {
				throw ProgramError.withMessage("Expected to be on branch " + toBranch + " but we are on " + Safe.string(currentBranch));
			}
			Ref fromBranchRef = notNull("Ref for " + fromBranch, _jgit.getRepository().getRef(fromBranch));
			// A successful merge status returns the new head commit id; any other status becomes a
			// failure carrying the MergeResult text.
			MergeResult mergeResult = _jgit.merge().include(fromBranchRef).call();
			if (mergeResult.getMergeStatus().isSuccessful()) {
				return Result.success(notNull(mergeResult.getNewHead().getName()));
			}
			else {
				return Result.failure("merge failed: " + mergeResult.toString());
			}
		}
		catch (GitAPIException | IOException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	public ValueResult<BranchRef> pull() { return pullInternal(null); }

	public ValueResult<BranchRef> pull(String assertBranchName)
	{
		return pullInternal(assertBranchName);
	}

	/**
	 * Pulls from the configured upstream. With a branch name, it first requires that branch to be
	 * checked out and sets its remote to origin and its merge ref to refs/heads/<name>. The name
	 * is then passed to makeResult as the hint.
	 */
	public ValueResult<BranchRef> pullInternal(@Nullable String assertBranchName)
	{
		log("pull (in branch " + StringEx.denull(assertBranchName, "?") + ")");
		try {
			if (assertBranchName != null) {
				String currentBranch = currentBranch();
				if (!assertBranchName.equals(currentBranch)) {
					throw ProgramError.withMessage("Expected to be on branch " + assertBranchName + " but we are on " + Safe.string(currentBranch));
				}

				// Set the branch's remote and merge config before pulling
				StoredConfig cfg = _jgit.getRepository().getConfig();
				cfg.setString(ConfigConstants.CONFIG_BRANCH_SECTION, assertBranchName, ConfigConstants.CONFIG_KEY_REMOTE, "origin");
				cfg.setString(ConfigConstants.CONFIG_BRANCH_SECTION, assertBranchName, ConfigConstants.CONFIG_KEY_MERGE, "refs/heads/" + assertBranchName);
			}

			PullResult result = notNull(_jgit.pull().call());
			return makeResult(result, assertBranchName);
		}
		catch (GitAPIException e) {
			throw ProgramError.insteadOf(e);
		}
	}

	public ValueResult<BranchRef> push(String branchName)
	{
		log("push (in branch " + branchName + ")");
		try {
			String currentBranch = currentBranch();
			if (!branchName.equals(currentBranch)) {
				throw ProgramError.withMessage("Expected to be on branch " + branchName + " but we are on " + Safe.string(currentBranch));
			}

			// Pushes only the named branch to the default remote.
			Iterable<PushResult> results = _jgit.push().add(branchName).call();
			// Only the first PushResult is examined, since the loop returns on either outcome; an
			// empty result list reaches the failure after the try.
			for (PushResult pushResult : results) {
				RemoteRefUpdate update = pushResult.getRemoteUpdate("refs/heads/" + branchName);
				if (!pushed(update)) return Result.failure("Push of " + branchName + " failed: " + (update == null ? "no update" : update.getStatus()));
				// The returned BranchRef carries the short branch name and the commit the remote
				// branch now points at.
				return Result.success(new BranchRef(branchName, notNull(update.getNewObjectId().name())));
			}
		}
		catch (GitAPIException e) {
			throw ProgramError.insteadOf(e);
		}
		return Result.failure("No push results returned");
	}

	/**
	 * Counts a ref update as pushed when the remote accepted it or already had it; a missing
	 * update or any other status is not.
	 */
	private static boolean pushed(@Nullable RemoteRefUpdate update)
	{
		return update != null && (update.getStatus() == RemoteRefUpdate.Status.OK || update.getStatus() == RemoteRefUpdate.Status.UP_TO_DATE);
	}

	/**
	 * Lists remote branch heads as short name to commit id, so refs/heads/shadow becomes the key
	 * shadow. Tags, HEAD and other refs are skipped.
	 */
	public Map<String, String> remoteReferences()
	{
		log("ls-remote");
		try {
			Collection<Ref> refs = _jgit.lsRemote().call();
			Map<String, String> map = new HashMap<>(refs.size());
			for (Ref ref : refs) {
				String name = ref.getName();
				if (!name.startsWith("refs/heads/")) continue;
				map.put(name.substring("refs/heads/".length()), ref.getObjectId().name());
			}
			return map;
		}
		catch (GitAPIException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	/* Cleans and resets the local working tree, then checks out a branch */
	public Result resetAndCheckout(String branchName)
	{
		log("reset and checkout " + branchName);
		Result resetResult = cleanAndReset();
		// A failed clean or reset stops here, so the checkout never runs over a conflicted tree.
		if (resetResult.failed()) return resetResult;
		return checkoutBranch(branchName);
	}

	public ValueResult<BranchRef> resetAndPull(String branchName)
	{
		log("reset and pull " + branchName);
		Result result = resetAndCheckout(branchName);
		// Rewraps the failure message so that it fits the ValueResult return type.
		if (result.failed()) return Result.failure(result.errorMessage());
		// pull with the name checks that the checkout left this branch current and sets its
		// upstream before pulling.
		return pull(branchName);
	}

	public Filename root() { return _root; }

	/**
	 * Writes one value and saves the config file at once, so each call persists on its own; the
	 * key is split the same way as in getConfig.
	 */
	public void setConfig(String key, String value)
	{
		log("config set " + key + "=" + value);
		StoredConfig cfg = _jgit.getRepository().getConfig();
		String[] parts = StringEx.split(key, ".");
		if (parts.length == 2) cfg.setString(parts[0], null, parts[1], value);
		else if (parts.length == 3) cfg.setString(parts[0], parts[1], parts[2], value);
		else throw ProgramError.withMessage("Don't know how to handle " + key + " - we expect a 2 or 3 part key (dot delimited");

		try {
			cfg.save();
		}
		catch (IOException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	/**
	 * Points master at another local repository: the fetch and push URLs of origin both become the
	 * other repository's root, master tracks origin/master, and the fetch spec maps every remote
	 * branch under refs/remotes/origin. Each setConfig saves separately, so a failure part way
	 * leaves the earlier keys written.
	 */
	public void setRemoteAs(Git gitTo)
	{
		try {
			setConfig("branch.master.remote", "origin");
			setConfig("branch.master.merge", "refs/heads/master");
			setConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
			setConfig("remote.origin.url", gitTo._root.asUrlString());
			setConfig("remote.origin.pushurl", gitTo._root.asUrlString());
		}
		catch (Exception theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	public String status()
	{
		log("status");
		try {
			// Untracked files as well as changes make isClean false.
			Status s = _jgit.status().call();
			// Status is a bit of a mess so we'll just return a nice simple string.
			// See the JavaDoc for Status for details if needed.
			return s.isClean() ? "clean" : "not clean";
		}
		catch (Exception e) {
			throw ProgramError.insteadOf(e);
		}
	}

	/**
	 * Stages new and modified files with add ., then commits with setAll so that tracked files
	 * deleted from the working tree are committed as removals too; returns the new commit id.
	 */
	public String submitEverything(String message)
	{
		try {
			log("add .");
			_jgit.add().addFilepattern(".").call();

			log("commit -m '" + message + "'");
			RevCommit result = _jgit.commit().setMessage(message).setAll(true).call();
			return notNull(result.getName());
		}
		catch (Exception theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	/**
	 * Commits as submitEverything does, then pushes to toRemote or, when it is null, to the
	 * default remote. Every ref update in every push result must be OK or up to date, otherwise a
	 * ProgramError is thrown. The commit stays in the local repository either way.
	 */
	public String submitEverythingAndPush(String message, @Nullable String toRemote)
	{
		try {
			String committed = submitEverything(message);

			log("push");
			PushCommand pushCommand = _jgit.push();
			if (toRemote != null) pushCommand.setRemote(toRemote);
			for (PushResult pushResult : pushCommand.call())
				for (RemoteRefUpdate update : pushResult.getRemoteUpdates())
					if (!pushed(update)) throw ProgramError.withMessage("Push of " + update.getRemoteName() + " failed: " + update.getStatus());
			return committed;
		}
		catch (Exception theException) {
			throw ProgramError.insteadOf(theException);
		}
	}
}
