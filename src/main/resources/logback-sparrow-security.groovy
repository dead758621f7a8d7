appender("CONSOLE", ConsoleAppender) {
	encoder(PatternLayoutEncoder) {
		pattern = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger - %msg%n"
	}
}
logger("sparrow.security.event", DEBUG, ["CONSOLE"], false)
logger("sparrow.security.debug", DEBUG, ["CONSOLE"], false)
