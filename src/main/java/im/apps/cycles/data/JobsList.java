/*
 * Keeps the list of build jobs both in memory and in a DataStore, each job held as an Entry
 * stamped with a tick from the shared GlobalTime. A job moves from waiting to started to finished
 * by removing its Entry and adding a replacement with the same id, a new tick and a new command
 * list. Because each change gets a fresh tick, clients can ask jobsSince for everything that
 * changed after a given tick. Opening a list reloads the stored entries, moving the clock past
 * their ticks and the next job number past their ids. All access to the list and the counter goes
 * through _lockObject.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.ui.CommandList;
import im.common.Ensure;
import im.common.NonNullByDefault;
import im.common.ProgramError;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

public class JobsList {

	@NonNullByDefault
	public static class Testing {
		
		/**
		 * Adds a finished job whose command offers cancelling by id; its timestamps are set
		 * relative to now.
		 */
		public static Entry addJobTo(JobsList list) {
			return list.add("testJob", "1",
					Clock.secondsAgo(300),
					Clock.secondsAgo(200),
					Clock.secondsAgo(100),
					"finished", true,
					new Functions.Func1<Integer, List<CommandList.Command>>() {
						public List<CommandList.Command> apply(Integer input) {
							return CommandList.empty().plusServer("cancel job", "/cancel/" + input);
						}
					});
		}
		
		/**
		 * Adds a waiting job with no start or finish time, which is the shape start expects.
		 */
		public static Entry addWaitingTo(JobsList list) {
			return list.add("testJob", "1",
					Clock.secondsAgo(300),
					null,
					null,
					"waiting", true,
							new Functions.Func1<Integer, List<CommandList.Command>>() {
						public List<CommandList.Command> apply(Integer input) {
							return CommandList.empty().plusServer("cancel", "/cancel/" + input);
						}
					});
		}
		
		public static JobsList create() {
			return create(GlobalTime.create());
		}

		public static JobsList create(CyclesController controller) {
			return create(controller.time());
		}

		/**
		 * Builds an in-memory list with one finished, one running and one waiting job;
		 * testTestJobsList tells them apart by which of started and finished are null.
		 */
		public static JobsList create(GlobalTime time) {
			final Functions.Func1<Integer, List<CommandList.Command>> commands = new Functions.Func1<Integer, List<CommandList.Command>>() {

				public List<CommandList.Command> apply(Integer input) {
					return CommandList.empty();
				}
				
			};
			
			JobsList list = new JobsList(DataStoreInMemoryJson.create(), time);
			list.add("something completed", "1", 
					Clock.secondsAgo(1000),
					Clock.secondsAgo(400),
					Clock.secondsAgo(200),
					"finished", true,
					commands);
			
			list.add("something in progress", "1",
					Clock.secondsAgo(600),
					Clock.secondsAgo(500),
					null,
					"running", true,
					commands);
			
			list.add("something waiting", "1",
					Clock.secondsAgo(200),
					null,
					null,
					"waiting", true,
					commands);
			return list;
		}
		
	}

	public static class Tests extends TestBase {
		
		@Test
		public void testJobsSinceTime() {
			JobsList list = Testing.create();
			// The tick is read before the add, and the test expects only the job added afterwards
			// to be reported.
			int time = list.currentTime();
			Testing.addJobTo(list);
			
			List<Entry> jobs = list.jobsSince(time);
			assertEquals(1, jobs.size());
		}
		
		@Test
		public void testJsonList() {
			JobsList list = Testing.create();
			String changes = Json.encode(list.jobsSince(0));
			System.out.println(changes);
			
			assertStartsWith("[", changes);
		}
		
		@Test
		public void testPersistence() throws Throwable {
			// Opening a second list over the same directory shows that the job was written through
			// to DataStoreInDirectory.
			try(TemporaryDirectory temp = TemporaryDirectory.create()) {
				JobsList jobs = JobsList.open(GlobalTime.create(), temp.path());
				Testing.addJobTo(jobs);
				
				JobsList later = JobsList.open(GlobalTime.create(), temp.path());
				assertEquals(1, later.count());
			}
		}
		
		@Test
		public void testTestJobsList() {
			JobsList list = Testing.create();
			boolean completed = false;
			boolean waiting = false;
			boolean inprogress = false;

			for(Entry job : list.snapshot()) {
				if(job.started == null) {
					waiting = true;
				} else if(job.finished == null) {
					inprogress = true;
				} else {
					completed = true;
				}
			}
			
			assertTrue("check found waiting", waiting);
			assertTrue("check found completed", completed);
			assertTrue("check found in progress", inprogress);
		}
		
		@Test
		public void testToJson() {
			JobsList list = Testing.create();
			
			Entry started = Testing.addJobTo(list);
			assertContains("started", started.toJson());
			
			Entry waiting = Testing.addWaitingTo(list);
			assertDoesNotContain("started", waiting.toJson());

			System.out.println(started.toJson());
		}

		@Test
		public void testUpdatingAJob() {
			JobsList list = Testing.create();
			Entry original = Testing.addWaitingTo(list);
			
			int count = list.snapshot().size();
			
			Entry started = list.start(original);
			
			List<Entry> newList = list.snapshot();
			
			// Starting a job replaces its entry rather than appending one: the count stays the
			// same and the original Entry is gone.
			assertEquals(count, newList.size());
			assertContains(started, newList);
			assertDoesNotContain(original, newList);
		}
	}
		
	/**
	 * One version of a job; start, startStep and finish replace it with a new Entry of the same id
	 * instead of changing it.
	 */
	public class Entry {
		/**
		 * Tick from GlobalTime taken when this version was added; jobsSince and latestOrNull
		 * compare on it.
		 */
		public final int time;
		/**
		 * Job number, kept across every replacement and used as the DataStore key and in command
		 * URLs.
		 */
		public final int id;
		private final String projectId;
		public final DateTime added;
		@Nullable public final DateTime started;
		@Nullable public final DateTime finished;
		public final String name;
		public final String step; // e.g. "building", "testing", etc
		public boolean successful;
		/**
		 * Built from the job id by the factory that is passed to add.
		 */
		@Nullable public List<CommandList.Command> commands; // if set then this is a list of commands which should be displayed to the user
		
		public Entry(int tick, int id, String projectId, String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful, @Nullable List<CommandList.Command> commands) {
			this.time = tick;
			this.id = id;
			this.projectId = projectId;
			this.name = name;
			this.added = added;
			this.started = started;
			this.finished = finished;
			this.step = step;
			this.successful = successful;
			this.commands = commands;
		}
		
		public String toJson() {
			return Json.encode(this);
		}
		
		@SuppressWarnings("nullness")
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Builds the viewer link for a job's log, with the title URL-encoded in UTF-8; for example, id
	 * 5 and name "build" give "/viewer.html?path=/log/5.html&title=5+-+build".
	 */
	public static String logUrl(int id, String name) {
		return "/viewer.html?path=/log/" + id + ".html&title=" + URLEncoder.encode(id + " - " + name, StandardCharsets.UTF_8);
	}
	
	/**
	 * Persists entries in a "jobs" store under jobsDir, and reloads whatever was already stored
	 * there.
	 */
	public static JobsList open(GlobalTime time, Filename jobsDir) {
		return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), time);
	}
	
	private final Object _lockObject;
	private final DataStore _store;
	private final GlobalTime _time;
	/**
	 * Next id to hand out for a new job; it is kept above every id loaded from the store.
	 */
	private int _nextJobNumber;
	private List<Entry> _underlying;

	private JobsList(DataStore store, final GlobalTime time) {
		_lockObject = new Object();
		synchronized(_lockObject) {
			_store = store;
			_time = time;
			_underlying = new ArrayList<Entry>();
			_nextJobNumber = 1;
			
			store.valuesAs(Entry.class).each(new Actions.Action1<Entry>() {
				public void run(Entry job) {
					// Moving the clock past each loaded tick lets new ticks follow the reloaded
					// ones, so jobsSince keeps ordering correctly after a reopen.
					time.movePast(job.time);
					// For example, loaded ids 3 and 7 leave the counter at 8.
					_nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
					_underlying.add(job);
				}
			});
		}
	}

	/**
	 * Core add: draws a tick, builds the command list from the job number, appends the entry and
	 * stores it under its id, the same key its predecessor used.
	 */
	private Entry add(String name, int jobNumber, String projectId,
			DateTime added, @Nullable DateTime started, @Nullable DateTime finished,
			String step, boolean success, Functions.Func1<Integer, List<CommandList.Command>> commands) {
		synchronized(_lockObject) {
			Entry job = new Entry(_time.tick(), jobNumber, projectId, name, added, started, finished, step, success, commands.apply(jobNumber));
			_underlying.add(job);
			_store.set(job.id, job);
			return job;
		}
	}
	
	/**
	 * Entry point for new jobs: each one is queued as "waiting" with no start or finish time and a
	 * cancel command pointing at its new id.
	 */
	public Entry add(String name, final String projectId) {
		return add(name, projectId, Clock.now(), 
				null, null, "waiting", true,
				new Functions.Func1<Integer, List<CommandList.Command>>() {
					public List<CommandList.Command> apply(Integer jobid) {
						return CommandList.empty().plusServer("cancel this job", "/cancel/" + jobid);
					}
				});
	}

	private Entry add(String name, String projectId, 
			DateTime added, @Nullable DateTime started, @Nullable DateTime finished,
			String step, boolean success, Functions.Func1<Integer, List<CommandList.Command>> commandsGetter) {
		synchronized(_lockObject) {
			// The post-increment hands out the current number and advances the counter while the
			// lock is held; Java locks are re-entrant, so the nested add can lock again.
			return add(name, _nextJobNumber++, projectId, added, started, finished, step, success, commandsGetter);
		}
	}

	public int count() {
		synchronized(_lockObject) {
			return _underlying.size();
		}
	}
	
	public int currentTime() {
		return _time.peek();
	}
	
	public Entry finish(final Entry original, final boolean success) {
		// Only a started, unfinished entry may be finished; any other entry raises ProgramError.
		if(original.finished != null) {
			throw ProgramError.withMessage("Entry %s was already finished", original);
		}
		
		if(original.started == null) {
			throw ProgramError.withMessage("Entry %s has not been started", original);
		}
		
		synchronized (_lockObject) {
			// Entry does not override equals, so remove matches only this exact object.
			_underlying.remove(original);
			
			// The finished version keeps the name, id, project and times, records the outcome, and
			// offers the log view and a rebuild of the project.
			return add(original.name, original.id, original.projectId,
					original.added, original.started, Clock.now(),
					"finished", success, new Functions.Func1<Integer, List<CommandList.Command>>() {
				public List<CommandList.Command> apply(Integer input) {
						return CommandList.empty()
								.plusView("View log", logUrl(input, original.name))
						.plusServer("rebuild", "/rebuild/" + original.projectId);
					}
				});
		}
	}
	
	/**
	 * Returns a new list of entries whose tick is strictly greater than the given time, so passing
	 * the last tick seen yields only newer jobs and versions; passing 0 returns all entries with
	 * positive ticks.
	 */
	public List<Entry> jobsSince(int time) {
		List<Entry> result = new ArrayList<Entry>();
		
		synchronized(_lockObject) {
			for(Entry entry : _underlying) {
				if(entry.time > time) {
					result.add(entry);
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Same as latestOrNull, but throws ProgramError when no entry qualifies.
	 */
	public Entry latest() {
		Entry result = latestOrNull();
		if(result == null) {
			throw ProgramError.withMessage("No jobs were found");
		}
		
		return result;
	}

	@Nullable
	public Entry latestOrNull() {
		synchronized(_lockObject) {
			// Keeps the entry with the largest tick. Because bestTime starts at 0 and the
			// comparison is strict, only positive ticks qualify, the first of equal ticks wins,
			// and an empty list gives null.
			Entry best = null;
			int bestTime = 0;
			
			for(Entry entry : _underlying) {
				int entryTime = entry.time;
				if(entryTime > bestTime) {
					bestTime = entryTime;
					best = entry;
				}
			}
			
			return best;
		}
	}
	
	/**
	 * Works on a snapshot because start and finish change the list. Each unfinished entry is
	 * closed as failed and its project is queued for a rebuild; a waiting entry is started first,
	 * since finish requires a start time.
	 */
	public void restartAnythingThatWasInProgress(JobStarter starter) {
		for(Entry entry : snapshot()) {
			if(entry.finished == null) {
				finish(entry.started == null ? start(entry) : entry, false);
				starter.rebuild(entry.projectId);
			}
		}
	}

	public List<Entry> snapshot() {
		synchronized(_lockObject) {
			// The copy is taken under the lock, so callers can iterate it while others change the
			// list.
			return new ArrayList<Entry>(_underlying);
		}
	}
	
	/**
	 * Only a waiting entry can be started. The new version takes the current time as its start and
	 * the step "started", and offers cancel and view-log commands.
	 */
	public Entry start(final Entry original) {
		if(original.started != null) {
			throw ProgramError.withMessage("Entry %s was already started", original);
		}
		
		synchronized (_lockObject) {
			_underlying.remove(original);
			return add(original.name, original.id, original.projectId, original.added, Clock.now(), original.finished, "started", original.successful, new Functions.Func1<Integer, List<CommandList.Command>>() {

				public List<CommandList.Command> apply(Integer input) {
					return CommandList.empty()
							.plusServer("cancel job", "/cancel/" + input)
							.plusView("view log", logUrl(input, original.name));
				}
				
			});
		}
	}

	/**
	 * Records a new step name without any state checks; the new version reuses the original's
	 * command list, passed through Ensure.notNull.
	 */
	public Entry startStep(final Entry original, String stepName) {
		synchronized(_lockObject) {
			_underlying.remove(original);
			return add(original.name, original.id, original.projectId, original.added, original.started, original.finished, stepName, original.successful, 
					new Functions.Func1<Integer, List<CommandList.Command>>() {

				public List<CommandList.Command> apply(Integer input) {
					return Ensure.notNull(original.commands);
				}
				
			});
		}
	}

	public GlobalTime time() {
		return _time;
	}
	
	/**
	 * Linear search by id that returns the current version; ProgramError is thrown if no entry
	 * matches.
	 */
	public Entry withId(int id) {
		synchronized(_lockObject) {
			for(Entry entry : _underlying) {
				if(entry.id == id) {
					return entry;
				}
			}
		}
		
		throw ProgramError.withMessage("couldn't find job " + id);
	}
}
