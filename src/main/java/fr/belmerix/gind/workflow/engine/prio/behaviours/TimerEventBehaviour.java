/*
 * Holds a process in a BPMN timer catch event. execute turns the ISO-8601 duration into a delay,
 * schedules the rest of the activity on a shared daemon pool and returns at once. The delayed task
 * later ends the activity and picks its outgoing transitions.
 */
package fr.belmerix.gind.workflow.engine.prio.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeFactory;

/**
 * BPMN intermediateCatchEvent with a timerEventDefinition: waits its ISO-8601 timeDuration, then goes on.
 */
public class TimerEventBehaviour extends AbstractBehaviour {

	/**
	 * Two daemon threads are shared by every timer, so pending timers never keep the JVM alive.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
		Thread thread = new Thread(r, "timer");
		thread.setDaemon(true);
		return thread;
	});

	private final String timeDuration;

	public TimerEventBehaviour(String timeDuration) {
		this.timeDuration = timeDuration;
	}

	@Override
	protected boolean execute(Execution exec) throws Exception {
		// The start date anchors durations counted in months or years; for example, PT2S gives
		// 2000 ms. A null or malformed timeDuration throws here, before anything is scheduled.
		long delay = DatatypeFactory.newInstance().newDuration(timeDuration.trim()).getTimeInMillis(new Date());
		SCHEDULER.schedule(() -> {
			// A terminated execution is left as it is, and errors while selecting transitions
			// crash the execution instead of being lost in the executor.
			if (!exec.isTerminated()) {
				exec.setActivityStatus(this, Status.ENDED);
				try {
					selectNextTransitions(exec);
				} catch (Exception e) {
					exec.crash(e);
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
		// Returns without ending the activity; ENDED is set only when the scheduled task runs.
		return false;
	}
}
