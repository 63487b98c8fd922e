package fr.belmerix.gind.workflow.engine.logger;

import fr.belmerix.gind.workflow.engine.Execution;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Logs one line about an execution: its name, the message and the data.
 */
public class WFLogger {

	public static void log(Logger logger, Level level, Execution execution, String message, Map<String, String> data) {
		// A null execution logs its name as null; null data logs as an empty string.
		logger.atLevel(level).log("[{}] {} {}", execution != null ? execution.getName() : null, message, data != null ? data : "");
	}
}
